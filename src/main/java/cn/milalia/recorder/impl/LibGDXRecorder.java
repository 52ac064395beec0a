/*
 * Records a libGDX game's screen. SrecApplicationAdapter builds this recorder, feeds it frames and
 * serves one-shot screenshots, while the base class runs the session, microphone and output file.
 * A private state listener is fixed at construction. It tracks the start time, shows a muxing
 * toast, moves the finished video to its final path and then forwards every state to the adapter.
 * stop enforces the minimum duration by deferring the real stop. The show methods turn the next
 * rendered frame into a bitmap before opening MilaLia screens.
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
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 视频录制器(LibGDX版)
 */
public class LibGDXRecorder extends Recorder {
	/**
	 * Set only on a fresh start, meaning state 2 not following a pause, so the minimum-duration
	 * check in stop counts from the first start, with paused time included.
	 */
	private long startTimeMillis;

	private SrecApplicationAdapter appAdapter;

	LibGDXRecorder(SrecApplicationAdapter appAdapter) {
		super("gdx");

		// The listener is installed before appAdapter is assigned on the next line. This order
		// matters because setOnRecorderStateListener only accepts a listener while appAdapter is
		// still null.
		setOnRecorderStateListener(createStateListener(appAdapter));
		this.appAdapter = appAdapter;
	}

	/**
	 * Turns a bottom-up RGBA buffer from glReadPixels into a top-down ARGB_8888 bitmap by swapping
	 * rows in place, so the caller's buffer is modified. It returns null when no pixels arrive,
	 * and the buffer must hold at least width*height*4 bytes.
	 */
	private Bitmap createBitmapFromBuffer(int width, int height, ByteBuffer pixels) {
		if (pixels == null) {
			return null;
		}

		// 上下翻转像素行
		ByteBuffer flippedPixels = pixels.duplicate();
		int stride = width * 4;
		int halfHeight = height / 2;
		byte[] topLineBuffer = new byte[stride];
		byte[] bottomLineBuffer = new byte[stride];
		// fromOffset walks up from the middle and toOffset walks down from it. With height 4, rows
		// 1 and 2 swap first, then rows 0 and 3. With height 5 (halfHeight 2, toOffset starting at
		// row 3) the middle row 2 is never touched.
		int fromOffset = halfHeight * stride;
		int toOffset = (height - halfHeight) * stride;
		// pixels and its duplicate share the same bytes but keep separate positions, so each pass
		// reads both rows before writing either one back.
		for (int row = 0; row < halfHeight; row++) {
			fromOffset -= stride;
			((Buffer) pixels).position(fromOffset);
			pixels.get(topLineBuffer);
			((Buffer) flippedPixels).position(toOffset);
			flippedPixels.get(bottomLineBuffer);

			((Buffer) pixels).position(fromOffset);
			pixels.put(bottomLineBuffer);
			((Buffer) flippedPixels).position(toOffset);
			flippedPixels.put(topLineBuffer);
			toOffset += stride;
		}

		((Buffer) pixels).position(0);

		// copyPixelsFromBuffer reads from the buffer's current position, so the buffer is rewound
		// to 0 after the swaps leave it mid-way.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixels);
		return bitmap;
	}

