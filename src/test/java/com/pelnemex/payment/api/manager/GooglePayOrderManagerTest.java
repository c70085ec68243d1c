/*
 * Checks the restore path for a Google Play purchase whose upload failed. The order is first saved
 * to an on-disk cache. resumePendingOrders then uploads it to the test server, consumes the
 * purchase and empties the cache. The BillingClient product and purchase lists are static, so
 * tearDown clears them and later tests never see this purchase.
 */
package com.pelnemex.payment.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.pelnemex.common.storage.SerializeUtil;
import com.pelnemex.payment.bean.UploadOrderData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.PaymentRoutes;
import testutil.ApiServerRule;
import testutil.Await;

/** Restoring purchases: a paid Google Play purchase whose upload failed is uploaded again and consumed. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayOrderManagerTest {
    @Rule
    public ApiServerRule api = new ApiServerRule();

    @After
    public void tearDown() {
        BillingClient.products.clear();
        BillingClient.purchases.clear();
    }

    @Test
    public void aKeptOrderIsUploadedWithItsTokenConsumedAndForgotten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String token = api.server.login(api.server.createUser("ann@mail.example", null, "secret1"));
        // The product's JSON gives the one-time price in micros with its currency, in the form
        // BillingClient's ProductDetails reads.
        BillingClient.products.add(new ProductDetails("{\"productId\":\"pages_100\",\"type\":\"inapp\",\"name\":\"100 pages\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}}"));
        // the test, not the stand-in, makes the purchase paid
        BillingClient.purchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.pelnemex.lightpdf\",\"productId\":\"pages_100\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":1,\"purchaseToken\":\"purchase-1\",\"acknowledged\":false,"
                + "\"obfuscatedAccountId\":\"" + token + "\"}", ""));
        GooglePayOrderManager manager = GooglePayOrderManager.getInstance(context);
        // saveOrderAsync writes in the background, so the test waits until google_pay_order.cache
        // holds exactly this one order before resuming.
        manager.saveOrderAsync(new UploadOrderData(token, "1001", "purchase-1", "GPA.1", "{}"));
        Await.until("the order kept", () -> {
            List<UploadOrderData> kept = SerializeUtil.readList(context, "google_pay_order.cache");
            return kept != null && kept.size() == 1;
        });

        manager.resumePendingOrders();
        // An empty purchase list shows that the purchase was consumed. Only then are the server
        // log and the transaction checked.
        Await.until("the purchase consumed", BillingClient.purchases::isEmpty);
        assertTrue(api.server.log.contains("googleplay purchase purchase-1 of pages_100 by " + api.server.userByToken(token).id));
        // The first transaction the server recorded must have status 0.
        PaymentRoutes.Transaction order = PaymentRoutes.of(api.server).transactions.values().iterator().next();
        assertEquals(0, order.status);
        // The cache is polled rather than checked once, since the order may be removed only after
        // consumption.
        Await.until("the kept order forgotten", () -> SerializeUtil.readList(context, "google_pay_order.cache").isEmpty());
    }
}
