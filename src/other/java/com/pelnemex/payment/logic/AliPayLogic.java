/*
 * Runs an Alipay payment for an activity. pay moves the work to a background pool thread, and
 * there the listener is told payment started. OrderLogic then creates the order and fetches its
 * Alipay order info, the Alipay SDK PayTask runs with that info, and the returned result map
 * becomes a listener callback. On SDK success the payment is first reported to the server through
 * OrderApiHelper.putTransactions, and that reply decides between onSuccess and onFail. The token
 * passed to pay is kept in mToken so the later report uses the same token.
 */
package com.pelnemex.payment.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pelnemex.common.Thread.ThreadManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.util.ToastUtil;
import com.pelnemex.payment.R;
import com.pelnemex.payment.api.callback.PayCallback;
import com.pelnemex.payment.api.callback.PayCallback.IPayListener;
import com.pelnemex.payment.bean.AliPayBean;
import com.pelnemex.payment.bean.AliPayResult;
import com.pelnemex.payment.bean.TransactionResult;
import com.pelnemex.payment.helper.OrderApiHelper;

import java.util.Map;

import org.json.JSONObject;

public class AliPayLogic {
    private String TAG = AliPayLogic.class.getSimpleName();

    private static final int SDK_PAY_FLAG = 1;

    private Activity mActivity;
    private Context mContext;
    /**
     * Written on the pool thread in pay and read in syncCheckPayResult; a later pay call
     * overwrites it.
     */
    private String mToken;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                @SuppressWarnings("unchecked")
                AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                /**
                 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                 */
                String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。

                } else {
                    // 该笔订单真实的支付结果，需要依赖服务端的异步通知。

                }
            }
        }
    };

    public AliPayLogic(Activity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    /**
     * 调用支付宝支付
     *
     * @param token
     * @param product      商品信息
     * @param isShowLoding 是否显示加载效果
     */
    public void pay(String token, String product, boolean isShowLoding) {
        // Defaults to an ordinary, non-agreement order.
        pay(token, product, false, isShowLoding);
    }

    /**
     * 调用支付宝支付
     *
     * @param token
     * @param product          商品信息
     * @param isAgreementOrder 是否是服务订单
     * @param isShowLoding     是否显示加载效果
     */
    public void pay(String token, String product, boolean isAgreementOrder, boolean isShowLoding) {
        ThreadManager.getSinglePool(TAG).execute(new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing nothing runs, not even onStart.
                if (mActivity.isFinishing()) {
                    return;
                }

                IPayListener payListener = PayCallback.getInstance().getAliPayListener();
                if (payListener != null) {
                    payListener.onStart();
                }
                mToken = token;
                startPayProcess(token, product, isAgreementOrder, isShowLoding);
            }
        });
    }

    private void startPayProcess(String token, String product, boolean isAgreementOrder, boolean isShowLoding) {
        AliPayBean aliPayBean;
        // 请求订单，构造参数
        if (isAgreementOrder) {
            aliPayBean = OrderLogic.getAliPayAgreementOrderInfo(token, product);
        } else {
            aliPayBean = OrderLogic.getAliOrderInfo(token, product);
        }

        // A missing level anywhere in the reply ends the flow with a toast and onStartFail, so the
        // SDK is never opened without order info.
        if (aliPayBean == null || aliPayBean.getData() == null
                || aliPayBean.getData().getPay_info() == null) {
            Logger.d(TAG, "startPayProcess payinfo is null !");
            ToastUtil.showSafe(mContext, R.string.get_pay_info_fail);
            IPayListener payListener = PayCallback.getInstance().getAliPayListener();
            if (payListener != null) {
                payListener.onStartFail();
            }
            return;
        }

        // Rechecked after the network requests, since the activity may have begun finishing
        // meanwhile; in that case the listener gets no callback.
        if (mActivity.isFinishing()) {
            Logger.d(TAG, "startPayProcess activity is null !");
            return;
        }
        jumpAliPay(mActivity, aliPayBean, isShowLoding);
    }

    private void jumpAliPay(Activity activity, AliPayBean aliPayBean, boolean isShowLoding) {
        // payV2 is called here on the pool thread and its result map comes straight back to this
        // method; isShowLoding is passed through as the SDK's loading flag.
        String payInfo = aliPayBean.getData().getPay_info().getOrderInfo();

        // 构造PayTask 对象
        PayTask alipay = new PayTask(activity);
        // 调用支付接口
        Map<String, String> result = alipay.payV2(payInfo, isShowLoding);
        Logger.d(TAG, "startPayProcess result: " + result.toString());
        // OrderLogic set the transaction id on the data, so it names the order created for this
        // payment.
        syncCheckPayResult(aliPayBean.getData().getTransactionId(), result);

    }

    /**
     * 同步校验支付结果
     *
     * @param orderId
     * @param result
     */
    private void syncCheckPayResult(String orderId, Map<String, String> result) {
        IPayListener payListener = PayCallback.getInstance().getAliPayListener();
        // Without a listener the method returns before anything is sent, so even a successful SDK
        // result is not reported to the server.
        if (payListener == null) {
            return;
        }
        AliPayResult payResult = new AliPayResult(result);
        /**
         * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
         */
        String resultStatus = payResult.getResultStatus();
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            // The report body names the provider and channel and sends an empty transaction
            // result.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("provider", "alipay");
                jsonObject.put("payment_channel", "app");
                jsonObject.put("transaction_result", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String paymentJson = jsonObject.toString();
            TransactionResult uploadResult = OrderApiHelper.putTransactions(mToken, orderId, paymentJson);
            // A null reply is retried once with the same body; a second null leads to onFail.
            if (uploadResult == null) {
                uploadResult = OrderApiHelper.putTransactions(mToken, orderId, paymentJson);
            }

            // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
            if (uploadResult != null && uploadResult.getStatus() == 200 && uploadResult.getData() != null
                    && uploadResult.getData().getTransaction() != null
                    && uploadResult.getData().getTransaction().getTransaction_status() == 1) {
                payListener.onSuccess(orderId);
            } else {
                payListener.onFail(orderId);
            }
        } else {
            // 判断resultStatus 为非“9000”则代表可能支付失败
            // “6001”代表用户中途取消
            if (TextUtils.equals(resultStatus, "6001")) {
                payListener.onCancel();
            } else {
                payListener.onFail(orderId);
            }
        }
    }

}
