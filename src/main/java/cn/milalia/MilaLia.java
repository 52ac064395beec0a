/*
 * The recorder SDK's front door. init loads the native media library (encoders, converter, MP4
 * muxer) and records the engine tag as the recording platform. The local-video calls work on the
 * stored video records (VideoInfoBase) whose files exist, by id; clearCache deletes every local
 * video and the files left in the "videoes" cache folder. Custom platforms are kept for the share
 * screen. The show* methods open the SDK's screens (on the UI thread, whatever thread calls them),
 * with the game's screenshot when given; the Runnable runs once the screen, and any screen opened
 * from it, has closed.
 */
package cn.milalia;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.gui.activities.SrecActivity;
import cn.milalia.gui.activities.port.LocalVideosPortActivity;
import cn.milalia.gui.activities.port.OfflinePreviewPortActivity;
import cn.milalia.gui.activities.port.ProfilePortActivity;
import cn.milalia.gui.activities.port.SharePortActivity;
import cn.milalia.gui.activities.port.VideoCenterPortActivity;
import cn.milalia.recorder.media.MP4;
import cn.milalia.uploader.biz.UploadableVideo;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Every member is static, so the platform map and the loaded native library are shared by all
 * callers and by every screen opened from here.
 */
public class MilaLia {
    /**
     * A LinkedHashMap keeps platforms in the order they were first added, so the share buttons
     * follow that order; adding the same name again swaps the platform but keeps its place.
     */
    private static final LinkedHashMap<String, CustomPlatform> customPlatforms = new LinkedHashMap<String, CustomPlatform>();

    static {
        // This runs the first time the class is used; if the library cannot be loaded the error is
        // thrown there and the class cannot be used.
        System.loadLibrary("recorder");
    }

    public static void init(String recPlat) {
        // Only stores the tag; a second call overwrites it.
        BaseBiz.recPlat = recPlat;
    }

    public static void addCustomPlatform(String name, CustomPlatform platform) {
        // A name already present is replaced, not duplicated.
        customPlatforms.put(name, platform);
    }

    public static LinkedHashMap<String, CustomPlatform> getCustomPlatforms() {
        // Returns the map itself, so a caller's changes show up on the share screen.
        return customPlatforms;
    }

    /** The ids of the local videos whose file exists, oldest first. */
    public static long[] listLocalVideos() {
        // The filter keeps listAll's order, so the ids come out by create time; for records
        // created at 100, 200 and 300, the result holds their ids in that order.
        ArrayList<VideoInfoBase> videos = localVideos();
        long[] ids = new long[videos.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = videos.get(i).getId();
        }
        return ids;
    }

    public static String getLocalVideoPath(long id) {
        VideoInfoBase video = findLocalVideo(id);
        // Gives null both for an unknown id and for a record whose file is gone.
        return video == null ? null : video.getPath();
    }

    public static void deleteLocalVideo(long id) {
        VideoInfoBase video = findLocalVideo(id);
        // A record whose file is already missing is not found here, so it stays stored; only
        // clearCache removes such records.
        if (video != null) {
            video.delete();
        }
    }

    public static void clearCache() {
        // Goes through every stored record, including those with no file, before sweeping the
        // folder for files that have no record.
        for (Object video : VideoInfoBase.listAll()) {
            ((VideoInfoBase) video).delete();
        }
        File[] files = new File(ResHelper.getCachePath(MobSDK.getContext(), "videoes")).listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    public static void showOfflinePreview(Uri video, Bitmap screenshot) {
        // Passing null as onClose means the session runs nothing when the last screen closes.
        showOfflinePreview(video, screenshot, null);
    }

    public static void showOfflinePreview(Uri video, Bitmap screenshot, Runnable onClose) {
        // The Uri's path must equal the stored path string exactly, as the one built by getUri
        // does.
        open(new OfflinePreviewPortActivity(findByPath(video.getPath())), screenshot, onClose);
    }

    public static void showOfflinePreview(MP4 video, Bitmap screenshot) {
        open(new OfflinePreviewPortActivity(findByPath(video.getLocalPath())), screenshot, null);
    }

    public static void showLocalVideos(Bitmap screenshot, Runnable onClose) {
        open(new LocalVideosPortActivity(), screenshot, onClose);
    }

    public static void showProfile(Bitmap screenshot) {
        showProfile(screenshot, null);
    }

    public static void showProfile(Bitmap screenshot, Runnable onClose) {
        open(new ProfilePortActivity(), screenshot, onClose);
    }

    public static void showVideoCenter(Bitmap screenshot) {
        showVideoCenter(screenshot, null);
    }

    public static void showVideoCenter(Bitmap screenshot, Runnable onClose) {
        open(new VideoCenterPortActivity(), screenshot, onClose);
    }

    public static void showShare(MP4 video, Bitmap screenshot) {
        open(new SharePortActivity(findByPath(video.getLocalPath())), screenshot, null);
    }

    public static void showShare(long videoId, Bitmap screenshot) {
        showShare(videoId, screenshot, null);
    }

    public static void showShare(long videoId, Bitmap screenshot, Runnable onClose) {
        open(new SharePortActivity(UploadableVideo.findById(videoId)), screenshot, onClose);
    }

    private static void open(final SrecActivity screen, Bitmap screenshot, Runnable onClose) {
        // The session must be set before show, because onCreate counts the open screens on it.
        screen.setSession(new SrecActivity.Session(screenshot, onClose));
        // The show is posted through UIHandler so it happens on the UI thread, using the SDK's
        // context rather than the caller's.
        UIHandler.sendEmptyMessage(0, new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                screen.show(MobSDK.getContext(), null);
                return false;
            }
        });
    }

    private static UploadableVideo findByPath(String path) {
        // The search is a linear scan over every stored record, and the first record whose path
        // matches is returned.
        for (UploadableVideo video : UploadableVideo.listAll()) {
            if (path.equals(video.getVideoPath())) {
                return video;
            }
        }
        return null;
    }

    private static ArrayList<VideoInfoBase> localVideos() {
        ArrayList<VideoInfoBase> videos = new ArrayList<VideoInfoBase>();
        // Each call reads the store again and checks the files at that moment, so the result can
        // change between calls.
        for (Object video : VideoInfoBase.listAll()) {
            if (new File(((VideoInfoBase) video).getPath()).exists()) {
                videos.add((VideoInfoBase) video);
            }
        }
        return videos;
    }

    private static VideoInfoBase findLocalVideo(long id) {
        // Ids from VideoInfoBase.init rise strictly, so at most one record matches.
        for (VideoInfoBase video : localVideos()) {
            if (video.getId() == id) {
                return video;
            }
        }
        return null;
    }
}
