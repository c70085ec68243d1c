/*
 * Runs a password-reset verification step: the user enters an account, asks for a code, then
 * submits the code to be verified. Two values read once at construction, isMainland and phoneOnly,
 * pick one of three routes (phone only, phone or email, email only), and the same branching
 * appears in view setup, code sending and submission. captchaViewModel sends codes and drives the
 * resend countdown, while accountViewModel validates input and verifies the code. Results come
 * back only through LiveData observed in onCreateView and are shown as toasts; viewBinding must be
 * inflated before observers or views are touched.
 */
package com.dratalor.accountui.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.analytics.AuthEventLogger
import app.login.isMainlandChina
import app.login.isPhoneNumber
import app.startup.AppInitializer
import account.viewmodel.AccountCaptchaVerifyViewModel
import account.viewmodel.CaptchaViewModel
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountFragmentCaptchaVerifyBinding
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.isGoogleInputMethod
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.zhy.http.okhttp.model.State
import res.ColorRes
import res.StringRes

class ResetCaptchaVerifyFragment : BaseFragment() {

    /**
     * Assigned only in onCreateView, so calling hideCaptchaKeyboard or any handler before the view
     * exists throws UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: WxaccountFragmentCaptchaVerifyBinding

    /**
     * Read once when the fragment is constructed; a later region change does not re-route this
     * instance until it is recreated.
     */
    private val isMainland = isMainlandChina()

    /**
     * The factory receives the reset-password scene, so every code this view model sends is
     * requested for that scene.
     */
    private val captchaViewModel by viewModels<CaptchaViewModel> {
        CaptchaViewModel.CaptchaViewModelFactory(CaptchaApi.CaptchaScene.SCENE_RESET_PWD)
    }

    /**
     * Public and built with the default factory; its verifyState is the only result of submission
     * that this fragment reacts to.
     */
    val accountViewModel by viewModels<AccountCaptchaVerifyViewModel>()

    /**
     * Captured at construction, like isMainland, and used alongside it to pick hints, input types
     * and request routes.
     */
    private val phoneOnly = AccountUIApplication.isSytaRexEnabled()

    /**
     * Both listeners are kept as fields and only forward the clicked view to the matching handler.
     */
    private val captchaClickListener = View.OnClickListener {
        onCaptchaGetClick(it)
    }

