/*
 * Stand-in for the account server's login endpoints (part of the API server stand-in, see ApiServer):
 * verification codes, login by phone or email with a code or a password, and sign-up by email.
 * A code is 4 digits, goes to the server's log ("code <scene> <account> <code>"), is good for one use
 * within ten minutes (a wrong one does not use it up), for the account and scene it was asked for; the same one can be asked again
 * only after a minute. Logging in with a code signs an unknown account up; a password-reset code also logs its
 * (known) account in, which is how the app verifies the user before the new password (see SecurityRoutes).
 */
package server;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

class AccountRoutes {
    static final Pattern PHONE = Pattern.compile("^(?:\\+?86)?1\\d{10}$");
    static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final long CODE_LIFE = 10 * 60_000L;
    private static final long RESEND_AFTER = 60_000L;

    private final ApiServer server;
    private final Random random = new Random();
    /** scene:account -> the code and when it was sent. */
    private final Map<String, long[]> codes = new ConcurrentHashMap<>();

    private AccountRoutes(ApiServer server) {
        this.server = server;
    }

    static void register(ApiServer s) {
        AccountRoutes routes = new AccountRoutes(s);
        s.route("POST", "/v2/credentials", routes::credentials);
        s.route("POST", "/v2/login/mobile", r -> routes.login(r, r.param("telephone"), true));
        s.route("POST", "/v2/login/postbox", r -> routes.login(r, r.param("email"), false));
        s.route("POST", "/v2/signup", routes::signup);
        SecurityRoutes.register(s, routes);
        OauthRoutes.register(s, routes);
    }

    static ApiServer.Reply badRequest(String message) {
        return ApiServer.Reply.error(400, 11201, message);
    }

    private ApiServer.Reply credentials(ApiServer.Request r) {
        String scene = r.param("scene");
        String phone = r.param("telephone");
        String email = r.param("email");
        String account = phone != null ? phone : email;
        if (scene == null || account == null) return badRequest("scene and telephone or email are required");
        if (phone != null ? !PHONE.matcher(phone).matches() : !EMAIL.matcher(email).matches()) {
            return badRequest("invalid telephone or email");
        }
        if (scene.equals("register") && email != null && server.userByEmail(email) != null) {
            return ApiServer.Reply.error(400, 11020, "the email is already registered");
        }
        ApiServer.User holder = phone != null ? server.userByPhone(phone) : server.userByEmail(email);
        if (scene.equals("resetpwd") && holder == null) return ApiServer.Reply.error(400, 11000, "the account does not exist");
        if (scene.equals("bind") && holder != null) return ApiServer.Reply.error(400, 11020, "already bound to another account");
        String key = scene + ":" + account;
        long now = System.currentTimeMillis();
        long[] last = codes.get(key);
        if (last != null && now - last[1] < RESEND_AFTER) return ApiServer.Reply.error(400, 11081, "too frequent");
        int code = 1000 + random.nextInt(9000);
        codes.put(key, new long[]{code, now});
        server.log.add("code " + scene + " " + account + " " + code);
        return ApiServer.Reply.ok(true);
    }

    /** True when the code is the one sent for the account and scene and still good; a good one is used up. */
    boolean useCode(String scene, String account, String code) {
        String key = scene + ":" + account;
        long[] sent = codes.get(key);
        if (sent == null || System.currentTimeMillis() - sent[1] >= CODE_LIFE) return false;
        if (code == null || !String.valueOf(sent[0]).equals(code)) return false;
        codes.remove(key);
        return true;
    }

    private ApiServer.Reply login(ApiServer.Request r, String account, boolean byPhone) {
        String captcha = r.param("captcha");
        String password = r.param("password");
        if (account == null || (captcha == null && password == null)) {
            return badRequest((byPhone ? "telephone" : "email") + " and captcha or password are required");
        }
        ApiServer.User user = byPhone ? server.userByPhone(account) : server.userByEmail(account);
        if (password != null) {
            if (user == null) return ApiServer.Reply.error(400, 11000, "the account does not exist");
            if (!password.equals(user.password)) return ApiServer.Reply.error(400, 11040, "wrong password");
        } else {
            if (!useCode("login", account, captcha) && (user == null || !useCode("resetpwd", account, captcha))) {
                return ApiServer.Reply.error(400, 11001, "wrong or expired code");
            }
            if (user == null) user = byPhone ? server.createUser(null, account, null) : server.createUser(account, null, null);
        }
        server.login(user);
        return ApiServer.Reply.ok(user.toJson());
    }

    private ApiServer.Reply signup(ApiServer.Request r) {
        String email = r.param("email");
        String password = r.param("password");
        if (email == null || !EMAIL.matcher(email).matches()) return badRequest("a valid email is required");
        if (password == null || password.length() < 6 || password.length() > 20) {
            return badRequest("the password must have 6 to 20 characters");
        }
        if (server.userByEmail(email) != null) return ApiServer.Reply.error(400, 11020, "the email is already registered");
        String captcha = r.param("captcha");
        if (captcha != null && !useCode("register", email, captcha)) {
            return ApiServer.Reply.error(400, 11001, "wrong or expired code");
        }
        ApiServer.User user = server.createUser(email, null, password);
        server.login(user);
        user.lastLoginTime = user.createdAt;
        return ApiServer.Reply.ok(user.toJson());
    }
}
