/*
 * Registers an account by email and password, with results delivered into userInfoLiveData and
 * stateLiveData. Observers added at construction run runUserInfoCheck when crash reporting is on,
 * and otherwise only log a register success. Errors are logged together with the account.
 */
package account.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.analytics.AuthEventLogger
import app.login.runUserInfoCheck
import app.startup.AppInitializer
import app.viewmodel.AppViewModel
import com.pelnemex.common.logger.Logger
import com.pelnemex.manager.ApiManager
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State

class RegisterViewModel(private val app: Application) : AppViewModel(app) {

    private var account: String? = null
    val userInfoLiveData = MutableLiveData<BaseUserInfo>()
    val stateLiveData = MutableLiveData<State>()

    init {
        // The observers read registerType only when a value arrives after construction, so the
        // field declared below already holds its value by then.
        userInfoLiveData.observeForever { userInfo ->
            if (AppInitializer.getInstance().isCrashReport()) {
                runUserInfoCheck(app, "AccountRegisterViewModel", registerType, userInfo)
            } else {
                AuthEventLogger.logRegisterSuccess(registerType)
            }
        }
        stateLiveData.observeForever { state ->
            if (state is State.Error) {
                Logger.d("AccountRegisterViewModel", "register error account=$account, error=$state")
            }
        }
    }

    private var registerType = ""

    fun registerWithEmail(email: String, pwd: String) {
        registerType = "emailpassword"
        this.account = email
        ApiManager.registerApi.registerByEmail(email, pwd, null, userInfoLiveData, stateLiveData)
    }
}
