/*
 * Uploads recordings to the video community's upload server (upload.rec.example). requestUpload
 * asks for an upload slot: the community video, the url the file goes to (with its vid) and the
 * mp4 url it will play from. uploadFile sends the file there in chunks, resuming where the server
 * stands, and reports progress; the server forgetting the slot is an UploadOffsetNotFoundException.
 * Both answer a ProgressCallback through UIHandler (arg1 1 success, 0 error, 2 progress in percent).
 * The consent to upload over mobile data is kept in the app's shared preferences.
 */
package cn.milalia.uploader.biz.upload;

import android.content.SharedPreferences;

import cn.milalia.biz.RecApi;
import cn.milalia.core.biz.RecorderConfig;
import cn.milalia.core.biz.UploadOffsetNotFoundException;
import cn.milalia.uploader.biz.BackgroundTask;
import cn.milalia.uploader.biz.ProgressCallback;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.ByteArrayPart;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Hashon;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadManager {
    private static final String slotUrl = "http://upload.rec.example/upload/slot";
    private static final int CHUNK_SIZE = 64 * 1024;

    private static SharedPreferences prefs() {
        return MobSDK.getContext().getSharedPreferences("srec_upload", 0);
    }

    public static boolean isMobileNetworkAllowed() {
        return prefs().getBoolean("mobile_network_allowed", false);
    }

    public static void setMobileNetworkAllowed(boolean allowed) {
        prefs().edit().putBoolean("mobile_network_allowed", allowed).apply();
    }

    /**
     * Asks for an upload slot for the video at videoPath. key names the video: a recording's key
     * gets a new community video the first time, a community video id a new slot for that video.
     * Success carries {uploadUrl, vid, mp4Url, videoid}.
     */
    public static void requestUpload(final String videoPath, final String title, final String key,
            final ProgressCallback callback) {
        new BackgroundTask("requestUpload") {
            @Override
            protected void doWork() throws Throwable {
                File file = new File(videoPath);
                ArrayList<KVPair<String>> values = new ArrayList<KVPair<String>>();
                values.add(new KVPair<String>("appkey", MobSDK.getAppkey()));
                values.add(new KVPair<String>("duid", DeviceAuthorizer.authorize(new SHAREREC())));
                values.add(new KVPair<String>("userid", RecorderConfig.getInstance().getUserId()));
                values.add(new KVPair<String>("title", title));
                values.add(new KVPair<String>("key", key));
                values.add(new KVPair<String>("size", String.valueOf(file.length())));
                final HashMap<String, Object> slot = new HashMap<String, Object>();
                new NetworkHelper().httpPost(slotUrl, values, null, null, new HttpResponseCallback() {
                    @Override
                    public void onResponse(HttpConnection conn) throws Throwable {
                        slot.putAll(readResult(conn));
                    }
                }, null);
                RecApi.sendResult(1, slot, callback);
            }

            @Override
            protected void onFailure(Throwable t) {
                RecApi.sendResult(0, t, callback);
            }
        }.start();
    }

    /**
     * Uploads the file to the slot's url from where the server stands. Progress follows each chunk;
     * control.get("stop") == TRUE stops the upload before the next chunk.
     */
    public static void uploadFile(final String path, final String uploadUrl,
            final HashMap<String, Object> control, final ProgressCallback callback) {
        new BackgroundTask("uploadFile") {
            @Override
            protected void doWork() throws Throwable {
                RandomAccessFile file = new RandomAccessFile(path, "r");
                try {
                    long size = file.length();
                    long offset = sendChunk(uploadUrl, new byte[0]);
                    byte[] chunk = new byte[CHUNK_SIZE];
                    while (true) {
                        RecApi.sendResult(2, size == 0 ? 100 : (int) (offset * 100 / size), callback);
                        if (offset >= size) {
                            break;
                        }
                        if (Boolean.TRUE.equals(control.get("stop"))) {
                            throw new Throwable("network is stopped");
                        }
                        file.seek(offset);
                        int length = file.read(chunk);
                        byte[] data = new byte[length];
                        System.arraycopy(chunk, 0, data, 0, length);
                        offset = sendChunk(uploadUrl + "&offset=" + offset, data);
                    }
                } finally {
                    file.close();
                }
                RecApi.sendResult(1, null, callback);
            }

            @Override
            protected void onFailure(Throwable t) {
                RecApi.sendResult(0, t, callback);
            }
        }.start();
    }

    /** Posts data (none: only asks) and gives the offset the server stands at after it. */
    private static long sendChunk(final String url, byte[] data) throws Throwable {
        final HashMap<String, Object> result = new HashMap<String, Object>();
        new NetworkHelper().rawPost(url, null, new ByteArrayPart().append(data), new HttpResponseCallback() {
            @Override
            public void onResponse(HttpConnection conn) throws Throwable {
                if (conn.getResponseCode() == 404) {
                    throw new UploadOffsetNotFoundException(url);
                }
                result.putAll(readResult(conn));
            }
        }, null);
        return ((Number) result.get("offset")).longValue();
    }

    /**
     * The "result" of a plain {status, result} JSON answer, read as RecApi reads the avatar upload's;
     * other answers throw the JSON of {status, description}.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> readResult(HttpConnection conn) throws Throwable {
        HashMap<String, Object> answer = new HashMap<String, Object>();
        RecApi.readResponse(conn, answer);
        byte[] body = (byte[]) answer.get("bResp");
        if (body == null || body.length <= 0) {
            throw new Throwable(new Hashon().fromHashMap(answer));
        }
        return (HashMap<String, Object>) RecApi.parseResponse(new String(body, "utf-8")).get("result");
    }
}
