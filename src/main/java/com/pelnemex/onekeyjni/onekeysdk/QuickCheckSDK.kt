/*
 * Implements SytaRexInterface on top of the SytaRexApi singleton and maps the SDK's result codes
 * onto the codes SytaRexCallback receives. Init and phone prepare count only 1022 as success and
 * report other codes as 1001 and 1002. Login counts only 1000 as success and reports failures as
 * 1011 or 1003, taking the message from the innerDesc field of the result JSON.
 */
package com.pelnemex.onekeyjni.onekeysdk

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import config.WechatConfig
import com.pelnemex.common.logger.Logger
import sytarex.SytaRexApi
import org.json.JSONObject
import loginsupport.UiConfig

/**
 *
 * describe ：闪验一键登录调用类，（统一回调Manager）
 */
class QuickCheckSDK : SytaRexInterface {


    /**
     * Only NameNotFoundException is caught here, reported as 1001 with a manifest hint; any other
     * exception reaches the caller.
     */
    override fun initSDK(application: Application, callback: SytaRexCallback?) {
        try {
            SytaRexApi.getInstance().login(
                application,
                WechatConfig.SignInIds.wechatAppId
            ) { code, result ->
                Logger.d(TAG, "sdk 初始化： code==$code   result==$result")
                // 1022 is the only success code; every other code collapses to 1001 and carries
                // the raw result text.
                if (code == 1022) {
                    callback?.onSuccess(result)
                } else {
                    callback?.onFailure(1001, result)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e(e, "init QuickCheckSDK error")
            callback?.onFailure(1001, "NameNotFoundException：检查Manifest是否有对应配置")
        }
    }

    override fun loginPrepare(callback: SytaRexCallback?) {
        SytaRexApi.getInstance().preGetPhone { code, result ->
            Logger.d(TAG, "sdk getPhoneInfo： code==$code  result==$result")
            // Same 1022 rule as init, but failures come back as 1002, so callers can tell a
            // prepare failure from an init failure.
            if (code == 1022) {
                callback?.onSuccess(result)
            } else {
                callback?.onFailure(1002, result)
            }
        }
    }

    override fun startLogin(
        activity: Activity,
        finishWhenSuccess: Boolean,
        portraitConfig: UiConfig,
        landscapeConfig: UiConfig,
        callback: SytaRexCallback?
    ) {
        //自定义的UI配置
        SytaRexApi.getInstance().setThemeConfig(portraitConfig, landscapeConfig)
        //设置回调监听
        SytaRexApi.getInstance().requestAuth(
            finishWhenSuccess,
            { code, result ->
                if (code != 1000) {
                    // The first callback only reports launch failures; if result is not valid
                    // JSON, the failure is logged and the callback never hears of it.
                    try {
                        val errorMsg = JSONObject(result).optString("innerDesc")
                        //错误的回调信息
                        callback?.onFailure(1003, errorMsg)
                    } catch (e: Exception) {
                        Logger.e(e, "QuickCheckSDK,startLogin 1st callback")
                    }
                }
            },
            { code, result ->
                try {
                    if (code == 1000) {
                        callback?.onSuccess(result)
                        // finishWhenSuccess is also handed to requestAuth; here it closes the
                        // launching activity once the success callback returns.
                        if (finishWhenSuccess) {
                            activity.finish()
                        }
                    } else {
                        val errorMsg = JSONObject(result).optString("innerDesc")
                        when (code) {
                            // 1011 passes through unchanged, while every other code becomes 1003;
                            // for example, code 1023 with result {"innerDesc":"x"} gives
                            // onFailure(1003, "x"), and a missing innerDesc gives an empty
                            // message.
                            1011 -> {
                                //错误的回调信息
                                callback?.onFailure(1011, errorMsg)
                            }
                            else -> {
                                //错误的回调信息
                                callback?.onFailure(1003, errorMsg)
                            }
                        }
                    }

                } catch (e: Exception) {
                    // An exception thrown by the caller's onSuccess or onFailure also ends up here
                    // and is only logged.
                    Logger.e(e, "QuickCheckSDK,startLogin 2nd callback")
                }

            })
    }

    override fun finishActivity() {
        // Closes the auth page through the SDK rather than finishing any activity directly.
        SytaRexApi.getInstance().dismissAuthPage()
    }

    companion object {
        private const val TAG = "QuickCheckSDK"
    }
}
