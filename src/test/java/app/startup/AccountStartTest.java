/*
 * Drives the account start-up paths against the ApiServer the rule provides.
 * AppInitializer.loadVip fills VipDataManager. A stale token clears the stored login and VIP.
 * UserUpdateManager exchanges a v1 token stored in the old layout. Each test first creates its
 * users on the server, so a login returns a token the server knows. It then checks the managers'
 * in-memory data and, for the token exchange, what is persisted.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dratalor.commondata.LoginDataManager;
import com.dratalor.commondata.VipDataManager;
import com.dratalor.commondata.bean.BaseUserInfo;
import com.google.gson.Gson;
import com.pelnemex.manager.UserUpdateManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import account.VipInfo;
import localdata.LocalDataHelper;
import server.ApiServer;
import testutil.ApiServerRule;
import testutil.Await;

/** The account side as GlobalApplication starts it: VIP info, session expiry, token upkeep. */
@RunWith(RobolectricTestRunner.class)
public class AccountStartTest {
    @Rule
    public ApiServerRule api = new ApiServerRule();

    /**
     * Builds a user holding only user_id and api_token; the values go into the JSON unescaped, so
     * they must not contain quotes.
     */
    private static BaseUserInfo user(String id, String token) {
        return new Gson().fromJson("{\"user_id\":\"" + id + "\",\"api_token\":\"" + token + "\"}", BaseUserInfo.class);
    }

    @Test
    public void vipInfoIsLoadedForAUserWithoutAndWithVip() {
        ApiServer.User plain = api.server.createUser("plain@mail.example", null, "secret1");
        ApiServer.User paying = api.server.createUser("paying@mail.example", null, "secret2");
        api.server.grantVip(paying, 4_000_000_000L, "year");

        // A user without VIP still loads: the call returns true, with status 0 and an expiry of 0.
        assertTrue(AppInitializer.getInstance().loadVip(user(plain.id, api.server.login(plain)), ""));
        VipInfo none = VipDataManager.INSTANCE.getVipInfo();
        assertEquals(0, none.getStatus());
        assertEquals(0L, none.getExpiredAt());

        assertTrue(AppInitializer.getInstance().loadVip(user(paying.id, api.server.login(paying)), ""));
        VipInfo vip = VipDataManager.INSTANCE.getVipInfo();
        assertEquals(1, vip.getStatus());
        assertEquals(4_000_000_000L, vip.getExpiredAt());
        assertEquals("year", vip.getPeriodType());
    }

    @Test
    public void anAnswerOf401ClearsTheStoredLoginAndVip() {
        ApiServer.User u = api.server.createUser("stale@mail.example", null, "secret1");
        BaseUserInfo stored = user(u.id, api.server.login(u));
        LoginDataManager.INSTANCE.saveDataInfo(stored);
        VipDataManager.INSTANCE.saveDataInfo(new Gson().fromJson("{\"expired_at\":5}", VipInfo.class));
        // The server issues a new token on this login, so the one stored above no longer matches
        // its session.
        api.server.login(u); // a login elsewhere: the stored token is stale now

        // loadVip reports false and drops both the stored login and the stored VIP.
        assertFalse(AppInitializer.getInstance().loadVip(stored, ""));
        assertNull(LoginDataManager.INSTANCE.getUserInfo());
        assertNull(VipDataManager.INSTANCE.getVipInfo());
    }

    /** A login as an older version stored it: a v1 token, the user's fields under "user". */
    private static void storeV1Login(String token, String id) {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("user_id", id);
        inner.put("nickname", "Ann");
        Map<String, Object> v1 = new LinkedHashMap<>();
        v1.put("api_token", token);
        v1.put("user", inner);
        // The map is saved under "loginData" and init reloads it. The wait covers a reload that
        // finishes after init returns.
        new LocalDataHelper().saveObject(context, v1, "loginData");
        LoginDataManager.INSTANCE.init();
        Await.until("the stored login", () -> LoginDataManager.INSTANCE.getUserInfo() != null
                && token.equals(LoginDataManager.INSTANCE.getUserInfo().getApi_token()));
    }

    @Test
    public void aV1TokenIsExchangedAndAnUnknownOneRefused() {
        ApiServer.User u = api.server.createUser("old@mail.example", null, "secret1");
        String old = api.server.login(u);
        storeV1Login("v1," + old, u.id);

        UserUpdateManager.INSTANCE.updateUserInfo(RuntimeEnvironment.getApplication());
        // Waits until the stored token loses its v1 form. It then expects the server's current
        // token, which is new, with the id and nickname carried over from the nested user object.
        Await.until("the new token", () -> !("v1," + old).equals(LoginDataManager.INSTANCE.getUserInfo().getApi_token()));
        BaseUserInfo now = LoginDataManager.INSTANCE.getUserInfo();
        assertEquals(u.apiToken, now.getApi_token());
        assertNotEquals(old, u.apiToken);
        assertEquals(u.id, now.getUser_id());
        assertEquals("Ann", now.getNickname());
        Await.until("the new login on disk", () -> String.valueOf(LoginDataManager.INSTANCE.readPersisted()).contains(u.apiToken));

        storeV1Login("v1,not-a-token", "1");
        UserUpdateManager.INSTANCE.updateUserInfo(RuntimeEnvironment.getApplication());
        Await.until("the refusal", () -> LoginDataManager.INSTANCE.getUserInfo() == null);
        // An unknown v1 token leaves nothing: null in memory, and a persisted value that prints as
        // "null" or as an empty string.
        Await.until("nothing stored", () -> String.valueOf(LoginDataManager.INSTANCE.readPersisted()).matches("null|"));
    }
}
