/*
 * Bridges a payment library to Flutter: a lazily created singleton configures the library, opens
 * domestic or overseas payment bottom sheets for the logged-in user, and reports each outcome as
 * an integer code. init(Application) has to run first, since it stores the context and registers
 * one listener per payment channel. Those listeners and each dialog's dismiss listener all funnel
 * into notifyPayStateToFlutter. The pending Flutter reply is shared state: setMethodChannelResult
 * stores it, and the first state posted afterwards answers it and clears it, so later states are
 * dropped.
 */
package com.pelnemex.lightpdf.manager;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;

import com.pelnemex.common.HandlerUtil;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.lightpdf.bean.UserInfo;
import com.pelnemex.lightpdf.utils.Constant;
import com.pelnemex.payment.PaymentApplication;
import com.pelnemex.payment.api.ChinaPay;
import com.pelnemex.payment.api.OverseaPay;
import com.pelnemex.payment.api.callback.PayCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PaymentLogic {

    private String TAG = "PaymentLogic";
    private Context mContext;
    private FragmentManager mFragmentManager;
    /**
     * One product with quantity 1; productCode "p1" becomes
     * {"product":[{"product_id":"p1","quantity":1}]}, with the code inserted as is, without JSON
     * escaping.
     */
    public static final String PRODUCT_JSON_TEMPLATE = "{\"product\":[{\"product_id\":\"%s\",\"quantity\":1}]}";

    //paypal live clientID
    public static final String CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";
    //paypal sandbox clientID
    public static final String CONFIG_CLIENT_ID_SANDBOX = "YOUR_PAYPAL_SANDBOX_CLIENT_ID";

    private WebView mWebView;//paypal用的webView

    /**
     * Flutter receives these raw numbers through mResult.success: 0 success, 1 failure, 3 cancel.
     */
    private static int PAY_FAIL = 1;
    private static int PAY_LOADING = 2;
    private static int PAY_CANCEL = 3;
    private static int PAY_SUCCESS = 0;
    /**
     * Reply for the waiting Flutter call; null when none is waiting or it has already been
     * answered.
     */
    private MethodChannel.Result mResult;

    public static PaymentLogic getInstance() {
        return PaymentLogic.Instance.INSTANCE;
    }

    private PaymentLogic() {

    }

    /**
     * Holder class: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static class Instance {
        private static final PaymentLogic INSTANCE = new PaymentLogic();
    }

    /**
     * Has to run before any payment. The library receives Constant.CHANNEL_NAME as it stands at
     * this moment, and the four channel listeners are registered only after the library's init.
     */
    public void init(Application application) {
        mContext = application.getApplicationContext();
        PaymentApplication.getInstance().applicationOnCreate(application)
                .setGatewaySecret("YOUR_GATEWAY_KEY", "YOUR_GATEWAY_SECRET")
                .setPayPalClient(CONFIG_CLIENT_ID, false)
                .setAppId("YOUR_APP_ID")
                .setPayPalSandbox(false)
                .setAppChannel(Constant.CHANNEL_NAME)
                .init();

        registerCallback(mContext);
    }

    /**
     * Returns silently when no user is logged in, so a pending Flutter reply is not answered by
     * this call.
     */
    public void chinaPay(FragmentManager fragmentManager, String wxAppId, String productCode, String showPrice, String currency) {
        UserInfo userInfo = LoginManager.getInstance().getUserInfo();
        if (userInfo == null) {
            Logger.d(TAG, "chinaPay user info is null!");
            return;
        }

        String productJson = String.format(PRODUCT_JSON_TEMPLATE, productCode);
        //设置服务端传递到客户端的值
        ChinaPay.PayBuilder builder = new ChinaPay.PayBuilder();
        ChinaPay payDialog = builder.setToken(userInfo.getIdentity_token())
                .setProductJson(productJson)
                .setPaymentAccount(null)
                .setAppId("YOUR_WECHAT_APP_ID")
                .setShowPrice(showPrice)
                .build();
        // Closing the sheet reports PAY_CANCEL; if a payment listener has already answered,
        // mResult is null and this report is dropped.
        payDialog.setOnDismissListener(() -> {
            notifyPayStateToFlutter(PAY_CANCEL);
        });
        payDialog.payWithBottomSheet(fragmentManager);
    }


    /**
     * Same flow as chinaPay, for Google Play and PayPal; a null currency is sent to PayPal as
     * "USD".
     */
    public void overseaPay(FragmentManager fragmentManager, String paypalName, String googleSku, String paypalSku, String showPrice, String paypalPrice, String currency, String lang) {
        UserInfo userInfo = LoginManager.getInstance().getUserInfo();
        if (userInfo == null) {
            Logger.d(TAG, "overseaPay user info is null!");
            return;
        }
        //设置服务端传递到客户端的值
        OverseaPay.PayBuilder payBuilder = new OverseaPay.PayBuilder();
        payBuilder.setToken(userInfo.getIdentity_token())
                //设置google product id
                .setGoogleSku(googleSku)
                .setShowPrice(showPrice);
        payBuilder.setPayPalSku(paypalSku)
                //在没有SKU的情况下显示确认弹窗的商品名称
                .setPayPalName(paypalName)
                //在没有SKU的情况下显示确认弹窗的价格
                .setPayPalPrice(paypalPrice)
                //paypal用户的货币类型
                .setCurrency(currency == null ? "USD" : currency);
        OverseaPay payDialog = payBuilder.build();
        payDialog.setOnDismissListener(() -> {
            notifyPayStateToFlutter(PAY_CANCEL);
        });
        payDialog.payWithBottomSheet(fragmentManager);
    }

    /**
     * Each character in the class is removed wherever it appears, not whole symbols: "NT$12.00"
     * gives "12.00" and "€3" gives "3", while "HK$5" keeps "HK" and gives "HK5".
     */
    public static String cleanCurrencySymbol(String priceWithSymbol) {
        // 定义正则表达式模式，匹配常见的货币符号
        String pattern = "[￥$€£NT円]";
        Pattern regex = Pattern.compile(pattern);
        
        // 创建匹配器对象，并使用空字符串替换匹配到的货币符号
        Matcher matcher = regex.matcher(priceWithSymbol);
        return matcher.replaceAll("");
    }

    /**
     * The four listeners map start failure and failure to PAY_FAIL, cancel to PAY_CANCEL and
     * success to PAY_SUCCESS; onStart sends nothing, and the channel label is not forwarded to
     * Flutter.
     */
    private void registerCallback(Context context) {
        PayCallback.getInstance().registerAliPay(new PayCallback.IPayListener() {
            @Override
            public void onStart() {
                Logger.d(TAG, "AliPay onStart");
                onPayStart("alipay");
            }

            @Override
            public void onStartFail() {
                Logger.d(TAG, "AliPay onStartFail");
                onPayStartFail("alipay");
            }

            @Override
            public void onSuccess(String s) {
                Logger.d(TAG, "AliPay onSuccess " + s);
                onPaySuccess("alipay", s);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "AliPay onCancel");
                onPayCancel("alipay");
            }

            @Override
            public void onFail(String s) {
                Logger.d(TAG, "AliPay onFail " + s);
                onPayFail("alipay");
            }
        });
        PayCallback.getInstance().registerWeChatPay(new PayCallback.IPayListener() {
            @Override
            public void onStart() {
                Logger.d(TAG, "WeChatPay onStart");
                onPayStart("wechat");
            }

            @Override
            public void onStartFail() {
                Logger.d(TAG, "WeChatPay onStartFail");
                onPayStartFail("wechat");
            }

            @Override
            public void onSuccess(String s) {
                Logger.d(TAG, "WeChatPay onSuccess " + s);
                onPaySuccess("wechat", s);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "WeChatPay onCancel");
                onPayCancel("wechat");
            }

            @Override
            public void onFail(String s) {
                Logger.d(TAG, "WeChatPay onFail " + s);
                onPayFail("wechat");
            }
        });
        PayCallback.getInstance().registerGooglePay(new PayCallback.IPayListener() {
            @Override
            public void onStart() {
                Logger.d(TAG, "GooglePay onStart");
                onPayStart("googlepay");
            }

            @Override
            public void onStartFail() {
                Logger.d(TAG, "GooglePay onStartFail");
                onPayStartFail("googlepay");
            }

            @Override
            public void onSuccess(String s) {
                Logger.d(TAG, "GooglePay onSuccess " + s);
                // A JSON parse failure is swallowed, and success is reported either way.
                try {
                    JSONObject jsonObject = new JSONObject(s);
                } catch (Exception e) {

                }
                onPaySuccess("googlepay", s);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "GooglePay onCancel");
                onPayCancel("googlepay");
            }

            @Override
            public void onFail(String s) {
                Logger.d(TAG, "GooglePay onFail " + s);
                onPayFail("googlepay");
            }
        });
        PayCallback.getInstance().registerPayPal(new PayCallback.IPayListener() {
            @Override
            public void onStart() {
                Logger.d(TAG, "PayPal onStart");
                onPayStart("paypal");
            }

            @Override
            public void onStartFail() {
                Logger.d(TAG, "PayPal onStartFail");
                onPayStartFail("paypal");
            }

            @Override
            public void onSuccess(String s) {
                Logger.d(TAG, "PayPal onSuccess " + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                } catch (Exception e) {

                }
                onPaySuccess("paypal", s);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "PayPal onCancel");
                onPayCancel("paypal");
            }

            @Override
            public void onFail(String s) {
                Logger.d(TAG, "PayPal onFail " + s);
                onPayFail("paypal");
            }
        });
    }

    /**
     * Starting a payment leaves the Flutter reply pending until a later outcome.
     */
    private void onPayStart(String channel) {
    }

    private void onPayStartFail(String channel) {
        notifyPayStateToFlutter(PAY_FAIL);
    }

    private void onPaySuccess(String channel, String s) {
        notifyPayStateToFlutter(PAY_SUCCESS);
    }

    private void onPayCancel(String channel) {
        notifyPayStateToFlutter(PAY_CANCEL);
    }

    private void onPayFail(String channel) {
        notifyPayStateToFlutter(PAY_FAIL);
    }

    /**
     * Posted to the main thread because Flutter expects MethodChannel replies there.
     */
    private void notifyPayStateToFlutter(int state) {
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A Result may be answered only once, so it is cleared after use: success followed
                // by a dismiss sends 0, and the later PAY_CANCEL finds null and is dropped.
                if (mResult != null) {
                    mResult.success(state);
                    mResult = null;
                }
            }
        });
    }

    /**
     * Set this before starting a payment; a newer call replaces an unanswered older Result, which
     * then never gets a reply from this class.
     */
    public void setMethodChannelResult(MethodChannel.Result result) {
        this.mResult = result;
    }
}
