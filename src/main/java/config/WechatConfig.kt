package config

import android.content.Context
import android.content.pm.PackageManager

/**
 * The ids of the app at each sign-in provider and the client id the account server knows for each
 * way of logging in, read from the manifest's meta-data (absent ones stay null).
 */
object WechatConfig {
    object AppConfig2 {
        var appId: String? = null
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
        AppConfig2.appId = read("wechat_app_id")
        AppConfig2.dingTalkAppId = read("dingtalk_app_id")
        AppConfig2.qqAppId = read("qq_app_id")
        AppConfig2.googleClientId = read("google_client_id") ?: ""
        AppConfig2.wechat = read("client_id_wechat")
        AppConfig2.qq = read("client_id_qq")
        AppConfig2.dingDing = read("client_id_dingtalk")
        AppConfig2.google = read("client_id_google")
        AppConfig2.facebook = read("client_id_facebook")
        AppConfig2.twitter = read("client_id_twitter")
        AppConfig2.quickLogin = read("client_id_flash")
    }
}
