/*
 * Exercises the pay sheet as PaymentManager starts it for the China and overseas flows, reading
 * each outcome as the value or error code passed to the Flutter MethodChannel.Result that setUp
 * installs. The China sheet offers Alipay and WeChat Pay and the overseas sheet offers PayPal and
 * Google Play. Tests tap an option row, wait for the server order, play the outside app's answer,
 * and compare the recorded codes: 0 for a paid order, 1 where paying ends unpaid, and 3 on a
 * cancel. One test moves the main looper's clock a second at a time to count the transaction polls
 * up to their limit of 50.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Apps.awaitWeChatPayRequest;
import static testutil.Apps.install;
import static testutil.Apps.installWeChat;
import static testutil.Apps.weChatAnswers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.pelnemex.lightpdf.R;
import com.pelnemex.payment.ui.activity.PayPalH5Activity;

import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.PaymentRoutes;
import testutil.ApiServerRule;
import testutil.Await;

/** The pay sheet and each way to pay, started through PaymentManager as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (a package name no other test gives), so the coroutine clock set below stays here.
@Config(instrumentedPackages = "payment.clock")
public class PaymentManagerTest {
    @Rule
    public ApiServerRule api = new ApiServerRule();

    /**
     * Success values, error codes and the notImplemented marker are kept in arrival order; tests
     * compare the whole list, so an extra result fails.
     */
    private final List<Object> codes = new CopyOnWriteArrayList<>();
    private FragmentActivity activity;
    private String token;
    private PaymentRoutes payments;

    @Before
    public void setUp() throws Exception {
        // Coroutine delays off the main thread follow the main looper's clock, which the tests move.
        System.setProperty("kotlinx.coroutines.main.delay", "true");
        // Class.forName initialises DefaultExecutorKt while the property is set, so its static
        // setup reads it; the property is then cleared because only that class load needs it.
        Class.forName("kotlinx.coroutines.DefaultExecutorKt");
        System.clearProperty("kotlinx.coroutines.main.delay");
        token = api.server.login(api.server.createUser("ann@mail.example", null, "secret1"));
        payments = PaymentRoutes.of(api.server);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The callback is set on the singleton in every test, so results land in this instance's
        // codes.
        PaymentManager.getInstance().setPayResultCallback(new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                codes.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the error code is recorded, so an error and a success with equal values
                // look the same in codes.
                codes.add(errorCode);
            }

            @Override
            public void notImplemented() {
                codes.add("notImplemented");
            }
        });
    }

    @After
    public void tearDown() {
        // The billing products and purchases are static, so both are cleared here or they would
        // carry into the next test.
        BillingClient.products.clear();
        BillingClient.purchases.clear();
    }

    private View sheet() {
        // Running the pending looper work commits the sheet's fragment before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PayBottomDialog");
        assertNotNull("the pay sheet is shown", sheet);
        return sheet.requireDialog().findViewById(R.id.price_text).getRootView();
    }

    private static String text(View sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    private static boolean shown(View sheet, int id) {
        return sheet.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View chinaSheet() {
        // The fourth argument is the price the sheet must show in price_text, and the token ties
        // the order to the logged-in user.
        PaymentManager.getInstance().startChinaPay(activity.getSupportFragmentManager(), "Year VIP", "goods-cn", "$9.99", token);
        return sheet();
    }

    private View overseasSheet() {
        // vip_year is what the PayPal order later carries as its goods id.
        PaymentManager.getInstance().startOverseasPay(activity.getSupportFragmentManager(), "Year VIP", "vip_year", "goods-cn", "$9.99", "9.99", "USD", token);
        return sheet();
    }

    private PaymentRoutes.Transaction onlyTransaction() {
        // Exactly one order is awaited, so a second order or none times out.
        Await.until("the order on the server", () -> payments.transactions.size() == 1);
        return payments.transactions.values().iterator().next();
    }

    private View payWithWeChat() {
        // WeChat is installed before the sheet opens; the pay request must name the new order's id
        // before the test sends any answer.
        installWeChat();
        View sheet = chinaSheet();
        sheet.findViewById(R.id.option_two_layout).performClick();
        PaymentRoutes.Transaction order = onlyTransaction();
        assertEquals("goods-cn", order.goodsId);
        awaitWeChatPayRequest(order.id);
        return sheet;
    }

    @Test
    public void theChinaSheetShowsAlipayAndWeChatWithThePriceAndClosingItGivesCancel() {
        View sheet = chinaSheet();
        assertEquals("$9.99", text(sheet, R.id.price_text));
        assertEquals("Alipay", text(sheet, R.id.option_one_title));
        assertEquals("WeChat Pay", text(sheet, R.id.option_two_title));
        assertTrue(shown(sheet, R.id.option_one_layout) && shown(sheet, R.id.option_two_layout));

        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PayBottomDialog")).requireDialog().cancel();
        // Cancelling the dialog gives code 3 once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3), codes);
    }

    @Test
    public void alipayMakesTheOrderAndEndsUnpaid() {
        chinaSheet().findViewById(R.id.option_one_layout).performClick();
        PaymentRoutes.Transaction order = onlyTransaction();
        assertEquals("goods-cn", order.goodsId);
        Await.until("the result", () -> !codes.isEmpty());
        assertEquals(List.of(1), codes);
        // Status 0 shows the order stays unpaid after Alipay's result.
        assertEquals(0, order.status);
    }

    @Test
    public void weChatPayEndsAsWeChatAnswersWhenNotPaid() {
        payWithWeChat();
        weChatAnswers(-2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3), codes);
    }

    @Test
    public void aPaidOrderSucceedsOnceTheServerHasIt() {
        payWithWeChat();
        // The server order is marked 1 before WeChat answers 0, so the check that follows finds it
        // paid and reports 0.
        payments.transactions.values().iterator().next().status = 1;
        weChatAnswers(0);
        Await.until("the result", () -> !codes.isEmpty());
        assertEquals(List.of(0), codes);
    }

    @Test
    public void theTransactionCheckPollsWhileUnpaidAndStopsAtItsLimit() {
        payWithWeChat();
        PaymentRoutes.Transaction order = payments.transactions.values().iterator().next();
        weChatAnswers(0);
        // Each of the 50 polls is awaited by count, and none of them may produce a result while
        // the order is unpaid.
        for (int poll = 1; poll <= 50; poll++) {
            int n = poll;
            // The clock moves only while the next poll is due, so no poll is skipped or doubled.
            Await.until("poll " + n, () -> {
                if (order.queries.get() < n) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return order.queries.get() == n;
            });
            assertTrue(codes.isEmpty());
        }
        // After the 50th poll, one more second is moved per check until the result arrives; the
        // query count is checked afterwards.
        Await.until("the result after the last wait", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !codes.isEmpty();
        });
        // No 51st query is made, and the result after the limit is 1.
        assertEquals(50, order.queries.get());
        assertEquals(List.of(1), codes);
    }

    @Test
    public void theOverseasSheetShowsPayPalAndGooglePlayAndGooglePlayEndsUnpaid() throws Exception {
        View sheet = overseasSheet();
        assertEquals("$9.99", text(sheet, R.id.price_text));
        assertEquals("PayPal", text(sheet, R.id.option_one_title));
        assertEquals("Google Play", text(sheet, R.id.option_two_title));
        assertTrue(shown(sheet, R.id.option_one_layout) && shown(sheet, R.id.option_two_layout));

        // The packages and the vip_year subscription, 9990000 micros or 9.99 USD, are added only
        // after the sheet's contents are checked.
        install("com.google.android.gms", new Signature("00"), null);
        install("com.android.vending", new Signature("00"), null);
        BillingClient.products.add(new ProductDetails("{\"productId\":\"vip_year\",\"type\":\"subs\",\"name\":\"Year VIP\","
                + "\"subscriptionOfferDetails\":[{\"offerToken\":\"offer-1\",\"pricingPhases\":[{\"priceAmountMicros\":9990000,"
                + "\"priceCurrencyCode\":\"USD\",\"recurrenceMode\":1}]}]}"));
        sheet.findViewById(R.id.option_two_layout).performClick();
        Await.until("the result", () -> !codes.isEmpty());
        assertEquals(List.of(1), codes);
        // Google Play makes no server order, and its unpaid end gives 1.
        assertTrue(payments.transactions.isEmpty());
    }

    @Test
    public void payPalMakesTheOrderOpensItsPageAndClosingThePageGivesCancel() {
        overseasSheet().findViewById(R.id.option_one_layout).performClick();
        PaymentRoutes.Transaction order = onlyTransaction();
        assertEquals("vip_year", order.goodsId);
        Await.until("the PayPal page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PayPalH5Activity> controller = Robolectric.buildActivity(PayPalH5Activity.class, intent).setup();
        Activity page = controller.get();
        // The WebView is the first child of the content view, and it must have loaded the server's
        // checkout page for this order's id.
        WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(api.server.url() + "/checkout/" + order.id, shadowOf(webView).getLastLoadedUrl());

        page.finish();
        // The page is closed with no checkout, and the expected code is 3 once the looper runs.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3), codes);
    }
}
