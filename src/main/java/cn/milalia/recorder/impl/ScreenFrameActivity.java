/*
 * Streams raw screen frames into a SystemRecorder through the platform screen-capture API.
 * onCreate asks for capture consent; onActivityResult hands the caller the result, the grant Intent
 * plus the real display size in one Message (what = result code, arg1/arg2 = width/height, obj =
 * Intent). The caller later passes that Intent to startCapture, which builds the reader and
 * mirroring virtual display on the UI thread. Each frame that arrives while the recorder's state
 * is 2 is offered to it with its row stride. stopCapture tears everything down and then notifies
 * the callback passed to it.
 */
package cn.milalia.recorder.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import cn.milalia.core.biz.Logger;
import cn.milalia.recorder.Recorder;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;
import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;

/**
 * 仅用于截屏数据的界面，Android原生实现
 */
public class ScreenFrameActivity extends FakeActivity 
		implements ImageReader.OnImageAvailableListener {
	private MediaProjectionManager projectionManager;
	private ImageReader imageReader;
	private VirtualDisplay virtualDisplay;
	private MediaProjection mediaProjection;
	/**
	 * Without it onActivityResult ignores the consent result entirely.
	 */
	private Handler.Callback callback;
	private SystemRecorder recorder;
	
	public ScreenFrameActivity(SystemRecorder recorder) {
		this.recorder = recorder;
	}
	
	public void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * Only indexes 0 and 1 are read; videoSize gives the capture size, and density is scaled by
	 * sourceSize[0]/videoSize[0] with rounding, e.g. 480 dpi, sourceSize[0] = 1080, videoSize[0] =
	 * 540 gives 480*1080/540 + 0.5 = 960.
	 */
	public void startCapture(final int[] sourceSize, final int[] videoSize, final Intent data) {
		// Any failure inside is only logged, so the caller gets no signal when capture does not
		// start.
		UIHandler.sendEmptyMessage(0, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					int dpi = MobSDK.getContext().getResources().getDisplayMetrics().densityDpi;
					dpi = (int) ((float) dpi * sourceSize[0] / videoSize[0] + 0.5f);
					
					imageReader = ImageReader.newInstance(
							videoSize[0], videoSize[1], PixelFormat.RGBA_8888, 4);
					imageReader.setOnImageAvailableListener(ScreenFrameActivity.this, null);

					// Depends on onCreate having set projectionManager; RESULT_OK is passed
					// because the caller starts capture only after a grant.
					mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
					mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
					int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
					virtualDisplay = mediaProjection.createVirtualDisplay("MilaLia", 
							videoSize[0], videoSize[1], dpi, flags, imageReader.getSurface(), 
							null, null);
				} catch(Throwable t) {
					Logger.getInstance().w(t);
				}
				return false;
			}
		});
	}
	
	/**
	 * Not the field callback; this argument gets an empty Message after all capture objects are
	 * released.
	 */
	public void stopCapture(Handler.Callback callback) {
		if (imageReader != null) {
			imageReader.setOnImageAvailableListener(null, null);
		}
		
		if (virtualDisplay != null) {
			try {
				virtualDisplay.release();
			} catch(Throwable t) {
				Logger.getInstance().w(t);
			}
			virtualDisplay = null;
		}
		
		if (mediaProjection != null) {
			try {
				mediaProjection.stop();
			} catch(Throwable t) {
				Logger.getInstance().w(t);
			}
			mediaProjection = null;
		}
		
		if (imageReader != null) {
			try {
				imageReader.close();
			} catch(Throwable t) {
				Logger.getInstance().w(t);
			}
			imageReader = null;
		}
		
		if (callback != null) {
			Message msg = new Message();
			callback.handleMessage(msg);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callback == null || requestCode != 1) {
			return;
		}
		
		// 获取屏幕大小与坐标密度
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		Display display = wm.getDefaultDisplay();
		display.getRealSize(point);
		
		finish();
			Message msg = new Message();
			msg.what = resultCode;
			msg.arg1 = point.x;
			msg.arg2 = point.y;
			msg.obj = data;
			callback.handleMessage(msg);
	}

	@Override
	public void onCreate() {
		// 提示录屏权限
		projectionManager = (MediaProjectionManager) activity.getSystemService(
				Context.MEDIA_PROJECTION_SERVICE);
		Intent intent = projectionManager.createScreenCaptureIntent();
		startActivityForResult(intent, 1);
	}

	@Override
	public void onImageAvailable(ImageReader imageReader) {
		Image image = imageReader.acquireLatestImage();
		if (image == null) {
			return;
		}
		
		// Frames in any other state are dropped, though still closed below.
		if (recorder.getState() == Recorder.STATE_STARTED) {
			Image.Plane[] planes = image.getPlanes();
			if (planes != null && planes.length > 0) {
				int rowStride = planes[0].getRowStride();
				
				// 直接采纳原始数据
				ByteBuffer buffer = planes[0].getBuffer();
				if (buffer != null) {
					// The plane buffer is passed with its row padding, so the recorder must step
					// rows by rowStride; it belongs to the Image closed just below, so it is only
					// usable during this call.
					recorder.offerFrame(buffer, rowStride);
				}
			}
		}
		
		// 释放Image
		image.close();
	}

}
