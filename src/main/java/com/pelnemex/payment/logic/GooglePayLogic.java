/*
 * Runs one Google Play Billing purchase from connection to backend upload. startPayment stores the
 * purchase context in fields, and initBillingClient then replaces the shared static BillingClient
 * and connects. onBillingSetupFinished queries either owned subscriptions followed by SUBS
 * details, or INAPP details, and launchBillingFlow opens the purchase screen. onPurchasesUpdated
 * acknowledges and then uploads subscriptions, and uploads and then consumes one-time products.
 * Uploads run on a ThreadManager pool with one retry, and a final failure is reported with the
 * public IP and may be saved through GooglePayOrderManager. Every outcome goes to the listener
 * held by PayCallback, which is looked up again at each use rather than cached.
 */
package com.pelnemex.payment.logic;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pelnemex.common.DeviceUtil;
import com.pelnemex.common.Thread.ThreadManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.network.NetWorkUtil;
import com.pelnemex.common.util.ToastUtil;
import com.pelnemex.payment.api.manager.ApiHolder;
import com.pelnemex.payment.api.manager.GooglePayOrderManager;
import com.pelnemex.payment.bean.UploadOrderData;
import com.zhy.http.okhttp.api.WXNetworkException;

import app.ui.loading.LoadingHelper;
import com.pelnemex.payment.api.callback.PayCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import res.PaymentStrings;
import payment.util.GooglePayUtil;
import payment.util.PaymentResultUtil;

