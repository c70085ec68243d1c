/*
 * Sends login and registration analytics to AuthEvents, but only when
 * AppInitializer.getInstance().isShowAgreement() returns true; every public method checks that
 * gate itself. Some methods also do work outside the gate. They write debug logs, post a
 * LoginFailed event through ActivityResultHelper, or post a registration map on LiveEventBus.
 * Those side effects happen whatever the gate returns. The object keeps no state, so the methods
 * can be called in any order.
 */
package app.analytics

import android.util.Log
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.logger.Logger
import com.zhy.http.okhttp.model.State
import accountevent.AccountEvents
import app.startup.AppInitializer
import login.ActivityResultHelper
import tracking.AuthEvents

/**
 * 登录/注册相关事件打点。
 */
object AuthEventLogger {
    
    /**
     * 记录登录失败日志，并分发登录失败事件
     *
     * @param loginMethod 登录方式
     * @param reason     失败原因
     * @param code       返回码
     * @param networkMessage 错误信息
     * @param responseCode 响应码
     */
    @JvmStatic
    fun logLoginFailure(
        tag: String,
        loginMethod: String,
        reason: String,
        code: String,
        networkMessage: String,
        responseCode: String
    ) {
        // The log is written before the gate, so failures still show in debug output when
        // analytics is off.
        Logger.d(tag, "loginFailLog loginMethod=$loginMethod, reason=$reason, code=$code, networkMessage=$networkMessage, responseCode=$responseCode")
        if (AppInitializer.getInstance().isShowAgreement()) {
            // Two codes replace the caller's reason with fixed labels. Code "11040" with reason
            // "timeout" is reported as "password_error", and "11080" becomes
            // "verificationlimit_error". Any other code keeps the reason as given.
            when (code) {
                "11040" -> AuthEvents.logLoginFailure(loginMethod, "password_error", code, networkMessage)
                "11080" -> AuthEvents.logLoginFailure(loginMethod, "verificationlimit_error", code, networkMessage)
                else -> AuthEvents.logLoginFailure(loginMethod, reason, code, networkMessage)
            }
        }
        // This is posted outside the gate, so LoginFailed listeners run even when analytics is
        // off. responseCode reaches only this event and the log above, never AuthEvents.
        ActivityResultHelper.post(
            AccountEvents.LoginFailed(responseCode, code, networkMessage, loginMethod)
        )
    }
    
    /**
     * 记录登录错误信息
     */
    @JvmStatic
    fun logLoginError(loginMethod: String, error: State.Error) {
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logLoginError(loginMethod, error)
        }
    }

    /**
     * 记录登录网络不可用。
     */
    @JvmStatic
    fun logNetworkError(tag: String, loginMethod: String) {
        // The reason "net_error", code "9999" and the message are fixed here. Only loginMethod
        // comes from the caller.
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logLoginFailure(loginMethod, "net_error", "9999", "network is not connected")
        }
    }

    /**
     * 记录登录成功日志
     */
    @JvmStatic
    fun logLoginSuccess(tag: String, loginMethod: String) {
        // This uses android.util.Log directly, while the other methods log through Logger.
        Log.d(tag, "loginSuccessLog loginMethod=$loginMethod")
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logLoginSuccess(loginMethod)
        }
    }
    
    /**
     * 记录注册HTTP请求错误
     */
    @JvmStatic
    fun logRegisterHttpError(registerMethod: String, error: State.Error) {
        // The HTTP response code, status and message come from the State.Error and are logged
        // without a tag.
        Logger.d("registerFailLog registerMethod=$registerMethod, responseCode = ${error.httpResponseCode}, status = ${error.status}, errorMessage = ${error.errorMessage}")
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logRegisterHttpError(registerMethod, error)
        }
    }
    
    /**
     * 记录注册失败信息
     */
    @JvmStatic
    fun logRegisterFailure(registerMethod: String, reason: String, code: String, message: String) {
        Logger.d("registerFailLog registerMethod=$registerMethod, reason=$reason, code=$code, message=$message")
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logRegisterFailure(registerMethod, reason, code, message)
        }
    }

    /**
     * 记录注册成功信息
     */
    @JvmStatic
    fun logRegisterSuccess(registerMethod: String) {
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logRegisterSuccess(registerMethod)
        }
        // This conversion signal is posted on the "flyer_conversion_registration" channel whatever
        // the gate returns. It carries a single "method" entry.
        val map = mutableMapOf<String, String>()
        map["method"] = registerMethod
        LiveEventBus.get().with("flyer_conversion_registration").postValue(map)
    }

    /**
     * 记录其它错误信息
     */
    @JvmStatic
    fun logOtherError(reason: String, code: String, message: String) {
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logOtherError(reason, code, message)
        }
    }
    
    /**
     * 记录错误事件。
     *
     * @param reason 错误原因
     * @param code 错误码
     * @param message 错误详情
     * @param page 发生错误的页面标识
     */
    @JvmStatic
    fun logErrorEvent(reason: String, code: String, message: String, page: String) {
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logErrorEvent(reason, code, message, page)
        }
    }

    /**
     * 记录状态码。
     *
     * @param code 状态码
     */
    @JvmStatic
    fun logStatusCode(code: Int) {
        if (AppInitializer.getInstance().isShowAgreement()) {
            AuthEvents.logStatusCode(code)
        }
    }
}
