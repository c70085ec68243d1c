/*
 * Bridges payment SDK events and payment dialogs to one pending Flutter MethodChannel result. init
 * registers a listener for each of Alipay, WeChat, Google Pay and PayPal with the shared
 * PayCallback, and each listener logs the event and turns it into a numeric code. The two start
 * methods resolve an API token, show a dialog, and report the cancel code when that dialog is
 * dismissed. Every code goes through dispatchResult, which replies once to the callback stored by
 * setPayResultCallback and then clears it. So callers should call init, then setPayResultCallback,
 * then a start method.
 */
package payment;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import app.payment.dialog.AltPayDialogLauncher;
import app.payment.dialog.PayDialogLauncher;

import com.pelnemex.common.HandlerUtil;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.payment.api.callback.PayCallback;
import com.pelnemex.payment.api.callback.PayMethod;
import com.dratalor.commondata.LoginDataManager;
import com.dratalor.commondata.bean.BaseUserInfo;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

public class PaymentManager {
    /**
     * Codes go to Flutter through success(), never error(): 0 for success, 1 for a failure or a
     * failed start, 3 for a cancel or a dismissed dialog.
     */
    private static int failCode = 1;
    private static int successCode = 0;
    private static int cancelCode = 3;
    /**
     * Set by init to the application context, so this process-wide singleton is not tied to an
     * activity.
     */
    private Context context;
    private String logTag = "PaymentLogic";
    /**
     * Pending Flutter reply. It is answered at most once and then nulled, because a
     * MethodChannel.Result must not be answered twice.
     */
    private MethodChannel.Result payCallback;

    /**
     * Each listener maps onFail and onStartFail to the fail code, onCancel to cancel and onSuccess
     * to success. onStart sends nothing.
     */
    private void registerPayCallbacks(Context applicationContext) {
        PayCallback.getInstance().registerAliPay(new PayCallback.IPayListener() {
            @Override
            public void onFail(String operateId, String errorMsg) {
                Logger.d(logTag, "AliPay onFail " + operateId + "errorMsg:" + errorMsg);
                // This call is qualified because the listener declares its own onFail, which hides
                // the outer one-argument method from an unqualified call. The same holds for
                // onStartFail.
                PaymentManager.this.onFail(PayMethod.ALIPAY.getMethod());
            }

            @Override
            public void onStartFail() {
                Logger.d(logTag, "AliPay onStartFail");
                PaymentManager.this.onStartFail(PayMethod.ALIPAY.getMethod());
            }

            @Override
            public void onCancel() {
                Logger.d(logTag, "AliPay onCancel");
                onPayCancel(PayMethod.ALIPAY.getMethod());
            }

            @Override
            public void onStart() {
                Logger.d(logTag, "AliPay onStart");
                onPayStart(PayMethod.ALIPAY.getMethod());
            }

            @Override
            public void onSuccess(String info) {
                Logger.d(logTag, "AliPay onSuccess " + info);
                onPaySuccess(PayMethod.ALIPAY.getMethod(), info);
            }
        });
        PayCallback.getInstance().registerWeChatPay(new PayCallback.IPayListener() {
            @Override
            public void onFail(String operateId, String errorMsg) {
                Logger.d(logTag, "wechat onFail " + operateId + "errorMsg:" + errorMsg);
                PaymentManager.this.onFail(PayMethod.WECHAT.getMethod());
            }

            @Override
            public void onStartFail() {
                Logger.d(logTag, "WeChatPay onStartFail");
                PaymentManager.this.onStartFail(PayMethod.WECHAT.getMethod());
            }

            @Override
            public void onCancel() {
                Logger.d(logTag, "WeChatPay onCancel");
                onPayCancel(PayMethod.WECHAT.getMethod());
            }

            @Override
            public void onStart() {
                Logger.d(logTag, "WeChatPay onStart");
                onPayStart(PayMethod.WECHAT.getMethod());
            }

            @Override
            public void onSuccess(String info) {
                Logger.d(logTag, "WeChatPay onSuccess " + info);
                onPaySuccess(PayMethod.WECHAT.getMethod(), info);
            }
        });
        PayCallback.getInstance().registerGooglePay(new PayCallback.IPayListener() {
            @Override
            public void onFail(String operateId, String errorMsg) {
                Logger.d(logTag, "google onFail " + operateId + "errorMsg:" + errorMsg);
                PaymentManager.this.onFail(PayMethod.GOOGLEPAY.getMethod());
            }

            @Override
            public void onStartFail() {
                Logger.d(logTag, "GooglePay onStartFail");
                PaymentManager.this.onStartFail(PayMethod.GOOGLEPAY.getMethod());
            }

            @Override
            public void onCancel() {
                Logger.d(logTag, "GooglePay onCancel");
                onPayCancel(PayMethod.GOOGLEPAY.getMethod());
            }

            @Override
            public void onStart() {
                Logger.d(logTag, "GooglePay onStart");
                onPayStart(PayMethod.GOOGLEPAY.getMethod());
            }

            @Override
            public void onSuccess(String info) {
                Logger.d(logTag, "GooglePay onSuccess " + info);
                try {
                    JSONObject json = new JSONObject(info);
                }
                catch(Exception expt) {
                }
                onPaySuccess(PayMethod.GOOGLEPAY.getMethod(), info);
            }
        });
        PayCallback.getInstance().registerPayPal(new PayCallback.IPayListener() {
            @Override
            public void onFail(String operateId, String errorMsg) {
                Logger.d(logTag, "paypal onFail " + operateId + "errorMsg:" + errorMsg);
                PaymentManager.this.onFail(PayMethod.PAYPAL.getMethod());
            }

            @Override
            public void onStartFail() {
                Logger.d(logTag, "PayPal onStartFail");
                PaymentManager.this.onStartFail(PayMethod.PAYPAL.getMethod());
            }

            @Override
            public void onCancel() {
                Logger.d(logTag, "PayPal onCancel");
                onPayCancel(PayMethod.PAYPAL.getMethod());
            }

            @Override
            public void onStart() {
                Logger.d(logTag, "PayPal onStart");
                onPayStart(PayMethod.PAYPAL.getMethod());
            }

            @Override
            public void onSuccess(String info) {
                Logger.d(logTag, "PayPal onSuccess " + info);
                try {
                    JSONObject json = new JSONObject(info);
                }
                catch(Exception expt) {
                }
                onPaySuccess(PayMethod.PAYPAL.getMethod(), info);
            }
        });
    }

