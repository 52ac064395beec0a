/*
 * The Cocos2d-x view Cocos2DRecorder.getCocos2dxGLSurfaceView() makes: the renderer the engine sets
 * runs inside a GLFrameCapturer, registered with Cocos2DRecorder, which also learns the view's
 * size.
 */
package cn.milalia.recorder.impl;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SrecCocos2dxGLSurfaceView extends Cocos2dxGLSurfaceView {
	private final GLFrameCapturer frameCapturer;

	public SrecCocos2dxGLSurfaceView(Context context) {
		super(context);
		frameCapturer = new GLFrameCapturer(this, Cocos2DRecorder.getInstance());
	}

	@Override
	public void setRenderer(Renderer renderer) {
		frameCapturer.setRenderer(renderer);
		super.setRenderer(frameCapturer);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		frameCapturer.setViewSize(w, h);
	}
}
