/*
 * Answers environment questions for payment flows. It checks whether Google Play services, the
 * Play Store or WeChat are installed, by package name, and reports whether payments run against
 * sandbox or production according to the AppContextHolder flag.
 */
package payment.util

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import app.context.AppContextHolder

/**
 * 支付环境信息工具。
 * 提供支付插件安装检测、支付环境判定等公共能力。
 */
object PaymentEnvUtil {

    // ---- 插件安装检测 ----

    @JvmStatic
    fun isGmsInstalled(context: Context): Boolean {
        return isPackageInstalled(context, "com.google.android.gms")
    }

    @JvmStatic
    fun isGooglePlayInstalled(context: Context): Boolean {
        return isPackageInstalled(context, "com.android.vending")
    }

    @JvmStatic
    fun isWeChatInstalled(context: Context): Boolean {
        return isPackageInstalled(context, "com.tencent.mm")
    }

    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        if (TextUtils.isEmpty(packageName)) {
            return false
        }
        // getPackageInfo throws when the package is absent or not visible, and that is mapped to
        // false. A null or empty name returns false without a lookup.
        return try {
            // android 11 以上还需要在 manifest 里添加 <queries> 元素，否则 getPackageInfo 抛出异常
            context.packageManager.getPackageInfo(packageName!!, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ---- 支付环境 ----

    /**
     * 获取当前支付环境（production / sandbox）。
     */
    @JvmStatic
    fun getPaymentEnvironment(): String {
        return if (AppContextHolder.getInstance().isSandbox()) "sandbox" else "production"
    }
}
