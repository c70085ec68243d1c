/*
 * Keeps one listener slot per payment method (WeChat, Alipay, Google Play, PayPal) in a
 * process-wide singleton. Code that starts a payment can register a listener, and code that
 * receives the result can fetch it by method. Registering replaces any earlier listener for that
 * method, and unregistering sets the slot back to null, so each getter may return null.
 */
package com.pelnemex.payment.api.callback;

public class PayCallback {
    private IPayListener mWeChatPayListener;
    private IPayListener mAliPayListener;
    private IPayListener mPayPalListener;
    private IPayListener mGooglePayListener;

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
     * initialization guarantees that happens once without explicit locking.
     */
    private static class Instance {
        public static final PayCallback INSTANCE = new PayCallback();
    }

    private PayCallback() {
        super();
    }

    public static PayCallback getInstance() {
        return PayCallback.Instance.INSTANCE;
    }

    //微信支付回调
    public IPayListener getWeChatPayListener() {
        return mWeChatPayListener;
    }

    /**
     * Replaces any listener already registered for WeChat; only one per method is kept.
     */
    public void registerWeChatPay(IPayListener listener) {
        this.mWeChatPayListener = listener;
    }

    public void unregisterWeChatPay() {
        this.mWeChatPayListener = null;
    }

    //支付宝支付回调
    public IPayListener getAliPayListener() {
        return mAliPayListener;
    }

    public void registerAliPay(IPayListener listener) {
        this.mAliPayListener = listener;
    }

    public void unregisterAliPay() {
        this.mAliPayListener = null;
    }

    //谷歌支付回调
    public IPayListener getGooglePayListener() {
        return mGooglePayListener;
    }

    public void registerGooglePay(IPayListener listener) {
        this.mGooglePayListener = listener;
    }

    public void unregisterGooglePay() {
        this.mGooglePayListener = null;
    }

    //PayPal支付回调
    public IPayListener getPayPalListener() {
        return mPayPalListener;
    }

    public void registerPayPal(IPayListener listener) {
        this.mPayPalListener = listener;
    }

    public void unregisterPayPal() {
        this.mPayPalListener = null;
    }

    public interface IPayListener {

        void onStartFail();                     //支付启动失败

        void onStart();                         //支付启动成功

        void onSuccess(String tradeNo);         //支付成功

        void onCancel();                        //支付取消

        void onFail(String operateId, String errorMsg);  //支付失败
    }

    /**
     * Lowercase keys naming the same four methods as the listener slots.
     */
    public static class PayMethod {
        public static final String PAY_METHOD_WECHAT = "wechat";
        public static final String PAY_METHOD_ALIPAY = "alipay";
        public static final String PAY_METHOD_GOOGLEPAY = "googlepay";
        public static final String PAY_METHOD_PAYPAL = "paypal";
    }
}
