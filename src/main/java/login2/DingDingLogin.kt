/*
 * Supplies DingTalk sign-in data to ThirdPartLogin. It adds the stored code to the extra
 * parameters when one has been set, and adds login_type "2" once privacy has been accepted.
 */
package login2

import config.WechatConfig
import app.startup.AppInitializer

/**
 * 钉钉登录
 */
class DingDingLogin : ThirdPartLogin() {
    private var code: String? = null

    override val clientId: String?
        get() = WechatConfig.SignInIds.dingDing

    override val platform: String
        get() = "dingding"

    override val extraParams: Map<String, String>
        get() = LinkedHashMap<String, String>().apply {
            code?.let { put("code", it) }
            if (AppInitializer.getInstance().isPrivacyAccepted) {
                put("login_type", "2")
            }
        }

    fun setCode(code: String) {
        this.code = code
    }
}
