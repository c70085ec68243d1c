/*
 * Signs in with Facebook. doPlatformLogin logs out the current Facebook user and starts a
 * read-permission login for public_profile, and the result reaches callbackManager through
 * setOnActivityResult. The callback registered once in init stores the access token and calls
 * startAuthLogin, or sends errors and cancellation to the shared failure and cancel callbacks.
 * setAndCheckAuthLoginParam then copies the stored token into the FacebookLogin request.
 */
package login

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.pelnemex.common.logger.Logger
import com.facebook.FacebookException
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import login2.FacebookLogin

object FacebookLoginManager : BaseLoginManager<FacebookLogin>(FacebookLogin()) {

    /**
     * facebook回调code
     */
    private var accessToken: String? = null

    /**
     * facebook的CallbackManager
     */
    private var callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Runs once, when the object is first used, so the callback stays bound to this single
     * callbackManager for the whole process.
     */
    init {
        initFacebook()
    }

    private fun initFacebook() {
        try {
            LoginManager.getInstance()
                .registerCallback(callbackManager, FacebookLoginCallback())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置facebook登录需要的字段
     */
    override fun setAndCheckAuthLoginParam(authLogin: FacebookLogin): Boolean {
        if (accessToken.isNullOrEmpty()) {
            return false
        }

        authLogin.setToken(accessToken!!)
        return true
    }

    override fun doPlatformLogin(activity: Activity) {
        // An activity that is not a ComponentActivity gets no login and no callback.
        if (activity is ComponentActivity) {
            val manager=LoginManager
            // Logging out first drops any cached session, so each call shows the login again
            // rather than reusing the old token.
            manager.getInstance().logOut()
            manager.getInstance().setAuthType("rerequest")
            manager.getInstance().logInWithReadPermissions(activity, callbackManager, listOf("public_profile"))
        }
    }

    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            Logger.e(e, "FacebookLoginManager setOnActivityResult error 没接入facebook的就不用管")
        }
    }

    override fun getLoginMethod(): String {
        return "facebook"
    }

    class FacebookLoginCallback internal constructor() : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            FacebookLoginManager.accessToken = result.accessToken.token
            FacebookLoginManager.startAuthLogin()
        }

        override fun onError(error: FacebookException) {
            doOnFailureCallback(error.toString(), error.message)
        }

        override fun onCancel() {
            doOnCancelCallback()
        }
    }
}
