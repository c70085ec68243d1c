/*
 * Base for third-party sign-in. Subclasses supply the platform name, client id and extra
 * parameters, and login() sends them to loginByThirdPart on a background pool. The API reports
 * back through two LiveData fields that are observed from construction onward: received user info
 * is checked and the platform is saved, while Loading and Error states become account events,
 * toasts and failure logs.
 */
package login2

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.analytics.AuthEventLogger
import accountevent.AccountEvents
import app.login.SytaRexHelper
import app.login.runUserInfoCheck
import app.startup.AppInitializer
import login.ActivityResultHelper
import app.channel.ChannelSettings
import com.pelnemex.account.utils.ErrorToastHelper
import com.pelnemex.common.Thread.ThreadManager
import com.pelnemex.manager.ApiManager
import com.dratalor.commondata.bean.BaseUserInfo

abstract class ThirdPartLogin {
    private val userInfoLiveData = MutableLiveData<BaseUserInfo>()
    private val stateLiveData = MutableLiveData<com.zhy.http.okhttp.model.State>()
    private val threadPool = ThreadManager.getSinglePool("thirdPartLogin")

    abstract val clientId: String?
    abstract val platform: String
    abstract val extraParams: Map<String, String>

    /**
     * observeForever has no lifecycle owner, so these observers stay registered for as long as the
     * LiveData holds them.
     */
    init {
        userInfoLiveData.observeForever { userInfo ->
            saveUserInfo(userInfo)
        }
        stateLiveData.observeForever { state ->
            onLoginStateChanged(state)
        }
    }

    /**
     * The extra parameters are copied first and client_id is added after them, so a client_id key
     * in extraParams would be overwritten. A null clientId adds no client_id entry.
     */
    fun buildParams(): Map<String, String> {
        return LinkedHashMap<String, String>().apply {
            putAll(extraParams)
            clientId?.let { put("client_id", it) }
        }
    }

    private fun saveUserInfo(userInfo: BaseUserInfo) {
        val context = AppInitializer.getContext()
        runUserInfoCheck(context, TAG, platform, userInfo)
        ChannelSettings.saveLoginPlatform(platform)
    }

    /**
     * Only Loading and Error states trigger any action. Any other state, including null, is only
     * logged.
     */
    private fun onLoginStateChanged(state: com.zhy.http.okhttp.model.State?) {
        Log.d(TAG, "state observeForever:$state")
        when (state) {
            is com.zhy.http.okhttp.model.State.Loading -> {
                ActivityResultHelper.post(AccountEvents.LoginLoading(platform))
            }

            is com.zhy.http.okhttp.model.State.Error -> {
                Log.d(TAG, "start observer error:${state.errorMessage} code:${state.httpResponseCode} status:${state.status}")
                ErrorToastHelper.handleStateError(
                    AppInitializer.getContext(),
                    state,
                    ErrorToastHelper.RequestErrorType.LOGIN
                )
                AuthEventLogger.logLoginFailure(
                    tag = TAG,
                    loginMethod = platform,
                    reason = "api_error",
                    code = state.status.toString(),
                    networkMessage = state.errorMessage ?: "",
                    responseCode = state.httpResponseCode.toString()
                )
                // For the one-tap platform, an API error also calls SytaRexHelper.agreeAndLogin.
                if (platform == "quicklogin") {
                    SytaRexHelper.agreeAndLogin()
                }
            }

            else -> Unit
        }
    }

    /**
     * Calling toString on a null errorCode or errorMsg yields the text "null", so a missing value
     * is logged that way. The response code is always the fixed "10003".
     */
    fun reportSdkError(errorCode: String?, errorMsg: String?) {
        AuthEventLogger.logLoginFailure(
            tag = TAG,
            loginMethod = platform,
            reason = "sdk_error",
            code = errorCode.toString(),
            networkMessage = errorMsg.toString(),
            responseCode = "10003"
        )
    }

    /**
     * 将平台名转换为登录接口使用的登录方式名
     */
    fun getLoginType(): String {
        // For example, "dingding" maps to "dingtalk" and "quicklogin" maps to "flash". The other
        // listed names map to themselves, and unknown names pass through unchanged.
        return when (platform) {
            "google" -> "google"
            "twitter" -> "twitter"
            "wechat" -> "wechat"
            "qq" -> "qq"
            "dingding" -> "dingtalk"
            "facebook" -> "facebook"
            "quicklogin" -> "flash"
            else -> platform  // 未知平台,保持原值
        }
    }

    fun postLoginState() {
        ActivityResultHelper.post(AccountEvents.LoginEvent(false, platform))
    }

    fun login() {
        Log.d(TAG, "loginAuth")
        // The login type and the parameters are built inside the task on the pool thread, so they
        // use the credentials the subclass holds when the task runs, not when login was called.
        threadPool.execute {
            runLoginAuth()
        }
    }

    private fun runLoginAuth() {
        Log.d(TAG, "loginAuth run")
        ApiManager.loginApi.loginByThirdPart(
            getLoginType(),
            buildParams(),
            userInfoLiveData,
            stateLiveData
        )
    }

    private companion object {
        private const val TAG = "WXBaseAuthLogin"
    }

}
