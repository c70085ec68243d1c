/*
 * Stand-in for the account server's security endpoints (part of the API server stand-in, see ApiServer):
 * the account's linked accounts, binding and changing its phone or email, checking a code sent to its own
 * phone or email, and setting its password. Each needs the token of the user the path names (none or a
 * stale one: 401). Codes come from AccountRoutes and follow its rules: one use, for their account and scene.
 * Binding an email sets the password that logs in with it; a phone needs a code sent to that phone.
 */
package server;

import java.util.LinkedHashMap;
import java.util.Map;

class SecurityRoutes {
    private final ApiServer server;
    private final AccountRoutes codes;

    private SecurityRoutes(ApiServer server, AccountRoutes codes) {
        this.server = server;
        this.codes = codes;
    }

    static void register(ApiServer s, AccountRoutes codes) {
        SecurityRoutes routes = new SecurityRoutes(s, codes);
        s.route("GET", "/v2/users/([^/]+)/oauth-bindings", routes::oauthBindings);
        s.route("PUT", "/v2/users/([^/]+)/bindings", r -> routes.bind(r, false));
        s.route("PUT", "/v2/users/([^/]+)/rebindings", r -> routes.bind(r, true));
        s.route("POST", "/v2/users/([^/]+)/validates", routes::validate);
        s.route("PUT", "/v2/users/([^/]+)/cipher", routes::cipher);
    }

    /** The user the path names when the request carries that user's token, else null. */
    private ApiServer.User owner(ApiServer.Request r) {
        ApiServer.User user = server.userByToken(r.bearer());
        return user != null && user.id.equals(r.groups.get(0)) ? user : null;
    }

    private static ApiServer.Reply wrongCode() {
        return ApiServer.Reply.error(400, 11001, "wrong or expired code");
    }

    private static boolean validPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 20;
    }

    private ApiServer.Reply oauthBindings(ApiServer.Request r) {
        ApiServer.User user = owner(r);
        if (user == null) return ApiServer.Reply.unauthorized();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("nickname", user.nickname);
        info.put("telephone", user.telephone);
        info.put("email", user.email);
        info.put("oauths", user.oauths);
        return ApiServer.Reply.ok(info);
    }

    /** Binds a phone (with its code) or an email (with a password) as the account's own, or changes it. */
    private ApiServer.Reply bind(ApiServer.Request r, boolean rebind) {
        ApiServer.User user = owner(r);
        if (user == null) return ApiServer.Reply.unauthorized();
        String phone = r.param("telephone");
        String email = r.param("email");
        if (phone != null) {
            if (!AccountRoutes.PHONE.matcher(phone).matches()) return AccountRoutes.badRequest("invalid telephone");
            if (!rebind && user.telephone != null) return ApiServer.Reply.error(400, 11050, "the account has a telephone");
            ApiServer.User holder = server.userByPhone(phone);
            if (holder != null && holder != user) return ApiServer.Reply.error(400, 11020, "already bound to another account");
            String captcha = r.param("captcha");
            boolean good = rebind ? codes.useCode("rebind", phone, captcha)
                    : codes.useCode("bind", phone, captcha) || codes.useCode("forcebind", phone, captcha);
            if (!good) return wrongCode();
            user.telephone = phone;
            user.countryCode = "CN";
        } else if (email != null) {
            if (!AccountRoutes.EMAIL.matcher(email).matches()) return AccountRoutes.badRequest("invalid email");
            if (!rebind && user.email != null) return ApiServer.Reply.error(400, 11050, "the account has an email");
            ApiServer.User holder = server.userByEmail(email);
            if (holder != null && holder != user) return ApiServer.Reply.error(400, 11020, "already bound to another account");
            String password = r.param("password");
            if (!validPassword(password)) return AccountRoutes.badRequest("the password must have 6 to 20 characters");
            user.email = email;
            user.password = password;
        } else {
            return AccountRoutes.badRequest("telephone or email is required");
        }
        return ApiServer.Reply.ok(user.toJson());
    }

    /** Checks a code sent to the account's own phone or email for the given scene. */
    private ApiServer.Reply validate(ApiServer.Request r) {
        ApiServer.User user = owner(r);
        if (user == null) return ApiServer.Reply.unauthorized();
        String phone = r.param("telephone");
        String email = r.param("email");
        boolean own = phone != null ? phone.equals(user.telephone) : email != null && email.equalsIgnoreCase(user.email);
        if (!own) return AccountRoutes.badRequest("not the account's telephone or email");
        String scene = r.param("scene");
        if (scene == null || !codes.useCode(scene, phone != null ? phone : email, r.param("captcha"))) return wrongCode();
        return ApiServer.Reply.ok(true);
    }

    /** Sets the password; with old_password, only when that is the current one. */
    private ApiServer.Reply cipher(ApiServer.Request r) {
        ApiServer.User user = owner(r);
        if (user == null) return ApiServer.Reply.unauthorized();
        String password = r.param("password");
        if (!validPassword(password)) return AccountRoutes.badRequest("the password must have 6 to 20 characters");
        String old = r.param("old_password");
        if (old != null && !old.equals(user.password)) return ApiServer.Reply.error(400, 11040, "wrong password");
        user.password = password;
        return ApiServer.Reply.ok(user.toJson());
    }
}
