/*
 * Part of the stand-in server (Server.java): what an endpoint answers.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Holds a status, a UTF-8 body and headers. send writes them out, sending an empty body with
 * length -1, which HttpExchange takes to mean no body.
 */
public final class Response {
    final int status;
    final byte[] body;
    /** Headers sent with the answer, such as Set-Cookie. */
    public final Headers headers = new Headers();

    private Response(int status, String type, byte[] body) {
        this.status = status;
        this.body = body;
        headers.set("Content-Type", type);
    }

    /** json: a JSONObject or JSONArray. */
    public static Response json(int status, Object json) {
        return new Response(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The XD API's error answer: {"error": error, "error_description": description}. */
    public static Response error(int status, String error, String description) throws JSONException {
        return json(status, new JSONObject().put("error", error).put("error_description", description));
    }

    public static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Response bytes(String type, byte[] body) {
        return new Response(200, type, body);
    }

    void send(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().putAll(headers);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
