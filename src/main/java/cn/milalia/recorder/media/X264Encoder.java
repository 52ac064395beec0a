/*
 * Java side of a native H.264 encoder addressed by a handle. Size, bit rate, frame rate and
 * key-frame interval are set first, open() creates the handle and start() starts it. Raw frames
 * go in through encodeFrame; encoded output is pulled with readEncodedFrame along with its
 * presentation time and flags. flush signals end of input, and stop and release end the encoder;
 * open, start, stop and close throw RuntimeException when the native call returns 0.
 */
package cn.milalia.recorder.media;

import cn.milalia.core.biz.Logger;

import java.nio.Buffer;

/**
 * X264编码器，封装了动态库的媒体编码服务
 */
public class X264Encoder {
	private long handle;
	private int width;
	private int height;
	private int bitRate;
	private int frameRate;
	private int keyFrameInterval;
	
	public void open() {
		handle = open(width, height, bitRate, frameRate, keyFrameInterval);
		if (handle == 0) {
			throw new RuntimeException("failed to open encoder!");
		}
	}
	
	/**
	 * 编码一帧数据
	 * @param inBuffer 待编码的数据
	 * @param pts 数据对应的PTS时间戳
	 * @return 编码返回码，负值表示编码失败
	 */
	public int encodeFrame(Buffer inBuffer, long pts) {
		// A negative code is logged but still returned, leaving the caller to decide what to do.
		int c = encode(handle, inBuffer, pts);
		if (c < 0) {
			// 编码返回码小于0，增加记录
			Logger.getInstance().w(new Throwable("encode error"));
		}
		return c;
	}
	
	/**
	 * 读取一帧编码完成的数据
	 * @param outBuffer 写入的数据
	 * @param outSize 写入数据的大小
	 * @return 取帧的返回码
	 */
	public int readEncodedFrame(Buffer outBuffer, int outSize) {
		return readFrame(handle, outBuffer, outSize);
	}
	
	/**
	 * 返回当前帧编码的时间戳
	 * @return pts对应的时间戳
	 */
	public long getPresentationTime() {
		return readPresentation(handle);
	}
	
	/**
	 * 返回编码的flag
	 * @return 编码的flags
	 */
	public int readFlags() {
		return readFlag(handle);
	}
	
	/**
	 * 告知编码器结束编码
	 * @return 返回码
	 */
	public int flush() {
		return flush(handle);
	}
	
	/**
	 * 释放编码器所有资源
	 */
	public void release() {
		int ret = close(handle);
		if (ret == 0) {
			throw new RuntimeException("failed to close encoder!");
		}
	}

	/**
	 * 设置视频宽度
	 * @param width 宽度
	 */
	public void setWidth(int width) {
		// Like the other setters, this only takes effect at the next open, which passes the
		// values to the native open.
		this.width = width;
	}

	/**
	 * 设置视频高度
	 * @param height 高度
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 设置关键帧间距
	 * @param keyFrameInterval 多少帧输出为关键帧
	 */
	public void setKeyFrameInterval(int keyFrameInterval) {
		this.keyFrameInterval = keyFrameInterval;
	}

	/**
	 * 配置码率和帧率
	 * @param bitRate 码率
	 * @param frameRate 帧率
	 */
	public void setBitrateAndFps(int bitRate, int frameRate) {
		this.bitRate = bitRate;
		this.frameRate = frameRate;
	}
	
	public void start() {
		int ret = start(handle);
		if (ret == 0) {
			throw new RuntimeException("failed to start encoder!");
		}
	}
	
	public void stop() {
		int ret = stop(handle);
		if (ret == 0) {
			throw new RuntimeException("failed to stop encoder!");
		}
	}
	
	private native long open(int width, int height, int bitRate, int frameRate, int keyFrameInterval);
	private native int start(long handle);
	private native int encode(long handle, Buffer inBuffer, long pts);
	private native int readFrame(long handle, Buffer outBuffer, int outSize);
	private native long readPresentation(long handle);
	private native int readFlag(long handle);
	private native int flush(long handle);
	private native int stop(long handle);
	private native int close(long handle);
}
