/*
 * Sample calls into the payment SDK, built from fixed test values. initPayment configures
 * PaymentApplication with gateway and PayPal settings. Each pay method fills a provider's
 * PayBuilder, or calls PayPalHelper directly, and starts the payment; the picker variants take a
 * FragmentManager instead of an Activity. registerCallback puts one listener per provider on the
 * PayCallback singleton, and each listener logs and toasts success, cancel and failure and leaves
 * onStart and onStartFail empty. WeChatPayLogic reads its listener when a payment starts, so
 * registerCallback has to run before the pay methods for their outcomes to be shown.
 */
package com.pelnemex.payment.test;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.util.ToastUtil;
import com.pelnemex.payment.PaymentApplication;
import com.pelnemex.payment.api.AliPay;
import com.pelnemex.payment.api.ChinaPay;
import com.pelnemex.payment.api.GooglePay;
import com.pelnemex.payment.api.OverseaPay;
import com.pelnemex.payment.api.WeChatPay;
import com.pelnemex.payment.api.callback.PayCallback;
import com.pelnemex.payment.bean.OrderBean;
import com.pelnemex.payment.helper.OrderApiHelper;
import com.pelnemex.payment.helper.PayPalHelper;

import org.json.JSONObject;

/**
 * 支付sdk的工具类，便于调用示例
 * 需要替换相应的参数才能调用
 */
public class PayTest {
    private static String TAG = "PayTest";

    // TODO 配置环境变量 测试为sandbox
    private static final String CONFIG_ENVIRONMENT = "sandbox";

    // TODO 配置客户端id
    private static final String CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";

    /**
     * The settings chain on the object applicationOnCreate returns, and init() closes the chain
     * after the gateway credentials and the PayPal client id are set.
     */
    public static void initPayment(Application application) {
        PaymentApplication.getInstance().applicationOnCreate(application)
                // TODO 网关的应用id和secret
                .setGatewaySecret("YOUR_GATEWAY_APP_ID","YOUR_GATEWAY_SECRET")
                // TODO 海外支付的参数
                .setPayPalClient(CONFIG_CLIENT_ID, true)
                .init();
    }

    /**
     * The same token serves as the identity token for every builder, as the PayPal order number,
     * and as the token for the order lookups in the callbacks.
     */
    public static final String test_identity_token = "YOUR_IDENTITY_TOKEN";
    /**
     * Two products, each with quantity 1, in the product-array shape that WeChatPayLogic reads
     * from a product string.
     */
    public static final String test_productJson = "{\"product\":[{\"product_id\":\"18180381_L\",\"quantity\":1},{\"product_id\":\"18180382_L\",\"quantity\":1}]}";

    /**
     * 微信支付
     */
    public static void wechatPay(Activity activity) {
        // Only the token, product JSON, account and app id are set before build(), and pay then
        // needs the current Activity.
        WeChatPay.PayBuilder builder = new WeChatPay.PayBuilder();
        builder.setToken(test_identity_token)
                .setProductJson(test_productJson)
                .setPaymentAccount(null)
                .setAppId("YOUR_WECHAT_APP_ID");// 匹配注册的applet的appid
        WeChatPay build = builder.build();
        build.pay(activity);
    }

    /**
     * 支付宝支付
     */
    public static void aliPay(Activity activity) {
        // Alipay needs only the token and the product JSON; no account or app id is set.
        AliPay.PayBuilder builder = new AliPay.PayBuilder();
        builder.setToken(test_identity_token)
                .setProductJson(test_productJson);
        AliPay build = builder.build();
        build.pay(activity);
    }

    /**
     * 中国区域支付选择器
     */
    public static void chinaPay(FragmentManager fragmentManager) {
        // The China picker carries the same token, product, account and app id as wechatPay, plus
        // setShowPrice, a display string with the currency sign already in it. It opens through a
        // FragmentManager rather than an Activity.
        ChinaPay.PayBuilder builder = new ChinaPay.PayBuilder();
        builder.setToken(test_identity_token)
                .setProductJson(test_productJson)
                .setPaymentAccount(null)
                .setAppId("YOUR_WECHAT_APP_ID")// 匹配注册的applet的appid
                .setShowPrice("￥100");
        ChinaPay build = builder.build();
        build.pay(fragmentManager);
    }

    /**
     * paypal支付
     */
    public static void paypalPay(Activity activity) {
        // PayPal skips the builder and calls PayPalHelper directly with six arguments. Price and
        // currency code are plain strings, here 0.01 in USD, and the identity token is reused as
        // the order number.
        String orderNum = test_identity_token;
        String paypalProductName = "59个糖币";
        String paypalPrice = "0.01";
        String paypalCurrencyCode = "USD";
        String productId = "sku-12345678";
        PayPalHelper.getInstance().doPayPalPay(activity, orderNum, paypalProductName, paypalPrice, paypalCurrencyCode, productId);
    }

