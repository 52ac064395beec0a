/*
 * Records a Unity game's OpenGL output, and optionally its audio, into an MP4 file, and connects
 * the recording library's UI to Unity objects through UnitySendMessage. Unity's render callbacks
 * drive the flow: onPreRender redirects drawing into sourceSurface, onRenderImage or onPostRender
 * copies it into encodeSurface, and captureFrame reads that surface into a base-class input buffer
 * and offers it for encoding. setMaxFrameSize must run before rendering starts, because it creates
 * both offscreen surfaces and sends the source framebuffer id back to Unity. The show* methods
 * reuse the same capture path to grab one screenshot and hand it to the UI thread. The state
 * listener wrapper tracks start time for tryStop and moves the finished temporary file into place
 * when the state returns to 0.
 */
package cn.milalia.recorder.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.core.biz.Base64Helper;
import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GlCaps;
import cn.milalia.recorder.gl.GlConfig;
import cn.milalia.recorder.gl.GlFrameBuffer;
import cn.milalia.recorder.media.MP4;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Process-wide singleton; every Unity callback is sent to the object named by gameObjectName, so
 * setGameObject should be called before any method that messages Unity.
 */
public class UnityRecorder extends Recorder {
	public static final String TAG = "UnityRecorder";
	private String gameObjectName;
	/**
	 * Created lazily by getInstance, which is synchronized so that two callers cannot build two
	 * recorders.
	 */
	private static UnityRecorder instance;
	/**
	 * Set when state 2 is entered but not on resume from state 3, so tryStop measures time from
	 * the real start of recording.
	 */
	private long startTime;

	/**
	 * Framebuffer that was bound before sourceSurface took over; it is replaced on every
	 * onPreRender that receives texture id 0.
	 */
	private GlFrameBuffer defaultSurface;
	/**
	 * Offscreen target Unity renders into, sized to the screen; it stays null until
	 * setMaxFrameSize runs, and the render hooks do nothing until then.
	 */
	private GlFrameBuffer sourceSurface;
	/**
	 * Offscreen surface at the encoded frame size; its pixels are what captureFrame hands to the
	 * encoder.
	 */
	private GlFrameBuffer encodeSurface;

	/**
	 * Consumer of the next screenshot; it is set by the show* methods and runs on the UI thread
	 * with the width, height and RGBA buffer from captureFrame.
	 */
	private Handler.Callback messageCallback;
	/**
	 * When true, the next captureFrame call grabs one screenshot instead of encoding a frame, then
	 * clears the flag.
	 */
	private boolean pendingCapture;

	private static String[] BLOCKED_MODELS = {"mi 3"};

	boolean micEnabled; // 录制mic信号
	private int sampleRate;
	private int channelCount;
	private AudioCapture audioCapture;
	/**
	 * Only 2 and 3 are accepted by setGraphicsDeviceType; a value of 3 is passed to
	 * encodeSurface.draw as its flag.
	 */
	private int graphicsDeviceType = 2;
	// u3d
	private UnityPlayer unityPlayer;

	/**
	 * Unity object that receives base64 PCM chunks through "GetAudioBuffer" while soundCopying is
	 * on in microphone mode.
	 */
	private String soundCallbackTarget;
	private int soundChannels = 0;
	private int soundBitrate = 0;
	private boolean soundCopying = false;

	/**
	 * MP4 objects handed over by custom platforms, keyed by platform name; getMp4Buffer removes
	 * each entry, so a second fetch returns null.
	 */
	private HashMap<String, MP4> mp4Cache = new HashMap<String, MP4>();

	/**
	 * Size of the Unity view; it is used for sourceSurface and to restore the viewport after each
	 * capture.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Encoded frame size chosen by updateFrameSize from the screen size; the screenshot path reads this
	 * many pixels as well.
	 */
	private int frameWidth;
	private int frameHeight;

