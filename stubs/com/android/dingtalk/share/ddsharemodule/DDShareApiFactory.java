/*
 * Stand-in for DingTalk's share SDK. The DingTalk app is here the user signed in to it, what account
 * is set to (none: DingTalk is not installed). A sign-in request is answered as that app answers once
 * the user agrees: it opens the app's <package>.ddshare.DDShareActivity with a one-time code for the
 * user; accountFor(code) tells whose it is, as DingTalk's server tells the app's server.
 */
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DDShareApiFactory {
    /** The DingTalk user signed in to the DingTalk app on this device, or null for none. */
    public static volatile String account;
    private static final Map<String, String> codes = new ConcurrentHashMap<>();

    /** The user a code stands for, or null; a code is good once. */
    public static String accountFor(String code) {
        return code == null ? null : codes.remove(code);
    }

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new IDDShareApi() {
            @Override
            public boolean isDDAppInstalled() {
                return account != null;
            }

            @Override
            public int getDDSupportAPI() {
                return account == null ? 0 : 20180101;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String user = account;
                if (user == null || !(req instanceof SendAuth.Req)) return false;
                String code = UUID.randomUUID().toString();
                codes.put(code, user);
                Intent intent = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".ddshare.DDShareActivity")
                        .putExtra("ddshare_code", code).putExtra("ddshare_state", ((SendAuth.Req) req).state)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("ddshare_code")) return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = intent.getStringExtra("ddshare_code");
                resp.state = intent.getStringExtra("ddshare_state");
                resp.mErrCode = BaseResp.ErrCode.ERR_OK;
                handler.onResp(resp);
                return true;
            }
        };
    }
}
