/*
 * Collects a new password, checks it locally and asks ResetPasswordViewModel to reset it with the
 * token and userId the caller passes through the setters before the fragment is shown. Results
 * come back through two LiveData observers: user info means success, which shows a toast, routes
 * onward and closes the page, while an error state shows an error toast. cipherUpdate changes both
 * the title and the success route, so it must be set before the view is created.
 */
package com.dratalor.accountui.ui.fragment

import accountres.R
import app.analytics.AuthEventLogger
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.viewModels
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.network.NetWorkUtil
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.mvvmframework.BaseFragment
import com.dratalor.account.main.databinding.WxaccountFragmentResetPwdBinding
import com.dratalor.accountui.ui.activity.AccountLoginActivity
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.isPasswordRevealed
import com.dratalor.accountui.util.maskPassword
import com.dratalor.accountui.util.revealPassword
import com.dratalor.accountui.util.setOnSubmitListener
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import accountevent.AccountEvents
import app.login.handleLoginSuccess
import app.login.isMainlandChina
import account.viewmodel.ResetPasswordViewModel

/**
 * 重置密码页面
 */
class ResetNewPwdFragment : BaseFragment() {

    private lateinit var viewBinding: WxaccountFragmentResetPwdBinding

    private val viewModel: ResetPasswordViewModel by viewModels()

    //重置密码成功后是否进行登录
    private val loginAfterReset: Boolean = isMainlandChina()

    /**
     * Both stay empty and are sent as-is if the caller never calls setToken or setUserId.
     */
    private var token = ""
    private var userId = ""

    /**
     * Read once in initView for the title and again in onResetSuccess, so setting it after the
     * view exists changes only the success route.
     */
    private var cipherUpdate = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = WxaccountFragmentResetPwdBinding.inflate(inflater)
        initView()
        observeViewModel()

        return viewBinding.root
    }

    private fun observeViewModel() {
        // Observers are tied to viewLifecycleOwner, so results arriving while no view exists are
        // not delivered to a missing binding.
        viewModel.userInfoLiveData.observe(viewLifecycleOwner) { userInfo ->
            onResetSuccess(userInfo)
        }
        viewModel.stateLiveData.observe(viewLifecycleOwner) { state ->
            onResetError(state)
        }
    }

    private fun initView() {
        if (cipherUpdate) {
            viewBinding.tvTitle.setText(R.string.wx_accountui_melon_reset_original_pwd_set_new_pwd)
        }
        viewBinding.tvSubmit.setOnClickListener { onSubmitClick(it) }
        viewBinding.ivSetPwdIcon.setOnClickListener { onTogglePasswordVisibility(it) }
        // Starts unselected to match the masked field; onTogglePasswordVisibility keeps the two in
        // step afterwards.
        viewBinding.ivSetPwdIcon.isSelected = false
        viewBinding.etPassword.typeface = Typeface.DEFAULT
        // The keyboard submit action goes through the button, so it passes the same click guard
        // and checks.
        viewBinding.etPassword.setOnSubmitListener { viewBinding.tvSubmit.performClick() }
        viewBinding.etPassword.setHintTextColor(resources.getColor(R.color.wx_accountui_trans_40_black))
    }

    /**
     * 密码输入页提交（重置密码）
     */
    private fun onSubmitClick(view: View) {
        // Drops rapid repeat taps so one press cannot send two reset requests.
        if (ClickGuard.isRepeatedClick()) return
        val pwd = viewBinding.etPassword.text.toString()
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showSafe(context, R.string.wx_accountui_melon_reset_pwd_input_tip)
            return
        }
        // Inclusive range of 6 to 20 characters: a 5-character password is rejected and a
        // 20-character one is accepted.
        if (pwd.length < 6 || pwd.length > 20) {
            ToastUtil.showSafe(context, R.string.wx_accountui_melon_reset_pwd_error_hint)
            return
        }
        // Without a connection nothing is sent; the failure is logged under this screen's name and
        // the reset action.
        if (!NetWorkUtil.isConnectNet(context)) {
            ToastUtil.show(context, R.string.wx_accountui_request_network_error)
            AuthEventLogger.logNetworkError("ResetNewPwdFragment", "accountReset")
            return
        }

        viewModel.resetPassword(token, userId, pwd)
    }

    private fun onResetSuccess(info: BaseUserInfo) {
        ToastUtil.showSafe(context, R.string.wx_accountui_update_pwd_success)

        // If no host activity is attached, only the toast is shown and no navigation happens.
        hostActivity?.let { activity ->
            // 判断是密码加密升级
            if (cipherUpdate) {
                // A cipher update takes precedence over loginAfterReset, so with both true only
                // login handling runs.
                val unbindEvent = AccountEvents.PrimaryUnbindEvent(info, "cipherUpdate")
                handleLoginSuccess(unbindEvent)
            } else if (loginAfterReset) {
                // 重置密码成功后进入登录页面
                AccountLoginActivity.startWithAccount(activity, "phonepassword")
            }

            // Runs in every branch, closing this page after the success handling.
            activity.onBackPressed()
        }
    }

    private fun onResetError(state: State) {
        // Only Error states show a message; other states pass silently, as does an error arriving
        // with no context.
        if (state is State.Error) {
            context?.let { ctx ->
                ErrorToastHelper.handleStateError(
                    ctx,
                    state,
                    ErrorToastHelper.RequestErrorType.RESET_PWD
                )
            }
        }
    }

    fun showSoftKeyboard() {
        // Below API 23 the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hostActivity?.let { activity ->
                showKeyboard(viewBinding.etPassword)
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(viewBinding.etPassword, 0)
            }
        }
    }

    private fun onTogglePasswordVisibility(view: View) {
        // Set from the state before toggling: a masked field becomes revealed and the icon
        // selected.
        viewBinding.ivSetPwdIcon.isSelected = !viewBinding.etPassword.isPasswordRevealed()
        if (viewBinding.etPassword.isPasswordRevealed()) {
            viewBinding.etPassword.maskPassword()
        } else {
            viewBinding.etPassword.revealPassword()
        }
    }

    /**
     * Returns the fragment so setToken and setUserId can be chained.
     */
    fun setToken(token: String): ResetNewPwdFragment {
        this.token = token
        return this
    }

    fun setUserId(userId: String): ResetNewPwdFragment {
        this.userId = userId
        return this
    }

    fun setCipherUpdate(cipherUpdate: Boolean) {
        this.cipherUpdate = cipherUpdate
    }

    override fun loadData() {}

}
