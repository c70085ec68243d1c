/*
 * Starts a PayPal payment from an activity. On a background pool thread it tells the registered
 * PayPal listener that payment began, sets the API token, asks OrderLogic for the order's
 * transaction, and opens PayPalH5Activity on the returned pay URL. If there is no pay URL, a toast
 * is shown and the listener gets onStartFail instead. The activity is checked for finishing both
 * before the work starts and after the order request returns.
 */
package com.pelnemex.payment.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnemex.common.Thread.ThreadManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.util.ToastUtil;
import com.google.gson.JsonObject;
import com.pelnemex.payment.R;
import com.pelnemex.payment.api.callback.PayCallback;
import com.pelnemex.payment.api.callback.PayCallback.IPayListener;
import com.pelnemex.payment.api.manager.ApiHolder;
import com.pelnemex.payment.bean.TransactionBean;
import com.pelnemex.payment.ui.activity.PayPalH5Activity;

import java.util.Map;

import app.params.OrderRequestBuilder;

public class PayPalPayLogic {
    private String TAG = PayPalPayLogic.class.getSimpleName();

    private Activity mActivity;
    private Context mContext;

    public PayPalPayLogic(Activity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    /**
     * Orders the goods (provider type 4, PayPal) and opens the order's PayPal page.
     */
    public void pay(String goodsId, int quantity, String payType, Map<String, String> extraParams, String token) {
        // Builds the order JSON with the goods, quantity and pay type, then hands it to the
        // token-based overload, so both entry points share one background path.
        pay(token, OrderRequestBuilder.INSTANCE.buildOrderJson(goodsId, quantity, 4, payType, extraParams));
    }

    public void pay(String token, final JsonObject product) {
        // The work runs on the single pool named by TAG rather than on the calling thread, so the
        // order request below does not block the caller.
        ThreadManager.getSinglePool(TAG).execute(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    return;
                }

                IPayListener payListener = PayCallback.getInstance().getPayPalListener();
                if (payListener != null) {
                    payListener.onStart();
                }
                startPayProcess(token, product);
            }
        });
    }

    private void startPayProcess(String token, JsonObject product) {
        ApiHolder.INSTANCE.setToken(token);
        TransactionBean transactionBean = OrderLogic.getPayPalInfo(product);
        // A missing transaction and a transaction with an empty pay URL are treated alike: a
        // toast, onStartFail, and no page opened.
        if (transactionBean == null || TextUtils.isEmpty(transactionBean.getPay_url())) {
            Logger.d(TAG, "startPayProcess transactionsBean is null !");
            ToastUtil.showSafe(mContext, R.string.get_pay_info_fail);
            IPayListener payListener = PayCallback.getInstance().getPayPalListener();
            if (payListener != null) {
                payListener.onStartFail();
            }
            return;
        }

        // This is checked again because the order request may take long enough for the activity to
        // close; in that case the page is not opened and the listener gets no further callback.
        if (mActivity.isFinishing()) {
            Logger.d(TAG, "startPayProcess activity is null !");
            return;
        }
        jumpWebView(mActivity, token, transactionBean.getPay_url());
    }

    private void jumpWebView(Activity activity, String token, String payUrl) {
        // The title, token and pay URL go to the page as string extras under these three keys.
        Intent intent = new Intent(activity, PayPalH5Activity.class);
        intent.putExtra("title_key", "PayPal");
        intent.putExtra("token_key", token);
        intent.putExtra("url_key", payUrl);
        activity.startActivity(intent);
    }
}
