/*
 * Stand-in for the XD pay server (the server side of a billing service): orders kept in memory,
 * each for a signed-in user (Accounts) and an app (AppSettings) or, on the legacy recharge, a
 * server of the web game (Games). An order is paid by an Alipay result whose order string this
 * server signed (alipay_check_sign; the stand-in for Alipay's notice) or by a coupon (liquan), one
 * per user. The Alipay order strings carry an HMAC-SHA256 with a stand-in key; the legacy
 * create_order request carries an MD5 with the key the legacy client holds.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps orders in this process's memory only, so they are lost when it exits, and nothing is
 * charged: an order counts as paid only once alipay_check_sign sees an order string signed here,
 * or once a coupon pays for it. Create, LegacyCreate and LiquanPay make orders. AlipaySign,
 * AlipayCheckSign and PingppCharge look an order up by the "xd" id it takes from the shared
 * counter.
 */
public final class Orders {
    private static final String ALIPAY_KEY = "stand-in alipay key";
    private static final String LEGACY_KEY = "YOUR_SIGN_KEY";
    private static final Pattern SIGNED = Pattern.compile("(out_trade_no=\"([^\"]*)\".*)&sign=\"([0-9a-f]+)\"");
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    private static final Set<String> USED_LIQUAN = ConcurrentHashMap.newKeySet();

    private Orders() {
    }

    static final class Order {
        final String id = "xd" + NEXT_ID.incrementAndGet();
        final String appid, userId, gameOrderId, paymentType, sid;
        final BigDecimal amount;
        long paidAt;

        Order(String appid, String userId, String gameOrderId, String paymentType, String sid, BigDecimal amount) {
            this.appid = appid;
            this.userId = userId;
            this.gameOrderId = gameOrderId;
            this.paymentType = paymentType == null ? "alipay" : paymentType;
            this.sid = sid;
            this.amount = amount;
            ORDERS.put(id, this);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("appid", appid).put("order_id", gameOrderId)
                    .put("paymentType", paymentType).put("appAmount", amount.toPlainString())
                    .put("status", paidAt == 0 ? "unpaid" : "paid");
        }
    }

    /** A positive amount in yuan with at most two decimals, or null. */
    private static BigDecimal yuan(String amount) {
        try {
            BigDecimal value = new BigDecimal(amount).setScale(2);
            return value.signum() > 0 ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ALIPAY_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user's coupon (liquan): one of 10 yuan per user, its code computed from the user id. */
    static String liquanCode(String userId) throws Exception {
        return hmac("liquan " + userId).substring(0, 10);
    }

    /** POST /v1/sdk/create_order (access_token) and /v1/sdk/create_temp_order (a guest's temp_uid). */
    static final class Create implements Server.Endpoint {
        private final boolean guest;

        Create(boolean guest) {
            this.guest = guest;
        }

        @Override
        public Response answer(Request request) throws JSONException {
            Accounts.Account account = Accounts.byToken(request.param(guest ? "temp_uid" : "access_token"));
            if (account == null || account.site.isEmpty() != guest) {
                return Response.error(401, "invalid_token", "登录已失效，请重新登录");
            }
            List<String> errors = new ArrayList<>();
            String appid = request.param("client_id");
            String gameOrderId = request.param("order_id");
            BigDecimal amount = yuan(request.param("amount"));
            if (AppSettings.of(appid) == null) {
                errors.add("client_id 无效");
            }
            if (amount == null) {
                errors.add("amount 无效");
            }
            if (gameOrderId == null || gameOrderId.isEmpty()) {
                errors.add("order_id 不能为空");
            }
            for (Order order : ORDERS.values()) {
                if (order.appid.equals(appid) && order.gameOrderId.equals(gameOrderId)) {
                    errors.add("order_id 重复");
                }
            }
            if (!errors.isEmpty()) {
                return Response.json(422, new JSONArray(errors));
            }
            Order order = new Order(appid, account.id, gameOrderId, request.param("paymentType"), request.param("sid"), amount);
            return Response.json(200, order.json());
        }
    }

    /** GET /sdk/create_order: the legacy recharge of a web-game server (appId = its sid), signed by the client. */
    static final class LegacyCreate implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws Exception {
            String sid = request.param("appId");
            BigDecimal amount = yuan(request.param("amount"));
            String sign = md5(request.param("app") + "_" + sid + "_" + request.param("paymentType") + "_"
                    + request.param("amount") + "_" + request.param("user_id") + "_" + LEGACY_KEY);
            // The sign is an MD5 over app, sid, paymentType, amount and user_id, joined by
            // underscores, with the client's key last. Unlike Create, the user id is taken as
            // given, with no token check.
            if (!sign.equals(request.param("sign")) || !Games.SERVERS.containsKey(sid) || amount == null) {
                return Response.error(400, "invalid_request", "订单参数错误");
            }
            String gameOrderId = "recharge" + NEXT_ID.incrementAndGet();
            return Response.json(200, new Order(sid, request.param("user_id"), gameOrderId, "alipay", sid, amount).json());
        }
    }

    /** POST /v1/sdk/alipay_sign: the order's Alipay order string, when the request's MD5 sign fits. */
    static final class AlipaySign implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws Exception {
            Order order = ORDERS.get(String.valueOf(request.param("id")));
            Map<String, String> fields = new TreeMap<>(request.params);
            String sign = fields.remove("sign");
            fields.put("title", URLEncoder.encode(String.valueOf(fields.get("title")), "utf-8"));
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                signed.append(signed.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            }
            if (order == null || !order.appid.equals(request.param("client_id"))
                    || !order.amount.toPlainString().equals(request.param("amount")) || !md5(signed.toString()).equals(sign)) {
                return Response.error(400, "invalid_sign", "订单签名错误");
            }
            String info = "out_trade_no=\"" + order.id + "\"&subject=\"" + request.param("title") + "\"&body=\""
                    + request.param("detail") + "\"&total_fee=\"" + order.amount + "\"&notify_url=\"" + request.param("notify_url") + "\"";
            // The string is signed with HMAC-SHA256 over everything before &sign rather than with
            // an Alipay key, so only AlipayCheckSign on this server can verify it.
            return Response.json(200, new JSONObject().put("res", info + "&sign=\"" + hmac(info) + "\"&sign_type=\"HMAC-SHA256\""));
        }
    }

