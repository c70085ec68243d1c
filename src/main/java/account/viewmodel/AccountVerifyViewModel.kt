/*
 * Checks a captcha sent to an email address or phone number for a given user, token and scene,
 * through ApiManager.validateApi. The public verify methods hand the work to the short thread
 * pool. The worker drops the call if verifyState already reads Loading. Otherwise it posts
 * Loading, records the account and lets the API call fill verifyResult and verifyState. Errors on
 * verifyState are logged together with the account recorded last.
 */
package account.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.viewmodel.AppViewModel
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.common.Thread.ThreadManager
import com.pelnemex.common.logger.Logger
import com.pelnemex.manager.ApiManager
import com.zhy.http.okhttp.model.State

class AccountVerifyViewModel(private val app: Application) : AppViewModel(app) {

    /**
     * Set by the send methods just before each request and read by the error logger, so it names
     * the email or phone of the latest request sent.
     */
    private var account: String? = null
    val verifyResult = MutableLiveData<Boolean>()
    val verifyState = MutableLiveData<State>()

    init {
        verifyResult.observeForever(::onVerifyResult)
        verifyState.observeForever() {
            logVerifyError(this, it)
        }
    }

    private fun logVerifyError(viewModel: AccountVerifyViewModel, state: State) {
        if (state is State.Error) {
            Logger.d("AccountVerifyViewModel", "verify error account=${viewModel.account}, error=$state")
        }
    }

    private fun onVerifyResult(verifyResult: Boolean?) {

    }


    fun verifyEmail(
        userId: String,
        token: String,
        email: String,
        captcha: String,
        scene: CaptchaApi.CaptchaScene
    ) {
        // The worker runs off the caller's thread, which is why sendEmailVerify updates
        // verifyState with postValue rather than setValue.
        ThreadManager.getShortPool().execute {
            sendEmailVerify(this, email, token, userId, captcha, scene)
        }
    }

    fun verifyPhone(
        userId: String,
        token: String,
        telephone: String,
        captcha: String,
        scene: CaptchaApi.CaptchaScene
    ) {
        ThreadManager.getShortPool().execute {
            sendPhoneVerify(this, telephone, token, userId, captcha, scene)
        }
    }


    private fun sendEmailVerify(
        viewModel: AccountVerifyViewModel,
        email: String,
        token: String,
        userId: String,
        captcha: String,
        scene: CaptchaApi.CaptchaScene
    ) {
        // A call is dropped while an earlier one still reads Loading; the email and phone paths
        // share verifyState, so either one blocks the other.
        if (viewModel.verifyState.value is State.Loading) {
            return
        }
        viewModel.verifyState.postValue(State.loading())
        viewModel.account = email
        // The token is set on validateApi before verifyByEmail runs. The result and the final
        // state come back only through the two LiveData passed in.
        ApiManager.validateApi.setToken(token)
            .verifyByEmail(userId, email, captcha, scene, viewModel.verifyResult, viewModel.verifyState)
    }

    private fun sendPhoneVerify(
        viewModel: AccountVerifyViewModel,
        telephone: String,
        token: String,
        userId: String,
        captcha: String,
        scene: CaptchaApi.CaptchaScene
    ) {
        // Same guard as sendEmailVerify, on the same shared verifyState.
        if (viewModel.verifyState.value is State.Loading) {
            return
        }
        viewModel.verifyState.postValue(State.loading())
        viewModel.account = telephone
        ApiManager.validateApi.setToken(token)
            .verifyByTelephone(userId, telephone, captcha, scene, viewModel.verifyResult, viewModel.verifyState)
    }
}
