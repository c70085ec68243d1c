/*
 * Runs the account module's third-party and one-key logins end to end under Robolectric. Each test
 * sets the region, opens the login screen as the host would, plays each provider's answer back
 * into the app, and checks the user the app then holds against the API server. region turns the
 * override flag on, picks mainland or overseas, and subscribes to the login events and the close
 * signal that loggedIn waits on. SDK accounts, flags and the stored user are static or singleton
 * state, so tests set them and tearDown resets them. Later tests bind a phone for a new WeChat
 * user, and link and unlink providers in the account centre through its confirm dialogs.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.dratalor.account.main.R;
import com.dratalor.accountui.ui.activity.AccountBinderActivity;
import com.dratalor.accountui.ui.activity.AccountCenterActivity;
import com.dratalor.accountui.ui.activity.AccountLoginActivity;
import com.dratalor.accountui.ui.activity.AccountPhoneHomeActivity;
import com.dratalor.accountui.util.AccountStartUtil;
import com.dratalor.commondata.LoginDataManager;
import com.dratalor.commondata.bean.BaseUserInfo;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.pelnemex.common.event.LiveEventBus;
import com.pelnemex.lightpdf.ddshare.DDShareActivity;
import com.pelnemex.lightpdf.wxapi.WXEntryActivity;
import com.pelnemex.onekeyjni.onekeysdk.WXSytaRexManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import accountevent.AccountEvents;
import app.login.FlagStore;
import app.startup.AppInitializer;
import logincore.LoginCore;
import hint.dialog.ConfirmDialog;
import server.ApiServer;
import server.OauthRoutes;
import testutil.ApiServerRule;
import testutil.Await;

/** Third-party and one-key login through the managers, each SDK answering as it does, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThirdPartyLoginTest.PlayServices.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public class ThirdPartyLoginTest {
    /** The device has Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        /**
         * Every Google Play services check reports SUCCESS; the class is listed in
         * instrumentedPackages so that Robolectric can apply this shadow to it.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Rule
    public ApiServerRule api = new ApiServerRule();

    /**
     * Login events collected from ActivityResultHelper.Launcher; loggedIn takes them oldest first
     * and checks the method each one carries.
     */
    private final List<AccountEvents.PrimaryUnbindEvent> logins = new CopyOnWriteArrayList<>();
    /** How often the login screens were told to close, and how many logins went through. */
    private final AtomicInteger closes = new AtomicInteger();
    /**
     * The running count of logins checked so far, which loggedIn compares with closes, so each
     * login must bring at least one more close signal.
     */
    private int loginCount;
    private final Context app = RuntimeEnvironment.getApplication();
    /** The login screen open now. */
    private ActivityController<AccountLoginActivity> screen;

    /**
     * The mainland tests pass true and the overseas tests pass false; the override flag makes the
     * stored value count instead of any detected region.
     */
    private void region(boolean mainland) {
        FlagStore.INSTANCE.setOverrideFlag(true);
        FlagStore.INSTANCE.setEnabledFlag(mainland);
        // Subscriptions are made before any login starts, so no login event or close signal is
        // missed.
        ActivityResultHelper.Launcher.observe(event -> {
            if (event instanceof AccountEvents.PrimaryUnbindEvent) logins.add((AccountEvents.PrimaryUnbindEvent) event);
        });
        // Every post on account_same_close counts, whatever value it carries.
        LiveEventBus.get().with("account_same_close").myObserveForever(value -> closes.incrementAndGet());
        idle();
    }

    @After
    public void tearDown() throws InterruptedException {
        // what the app's workers still post lands on this test's main looper, not on a dead one
        Thread.sleep(200);
        // The pending posts then run here, before the static state below is reset.
        idle();
        // Each item reset here is static or singleton state; left set, it would make the next test
        // start logged in, or with an SDK account or phone number already present.
        FlagStore.INSTANCE.setOverrideFlag(false);
        LoginDataManager.INSTANCE.clearDataInfo();
        Tencent.account = null;
        DDShareApiFactory.account = null;
        TwitterAuthClient.account = null;
        LoginCore.phoneNumber = null;
        WXSytaRexManager.INSTANCE.setOneKeyPrepare(false);
        AppInitializer.getInstance().setPrivacyAccepted(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call pops exactly one started intent, in the order the app started them.
     */
    private Intent nextStarted(String what) {
        Await.until(what, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The login screen started with a method, as the host starts it; the method's provider starts at
     * once (overseas it waits out the second in which the screens ignore another tap).
     */
    private AccountLoginActivity loginWith(String method) throws InterruptedException {
        // 1050 ms clears the one-second window with a margin; the previous screen is torn down so
        // it does not stay alive next to the new one.
        Thread.sleep(1050);
        if (screen != null) screen.pause().stop().destroy();
        // startWithExtras only starts an intent; the activity is then built from that intent, so
        // the method extra reaches onCreate.
        AccountLoginActivity.Companion.startWithExtras(app, method, "", false);
        screen = Robolectric.buildActivity(AccountLoginActivity.class, nextStarted("the login screen")).setup();
        idle();
        return screen.get();
    }

    /** The user the app holds once the login went through, and the method it was made with. */
    private BaseUserInfo loggedIn(String method) {
        // The oldest login event is removed and must carry the method this login used.
        Await.until(method + " login", () -> !logins.isEmpty());
        assertEquals(method, logins.remove(0).getLoginMethod());
        // count is fixed before the lambda reads it, so for example the third login waits until
        // closes reaches 3.
        int count = ++loginCount;
        Await.until("the login screens told to close", () -> closes.get() >= count);
        BaseUserInfo user = LoginDataManager.INSTANCE.getUserInfo();
        // The token the app holds must equal the server user's token for the same id, which shows
        // the app stored what the server issued.
        assertEquals(api.server.users.get(user.getUser_id()).apiToken, user.getApi_token());
        return user;
    }

    /**
     * A bare PackageInfo with WeChat's package name makes the package manager list WeChat as
     * installed.
     */
    private void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** WeChat's app answers the app's request with a code for its user, through the app's entry screen. */
    private void wechatAnswers(String user) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // The code is issued by OauthRoutes for this provider and user, so the user passed in
        // decides which account the login reaches.
        resp.code = OauthRoutes.issue("wechat", user);
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // The wx_token_key entry is added next to the response fields written by toBundle.
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = answer;
        // Older started intents are dropped, so nextStarted returns the entry screen that
        // MMessageActV2.send starts rather than a leftover intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MMessageActV2.send(app, args);
        // Building WXEntryActivity from that intent delivers WeChat's answer to the app.
        Robolectric.buildActivity(WXEntryActivity.class, nextStarted("WeChat's answer")).setup();
    }

    @Test
    public void wechatQqAndDingTalkLoginsInTheMainland() throws Exception {
        region(true);
        installWechat();
        loginWith("wechat");
        wechatAnswers("wx-ann");
        String annId = loggedIn("wechat").getUser_id();

        // With the static Tencent.account set, the QQ login completes with no answer replayed by
        // the test, unlike WeChat.
        Tencent.account = "qq-bob";
        loginWith("qq");
        String bobId = loggedIn("qq").getUser_id();
        loginWith("qq");
        // A second login with the same QQ account must reach the same user id.
        assertEquals("the same QQ user is the same account", bobId, loggedIn("qq").getUser_id());
        assertNotEquals(annId, bobId);

        DDShareApiFactory.account = "dd-cat";
        loginWith("dingding");
        // DingTalk's answer comes back through DDShareActivity, built from the intent the app
        // started.
        Robolectric.buildActivity(DDShareActivity.class, nextStarted("DingTalk's answer")).setup();
        assertNotEquals(bobId, loggedIn("dingding").getUser_id());
    }

    @Test
    public void googleFacebookAndTwitterLoginsOverseas() throws Exception {
        region(false);
        AccountLoginActivity login = loginWith("");
        // With an empty method no provider starts on its own, so Google sign-in is started by
        // tapping its row.
        login.findViewById(R.id.rl_login_google).performClick();
        Intent signIn = nextStarted("Google's sign-in");
        assertTrue(signIn.getComponent().getClassName().endsWith(".SignInHubActivity"));
        // The result carries a sign-in account built from JSON whose tokenId is a code issued by
        // OauthRoutes, plus a success status; receiveResult delivers it as the sign-in screen's
        // result.
        Intent signedIn = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"tokenId\":\"" + OauthRoutes.issue("google", "g-eve")
                        + "\",\"expirationTime\":\"4000000000\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g-eve\"}"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signedIn);
        loggedIn("google");

        login = loginWith("facebook");
        Intent facebook = nextStarted("Facebook's login");
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // The request is read back from the started intent, so the token uses the app id and
        // permissions the app asked for.
        LoginClient.Request request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken(OauthRoutes.issue("facebook", "fb-fay"), request.getApplicationId(), "fb-fay",
                request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
        loggedIn("facebook");

        // Twitter, which the app enables at consent, with no Twitter user on the device, then with one
        login = loginWith("twitter");
        // With no Twitter account set, the first attempt produces no login event.
        assertTrue(logins.isEmpty());
        TwitterAuthClient.account = "tw-dan";
        loginWith("twitter");
        // The logged-in user's nickname comes from the Twitter account name.
        assertEquals("tw-dan", loggedIn("twitter").getNickname());
    }

    @Test
    public void oneKeyLoginAndTheFallbackWithoutIt() {
        region(true);
        // launch takes a FragmentActivity host, so a plain one is built here.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // no SIM the operator knows: the phone screen instead
        AccountStartUtil.INSTANCE.launch(host, "test", null);
        assertEquals(AccountPhoneHomeActivity.class.getName(), nextStarted("the phone screen").getComponent().getClassName());

        // With a phone number set, the second launch logs in directly, with the quicklogin method.
        LoginCore.phoneNumber = "13700137000";
        AccountStartUtil.INSTANCE.launch(host, "test", null);
        assertEquals("13700137000", loggedIn("quicklogin").getTelephone());
        // The one-key login created the only user on the server.
        assertEquals(1, api.server.users.size());
    }

    /**
     * performClick returns true only if a click listener ran, so the assertion fails when the view
     * has none.
     */
    private static void tap(Activity screen, int id) throws InterruptedException {
        Thread.sleep(1050);
        assertTrue(screen.findViewById(id).performClick());
        idle();
    }

    /** The dialog the screen shows: its text, after tapping its confirm button. */
    private static String confirm(FragmentActivity screen) {
        idle();
        // The first ConfirmDialog among the screen's fragments is used; if there is none, an
        // AssertionError is thrown.
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) {
                ConfirmDialog dialog = (ConfirmDialog) f;
                // The text is read before the confirm click, which may dismiss the dialog and
                // remove its view.
                String text = ((TextView) dialog.requireView().findViewById(R.id.tv_content)).getText().toString();
                assertTrue(dialog.requireView().findViewById(R.id.tv_confirm).performClick());
                idle();
                return text;
            }
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void aWechatUserWithoutAnAccountBindsAPhoneFirst() throws Exception {
        region(true);
        AppInitializer.getInstance().setPrivacyAccepted(true); // as AccountUIApplication.start hands it on
        installWechat();
        loginWith("wechat");
        wechatAnswers("wx-hal");
        // The bind screen opens instead of a login, and the empty event list confirms that no
        // login has happened yet.
        AccountBinderActivity binder = Robolectric.buildActivity(AccountBinderActivity.class, nextStarted("the bind screen")).setup().get();
        idle();
        assertTrue(logins.isEmpty());
        ((EditText) binder.findViewById(R.id.et_phone)).setText("13600136000");
        tap(binder, R.id.tv_captcha_get);
        // The captcha shows up only as a server log line, whose last word is the code typed in
        // next.
        Await.until("the code", () -> !api.server.log.isEmpty());
        String line = api.server.log.get(0);
        assertTrue(line, line.startsWith("code forcebind 13600136000 "));
        ((EditText) binder.findViewById(R.id.et_captcha)).setText(line.substring(line.lastIndexOf(' ') + 1));
        // The agreement box is clicked only when it is not selected, so it ends up selected.
        if (!binder.findViewById(R.id.iv_check_box).isSelected()) binder.findViewById(R.id.iv_check_box).performClick();
        tap(binder, R.id.tv_confirm);
        // Binding finishes a WeChat login whose user now has the phone that was entered.
        BaseUserInfo user = loggedIn("wechat");
        assertEquals("13600136000", user.getTelephone());

        // the WeChat user is that account from now on
        loginWith("wechat");
        wechatAnswers("wx-hal");
        // The same WeChat user now goes straight into the bound account.
        assertEquals(user.getUser_id(), loggedIn("wechat").getUser_id());
    }

    @Test
    public void linkAndUnlinkInTheAccountCentre() throws Exception {
        region(true);
        installWechat();
        // a WeChat user whose account has no other way in can't unlink it
        loginWith("wechat");
        wechatAnswers("wx-ivy");
        String bare = loggedIn("wechat").getUser_id();
        AccountCenterActivity centre = Robolectric.buildActivity(AccountCenterActivity.class).setup().get();
        // A non-null tag on the WeChat row is treated as linked and null as unlinked, so the tag
        // shows when the linked accounts have loaded.
        Await.until("the linked accounts", () -> centre.findViewById(R.id.rl_wechat).getTag() != null);
        tap(centre, R.id.rl_wechat);
        // Confirming the unlink question brings a second dialog, whose text must be the
        // removeBindFail string.
        confirm(centre);
        Await.until("the refusal", () -> centre.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ConfirmDialog));
        assertEquals(app.getString(R.string.account_center_removeBindFail), confirm(centre));

        // an account with a phone links it: the bare account loses it once the user confirms
        ApiServer.User phoneUser = api.server.createUser(null, "13500135000", null);
        api.server.login(phoneUser);
        Gson gson = new Gson();
        // The server user is converted through Gson into a BaseUserInfo and saved, so the app
        // holds the phone user as logged in.
        LoginDataManager.INSTANCE.saveDataInfo(gson.fromJson(gson.toJson(phoneUser.toJson()), BaseUserInfo.class));
        AccountCenterActivity mine = Robolectric.buildActivity(AccountCenterActivity.class).setup().get();
        idle();
        // Tapping the unlinked row starts a WeChat login, which is answered with the WeChat user
        // already tied to the bare account.
        tap(mine, R.id.rl_wechat);
        wechatAnswers("wx-ivy");
        Await.until("the question", () -> mine.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ConfirmDialog));
        confirm(mine);
        Await.until("the link", () -> mine.findViewById(R.id.rl_wechat).getTag() != null);
        // The link moves the WeChat user: the phone user gains it and the bare account is left
        // with none.
        assertEquals(1, phoneUser.oauths.size());
        assertTrue(api.server.users.get(bare).oauths.isEmpty());

        // and unlinks it: it has its phone to log in with
        tap(mine, R.id.rl_wechat);
        // Confirming the unlink removes the WeChat link, since the phone account still has its
        // phone to log in with.
        confirm(mine);
        Await.until("the unlink", () -> phoneUser.oauths.isEmpty());
        Await.until("the row", () -> mine.findViewById(R.id.rl_wechat).getTag() == null);
    }

    @Test
    public void twitterLinksAndUnlinksInTheOverseasAccountCentre() throws Exception {
        region(false);
        ApiServer.User emailUser = api.server.createUser("joy@example.com", null, null);
        api.server.login(emailUser);
        Gson gson = new Gson();
        LoginDataManager.INSTANCE.saveDataInfo(gson.fromJson(gson.toJson(emailUser.toJson()), BaseUserInfo.class));
        AccountCenterActivity centre = Robolectric.buildActivity(AccountCenterActivity.class).setup().get();
        idle();
        // The Twitter row must be visible in the overseas account centre.
        assertEquals(View.VISIBLE, centre.findViewById(R.id.rl_twitter).getVisibility());
        TwitterAuthClient.account = "tw-joy";
        tap(centre, R.id.rl_twitter);
        // With a Twitter account set, the tap links it with no answer replayed by the test.
        Await.until("the link", () -> centre.findViewById(R.id.rl_twitter).getTag() != null);
        assertEquals(1, emailUser.oauths.size());

        tap(centre, R.id.rl_twitter);
        confirm(centre);
        Await.until("the unlink", () -> emailUser.oauths.isEmpty());
    }
}
