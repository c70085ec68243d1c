/*
 * Signs in through the DingTalk app. doPlatformLogin checks that the app is installed and supports
 * the request, then sends an auth request with the sns_login scope. setOnActivityResult stores the
 * returned code and calls startAuthLogin, or routes an empty code or a missing Intent to the
 * failure callback and other results to the cancel callback. setAndCheckAuthLoginParam copies the
 * stored code into the DingDingLogin request.
 */
package login

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory
import com.android.dingtalk.share.ddsharemodule.IDDShareApi
import com.android.dingtalk.share.ddsharemodule.message.SendAuth
import config.WechatConfig
import login2.DingDingLogin
import res.LoginStrings

/**
 * 钉钉登录管理类
 */
object DingTalkLoginManager : BaseLoginManager<DingDingLogin>(DingDingLogin()) {
    /// 钉钉回调code
    private var authCode: String? = null

    /**
     * 钉钉登录时需要传递authCode
     */
    override fun setAndCheckAuthLoginParam(authLogin: DingDingLogin): Boolean {
        // Returns false while no code is stored, leaving the DingDingLogin without one.
        authCode?.let {
            authLogin.setCode(it)
        } ?: run {
            return false
        }
        return true
    }

    /**
     * 调用钉钉登录界面
     * @param activity Activity
     */
    override fun doPlatformLogin(activity: Activity) {
        Log.d("DingTalkLoginManager", "doPlatformLogin")
        val ddShareApi: IDDShareApi = DDShareApiFactory.createDDShareApi(
            activity,
            WechatConfig.SignInIds.dingTalkAppId, false
        )
        val req: SendAuth.Req = SendAuth.Req()
        req.scope = "sns_login"
        req.state = "test"
        if (!ddShareApi.isDDAppInstalled) {
            Toast.makeText(activity, LoginStrings.dingTalkNotInstalled, Toast.LENGTH_SHORT).show()
            return
        }
        // Each of these checks ends with a short toast and no callback, so sendReq runs only when
        // the installed app supports the request's API level.
        if (req.supportVersion > ddShareApi.ddSupportAPI) {
            Toast.makeText(activity, "钉钉版本过低，不支持登录授权", Toast.LENGTH_SHORT).show()
            return
        }
        ddShareApi.sendReq(req)
    }

    /**
     * 钉钉界面回调到原始activity页面
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    override fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("setOnActivityResult", "doPlatformLogin")
        if (requestCode == Activity.RESULT_OK) {
            data?.let {
                // This is overwritten on every result, so a result without a code clears any code
                // from an earlier login.
                authCode = it.getStringExtra("extra_code_key")
                if (authCode.isNullOrEmpty()) {
                    doOnFailureCallback(
                        resultCode.toString(),
                        it.getStringExtra("extra_error_message_key")
                    )
                } else {
                    startAuthLogin()
                }
            } ?: run {
                doOnFailureCallback(resultCode.toString(), "message is null")
            }
        } else {
            doOnCancelCallback()
        }
    }

    override fun getLoginMethod(): String {
        return "dingding"
    }

}
