/*
 * Part of the stand-in server (Server.java): one request as an endpoint sees it.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Request {
    /** The host name the client asked for, without the port. */
    public final String host;
    public final String path;
    public final Headers headers;
    /** The body as sent. */
    public final byte[] rawBody;
    /** The query's parameters and, for a form body, the form's. */
    public final Map<String, String> params = new HashMap<>();
    /** The state the server keeps for this client (see Server). */
    public final Map<String, Object> session;

    Request(HttpExchange exchange, String host, String path, Map<String, Object> session) throws IOException {
        this.host = host;
        this.path = path;
        this.headers = exchange.getRequestHeaders();
        this.session = session;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        this.rawBody = bytes.toByteArray();
        decode(exchange.getRequestURI().getRawQuery());
        String type = headers.getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(rawBody, StandardCharsets.UTF_8));
        }
    }

    public String param(String name) {
        return params.get(name);
    }

    private void decode(String form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** The value of the cookie name that the request carries, or null. */
    static String cookie(HttpExchange exchange, String name) {
        for (String line : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String cookie : line.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }
}
