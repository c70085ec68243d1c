/*
 * Receives WeChat Pay's answer. onCreate, or onNewIntent when the activity is reused, hands the
 * intent to the WeChat API, which calls onResp. onResp acts only on a pay response while both a
 * pending order builder from setOrderBuilder and a WeChat Pay listener exist. It clears the
 * builder and finishes the screen whether it acted or not.
 */
package com.pelnemex.payment.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnemex.payment.api.callback.PayCallback;
import com.pelnemex.payment.logic.TransactionCheckLogic;
import com.pelnemex.payment.logic.WeChatPayLogic;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import kotlin.jvm.internal.Ref;
import payment.util.PaymentResultUtil;

/**
 * The screen WeChat returns to after a payment (the manifest names it <package>.wxapi.WXPayEntryActivity).
 * It hands WeChat's answer for the order WeChatPayLogic sent to the WeChat Pay listener: paid is
 * checked with the server first, cancel and errors are reported as they are.
 */
public class WXPayEntryBaseActivity extends Activity implements IWXAPIEventHandler {
    /**
     * The order waiting for WeChat's answer. It is static so the screen WeChat opens can reach it,
     * and it is null once answered.
     */
    private static WeChatPayLogic.Builder orderBuilder;
    private IWXAPI api;

    public static void setOrderBuilder(WeChatPayLogic.Builder builder) {
        orderBuilder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        // An intent the WeChat API does not handle leaves no answer to wait for, so the screen
        // closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the intent handled below.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The builder is read once into a local, so clearing the field below does not lose it for
        // this answer.
        WeChatPayLogic.Builder builder = orderBuilder;
        PayCallback.IPayListener listener = PayCallback.getInstance().getWeChatPayListener();
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && builder != null && listener != null) {
            // One answer per order.
            orderBuilder = null;
            String transactionId = builder.getTransactionId();
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // A paid answer is first confirmed with the server by transaction id, and the
                // check reports to the listener.
                TransactionCheckLogic.INSTANCE.checkTransaction(transactionId, listener, new Ref.BooleanRef(), null);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                listener.onCancel();
            } else {
                // Any other error code goes to onFail with the transaction id and WeChat's answer
                // as JSON.
                listener.onFail(transactionId, PaymentResultUtil.wxResponseToJson("sdk paying error.", resp));
            }
        }
        // Also finishes when the answer was skipped for a missing builder or listener or another
        // response type.
        finish();
    }
}
