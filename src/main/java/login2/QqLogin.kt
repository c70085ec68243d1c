/*
 * Supplies QQ sign-in data to ThirdPartLogin. The four credentials set together by setCredentials
 * are sent as access_token, appid, openid and unionid, followed by login_type "2" once privacy has
 * been accepted. Before setCredentials is called, only that login_type entry can appear.
 */
package login2

import config.WechatConfig
import app.startup.AppInitializer

/**
 * QQ 登录
 */
class QqLogin : ThirdPartLogin() {
    private var accessToken: String? = null
    private var appId: String? = null
    private var openId: String? = null
    private var unionId: String? = null

    override val clientId: String?
        get() = WechatConfig.SignInIds.qq

    override val platform: String
        get() = "qq"

    override val extraParams: Map<String, String>
        get() = LinkedHashMap<String, String>().apply {
            accessToken?.let { put("access_token", it) }
            appId?.let { put("appid", it) }
            openId?.let { put("openid", it) }
            unionId?.let { put("unionid", it) }
            if (AppInitializer.getInstance().isPrivacyAccepted) {
                put("login_type", "2")
            }
        }

    /**
     * The parameter order is accessToken, appId, unionId, openId, which differs from the field
     * order, so callers must pass unionId before openId.
     */
    fun setCredentials(accessToken: String, appId: String, unionId: String, openId: String) {
        this.accessToken = accessToken
        this.appId = appId
        this.openId = openId
        this.unionId = unionId
    }
}
