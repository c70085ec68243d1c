/*
 * Checks whether WeChat and Google sign-in can be offered on this device.
 */
package config

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WechatUtils {
    /**
     * Asks a WeChat API object, made with the app id WechatConfig.init read, whether the WeChat
     * app is installed.
     */
    fun isWechatInstalled(activity: Activity): Boolean =
        WXAPIFactory.createWXAPI(activity, WechatConfig.SignInIds.wechatAppId, false).isWXAppInstalled

    /** Google sign-in needs Google Play services on the device. */
    fun isGoogleLoginAvailable(activity: Activity): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
}
