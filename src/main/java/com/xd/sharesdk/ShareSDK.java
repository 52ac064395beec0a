/*
 * Wraps one static SystemRecorder so callers can record the screen and share the clip through
 * static methods. Either init overload starts MobSDK and then builds and configures the recorder.
 * Every other method uses that field, so an init call must come first. stop ends the recording,
 * sets the share text and, once the video is saved, opens the share screen.
 */
package com.xd.sharesdk;

import android.content.Context;

import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.impl.SystemRecorder;

import com.mob.MobSDK;
import com.unity3d.player.UnityPlayer;

public class ShareSDK {

    /**
     * Null until an init overload runs; shared by all the static methods.
     */
    private static SystemRecorder recorder;

    public ShareSDK() {
    }

    public static void init(){
        MobSDK.init(UnityPlayer.currentActivity);
        // Builds a new recorder each time, so a second init call replaces the earlier instance and
        // its settings.
        initRecorder();
    }

    public static void init(Context context){
        MobSDK.init(context);
        initRecorder();
    }

    private static void initRecorder(){
        // 初始化SystemRecorder
        recorder = new SystemRecorder();
        // 设置最大帧尺寸
        recorder.setMaxFrameSize(Recorder.LevelMaxFrameSize.LEVEL_1280_720);

        // 设置视频质量
        recorder.setVideoQuality(Recorder.LevelVideoQuality.LEVEL_HIGH);

        // 设置视频最小录制时长
        recorder.setMinDuration(10 * 1000L);

        recorder.setCacheFolder("/sdcard/BasketBallRec");

    }

    public static boolean isAvailable() {
        return recorder.isAvailable();
    }

    public static void shareSetText(String text) {
        recorder.setText(text);
    }

    public static void showProfile() {
        recorder.showProfile();
    }

    public static void showShare() {
        recorder.showShare();
    }

    public static void showVideoCenter() {
        recorder.showVideoCenter();
    }

    public static void start() {
        recorder.start();
    }

    public static void stop() {
        // The share opens once the video is saved: the stop waits for the minimum duration and
        // the muxer.
        recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
            public void onStateChange(Recorder r, int state) {
                if (state == Recorder.STATE_STOPPED) {
                    recorder.setOnRecorderStateListener(null);
                    showShare();
                }
            }
        });
        recorder.stop();
        // Replaces any text set earlier through shareSetText, so stop always shares with this
        // caption.
        shareSetText("视频分享功能测试");

    }
}
