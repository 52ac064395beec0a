/*
 * The recorder SDK's front door. init loads the native media library (encoders, converter, MP4
 * muxer) and records the engine tag as the recording platform. The local-video calls work on the
 * stored video records (VideoInfoBase) whose files exist, by id; clearCache deletes every local
 * video and the files left in the "videoes" cache folder. Custom platforms are kept for the share
 * screen. The show* screens open nothing yet.
 */
package cn.milalia;

import android.graphics.Bitmap;
import android.net.Uri;

import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.media.MP4;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MilaLia {
    private static final LinkedHashMap<String, CustomPlatform> customPlatforms = new LinkedHashMap<String, CustomPlatform>();

    static {
        System.loadLibrary("recorder");
    }

    public static void init(String recPlat) {
        BaseBiz.recPlat = recPlat;
    }

    public static void addCustomPlatform(String name, CustomPlatform platform) {
        customPlatforms.put(name, platform);
    }

    /** The ids of the local videos whose file exists, oldest first. */
    public static long[] listLocalVideos() {
        ArrayList<VideoInfoBase> videos = localVideos();
        long[] ids = new long[videos.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = videos.get(i).getId();
        }
        return ids;
    }

    public static String getLocalVideoPath(long id) {
        VideoInfoBase video = findLocalVideo(id);
        return video == null ? null : video.getPath();
    }

    public static void deleteLocalVideo(long id) {
        VideoInfoBase video = findLocalVideo(id);
        if (video != null) {
            video.delete();
        }
    }

    public static void clearCache() {
        for (Object video : VideoInfoBase.listAll()) {
            ((VideoInfoBase) video).delete();
        }
        File[] files = new File(ResHelper.getCachePath(MobSDK.getContext(), "videoes")).listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }

    public static void showOfflinePreview(Uri video, Bitmap screenshot) {
    }

    public static void showOfflinePreview(Uri video, Bitmap screenshot, Runnable onClose) {
    }

    public static void showOfflinePreview(MP4 video, Bitmap screenshot) {
    }

    public static void showLocalVideos(Bitmap screenshot, Runnable onClose) {
    }

    public static void showProfile(Bitmap screenshot) {
    }

    public static void showProfile(Bitmap screenshot, Runnable onClose) {
    }

    public static void showVideoCenter(Bitmap screenshot) {
    }

    public static void showVideoCenter(Bitmap screenshot, Runnable onClose) {
    }

    public static void showShare(MP4 video, Bitmap screenshot) {
    }

    public static void showShare(long videoId, Bitmap screenshot) {
    }

    public static void showShare(long videoId, Bitmap screenshot, Runnable onClose) {
    }

    private static ArrayList<VideoInfoBase> localVideos() {
        ArrayList<VideoInfoBase> videos = new ArrayList<VideoInfoBase>();
        for (Object video : VideoInfoBase.listAll()) {
            String path = ((VideoInfoBase) video).getPath();
            if (path != null && new File(path).exists()) {
                videos.add((VideoInfoBase) video);
            }
        }
        return videos;
    }

    private static VideoInfoBase findLocalVideo(long id) {
        for (VideoInfoBase video : localVideos()) {
            if (video.getId() == id) {
                return video;
            }
        }
        return null;
    }
}
