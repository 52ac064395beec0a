/*
 * Records the whole screen on Android 5.0 and later. start asks the user for screen capture
 * through ScreenFrameActivity, then sets up frame size, output path, microphone and muxer; capture
 * itself begins only when the muxer reports it has started. The session takes frames through
 * surface input. A wrapping state listener, installed in the constructor and around any later
 * listener, times the start, shows a muxing toast and moves the finished file. stop waits until
 * the minimum duration has passed, and the show methods take their bitmap from ScreenshotActivity.
 */
package cn.milalia.recorder.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.media.RecordingSession;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 视频录制器(Android 5.0系统版)
 */
public class SystemRecorder extends Recorder {
	/**
	 * Non-null from the capture request until capture is stopped; onMuxerStart and stopCapture do
	 * nothing without it.
	 */
	private ScreenFrameActivity captureActivity;
	private RecordingSession session;
	/**
	 * Source size, video size and the result intent are held between the user's grant and
	 * onMuxerStart, then cleared once capture starts.
	 */
	private int[] sourceSize;
	private int[] videoSize;
	private Intent resultIntent;
	private long startTimeMillis;

	public SystemRecorder() {
		super("sys");
		// Passing null still installs the wrapping listener, so timing and file moving work even
		// with no user listener.
		setOnRecorderStateListener(null);
	}

