/*
 * Makes a libGDX ApplicationAdapter recordable. render is final: when GlCaps reports support, it
 * draws the subclass's onRender into an offscreen buffer the size of the view and passes it on to
 * a buffer at the video frame size. It then either serves a pending screenshot or fills a frame
 * for the LibGDXRecorder. The adapter owns that recorder and both buffers, and requestCapture arms
 * a one-shot screenshot that the next rendered frame serves.
 */
package cn.milalia.recorder.impl;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.FrameBufferObject;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCaps;
import cn.milalia.recorder.gl.GlFrameBuffer;
import cn.milalia.recorder.gl.GlTextureBuffer;

import com.badlogic.gdx.ApplicationAdapter;

import java.nio.ByteBuffer;

/**
 * MILALIA 适配器，用于适配 libGDX 引擎。
 */
public abstract class SrecApplicationAdapter extends ApplicationAdapter {
	private LibGDXRecorder recorder;
	private boolean pendingCapture;
	private Handler.Callback captureCallback;
	/**
	 * Saved when the view-sized buffer is created and restored at the end of every frame.
	 */
	private int[] viewport;
	private int viewWidth;
	private int viewHeight;
	private int frameWidth;
	private int frameHeight;
	private FrameBufferObject renderFbo;
	private FrameBufferObject scaledFbo;

	public SrecApplicationAdapter() {
		super();
		viewport = new int[4];
		recorder = new LibGDXRecorder(this);
	}

	private void renderFrame() {
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// The view size is read from the GL viewport once, on the first frame, and kept after
		// that.
		if (viewWidth == 0 || viewHeight == 0) {
			int[] viewport = new int[4];
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			viewWidth = viewport[2];
			viewHeight = viewport[3];
		}

		// The frame size is computed only while scaledFbo is absent. Creating a new scaledFbo also
		// drops renderFbo, so the pair is always rebuilt together.
		if (scaledFbo == null) {
			updateFrameSize();
		}

		if (GlCaps.useTextureBuffer()) {
			if (scaledFbo == null) {
				if (renderFbo != null) {
					renderFbo.delete();
					renderFbo = null;
				}

				scaledFbo = new GlTextureBuffer();
				scaledFbo.prepare(frameWidth, frameHeight);
			}

			if (renderFbo == null) {
				renderFbo = new GlTextureBuffer();
				renderFbo.prepare(viewWidth, viewHeight);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			}

			if (scaledFbo == null || renderFbo == null) {
				onRender();
			} else {
				// 渲染到我们自己生成的FBO上
				renderFbo.bind();
				onRender();
				// 窗口大小与帧的大小不同，需要对帧进行缩放处理
				renderFbo.unbind(null);
				renderFbo.unbind(scaledFbo);

				// 读取当前帧
				captureFrame();
			}
		} else {
			if (scaledFbo == null) {
				if (renderFbo != null) {
					renderFbo.delete();
					renderFbo = null;
				}

				scaledFbo = new GlFrameBuffer();
				scaledFbo.prepare(frameWidth, frameHeight);
			}

			// 窗口大小的缓冲
			if (renderFbo == null) {
				renderFbo = new GlFrameBuffer();
				renderFbo.prepare(viewWidth, viewHeight);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			}

			if (scaledFbo == null || renderFbo == null) {
				onRender();
			} else {
				// prepareRead is only done while recording (state 2) and only on devices that use
				// framebuffer reads.
				if (GlCaps.useFrameBufferRead() && recorder.getState() == Recorder.STATE_STARTED) {
					((GlFrameBuffer) scaledFbo).prepareRead();
				}

				// 渲染到我们自己生成的FBO上
				renderFbo.bind();
				onRender();
				// 窗口大小与帧的大小不同，需要对帧进行缩放处理
				renderFbo.unbind(null);
				renderFbo.unbind(scaledFbo);

				// 读取当前帧
				captureFrame();
			}
		}

		GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	private void updateFrameSize() {
		int[] videoSize = recorder.calculateVideoSize(viewWidth, viewHeight);
		frameWidth = videoSize[0];
		frameHeight = videoSize[1];
		recorder.setFrameSize(frameWidth, frameHeight);
	}

	private void captureFrame() {
		// A pending screenshot takes this frame instead of the video. The whole view is read as
		// RGBA, so 1280x720 gives 3,686,400 bytes, and the callback runs synchronously inside
		// render with the size in arg1 and arg2.
		if (pendingCapture) {
			pendingCapture = false;

			//创建一个ByteBuffer对象,其大小为[视图的宽*视图的高*4]字节
			ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4);
			//读取每个像素点的色彩值
			GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

			Message msg = new Message();
			msg.arg1 = viewWidth;
			msg.arg2 = viewHeight;
			msg.obj = pixels;
			captureCallback.handleMessage(msg);
		} else if (recorder.isAvailable()
				&& recorder.getState() == Recorder.STATE_STARTED) {
			// 从recorder里获取一个ByteBuffer
			ByteBuffer frame = recorder.getInputFrameBuffer();
			// A null buffer from the recorder skips this frame. Otherwise the filled buffer is
			// handed back with offerFrame.
			if (frame != null) {
				if (GlCaps.useFrameBufferRead()) {
					GlFrameBuffer fbo = (GlFrameBuffer) scaledFbo;
					FrameCapturer.copyPixels(fbo.getWidth(), fbo.getHeight(), fbo.getReadBuffer(), frame);
				} else {
					if (GlCaps.needsFinish()) {
						GLES20.glFinish();
					}
					FrameCapturer.readTexture(scaledFbo.getWidth(), scaledFbo.getHeight(),
							scaledFbo.getTexture(), GlCaps.getCaptureMode(), frame);
				}

				// 把包含视频帧的ByteBuffer丢给recorder编码即可。
				recorder.offerFrame(frame);
			}
		}
	}

	/**
	 * Only the latest callback is kept, so a second call before the next frame replaces the first.
	 * When GlCaps is unsupported, render never reaches captureFrame and the callback never runs.
	 */
	final void requestCapture(Handler.Callback callback) {
		captureCallback = callback;
		pendingCapture = true;
	}

	/**
	 * 子类请复写此方法来实现渲染逻辑，即绘制每一帧图像。
	 */
	protected abstract void onRender();

	/**
	 * 获取录制器。
	 * 
	 * @return 录制器
	 */
	public final LibGDXRecorder getRecorder() {
		return recorder;
	}

	/**
	 * 状态改变事件，可通过复写此方法获取录制状态的改变。
	 * 
	 * @param status 录制器状态
	 */
	protected void onStateChange(int status) {
	}

	public final void render() {
		if (GlCaps.isSupported(null)) {
			renderFrame();
		} else {
			onRender();
		}
	}

}