    private val loginClickListener = View.OnClickListener {
        onLoginClick(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = WxaccountFragmentCaptchaVerifyBinding.inflate(inflater)
        // Observers are bound to viewLifecycleOwner, so they are dropped when the view is
        // destroyed and registered again for each new view.
        observeViewModels()
        initView()
        return viewBinding.root
    }

    override fun loadData() {
    }

    /**
     * The view model returns a status code; -1 to -4 each show their own toast and fail. Any other
     * value passes, so an empty account (-1) shows accountEmpty and returns false.
     */
    private fun validateAccountCaptcha(account: String, captchaCode: String): Boolean {
        when (accountViewModel.validateAccount(account, captchaCode)) {
            -1 -> {
                ToastUtil.showSafe(context, StringRes.accountEmpty)
                return false
            }
            -2 -> {
                ToastUtil.showSafe(context, StringRes.accountInvalid)
                return false
            }
            -3 -> {
                ToastUtil.showSafe(context, StringRes.captchaEmpty)
                return false
            }
            -4 -> {
                ToastUtil.showSafe(context, StringRes.captchaInvalid)
                return false
            }
        }
        return true
    }

    /**
     * Same code mapping as validateAccountCaptcha, but the first two codes use the email-specific
     * messages.
     */
    private fun validateEmailCaptcha(account: String, captchaCode: String): Boolean {
        when (accountViewModel.validateEmail(account, captchaCode)) {
            -1 -> {
                ToastUtil.showSafe(context, StringRes.emailEmpty)
                return false
            }
            -2 -> {
                ToastUtil.showSafe(context, StringRes.emailInvalid)
                return false
            }
            -3 -> {
                ToastUtil.showSafe(context, StringRes.captchaEmpty)
                return false
            }
            -4 -> {
                ToastUtil.showSafe(context, StringRes.captchaInvalid)
                return false
            }
        }
        return true
    }

    /**
     * Same mapping again, with phone-specific messages for the first two codes; -3 and -4 share
     * the captcha messages in all three validators.
     */
    private fun validatePhoneCaptcha(phone: String, captchaCode: String): Boolean {
        when (accountViewModel.validatePhone(phone, captchaCode)) {
            -1 -> {
                ToastUtil.showSafe(context, StringRes.phoneEmpty)
                return false
            }
            -2 -> {
                ToastUtil.showSafe(context, StringRes.phoneInvalid)
                return false
            }
            -3 -> {
                ToastUtil.showSafe(context, StringRes.captchaEmpty)
                return false
            }
            -4 -> {
                ToastUtil.showSafe(context, StringRes.captchaInvalid)
                return false
            }
        }
        return true
    }

    /**
     * Only status 1 proceeds; -1 and -2 toast, and any other status does nothing. The network
     * check comes after validation, so bad input offline reports the input error first.
     */
    private fun sendCaptchaForAccount() {
        val account = viewBinding.etAccount.text.toString()
        val code = captchaViewModel.checkAccount(account)
        when (code) {
            1 -> {
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, StringRes.networkUnavailable)
                    return
                }
                // The same isPhoneNumber test is used again in resetByAccount, so a code sent by
                // SMS is later verified as a phone code and an emailed one as an email code.
                if (isPhoneNumber(account)) {
                    captchaViewModel.sendSmsCaptcha(account)
                } else {
                    captchaViewModel.sendEmailCaptcha(account)
                }
            }
            -1 -> {
                ToastUtil.showSafe(context, StringRes.accountEmpty)
            }
            -2 -> {
                ToastUtil.showSafe(context, StringRes.accountInvalid)
            }
        }
    }

    /**
     * Email-only route: checkEmail gates sending exactly as checkAccount does, but the code always
     * goes by email.
     */
    private fun sendCaptchaForEmail() {
        val email = viewBinding.etAccount.text.toString()
        when (captchaViewModel.checkEmail(email)) {
            1 -> {
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, StringRes.networkUnavailable)
                    return
                }
                captchaViewModel.sendEmailCaptcha(email)
            }
            -1 -> {
                ToastUtil.showSafe(context, StringRes.emailEmpty)
            }
            -2 -> {
                ToastUtil.showSafe(context, StringRes.emailInvalid)
            }
        }
    }

    /**
     * Phone-only route: checkPhone gates sending, and the code always goes by SMS.
     */
    private fun sendCaptchaForPhone() {
        val phone = viewBinding.etAccount.text.toString()
        when (captchaViewModel.checkPhone(phone)) {
            1 -> {
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, StringRes.networkUnavailable)
                    return
                }
                captchaViewModel.sendSmsCaptcha(phone)
            }
            -1 -> {
                ToastUtil.showSafe(context, StringRes.phoneEmpty)
            }
            -2 -> {
                ToastUtil.showSafe(context, StringRes.phoneInvalid)
            }
        }
    }

    private fun onCaptchaGetClick(view: View) {
        // Three routes. Mainland with phoneOnly checks the input as a phone and sends an SMS
        // code; mainland otherwise accepts phone or email; elsewhere the input is checked as an
        // email and an email code is sent.
        if (isMainland) {
            if (phoneOnly) {
                sendCaptchaForPhone()
            } else {
                sendCaptchaForAccount()
            }
        } else {
            sendCaptchaForEmail()
        }
    }

    private fun observeViewModels() {
        captchaViewModel.captchaSent.observe(viewLifecycleOwner) {
            onCaptchaSent(it)
        }
        captchaViewModel.countdownLiveData.observe(viewLifecycleOwner) {
            onCountDownChanged(it)
        }
        captchaViewModel.stateLiveData.observe(viewLifecycleOwner) {
            onAccountErrorState(it)
        }
        accountViewModel.verifyState.observe(viewLifecycleOwner) {
            onResetErrorState(it)
        }
    }

    /**
     * Uses the application context for the toast, then starts the countdown and moves focus to the
     * code field.
     */
    private fun onCaptchaSent(sent: Boolean) {
        ToastUtil.show(
            AppInitializer.getContext(),
            StringRes.captchaSent
        )
        // The countdown is delivered back through countdownLiveData to onCountDownChanged.
        captchaViewModel.startCountdown()
        showKeyboard(viewBinding.etCaptcha)
    }

    /**
     * A negative count means idle: the button is clickable and shows the get-code label. Any count
     * of zero or more blocks taps and shows the seconds, so 59 becomes "59s" and 0 becomes "0s"
     * until a negative value restores it.
     */
    private fun onCountDownChanged(count: Int) {
        viewBinding.tvCaptchaGet.isClickable = count < 0
        viewBinding.tvCaptchaGet.text = if (count < 0) getString(StringRes.getCaptcha) else "${count}s"
    }

    /**
     * Only State.Error is handled; every other state is ignored.
     */
    private fun onAccountErrorState(state: State) {
        if (state is State.Error) {
            if (!isMainland) {
                // Status 11000 on HTTP 400 gets its own message only outside the mainland. Every other
                // error, and the mainland, goes to the shared handler.
                if (state.httpResponseCode == 400) {
                    if (state.status == 11000) {
                        ToastUtil.showSafe(context, StringRes.accountNotExist)
                        return
                    }
                }
            }
            // The application context lets this toast show even when the fragment is detached,
            // unlike onResetErrorState, which skips the toast when context is null.
            ErrorToastHelper.handleStateError(AppInitializer.getContext(), state)
        }
    }

    /**
     * Errors from verifying the code go straight to the shared handler, with no status-specific
     * messages.
     */
    private fun onResetErrorState(state: State) {
        if (state is State.Error) {
            context?.let { ErrorToastHelper.handleStateError(it, state) }
        }
    }

    /**
     * Order matters: validation first, then the network check, then verification. Each failing
     * step returns before any request is made.
     */
    private fun resetByAccount() {
        val account = viewBinding.etAccount.text.toString()
        val captchaCode = viewBinding.etCaptcha.text.toString()
        if (!validateAccountCaptcha(account, captchaCode)) {
            return
        }

        if (!NetWorkUtil.isConnectNet(context)) {
            ToastUtil.show(context, StringRes.networkUnavailable)
            // Each route logs its own label (accountReset, emailReset or phoneReset), so offline
            // failures can be told apart by route.
            AuthEventLogger.logNetworkError("ResetCaptchaVerifyFragment", "accountReset")
            return
        }

        if (isPhoneNumber(account)) {
            accountViewModel.verifyPhoneCaptcha(account, captchaCode)
        } else {
            accountViewModel.verifyEmailCaptcha(account, captchaCode)
        }
    }

    private fun resetByEmail() {
        val email = viewBinding.etAccount.text.toString()
        val captchaCode = viewBinding.etCaptcha.text.toString()
        if (!validateEmailCaptcha(email, captchaCode)) {
            return
        }

        if (!NetWorkUtil.isConnectNet(context)) {
            ToastUtil.show(context, StringRes.networkUnavailable)
            AuthEventLogger.logNetworkError("ResetCaptchaVerifyFragment", "emailReset")
            return
        }

        // Email-only route: the input is always verified as an email code.
        accountViewModel.verifyEmailCaptcha(email, captchaCode)
    }

    private fun resetByPhone() {
        val phone = viewBinding.etAccount.text.toString()
        val captchaCode = viewBinding.etCaptcha.text.toString()
        if (!validatePhoneCaptcha(phone, captchaCode)) {
            return
        }

        if (!NetWorkUtil.isConnectNet(context)) {
            ToastUtil.show(context, StringRes.networkUnavailable)
            AuthEventLogger.logNetworkError("ResetCaptchaVerifyFragment", "phoneReset")
            return
        }

        // Phone-only route: the input is always verified as a phone code.
        accountViewModel.verifyPhoneCaptcha(phone, captchaCode)
    }

    private fun onLoginClick(view: View) {
        // A true result means the click counts as a repeat; the toast is shown and nothing is
        // sent.
        if (ClickGuard.checkRepeatClick(context, true)) {
            ToastUtil.showSafe(context, StringRes.clickTooOften)
            return
        }

        // Same three-way branching as onCaptchaGetClick, so a code is always verified on the route
        // it was sent by.
        if (isMainland) {
            if (phoneOnly) {
                resetByPhone()
            } else {
                resetByAccount()
            }
        } else {
            resetByEmail()
        }
    }

    private fun initView() {
        viewBinding.etAccount.typeface = Typeface.DEFAULT
        viewBinding.etAccount.revealPassword()
        viewBinding.etAccount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
            }
        })
        viewBinding.tvCaptchaGet.setOnClickListener(captchaClickListener)
        // Submitting from the keyboard on the account field only moves focus to the code field; it
        // does not request a code.
        viewBinding.etAccount.setOnSubmitListener {
            showKeyboard(viewBinding.etCaptcha)
        }
        viewBinding.etCaptcha.setOnSubmitListener {
            // performClick sends keyboard submission through loginClickListener, so it gets the
            // same repeat-click guard and routing as a tap.
            viewBinding.tvLogin.performClick()
        }
        viewBinding.tvLogin.setOnClickListener(loginClickListener)

        // Hint and input type follow the route. In the mainland phone-or-email case the email
        // input type is set only when isGoogleInputMethod is true; otherwise the field keeps the
        // input type it already has.
        if (isMainland) {
            if (phoneOnly) {
                viewBinding.etAccount.setHint(StringRes.phoneHint)
                viewBinding.etAccount.inputType = InputType.TYPE_CLASS_PHONE
            } else {
                viewBinding.etAccount.setHint(StringRes.accountHint)
                if (isGoogleInputMethod(requireContext())) {
                    viewBinding.etAccount.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }
            }
        } else {
            viewBinding.etAccount.setHint(StringRes.emailHint)
            viewBinding.etAccount.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        // Both fields get the same hint colour whatever route was chosen.
        viewBinding.etAccount.setHintTextColor(resources.getColor(ColorRes.hintColor))
        viewBinding.etCaptcha.setHintTextColor(resources.getColor(ColorRes.hintColor))
    }

    /**
     * Public so callers outside the fragment can hide the keyboard for the code field; it needs
     * the view to have been created.
     */
    fun hideCaptchaKeyboard() {
        hideKeyboard(viewBinding.etCaptcha)
    }
}
