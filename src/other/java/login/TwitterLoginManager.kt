package login

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.pelnemex.common.isTrue
import com.pelnemex.common.logger.Logger
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.c_2
import com.twitter.sdk.android.core.identity.h_2
import com.twitter.sdk.android.core.p_2
import com.twitter.sdk.android.core.y_2
import login2.TwitterLogin

object TwitterLoginManager : BaseLoginManager<TwitterLogin>(TwitterLogin()) {
    /// twitter session
    private var twitterSession: y_2? = null

    /// twitter 授权类
    private var twitterAuthClient: h_2? = null

    /**
     * 初始化twitter对象
     */
    fun initTwitter() {
        // If construction fails, or initTwitter is never called, twitterAuthClient stays null.
        // doPlatformLogin and setOnActivityResult then do nothing.
        try {
            twitterAuthClient = h_2()
        } catch (e: Exception) {
            Logger.e(e, "TwitterLoginManager init error check code!")
        }
    }

    /**
     * 授权需要的session
     */
    override fun setAndCheckAuthLoginParam(authLogin: TwitterLogin): Boolean {
        // The local copy lets the null check smart-cast the mutable property.
        val session = twitterSession
        if (session == null) {
            return false
        }

        authLogin.setSession(session)
        return true
    }

    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            twitterAuthClient?.g(requestCode, resultCode, data)
        } catch (e: Exception) {
            Logger.e(e, "TwitterLoginManager setOnActivityResult error 没接入的就twitter不用管")
        }
    }

    override fun doPlatformLogin(activity: Activity) {
        twitterAuthClient?.let {
            it.a(activity, TwitterLoginCallback())
        }
    }

    override fun getLoginMethod(): String {
        return "twitter"
    }

    /**
     * twitter sdk 登录回调
     */
    class TwitterLoginCallback : c_2<y_2>() {
        override fun c(exception: TwitterException) {
            Log.d("TwitterLoginManager", "登录失败" + exception.message)
            // Cancellation is detected only by the substring "canceled" in the message. A null
            // message is treated as a failure.
            if (exception.message?.contains("canceled")
                    .isTrue()
            ) {
                doOnCancelCallback()
                return
            } else {
                doOnFailureCallback(exception.toString(), exception.message)
            }
        }

        override fun d(appSession: p_2<y_2>) {
            Log.d("TwitterLoginManager", "登录成功")
            // The session is stored before startAuthLogin so setAndCheckAuthLoginParam can pass it
            // on.
            twitterSession = appSession.a
            startAuthLogin()
        }
    }
}
