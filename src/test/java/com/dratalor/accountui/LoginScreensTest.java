/*
 * Drives the account screens through their views as a user would: launching through
 * AccountStartUtil, tapping, typing and following each started intent into the next activity.
 * region picks the mainland or overseas flows and records each PrimaryUnbindEvent with the VIP
 * data present at that moment. loggedIn waits for that pair and checks the stored user against the
 * server's record. Taps are spaced over a second apart and the main looper is idled after each
 * step, so debouncing and posted work do not hide results. Server replies are awaited with
 * Await.until, and refusals are checked by the latest toast's text.
 */
package com.dratalor.accountui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dratalor.account.main.R;
import com.dratalor.accountui.ui.activity.AccountHostActivity;
import com.dratalor.accountui.ui.activity.AccountLoginActivity;
import com.dratalor.accountui.ui.activity.AccountPhoneHomeActivity;
import com.dratalor.accountui.ui.activity.AccountRegisterActivity;
import com.dratalor.accountui.ui.fragment.OtherBottomFragment;
import com.dratalor.accountui.ui.fragment.PrivacyAffirmDialog;
import com.dratalor.accountui.util.AccountStartUtil;
import com.dratalor.commondata.LoginDataManager;
import com.dratalor.commondata.VipDataManager;
import com.dratalor.commondata.bean.BaseUserInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import accountevent.AccountEvents;
import app.login.FlagStore;
import login.ActivityResultHelper;
import server.ApiServer;
import testutil.ApiServerRule;
import testutil.Await;

