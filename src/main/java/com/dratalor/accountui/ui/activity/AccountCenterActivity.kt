/*
 * Shows an account-security screen for the signed-in user: one primary account row (phone in
 * mainland builds, email elsewhere), a password row, and one row per third-party login. The
 * displayed state comes from two sources: the cached user in LoginDataManager, and a server
 * bindings request whose answer flows back through SecurityViewModel LiveData. Taps either open a
 * verify-then-act flow through safetyVerifyLauncher, start a one-key or screen-based bind, or
 * start a third-party login whose parameters are posted as a bind request. The rows' view tags and
 * the last third-party provider and params are state that later handlers read back. initView must
 * run before initData and the observers, because those write into the views it configures.
 */
package com.dratalor.accountui.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import app.login.SytaRexHelper
import app.login.isMainlandChina
import app.startup.AppInitializer
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.util.ToastUtil
import com.dratalor.account.main.R
import com.dratalor.account.main.databinding.WxaccountActivityAccountCenterBinding
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.util.AccountStartUtil
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.maskEmail
import com.dratalor.accountui.util.maskPhone
import com.dratalor.commondata.LoginDataManager
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import account.BindingInfo
import account.OauthInfo
import account.viewmodel.BindAccountViewModel
import account.viewmodel.SecurityViewModel
import hint.dialog.ConfirmDialog
import hint.dialog.HintDialog
import statusbar.StatusBarUtil
import login.DingTalkLoginManager
import login.FacebookLoginManager
import login.GoogleLoginManager
import login.LoginDispatcher
import login.QqLoginManager
import login.TwitterLoginManager
import login.WechatLoginManager
import policy.LoginTextProvider

/**
 * Each row reflects server state through its tag and texts. All requests go through the two view
 * models, and every result or error is handled in the observers registered by initViewModel rather
 * than at the call site.
 */
class AccountCenterActivity : BaseAccountActivity<WxaccountActivityAccountCenterBinding>() {
    companion object

    /**
     * Read once when the activity is constructed. Every region branch on this screen reads this
     * value: layout, which user field counts as the account, dialog texts and error handling.
     */
    private val isMainland = isMainlandChina()

    /**
     * Used only by the mainland branch of startBind; its userInfoResult and bindState observers
     * close the auth page and reload bindings.
     */
    private val oneKeyBindViewModel by viewModels<BindAccountViewModel>()
    /**
     * Serves the bindings load, third-party bind and third-party unbind; each has a result
     * LiveData and a state LiveData observed in initViewModel.
     */
    private val accountSafetyViewModel by viewModels<SecurityViewModel>()

    /**
     * Written by requestThirdBind after each bind request. It picks the wording in the failure
     * dialogs and the provider in the forced-bind retry.
     */
    private var lastThirdBindProvider: String = ""
    /**
     * A mutable copy of the login parameters from the last bind request. When bindResult reports
     * state 2, "is_confirm" is added here and the map is resent. For example, {token=x} becomes
     * {token=x, is_confirm=1}.
     */
    private var lastThirdBindParams: MutableMap<String, String> = mutableMapOf()

