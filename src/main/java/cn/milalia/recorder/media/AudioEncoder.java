/*
 * Encodes PCM audio to AAC and hands packets to a MediaOutput. It uses a hardware encoder when
 * supported and not forced off, otherwise the native FAAC encoder. start() picks the engine and
 * tells an Mp4Muxer output the encoder name. encode() and stop() serialize on one lock shared by
 * all instances. Timestamps are System.nanoTime in microseconds minus the total paused time, which
 * markPause and markResume build up.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.RecorderConfig;
import cn.milalia.recorder.MediaOutput;

import java.nio.ByteBuffer;

/**
 * 声音配音编码器
 */
public class AudioEncoder {
	/**
	 * Static, so encode and stop on separate instances also block each other.
	 */
	private static final Object lock = new Object();
	private MediaOutput output;
	private HardwareAudioEncoder hardwareEncoder;
	private FAACEncoder faacEncoder;
	private int sampleRate;
	private int channels;
	private boolean faacOnly;
	/**
	 * The time of the last markPause in microseconds.
	 */
	private long pauseStartUs;
	/**
	 * E.g. pause at 5,000,000 µs and resume at 7,000,000 µs adds 2,000,000, so audio at 8,000,000
	 * µs is stamped 6,000,000.
	 */
	private long pausedTimeUs;

	/**
	 * 获取采样率
	 * @return 采样率
	 */
	public int getSampleRate() {
		return sampleRate;
	}
	
	/**
	 * 设置采样率
	 * @param sampleRate 采样率
	 */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * 获取声道数
	 * @return 声道数
	 */
	public int getChannels() {
		return channels;
	}
	
	/**
	 * 设置声道数
	 * @param channels 声道数
	 */
	public void setChannels(int channels) {
		this.channels = channels;
	}

	/**
	 * 设置仅使用faac编码引擎
	 */
	public void setFaacOnly() {
		faacOnly = true;
	}
	
	/**
	 * 启动编码
	 * @param output 输出内容
	 */
	public void start(MediaOutput output) {
		this.output = output;
		if (faacOnly || !HardwareAudioEncoder.isSupported()) {
			startFaacEncoder();
			return;
		}
		
		try {
			startHardwareEncoder();
		} catch(Throwable t) {
			Logger.getInstance().w(t);
			
			// 初始化失败，尝试初始化其他的编码器
			hardwareEncoder = null;
			startFaacEncoder();
		}
	}
	
	/**
	 * 暂停时调用，用来校正PTS
	 */
	public void markPause() {
		pauseStartUs = System.nanoTime() / 1000;
	}
	
	/**
	 * 复原时调用，用来校正PTS
	 */
	public void markResume() {
		pausedTimeUs += (System.nanoTime() / 1000) - pauseStartUs;
	}
	
	/**
	 * 编码音频数据
	 * @param data 音频数据
	 * @param offset 开始位置
	 * @param size 数据的字节长度
	 */
	public void encode(final byte[] data, final int offset, final int size) {
		synchronized (lock) {
			if (hardwareEncoder != null && !faacOnly) {
				encodeHardware(data, offset, size);
			}
			else if (faacEncoder != null) {
				encodeWithFaac(data, offset, size);
			}
			else if (hardwareEncoder != null) {
				encodeHardware(data, offset, size);
			}
		}
	}
	
	/**
	 * 完成编码
	 */
	public void stop() {
		synchronized (lock) {
			if (hardwareEncoder != null) {
				hardwareEncoder.stop();
				hardwareEncoder.release();
				hardwareEncoder = null;
			}
			else if (faacEncoder != null) {
				faacEncoder.closeEncoder();
				faacEncoder = null;
			}
		}
	}
	
	private void startHardwareEncoder() throws Throwable {
		hardwareEncoder = new HardwareAudioEncoder();
		hardwareEncoder.setBitRate(64000);
		hardwareEncoder.setChannels(channels);
		hardwareEncoder.setSampleRate(sampleRate);
		hardwareEncoder.start();
		if (output instanceof Mp4Muxer) {
			String name = RecorderConfig.getInstance().getAudioEncoderName();
			((Mp4Muxer) output).setAudioEncoderName(name);
		}
	}
	
	private void startFaacEncoder() {
		faacEncoder = new FAACEncoder();
		faacEncoder.setSampleRate(sampleRate);
		faacEncoder.setChannels(channels);
		faacEncoder.setBitRate(64000);
		faacEncoder.open();
		if (output instanceof Mp4Muxer) {
			((Mp4Muxer) output).setAudioEncoderName("faac");
		}
	}
	
	private void encodeHardware(final byte[] data, final int offset, final int size) {
		try {
			hardwareEncoder.encode(data, offset, size, pausedTimeUs, output);
		} catch(Throwable t) {
			Logger.getInstance().w(t);
		}
	}

	private void encodeWithFaac(final byte[] data, final int offset, final int size) {
		try {
			final ByteBuffer cfgBuffer = faacEncoder.takeConfigBuffer();
			if (cfgBuffer != null) {
				long pts = System.nanoTime() / 1000 - pausedTimeUs;
				// The config record goes out once, with flag 2, before the first encoded frame;
				// its length is the position set by open.
				output.onAudio(cfgBuffer, cfgBuffer.position(), pts, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			}
			
			// Carries PCM left over from earlier calls: position = bytes already buffered, limit =
			// one full encoder frame.
			ByteBuffer inBuffer = faacEncoder.getInputBuffer();
			int total = inBuffer.limit();
			int ready = inBuffer.position();
			int left = total - ready;
			int read = 0;
			int unread = size - read;
			// E.g. frame 2048, 1000 buffered, offset 0, size 3000: 1048 bytes fill and encode one
			// frame, the remaining 1952 are under 2048, so the loop ends and they wait for the
			// next call.
			while (left <= unread) {
				inBuffer.put(data, offset + read, left);
				ByteBuffer outBuffer = faacEncoder.getOutputBuffer();
				outBuffer.position(0);
				
				long pts = System.nanoTime() / 1000 - pausedTimeUs;
				int len = faacEncoder.encodeFrame(inBuffer, outBuffer);
				if (len > 0) {
					// A zero or negative length sends nothing to the output.
					output.onAudio(outBuffer, len, pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
				}
				
				// 复原变量，循环
				read = read + left;
				unread = size - read;
				// Rewound because encodeFrame reads the input length from the position; the next
				// fill needs a full frame.
				inBuffer.position(0);
				left = total;
			}
			inBuffer.put(data, offset + read, unread);
		} catch(Throwable t) {
			Logger.getInstance().w(t);
		}
	}

}
