/*
 * Collects an email and password, checks them on the device, and passes them to RegisterViewModel
 * to create an account. initVariables reads the launch extras, and initView relies on isHomePage,
 * so the extras must be read before the views are set up. A register tap goes through ClickGuard,
 * then startEmailRegister checks the email, the password and the network before calling the view
 * model. Success and errors arrive later through the LiveData observers set in initViewModel. The
 * page also closes on a login result or on the account events subscribed in initData.
 */
package com.dratalor.accountui.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.view.View
import androidx.activity.viewModels
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.StringUtil
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.safeStartActivity
import com.pelnemex.common.util.ToastUtil
import com.dratalor.account.main.R
import com.dratalor.account.main.databinding.WxaccountActivityAccountRegisterBinding
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.isPasswordRevealed
import com.dratalor.accountui.util.maskPassword
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.zhy.http.okhttp.model.State
import accountevent.AccountEvents
import app.analytics.AuthEventLogger
import login.ActivityResultHelper
import statusbar.StatusBarUtil
import app.startup.AppInitializer
import account.viewmodel.LoginViewModel
import account.viewmodel.RegisterViewModel
import policy.LoginTextProvider

class AccountRegisterActivity : BaseAccountActivity<WxaccountActivityAccountRegisterBinding>() {

    /**
     * Read from EXTRA_HOME_PAGE; when true and AppInitializer isAutoUpdate is false, the close
     * icon is hidden, which also makes onBackPressed ignore back presses.
     */
    private var isHomePage = false
    private var password: String? = null
    private var source: String = ""

    /**
     * Both view models come from viewModels(), so each belongs to this activity.
     */
    private val viewModel: RegisterViewModel by viewModels()

    // 登录ViewModel
    private val loginViewModel: LoginViewModel by viewModels()

    /**
     * The register button uses this listener, and so does the password field's submit action
     * through performClick. Both paths pass the same repeat-click check and go on only when
     * checkRepeatClick returns false.
     */
    private val registerListener = View.OnClickListener {
        if (!ClickGuard.checkRepeatClick(this, true)) {
            startEmailRegister()
        }
    }

    /**
     * Returns true only for a non-empty, well-formed email; the empty check runs first, so an
     * empty field shows the "required" toast rather than the "invalid" one.
     */
    private fun checkoutEmail(email: String): Boolean {
        return when {
            TextUtils.isEmpty(email) -> {
                ToastUtil.showSafe(this, R.string.wxaccount_email_required)
                false
            }

            !StringUtil.isEmail(email) -> {
                ToastUtil.showSafe(this, R.string.wxaccount_email_invalid)
                false
            }

            else -> true
        }
    }

    /**
     * Accepts lengths 6 to 20 inclusive: "abcde" (5 characters) fails, and so does a 21-character
     * password, while 6 and 20 characters pass. An empty value shows the "required" toast, not the
     * length toast.
     */
    private fun checkoutPassword(pwd: String): Boolean {
        return when {
            TextUtils.isEmpty(pwd) -> {
                ToastUtil.showSafe(this, R.string.wxaccount_password_required)
                false
            }

            pwd.length < 6 || pwd.length > 20 -> {
                ToastUtil.showSafe(this, R.string.wxaccount_password_length)
                false
            }

            else -> true
        }
    }

    /**
     * Checks run in the order email, password, network, and the first failure returns, so each tap
     * shows at most one toast and sends no request.
     */
    private fun startEmailRegister() {
        val email = viewBinding.etAccount.text.toString()
        val pwd = viewBinding.etPassword.text.toString()

        if (!checkoutEmail(email)) return

        if (!checkoutPassword(pwd)) return

        if (!NetWorkUtil.isConnectNet(this)) {
            ToastUtil.show(this, R.string.wxaccount_network_unavailable)
            // No request was made here, so the failure is logged with a fixed reason and code
            // instead of a server error.
            AuthEventLogger.logRegisterFailure(
                registerMethod = "emailpassword",
                reason = "net_error",
                code = "9999",
                message = "network is not connected"
            )
            return
        }

        // 保存密码
        password = pwd
        // The result arrives asynchronously through userInfoLiveData or stateLiveData, both
        // observed in initViewModel.
        viewModel.registerWithEmail(email, pwd)
    }

    /**
     * Both subscriptions take this activity as their owner, and either one finishes the page.
     */
    override fun initData() {
        // 监听账号同一关闭
        LiveEventBus.get()
            .with("account_same_close")
            .myObserve(this) {
                finishWithAnimation()
            }

        ActivityResultHelper.observe(this) { event ->
            if (event is AccountEvents.PrimaryUnbindEvent) {
                finishWithAnimation()
            }
        }
    }

    override fun initVariables(intent: Intent) {
        // A missing source becomes an empty string, and a missing home-page flag becomes false.
        source = intent.getStringExtra(EXTRA_SOURCE) ?: ""
        isHomePage = intent.getBooleanExtra(EXTRA_HOME_PAGE, false)
    }

