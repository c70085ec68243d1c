/*
 * Drives the payment dialogs that ChinaPay and OverseaPay show, through both their pay and
 * payWithBottomSheet entry points. Each test taps each payment row in turn and checks the outcome
 * that way's registered listener reports, while any server order the way made stays unpaid. setUp
 * registers one listener per way, each writing a short string into the shared results list. It
 * also logs in a new server user, builds both pay builders with that token, and installs WeChat,
 * the two Google packages and one in-app billing product. Each row helper taps the row, waits for
 * the order, plays out the way's outside step, and then hands over to result, which checks and
 * clears both results and the server's transactions so the next row starts from none.
 */
package com.pelnemex.payment.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Apps.awaitWeChatPayRequest;
import static testutil.Apps.install;
import static testutil.Apps.installWeChat;
import static testutil.Apps.weChatAnswers;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.google.gson.JsonParser;
import com.pelnemex.payment.R;
import com.pelnemex.payment.api.ChinaPay;
import com.pelnemex.payment.api.OverseaPay;
import com.pelnemex.payment.api.callback.PayCallback;
import com.pelnemex.payment.ui.activity.PayPalH5Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.PaymentRoutes;
import testutil.ApiServerRule;
import testutil.Await;

/** The pay dialogs shown through ChinaPay and OverseaPay, and each way they offer, to its result (unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PayBottomDialogTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own rule and reads its
     * server's transactions through payments.
     */
    @Rule
    public ApiServerRule api = new ApiServerRule();

    /** What each way's listener heard: "alipay failed 4000", "paypal cancelled", ... */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * The manager the dialogs are committed to; the rotation test replaces it with the recreated
     * activity's manager.
     */
    private FragmentManager fragments;
    private PaymentRoutes payments;
    private ChinaPay china;
    private OverseaPay oversea;

    /**
     * onStart records nothing, so results holds one entry per finished attempt, and result relies
     * on that when it asserts a single-entry list.
     */
    private PayCallback.IPayListener listener(String way) {
        return new PayCallback.IPayListener() {
            @Override
            public void onStartFail() {
                results.add(way + " not started");
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String tradeNo) {
                results.add(way + " paid");
            }

            @Override
            public void onCancel() {
                results.add(way + " cancelled");
            }

            @Override
            public void onFail(String operateId, String errorMsg) {
                // Only the code member of the JSON object in errorMsg is kept, so an error whose
                // code is 4000 records as "alipay failed 4000".
                results.add(way + " failed " + JsonParser.parseString(errorMsg).getAsJsonObject().get("code").getAsString());
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // PayCallback is a singleton, so the listeners are registered again in every test, and
        // callbacks land in this instance's results list.
        PayCallback.getInstance().registerAliPay(listener("alipay"));
        PayCallback.getInstance().registerWeChatPay(listener("wechat"));
        PayCallback.getInstance().registerPayPal(listener("paypal"));
        PayCallback.getInstance().registerGooglePay(listener("googlepay"));
        // The token from this login goes into both builders, so the orders they make belong to
        // this user.
        String token = api.server.login(api.server.createUser("ann@mail.example", null, "secret1"));
        payments = PaymentRoutes.of(api.server);
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // commit a dialog.
        fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        china = new ChinaPay.PayBuilder().setToken(token).setProductId("goods-cn").setAppId("wx-app").setShowPrice("¥68").build();
        oversea = new OverseaPay.PayBuilder().setToken(token).setGoogleSku("pages_100").setPayPalSku("vip_year").setShowPrice("$9.99").build();
        // The packages are installed with the given signature before any row is tapped.
        installWeChat();
        install("com.google.android.gms", new Signature("00"), null);
        install("com.android.vending", new Signature("00"), null);
        // The productId matches the OverseaPay Google SKU pages_100; 1990000 micros is 1.99 in
        // USD.
        BillingClient.products.add(new ProductDetails("{\"productId\":\"pages_100\",\"type\":\"inapp\",\"name\":\"100 pages\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}}"));
    }

    @After
    public void tearDown() {
        // BillingClient.products is static, so it is emptied here or the product would carry into
        // the next test.
        BillingClient.products.clear();
    }

    /** The dialog shown, with the price its builder gave. */
    private View shown(String price) {
        // Runs the pending main-looper work so the dialog's fragment transaction is committed
        // before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Both entry points are looked up under the tag PayBottomDialog; if no fragment has that
        // tag, the next line throws a NullPointerException.
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag("PayBottomDialog");
        TextView priceText = dialog.requireDialog().findViewById(R.id.tv_price);
        assertEquals(price, priceText.getText().toString());
        // The root view of the dialog's window is returned, so callers can find any row by its id.
        return priceText.getRootView();
    }

    /** The way's order on the server, for its goods and provider type. */
    private PaymentRoutes.Transaction ordered(String goodsId, String providerType) {
        // Exactly one transaction is awaited; result clears the map after each way, so the one
        // present is the order this way just made.
        Await.until("the order", () -> payments.transactions.size() == 1);
        PaymentRoutes.Transaction order = payments.transactions.values().iterator().next();
        // Goods id and provider type are compared as one joined string, so a mismatch shows both
        // values, for example "goods-cn 1" for Alipay.
        assertEquals(goodsId + " " + providerType, order.goodsId + " " + order.providerType);
        return order;
    }

    /** The way's result; its order, if it made one, stays unpaid. */
    private void result(String expected) {
        // The first outcome is awaited and then must be the only one, so a way that reports twice
        // fails.
        Await.until(expected, () -> !results.isEmpty());
        assertEquals(List.of(expected), results);
        // If the way made no order, the map is empty and this check passes without testing
        // anything.
        payments.transactions.values().forEach(order -> assertEquals(0, order.status));
        results.clear();
        // Clearing both collections lets the next way's ordered and result calls start from empty.
        payments.transactions.clear();
    }

    private void alipay(View row) {
        row.performClick();
        ordered("goods-cn", "1");
        result("alipay failed 4000");
    }

    private void weChatPay(View row) {
        row.performClick();
        // The transaction id returned by ordered is what the WeChat pay request must carry before
        // the answer is sent.
        awaitWeChatPayRequest(ordered("goods-cn", "2").id);
        // WeChat's answer code -2 is expected to reach the listener as "wechat cancelled".
        weChatAnswers(-2);
        result("wechat cancelled");
    }

    /** The order's PayPal page opens, and is closed unpaid. */
    private void payPal(View row) {
        row.performClick();
        ordered("vip_year", "4");
        // The page is started on the application, so the application's started-activity queue is
        // polled rather than the dialog's activity.
        Await.until("the PayPal page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PayPalH5Activity.class.getName(), page.getComponent().getClassName());
        // The page is built from the captured intent and then finished with no checkout; its full
        // pause, stop and destroy is followed by the expected cancel.
        ActivityController<PayPalH5Activity> controller = Robolectric.buildActivity(PayPalH5Activity.class, page).setup();
        controller.get().finish();
        controller.pause().stop().destroy();
        result("paypal cancelled");
    }

    /** Google Play's purchase flow opens for the in-app product and ends with no purchase (ERROR, 6). */
    private void googlePlay(View row) {
        row.performClick();
        // No server order is awaited for Google Play; only the listener's failure code 6 is
        // checked.
        result("googlepay failed 6");
    }

    @Test
    public void payBottomDialogPaysByAlipayWeChatPayPayPalAndGooglePlay() {
        // The overseas dialog reuses the same two row ids, rl_ali_pay and rl_wechat_pay, for
        // PayPal and Google Play.
        china.pay(fragments);
        View dialog = shown("¥68");
        alipay(dialog.findViewById(R.id.rl_ali_pay));
        weChatPay(dialog.findViewById(R.id.rl_wechat_pay));
        // The China dialog is dismissed first, so only one fragment with the tag exists when shown
        // looks it up for the overseas dialog.
        china.dismissDialog();

        oversea.pay(fragments);
        dialog = shown("$9.99");
        payPal(dialog.findViewById(R.id.rl_ali_pay));
        googlePlay(dialog.findViewById(R.id.rl_wechat_pay));
    }

    @Test
    public void payBottomDialogFragmentPaysByAlipayWeChatPayPayPalAndGooglePlay() {
        // The bottom sheet's rows are rl_payment_1 and rl_payment_2, and the sheet is opened again
        // before each way is tapped.
        china.payWithBottomSheet(fragments);
        alipay(shown("¥68").findViewById(R.id.rl_payment_1));
        china.payWithBottomSheet(fragments);
        weChatPay(shown("¥68").findViewById(R.id.rl_payment_2));

        oversea.payWithBottomSheet(fragments);
        payPal(shown("$9.99").findViewById(R.id.rl_payment_1));
        oversea.payWithBottomSheet(fragments);
        googlePlay(shown("$9.99").findViewById(R.id.rl_payment_2));
    }

    @Test
    public void aSecondTapShowsNoSecondDialogAndATurnedDialogStillPays() {
        // A controller is kept, unlike the activity from setUp, so that recreate can stand in for
        // a configuration change.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragments = screen.get().getSupportFragmentManager();
        china.pay(fragments);
        // A second pay call while the dialog is up must still leave only one fragment in the
        // manager.
        china.pay(fragments);
        shown("¥68");
        assertEquals(1, fragments.getFragments().size());
        // recreate rebuilds the activity, so the manager is fetched again from the new instance;
        // the restored dialog must still show the price and complete an Alipay attempt.
        screen.recreate();
        fragments = screen.get().getSupportFragmentManager();
        alipay(shown("¥68").findViewById(R.id.rl_ali_pay));
        ((DialogFragment) fragments.findFragmentByTag("PayBottomDialog")).dismiss();

        // The same double call and recreate checks are repeated for the bottom-sheet path, which
        // is looked up under the same tag.
        china.payWithBottomSheet(fragments);
        china.payWithBottomSheet(fragments);
        shown("¥68");
        assertEquals(1, fragments.getFragments().size());
        screen.recreate();
        fragments = screen.get().getSupportFragmentManager();
        alipay(shown("¥68").findViewById(R.id.rl_payment_1));
    }
}
