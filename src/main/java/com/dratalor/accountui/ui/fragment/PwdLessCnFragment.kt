/*
 * Drives a login screen where the user enters an account and a one-time code, requests that code,
 * and submits it to log in. Taps on the code and login buttons pass a repeat-click guard, then
 * captchaMode picks either a phone-only SMS flow or a flow that accepts phone or email through
 * CaptchaViewModel.checkAccount. Requests go to LoginViewModel and CaptchaViewModel, and their
 * LiveData results come back to handlers that drive the host activity's loading dialog, the error
 * toasts and the resend countdown. onCreateView must inflate the binding before it wires the view
 * models and the views, since every handler reads viewBinding.
 */
package com.dratalor.accountui.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import app.login.isPhoneNumber
import app.startup.AppInitializer
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.StringUtil
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountLayoutAccountLoginLessPwdCnBinding
import com.dratalor.accountui.ui.activity.AccountLoginActivity
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.isGoogleInputMethod
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.zhy.http.okhttp.model.State
import account.viewmodel.AccountInfoViewModel
import account.viewmodel.CaptchaViewModel
import account.viewmodel.LoginViewModel
import app.analytics.AuthEventLogger
import login.DingTalkLoginManager
import login.QqLoginManager
import login.WechatLoginManager
import res.ColorRes
import res.StringRes

/**
 * 中国区免密登录页面。
 */
class PwdLessCnFragment : BaseFragment()
{
    private lateinit var viewBinding: WxaccountLayoutAccountLoginLessPwdCnBinding
    /**
     * Activity-scoped, so it shares the prefilled account and the chosen login method with other
     * screens of the same activity; the fragment-local models are created in setupViewModels.
     */
    private val viewModel: AccountInfoViewModel by activityViewModels()
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var captchaViewModel: CaptchaViewModel

    /**
     * Selects the phone and SMS path (true) or the phone-or-email path (false) for the code
     * button, the login button and the hints set in initView; it starts as true.
     */
    private var captchaMode = true

    /**
     * Validates the account for the phone-only path: empty input and input that isPhoneNumber
     * rejects each show their own toast and return false, so callers stop before any request.
     */
    private fun checkAccount(account: String): Boolean
    {
        if (TextUtils.isEmpty(account))
        {
            ToastUtil.showSafe(context, StringRes.accountEmpty)
            return false
        }

        if (!isPhoneNumber(account))
        {
            ToastUtil.showSafe(context, StringRes.phoneInvalid)
            return false
        }

        return true
    }

    private fun sendCaptchaWithCheck()
    {
        val accountStr = viewBinding.etAccount.text.toString()
        // checkAccount returns a code: 1 lets the request go ahead, -1 and -2 show the email and
        // phone account error toasts, and any other value does nothing.
        when (captchaViewModel.checkAccount(accountStr))
        {
            1 ->
            {
                when
                {
                    // Connectivity is checked first; a valid account that is a phone number gets
                    // an SMS code, and any other valid account gets an email code.
                    !NetWorkUtil.isConnectNet(context) -> ToastUtil.show(context, StringRes.networkUnavailable)
                    isPhoneNumber(accountStr) -> captchaViewModel.sendSmsCaptcha(accountStr)
                    else -> captchaViewModel.sendEmailCaptcha(accountStr)
                }
            }

            -1 ->
            {
                ToastUtil.showSafe(context, StringRes.emailAccountError)
            }

            -2 ->
            {
                ToastUtil.showSafe(context, StringRes.phoneAccountError)
            }
        }
    }

    /**
     * 发送验证码
     */
    private fun sendCaptcha()
    {
        val account = viewBinding.etAccount.text.toString()
        // Phone-only path: it rejects empty input, then non-phone input, before asking for an SMS
        // code.
        when
        {
            account.isEmpty() ->
            {
                ToastUtil.showSafe(context, StringRes.accountEmpty)
            }
            !isPhoneNumber(account) ->
            {
                ToastUtil.showSafe(context, StringRes.phoneInvalid)
            }
            else ->
            {
                captchaViewModel.sendSmsCaptcha(account)
            }
        }
    }

    /**
     * A repeated tap reported by ClickGuard is dropped, so a double tap sends no second code
     * request; otherwise captchaMode picks the send path.
     */
    private val onCaptchaClickListener = View.OnClickListener onCaptchaClickListener@{ _: View ->
        if (ClickGuard.isRepeatedClick())
        {
            return@onCaptchaClickListener
        }

        if (captchaMode)
        {
            sendCaptcha()
        } else
        {
            sendCaptchaWithCheck()
        }
    }

    private fun getLoginType(): String
    {
        val account = viewBinding.etAccount.text.toString()
        // Labels analytics events: a phone number gives "verificationcode", and anything else,
        // including empty input, gives "emailpassword".
        return if (isPhoneNumber(account)) "verificationcode" else "emailpassword"
    }


