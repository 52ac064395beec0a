/*
 * Java side of a native AAC encoder addressed by a handle. Sample rate, channels and bit rate are
 * set first; open() then creates the handle and captures the decoder-specific config bytes. Input
 * and output direct buffers are sized by the native side on first request, so they are only
 * meaningful after open(). closeEncoder frees the handle and drops the buffers.
 */
package cn.milalia.recorder.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Android Native FAAC编码器
 */
public class FAACEncoder {
	/**
	 * Zero until open succeeds; open throws when the native open returns 0.
	 */
	private long handle;
	private int sampleRate;
	private int channels;
	private int bitRate;
	private ByteBuffer configBuffer;
	private ByteBuffer inputBuffer;
	private ByteBuffer outputBuffer;
	
	public void open() {
		handle = open(sampleRate, channels, bitRate);
		if (handle == 0) {
			throw new RuntimeException("failed to open encoder!");
		}
		
		// Sixteen bytes is the room given for the config record; its position is then set to the
		// written length, which callers read as the size.
		configBuffer = ByteBuffer.allocateDirect(16);
		int size = getDecoderSpecificInfo(handle, configBuffer);
		configBuffer.position(size);
	}
	
	public int encodeFrame(ByteBuffer inBuffer, ByteBuffer outBuffer) {
		// The input length is inBuffer.position(), i.e. the PCM bytes put so far, not its limit.
		return encode(handle, inBuffer, inBuffer.position(), outBuffer);
	}
	
	/**
	 * 设置采样率
	 * @param sampleRate 采样率
	 */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	/**
	 * 设置声道
	 * @param channels 声道
	 */
	public void setChannels(int channels) {
		this.channels = channels;
	}
	
	/**
	 * 设置码率
	 * @param bitRate 码率
	 */
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}
	
	/**
	 * 获取输入数据缓存，在open()方法之后调用才有效
	 * @return 输入数据缓存
	 */
	public ByteBuffer getInputBuffer() {
		if (inputBuffer == null) {
			int size = getMaxPCMBufferSize(handle);
			inputBuffer = ByteBuffer.allocateDirect(size);
		}
		return inputBuffer;
	}
	
	/**
	 * 获取输出数据缓存，在open()方法之后调用才有效
	 * @return 输出数据缓存
	 */
	public ByteBuffer getOutputBuffer() {
		if (outputBuffer == null) {
			int size = getMaxACCBufferSize(handle);
			outputBuffer = ByteBuffer.allocateDirect(size);
		}
		return outputBuffer;
	}
	
	/**
	 * 取出当前配置信息，仅返回一次，后续再调用返回结果就为null
	 * @return 当前配置信息
	 */
	public ByteBuffer takeConfigBuffer() {
		// Handing it out only once lets the first caller send the config ahead of any audio.
		ByteBuffer buffer = configBuffer;
		configBuffer = null;
		return buffer;
	}
	
	public void closeEncoder() {
		int ret = close(handle);
		// Zero from the native close throws before the buffers are cleared; any other value counts
		// as success.
		if (ret == 0) {
			throw new RuntimeException("failed to close encoder!");
		}
		inputBuffer = null;
		outputBuffer = null;
	}
	
	private native long open(int sampleRate, int channels, int bitRate);
	private native int getMaxPCMBufferSize(long handle);
	private native int getDecoderSpecificInfo(long handle, Buffer buffer);
	private native int encode(long handle, Buffer inBuffer, int inSize, Buffer outBuffer);
	private native int getMaxACCBufferSize(long handle);
	private native int close(long handle);
}
