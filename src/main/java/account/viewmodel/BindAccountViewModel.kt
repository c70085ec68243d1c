/*
 * Binds an email or phone to an account, rebinds one, or binds a phone to an OAuth identity, using
 * a password, a captcha or one-key parameters. Each public method records a mode, then queues a
 * private worker on the short pool. The worker returns early if its state reads Loading; otherwise
 * it posts Loading and passes a result LiveData and a state LiveData to bindApi (token-based) or
 * loginApi (OAuth id). Binds share userInfoResult and bindState, and rebinds share userInfo and
 * rebindState. Observers set up in init save any user info delivered, post UserInfoChanged and,
 * for binds, log a status code or error.
 */
package account.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.login.SytaRexHelper
import app.viewmodel.AppViewModel
import com.pelnemex.common.Thread.ThreadManager
import com.pelnemex.manager.ApiManager
import com.dratalor.commondata.LoginDataManager
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import accountevent.AccountEvents
import login.ActivityResultHelper
import app.analytics.AuthEventLogger

class BindAccountViewModel(private val app: Application) : AppViewModel(app) {

    /**
     * Receives the result of every bind variant; its observer saves the info, broadcasts it and
     * logs the mode code.
     */
    val userInfoResult = MutableLiveData<BaseUserInfo>()
    /**
     * Receives the result of rebinds only; its observer saves and broadcasts the info but logs
     * nothing.
     */
    val userInfo = MutableLiveData<BaseUserInfo>()

    val bindState = MutableLiveData<State>()
    val rebindState = MutableLiveData<State>()

    /**
     * Read once, when the view model is built, so error page codes keep the SDK state from that
     * moment.
     */
    private val oneKeyEnabled = SytaRexHelper.isSdkPrepared()

    /**
     * 是否来源于绑定页面
     */
    private var fromBindPage: Boolean = false

    /**
     * Written by every bind method before its worker is queued. onBindResult reads it when a
     * result arrives, so it reflects the bind started last.
     */
    private var bindMode = ""
    private var rebindMode = ""

    init {
        // These observers have no lifecycle owner, so they fire for every value posted, whatever
        // screen is showing. rebindState has no error observer.
        userInfoResult.observeForever(::onBindResult)
        bindState.observeForever(::logBindError)
        userInfo.observeForever(::onRebindResult)
    }

    /**
     * Persists the rebound user info, then tells listeners through ActivityResultHelper.
     */
    private fun onRebindResult(userInfo: BaseUserInfo) {
        LoginDataManager.saveDataInfo(userInfo)
        ActivityResultHelper.post(AccountEvents.UserInfoChanged(userInfo))
    }

    /**
     * The order is save, broadcast, then log the code for the current bindMode.
     */
    private fun onBindResult(userInfo: BaseUserInfo) {
        LoginDataManager.saveDataInfo(userInfo)
        ActivityResultHelper.post(AccountEvents.UserInfoChanged(userInfo))
        AuthEventLogger.logStatusCode(getBindModeCode())
    }

    /**
     * Picks the page code: status 11020 gives p3 with one-key ready, otherwise p4; any other
     * status gives p1 or p2 the same way. For example, status 11020 without the SDK logs p4. The
     * mode label comes from fromBindPage, as set by the latest bind call.
     */
    private fun logBindError(state: State) {
        if (state is State.Error) {
            val pageCode = if (state.status == 11020) {
                if (oneKeyEnabled) {
                    "p3"
                } else {
                    "p4"
                }
            } else {
                if (oneKeyEnabled) {
                    "p1"
                } else {
                    "p2"
                }
            }
            val mode = if (fromBindPage) {
                "bindPage"
            } else {
                "securityPage"
            }
            AuthEventLogger.logErrorEvent(
                pageCode,
                state.status.toString(),
                state.errorMessage ?: "",
                mode
            )
        }
    }

    /**
     * Rebinds set neither bindMode nor fromBindPage, so they never change how bind errors are
     * logged.
     */
    fun rebindEmail(userId: String, token: String, email: String, password: String) {
        rebindMode = "rebindEmail"
        ThreadManager.getShortPool().execute {
            rebindEmailAsync(this, token, userId, email, password)
        }
    }

    fun rebindPhone(userId: String, token: String, telephone: String, captcha: String) {
        rebindMode = "rebindPhone"
        ThreadManager.getShortPool().execute {
            rebindPhoneAsync(this, token, userId, telephone, captcha)
        }
    }

    fun bindEmail(
        userId: String,
        token: String,
        email: String,
        password: String,
        fromBindPage: Boolean
    ) {
        bindMode = "bindEmail"
        // Stored on the caller's thread before the task is queued, so the error logger sees the
        // flag of this call or of a later one.
        this.fromBindPage = fromBindPage
        ThreadManager.getShortPool().execute {
            bindEmailAsync(this, token, userId, email, password)
        }
    }

    fun bindPhone(
        userId: String,
        token: String,
        telephone: String,
        captcha: String,
        fromBindPage: Boolean
    ) {
        bindMode = "bindPhone"
        this.fromBindPage = fromBindPage
        ThreadManager.getShortPool().execute {
            bindPhoneAsync(this, token, userId, telephone, captcha)
        }
    }

