/*
 * Drives a screen that resets a password by phone number, SMS code and new password, using two
 * view models: one sends codes and runs the resend countdown, the other checks the inputs and
 * performs the reset. Clicks are first checked locally, and a request is sent only when the state
 * code is 1 and the network is connected. Results come back through LiveData observers that are
 * registered in onCreateView after the views are wired. The countdown value is shared between the
 * countdown observer and the phone watcher, and together they decide whether the code button is
 * enabled.
 */
package com.dratalor.accountui.ui.fragment

import accountres.R
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.analytics.AuthEventLogger
import app.login.isPhoneNumber
import app.startup.AppInitializer
import account.viewmodel.CaptchaViewModel
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountFragmentPhoneResetPwdBinding
import com.dratalor.accountui.ui.activity.AccountResetPwdActivity
import com.dratalor.accountui.util.bindClearAction
import com.dratalor.accountui.util.isPasswordRevealed
import com.dratalor.accountui.util.maskPassword
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.dratalor.accountui.util.watchInputs
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import res.StringRes
import viewmodel.ResetViewModel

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
        // The factory ties this view model to the reset-password captcha scene, so its checks and
        // sends apply to that scene.
        CaptchaViewModel.CaptchaViewModelFactory(CaptchaApi.CaptchaScene.SCENE_RESET_PWD)
    }

    private val resetViewModel by viewModels<ResetViewModel>()

    private fun onCaptchaClick(view: View) {
        val phoneNumber = binding.etPhone.text.toString()
        // 1 means valid, -1 empty and -2 invalid. Any other code does nothing.
        val stateCode = captchaViewModel.checkPhone(phoneNumber)
        // Outcomes are shown as toasts, and a code is sent only for 1 with a connected network.
        when (stateCode) {
            1 -> {
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, StringRes.networkUnavailable)
                } else {
                    // The build's SMS codes go to mainland numbers only (country code CN), so no
                    // country code is chosen or sent.
                    captchaViewModel.sendSmsCaptcha(phoneNumber)
                }
            }

            -1 ->
                ToastUtil.showSafe(context, StringRes.phoneEmpty)

            -2 ->
                ToastUtil.showSafe(context, StringRes.phoneInvalid)
        }
    }

    private fun onSubmitClick(view: View) {
        val stateCode = resetViewModel.checkInput(
            binding.etPhone.text.toString(),
            binding.etCaptcha.text.toString(),
            binding.etSetPassword.text.toString(),
        )
        // The codes here do not follow onCaptchaClick's mapping: -2 shows the empty-phone toast
        // and -1 the invalid-phone toast.
        when (stateCode) {
            -5 ->
                ToastUtil.showSafe(context, StringRes.passwordLengthInvalid)

            -4 ->
                ToastUtil.showSafe(context, StringRes.passwordEmpty)

            -3 ->
                ToastUtil.showSafe(context, StringRes.captchaEmpty)

            -2 ->
                ToastUtil.showSafe(context, StringRes.phoneEmpty)

            -1 ->
                ToastUtil.showSafe(context, StringRes.phoneInvalid)

            1 -> {
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, StringRes.networkUnavailable)
                    // Only the reset path logs a network failure, and the captcha path shows the
                    // toast alone.
                    AuthEventLogger.logNetworkError("ResetPhonePwdFragment", "phoneReset")
                } else {
                    // Like the captcha request, no country code: the number is a mainland one.
                    resetViewModel.resetPassword(
                        binding.etPhone.text.toString(),
                        binding.etSetPassword.text.toString(),
                        binding.etCaptcha.text.toString()
                    )
                }
            }
        }
    }

    private fun onTogglePasswordVisibility(view: View) {
        // The icon is set to the opposite of the current state before toggling, so selected means
        // revealed afterwards. For example, a masked field sets isSelected to true and is then
        // revealed.
        binding.ivSetPwdIcon.isSelected = !binding.etSetPassword.isPasswordRevealed()
        if (binding.etSetPassword.isPasswordRevealed()) {
            binding.etSetPassword.maskPassword()
        } else {
            binding.etSetPassword.revealPassword()
        }
    }

    /**
     * 监听 ViewModels
     */
    private fun observeViewModels() {
        // Observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // attached again on each onCreateView.
        resetViewModel.resetInfo.observe(viewLifecycleOwner, ::onResetSuccess)
        resetViewModel.resetState.observe(viewLifecycleOwner, ::onResetError)
        captchaViewModel.captchaSent.observe(viewLifecycleOwner, ::onCaptchaSent)
        captchaViewModel.countdownLiveData.observe(viewLifecycleOwner, ::onCountDownChanged)
        captchaViewModel.stateLiveData.observe(viewLifecycleOwner, ::onCaptchaError)
    }

    private fun onCaptchaError(state: State) {
        if (state is State.Error) {
            // The toast uses AppInitializer's context rather than the fragment's nullable context.
            ErrorToastHelper.handleStateError(AppInitializer.getContext(), state)
        }
    }

    /**
     * 重置密码成功，提示后返回
     */
    private fun onResetSuccess(userInfo: BaseUserInfo) {
        ToastUtil.showSafe(context, R.string.wx_accountui_update_pwd_success)

        // The screen closes only when the host is AccountResetPwdActivity, and under any other
        // host the fragment stays after the toast.
        val activity = hostActivity
        if (activity is AccountResetPwdActivity) {
            activity.onBackPressed()
        }
    }

    /**
     * 处理 ViewModel 状态变更（判断是否为 error）
     * @param state 状态
     */
    private fun onResetError(state: State) {
        if (state is State.Error) {
            // Unlike onCaptchaError, the toast is skipped when the fragment is detached.
            context?.let {
                ErrorToastHelper.handleStateError(it, state)
            }
        }
    }

    /**
     * 获取验证码请求发送成功
     */
    private fun onCaptchaSent(sent: Boolean) {
        // The Boolean is not read, so every emission shows the toast, starts the countdown and
        // moves focus to the captcha field.
        ToastUtil.show(AppInitializer.getContext(), StringRes.captchaSent)
        captchaViewModel.startCountdown()
        showKeyboard(binding.etCaptcha) // 发送后，自动聚焦验证码输入框
    }

    /**
     * 验证码重发倒计时变化
     */
    private fun onCountDownChanged(countDown: Int) {
        // A negative value means idle. For example, 42 disables the button and shows "42s", while
        // -1 enables it and restores the get-code label.
        binding.tvGet.isEnabled = countDown < 0
        binding.tvGet.text = if (countDown < 0) getString(StringRes.getCaptcha) else "${countDown}s"
    }

    override fun loadData() {}

    private fun initView() {
        // The button starts disabled and is enabled only by the phone watcher below or by the
        // countdown going negative.
        binding.tvGet.isEnabled = false
        binding.tvGet.setOnClickListener(::onCaptchaClick)
        binding.tvSubmit.setOnClickListener(::onSubmitClick)
        binding.ivClearPhoneIcon.bindClearAction(binding.etPhone)
        binding.ivClearPhonePwdIcon.bindClearAction(binding.etSetPassword)
        binding.ivSetPwdIcon.setOnClickListener(::onTogglePasswordVisibility)

        // Password input types normally switch an EditText to a monospace font, and this keeps the
        // default typeface.
        binding.etSetPassword.typeface = Typeface.DEFAULT

        binding.etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val phoneNumber = s.toString()
                // A null countdown is treated as -1, meaning idle: typing cannot enable the
                // captcha button while a countdown is still running.
                val countdown = captchaViewModel.countdownLiveData.value ?: -1
                if (countdown < 0) {
                    // The button is enabled only while isPhoneNumber accepts the whole current
                    // text.
                    binding.tvGet.isEnabled = isPhoneNumber(phoneNumber)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // The submit button's enabled state comes from the flag this helper reports for the phone
        // and captcha fields. The password field is not included, so an empty password is caught
        // by checkInput's -4 instead.
        binding.etPhone.watchInputs(binding.etCaptcha) {
            binding.tvSubmit.isEnabled = it
        }

        // The submit actions chain the fields phone, captcha, password and then submit, so a
        // keyboard-only flow ends in onSubmitClick.
        binding.etPhone.setOnSubmitListener {
            showKeyboard(binding.etCaptcha) // 当光标输入手机号完成后，焦点落到验证码输入框
        }

        binding.etCaptcha.setOnSubmitListener {
            showKeyboard(binding.etSetPassword) // 当光标输入验证码完成后，焦点落到密码输入框
        }

        binding.etSetPassword.setOnSubmitListener {
            binding.tvSubmit.performClick() // 当光标输入密码完成后，自动点击提交
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // ViewBinding 初始化
        binding = WxaccountFragmentPhoneResetPwdBinding.inflate(inflater)

        // binding must be inflated first because initView and the observers write to its views.
        // Observers are registered after the wiring so that any delivered value finds the
        // listeners already set up.
        initView()
        observeViewModels()
        return binding.root
    }

    /**
     * The keyboard is hidden after super returns, which still relies on the lateinit binding from
     * this view's inflation.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // 释放资源
        hideKeyboard(binding.etCaptcha)
    }
}
