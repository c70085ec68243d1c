/*
 * Lets the user bind a phone number to an account, or rebind one, through an SMS captcha. The
 * arguments supply an oauth id, user id, token, captcha scene and a flag, and they pick which bind
 * call runs. CaptchaViewModel sends the code and drives the countdown on the get-code button.
 * BindAccountViewModel runs the bind, and its state LiveData drive loading and error dialogs on
 * the host AccountBinderActivity. A successful bind is broadcast on LiveEventBus, and then the
 * host activity is told.
 */
package com.dratalor.accountui.ui.fragment

import accountres.R
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.StringUtil
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountFragmentBindPhoneBinding
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.ui.activity.AccountBinderActivity
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import commonres.R as CommonR
import hint.dialog.ConfirmDialog
import hint.dialog.HintDialog
import app.login.SytaRexHelper
import app.login.isPhoneNumber
import policy.LoginTextProvider
import app.startup.AppInitializer
import account.viewmodel.BindAccountViewModel
import account.viewmodel.CaptchaViewModel

/**
 * 绑定 / 换绑 手机
 */
class BindPhoneFragment : BaseFragment() {

    companion object {
        private const val EXTRA_OAUTH_ID = "extra_oauth_id"
        private const val EXTRA_USER_ID = "extra_user_id"
        private const val EXTRA_TOKEN = "extra_token"
        private const val EXTRA_SCENE = "extra_scene"
        private const val EXTRA_FROM = "extra_from"

        /**
         * Packs every value into the arguments bundle that initArguments reads back. The fragment
         * should be created here, because a fragment without these arguments fails when they are
         * read.
         */
        fun newInstance(oauthId: String, userId: String, token: String, scene: CaptchaApi.CaptchaScene, fromFlag: Boolean): BindPhoneFragment {
            val fragment = BindPhoneFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_OAUTH_ID, oauthId) // 三方登录全部绑定走此参数
            bundle.putString(EXTRA_USER_ID, userId)
            bundle.putString(EXTRA_TOKEN, token)
            bundle.putSerializable(EXTRA_SCENE, scene)
            bundle.putBoolean(EXTRA_FROM, fromFlag)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Defaults that initArguments overwrites; an empty oauthId sends a non-rebind submit to
     * bindPhone instead of bindOauthPhone.
     */
    private var oauthId: String = "" // 三方登录全部绑定走此参数
    private var userId: String = ""
    private var token: String = ""
    private var scene: CaptchaApi.CaptchaScene = CaptchaApi.CaptchaScene.SCENE_BIND
    private var fromFlag: Boolean = false


    /**
     * Shared by bindState and rebindState so both flows show the same loading and errors. It does
     * nothing unless the host is an AccountBinderActivity.
     */
    private val bindingStateObserver = Observer<State> { state ->
        val activity = hostActivity as? AccountBinderActivity ?: return@Observer
        when (state) {
            is State.Loading -> {
                activity.showLoadingDialog("", false)
            }
            is State.Error -> {
                activity.hideLoadingDialog()
                // Status 11020 gets its own dialog: a hint dialog with a help page when a solution
                // URL is configured, otherwise a confirm dialog that leaves the screen and shows a
                // toast.
                if (state.status == 11020) {
                    val solutionUrl = AccountUIApplication.getSolutionUrl()
                    if (solutionUrl.isNotEmpty()) {
                        HintDialog.create().setKnowListener {
                            ToastUtil.showSafe(this@BindPhoneFragment.context, CommonR.string.wxaccount_username_or_pwd_error_to_how_login)
                        }.setHowListener {
                            LoginTextProvider.openWebPage(this@BindPhoneFragment.hostActivity, getString(R.string.wxaccount_inter_own_laid), solutionUrl, AppInitializer.getInstance().isSplashEnabled)
                        }.show(childFragmentManager, "")
                    } else {
                        ConfirmDialog.create().setContent(getString(R.string.account_alreadyPhoneBoundAnotherUser)).setConfirmListener {
                            (this@BindPhoneFragment.hostActivity as? AccountBinderActivity)?.onBackPressed()
                            ToastUtil.showSafe(this@BindPhoneFragment.context, CommonR.string.wxaccount_username_or_pwd_error_to_how_login)
                        }.show(childFragmentManager, "")
                    }
                } else {
                    // Any other error goes to the shared helper, tagged as a BINDER request.
                    ErrorToastHelper.handleStateError(activity, state, ErrorToastHelper.RequestErrorType.BINDER)
                }
            }
            else -> {
                activity.hideLoadingDialog()
            }
        }
    }

    private fun onBindSuccess(userInfo: BaseUserInfo) {
        // The new user info is posted on the event bus before the host activity is told of
        // success, so listeners receive it even if the host then closes this screen.
        LiveEventBus.get().with("account_new_binding_phone", BaseUserInfo::class.java).postValue(userInfo)

        ToastUtil.showSafe(context, R.string.wxaccount_bind_success)
        (this@BindPhoneFragment.hostActivity as? AccountBinderActivity)?.onBindSuccess()
        SytaRexHelper.finishAuthActivity()
    }

    private lateinit var bindViewModel: BindAccountViewModel
    /**
     * Both view models are created in initViewModel, which runs from onCreateView, so they must
     * not be used before the view exists.
     */
    private lateinit var captchaViewModel: CaptchaViewModel
    private lateinit var viewBinding: WxaccountFragmentBindPhoneBinding


    /**
     * ClickGuard drops taps that come too close together, so one burst of taps sends one SMS
     * request.
     */
    private val onCaptchaClick = View.OnClickListener { widget: View? ->
        if (ClickGuard.isRepeatedClick()) return@OnClickListener
        requestCaptcha()
    }

    /**
     * If the agreement box is unticked, the submit waits for the privacy dialog. Agreeing ticks
     * the box and submits, and the early return stops a second submit. With no host activity, the
     * check is skipped and the submit runs at once.
     */
    private val bindListener = View.OnClickListener { view: View ->
        if (ClickGuard.isRepeatedClick()) return@OnClickListener
        hostActivity?.let {
            if (!checkAgreement()) {
                PrivacyAffirmDialog.FACTORY.resetAndCreate().setOnAgreeListener {
                    viewBinding.ivCheckBox.isSelected = true
                    submitBinding()
                }.show(it.supportFragmentManager, "")
                return@OnClickListener
            }
        }
        submitBinding()
    }

    private fun checkAgreement(): Boolean {
        if (!viewBinding.ivCheckBox.isSelected) {
            // On API 23 and above the soft keyboard is hidden so it does not cover the privacy
            // dialog. The result is false either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hostActivity?.run {
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(window.decorView.windowToken, 0)
                }
            }
            return false
        }
        return true
    }


    private fun validatePhone(phoneNum: String): Boolean {
        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtil.showSafe(context, R.string.wxaccount_phone_can_not_empty)
            return false
        }

        if (!isPhoneNumber(phoneNum)) {
            ToastUtil.showSafe(context, R.string.wxaccount_phone_format_error)
            return false
        }

        return true
    }

    /**
     * Every observer is tied to viewLifecycleOwner, so they stop with the view and are not added
     * twice on each onCreateView.
     */
    private fun initViewModel() {
        bindViewModel = ViewModelProvider(this).get(BindAccountViewModel::class.java).apply {
            userInfoResult.observe(viewLifecycleOwner, { userInfo -> onBindSuccess(userInfo) })
            userInfo.observe(viewLifecycleOwner, { userInfo -> onBindSuccess(userInfo) })
            bindState.observe(viewLifecycleOwner, bindingStateObserver)
            rebindState.observe(viewLifecycleOwner, bindingStateObserver)
        }
        // The factory takes scene, so scene must already hold the argument value here, or the
        // default SCENE_BIND is used.
        captchaViewModel = ViewModelProvider(this, CaptchaViewModel.CaptchaViewModelFactory(scene)).get(CaptchaViewModel::class.java).apply {
            captchaSent.observe(viewLifecycleOwner, { v ->
                ToastUtil.show(AppInitializer.getContext(), R.string.wxaccount_send_code_success)
                // The countdown starts only once the server has sent the code. Focus then moves to
                // the captcha field.
                captchaViewModel.startCountdown()
                showKeyboard(viewBinding.etCaptcha)
            })
            countdownLiveData.observe(viewLifecycleOwner, { time ->
                viewBinding.tvCaptchaGet.isClickable = time < 0
                viewBinding.tvCaptchaGet.text = if (time < 0) getString(R.string.wxaccount_login_get_code) else "${time}s"
            })

            stateLiveData.observe(viewLifecycleOwner, { state ->
                val activity = hostActivity as? AccountBinderActivity
                when (state) {
                    is State.Loading -> {
                        activity?.showLoadingDialog("", false)
                    }
                    is State.Error -> {
                        activity?.hideLoadingDialog()
                        val solutionUrl = AccountUIApplication.getSolutionUrl()
                        // Unlike the bind observer, this falls through to the generic error toast
                        // when 11020 arrives but no solution URL is configured.
                        if (state.status == 11020 && solutionUrl.isNotEmpty()) {
                            HintDialog.create().setKnowListener {
                                ToastUtil.showSafe(context, CommonR.string.wxaccount_username_or_pwd_error_to_how_login)
                            }.setHowListener {
                                LoginTextProvider.openWebPage(this@BindPhoneFragment.hostActivity, getString(R.string.wxaccount_inter_own_laid), solutionUrl, AppInitializer.getInstance().isSplashEnabled)
                            }.show(childFragmentManager, "")
                        } else {
                            ErrorToastHelper.handleStateError(AppInitializer.getContext(), state)
                        }
                    }
                    else -> {
                        activity?.hideLoadingDialog()
                    }
                }
            })
        }
    }

    /**
     * Checks run in order: phone empty or malformed, then captcha empty, then captcha format, then
     * network. Only the first failure is toasted.
     */
    private fun submitBinding() {
        val phoneNum = viewBinding.etPhone.text.toString()
        val code = viewBinding.etCaptcha.text.toString()

        if (validatePhone(phoneNum)) {
            when {
                TextUtils.isEmpty(code) -> {
                    ToastUtil.showSafe(context, R.string.wxaccount_captcha_can_not_empty)
                }
                !StringUtil.isValidCaptcha(code) -> {
                    ToastUtil.showSafe(context, R.string.wxaccount_captcha_format_error)
                }
                !NetWorkUtil.isConnectNet(hostActivity) -> ToastUtil.show(hostActivity, R.string.wxaccount_network_exception_ask_retry_again)
                else -> {
                    // REBIND always uses userId and token. Otherwise a non-empty oauthId picks
                    // bindOauthPhone; for example, oauthId "" with scene BIND calls
                    // bindPhone(userId, token, phone, code, fromFlag).
                    if (scene == CaptchaApi.CaptchaScene.SCENE_REBIND) {
                        // 换绑
                        bindViewModel.rebindPhone(userId, token, phoneNum, code)
                    } else {
                        if (oauthId.isNotEmpty()) {
                            bindViewModel.bindOauthPhone(oauthId, phoneNum, code, fromFlag)
                        } else {
                            bindViewModel.bindPhone(userId, token, phoneNum, code, fromFlag)
                        }
                    }
                }
            }
        }
    }


    private fun initView() {
        viewBinding.run {
            tvCaptchaGet.setOnClickListener(onCaptchaClick)
            tvConfirm.setOnClickListener(bindListener)
            etPhone.typeface = Typeface.DEFAULT
            etPhone.revealPassword()
            etCaptcha.typeface = Typeface.DEFAULT
            etCaptcha.revealPassword()
            etPhone.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
            // Submitting from the phone field's keyboard moves focus to the captcha field.
            // Submitting from the captcha field taps confirm, so it goes through the same
            // repeat-click and agreement checks.
            etPhone.setOnSubmitListener {
                showKeyboard(etCaptcha)
            }
            etCaptcha.setOnSubmitListener {
                tvConfirm.performClick()
            }
            etPhone.setHintTextColor(resources.getColor(R.color.wx_account_color_B1B2B3))
            etCaptcha.setHintTextColor(resources.getColor(R.color.wx_account_color_B1B2B3))

            // The box's selected state is the only agreement flag that checkAgreement reads.
            ivCheckBox.setOnClickListener {
                ivCheckBox.isSelected = !ivCheckBox.isSelected
            }
            LoginTextProvider.bindPolicy(hostActivity, tvPolicy)
        }
    }


    override fun initArguments(arguments: Bundle?) {
        oauthId = arguments?.getString(EXTRA_OAUTH_ID, "") ?: ""
        userId = arguments?.getString(EXTRA_USER_ID, "") ?: ""
        token = arguments?.getString(EXTRA_TOKEN, "") ?: ""
        // The cast is to a non-null type, and the bundle access uses !!, so a missing bundle or
        // missing scene throws here.
        scene = arguments?.getSerializable(EXTRA_SCENE) as CaptchaApi.CaptchaScene
        fromFlag = arguments?.getBoolean(EXTRA_FROM)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The binding must be inflated before initViewModel and initView, since both read
        // viewBinding.
        viewBinding = WxaccountFragmentBindPhoneBinding.inflate(inflater)
        initViewModel()
        initView()
        return viewBinding.root
    }

    /**
     * Uses the same phone checks as validatePhone, but without the network check, before asking
     * for an SMS code.
     */
    private fun requestCaptcha() {
        val phoneNum = viewBinding.etPhone.text.toString()
        when {
            TextUtils.isEmpty(phoneNum) -> {
                ToastUtil.showSafe(context, R.string.wxaccount_phone_can_not_empty)
            }
            !isPhoneNumber(phoneNum) -> {
                ToastUtil.showSafe(context, R.string.wxaccount_phone_format_error)
            }
            else -> {
                captchaViewModel.sendSmsCaptcha(phoneNum)
            }
        }
    }

    override fun loadData() {
    }

    override fun onDestroy() {
        // The keyboard is hidden only while the fragment is still visible.
        if (isVisible)
            this.hideKeyboard(viewBinding.etCaptcha)
        super.onDestroy()
    }
}