	/**
	 * Installs the state wrapper with no forwarding target, then finds the UnityPlayer by
	 * reflection. If reflection throws, the constructor returns early and leaves the screen size
	 * at 0 and defaultSurface null.
	 */
	private UnityRecorder() {
		super("u3d");

		// let onStateChange be null, see the set method
		setOnRecorderStateListener((OnRecorderStateListener) null);

		// Walks the activity class and all of its superclasses, because the UnityPlayer field may
		// be declared on any ancestor; the first field typed UnityPlayer in each class is read.
		ArrayList<Class> clsSet = new ArrayList<Class>();
		try {
			Class cls = UnityPlayer.currentActivity.getClass();
			clsSet.add(cls);
			Class superCls = cls.getSuperclass();
			while (superCls != null) {
				clsSet.add(superCls);
				superCls = superCls.getSuperclass();
			}
			unityPlayer = null;
			for (Class c : clsSet) {
				for (Field f : c.getDeclaredFields()) {
					if (UnityPlayer.class.equals(f.getType())) {
						f.setAccessible(true);
						unityPlayer = (UnityPlayer) f
								.get(UnityPlayer.currentActivity);
						break;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Logger.getInstance().w(t);
			return;
		}
		screenWidth = unityPlayer.getWidth();
		screenHeight = unityPlayer.getHeight();
		defaultSurface = new GlFrameBuffer();
	}

	/**
	 * Converts a bottom-up glReadPixels buffer into a top-down ARGB_8888 bitmap by swapping rows
	 * in place. It returns null when the buffer is null.
	 */
	private Bitmap bufferToBitmap(int width, int height,
			ByteBuffer originBuffer) {
		Bitmap bitmap = null;
		if (originBuffer != null) {
			// The duplicate shares content with the original but keeps its own position, so the
			// same bytes can be read and written at two rows at once.
			ByteBuffer flippedBuffer = originBuffer.duplicate();
			// Vertical flip, y = 0 at bottom
			byte[] up = new byte[width * 4];
			byte[] down = new byte[width * 4];
			// With width 2 and height 5, a row is 8 bytes, upOffset starts at 16 and downOffset at
			// 24. The passes swap row 1 with row 3, then row 0 with row 4, and the middle row 2
			// stays where it is.
			int upOffset = (height / 2) * up.length;
			int downOffset = (height - (height / 2)) * up.length;
			for (int y = 0; y < (height / 2); y++) {
				upOffset -= up.length;
				((Buffer) originBuffer).position(upOffset);
				originBuffer.get(up);
				((Buffer) flippedBuffer).position(downOffset);
				flippedBuffer.get(down);
				((Buffer) originBuffer).position(upOffset);
				originBuffer.put(down);
				((Buffer) flippedBuffer).position(downOffset);
				flippedBuffer.put(up);
				downOffset += up.length;
			}
			((Buffer) originBuffer).position(0);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(originBuffer);
		}
		return bitmap;
	}

	/**
	 * The video size comes from calculateVideoSize and is stored locally and in the base class, so
	 * the GL surfaces and the encoder agree on one frame size.
	 */
	private void updateFrameSize(int screenWidth, int screenHeight) {
		int[] videoSize = calculateVideoSize(screenWidth, screenHeight);
		frameWidth = videoSize[0];
		frameHeight = videoSize[1];
		setFrameSize(frameWidth, frameHeight);
	}

	public static synchronized UnityRecorder getInstance() {
		if (instance == null) {
			instance = new UnityRecorder();
		}
		return instance;
	}

	public void setRecordAudioFromMic(boolean enable) {
		micEnabled = enable;
	}

	/**
	 * Removing the entry means the MP4 can be taken only once per selection of a platform.
	 */
	public MP4 getMp4Buffer(final String platform) {
		return mp4Cache.remove(platform);
	}

	public String getLocalVideoPath(long createTime) {
		return MilaLia.getLocalVideoPath(createTime);
	}

	public void deleteLocalVideo(long createTime) {
		MilaLia.deleteLocalVideo(createTime);
	}

	/**
	 * When the platform is selected, its MP4 is cached before Unity is notified, so the Unity
	 * method can call getMp4Buffer with the platform name it receives.
	 */
	public final void addCustomPlatform(String platform, final String callmethod) {
		addCustomPlatform(platform, new CustomPlatform() {
			@Override
			public void onPlatformSelected(String platform, MP4 recorderMp4) {
				mp4Cache.put(platform, recorderMp4);
				UnityPlayer.UnitySendMessage(gameObjectName, callmethod,
						platform);
			}
		});
	}

	public long[] listLocalVideos() {
		return MilaLia.listLocalVideos();
	}

	public void clearCache() {
		MilaLia.clearCache();
	}

	/**
	 * Runs on the GL thread after a frame is drawn. It either takes one pending screenshot or,
	 * while available and in state 2, copies encodeSurface into the base input buffer and offers
	 * it.
	 */
	private void captureFrame() {
		if (pendingCapture) {
			pendingCapture = false;
			// capture current frame pixels into bitmap
			int[] fbo = new int[1];
			// The screenshot reads from framebuffer 0; any bound framebuffer is saved here and
			// rebound after the read, so Unity's own rendering target is left as it was.
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbo, 0);
			if (fbo[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
			// Four bytes per RGBA pixel, so a 1280 by 720 frame needs 3,686,400 bytes.
			ByteBuffer buffer = ByteBuffer
					.allocateDirect(4 * frameWidth * frameHeight);
			GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, buffer);
			if (fbo[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
			}
			// The pixels go to messageCallback on the UI thread, and the method returns, so this
			// call encodes no video frame.
			Message msg = new Message();
			msg.arg1 = frameWidth;
			msg.arg2 = frameHeight;
			msg.obj = buffer;
			UIHandler.sendMessage(msg, messageCallback);
			return;
		}
		if (!isAvailable() || getState() != STATE_STARTED) {
			return;
		}
		// A null input buffer skips this frame.
		ByteBuffer buffer = getInputFrameBuffer();
		if (buffer != null) {
			// ES3 reads through the surface's pixel buffer; otherwise it uses the texture with the
			// capture mode from GlCaps, first calling glFinish on devices where GlCaps asks for
			// it.
			if (GlCaps.isEs3()) {
				FrameCapturer.copyPixels(encodeSurface.getWidth(),
						encodeSurface.getHeight(), encodeSurface.getPixelBuffer(), buffer);
			} else {
				if (GlCaps.needGlFinish()) {
					GLES20.glFinish();
				}
				FrameCapturer.readTexture(encodeSurface.getWidth(),
						encodeSurface.getHeight(), encodeSurface.getTexture(),
						GlCaps.getCaptureMode(),buffer);
			}
			offerFrame(buffer);
		}
	}

	public boolean canStart() {
		return getState() == STATE_IDLE;
	}

	@Override
	public boolean isAvailable() {
		return GlCaps.isSupported(new GlConfig());
	}

	/**
	 * With texture id 0 it saves the currently bound framebuffer as defaultSurface and binds
	 * sourceSurface, so the scene draws offscreen. Under ES3 it also swaps the encode surface's
	 * buffers at the start of each frame.
	 */
	public void onPreRender(int textureid) {
		if (unityPlayer != null && sourceSurface != null) {
			if (GlCaps.isEs3()) {
				encodeSurface.swapBuffers();
			}
			if (textureid == 0) {
				int[] fbo = new int[1];
				GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbo, 0);
				defaultSurface = new GlFrameBuffer(fbo[0]);
				//绑定GlFrameBuffer
				sourceSurface.bind();
			}
		}
	}

	/**
	 * Draws the given texture into encodeSurface, then restores the framebuffer that was bound on
	 * entry before capturing, so Unity continues to render where it expects to.
	 */
	public void onRenderImage(int textureid) {
		if (encodeSurface == null) {
			return;
		}
		//输出
		int[] fbo = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbo, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
				encodeSurface.getFramebufferId());
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureid);
		// The flag is true only when the graphics device type was set to 3.
		encodeSurface.draw(graphicsDeviceType == 3);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
		//输出像素
		captureFrame();
		// The viewport is reset to full screen size after the capture, so the drawing that follows
		// covers the whole view and not the frame size.
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Calls sourceSurface.unbind with defaultSurface when the texture id is 0, otherwise with a
	 * surface built from the id, then with encodeSurface, and finally captures the frame as
	 * onRenderImage does.
	 */
	public void onPostRender(int textureid) {
		if (sourceSurface != null) {
			//解绑FrameBuffer
			if (textureid == 0) {
				sourceSurface.unbind(defaultSurface);
			} else {
				sourceSurface.unbind(new GlFrameBuffer(textureid));
			}
			sourceSurface.unbind(encodeSurface);
			//输出像素
			captureFrame();
			GLES20.glViewport(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Starts only from state 0. Audio comes either from a microphone thread or from AudioCapture
	 * attached to the UnityPlayer, and the base sample rate and channel count are set before
	 * super.start.
	 */
	@Override
	public void start() {
		if (getState() == STATE_IDLE) {
			startSession();
			String videoPath = ResHelper.getCachePath(MobSDK.getContext(),
					"videoes");
			// The output is a file named ".mp4" in the "videoes" cache directory; the state-0
			// handler later moves it to the video info's path.
			setOutputPath(new File(videoPath, ".mp4").getAbsolutePath());
			if (micEnabled) {
				MicRecorderThread thread = new MicRecorderThread(this);
				super.setChannelCount(1);
				super.setSampleRate(thread.findValidSampleRate());
				// PCM copying to Unity is attached only when unityprepareSoundCopying ran before
				// start, and only in microphone mode.
				if (soundCopying) {
					thread.setListener(new MicRecorderThread.PCMReaderListener() {
						@Override
						public void onPCMComes(byte[] pcm, int start, int size) {
							String base64String = Base64Helper
									.encode(Arrays.copyOfRange(pcm, start, start + size));
							UnityPlayer.UnitySendMessage(soundCallbackTarget,
									"GetAudioBuffer", base64String);
						}
					});
				}
				thread.start();
			} else {
				// AudioCapture is created once and reused on later starts.
				if (audioCapture == null) {
					audioCapture = new AudioCapture(AudioManager.STREAM_MUSIC, 24000,
							AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, 1024,
							AudioTrack.MODE_STREAM);
				}
				audioCapture.attach(this, unityPlayer);
				super.setChannelCount(1);
				// This uses the values stored by this class's setChannelCount and setSampleRate
				// overrides, which never reach the base class; for example, 24000 and 2 give a
				// base sample rate of 48000 with one channel.
				super.setSampleRate(this.sampleRate * this.channelCount);
			}
			super.start();
			BaseBiz.onRecordStart(null);
		}
	}

	/**
	 * Stops now and returns true once the minimum duration has passed. Otherwise it returns false,
	 * shows a toast and schedules stop later. For example, with a 4000 ms minimum and 1500 ms
	 * elapsed, stop runs about 3000 ms after the toast handler starts.
	 */
	public boolean tryStop() {
		if (soundCopying) {
			soundCopying = false;
		}
		final long elapsed = System.currentTimeMillis() - startTime;
		final long remain = getMinDuration() - elapsed;

		if (remain > 0) {
			// 显示提示
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					// 过指定的时长后停止
					UIHandler.sendEmptyMessageDelayed(1, remain + 500,
							new Handler.Callback() {
								public boolean handleMessage(Message msg) {
									stop();
									return false;
								}
							});
					int resId = ResHelper.getStringRes(MobSDK.getContext(),
							"srec_duration_of_video_must_longger_than_x_secends");
					if (resId > 0) {
						String text = MobSDK.getContext().getString(resId,
								getMinDuration() / 1000);
						Toast.makeText(MobSDK.getContext(), text,
								Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
			return false;
		}
		stop();
		return true;
	}

	/**
	 * Levels 0 to 12 choose a maximum frame size, and any other level keeps the previous one. The
	 * surfaces are then created only if they are null, so a later call does not resize existing
	 * surfaces.
	 */
	public void setMaxFrameSize(int level, String name) {
		if (level == 0) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_480_360);
		} else if (level == 1) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_1280_720);
		} else if (level == 2) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_1920_1080);
		} else if (level == 3) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_320_240);
		} else if (level == 4) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_400_240);
		} else if (level == 5) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_432_240);
		} else if (level == 6) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_480_320);
		} else if (level == 7) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_800_480);
		} else if (level == 8) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_800_600);
		} else if (level == 9) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_854_480);
		} else if (level == 10) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_1280_768);
		} else if (level == 11) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_2048_1152);
		} else if (level == 12) {
			super.setMaxFrameSize(LevelMaxFrameSize.LEVEL_2560_1440);
		}

		if (GlCaps.isSupported(null)) {
			if (encodeSurface == null) {
				// updateFrameSize must run before encodeSurface is prepared, because prepare reads
				// frameWidth and frameHeight.
				updateFrameSize(screenWidth, screenHeight);
				encodeSurface = new GlFrameBuffer();
				encodeSurface.prepare(frameWidth, frameHeight);
			}
			if (sourceSurface == null) {
				sourceSurface = new GlFrameBuffer();
				sourceSurface.prepare(screenWidth, screenHeight);
				// The method named by name receives the source framebuffer id as a string, so
				// Unity can target that framebuffer.
				UnityPlayer.UnitySendMessage(gameObjectName, name,
						String.valueOf(sourceSurface.getFramebufferId()));
			}
		}
	}

	public void setVideoQuality(int level) {
		if (level == 0) {
			super.setVideoQuality(LevelVideoQuality.LEVEL_SUPER_LOW);
		} else if (level == 1) {
			super.setVideoQuality(LevelVideoQuality.LEVEL_VERY_LOW);
		} else if (level == 2) {
			super.setVideoQuality(LevelVideoQuality.LEVEL_LOW);
		} else if (level == 3) {
			super.setVideoQuality(LevelVideoQuality.LEVEL_MEDIUN);
		} else if (level == 4) {
			super.setVideoQuality(LevelVideoQuality.LEVEL_HIGH);
		} else if (level == 5) {
			super.setVideoQuality(LevelVideoQuality.LEVEL_VERY_HIGH);
		} else if (level == 6) {
			super.setVideoQuality(LevelVideoQuality.LEVEL_SUPER_HIGH);
		}
	}

	/**
	 * Stores the value locally only; start folds it into the base sample rate.
	 */
	@Override
	public void setChannelCount(int count) {
		channelCount = count;
	}

	@Override
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setDebuggable() {
	}

	@Override
	public void setUseES3(boolean enable) {
		GlCaps.setUseEs3(enable);
	}

	public void setOnRecorderStateListener(final String callmethod) {
		setOnRecorderStateListener(new OnRecorderStateListener() {
			@Override
			public void onStateChange(Recorder recorder, int state) {
				UnityPlayer.UnitySendMessage(gameObjectName, callmethod,
						String.valueOf(state));
			}
		});
	}

	/**
	 * Final, so the constructor's call always installs this wrapper. The wrapper handles
	 * start-time tracking, the muxing toast and moving the file, then forwards every state to the
	 * given listener when it is not null.
	 */
	@Override
	public final void setOnRecorderStateListener(
			final OnRecorderStateListener onStateChange) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			private boolean pausing;

			public void onStateChange(Recorder recorder, int state) {
				// Tracking pausing keeps a resume from state 3 back to 2 from resetting startTime.
				if (state == STATE_PAUSING) {
					pausing = true;
				} else if (state == STATE_STARTED) {
					if (!pausing) {
						startTime = System.currentTimeMillis();
					}
					pausing = false;
				} else if (state == STATE_STOPING) {
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							int resId = ResHelper.getStringRes(
									MobSDK.getContext(), "srec_muxing");
							if (resId > 0) {
								Toast.makeText(MobSDK.getContext(), resId,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else if (state == STATE_STOPPED) {
					// move the temporary recording to the video info's path,
					// copying it when renaming fails
					File srcFile = new File(getTmpPath());
					File dstFile = new File(createVideoInfo().getPath());
					// Renaming can fail, for example across file systems, so the fallback copies
					// in 1 KB chunks and deletes the source; copy errors are only logged.
					if (!srcFile.renameTo(dstFile)) {
						try (FileOutputStream outstream = new FileOutputStream(
									dstFile);
								FileInputStream instream = new FileInputStream(
									srcFile)) {
							byte[] buffer = new byte[1024];
							int dataLen = instream.read(buffer);
							while (dataLen != -1) {
								outstream.write(buffer, 0, dataLen);
								dataLen = instream.read(buffer);
							}
							outstream.flush();
							outstream.close();
							instream.close();
							srcFile.delete();
						} catch (Throwable t) {
							Logger.getInstance().w(t);
						}
					}
					// The media scan runs on the destination path whether the move or the copy
					// succeeded.
					scanMediaFile(dstFile.getAbsolutePath());
				}
				if (onStateChange != null) {
					onStateChange.onStateChange(recorder, state);
				}
			}
		});

	}

	/**
	 * The screenshot is taken immediately in the calling thread by captureFrame, so the GL context
	 * must be current there. When the profile closes, Unity receives "-102".
	 */
	public void showProfile(final String callmethod) {
		messageCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MilaLia.showProfile(bufferToBitmap(msg.arg1, msg.arg2,
						(ByteBuffer) msg.obj), new Runnable() {
					public void run() {
						UnityPlayer.UnitySendMessage(gameObjectName,
								callmethod, "-102");
					}
				});
				return false;
			}
		};
		// The flag must be set before captureFrame so that the call takes the screenshot path.
		pendingCapture = true;

		captureFrame();
	}

	public void showVideoCenter(final String callmethod) {
		messageCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MilaLia.showVideoCenter(bufferToBitmap(msg.arg1, msg.arg2,
						(ByteBuffer) msg.obj), new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(gameObjectName,
								callmethod, "-101");
					}
				});
				return false;
			}
		};
		pendingCapture = true;
		captureFrame();
	}

	public void shareLocalVideos(final String callmethod) {
		showLocalVideos(null, new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage(gameObjectName, callmethod, "-100");
			}
		});
	}

	/**
	 * Takes a screenshot like showProfile. On the UI thread it shares the last video with that
	 * bitmap, sending "-100" when done, or shows a toast when there is no video.
	 */
	public void showShare(final String callmethod) {
		messageCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase lastInfo = getLastVideoInfo();
				if (lastInfo != null) {
					applyVideoInfo(lastInfo);
					lastInfo.save();
					Bitmap bmp = bufferToBitmap(msg.arg1, msg.arg2,
							(ByteBuffer) msg.obj);
					MilaLia.showShare(lastInfo.getVideoId(), bmp,
							new Runnable() {
								public void run() {
									UnityPlayer.UnitySendMessage(
											gameObjectName, callmethod, "-100");
								}
							});
				} else {
					int resId = ResHelper.getStringRes(MobSDK.getContext(),
							"srec_there_is_no_local_video");
					Toast.makeText(MobSDK.getContext(), resId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		};
		pendingCapture = true;
		captureFrame();
	}

	public void showLastVideoOffLine(final String callmethod) {
		showLastVideoOffLine(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage(gameObjectName, callmethod, "-100");
			}
		});
	}

	/**
	 * Enables PCM forwarding for the next microphone recording; tryStop turns it off again.
	 */
	public void unityprepareSoundCopying(int sampleRate, int channels,
			int bitrate, String callTarget) {
		soundCopying = true;
		soundChannels = channels;
		soundBitrate = bitrate;
		soundCallbackTarget = callTarget;
	}

	public void setGameObject(String gameObject) {
		this.gameObjectName = gameObject;
	}

	public String getGameObject() {
		return gameObjectName;
	}

	/**
	 * Any value other than 2 or 3 is ignored and keeps the previous type.
	 */
	public void setGraphicsDeviceType(int graphicsType) {
		if (graphicsType == 2) {
			graphicsDeviceType = 2;
		} else if (graphicsType == 3) {
			graphicsDeviceType = 3;
		}
	}

	@Override
	public void offerSample(byte[] pcm, int start, int size) {
		super.offerSample(pcm, start, size);
	}

	/**
	 * On a background thread, reads the whole file into one heap buffer, encodes it as base64
	 * without line breaks and passes it to Base64Helper.handleEncoded. A missing file does
	 * nothing.
	 */
	public void videoFileToBase64(final String filePath) {
		new Thread(new Runnable() {
			@SuppressWarnings("resource")
			public void run() {
				File file = new File(filePath);
				if (file.exists()) {
					FileInputStream in = null;
					FileChannel fileChannel = null;
					try {
						in = new FileInputStream(file);
						fileChannel = in.getChannel();
						// The buffer is sized to the channel size so the whole file is read in one
						// array.
						ByteBuffer buffer = ByteBuffer.allocate((int) fileChannel
								.size());
						// It loops because a single read may fill only part of the buffer; it ends
						// when the buffer is full or the channel reaches end of file.
						while (fileChannel.read(buffer) > 0) {
						}
						String encoded = android.util.Base64.encodeToString(
								buffer.array(), android.util.Base64.NO_WRAP);
						Base64Helper.handleEncoded(encoded);
					} catch (Exception e) {
						Logger.getInstance().w(e);
					} finally {
						try {
							if (fileChannel != null) {
								fileChannel.close();
							}
							in.close();
						} catch (Exception e) {
							Logger.getInstance().w(e);
						}
					}
				}
			}
		}).start();
	}

}
