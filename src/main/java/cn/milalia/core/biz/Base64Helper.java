/*
 * Base64 text for the game side, and the encoder bitrate table: the bitrate is the frame size's
 * pixels at 30 frames a second times the bits per pixel of the quality level. handleEncoded hands a
 * whole video file in base64 (UnityRecorder.videoFileToBase64) to the Unity game object set with
 * setGameObject, through its method "GetVideoBuffer", as sound copying hands PCM to
 * "GetAudioBuffer".
 */
package cn.milalia.core.biz;

import android.util.Base64;

import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.impl.UnityRecorder;

import com.unity3d.player.UnityPlayer;

public class Base64Helper {
    /** Bits per pixel of each Recorder.LevelVideoQuality, from super low to super high. */
    private static final float[] BITS_PER_PIXEL = {0.02f, 0.04f, 0.07f, 0.1f, 0.14f, 0.2f, 0.3f};

    public static int calculateBitrate(Recorder.LevelMaxFrameSize size, Recorder.LevelVideoQuality quality) {
        // the level's name holds its size, e.g. LEVEL_1280_720
        String[] wh = size.name().split("_");
        long pixels = Long.parseLong(wh[1]) * Long.parseLong(wh[2]);
        return (int) (pixels * 30 * BITS_PER_PIXEL[quality.ordinal()]);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static void handleEncoded(String encoded) {
        UnityPlayer.UnitySendMessage(UnityRecorder.getInstance().getGameObject(), "GetVideoBuffer", encoded);
    }
}
