/*
 * Stand-in for the Cocos2d-x engine's GL view (the engine is not rebuilt here): a GLSurfaceView for
 * OpenGL ES 2.0 that the engine's activity shows and draws in.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }
}
