/* Stand-in for DingTalk's share SDK: the API to the DingTalk app. */
package com.android.dingtalk.share.ddsharemodule;

import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;

public interface IDDShareApi {
    boolean isDDAppInstalled();

    int getDDSupportAPI();

    boolean sendReq(BaseReq req);

    /** Hands the DingTalk app's answer that started the app's entry screen to the handler. */
    boolean handleIntent(Intent intent, IDDAPIEventHandler handler);
}
