/*
 * Runs one-key phone-number login on top of BaseLoginManager and hands the SDK work to the single
 * QuickCheckSDK in loginSDK. init sets up the SDK and an account-event observer. The start methods
 * store or clear the portrait and landscape UiConfig before passing control to the base
 * startLogin. doPlatformLogin opens the SDK page with those configs, or with defaults built from
 * isCheckboxChecked and isOnlyPhoneLogin, and reads finishActivityWhenEnd at that moment, so set
 * those flags before starting. On success it keeps the token from the SDK's JSON result, calls
 * startAuthLogin and tells the LoginStatusListener, and setAndCheckAuthLoginParam copies that
 * token into QuickLogin.
 */
package com.pelnemex.onekeyjni.onekeysdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import loginsupport.UiConfig
import accountevent.AccountEvents
import login.ActivityResultHelper
import login.BaseLoginManager
import login2.QuickLogin
import org.json.JSONObject

object WXSytaRexManager : BaseLoginManager<QuickLogin>(QuickLogin()){

    /**
     * There is one listener slot, and setLoginStatusListener replaces any earlier listener; it
     * hears of every success and of failures other than code 1011.
     */
    private var loginStatusListener:LoginStatusListener? = null

    interface LoginStatusListener {
        fun onSuccess()
        fun onFail(code: Int, msg: String?)
    }

    // 取本机号码的token
    private var token: String? = null

    /**
     * 登录结束时是否结束当前页面
     */
    private var finishActivityWhenEnd: Boolean = false

    /**
     * 登录成功是否结束登录页面
     */
    private var finishActivityWhenLoginSuccess: Boolean = true

    private val TAG = "WXSytaRexManager"

    /**
     * 协议checkbox默认状态
     */
    private var isCheckboxChecked = false

    private var isOnlyPhoneLogin = false

    var oneKeyPrepare = false

    private var uiPortraitConfig: UiConfig? = null

    private var uiLandscapeConfig: UiConfig? = null

    /**
     * Every SDK call made by this object goes to this one instance.
     */
    private val loginSDK:SytaRexInterface = QuickCheckSDK()

    fun init(application: Application, callback: SytaRexCallback? = null){
        loginSDK.initSDK(application, callback)
        // Every observed account event passes through here, but only PrimaryUnbindEvent acts: it
        // closes the SDK page through finishActivity when finishActivityWhenLoginSuccess is true,
        // which is its default.
        ActivityResultHelper.observe {
            if (it is AccountEvents.PrimaryUnbindEvent) {
                if (finishActivityWhenLoginSuccess)
                    finishActivity()
            }
        }
    }
    fun loginPrepare(callback: SytaRexCallback? = null){
        loginSDK.loginPrepare(callback)
    }

    fun startCustomLogin(activity: Activity, portraitConfig: UiConfig, landscapeConfig: UiConfig) {
        this.uiPortraitConfig = portraitConfig
        this.uiLandscapeConfig = landscapeConfig
        super.startLogin(activity, null)
    }

    fun finishActivity() {
        loginSDK.finishActivity()
    }

    fun unRegisterLoginStatusListener() {
        this.loginStatusListener?.let {
            loginStatusListener = null
        }
    }

    fun getLoginStatusListener(): LoginStatusListener? {
        return loginStatusListener
    }

    fun setLoginStatusListener(loginStatusListener: LoginStatusListener) {
        this.loginStatusListener = loginStatusListener
    }

    fun setCheckboxChecked(isCheckboxChecked: Boolean) {
        this.isCheckboxChecked = isCheckboxChecked
    }

    fun setOnlyPhoneLogin(isOnlyPhoneLogin: Boolean) {
        this.isOnlyPhoneLogin = isOnlyPhoneLogin
    }

    fun setFinishActivityWhenEnd(finishActivityWhenEnd: Boolean) {
        this.finishActivityWhenEnd = finishActivityWhenEnd
    }

    fun setFinishActivityWhenLoginSuccess(finishActivityWhenLoginSuccess: Boolean) {
        this.finishActivityWhenLoginSuccess = finishActivityWhenLoginSuccess
    }

    fun startBind(activity: Activity, portraitConfig: UiConfig, landscapeConfig: UiConfig, loginCallback: ((String, Map<String, String>) -> Unit)?){
        this.uiPortraitConfig = portraitConfig
        this.uiLandscapeConfig = landscapeConfig
        super.startLogin(activity, loginCallback)
    }

    @Deprecated("use startBind")
    fun startCustomLogin(activity: Activity, config: UiConfig){
        this.uiPortraitConfig = config
        super.startLogin(activity, null)
    }

    override fun startLogin(activity: Activity, loginCallback: ((String, Map<String, String>) -> Unit)?) {
        // Clearing both configs makes doPlatformLogin build the default configs from the checkbox
        // and phone-only flags.
        this.uiPortraitConfig = null
        this.uiLandscapeConfig = null
        super.startLogin(activity, loginCallback)
    }

    /**
     * Left empty because the result arrives through the SytaRexCallback passed in
     * doPlatformLogin.
     */
    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
    override fun getLoginMethod(): String {
        return "quicklogin"
    }

    override fun doPlatformLogin(activity: Activity) {
        // A stored config wins over the default: after startBind with two configs, neither
        // getDefaultUIConfig nor getLandscapeDefaultUIConfig is called.
        val portraitConfig = uiPortraitConfig ?: getDefaultUIConfig(isCheckboxChecked, isOnlyPhoneLogin)

        val landscapeConfig = uiLandscapeConfig ?: getLandscapeDefaultUIConfig(isCheckboxChecked, isOnlyPhoneLogin)

        loginSDK.startLogin(activity,finishActivityWhenEnd,portraitConfig, landscapeConfig,
            object : SytaRexCallback {
                override fun onFailure(errorCode: Int, errorMsg: String?) {
                    // 1011 按取消处理
                    if (errorCode == 1011) {
                        // Returning here means loginStatusListener.onFail is not called for this
                        // code, while any other code reaches the failure callback as a string and
                        // then the listener.
                        doOnCancelCallback()
                        return
                    } else {
                        doOnFailureCallback(errorCode.toString(),errorMsg)
                    }
                    loginStatusListener?.onFail(errorCode, errorMsg)
                }

                override fun onSuccess(result: String) {
                    // Both dialogs are cancelled, whichever orientation was on screen.
                    portraitConfig.dialog.cancel()
                    landscapeConfig.dialog.cancel()
                    // JSONObject throws on text that is not a JSON object, and optString gives an
                    // empty string when the key is missing, which setAndCheckAuthLoginParam then
                    // rejects.
                    token = JSONObject(result).optString("token")
                    Log.d(TAG, "startLogin onSuccess")
                    startAuthLogin()
                    loginStatusListener?.onSuccess()
                }
            }
        )
    }
    override fun setAndCheckAuthLoginParam(authLogin: QuickLogin): Boolean {
        // Null and empty both fail: a success result of {"code":0} leaves token as "", so the
        // method returns false without touching authLogin.
        if (token.isNullOrEmpty()) {
            return false
        }
        token?.let {
            authLogin.setToken(it)
        }
        return true
    }
}