    /**
     * Goes through loginApi with an OAuth id instead of a user id and token. It shares the
     * bindPhone mode, so success logs code 1.
     */
    fun bindOauthPhone(oauthId: String, telephone: String, captcha: String, fromBindPage: Boolean) {
        bindMode = "bindPhone"
        this.fromBindPage = fromBindPage
        ThreadManager.getShortPool().execute {
            bindOauthPhoneAsync(this, oauthId, telephone, captcha)
        }
    }

    fun bindPhoneOneKey(
        userId: String,
        token: String,
        params: Map<String, String>,
        fromBindPage: Boolean
    ) {
        // One-key modes fall to code 0 in getBindModeCode.
        bindMode = "bindPhoneOneKey"
        this.fromBindPage = fromBindPage
        ThreadManager.getShortPool().execute {
            bindPhoneOneKeyAsync(this, token, userId, params)
        }
    }

    fun bindOauthPhoneOneKey(
        oauthId: String,
        params: Map<String, String>,
        fromBindPage: Boolean
    ) {
        bindMode = "bindPhoneOneKey"
        this.fromBindPage = fromBindPage
        ThreadManager.getShortPool().execute {
            bindOauthPhoneOneKeyAsync(this, oauthId, params)
        }
    }

    private fun bindEmailAsync(
        viewModel: BindAccountViewModel,
        token: String,
        userId: String,
        email: String,
        password: String
    ) {
        // Every bind variant checks the same bindState, so any bind still loading makes the others
        // return without a request.
        if (viewModel.bindState.value is State.Loading) {
            return
        }
        viewModel.bindState.postValue(State.loading())
        ApiManager.bindApi.withToken(token)
            .bindEmail(
                userId,
                email,
                password,
                viewModel.userInfoResult,
                viewModel.bindState
            )
    }

    private fun bindPhoneAsync(
        viewModel: BindAccountViewModel,
        token: String,
        userId: String,
        telephone: String,
        captcha: String
    ) {
        if (viewModel.bindState.value is State.Loading) {
            return
        }
        viewModel.bindState.postValue(State.loading())
        ApiManager.bindApi.withToken(token)
            .bindPhone(
                userId,
                telephone,
                captcha,
                viewModel.userInfoResult,
                viewModel.bindState
            )
    }

    private fun bindOauthPhoneAsync(
        viewModel: BindAccountViewModel,
        oauthId: String,
        telephone: String,
        captcha: String
    ) {
        if (viewModel.bindState.value is State.Loading) {
            return
        }
        viewModel.bindState.postValue(State.loading())
        // loginApi is called without a token; the OAuth id identifies the binding.
        ApiManager.loginApi.bindPhone(
            oauthId,
            telephone,
            captcha,
            viewModel.userInfoResult,
            viewModel.bindState
        )
    }

    private fun bindPhoneOneKeyAsync(
        viewModel: BindAccountViewModel,
        token: String,
        userId: String,
        params: Map<String, String>
    ) {
        if (viewModel.bindState.value is State.Loading) {
            return
        }
        viewModel.bindState.postValue(State.loading())
        ApiManager.bindApi.withToken(token)
            .bindWithParams(
                userId,
                params,
                viewModel.userInfoResult,
                viewModel.bindState
            )
    }

    private fun bindOauthPhoneOneKeyAsync(
        viewModel: BindAccountViewModel,
        oauthId: String,
        params: Map<String, String>
    ) {
        if (viewModel.bindState.value is State.Loading) {
            return
        }
        viewModel.bindState.postValue(State.loading())
        // toMutableMap makes a new map, so the caller's params map is not the one handed to
        // loginApi.
        ApiManager.loginApi.bindWithParams(
            oauthId,
            params.toMutableMap(),
            viewModel.userInfoResult,
            viewModel.bindState
        )
    }

    private fun rebindEmailAsync(
        viewModel: BindAccountViewModel,
        token: String,
        userId: String,
        email: String,
        password: String
    ) {
        // rebindState is separate from bindState, so a rebind can start while a bind is loading,
        // and the reverse.
        if (viewModel.rebindState.value is State.Loading) {
            return
        }
        viewModel.rebindState.postValue(State.loading())
        ApiManager.bindApi.withToken(token)
            .rebindEmail(
                userId,
                email,
                password,
                viewModel.userInfo,
                viewModel.rebindState
            )
    }

    private fun rebindPhoneAsync(
        viewModel: BindAccountViewModel,
        token: String,
        userId: String,
        telephone: String,
        captcha: String
    ) {
        if (viewModel.rebindState.value is State.Loading) {
            return
        }
        viewModel.rebindState.postValue(State.loading())
        ApiManager.bindApi.withToken(token)
            .rebindPhone(
                userId,
                telephone,
                captcha,
                viewModel.userInfo,
                viewModel.rebindState
            )
    }

    /**
     * Maps the latest bind mode to a status code: bindPhone (also set by bindOauthPhone) gives 1,
     * bindEmail gives 2, and one-key modes or an unset mode give 0.
     */
    private fun getBindModeCode(): Int {
        return if (bindMode == "bindPhone") {
            //手机+验证码
            1
        } else if (bindMode == "bindEmail") {
            //邮箱+密码
            2
        } else {
            0
        }
    }
}