public class GooglePayLogic implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Serves as the Context for the client builder, toasts, package lookups and the application
     * context used by the upload error path.
     */
    private final Activity activity;

    // 谷歌支付sdk的核心对象
    private static BillingClient billingClient;

    // 商品信息
    private String productId;
    /**
     * May be null: pay passes null, and reportUploadFailure saves the order for a later upload
     * only when this is non-empty.
     */
    private String userId;
    private String accountId;
    private boolean isSubscription;
    /**
     * Set by launchBillingFlow and read by uploadPayment to build and validate the purchase JSON,
     * so uploads depend on a flow having been launched first.
     */
    private ProductDetails productDetails;
    /**
     * Set only when querySubsPurchases finds an owned subscription; while it is non-null and
     * isSubscription holds, the purchase is treated as an upgrade or downgrade.
     */
    private Purchase lastSubsPurchase;

    // 额外参数
    private Map<String, String> extraParams;

    public GooglePayLogic(final Activity activity) {
        this.activity = activity;
    }

    //开始支付
    public void startPayment(String accountId, String productId, String userId, boolean isSubscription, Map<String, String> extraParams) {
        // The setup, query and purchase callbacks read these fields rather than parameters, so
        // they must be stored before initBillingClient starts the asynchronous chain.
        this.productId = productId;
        this.userId = userId;
        this.accountId = accountId;
        this.isSubscription = isSubscription;
        this.extraParams = extraParams;
        ApiHolder.INSTANCE.setToken(accountId);

        // 触发开始支付回调
        PayCallback.IPayListener paymentListener = PayCallback.getInstance().getGooglePayListener();
        if (paymentListener != null) {
            paymentListener.onStart();
        }

        // 初始化并与谷歌商店建立连接
        initBillingClient();
    }

    /**
     * Buys the in-app product sku (not a subscription) for the user of the api token.
     */
    public void pay(String token, String sku) {
        // Treats the token as the account id and sets no userId, so a failed upload from this path
        // is reported but never queued for retry by GooglePayOrderManager.
        startPayment(token, sku, null, false, null);
    }

    private void initBillingClient() {
        // Ends any earlier connection of the shared client before the field is overwritten, since
        // the old reference is lost after the reassignment.
        disconnect();

        // Registering this as listener routes purchase results to onPurchasesUpdated on this
        // instance, which is why the stored fields describe the current purchase.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        //连接谷歌支付
        connectIfNeeded();
    }

    private void connectIfNeeded() {
        // Skips startConnection when the client already reports ready; onBillingSetupFinished runs
        // only after a connection attempt.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    /**
     * Ends the connection but keeps the reference, so billingClient stays non-null afterwards.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
            Logger.i(TAG, "Disconnect to Google Play.");
        }
    }

    //////////////////////// GooglePlay连接回调
    @Override
    public void onBillingServiceDisconnected() {
        // Ends the lost connection so that isReady is false, and connectIfNeeded then starts a new
        // one, which again ends in onBillingSetupFinished and restarts the query for the stored
        // product.
        billingClient.endConnection();
        Logger.i(TAG, "onBillingServiceDisconnected");
        connectIfNeeded();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Only OK continues to a product query; subscriptions first look for an owned subscription
        // so that an upgrade can be detected.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.e(TAG, "Connect Google Play success.");

            // 连接成功，开始查询商品信息
            if (isSubscription) {
                querySubsPurchases(productId);
            } else {
                queryProductDetails(productId, BillingClient.ProductType.INAPP);
            }
        } else {
            String msg = PaymentResultUtil.billingResultToJson("Connect google failed.", billingResult);
            Logger.e(TAG, "Google play connection failed. " + msg);

            // A failed connection ends the attempt: the user gets a toast and the listener gets
            // the failure JSON, and no query is made.
            ToastUtil.showSafe(activity, PaymentStrings.sdk_paying_failure);
            notifyFailure(msg);
        }

        // Runs for both outcomes and only logs.
        logPlayServicesVersion();
    }

    //////////////////////// 查询是否存在历史订阅
    private void querySubsPurchases(String productId) {
        Logger.i(TAG, "querySubsPurchases, productId: " + productId);

        // Queries only owned subscriptions, not in-app items.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                 @NonNull List<Purchase> purchaseList) {
                // Keeps the most recent purchase that is both PURCHASED and acknowledged; with
                // acknowledged purchases at times 100 and 200 it picks 200, and a pending one at
                // 300 is skipped. The details query below runs in every case, including errors and
                // empty lists.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchaseList.size() > 0) {
                    long latestTime = 0;
                    Purchase latestPurchase = null;
                    for (Purchase purchase : purchaseList) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && purchase.isAcknowledged()
                                && purchase.getPurchaseTime() > latestTime) {

                            latestTime = purchase.getPurchaseTime();
                            latestPurchase = purchase;
                        }
                    }

                    // 找到最近购买的订阅
                    if (latestPurchase != null) {
                        Logger.i(TAG, "querySubsPurchases, lastSubsPurchase: " + latestPurchase);
                        lastSubsPurchase = latestPurchase;
                    }
                }

                // 查询订阅商品
                queryProductDetails(productId, BillingClient.ProductType.SUBS);
            }
        });
    }

    private void queryProductDetails(String productId, String productType) {
        Logger.i(TAG, "queryProductDetails, productId: " + productId + ", productType: " + productType);

        // Requests a single product, so the response is expected to hold at most that product.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(product);

        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(productDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 @NonNull List<ProductDetails> list) {

                // Only the first returned product is used; an empty list and a failed query both
                // end with a toast and onFail.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (list.size() > 0) {
                        // 成功的获取到了商品信息，开始billing流程
                        launchBillingFlow(list.get(0));
                    } else {
                        String msg = PaymentResultUtil.billingResultToJson("The product list is empty.", billingResult);
                        Logger.i(TAG, "Query product details is empty." + msg);

                        ToastUtil.showSafe(activity, PaymentStrings.product_list_empty);
                        notifyFailure(msg);
                    }
                } else {
                    String msg = PaymentResultUtil.billingResultToJson("Failed to obtain product information.", billingResult);
                    Logger.e(TAG, "Query product details failed. " + msg);

                    ToastUtil.showSafe(activity, PaymentStrings.no_the_product);
                    notifyFailure(msg);
                }
            }
        });
    }

    private void launchBillingFlow(ProductDetails productDetails) {
        Logger.i(TAG, "Start Billing flow. ProductId: " + productDetails.getProductId());

        this.productDetails = productDetails;

        // Stays empty for in-app products, which have no subscription offers; a subscription uses
        // its first offer's token.
        String offerToken = "";
        if (productDetails.getSubscriptionOfferDetails() != null &&
                productDetails.getSubscriptionOfferDetails().size() != 0) {
            offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
        );

        // accountId and the profile JSON from GooglePayUtil are attached to the purchase, which is
        // how the order is linked to the account.
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(accountId)
                .setObfuscatedProfileId(GooglePayUtil.buildProfileJson())
                .setProductDetailsParamsList(productDetailsParamsList);

        // 升/降级订阅流程
        if (isUpgradeFlow()) {
            // Replaces the subscription found earlier by passing its purchase token, with the
            // replacement mode 4 passed as written.
            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(lastSubsPurchase.getPurchaseToken())
                            .setReplaceProrationMode(4)
                            .build();

            billingFlowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams);
        }

        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

        BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
        // A failed launch is only logged; no listener call is made here.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.i(TAG, "Launch billing flow success.");
        } else {
            Logger.i(TAG, "Launch billing flow failed. code=" + result.getResponseCode() + ", msg=" + result.getDebugMessage());
        }
    }


    //////////////////////// 谷歌支付回调
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchaseList) {
        Logger.e(TAG, "购买回调, purchaseList: " + purchaseList + "， billingResult: " + billingResult + ", isSubscription: " + isSubscription);

        PayCallback.IPayListener paymentListener = PayCallback.getInstance().getGooglePayListener();

        // 首先判断code，code成功再去判断订单信息正确性
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.e(TAG, "购买成功，message: " + billingResult.getDebugMessage());

            // 升降级不需要去更新接口
            if (isUpgradeFlow()) {
                Logger.e(TAG, "升降级成功。purchaseToke: " + lastSubsPurchase.getPurchaseToken());
                LoadingHelper.dismiss();

                if (paymentListener != null) {
                    paymentListener.onSuccess("Upgrade/Downgrade success. purchaseToke: " + lastSubsPurchase.getPurchaseToken());
                }
                return;
            }

            // An OK result without purchases is still passed to onSuccess.
            if (purchaseList == null || purchaseList.size() == 0) {
                Logger.e(TAG, "Purchase list is empty.");
                LoadingHelper.dismiss();

                if (paymentListener != null) {
                    paymentListener.onSuccess("Purchase list is empty");
                }
            } else {
                Logger.i(TAG, "Purchase list size: " + purchaseList.size());

                // Each purchase is handled on its own: subscriptions are acknowledged and then
                // uploaded, and one-time products are uploaded and then consumed.
                for (Purchase purchase : purchaseList) {
                    if (isSubscription) {
                        // 订阅需要先确认，确认成功后再走支付上传流程
                        acknowledgePurchase(purchase, true, true);
                    } else {
                        // 非订阅，先走上传流程，再进行消耗操作
                        uploadThenConsume(purchase);
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.e(TAG, "用户取消购买");
            if (paymentListener != null) {
                paymentListener.onCancel();
            }
        } else {
            String msg = PaymentResultUtil.billingResultToJson("sdk paying error.", billingResult);
            Logger.e(TAG, "Purchase update failed. " + msg);

            if (paymentListener != null) {
                paymentListener.onFail("", msg);
            }
        }
    }

    // 先上传支付数据，再进行消耗
    private void uploadThenConsume(Purchase purchase) {
        // Consumption starts only from the upload callback, which uploadPayment calls only after
        // the server accepts the order; if the upload never succeeds, the purchase stays
        // unconsumed.
        uploadPaymentAsync(purchase, new UploadCallback() {
            @Override
            public void onUploaded(String result) {
                consumePurchase(purchase, result, true);
            }
        });
    }

    // 先确认，再上传支付信息
    private void acknowledgePurchase(Purchase purchase, boolean uploadAfterAcknowledge, boolean again) {
        // The again flag allows exactly one retry, because the retry passes false.
        Logger.i(TAG, "Acknowledge purchase...");
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.i(TAG, "Acknowledge purchase success.");

                    // Uploads with no callback; for subscriptions the success report comes from
                    // uploadPayment itself.
                    if (uploadAfterAcknowledge) {
                        // 上传数据
                        uploadPaymentAsync(purchase, null);
                    }
                } else {
                    Logger.i(TAG, "Acknowledge purchase failed. code: " + billingResult.getResponseCode() + ", again: " + again);

                    if (again) {
                        acknowledgePurchase(purchase, uploadAfterAcknowledge, false);
                    }
                }
            }
        });
    }

    private void consumePurchase(Purchase purchase, String uploadResult, boolean again) {
        Logger.i(TAG, "Consume purchase...");
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // Success here is the one-time product's final step: the loading view is dismissed and
        // onSuccess gets the JSON that was uploaded.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.i(TAG, "Consume purchase success.");
                    PayCallback.IPayListener paymentListener = PayCallback.getInstance().getGooglePayListener();

                    // Dismissal happens only when a listener exists.
                    if (paymentListener != null) {
                        LoadingHelper.dismiss();
                        paymentListener.onSuccess(uploadResult);
                    }
                } else {
                    Logger.i(TAG, "Consume purchase failed. code=" + billingResult.getResponseCode() + ", msg=" + billingResult.getDebugMessage() + ", again=" + again);

                    // One retry with again set to false; a second failure is only logged.
                    if (again) {
                        consumePurchase(purchase, uploadResult, false);
                    }
                }
            }
        });
    }


    //////////////////////// 上传到后台
    private void uploadPaymentAsync(Purchase purchase, UploadCallback callback) {
        // The upload blocks on a network call, so it runs on the pool keyed by TAG rather than on
        // the billing callback thread.
        ThreadManager.getSinglePool(TAG).execute(() ->
                uploadPaymentWithRetry(purchase, callback));
    }

    private void uploadPaymentWithRetry(Purchase purchase, UploadCallback callback) {
        // The first attempt suppresses error reporting; only a failed second attempt reports to
        // the listener.
        if (!uploadPayment(purchase, true, callback)) {
            uploadPayment(purchase, false, callback);
        }
    }

    // 支付信息上传，返回是否成功
    private boolean uploadPayment(Purchase purchase, boolean willRetry, UploadCallback callback) {
        // Built from the productDetails field, so it reflects the most recently launched flow.
        String jsonString = GooglePayUtil.buildPurchaseJson(productDetails, purchase, extraParams);

        // 校验订单accountId是否和登录的user一致
        if (!GooglePayUtil.isOrderTokenMatching(accountId, jsonString)) {
            return true;
        }

        // 校验订单数据是否和购买的数据一致
        if (!GooglePayUtil.isPurchaseMatchingDetails(productDetails, purchase)) {
            return true;
        }

        PayCallback.IPayListener paymentListener = PayCallback.getInstance().getGooglePayListener();

        // These stay at 0 and null when the server returns false or when the exception is not a
        // WXNetworkException.
        int errorCode = 0;
        String errorMessage = null;

        try {
            boolean isSuccess = ApiHolder.INSTANCE.getProvidersApi().postGooglePayOrder(jsonString);
            if (isSuccess) {
                Logger.i(TAG, "Upload payment info success.");
                // Subscriptions report success once the upload succeeds; one-time products report
                // it only after consumption in consumePurchase.
                if (paymentListener != null && isSubscription) {
                    LoadingHelper.dismiss();
                    paymentListener.onSuccess("");
                }

                if (callback != null) {
                    callback.onUploaded(jsonString);
                }
                return true;
            }
        } catch (Exception e) {
            if (e instanceof WXNetworkException) {
                errorCode = ((WXNetworkException) e).getStatus();
                errorMessage = ((WXNetworkException) e).getErrorMsg();
            }

            Logger.e(e, "Upload payment exception.");
        }

        // 对于重试的不触发错误回调
        if (!willRetry) {
            if (paymentListener != null) {
                reportUploadErrorWithIp(jsonString, purchase, errorCode, errorMessage, paymentListener);
            }
        }
        return false;
    }

    // 上报上传错误
    private void reportUploadErrorWithIp(String jsonString, Purchase purchase, int errorCode, String errorMessage, PayCallback.IPayListener paymentListener) {
        // Looks up the public IP asynchronously; the failure is reported from that callback.
        NetWorkUtil.getPublicIpAddress(activity.getApplicationContext(), userIp ->
                reportUploadFailure(errorCode, errorMessage, purchase, jsonString, paymentListener, userIp));
    }

    private void reportUploadFailure(int errorCode, String errorMessage, Purchase purchase, String jsonString, PayCallback.IPayListener paymentListener, String userIp) {
        // The error fields are stored as strings, so an errorCode of 0 becomes "0" in both the
        // internal and the plain code entries.
        Map<String, Object> map = new HashMap<>();
        map.put("__userIp__", userIp);
        map.put("__httpErrorCode__", "" + errorCode);
        map.put("__httpErrorMsg__", errorMessage);
        map.put("__orderid__", purchase.getOrderId());
        map.put("__userid__", userId);
        map.put("__version__", DeviceUtil.getVersionName(activity.getApplicationContext()));
        map.put("__deviceModel__", Build.MODEL);
        map.put("error", "transaction upload error.");
        map.put("code", "" + errorCode);
        map.put("message", errorMessage);

        JSONObject jsonObject = new JSONObject(map);
        String errorJson = jsonObject.toString();

        Logger.d("GooglePayLogic onPaymentUploadFail jsonObject: " + jsonString + ", \nerrorJson: " + errorJson);
        // The listener is told of the failure before any order is queued.
        paymentListener.onFail("", errorJson);

        // 交给订单管理器处理
        if (!TextUtils.isEmpty(userId)) {
            UploadOrderData uploadOrderData = new UploadOrderData(
                    accountId,
                    userId,
                    purchase.getPurchaseToken(),
                    purchase.getOrderId(),
                    jsonString
            );

            GooglePayOrderManager.getInstance(activity.getApplicationContext()).saveOrderAsync(uploadOrderData);
        }
    }

    //////////////////////// Tools
    private boolean isUpgradeFlow() {
        // True only for a subscription purchase when an owned, acknowledged subscription was found
        // before the flow started.
        return isSubscription && lastSubsPurchase != null;
    }

    /**
     * Sends a failure with an empty first argument and the given message; it does nothing when no
     * listener is set.
     */
    private void notifyFailure(String msg) {
        PayCallback.IPayListener paymentListener = PayCallback.getInstance().getGooglePayListener();
        if (paymentListener != null) {
            paymentListener.onFail("", msg);
        }
    }

    /**
     * Diagnostic only: the version of Google Play services is logged, and any lookup error, such
     * as the package being absent, is ignored.
     */
    private void logPlayServicesVersion() {
        try {
            String gmsPackage = "com.google.android.gms";
            PackageInfo info = activity.getPackageManager().getPackageInfo(gmsPackage, 0);
            Logger.i(TAG, "Google Play Services info: versionCode=" + info.versionCode + ", versionName=" + info.versionName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives the exact JSON string that was posted, which is then passed to onSuccess after
     * consumption.
     */
    public interface UploadCallback {
        void onUploaded(String jsonString);
    }

    /**
     * Used as the log tag and as the key for the upload thread pool.
     */
    private static final String TAG = "GooglePayLogic";
}
