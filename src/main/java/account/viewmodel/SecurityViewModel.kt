package account.viewmodel

import account.BindingInfo
import account.OauthInfo
import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.viewmodel.AppViewModel
import com.pelnemex.common.Thread.ThreadManager
import com.pelnemex.manager.ApiManager
import com.zhy.http.okhttp.model.State
import app.analytics.AuthEventLogger

class SecurityViewModel(private val app: Application) : AppViewModel(app) {

    val loginResult = MutableLiveData<BindingInfo>()
    val bindResult = MutableLiveData<OauthInfo>()
    val verified = MutableLiveData<Boolean>()

    private val sendState = MutableLiveData<State>()
    val bindState = MutableLiveData<State>()
    val verifyState = MutableLiveData<State>()

    /**
     * observeForever has no lifecycle owner, so these observers stay registered as long as this
     * object lives, and it must be called on the main thread.
     */
    init {
        loginResult.observeForever(::onLoginResult)
        // Errors on bindState go to logErrorEvent as page p5, and errors on verifyState go to
        // logBindError below.
        bindState.observeForever(::logSecurityError)
        verifyState.observeForever(::logBindError)
    }

    private fun logSecurityError(state: State) {
        if (state is State.Error) {
            AuthEventLogger.logErrorEvent(
                "p5",
                state.status.toString(),
                state.errorMessage ?: "",
                "securityPage"
            )
        }
    }

    private fun logBindError(state: State) {
        if (state is State.Error) {
            // Status 11051 alone maps to page code p1; every other status is logged with an empty
            // code.
            val pageCode = if (state.status == 11051) {
                "p1"
            } else {
                ""
            }
            AuthEventLogger.logOtherError(
                pageCode,
                state.status.toString(),
                state.errorMessage ?: "",
            )
        }
    }

    private fun onLoginResult(bindInfo: BindingInfo) {

    }


    /**
     * Work runs on the short pool; the result lands in loginResult and the state in sendState.
     */
    fun sendVerifyCodeAsync(userId: String, token: String) {
        ThreadManager.getShortPool().execute {
            sendVerifyCode(this, token, userId)
        }
    }

    fun bindThirdPartyAsync(
        userId: String,
        token: String,
        provider: String,
        params: Map<String, String>
    ) {
        ThreadManager.getShortPool().execute {
            bindThirdParty(this, token, userId, provider, params)
        }
    }

    fun verifyCodeAsync(userId: String, token: String, verifyCode: Int) {
        ThreadManager.getShortPool().execute {
            verifyCode(this, token, userId, verifyCode)
        }
    }


    private fun sendVerifyCode(viewModel: SecurityViewModel, token: String, userId: String) {
        // No new request while sendState still reads Loading from an earlier call.
        if (viewModel.sendState.value is State.Loading) {
            return
        }
        viewModel.sendState.postValue(State.loading())
        // The API is handed the LiveData to post its result and final state into.
        ApiManager.bindApi.withToken(token).getOauthBindings(
            userId,
            viewModel.loginResult,
            viewModel.sendState
        )
    }

    private fun bindThirdParty(
        viewModel: SecurityViewModel,
        token: String,
        userId: String,
        provider: String,
        params: Map<String, String>,
    ) {
        if (viewModel.bindState.value is State.Loading) {
            return
        }
        viewModel.bindState.postValue(State.loading())
        ApiManager.bindApi.withToken(token)
            .bindThird(
                userId,
                provider,
                params,
                viewModel.bindResult,
                viewModel.bindState
            )
    }

    private fun verifyCode(viewModel: SecurityViewModel, token: String, userId: String, verifyCode: Int) {
        if (viewModel.verifyState.value is State.Loading) {
            return
        }
        viewModel.verifyState.postValue(State.loading())
        ApiManager.bindApi.withToken(token).unbindThird(
            userId,
            verifyCode,
            viewModel.verified,
            viewModel.verifyState
        )
    }
}
