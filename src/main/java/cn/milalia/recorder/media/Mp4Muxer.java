/*
 * MediaOutput that muxes encoded audio and video into an MP4 file through a native handle. The
 * path and names are set beforehand; onStart creates the handle and configures it from the
 * inherited width, height, fps, sample rate and channels before starting. Encoded packets then
 * arrive through onVideo and onAudio, and pause and resume pass straight through. onStop writes a
 * multi-line info text about encoders, device, screen, app and GL renderer, then stops and frees
 * the handle.
 */
package cn.milalia.recorder.media;

import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.gl.GlCaps;

import com.mob.MobSDK;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

import java.nio.Buffer;
import java.util.HashMap;

/**
 * MP4混合器，帮助混合音频与视频的为MP4文件
 */
public final class Mp4Muxer extends MediaOutput {
	private String outputPath;
	private String recorderName;
	private String videoEncoderName;
	private String audioEncoderName;
	/**
	 * Native muxer handle; zero before onStart and after onStop.
	 */
	private long handle;
	
	/**
	 * 设置录制输出文件路径，录制文件必须有
	 * @param path 输出文件路径
	 */
	public final void setOutputPath(String path) {
		outputPath = path;
	}
	
	/**
	 * 设置记录中的录制器的名称
	 * @param name 录制器名称
	 */
	public void setRecorderName(String name) {
		recorderName = name;
	}
	
	/**
	 * 设置视频编码器的名称
	 * @param name 视频编码器名称
	 */
	public void setVideoEncoderName(String name) {
		videoEncoderName = name;
	}
	
	/**
	 * 设置音频编码器的名称
	 * @param name 音频编码器名称
	 */
	public void setAudioEncoderName(String name) {
		audioEncoderName = name;
	}
	
	/**
	 * 写入一帧视频数据
	 */
	@Override
	public final void onVideo(Buffer buffer, int size, long timestamp, int flags) {
		writeVideoBuffer(handle, buffer, size, timestamp, flags);
	}

	/**
	 * 写入一帧音频数据
	 */
	@Override
	public final void onAudio(Buffer buffer, int size, long timestamp, int flags) {
		writeAudioBuffer(handle, buffer, size, timestamp, flags);
	}
	
	/**
	 * 准备开始写入
	 */
	@Override
	public final void onStart() {
		// Video and audio config and the output file are all given before startRecord, in this
		// order.
		handle = initialize();
		setVideoConfig(handle, width, height, fps);
		setAudioConfig(handle, sampleRate, channels);
		setRecordFile(handle, outputPath);
		startRecord(handle);
	}

	/**
	 * 完成写入
	 */
	@Override
	public final void onStop() {
		// 设置媒体资料，准备完成混合
		DeviceHelper dh = DeviceHelper.getInstance(MobSDK.getContext());
		String deviceInfo = dh.getManufacturer() + "::" + dh.getModel();
		String osInfo = "n: " + dh.getOSVersionName() + ", i: " + dh.getOSVersionInt();
		String appInfo = dh.getAppName() + " (" + dh.getPackageName() + ")";
		String appVersion = dh.getAppVersionName() + " (" + dh.getAppVersion() + ")";
		HashMap<String, String> glInfo = GlCaps.getGlInfo();
		// Any key absent from the GL info map appears as the text null here.
		String capturer = glInfo.get("renderer") + " (" + glInfo.get("version") + ") t: " + glInfo.get("type");
		String extensions = glInfo.get("extensions");
		int[] screenSize = ResHelper.getScreenSize(MobSDK.getContext());
		String info = "Encoder : v: " + videoEncoderName + ", a: " + audioEncoderName + "\n" +
				"Device  : " + deviceInfo + " (" + osInfo + ")\n" +
				"Screen  : " + screenSize[0] + "x" + screenSize[1] + "\n" +
				"App     : " + appInfo + " ver. " + appVersion + "\n" +
				"SDK     : 2.0.1 (20001)\n" +
				"CreateAt: " + System.currentTimeMillis() + "\n" + 
				"Recorder: " + recorderName + "\n" + 
				"Capturer: " + capturer + " e: " + extensions;
		// Set while the handle is still open, before stopRecord and releaseRecord end it.
		setComments(handle, info);
		
		// 完成混合，关闭相关联
		stopRecord(handle);
		releaseRecord(handle);
		// Reset so the next onStart creates a fresh handle.
		handle = 0;
	}

	/**
	 * 恢复录制
	 */
	@Override
	public final void onResume() {
		resumeRecord(handle);
	}

	/**
	 * 暂停录制
	 */
	@Override
	public final void onPause() {
		pauseRecord(handle);
	}
	
	private native long initialize();
	private native void setVideoConfig(long handle, int width, int height, int fps);
	private native void setAudioConfig(long handle, int sampleRate, int channels);
	private native void setRecordFile(long handle, String path);
	private native void startRecord(long handle);
	private native void stopRecord(long handle);
	private native void resumeRecord(long handle);
	private native void pauseRecord(long handle);
	/**
	 * Only these three calls are synchronized on the muxer, so audio and video writes from
	 * different threads never enter the native writer together.
	 */
	private synchronized native boolean setComments(long handle, String info);
	private synchronized native int writeVideoBuffer(long handle, 
			Buffer buffer, int size, long timestamp, int flags);
	private synchronized native int writeAudioBuffer(long handle, 
			Buffer buffer, int size, long timestamp, int flags);
	private native void releaseRecord(long handle);
	
}
