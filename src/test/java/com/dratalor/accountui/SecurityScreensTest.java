/*
 * Drives the account screens under Robolectric against the ApiServerRule's local server, the way a
 * user would. Each test opens a screen, types into its fields and taps its buttons, then follows
 * the screens the app starts next. Verification codes are read from the server's log, and results
 * are checked both on screen and in the server's user records. Shared singletons are reset around
 * each test: LoginDataManager's LiveData, FlagStore's region override and the saved login, so one
 * test's state never reaches the next. Helpers idle the main looper after each action so posted
 * work runs before the next check, and Await.until polls for results that come from worker
 * threads.
 */
package com.dratalor.accountui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.dratalor.account.main.R;
import com.dratalor.accountui.ui.activity.AccountBinderActivity;
import com.dratalor.accountui.ui.activity.AccountCenterActivity;
import com.dratalor.accountui.ui.activity.AccountLoginActivity;
import com.dratalor.accountui.ui.activity.AccountResetPwdActivity;
import com.dratalor.accountui.ui.activity.AccountSafetyVerifyActivity;
import com.dratalor.accountui.ui.fragment.ResetEmailPwdFragment;
import com.dratalor.accountui.ui.fragment.ResetPhonePwdFragment;
import com.dratalor.commondata.BaseDataManager;
import com.dratalor.commondata.LoginDataManager;
import com.dratalor.commondata.VipDataManager;
import com.dratalor.commondata.bean.BaseUserInfo;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import app.login.FlagStore;
import hint.dialog.ConfirmDialog;
import server.ApiServer;
import testutil.ApiServerRule;
import testutil.Await;

