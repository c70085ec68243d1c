/*
 * Holds process-wide payment settings and hands them to the payment helpers. applicationOnCreate
 * must run before init, because init reads the stored context to look up the "category" manifest
 * metadata used as the app channel. Application, context and app id are static, while the other
 * settings live on the singleton instance. Every setter returns this so the calls can be chained.
 */
package com.pelnemex.payment;

import android.app.Application;
import android.content.Context;

import com.pelnemex.common.function.DeviceInfoUtil;
import com.pelnemex.payment.helper.PayPalHelper;
import com.pelnemex.payment.helper.WXGateway;

public class PaymentApplication {
    private static Application mApplication;
    private static Context mContext;
    private static String mAppId;
    private String mPayPalClientId;
    private boolean bPayPalSandbox;
    private String mAppChannel = null;

    /**
     * Holder class that creates the single instance on the first getInstance call.
     */
    private static class Instance {
        private static final PaymentApplication INSTANCE = new PaymentApplication();
    }

    public static PaymentApplication getInstance() {
        return Instance.INSTANCE;
    }

    public static Context getContext() {
        return mContext;
    }

    public static Application getApplication() {
        return mApplication;
    }

    public PaymentApplication applicationOnCreate(Application app) {
        mContext = app.getApplicationContext();
        mApplication = app;
        return this;
    }

    public PaymentApplication init() {
        // A channel set with setAppChannel before init is kept; the metadata lookup runs only
        // while the channel is still null.
        if (mAppChannel == null) {
            setAppChannel(DeviceInfoUtil.getAppMetaData(mContext, "category"));
        }
        return this;
    }

    public PaymentApplication setGatewaySecret(String consumer, String consumerSecret) {
        // Only forwards the consumer key and secret to WXGateway; nothing is stored here.
        WXGateway.setConsumer(consumer, consumerSecret);
        return this;
    }

    public PaymentApplication setPayPalClient(String paypalClientId, boolean bSandbox) {
        mPayPalClientId = paypalClientId;
        bPayPalSandbox = bSandbox;
        // Also initializes PayPalHelper right away. A later setPayPalSandbox changes only the
        // stored flag, not the helper's setting.
        PayPalHelper.getInstance().init(paypalClientId, bSandbox);
        return this;
    }

    public PaymentApplication setAppId(String appId) {
        mAppId = appId;
        return this;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getPayPalClientId() {
        return mPayPalClientId;
    }

    public PaymentApplication setPayPalSandbox(boolean bPayPalSandbox) {
        this.bPayPalSandbox = bPayPalSandbox;
        return this;
    }

    public boolean isPayPalSandbox() {
        return bPayPalSandbox;
    }

    public PaymentApplication setAppChannel(String appChannel) {
        mAppChannel = appChannel;
        return this;
    }

    public String getAppChannel() {
        return mAppChannel;
    }
}
