/*
 * Stand-in for the Cocos2d-x engine's host activity (the engine is not rebuilt here). It loads the
 * game's native library (stubs/c, built into libgame), keeps itself as getContext(), takes the GL
 * context attributes the game asks for in mGLContextAttrs (red, green, blue, alpha, depth and
 * stencil bits), shows the view onCreateView() gives and sets the engine's renderer on it, which
 * clears each frame. gameReceived is where the stand-in game code tells what reached it: each call
 * lands in `received` as "name(arguments)".
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxActivity extends Activity {
    private static Context context;
    /** What the game's native code received, as "name(arguments)". */
    public static final List<String> received = new CopyOnWriteArrayList<String>();
    protected int[] mGLContextAttrs = {8, 8, 8, 8, 24, 8};

    static {
        System.loadLibrary("game");
    }

    public static Context getContext() {
        return context;
    }

    public static void gameReceived(String call) {
        received.add(call);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Cocos2dxGLSurfaceView view = onCreateView();
        view.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            public void onDrawFrame(GL10 gl) {
                GLES20.glClearColor(0.9f, 0.4f, 0.1f, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        setContentView(view);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }
}
