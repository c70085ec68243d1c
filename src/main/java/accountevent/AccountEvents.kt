package accountevent

import com.dratalor.commondata.bean.BaseUserInfo

/** What the account screens tell the rest of the app (through login.ActivityResultHelper). */
sealed class AccountEvents {
    /** A login went through: the user, and how they logged in. */
    data class PrimaryUnbindEvent(val userInfo: BaseUserInfo, val loginMethod: String) : AccountEvents()

    /** A login ended without a user: cancelled, or (isCanceled false) given up by the SDK. */
    data class LoginEvent(val isCanceled: Boolean, val loginMethod: String) : AccountEvents()

    data class LoginLoading(val platform: String) : AccountEvents()

    data class LoginFailed(
        val responseCode: String,
        val code: String,
        val message: String,
        val loginMethod: String
    ) : AccountEvents()

    data class UserInfoChanged(val userInfo: BaseUserInfo) : AccountEvents()
}
