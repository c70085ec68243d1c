/*
 * Stand-in for the payment endpoints of the app's server (see ApiServer): orders (transactions),
 * the Alipay and WeChat Pay order information for a known order, the Google Play purchases the app
 * uploads, and the order query. Each needs the buyer's token. Nothing is paid here: an order stays
 * unpaid (status 0) unless a test sets its status to 1.
 */
package server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentRoutes {
    /** One order as the server keeps it. */
    public static class Transaction {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String userId;
        public final String goodsId;
        public final String providerType;
        /** 1 paid, 0 not paid. */
        public volatile int status;
        /** How often the app asked for it. */
        public final AtomicInteger queries = new AtomicInteger();

        Transaction(String userId, String goodsId, String providerType) {
            this.userId = userId;
            this.goodsId = goodsId;
            this.providerType = providerType;
        }

        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("transaction_id", id);
            m.put("goods_id", goodsId);
            m.put("provider_type", providerType);
            m.put("status", status);
            return m;
        }
    }

    private static final Map<ApiServer, PaymentRoutes> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());
    private final ApiServer server;
    /** Every order, by id. */
    public final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    /** Google Play purchases uploaded, by purchase token. */
    private final Map<String, Transaction> googlePlay = new ConcurrentHashMap<>();

    private PaymentRoutes(ApiServer server) {
        this.server = server;
    }

    static void register(ApiServer s) {
        PaymentRoutes p = new PaymentRoutes(s);
        BY_SERVER.put(s, p);
        s.route("POST", "/v2/transactions", p::create);
        s.route("GET", "/v2/transactions/([^/]+)", p::query);
        s.route("POST", "/v2/providers/alipay/app", p::alipay);
        s.route("POST", "/v2/providers/wechat/app", p::wechat);
        s.route("POST", "/v2/providers/googleplay/transactions", p::googlePlay);
    }

    /** The payment state of a running server. */
    public static PaymentRoutes of(ApiServer s) {
        return BY_SERVER.get(s);
    }

    private ApiServer.Reply create(ApiServer.Request r) {
        ApiServer.User user = server.userByToken(r.bearer());
        if (user == null) return ApiServer.Reply.unauthorized();
        if (r.param("goods_id") == null) return ApiServer.Reply.error(400, 400, "goods_id is required");
        Transaction t = new Transaction(user.id, r.param("goods_id"), r.param("provider_type"));
        transactions.put(t.id, t);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("transaction", t.toJson());
        data.put("pay_url", server.url() + "/checkout/" + t.id);
        return ApiServer.Reply.ok(data);
    }

    /** The buyer's order named by the request, or null. */
    private Transaction own(ApiServer.User user, String id) {
        Transaction t = id == null ? null : transactions.get(id);
        return t != null && t.userId.equals(user.id) ? t : null;
    }

    private ApiServer.Reply query(ApiServer.Request r) {
        ApiServer.User user = server.userByToken(r.bearer());
        if (user == null) return ApiServer.Reply.unauthorized();
        Transaction t = own(user, r.groups.get(0));
        if (t == null) return ApiServer.Reply.error(404, 404, "no such transaction");
        t.queries.incrementAndGet();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("transaction", t.toJson());
        data.put("user_info", user.toJson());
        return ApiServer.Reply.ok(data);
    }

    private ApiServer.Reply alipay(ApiServer.Request r) {
        ApiServer.User user = server.userByToken(r.bearer());
        if (user == null) return ApiServer.Reply.unauthorized();
        Transaction t = own(user, r.param("transaction_id"));
        if (t == null) return ApiServer.Reply.error(404, 404, "no such transaction");
        return ApiServer.Reply.ok("out_trade_no=" + t.id + "&subject=" + t.goodsId + "&product_id=" + r.param("product_id"));
    }

    private ApiServer.Reply wechat(ApiServer.Request r) {
        ApiServer.User user = server.userByToken(r.bearer());
        if (user == null) return ApiServer.Reply.unauthorized();
        Transaction t = own(user, r.param("transaction_id"));
        if (t == null) return ApiServer.Reply.error(404, 404, "no such transaction");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("app_id", r.param("wechat_app_id"));
        data.put("partner_id", r.param("payment_account"));
        data.put("prepay_id", "wx" + t.id);
        data.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("package", "Sign=WXPay");
        data.put("sign", Integer.toHexString((t.id + r.param("wechat_app_id")).hashCode()));
        data.put("sign_type", "MD5");
        return ApiServer.Reply.ok(data);
    }

    /** A purchase is recorded once per purchase token; it stays unpaid, as Google is not asked here. */
    private ApiServer.Reply googlePlay(ApiServer.Request r) {
        ApiServer.User user = server.userByToken(r.bearer());
        if (user == null) return ApiServer.Reply.unauthorized();
        String token = r.param("purchase_token");
        if (token == null || r.param("goods_id") == null) return ApiServer.Reply.error(400, 400, "purchase_token and goods_id are required");
        Transaction t = googlePlay.computeIfAbsent(token, k -> new Transaction(user.id, r.param("goods_id"), "googleplay"));
        transactions.putIfAbsent(t.id, t);
        server.log.add("googleplay purchase " + token + " of " + t.goodsId + " by " + user.id);
        return ApiServer.Reply.ok(t.toJson());
    }
}
