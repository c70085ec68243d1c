/*
 * Confirms that the user owns an account by sending a one-time code to its phone number or email
 * address and then submitting that code together with the user id and token for a given scene.
 * newInstance stores the arguments, initArguments reads them back, and onCreateView inflates the
 * binding, connects the view models' LiveData to the UI and attaches the listeners. A successful
 * send from CaptchaViewModel starts a countdown that holds the resend button. Error states from
 * AccountVerifyViewModel are shown as toasts. isMainlandChina() decides once, when the fragment is
 * built, whether the phone or the email path is used.
 */
package com.dratalor.accountui.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.startup.AppInitializer
import app.login.isMainlandChina
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.StringUtil
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.R
import com.dratalor.account.main.databinding.WxaccountFragmentSafetyVerifyBinding
import com.dratalor.accountui.ui.activity.AccountSafetyVerifyActivity
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.maskEmail
import com.dratalor.accountui.util.maskPhone
import com.dratalor.accountui.util.setOnSubmitListener
import com.zhy.http.okhttp.model.State
import account.viewmodel.AccountVerifyViewModel
import account.viewmodel.CaptchaViewModel

class SafetyVerifyFragment : BaseFragment() {

    /**
     * Fixed when the fragment is built, so the masking, the send call and the verify call always
     * use the same channel.
     */
    private val isPhoneAccount: Boolean = isMainlandChina()

    private lateinit var userId: String
    private lateinit var account: String
    private lateinit var token: String
    private lateinit var scene: CaptchaApi.CaptchaScene
    lateinit var captchaViewModel: CaptchaViewModel
    private lateinit var viewBinding: WxaccountFragmentSafetyVerifyBinding

    val verifyViewModel: AccountVerifyViewModel by viewModels()

