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
	 * @param in 当前RGBA数据，内存直接映射，注意行宽并不简单的等于ic * ir * 4
	 * @param out 要求的YUV I420数据，内存直接映射，注意行宽应该等于ic * ir
	 * @param ic 列宽
	 * @param ir 行宽
	 * @param rowStride RGBA数据行宽
	 */
	public static final void convertRgbaToI420(Buffer in, Buffer out, int ic, int ir, int rowStride) {
		// rowStride lets input rows carry padding, e.g. ic = 720 with rowStride 2944 leaves 2944 -
		// 2880 = 64 spare bytes per row; an I420 output takes ic*ir*3/2 bytes.
		rgbaToI420(handle, in, out, ic, ir, rowStride);
	}
	
	/**
	 * 从RGBA数据转换为NV21数据
	 * @param in 当前RGBA数据，内存直接映射，注意行宽并不简单的等于ic * ir * 4
	 * @param out 要求的YUV NV21数据，内存直接映射，注意行宽应该等于ic * ir
	 * @param ic 列宽
	 * @param ir 行宽
	 * @param rowStride RGBA数据行宽
	 */
	public static final void convertRgbaToNv21(Buffer in, Buffer out, int ic, int ir, int rowStride) {
		rgbaToNv21(handle, in, out, ic, ir, rowStride);
	}
	
	/**
	 * 从RGB565数据转换为I420数据
	 * @param in 当前RGB565数据，内存直接映射
	 * @param out 要求的YUV I420数据，内存直接映射
	 * @param ic 列宽
	 * @param ir 行宽
	 */
	public static final void convertRgb565ToI420(Buffer in, Buffer out, int ic, int ir) {
		// No stride is passed, so the RGB565 input is taken as rows packed at ic*2 bytes.
		rgb565ToI420(handle, in, out, ic, ir);
	}
	
	/**
	 * 从RGB565数据转换为NV12数据
	 * @param in 当前RGB565数据，内存直接映射
	 * @param out 要求的YUV NV12数据，内存直接映射
	 * @param ic 列宽
	 * @param ir 行宽
	 */
	public static final void convertRgb565ToNv12(Buffer in, Buffer out, int ic, int ir) {
		rgb565ToNv12(handle, in, out, ic, ir);
	}
	
	private static final native long nativeNew();
	private static final native void rgbaToI420(long handle, Buffer rgba, Buffer yuv, int ic, int ir, int rowStride);
	private static final native void rgbaToNv21(long handle, Buffer rgba, Buffer yuv, int ic, int ir, int rowStride);
	private static final native void rgb565ToI420(long handle, Buffer rgb565, Buffer yuv, int ic, int ir);
	private static final native void rgb565ToNv12(long handle, Buffer rgb565, Buffer yuv, int ic, int ir);
}