	private OnRecorderStateListener createStateListener(
			final SrecApplicationAdapter adapter) {
		return new OnRecorderStateListener() {
			private boolean paused;

			@Override
			public void onStateChange(Recorder recorder, int state) {
				if (state == STATE_PAUSING) {
					// 已暂停
					paused = true;
				} else if (state == STATE_STARTED) {
					// 已开始
					if (!paused) {
						// The paused flag keeps a resume (state 2 after state 3) from resetting
						// the start time.
						startTimeMillis = System.currentTimeMillis();
					}
					paused = false;
				} else if (state == STATE_STOPING) {
					// Toast提示用户
					UIHandler.sendEmptyMessage(0, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							int res = ResHelper.getStringRes(MobSDK.getContext(), "srec_muxing");
							if (res > 0) {
								Toast.makeText(MobSDK.getContext(), res, Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
				} else if (state == STATE_STOPPED) {
					// 移动视频文件到外部存储器
					File localVideo = new File(getTmpPath());
					// The finished video moves from the temporary recording path to the path of a
					// new video info record. When renameTo fails, the bytes are copied in
					// 1024-byte chunks and the temp file is deleted. A failed copy is only logged,
					// and the media scan still runs on the destination.
					File destVideo = new File(createVideoInfo().getPath());
					if (!localVideo.renameTo(destVideo)) {
						// 如果没有移动成功，则改为复制
						try (FileOutputStream fos = new FileOutputStream(destVideo);
								FileInputStream fis = new FileInputStream(localVideo)) {
							byte[] data = new byte[1024];
							int index = fis.read(data);
							while (index != -1) {
								fos.write(data, 0, index);
								index = fis.read(data);
							}
							fos.flush();
							fos.close();
							fis.close();
							localVideo.delete();
						} catch (Throwable t) {
							Logger.getInstance().w(t);
						}
					}
					scanMediaFile(destVideo.getAbsolutePath());
				}

				// Every state, including those not handled above, reaches the adapter's
				// onStateChange hook.
				adapter.onStateChange(state);
			}
		};
	}

	/**
	 * Runs the base class stop; the deferred branch of stop calls this once the minimum duration
	 * has passed.
	 */
	private void stopNow() {
		super.stop();
	}

	@Override
	public boolean isAvailable() {
		return GlCaps.isSupported(new GlConfig());
	}

	@Override
	public final void setOnRecorderStateListener(OnRecorderStateListener l) {
		if (appAdapter == null) {
			super.setOnRecorderStateListener(l);
		}
	}

	/** 开始录制视频 */
	@Override
	public void start() {
		// Only starts from state 0; in any other state the call does nothing. Each recording
		// writes to the same .mp4 name in the cache's videoes folder, and the path and microphone
		// are set up before the base start runs.
		if (getState() == STATE_IDLE) {
			startSession();

			String dir = ResHelper.getCachePath(MobSDK.getContext(), "videoes");
			File video = new File(dir, ".mp4");
			setOutputPath(video.getAbsolutePath());
			startMicRecording();
			super.start();

			BaseBiz.onRecordStart(null);
		}
	}

	/** 停止录制视频 */
	@Override
	public void stop() {
		// If no start was ever recorded, startTimeMillis is 0, the duration is huge and the stop
		// runs at once. Otherwise, with a 4000 ms minimum and 2500 ms recorded, remaining is 1500,
		// the real stop fires 2000 ms later and the toast shows 4 seconds.
		final long duration = System.currentTimeMillis() - startTimeMillis;
        final long remaining = getMinDuration() - duration;
        if (remaining > 0) {
        	UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					UIHandler.sendEmptyMessageDelayed(1, remaining + 500, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							stopNow();
							return false;
						}
					});

					// Toast提示用户
					int res = ResHelper.getStringRes(MobSDK.getContext(),
							"srec_duration_of_video_must_longger_than_x_secends");
					if(res > 0) {
						String msgTip = MobSDK.getContext().getString(res, (getMinDuration() / 1000));
						Toast.makeText(MobSDK.getContext(), msgTip, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
        	});
        } else {
			super.stop();
		}
	}

	/**
	 * 展示资料页
	 */
	public void showProfile() {
		// The callback runs inside the adapter's next render call, with width, height and the
		// pixel buffer in arg1, arg2 and obj.
		Handler.Callback handler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bitmap screenshot = createBitmapFromBuffer(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLia.showProfile(screenshot);
				return false;
			}
		};
		appAdapter.requestCapture(handler);
	}

	/**
	 * 展示分享面板
	 */
	public void showShare() {
		Handler.Callback handler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The newest video's info is updated and saved before its unique id goes to the
				// share panel. Without a local video only a toast is shown.
				VideoInfoBase videoInfo = getLastVideoInfo();
				if (videoInfo != null) {
					applyVideoInfo(videoInfo);
					videoInfo.save();

					Bitmap screenshot = createBitmapFromBuffer(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
					MilaLia.showShare(videoInfo.getUniqueId(), screenshot);
				} else {
					final int res = ResHelper.getStringRes(MobSDK.getContext(), "srec_there_is_no_local_video");
					UIHandler.sendEmptyMessage(0, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							Toast.makeText(MobSDK.getContext(), res, Toast.LENGTH_SHORT).show();
							return false;
						}
					});
				}
				return false;
			}
		};
		appAdapter.requestCapture(handler);
	}

	/**
	 * 展示视频广场
	 */
	public void showVideoCenter() {
		Handler.Callback handler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bitmap screenshot = createBitmapFromBuffer(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLia.showVideoCenter(screenshot);
				return false;
			}
		};
		appAdapter.requestCapture(handler);
	}

	/**
	 * 清除本地缓存
	 */
	public void clearCache() {
		MilaLia.clearCache();
	}


	/**
	 * 获取本地视频的路径
	 *
	 * @param uniqueID 视频唯一标识
	 * @return 视频文件路径
	 */
	public String getLocalVideoPath(long uniqueID) {
		return MilaLia.getLocalVideoPath(uniqueID);
	}

	/**
	 * 删除本地视频
	 *
	 * @param uniqueID 视频唯一标识
	 */
	public void deleteLocalVideo(long uniqueID) {
		MilaLia.deleteLocalVideo(uniqueID);
	}

	/**
	 * 获取所有本地视频的唯一标识
	 *
	 * @return 视频唯一标识列表
	 */
	public long[] listLocalVideos() {
		return MilaLia.listLocalVideos();
	}

}
