/*
 * Drives sign-in by phone code, email code or password, with results arriving in userInfoLiveData
 * and stateLiveData. Forever-observers registered at construction react to those values. User info
 * triggers runUserInfoCheck and saves the login method, while an Error is reported to analytics
 * and logged. Each entry point sets loginType and account before calling the API, so the observers
 * label the outcome with the latest attempt.
 */
package account.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.analytics.AuthEventLogger
import app.channel.ChannelSettings
import app.login.isPhoneNumber
import app.login.runUserInfoCheck
import app.viewmodel.AppViewModel
import com.pelnemex.common.logger.Logger
import com.pelnemex.manager.ApiManager
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State

class LoginViewModel(private val app: Application) : AppViewModel(app) {

    private var account: String? = null
    val userInfoLiveData = MutableLiveData<BaseUserInfo>()
    val stateLiveData = MutableLiveData<State>()
    /**
     * Analytics label read by both observers; it stays empty until one of the login methods is
     * called.
     */
    private var loginType = ""

    init {
        userInfoLiveData.observeForever { userInfo ->
            Log.d("test", "AccountLoginViewModel observeForever:$userInfo")
            runUserInfoCheck(app.applicationContext, "AccountLoginViewModel", loginType, userInfo)
            // Saved only from the user-info observer, never from the error path.
            ChannelSettings.saveLoginMethod(loginType)
        }
        stateLiveData.observeForever { state ->
            if (state is State.Error) {
                // The error's status, message (empty when null) and HTTP code are sent as strings
                // under the api_error reason.
                AuthEventLogger.logLoginFailure(
                    "AccountLoginViewModel",
                    loginType,
                    "api_error",
                    state.status.toString(),
                    state.errorMessage ?: "",
                    state.httpResponseCode.toString()
                )
                Logger.d("AccountLoginViewModel", "login error account=$account, error=$state")
            }
        }
    }

    fun loginWithPhone(phone: String, captcha: String) {
        loginType = "verificationcode"
        account = phone
        ApiManager.loginDecryptApi.loginByPhoneCaptcha(phone, captcha, userInfoLiveData, stateLiveData)
    }

    fun loginWithEmail(email: String, captcha: String) {
        loginType = "emailpassword"
        account = email
        ApiManager.loginDecryptApi.loginByEmailCaptcha(email, captcha, userInfoLiveData, stateLiveData)
    }

    fun login(account: String, password: String) {
        // Any account that isPhoneNumber rejects, such as an email address, takes the email
        // password route.
        loginType = resolveLoginType(account)
        this.account = account
        if (loginType == "phonepassword") {
            ApiManager.loginDecryptApi.loginByPhonePassword(account, password, userInfoLiveData, stateLiveData)
        } else {
            ApiManager.loginDecryptApi.loginByEmailPassword(account, password, userInfoLiveData, stateLiveData)
        }
    }

    private fun resolveLoginType(account: String): String {
        return if (isPhoneNumber(account)) {
            "phonepassword"
        } else {
            "emailpassword"
        }
    }
}
