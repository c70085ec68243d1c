/*
 * Supplies one-tap sign-in data to ThirdPartLogin. It sends the stored token along with a fixed
 * country code, and the extra parameters are empty until setToken is called.
 */
package login2

import config.WechatConfig
import java.util.UUID

/**
 * 一键登录
 */
class QuickLogin : ThirdPartLogin() {
    private var token: String? = null

    override val clientId: String?
        get() = WechatConfig.SignInIds.quickLogin

    override val platform: String
        get() = "quicklogin"

    override val extraParams: Map<String, String>
        get() = token?.let {
            mutableMapOf(
                "token" to it,
                "country_code" to "CN",
                "out_id" to UUID.randomUUID().toString()
            )
        } ?: mutableMapOf()

    fun setToken(token: String) {
        this.token = token
    }
}
