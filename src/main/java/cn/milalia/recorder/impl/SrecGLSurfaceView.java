/*
 * Makes a GLSurfaceView recordable by wrapping whatever renderer the caller sets in a
 * CapturingRenderer tied to a GLRecorder; the wrapper also receives the view size from onSizeChanged.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * 可录制视频的 GLSurfaceView。
 */
public abstract class SrecGLSurfaceView extends GLSurfaceView {
	private GLRecorder recorder;
	private CapturingRenderer rendererWrapper;

	public SrecGLSurfaceView(Context context) {
		super(context);
		initialize(context);
	}

	public SrecGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		recorder = new GLRecorder();
		rendererWrapper = new CapturingRenderer();
		rendererWrapper.setRecorder(recorder);
	}

	/**
	 * 获取视频录制器。
	 * 
	 * @return 视频录制器
	 */
	public final GLRecorder getRecorder() {
		return recorder;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!isInEditMode()) {
			// Layout editor previews skip the size update.
			rendererWrapper.setViewSize(w, h);
		}
	}

	/**
	 * 设置渲染器。
	 * 
	 * @param renderer 渲染器
	 */
	@Override
	public final void setRenderer(Renderer renderer) {
		// The caller's renderer is kept inside the wrapper, and GLSurfaceView itself drives only
		// the wrapper.
		rendererWrapper.setRenderer(renderer);
		super.setRenderer(rendererWrapper);
	}

}
