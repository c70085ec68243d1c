/*
 * Handles both halves of WeChat login. getWechatAuthCode registers the app with the WeChat SDK and
 * asks the WeChat client for an authorization code. loginByWechatAuth posts a code to the account
 * server's /api/login. The code is not returned by the first method, so the caller must pass it to
 * the second. The server reply reaches only the given Callback.
 */
package com.pelnemex.auth.logic;

import android.app.Activity;
import android.widget.Toast;

import com.pelnemex.account.AccountApplication;
import com.pelnemex.account.R;
import com.pelnemex.account.logic.AccountConfig;
import com.pelnemex.auth.util.AuthUtil;
import com.pelnemex.auth.util.Constant;
import com.pelnemex.common.LocalEnvUtil;
import com.pelnemex.common.network.NetWorkUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

public class WechatAuthLogic {

    private static final String TAG = "WechatAuthLogic";

    public static void getWechatAuthCode(final Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, Constant.WECHAT_APP_ID, false);
        // Registration must happen before sendReq, and it happens on every call, even when a check
        // below then aborts.
        api.registerApp(Constant.WECHAT_APP_ID);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";

        // On no network or a missing client, a toast is shown and the method returns without
        // sending. Unlike the DingTalk flow, there is no SDK version check.
        if (!NetWorkUtil.isNetConnect(activity)) {
            Toast.makeText(activity, activity.getString(R.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }
        // Installation is detected by package name through AuthUtil, not through the WeChat SDK.
        if (!AuthUtil.isWeChatInstalled(activity)) {
            Toast.makeText(activity, "未检测到微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        api.sendReq(req);
    }

    /**
     * Same endpoint and fields as the DingTalk login, but with provider "weixin", type "7" and the
     * WeChat account constant.
     */
    public static void loginByWechatAuth(String code, Callback callback) {
        String url = AccountConfig.getAccountUrl("/api/login");
        PostFormBuilder builder = OkHttpUtils
                .post()
                .url(url);
        builder.addParams("provider", "weixin");
        builder.addParams("code", code);
        builder.addParams("account", Constant.WECHAT_ACCOUNT);
        builder.addParams("language", LocalEnvUtil.getCountry());
        builder.addParams("brand_id", AccountApplication.getInstance().getAccountIdBean().getBrandId());
        builder.addParams("app_id", AccountApplication.getInstance().getAccountIdBean().getAppId());
        builder.addParams("type", "7");
        builder.build().execute(callback);
    }
}
