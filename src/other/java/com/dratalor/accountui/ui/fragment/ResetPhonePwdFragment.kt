package com.dratalor.accountui.ui.fragment

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.AppContext
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.logger.Logger
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountFragmentPhoneResetPwdBinding
import com.dratalor.accountui.ui.activity.AccountCountryAreaActivity
import com.dratalor.accountui.ui.activity.AccountResetPwdActivity
import com.dratalor.accountui.util.bindClearAction
import com.dratalor.accountui.util.hidePassword
import com.dratalor.accountui.util.isPasswordVisible
import com.dratalor.accountui.util.setOnEditorDone
import com.dratalor.accountui.util.showPassword
import com.dratalor.accountui.util.watchInputs
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import event.CountryChangeObservable
import helper.CountryCodeHelper
import helper.FailureLogger
import navigation.ActivityStarter
import resource.AccountStrings
import validator.PhoneValidator
import viewmodel.CaptchaViewModel
import viewmodel.ResetViewModel
import java.util.Observable
import java.util.Observer

/**
 * 手机号重置密码
 */
class ResetPhonePwdFragment : BaseFragment() {

    /**
     * 视图绑定，在 onCreateView 中初始化
     */
    private lateinit var binding: WxaccountFragmentPhoneResetPwdBinding

    /**
     * 使用 by viewModels 获取 ViewModel
     */
    private val captchaViewModel by viewModels<CaptchaViewModel> {
        CaptchaViewModel.Factory(CaptchaApi.CaptchaScene.SCENE_RESET_PWD)
    }

    private val resetViewModel by viewModels<ResetViewModel>()

    private fun onCaptchaClick(view: View) {
        val phoneNumber = binding.etPhone.text.toString()
        // 1 means valid, -1 invalid and -2 empty. Any other code does nothing.
        val stateCode = captchaViewModel.checkPhone(phoneNumber)
        when (stateCode) {
            1 -> {
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, AccountStrings.networkUnavailable)
                } else {
                    try {
                        // The label is shown with a leading plus, so "+86" becomes 86. Text that
                        // still fails to parse is only logged: no captcha is sent and the user
                        // sees no message.
                        val countryCode = binding.tvCountryCode.text.toString().replace("+", "").toInt()
                        captchaViewModel.sendCaptcha(phoneNumber, countryCode)
                    } catch (e: Exception) {
                        Logger.e(e, "重置密码页面，国家码错误 ${binding.tvCountryCode.text}")
                    }
                }
            }

            -1 ->
                ToastUtil.showSafe(context, AccountStrings.phoneInvalid)