	/**
	 * In the callback, a refusal (msg.what not RESULT_OK) returns the recorder to state 0. A grant
	 * carries source width and height in arg1 and arg2 and the intent in obj; the video size is
	 * derived from these before output path, microphone and muxer are set up.
	 */
	private void requestCapture() {
		// 请求屏幕录制
		captureActivity = new ScreenFrameActivity(this);
		captureActivity.setCallback(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what != Activity.RESULT_OK) {
					// 回到初始状态
					setState(STATE_IDLE);
				} else {
					sourceSize = new int[]{msg.arg1, msg.arg2};
					videoSize = calculateVideoSize(sourceSize[0], sourceSize[1]);
					resultIntent = (Intent) msg.obj;
					setFrameSize(videoSize[0], videoSize[1]);

					String dir = ResHelper.getCachePath(MobSDK.getContext(), "videoes");
					File video = new File(dir, ".mp4");
					String path = video.getAbsolutePath();
					setOutputPath(path);
					startMicRecording();
					startMuxer();

					BaseBiz.onRecordStart(null);
				}
				return false;
			}
		});
		captureActivity.show(MobSDK.getContext(), null);
	}

	/**
	 * From state 2 the recorder moves to state 7 and stops capture. From state 1, still waiting on
	 * the user or muxer, only pendingState changes. Other states are ignored.
	 */
	private void stopNow() {
		if (getState() == STATE_STARTED) {
			Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.stop");
			setState(STATE_STOPING);
			stopCapture();
		} else if (getState() == STATE_STARTING) {
			pendingState = STATE_TRY_TO_STOP;
		}
	}

	private void stopCapture() {
		if (captureActivity != null) {
			// registerStopCallback runs once capture has stopped. The field is cleared at once, so
			// a second call does nothing.
			captureActivity.stopCapture(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					registerStopCallback();
					return false;
				}
			});
			captureActivity = null;
		}
	}

	@Override
	protected RecordingSession createSession() {
		session = super.createSession();
		// The session is prepared and switched to surface input before the base class receives it.
		session.prepare();
		session.enableSurfaceInput();
		return session;
	}

	@Override
	protected void onMuxerStart() {
		if (captureActivity != null && pendingState != STATE_TRY_TO_STOP) {
			// Capture is deferred to this point so that frames start only after the muxer is
			// running; the held sizes and intent are then dropped.
			captureActivity.startCapture(sourceSize, videoSize, resultIntent);
			sourceSize = null;
			videoSize = null;
			resultIntent = null;
		}
		super.onMuxerStart();
	}

	@Override
	public boolean isAvailable() {
		// Below API 21 this is never available, whatever the base class reports.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		return super.isAvailable();
	}

	@Override
	public void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			@Override
			public void onStateChange(Recorder recorder, int state) {
				// Unlike the libGDX recorder there is no pause tracking here: every state 2 resets
				// the start time.
				if (state == STATE_STARTED) {
					// 已开始
					startTimeMillis = System.currentTimeMillis();
				} else if (state == STATE_STOPING) {
					// Toast提示用户
					UIHandler.sendEmptyMessage(1, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							int res = ResHelper.getStringRes(MobSDK.getContext(), "srec_muxing");
							if (res > 0) {
								Toast.makeText(MobSDK.getContext(), res, Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
				} else if (state == STATE_STOPPED && new File(getTmpPath()).exists()) {
					// 移动视频文件到外部存储器
					File localVideo = new File(getTmpPath());
					// The temp recording moves to the new video info's path. When renameTo fails,
					// it falls back to a 1024-byte chunk copy followed by a delete. Copy errors
					// are only logged, and the media scan runs anyway.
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

				// The caller's listener sees every state, after the internal handling.
				if (listener != null) {
					listener.onStateChange(recorder, state);
				}
			}
		});
	}

	/**
	 * 展示资料页
	 */
	public void showProfile() {
		Handler.Callback handler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// A missing bitmap from the screenshot activity is passed on as null.
				if (msg.obj != null) {
					Bitmap screenshot = (Bitmap) msg.obj;
					MilaLia.showProfile(screenshot);
				} else {
					MilaLia.showProfile(null);
				}
				return false;
			}
		};
		ScreenshotActivity screenshotActivity = new ScreenshotActivity();
		screenshotActivity.setCallback(handler);
		screenshotActivity.show(MobSDK.getContext(), null);
	}

	/**
	 * 展示分享面板
	 */
	public void showShare() {
		Handler.Callback handler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The newest video's info is updated and saved before its id goes to the share
				// panel. Without one, only a toast appears.
				VideoInfoBase videoInfo = getLastVideoInfo();
				if (videoInfo != null) {
					applyVideoInfo(videoInfo);
					videoInfo.save();

					if (msg.obj != null) {
						Bitmap screenshot = (Bitmap) msg.obj;
						MilaLia.showShare(videoInfo.getUniqueId(), screenshot);
					} else {
						MilaLia.showShare(videoInfo.getUniqueId(), null);
					}
				} else {
					int res = ResHelper.getStringRes(MobSDK.getContext(), "srec_there_is_no_local_video");
					Toast.makeText(MobSDK.getContext(), res, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		};
		ScreenshotActivity screenshotActivity = new ScreenshotActivity();
		screenshotActivity.setCallback(handler);
		screenshotActivity.show(MobSDK.getContext(), null);
	}

	/**
	 * 展示视频广场
	 */
	public void showVideoCenter() {
		Handler.Callback handler = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.obj != null) {
					Bitmap screenshot = (Bitmap) msg.obj;
					MilaLia.showVideoCenter(screenshot);
				} else {
					MilaLia.showVideoCenter(null);
				}
				return false;
			}
		};
		ScreenshotActivity screenshotActivity = new ScreenshotActivity();
		screenshotActivity.setCallback(handler);
		screenshotActivity.show(MobSDK.getContext(), null);
	}

	/**
	 * 清除本地缓存
	 */
	public void clearCache() {
		MilaLia.clearCache();
	}

	/** 开始录制视频 */
	@Override
	public void start() {
		// Only acts from state 0. The state moves to 1 and pendingState is reset before the user
		// is asked for capture, so repeated calls while waiting are ignored.
		if (getState() == STATE_IDLE) {
			Logger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.start");
			setState(STATE_STARTING);
			pendingState = -1;
			requestCapture();
		}
	}

	/** 停止录制视频 */
	@Override
	public void stop() {
		// startTimeMillis stays 0 until state 2 is first reached, so a stop while still waiting
		// skips the delay. With a 5000 ms minimum and 1200 ms recorded, stopNow runs
		// 4300 ms later and the toast shows 5.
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
			stopNow();
		}
	}

}
