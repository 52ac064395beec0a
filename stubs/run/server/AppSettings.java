/*
 * Stand-in for the XD SDK server's app settings, GET /v2/sdk/appid_info?client_id=ID: the ids of
 * the payment, WeChat, QQ and customer-service accounts of each app the server knows, or a 404
 * error for an app it does not know.
 */
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppSettings implements Server.Endpoint {
    /** The app the stand-in knows: the README's start command and the tests use it. */
    public static final String DEMO_APP_ID = "basketball01";

    private static final Map<String, JSONObject> apps = new ConcurrentHashMap<>();

    AppSettings() {
        try {
            apps.put(DEMO_APP_ID, new JSONObject()
                    .put("pingpp_appid", "app_basketball01")
                    .put("wx_appid", "wxbasketball01")
                    .put("qq_appid", "100000001")
                    .put("alipay_ename", "basketball01")
                    .put("wx_qrcode_appid", "wxqrbasketball01")
                    .put("kf_app", "basketball01")
                    .put("relation_confirmed", "1"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings of the app with this client_id, or null for an app the server does not know. */
    static JSONObject of(String clientId) {
        return clientId == null ? null : apps.get(clientId);
    }

    @Override
    public Response answer(Request request) throws JSONException {
        JSONObject settings = apps.get(String.valueOf(request.param("client_id")));
        if (settings == null) {
            return Response.error(404, "invalid_client", "unknown client_id " + request.param("client_id"));
        }
        return Response.json(200, settings);
    }
}
