/*
 * This fragment lets the user bind or rebind an email and password to an account, using the user
 * ID, token, scene and flag that newInstance places in its arguments. The scene picks the title
 * text and whether confirm calls rebindEmail or bindEmail on BindAccountViewModel. Input passes
 * email, password and network checks before any request is sent. Both requests' user-info results
 * go to handleBindSuccess, and both state streams share stateObserver, which drives the host
 * activity's loading dialog and error handling. observeViewModel must run before initView so that
 * bindViewModel exists before confirm can call it.
 */
package com.dratalor.accountui.ui.fragment

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.StringUtil
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountFragmentBindEmailBinding
import com.dratalor.accountui.ui.activity.AccountBinderActivity
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.isPasswordRevealed
import com.dratalor.accountui.util.maskPassword
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import account.viewmodel.BindAccountViewModel
import res.ColorRes
import res.StringRes
import commonres.CommonStringRes
import hint.dialog.ConfirmDialog
import policy.LoginTextProvider

/**
 * 绑定/换绑邮箱页
 *
 * 通过 Arguments 接收绑定参数：
 * - "extra_user_id"：用户 ID
 * - "extra_token"：Token
 * - "extra_scene"：当前绑定场景（[CaptchaApi.CaptchaScene]）
 * - "extra_from"：透传给绑定接口的标记
 */
class BindEmailFragment : BaseFragment() {

    /**
     * Set in onCreateView; every view access below depends on that having run first.
     */
    private lateinit var binding: WxaccountFragmentBindEmailBinding

    private var userId: String = ""
    private var token: String = ""
    /**
     * Defaults to SCENE_BIND; every scene other than SCENE_REBIND takes the bind path, both for
     * the title and for the request.
     */
    private var scene: CaptchaApi.CaptchaScene = CaptchaApi.CaptchaScene.SCENE_BIND
    /**
     * Only bindEmail receives this flag; rebindEmail is called without it.
     */
    private var fromFlag: Boolean = false

    private lateinit var bindViewModel: BindAccountViewModel

    /**
     * Reads the keys that newInstance writes, so a key renamed in one place must be renamed in the
     * other as well.
     */
    override fun initArguments(bundle: Bundle?) {
        // A missing bundle or key gives an empty string rather than null.
        userId = bundle?.getString("extra_user_id", "")?:""
        token = bundle?.getString("extra_token", "")?:""
        scene = bundle?.getSerializable("extra_scene") as CaptchaApi.CaptchaScene
        fromFlag = bundle.getBoolean("extra_from")

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = WxaccountFragmentBindEmailBinding.inflate(inflater)
        // Runs before initView, which registers the confirm listener that uses bindViewModel.
        observeViewModel()
        initView()
        return binding.root
    }


    /**
     * Data is loaded only on demand, when confirm submits; nothing is fetched on load.
     */
    override fun loadData() {
    }

    /**
     * 观察 ViewModel 的状态变化（绑定/换绑结果、Loading/Error）
     */
    private fun observeViewModel() {
        // Scoped to this fragment, so the ViewModel and its LiveData outlive view recreation but
        // not the fragment.
        bindViewModel = ViewModelProvider(this).get(BindAccountViewModel::class.java)
        // The bind result arrives on userInfoResult and the rebind result on userInfo; both end in
        // handleBindSuccess.
        bindViewModel.userInfoResult.observe(viewLifecycleOwner) { userInfo -> onBindResult(userInfo) }
        bindViewModel.userInfo.observe(viewLifecycleOwner) { userInfo -> onRebindResult(userInfo) }
        // One observer serves both requests, so Loading, Error and other states are handled the
        // same whichever scene is active.
        bindViewModel.bindState.observe(viewLifecycleOwner, stateObserver)
        bindViewModel.rebindState.observe(viewLifecycleOwner, stateObserver)

    }

    /** 换绑成功回调 */
    private fun onRebindResult(baseUserInfo: BaseUserInfo) {
        handleBindSuccess(baseUserInfo)
    }

    /** 绑定成功回调 */
    private fun onBindResult(baseUserInfo: BaseUserInfo) {
        handleBindSuccess(baseUserInfo)
    }

    /**
     * 统一处理绑定/换绑成功结果：发布 EventBus 事件、显示 Toast、通知 Activity
     */
    private fun handleBindSuccess(baseUserInfo: BaseUserInfo) {
        // Posts the new user info under the "account_new_binding_email" key, so other screens
        // observing that key receive the update.
        LiveEventBus
            .get()
            .with("account_new_binding_email", BaseUserInfo::class.java)
            .postValue(baseUserInfo)
        // The Toast shows before the activity is told, because onBindSuccess may finish the host.
        ToastUtil.showSafe(context, StringRes.bindSuccess)
        (hostActivity as? AccountBinderActivity)?.onBindSuccess()

    }

