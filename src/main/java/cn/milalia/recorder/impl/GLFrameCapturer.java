/*
 * The CapturingRenderer of a Cocos2d-x view (SrecCocos2dxGLSurfaceView): it records for
 * Cocos2DRecorder, with which it registers itself, and runs work on the view's GL thread.
 */
package cn.milalia.recorder.impl;

import android.opengl.GLSurfaceView;

public class GLFrameCapturer extends CapturingRenderer {
	private final GLSurfaceView view;

	GLFrameCapturer(GLSurfaceView view, Cocos2DRecorder recorder) {
		this.view = view;
		this.recorder = recorder;
		recorder.setFrameCapturer(this);
	}

	public void runOnGLThread(Runnable runnable) {
		view.queueEvent(runnable);
	}
}
