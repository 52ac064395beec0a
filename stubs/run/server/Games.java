/*
 * Stand-in for the web game's server (the legacy game "jsandroid" whose servers the SDK's
 * server-list and recharge pages offer): the game's servers (a small table), the servers each user
 * played, the last first, and the start parameters a sign-in carries (Accounts): start_params
 * {userid, username} and origin_data, the server to enter: the last one played (lastsid,
 * lastserver) or, for a new player, the newest (newsid, newserver). The played servers are in
 * PLAYED for the tests.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Games {
    static final String APP = "jsandroid";
    /** The game's servers: sid (s1 the oldest) → name. */
    static final Map<String, String> SERVERS = new TreeMap<>();
    /** Each user's played servers (sids), the last played first. */
    public static final Map<String, List<String>> PLAYED = new ConcurrentHashMap<>();

    static {
        for (int i = 1; i <= 8; i++) {
            SERVERS.put("s" + i, "篮球" + i + "区");
        }
    }

    private Games() {
    }

    static List<String> played(String userId) {
        return PLAYED.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>());
    }

    static JSONObject startParams(Accounts.Account account) throws JSONException {
        return new JSONObject().put("userid", account.id).put("username", account.name);
    }

    static JSONObject originData(Accounts.Account account) throws JSONException {
        List<String> played = played(account.id);
        if (!played.isEmpty()) {
            return new JSONObject().put("lastsid", played.get(0)).put("lastserver", SERVERS.get(played.get(0)));
        }
        String newest = "s" + SERVERS.size();
        return new JSONObject().put("newsid", newest).put("newserver", SERVERS.get(newest));
    }

    private static Response noUser() throws JSONException {
        return Response.error(401, "no_session", "未登录");
    }

    /** GET /games/getservers/jsandroid: {sid: name, ...}. */
    static final class ServerList implements Server.Endpoint {
        @Override
        public Response answer(Request request) {
            return Response.json(200, new JSONObject(SERVERS));
        }
    }

    /** GET /users/get_user_history/jsandroid: the session user's played servers [{sid, sname, app}], the last first. */
    static final class History implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Object user = request.session.get("user");
            if (user == null) {
                return noUser();
            }
            JSONArray servers = new JSONArray();
            for (String sid : played((String) user)) {
                servers.put(new JSONObject().put("sid", sid).put("sname", SERVERS.get(sid)).put("app", APP));
            }
            return Response.json(200, servers);
        }
    }

    /** GET /m/updatehistory/?app=&sid=: the session's user enters server sid. */
    static final class UpdateHistory implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            Object user = request.session.get("user");
            String sid = request.param("sid");
            if (user == null) {
                return noUser();
            }
            if (!APP.equals(request.param("app")) || !SERVERS.containsKey(sid)) {
                return Response.error(400, "invalid_server", "没有服务器 " + request.param("app") + " " + sid);
            }
            List<String> played = played((String) user);
            played.remove(sid);
            played.add(0, sid);
            return Response.json(200, new JSONObject().put("res", true));
        }
    }

    /** GET /games/checkUserPlayed_by_mobile?user_id=&app=&sid=: {res: "true"} when the user played there. */
    static final class CheckUserPlayed implements Server.Endpoint {
        @Override
        public Response answer(Request request) throws JSONException {
            boolean played = APP.equals(request.param("app"))
                    && played(String.valueOf(request.param("user_id"))).contains(request.param("sid"));
            return Response.json(200, new JSONObject().put("res", String.valueOf(played)));
        }
    }
}
