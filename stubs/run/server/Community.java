/*
 * Stand-in for the recorder's video community API, POST http://api.rec.example<path> for each path
 * in PATHS. A request's body is its JSON parameters, AES-128 encrypted (ECB, PKCS#5) with the MD5
 * of the device id (duid); its common parameters (appkey, token, hash = CRC-32 of the body in hex,
 * authtoken after a sign-in) come as headers or query parameters. /token is encrypted with the
 * client's fixed seed instead and hands out the token that tells this server the device, and so
 * the key, of later requests; an unknown token is HTTP 402 (never on /token). The answer is
 * {"status":200,"result":{...}} or {"status":N}, encrypted with the request's key; a request that
 * can't be read is an HTTP error with the reason in the SDK-REASON header. Users, tokens, videos,
 * likes, comments and events are kept in memory. Uploads.java receives the files.
 */
package server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Community implements Server.Endpoint {
    static final String[] PATHS = {"/token", "/signup", "/user/login/v2", "/user/checkphone",
        "/user/baseinfo", "/user/avatar", "/user/nickname", "/user/bindphone", "/user/changepassword",
        "/user/videos", "/app/info", "/app/videos", "/videos/tophot", "/video/detail", "/video/like",
        "/video/like/user", "/video/comment", "/video/comments", "/video/warning", "/video/delete",
        "/app/banner", "/event/snsshare", "/event/play", "/event/downloadapp", "/event/install",
        "/event/slide/view", "/event/slide/click"};
    /** What the client derives the key of /token from, before the server knows its device. */
    private static final String TOKEN_KEY_SEED = "sdk.sharesdk.sdk";
    /** The app key the community knows (the manifest's Mob-AppKey). */
    static final String APP_KEY = AppSettings.DEMO_APP_ID;

    /** token -> duid. Clearing it expires every token. */
    public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** authtoken (from a sign-in) -> user id. */
    static final Map<String, String> AUTHTOKENS = new ConcurrentHashMap<>();
    /** The rest, guarded by Community.class: users and videos by id, each a map of its fields. */
    static final Map<String, Map<String, Object>> USERS = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> VIDEOS = new LinkedHashMap<>();
    /** The events reported (/event/...), each its path and parameters. */
    public static final List<Map<String, Object>> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static int lastId = 10000;

    /** A request the community refuses, answered as {"status": status}. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    @Override
    public Response answer(Request request) throws Exception {
        String token = common(request, "token");
        String seed = request.path.equals("/token") ? TOKEN_KEY_SEED : TOKENS.get(String.valueOf(token));
        if (seed == null) {
            return reason(402, "token expired");
        }
        CRC32 crc = new CRC32();
        crc.update(request.rawBody);
        if (!Long.toHexString(crc.getValue()).equals(common(request, "hash"))) {
            return reason(400, "hash does not match the body");
        }
        byte[] key = md5(seed.getBytes(StandardCharsets.UTF_8));
        JSONObject params;
        try {
            params = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, key, request.rawBody), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return reason(400, "body can't be read: " + e);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            if (!APP_KEY.equals(common(request, "appkey"))) {
                throw new Refused(403);
            }
            String me = AUTHTOKENS.get(String.valueOf(common(request, "authtoken")));
            synchronized (Community.class) {
                answer.put("result", handle(request.path, params, seed, me));
            }
            answer.put("status", 200);
        } catch (Refused e) {
            answer.put("status", e.status);
        }
        byte[] json = JSONObject.wrap(answer).toString().getBytes(StandardCharsets.UTF_8);
        return Response.bytes("application/octet-stream", aes(Cipher.ENCRYPT_MODE, key, json));
    }

    /** A common parameter: a header, else a query parameter. */
    private static String common(Request request, String name) {
        String header = request.headers.getFirst(name);
        return header != null ? header : request.param(name);
    }

    private static Response reason(int status, String reason) {
        Response response = Response.text(status, reason);
        response.headers.add("SDK-REASON", reason);
        return response;
    }

    static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    static String newId() {
        return String.valueOf(++lastId);
    }

    @SuppressWarnings("unchecked")
    private static Object handle(String path, JSONObject p, String duid, String me) throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> user = USERS.get(p.optString("userid"));
        Map<String, Object> video = VIDEOS.get(p.optString("videoid"));
        if (path.startsWith("/event/")) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("path", path);
            event.put("params", p.toString());
            EVENTS.add(event);
            if (path.equals("/event/play") && video != null) {
                video.put("views", (Integer) video.get("views") + 1);
            }
            return result;
        }
        switch (path) {
            case "/token":
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, required(p, "duid"));
                result.put("token", token);
                break;
            case "/signup":
                if (byField("nickname", required(p, "nickname")) != null) {
                    throw new Refused(422);
                }
                user = new LinkedHashMap<>();
                user.put("id", newId());
                user.put("nickname", p.getString("nickname"));
                user.put("password", required(p, "password"));
                user.put("duid", duid);
                USERS.put((String) user.get("id"), user);
                result.put("user", profile(user, true));
                break;
            case "/user/login/v2":
                user = byField("nickname", p.optString("nickname"));
                if (user == null || !user.get("password").equals(p.optString("password"))) {
                    throw new Refused(401);
                }
                String authtoken = UUID.randomUUID().toString();
                AUTHTOKENS.put(authtoken, (String) user.get("id"));
                result.put("authtoken", authtoken);
                result.put("user", profile(user, true));
                break;
            case "/user/checkphone":
                if (byField("phone", required(p, "phone")) != null) {
                    throw new Refused(422);
                }
                break;
            case "/user/baseinfo":
                result.putAll(profile(found(user), user.get("id").equals(p.optString("myid"))));
                break;
            case "/user/avatar":
                own(user, duid, me).put("avatar", required(p, "avatar"));
                break;
            case "/user/nickname":
                Map<String, Object> named = byField("nickname", required(p, "nickname"));
                if (named != null && named != user) {
                    throw new Refused(422);
                }
                own(user, duid, me).put("nickname", p.getString("nickname"));
                break;
            case "/user/bindphone":
                Map<String, Object> bound = byField("phone", required(p, "phone"));
                if (bound != null && bound != user) {
                    throw new Refused(422);
                }
                own(user, duid, me).put("phone", p.getString("phone"));
                user.put("country", p.optString("country"));
                break;
            case "/user/changepassword":
                if (!own(user, duid, me).get("password").equals(p.optString("password"))) {
                    throw new Refused(401);
                }
                user.put("password", required(p, "newpassword"));
                break;
            case "/user/videos":
                return page(p, videos(found(user).get("id"), false), duid, me);
            case "/app/info":
                if (!APP_KEY.equals(p.optString("appkey"))) {
                    throw new Refused(404);
                }
                result.put("appkey", APP_KEY);
                result.put("usernum", USERS.size());
                result.put("videonum", videos(null, false).size());
                break;
            case "/app/videos":
                return page(p, videos(null, p.optInt("orderby") != 0), duid, me, p.optString("userid"));
            case "/videos/tophot":
                return page(p, videos(null, true), duid, me);
            case "/video/detail":
                return view(found(video), duid, me, p.optString("viewerid"));
            case "/video/like":
                ((Set<String>) found(video).get("likers")).add(user != null ? (String) user.get("id") : duid);
                break;
            case "/video/like/user":
                List<Object> likers = new ArrayList<>();
                for (String liker : (Set<String>) found(video).get("likers")) {
                    if (USERS.containsKey(liker) && likers.size() < p.optInt("size", 10)) {
                        likers.add(profile(USERS.get(liker), false));
                    }
                }
                result.put("total", ((Set<?>) video.get("likers")).size());
                result.put("list", likers);
                break;
            case "/video/comment":
                result.put("id", newId());
                result.put("userid", user == null ? null : user.get("id"));
                result.put("nickname", user == null ? "" : user.get("nickname"));
                result.put("avatar", user == null ? null : user.get("avatar"));
                result.put("content", required(p, "content"));
                result.put("createat", System.currentTimeMillis());
                ((List<Object>) found(video).get("comments")).add(0, result);
                break;
            case "/video/comments":
                return page(p, (List<Map<String, Object>>) found(video).get("comments"), null, null);
            case "/video/warning":
                found(video).put("warnings", (Integer) video.get("warnings") + 1);
                break;
            case "/video/delete":
                if (!own(user, duid, me).get("id").equals(found(video).get("userid"))) {
                    throw new Refused(403);
                }
                VIDEOS.remove(video.get("id"));
                break;
            case "/app/banner":
                // the slides show the app's most liked videos
                List<Object> slides = new ArrayList<>();
                for (Map<String, Object> hot : videos(null, true)) {
                    if (slides.size() < 3) {
                        Map<String, Object> slide = new LinkedHashMap<>();
                        slide.put("id", "slide" + hot.get("id"));
                        slide.put("videoid", hot.get("id"));
                        slide.put("title", hot.get("title"));
                        slides.add(slide);
                    }
                }
                result.put("position", p.optInt("position"));
                result.put("list", slides);
                break;
            default:
                throw new Refused(404);
        }
        return result;
    }

    private static String required(JSONObject p, String name) throws Refused {
        String value = p.optString(name);
        if (p.isNull(name) || value.isEmpty()) {
            throw new Refused(400);
        }
        return value;
    }

    private static Map<String, Object> found(Map<String, Object> item) throws Refused {
        if (item == null) {
            throw new Refused(404);
        }
        return item;
    }

    /** The user, when the request may change it: signed in as it, or from the device that made it. */
    private static Map<String, Object> own(Map<String, Object> user, String duid, String me) throws Refused {
        if (!found(user).get("id").equals(me) && !duid.equals(user.get("duid"))) {
            throw new Refused(403);
        }
        return user;
    }

    private static Map<String, Object> byField(String field, String value) {
        for (Map<String, Object> user : USERS.values()) {
            if (value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> profile(Map<String, Object> user, boolean own) {
        Map<String, Object> profile = new LinkedHashMap<>();
        for (String field : own ? new String[] {"id", "nickname", "avatar", "phone", "country"}
                : new String[] {"id", "nickname", "avatar"}) {
            profile.put(field, user.get(field));
        }
        profile.put("videonum", videos(user.get("id"), false).size());
        return profile;
    }

    /** The uploaded videos, of one user or all, newest or most liked first. */
    private static List<Map<String, Object>> videos(Object userid, boolean hot) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> video : VIDEOS.values()) {
            if (Boolean.TRUE.equals(video.get("uploaded")) && (userid == null || userid.equals(video.get("userid")))) {
                list.add(0, video);
            }
        }
        if (hot) {
            list.sort(Comparator.comparing((Map<String, Object> v) -> ((Set<?>) v.get("likers")).size())
                    .thenComparing(v -> (Integer) v.get("views")).reversed());
        }
        return list;
    }

    /** A page {pageindex, total, list}; a video list shows each as the viewer (me, duid, ids) sees it. */
    private static Map<String, Object> page(JSONObject p, List<Map<String, Object>> all, String duid, String me,
            String... viewerIds) {
        int index = p.optInt("pageindex");
        int size = p.optInt("pagesize", 20);
        List<Object> list = new ArrayList<>();
        for (int i = index * size; i < Math.min(all.size(), (index + 1) * size); i++) {
            list.add(duid == null ? all.get(i) : view(all.get(i), duid, me, viewerIds));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageindex", index);
        page.put("total", all.size());
        page.put("list", list);
        return page;
    }

    private static Map<String, Object> view(Map<String, Object> video, String duid, String me, String... viewerIds) {
        Map<String, Object> view = new LinkedHashMap<>();
        Map<String, Object> owner = USERS.getOrDefault(video.get("userid"), Collections.emptyMap());
        view.put("id", video.get("id"));
        view.put("userid", video.get("userid"));
        view.put("nickname", owner.getOrDefault("nickname", "")); // none without an owner
        view.put("avatar", owner.get("avatar"));
        for (String field : new String[] {"title", "createat", "length", "mp4url", "views"}) {
            view.put(field, video.get(field));
        }
        Set<String> viewer = new HashSet<>(Arrays.asList(viewerIds));
        viewer.add(me);
        viewer.add(duid);
        view.put("liked", !Collections.disjoint((Set<?>) video.get("likers"), viewer));
        view.put("likes", ((Set<?>) video.get("likers")).size());
        view.put("comments", ((List<?>) video.get("comments")).size());
        return view;
    }
}
