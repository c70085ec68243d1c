/*
 * Region, language and contact-format checks for login. isMainlandChina reads the FlagStore
 * override before the distribution config. The locale helpers read the JVM default Locale on every
 * call, so their results follow runtime locale changes.
 */
package app.login

import android.content.Context
import com.pelnemex.common.StringUtil
import com.pelnemex.common.business.api.AppConfig
import app.res.StringRes
import java.util.Locale
import java.util.regex.Pattern

fun isMainlandChina(context: Context? = null): Boolean {
    if (FlagStore.overrideFlag) {
        return FlagStore.enabledFlag
    }
    return AppConfig.distribution().isMainland()
}

/**
 * zh_CN, or zh with an empty country, gives true; zh_TW, zh_HK or any non-Chinese language gives
 * false.
 */
fun isMainlandLocale(): Boolean {
    return isChineseLanguage() && ("TW" != getDefaultCountry() && "HK" != getDefaultCountry())
}

fun isChineseLogin(context: Context): Boolean {
    if (!isChineseLanguage()) return false
    // For a Chinese language with a country other than CN, the result falls back to comparing the
    // login string resource.
    return "CN" == getDefaultCountry() ||
    (context.getResources().getString(StringRes.login) == "登录")
}

fun isPhoneOrEmail(content: String?): Boolean {
    return isPhoneNumber(content) || StringUtil.isEmail(content)
}

fun isPhoneNumber(
    content: String?
): Boolean {
    // 匹配中国大陆手机号（可带 +86 或 86 前缀）
    return matchesPattern("^(?:\\+?86)?1(?:3\\d{3}|5[^4\\D]\\d{2}|8\\d{3}|7(?:[0-35-9]\\d{2}|4(?:0\\d|1[0-2]|9\\d))|9[0-35-9]\\d{2}|6[2567]\\d{2}|4(?:(?:10|4[01])\\d{3}|[68]\\d{4}|[579]\\d{2}))\\d{6}\$", content)
}

fun getDefaultCountry(): String = Locale.getDefault().country

private fun matchesPattern(regex: String, content: String?): Boolean {
    if(content == null){
        return false
    }

    return Pattern.compile(regex).matcher(content).matches()
}

fun isChineseLanguage() = "zh" == Locale.getDefault().language
