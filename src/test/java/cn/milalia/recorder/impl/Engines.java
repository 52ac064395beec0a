package cn.milalia.recorder.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import cn.milalia.Mp4Boxes;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;

import com.mob.MobSDK;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the engine tests stand in for: the device's GL version, a GL thread, time passing. */
public final class Engines {
    /** The app starts on a device with this OpenGL ES version (0x20000 = 2.0). */
    public static void start(int glEsVersion) {
        MobSDK.init(RuntimeEnvironment.getApplication());
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        ActivityManager am = (ActivityManager) MobSDK.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setDeviceConfigurationInfo(info);
    }

    static List<Integer> states(Recorder recorder) {
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
            public void onStateChange(Recorder r, int state) {
                states.add(state);
            }
        });
        return states;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Recorder recorder, int state) throws InterruptedException {
        for (int i = 0; i < 4000 && recorder.getState() != state; i++) {
            Thread.sleep(5);
            idle();
        }
        assertEquals(state, recorder.getState());
    }

    /** The view's renderer, once GLSurfaceView's GL thread has made the surface (of the view's size). */
    static GLSurfaceView.Renderer glThread(GLSurfaceView view) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        return renderer;
    }

    /** Draws frames at 30 a second. */
    static void draw(GLSurfaceView.Renderer renderer, int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
            Thread.sleep(33);
            idle();
        }
    }

    /** The number of frames in the video track of the MP4 file. */
    static int videoFrames(String path) throws Exception {
        Mp4Boxes mp4 = new Mp4Boxes(path);
        List<Integer> handlers = mp4.find("moov", "trak", "mdia", "hdlr");
        List<Integer> sampleSizes = mp4.find("moov", "trak", "mdia", "minf", "stbl", "stsz");
        for (int i = 0; i < handlers.size(); i++) {
            if (mp4.text(handlers.get(i) + 8, 4).equals("vide")) {
                return mp4.intAt(sampleSizes.get(i) + 8);
            }
        }
        return 0;
    }
}
