/*
 * Stand-in for the servers the code calls under placeholder host names (the XD SDK's API and web
 * site, the vendor sites, the recorder community; stubs/hosts lists them): one server in this
 * process on 127.0.0.1, http on port 80 and https on port 443 with the certificate in
 * stubs/standin.p12, which names those hosts. It answers every host alike and dispatches by path to
 * the endpoints registered below; each endpoint computes its answer and keeps its state in memory.
 * Every client gets a session: a "sid" cookie for the site (the host less its first label) that
 * selects the map Request.session.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    /** Answers the requests for the path it is registered at. */
    public interface Endpoint {
        Response answer(Request request) throws Exception;
    }

    /** Hosts in an outage: they answer every request with 503 and a plain-text page. */
    public static final Set<String> UNAVAILABLE = ConcurrentHashMap.newKeySet();

    private static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<>();
    private static boolean started;

    static {
        // The endpoints, one line each: the path the code requests and what answers it.
        at("/v2/sdk/appid_info", new AppSettings());
        at("/ucenter/avatar.php", new Avatar());
        for (String path : Community.PATHS) { // the recorder's video community, api.rec.example
            at(path, new Community());
        }
        for (String path : Uploads.PATHS) { // its avatar and video uploads
            at(path, new Uploads());
        }
        at("/v1/sdk/login", new Accounts.Login());
        at("/v1/sdk/login_code", new Accounts.LoginCode());
        at("/v1/sdk/register", new Accounts.Register(false));
        at("/v1/sdk/register_mobile", new Accounts.Register(true));
        at("/v1/sdk/sms", new Accounts.Sms());
        at("/v1/sdk/guest", new Accounts.Guest());
        at("/v1/sdk/qq_login", new Accounts.QQLogin());
        at("/v1/sdk/wx_login", new Accounts.WXLogin());
        at("/v1/sdk/user", new Accounts.User());
        at("/v1/sdk/session_user", new Accounts.SessionUser());
        at("/v1/sdk/logout", new Accounts.Logout());
        at("/v1/sdk/auto_login_url", new Accounts.AutoLoginUrl());
        at("/v1/sdk/game_name", new Accounts.GameName());
        at("/m/autologin", new Accounts.AutoLogin());
        at("/security/captcha/refresh/", new Accounts.Captcha());
        at("/xdcheck.php", new Diagnostics());
        at("/oauth/qq_callback", new Accounts.WebSignIn());
        at("/oauth/vc_callback", new Accounts.WebSignIn());
        at("/oauth/weixin_callback", new Accounts.WebSignIn());
        at("/v1/user/user_fcm_set", new Accounts.RealName());
        at("/v1/sdk/create_order", new Orders.Create(false));
        at("/v1/sdk/create_temp_order", new Orders.Create(true));
        at("/sdk/create_order", new Orders.LegacyCreate());
        at("/v1/sdk/alipay_sign", new Orders.AlipaySign());
        at("/sdk/alipay_check_sign", new Orders.AlipayCheckSign());
        at("/v1/sdk/pingpp_charge", new Orders.PingppCharge());
        at("/orders/history_mobile_client", new Orders.History());
        at("/liquan/getLiquanByUserId", new Orders.Liquans());
        at("/orders/m_order_submit", new Orders.LiquanPay());
        at("/games/getservers/jsandroid", new Games.ServerList());
        at("/users/get_user_history/jsandroid", new Games.History());
        at("/m/updatehistory/", new Games.UpdateHistory());
        at("/games/checkUserPlayed_by_mobile", new Games.CheckUserPlayed());
    }

    private Server() {
    }

    /** Registers endpoint for the requests to path, on any host and with any method. */
    public static void at(String path, Endpoint endpoint) {
        ENDPOINTS.put(path, endpoint);
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws Exception {
        // The property also tells a copy of this class in another class loader that it runs.
        if (started || System.getProperty("standin.server") != null) {
            return;
        }
        ExecutorService threads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", Server::handle);
            server.setExecutor(threads);
            server.start();
        }
        started = true;
        System.setProperty("standin.server", "started");
    }

    /** TLS with the key in the file the JVM trusts (javax.net.ssl.trustStore, set in pom.xml). */
    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Endpoint endpoint = ENDPOINTS.get(path);
            if (UNAVAILABLE.contains(host)) {
                response = Response.text(503, host + " is unavailable");
            } else if (endpoint == null) {
                response = Response.text(404, "no page " + path);
            } else {
                String sid = Request.cookie(exchange, "sid");
                Map<String, Object> session = sid == null ? null : SESSIONS.get(sid);
                String newSid = session == null ? UUID.randomUUID().toString() : null;
                if (newSid != null) {
                    session = new ConcurrentHashMap<>();
                    SESSIONS.put(newSid, session);
                }
                response = endpoint.answer(new Request(exchange, host, path, session));
                if (newSid != null) {
                    // for the whole site: api.sdkhost.example sets it for .sdkhost.example
                    String site = host.substring(host.indexOf('.'));
                    response.headers.add("Set-Cookie", "sid=" + newSid + "; Domain=" + site + "; Path=/");
                }
            }
        } catch (Exception e) {
            response = Response.text(500, String.valueOf(e));
        }
        response.send(exchange);
    }
}
