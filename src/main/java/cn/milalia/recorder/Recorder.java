/*
 * Drives a screen-recording session through a small state machine and manages the resulting local
 * video records. start, pause, resume and stop change the state at once to a transitional value,
 * then hand work to RecordingSession and register a Handler.Callback; when the session reports
 * success (what == 1), the callback sets the final state and tells the listener. A pause or stop
 * requested while starting is stored in pendingState and replayed once the muxer has started.
 * Frames and audio samples are accepted only in STATE_STARTED. The remaining methods compute an
 * encoder frame size, list saved videos and open preview screens.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.Base64Helper;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.RecorderConfig;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCaps;
import cn.milalia.recorder.impl.MicRecorderThread;
import cn.milalia.recorder.media.MP4;
import cn.milalia.recorder.media.RecordingSession;

import com.mob.MobSDK;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class Recorder {
    /** 0 -- 初始 */
    public final static int STATE_IDLE = 0;
    /** 1 -- 正在开始 */
    public final static int STATE_STARTING = 1;
    /** 2 -- 已开始 */
    public final static int STATE_STARTED = 2;
    /**
     * Shares the value 2 with STATE_STARTED, so after a resume the recorder is back in the started
     * state and accepts frames again.
     */
    public final static int STATE_RESUMED = 2;
    /** 3 -- 正在暂停 */
    public final static int STATE_PAUSING = 3;
    /** 4 -- 已暂停 */
    public final static int STATE_PAUSED = 4;
    /** 5 -- 正在继续 */
    public final static int STATE_RESUMING = 5;
    /** 7 -- 正在停止 */
    public final static int STATE_STOPING = 7;
    /** 0 -- 初始 */
    public final static int STATE_STOPPED = 0;

    /**
     * Stored only in pendingState, never in state; records a pause or stop requested during
     * STATE_STARTING so onMuxerStart can apply it.
     */
    public final static int STATE_TRY_TO_PAUSE = 8;
    public final static int STATE_TRY_TO_STOP  = 9;

    private String cacheFolder;

    /**
     * The defaults match LEVEL_1920_1080, the default maxFrameSize; setMaxFrameSize keeps the
     * three fields in step.
     */
    private int maxHeight = 1080;
    private int maxWidth  = 1920;
    /**
     * -1 means no request is pending; otherwise it holds STATE_TRY_TO_PAUSE or STATE_TRY_TO_STOP.
     */
    protected int pendingState = -1;
    private int state;
    private boolean micDisabled;
    private OnRecorderStateListener stateListener;
    private boolean recordAudio = true;
    private LevelMaxFrameSize maxFrameSize = LevelMaxFrameSize.LEVEL_1920_1080;
    private LevelVideoQuality videoQuality = LevelVideoQuality.LEVEL_MEDIUN;

    /** Recording session */
    private RecordingSession session;
    /**
     * Created on first use by addCustomAttr; a repeated key overwrites the earlier value.
     */
    private HashMap<String, String> customAttrs;

    /**
     * Every state change goes through here, so the listener sees each step, including the
     * transitional ones.
     */
    protected void setState(int state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.onStateChange(this, state);
        }
    }

    private String text;

    protected RecordingSession createSession() {
        session = new RecordingSession(this);
        return session;
    }

    /**
     * MilaLia.init runs before the session is created. The listener is still null here, so the
     * first change to STATE_IDLE is not reported.
     */
    public Recorder(String recPlat) {
        MilaLia.init(recPlat);
        createSession();
        setState(STATE_IDLE);
    }

    /**
     * Copies the caption text and custom attributes onto a video record; the show-preview methods
     * call it before saving the record.
     */
    protected void applyVideoInfo(VideoInfoBase v) {
        if (v != null) {
            v.setText(this.text);
            v.setCustomAttrs(customAttrs);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    protected void setOutputPath(String outputFile) {
        session.setOutputPath(outputFile);
    }

    public void addAttrData(String key, String value) {
        addCustomAttr(key, value);
    }

    public void addCustomAttr(String key, String value) {
        if (customAttrs == null) {
            customAttrs = new HashMap<String, String>();
        }
        customAttrs.put(key, value);
    }

    /** 开始一个录制会话 */
    protected void startSession() {
        session.start();
    }

    protected void scanMediaFile(String mediaFile) {
        try {
            Context cxt = MobSDK.getContext();
            // The scan runs in the background; the callback only logs the path and URI. Any
            // failure is logged as a warning and never reaches the caller.
            MediaScannerConnection.scanFile(cxt, new String[]{mediaFile}, new String[] { "video/mp4" },
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Logger.getInstance().d("MediaScannerConnection >>> path: " + path);
                            Logger.getInstance().d("MediaScannerConnection >>>  uri: " + uri);
                        }
                    });
        } catch(Throwable t) {
            Logger.getInstance().w(t);
        }
    }

    /**
     * Does nothing after disableMic or prepareSoundCopying. Channel count and sample rate are
     * pushed to the session before the thread starts, so the encoder is set up before the first
     * sample arrives.
     */
    protected void startMicRecording() {
        if (!micDisabled) {
            MicRecorderThread micTh = new MicRecorderThread(this);
            setChannelCount(1);
            setSampleRate(micTh.findValidSampleRate());
            micTh.start();
        }
    }

    /**
     * Returns {width, height} for the encoder. Example with a 1920x1080 limit, input 720x1280 and
     * a portrait configuration: 720 is below 1280, so baseSize is the short side 720. Rounding to
     * a multiple of 32 gives 704 (remainder 16 rounds down). alignSize(704, 720) gives 672. The
     * height is 672*1280/720 = 1194, floored to a multiple of 16, giving 1184. Result: {672,
     * 1184}.
     */
    public int[] calculateVideoSize(int width, int height) {
        int orientation;
        int longSide;
        int shortSide;
        if (width < height) {
            orientation = 1;
            shortSide = width;
            longSide = height;
        } else {
            orientation = 0;
            shortSide = height;
            longSide = width;
        }

        int[] videoSize = {longSide, shortSide};
        int[] maxSize = {maxWidth, maxHeight};
        // The size is scaled only when a side is over the limit, and the long side is checked
        // against maxWidth. BitmapHelper.fixRect returns the reduced pair.
        if (videoSize[0] > maxSize[0] || videoSize[1] > maxSize[1]) {
            int[] fixedSize = BitmapHelper.fixRect(videoSize, maxSize);
            longSide = fixedSize[0];
            shortSide = fixedSize[1];
        }

        // 竖屏取短边，横屏取长边
        int baseSize = orientation == 0 ? longSide : shortSide;
        // Rounds to the nearest multiple of 32. A remainder above 16 rounds up and one of 16 or
        // less rounds down, e.g. 1000 becomes 992 and 1010 becomes 1024.
        if (baseSize % 32 > 0) {
            if (baseSize % 32 > 16) {
                baseSize = baseSize - (baseSize % 32) + 32;
            } else {
                baseSize = baseSize - (baseSize % 32);
            }
        }
        videoSize = new int[2];

        // The device configuration, not the orientation of the input, decides whether width or
        // height is the alignment reference.
        int configOrientation = MobSDK.getContext().getResources().getConfiguration().orientation;
        if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
            videoSize[0] = alignSize(baseSize, width);
        } else {
            videoSize[0] = alignSize(baseSize, height);
        }
        // The height is always derived from the width with the input aspect ratio, then floored to
        // a multiple of 16.
        videoSize[1] = videoSize[0] * height / width;
        videoSize[1] -= (videoSize[1] % 16);

        // Below Android N, FrameCapturer may replace the width. A returned -1 or an empty or null
        // array keeps the computed size, and the height is derived again from any new width.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            int[] adjustedSize = FrameCapturer.adjustSize(videoSize[0], videoSize[1]);
            if (adjustedSize != null && adjustedSize.length > 0 && adjustedSize[0] != -1) {
                videoSize[0] = adjustedSize[0];
                videoSize[1] = videoSize[0] * height / width;
                videoSize[1] -= (videoSize[1] % 16);
            }
        }
        return videoSize;
    }

    /**
     * Rounds maxSize up to a multiple of 32, then moves by whole 128 steps toward size. Example:
     * size 1000 and maxSize 720 give forcedSize 736 and diff 264, so the result is 256 + 736 =
     * 992. For a negative diff Java's remainder is also negative, e.g. size 704 gives diff -32 and
     * a result of 736 - 32 - 32 = 672.
     */
    private int alignSize(int size, int maxSize) {
        int forcedSize = maxSize;
        if (forcedSize % 32 != 0) {
            forcedSize = forcedSize - forcedSize % 32 + 32;
        }
        int diff = size - forcedSize;
        if (diff > 0) {
            return diff - diff % 128 + forcedSize;
        }
        return forcedSize + diff % 128 + diff;
    }

    public static final void addCustomPlatform(String name, CustomPlatform platform) {
        MilaLia.addCustomPlatform(name, platform);
    }

    /**
     * Depends on maxFrameSize and videoQuality, so both must be set before start() to affect the
     * recording.
     */
    private int getBitrate() {
        return Base64Helper.calculateBitrate(maxFrameSize, videoQuality);
    }

    protected void startMuxer() {
        session.setBitrate(getBitrate());
        session.setFrameRate(30);
        // what == 1 means the muxer is ready. Any other value returns the recorder to
        // STATE_STOPPED, which equals STATE_IDLE, so start() can be tried again.
        session.prepare(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    onMuxerStart();
                } else {
                    Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.startMuxer failed");
                    setState(STATE_STOPPED);
                }
                return false;
            }
        });
    }

    public void disableMic() {
        this.micDisabled = true;
    }

    /**
     * Runs when the session is prepared. A pause or stop requested during STATE_STARTING is
     * replayed here instead of entering STATE_STARTED, and pendingState is then cleared, so the
     * request is used only once.
     */
    protected void onMuxerStart() {
        Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerStart");
        if (pendingState == -1) {
            setState(STATE_STARTED);
        } else {
            if (pendingState == STATE_TRY_TO_PAUSE) {
                Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.tryToPause");
                setState(STATE_PAUSING);
                setupPauseHandler();
            } else if (pendingState == STATE_TRY_TO_STOP) {
                Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.tryToStop");
                setState(STATE_STOPING);
                registerStopCallback();
            }
            pendingState = -1;
        }
    }

    /**
     * Registers a one-shot callback with the session; the state reaches STATE_PAUSED only when the
     * session reports what == 1, so it remains STATE_PAUSING until then.
     */
    private void setupPauseHandler() {
        session.addPauseCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    onMuxerPause();
                }
                return false;
            }
        });
    }

    private void onMuxerPause() {
        Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerPause");
        setState(STATE_PAUSED);
    }

    /**
     * The state remains STATE_STOPING until the session reports what == 1; only then does
     * onMuxerStop set STATE_STOPPED.
     */
    protected void registerStopCallback() {
        session.addStopCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    onMuxerStop();
                }
                return false;
            }
        });
    }

    private void registerResumeCallback() {
        session.addResumeCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    onMuxerResume();
                }
                return false;
            }
        });
    }

    private void onMuxerResume() {
        Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerResume");
        setState(STATE_RESUMED);
    }

    private void onMuxerStop() {
        Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerStop");
        setState(STATE_STOPPED);
    }

    /**
     * Creates and saves a new video record. With a cache folder set, the directory of the default
     * path is replaced while the file name is kept, and the folder is created when missing.
     */
    protected VideoInfoBase createVideoInfo() {
        VideoInfoBase v = new VideoInfoBase();
        v.init();

        if (!TextUtils.isEmpty(cacheFolder)) {
            // 修改缓存的目录
            File vFile = new File(v.getPath());
            vFile = new File(cacheFolder, vFile.getName());

            if (!vFile.getParentFile().exists()) {
                vFile.getParentFile().mkdirs();
            }

            v.setPath(vFile.getAbsolutePath());
        }

        v.save();
        return v;
    }

    /** 获取一个空闲的输入帧缓冲区 */
    public ByteBuffer getInputFrameBuffer() {
        // 如果状态不对返回null
        if (state != STATE_STARTED) {
            return null;
        }

        return session.getInputBuffer();
    }

    public boolean getIsRecordAudio() {
        return recordAudio;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * The stored value is returned only when it is zero or more; any negative value reads as 1000.
     */
    public long getMinDuration() {
        long minDuration = RecorderConfig.getInstance().getMinDuration();
        if (minDuration < 0) {
            minDuration = 1000;
        }
        return minDuration;
    }

    public int getState() {
        return state;
    }

    public String getTmpPath() {
        return session.getTmpPath();
    }

    /**
     * Among all records with a playable video (a duration above zero), picks the one with the
     * largest create time. With no such record it returns null. A strict comparison keeps the
     * earliest-listed record when times are equal.
     */
    protected VideoInfoBase getLastVideoInfo() {
        VideoInfoBase v = null;
        ArrayList<VideoInfoBase> vArr = VideoInfoBase.listAll();

        if (vArr.size() > 0) {
            ArrayList<VideoInfoBase> tmp = new ArrayList<VideoInfoBase>();
            for (VideoInfoBase vi : vArr) {
                if(vi.getDuration() > 0) {
                    tmp.add(vi);
                }
            }
            // 取创建时间最新的一个
            if (tmp.size() > 0) {
                v = tmp.get(0);
                for (VideoInfoBase vi : tmp) {
                    if (vi.getCreateTime() > v.getCreateTime()) {
                        v = vi;
                    }
                }
            }
        }

        return v;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * listVideos sorts by ascending create time, so the last element is the newest video; returns
     * null when there are none.
     */
    public MP4 lastVideo() throws Throwable {
        MP4[] lastArr = listVideos();
        return lastArr != null && lastArr.length > 0 ? lastArr[lastArr.length - 1] : null;
    }

    /**
     * Only records whose path is non-empty and whose file exists on disk are returned. An empty or
     * null record list gives a zero-length array.
     */
    public MP4[] listVideos() throws Throwable {
        ArrayList<VideoInfoBase> vArr = VideoInfoBase.listAll();
        // 交叉过滤一下，只取文件存在的录像文件
        MP4[] mP4s;
        if (vArr != null && vArr.size() != 0) {
            final ArrayList<VideoInfoBase> filteredVArr = new ArrayList<VideoInfoBase>();
            for (VideoInfoBase v : vArr) {
                String path = v.getPath();
                if (!TextUtils.isEmpty(path)) {
                    File f = new File(path);
                    if (f.exists()) {
                        filteredVArr.add(v);
                    }
                }
            }

            final String clsName = ReflectHelper.getName(MP4.class);
            // Builds an MP4 array of the filtered size through ReflectHelper, then one MP4 for
            // each filtered record, in the same order.
            mP4s = (MP4[])ReflectHelper.newInstance("[" + clsName, filteredVArr.size());
            for (int i = 0; i < mP4s.length; i++) {
                mP4s[i] = (MP4)ReflectHelper.newInstance(clsName, filteredVArr.get(i));
            }

            if (mP4s.length > 0) {
                // Sorts oldest first. Comparing the signs of the difference keeps the long from
                // being cut down to an int.
                Arrays.sort(mP4s, new Comparator() {
                    /** 根据时间排序 */
                    public int compareByCreateTime(MP4 o1, MP4 o2) {
                        long time = o1.getCreateTime() - o2.getCreateTime();
                        if (time > 0) {
                            return 1;
                        } else if (time < 0) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByCreateTime((MP4) o1, (MP4) o2);
                    }
                });
            }
        } else {
            mP4s = new MP4[0];
        }

        return mP4s;
    }

    /**
     * Passes -1 as the timestamp, for callers that have no input texture timestamp.
     */
    public void offerFrame(ByteBuffer frameData) {
        offerFrame(frameData, -1);
    }

    /**
     * Frames that arrive in any state other than STATE_STARTED, including while paused or
     * starting, are dropped without notice.
     */
    public void offerFrame(ByteBuffer frameData, int inputTextureTimestamp) {
        // 如果状态不对丢弃
        if (state != STATE_STARTED) {
            return;
        }

        session.offerFrame(frameData, inputTextureTimestamp);
    }

    /** 送入一笔声音数据 */
    public void offerSample(byte[] buffer, int offset, int length) {
        // Samples are dropped when audio recording is off or recording is not started.
        if (!recordAudio || state != STATE_STARTED || session == null) {
            return;
        }

        session.offerSample(buffer, offset, length);
    }

    /**
     * Acts only while started; a call during STATE_STARTING is deferred through pendingState, and
     * calls in any other state are ignored.
     */
    public void pause() {
        // 如果状态不对，丢弃
        if (state == STATE_STARTED) {
            Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.pause");
            setState(STATE_PAUSING);
            setupPauseHandler();
        } else if (state == STATE_STARTING) {
            pendingState = STATE_TRY_TO_PAUSE;
        }
    }

    /**
     * Used when the app supplies its own audio: the microphone is turned off and the stream is
     * registered as one channel at rate * channels, e.g. 44100 Hz stereo becomes 88200. The
     * returned buffer uses native byte order.
     */
    public ByteBuffer prepareSoundCopying(int rate, int channels, int bufferSize) {
        disableMic();
        setChannelCount(1);
        setSampleRate(rate * channels);
        ByteBuffer buf = ByteBuffer.allocate(bufferSize);
        buf.order(ByteOrder.nativeOrder());
        return buf;
    }

    /**
     * Works only from STATE_PAUSED; the state remains STATE_RESUMING until the session confirms,
     * after which frames are accepted again.
     */
    public void resume() {
        if (state != STATE_PAUSED) {
            return;
        }
        Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.resume");
        setState(STATE_RESUMING);
        registerResumeCallback();
    }

    public void setCacheFolder(String folder) {
        cacheFolder = folder;
    }

    protected void setChannelCount(int channelCount) {
        session.setChannelCount(channelCount);
    }

    public void setForceSoftwareEncoding(boolean enabled, boolean imgFlaw) {
        session.setForceSoftwareEncoding(enabled, imgFlaw);
    }

    public void setFrameSize(int width, int height) {
        session.setFrameSize(width, height);
    }

    /**
     * Keeps maxFrameSize and the maxWidth/maxHeight pair together; an unlisted value falls back to
     * 1920x1080 and LEVEL_1920_1080.
     */
    public void setMaxFrameSize(LevelMaxFrameSize frameSize) {
        this.maxFrameSize = frameSize;
        switch (frameSize) {
            case LEVEL_480_320:
                maxWidth = 480;
                maxHeight = 320;
                break;
            case LEVEL_320_240:
                maxWidth = 320;
                maxHeight = 240;
                break;
            case LEVEL_1920_1080:
                maxWidth = 1920;
                maxHeight = 1080;
                break;
            case LEVEL_1280_720:
                maxWidth = 1280;
                maxHeight = 720;
                break;
            case LEVEL_854_480:
                maxWidth = 854;
                maxHeight = 480;
                break;
            case LEVEL_480_360:
                maxWidth = 480;
                maxHeight = 360;
                break;
            case LEVEL_800_600:
                maxWidth = 800;
                maxHeight = 600;
                break;
            case LEVEL_800_480:
                maxWidth = 800;
                maxHeight = 480;
                break;
            case LEVEL_400_240:
                maxWidth = 400;
                maxHeight = 240;
                break;
            case LEVEL_2048_1152:
                maxWidth = 2048;
                maxHeight = 1152;
                break;
            case LEVEL_1280_768:
                maxWidth = 1280;
                maxHeight = 768;
                break;
            case LEVEL_2560_1440:
                maxWidth = 2560;
                maxHeight = 1440;
                break;
            case LEVEL_432_240:
                maxWidth = 432;
                maxHeight = 240;
                break;
            default:
                this.maxFrameSize = LevelMaxFrameSize.LEVEL_1920_1080;
                maxWidth = 1920;
                maxHeight = 1080;
        }
    }

    /**
     * Ignored unless the recorder is idle or stopped, which share the same state value.
     */
    public void setMediaOutput(MediaOutput mediaOutput) {
        // 如果状态不对丢弃
        if (state != STATE_IDLE) {
            return;
        }
        session.setMediaOutput(mediaOutput);
    }

    /**
     * A negative value is stored as 1000 and zero is kept, so getMinDuration reads the same rule
     * back.
     */
    public void setMinDuration(long minDuration) {
        if (minDuration < 0) {
            minDuration = 1000;
        }
        RecorderConfig.getInstance().setMinDuration(minDuration);
    }

    public void setOnRecorderStateListener(OnRecorderStateListener l) {
        this.stateListener = l;
    }

    public void setRecordAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
    }

    protected void setSampleRate(int sampleRate) {
        session.setSampleRate(sampleRate);
    }

    public void setUseES3(boolean use) {
        GlCaps.setEs3Enabled(use);
    }

    public void setVideoQuality(LevelVideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * Posts the work to the UI handler so the preview and the Toast are created on the main
     * thread. The last record gets the current text and custom attributes and is saved before the
     * preview opens; with no record, a "no local video" message is shown.
     */
    public void showLastVideoOffLine() {
        UIHandler.sendEmptyMessage(0,
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        VideoInfoBase v = getLastVideoInfo();
                        if (v != null) {
                            applyVideoInfo(v);
                            v.save();

                            MilaLia.showOfflinePreview(v.getUri(), null);
                        } else {
                            int id = ResHelper.getStringRes(MobSDK.getContext(), "srec_there_is_no_local_video");
                            Toast.makeText(MobSDK.getContext(), id, Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
    }

    /**
     * Does the same work as the overload above but on the calling thread, and passes
     * dialogListener to the preview.
     */
    public void showLastVideoOffLine(Runnable dialogListener) {
        VideoInfoBase v = getLastVideoInfo();
        if (v != null) {
            applyVideoInfo(v);
            v.save();
            MilaLia.showOfflinePreview(v.getUri(), null, dialogListener);
        } else {
            int id = ResHelper.getStringRes(MobSDK.getContext(), "srec_there_is_no_local_video");
            Toast.makeText(MobSDK.getContext(), id, Toast.LENGTH_SHORT).show();
        }
    }

    public void showLocalVideos(Bitmap screenShot) {
        MilaLia.showLocalVideos(screenShot, null);
    }

    public void showLocalVideos(Bitmap screenShot, Runnable dialogCompleteListener) {
        MilaLia.showLocalVideos(screenShot, dialogCompleteListener);
    }

    /**
     * Works only from STATE_IDLE (equal to STATE_STOPPED). It clears any stale pendingState before
     * preparing the muxer, so a request left from an earlier run cannot be replayed.
     */
    public void start() {
        if (state != STATE_IDLE) {
            return;
        }

        Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.start");
        setState(STATE_STARTING);
        pendingState = -1;
        startMuxer();
    }

    /**
     * Can stop from either STATE_STARTED or STATE_PAUSED. A stop during STATE_STARTING is
     * deferred, and one that arrives while pausing or resuming is ignored.
     */
    public void stop() {
        // 如果状态不对，丢弃
        if (state == STATE_STARTED || state == STATE_PAUSED) {
            Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.stop");
            setState(STATE_STOPING);
            registerStopCallback();
        } else if (state == STATE_STARTING) {
            pendingState = STATE_TRY_TO_STOP;
        }
    }

    /**
     * setMaxFrameSize maps each level to the maxWidth/maxHeight limits used by calculateVideoSize.
     */
    public enum LevelMaxFrameSize {
        LEVEL_480_360, LEVEL_1280_720, LEVEL_1920_1080, LEVEL_320_240, LEVEL_400_240,
        LEVEL_432_240, LEVEL_480_320, LEVEL_800_480, LEVEL_800_600,
        LEVEL_854_480, LEVEL_1280_768, LEVEL_2048_1152, LEVEL_2560_1440
    }

    /**
     * Together with the frame size level, this selects the encoder bitrate in getBitrate.
     */
    public enum LevelVideoQuality {
        LEVEL_SUPER_LOW, LEVEL_VERY_LOW, LEVEL_LOW, LEVEL_MEDIUN,
        LEVEL_HIGH, LEVEL_VERY_HIGH, LEVEL_SUPER_HIGH
    }

}
