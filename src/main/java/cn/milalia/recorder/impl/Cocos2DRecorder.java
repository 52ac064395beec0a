/*
 * Drives screen recording for a Cocos2d-x game through one lazily created instance and a GL
 * surface view built for it. A wrapping state listener, installed in the constructor, tracks when
 * recording began, shows a toast, and moves the finished temp file into place. It then forwards
 * each state to the caller's listener, or to a native callback on the GL thread. The share,
 * profile and video center screens each ask the frame capturer for one frame and turn it into a
 * bitmap first. setFrameCapturer must run before those screens open or a state reaches the native
 * route, since both use frameCapturer without checks.
 */
package cn.milalia.recorder.impl;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.GlCaps;
import cn.milalia.recorder.gl.GlConfig;
import cn.milalia.recorder.media.MP4;

import com.mob.MobSDK;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** Coco2d-x引擎的实现 */
public class Cocos2DRecorder extends Recorder {
	/**
	 * Created by getInstance and read by the custom platform callbacks, which do nothing while it
	 * is null.
	 */
	private static Cocos2DRecorder sInstance;
	private GLFrameCapturer frameCapturer;
	/**
	 * Set when a recording starts fresh, and stop() measures elapsed time from it. It stays 0
	 * before any start, which makes the elapsed time huge and lets stop() proceed at once.
	 */
	private long startTime;

	private Cocos2DRecorder() {
		super("c2d");

		// Passing null still installs the wrapping listener, so its bookkeeping runs even when no
		// caller listener is set.
		setOnRecorderStateListener(null);
	}

	/**
	 * Turns a tightly packed 4-byte-per-pixel buffer upside down in place, swapping row y with row
	 * h-1-y, then copies it into an ARGB_8888 bitmap. It returns null on a non-positive size or a
	 * null buffer.
	 */
	private Bitmap toBitmap(int w, int h, ByteBuffer buffer) {
		if (w <= 0 || h <= 0 || buffer == null) {
			return null;
		}

		// The duplicate shares the bytes but has its own position, so the lower row can be read
		// and written while buffer handles the upper row.
		ByteBuffer backup = buffer.duplicate();
		byte[] up = new byte[w * 4];
		byte[] down = new byte[w * 4];
		// Example w=2, h=4: rows are 8 bytes and uoff and doff both start at 16. The first pass
		// swaps rows 1 and 2 (offsets 8 and 16), the second swaps rows 0 and 3 (offsets 0 and 24).
		// With an odd h the middle row is never touched.
		int uoff = (h / 2) * w * 4;
		int doff = (h - h / 2) * w * 4;
		for (int y = 0; y < h / 2; y++) {
			uoff -= up.length;
			buffer.position(uoff);
			buffer.get(up);
			backup.position(doff);
			backup.get(down);
			buffer.position(uoff);
			buffer.put(down);
			backup.position(doff);
			backup.put(up);
			doff += up.length;
		}

		// copyPixelsFromBuffer reads from the current position, so the buffer is rewound after the
		// swaps.
		buffer.position(0);
		Bitmap screenshot = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		screenshot.copyPixelsFromBuffer(buffer);
		return screenshot;
	}
	
	/**
	 * 添加cocos2d那边自定义的分享平台
	 * @param key 一个在本应用中唯一的标识
	 * @param notifyId cocos2d那边的分享回调函数，整数
	 */
	public static final void addCustomPlatform(String key, final int notifyId) {
		// The callback passes notifyId to the native onPlatformSelected, along with the chosen key
		// and video.
		addCustomPlatform(key, new CustomPlatform() {
			public void onPlatformSelected(String key, MP4 videoInfo) {
				if (sInstance != null) {
					sInstance.onPlatformSelected(notifyId, key, videoInfo);
				}
			}
		});
	}

	public static synchronized Cocos2DRecorder getInstance() {
		if (sInstance == null) {
			sInstance = new Cocos2DRecorder();
		}

		return sInstance;
	}
	
