/*
 * Decides, after a third-party login, whether the user must first bind an email or a phone, and
 * either completes the login at once or opens a binding flow and completes it later. Completing
 * means calling handleLoginSuccess and then finishActivity. When user data is missing or an
 * exception is thrown, only finishActivity runs. While binding is pending, LiveEventBus observers
 * tied to the activity wait for a new-binding or confirm-login event. The phone path can instead
 * drive BindAccountViewModel through a one-key bind and react to its result and state LiveData.
 * The login method string picks email binding for overseas methods and phone binding for domestic
 * ones.
 */
package com.dratalor.accountui.util

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.util.ToastUtil
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.R
import com.dratalor.accountui.ui.activity.AccountBinderActivity
import com.dratalor.accountui.ui.activity.AccountHostBindActivity
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import hint.dialog.ConfirmDialog
import accountevent.AccountEvents
import app.login.SytaRexHelper
import app.login.handleLoginSuccess
import app.startup.AppInitializer
import account.viewmodel.BindAccountViewModel

/**
 * 登录成功后绑定邮箱
 * @param activity AppCompatActivity
 * @param loginSuccessEvent 登录成功事件
 * @param finishActivity Function0<Unit>
 */
fun bindEmailAfterAuthLogin(
    activity: AppCompatActivity,
    loginSuccessEvent: AccountEvents.PrimaryUnbindEvent,
    finishActivity: () -> Unit
) {
    // With both QR and SMS login disabled, email binding is never attempted and the login
    // completes directly.
    if (!AccountUIApplication.isQrLoginEnabled() && !AccountUIApplication.isSmsLoginEnabled()){
        handleLoginSuccess(loginSuccessEvent)
        finishActivity.invoke()
        return
    }
    try {
        val email = loginSuccessEvent.userInfo?.email
        // A missing user id or token throws into the catch below, which finishes the activity
        // without reporting login success.
        val userId = loginSuccessEvent.userInfo?.user_id ?: throw Exception("user id is null!")
        val token =
            loginSuccessEvent.userInfo?.api_token ?: throw Exception("token is null")
        // 判断当前用户是否需要绑定邮箱
        if (email.isNullOrEmpty() && isOverseasLogin(loginSuccessEvent.loginMethod)) {
            // Registered before the binder page starts; a new-binding event completes login with
            // the user info it carries instead of the original event's info.
            LiveEventBus
                .get()
                .with("account_new_binding_email", BaseUserInfo::class.java)
                .myObserve(activity){info ->
                    handleLoginSuccess(
                        AccountEvents.PrimaryUnbindEvent(info, loginSuccessEvent.loginMethod)
                    )
                    finishActivity.invoke()
                }
            // A confirm-login event completes login with the original event unchanged, leaving the
            // account without an email.
            LiveEventBus
                .get()
                .with("account_confirm_login")
                .myObserve(activity){ _ ->
                    handleLoginSuccess(loginSuccessEvent)
                    finishActivity.invoke()
                }

            // Passes no oauth id, in the position where the phone path passes oauthId. The
            // SMS-login flag fills the argument that the phone path fills with isCanSkip.
            AccountBinderActivity.start(
                activity,
                "",
                userId,
                token,
                CaptchaApi.CaptchaScene.SCENE_BIND,
                AccountUIApplication.isSmsLoginEnabled(),
                true
            )
        } else {
            // Users who already have an email, or who logged in by a non-overseas method, skip
            // binding.
            handleLoginSuccess(loginSuccessEvent)
            finishActivity.invoke()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        finishActivity.invoke()
    }
}


/**
 * 登录成功后绑定手机
 * @param activity FragmentActivity?
 * @param loginSuccessEvent 登录成功事件
 * @param useBinderPage 是否使用binder页面
 * @param forceBind 是否强制绑定
 * @param finishActivity Function0<Unit>
 */
fun bindPhoneAfterAuthLogin(
    activity: FragmentActivity?,
    loginSuccessEvent: AccountEvents.PrimaryUnbindEvent,
    useBinderPage: Boolean = false,
    forceBind: Boolean = false,
    finishActivity: () -> Unit
) {
    // A null or finishing activity is not used for observers or pages, so only finishActivity runs
    // and login success is not reported.
    if (activity == null || activity.isFinishing) {
        finishActivity.invoke()
        return
    }
    // With WeChat login disabled and privacy not yet accepted, binding is skipped and login
    // completes.
    if (!AccountUIApplication.isWechatLoginEnabled() && !AppInitializer.getInstance().isPrivacyAccepted) {
        handleLoginSuccess(loginSuccessEvent)
        finishActivity.invoke()
        return
    }
    try {
        val phone = loginSuccessEvent.userInfo?.telephone
        // Missing values default to empty strings so the status checks below decide which of them
        // are required.
        val userId = loginSuccessEvent.userInfo?.user_id ?: ""
        val token =
            loginSuccessEvent.userInfo?.api_token ?: ""

        val oauthId =
            loginSuccessEvent.userInfo?.oauth_id ?: ""

        val status = loginSuccessEvent.userInfo?.status

        // Status 3 needs only an oauthId. Any other status needs both user id and token, and with
        // WeChat login disabled it completes login without binding.
        if (status == 3) {
            if (oauthId.isEmpty()) {
                throw Exception("oauthId isNullOrEmpty!")
            }
        } else {
            if (userId.isEmpty() || token.isEmpty()) {
                throw Exception("user id or token isNullOrEmpty!")
            }
            if (!AccountUIApplication.isWechatLoginEnabled()) {
                handleLoginSuccess(loginSuccessEvent)
                finishActivity.invoke()
                return
            }
        }

        // 判断当前用户是否需要绑定手机号
        // forceBind: 强制绑定
        if (phone.isNullOrEmpty() && (isDomesticLogin(loginSuccessEvent.loginMethod) || forceBind)) {
            // Binding is needed only when no phone is known and the method is domestic or
            // forceBind is set. For example, a google login with no phone and forceBind false goes
            // straight to handleLoginSuccess.
            LiveEventBus
                .get()
                .with("account_new_binding_phone", BaseUserInfo::class.java)
                .myObserve(activity) { info ->
                    handleLoginSuccess(
                        AccountEvents.PrimaryUnbindEvent(
                            info,
                            loginSuccessEvent.loginMethod
                        )
                    )
                    finishActivity.invoke()
                }
            LiveEventBus
                .get()
                .with("account_confirm_login")
                .myObserve(activity) { _ ->
                    handleLoginSuccess(loginSuccessEvent)
                    finishActivity.invoke()
                }

            // 是否可以跳过
            val isCanSkip =
                AppInitializer.getInstance().isPrivacyAccepted && oauthId.isNotEmpty()

            // The binder page gets SCENE_FORCE_BIND when an oauthId is present, otherwise
            // SCENE_BIND. isCanSkip is true only with privacy accepted and a non-empty oauthId.
            if (useBinderPage) {
                val scene =
                    if (oauthId.isNotEmpty()) CaptchaApi.CaptchaScene.SCENE_FORCE_BIND else CaptchaApi.CaptchaScene.SCENE_BIND
                AccountBinderActivity.start(
                    activity,
                    oauthId,
                    userId,
                    token,
                    scene,
                    isCanSkip,
                    true
                )
            } else {
                // The view model is scoped to the activity, so the observers below and the bind
                // callback share one instance.
                val oneKeyBindViewModel: BindAccountViewModel by activity.viewModels()
                // A successful bind posts new user info; the auth page closes and login completes
                // with that info instead of the original event's.
                oneKeyBindViewModel.userInfoResult.observe(activity) {
                    ToastUtil.showSafe(activity, R.string.account_binder_success)
                    // 关闭一键登录页面
                    SytaRexHelper.finishAuthActivity()
                    handleLoginSuccess(
                        AccountEvents.PrimaryUnbindEvent(
                            it,
                            loginSuccessEvent.loginMethod
                        )
                    )
                    finishActivity.invoke()
                }
                // Only errors are acted on here; Loading and every other state are ignored.
                oneKeyBindViewModel.bindState.observe(activity) {
                    when (it) {
                        is State.Error -> {
                            // For 11020, a non-empty solutionUrl hides the loading and opens the
                            // host bind page without finishing. Otherwise the auth page closes and
                            // the activity finishes after the dialog is dismissed.
                            if (it.status == 11020) {
                                // 11020 时跳转 host 绑定页或提示
                                val solutionUrl =
                                    AccountUIApplication.getSolutionUrl()
                                if (solutionUrl.isNotEmpty()) {
                                    SytaRexHelper.setLoadingVisible(false)
                                    AccountHostBindActivity.start(activity, solutionUrl)
                                } else {
                                    // 关闭一键登录页面
                                    SytaRexHelper.finishAuthActivity()
                                    ConfirmDialog.create()
                                        .setContent(activity.getString(R.string.account_err_bind_switch_version))
                                        .setDismissListener {
                                            ToastUtil.showSafe(
                                                activity,
                                                com.pelnemex.account.R.string.ds_restart_if_error
                                            )
                                            finishActivity.invoke()
                                        }
                                        .show(activity.supportFragmentManager, "")
                                }
                            } else {
                                // 关闭一键登录页面
                                SytaRexHelper.finishAuthActivity()
                                // Errors other than 11020 are shown as binder errors, and the
                                // activity finishes at once without reporting login success.
                                ErrorToastHelper.handleStateError(
                                    activity,
                                    it,
                                    ErrorToastHelper.RequestErrorType.BINDER
                                )
                                finishActivity.invoke()
                            }
                        }
                        is State.Loading -> {
                        }
                        else -> {
                        }
                    }
                }
                // 开启一键登录
                AccountStartUtil.startOneKeyBind(
                    activity,
                    oauthId,
                    userId,
                    token,
                    isCanSkip,
                    true
                ) { _, params ->
                    // oauthId 存在时调用 oauth 绑定
                    if (oauthId.isNotEmpty()) {
                        oneKeyBindViewModel.bindOauthPhoneOneKey(
                            oauthId,
                            params,
                            true
                        )
                    } else {
                        // Without an oauthId, the current account's user id and token are bound.
                        // Either bind call reports back only through the userInfoResult and
                        // bindState observers registered above.
                        oneKeyBindViewModel.bindPhoneOneKey(
                            userId,
                            token,
                            params,
                            true
                        )
                    }
                }
            }
        } else {
            handleLoginSuccess(loginSuccessEvent)
            finishActivity.invoke()
        }
    } catch (e: Exception) {
        // Any exception, including the missing-id checks above, only finishes the activity; login
        // success is not reported.
        e.printStackTrace()
        finishActivity.invoke()
    }
}

/**
 * 是否国内登录
 */
fun isDomesticLogin(loginMethod: String) =
    loginMethod == "qq" || loginMethod == "dingding" || loginMethod == "wechat"

/**
 * 是否国外登录
 */
fun isOverseasLogin(loginMethod: String) =
    loginMethod == "facebook" || loginMethod == "google" || loginMethod == "twitter"
