/*
 * What the GL side of the recorder can use: whether OpenGL ES 3 is wanted, and the renderer facts
 * written into each video's comment (null values when the calling thread has no GL context).
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;

import java.util.HashMap;

public class GlCaps {
    private static boolean es3Enabled;

    public static void setEs3Enabled(boolean enabled) {
        es3Enabled = enabled;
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
