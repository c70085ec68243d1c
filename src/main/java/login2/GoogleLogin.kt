/*
 * Supplies Google sign-in data to ThirdPartLogin. The token passed to setToken is sent as
 * id_token, and the extra parameters stay empty until a token is set.
 */
package login2

import config.WechatConfig

/**
 * Google 登录
 */
class GoogleLogin : ThirdPartLogin() {
    private var token: String? = null

    override val clientId: String?
        get() = WechatConfig.SignInIds.google

    override val platform: String
        get() = "google"

    override val extraParams: Map<String, String>
        get() = token?.let { mutableMapOf("id_token" to it) } ?: mutableMapOf()

    fun setToken(token: String) {
        this.token = token
    }
}