    /**
     * 跳转到密码登录页面
     */
    private fun onPasswordLoginClick(v: View)
    {
        // The switch to the password login screen is handed to the host's fragmentHelper, so the
        // tap does nothing under any other activity.
        if (hostActivity is AccountLoginActivity)
        {
            val parentActivity = hostActivity as? AccountLoginActivity ?: return
            parentActivity.fragmentHelper.showLoginFragment(true, true)
        }
    }

    private fun setupViewModels()
    {
        // The login and captcha models are scoped to this fragment, while the account model is
        // shared with the activity; the captcha model needs a factory so it can receive the login
        // scene.
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)

        with(loginViewModel)
        {
            // Observers are bound to viewLifecycleOwner, so they stop delivering once the view is
            // destroyed.
            stateLiveData.observe(viewLifecycleOwner) { handleLoginState(it) }
        }
        captchaViewModel = ViewModelProvider(
            this,
            CaptchaViewModel.CaptchaViewModelFactory(CaptchaApi.CaptchaScene.SCENE_LOGIN)
        ).get(CaptchaViewModel::class.java)

        with(captchaViewModel)
        {
            captchaSent.observe(viewLifecycleOwner) { onCaptchaSent(it) }

            countdownLiveData.observe(viewLifecycleOwner) { onCountDownChanged(it) }

            stateLiveData.observe(viewLifecycleOwner) { handleCaptchaState(it) }
        }
    }

    private fun handleLoginState(state: State)
    {
        // Without an AccountLoginActivity host, every login state is ignored, errors included.
        // Loading shows the host's loading dialog, Error hides it and shows a login-specific error
        // toast, and every other state just hides it.
        val loginActivity = hostActivity as? AccountLoginActivity ?: return
        when (state)
        {
            is State.Loading -> loginActivity.showLoadingDialog("", false)
            is State.Error ->
            {
                loginActivity.hideLoadingDialog()
                ErrorToastHelper.handleStateError(
                    loginActivity,
                    state,
                    ErrorToastHelper.RequestErrorType.LOGIN
                )
            }

            else -> loginActivity.hideLoadingDialog()
        }
    }

    private fun onCaptchaSent(sent: Boolean)
    {
        // Runs for each emission of captchaSent, whatever its boolean value: it shows a toast,
        // starts the countdown and asks for the keyboard on the code field.
        ToastUtil.show(AppInitializer.getContext(), StringRes.captchaSent)
        captchaViewModel.startCountdown()
        showKeyboard(viewBinding.etCaptcha)
    }

    private fun onCountDownChanged(countDown: Int)
    {
        viewBinding.tvCaptchaGet.apply {
            // A negative value means no countdown is running, so the button is clickable and shows
            // its label. Any other value, 0 included, keeps it unclickable and shows the seconds;
            // for example, 42 gives "42s".
            isClickable = countDown < 0
            text = if (countDown < 0) getString(StringRes.getCaptcha) else "${countDown}s"
        }
    }

    /**
     * 处理加载状态
     */
    private fun handleCaptchaState(state: State)
    {
        // Unlike handleLoginState, this does not return when there is no AccountLoginActivity
        // host: the dialog calls are skipped, but errors are still shown and logged.
        val loadingActivity = hostActivity as? AccountLoginActivity
        when (state)
        {
            is State.Loading ->
            {
                loadingActivity?.showLoadingDialog("", false)
            }

            is State.Error ->
            {
                loadingActivity?.hideLoadingDialog()
                ErrorToastHelper.handleStateError(AppInitializer.getContext(), state)
                // The event label comes from the current account text, not from the account the
                // request was sent for.
                AuthEventLogger.logLoginError(getLoginType(), state)
            }

            else -> loadingActivity?.hideLoadingDialog()
        }
    }

    /**
     * 登录按钮点击事件
     */
    private val onLoginClickListener = View.OnClickListener onClickListener@{ _: View ->
        if (ClickGuard.isRepeatedClick())
        {
            return@onClickListener
        }

        // Same repeat guard as the code button; captchaMode then picks which login path validates
        // and submits.
        if (captchaMode)
        {
            loginWithCaptcha()
        } else
        {
            loginWithPassword()
        }
    }

    private fun loginWithPassword()
    {
        val accountStr = viewBinding.etAccount.text.toString()
        val captcha = viewBinding.etCaptcha.text.toString()
        // Uses the same account check codes as sendCaptchaWithCheck. A valid account is sent with
        // the code field's text to the phone or email login, depending on isPhoneNumber, and a
        // missing network is also logged under this screen's name.
        when (captchaViewModel.checkAccount(accountStr))
        {
            1 ->
            {
                when
                {
                    !NetWorkUtil.isConnectNet(hostActivity) ->
                    {
                        ToastUtil.show(hostActivity, StringRes.networkUnavailable)
                        AuthEventLogger.logNetworkError(
                            "PwdLessCnFragment",
                            getLoginType()
                        )
                    }
                    isPhoneNumber(accountStr) ->
                    {
                        loginViewModel.loginWithPhone(accountStr, captcha)
                    }
                    else ->
                    {
                        loginViewModel.loginWithEmail(accountStr, captcha)
                    }
                }
            }
            -1 ->
            {
                ToastUtil.showSafe(context, StringRes.emailAccountError)
            }
            -2 ->
            {
                ToastUtil.showSafe(context, StringRes.phoneAccountError)
            }
        }
    }

    private fun loginWithCaptcha()
    {
        val account = viewBinding.etAccount.text.toString()
        val captcha = viewBinding.etCaptcha.text.toString()
        // Checks run in a fixed order and stop at the first failure, each with its own toast:
        // account, empty code, code format, network. Only after all of them pass is the phone
        // login sent.
        if (!checkAccount(account))
        {
            return
        }

        if (TextUtils.isEmpty(captcha))
        {
            ToastUtil.showSafe(context, StringRes.captchaEmpty)
            return
        }

        if (!StringUtil.isValidCaptcha(captcha))
        {
            ToastUtil.showSafe(context, StringRes.captchaInvalid)
            return
        }

        if (!NetWorkUtil.isConnectNet(hostActivity))
        {
            ToastUtil.show(hostActivity, StringRes.networkUnavailable)
            AuthEventLogger.logNetworkError(
                "PwdLessCnFragment",
                getLoginType()
            )
            return
        }

        loginViewModel.loginWithPhone(account, captcha)
    }

    private fun initView()
    {
        with(viewBinding) {
            // In the shared footer only the password-login link is shown; the captcha-login and
            // reset links are hidden.
            layoutAccountReset.tvCaptchaLogin.visibility = View.GONE
            layoutAccountReset.tvPsdLogin.apply {
                visibility = View.VISIBLE
                setOnClickListener(::onPasswordLoginClick)
            }
            layoutAccountReset.tvResetPsd.visibility = View.GONE
            tvCaptchaGet.setOnClickListener(onCaptchaClickListener)
            tvLogin.setOnClickListener(onLoginClickListener)

            etAccount.typeface = Typeface.DEFAULT
            etAccount.revealPassword()
            etCaptcha.typeface = Typeface.DEFAULT
            etCaptcha.revealPassword()

            // Phone mode limits the keyboard to phone input. The other mode switches to an email
            // text keyboard only when isGoogleInputMethod returns true; otherwise the layout's
            // input type stays.
            if (captchaMode)
            {
                etAccount.setHint(StringRes.phoneHint)
                tvTitle.setText(StringRes.captchaLoginTitle)
                etAccount.inputType = InputType.TYPE_CLASS_PHONE
            } else
            {
                etAccount.setHint(StringRes.accountHint)
                tvTitle.setText(StringRes.accountLoginTitle)
                if (isGoogleInputMethod(requireContext()))
                {
                    etAccount.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }
            }

            // All three callbacks are empty, so this watcher has no effect on input.
            etAccount.addTextChangedListener(object : TextWatcher
            {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                )
                {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                )
                {
                }

                override fun afterTextChanged(editable: Editable?)
                {
                }
            })

            // Submitting from the account field moves on to the code field. Submitting from the
            // code field goes through the login button's click listener, so the repeat guard and
            // the checks still apply.
            etAccount.setOnSubmitListener {
                showKeyboard(etCaptcha)
            }
            etCaptcha.setOnSubmitListener { tvLogin.performClick() }

            //设置输入框提示字体颜色
            etAccount.setHintTextColor(resources.getColor(ColorRes.hintText))
            etCaptcha.setHintTextColor(resources.getColor(ColorRes.hintText))
            // Prefills the account from the shared model after the listeners are attached.
            etAccount.setText(viewModel.account)

            // A preselected social method starts its login as soon as the view is built; any other
            // value, or a missing host, starts nothing.
            when (viewModel.loginMethod)
            {
                "wechat" -> hostActivity?.let(WechatLoginManager::startLogin)
                "qq" -> hostActivity?.let(QqLoginManager::startLogin)
                "dingding" -> hostActivity?.let(DingTalkLoginManager::startLogin)
            }
        }
    }

    override fun loadData()
    {
    }

    companion object
    {
        @JvmStatic
        fun newInstance(): Fragment
        {
            return PwdLessCnFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        super.onCreateView(inflater, container, savedInstanceState)
        viewBinding = WxaccountLayoutAccountLoginLessPwdCnBinding.inflate(inflater)
        // The binding must exist before this call, because the handlers registered here read
        // viewBinding; initView then wires the views.
        setupViewModels()
        initView()
        return viewBinding.root
    }

    override fun onDestroy()
    {
        // Hides the keyboard that was opened for the code field before the fragment is torn down.
        hideKeyboard(viewBinding.etCaptcha)
        super.onDestroy()
    }
}
