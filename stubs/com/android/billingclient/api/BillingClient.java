/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves: only
 * the members the app calls. It plays the Play account of this device: the catalogue it sells
 * (products) and what the account owns (purchases), both empty unless a test fills them. No purchase
 * ever completes here: a purchase flow ends with ERROR and no purchase. Answers reach the listeners
 * on the main thread, as Play's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    /** What Play sells to this app; only tests fill it. */
    public static final List<ProductDetails> products = new CopyOnWriteArrayList<>();
    /** What the account owns and has not consumed; only tests fill it. */
    public static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * In Play Billing, build throws unless this was called, and also when no listener was set.
         * This stub checks neither.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private BillingResult connection() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // The connection here succeeds at once and always reports OK, whereas Play's setup can
        // fail.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    private static ProductDetails product(String productId) {
        for (ProductDetails p : products) if (p.getProductId().equals(productId)) return p;
        return null;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = connection();
        List<Purchase> owned = new ArrayList<>();
        for (Purchase p : purchases) {
            ProductDetails details = product(p.getProducts().get(0));
            // Play knows each purchase's type itself. Here a purchase is returned only if its
            // first product is in products with the asked type, so tests must fill both lists.
            if (ready && details != null && details.getProductType().equals(params.productType)) owned.add(p);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result, owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult result = connection();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            ProductDetails details = product(wanted.productId);
            if (ready && details != null && details.getProductType().equals(wanted.productType)) found.add(details);
        }
        main.post(() -> responseListener.onProductDetailsResponse(result, found));
    }

    /** There is no purchase screen here: the flow ends at once, unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = ready ? result(BillingResponseCode.ERROR, "No purchase screen on this device: nothing was bought") : connection();
        main.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    private Purchase owned(String purchaseToken) {
        for (Purchase p : purchases) if (p.getPurchaseToken().equals(purchaseToken)) return p;
        return null;
    }

    private BillingResult ownership(Purchase purchase) {
        if (!ready) return connection();
        return purchase != null ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = owned(params.purchaseToken);
        BillingResult result = ownership(purchase);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            try {
                purchases.set(purchases.indexOf(purchase), new Purchase(new org.json.JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), ""));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = owned(params.purchaseToken);
        BillingResult result = ownership(purchase);
        if (result.getResponseCode() == BillingResponseCode.OK) purchases.remove(purchase);
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }
}
