/*
 * What the GL side of the recorder can use on this device. Recording needs OpenGL ES 2.0
 * (framebuffer objects), as the device reports it. With ES 3.0 on the device and wanted
 * (setEs3Enabled, also called setUseEs3), frames are read back through pixel buffer objects a frame
 * late (GlFrameBuffer.prepareRead / getReadBuffer) instead of reading the frame's texture at once.
 * getGlInfo gives the renderer facts written into each video's comment (null values when the
 * calling thread has no GL context).
 */
package cn.milalia.recorder.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLES20;

import com.mob.MobSDK;

import java.util.HashMap;

public class GlCaps {
    /** The one capture mode: RGBA bytes as glReadPixels gives them, turned top row first. */
    public static final int CAPTURE_RGBA = 0;

    private static boolean es3Enabled;
    private static Context versionOf;
    private static int glEsVersion;

    public static void setEs3Enabled(boolean enabled) {
        es3Enabled = enabled;
    }

    public static void setUseEs3(boolean enabled) {
        setEs3Enabled(enabled);
    }

    /** The device's OpenGL ES version (0x20000 for 2.0), asked once for each app context. */
    private static synchronized int glEsVersion() {
        Context context = MobSDK.getContext();
        if (context != versionOf) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            glEsVersion = am.getDeviceConfigurationInfo().reqGlEsVersion;
            versionOf = context;
        }
        return glEsVersion;
    }

    /** Whether the device can record GL frames; if not, and a config is given, it is told why. */
    public static boolean isSupported(GlConfig config) {
        boolean supported = glEsVersion() >= 0x20000;
        if (!supported && config != null) {
            config.onError("recording needs OpenGL ES 2.0, the device has " + Integer.toHexString(glEsVersion()));
        }
        return supported;
    }

    public static boolean isEs3() {
        return es3Enabled && glEsVersion() >= 0x30000;
    }

    /** Frames are read through GlFrameBuffer's pixel buffers (ES 3). */
    public static boolean useFrameBufferRead() {
        return isEs3();
    }

    /** Frames are read from their texture at once (ES 2); never together with useFrameBufferRead. */
    public static boolean useTextureBuffer() {
        return !isEs3();
    }

    /** Whether to glFinish before a frame's texture is read, so all its drawing has landed. */
    public static boolean needsFinish() {
        return true;
    }

    public static boolean needGlFinish() {
        return needsFinish();
    }

    public static int getCaptureMode() {
        return CAPTURE_RGBA;
    }

    public static HashMap<String, String> getGlInfo() {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("renderer", GLES20.glGetString(GLES20.GL_RENDERER));
        info.put("version", GLES20.glGetString(GLES20.GL_VERSION));
        info.put("extensions", GLES20.glGetString(GLES20.GL_EXTENSIONS));
        info.put("type", es3Enabled ? "es3" : "es2");
        return info;
    }
}
