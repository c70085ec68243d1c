/*
 * Supplies Twitter sign-in data to ThirdPartLogin from the session passed to setSession. It sends
 * the token, secret, user id and user name taken from that session.
 */
package login2

import config.WechatConfig
import com.twitter.sdk.android.core.TwitterSession

/**
 * Twitter 登录
 */
class TwitterLogin : ThirdPartLogin() {
    private var session: TwitterSession? = null

    override val clientId: String?
        get() = WechatConfig.SignInIds.twitter

    override val platform: String
        get() = "twitter"

    override val extraParams: Map<String, String>
        get() {
            // The parameters are all or nothing: a missing session, token or secret gives an empty
            // map, so partial credentials are never sent.
            val current = session ?: return mutableMapOf()
            val token = current.authToken?.token ?: return mutableMapOf()
            val secret = current.authToken?.secret ?: return mutableMapOf()
            return mutableMapOf(
                "access_token" to token,
                "access_secret" to secret,
                "user_id" to current.userId.toString(),
                "user_name" to current.userName
            )
        }

    fun setSession(session: TwitterSession) {
        this.session = session
    }
}
