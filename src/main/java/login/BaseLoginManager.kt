/*
 * Drives a two-stage third-party login. startLogin stores an optional interceptor and calls the
 * subclass's doPlatformLogin, and the subclass later calls startAuthLogin when it has a result.
 * startAuthLogin fills authLogin through setAndCheckAuthLoginParam, then either hands the login
 * type and params to the interceptor or calls authLogin.login itself. Failures go to
 * authLogin.reportSdkError, and cancels go to postLoginState.
 */
package login

import android.app.Activity
import android.content.Intent
import android.util.Log
import login2.ThirdPartLogin

abstract class BaseLoginManager<out T : ThirdPartLogin>(val authLogin: T) {

    var logining = false

    open fun startLogin(
        activity: Activity,
        loginInterceptor: ((String, Map<String, String>) -> Unit)? = null
    ) {
        // A finishing activity returns before logining or the interceptor is touched.
        if (activity.isFinishing) {
            return
        }
        // The interceptor is stored even when null, so a later login clears an earlier
        // interceptor.
        this.loginInterceptor = loginInterceptor
        logining = true
        doPlatformLogin(activity)
    }

    abstract fun doPlatformLogin(activity: Activity)

    abstract fun setAndCheckAuthLoginParam(authLogin: @UnsafeVariance T): Boolean;

    abstract fun getLoginMethod(): String;

    abstract fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun doOnAccountIsNullCallback() {
        doOnFailureCallback("AccountIsNull", "get sdk account is null")
    }

    fun doOnCancelCallback() {
        authLogin.postLoginState()
    }

    fun doOnFailureCallback(errorCode: String?, errorMsg: String?) {
        Log.d("WXBaseLoginManager", "doOnFailureCallback response:$errorCode")
        authLogin.reportSdkError(errorCode, errorMsg)
    }

    fun startAuthLogin() {
        Log.d("WXBaseLoginManager", "startAuthLogin")
        if (!setAndCheckAuthLoginParam(authLogin)) {
            doOnAccountIsNullCallback()
            return
        }
        if (loginInterceptor != null) {
            loginInterceptor?.invoke(authLogin.getLoginType(),authLogin.buildParams())
        } else {
            authLogin.login()
        }
    }

    private var loginInterceptor: ((String, Map<String, String>) -> Unit)? = null
}