            -2 ->
                ToastUtil.showSafe(context, AccountStrings.phoneEmpty)
        }
    }

    private fun onSubmitClick(view: View) {
        val stateCode = resetViewModel.checkInput(
            binding.etPhone.text.toString(),
            binding.etCaptcha.text.toString(),
            binding.etSetPassword.text.toString(),
        )
        when (stateCode) {
            -5 ->
                ToastUtil.showSafe(context, AccountStrings.passwordInvalid)

            -4 ->
                ToastUtil.showSafe(context, AccountStrings.passwordEmpty)

            -3 ->
                ToastUtil.showSafe(context, AccountStrings.captchaEmpty)

            -2 ->
                ToastUtil.showSafe(context, AccountStrings.phoneEmpty)

            -1 ->
                ToastUtil.showSafe(context, AccountStrings.phoneInvalid)

            1 -> {
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, AccountStrings.networkUnavailable)
                    // A failure record is written only on submit, not when the captcha request
                    // fails for lack of network.
                    FailureLogger.logFailure("ResetPhonePwdFragment",
                        "phoneReset", "net_error", "9999",
                        "network is not connected", ""
                    )
                } else {
                    try {
                        // Same parsing as the captcha request. "+44" gives 44, and a parse failure
                        // is logged without calling resetPassword.
                        val countryCode = binding.tvCountryCode.text.toString().replace("+", "").toInt()
                        resetViewModel.resetPassword(
                            binding.etPhone.text.toString(),
                            binding.etSetPassword.text.toString(),
                            binding.etCaptcha.text.toString(),
                            countryCode
                        )
                    } catch (e: Exception) {
                        Logger.e(e, "重置密码页面，国家码错误 ${binding.tvCountryCode.text}")
                    }
                }
            }
        }
    }

    private fun onTogglePasswordVisibility(view: View) {
        // The icon's selected state is set to the visibility the field will have after the toggle
        // below, so selected means the password is being shown.
        binding.ivSetPwdIcon.isSelected = !binding.etSetPassword.isPasswordVisible()
        if (binding.etSetPassword.isPasswordVisible()) {
            binding.etSetPassword.hidePassword()
        } else {
            binding.etSetPassword.showPassword()
        }
    }

    private fun onCountryCodeClick(view: View) {
        val intent = Intent(attachedActivity(), AccountCountryAreaActivity::class.java)
        // The current code is passed so the picker can start from it.
        intent.putExtra("default_key", binding.tvCountryCode.text.toString())
        ActivityStarter.start(attachedActivity(), intent)
    }

    /**
     * 监听 ViewModels
     */
    private fun observeViewModels() {
        // Observers are bound to the view lifecycle, so they detach when the view is destroyed and
        // are added again on each onCreateView.
        resetViewModel.resetResult.observe(viewLifecycleOwner, ::onResetSuccess)
        resetViewModel.resetState.observe(viewLifecycleOwner, ::onStateError)
        captchaViewModel.captchaSent.observe(viewLifecycleOwner, ::onCaptchaSent)
        captchaViewModel.countDown.observe(viewLifecycleOwner, ::onCountDownChanged)
        captchaViewModel.captchaState.observe(viewLifecycleOwner, ::onErrorState)
    }

    private fun onErrorState(state: State) {
        if (state is State.Error) {
            // The application context is used, so this toast still shows when the fragment has no
            // context.
            val context = AppContext.getContext()
            ErrorToastHelper.showErrorToast(context, state)
        }
    }

    /**
     * 重置密码成功，提示后返回
     */
    private fun onResetSuccess(resultObj: BaseUserInfo) {
        ToastUtil.showSafe(context, AccountStrings.resetPasswordSuccess)

        val activity = attachedActivity()
        // Only this host is closed. Under any other activity the success toast is the only effect.
        if (activity is AccountResetPwdActivity) {
            activity.onBackPressed()
        }
    }

    /**
     * 处理 ViewModel 状态变更（判断是否为 error）
     * @param state 状态
     */
    private fun onStateError(state: State) {
        if (state is State.Error) {
            // Unlike onErrorState, the toast is skipped when the fragment is detached.
            context?.let {
                ErrorToastHelper.showErrorToast(it, state)
            }
        }
    }

    /**
     * 获取验证码请求发送成功
     */
    private fun onCaptchaSent(sent: Boolean) {
        ToastUtil.show(AppContext.getContext(), AccountStrings.captchaSent)
        // The countdown starts only after the send is reported. The value of sent is not checked.
        captchaViewModel.startCountDown()
        requestInputFocus(binding.etCaptcha) // 发送后，自动聚焦验证码输入框
    }

    /**
     * 验证码重发倒计时变化
     */
    private fun onCountDownChanged(countDown: Int) {
        // A negative value means no countdown is running. 42 disables the button and shows "42s",
        // and -1 restores the label.
        binding.tvGet.isEnabled = countDown < 0
        binding.tvGet.text = if (countDown < 0) getString(AccountStrings.getCaptcha) else "${countDown}s"
    }

    /**
     * 选择区域
     */
    private val observer = Observer { _: Observable?, arg: Any? ->
        if (arg is CountryCodeHelper.CountryCodeEvent) {
            binding.tvCountryCode.text = arg.code
        }

        // A null countdown is treated as -1, meaning idle. The button is re-enabled from phone
        // validity only when no countdown is running, so changing the country never unlocks the
        // button during a countdown.
        val value = captchaViewModel.countDown.value ?: -1
        if (value < 0) {
            binding.tvGet.isEnabled = PhoneValidator.isValid(binding.etPhone.text.toString())
        }
    }

    override fun initData() {}

    private fun initView() {
        binding.tvCountryCode.text = CountryCodeHelper.getDefaultCountryCode()
        // The button stays disabled until a valid phone number is typed.
        binding.tvGet.isEnabled = false
        binding.tvGet.setOnClickListener(::onCaptchaClick)
        binding.tvSubmit.setOnClickListener(::onSubmitClick)
        binding.ivClearPhoneIcon.bindClearAction(binding.etPhone)
        binding.ivClearPhonePwdIcon.bindClearAction(binding.etSetPassword)
        binding.ivSetPwdIcon.setOnClickListener(::onTogglePasswordVisibility)
        binding.llCountryCode.setOnClickListener(::onCountryCodeClick)

        // Password input types usually switch the field to a monospace font, so it is reset to
        // match the other inputs.
        binding.etSetPassword.typeface = Typeface.DEFAULT

        binding.etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val phoneNumber = s.toString()
                // This uses the same rule as the country observer: typing cannot enable the
                // captcha button while a countdown is still running.
                val value = captchaViewModel.countDown.value ?: -1
                if (value < 0) {
                    binding.tvGet.isEnabled = PhoneValidator.isValid(phoneNumber)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Submit tracks only the phone and captcha fields. An empty password is caught by
        // checkInput with code -4.
        binding.etPhone.watchInputs(binding.etCaptcha) {
            binding.tvSubmit.isEnabled = it
        }

        binding.etPhone.setOnEditorDone {
            requestInputFocus(binding.etCaptcha) // 当光标输入手机号完成后，焦点落到验证码输入框
        }

        binding.etCaptcha.setOnEditorDone {
            requestInputFocus(binding.etSetPassword) // 当光标输入验证码完成后，焦点落到密码输入框
        }

        binding.etSetPassword.setOnEditorDone {
            // This goes through onSubmitClick, so the same validation applies.
            binding.tvSubmit.performClick() // 当光标输入密码完成后，自动点击提交
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // This is paired with deleteObserver in onDestroyView. The singleton would otherwise keep
        // calling into a fragment whose view is gone.
        CountryChangeObservable.instance.addObserver(observer)

        // ViewBinding 初始化
        binding = WxaccountFragmentPhoneResetPwdBinding.inflate(inflater)

        initView()
        observeViewModels()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 释放资源
        hideSoftInput(binding.etCaptcha)
        CountryChangeObservable.instance.deleteObserver(observer)
    }
}
