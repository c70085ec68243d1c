/*
 * Turns DingTalk's callback intent into a login result. onCreate has the DingTalk API read the
 * launching intent, with this object as handler, then closes the screen, which shows nothing of
 * its own. Requests from DingTalk are ignored.
 */
package com.pelnemex.lightpdf.ddshare

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler
import com.android.dingtalk.share.ddsharemodule.message.BaseReq
import com.android.dingtalk.share.ddsharemodule.message.BaseResp
import com.android.dingtalk.share.ddsharemodule.message.SendAuth
import config.WechatConfig
import login.DingTalkLoginManager

/**
 * DingTalk answers a sign-in request by opening this screen (<package>.ddshare.DDShareActivity); the
 * answer goes on to DingTalkLoginManager as its activity result, as WXEntryActivity does for WeChat.
 */
class DDShareActivity : Activity(), IDDAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DDShareApiFactory.createDDShareApi(this, WechatConfig.SignInIds.dingTalkAppId, false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Any answer other than a sign-in answer is dropped.
        if (resp !is SendAuth.Resp) return
        // Only a user cancel gives RESULT_CANCELED. Any other error still gives RESULT_OK, and the
        // receiver tells it apart by the error code and the message extra.
        val result = if (resp.mErrCode == BaseResp.ErrCode.ERR_USER_CANCEL) RESULT_CANCELED else RESULT_OK
        DingTalkLoginManager.setOnActivityResult(
            result, resp.mErrCode,
            Intent().putExtra("extra_code_key", resp.code).putExtra("extra_error_message_key", resp.mErrStr)
        )
    }
}
