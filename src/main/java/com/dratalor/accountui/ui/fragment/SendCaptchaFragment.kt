/*
 * Lets the user request a verification code for a given account and scene. The code goes by SMS
 * when isMainlandChina() is true and by email otherwise. newInstance packs the account and scene
 * into arguments, and initArguments unpacks them. onCreateView then builds the view model and the
 * view. A click passes a repeat-click and network check before CaptchaViewModel is asked to send.
 * The view model's state stream drives the host activity's loading dialog and error toasts.
 */
package com.dratalor.accountui.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.login.isMainlandChina
import app.startup.AppInitializer
import account.viewmodel.CaptchaViewModel
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.R
import com.dratalor.account.main.databinding.WxaccountFragmentSendCaptchaBinding
import com.dratalor.accountui.ui.activity.AccountSafetyVerifyActivity
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.maskEmail
import com.dratalor.accountui.util.maskPhone
import com.zhy.http.okhttp.model.State

/**
 * @Description: 发送验证码页面
 */
class SendCaptchaFragment : BaseFragment() {
    companion object FACTORY {
        /**
         * The bundle keys must match those read in initArguments.
         */
        fun newInstance(account: String, scene: CaptchaApi.CaptchaScene): SendCaptchaFragment {
            val fragment = SendCaptchaFragment()
            val bundle = Bundle()
            bundle.putString("extra_account", account)
            bundle.putSerializable("extra_scene", scene)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var viewBinding: WxaccountFragmentSendCaptchaBinding
    lateinit var captchaViewModel: CaptchaViewModel

    private lateinit var account: String
    private lateinit var scene: CaptchaApi.CaptchaScene

    /**
     * This is fixed when the instance is constructed, so the region decides both the masking and
     * the sending channel for the fragment's whole life.
     */
    private val usePhone = isMainlandChina()


    /**
     * Repeated clicks and an offline state return early, the latter with a toast; neither reaches
     * the view model.
     */
    private fun onGetCodeClicked(view: View) {
        if (ClickGuard.isRepeatedClick()) {
            return
        }
        if (!NetWorkUtil.isConnectNet(context)) {
            ToastUtil.show(context, R.string.account_network_error)
            return
        }
        if (usePhone) {
            captchaViewModel.sendSmsCaptcha(account)
        } else {
            captchaViewModel.sendEmailCaptcha(account)
        }
    }

    private fun initViewModel() {
        val factory = CaptchaViewModel.CaptchaViewModelFactory(scene)
        // Scoped to this fragment through a factory carrying scene; observing with
        // viewLifecycleOwner stops updates once the view is destroyed.
        captchaViewModel = ViewModelProvider(this, factory).get(CaptchaViewModel::class.java)
        captchaViewModel.stateLiveData.observe(viewLifecycleOwner) { onCaptchaStateChanged(it) }
    }

    private fun onCaptchaStateChanged(state: State) {
        // Showing and hiding the loading dialog only happen when the host is an
        // AccountSafetyVerifyActivity; in other hosts only the error toast still appears.
        when (state) {
            is State.Loading -> {
                (activity as? AccountSafetyVerifyActivity)?.showLoadingDialog("", false)
            }
            is State.Error -> {
                (activity as? AccountSafetyVerifyActivity)?.hideLoadingDialog()
                ErrorToastHelper.handleStateError(AppInitializer.getContext(), state)
            }
            else -> {
                (activity as? AccountSafetyVerifyActivity)?.hideLoadingDialog()
            }
        }
    }

    private fun initView() {
        viewBinding.tvAccount.text = if (usePhone) maskPhone(account) else maskEmail(account)
        viewBinding.tvGetCode.setOnClickListener(onGetCodeClickListener)
    }

    override fun initArguments(arguments: Bundle?) {
        account = arguments?.getString("extra_account", "") ?: ""
        // A missing scene argument makes this cast throw, so the fragment must be built through
        // newInstance; a missing account becomes an empty string.
        scene = arguments?.getSerializable("extra_scene") as CaptchaApi.CaptchaScene
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        viewBinding = WxaccountFragmentSendCaptchaBinding.inflate(inflater)
        // Must run before any click, because onGetCodeClicked uses captchaViewModel.
        initViewModel()
        initView()
        return viewBinding.root
    }

    override fun loadData() {

    }

    /**
     * Initialized when the fragment is constructed, so it already exists when initView attaches
     * it.
     */
    private val onGetCodeClickListener = View.OnClickListener {
        onGetCodeClicked(it)
    }

}
