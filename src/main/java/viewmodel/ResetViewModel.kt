package viewmodel

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.login.isPhoneNumber
import com.pelnemex.common.StringUtil
import com.pelnemex.manager.ApiManager
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.model.State

/**
 * Resets a forgotten password in one step, with the code sent to the account's phone or email: the
 * code logs the account in (that is how the server checks it), and that login's token sets the new
 * password.
 */
class ResetViewModel : ViewModel() {

    /** The user, once the new password is set. */
    val resetInfo = MutableLiveData<BaseUserInfo>()
    val resetState = MutableLiveData<State>()

    private val verifiedInfo = MutableLiveData<BaseUserInfo>()
    private var newPassword = ""

    init {
        verifiedInfo.observeForever { userInfo ->
            ApiManager.resetPwdApi.setToken(userInfo.api_token)
                .resetPassword(userInfo.user_id, null, newPassword, resetInfo, resetState)
        }
    }

    /**
     * The email form: 1 when it can be sent, else -2 no email, -1 not an email, -3 no code,
     * -5 no password, -4 a password not of 6 to 20 characters.
     */
    fun checkForm(email: String, captcha: String, password: String): Int {
        return when {
            TextUtils.isEmpty(email) -> -2
            !StringUtil.isEmail(email) -> -1
            TextUtils.isEmpty(captcha) -> -3
            TextUtils.isEmpty(password) -> -5
            password.length < 6 || password.length > 20 -> -4
            else -> 1
        }
    }

    /**
     * The phone form: 1 when it can be sent, else -2 no phone, -1 not a phone number, -3 no code,
     * -4 no password, -5 a password not of 6 to 20 characters.
     */
    fun checkInput(phone: String, captcha: String, password: String): Int {
        return when {
            TextUtils.isEmpty(phone) -> -2
            !isPhoneNumber(phone) -> -1
            TextUtils.isEmpty(captcha) -> -3
            TextUtils.isEmpty(password) -> -4
            password.length < 6 || password.length > 20 -> -5
            else -> 1
        }
    }

    /**
     * The account is a phone number or an email, whichever the code was sent to.
     */
    fun resetPassword(account: String, password: String, captcha: String) {
        newPassword = password
        if (isPhoneNumber(account)) {
            ApiManager.loginDecryptApi.loginByPhoneCaptcha(account, captcha, verifiedInfo, resetState)
        } else {
            ApiManager.loginDecryptApi.loginByEmailCaptcha(account, captcha, verifiedInfo, resetState)
        }
    }
}
