package com.pelnemex.payment.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnemex.common.Thread.ThreadManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.util.ToastUtil;
import com.pelnemex.payment.R;
import com.pelnemex.payment.api.callback.PayCallback;
import com.pelnemex.payment.api.callback.PayCallback.IPayListener;
import com.pelnemex.payment.bean.PayPalTransactionBean;
import com.pelnemex.payment.ui.activity.PayPalH5Activity;

public class PayPalPayLogic {
    private String TAG = PayPalPayLogic.class.getSimpleName();

    private Activity mActivity;
    private Context mContext;

    public PayPalPayLogic(Activity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    public void pay(String token, final String sku) {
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
                String product = String.format("{\"product\":[{\"product_id\":\"%s\",\"quantity\":1}]}", sku);

                startPayProcess(token, product);
            }
        });
    }

    private void startPayProcess(String token, String product) {
        PayPalTransactionBean.DataBean.TransactionBean transactionBean = OrderLogic.createPayPalTransaction(token, product);
        if (transactionBean == null || TextUtils.isEmpty(transactionBean.getPay_url())) {
            Logger.d(TAG, "startPayProcess transactionsBean is null !");
            ToastUtil.showSafe(mContext, R.string.get_pay_info_fail);
            IPayListener payListener = PayCallback.getInstance().getPayPalListener();
            if (payListener != null) {
                payListener.onStartFail();
            }
            return;
        }

        if (mActivity.isFinishing()) {
            Logger.d(TAG, "startPayProcess activity is null !");
            return;
        }
        jumpWebView(mActivity, token, transactionBean.getPay_url());
    }

    private void jumpWebView(Activity activity, String token, String payUrl) {
        Intent intent = new Intent(activity, PayPalH5Activity.class);
        intent.putExtra("title_key", "PayPal");
        intent.putExtra("token_key", token);
        intent.putExtra("url_key", payUrl);
        activity.startActivity(intent);
    }
}
