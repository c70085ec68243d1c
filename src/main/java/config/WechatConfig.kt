package config

import android.content.Context
import android.content.pm.PackageManager

/**
 * The ids of the app at each sign-in provider and the client id the account server knows for each
 * way of logging in, read from the manifest's meta-data (absent ones stay null).
 */
object WechatConfig {
    object SignInIds {
        var wechatAppId: String? = null
        var dingTalkAppId: String? = null
        var qqAppId: String? = null
        var googleClientId: String = ""
        var wechat: String? = null
        var qq: String? = null
        var dingDing: String? = null
        var google: String? = null
        var facebook: String? = null
        var twitter: String? = null
        var quickLogin: String? = null
    }

    @JvmStatic
    fun init(context: Context) {
        val meta = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return
        fun read(key: String): String? = meta.get(key)?.toString()
        SignInIds.wechatAppId = read("wechat_app_id")
        SignInIds.dingTalkAppId = read("dingtalk_app_id")
        SignInIds.qqAppId = read("qq_app_id")
        SignInIds.googleClientId = read("google_client_id") ?: ""
        SignInIds.wechat = read("client_id_wechat")
        SignInIds.qq = read("client_id_qq")
        SignInIds.dingDing = read("client_id_dingtalk")
        SignInIds.google = read("client_id_google")
        SignInIds.facebook = read("client_id_facebook")
        SignInIds.twitter = read("client_id_twitter")
        SignInIds.quickLogin = read("client_id_flash")
    }
}
