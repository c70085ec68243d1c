/*
 * Records login, register and error events through AnalyticsHelper.logEvent, each under a fixed
 * event name with a map of parameters. The success calls carry only the method. The failure calls
 * add the reason, code and message the caller passes. The two error calls take a State.Error and
 * send its HTTP response code, status and message through errorParams.
 */
package tracking

import analytics.AnalyticsHelper
import com.zhy.http.okhttp.model.State

/** The login and register events the app records. */
object AuthEvents {
    fun logLoginSuccess(method: String) = AnalyticsHelper.logEvent("login_success", mapOf("method" to method))

    fun logLoginFailure(method: String, reason: String, code: String, message: String) =
        AnalyticsHelper.logEvent("login_failure", mapOf("method" to method, "reason" to reason, "code" to code, "message" to message))

    fun logLoginError(method: String, error: State.Error) = AnalyticsHelper.logEvent("login_error", errorParams(method, error))

    fun logRegisterSuccess(method: String) = AnalyticsHelper.logEvent("register_success", mapOf("method" to method))

    fun logRegisterFailure(method: String, reason: String, code: String, message: String) =
        AnalyticsHelper.logEvent("register_failure", mapOf("method" to method, "reason" to reason, "code" to code, "message" to message))

    fun logRegisterHttpError(method: String, error: State.Error) = AnalyticsHelper.logEvent("register_error", errorParams(method, error))

    fun logOtherError(reason: String, code: String, message: String) =
        AnalyticsHelper.logEvent("other_error", mapOf("reason" to reason, "code" to code, "message" to message))

    fun logErrorEvent(reason: String, code: String, message: String, page: String) =
        AnalyticsHelper.logEvent("error", mapOf("reason" to reason, "code" to code, "message" to message, "page" to page))

    /**
     * The code goes into the map as an Int, where the other calls pass caller values as Strings.
     */
    fun logStatusCode(code: Int) = AnalyticsHelper.logEvent("status_code", mapOf("code" to code))

    /**
     * Shared by logLoginError and logRegisterHttpError, so both error events carry the same four
     * keys.
     */
    private fun errorParams(method: String, error: State.Error) = mapOf(
        "method" to method, "http" to error.httpResponseCode, "status" to error.status, "message" to error.errorMessage
    )
}
