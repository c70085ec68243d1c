/*
 * Runs WeChat sign-in as a singleton manager. doPlatformLogin sends an auth request through the
 * WeChat SDK. setOnActivityResult stores the returned code in authCode and calls startAuthLogin,
 * whose check copies that code into the WeChatLogin. authCode keeps its last value until the next
 * result overwrites it.
 */
package login

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import res.StringRes
import login2.WeChatLogin
import config.WechatConfig
import config.WechatUtils

object WechatLoginManager : BaseLoginManager<WeChatLogin>(WeChatLogin()) {

    /**
     * 拼装请求参数
     */
    override fun setAndCheckAuthLoginParam(authLogin: WeChatLogin): Boolean {
        // An empty string would pass this check, but setOnActivityResult calls startAuthLogin only
        // with a non-empty code.
        if (authCode == null) {
            return false
        }

        authLogin.setCode(authCode!!)
        return true
    }

    override fun doPlatformLogin(activity: Activity) {
        val api =
            WXAPIFactory.createWXAPI(activity, WechatConfig.SignInIds.wechatAppId, false)

        // 将应用的appId注册到微信
        api.registerApp(WechatConfig.SignInIds.wechatAppId)

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        // If WeChat is not installed, only a toast is shown and no request is sent.
        if (!WechatUtils.isWechatInstalled(activity)) {
            Toast.makeText(activity, StringRes.wechatNotInstalled, Toast.LENGTH_SHORT).show()
        } else {
            api.sendReq(req)
        }
    }

    private var authCode: String? = null

    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(
            "WechatLoginManager",
            "setOnActivityResult requestCode:$requestCode resultCode:$resultCode data:$data"
        )
        // Any requestCode other than Activity.RESULT_OK is handled as a cancel.
        if (requestCode == Activity.RESULT_OK) {
            if (data != null) {
                authCode = data.getStringExtra("extra_code_key")
                // A missing or empty code is reported as a failure, with resultCode as its error
                // code.
                if (authCode.isNullOrEmpty()) {
                    val errorMsg = data.getStringExtra("extra_error_message_key")
                    doOnFailureCallback(resultCode.toString(), errorMsg)
                } else {
                    Log.d("WechatLoginManager", "wechatCode:$authCode")
                    startAuthLogin()
                }
            } else {
                doOnFailureCallback(resultCode.toString(), "message is null")
            }
        } else {
            doOnCancelCallback()
        }
    }

    override fun getLoginMethod(): String {
        return "wechat"
    }
}
