/*
 * Handles the login result. runUserInfoCheck queues processUserInfo on the long-task pool, which
 * does one of three things: it sends the user to handleLoginSuccess, posts an
 * account_primary_account_unbind event, or stops with a toast and a failure log.
 * handleLoginSuccess saves the user info first, then notifies ActivityResultHelper and posts
 * account_same_close.
 */
package app.login

import android.content.Context
import app.analytics.AuthEventLogger
import login.ActivityResultHelper
import app.callback.LoginInterceptor
import accountevent.AccountEvents.PrimaryUnbindEvent
import app.res.StringRes
import com.pelnemex.common.Thread.ThreadManager
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.isTrue
import com.pelnemex.common.logger.Logger
import com.pelnemex.common.util.ToastUtil
import com.dratalor.commondata.LoginDataManager
import com.dratalor.commondata.bean.BaseUserInfo

/**
 * 处理登录成功事件。
 * @param loginSuccessEvent 登录成功事件
 */
fun handleLoginSuccess(loginSuccessEvent: PrimaryUnbindEvent) {
    // 将用户信息交给 LoginDataManager。
    LoginDataManager.saveDataInfo(loginSuccessEvent.userInfo);

    // 分发登录成功事件，并发送 account_same_close 事件。
    ActivityResultHelper.onLoginSuccess(loginSuccessEvent);
    // postValue is used because this call can run off the main thread, as it does when reached
    // from processUserInfo.
    LiveEventBus.get().with("account_same_close").postValue("");
}

/**
 * 在后台线程中检查登录返回的用户信息并分发结果。
 * @param userInfo 用户信息
 * @param loginMethod 登录方式
 * @param tag 日志与统计使用的标签
 * @param context 用于显示提示的上下文
 */
private fun processUserInfo(userInfo: BaseUserInfo, loginMethod: String, tag: String, context: Context) {
    // Any exception in these steps, including one from the interceptor or from event posting, ends
    // in a failure log with code 10002 and an error toast.
    try {
        // 状态为 3 时直接发送主账号解绑事件。
        if (userInfo.status == 3) {
            LiveEventBus.get().with("account_primary_account_unbind", PrimaryUnbindEvent::class.java).postValue(PrimaryUnbindEvent(userInfo, loginMethod));
            return;
        }

        // 创建时间与最后登录时间相同视为新注册。
        val sameTime = userInfo.created_at == userInfo.last_login_time;
        // New-user detection only logs a registration; the login flow continues either way.
        if (sameTime) {
            AuthEventLogger.logRegisterSuccess(loginMethod);
        }

        // The interceptor is optional. Its result, passed through isTrue with true as the second
        // argument, decides whether login may proceed.
        val loginResult = isTrue(LoginInterceptor.interceptor?.invoke(userInfo, loginMethod), true)

        if (!loginResult) {
            AuthEventLogger.logLoginFailure(tag, loginMethod, "app_error", "10004", "app intercept result and block invoke error", "-999");
            ToastUtil.showSafe(context, StringRes.toastError);
            return
        }
        // 大陆版本检查手机号，其他版本检查邮箱。
        val hasPrimaryContact: Boolean
        // Mainland builds require a telephone and other builds require an email. For example, a
        // non-mainland user with only a telephone takes the unbind branch.
        if (isMainlandChina()) {
            hasPrimaryContact = !userInfo.telephone.isNullOrEmpty();
        } else {
            hasPrimaryContact = !userInfo.email.isNullOrEmpty();
        }

        if (hasPrimaryContact) {
            handleLoginSuccess(PrimaryUnbindEvent(userInfo, loginMethod));
            AuthEventLogger.logLoginSuccess(tag, loginMethod);
        } else {
            // 缺少手机号或邮箱时发送主账号解绑事件。
            LiveEventBus.get().with("account_primary_account_unbind", PrimaryUnbindEvent::class.java).postValue(PrimaryUnbindEvent(userInfo, loginMethod));
            AuthEventLogger.logLoginSuccess(tag, loginMethod);
        }
    } catch (e: Exception) {
        Logger.e(e, "$tag parseResponse")
        AuthEventLogger.logLoginFailure(tag, loginMethod, "api_error", "10002", "parse user data error", "-998");
        ToastUtil.showSafe(context, StringRes.toastError);
    }

}

/**
 * 在长任务线程池中处理登录返回的用户信息。
 *
 * @param tag 日志与统计使用的标签
 * @param loginMethod 登录方式
 * @param user 用户信息
 */
fun runUserInfoCheck(context: Context, tag: String, loginMethod: String, user: BaseUserInfo) {
    ThreadManager.getLongPool().execute { processUserInfo(user, loginMethod, tag, context) }
}
