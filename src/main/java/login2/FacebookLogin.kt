/*
 * Supplies Facebook sign-in data to ThirdPartLogin. The token passed to setToken is sent as
 * access_token, and the extra parameters stay empty until a token is set.
 */
package login2

import config.WechatConfig

/**
 * Facebook 登录
 */
class FacebookLogin : ThirdPartLogin() {
    private var token: String? = null

    override val clientId: String?
        get() = WechatConfig.SignInIds.facebook

    override val platform: String
        get() = "facebook"

    override val extraParams: Map<String, String>
        get() = token?.let { mutableMapOf("access_token" to it) } ?: mutableMapOf()

    fun setToken(token: String) {
        this.token = token
    }
}