    companion object {
        fun newInstance(
            userId: String,
            account: String,
            token: String,
            scene: CaptchaApi.CaptchaScene
        ): SafetyVerifyFragment {
            val fragment = SafetyVerifyFragment()
            // The keys must match the ones read in initArguments, and the scene travels as a
            // Serializable.
            val args = Bundle().apply {
                putString("extra_user_id", userId)
                putString("extra_account", account)
                putString("extra_token", token)
                putSerializable("extra_scene", scene)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun initArguments(arguments: Bundle?) {
        // A missing or null string becomes empty, but the scene must be present, because its cast
        // does not accept null.
        userId = arguments?.getString("extra_user_id", "") ?: ""
        account = arguments?.getString("extra_account", "") ?: ""
        token = arguments?.getString("extra_token", "") ?: ""
        scene =
            arguments?.getSerializable("extra_scene") as CaptchaApi.CaptchaScene
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        viewBinding = WxaccountFragmentSafetyVerifyBinding.inflate(inflater)
        // The captcha factory needs scene, so initArguments must have run before this point. The
        // observers use viewLifecycleOwner, so they stop when the view is destroyed.
        setupViewModel()
        initView()
        return viewBinding.root
    }

    private fun setupViewModel() {
        captchaViewModel = ViewModelProvider(
            this, CaptchaViewModel.CaptchaViewModelFactory(scene)
        ).get(CaptchaViewModel::class.java)
        // Each emission of captchaSent shows the sent toast and starts a new countdown, whatever
        // value it carries.
        captchaViewModel.captchaSent.observe(
            viewLifecycleOwner
        ) { onSendCaptchaResult() }
        captchaViewModel.countdownLiveData.observe(
            viewLifecycleOwner
        ) { time -> updateCaptchaTimer(time) }
        captchaViewModel.stateLiveData.observe(viewLifecycleOwner) { handleLoadingState(it) }
        verifyViewModel.verifyState.observe(viewLifecycleOwner, Observer { showErrorToast(it) })
    }

    private fun onSendCaptchaResult() {
        ToastUtil.show(AppInitializer.getContext(), R.string.wxaccount_sent_successfully)
        captchaViewModel.startCountdown()
    }

    private fun updateCaptchaTimer(time: Int) {
        // A negative time means the countdown is over. For example, 30 shows "30s" and clicks are
        // ignored, while -1 shows the get-again text and makes the button clickable again.
        viewBinding.tvCaptchaGet.isClickable = time < 0
        viewBinding.tvCaptchaGet.text =
            if (time < 0) getString(R.string.wxaccount_get_again) else "${time}s"
    }

    private fun handleLoadingState(state: State?) {
        // The loading dialog only appears when the host is AccountSafetyVerifyActivity. With any
        // other host, only the Error toast happens.
        val activity = hostActivity as? AccountSafetyVerifyActivity
        if (state is State.Loading) {
            activity?.showLoadingDialog("", false)
        } else if (state is State.Error) {
            activity?.hideLoadingDialog()
            // The application context is used, so the toast does not depend on the fragment still
            // being attached.
            ErrorToastHelper.handleStateError(AppInitializer.getContext(), state)
        } else {
            activity?.hideLoadingDialog()
        }
    }

    private fun showErrorToast(state: State?) {
        if (state is State.Error) {
            // Unlike captcha errors, verify errors are dropped if the fragment is no longer
            // attached.
            context?.let { ErrorToastHelper.handleStateError(it, state) }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        if (isPhoneAccount) {
            viewBinding.tvAccountHint.text =
                getString(R.string.wxaccount_account) + " " + maskPhone(account)
        } else {
            viewBinding.tvAccountHint.text =
                getString(R.string.wxaccount_account) + " " + maskEmail(account)
        }

        viewBinding.tvCaptchaGet.setOnClickListener(captchaGetClickListener)
        // Submitting from the keyboard triggers the verify button
        viewBinding.etCaptcha.setOnSubmitListener {
            viewBinding.tvVerify.performClick()
        }
        viewBinding.tvVerify.setOnClickListener(verifyClickListener)

        viewBinding.etCaptcha.setHintTextColor(
            resources.getColor(
                R.color.colorPrimary_4E5358
            )
        )
    }

    private val captchaGetClickListener = View.OnClickListener {
        // Repeated taps within the guard's window are ignored without a message, unlike the verify
        // button, which shows a toast.
        if (ClickGuard.isRepeatedClick()) return@OnClickListener

        if (!NetWorkUtil.isConnectNet(context)) {
            ToastUtil.show(context, R.string.wxaccount_no_network)
            return@OnClickListener
        }

        if (isPhoneAccount) {
            captchaViewModel.sendSmsCaptcha(account)
        } else {
            captchaViewModel.sendEmailCaptcha(account)
        }
    }

    private val verifyClickListener = View.OnClickListener {
        // The checks run in this order: repeat click, empty code, code format, then network. The
        // first one that fails shows its toast and stops, so no request goes out.
        if (ClickGuard.checkRepeatClick(context, true)) {
            ToastUtil.showSafe(context, R.string.wxaccount_repeat_hint)
            return@OnClickListener
        }

        val captcha = viewBinding.etCaptcha.text.toString()
        if (TextUtils.isEmpty(captcha)) {
            ToastUtil.showSafe(context, R.string.wxaccount_captcha_empty)
            return@OnClickListener
        }

        if (!StringUtil.isValidCaptcha(captcha)) {
            ToastUtil.showSafe(context, R.string.wxaccount_error_captcha)
            return@OnClickListener
        }

        if (!NetWorkUtil.isConnectNet(context)) {
            ToastUtil.show(context, R.string.wxaccount_no_network)
            return@OnClickListener
        }

        // The typed code is sent along with the token and scene passed to newInstance, and the
        // result comes back through verifyState.
        if (isPhoneAccount) {
            verifyViewModel.verifyPhone(userId, token, account, captcha, scene)
        } else {
            verifyViewModel.verifyEmail(userId, token, account, captcha, scene)
        }
    }

    /**
     * Nothing is loaded up front, because every request starts from a button tap.
     */
    override fun loadData() {
    }

}
