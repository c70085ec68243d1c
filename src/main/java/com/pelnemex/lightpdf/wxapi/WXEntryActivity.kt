package com.pelnemex.lightpdf.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import config.WechatConfig
import login.WechatLoginManager

/**
 * WeChat answers a sign-in request by opening this screen (<package>.wxapi.WXEntryActivity); the
 * answer goes on to WechatLoginManager as its activity result: RESULT_OK with the code or the error,
 * RESULT_CANCELED when the user cancelled.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, WechatConfig.SignInIds.wechatAppId, false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp !is SendAuth.Resp) return
        val result = if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) RESULT_CANCELED else RESULT_OK
        WechatLoginManager.setOnActivityResult(
            result, resp.errCode,
            Intent().putExtra("extra_code_key", resp.code).putExtra("extra_error_message_key", resp.errStr)
        )
    }
}
