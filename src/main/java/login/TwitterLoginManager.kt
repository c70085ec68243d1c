/*
 * Signs in with Twitter. initTwitter must be called before doPlatformLogin, because the auth
 * client is created only there; without it, doPlatformLogin and setOnActivityResult do nothing.
 * TwitterLoginCallback stores the returned session and calls startAuthLogin, and
 * setAndCheckAuthLoginParam passes that session into the TwitterLogin request.
 */
package login

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.pelnemex.common.isTrue
import com.pelnemex.common.logger.Logger
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import login2.TwitterLogin

object TwitterLoginManager : BaseLoginManager<TwitterLogin>(TwitterLogin()) {
    /// twitter session
    private var twitterSession: TwitterSession? = null

    /// twitter 授权类
    private var twitterAuthClient: TwitterAuthClient? = null

    /**
     * 初始化twitter对象
     */
    fun initTwitter() {
        try {
            twitterAuthClient = TwitterAuthClient()
        } catch (e: Exception) {
            // If construction throws, twitterAuthClient stays null, and later login calls are
            // skipped without any callback.
            Logger.e(e, "TwitterLoginManager init error check code!")
        }
    }

    /**
     * 授权需要的session
     */
    override fun setAndCheckAuthLoginParam(authLogin: TwitterLogin): Boolean {
        val session = twitterSession
        if (session == null) {
            return false
        }

        authLogin.setSession(session)
        return true
    }

    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            twitterAuthClient?.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            Logger.e(e, "TwitterLoginManager setOnActivityResult error 没接入的就twitter不用管")
        }
    }

    override fun doPlatformLogin(activity: Activity) {
        twitterAuthClient?.let {
            it.authorize(activity, TwitterLoginCallback())
        }
    }

    override fun getLoginMethod(): String {
        return "twitter"
    }

    /**
     * twitter sdk 登录回调
     */
    class TwitterLoginCallback : Callback<TwitterSession>() {
        override fun failure(exception: TwitterException) {
            Log.d("TwitterLoginManager", "登录失败" + exception.message)
            // Cancellation is told apart only by the word canceled in the exception message, so a
            // null message counts as a failure.
            if (exception.message?.contains("canceled")
                    .isTrue()
            ) {
                doOnCancelCallback()
                return
            } else {
                doOnFailureCallback(exception.toString(), exception.message)
            }
        }

        override fun success(appSession: Result<TwitterSession>) {
            Log.d("TwitterLoginManager", "登录成功")
            // The session is kept after login, so a later setAndCheckAuthLoginParam still passes
            // until a new success replaces it.
            twitterSession = appSession.data
            startAuthLogin()
        }
    }
}
