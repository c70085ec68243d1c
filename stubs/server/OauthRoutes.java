/*
 * Stand-in for the account server's third-party endpoints (part of the API server stand-in, see
 * ApiServer): login with WeChat, QQ, DingTalk, Google, Facebook, Twitter or the operator's one-key
 * token. The server checks what the app sends with the provider, as the real one asks the provider's
 * server: the stand-in SDKs tell whose their tokens are (Tencent, DDShareApiFactory, TwitterAuthClient,
 * LoginCore); for the served SDKs, whose apps are not here, issue() plays the provider's server and
 * gives out the code or token that its app would hand the app. A provider identity maps to one user.
 * An unknown one makes an account at once, or, when the app asks to bind first (login_type=2), an
 * oauth user with status 3 and an oauth_id and no token, who must bind a phone.
 */
package server;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.tencent.tauth.Tencent;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import logincore.LoginCore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OauthRoutes {
    /** The codes and tokens the served providers gave out: token -> "provider:user". */
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

    /** One provider identity, bound to a user (userId) or, with none, an oauth user who must bind a phone. */
    static class Oauth {
        final int id;
        final String provider;
        final String nickname;
        String userId;

        Oauth(int id, String provider, String nickname) {
            this.id = id;
            this.provider = provider;
            this.nickname = nickname;
        }
    }

    private final ApiServer server;
    private final AtomicInteger nextOauthId = new AtomicInteger(500);
    /** "provider:identity" -> its record. */
    final Map<String, Oauth> oauths = new ConcurrentHashMap<>();

    private OauthRoutes(ApiServer server) {
        this.server = server;
    }

    static void register(ApiServer s) {
        OauthRoutes routes = new OauthRoutes(s);
        s.route("POST", "/v2/login/flash", routes::flash);
        s.route("POST", "/v2/login/(wechat|qq|dingtalk|google|facebook|twitter)", routes::login);
    }

    /**
     * What a served provider's app hands the app for one of its users: a WeChat code (good once), a
     * Google id token or a Facebook access token.
     */
    public static String issue(String provider, String user) {
        String token = provider + "-" + UUID.randomUUID();
        issued.put(token, provider + ":" + user);
        return token;
    }

    private static String served(String provider, String token, boolean once) {
        String owner = token == null ? null : once ? issued.remove(token) : issued.get(token);
        return owner != null && owner.startsWith(provider + ":") ? owner.substring(provider.length() + 1) : null;
    }

    /** The provider's id of the user the request's credentials stand for, or null. */
    private static String identify(String provider, ApiServer.Request r) {
        switch (provider) {
            case "wechat":
                return served(provider, r.param("code"), true);
            case "google":
                return served(provider, r.param("id_token"), false);
            case "facebook":
                return served(provider, r.param("access_token"), false);
            case "qq": {
                String unionId = Tencent.unionIdFor(r.param("access_token"), r.param("openid"));
                return unionId != null && unionId.equals(r.param("unionid")) ? unionId : null;
            }
            case "dingtalk":
                return DDShareApiFactory.accountFor(r.param("code"));
            default: {
                Long userId = TwitterAuthClient.userIdFor(r.param("access_token"), r.param("access_secret"));
                return userId != null && userId.toString().equals(r.param("user_id")) ? r.param("user_id") : null;
            }
        }
    }

    private ApiServer.Reply login(ApiServer.Request r) {
        String provider = r.groups.get(0);
        String identity = identify(provider, r);
        if (identity == null) return ApiServer.Reply.error(400, 11201, "the " + provider + " sign-in could not be verified");
        String nickname = r.param("user_name") != null ? r.param("user_name") : provider + " user";
        Oauth oauth = oauths.computeIfAbsent(provider + ":" + identity, k -> new Oauth(nextOauthId.incrementAndGet(), provider, nickname));
        synchronized (oauth) {
            if (oauth.userId == null && !"2".equals(r.param("login_type"))) {
                ApiServer.User user = server.createUser(null, null, null);
                user.nickname = oauth.nickname;
                oauth.userId = user.id;
                server.login(user);
                user.lastLoginTime = user.createdAt;
                return ApiServer.Reply.ok(user.toJson());
            }
        }
        if (oauth.userId == null) return ApiServer.Reply.ok(oauthUser(oauth));
        ApiServer.User user = server.users.get(oauth.userId);
        server.login(user);
        return ApiServer.Reply.ok(user.toJson());
    }

    /** An oauth user who has no account yet: status 3, the oauth_id to bind a phone with, no token. */
    private static Map<String, Object> oauthUser(Oauth oauth) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", "");
        m.put("nickname", oauth.nickname);
        m.put("status", 3);
        m.put("oauth_id", String.valueOf(oauth.id));
        return m;
    }

    /** One-key login: the operator's token stands for the SIM's number, whose account logs in (an unknown one is made). */
    private ApiServer.Reply flash(ApiServer.Request r) {
        String phone = LoginCore.numberFor(r.param("token"));
        if (phone == null) return ApiServer.Reply.error(400, 11201, "the one-key token could not be verified");
        ApiServer.User user = server.userByPhone(phone);
        boolean created = user == null;
        if (created) user = server.createUser(null, phone, null);
        server.login(user);
        if (created) user.lastLoginTime = user.createdAt;
        return ApiServer.Reply.ok(user.toJson());
    }
}
