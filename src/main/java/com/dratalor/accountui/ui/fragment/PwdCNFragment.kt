/*
 * Runs the password sign-in screen. It checks the account and password, checks for a network
 * connection, and then hands the credentials to a fragment-scoped LoginViewModel. Login progress
 * comes back through that view model's LiveData and drives the host activity's loading dialog and
 * error toasts. onCreateView inflates the binding, wires the observers and then sets up the views.
 * An activity-scoped AccountInfoViewModel fills in the account field and can start a third-party
 * login as soon as the view is built.
 */
package com.dratalor.accountui.ui.fragment

import app.analytics.AuthEventLogger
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
import androidx.lifecycle.ViewModelProvider
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountLayoutAccountLoginPwdCnBinding
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.ui.activity.AccountLoginActivity
import com.dratalor.accountui.ui.activity.AccountResetPwdActivity
import com.dratalor.accountui.ui.activity.BaseAccountActivity
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.isGoogleInputMethod
import com.dratalor.accountui.util.isPasswordRevealed
import com.dratalor.accountui.util.maskPassword
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import login.DingTalkLoginManager
import login.QqLoginManager
import login.WechatLoginManager
import res.ColorRes
import res.StringRes
import app.login.isPhoneNumber
import app.login.isPhoneOrEmail
import account.viewmodel.AccountInfoViewModel
import account.viewmodel.LoginViewModel

