/*
 * Signs in with a Google account and keeps its ID token. Sign-in options that request the ID token
 * for the configured client ID and the email are built once in init. doPlatformLogin signs out the
 * current client account and, once that completes, starts the sign-in screen with request code
 * 100. setOnActivityResult reads the account for that code, stores its ID token and calls
 * startAuthLogin; it maps the cancel status to the cancel callback and other API errors to the
 * failure callback. setAndCheckAuthLoginParam copies the stored token into the GoogleLogin
 * request.
 */
package login

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import config.WechatConfig
import config.WechatUtils
import login2.GoogleLogin
import res.LoginStrings
import com.google.android.gms.tasks.Task

/**
 * 谷歌登录管理类
 */
object GoogleLoginManager : BaseLoginManager<GoogleLogin>(GoogleLogin()) {
    /**
     * 谷歌登录配置
     */
    private lateinit var gso: GoogleSignInOptions

    /**
     * 谷歌登录回调code
     */
    private var idToken: String? = null

    init {
        initSignInOptions()
    }

    /**
     * 启动谷歌登录界面
     * @param googleSignInClient GoogleSignInClient
     * @param activity Activity
     * @param task Task
     */
    private fun launchSignIn(
        googleSignInClient: GoogleSignInClient,
        activity: Activity,
        task: Task<*>,
    ) {
        val intent = googleSignInClient.signInIntent
        // The request code 100 must match the check in setOnActivityResult, because results with
        // any other code are ignored there.
        activity.startActivityForResult(intent, 100)
    }

    /**
     * 初始化配置
     */
    private fun initSignInOptions() {
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(WechatConfig.SignInIds.googleClientId).requestEmail().build()
    }

    /**
     * 谷歌登录需要设置getToken字段
     */
    override fun setAndCheckAuthLoginParam(authLogin: GoogleLogin): Boolean {
        if (idToken.isNullOrEmpty()) {
            return false
        }

        authLogin.setToken(idToken!!)
        return true
    }

    override fun doPlatformLogin(
        activity: Activity,
    ) {
        if (!WechatUtils.isGoogleLoginAvailable(activity)) {
            Toast.makeText(activity, LoginStrings.googleLoginUnavailable, Toast.LENGTH_SHORT).show()
            return
        }
        val googleSignInClient = GoogleSignIn.getClient(activity, gso)
        // Signing out before launching makes the account chooser appear again instead of silently
        // reusing the last account. The launch waits for completion whether the sign-out succeeded
        // or failed.
        googleSignInClient.signOut()
            .addOnCompleteListener(activity) { task ->
                launchSignIn(
                    googleSignInClient,
                    activity,
                    task
                )
            }
    }

    /**
     * 谷歌界面回调到原始activity页面
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            val account: GoogleSignInAccount?
            try {
                account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException::class.java)
            } catch (e: ApiException) {
                e.printStackTrace()
                // 12501: 用户取消登录
                if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    doOnCancelCallback()
                    return
                }
                doOnFailureCallback(e.statusCode.toString(), e.message)
                return
            }
            if (account == null) {
                doOnAccountIsNullCallback()
                return
            }
            // The token is not checked here; if it is null or empty, setAndCheckAuthLoginParam
            // rejects it and returns false.
            idToken = account.idToken
            startAuthLogin()
        }
    }

    override fun getLoginMethod(): String {
        return "google"
    }
}
