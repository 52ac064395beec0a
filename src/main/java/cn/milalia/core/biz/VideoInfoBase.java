/*
 * One local video record: its id, create time, file path, text and custom attributes, stored as
 * JSON under its id in the app's shared preferences. The code reads the same stored values under
 * several names (path: getPath, getFilePath, getLocalPath, getVideoPath; time: getCreateTime,
 * getRecordTime; id: getId, getUniqueId, getVideoId; removal: remove, delete). The duration is read
 * from the file's MP4 header (mvhd), so it is 0 until the file is there. A record also keeps its
 * share title and its upload state: the community's video id, the upload slot (url and vid), the
 * mp4 url and the upload progress in percent.
 */
package cn.milalia.core.biz;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import cn.milalia.recorder.media.MP4;

import com.mob.MobSDK;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.ResHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class VideoInfoBase {
    private static long lastId;

    private long id;
    private long createTime;
    private String path;
    private String text;
    private HashMap<String, String> customAttrs;
    private String title;
    protected String uploadUrl;
    protected String vid;
    protected String videoId;
    protected String mp4Url;
    protected int uploadProgress;
    /** Hears of each change of the upload state. */
    protected OnUpdateListener updateListener;

    public interface OnUpdateListener {
        void onUpdate(VideoInfoBase video);
    }

    private static SharedPreferences store() {
        return MobSDK.getContext().getSharedPreferences("srec_videos", 0);
    }

    /** A new record: a fresh id, now as its create time, and a file in the "videoes" cache folder. */
    public void init() {
        createTime = System.currentTimeMillis();
        synchronized (VideoInfoBase.class) {
            id = Math.max(createTime, lastId + 1);
            lastId = id;
        }
        path = new File(ResHelper.getCachePath(MobSDK.getContext(), "videoes"), id + ".mp4").getAbsolutePath();
    }

    public void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("createTime", createTime);
            json.put("path", path);
            json.put("text", text);
            if (customAttrs != null) {
                json.put("customAttrs", new JSONObject(customAttrs));
            }
            json.put("title", title).put("uploadUrl", uploadUrl).put("vid", vid).put("videoId", videoId)
                    .put("mp4Url", mp4Url).put("uploadProgress", uploadProgress);
            store().edit().putString(String.valueOf(id), json.toString()).apply();
        } catch (Throwable t) {
            Logger.getInstance().w(t);
        }
    }

    /** Every stored record, oldest first. */
    @SuppressWarnings("rawtypes")
    public static ArrayList listAll() {
        return loadVideoInfos();
    }

    protected static ArrayList<VideoInfoBase> loadVideoInfos() {
        ArrayList<VideoInfoBase> all = new ArrayList<VideoInfoBase>();
        for (Object saved : store().getAll().values()) {
            try {
                JSONObject json = new JSONObject((String) saved);
                VideoInfoBase v = new VideoInfoBase();
                v.id = json.getLong("id");
                v.createTime = json.getLong("createTime");
                v.path = json.optString("path", null);
                v.text = json.optString("text", null);
                v.title = json.optString("title", null);
                v.uploadUrl = json.optString("uploadUrl", null);
                v.vid = json.optString("vid", null);
                v.videoId = json.optString("videoId", null);
                v.mp4Url = json.optString("mp4Url", null);
                v.uploadProgress = json.optInt("uploadProgress");
                JSONObject attrs = json.optJSONObject("customAttrs");
                if (attrs != null) {
                    v.customAttrs = new HashMap<String, String>();
                    for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        v.customAttrs.put(key, attrs.getString(key));
                    }
                }
                all.add(v);
            } catch (Throwable t) {
                Logger.getInstance().w(t);
            }
        }
        Collections.sort(all, new Comparator<VideoInfoBase>() {
            public int compare(VideoInfoBase a, VideoInfoBase b) {
                return a.createTime < b.createTime ? -1 : a.createTime > b.createTime ? 1 : 0;
            }
        });
        return all;
    }

    /** Deletes the file and the record. */
    public void delete() {
        new File(path).delete();
        store().edit().remove(String.valueOf(id)).apply();
    }

    public void remove() {
        delete();
    }

    /** Copies the stored values into other (the listener stays). */
    public void copyTo(VideoInfoBase other) {
        other.id = id;
        other.createTime = createTime;
        other.path = path;
        other.text = text;
        other.customAttrs = customAttrs;
        other.title = title;
        other.uploadUrl = uploadUrl;
        other.vid = vid;
        other.videoId = videoId;
        other.mp4Url = mp4Url;
        other.uploadProgress = uploadProgress;
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        updateListener = listener;
    }

    /** The community's id of the video, once it has an upload slot. */
    public String getCommunityId() {
        return videoId;
    }

    public boolean isUploading() {
        return false;
    }

    public boolean isUploaded() {
        return false;
    }

    /** The key the community knows this recording by when it asks for an upload slot. */
    public String getVideoKey() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The text given with the recording. */
    public String getDefaultTitle() {
        return text;
    }

    public long getId() {
        return id;
    }

    public long getUniqueId() {
        return id;
    }

    public long getVideoId() {
        return id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getRecordTime() {
        return createTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilePath() {
        return path;
    }

    public String getLocalPath() {
        return path;
    }

    public String getVideoPath() {
        return path;
    }

    public void setVideoPath(String path) {
        this.path = path;
    }

    /** The record's public view, an MP4 (whose constructor is private). */
    public MP4 getVideo() {
        try {
            return (MP4) ReflectHelper.newInstance(ReflectHelper.getName(MP4.class), this);
        } catch (Throwable t) {
            Logger.getInstance().w(t);
            return null;
        }
    }

    public Uri getUri() {
        return Uri.fromFile(new File(path));
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public HashMap<String, String> getCustomAttrs() {
        return customAttrs;
    }

    public void setCustomAttrs(HashMap<String, String> customAttrs) {
        this.customAttrs = customAttrs;
    }

    /** The video's length in milliseconds from the movie header, 0 when the file has none. */
    public long getDuration() {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                long at = 0;
                long end = file.length();
                while (at + 8 <= end) {
                    file.seek(at);
                    long size = file.readInt() & 0xffffffffL;
                    int type = file.readInt();
                    int header = 8;
                    if (size == 1) {
                        size = file.readLong();
                        header = 16;
                    }
                    if (type == 0x6d6f6f76) { // moov: look inside
                        end = at + size;
                        at += header;
                    } else if (type == 0x6d766864) { // mvhd
                        int version = file.readInt() >>> 24;
                        file.skipBytes(version == 1 ? 16 : 8);
                        long timescale = file.readInt() & 0xffffffffL;
                        long duration = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
                        return duration * 1000 / timescale;
                    } else if (size < 8) {
                        return 0;
                    } else {
                        at += size;
                    }
                }
            } finally {
                file.close();
            }
        } catch (Throwable t) {
            Logger.getInstance().d(t);
        }
        return 0;
    }

    /** A frame of the video at this many seconds, or null. */
    public Bitmap getThumb(float position) throws Throwable {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime((long) (position * 1000000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            retriever.release();
        }
    }
}
