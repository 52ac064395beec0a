/*
 * Frame capture helpers for the GL recorders. adjustSize gives the frame width the video encoders
 * take (a multiple of 16, the size of their macroblocks), or -1 when the width already is one.
 * copyPixels and readTexture fill a recorder's input frame (width * height RGBA, top row first, as
 * the recording session takes it) from GL, whose rows come bottom row first: copyPixels from pixels
 * already read back (GlFrameBuffer.getReadBuffer), readTexture by reading a texture through a
 * framebuffer of its own.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FrameCapturer {
    public static int[] adjustSize(int width, int height) {
        return new int[] {width % 16 == 0 ? -1 : width - width % 16, height};
    }

    /** Copies bottom-up pixels into out, top row first; null pixels leave out as it is. */
    public static void copyPixels(int width, int height, ByteBuffer pixels, ByteBuffer out) {
        if (pixels == null) {
            return;
        }
        int stride = width * 4;
        ByteBuffer row = pixels.duplicate();
        for (int y = 0; y < height; y++) {
            ((Buffer) row).limit((height - y) * stride).position((height - y - 1) * stride);
            ((Buffer) out).position(y * stride);
            out.put(row);
        }
        ((Buffer) out).position(0);
    }

    /** Reads the texture (width x height) into out, top row first; captureMode is GlCaps.CAPTURE_RGBA. */
    public static void readTexture(int width, int height, int texture, int captureMode, ByteBuffer out) {
        int[] bound = new int[1];
        int[] framebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        ((Buffer) out).position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, out);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);

        int stride = width * 4;
        byte[] up = new byte[stride];
        byte[] down = new byte[stride];
        for (int y = 0; y < height / 2; y++) {
            ((Buffer) out).position(y * stride);
            out.get(up);
            ((Buffer) out).position((height - 1 - y) * stride);
            out.get(down);
            ((Buffer) out).position((height - 1 - y) * stride);
            out.put(up);
            ((Buffer) out).position(y * stride);
            out.put(down);
        }
        ((Buffer) out).position(0);
    }
}
