/*
 * Signs in with QQ in two stages. The Tencent SDK is created in init when an app ID is configured,
 * and doPlatformLogin either reuses a valid SDK session or starts the SDK login with qqListener.
 * qqListener takes the access token, expiry and openid from the JSON reply, hands the token and
 * openid back to the SDK and asks for the union ID. unionIdListener stores the union ID and calls
 * startAuthLogin. setAndCheckAuthLoginParam needs the token, union ID and openid all present
 * before it fills the QqLogin request, and cancel and error replies from either stage go to the
 * shared callbacks through QqBaseListener.
 */
package login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import app.startup.AppInitializer
import com.tencent.connect.UnionInfo
import com.tencent.connect.common.Constants
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.pelnemex.common.isTrue
import config.WechatConfig
import login2.QqLogin
import org.json.JSONObject

/**
 * qq登录管理类
 */
object QqLoginManager : BaseLoginManager<QqLogin>(QqLogin()) {
    /**
     * QQ的appid
     */
    private lateinit var appId: String

    /**
     * QQ的用户accessToken
     */
    private var accessToken: String? = null

    /**
     * QQ的openId
     */
    private var openId: String? = null

    /**
     * qq登录saas接口是必须字段
     */
    private var unionId: String? = null

    /**
     * qq登录工具类
     */
    private var tencent: Tencent? = null

    /**
     * 为true时登录参数带上KEY_RESTORE_LANDSCAPE
     */
    private var restoreLandscape: Boolean = false

    /**
     * 登录参数KEY_QRCODE的值
     */
    private var showQrCode: Boolean = false

    /**
     * 登录参数KEY_ENABLE_SHOW_DOWNLOAD_URL的值
     */
    private var showDownloadUrl: Boolean = false

    /**
     * Without a configured app ID, tencent stays null and appId is never set, so doPlatformLogin
     * closes the activity instead of logging in.
     */
    init {
        val configQQAppId = WechatConfig.SignInIds.qqAppId
        if (!configQQAppId.isNullOrEmpty()) {
            Log.d("QQLoginManager", "appId:$configQQAppId")
            initTencentSdk(configQQAppId)
        }
    }

