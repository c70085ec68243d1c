/*
 * Runs the password login screen. The user types an account and a password, and doLogin checks
 * them one at a time: email format, then password length, then network. Only after all three pass
 * does it call LoginViewModel.login. Progress and failures come back through stateLiveData into
 * handleLoginState, which drives the host activity's loading dialog and error toasts. The same
 * view also wires social login buttons, the reset and register shortcuts, and the password
 * visibility toggle. It can start a social login at once when the shared AccountInfoViewModel asks
 * for one.
 */
package com.dratalor.accountui.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import account.viewmodel.AccountInfoViewModel
import account.viewmodel.LoginViewModel
import app.analytics.AuthEventLogger
import app.login.isPhoneNumber
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.StringUtil
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountLayoutAccountLoginPwdBinding
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.ui.activity.AccountLoginActivity
import com.dratalor.accountui.ui.activity.AccountRegisterActivity
import com.dratalor.accountui.ui.activity.AccountResetPwdActivity
import com.dratalor.accountui.ui.activity.BaseAccountActivity
import com.dratalor.accountui.util.AccountStartUtil
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.isPasswordRevealed
import com.dratalor.accountui.util.maskPassword
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import res.ColorRes
import res.StringRes
import app.channel.ChannelSettings
import login.FacebookLoginManager
import login.GoogleLoginManager
import login.TwitterLoginManager

class PwdFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun create(): Fragment = PwdFragment()
    }

    /**
     * Assigned in onCreateView before any other method touches it. Reading it earlier throws,
     * because it is lateinit.
     */
    private lateinit var viewBinding: WxaccountLayoutAccountLoginPwdBinding
    /**
     * Scoped to this fragment, so each fragment instance runs its own login request and state
     * stream.
     */
    private val viewModel: LoginViewModel by viewModels()
    /**
     * Shared with the host activity. This fragment reads the prefilled account and the requested
     * loginMethod from it.
     */
    private val activityViewModel: AccountInfoViewModel by activityViewModels()

    /**
     * Shows a toast for the first failing check and returns false. An empty string gets the
     * "empty" message, not the "invalid" one.
     */
    private fun validateEmail(email: String): Boolean {
        if (TextUtils.isEmpty(email)) {
            ToastUtil.showSafe(context, StringRes.emailEmpty)
            return false
        }
        if (!StringUtil.isEmail(email)) {
            ToastUtil.showSafe(context, StringRes.emailInvalid)
            return false
        }
        return true
    }

    private fun validatePassword(password: String): Boolean {
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showSafe(context, StringRes.passwordEmpty)
            return false
        }
        // Both bounds are inclusive: 6 and 20 characters pass, while 5 or 21 are rejected.
        if (password.length < 6 || password.length > 20) {
            ToastUtil.showSafe(context, StringRes.passwordLengthInvalid)
            return false
        }
        return true
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onUserInfoChanged(userInfo: BaseUserInfo) {
    }

    private fun handleLoginState(state: State) {
        // Loading and error feedback is shown only when the host is an AccountLoginActivity; in
        // any other host the state is ignored.
        val activity: BaseAccountActivity<*> = activity as? AccountLoginActivity ?: return
        when (state) {
            is State.Loading -> activity.showLoadingDialog("", false)
            is State.Error -> {
                activity.hideLoadingDialog()
                // Only the exact pair of HTTP 400 with status 11000 gets the invalidCredentials
                // toast. Any other error, including 400 with a different status, goes to
                // ErrorToastHelper as a LOGIN error.
                if (state.httpResponseCode == 400 && state.status == 11000) {
                    ToastUtil.showSafe(context, StringRes.invalidCredentials)
                } else {
                    ErrorToastHelper.handleStateError(activity, state, ErrorToastHelper.RequestErrorType.LOGIN)
                }
            }
            else -> activity.hideLoadingDialog()
        }
    }

    private fun loginWithFacebook(context: Context) {
        // Returns without starting anything when ClickGuard reports a repeated click. The flow
        // needs a live activity, so nothing happens once the fragment is detached.
        if (ClickGuard.checkRepeatClick(context, true)) {
            return
        }
        activity?.let {
            FacebookLoginManager.startLogin(it)
        }
    }

    private fun loginWithGoogle(context: Context) {
        if (ClickGuard.checkRepeatClick(context, true)) {
            return
        }
        activity?.let {
            GoogleLoginManager.startLogin(it)
        }
    }

    private fun loginWithTwitter(context: Context) {
        if (ClickGuard.checkRepeatClick(context, true)) {
            return
        }
        activity?.let {
            TwitterLoginManager.startLogin(it)
        }
    }

    /**
     * Classifies the typed account for analytics only. A value that isPhoneNumber accepts yields
     * "phonepassword", and anything else, including an empty field, yields "emailpassword".
     */
    private val loginType: String
        get() = if (isPhoneNumber(viewBinding.etAccount.text.toString())) {
            "phonepassword"
        } else {
            "emailpassword"
        }

    private fun observeViewModel() {
        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and are registered again on the next onCreateView.
        viewModel.userInfoLiveData.observe(viewLifecycleOwner) { onUserInfoChanged(it) }
        viewModel.stateLiveData.observe(viewLifecycleOwner) { handleLoginState(it) }
    }

    private fun initView() {
        viewBinding.layoutAccountAuth.rlLoginGoogle.setOnClickListener { onGoogleClick(it) }
        viewBinding.layoutAccountAuth.rlLoginFacebook.setOnClickListener { onFacebookClick(it) }
        viewBinding.tvResetPsd.setOnClickListener { onResetPasswordClick() }

        viewBinding.llRegister.visibility = View.VISIBLE
        viewBinding.llRegister.setOnClickListener { onRegisterClick(it) }
        viewBinding.tvLogin.setOnClickListener { onLoginClick(it) }

        viewBinding.etPassword.typeface = Typeface.DEFAULT
        // On devices that DeviceUtil.isEMUI flags, from Android 8.1 on, the password field is
        // switched to plain text input and then masked explicitly.
        if (DeviceUtil.isEMUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            viewBinding.etPassword.inputType = InputType.TYPE_CLASS_TEXT
            viewBinding.etPassword.maskPassword()
        }

        viewBinding.etAccount.typeface = Typeface.DEFAULT
        viewBinding.etAccount.revealPassword()
        viewBinding.ivSetPwdIcon.setOnClickListener { onTogglePasswordClick() }
        // The unselected icon stands for the masked state that the password field starts in.
        viewBinding.ivSetPwdIcon.isSelected = false
        // The keyboard action on the account field moves focus to the password. On the password
        // field it triggers the same path as tapping the login button, including the click guard.
        viewBinding.etAccount.setOnSubmitListener { showKeyboard(viewBinding.etPassword) }
        viewBinding.etPassword.setOnSubmitListener { viewBinding.tvLogin.performClick() }

        viewBinding.etAccount.setHintTextColor(resources.getColor(ColorRes.hintColor))
        viewBinding.etPassword.setHintTextColor(resources.getColor(ColorRes.hintColor))

        // The account from the shared view model is used as the initial text of the account field.
        viewBinding.etAccount.setText(activityViewModel.account)
        // A loginMethod of "google", "facebook" or "twitter" starts that flow as soon as the view
        // is built, still subject to the repeat-click guard. Any other value leaves the screen
        // waiting for input.
        when (activityViewModel.loginMethod) {
            "google" -> loginWithGoogle(viewBinding.root.context)
            "facebook" -> loginWithFacebook(viewBinding.root.context)
            "twitter" -> loginWithTwitter(viewBinding.root.context)
        }

        // The Facebook button wrapper is hidden entirely when social login is disabled.
        viewBinding.layoutAccountAuth.rlLoginFacebookWrap.visibility =
            if (AccountUIApplication.isSocialLoginEnabled()) View.VISIBLE else View.GONE

        // Both "last time" labels are hidden first, so at most one becomes visible, chosen by the
        // channel. Any other channel leaves both hidden.
        viewBinding.layoutAccountAuth.tvLastTimeGoogle.visibility = View.GONE
        viewBinding.layoutAccountAuth.tvLastTimeFacebook.visibility = View.GONE
        when (ChannelSettings.channel) {
            "google" -> viewBinding.layoutAccountAuth.tvLastTimeGoogle.visibility = View.VISIBLE
            "facebook" -> viewBinding.layoutAccountAuth.tvLastTimeFacebook.visibility = View.VISIBLE
        }
    }

    private fun onGoogleClick(view: View) {
        loginWithGoogle(view.context)
    }

    private fun onFacebookClick(view: View) {
        loginWithFacebook(view.context)
    }

    private fun onResetPasswordClick() {
        if (ClickGuard.isRepeatedClick()) {
            return
        }
        startActivity(Intent(activity, AccountResetPwdActivity::class.java))
    }

    private fun onRegisterClick(view: View) {
        if (ClickGuard.isRepeatedClick()) {
            return
        }
        AccountRegisterActivity.start(view.context, AccountStartUtil.fromSource)
    }

    private fun onLoginClick(view: View) {
        if (ClickGuard.isRepeatedClick()) {
            return
        }
        doLogin()
    }

    private fun onTogglePasswordClick() {
        // The icon state is computed before toggling. For example, a masked field gives
        // isPasswordRevealed false, so the icon becomes selected and the field is then revealed.
        viewBinding.ivSetPwdIcon.isSelected = !viewBinding.etPassword.isPasswordRevealed()
        if (viewBinding.etPassword.isPasswordRevealed()) {
            viewBinding.etPassword.maskPassword()
        } else {
            viewBinding.etPassword.revealPassword()
        }
    }

    private fun doLogin() {
        val email = viewBinding.etAccount.text.toString()
        val password = viewBinding.etPassword.text.toString()
        // The checks run in sequence and stop at the first failure, so the user sees at most one
        // validation toast per tap.
        if (!validateEmail(email)) {
            return
        }
        if (!validatePassword(password)) {
            return
        }
        // The network check runs only after both fields are valid. When it fails, the failure is
        // also logged with loginType, and no request is sent.
        if (!NetWorkUtil.isConnectNet(activity)) {
            ToastUtil.show(activity, StringRes.networkUnavailable)
            AuthEventLogger.logNetworkError("PwdFragment", loginType)
            return
        }
        viewModel.login(email, password)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflation must come first, because observeViewModel and initView both read viewBinding.
        viewBinding = WxaccountLayoutAccountLoginPwdBinding.inflate(inflater)
        observeViewModel()
        initView()
        return viewBinding.root
    }

    override fun loadData() {
    }
}
