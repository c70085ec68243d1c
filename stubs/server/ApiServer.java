/*
 * Stand-in for the app's account, VIP, order and support server, which can't be had here: a small
 * HTTP server on 127.0.0.1 (a free port) that keeps its users, codes, VIP state and orders in memory
 * and answers {status, message, data} as the app reads it. Each group of endpoints registers itself
 * from its own class (AccountRoutes, ...). Point the app at it with the system property
 * app.endpoint = url().
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final Gson GSON = new Gson();

    /** One account, as the server keeps it. */
    public static class User {
        public final String id;
        public String apiToken;
        public String password;
        public String telephone;
        public String countryCode;
        public String email;
        public String nickname;
        public int status = 1;
        public long createdAt = System.currentTimeMillis() / 1000;
        public long lastLoginTime = createdAt;
        /** VIP state as the VIP endpoint sends it, or null for none. */
        public Map<String, Object> vip;
        /** Linked third-party accounts (OauthInfo: state, nickname, oauth_id, provider). */
        public final List<Map<String, Object>> oauths = new ArrayList<>();

        User(String id) {
            this.id = id;
        }

        /** The user as the login and bind endpoints answer it (BaseUserInfo). */
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("user_id", id);
            m.put("api_token", apiToken);
            m.put("nickname", nickname);
            m.put("avatar", "");
            m.put("email", email);
            m.put("telephone", telephone);
            m.put("country_code", countryCode);
            m.put("language", "en");
            m.put("created_at", createdAt);
            m.put("last_login_time", lastLoginTime);
            m.put("has_password", password == null ? 0 : 1);
            m.put("status", status);
            return m;
        }
    }

    /** A request as the handlers see it: its path groups, headers and parameters from query, form or JSON body. */
    public static class Request {
        public final String method;
        public final String path;
        public final List<String> groups = new ArrayList<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;
        public final String contentType;
        public final byte[] body;

        Request(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = type == null ? "" : type;
            this.body = body;
            parseQuery(ex.getRequestURI().getRawQuery());
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(text);
            } else if (text.startsWith("{")) {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        }

        private void parseQuery(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        /** The token of "Authorization: Bearer <token>" (or "Bearer v1,<token>"), or null. */
        public String bearer() {
            String auth = header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) return null;
            String token = auth.substring(7).trim();
            return token.startsWith("v1,") ? token.substring(3) : token;
        }
    }

    /** An answer: the HTTP code and the envelope. */
    public static class Reply {
        final int httpCode;
        final Map<String, Object> envelope = new LinkedHashMap<>();

        Reply(int httpCode, int status, String message, Object data) {
            this.httpCode = httpCode;
            envelope.put("status", status);
            envelope.put("message", message);
            envelope.put("data", data);
        }

        public static Reply ok(Object data) {
            return new Reply(200, 200, "success", data);
        }

        public static Reply error(int httpCode, int status, String message) {
            return new Reply(httpCode, status, message, null);
        }

        public static Reply unauthorized() {
            return error(401, 401, "Unauthorized");
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final AtomicInteger nextUserId = new AtomicInteger(1000);
    private final Random random = new Random();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** What the server "sent" (codes and the like), one line each. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        route("POST", "/v2/vips", this::vip);
        route("(POST|PUT)", "/v2/tokens", this::token);
        FeedbackRoutes.register(this);
        AccountRoutes.register(this);
        PaymentRoutes.register(this);
        FileRoutes.register(this, http);
    }

    /** A new server, listening. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an endpoint: method and path are regular expressions; the path's groups reach the handler. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    public User createUser(String email, String telephone, String password) {
        User user = new User(String.valueOf(nextUserId.incrementAndGet()));
        user.email = email;
        user.telephone = telephone;
        user.countryCode = telephone == null ? null : "CN";
        user.password = password;
        user.nickname = email != null ? email.substring(0, email.indexOf('@')) : telephone;
        users.put(user.id, user);
        return user;
    }

    /** Starts a session for the user: a new token, which the app then sends. */
    public String login(User user) {
        user.apiToken = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        user.lastLoginTime = System.currentTimeMillis() / 1000;
        return user.apiToken;
    }

    public User userByToken(String token) {
        if (token == null) return null;
        for (User u : users.values()) if (token.equals(u.apiToken)) return u;
        return null;
    }

    public User userByEmail(String email) {
        for (User u : users.values()) if (email != null && email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    public User userByPhone(String telephone) {
        for (User u : users.values()) if (telephone != null && telephone.equals(u.telephone)) return u;
        return null;
    }

    /** Gives the user a VIP that ends at expiredAt (seconds). */
    public void grantVip(User user, long expiredAt, String periodType) {
        Map<String, Object> vip = new LinkedHashMap<>();
        vip.put("is_activated", 1);
        vip.put("status", 1);
        vip.put("expired_at", expiredAt);
        vip.put("period_type", periodType);
        vip.put("license_type", periodType);
        vip.put("remain_days", Math.max(0, (expiredAt - System.currentTimeMillis() / 1000) / 86400));
        user.vip = vip;
    }

    private Reply vip(Request r) {
        User user = userByToken(r.bearer());
        if (user == null) return Reply.unauthorized();
        if (user.vip != null) return Reply.ok(user.vip);
        Map<String, Object> none = new LinkedHashMap<>();
        none.put("is_activated", 0);
        none.put("status", 0);
        none.put("expired_at", 0);
        return Reply.ok(none);
    }

    /** The old token for a new one; the old one stops working. */
    private Reply token(Request r) {
        User user = userByToken(r.bearer());
        if (user == null) return Reply.unauthorized();
        login(user);
        return Reply.ok(user.toJson());
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            Request request = new Request(ex, buf.toByteArray());
            reply = dispatch(request);
        } catch (Exception e) {
            reply = Reply.error(500, 500, "server error: " + e);
        }
        byte[] out = GSON.toJson(reply.envelope).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.httpCode, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply dispatch(Request request) throws Exception {
        for (Route route : routes) {
            Matcher m = route.path.matcher(request.path);
            if (m.matches() && request.method.matches(route.method)) {
                for (int i = 1; i <= m.groupCount(); i++) request.groups.add(m.group(i));
                return route.handler.handle(request);
            }
        }
        return Reply.error(404, 404, "no such endpoint: " + request.method + " " + request.path);
    }
}
