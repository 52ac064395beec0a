/*
 * Stand-in for the video community's file servers (plain JSON {"status":200,"result":{...}}, no
 * encryption; the community's state is Community's):
 * - avatar.rec.example: POST /upload (multipart: checksum = MD5 of the file in hex, appkey, duid,
 *   file) keeps the image and answers {avatar: its url}; GET /avatar?id=ID gives it back.
 * - upload.rec.example: POST /upload/slot (multipart: appkey, duid, userid, title, key, size) gives
 *   a slot {uploadUrl, vid, mp4Url, videoid}: a new community video for a new key, or a new slot
 *   for the community video the key names. POST /upload/file?vid=V answers where the upload stands,
 *   {offset}; with &offset=N and a chunk as the body it first appends the chunk when N is that
 *   point. An unknown vid is 404. With all size bytes there the video is uploaded: its length in
 *   seconds comes from the MP4 header, and GET /upload/mp4?id=ID plays it.
 */
package server;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Uploads implements Server.Endpoint {
    static final String[] PATHS = {"/upload", "/avatar", "/upload/slot", "/upload/file", "/upload/mp4"};
    /** The open upload slots by vid. Clearing it loses where each upload stands. */
    public static final Map<String, Slot> SLOTS = new ConcurrentHashMap<>();
    /** When a test sets it the network is slow: each chunk waits for a permit. */
    public static volatile Semaphore hold;
    private static final Map<String, byte[]> AVATARS = new ConcurrentHashMap<>();

    static final class Slot {
        final String videoId;
        final long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Slot(String videoId, long size) {
            this.videoId = videoId;
            this.size = size;
        }
    }

    @Override
    public Response answer(Request request) throws Exception {
        if (request.path.equals("/avatar") || request.path.equals("/upload/mp4")) {
            byte[] file = request.path.equals("/avatar") ? AVATARS.get(String.valueOf(request.param("id")))
                    : (byte[]) Community.VIDEOS.getOrDefault(request.param("id"), new HashMap<>()).get("data");
            return file == null ? Response.text(404, "no file") : Response.bytes("application/octet-stream", file);
        } else if (request.path.equals("/upload/file")) {
            return chunk(request);
        }
        Map<String, byte[]> form = multipart(request);
        Map<String, Object> result = new LinkedHashMap<>();
        if (!Community.APP_KEY.equals(text(form, "appkey"))) {
            return status(403, null);
        } else if (request.path.equals("/upload")) {
            byte[] image = form.get("file");
            String checksum = image == null ? null : Orders.hex(Community.md5(image));
            if (checksum == null || !checksum.equals(text(form, "checksum"))) {
                return status(400, null);
            }
            AVATARS.put(checksum, image);
            result.put("avatar", "http://avatar.rec.example/avatar?id=" + checksum);
            return status(200, result);
        }
        String duid = text(form, "duid");
        String key = text(form, "key");
        synchronized (Community.class) {
            Map<String, Object> video = Community.VIDEOS.get(key);
            for (Map<String, Object> known : Community.VIDEOS.values()) {
                if (video == null && duid.equals(known.get("duid")) && key.equals(known.get("key"))) {
                    video = known;
                }
            }
            if (video == null) {
                video = new LinkedHashMap<>();
                String id = Community.newId();
                video.put("id", id);
                video.put("key", key);
                video.put("duid", duid);
                video.put("userid", Community.USERS.containsKey(text(form, "userid")) ? text(form, "userid") : null);
                video.put("createat", System.currentTimeMillis());
                video.put("length", 0);
                video.put("views", 0);
                video.put("warnings", 0);
                video.put("likers", new LinkedHashSet<String>());
                video.put("comments", new ArrayList<Object>());
                video.put("mp4url", "http://upload.rec.example/upload/mp4?id=" + id);
                Community.VIDEOS.put(id, video);
            }
            video.put("title", text(form, "title"));
            String vid = UUID.randomUUID().toString();
            SLOTS.put(vid, new Slot((String) video.get("id"), Long.parseLong(text(form, "size"))));
            result.put("uploadUrl", "http://upload.rec.example/upload/file?vid=" + vid);
            result.put("vid", vid);
            result.put("mp4Url", video.get("mp4url"));
            result.put("videoid", video.get("id"));
        }
        return status(200, result);
    }

    private static Response chunk(Request request) throws Exception {
        Slot slot = SLOTS.get(String.valueOf(request.param("vid")));
        if (slot == null) {
            return Response.text(404, "no upload " + request.param("vid"));
        }
        Semaphore slow = hold;
        if (slow != null && request.rawBody.length > 0) {
            slow.acquire();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        synchronized (slot) {
            if (String.valueOf(slot.data.size()).equals(request.param("offset"))) {
                slot.data.write(request.rawBody);
            }
            result.put("offset", slot.data.size());
        }
        if (slot.data.size() >= slot.size) {
            synchronized (Community.class) {
                Map<String, Object> video = Community.VIDEOS.get(slot.videoId);
                if (video != null && !Boolean.TRUE.equals(video.get("uploaded"))) {
                    video.put("data", slot.data.toByteArray());
                    video.put("length", seconds(slot.data.toByteArray()));
                    video.put("uploaded", true);
                }
            }
        }
        return status(200, result);
    }

    private static Response status(int status, Map<String, Object> result) throws Exception {
        return Response.json(200, new JSONObject().put("status", status).put("result", JSONObject.wrap(result)));
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Request request) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(request.headers.getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(request.rawBody, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split > 0 && name.find() && name.start() < split) {
                parts.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String text(Map<String, byte[]> form, String name) {
        return form.containsKey(name) ? new String(form.get(name), StandardCharsets.UTF_8) : "";
    }

    /** The duration in whole seconds from the MP4's movie header (moov/mvhd), 0 without one. */
    private static int seconds(byte[] mp4) {
        ByteBuffer data = ByteBuffer.wrap(mp4);
        try {
            for (int at = 0, end = mp4.length; at + 8 <= end; ) {
                long size = data.getInt(at) & 0xffffffffL; // 1: a 64-bit size follows the type; 0: to the end
                size = size == 1 ? data.getLong(at + 8) : size == 0 ? mp4.length - at : size;
                int type = data.getInt(at + 4);
                if (type == 0x6d6f6f76) { // moov: look inside
                    end = (int) Math.min(end, at + size);
                    at += 8;
                } else if (type == 0x6d766864) { // mvhd
                    boolean v1 = data.get(at + 8) == 1;
                    long timescale = data.getInt(at + (v1 ? 28 : 20)) & 0xffffffffL;
                    long duration = v1 ? data.getLong(at + 32) : data.getInt(at + 24) & 0xffffffffL;
                    return timescale == 0 ? 0 : (int) (duration / timescale);
                } else if (size < 8) {
                    return 0;
                } else {
                    at += size;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
        return 0;
    }
}