	/**
	 * 创建用于Cocos2D-X引擎的Cocos2dxGLSurfaceView对象
	 * 
	 * @return GL表面试图
	 */
	public static Cocos2dxGLSurfaceView getCocos2dxGLSurfaceView() {
		// Makes sure the singleton exists before the view is created.
		getInstance();
		SrecCocos2dxGLSurfaceView view = new SrecCocos2dxGLSurfaceView(
				Cocos2dxActivity.getContext());
		try {
			// Reads the activity's int array field mGLContextAttrs by reflection. Any failure,
			// such as a missing field or a short array, is logged and the view is returned with
			// its default config.
			int[] attrs = (int[]) ReflectHelper.getInstanceField(Cocos2dxActivity
					.getContext(), "mGLContextAttrs");
			// A positive fourth entry switches the surface to a translucent pixel format, and the
			// whole array then drives the config chooser.
			if (attrs[3] > 0) {
				view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
			}
			view.setEGLConfigChooser(new GLConfigChooser(attrs));
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		return view;
	}

	private void stopNow() {
		// Runs the base stop directly, skipping the minimum-duration check in stop(); the delayed
		// stop uses it.
		super.stop();
	}

	private native void onPlatformSelected(int notifyId, String key, MP4 videoInfo);

	private native void onStateChange(int id, int state);

	final void setFrameCapturer(GLFrameCapturer capturer) {
		frameCapturer = capturer;
	}

	/** 清除SharREC的相关缓存 */
	public void clearCache() { MilaLia.clearCache(); }

	/**
	 * 删除本地视频。
	 * 
	 * @param id 视频的ID
	 */
	public void deleteLocalVideo(long id) { MilaLia.deleteLocalVideo(id); }

	/**
	 * 获取某个ID对应的本地视频的存放路径
	 * 
	 * @param id 视频的ID
	 */
	public String getLocalVideoPath(long id) { return MilaLia.getLocalVideoPath(id); }

	/** 引擎是否可用 */
	public boolean isAvailable() {
		return GlCaps.isSupported(new GlConfig());
	}

	/** 获取本地视频ID的列表 */
	public long[] listLocalVideos() { return MilaLia.listLocalVideos(); }

	/**
	 * Routes each state change onto the GL thread through frameCapturer and passes it, with id, to
	 * the native onStateChange. It goes through the final overload, so the wrapping bookkeeping
	 * stays in place.
	 */
	public void setOnRecorderStateListener(final int id) {
		setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder recorder, final int state) {
				frameCapturer.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2DRecorder.this.onStateChange(id, state);
					}
				});
			}
		});
	}
	
	/** 设置录制状态监听器 */
	public final void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			private boolean paused;

			public void onStateChange(final Recorder recorder, final int state) {
				// State 3 marks a pause. A later state 2 then keeps the earlier startTime, so
				// paused time counts toward the minimum duration. A state 2 with no pause before
				// it resets startTime.
				if (state == STATE_PAUSING) {
					paused = true;
				} else if (state == STATE_STARTED) {
					if (!paused) {
						startTime = System.currentTimeMillis();
					}
					paused = false;
				} else if (state == STATE_STOPING) {
					((Cocos2dxActivity) Cocos2dxActivity.getContext())
							.runOnUiThread(new Runnable() {
								public void run() {
									int resId = ResHelper.getStringRes(
											MobSDK.getContext(), "srec_muxing");
									if (resId > 0) {
										Toast
												.makeText(MobSDK.getContext(),
														resId,
														Toast.LENGTH_SHORT)
												.show();
									}

								}
							});
				} else if (state == STATE_STOPPED) {
					// On state 0 the temp recording is renamed to the path of a newly created
					// video info. If the rename fails, the file is copied in 1 KB chunks and the
					// temp file deleted. Copy errors are only logged, and the media scan runs on
					// dest either way.
					File f = new File(getTmpPath());
					File dest = new File(createVideoInfo().getFilePath());
					if (!f.renameTo(dest)) {
						try (FileOutputStream fos = new FileOutputStream(dest);
								FileInputStream fis = new FileInputStream(f)) {
							byte[] buf = new byte[1024];
							int count = fis.read(buf);
							while(count != -1) {
								fos.write(buf, 0, count);
								count = fis.read(buf);
							}
							fos.flush();
							fos.close();
							fis.close();
							f.delete();
						} catch (Throwable t) {
							Logger.getInstance().w(t);
						}
					}
					
					scanMediaFile(dest.getAbsolutePath());
				}

				// The caller's listener sees every state, after the bookkeeping above.
				if (listener != null) {
					listener.onStateChange(recorder, state);
				}
			}
		});
	}

	/**
	 * 设置录制视频的质量
	 * 
	 * @param quality 质量，0代表最低，6代表最高
	 */
	public void setVideoQuality(int quality) {
		// LevelVideoQuality.LEVEL_SUPER_LOW = 0,
		if (quality == 0) {
			// Values outside 0 to 6 match no branch and leave the quality unchanged.
			setVideoQuality(LevelVideoQuality.LEVEL_SUPER_LOW);
		}
		// LevelVideoQuality.LEVEL_VERY_LOW = 1,
		else if (quality == 1) {
			setVideoQuality(LevelVideoQuality.LEVEL_VERY_LOW);
		}
		// LevelVideoQuality.LEVEL_LOW = 2,
		else if (quality == 2) {
			setVideoQuality(LevelVideoQuality.LEVEL_LOW);
		}
		// LevelVideoQuality.LEVEL_MEDIUN = 3,
		else if (quality == 3) {
			setVideoQuality(LevelVideoQuality.LEVEL_MEDIUN);
		}
		// LevelVideoQuality.LEVEL_HIGH = 4,
		else if (quality == 4) {
			setVideoQuality(LevelVideoQuality.LEVEL_HIGH);
		}
		// LevelVideoQuality.LEVEL_VERY_HIGH = 5,
		else if (quality == 5) {
			setVideoQuality(LevelVideoQuality.LEVEL_VERY_HIGH);
		}
		// LevelVideoQuality.LEVEL_SUPER_HIGH = 6
		else if (quality == 6) {
			setVideoQuality(LevelVideoQuality.LEVEL_SUPER_HIGH);
		}
	}

	/** 在个人空间中查看视频录制结果 */
	public void showProfile() {
		// The frame capturer calls back with width in arg1, height in arg2 and the pixel buffer in
		// obj.
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MilaLia.showProfile(toBitmap(msg.arg1, msg.arg2,
						(ByteBuffer) msg.obj));
				return false;
			}
		};
		frameCapturer.onFrameCapture(callback);
	}

	public void showShare() {
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Only when a last video exists is its info applied and saved before sharing;
				// otherwise a no-local-video toast is shown.
				VideoInfoBase info = getLastVideoInfo();
				if (info != null) {
					applyVideoInfo(info);
					info.save();
					Bitmap screenshot = toBitmap(msg.arg1, msg.arg2,
							(ByteBuffer) msg.obj);
					MilaLia.showShare(info.getVideo(), screenshot);
				} else {
					int resId = ResHelper.getStringRes(MobSDK.getContext(),
							"srec_there_is_no_local_video");
					Toast.makeText(MobSDK.getContext(), resId,
							Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		};
		frameCapturer.onFrameCapture(callback);
	}

	/**
	 * 显示视频中心的页面
	 */
	public void showVideoCenter() {
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MilaLia.showVideoCenter(toBitmap(msg.arg1, msg.arg2,
						(ByteBuffer) msg.obj));
				return false;
			}
		};

		frameCapturer.onFrameCapture(callback);
	}

	@Override
	public void start() {
		// Only starts from state 0, so repeated calls while recording do nothing. The output path,
		// a file named .mp4 in the videoes cache folder, is set before super.start.
		if (getState() == STATE_IDLE) {
			startSession();
			String videoDir = ResHelper.getCachePath(MobSDK.getContext(),
					"videoes");
			setOutputPath(new File(videoDir, ".mp4").getAbsolutePath());
			startMicRecording();
			super.start();
			BaseBiz.onRecordStart(null);
		}
	}

	@Override
	public void stop() {
		// Example: with a 4000 ms minimum and 1500 ms elapsed, waitTime is 2500. The stop then
		// runs 3000 ms later, and the toast shows 4 seconds through integer division.
		long waitTime = getMinDuration() - (System.currentTimeMillis() - startTime);
		if (waitTime > 0) {
			// 未达到最小录制时长时，延迟停止并提示用户
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					UIHandler.sendEmptyMessageDelayed(1, waitTime + 500, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							stopNow();
							return false;
						}
					});
					
					int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_duration_of_video_must_longger_than_x_secends");
					if (resId > 0) {
						String str = MobSDK.getContext().getString(resId, getMinDuration() / 1000);
						Toast.makeText(MobSDK.getContext(), str, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			}); 
		} else {
			super.stop();
		}
	}
}
