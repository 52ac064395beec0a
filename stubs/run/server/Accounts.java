/*
 * Stand-in for the XD account server (a sign-in service): accounts, guests, access tokens, SMS
 * codes, captchas and each client's signed-in session, kept in memory and computed from the
 * requests. A sign-in answers 200 with the user and a new access_token, or with {"error": text}
 * (plus needCaptcha, or twoauth {id, phone} for an account with a phone, until that session has
 * passed its SMS code once). Three wrong passwords in a row make the account ask for the captcha
 * of the client's session. A sign-in that carries a guest's guest_token binds that guest to the
 * account ("bound": true) and ends the guest. The SMS "sent" are kept in SMS, the last captcha's
 * text in lastCaptcha, for the tests.
 */
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class Accounts {
    /** The last SMS code each phone ("+86 13800000000") received. */
    public static final Map<String, String> SMS = new ConcurrentHashMap<>();
    /** The text of the last captcha drawn (what the user reads off the image). */
    public static volatile String lastCaptcha;
    static final int CAPTCHA_AFTER_FAILURES = 3;
    static final long TOKEN_SECONDS = 30L * 24 * 3600;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(10000);
    private static final Map<String, Account> BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, Account> BY_NAME = new ConcurrentHashMap<>();
    private static final Map<String, Account> BY_QQ = new ConcurrentHashMap<>();
    private static final Map<String, Account> BY_VC = new ConcurrentHashMap<>();
    private static final Map<String, Token> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Account> TWO_AUTH = new ConcurrentHashMap<>();
    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
    private static final Set<String> USED_WX_CODES = ConcurrentHashMap.newKeySet();

    private Accounts() {
    }

    static final class Account {
        final String id;
        /** "" for a guest, "1" for an account with a password, "qq" or "weixin". */
        final String site;
        final String name;
        String password;
        String phone;
        boolean bound;
        int failures;

        Account(String site, String name) {
            this.site = site;
            this.id = site.isEmpty() ? UUID.randomUUID().toString() : String.valueOf(NEXT_ID.incrementAndGet());
            this.name = name != null ? name : (site.isEmpty() ? "游客" + id.substring(0, 6) : site + "用户" + id);
            BY_ID.put(id, this);
        }
    }

    private static final class Token {
        final Account account;
        final long expires;

        Token(Account account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    /** For the tests: an account with a password, and a phone ("+86 13800000000") that asks for two-step sign-in, or null. */
    public static void add(String username, String password, String phone) {
        Account account = new Account("1", username);
        account.password = password;
        account.phone = phone;
        BY_NAME.put(username, account);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Orders.hex(value);
    }

    static Account byToken(String token) {
        Token t = token == null ? null : TOKENS.get(token);
        return t == null || t.expires < System.currentTimeMillis() ? null : t.account;
    }

    private static Response failed(String message) throws JSONException {
        return Response.json(200, new JSONObject().put("error", message));
    }

    private static Response unknownClient(Request request) throws JSONException {
        return AppSettings.of(request.param("client_id")) != null ? null
                : Response.error(400, "invalid_client", "unknown client_id " + request.param("client_id"));
    }

    private static String mask(String phone) {
        String number = phone.substring(phone.indexOf(' ') + 1);
        return number.length() < 8 ? number : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    private static JSONObject user(Account account, String token) throws JSONException {
        return new JSONObject().put("access_token", token).put("expires_in", TOKEN_SECONDS)
                .put("id", account.id).put("user_id", account.id).put("name", account.name)
                .put("site", account.site).put("tmp_to_xd", account.bound)
                .put("xd_id", account.site.isEmpty() ? "" : account.id)
                .put("start_params", Games.startParams(account)).put("origin_data", Games.originData(account));
    }

    /** Signs account in on this client (binding guest_token's guest to it) with a new token. */
    private static Response signedIn(Account account, Request request) throws JSONException {
        Account guest = byToken(request.param("guest_token"));
        boolean bind = guest != null && guest.site.isEmpty() && !account.site.isEmpty();
        if (bind) {
            TOKENS.remove(guest.id);
            BY_ID.remove(guest.id);
            account.bound = true;
        }
        // a guest's token is its id, which the client keeps (GuestId)
        String token = account.site.isEmpty() ? account.id : random(16);
        TOKENS.put(token, new Token(account, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        request.session.put("user", account.id);
        return Response.json(200, user(account, token).put("bound", bind));
    }

    /** POST /v1/sdk/login: username, password (captcha when asked). */
    static final class Login implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Response bad = unknownClient(request);
            if (bad != null) {
                return bad;
            }
            Account account = BY_NAME.get(String.valueOf(request.param("username")));
            if (account != null && account.failures >= CAPTCHA_AFTER_FAILURES) {
                Object captcha = request.session.remove("captcha");
                if (captcha == null || !captcha.equals(request.param("captcha"))) {
                    return Response.json(200, new JSONObject().put("error", "请输入正确的验证码").put("needCaptcha", true));
                }
            }
            if (account == null || !account.password.equals(request.param("password"))) {
                if (account != null) {
                    account.failures++;
                }
                return failed("用户名或密码错误");
            }
            account.failures = 0;
            if (account.phone != null && request.session.get("verified:" + account.id) == null) {
                String id = random(8);
                TWO_AUTH.put(id, account);
                return Response.json(200, new JSONObject().put("error", "需要短信验证")
                        .put("twoauth", new JSONObject().put("id", id).put("phone", mask(account.phone))));
            }
            return signedIn(account, request);
        }
    }

    /** POST /v1/sdk/login_code: the SMS code of the two-step sign-in named by header X-Verify-Id. */
    static final class LoginCode implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            String id = String.valueOf(request.headers.getFirst("X-Verify-Id"));
            Account account = TWO_AUTH.get(id);
            if (account == null) {
                return failed("验证已过期，请重新登录");
            }
            if (request.param("code") == null || !request.param("code").equals(SMS.get(account.phone))) {
                return failed("验证码错误");
            }
            SMS.remove(account.phone);
            TWO_AUTH.remove(id);
            request.session.put("verified:" + account.id, Boolean.TRUE);
            return signedIn(account, request);
        }
    }

    /** POST /v1/sdk/register (username, password) and /v1/sdk/register_mobile (also country_code, phone, code). */
    static final class Register implements Server.Endpoint {
        private final boolean mobile;

        Register(boolean mobile) {
            this.mobile = mobile;
        }

        @Override
        public Response answer(Request request) throws JSONException {
            Response bad = unknownClient(request);
            if (bad != null) {
                return bad;
            }
            String username = request.param("username");
            String password = request.param("password");
            String phone = "+" + request.param("country_code") + " " + request.param("phone");
            if (username == null || username.isEmpty() || password == null || password.length() < 6) {
                return failed("用户名不能为空，密码至少6位");
            }
            if (BY_NAME.containsKey(username)) {
                return failed("用户名已被注册");
            }
            if (mobile && (request.param("code") == null || !request.param("code").equals(SMS.remove(phone)))) {
                return failed("验证码错误");
            }
            Account account = new Account("1", username);
            account.password = password;
            account.phone = mobile ? phone : null;
            BY_NAME.put(username, account);
            return signedIn(account, request);
        }
    }

    /** POST /v1/sdk/sms: texts a code to +country_code phone, or to the phone of two-step sign-in id. */
    static final class Sms implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            String phone;
            if (request.param("id") != null) {
                Account account = TWO_AUTH.get(request.param("id"));
                if (account == null) {
                    return Response.error(400, "invalid_request", "验证已过期，请重新登录");
                }
                phone = account.phone;
            } else {
                String countryCode = String.valueOf(request.param("country_code"));
                String number = String.valueOf(request.param("phone"));
                if (!countryCode.matches("\\d{1,4}") || !number.matches("\\d{5,15}")) {
                    return Response.error(400, "invalid_phone", "手机号码格式不正确");
                }
                phone = "+" + countryCode + " " + number;
            }
            SMS.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
            return Response.json(200, new JSONObject().put("phone", mask(phone)));
        }
    }

    /** POST /v1/sdk/guest: a new guest account. */
    static final class Guest implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Response bad = unknownClient(request);
            return bad != null ? bad : signedIn(new Account("", null), request);
        }
    }

    /** POST /v1/sdk/qq_login: QQ's openid and access_token (one account per openid). */
    static final class QQLogin implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Response bad = unknownClient(request);
            if (bad != null) {
                return bad;
            }
            String openid = request.param("openid");
            String token = request.param("access_token");
            if (openid == null || openid.isEmpty() || token == null || token.isEmpty()) {
                return failed("QQ授权失败");
            }
            return signedIn(BY_QQ.computeIfAbsent(openid, o -> new Account("qq", null)), request);
        }
    }

    /** POST /v1/sdk/wx_login: a WeChat auth code, taken once. */
    static final class WXLogin implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Response bad = unknownClient(request);
            if (bad != null) {
                return bad;
            }
            String code = request.param("code");
            if (code == null || code.length() < 9 || !USED_WX_CODES.add(code)) {
                return failed("微信授权失败，请重试");
            }
            return signedIn(new Account("weixin", null), request);
        }
    }

    /**
     * The web site's third-party sign-ins, at the addresses QQ, VeryCD and WeChat send the browser
     * back to: GET /oauth/qq_callback?openid=&access_token= (QQ's answer), /oauth/vc_callback?uid=
     * (the VeryCD user) and /oauth/weixin_callback?code= (a WeChat code, taken once). Each signs the
     * web session in; QQ and VeryCD then go on to /m/oauth_callback, WeChat's page just loads.
     */
    static final class WebSignIn implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            String openid = request.param("openid");
            String uid = request.param("uid");
            String code = request.param("code");
            Account account = null;
            if (request.path.endsWith("/qq_callback") && openid != null && !openid.isEmpty()
                    && request.param("access_token") != null && !request.param("access_token").isEmpty()) {
                account = BY_QQ.computeIfAbsent(openid, o -> new Account("qq", null));
            } else if (request.path.endsWith("/vc_callback") && uid != null && !uid.isEmpty()) {
                account = BY_VC.computeIfAbsent(uid, u -> new Account("verycd", null));
            } else if (request.path.endsWith("/weixin_callback") && code != null && code.length() >= 9 && USED_WX_CODES.add(code)) {
                account = new Account("weixin", null);
            }
            if (account == null) {
                return Response.text(403, "授权失败");
            }
            signedIn(account, request);
            if (request.path.endsWith("/weixin_callback")) {
                return Response.text(200, "登录成功");
            }
            Response response = Response.text(302, "");
            response.headers.set("Location", "https://" + request.host + "/m/oauth_callback");
            return response;
        }
    }

    /**
     * POST /v1/user/user_fcm_set (access_token, realname, realid): the anti-addiction check's real
     * name (2-20 Chinese characters) and 18-character ID number (its last character the ISO 7064
     * check of the first 17) for the token's account.
     */
    static final class RealName implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Account account = byToken(request.param("access_token"));
            String name = String.valueOf(request.param("realname"));
            String id = String.valueOf(request.param("realid")).toUpperCase();
            if (account == null) {
                return Response.error(401, "invalid_token", "登录已失效，请重新登录");
            }
            if (!name.matches("[\\u4e00-\\u9fa5·]{2,20}")) {
                return Response.error(400, "invalid_realname", "请输入正确的真实姓名");
            }
            boolean digits = id.matches("\\d{17}[\\dX]");
            int sum = 0;
            for (int i = 0; digits && i < 17; i++) {
                sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
            }
            if (!digits || "10X98765432".charAt(sum % 11) != id.charAt(17)) {
                return Response.error(400, "invalid_realid", "身份证号码不正确");
            }
            return Response.json(200, new JSONObject().put("realname", name).put("realid", id));
        }
    }

    /** GET /v1/sdk/user?access_token=: the token's user, or 401. */
    static final class User implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Account account = byToken(request.param("access_token"));
            return account == null ? Response.error(401, "invalid_token", "登录已失效，请重新登录")
                    : Response.json(200, user(account, request.param("access_token")));
        }
    }

    /** GET /v1/sdk/session_user: signs in the session's user again, or 401 when none is signed in. */
    static final class SessionUser implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Object id = request.session.get("user");
            Account account = id == null ? null : BY_ID.get(id);
            return account == null ? Response.error(401, "no_session", "未登录") : signedIn(account, request);
        }
    }

    /** POST /v1/sdk/logout: ends the session's sign-in. */
    static final class Logout implements Server.Endpoint {
        @Override
        public Response answer(Request request) {
            request.session.remove("user");
            return Response.json(200, new JSONObject());
        }
    }

    /**
     * POST /v1/sdk/auto_login_url: a URL that signs web pages in (as long as the token lasts: the SDK
     * opens each page, and each of the service pages, with it), the page's URL to follow it.
     */
    static final class AutoLoginUrl implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Account account = byToken(request.param("access_token"));
            if (account == null) {
                return Response.error(401, "invalid_token", "登录已失效，请重新登录");
            }
            String ticket = random(16);
            TICKETS.put(ticket, request.param("access_token"));
            return Response.json(200, new JSONObject()
                    .put("url", "https://www.vendor.example/m/autologin?ticket=" + ticket + "&redirect="));
        }
    }

    /** GET /m/autologin?ticket=&redirect=: signs the web session in and goes on to redirect. */
    static final class AutoLogin implements Server.Endpoint {
        @Override
        public Response answer(Request request) {
            Account account = byToken(TICKETS.get(String.valueOf(request.param("ticket"))));
            if (account == null || request.param("redirect") == null) {
                return Response.text(403, "invalid ticket");
            }
            request.session.put("user", account.id);
            Response response = Response.text(302, "");
            response.headers.set("Location", request.param("redirect"));
            return response;
        }
    }

    /** GET /v1/sdk/game_name?client_id=: the game's name on the customer-service pages. */
    static final class GameName implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            JSONObject settings = AppSettings.of(request.param("client_id"));
            return settings == null ? unknownClient(request)
                    : Response.json(200, new JSONObject().put("name", settings.getString("kf_app")));
        }
    }

    /** GET /security/captcha/refresh/: a new captcha for the session, four digits drawn in segments. */
    static final class Captcha implements Server.Endpoint {
        /** The segments a b c d e f g of each digit. */
        private static final String[] DIGITS = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};

        @Override
        public Response answer(Request request) throws IOException {
            String text = String.format("%04d", RANDOM.nextInt(10000));
            request.session.put("captcha", text);
            lastCaptcha = text;
            BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, 100, 40);
            g.setColor(java.awt.Color.BLACK);
            for (int i = 0; i < 4; i++) {
                int x = 8 + i * 24;
                String on = DIGITS[text.charAt(i) - '0'];
                int[][] segments = {{x, 5, 14, 3}, {x + 14, 5, 3, 15}, {x + 14, 20, 3, 15}, {x, 32, 14, 3},
                        {x - 3, 20, 3, 15}, {x - 3, 5, 3, 15}, {x, 18, 14, 3}};
                for (int s = 0; s < 7; s++) {
                    if (on.indexOf('a' + s) >= 0) {
                        g.fillRect(segments[s][0], segments[s][1], segments[s][2], segments[s][3]);
                    }
                }
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Response.bytes("image/png", png.toByteArray());
        }
    }
}