    /**
     * With a null or empty identityToken, the logged-in user's token is used. With no user, it
     * returns without showing a dialog and without notifying the callback.
     */
    public void startChinaPay(FragmentManager manager, String productTitle, String goodsId, String price, String identityToken) {
        String apiToken = identityToken;

        if ((apiToken == null) || "".equals(apiToken)) {
            BaseUserInfo userInfo = LoginDataManager.INSTANCE.getUserInfo();
            if (userInfo == null) {
                Logger.d(logTag, "chinaPay user info is null!");
                return;
            }
            apiToken = userInfo.getApi_token();
        }

        PayDialogLauncher.PayDialogBuilder payDialogBuilder = new PayDialogLauncher.PayDialogBuilder();
        payDialogBuilder.setToken(apiToken)
            .setGoodsId(goodsId)
            .setShowLoading(true)
            .setReturnUrl("examplecompany")
            .setCancelable(true)
            .setWechatAppId("YOUR_WECHAT_APP_ID")
            .setAmount(price);
        PayDialogLauncher payDialogLauncher = payDialogBuilder.build();
        // Dismissal always dispatches the cancel code. If an SDK result was delivered first,
        // payCallback is already null and this post has no effect.
        payDialogLauncher.setDismissListener(() -> {
            onChinaPayDone();
        }).show(manager);
    }

    public void init(Application application) {
        // Must run before any payment so that SDK events reach this manager.
        context = application.getApplicationContext();
        registerPayCallbacks(context);
    }

    /**
     * Token handling matches startChinaPay.
     */
    public void startOverseasPay(FragmentManager manager, String productTitle, String goodsId, String goodsName, String paymentAmount, String price, String currency, String identityToken) {
        String apiToken = identityToken;

        if ((apiToken == null) || "".equals(apiToken)) {
            BaseUserInfo userInfo = LoginDataManager.INSTANCE.getUserInfo();
            if (userInfo == null) {
                Logger.d(logTag, "overseaPay user info is null!");
                return;
            }
            apiToken = userInfo.getApi_token();
        }

        AltPayDialogLauncher.AltPayDialogBuilder altPayDialogBuilder = new AltPayDialogLauncher.AltPayDialogBuilder();
        altPayDialogBuilder.setToken(apiToken)
            .setCancelable(true)
            .setShowLoading(true)
            .setGoodsId(goodsId)
            .setAmount(paymentAmount);

        AltPayDialogLauncher altPayDialogLauncher = altPayDialogBuilder.build();

        altPayDialogLauncher.setDismissListener(() -> {
            onOverseasPayDone();
        }).show(manager);
    }

    /**
     * The holder idiom creates the instance on the first getInstance call, and the JVM's class
     * initialization makes that thread-safe without locking.
     */
    private static class InstanceHolder {
        private static final PaymentManager instance = new PaymentManager();
    }

    private PaymentManager() {

    }

    public static PaymentManager getInstance() {
        return InstanceHolder.instance;
    }

    private void onChinaPayDone() {
        dispatchResult(cancelCode);
    }

    private void onOverseasPayDone() {
        dispatchResult(cancelCode);
    }

    /**
     * Posting to the main handler runs the reply on the platform thread, whatever thread called
     * this. The null check and the reset both happen there, so the first code posted wins and
     * later ones are dropped. For example, a success (0) followed by a dialog dismissal (3)
     * delivers only 0.
     */
    private void dispatchResult(int resultCode) {
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (payCallback != null) {
                    payCallback.success(resultCode);
                    payCallback = null;
                }
            }
        });
    }


    private void onPayCancel(String payMethod) {
        dispatchResult(cancelCode);
    }

    private void onFail(String payMethod) {
        dispatchResult(failCode);
    }

    /**
     * Start events send nothing, which leaves the pending callback for the final outcome.
     */
    private void onPayStart(String payMethod) {
    }

    private void onStartFail(String payMethod) {
        dispatchResult(failCode);
    }

    private void onPaySuccess(String payMethod, String info) {
        dispatchResult(successCode);
    }

    /**
     * Replaces any pending callback without answering it. Codes dispatched while the callback is
     * null are discarded, so set it before starting a payment.
     */
    public void setPayResultCallback(MethodChannel.Result cb) {
        payCallback = cb;
    }
}