    /**
     * 初始化 UI 控件
     */
    private fun initView() {
        binding.tvConfirm.setOnClickListener(confirmClickListener)
        // The same face is applied to etEmail below, so both fields render in one font.
        binding.etPassword.typeface = Typeface.DEFAULT
        // EMUI 且 SDK >= 27 时改用普通文本输入类型，再手动隐藏密码
        if (DeviceUtil.isEMUI() && Build.VERSION.SDK_INT >= 27) {
            binding.etPassword.inputType = InputType.TYPE_CLASS_TEXT
            binding.etPassword.maskPassword()
        }

        binding.etEmail.typeface = Typeface.DEFAULT
        // 邮箱输入框保持可见
        binding.etEmail.revealPassword()

        // The icon's selected state mirrors whether the password is shown; it starts false,
        // matching a masked field.
        binding.ivSetPwdIcon.setOnClickListener { v -> togglePasswordVisibility(v) }
        binding.ivSetPwdIcon.isSelected = false

        // IME submit on email moves to the password field; submit on password goes through
        // performClick, so it passes the same ClickGuard check as a tap.
        binding.etEmail.setOnSubmitListener {
            showKeyboard(binding.etPassword)
        }

        binding.etPassword.setOnSubmitListener {
            binding.tvConfirm.performClick()
        }

        binding.etEmail.setHintTextColor(resources.getColor(ColorRes.hintColor))
        binding.etPassword.setHintTextColor(resources.getColor(ColorRes.hintColor))
        // The policy text is bound only while a host activity is attached.
        hostActivity?.let { LoginTextProvider.bindPolicy(it, binding.tvPolicy) }

        // 根据绑定场景设置标题
        if (scene === CaptchaApi.CaptchaScene.SCENE_REBIND) {
            binding.tvTitle.setText(StringRes.rebindTitle)
        } else {
            binding.tvTitle.setText(StringRes.bindTitle)
        }
    }

    /**
     * 绑定/换绑状态变化监听
     */
    private val stateObserver = Observer<State?> { state ->
        val activity = hostActivity as? AccountBinderActivity ?: return@Observer
        // When the host is not an AccountBinderActivity, every state is ignored. Any state other
        // than Loading or Error, null included, hides the loading dialog.
        when (state) {
            is State.Loading -> activity.showLoadingDialog("", false)
            is State.Error -> {
                activity.hideLoadingDialog()
                // Status 11020 alone shows a confirm dialog with the emailBoundAnotherUser text;
                // confirming backs out of the activity and shows exitBindHint. Every other error
                // status goes to ErrorToastHelper with the BINDER type.
                if (state.status == 11020) {
                    ConfirmDialog
                        .create()
                        .setContent(getString(StringRes.emailBoundAnotherUser))
                        .setConfirmListener {
                            (hostActivity as? AccountBinderActivity)?.onBackPressed()
                            ToastUtil.showSafe(context, CommonStringRes.exitBindHint)
                        }
                        .show(childFragmentManager, "")
                } else {
                    ErrorToastHelper
                        .handleStateError(activity, state, ErrorToastHelper.RequestErrorType.BINDER, false)
                }
            }
            else -> activity.hideLoadingDialog()
        }
    }

    /**
     * 确认按钮点击事件（防抖）
     */
    private val confirmClickListener = View.OnClickListener { v ->
        if (ClickGuard.isRepeatedClick()) return@OnClickListener
        // Runs only when ClickGuard does not flag the click as a repeat, so rapid double taps send
        // one request.
        submitBinding()
    }

    /**
     * 提交绑定/换绑请求
     * 先校验邮箱格式和密码，再根据 [scene] 调用不同的接口
     */
    private fun submitBinding() {
        val email = binding.etEmail.text.toString()
        val password = binding.etPassword.text.toString()

        // 校验邮箱
        if (!validateEmail(email)) return
        // 校验密码
        if (!validatePassword(password)) return

        // The network check comes after validation, so bad input is reported even when offline.
        if (!NetWorkUtil.isConnectNet(hostActivity)) {
            ToastUtil.show(hostActivity, StringRes.networkUnavailable)
            return
        }

        // 根据场景调用不同的 ViewModel 方法
        if (scene == CaptchaApi.CaptchaScene.SCENE_REBIND) {
            // The rebind call takes no fromFlag; the result arrives on userInfo and the state on
            // rebindState.
            bindViewModel.rebindEmail(userId, token, email, password)
        } else {
            bindViewModel.bindEmail(userId, token, email, password,fromFlag)
        }
    }

    /**
     * 校验邮箱格式
     */
    private fun validateEmail(email: String): Boolean {
        // Emptiness is checked first, so a blank field shows emptyEmail rather than invalidEmail.
        if (TextUtils.isEmpty(email)) {
            ToastUtil.showSafe(context, StringRes.emptyEmail)
            return false
        }
        if (!StringUtil.isEmail(email)) {
            ToastUtil.showSafe(context, StringRes.invalidEmail)
            return false
        }
        return true
    }

    /**
     * 校验密码
     */
    private fun validatePassword(password: String): Boolean {
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showSafe(context, StringRes.emptyPassword)
            return false
        }
        // Bounds are inclusive: 5 characters fail, while 6 and 20 pass, and 21 fails.
        if (password.length < 6 || password.length > 20) {
            ToastUtil.showSafe(context, StringRes.invalidPasswordLength)
            return false
        }
        return true
    }

    /**
     * 切换密码可见性（明文/密文）
     */
    private fun togglePasswordVisibility(view: View) {
        // The selected state is set to the opposite of the current visibility before toggling. For
        // example, when the field is masked, selected becomes true and the field is then revealed,
        // so selected always tracks the state after the toggle.
        binding.ivSetPwdIcon.isSelected = !binding.etPassword.isPasswordRevealed()
        if (binding.etPassword.isPasswordRevealed()) {
            binding.etPassword.maskPassword()
        } else {
            binding.etPassword.revealPassword()
        }
    }

    companion object {
        /**
         * 创建 BindEmailFragment 实例
         *
         * @param userId 用户 ID
         * @param token Token
         * @param scene 绑定场景
         * @return BindEmailFragment 实例
         */
        fun newInstance(
            userId: String,
            token: String,
            scene: CaptchaApi.CaptchaScene,
            from: Boolean
        ): BindEmailFragment {
            // The argument keys here must match the ones read in initArguments. The scene is
            // stored as a Serializable and cast back on read.
            val fragment = BindEmailFragment()
            val bundle = Bundle().apply {
                putString("extra_user_id", userId)
                putString("extra_token", token)
                putSerializable("extra_scene", scene)
                putBoolean("extra_from", from)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