    private val qqListener = object : QqBaseListener() {
        /**
         * 获取到qqjson回调
         * @param jsonResponse JsonObject
         */
        override fun handleJsonResponse(jsonResponse: JSONObject) {
            try {
                // getString throws JSONException on a missing key, and the catch below turns that
                // into a failure callback.
                accessToken = jsonResponse.getString("access_token") // 授权令牌
                Log.d("QQLoginManager", "onComplete qqToken received")
                val expires: String = jsonResponse.getString("expires_in") // 过期时间
                Log.d("QQLoginManager", "onComplete expires:$expires")
                openId = jsonResponse.getString("openid")
                Log.d("QQLoginManager", "onComplete openId:" + openId)
                // An empty token, expiry or openid ends the flow here with no success, failure or
                // cancel callback.
                if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(expires) || TextUtils.isEmpty(
                        openId
                    )
                ) {
                    return
                } else {
                    Log.d("QQLoginManager", "登录成功")
                    // 有了token就能夹带token请求QQ用户信息
                    tencent?.setAccessToken(accessToken, expires)
                    tencent?.setOpenId(openId)
                    // The token and openid must be set on tencent first, because requestUserInfo
                    // builds UnionInfo from tencent.qqToken.
                    requestUserInfo(AppInitializer.getContext())
                }
            } catch (e: Exception) {
                doOnFailureCallback(e.toString(), e.message)
            }
        }
    }

    /**
     * 请求QQ用户信息回调
     */
    private val unionIdListener = object : QqBaseListener() {
        override fun handleJsonResponse(jsonResponse: JSONObject) {
            try {
                unionId = jsonResponse.getString("unionid")
                Log.d("QQLoginManager", "onComplete unionid:" + unionId)
                // An empty union ID stops the flow without any callback.
                if (!unionId.isNullOrEmpty()) {
                    Log.d("QQLoginManager", "unionInfo get over!")
                    // saas需要unionId做登录请求
                    startAuthLogin()
                }
            } catch (e: Exception) {
                doOnFailureCallback(e.toString(), e.message)
            }
        }
    }

    /**
     * 请求用户信息
     */
    private fun requestUserInfo(context: Context) {
        UnionInfo(context, tencent?.qqToken)
            .getUnionId(unionIdListener)
    }


    /**
     * 初始化qqsdk
     * @param appId String
     */
    private fun initTencentSdk(appId: String) {
        try {
            // Assigned before createInstance, so appId is set even if SDK creation throws and
            // tencent stays null.
            this.appId = appId
            val packageName = AppInitializer.getContext().packageName
            Log.d("QQLoginManager", "initTencentSDK packageName:$packageName")
            tencent = Tencent.createInstance(
                appId, AppInitializer.getContext(),
                "$packageName.fileprovider"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun doPlatformLogin(activity: Activity) {
        if (tencent == null) {
            activity.finish()
            return
        }
        // When isSessionValid is true, the token and id already held are reused and no login screen
        // is shown. If accessToken or openId is null, the flow ends without a callback.
        if (tencent?.isSessionValid
                .isTrue()
        ) {
            tencent?.accessToken?.let { token ->
                accessToken = token
                tencent?.openId?.let { id ->
                    openId = id
                    Log.d("QQLoginManager", "sdk 登录成功")
                    requestUserInfo(activity)
                }
            }
            return
        }
        val params = HashMap<String, Any>()
        if (restoreLandscape) {
            // KEY_RESTORE_LANDSCAPE is added only when the flag is true, while the scope, QR code
            // and download-URL keys are always sent.
            params[Constants.KEY_RESTORE_LANDSCAPE] = restoreLandscape
        }
        params[Constants.KEY_SCOPE] = "all"
        params[Constants.KEY_QRCODE] = showQrCode
        params[Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL] = showDownloadUrl
        tencent?.login(activity, qqListener, params)
    }

    /**
     * 设置qq登录对应的参数
     */
    override fun setAndCheckAuthLoginParam(authLogin: QqLogin): Boolean {
        // All three values must be non-empty. appId is not checked, because it is assigned
        // whenever initTencentSdk ran, and that must happen before a token can arrive.
        if (accessToken.isNullOrEmpty()) {
            return false
        }

        if (unionId.isNullOrEmpty()) {
            return false
        }

        if (openId.isNullOrEmpty()) {
            return false
        }

        authLogin.setCredentials(
            accessToken = accessToken!!,
            appId = appId,
            unionId = unionId!!,
            openId = openId!!,
        )

        return true
    }

    override fun getLoginMethod(): String {
        return "qq"
    }

    /**
     * qq界面回调到原始activity页面
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only login results (request code 11101) are passed to the SDK, together with qqListener.
        if (requestCode == Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
        }
    }

    /**
     * A null reply or an empty JSON object goes to doOnAccountIsNullCallback, and anything else
     * goes to handleJsonResponse, which both qqListener and unionIdListener override. The cast
     * throws ClassCastException if the reply is not a JSONObject.
     */
    open class QqBaseListener : IUiListener {
        override fun onComplete(jsonResponse: Any?) {
            if (jsonResponse == null) {
                doOnAccountIsNullCallback()
                return
            }
            val resultJson = jsonResponse as JSONObject
            if (resultJson.length() == 0) {
                doOnAccountIsNullCallback()
                return
            }
            Log.d("QQLoginManager", "onComplete")
            handleJsonResponse(resultJson)
        }

        override fun onCancel() {
            Log.e("QQLoginManager", "onCancel")
            doOnCancelCallback()
        }

        override fun onError(error: UiError?) {
            Log.e("QQLoginManager", "onError error:" + error?.errorCode)
            // UiError may be null, in which case both the code and the message passed on are null.
            doOnFailureCallback(error?.errorCode?.toString(), error?.errorMessage)
        }

        open fun handleJsonResponse(jsonResponse: JSONObject) {
            throw NullPointerException()
        }
    }
}
