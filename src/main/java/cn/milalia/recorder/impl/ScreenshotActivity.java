/*
 * Captures a single screen frame as a Bitmap through the platform screen-capture consent flow.
 * onCreate measures the real display size and density and launches the consent request with
 * request code 1. onActivityResult then either reports refusal through the callback with an empty
 * Message, or builds an ImageReader and a mirroring VirtualDisplay of the same size. The first
 * usable image reaching onImageAvailable is copied row by row into a Bitmap, the capture objects
 * are released, and the Bitmap is sent back in msg.obj. A Message whose obj is null means no frame
 * was obtained.
 */
package cn.milalia.recorder.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.mob.tools.FakeActivity;

import java.nio.ByteBuffer;

/**
 * 截屏界面，申请权限并截取一帧
 */
public class ScreenshotActivity extends FakeActivity implements ImageReader.OnImageAvailableListener {
	/**
	 * Full display size in pixels, set in onCreate and used for both the reader and the virtual
	 * display, so one image pixel matches one screen pixel.
	 */
	private int screenWidth;
	private int screenHeight;
	private int densityDpi;
	private MediaProjectionManager projectionManager;
	private ImageReader imageReader;
	private VirtualDisplay virtualDisplay;
	private MediaProjection mediaProjection;
	/**
	 * Must be set before onCreate runs, or failures reported there and on refused consent are
	 * silently dropped.
	 */
	private Handler.Callback callback;
	
	public void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 启动屏幕录制后，截取一帧，然后就关闭录制
		if (requestCode == 1) {
			// The host is finished whether or not consent was granted; capture carries on in the
			// reader and display created below.
			finish();
			
			if (resultCode != Activity.RESULT_OK) {
				if (callback != null) {
					Message msg = new Message();
					callback.handleMessage(msg);
				}
				return;
			}
			
			if (resultCode == Activity.RESULT_OK) {
				// At most two images can be held at once; onImageAvailable takes only the latest
				// and drops older ones.
				imageReader = ImageReader.newInstance(screenWidth, screenHeight, 
						PixelFormat.RGBA_8888, 2);
				imageReader.setOnImageAvailableListener(this, null);
				
				mediaProjection = projectionManager.getMediaProjection(resultCode, data);
				mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
				// AUTO_MIRROR has the virtual display show the default display's content, which
				// lands on the reader's surface.
				int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
				virtualDisplay = mediaProjection.createVirtualDisplay("MilaLia", 
						screenWidth, screenHeight, densityDpi, flags, imageReader.getSurface(), 
						null, null);
			}
		}
	}

	@Override
	public void onCreate() {
		try {
			// 获取屏幕大小与坐标密度
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Point point = new Point();
			Display display = wm.getDefaultDisplay();
			// getRealSize counts the full panel, including areas covered by system bars, so the
			// capture is not cropped.
			display.getRealSize(point);
			screenWidth = point.x;
			screenHeight = point.y;
			densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
			
			// 提示录屏权限
			projectionManager = (MediaProjectionManager) activity.getSystemService(
					Context.MEDIA_PROJECTION_SERVICE);
			Intent intent = projectionManager.createScreenCaptureIntent();
			// Request code 1 is the only value onActivityResult acts on.
			activity.startActivityForResult(intent, 1);
		} catch(Throwable t) {
			// 权限都拿不到，愉快的退出吧
			Logger.getInstance().w(t);
			if (callback != null) {
				Message msg = new Message();
				callback.handleMessage(msg);
			}
		}
	}

	@Override
	public void onImageAvailable(ImageReader imageReader) {
		Image image = imageReader.acquireLatestImage();
		if (image == null) {
			return;
		}
		
		Image.Plane[] planes = image.getPlanes();
		if (planes == null || planes.length <= 0) {
			return;
		}
		// Unhooked as soon as a usable image arrives, so later frames cannot start a second copy
		// or a second callback.
		imageReader.setOnImageAvailableListener(null, null);
		
		Bitmap bm;
		try {
			// 按行拷贝像素，去掉行尾的填充
			int width = image.getWidth();
			int height = image.getHeight();
			int pixelStride = planes[0].getPixelStride();
			// Bytes of padding at the end of each source row, e.g. width 1080, pixelStride 4,
			// rowStride 4352 gives 4352 - 4320 = 32 bytes skipped per row.
			int rowPadding = planes[0].getRowStride() - pixelStride * width;
			
			ByteBuffer buffer = planes[0].getBuffer();
			ByteBuffer imgBuffer = ByteBuffer.allocateDirect(width * pixelStride * height);
			int offset = 0;
			for (int i = 0; i < height; i++) {
				// duplicate shares the pixel bytes but has its own position and limit, so each row
				// window [offset, offset + width*pixelStride) is cut out without moving the source
				// buffer's cursor.
				ByteBuffer rowBuffer = buffer.duplicate();
				rowBuffer.position(offset);
				rowBuffer.limit(offset + pixelStride * width);
				imgBuffer.put(rowBuffer);
				offset = offset + width * pixelStride + rowPadding;
			}
			// Rewound so copyPixelsFromBuffer reads from the first packed byte; the packed size
			// width*height*4 is what an ARGB_8888 bitmap of that size needs.
			imgBuffer.position(0);
			
			bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bm.copyPixelsFromBuffer(imgBuffer);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
			
			// 释放资源
			releaseResources();
			
			if (callback != null) {
				Message msg = new Message();
				callback.handleMessage(msg);
			}
			return;
		}
		
		// 释放Image与其他资源
		image.close();
		releaseResources();
		
		Message msg = new Message();
		msg.obj = bm;
		callback.handleMessage(msg);
	}

	/**
	 * Stops frame delivery, then releases the display, stops the projection and closes the reader;
	 * each failure is only logged so later steps still run, and nulled fields make a repeat call
	 * do nothing.
	 */
	private void releaseResources() {
		if (imageReader != null) {
			imageReader.setOnImageAvailableListener(null, null);
		}
		
		if (virtualDisplay != null) {
			try {
				virtualDisplay.release();
			} catch (Throwable t) {
				Logger.getInstance().w(t);
			}
			virtualDisplay = null;
		}
		
		if (virtualDisplay != null) {
			try {
				virtualDisplay.release();
			} catch (Throwable t) {
				Logger.getInstance().w(t);
			}
			virtualDisplay = null;
		}
		
		if (mediaProjection != null) {
			try {
				mediaProjection.stop();
			} catch (Throwable t) {
				Logger.getInstance().w(t);
			}
			mediaProjection = null;
		}
		
		if (imageReader != null) {
			try {
				imageReader.close();
			} catch (Throwable t) {
				Logger.getInstance().w(t);
			}
			imageReader = null;
		}
	}

}