/** The login and register screens, driven as a user drives them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    /**
     * Gives each test an ApiServer holding its users, the codes it sends and its request log.
     */
    @Rule
    public ApiServerRule api = new ApiServerRule();

    /** The logins the app announces (MainActivity listens for these), each with the VIP data held at that moment. */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * Forces the region flag, and clears VIP so loggedIn can tell that a login loaded it. It then
     * records every PrimaryUnbindEvent followed by the VIP info read at that moment, which makes
     * two entries per login.
     */
    private void region(boolean mainland) {
        FlagStore.INSTANCE.setOverrideFlag(true);
        FlagStore.INSTANCE.setEnabledFlag(mainland);
        VipDataManager.INSTANCE.clearDataInfo();
        ActivityResultHelper.Launcher.observe(event -> {
            if (event instanceof AccountEvents.PrimaryUnbindEvent) {
                events.add(event);
                events.add(VipDataManager.INSTANCE.getVipInfo());
            }
        });
        // Runs whatever the main looper has pending before the test starts acting.
        idle();
    }

    @After
    public void tearDown() {
        // Undoes the forced region and logs out, so the next test starts with no stored user.
        FlagStore.INSTANCE.setOverrideFlag(false);
        LoginDataManager.INSTANCE.clearDataInfo();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap as a user makes it: the screens ignore taps that come within a second of the last one. */
    private static void tap(View view) throws InterruptedException {
        // 1050 ms clears the one-second window in which the screens drop repeated taps.
        Thread.sleep(1050);
        // performClick returns false when the view has no click listener, so this catches taps on
        // an inert view.
        assertTrue(view.performClick());
        idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The screen the app opened last, brought up. */
    private static <T extends Activity> T opened(Class<T> screen) {
        // The start can come after posted work, so this waits until an intent is queued.
        // getNextStartedActivity then takes that intent off the queue, so each call sees the next
        // screen in order.
        Await.until(screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Idles first so that pending fragment transactions have run, then returns the first fragment
     * of the type or fails.
     */
    private static <T extends DialogFragment> T shown(FragmentActivity screen, Class<T> type) {
        idle();
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private String lastCode() {
        // Takes the text after the last space of the newest log line; a line ending " 4821" gives
        // "4821".
        String line = api.server.log.get(api.server.log.size() - 1);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** The user the app holds after a login went through, checked against the server's session. */
    private BaseUserInfo loggedIn(String method, ApiServer.User expected) {
        // Two entries mean one event and its VIP snapshot. The list is cleared at the end so the
        // next login can be awaited the same way.
        Await.until("the login event", () -> events.size() == 2);
        AccountEvents.PrimaryUnbindEvent event = (AccountEvents.PrimaryUnbindEvent) events.get(0);
        assertEquals(method, event.getLoginMethod());
        // Non-null only because something loaded VIP during the login before the event went out,
        // since region cleared it.
        assertNotNull("VIP is loaded before the event", events.get(1));
        BaseUserInfo user = LoginDataManager.INSTANCE.getUserInfo();
        assertEquals(expected.apiToken, user.getApi_token());
        assertEquals(expected.id, user.getUser_id());
        events.clear();
        return user;
    }

    private static void assertToast(int text) {
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainlandPhoneAndCodeLoginFromTheHomeScreen() throws Exception {
        region(true);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // In the mainland region the launch opens the phone home screen first.
        AccountStartUtil.INSTANCE.launch(host, "test", null);
        AccountPhoneHomeActivity home = opened(AccountPhoneHomeActivity.class);

        // the other-login sheet offers the other ways in
        tap(home.findViewById(R.id.tv_login_other));
        OtherBottomFragment sheet = shown(home, OtherBottomFragment.class);
        // In the mainland region the sheet shows the WeChat row.
        assertEquals(View.VISIBLE, sheet.requireView().findViewById(R.id.rl_wechat).getVisibility());
        sheet.dismiss();

        // the privacy dialog stops the login until it is accepted
        tap(home.findViewById(R.id.tv_login_phone));
        PrivacyAffirmDialog privacy = shown(home, PrivacyAffirmDialog.class);
        // Nothing is started while the privacy dialog is up; only agreeing opens the login screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        tap(privacy.requireView().findViewById(R.id.tv_agree));
        AccountLoginActivity login = opened(AccountLoginActivity.class);

        // empty and malformed numbers are refused before anything is sent
        tap(login.findViewById(R.id.tv_captcha_get));
        assertToast(res.StringRes.accountEmpty);
        type(login, R.id.et_account, "12345");
        tap(login.findViewById(R.id.tv_captcha_get));
        assertToast(res.StringRes.phoneInvalid);
        // An empty server log shows that both refusals were made on the device.
        assertTrue(api.server.log.isEmpty());

        type(login, R.id.et_account, "13800138000");
        tap(login.findViewById(R.id.tv_captcha_get));
        Await.until("the code", () -> !api.server.log.isEmpty());
        String code = lastCode();
        // Picks a code that surely differs: 4321 if the sent code is 1234, otherwise 1234.
        type(login, R.id.et_captcha, code.equals("1234") ? "4321" : "1234");
        tap(login.findViewById(R.id.tv_login));
        Await.until("the refusal", () -> RuntimeEnvironment.getApplication().getString(res.StringRes.errorStatus11001)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The refused code leaves no user stored.
        assertNull(LoginDataManager.INSTANCE.getUserInfo());

        type(login, R.id.et_captcha, code);
        tap(login.findViewById(R.id.tv_login));
        // A code login on an unknown number creates the account, so the expected user is read back
        // from the server.
        Await.until("the account the code made", () -> api.server.userByPhone("13800138000") != null);
        BaseUserInfo user = loggedIn("verificationcode", api.server.userByPhone("13800138000"));
        assertEquals("13800138000", user.getTelephone());
        // After a successful login the login screen finishes itself.
        Await.until("the login screen closed", login::isFinishing);
    }

    @Test
    public void mainlandPasswordLoginByPhoneOrEmail() throws Exception {
        region(true);
        ApiServer.User phoneUser = api.server.createUser(null, "13900139000", "secret-1");
        ApiServer.User mailUser = api.server.createUser("mail@mail.example", null, "secret-2");

        // Opens the login screen straight into phone-password mode, without the home screen.
        AccountLoginActivity.Companion.startWithExtras(RuntimeEnvironment.getApplication(), "phonepassword", "", false);
        AccountLoginActivity login = opened(AccountLoginActivity.class);
        type(login, R.id.et_account, "13900139000");
        type(login, R.id.et_password, "wrong-pass");
        tap(login.findViewById(R.id.tv_login));
        Await.until("the refusal", () -> RuntimeEnvironment.getApplication().getString(res.StringRes.errorStatus11040)
                .equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password stores nothing, and the next attempt on the same screen still goes
        // through.
        assertNull(LoginDataManager.INSTANCE.getUserInfo());
        type(login, R.id.et_password, "secret-1");
        tap(login.findViewById(R.id.tv_login));
        loggedIn("phonepassword", phoneUser);

        AccountLoginActivity.Companion.startWithExtras(RuntimeEnvironment.getApplication(), "emailpassword", "", false);
        login = opened(AccountLoginActivity.class);
        type(login, R.id.et_account, "mail@mail.example");
        // Five characters is below the length the screen accepts, so the screen refuses it with
        // the length tip.
        type(login, R.id.et_password, "12345");
        tap(login.findViewById(R.id.tv_login));
        assertToast(res.StringRes.passwordLengthTip);
        type(login, R.id.et_password, "secret-2");
        tap(login.findViewById(R.id.tv_login));
        loggedIn("emailpassword", mailUser);
    }

    @Test
    public void overseasEmailLoginAndRegistration() throws Exception {
        region(false);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // In the overseas region the launch opens the email login screen directly.
        AccountStartUtil.INSTANCE.launch(host, "test", null);
        AccountLoginActivity login = opened(AccountLoginActivity.class);

        type(login, R.id.et_account, "not-an-email");
        type(login, R.id.et_password, "secret-3");
        tap(login.findViewById(R.id.tv_login));
        // A malformed email is refused before any request. A well-formed unknown one reaches the
        // server and is refused there.
        assertToast(res.StringRes.emailInvalid);
        type(login, R.id.et_account, "new@mail.example");
        tap(login.findViewById(R.id.tv_login));
        Await.until("the refusal of an unknown account", () -> RuntimeEnvironment.getApplication()
                .getString(res.StringRes.invalidCredentials).equals(ShadowToast.getTextOfLatestToast()));

        // register that account: the app logs the new user in
        tap(login.findViewById(R.id.ll_register));
        AccountRegisterActivity register = opened(AccountRegisterActivity.class);
        type(register, R.id.et_account, "new@mail.example");
        type(register, R.id.et_password, "secret-3");
        tap(register.findViewById(R.id.tv_register));
        Await.until("the sign-up", () -> api.server.userByEmail("new@mail.example") != null);
        ApiServer.User created = api.server.userByEmail("new@mail.example");
        // Registration logs the new user in, and the event reports it as an email-password login.
        loggedIn("emailpassword", created);

        // a second sign-up with it is refused
        register = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
        // This screen is built directly rather than from an intent. The server refuses a second
        // sign-up with the same email.
        type(register, R.id.et_account, "new@mail.example");
        type(register, R.id.et_password, "secret-4");
        tap(register.findViewById(R.id.tv_register));
        Await.until("the refusal", () -> RuntimeEnvironment.getApplication().getString(res.StringRes.errorStatus11020)
                .equals(ShadowToast.getTextOfLatestToast()));

        // log out, then in with the registered account
        LoginDataManager.INSTANCE.clearDataInfo();
        // A fresh login screen after the stored login was cleared, so this login starts logged
        // out.
        login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        idle();
        type(login, R.id.et_account, "new@mail.example");
        type(login, R.id.et_password, "secret-3");
        tap(login.findViewById(R.id.tv_login));
        loggedIn("emailpassword", created);
    }

    @Test
    public void thePrivacyDialogOfTheOneKeyPageIsShownOnceAfterTheScreenTurns() throws Exception {
        FragmentActivity page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Starts the host with the privacy-affirm extra, which shows PrivacyAffirmDialog.
        AccountHostActivity.Companion.start(page, "extra_privacy_affirm");
        ActivityController<AccountHostActivity> host = Robolectric.buildActivity(AccountHostActivity.class,
                shadowOf(page).getNextStartedActivity()).setup();
        shown(host.get(), PrivacyAffirmDialog.class);
        host.recreate();
        idle();
        // After recreate the fragment manager holds one fragment, so the restored dialog was not
        // shown a second time.
        assertEquals(1, host.get().getSupportFragmentManager().getFragments().size());
        // One-key auth is turned off first, so the check after agreeing shows that agreeing turned
        // it back on.
        AccountStartUtil.INSTANCE.setOneKeyAuthEnabled(false);
        tap(shown(host.get(), PrivacyAffirmDialog.class).requireView().findViewById(R.id.tv_agree));
        assertTrue(AccountStartUtil.INSTANCE.getOneKeyAuthEnabled());
    }

    @Test
    public void aLoginAfterTheScreenTurnsWithTheOtherLoginSheetOpen() throws Exception {
        region(true);
        ApiServer.User user = api.server.createUser(null, "13700137001", "secret-5");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AccountStartUtil.INSTANCE.launch(host, "test", null);
        Await.until("the phone screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<AccountPhoneHomeActivity> home = Robolectric.buildActivity(AccountPhoneHomeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        tap(home.get().findViewById(R.id.tv_login_other));
        shown(home.get(), OtherBottomFragment.class);
        // The sheet must be restored after recreate, and a login started afterwards must still
        // deliver its event.
        home.recreate();
        shown(home.get(), OtherBottomFragment.class);

        AccountLoginActivity.Companion.startWithExtras(RuntimeEnvironment.getApplication(), "phonepassword", "", false);
        AccountLoginActivity login = opened(AccountLoginActivity.class);
        type(login, R.id.et_account, "13700137001");
        type(login, R.id.et_password, "secret-5");
        tap(login.findViewById(R.id.tv_login));
        loggedIn("phonepassword", user);
    }
}
