/*
 * Performs the payment server requests: creating and reading transactions, fetching Alipay and
 * WeChat order data, updating a transaction by PUT, posting Google Play and PayPal results, and
 * creating PayPal and Alipay-agreement transactions. Each public method builds a URL under one
 * payment base and adds a Bearer Authorization header. It encrypts any JSON body with WXGateway
 * and adds an X-Encrypt header derived from the URL, HTTP method and encrypted body. It then runs
 * a blocking execute, decrypts the reply and parses it with Gson. Some methods first fill in
 * channel, app id, language or sandbox fields from PaymentApplication. Any exception is logged and
 * returned as null.
 */
package com.pelnemex.payment.helper;

import android.text.TextUtils;

import com.pelnemex.common.LanguageUtil;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.payment.PaymentApplication;
import com.pelnemex.payment.bean.AliPayBean;
import com.pelnemex.payment.bean.AlipayAgreementTransactionBean;
import com.pelnemex.payment.bean.OrderBean;
import com.pelnemex.payment.bean.PayPalTransactionBean;
import com.pelnemex.payment.bean.TransactionBean;
import com.pelnemex.payment.bean.TransactionResult;
import com.pelnemex.payment.bean.WechatPayBean;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OtherRequestBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderApiHelper {
    private static String TAG = OrderApiHelper.class.getSimpleName();

    private static final boolean isEncrypt = true;

    private static final String ORDER_INFO_ENDPOINT = "https://gateway.example/base/payment";

    /**
     * Plain concatenation with no encoding: callers pass paths that start with a slash, and ids
     * are appended as is; for example, id T1 gives the path /transactions/T1.
     */
    private static String getPaymentUrl(String path) {
        return ORDER_INFO_ENDPOINT + path;
    }

    private static String addBearer(String token) {
        return "Bearer " + token;
    }

    /**
     * One overload per request builder type, each adding the same Bearer Authorization header; a
     * null token becomes the text Bearer null.
     */
    private static void addAuthorization(GetBuilder builder, String token) {
        builder.addHeader("Authorization", addBearer(token));
    }

    private static void addAuthorization(PostStringBuilder builder, String token) {
        builder.addHeader("Authorization", addBearer(token));
    }

    private static void addAuthorization(OtherRequestBuilder builder, String token) {
        builder.addHeader("Authorization", addBearer(token));
    }

    /**
     * Encryption comes first because the X-Encrypt header is computed over the encrypted content,
     * not the plain JSON; that encrypted string is what is sent as a text/plain body.
     */
    private static void addEncryptData(PostStringBuilder builder, String url, String json) {
        String content = WXGateway.encrypt(json);
        String header = WXGateway.getHttpEncryptHeader(url, "POST", content);

        builder.addHeader("Content-Type", "text/plain");
        builder.addHeader("X-Encrypt", header);

        builder.content(content);
    }

    /**
     * Same as the POST variant, except the header is computed for PUT and the body is set through
     * requestBody.
     */
    private static void addEncryptData(OtherRequestBuilder builder, String url, String json) {
        String content = WXGateway.encrypt(json);
        String header = WXGateway.getHttpEncryptHeader(url, "PUT", content);

        builder.addHeader("Content-Type", "text/plain");
        builder.addHeader("X-Encrypt", header);

        builder.requestBody(content);
    }

    /**
     * GET has no body, so the header is computed over an empty content string and nothing is
     * encrypted.
     */
    private static void addEncryptData(GetBuilder builder, String url) {
        String header = WXGateway.getHttpEncryptHeader(url, "GET", "");

        builder.addHeader("Content-Type", "text/plain");
        builder.addHeader("X-Encrypt", header);
    }

    private static String decryptData(String data) {
        return WXGateway.decrypt(data);
    }

    /**
     * Adds apptype only when the app channel is non-empty and the JSON lacks that key, so a value
     * the caller sent wins. If the input does not parse as a JSON object, the error is logged and
     * the string comes back unchanged; with no channel it is never parsed at all.
     */
    private static String addChannelInfo(String json) {
        String app_channel = PaymentApplication.getInstance().getAppChannel();
        if (!TextUtils.isEmpty(app_channel)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (!jsonObject.has("apptype")) {
                    jsonObject.put("apptype", app_channel);
                    json = jsonObject.toString();
                }
            } catch (Exception e) {
                Logger.e(e, TAG + " addChannelInfo apptype ex:");
            }
        }
        return json;
    }

    /**
     * Parses and reserializes on every call, filling apptype, pro_id and language only where they
     * are missing. is_test is set to "1" whenever sandbox is on, replacing any value already
     * there. On a parse failure the input comes back unchanged, with none of these fields added.
     */
    private static String addPayPalChannelInfo(String json, boolean isSandbox) {
        String app_channel = PaymentApplication.getInstance().getAppChannel();
        String pro_id = PaymentApplication.getInstance().getAppId();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!TextUtils.isEmpty(app_channel) && !jsonObject.has("apptype")) {
                jsonObject.put("apptype", app_channel);
            }
            if (!TextUtils.isEmpty(pro_id) && !jsonObject.has("pro_id")) {
                jsonObject.put("pro_id", pro_id);
            }
            if (!jsonObject.has("language")) {
                jsonObject.put("language", LanguageUtil.getQueryLanguage());
            }
            if (isSandbox){
                jsonObject.put("is_test", "1");
            }
            json = jsonObject.toString();
        } catch (Exception e) {
            Logger.e(e, TAG + " addPayPalChannelInfo ex:");
        }
        return json;
    }

    private static String addAlipayAgreementChannelInfo(String json) {
        String app_channel = PaymentApplication.getInstance().getAppChannel();
        String pro_id = PaymentApplication.getInstance().getAppId();
        try {
            JSONObject jsonObject = new JSONObject(json);

            // Copies the first product's product_id and quantity to the top level, overwriting
            // existing keys; later items stay only in the array. For example,
            // {"product":[{"product_id":"p1","quantity":2}]} gains product_id p1 and quantity 2.
            // If the first entry is not an object, the resulting exception makes the method return
            // the input unchanged.
            JSONArray array = jsonObject.optJSONArray("product");
            if (array != null && array.length() > 0) {

                JSONObject object = array.optJSONObject(0);
                jsonObject.put("product_id", object.opt("product_id"));
                jsonObject.put("quantity", object.opt("quantity"));
            }
            if (!TextUtils.isEmpty(app_channel) && !jsonObject.has("apptype")) {
                jsonObject.put("apptype", app_channel);
            }
            if (!TextUtils.isEmpty(pro_id) && !jsonObject.has("pro_id")) {
                jsonObject.put("pro_id", pro_id);
            }
            if (!jsonObject.has("language")) {
                jsonObject.put("language", LanguageUtil.getQueryLanguage());
            }
            json = jsonObject.toString();
        } catch (Exception e) {
            Logger.e(e, TAG + " addAlipayAgreementChannelInfo ex:");
        }
        return json;
    }

    //1.创建订单
    public static TransactionBean createTransaction(String token, String productJson) {
        // Adds apptype, then posts the encrypted product JSON to create the transaction.
        productJson = addChannelInfo(productJson);
        Logger.d(TAG, "createTransaction productJson:" + productJson);
        String url = getPaymentUrl("/transactions/");
        PostStringBuilder builder = OkHttpUtils.postString().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url, productJson);

        try {
            // The HTTP status is not read here; whatever body comes back is decrypted and handed
            // to Gson. A null result or an exception means no transaction.
            Response response = builder.build().execute();
            String bodyStr = response.body().string();
            bodyStr = decryptData(bodyStr);
            return new Gson().fromJson(bodyStr, TransactionBean.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " createTransaction ex: " + e.toString());
            return null;
        }
    }

    //2.获取订单信息
    public static OrderBean getOrderInfo(String token, String transaction_id) {
        // The id goes into the path unencoded; a null id becomes the text null.
        String url = getPaymentUrl("/transactions/" + transaction_id);
        Logger.d(TAG, "getOrderInfo url = " + url);
        GetBuilder builder = OkHttpUtils.get().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url);

        // Declared before try so the catch can log it. It is still null if the request itself
        // failed, holds the raw body if decryption failed, and holds the decrypted text if parsing
        // failed.
        String bodyStr = null;
        try {
            bodyStr = builder.build().execute().body().string();
            bodyStr = decryptData(bodyStr);

            return new Gson().fromJson(bodyStr, OrderBean.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " getOrderInfo ex: " + bodyStr);
            return null;
        }
    }

    //3.获取支付宝订单
    public static AliPayBean getAliOrderInfo(String token, String transaction_id) {
        // Fixed body for the app payment method; for example, id T1 gives
        // {"payment_method":"app","transaction_id":"T1"}.
        String result = String.format("{\"payment_method\":\"app\",\"transaction_id\":\"%s\"}", transaction_id);
        Logger.d(TAG, "getAliOrderInfo orderJson = " + result);
        return getAliOrderInfo(token, transaction_id, result);
    }

    /**
     * Shared POST used by the public overload; transaction_id is accepted but only orderJson is
     * sent.
     */
    private static AliPayBean getAliOrderInfo(String token, String transaction_id, String orderJson) {
        String url = getPaymentUrl("/providers/alipay/transactions");
        PostStringBuilder builder = OkHttpUtils.postString().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url, orderJson);

        String bodyStr = null;
        try {
            bodyStr = builder.build().execute().body().string();
            bodyStr = decryptData(bodyStr);

            return new Gson().fromJson(bodyStr, AliPayBean.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " getAliOrderInfo ex: " + bodyStr);
            return null;
        }
    }

    //获取微信订单
    public static WechatPayBean getWechatPayOrderInfo(String token, String paymentAccount, String transaction_id, String appId) {
        // put with a null value removes the key, so a null account or app id is left out of the
        // body; the empty catch only swallows put's checked JSONException.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("paymentAccount", paymentAccount);
            jsonObject.put("payment_method", "app");
            jsonObject.put("transaction_id", transaction_id);
            jsonObject.put("app_id", appId);
        } catch (Exception e) {
        }
        String result = jsonObject.toString();
        Logger.d(TAG, "getWechatPayOrderInfo orderJson = " + result);
        return getWechatPayOrderInfo(token, result);
    }

    private static WechatPayBean getWechatPayOrderInfo(String token, String orderJson) {
        String url = getPaymentUrl("/providers/wechat/transactions");
        PostStringBuilder builder = OkHttpUtils.postString().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url, orderJson);

        String bodyStr = null;
        try {
            bodyStr = builder.build().execute().body().string();
            bodyStr = decryptData(bodyStr);

            return new Gson().fromJson(bodyStr, WechatPayBean.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " getWechatPayOrderInfo ex: " + bodyStr);
            return null;
        }
    }

    //4.提交商品信息
    public static TransactionResult putTransactions(String token, String transaction_id, String productJson) {
        // Unlike createTransaction, no channel info is added; the product JSON is encrypted and
        // sent as the PUT body.
        String url = getPaymentUrl("/transactions/" + transaction_id);
        OtherRequestBuilder builder = OkHttpUtils.put().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url, productJson);

        String bodyStr = null;
        try {
            Response response = builder.build().execute();
            bodyStr = response.body().string();
            bodyStr = decryptData(bodyStr);

            // The status code is only logged; a failure status still goes to Gson.
            Logger.d(TAG, "putTransactions response code: " + response.code() + ",body" + bodyStr);
            return new Gson().fromJson(bodyStr, TransactionResult.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " putTransactions ex: " + bodyStr);
            return null;
        }
    }

    //5.提交收据凭证
    public static TransactionResult postGooglePayTransactions(String token, String productJson) {
        // apptype is added the same way as in createTransaction before posting.
        productJson = addChannelInfo(productJson);
        String url = getPaymentUrl("/providers/googleplay/transactions");
        PostStringBuilder builder = OkHttpUtils.postString().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url, productJson);

        String bodyStr = null;
        try {
            Response response = builder.build().execute();
            bodyStr = response.body().string();
            bodyStr = decryptData(bodyStr);

            Logger.d(TAG, "postGooglePayTransactions response code: " + response.code() + ",body" + bodyStr);
            return new Gson().fromJson(bodyStr, TransactionResult.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " postGooglePayTransactions ex: " + bodyStr);
            return null;
        }
    }

    //PayPal获取订单信息
    public static TransactionResult postPayPalTransactions(String token, String productJson) {
        // Uses the general addChannelInfo, not the PayPal variant with pro_id, language and
        // is_test that createPayPalTransaction uses.
        productJson = addChannelInfo(productJson);
        String url = getPaymentUrl("/providers/paypal/transactions");
        PostStringBuilder builder = OkHttpUtils.postString().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url, productJson);

        String bodyStr = null;
        try {
            Response response = builder.build().execute();
            bodyStr = response.body().string();
            bodyStr = decryptData(bodyStr);
            Logger.d(TAG, "postPayPalTransactions response code: " + response.code() + ",body" + bodyStr);

            return new Gson().fromJson(bodyStr, TransactionResult.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " postPayPalTransactions ex: " + bodyStr);
            return null;
        }
    }

    //获取订单信息
    public static PayPalTransactionBean createPayPalTransaction(String token, String productJson) {
        // The sandbox flag is read on each call, so a change takes effect on the next transaction
        // and adds is_test "1" to the body.
        productJson = addPayPalChannelInfo(productJson, PaymentApplication.getInstance().isPayPalSandbox());
        Logger.d(TAG, "createPayPalTransaction productJson:" + productJson);
        String url = getPaymentUrl("/providers/paypal/android/transactions");
        PostStringBuilder builder = OkHttpUtils.postString().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url, productJson);

        try {
            Response response = builder.build().execute();
            // bodyStr lives inside try here, so the catch logs the exception text instead of the
            // body.
            String bodyStr = response.body().string();
            bodyStr = decryptData(bodyStr);
            return new Gson().fromJson(bodyStr, PayPalTransactionBean.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " createPayPalTransaction ex: " + e.toString());
            return null;
        }
    }

    //获取支付宝签约订单信息
    public static AlipayAgreementTransactionBean createAlipayAgreementTransaction(String token, String productJson) {
        // Flattens the first product onto the top level and adds channel, pro_id and language
        // before sending.
        productJson = addAlipayAgreementChannelInfo(productJson);
        Logger.d(TAG, "createAlipayAgreementTransaction productJson:" + productJson);
        String url = getPaymentUrl("/transactions/alipayagreement");
        PostStringBuilder builder = OkHttpUtils.postString().url(url);
        addAuthorization(builder, token);
        addEncryptData(builder, url, productJson);

        try {
            Response response = builder.build().execute();
            String bodyStr = response.body().string();
            bodyStr = decryptData(bodyStr);
            return new Gson().fromJson(bodyStr, AlipayAgreementTransactionBean.class);
        } catch (Exception e) {
            Logger.e(e, TAG + " createAlipayAgreementTransaction ex: " + e.toString());
            return null;
        }
    }
}
