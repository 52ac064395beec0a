/*
 * Picks the EGL config for a Cocos2d-x view from the game's GL context attributes: red, green,
 * blue, alpha, depth and stencil bits, and optionally the multisample count, for OpenGL ES 2.0. If
 * no config has the samples asked for, one without multisampling is taken.
 */
package cn.milalia.recorder.impl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLConfigChooser implements GLSurfaceView.EGLConfigChooser {
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private final int[] attrs;

	public GLConfigChooser(int[] attrs) {
		this.attrs = attrs;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int samples = attrs.length > 6 ? attrs[6] : 0;
		EGLConfig config = choose(egl, display, samples);
		if (config == null && samples > 0) {
			config = choose(egl, display, 0);
		}
		if (config == null) {
			throw new IllegalArgumentException("no EGL config matches the GL context attributes");
		}
		return config;
	}

	private EGLConfig choose(EGL10 egl, EGLDisplay display, int samples) {
		int[] spec = {
				EGL10.EGL_RED_SIZE, attrs[0],
				EGL10.EGL_GREEN_SIZE, attrs[1],
				EGL10.EGL_BLUE_SIZE, attrs[2],
				EGL10.EGL_ALPHA_SIZE, attrs[3],
				EGL10.EGL_DEPTH_SIZE, attrs[4],
				EGL10.EGL_STENCIL_SIZE, attrs[5],
				EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
				EGL10.EGL_SAMPLES, samples,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] == 0) {
			return null;
		}
		return configs[0];
	}
}