    /**
     * Receives the result of AccountSafetyVerifyActivity, which both startRebind and
     * changePassword launch. Only RESULT_OK with an "extra_scene" extra continues, and the
     * returned scene, not the caller, decides the next screen.
     */
    private val safetyVerifyLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // If the extra is absent, or the user, user_id or api_token is null, the callback
                // returns without any feedback.
                val scene = it.data?.getSerializableExtra("extra_scene") ?: return@registerForActivityResult
                val userInfo = getUserInfo()
                val userId = userInfo?.user_id ?: return@registerForActivityResult
                val apiToken = userInfo.api_token ?: return@registerForActivityResult
                // Any scene other than rebind and reset-password falls through and nothing
                // happens.
                if (scene == CaptchaApi.CaptchaScene.SCENE_REBIND) {
                    // 换绑账号
                    AccountBinderActivity.start(this, "", userId, apiToken, CaptchaApi.CaptchaScene.SCENE_REBIND, false, false)
                } else if (scene == CaptchaApi.CaptchaScene.SCENE_RESET_PWD) {
                    // 重置密码
                    AccountResetPwdActivity.start(this, userId, apiToken)
                }
            }
        }

    override fun initView() {
        StatusBarUtil.setLightStatusBar(this, true)

        viewBinding.ivClose.setOnClickListener { finishWithAnimation() }

        // The two-argument getColor(int, Theme) exists from API 23. Older devices use the
        // deprecated one-argument form. The same colour is applied to both system bars.
        val statusBarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(R.color.account_center_background, null)
        } else {
            resources.getColor(R.color.account_center_background)
        }
        window.statusBarColor = statusBarColor
        window.navigationBarColor = statusBarColor

        // The mainland layout shows the phone block and hides the overseas block. Each of WeChat,
        // QQ and DingTalk is shown only when its AccountUIApplication flag is on.
        if (isMainland) {
            viewBinding.ivAccountIcon.setImageResource(R.drawable.ic_account_phone)
            viewBinding.tvAccount.setText(R.string.account_center_phone)
            viewBinding.llMainland.visibility = View.VISIBLE
            viewBinding.llOverseas.visibility = View.GONE
            viewBinding.rlWechat.visibility =
                if (AccountUIApplication.isWechatShown()) View.VISIBLE else View.GONE
            viewBinding.rlQq.visibility =
                if (AccountUIApplication.isQqShown()) View.VISIBLE else View.GONE
            viewBinding.rlDingtalk.visibility =
                if (AccountUIApplication.isDingTalkShown()) View.VISIBLE else View.GONE
            // The QQ divider needs both WeChat and QQ to be visible. For example, WeChat off and
            // QQ on hides it, while the DingTalk divider follows only the DingTalk flag.
            viewBinding.vDividerQq.visibility =
                if (AccountUIApplication.isWechatShown() && AccountUIApplication.isQqShown()) View.VISIBLE else View.GONE
            viewBinding.vDividerDingtalk.visibility =
                if (AccountUIApplication.isDingTalkShown()) View.VISIBLE else View.GONE
        } else {
            // In the overseas layout, Facebook and its divider follow isSocialLoginEnabled, and
            // Twitter and its divider follow the AppInitializer flag. The Google row's visibility
            // is left as the layout sets it.
            viewBinding.ivAccountIcon.setImageResource(R.drawable.ic_account_email)
            viewBinding.tvAccount.setText(R.string.account_center_email)
            viewBinding.llMainland.visibility = View.GONE
            viewBinding.llOverseas.visibility = View.VISIBLE
            viewBinding.rlFacebook.visibility =
                if (AccountUIApplication.isSocialLoginEnabled()) View.VISIBLE else View.GONE
            viewBinding.rlTwitter.visibility =
                if (AppInitializer.getInstance().isTwitterEnabled) View.VISIBLE else View.GONE
            viewBinding.vDividerFacebook.visibility =
                if (AccountUIApplication.isSocialLoginEnabled()) View.VISIBLE else View.GONE
            viewBinding.vDividerTwitter.visibility =
                if (AppInitializer.getInstance().isTwitterEnabled) View.VISIBLE else View.GONE
        }

        // Each row's listener first asks ClickGuard.checkRepeatClick; a true result drops the tap.
        viewBinding.rlAccount.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            onAccountClick()
        }
        viewBinding.rlPassword.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            onPasswordClick()
        }
        viewBinding.rlWechat.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            // The tag is the OauthInfo stored by refreshOauthData. A null tag, or one of another
            // type, means "not bound" and starts binding; otherwise the handler offers unbinding.
            onWechatClick(viewBinding.rlWechat.tag as? OauthInfo)
        }
        viewBinding.rlQq.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            onQqClick(viewBinding.rlQq.tag as? OauthInfo)
        }
        viewBinding.rlDingtalk.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            onDingtalkClick(viewBinding.rlDingtalk.tag as? OauthInfo)
        }
        viewBinding.rlGoogle.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            onGoogleClick(viewBinding.rlGoogle.tag as? OauthInfo)
        }
        viewBinding.rlFacebook.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            onFacebookClick(viewBinding.rlFacebook.tag as? OauthInfo)
        }
        viewBinding.rlTwitter.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            onTwitterClick(viewBinding.rlTwitter.tag as? OauthInfo)
        }
    }

    /**
     * Nothing happens without a cached user. An empty account starts a first-time bind. A bound
     * account gets a confirm dialog showing the masked value, while the full unmasked value goes
     * to startRebind.
     */
    private fun onAccountClick() {
        val userInfo = getUserInfo() ?: return
        if (isMainland) {
            val account = userInfo.telephone
            if (account.isNullOrEmpty()) {
                startBind()
            } else {
                // The title and prefix explain the phone binding; confirming leads to identity
                // verification before any rebind screen opens.
                ConfirmDialog.create()
                    .setTitle(getString(R.string.account_center_editBindPhoneTitle))
                    .setContentPrefix(getString(R.string.account_center_alertPhoneBind))
                    .setContent(maskPhone(account))
                    .setConfirmText(getString(R.string.account_center_edit))
                    .setConfirmListener { startRebind(account) }
                    .show(supportFragmentManager, "")
            }
        } else {
            // The overseas counterpart uses email, maskEmail and the email-specific texts.
            val account = userInfo.email
            if (account.isNullOrEmpty()) {
                startBind()
            } else {
                ConfirmDialog.create()
                    .setTitle(getString(R.string.account_center_editBindEmailTitle))
                    .setContentPrefix(getString(R.string.account_center_alertEmailBind))
                    .setContent(maskEmail(account))
                    .setConfirmText(getString(R.string.account_center_edit))
                    .setConfirmListener { startRebind(account) }
                    .show(supportFragmentManager, "")
            }
        }
    }

    /**
     * Starts a first-time bind and aborts quietly if user_id or api_token is null. Its result is
     * not handled here: mainland results come back through oneKeyBindViewModel observers.
     */
    private fun startBind() {
        val userInfo = getUserInfo() ?: return
        val userId = userInfo.user_id ?: return
        val apiToken = userInfo.api_token ?: return
        if (isMainland) {
            // AccountStartUtil runs the one-key flow and hands back its params. The first callback
            // argument is ignored, and the params are posted with the user's id and token.
            AccountStartUtil.startOneKeyBind(this, "", userId, apiToken, false, false) { _, params ->
                // 一键绑定
                oneKeyBindViewModel.bindPhoneOneKey(userId, apiToken, params, false)
            }
        } else {
            // Overseas binding opens AccountBinderActivity in the bind scene instead of a one-key
            // flow.
            AccountBinderActivity.start(this, "", userId, apiToken, CaptchaApi.CaptchaScene.SCENE_BIND, false, false)
        }
    }

    /**
     * A rebind always passes through AccountSafetyVerifyActivity first. On RESULT_OK the launcher
     * callback opens AccountBinderActivity in SCENE_REBIND.
     */
    private fun startRebind(account: String) {
        val userInfo = getUserInfo() ?: return
        val userId = userInfo.user_id ?: return
        val apiToken = userInfo.api_token ?: return
        val intent = AccountSafetyVerifyActivity.createIntent(this, userId, account, apiToken, CaptchaApi.CaptchaScene.SCENE_REBIND)
        safetyVerifyLauncher.launch(intent)
    }

    /**
     * Password changes are reached only through checkBoundPrimaryAccount, so the lambda runs only
     * when the regional account field is non-empty. It receives that user object.
     */
    private fun onPasswordClick() {
        checkBoundPrimaryAccount {
            if (isMainland) {
                changePassword(it.telephone)
            } else {
                changePassword(it.email)
            }
        }
    }

    /**
     * Same verify-first path as startRebind, but with SCENE_RESET_PWD. The launcher callback then
     * opens AccountResetPwdActivity.
     */
    private fun changePassword(account: String) {
        val userInfo = getUserInfo() ?: return
        val userId = userInfo.user_id ?: return
        val apiToken = userInfo.api_token ?: return
        val intent = AccountSafetyVerifyActivity.createIntent(this, userId, account, apiToken, CaptchaApi.CaptchaScene.SCENE_RESET_PWD)
        safetyVerifyLauncher.launch(intent)
    }

    /**
     * All six third-party handlers share this pattern. With no tag, the user must have a primary
     * account before the provider's login manager starts; its callback passes provider and params
     * to requestThirdBind. With a tag, a confirm dialog leads to requestThirdUnbind with that
     * binding's oauthId.
     */
    private fun onWechatClick(oauthInfo: OauthInfo?) {
        if (oauthInfo == null) {
            checkBoundPrimaryAccount {
                // 绑定微信
                WechatLoginManager.startLogin(this) { provider, params ->
                    requestThirdBind(provider, params)
                }
            }
        } else {
            // The content is the account_center_notBindType text with the platform name
            // substituted by getUnbindHint.
            ConfirmDialog.create()
                .setContent(getUnbindHint(R.string.account_center_wechat))
                .setConfirmText(getString(R.string.account_center_removeBinding))
                .setConfirmListener { requestThirdUnbind(oauthInfo.oauthId) }
                .show(supportFragmentManager, "")
        }
    }

    /**
     * Same flow as WeChat, using QqLoginManager and the QQ name for the unbind hint.
     */
    private fun onQqClick(oauthInfo: OauthInfo?) {
        if (oauthInfo == null) {
            checkBoundPrimaryAccount {
                // 绑定QQ
                QqLoginManager.startLogin(this) { provider, params ->
                    requestThirdBind(provider, params)
                }
            }
        } else {
            ConfirmDialog.create()
                .setContent(getUnbindHint(R.string.account_center_qq))
                .setConfirmText(getString(R.string.account_center_removeBinding))
                .setConfirmListener { requestThirdUnbind(oauthInfo.oauthId) }
                .show(supportFragmentManager, "")
        }
    }

    /**
     * Same flow as WeChat, using DingTalkLoginManager.
     */
    private fun onDingtalkClick(oauthInfo: OauthInfo?) {
        if (oauthInfo == null) {
            checkBoundPrimaryAccount {
                // 绑定钉钉
                DingTalkLoginManager.startLogin(this) { provider, params ->
                    requestThirdBind(provider, params)
                }
            }
        } else {
            ConfirmDialog.create()
                .setContent(getUnbindHint(R.string.account_center_dingtalk))
                .setConfirmText(getString(R.string.account_center_removeBinding))
                .setConfirmListener { requestThirdUnbind(oauthInfo.oauthId) }
                .show(supportFragmentManager, "")
        }
    }

    /**
     * Same flow, using GoogleLoginManager. The Google row's tag is read even though initView does
     * not set its visibility.
     */
    private fun onGoogleClick(oauthInfo: OauthInfo?) {
        if (oauthInfo == null) {
            checkBoundPrimaryAccount {
                // 绑定Google
                GoogleLoginManager.startLogin(this) { provider, params ->
                    requestThirdBind(provider, params)
                }
            }
        } else {
            ConfirmDialog.create()
                .setContent(getUnbindHint(R.string.account_center_google))
                .setConfirmText(getString(R.string.account_center_removeBinding))
                .setConfirmListener { requestThirdUnbind(oauthInfo.oauthId) }
                .show(supportFragmentManager, "")
        }
    }

    /**
     * Same flow, using FacebookLoginManager; its row is shown only when social login is enabled.
     */
    private fun onFacebookClick(oauthInfo: OauthInfo?) {
        if (oauthInfo == null) {
            checkBoundPrimaryAccount {
                // 绑定Facebook
                FacebookLoginManager.startLogin(this) { provider, params ->
                    requestThirdBind(provider, params)
                }
            }
        } else {
            ConfirmDialog.create()
                .setContent(getUnbindHint(R.string.account_center_facebook))
                .setConfirmText(getString(R.string.account_center_removeBinding))
                .setConfirmListener { requestThirdUnbind(oauthInfo.oauthId) }
                .show(supportFragmentManager, "")
        }
    }

    /**
     * Same flow, using TwitterLoginManager; its row is shown only when the Twitter flag is on.
     */
    private fun onTwitterClick(oauthInfo: OauthInfo?) {
        if (oauthInfo == null) {
            checkBoundPrimaryAccount {
                // 绑定Twitter
                TwitterLoginManager.startLogin(this) { provider, params ->
                    requestThirdBind(provider, params)
                }
            }
        } else {
            ConfirmDialog.create()
                .setContent(getUnbindHint(R.string.account_center_twitter))
                .setConfirmText(getString(R.string.account_center_removeBinding))
                .setConfirmListener { requestThirdUnbind(oauthInfo.oauthId) }
                .show(supportFragmentManager, "")
        }
    }

    /**
     * 检查主账号是否已绑定
     */
    private fun checkBoundPrimaryAccount(onBound: (BaseUserInfo) -> Unit) {
        // Reads the current user on every call, and does nothing without one. When the regional
        // account is empty, the dialog's confirm runs startBind, and onBound is not called in that
        // case, even after binding finishes.
        val userInfo = getUserInfo() ?: return
        if (isMainland) {
            val account = userInfo.telephone
            if (account.isNullOrEmpty()) {
                // 手机号未绑定提示
                ConfirmDialog.create()
                    .setContent(getString(R.string.account_center_toBindPhone))
                    .setConfirmListener { startBind() }
                    .show(supportFragmentManager, "")
            } else {
                onBound(userInfo)
            }
        } else {
            val account = userInfo.email
            if (account.isNullOrEmpty()) {
                // 邮箱未绑定提示
                ConfirmDialog.create()
                    .setContent(getString(R.string.account_center_toBindEmail))
                    .setConfirmListener { startBind() }
                    .show(supportFragmentManager, "")
            } else {
                onBound(userInfo)
            }
        }
    }

    /**
     * The screen is drawn first from the cached user so it is not blank. Observing
     * LoginDataManager then keeps the account and password rows current, and the server request
     * fills the third-party rows.
     */
    override fun initData() {
        // 初始化用户数据
        getUserInfo()?.run {
            refreshUserData(this)
        }
        // 用户数据变更监听
        LoginDataManager.observeData(this) {
            // A null user in the stream is ignored, and the rows keep their last values.
            it?.run {
                refreshUserData(this)
            }
        }
        // 请求账号各登录方式绑定信息
        loadOauthBindings()
    }

    override fun initViewModel() {
        // 一键绑定成功回调
        oneKeyBindViewModel.userInfoResult.observe(this) {
            // On one-key success the auth page is closed before the toast. Reloading bindings lets
            // refreshBindingData redraw the phone row from server data.
            SytaRexHelper.finishAuthActivity()
            ToastUtil.showSafe(this, R.string.account_center_bindSuccess)
            loadOauthBindings()
        }
        // 一键绑定返回状态变化
        oneKeyBindViewModel.bindState.observe(this) { state ->
            if (state is State.Loading) {
                // 加载中
                showLoadingDialog("", false)
            } else if (state is State.Error) {
                // 页面状态重置 -> 正常
                hideLoadingDialog()
                // Status 11020 takes its own path. In mainland with a non-empty solutionUrl, the
                // auth page stays open with its loading hidden and AccountHostBindActivity starts.
                // Otherwise the auth page closes and a dialog appears whose confirm finishes this
                // screen.
                if (state.status == 11020) {
                    val solutionUrl = AccountUIApplication.getSolutionUrl()
                    if (isMainland && solutionUrl.isNotEmpty()) {
                        SytaRexHelper.setLoadingVisible(false)
                        AccountHostBindActivity.start(this, solutionUrl)
                    } else {
                        SytaRexHelper.finishAuthActivity()
                        val content = if (isMainland) {
                            getString(R.string.account_center_alreadyPhoneBoundAnotherUser)
                        } else {
                            getString(R.string.account_center_alreadyEmailBoundAnotherUser)
                        }
                        ConfirmDialog.create()
                            .setContent(content)
                            .setConfirmListener { finish() }
                            .show(supportFragmentManager, "")
                    }
                } else {
                    // Any other status also closes the auth page, then hands the state to
                    // ErrorToastHelper as a BINDER error.
                    SytaRexHelper.finishAuthActivity()
                    ErrorToastHelper.handleStateError(this, state, ErrorToastHelper.RequestErrorType.BINDER)
                }
            } else {
                // 页面状态重置 -> 正常
                hideLoadingDialog()
            }
        }
        // 账号安全-各登录方式绑定信息获取结果
        accountSafetyViewModel.bindingInfo.observe(this) { refreshBindingData(it) }
        // 账号安全-绑定第三方账号返回
        accountSafetyViewModel.bindResult.observe(this) {
            // The bind result is itself an OauthInfo. State 1 stores it as the row's tag right
            // away, so the next tap on that row offers unbinding without a reload. States other
            // than 1 and 2 are ignored.
            if (it.state == 1) {
                // 第三方账号绑定成功
                ToastUtil.showSafe(this, R.string.account_center_bindSuccess)
                refreshOauthData(it.provider, it)
            } else if (it.state == 2) {
                // 第三方账号已绑定其他账号,询问是否强制绑定
                val nickname = getUserInfo()?.nickname ?: ""
                // requestThirdBind kept a copy of the login parameters, so this flag is added to
                // them and the confirm retry resends them with is_confirm set to "1".
                lastThirdBindParams["is_confirm"] = "1"
                // confirmThirdBind receives the same map. Its confirm calls requestThirdBind,
                // which copies the map again, so the resent request still carries is_confirm.
                confirmThirdBind(nickname, lastThirdBindProvider, lastThirdBindParams)
            }
        }
        // 账号安全-绑定账号返回状态变化
        accountSafetyViewModel.bindState.observe(this) { state ->
            if (state is State.Loading) {
                // 加载中
                showLoadingDialog("", false)
            } else if (state is State.Error) {
                // 页面状态重置 -> 正常
                hideLoadingDialog()
                // 11060 and 11020 share one path, and lastThirdBindProvider picks the wording.
                // Mainland with a non-empty solutionUrl gets the hint dialog with a solution page;
                // everything else gets the plain dialog.
                if (state.status == 11060 || state.status == 11020) {
                    val solutionUrl = AccountUIApplication.getSolutionUrl()
                    if (isMainland && solutionUrl.isNotEmpty()) {
                        onCnThirdBindFail(lastThirdBindProvider, solutionUrl)
                    } else {
                        onThirdBindFail(lastThirdBindProvider)
                    }
                } else {
                    // Statuses outside the two listed codes are shown through the generic BINDER
                    // error toast.
                    ErrorToastHelper.handleStateError(this, state, ErrorToastHelper.RequestErrorType.BINDER)
                }
            } else {
                // 加载完成
                hideLoadingDialog()
            }
        }
        // 账号安全-解绑第三方账号成功回调
        accountSafetyViewModel.unbindResult.observe(this) {
            // The unbind toast appears at once, but the row only switches to "not bound" when the
            // reloaded bindings arrive through refreshBindingData.
            ToastUtil.showSafe(this, R.string.account_center_removeBindSuccess)
            loadOauthBindings()
        }
        // 解绑第三方账号状态变化
        accountSafetyViewModel.unbindState.observe(this) {
            if (it is State.Loading) {
                // 加载中
                showLoadingDialog("", false)
            } else if (it is State.Error) {
                // 页面状态重置 -> 正常
                hideLoadingDialog()
                // Status 11051 gets its own dialog. Every other error goes to ErrorToastHelper
                // without a request type.
                if (it.status == 11051) {
                    onThirdUnbindFail()
                } else {
                    ErrorToastHelper.handleStateError(this, it)
                }

            } else {
                // 页面状态重置 -> 正常
                hideLoadingDialog()
            }
        }
    }

    /**
     * 读取用户数据
     *
     * @return 用户数据
     */
    private fun getUserInfo(): BaseUserInfo? {
        // Reads LoginDataManager on every call rather than caching, so each handler sees the
        // latest user, including after a bind or password reset.
        return LoginDataManager.dataInfo
    }

    /**
     * 请求账号各登录方式绑定信息
     */
    private fun loadOauthBindings() {
        val userInfo = getUserInfo() ?: return
        // The answer to this request arrives through bindingInfo and is applied by
        // refreshBindingData. Nothing is sent when user_id or api_token is null.
        accountSafetyViewModel.loadOauthBindingsAsync(userInfo.user_id ?: return, userInfo.api_token ?: return)
    }

    /**
     * 用户数据更新
     *
     * @param userInfo 用户数据
     */
    private fun refreshUserData(userInfo: BaseUserInfo) {
        // Chooses the field by region. Both helpers check isMainland again, so calling the other
        // one would change nothing.
        if (isMainland) {
            refreshPhoneData(userInfo.telephone)
        } else {
            refreshEmailData(userInfo.email)
        }
    }

    /**
     * 账号各登录方式绑定信息更新
     *
     * @param bindingInfo 账号各登录方式绑定信息
     */
    private fun refreshBindingData(bindingInfo: BindingInfo) {
        // Redraws every provider row, including hidden ones. A provider absent from oauths is
        // reset to "not bound" with a null tag. For example, a list holding only "qq" marks QQ
        // bound and clears WeChat, DingTalk, Google, Facebook and Twitter.
        if (isMainland) {
            refreshPhoneData(bindingInfo.telephone)
        } else {
            refreshEmailData(bindingInfo.email)
        }
        refreshOauthData("wechat", getOauthInfo(bindingInfo.oauths, "wechat"))
        refreshOauthData("qq", getOauthInfo(bindingInfo.oauths, "qq"))
        refreshOauthData("dingtalk", getOauthInfo(bindingInfo.oauths, "dingtalk"))
        refreshOauthData("google", getOauthInfo(bindingInfo.oauths, "google"))
        refreshOauthData("facebook", getOauthInfo(bindingInfo.oauths, "facebook"))
        refreshOauthData("twitter", getOauthInfo(bindingInfo.oauths, "twitter"))
    }

    /**
     * 从[list]中根据[provider]读取第三方信息
     *
     * @param list 第三方信息列表
     * @param provider 登录方式标识
     * @return 第三方信息
     */
    private fun getOauthInfo(list: List<OauthInfo>?, provider: String): OauthInfo? {
        // Returns the first entry whose provider matches, so duplicates after the first are
        // ignored. A null list yields null, which callers treat as unbound.
        return list?.find { it.provider == provider }
    }

    /**
     * 绑定账号更新(邮箱)
     *
     * @param email 邮箱
     */
    private fun refreshEmailData(email: String?) {
        // Has effect only outside mainland. With an email, the account hint shows the masked
        // value. Either way the password row is redrawn with the same email.
        if (!isMainland) {
            if (email.isNullOrEmpty()) {
                // 账号未绑定
                viewBinding.tvAccountHint.visibility = View.GONE
                viewBinding.tvAccountBindingState.setText(R.string.account_center_notBound)
            } else {
                // 账号已绑定
                viewBinding.tvAccountHint.visibility = View.VISIBLE
                viewBinding.tvAccountHint.text = maskEmail(email)
                viewBinding.tvAccountBindingState.setText(R.string.account_center_emailBound)
            }
            refreshPasswordData(email)
        }
    }

    /**
     * 绑定账号更新(手机)
     *
     * @param telephone 手机
     */
    private fun refreshPhoneData(telephone: String?) {
        // The mainland mirror of refreshEmailData. An empty phone hides the hint; otherwise it
        // shows maskPhone's output, then the password row is updated.
        if (isMainland) {
            if (telephone.isNullOrEmpty()) {
                // 账号未绑定
                viewBinding.tvAccountHint.visibility = View.GONE
                viewBinding.tvAccountBindingState.setText(R.string.account_center_notBound)
            } else {
                // 账号已绑定
                viewBinding.tvAccountHint.visibility = View.VISIBLE
                viewBinding.tvAccountHint.text = maskPhone(telephone)
                viewBinding.tvAccountBindingState.setText(R.string.account_center_phoneBound)
            }
            refreshPasswordData(telephone)
        }
    }

    /**
     * 登录密码更新
     *
     * @param account 绑定账号(手机/邮箱)
     */
    private fun refreshPasswordData(account: String?) {
        // With no account, the hint asks the user to bind phone or email first. With an account,
        // visibility depends on hasPassword of the current cached user, not on the argument. For
        // example, a bound email with hasPassword false hides the six-asterisk text.
        if (account.isNullOrEmpty()) {
            // 未绑定
            viewBinding.tvPasswordHint.visibility = View.VISIBLE
            if (isMainland) {
                viewBinding.tvPasswordHint.text = getString(R.string.account_center_bindPhoneFirst)
            } else {
                viewBinding.tvPasswordHint.text = getString(R.string.account_center_bindEmailFirst)
            }
        } else {
            // 已设置密码,显示掩码,未设置密码,不显示
            viewBinding.tvPasswordHint.visibility = if (getUserInfo()?.hasPassword() == true) View.VISIBLE else View.GONE
            viewBinding.tvPasswordHint.text = "******"
        }
    }

    /**
     * 账号第三方登录方式绑定信息更新
     *
     * @param type 第三方登录方式标识
     * @param oauthInfo 账号第三方登录方式绑定信息
     */
    private fun refreshOauthData(type: String?, oauthInfo: OauthInfo?) {
        // A null or unrecognised type changes nothing. For a known type, a non-null OauthInfo
        // shows its nickname only when non-empty and becomes the row's tag. Null hides the hint
        // and clears the tag, which the click handlers read to choose bind or unbind.
        when (type) {
            "wechat" -> {
                if (oauthInfo != null) {
                    viewBinding.tvWechatHint.text = oauthInfo.nickname
                    viewBinding.tvWechatHint.visibility =
                        if (oauthInfo.nickname.isNullOrEmpty()) View.GONE else View.VISIBLE
                    viewBinding.tvWechatBindingState.setText(R.string.account_center_bound)
                    viewBinding.rlWechat.tag = oauthInfo
                } else {
                    viewBinding.tvWechatHint.visibility = View.GONE
                    viewBinding.tvWechatBindingState.setText(R.string.account_center_notBound)
                    viewBinding.rlWechat.tag = null
                }
            }
            "qq" -> {
                if (oauthInfo != null) {
                    viewBinding.tvQqHint.text = oauthInfo.nickname
                    viewBinding.tvQqHint.visibility =
                        if (oauthInfo.nickname.isNullOrEmpty()) View.GONE else View.VISIBLE
                    viewBinding.tvQqBindingState.setText(R.string.account_center_bound)
                    viewBinding.rlQq.tag = oauthInfo
                } else {
                    viewBinding.tvQqHint.visibility = View.GONE
                    viewBinding.tvQqBindingState.setText(R.string.account_center_notBound)
                    viewBinding.rlQq.tag = null
                }
            }
            "dingtalk" -> {
                if (oauthInfo != null) {
                    viewBinding.tvDingtalkHint.text = oauthInfo.nickname
                    viewBinding.tvDingtalkHint.visibility =
                        if (oauthInfo.nickname.isNullOrEmpty()) View.GONE else View.VISIBLE
                    viewBinding.tvDingtalkBindingState.setText(R.string.account_center_bound)
                    viewBinding.rlDingtalk.tag = oauthInfo
                } else {
                    viewBinding.tvDingtalkHint.visibility = View.GONE
                    viewBinding.tvDingtalkBindingState.setText(R.string.account_center_notBound)
                    viewBinding.rlDingtalk.tag = null
                }
            }
            "google" -> {
                if (oauthInfo != null) {
                    viewBinding.tvGoogleHint.text = oauthInfo.nickname
                    viewBinding.tvGoogleHint.visibility =
                        if (oauthInfo.nickname.isNullOrEmpty()) View.GONE else View.VISIBLE
                    viewBinding.tvGoogleBindingState.setText(R.string.account_center_bound)
                    viewBinding.rlGoogle.tag = oauthInfo
                } else {
                    viewBinding.tvGoogleHint.visibility = View.GONE
                    viewBinding.tvGoogleBindingState.setText(R.string.account_center_notBound)
                    viewBinding.rlGoogle.tag = null
                }
            }
            "facebook" -> {
                if (oauthInfo != null) {
                    viewBinding.tvFacebookHint.text = oauthInfo.nickname
                    viewBinding.tvFacebookHint.visibility =
                        if (oauthInfo.nickname.isNullOrEmpty()) View.GONE else View.VISIBLE
                    viewBinding.tvFacebookBindingState.setText(R.string.account_center_bound)
                    viewBinding.rlFacebook.tag = oauthInfo
                } else {
                    viewBinding.tvFacebookHint.visibility = View.GONE
                    viewBinding.tvFacebookBindingState.setText(R.string.account_center_notBound)
                    viewBinding.rlFacebook.tag = null
                }
            }
            "twitter" -> {
                if (oauthInfo != null) {
                    viewBinding.tvTwitterHint.text = oauthInfo.nickname
                    viewBinding.tvTwitterHint.visibility =
                        if (oauthInfo.nickname.isNullOrEmpty()) View.GONE else View.VISIBLE
                    viewBinding.tvTwitterBindingState.setText(R.string.account_center_bound)
                    viewBinding.rlTwitter.tag = oauthInfo
                } else {
                    viewBinding.tvTwitterHint.visibility = View.GONE
                    viewBinding.tvTwitterBindingState.setText(R.string.account_center_notBound)
                    viewBinding.rlTwitter.tag = null
                }
            }
        }
    }

    private fun getUnbindHint(platform: Int): String {
        // String.replace substitutes every "##" in the template with the platform's display name.
        return getString(R.string.account_center_notBindType).replace("##", getString(platform))
    }

    private fun getHasBoundHint(platform: Int): String {
        return getString(R.string.account_error_has_registered)
    }

    /**
     * 请求绑定第三方登录账号
     *
     * @param provider 第三方标识
     * @param params 第三方登录信息
     */
    internal fun requestThirdBind(provider: String, params: Map<String, String>) {
        // Returns without sending if there is no user or either credential is null. The outcome
        // arrives through bindResult (states 1 and 2) and bindState (loading and errors).
        val userInfo = getUserInfo() ?: return
        accountSafetyViewModel.bindThirdPartyAsync(
            userInfo.user_id ?: return,
            userInfo.api_token ?: return,
            provider, params
        )
        // Stored after the request is posted. Because the map is copied, adding is_confirm later
        // does not alter the caller's map. An early return above keeps the previous provider and
        // params.
        lastThirdBindProvider = provider
        lastThirdBindParams = params.toMutableMap()
    }

    /**
     * 确认绑定第三方账号弹窗[已绑定过其他账号]
     *
     * @param nickName 当前账号昵称
     * @param provider 第三方登录标识
     * @param params 第三方登录信息
     */
    private fun confirmThirdBind(nickName: String, provider: String, params: MutableMap<String, String>) {
        // Known providers get a hint naming the platform and the current nickname; any other
        // provider gets empty dialog content. Confirming resends the bind with the given params.
        val hint = when (provider) {
            "wechat" -> {
                getBindAnotherHint(R.string.account_center_wechat, nickName)
            }
            "qq" -> {
                getBindAnotherHint(R.string.account_center_qq, nickName)
            }
            "dingtalk" -> {
                getBindAnotherHint(R.string.account_center_dingtalk, nickName)
            }
            "google" -> {
                getBindAnotherHint(R.string.account_center_google, nickName)
            }
            "facebook" -> {
                getBindAnotherHint(R.string.account_center_facebook, nickName)
            }
            "twitter" -> {
                getBindAnotherHint(R.string.account_center_twitter, nickName)
            }
            else -> ""
        }
        ConfirmDialog.create()
            .setContent(hint)
            .setConfirmListener { requestThirdBind(provider, params) }
            .show(supportFragmentManager, "")
    }

    /**
     * 返回拼接值
     *
     * @param platform 第三方名称字符串资源
     * @param nickName 当前账号昵称
     */
    private fun getBindAnotherHint(platform: Int, nickName: String): String {
        // Fills two placeholders: "##" becomes the platform name and the second marker becomes the
        // nickname. With an empty nickname, that marker is simply removed.
        return getString(R.string.account_center_hasBindAnother)
            .replace("##", getString(platform))
            .replace("#PicWish#", nickName)
    }

    /**
     * 第三方登录账号绑定失败提示
     *
     * @param provider 第三方登录标识
     * @param solutionUrl 第三方登录帮助页链接
     */
    private fun onCnThirdBindFail(provider: String, solutionUrl: String) {
        // Only WeChat, QQ and DingTalk have their own "already bound" titles; other providers use
        // account_error_has_registered. The know button shows a bind-failure toast, and the how
        // button opens solutionUrl in a web page titled account_center_solution, passing
        // AppInitializer's isSplashEnabled flag.
        val hintStringId = when (provider) {
            "wechat" -> R.string.account_binding_aReadyWechat
            "qq" -> R.string.account_binding_aReadyQQ
            "dingtalk" -> R.string.account_binding_aReadyDingTalk
            else -> R.string.account_error_has_registered
        }
        val hint = getString(hintStringId)
        val dialog = HintDialog.create()
            .setTitle(hint)
            .setKnowListener { ToastUtil.showSafe(this, R.string.account_center_bindFail) }
            .setHowListener {
                LoginTextProvider.openWebPage(this, getString(R.string.account_center_solution), solutionUrl, AppInitializer.getInstance().isSplashEnabled)
            }
        dialog.show(supportFragmentManager, "")
    }

    /**
     * 第三方登录账号绑定失败提示
     *
     * @param provider 第三方登录标识
     */
    private fun onThirdBindFail(provider: String) {
        // Known providers get text from getHasBoundHint, while an unrecognised provider, such as
        // an empty one before any bind, gets empty content. Confirming shows the bind-failure
        // toast.
        val hint = when (provider) {
            "wechat" -> {
                getHasBoundHint(R.string.account_center_wechat)
            }
            "qq" -> {
                getHasBoundHint(R.string.account_center_qq)
            }
            "dingtalk" -> {
                getHasBoundHint(R.string.account_center_dingtalk)
            }
            "google" -> {
                getHasBoundHint(R.string.account_center_google)
            }
            "facebook" -> {
                getHasBoundHint(R.string.account_center_facebook)
            }
            "twitter" -> {
                getHasBoundHint(R.string.account_center_twitter)
            }
            else -> ""
        }
        ConfirmDialog.create()
            .setContent(hint)
            .setConfirmListener { ToastUtil.showSafe(this, R.string.account_center_bindFail) }
            .show(supportFragmentManager, "")
    }

    /**
     * 请求解绑第三方登录账号
     *
     * @param oauthId 第三方绑定标识
     */
    private fun requestThirdUnbind(oauthId: Int) {
        // Returns without sending if there is no user or either credential is null.
        val userInfo = getUserInfo() ?: return
        // The outcome arrives through unbindResult (toast, then reload) and unbindState (loading and
        // errors).
        accountSafetyViewModel.unbindThirdPartyAsync(userInfo.user_id ?: return, userInfo.api_token ?: return, oauthId)
    }

    /**
     * 第三方帐号删除失败提示
     */
    private fun onThirdUnbindFail() {
        // The confirm listener adds no action, so the dialog only informs the user that removal
        // failed.
        ConfirmDialog.create()
            .setContent(getString(R.string.account_center_removeBindFail))
            .setConfirmListener { }
            .show(supportFragmentManager, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is handed to LoginDispatcher first. super must still run, because
        // ComponentActivity routes results to registered launchers such as safetyVerifyLauncher
        // from there.
        LoginDispatcher.dispatchActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun finishWithAnimation() {
        // Used by both the close button and back press, so the two ways out of the screen behave
        // the same.
        finish()
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called, so back always goes through finishWithAnimation.
        finishWithAnimation()
    }
}