    /**
     * google支付
     */
    public static void googlePay(Activity activity) {
        // TODO google的内购id
        GooglePay.PayBuilder builder = new GooglePay.PayBuilder();
        // Google Play needs only the token and one sku, not the product JSON.
        builder.setToken(test_identity_token)
                .setSku("g8181810055");
        GooglePay build = builder.build();
        build.pay(activity);
    }

    /**
     * 海外支付选择器（包含google支付和paypal支付）
     */
    public static void overseaPay(FragmentManager fragmentManager) {
        // One builder carries both the Google sku and the PayPal name, price, currency and sku, so
        // that the picker can start either payment.
        OverseaPay.PayBuilder builder = new OverseaPay.PayBuilder();
        builder.setToken(test_identity_token)
                .setGoogleSku("g8181810055")
                .setShowPrice("￥100");
        builder.setPayPalName("59个糖币")
                .setPayPalPrice("0.01")
                .setCurrency("USD")
                .setPayPalSku("sku-12345678");
        OverseaPay build = builder.build();
        build.pay(fragmentManager);
    }

    /**
     * Each register call sets one provider's listener on the PayCallback singleton, and every
     * listener holds the given Context for its toasts.
     */
    public static void registerCallback(Context context) {
        // 支付宝支付回调
        PayCallback.getInstance().registerAliPay(new PayCallback.IPayListener() {
            @Override
            public void onSuccess(String res) {
                // Unlike the other listeners, Alipay success looks up the order by the result
                // string. Each level of the response is null-checked before the transaction status
                // is read.
                OrderBean orderInfo = OrderApiHelper.getOrderInfo(test_identity_token, res);
                if (orderInfo != null && orderInfo.getData() != null && orderInfo.getData().getTransaction() != null) {
                    orderInfo.getData().getTransaction().getTransaction_status();
                }
                Logger.d(TAG, "AliPay onSuccess " + res);
                ToastUtil.showSafe(context, "AliPay onSuccess " + res);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "AliPay onCancel");
                ToastUtil.showSafe(context, "AliPay onCancel");
            }

            @Override
            public void onFail(String msg) {
                Logger.d(TAG, "AliPay onFail " + msg);
                ToastUtil.showSafe(context, "AliPay onFail " + msg);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStartFail() {
            }
        });

        // 微信支付回调
        PayCallback.getInstance().registerWeChatPay(new PayCallback.IPayListener() {
            // WeChat success only logs and toasts, and no order lookup is made here.
            @Override
            public void onSuccess(String res) {
                Logger.d(TAG, "WeChatPay onSuccess " + res);
                ToastUtil.showSafe(context, "WeChatPay onSuccess " + res);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "WeChatPay onCancel");
                ToastUtil.showSafe(context, "WeChatPay onCancel");
            }

            @Override
            public void onFail(String msg) {
                Logger.d(TAG, "WeChatPay onFail " + msg);
                ToastUtil.showSafe(context, "WeChatPay onFail " + msg);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStartFail() {
            }
        });

        // google支付回调
        PayCallback.getInstance().registerGooglePay(new PayCallback.IPayListener() {
            @Override
            public void onSuccess(String res) {
                try {
                    // The parse only tests the shape of res. A JSON result is just logged and
                    // toasted, while any exception from the parse sends res to the order lookup
                    // instead.
                    new JSONObject(res);
                } catch (Exception e) {
                    // 非JSON结果时按订单号查询订单
                    OrderApiHelper.getOrderInfo(test_identity_token, res);
                }
                Logger.d(TAG, "GooglePay onSuccess " + res);
                ToastUtil.showSafe(context, "GooglePay onSuccess " + res);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "GooglePay onCancel");
                ToastUtil.showSafe(context, "GooglePay onCancel");
            }

            @Override
            public void onFail(String msg) {
                Logger.d(TAG, "GooglePay onFail " + msg);
                ToastUtil.showSafe(context, "GooglePay onFail " + msg);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStartFail() {
            }
        });

        // paypal支付回调
        PayCallback.getInstance().registerPayPal(new PayCallback.IPayListener() {
            @Override
            public void onSuccess(String res) {
                try {
                    // This mirrors the Google listener, so plain-string results from both
                    // providers take the same order-lookup path.
                    new JSONObject(res);
                } catch (Exception e) {
                    // 非JSON结果时按订单号查询订单
                    OrderApiHelper.getOrderInfo(test_identity_token, res);
                }
                Logger.d(TAG, "PayPal onSuccess " + res);
                ToastUtil.showSafe(context, "PayPal onSuccess " + res);
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "PayPal onCancel");
                ToastUtil.showSafe(context, "PayPal onCancel");
            }

            @Override
            public void onFail(String msg) {
                Logger.d(TAG, "PayPal onFail " + msg);
                ToastUtil.showSafe(context, "PayPal onFail " + msg);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStartFail() {
            }
        });
    }
}
