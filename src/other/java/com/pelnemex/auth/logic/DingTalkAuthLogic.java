/*
 * Handles both halves of DingTalk login. getDingTalkAuthCode asks the installed DingTalk app for
 * an authorization code. loginByDingTalkAuth posts a code to the account server's /api/login. The
 * first method returns nothing, so the caller must carry the code it receives to the second. The
 * server reply is delivered only through the Callback passed in.
 */
package com.pelnemex.auth.logic;

import android.app.Activity;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.pelnemex.account.AccountApplication;
import com.pelnemex.account.R;
import com.pelnemex.account.logic.AccountConfig;
import com.pelnemex.auth.util.Constant;
import com.pelnemex.common.LocalEnvUtil;
import com.pelnemex.common.network.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

public class DingTalkAuthLogic {

    public static void getDingTalkAuthCode(Activity activity) {
        // The API object is built before the checks below, but nothing is sent until all of them
        // pass.
        IDDShareApi ddShareApi = DDShareApiFactory.createDDShareApi(activity, Constant.DINGTALK_APP_ID, false);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "sns_login";
        req.state = "test";

        // Checks run in order: network, app installed, app version. The first failure shows a
        // toast and returns, so no request reaches DingTalk.
        if (!NetWorkUtil.isNetConnect(activity)) {
            Toast.makeText(activity, activity.getString(R.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ddShareApi.isDDAppInstalled()) {
            Toast.makeText(activity, "未检测到钉钉客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        // getSupportVersion is the API level this request needs. If the installed DingTalk reports
        // a lower level, the request is refused here instead of being sent.
        if (req.getSupportVersion() > ddShareApi.getDDSupportAPI()) {
            Toast.makeText(activity, "钉钉版本过低，不支持登录授权", Toast.LENGTH_SHORT).show();
            return;
        }
        ddShareApi.sendReq(req);
    }

    /**
     * Builds a form POST to the shared login endpoint. provider "dingtalk" and type "9" separate
     * this request from the WeChat one, which uses "weixin" and "7".
     */
    public static void loginByDingTalkAuth(String code, Callback callback) {
        String url = AccountConfig.getAccountUrl("/api/login");
        PostFormBuilder builder = OkHttpUtils
                .post()
                .url(url);
        builder.addParams("code", code);
        builder.addParams("provider", "dingtalk");
        builder.addParams("account", Constant.DING_ACCOUNT);
        // The language field is filled from the device country value, not a language code.
        builder.addParams("language", LocalEnvUtil.getCountry());
        builder.addParams("brand_id", AccountApplication.getInstance().getAccountIdBean().getBrandId());
        builder.addParams("app_id", AccountApplication.getInstance().getAccountIdBean().getAppId());
        builder.addParams("type", "9");
        // execute runs the request asynchronously, and the success or failure result arrives on
        // the supplied callback.
        builder.build().execute(callback);
    }
}