/** Forgot password, the account centre, changing the phone, email and password, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class SecurityScreensTest {
    /**
     * Each test gets its own server. Tests read its log and user objects directly to see what the
     * app sent.
     */
    @Rule
    public ApiServerRule api = new ApiServerRule();

    /**
     * LoginDataManager outlives a test: a value it posted from a worker as the last test ended went with that test's
     * main looper, and its LiveData then posts nothing more. The screens here watch it, so it starts afresh.
     */
    @Before
    public void setUp() throws Exception {
        // The field is private and the singleton offers no way to swap its LiveData, hence
        // reflection. This must run before any screen subscribes.
        Field liveData = BaseDataManager.class.getDeclaredField("liveData");
        liveData.setAccessible(true);
        liveData.set(LoginDataManager.INSTANCE, new MutableLiveData<>());
    }

    /**
     * Undoes region() and logIn(), so the next test sees the real region flag and no logged-in
     * user.
     */
    @After
    public void tearDown() {
        FlagStore.INSTANCE.setOverrideFlag(false);
        LoginDataManager.INSTANCE.clearDataInfo();
    }

    /**
     * With the override on, the enabled flag stands for the region: true is mainland, false is
     * overseas. This switches the reset screen between a phone field and an email field, as
     * forgotPasswordByPhoneCode checks.
     */
    private static void region(boolean mainland) {
        FlagStore.INSTANCE.setOverrideFlag(true);
        FlagStore.INSTANCE.setEnabledFlag(mainland);
    }

    /** A tap as a user makes it: the screens ignore taps within a second of the last one (ClickGuard reads the wall clock). */
    private static void tap(Activity screen, int id) throws InterruptedException {
        // Sleeps just past one second so every tap clears the guard, even right after another tap.
        // A shorter wait would let the click be swallowed.
        Thread.sleep(1010);
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here rather than as a later timeout.
        assertTrue(screen.findViewById(id).performClick());
        // Runs what the click posted to the main thread before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Compares only the latest toast. If another toast follows the expected one, the wait times
     * out.
     */
    private static void awaitToast(int text) {
        Await.until(string(text), () -> string(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen the app opened last, brought up. */
    private static <T extends Activity> T opened(Class<T> screen) {
        // Polls because the start may come from a network callback. peek leaves the intent queued,
        // so the next line takes the same one.
        Await.until(screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails at once if the app started a different screen than the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so its extras reach the activity as they would on a
        // device.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the confirm button of the dialog the screen shows. */
    private static void confirm(FragmentActivity screen) throws InterruptedException {
        // Idles first so a dialog posted by the last tap is attached before the fragments are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the first ConfirmDialog found. If none is attached, the AssertionError below is
        // thrown.
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) {
                assertTrue(((ConfirmDialog) f).requireView().findViewById(R.id.tv_confirm).performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** The code the server sent last. */
    private String code(int sent) {
        // Counts server log lines, so sent is the number of lines expected so far in this test.
        // For example, code(2) waits for two lines and reads the second.
        Await.until("code " + sent, () -> api.server.log.size() >= sent);
        String line = api.server.log.get(sent - 1);
        // The code is the last space-separated word of the line, so a line ending in " 482913"
        // yields "482913".
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    private String logIn(ApiServer.User user) {
        // Starts the session on the server, then saves the same user locally, so the screens open
        // logged in with a token the server accepts.
        api.server.login(user);
        Gson gson = new Gson();
        // Round-trips through JSON to turn the server's user data into the app's BaseUserInfo
        // bean.
        LoginDataManager.INSTANCE.saveDataInfo(gson.fromJson(gson.toJson(user.toJson()), BaseUserInfo.class));
        return user.apiToken;
    }

    /** The safety check the centre opens: a code to the account's phone or email, typed in; its result goes back to the centre. */
    private void verify(AccountCenterActivity centre, int sent, String wrongCode) throws InterruptedException {
        // Taken before opened() consumes the intent, because the result is delivered to the centre
        // against this same request.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        AccountSafetyVerifyActivity verify = opened(AccountSafetyVerifyActivity.class);
        tap(verify, R.id.tv_get_code);
        String code = code(sent);
        // With a wrong code, the check must show the error toast and stay open before the right
        // code is typed.
        if (wrongCode != null) {
            type(verify, R.id.et_captcha, wrongCode);
            tap(verify, R.id.tv_verify);
            awaitToast(res.StringRes.errorStatus11001);
            assertTrue(!verify.isFinishing());
        }
        type(verify, R.id.et_captcha, code);
        tap(verify, R.id.tv_verify);
        // The check closes itself on success. Its result code and intent are then handed to the
        // centre with receiveResult, which runs the centre's result handling.
        Await.until("the check", verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        shadowOf(centre).receiveResult(request, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
    }

    @Test
    public void forgotPasswordByPhoneCode() throws Exception {
        // Mainland, so the reset screen takes a phone number.
        region(true);
        ApiServer.User user = api.server.createUser(null, "13700137000", "old-pass-1");
        AccountLoginActivity.Companion.startWithExtras(RuntimeEnvironment.getApplication(), "phonepassword", "", false);
        tap(opened(AccountLoginActivity.class), R.id.tv_reset_psd);

        AccountResetPwdActivity reset = opened(AccountResetPwdActivity.class);
        type(reset, R.id.et_account, "13700137000");
        tap(reset, R.id.tv_captcha_get);
        type(reset, R.id.et_captcha, code(1));
        InputMethodManager keyboard = reset.getSystemService(InputMethodManager.class);
        // By now the screen must have shown the soft keyboard for the code field.
        Await.until("the keyboard for the code", () -> shadowOf(keyboard).isSoftInputVisible());
        // On this screen, tv_login moves on to the new-password step.
        tap(reset, R.id.tv_login);
        Await.until("the new password step", () -> reset.findViewById(R.id.et_password).isShown());
        type(reset, R.id.et_password, "new-pass-1");
        tap(reset, R.id.tv_submit);
        awaitToast(accountres.R.string.wx_accountui_update_pwd_success);
        assertTrue(reset.isFinishing());

        // back on the login screen: the old password is refused, the new one logs in
        AccountLoginActivity login = opened(AccountLoginActivity.class);
        type(login, R.id.et_account, "13700137000");
        type(login, R.id.et_password, "old-pass-1");
        tap(login, R.id.tv_login);
        // The login with the old password is refused, shown as an error-status toast.
        awaitToast(res.StringRes.errorStatus11040);
        type(login, R.id.et_password, "new-pass-1");
        // Cleared so the wait below can only be met by the VIP info that the new login fetches.
        VipDataManager.INSTANCE.clearDataInfo();
        tap(login, R.id.tv_login);
        Await.until("the login", () -> VipDataManager.INSTANCE.getVipInfo() != null);
        // The saved login carries the server user's own token.
        assertEquals(user.apiToken, LoginDataManager.INSTANCE.getUserInfo().getApi_token());

        // overseas, the screen asks for the email with a text keyboard
        region(false);
        // Opened directly, after the region flag has changed to overseas.
        AccountResetPwdActivity overseas = Robolectric.buildActivity(AccountResetPwdActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The input type must be the text class with the email-address variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) overseas.findViewById(R.id.et_account)).getInputType());
    }

    /** The forgot-password page, which the screen closes when it is done, showing the screen in place of its steps. */
    private static AccountResetPwdActivity resetPage(Fragment screen) {
        // A fresh reset page with its own steps still in place.
        AccountResetPwdActivity page = Robolectric.buildActivity(AccountResetPwdActivity.class).setup().get();
        // commitNow adds the fragment at once, so its views exist when the test starts typing.
        page.getSupportFragmentManager().beginTransaction().replace(res.Ids.fragmentContainer, screen).commitNow();
        return page;
    }

    @Test
    public void resetPasswordByEmailCodeInOneStep() throws Exception {
        // Only an email is registered, so the fragment's code goes to that address.
        ApiServer.User user = api.server.createUser("reset@mail.example", null, "old-pass-1");
        AccountResetPwdActivity page = resetPage(new ResetEmailPwdFragment());
        type(page, R.id.et_email, "reset@mail.example");
        tap(page, R.id.tv_email_get);
        type(page, R.id.et_email_captcha, code(1));
        type(page, R.id.et_password, "new-pass-1");
        tap(page, R.id.tv_submit);
        awaitToast(accountres.R.string.wx_accountui_update_pwd_success);
        assertTrue(page.isFinishing());
        // Checks the server's record: the single step both checks the code and sets the password.
        assertEquals("new-pass-1", user.password);
    }

    @Test
    public void resetPasswordByPhoneCodeInOneStep() throws Exception {
        ApiServer.User user = api.server.createUser(null, "13900139000", "old-pass-1");
        AccountResetPwdActivity page = resetPage(new ResetPhonePwdFragment());
        type(page, R.id.et_phone, "13900139000");
        tap(page, R.id.tv_get);
        type(page, R.id.et_captcha, code(1));
        type(page, R.id.et_set_password, "new-pass-2");
        tap(page, R.id.tv_submit);
        awaitToast(accountres.R.string.wx_accountui_update_pwd_success);
        assertTrue(page.isFinishing());
        assertEquals("new-pass-2", user.password);
    }

    @Test
    public void accountCentreChangesThePhoneThenThePassword() throws Exception {
        region(true);
        ApiServer.User user = api.server.createUser(null, "13600136000", "pass-one");
        // A linked WeChat entry, so the centre should list it as bound with its nickname.
        user.oauths.add(Map.of("state", 1, "nickname", "Wei", "oauth_id", 7, "provider", "wechat"));
        String token = logIn(user);

        AccountCenterActivity centre = Robolectric.buildActivity(AccountCenterActivity.class).setup().get();
        Await.until("the linked accounts", () -> text(centre, R.id.tv_wechat_binding_state).equals(string(R.string.account_center_bound)));
        assertEquals("Wei", text(centre, R.id.tv_wechat_hint));
        // The centre masks the phone, keeping the first three and the last four digits.
        assertEquals("136****6000", text(centre, R.id.tv_account_hint));

        // a code to the current phone, a wrong one refused first; then the new phone with its own code
        tap(centre, R.id.rl_account);
        // Changing a bound phone first asks for confirmation, then opens the safety check.
        confirm(centre);
        // The first code of this test, with "0000" refused before the real code is typed.
        verify(centre, 1, "0000");
        AccountBinderActivity binder = opened(AccountBinderActivity.class);
        type(binder, R.id.et_phone, "13500135000");
        tap(binder, R.id.tv_captcha_get);
        // The second code, sent to the new number.
        type(binder, R.id.et_captcha, code(2));
        tap(binder, R.id.iv_check_box);
        tap(binder, R.id.tv_confirm);
        // The centre refreshes its hint from the new phone, masked the same way.
        Await.until("the new phone", () -> text(centre, R.id.tv_account_hint).equals("135****5000"));
        assertEquals("13500135000", user.telephone);

        // the password, after a code to the new phone
        tap(centre, R.id.rl_password);
        // The third code, this time to the new phone. This path has no confirm dialog, unlike the
        // phone change.
        verify(centre, 3, null);
        // Opened from the centre after the check, the reset screen is filled in with only a new
        // password.
        AccountResetPwdActivity reset = opened(AccountResetPwdActivity.class);
        type(reset, R.id.et_password, "pass-two");
        tap(reset, R.id.tv_submit);
        Await.until("the new password", () -> "pass-two".equals(user.password));
        // Changing the password leaves the session's token as it was.
        assertEquals(token, user.apiToken);
    }

    @Test
    public void aConfirmDialogKeepsItsTextsWhenAnotherIsSetUpBeforeItShows() {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The dialog is created and filled, but not shown until the second one has been set up.
        ConfirmDialog first = ConfirmDialog.Companion.create().setContent("Unlink WeChat?");
        ConfirmDialog.Companion.create().setContent("Unlink QQ?");
        first.show(screen.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        // The shown dialog must still carry its own content.
        assertEquals("Unlink WeChat?", ((TextView) first.requireView().findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void accountCentreBindsThenChangesTheEmail() throws Exception {
        // Overseas, so the account centre binds an email.
        region(false);
        // The user has a phone only: no email and no password.
        ApiServer.User user = api.server.createUser(null, "13400134000", null);
        logIn(user);
        // A second server login leaves the locally saved token out of date.
        api.server.login(user);

        // a stale session is refused (401) and the app logs out
        Robolectric.buildActivity(AccountCenterActivity.class).setup();
        // The centre's first request is refused and the app clears the saved login.
        Await.until("the logout", () -> LoginDataManager.INSTANCE.getUserInfo() == null);
        api.settle();

        // Logs in afresh, saving the token the server now holds.
        logIn(user);
        AccountCenterActivity centre = Robolectric.buildActivity(AccountCenterActivity.class).setup().get();
        // Without an email, the account row reads as not bound.
        Await.until("the account's state", () -> text(centre, R.id.tv_account_binding_state).equals(string(R.string.account_center_notBound)));
        tap(centre, R.id.rl_account);
        AccountBinderActivity binder = opened(AccountBinderActivity.class);
        type(binder, R.id.et_email, "someone@mail.example");
        type(binder, R.id.et_password, "secret-7");
        tap(binder, R.id.tv_confirm);
        // The bound email is masked, for example "someone" becomes "s****ne".
        Await.until("the email", () -> text(centre, R.id.tv_account_hint).equals("s****ne@mail.example"));

        tap(centre, R.id.rl_account);
        // Changing an email that is already bound goes through confirmation and a code. It is only
        // the first code, since binding sent none.
        confirm(centre);
        verify(centre, 1, null);
        binder = opened(AccountBinderActivity.class);
        type(binder, R.id.et_email, "other@mail.example");
        type(binder, R.id.et_password, "secret-8");
        tap(binder, R.id.tv_confirm);
        Await.until("the new email", () -> text(centre, R.id.tv_account_hint).equals("****r@mail.example"));
        // The old address no longer finds a user, and the password set with the new email replaced
        // the earlier one.
        assertNull(api.server.userByEmail("someone@mail.example"));
        assertEquals("secret-8", user.password);
    }
}
