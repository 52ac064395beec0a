/*
 * Static bridge to native pixel conversion from RGBA or RGB565 into I420, NV21 or NV12. One native
 * handle is created when the class loads and shared by every call; nothing here ever frees it.
 * Both buffers must be direct, as the method docs state.
 */
package cn.milalia.recorder.media;

import java.nio.Buffer;

/**
 * 图片帧格式转换器
 */
public final class YUVConverter {
	private static final long handle;
	
	static {
		// If nativeNew throws here, class loading fails and every later use of YUVConverter fails
		// too.
		handle = nativeNew();
	}
	
	/**
	 * 从RGBA数据转换为I420数据
	 * @param in 当前RGBA数据，内存直接映射，注意行宽并不简单的等于width * height * 4
	 * @param out 要求的YUV I420数据，内存直接映射，注意行宽应该等于width * height
	 * @param width 宽度
	 * @param height 高度
	 * @param rowStride RGBA数据行宽
	 */
	public static final void convertRgbaToI420(Buffer in, Buffer out, int width, int height, int rowStride) {
		// rowStride lets input rows carry padding, e.g. width = 720 with rowStride 2944 leaves 2944 -
		// 2880 = 64 spare bytes per row; an I420 output takes width*height*3/2 bytes.
		rgbaToI420(handle, in, out, width, height, rowStride);
	}
	
	/**
	 * 从RGBA数据转换为NV21数据
	 * @param in 当前RGBA数据，内存直接映射，注意行宽并不简单的等于width * height * 4
	 * @param out 要求的YUV NV21数据，内存直接映射，注意行宽应该等于width * height
	 * @param width 宽度
	 * @param height 高度
	 * @param rowStride RGBA数据行宽
	 */
	public static final void convertRgbaToNv21(Buffer in, Buffer out, int width, int height, int rowStride) {
		rgbaToNv21(handle, in, out, width, height, rowStride);
	}
	
	/**
	 * 从RGB565数据转换为I420数据
	 * @param in 当前RGB565数据，内存直接映射
	 * @param out 要求的YUV I420数据，内存直接映射
	 * @param width 宽度
	 * @param height 高度
	 */
	public static final void convertRgb565ToI420(Buffer in, Buffer out, int width, int height) {
		// No stride is passed, so the RGB565 input is taken as rows packed at width*2 bytes.
		rgb565ToI420(handle, in, out, width, height);
	}
	
	/**
	 * 从RGB565数据转换为NV12数据
	 * @param in 当前RGB565数据，内存直接映射
	 * @param out 要求的YUV NV12数据，内存直接映射
	 * @param width 宽度
	 * @param height 高度
	 */
	public static final void convertRgb565ToNv12(Buffer in, Buffer out, int width, int height) {
		rgb565ToNv12(handle, in, out, width, height);
	}
	
	private static final native long nativeNew();
	private static final native void rgbaToI420(long handle, Buffer rgba, Buffer yuv, int width, int height, int rowStride);
	private static final native void rgbaToNv21(long handle, Buffer rgba, Buffer yuv, int width, int height, int rowStride);
	private static final native void rgb565ToI420(long handle, Buffer rgb565, Buffer yuv, int width, int height);
	private static final native void rgb565ToNv12(long handle, Buffer rgb565, Buffer yuv, int width, int height);
}
