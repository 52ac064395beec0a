/*
 * Records from the app's own OpenGL rendering through MilaLia. The inherited start, stop, pause
 * and resume are final no-ops, so recording only follows startRecorder, stopRecorder,
 * pauseRecorder and resumeRecorder. A wrapping state listener installed in the constructor sets
 * the start time, shows a toast, and files the finished recording before passing each state to the
 * caller's listener. The preview, share, profile and video center screens each request one frame
 * from the CapturingRenderer set through setFrameCapturer. They flip that frame into a bitmap and
 * open the screen from the frame callback.
 */
package cn.milalia.recorder.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.GlCaps;
import cn.milalia.recorder.gl.GlConfig;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/** 设备自带的OpenGL引擎的实现 */
public class GLRecorder extends Recorder {
	/**
	 * Must be set before any screen that needs a screenshot is opened, because those methods call
	 * it without checks.
	 */
	private CapturingRenderer frameCapturer;
	/**
	 * Reset on every state 2, including after a resume, so stopRecorder measures time from the
	 * latest start or resume.
	 */
	private long startTime;
	
	public GLRecorder() {
		super("gl");
		
		// Installs the wrapping listener even when there is no caller listener.
		setOnRecorderStateListener(null);
	}
	
	/**
	 * Swaps row y with row h-1-y in place, using a duplicate view for the lower half, then rewinds
	 * and copies into an ARGB_8888 bitmap. With w=2 and h=3, rows 0 and 2 swap and row 1 stays.
	 * Only a null buffer is turned away.
	 */
	private Bitmap toBitmap(ByteBuffer buffer, int w, int h) {
		if (buffer == null) {
			return null;
		}

		ByteBuffer backup = buffer.duplicate();
		byte[] up = new byte[w * 4];
		byte[] down = new byte[w * 4];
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

		buffer.position(0);
		Bitmap screenshot = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		screenshot.copyPixelsFromBuffer(buffer);
		return screenshot;
	}
	
	private void stopNow() {
		// Calls the base stop directly, skipping the duration check in stopRecorder; the delayed
		// stop uses it.
		super.stop();
	}
	
	final void setFrameCapturer(CapturingRenderer capturer) {
		frameCapturer = capturer;
	}
	
	/** 清除SharREC的相关缓存 */
	public void clearCache() {
		MilaLia.clearCache();
	}
	
	/**
	 * 删除本地视频。
	 * 
	 * @param id 视频的ID
	 */
	public void deleteLocalVideo(long id) {
		MilaLia.deleteLocalVideo(id);
	}
	
	/**
	 * 获取某个ID对应的本地视频的存放路径
	 * 
	 * @param id 视频的ID
	 */
	public String getLocalVideoPath(long id) {
		return MilaLia.getLocalVideoPath(id);
	}
	
	/** 引擎是否可用 */
	public boolean isAvailable() {
		return GlCaps.isSupported(new GlConfig());
	}
	
	/** 获取本地视频ID的列表 */
	public long[] listLocalVideos() {
		return MilaLia.listLocalVideos();
	}
	
	/**
	 * Base-class callers cannot pause; pauseRecorder is the route.
	 */
	@Override
	public final void pause() {
		// DO NOTHING
	}
	
	public void pauseRecorder() {
		super.pause();
	}
	
	/**
	 * Likewise a no-op; resumeRecorder does the resume.
	 */
	@Override
	public final void resume() { 
		// DO NOTHING
	}
	
	public void resumeRecorder() {
		super.resume();
	}
	
