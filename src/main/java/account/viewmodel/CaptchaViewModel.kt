/*
 * Validates sign-in identifiers, requests email or SMS verification codes for one CaptchaApi
 * scene, and runs the resend countdown. Request results flow back through captchaSent and
 * stateLiveData, which the API call is given to fill. The timer posts each remaining second to
 * countdownLiveData. The timer is the only mutable state, and onCleared stops it.
 */
package account.viewmodel

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.login.isPhoneNumber
import app.login.isPhoneOrEmail
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.common.StringUtil
import com.pelnemex.manager.ApiManager
import com.zhy.http.okhttp.model.State
import java.util.Timer
import java.util.TimerTask

class CaptchaViewModel(private val scene: CaptchaApi.CaptchaScene) : ViewModel() {
    private var timer: Timer? = null
    val captchaSent = MutableLiveData<Boolean>()
    val stateLiveData = MutableLiveData<State>()
    val countdownLiveData = MutableLiveData<Int>()
    private val countdownSeconds = 60

    /**
     * Returns -1 for an empty value, -2 for one that isPhoneOrEmail rejects, and 1 otherwise;
     * checkPhone and checkEmail use the same codes.
     */
    fun checkAccount(account: String): Int {
        return if (TextUtils.isEmpty(account)) {
            -1
        } else if (!isPhoneOrEmail(account)) {
            -2
        } else {
            1
        }
    }

    fun checkPhone(phone: String): Int {
        return if (TextUtils.isEmpty(phone)) {
            -1
        } else if (!isPhoneNumber(phone)) {
            -2
        } else {
            1
        }
    }

    fun checkEmail(email: String): Int {
        return if (TextUtils.isEmpty(email)) {
            -1
        } else if (!StringUtil.isEmail(email)) {
            -2
        } else {
            1
        }
    }

    fun sendEmailCaptcha(email: String) {
        // A second tap while the held state is Loading is dropped rather than starting another
        // request.
        if (stateLiveData.value is State.Loading) return

        ApiManager.captchaApi.setScene(scene).getEmailCaptcha(email, captchaSent, stateLiveData)
    }

    fun sendSmsCaptcha(telephone: String) {
        if (stateLiveData.value is State.Loading) return

        ApiManager.captchaApi.setScene(scene).getPhoneCaptcha(telephone, captchaSent, stateLiveData)
    }

    fun startCountdown() {
        // The null check keeps repeated calls from stacking timers, so a fresh countdown needs
        // stopTimer first.
        if (timer == null) {
            timer = Timer().apply {
                this.schedule(object : TimerTask() {
                    private var remaining = countdownSeconds
                    override fun run() {
                        // The task fires at once and then every second, posting 59, 58 … 0. On the
                        // 61st run remaining is -1, so the timer is cancelled and -1 is still
                        // posted afterwards.
                        remaining--
                        if (remaining < 0) stopTimer()
                        countdownLiveData.postValue(remaining)
                    }
                }, 0, 1000)
            }
        }
    }

    fun stopTimer(){
        timer?.cancel()
        timer = null
    }

    override fun onCleared() {
        super.onCleared()
        stopTimer()
    }

    companion object

    /**
     * Passes the scene into the constructor, which a no-argument factory could not supply.
     */
    class CaptchaViewModelFactory(private val scene: CaptchaApi.CaptchaScene) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CaptchaViewModel(scene) as T
        }
    }
}
