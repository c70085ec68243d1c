package app.channel

import app.startup.AppInitializer
import com.pelnemex.common.SpUtils

/**
 * Remembers how the user logged in last time (a login method such as "verificationcode", or a
 * platform such as "wechat"), so the screens can mark it.
 */
object ChannelSettings {
    private const val KEY = "account_last_login_channel"
    private val phoneMethods = setOf("verificationcode", "phonepassword")
    private val otherMethods = setOf("wechat", "qq", "dingding") + phoneMethods

    /** The last way of logging in, or "" before the first login. */
    val channel: String
        get() = AppInitializer.getContext()?.let { SpUtils.getString(it, KEY) } ?: ""

    /** The last login went through one of the ways the "other login" sheet offers. */
    val isOtherTipShown: Boolean
        get() = channel in otherMethods

    fun saveLoginMethod(method: String) {
        AppInitializer.getContext()?.let { SpUtils.putString(it, KEY, method) }
    }

    fun saveLoginPlatform(platform: String) = saveLoginMethod(platform)

    /** The last login is one the sheet offers; one-key login is offered there only in the old flow. */
    fun isLoginOptionEnabled(newLoginFlow: Boolean): Boolean =
        channel in otherMethods - "wechat" || (channel == "quicklogin" && !newLoginFlow)

    fun isLastLoginOneKey(): Boolean = channel == "quicklogin"

    fun isLastLoginOther(): Boolean = channel in otherMethods

    fun isLastLoginOtherProtected(): Boolean = channel in phoneMethods
}