	/** 设置录制状态监听器 */
	public void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(final Recorder recorder, final int state) {
				// State 2 always resets startTime, because this wrapper tracks no pause.
				if (state == STATE_STARTED) {
					startTime = System.currentTimeMillis();
				} else if (state == STATE_STOPING) {
					// State 7 posts a toast of the srec_muxing string to the UI thread, skipped
					// when the resource is missing.
					UIHandler.sendEmptyMessage(1, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_muxing");
							if(resId > 0) {
							     Toast.makeText(MobSDK.getContext(), resId,Toast.LENGTH_SHORT).show();	
							}
							
							return false;
						}
					});
				} else if (state == STATE_STOPPED) {
					// On state 0 the temp file is renamed to a new video info's path, falling back
					// to a 1 KB chunked copy and delete. Copy errors are only logged, and the
					// media scan always runs.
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
				
				if (listener != null) {
					listener.onStateChange(recorder, state);
				}
			}
		});
	}
	
	/** 离线预览上一个视频 */
	@Override
	public void showLastVideoOffLine() {
		// The capture arrives with width in arg1, height in arg2 and pixels in obj. When a last
		// video exists, its info is applied and saved before the offline preview opens; otherwise
		// a toast says there is no local video.
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase info = getLastVideoInfo();
				if (info != null) {
					applyVideoInfo(info);
					info.save();
					int width = msg.arg1;
					int height = msg.arg2;
					ByteBuffer buffer = (ByteBuffer) msg.obj;
					Bitmap screenshot = toBitmap(buffer, width, height);
					MilaLia.showOfflinePreview(info.getVideo(), screenshot);
				} else {
					int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_there_is_no_local_video");
					Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		};
		frameCapturer.onFrameCapture(callback);
	}
	
	/**
	 * 显示本地视频集合
	 * 
	 * @param bitmap 截图
	 */
	@Override
	public void showLocalVideos(Bitmap bitmap) {
		// Shows the given bitmap as it is, with no frame capture, and the second argument is
		// always null.
		MilaLia.showLocalVideos(bitmap, null);
	}
	
	/** 显示个人空间 */
	public void showProfile() {
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				int width = msg.arg1;
				int height = msg.arg2;
				ByteBuffer buffer = (ByteBuffer) msg.obj;
				Bitmap screenshot = toBitmap(buffer, width, height);
				MilaLia.showProfile(screenshot);
				return false;
			}
		};
		frameCapturer.onFrameCapture(callback);
	}
	
	public void showShare() {
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase info = getLastVideoInfo();
				if (info != null) {
					applyVideoInfo(info);
					info.save();
					int width = msg.arg1;
					int height = msg.arg2;
					ByteBuffer buffer = (ByteBuffer) msg.obj;
					Bitmap screenshot = toBitmap(buffer, width, height);
					MilaLia.showShare(info.getVideo(), screenshot);
				} else {
					int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_there_is_no_local_video");
					Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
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
				int width = msg.arg1;
				int height = msg.arg2;
				ByteBuffer buffer = (ByteBuffer) msg.obj;
				Bitmap screenshot = toBitmap(buffer, width, height);
				MilaLia.showVideoCenter(screenshot);
				return false;
			}
		};
		frameCapturer.onFrameCapture(callback);
	}
	
	/**
	 * Kept a no-op so only startRecorder can begin a session.
	 */
	@Override
	public final void start() {
		// DO NOTHING
	}
	
	public void startRecorder() {
		// Only acts in state 0. The output file, named .mp4 in the videoes cache folder, is set
		// and the mic started before the base start.
		if (getState() == STATE_IDLE) {
			startSession();
			String videoDir = ResHelper.getCachePath(MobSDK.getContext(), "videoes");
			setOutputPath(new File(videoDir, ".mp4").getAbsolutePath());
			startMicRecording();
			super.start();
			BaseBiz.onRecordStart(null);
		}
	}
	
	/**
	 * A no-op; stopRecorder does the stopping.
	 */
	@Override
	public final void stop() {
		// DO NOTHING
	}
	
	public void stopRecorder() {
		// waitTime is the minimum duration less the time since startTime. For example, a 5000 ms
		// minimum after 2000 ms gives 3000, so stopNow runs 3500 ms later and the toast shows 5
		// seconds.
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