class PwdCNFragment : BaseFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): Fragment {
            return create()
        }

        fun create(): Fragment {
            return PwdCNFragment()
        }
    }

    /**
     * Assigned in onCreateView; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: WxaccountLayoutAccountLoginPwdCnBinding

    /**
     * Scoped to this fragment through ViewModelProvider(this), unlike sharedViewModel, which lives
     * as long as the host activity.
     */
    private lateinit var viewModel: LoginViewModel

    private val sharedViewModel: AccountInfoViewModel by activityViewModels()

    /**
     * Read once when the fragment is constructed, so a later change to the flag does not affect an
     * existing instance.
     */
    private val phoneOnly: Boolean = AccountUIApplication.isSytaRexEnabled()


    override fun loadData() {
    }

    //region 逻辑处理

    private fun checkAccount(account: String): Boolean {
        // With phoneOnly set, only phone numbers pass; otherwise a phone number or an email
        // is accepted.
        if (phoneOnly) {
            // The empty check runs first, so "" gets the empty tip rather than the invalid-format
            // tip; the same order holds in the else branch.
            if (TextUtils.isEmpty(account)) {
                ToastUtil.showSafe(context, StringRes.phoneEmptyTip)
                return false
            }
            if (!isPhoneNumber(account)) {
                ToastUtil.showSafe(context, StringRes.phoneInvalidTip)
                return false
            }
        } else {
            if (TextUtils.isEmpty(account)) {
                ToastUtil.showSafe(context, StringRes.accountEmptyTip)
                return false
            }
            if (!isPhoneOrEmail(account)) {
                ToastUtil.showSafe(context, StringRes.accountInvalidTip)
                return false
            }
        }
        return true
    }

    private fun checkPassword(password: String): Boolean {
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showSafe(context, StringRes.passwordEmptyTip)
            return false
        }
        // Bounds are inclusive: a length of 5 or 21 is rejected, while 6 and 20 pass.
        if (password.length < 6 || password.length > 20) {
            ToastUtil.showSafe(context, StringRes.passwordLengthTip)
            return false
        }
        return true
    }

    private fun getLoginType(): String {
        val account = binding.etAccount.text.toString()
        // Any account that is not a phone number is labelled as email, and the result is used only
        // as an analytics label on the network-failure path.
        return if (isPhoneNumber(account)) "phonepassword" else "emailpassword"
    }

    //endregion

    //region 事件处理

    // 验证码登录
    private fun onCaptchaLoginClick(view: View) {
        // Does nothing when the host is not an AccountLoginActivity.
        val activity = hostActivity as? AccountLoginActivity ?: return
        activity.fragmentHelper.showLoginFragment(true, false)
    }

    // 重置密码
    private fun onResetPwdClick(view: View) {
        startActivity(Intent(hostActivity, AccountResetPwdActivity::class.java))
    }

    // 切换密码显示
    private fun onTogglePwdVisibility(view: View) {
        // The icon is set from the state before the toggle, so it ends up selected exactly when
        // the password becomes visible.
        binding.ivSetPwdIcon.isSelected = !binding.etPassword.isPasswordRevealed()
        if (binding.etPassword.isPasswordRevealed()) {
            binding.etPassword.maskPassword()
        } else {
            binding.etPassword.revealPassword()
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this)[LoginViewModel::class.java]
        // Observing with viewLifecycleOwner removes the observers when the view is destroyed,
        // which avoids stale callbacks into a dead binding.
        viewModel.userInfoLiveData.observe(viewLifecycleOwner, { onUserInfoChanged(it) })
        viewModel.stateLiveData.observe(viewLifecycleOwner, { onLoginStateChanged(it) })
    }

    // user info 监听
    private fun onUserInfoChanged(info: BaseUserInfo?) {
    }

    // 状态监听
    private fun onLoginStateChanged(state: State) {
        // Hosts other than AccountLoginActivity ignore login states completely, so they get no
        // dialog and no toast.
        val activity: BaseAccountActivity<*> = hostActivity as? AccountLoginActivity ?: return
        when (state) {
            is State.Loading -> activity.showLoadingDialog("", false)
            is State.Error -> {
                activity.hideLoadingDialog()
                // The dialog is hidden before the error is reported, so the toast is not left
                // behind a spinner.
                ErrorToastHelper.handleStateError(
                    activity,
                    state,
                    ErrorToastHelper.RequestErrorType.LOGIN
                )
            }

            else -> activity.hideLoadingDialog()
        }
    }

    private fun onLoginButtonClick(view: View) {
        // Repeated taps are dropped here; the password field's submit action also comes through
        // this path by way of performClick.
        if (ClickGuard.isRepeatedClick()) return
        login()
    }

    private fun login() {
        val account = binding.etAccount.text.toString()
        val password = binding.etPassword.text.toString()
        // The checks stop at the first failure, so only one toast is shown: account, then
        // password, then network.
        if (!checkAccount(account)) {
            return
        }
        if (!checkPassword(password)) {
            return
        }
        if (!NetWorkUtil.isConnectNet(hostActivity)) {
            ToastUtil.show(hostActivity, StringRes.networkErrorTip)
            AuthEventLogger.logNetworkError("PwdCNFragment", getLoginType())
            return
        }

        // The outcome does not come back here; it arrives through stateLiveData and
        // onLoginStateChanged.
        viewModel.login(account, password)
    }

    private val loginClickListener: View.OnClickListener = View.OnClickListener {
        onLoginButtonClick(it)
    }

    //endregion

    //region 初始化

    private fun initView() {
        binding.layoutAccountReset.tvPsdLogin.visibility = View.GONE
        binding.layoutAccountReset.tvCaptchaLogin.visibility = View.VISIBLE
        // 验证码登录
        binding.layoutAccountReset.tvCaptchaLogin.setOnClickListener { onCaptchaLoginClick(it) }
        // 重置密码
        binding.layoutAccountReset.tvResetPsd.setOnClickListener { onResetPwdClick(it) }

        val accountHint: Int
        // Phone-only mode switches to the phone keypad; otherwise the email keyboard type is set
        // only when the Google input method is active.
        if (phoneOnly) {
            binding.etAccount.inputType = InputType.TYPE_CLASS_PHONE
            accountHint = StringRes.phoneInputHint
        } else {
            if (isGoogleInputMethod(requireContext())) {
                binding.etAccount.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            accountHint = StringRes.accountInputHint
        }
        binding.etAccount.setHint(accountHint)
        binding.tvLogin.setOnClickListener(loginClickListener)

        // password visible
        binding.etPassword.typeface = Typeface.DEFAULT
        // On EMUI with API 27 or later, the password field is set to plain text and then masked
        // through the helper, rather than using the password input type.
        if (DeviceUtil.isEMUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            binding.etPassword.setInputType(InputType.TYPE_CLASS_TEXT)
            binding.etPassword.maskPassword()
        }

        binding.etAccount.typeface = Typeface.DEFAULT
        // The same reveal helper is applied to the account field so that its text is not masked.
        binding.etAccount.revealPassword()
        binding.ivSetPwdIcon.setOnClickListener { onTogglePwdVisibility(it) }
        // Starts unselected to match the masked password set up above.
        binding.ivSetPwdIcon.isSelected = false

        // Submitting the account moves the keyboard to the password field, and submitting the
        // password acts as a tap on the login button.
        binding.etAccount.setOnSubmitListener {
            showKeyboard(binding.etPassword)
        }
        binding.etPassword.setOnSubmitListener {
            binding.tvLogin.performClick()
        }
        val hintColor = ColorRes.hintText
        binding.etAccount.setHintTextColor(resources.getColor(hintColor))
        binding.etPassword.setHintTextColor(resources.getColor(hintColor))


        // init default
        binding.etAccount.setText(sharedViewModel.account)

        // These three values start their SDK login as soon as the view is created. Any other
        // value, or a null hostActivity, does nothing.
        when (sharedViewModel.loginMethod) {
            "wechat" -> hostActivity?.let {
                WechatLoginManager.startLogin(it)
            }

            "qq" -> hostActivity?.let {
                QqLoginManager.startLogin(it)
            }

            "dingding" -> hostActivity?.let {
                DingTalkLoginManager.startLogin(it)
            }
        }
    }

    //endregion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view from super is discarded; this method returns the binding's root instead.
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated without a parent, so layout attributes on the root element have no parent to
        // apply to.
        binding = WxaccountLayoutAccountLoginPwdCnBinding.inflate(inflater)

        initViewModel()
        // The binding must be assigned before this call, because initView reads it throughout.
        initView()

        return binding.root
    }
}
