package login

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.pelnemex.common.logger.Logger
import com.facebook.FacebookException
import com.facebook.j_2
import com.facebook.l_2
import com.facebook.login.t_2
import com.facebook.login.v_2
import login2.FacebookLogin

object FacebookLoginManager : BaseLoginManager<FacebookLogin>(FacebookLogin()) {

    /**
     * facebook回调code
     */
    private var authCode: String? = null

    /**
     * facebook的CallbackManager
     */
    private var callbackManager: j_2 = j_2.b_2.a()

    /**
     * Registration with the callback manager runs once, when the object is first accessed.
     * Exceptions are only printed.
     */
    init {
        initFacebook()
    }

    private fun initFacebook() {
        try {
            t_2.j.c()
                .y(callbackManager, FacebookLoginCallback())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置facebook登录需要的字段
     */
    override fun setAndCheckAuthLoginParam(authLogin: FacebookLogin): Boolean {
        if (authCode.isNullOrEmpty()) {
            return false
        }

        authLogin.token = authCode!!
        return true
    }

    override fun doPlatformLogin(activity: Activity) {
        // Only a ComponentActivity starts the login. For any other activity nothing happens and no
        // callback fires.
        if (activity is ComponentActivity) {
            val manager=t_2.j
            manager.c().u()
            manager.c().B("rerequest")
            manager.c().t(activity, callbackManager, listOf("public_profile"))
        }
    }

    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Exceptions are logged and not rethrown, so a result the callback manager cannot
            // handle does not reach the caller.
            callbackManager.a(requestCode, resultCode, data)
        } catch (e: Exception) {
            Logger.e(e, "FacebookLoginManager setOnActivityResult error 没接入facebook的就不用管")
        }
    }

    override fun getLoginMethod(): String {
        return "facebook"
    }

    class FacebookLoginCallback internal constructor() : l_2<v_2> {
        override fun onSuccess(result: v_2) {
            // Stored before startAuthLogin so setAndCheckAuthLoginParam can read it.
            FacebookLoginManager.authCode = result.a().q()
            FacebookLoginManager.startAuthLogin()
        }

        override fun a(error: FacebookException) {
            doOnFailureCallback(error.toString(), error.message)
        }

        override fun onCancel() {
            doOnCancelCallback()
        }
    }
}
