/*
 * Drives the email-based password reset screen, where the user enters an email, requests a
 * verification code, then enters the code and a new password and submits. Clicks are checked by
 * the two view models, and only valid, online requests reach the network. Results return through
 * LiveData that observeViewModels binds to the view lifecycle, and those results update toasts,
 * focus and button states. The captcha countdown value is shared state: it drives the send
 * button's label and also stops the email watcher from re-enabling that button while a countdown
 * runs.
 */
package com.dratalor.accountui.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import accountres.R
import androidx.fragment.app.viewModels
import app.analytics.AuthEventLogger
import app.startup.AppInitializer
import account.viewmodel.CaptchaViewModel
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.StringUtil
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountFragmentEmailResetPwdBinding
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

class ResetEmailPwdFragment : BaseFragment() {

    private lateinit var viewBinding: WxaccountFragmentEmailResetPwdBinding
    private val resetViewModel: ResetViewModel by viewModels()
    /**
     * The factory ties this view model to the reset-password captcha scene, so codes requested
     * here are issued for that scene.
     */
    private val captchaViewModel: CaptchaViewModel by viewModels {
        CaptchaViewModel.CaptchaViewModelFactory(CaptchaApi.CaptchaScene.SCENE_RESET_PWD)
    }

    override fun loadData() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must be assigned before initView and observeViewModels run, because both
        // read the lateinit viewBinding and would throw if it were still unset.
        viewBinding = WxaccountFragmentEmailResetPwdBinding.inflate(inflater)
        initView()
        observeViewModels()
        return viewBinding.root
    }

    private fun observeViewModels() {

        // 验证码生命周期观察
        captchaViewModel.captchaSent.observe(viewLifecycleOwner) { sent ->
            onCaptchaSent(sent)
        }
        // A negative value means no countdown is running, and zero or more is the number of
        // seconds left.
        captchaViewModel.countdownLiveData.observe(viewLifecycleOwner) { time ->
            updateCountDown(time)
        }
        // Only error states produce feedback, and any other state is ignored.
        captchaViewModel.stateLiveData.observe(viewLifecycleOwner) { state ->
            showCaptchaError(state)
        }


        // 重置密码状态观察
        resetViewModel.resetInfo.observe(viewLifecycleOwner) { info ->
            onResetSuccess(info)
        }
        resetViewModel.resetState.observe(viewLifecycleOwner) { state ->
            onResetError(state)
        }


    }

    /**
     * Each emission shows a toast, starts the resend countdown and moves focus to the code field
     * so the user can type the code at once.
     */
    private fun onCaptchaSent(sent: Boolean) {
        ToastUtil.show(AppInitializer.getContext(), StringRes.captchaSent)
        captchaViewModel.startCountdown()
        showKeyboard(viewBinding.etEmailCaptcha)
    }

    /**
     * For example, time 5 disables the button and shows "5s", while time -1 enables it again and
     * restores the get-code label.
     */
    private fun updateCountDown(time: Int) {
        viewBinding.tvEmailGet.isEnabled = time < 0
        viewBinding.tvEmailGet.text =
            if (time < 0) getString(StringRes.getCaptcha)
            else "${time}s"
    }

    private fun showCaptchaError(state: State?) {
        if (state is State.Error) {
            ErrorToastHelper.handleStateError(AppInitializer.getContext(), state)
        }
    }

    /**
     * The host is closed only when it is an AccountResetPwdActivity. Under any other host the
     * toast appears and the screen stays open.
     */
    private fun onResetSuccess(info: BaseUserInfo) {
        ToastUtil.showSafe(
            getContext(),
            R.string.wx_accountui_update_pwd_success
        )
        (hostActivity as? AccountResetPwdActivity)?.onBackPressed()
    }

    private fun onResetError(state: State?) {
        if (state is State.Error) {
            // If the fragment is detached, getContext() is null and the error is dropped without a
            // toast.
            getContext()?.let { context ->
                ErrorToastHelper.handleStateError(context, state)
            }

        }
    }

    /**
     * 初始化 View
     */
    private fun initView() {
        // 发送邮箱验证码点击
        viewBinding.tvEmailGet.isEnabled = false
        viewBinding.tvEmailGet.setOnClickListener { onSendCaptchaClick(it) }
        viewBinding.etEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val email = s.toString()
                // A null countdown counts as -1, meaning none is running. While a countdown is
                // running, email edits leave the button disabled so the user cannot request
                // another code early.
                val countdown = captchaViewModel.countdownLiveData.value ?: -1
                if (countdown < 0) {
                    viewBinding.tvEmailGet.isEnabled = StringUtil.isEmail(email)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // 提交重置密码点击
        viewBinding.tvSubmit.setOnClickListener { onSubmitClick(it) }

        // 清理邮箱icon
        viewBinding.ivClearEmailIcon.bindClearAction(viewBinding.etEmail)
        // 清理密码icon
        viewBinding.ivClearEmailPwdIcon.bindClearAction(viewBinding.etPassword)

        // 密码可见性切换
        viewBinding.ivPwdIcon.setOnClickListener { onTogglePasswordClick(it) }
        // 初始化密码状态：默认隐藏
        viewBinding.ivPwdIcon.isSelected = false
        // 初始化密码输入框样式
        viewBinding.etPassword.typeface = Typeface.DEFAULT

        // 同时联动：
        // - 邮箱验证码 + 邮箱格式
        // - 提交按钮显示
        viewBinding.etEmailCaptcha.watchInputs(
            viewBinding.etEmail
        ) { show ->
            viewBinding.tvSubmit.isEnabled = show
        }


        // 软键盘回车行为
        // - 邮箱输入框回车 → 验证码输入框获取焦点
        // - 验证码输入框回车 → 密码输入框获取焦点
        // - 密码输入框回车 → 提交按钮执行
        viewBinding.etEmail.setOnSubmitListener { showKeyboard(viewBinding.etEmailCaptcha) }
        viewBinding.etEmailCaptcha.setOnSubmitListener { showKeyboard(viewBinding.etPassword) }
        // Pressing the keyboard action on the last field behaves the same as tapping submit, so it
        // goes through the same validation.
        viewBinding.etPassword.setOnSubmitListener { viewBinding.tvSubmit.performClick() }

    }

    /**
     * 发送邮箱验证码按钮点击
     */
    private fun onSendCaptchaClick(view: View) {
        val email = viewBinding.etEmail.text.toString()
        // The result codes are -1 for empty, -2 for invalid and 1 for valid. Any other value does
        // nothing.
        when (captchaViewModel.checkEmail(email)) {
            -1 -> ToastUtil.showSafe(context, StringRes.emailEmpty)
            -2 -> ToastUtil.showSafe(context, StringRes.emailInvalid)
            1 -> {
                // Connectivity is checked only after the email passes validation, so bad input
                // gets its own message first.
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, StringRes.networkUnavailable)
                    return
                }
                captchaViewModel.sendEmailCaptcha(email)
            }
        }
    }

    /**
     * 重置密码按钮点击
     */
    private fun onSubmitClick(view: View) {
        val email = viewBinding.etEmail.text.toString()
        val captcha = viewBinding.etEmailCaptcha.text.toString()
        val password = viewBinding.etPassword.text.toString()

        // Each negative code maps to one message. Which message wins when several fields are wrong
        // depends on the order of checks inside checkForm.
        when (resetViewModel.checkForm(email, captcha, password)) {
            -5 -> ToastUtil.showSafe(context, StringRes.passwordEmpty)
            -4 -> ToastUtil.showSafe(context, StringRes.passwordLengthInvalid)
            -3 -> ToastUtil.showSafe(context, StringRes.captchaEmpty)
            -2 -> ToastUtil.showSafe(context, StringRes.emailEmpty)
            -1 -> ToastUtil.showSafe(context, StringRes.emailInvalid)
            1 -> {
                if (!NetWorkUtil.isConnectNet(context)) {
                    ToastUtil.show(context, StringRes.networkUnavailable)
                    // The failure is logged with the screen and action names as well as shown to
                    // the user.
                    AuthEventLogger.logNetworkError("ResetEmailPwdFragment", "emailReset")
                    return
                }
                // The password comes before the captcha here, unlike in checkForm, so the argument
                // order must follow resetPassword's signature.
                resetViewModel.resetPassword(email, password, captcha)
            }
        }
    }

    /**
     * 切换密码显示/隐藏状态
     */
    private fun onTogglePasswordClick(view: View) {
        // The icon state is taken from the field before the toggle. For example, if the password
        // is hidden, the icon becomes selected and the text is then revealed, so a selected icon
        // means visible text.
        viewBinding.ivPwdIcon.isSelected = !viewBinding.etPassword.isPasswordRevealed()
        if (viewBinding.etPassword.isPasswordRevealed()) {
            viewBinding.etPassword.maskPassword()
        } else {
            viewBinding.etPassword.revealPassword()
        }
    }


}
