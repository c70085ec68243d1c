/*
 * Checks an account, email or phone number plus a captcha, and sends email or phone captcha logins
 * through ApiManager.loginDecryptApi. Each validator returns 1 on success, or the negative code of
 * the first check that failed. Each login call sets scene before its request, so any State.Error
 * later posted to verifyState is logged with that scene. The user info from a login arrives in
 * userInfoResult.
 */
package account.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.login.isPhoneNumber
import app.login.isPhoneOrEmail
import app.viewmodel.AppViewModel
import com.pelnemex.common.StringUtil
import com.pelnemex.manager.ApiManager
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State
import app.analytics.AuthEventLogger

class AccountCaptchaVerifyViewModel(private val app: Application) : AppViewModel(app) {

    /**
     * Written only by verifyEmailCaptcha and verifyPhoneCaptcha, so an error logged before either
     * runs carries an empty scene.
     */
    private var scene = ""

    val userInfoResult = MutableLiveData<BaseUserInfo>()
    val verifyState = MutableLiveData<State>()

    init {
        // observeForever has no lifecycle owner, so this observer stays registered until removed
        // and sees every state posted by either login call.
        verifyState.observeForever() {
            logCaptchaError(this, it)
        }
    }

    private fun logCaptchaError(viewModel: AccountCaptchaVerifyViewModel, state: State) {
        if (state is State.Error) {
            AuthEventLogger.logLoginFailure(
                "AccountCaptchaVerifyViewModel", viewModel.scene, "api_error", state.status.toString(),
                state.errorMessage ?: "", state.httpResponseCode.toString()
            )
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: -1 empty account, -2 neither
     * phone nor email, -3 empty captcha, -4 bad captcha, 1 valid. For example, ("", "12") returns
     * -1 without looking at the captcha.
     */
    fun validateAccount(account: String, captcha: String): Int {
        if (account.isEmpty()) {
            return -1
        }
        if (!isPhoneOrEmail(account)) {
            return -2
        }
        if (captcha.isEmpty()) {
            return -3
        } else if (!isCaptchaValid(captcha)) {
            return -4
        }
        return 1
    }

    /**
     * Same codes as validateAccount, except that -2 means StringUtil.isEmail rejected the address.
     */
    fun validateEmail(email: String, captcha: String): Int {
        if (email.isEmpty()) {
            return -1
        }
        if (!StringUtil.isEmail(email)) {
            return -2
        }
        if (captcha.isEmpty()) {
            return -3
        } else if (!isCaptchaValid(captcha)) {
            return -4
        }
        return 1
    }

    /**
     * Same codes as validateAccount, except that -2 means isPhoneNumber rejected the number.
     */
    fun validatePhone(phone: String, captcha: String): Int {
        if (phone.isEmpty()) {
            return -1
        }
        if (!isPhoneNumber(phone)) {
            return -2
        }
        if (captcha.isEmpty()) {
            return -3
        } else if (!isCaptchaValid(captcha)) {
            return -4
        }
        return 1
    }

    fun verifyEmailCaptcha(email: String, captcha: String) {
        scene = "emailVerify"
        ApiManager.loginDecryptApi.loginByEmailCaptcha(email, captcha, userInfoResult, verifyState)
    }

    fun verifyPhoneCaptcha(telephone: String, captcha: String) {
        scene = "phoneVerify"
        ApiManager.loginDecryptApi.loginByPhoneCaptcha(telephone, captcha, userInfoResult, verifyState)
    }

    /**
     * Both tests must pass, so "12345" fails on length alone even if StringUtil.isValidCaptcha
     * accepts it.
     */
    private fun isCaptchaValid(captcha: String): Boolean {
        return StringUtil.isValidCaptcha(captcha) && captcha.length == 4
    }

    companion object {
    }
}
