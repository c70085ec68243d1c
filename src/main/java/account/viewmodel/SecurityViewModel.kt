/*
 * Loads, adds and removes a user's third-party (OAuth) bindings through ApiManager.bindApi with a
 * token. Each public Async method queues its private worker on the short pool. The worker returns
 * early if that operation's state reads Loading; otherwise it posts Loading and passes a result
 * LiveData and a state LiveData to the API. Loading, binding and unbinding each keep their own
 * state, so none of them blocks the others. Errors on bindState and unbindState are logged under
 * different page codes.
 */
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

    val bindingInfo = MutableLiveData<BindingInfo>()
    val bindResult = MutableLiveData<OauthInfo>()
    val unbindResult = MutableLiveData<Boolean>()

    /**
     * Unlike the other states it is private, so screens see loaded bindings only through
     * bindingInfo.
     */
    private val bindingsState = MutableLiveData<State>()
    val bindState = MutableLiveData<State>()
    val unbindState = MutableLiveData<State>()

    init {
        bindingInfo.observeForever(::onBindingInfo)
        // Errors on bindState go to logErrorEvent as page p5, and errors on unbindState go to
        // logUnbindError below.
        bindState.observeForever(::logSecurityError)
        unbindState.observeForever(::logUnbindError)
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

    private fun logUnbindError(state: State) {
        if (state is State.Error) {
            // Only status 11051 gets page code p1. Any other status is logged with an empty page
            // code; for example, status 500 logs "" with "500".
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

    private fun onBindingInfo(bindInfo: BindingInfo) {

    }


    /**
     * Work runs on the short pool; the result lands in bindingInfo and the state in bindingsState.
     */
    fun loadOauthBindingsAsync(userId: String, token: String) {
        ThreadManager.getShortPool().execute {
            loadOauthBindings(this, token, userId)
        }
    }

    /**
     * Provider names the third party, and params are passed to bindThird as given.
     */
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

    /**
     * Unbinding takes the numeric binding id, not a provider name.
     */
    fun unbindThirdPartyAsync(userId: String, token: String, oauthId: Int) {
        ThreadManager.getShortPool().execute {
            unbindThirdParty(this, token, userId, oauthId)
        }
    }


    private fun loadOauthBindings(viewModel: SecurityViewModel, token: String, userId: String) {
        // No new request while bindingsState still reads Loading from an earlier call.
        if (viewModel.bindingsState.value is State.Loading) {
            return
        }
        viewModel.bindingsState.postValue(State.loading())
        ApiManager.bindApi.withToken(token).getOauthBindings(
            userId,
            viewModel.bindingInfo,
            viewModel.bindingsState
        )
    }

    private fun bindThirdParty(
        viewModel: SecurityViewModel,
        token: String,
        userId: String,
        provider: String,
        params: Map<String, String>,
    ) {
        // A bind already loading drops this call; loading and unbinding do not check bindState.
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

    private fun unbindThirdParty(viewModel: SecurityViewModel, token: String, userId: String, oauthId: Int) {
        // Guard for unbinds only; a second unbind while one is loading is dropped, whatever its
        // oauthId.
        if (viewModel.unbindState.value is State.Loading) {
            return
        }
        viewModel.unbindState.postValue(State.loading())
        ApiManager.bindApi.withToken(token).unbindThird(
            userId,
            oauthId,
            viewModel.unbindResult,
            viewModel.unbindState
        )
    }
}
