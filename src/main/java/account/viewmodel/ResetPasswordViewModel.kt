/*
 * Submits a new password for a user, authorised by a token set on resetPwdApi before the call.
 * User info is observed but ignored. An Error is reported through the login-failure analytics
 * event under the accountReset label, with its status, message and HTTP code.
 */
package account.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.analytics.AuthEventLogger
import app.viewmodel.AppViewModel
import com.pelnemex.manager.ApiManager
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State

class ResetPasswordViewModel(private val app: Application) : AppViewModel(app) {

    val userInfoLiveData = MutableLiveData<BaseUserInfo>()
    val stateLiveData = MutableLiveData<State>()
    private var resetType = ""

    init {
        userInfoLiveData.observeForever { userInfo ->
        }
        stateLiveData.observeForever { state ->
            if (state is State.Error) {
                AuthEventLogger.logLoginFailure(
                    "AccountResetViewModel",
                    resetType,
                    "api_error",
                    state.status.toString(),
                    state.errorMessage ?: "",
                    state.httpResponseCode.toString()
                )
            }
        }
    }

    fun resetPassword(token: String, userId: String, pwd: String) {
        resetType = "accountReset"
        // setToken is chained first so the reset request carries this token.
        ApiManager.resetPwdApi.setToken(token).resetPassword(userId, null, pwd, userInfoLiveData, stateLiveData)
    }

    companion object
}
