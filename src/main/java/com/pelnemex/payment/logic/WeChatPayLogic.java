/*
 * Starts a WeChat Pay payment from an Activity. The pay overloads that take a JsonObject end in
 * the four-argument one. It hands the work to a ThreadManager pool, calls the registered WeChat
 * listener's onStart and runs startPayProcess. That method sets the token on ApiHolder, gets the
 * WeChat order data from OrderLogic, builds a PayReq from it and sends it through the WeChat SDK.
 * Only when sendReq returns true is a Builder, holding the token, transaction id, account and app
 * id, passed to WXPayEntryBaseActivity for the result callback.
 */
package com.pelnemex.payment.logic;

import android.app.Activity;
import android.content.Context;

import com.pelnemex.common.Thread.ThreadManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.util.ToastUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnemex.payment.R;
import com.pelnemex.payment.api.callback.PayCallback;
import com.pelnemex.payment.api.manager.ApiHolder;
import com.pelnemex.payment.bean.WechatPayBean;
import com.pelnemex.payment.ui.activity.WXPayEntryBaseActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import app.params.OrderRequestBuilder;

public class WeChatPayLogic {
    private final String TAG = "WeChatPayLogic";
    private Activity mActivity;
    private Context mContext;

    private String mToken;

    public WeChatPayLogic(Activity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    /**
     * Orders the goods (provider type 2, WeChat Pay) with the given WeChat app id and payment
     * account.
     */
    public void pay(String goodsId, int quantity, String payType, Map<String, String> extraParams, String token, String appId, String paymentAccount) {
        pay(token, OrderRequestBuilder.INSTANCE.buildOrderJson(goodsId, quantity, 2, payType, extraParams), paymentAccount, appId);
    }

    /**
     * Pays for the first product of a product list, {"product":[{"product_id":"p1","quantity":1}]}:
     * the product id is the goods id.
     */
    public void pay(String token, String product, String paymentAccount, String appId) {
        // Only element 0 of the "product" array is read, and any further products are ignored. An
        // empty array or a missing key throws from Gson before any listener is reached.
        JsonObject first = JsonParser.parseString(product).getAsJsonObject().getAsJsonArray("product").get(0).getAsJsonObject();
        // payType and extraParams go in as null, and appId and paymentAccount swap places to match
        // the seven-argument signature.
        pay(first.get("product_id").getAsString(), first.get("quantity").getAsInt(), null, null, token, appId, paymentAccount);
    }

    /**
     * Without an account or app id, both reach OrderLogic and the Builder as null.
     */
    public void pay(String token, JsonObject productJson) {
        pay(token, productJson, null, null);
    }

    public void pay(String token, JsonObject productJson, String appId) {
        pay(token, productJson, null, appId);
    }

    public void pay(String token, JsonObject productJson, String paymentAccount, String appId) {
        // The work runs on the pool ThreadManager returns for this name, so the order lookup in
        // startPayProcess runs off the caller's thread.
        ThreadManager.getSinglePool("WeChatPayLogic").execute(new Runnable() {
            @Override
            public void run() {
                // A finishing Activity ends the request silently, and the listener gets neither
                // onStart nor any later call.
                if (mActivity.isFinishing()) {
                    return;
                }
                PayCallback.IPayListener wechatPayListener = PayCallback.getInstance().getWeChatPayListener();
                if (wechatPayListener != null) {
                    wechatPayListener.onStart();
                }
                mToken = token;
                startPayProcess(token, productJson, paymentAccount, appId);
            }
        });
    }

    private void startPayProcess(String token, JsonObject productJson, String paymentAccount, String appId) {
        // ApiHolder.INSTANCE is shared, so the token is set on it before the order lookup on the
        // next line.
        ApiHolder.INSTANCE.setToken(token);
        WechatPayBean wechatPayBean = OrderLogic.getWeChatOrderInfo(productJson, appId, paymentAccount);
        // A missing bean (no order or no pay info) must stop here. The user gets a toast and
        // onStartFail, never onFail.
        if (wechatPayBean == null) {
            Logger.d(TAG, "startPayProcess payinfo is null !");
            ToastUtil.showSafe(mContext, R.string.get_pay_info_fail);

            PayCallback.IPayListener wechatPayListener = PayCallback.getInstance().getWeChatPayListener();
            if (wechatPayListener != null) {
                wechatPayListener.onStartFail();
            }
            return;
        }
        // The Builder records what the result screen needs to identify this order; the transaction
        // id comes from the server bean, not from the caller.
        Builder builder = new Builder();
        builder.setToken(token).setTransactionId(wechatPayBean.getTransaction_id()).setPaymentAccount(paymentAccount).setAppId(appId);
        // The Activity is checked again because the order lookup ran in between; returning here
        // leaves the listener with onStart and no further call.
        if (mActivity.isFinishing()) {
            Logger.d(TAG, "startPayProcess activity is null !");
            return;
        }
        jumpWeChat(mActivity, wechatPayBean, builder);
    }

    private void jumpWeChat(Activity activity, WechatPayBean wechatPayBean, Builder builder) {
        // The SDK handle is created without an app id and registered with the one in the bean.
        // Every PayReq field, appId included, comes from the bean, so the caller's appId only
        // reaches OrderLogic and the Builder.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, null);
        wxapi.registerApp(wechatPayBean.getApp_id());
        PayReq req = new PayReq();
        req.appId = wechatPayBean.getApp_id();
        req.partnerId = wechatPayBean.getPartner_id();
        req.prepayId = wechatPayBean.getPrepay_id();
        req.nonceStr = wechatPayBean.getNonce_str();
        req.timeStamp = wechatPayBean.getTimestamp();
        req.packageValue = wechatPayBean.getPackage();
        req.sign = wechatPayBean.getSign();
        // A false result from sendReq is only logged: no Builder is stored and no listener method
        // is called.
        boolean ret = wxapi.sendReq(req);
        Logger.d(TAG, "jumpWeChat res " + ret);
        if (ret) {
            // order信息都保存到微信支付的回调activity中
            WXPayEntryBaseActivity.setOrderBuilder(builder);
        }
    }

    /**
     * Plain holder for the order details. Each setter returns this so the calls chain, and there
     * is no build step.
     */
    public static class Builder {
        private String token;
        private String transactionId;
        private String paymentAccount;
        private String appId;

        public String getToken() {
            return token;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public String getPaymentAccount() {
            return paymentAccount;
        }

        public Builder setPaymentAccount(String paymentAccount) {
            this.paymentAccount = paymentAccount;
            return this;
        }

        public String getAppId() {
            return appId;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }
    }
}