    /** GET /sdk/alipay_check_sign?sign_string=: {res: true} for an order string this server signed; its order is paid. */
    static final class AlipayCheckSign implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws Exception {
            Matcher signed = SIGNED.matcher(String.valueOf(request.param("sign_string")));
            boolean ok = signed.find() && hmac(signed.group(1)).equals(signed.group(3)) && ORDERS.containsKey(signed.group(2));
            // A repeated check of an order that is already paid keeps its first paidAt.
            if (ok && ORDERS.get(signed.group(2)).paidAt == 0) {
                ORDERS.get(signed.group(2)).paidAt = System.currentTimeMillis();
            }
            return Response.json(200, new JSONObject().put("res", ok));
        }
    }

    /** POST /v1/sdk/pingpp_charge: a Ping++ WeChat charge for the user's order (order_id is the server's id). */
    static final class PingppCharge implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws Exception {
            Order order = ORDERS.get(String.valueOf(request.param("order_id")));
            Accounts.Account account = Accounts.byToken(request.param("access_token"));
            if (order == null || account == null || !order.userId.equals(account.id) || !order.appid.equals(request.param("client_id"))) {
                return Response.error(400, "invalid_order", "订单不存在");
            }
            // The charge is built here rather than by Ping++ and does not mark the order paid. A
            // 12.50 yuan order gives an amount of 1250 fen.
            return Response.json(200, new JSONObject().put("id", "ch_" + order.id).put("object", "charge")
                    .put("app", AppSettings.of(order.appid).getString("pingpp_appid")).put("channel", "wx")
                    .put("order_no", order.id).put("amount", order.amount.movePointRight(2).intValue()));
        }
    }

    /** GET /orders/history_mobile_client?app=&user_id=: the user's orders, the newest first. */
    static final class History implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            List<Order> orders = new ArrayList<>();
            for (Order order : ORDERS.values()) {
                if (order.userId.equals(request.param("user_id"))) {
                    orders.add(order);
                }
            }
            orders.sort((a, b) -> Integer.compare(Integer.parseInt(b.id.substring(2)), Integer.parseInt(a.id.substring(2))));
            JSONArray history = new JSONArray();
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Order order : orders) {
                String server = order.sid == null ? order.appid : Games.SERVERS.getOrDefault(order.sid, order.sid);
                history.put(new JSONObject().put("serverName", server).put("appAmount", order.amount.toPlainString())
                        .put("paymentName", order.paymentType.equals("liquan") ? "礼券" : order.paymentType.equals("pingpp") ? "微信" : "支付宝")
                        .put("chargeTime", String.valueOf(order.paidAt / 1000))
                        .put("userChargeTime", order.paidAt == 0 ? "" : time.format(new Date(order.paidAt)))
                        .put("statusCN", order.paidAt == 0 ? "未支付" : "已支付"));
            }
            return Response.json(200, history);
        }
    }

    /** GET /liquan/getLiquanByUserId?userid=&app=: the user's unused coupons [{liquan_code, par_value}]. */
    static final class Liquans implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws Exception {
            String code = liquanCode(String.valueOf(request.param("userid")));
            JSONArray liquans = new JSONArray();
            if (!USED_LIQUAN.contains(code)) {
                // The one coupon is always worth 10 yuan, and the app parameter is not read.
                liquans.put(new JSONObject().put("liquan_code", code).put("par_value", "10"));
            }
            return Response.json(200, liquans);
        }
    }

    /** GET /orders/m_order_submit?app&xdid&amount&code&sid&paymentType=liquan: pays a server's recharge with the user's coupon. */
    static final class LiquanPay implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws Exception {
            String user = String.valueOf(request.param("xdid"));
            String code = request.param("code");
            String sid = request.param("sid");
            String error = !liquanCode(user).equals(code) || USED_LIQUAN.contains(code) ? "礼券无效"
                    : !"10".equals(request.param("amount")) ? "金额不符"
                    : !Games.played(user).contains(sid) ? "该服务器没有游戏角色" : null;
            // USED_LIQUAN.add also fails when another request has used the code first. The order
            // that follows is created already paid.
            if (error != null || !USED_LIQUAN.add(code)) {
                return Response.json(200, new JSONObject().put("res", "false").put("error", error));
            }
            Order order = new Order(sid, user, "liquan" + code, "liquan", sid, yuan("10"));
            order.paidAt = System.currentTimeMillis();
            return Response.json(200, new JSONObject().put("res", "true").put("id", order.id));
        }
    }
}
