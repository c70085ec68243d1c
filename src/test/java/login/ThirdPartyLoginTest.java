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

import androidx.fragment.app.FragmentActivity;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.dratalor.account.main.R;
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

import accountevent.AccountEvents;
import app.login.FlagStore;
import app.startup.AppInitializer;
import logincore.LoginCore;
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
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Rule
    public ApiServerRule api = new ApiServerRule();

    private final List<AccountEvents.PrimaryUnbindEvent> logins = new CopyOnWriteArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    /** The login screen open now. */
    private ActivityController<AccountLoginActivity> screen;

    private void region(boolean mainland) {
        FlagStore.INSTANCE.setOverrideFlag(true);
        FlagStore.INSTANCE.setEnabledFlag(mainland);
        ActivityResultHelper.Launcher.observe(event -> {
            if (event instanceof AccountEvents.PrimaryUnbindEvent) logins.add((AccountEvents.PrimaryUnbindEvent) event);
        });
        idle();
    }

    @After
    public void tearDown() {
        FlagStore.INSTANCE.setOverrideFlag(false);
        LoginDataManager.INSTANCE.clearDataInfo();
        Tencent.account = null;
        DDShareApiFactory.account = null;
        TwitterAuthClient.account = null;
        LoginCore.phoneNumber = null;
        WXSytaRexManager.INSTANCE.setOneKeyPrepare(false);
        AppInitializer.getInstance().setTwitterEnabled(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(String what) {
        Await.until(what, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The login screen started with a method, as the host starts it; the method's provider starts at
     * once (overseas it waits out the second in which the screens ignore another tap).
     */
    private AccountLoginActivity loginWith(String method) throws InterruptedException {
        Thread.sleep(1050);
        if (screen != null) screen.pause().stop().destroy();
        AccountLoginActivity.Companion.startWithExtras(app, method, "", false);
        screen = Robolectric.buildActivity(AccountLoginActivity.class, nextStarted("the login screen")).setup();
        idle();
        return screen.get();
    }

    /** The user the app holds once the login went through, and the method it was made with. */
    private BaseUserInfo loggedIn(String method) {
        Await.until(method + " login", () -> !logins.isEmpty());
        assertEquals(method, logins.remove(0).getLoginMethod());
        BaseUserInfo user = LoginDataManager.INSTANCE.getUserInfo();
        assertEquals(api.server.users.get(user.getUser_id()).apiToken, user.getApi_token());
        return user;
    }

    @Test
    public void wechatQqAndDingTalkLoginsInTheMainland() throws Exception {
        region(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        loginWith("wechat");
        // WeChat's app answers the request with a code for its user, through the app's entry screen
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = OauthRoutes.issue("wechat", "wx-ann");
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = answer;
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MMessageActV2.send(app, args);
        Robolectric.buildActivity(WXEntryActivity.class, nextStarted("WeChat's answer")).setup();
        String annId = loggedIn("wechat").getUser_id();

        Tencent.account = "qq-bob";
        loginWith("qq");
        String bobId = loggedIn("qq").getUser_id();
        loginWith("qq");
        assertEquals("the same QQ user is the same account", bobId, loggedIn("qq").getUser_id());
        assertNotEquals(annId, bobId);

        DDShareApiFactory.account = "dd-cat";
        loginWith("dingding");
        Robolectric.buildActivity(DDShareActivity.class, nextStarted("DingTalk's answer")).setup();
        assertNotEquals(bobId, loggedIn("dingding").getUser_id());
    }

    @Test
    public void googleFacebookAndTwitterLoginsOverseas() throws Exception {
        region(false);
        AccountLoginActivity login = loginWith("");
        login.findViewById(R.id.rl_login_google).performClick();
        Intent signIn = nextStarted("Google's sign-in");
        assertTrue(signIn.getComponent().getClassName().endsWith(".SignInHubActivity"));
        Intent signedIn = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"tokenId\":\"" + OauthRoutes.issue("google", "g-eve")
                        + "\",\"expirationTime\":\"4000000000\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g-eve\"}"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signedIn);
        loggedIn("google");

        login = loginWith("facebook");
        Intent facebook = nextStarted("Facebook's login");
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        LoginClient.Request request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken(OauthRoutes.issue("facebook", "fb-fay"), request.getApplicationId(), "fb-fay",
                request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
        loggedIn("facebook");

        // Twitter, which the app enables at consent, with no Twitter user on the device, then with one
        AppInitializer.getInstance().setTwitterEnabled(true).onPrivacyAgreed();
        login = loginWith("twitter");
        assertTrue(logins.isEmpty());
        TwitterAuthClient.account = "tw-dan";
        loginWith("twitter");
        assertEquals("tw-dan", loggedIn("twitter").getNickname());
    }

    @Test
    public void oneKeyLoginAndTheFallbackWithoutIt() {
        region(true);
        AppInitializer.getInstance().onPrivacyAgreed(); // the one-key SDK starts at consent
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // no SIM the operator knows: the phone screen instead
        AccountStartUtil.INSTANCE.launch(host, "test", null);
        assertEquals(AccountPhoneHomeActivity.class.getName(), nextStarted("the phone screen").getComponent().getClassName());

        LoginCore.phoneNumber = "13700137000";
        AccountStartUtil.INSTANCE.launch(host, "test", null);
        assertEquals("13700137000", loggedIn("quicklogin").getTelephone());
        assertEquals(1, api.server.users.size());
    }
}
