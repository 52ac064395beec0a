/*
 * The renderer SrecGLSurfaceView hands to GLSurfaceView, around the app's own renderer. Each frame
 * the app draws into an offscreen buffer the size of the view; that is drawn to the screen and,
 * scaled, into a buffer at the video frame size, which is read into the recorder's next input frame
 * while it records. onFrameCapture takes the next frame as a screenshot instead: the view's pixels
 * as glReadPixels gives them (bottom row first), width in arg1 and height in arg2, handed to the
 * callback on the UI thread. Until the view has a size, or without GL support, the app's renderer
 * draws straight to the screen. GLFrameCapturer does the same for a Cocos2d-x view.
 */
package cn.milalia.recorder.impl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.FrameBufferObject;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCaps;
import cn.milalia.recorder.gl.GlTextureBuffer;

import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CapturingRenderer implements GLSurfaceView.Renderer {
	Recorder recorder;
	private GLSurfaceView.Renderer renderer;
	private int viewWidth;
	private int viewHeight;
	private int frameWidth;
	private int frameHeight;
	/** Set when the sizes change: the buffers are made anew on the next frame. */
	private boolean resized;
	private FrameBufferObject viewBuffer;
	private FrameBufferObject frameBuffer;
	private volatile Handler.Callback captureCallback;

	final void setRecorder(GLRecorder recorder) {
		this.recorder = recorder;
		recorder.setFrameCapturer(this);
	}

	final void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	final synchronized void setViewSize(int width, int height) {
		int[] videoSize = recorder.calculateVideoSize(width, height);
		recorder.setFrameSize(videoSize[0], videoSize[1]);
		viewWidth = width;
		viewHeight = height;
		frameWidth = videoSize[0];
		frameHeight = videoSize[1];
		resized = true;
	}

	final void onFrameCapture(Handler.Callback callback) {
		captureCallback = callback;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// a new GL context: the old buffers went with the old one
		synchronized (this) {
			viewBuffer = null;
			frameBuffer = null;
			resized = true;
		}
		renderer.onSurfaceCreated(gl, config);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderer.onSurfaceChanged(gl, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			if (viewWidth == 0 || !GlCaps.isSupported(null)) {
				renderer.onDrawFrame(gl);
				return;
			}
			if (resized) {
				if (viewBuffer != null) {
					viewBuffer.delete();
					frameBuffer.delete();
				}
				viewBuffer = new GlTextureBuffer();
				viewBuffer.prepare(viewWidth, viewHeight);
				frameBuffer = new GlTextureBuffer();
				frameBuffer.prepare(frameWidth, frameHeight);
				resized = false;
			}
		}
		viewBuffer.bind();
		renderer.onDrawFrame(gl);
		viewBuffer.unbind(null);
		viewBuffer.unbind(frameBuffer);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, viewBuffer.getWidth(), viewBuffer.getHeight());

		Handler.Callback callback = captureCallback;
		if (callback != null) {
			captureCallback = null;
			int width = viewBuffer.getWidth();
			int height = viewBuffer.getHeight();
			ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
			Message msg = new Message();
			msg.arg1 = width;
			msg.arg2 = height;
			msg.obj = pixels;
			UIHandler.sendMessage(msg, callback);
		} else if (recorder.getState() == Recorder.STATE_STARTED) {
			ByteBuffer frame = recorder.getInputFrameBuffer();
			if (frame != null) {
				if (GlCaps.needsFinish()) {
					GLES20.glFinish();
				}
				FrameCapturer.readTexture(frameBuffer.getWidth(), frameBuffer.getHeight(), frameBuffer.getTexture(),
						GlCaps.getCaptureMode(), frame);
				recorder.offerFrame(frame);
			}
		}
	}
}
