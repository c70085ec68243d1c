/*
 * Stand-in for the account server's third-party endpoints (part of the API server stand-in, see
 * ApiServer): login with WeChat, QQ, DingTalk, Google, Facebook, Twitter or the operator's one-key
 * token. The server checks what the app sends with the provider, as the real one asks the provider's
 * server: the stand-in SDKs tell whose their tokens are (Tencent, DDShareApiFactory, TwitterAuthClient,
 * LoginCore); for the served SDKs, whose apps are not here, issue() plays the provider's server and
 * gives out the code or token that its app would hand the app. A provider identity maps to one user.
 * An unknown one makes an account at once, or, when the app asks to bind first (login_type=2), an
 * oauth user with status 3 and an oauth_id and no token, who must bind a phone (/v2/login/binding,
 * with a code sent to it for "forcebind", or a one-key token). In the account centre a user links an
 * identity (one per provider; one linked to another account is refused, 11060, unless that account has
 * no other way to log in: then the answer asks to confirm, state 2, and is_confirm=1 moves it) and
 * unlinks one, unless it is the account's only way to log in (11051).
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
    private final AccountRoutes codes;
    private final AtomicInteger nextOauthId = new AtomicInteger(500);
    /** "provider:identity" -> its record. */
    final Map<String, Oauth> oauths = new ConcurrentHashMap<>();
    /** "user id:provider" -> the identity a link waits to be confirmed for. */
    private final Map<String, String> asked = new ConcurrentHashMap<>();

    private OauthRoutes(ApiServer server, AccountRoutes codes) {
        this.server = server;
        this.codes = codes;
    }

    static void register(ApiServer s, AccountRoutes codes) {
        OauthRoutes routes = new OauthRoutes(s, codes);
        s.route("POST", "/v2/login/flash", routes::flash);
        s.route("POST", "/v2/login/(wechat|qq|dingtalk|google|facebook|twitter)", routes::login);
        s.route("POST", "/v2/login/binding", routes::bindPhone);
        s.route("PUT", "/v2/users/([^/]+)/oauth-bindings", routes::link);
        s.route("DELETE", "/v2/users/([^/]+)/oauth-bindings/([^/]+)", routes::unlink);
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
                attach(oauth, user);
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

    /** Links the identity to the user, as the account centre lists it (OauthInfo). */
    private static Map<String, Object> attach(Oauth oauth, ApiServer.User user) {
        oauth.userId = user.id;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("state", 1);
        info.put("nickname", oauth.nickname);
        info.put("oauth_id", oauth.id);
        info.put("provider", oauth.provider);
        synchronized (user.oauths) {
            user.oauths.add(info);
        }
        return info;
    }

    private static void detach(Oauth oauth, ApiServer.User user) {
        synchronized (user.oauths) {
            user.oauths.removeIf(o -> o.get("oauth_id").equals(oauth.id));
        }
        oauth.userId = null;
    }

    private static boolean linked(ApiServer.User user, String provider) {
        synchronized (user.oauths) {
            return user.oauths.stream().anyMatch(o -> provider.equals(o.get("provider")));
        }
    }

    /** Ways the user can log in besides the identity: a phone, an email, a password, another identity. */
    private static boolean canLogInWithout(ApiServer.User user, Oauth oauth) {
        if (user.telephone != null || user.email != null || user.password != null) return true;
        synchronized (user.oauths) {
            return user.oauths.stream().anyMatch(o -> !o.get("oauth_id").equals(oauth.id));
        }
    }

    /** An oauth user binds a phone: the account with that phone (or a new one) gets the identity and logs in. */
    private ApiServer.Reply bindPhone(ApiServer.Request r) {
        Oauth oauth = null;
        for (Oauth o : oauths.values()) if (String.valueOf(o.id).equals(r.param("oauth_id"))) oauth = o;
        if (oauth == null) return AccountRoutes.badRequest("unknown oauth_id");
        String phone = r.param("token") != null ? LoginCore.numberFor(r.param("token")) : r.param("telephone");
        if (phone == null || !AccountRoutes.PHONE.matcher(phone).matches()) return AccountRoutes.badRequest("a valid telephone or one-key token is required");
        if (r.param("token") == null && !codes.useCode("forcebind", phone, r.param("captcha")) && !codes.useCode("bind", phone, r.param("captcha"))) {
            return ApiServer.Reply.error(400, 11001, "wrong or expired code");
        }
        synchronized (oauth) {
            if (oauth.userId != null) return ApiServer.Reply.error(400, 11060, "already linked to an account");
            ApiServer.User user = server.userByPhone(phone);
            if (user != null && linked(user, oauth.provider)) return ApiServer.Reply.error(400, 11020, "the phone's account has another " + oauth.provider + " account");
            if (user == null) {
                user = server.createUser(null, phone, null);
                user.nickname = oauth.nickname;
            }
            attach(oauth, user);
            server.login(user);
            return ApiServer.Reply.ok(user.toJson());
        }
    }

    /** The account centre links an identity to the user the path names. */
    private ApiServer.Reply link(ApiServer.Request r) {
        ApiServer.User user = server.userByToken(r.bearer());
        if (user == null || !user.id.equals(r.groups.get(0))) return ApiServer.Reply.unauthorized();
        String provider = r.param("provider");
        if (provider == null || !provider.matches("wechat|qq|dingtalk|google|facebook|twitter")) return AccountRoutes.badRequest("unknown provider");
        String identity = identify(provider, r);
        // the confirmation resends what was asked about, whose one-time code is used up by then
        if (identity == null && "1".equals(r.param("is_confirm"))) identity = asked.remove(user.id + ":" + provider);
        if (identity == null) return ApiServer.Reply.error(400, 11201, "the " + provider + " sign-in could not be verified");
        String nickname = r.param("user_name") != null ? r.param("user_name") : provider + " user";
        String key = provider + ":" + identity;
        Oauth oauth = oauths.computeIfAbsent(key, k -> new Oauth(nextOauthId.incrementAndGet(), provider, nickname));
        synchronized (oauth) {
            ApiServer.User holder = oauth.userId == null ? null : server.users.get(oauth.userId);
            if (holder == user) return ApiServer.Reply.ok(user.oauths.stream().filter(o -> o.get("oauth_id").equals(oauth.id)).findFirst().get());
            if (linked(user, provider)) return ApiServer.Reply.error(400, 11060, "the account has another " + provider + " account");
            if (holder != null) {
                if (canLogInWithout(holder, oauth)) return ApiServer.Reply.error(400, 11060, "already linked to another account");
                if (!"1".equals(r.param("is_confirm"))) {
                    asked.put(user.id + ":" + provider, key.substring(provider.length() + 1));
                    Map<String, Object> ask = new LinkedHashMap<>();
                    ask.put("state", 2);
                    ask.put("nickname", oauth.nickname);
                    ask.put("oauth_id", oauth.id);
                    ask.put("provider", provider);
                    return ApiServer.Reply.ok(ask);
                }
                detach(oauth, holder);
            }
            return ApiServer.Reply.ok(attach(oauth, user));
        }
    }

    /** The account centre unlinks an identity, unless it is the account's only way to log in. */
    private ApiServer.Reply unlink(ApiServer.Request r) {
        ApiServer.User user = server.userByToken(r.bearer());
        if (user == null || !user.id.equals(r.groups.get(0))) return ApiServer.Reply.unauthorized();
        Oauth oauth = null;
        for (Oauth o : oauths.values()) if (String.valueOf(o.id).equals(r.groups.get(1)) && user.id.equals(o.userId)) oauth = o;
        if (oauth == null) return AccountRoutes.badRequest("no such linked account");
        synchronized (oauth) {
            if (!canLogInWithout(user, oauth)) return ApiServer.Reply.error(400, 11051, "the account's only way to log in");
            detach(oauth, user);
            oauths.values().remove(oauth);
        }
        return ApiServer.Reply.ok(true);
    }
}