    override fun initView() {
        // 设置状态栏
        StatusBarUtil.setLightStatusBar(this, true)

        // 关闭按钮
        viewBinding.ivClose.setOnClickListener {
            finishWithAnimation()
        }

        // 根据是否首页设置叉号的显示
        if (isHomePage && !AppInitializer.getInstance().isAutoUpdate) {
            // INVISIBLE keeps the icon's space in the layout. The visibility set here is what
            // onBackPressed checks later.
            viewBinding.ivClose.visibility = View.INVISIBLE
        } else {
            viewBinding.ivClose.visibility = View.VISIBLE
        }

        // 账号输入框
        viewBinding.etAccount.typeface = Typeface.DEFAULT
        viewBinding.etAccount.revealPassword()

        // 密码输入框
        viewBinding.etPassword.typeface = Typeface.DEFAULT
        // On EMUI devices at API 27 or above, the password field is switched to plain text input
        // and then masked with maskPassword.
        if (DeviceUtil.isEMUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            viewBinding.etPassword.inputType = InputType.TYPE_CLASS_TEXT
            viewBinding.etPassword.maskPassword()
        }

        // 密码可见/隐藏切换
        viewBinding.ivSetPwdIcon.setOnClickListener {
            // The selected state is computed before the toggle, so the icon ends up selected
            // exactly when the field becomes revealed.
            viewBinding.ivSetPwdIcon.isSelected = !viewBinding.etPassword.isPasswordRevealed()
            if (viewBinding.etPassword.isPasswordRevealed()) {
                viewBinding.etPassword.maskPassword()
            } else {
                viewBinding.etPassword.revealPassword()
            }
        }
        // Starts unselected to match a masked password.
        viewBinding.ivSetPwdIcon.isSelected = false

        // 账号输入框回车
        viewBinding.etAccount.setOnSubmitListener {
            openKeyBord(viewBinding.etPassword)
        }

        // 密码输入框回车
        viewBinding.etPassword.setOnSubmitListener {
            // Routes through registerListener, so Enter in the password field gets the same checks
            // as a tap on the button.
            viewBinding.tvRegister.performClick()
        }

        viewBinding.etAccount.setHintTextColor(
            resources.getColor(R.color.hint)
        )

        viewBinding.etPassword.setHintTextColor(
            resources.getColor(R.color.hint)
        )

        // 底部按钮
        viewBinding.tvRegister.setOnClickListener(registerListener)

        // 切换到登录页面
        viewBinding.llLogin.setOnClickListener { view ->
            if (ClickGuard.isRepeatedClick()) {
                return@setOnClickListener
            }
            AccountLoginActivity.startBlank(view.context)
        }

        // 隐私政策链接
        LoginTextProvider.bindPolicy(this, viewBinding.tvPolicy)
    }

    override fun initViewModel() {

        viewModel.userInfoLiveData.observe(this) {
            // Success closes the page through onBackPressed, so the page closes only while the
            // close icon is visible.
            ToastUtil.showSafe(this, R.string.wxaccount_register_success)
            // 注册成功后返回
            onBackPressed()
        }

        // Only State.Error is handled; every other state is ignored here.
        viewModel.stateLiveData.observe(this) { state ->
            if (state is State.Error) {
                ErrorToastHelper.handleStateError(
                    context = this,
                    state = state,
                    requestType = ErrorToastHelper.RequestErrorType.REGISTER
                )
                // 上报注册错误
                AuthEventLogger.logRegisterHttpError(
                    registerMethod = "emailpassword",
                    error = state
                )
            }
        }

        // 登录成功后关闭注册页面
        loginViewModel.userInfoLiveData.observe(this) {
            // Any user info posted by this activity's LoginViewModel finishes the registration
            // page.
            finishWithAnimation()
        }
    }

    override fun onBackPressed() {
        // While the close icon is hidden, back presses do nothing.
        if (viewBinding.ivClose.visibility == View.VISIBLE) {
            finishWithAnimation()
        }
    }

    companion object {
        private const val TAG = "AccountRegisterActivity"

        private const val EXTRA_SOURCE = "extra_source"

        private const val EXTRA_HOME_PAGE = "extra_home_page"

        /**
         * Always launches with isHomePage false, so the close icon stays visible.
         */
        fun start(context: Context?, source: String?) {
            startRegister(context, source, false)
        }

        fun startRegister(context: Context?, source: String?, isHomePage: Boolean) {
            // A null context launches nothing.
            if (context == null) return

            val intent = Intent(context, AccountRegisterActivity::class.java)
            intent.putExtra(EXTRA_SOURCE, source)
            intent.putExtra(EXTRA_HOME_PAGE, isHomePage)
            context.safeStartActivity(intent)
        }
    }

    /**
     * 关闭当前页面
     */
    private fun finishWithAnimation() {
        finish()
    }
}
