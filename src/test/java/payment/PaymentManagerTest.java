package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.pelnemex.lightpdf.R;
import com.pelnemex.payment.logic.WeChatPayLogic;
import com.pelnemex.payment.ui.activity.PayPalH5Activity;
import com.pelnemex.payment.ui.activity.WXPayEntryBaseActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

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

import java.lang.reflect.Field;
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
    /** The certificate the WeChat app is signed with, which the WeChat SDK checks for. */
    private static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355040613023836"
            + "31123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c"
            + "54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a30380603"
            + "55040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e74204365"
            + "6e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d343130313131313433"
            + "3933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713"
            + "085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e292043"
            + "6f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f752052657365617263"
            + "6820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a"
            + "864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d6"
            + "0cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba"
            + "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e9302"
            + "03010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce5458"
            + "42d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9"
            + "d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b8914"
            + "99";

    @Rule
    public ApiServerRule api = new ApiServerRule();

    private final List<Object> codes = new CopyOnWriteArrayList<>();
    private FragmentActivity activity;
    private String token;
    private PaymentRoutes payments;

    @Before
    public void setUp() throws Exception {
        // Coroutine delays off the main thread follow the main looper's clock, which the tests move.
        System.setProperty("kotlinx.coroutines.main.delay", "true");
        Class.forName("kotlinx.coroutines.DefaultExecutorKt");
        System.clearProperty("kotlinx.coroutines.main.delay");
        token = api.server.login(api.server.createUser("ann@mail.example", null, "secret1"));
        payments = PaymentRoutes.of(api.server);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PaymentManager.getInstance().setPayResultCallback(new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                codes.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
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
        BillingClient.products.clear();
        BillingClient.purchases.clear();
    }

    private static void install(String packageName, Signature signature, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The WeChat app as the WeChat SDK looks for it: its certificate and the screen that takes payments. */
    private static void installWeChat() {
        Bundle metaData = new Bundle();
        metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        install("com.tencent.mm", new Signature(WECHAT_CERTIFICATE), metaData);
    }

    private View sheet() {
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
        PaymentManager.getInstance().startChinaPay(activity.getSupportFragmentManager(), "Year VIP", "goods-cn", "$9.99", token);
        return sheet();
    }

    private View overseasSheet() {
        PaymentManager.getInstance().startOverseasPay(activity.getSupportFragmentManager(), "Year VIP", "vip_year", "goods-cn", "$9.99", "9.99", "USD", token);
        return sheet();
    }

    private PaymentRoutes.Transaction onlyTransaction() {
        Await.until("the order on the server", () -> payments.transactions.size() == 1);
        return payments.transactions.values().iterator().next();
    }

    /** What the WeChat app sends back to the app's WXPayEntryActivity after a payment. */
    private void weChatAnswers(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = activity.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        Context weChat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(weChat, args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(WXPayEntryBaseActivity.class.getName(), screen.activityInfo.targetActivity);
        Robolectric.buildActivity(WXPayEntryBaseActivity.class, intent).setup();
    }

    private View payWithWeChat() {
        installWeChat();
        View sheet = chinaSheet();
        sheet.findViewById(R.id.option_two_layout).performClick();
        PaymentRoutes.Transaction order = onlyTransaction();
        assertEquals("goods-cn", order.goodsId);
        Await.until("the pay request to WeChat", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Await.until("the order kept for WeChat's answer", () -> order.id.equals(keptOrder()));
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return sheet;
    }

    /** The order WeChatPayLogic keeps for WeChat's answer, once its request has gone out. */
    private static String keptOrder() {
        try {
            Field kept = WXPayEntryBaseActivity.class.getDeclaredField("orderBuilder");
            kept.setAccessible(true);
            WeChatPayLogic.Builder builder = (WeChatPayLogic.Builder) kept.get(null);
            return builder == null ? null : builder.getTransactionId();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theChinaSheetShowsAlipayAndWeChatWithThePriceAndClosingItGivesCancel() {
        View sheet = chinaSheet();
        assertEquals("$9.99", text(sheet, R.id.price_text));
        assertEquals("Alipay", text(sheet, R.id.option_one_title));
        assertEquals("WeChat Pay", text(sheet, R.id.option_two_title));
        assertTrue(shown(sheet, R.id.option_one_layout) && shown(sheet, R.id.option_two_layout));

        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PayBottomDialog")).requireDialog().cancel();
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
        for (int poll = 1; poll <= 50; poll++) {
            int n = poll;
            // The clock moves only while the next poll is due, so no poll is skipped or doubled.
            Await.until("poll " + n, () -> {
                if (order.queries.get() < n) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return order.queries.get() == n;
            });
            assertTrue(codes.isEmpty());
        }
        Await.until("the result after the last wait", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !codes.isEmpty();
        });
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

        install("com.google.android.gms", new Signature("00"), null);
        install("com.android.vending", new Signature("00"), null);
        BillingClient.products.add(new ProductDetails("{\"productId\":\"vip_year\",\"type\":\"subs\",\"name\":\"Year VIP\","
                + "\"subscriptionOfferDetails\":[{\"offerToken\":\"offer-1\",\"pricingPhases\":[{\"priceAmountMicros\":9990000,"
                + "\"priceCurrencyCode\":\"USD\",\"recurrenceMode\":1}]}]}"));
        sheet.findViewById(R.id.option_two_layout).performClick();
        Await.until("the result", () -> !codes.isEmpty());
        assertEquals(List.of(1), codes);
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
        WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(api.server.url() + "/checkout/" + order.id, shadowOf(webView).getLastLoadedUrl());

        page.finish();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3), codes);
    }
}
