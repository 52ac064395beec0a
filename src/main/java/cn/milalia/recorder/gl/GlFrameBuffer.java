/*
 * An offscreen buffer that can also stand for a framebuffer made elsewhere (GlFrameBuffer(id), of
 * unknown size: the host's own target), draw a texture into itself (draw), and read its pixels
 * back through two OpenGL ES 3 pixel buffer objects: prepareRead (also called swapBuffers) starts
 * reading the buffer's current content into one of them, and getReadBuffer (also called
 * getPixelBuffer) gives the pixels of the read started the time before, bottom row first, so no
 * read waits for the GPU. Its framebuffer is bound only while reading.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GlFrameBuffer extends FrameBufferObject {
    private int[] pixelBuffers;
    private int next;
    private ByteBuffer pixels;

    public GlFrameBuffer() {
    }

    public GlFrameBuffer(int framebufferId) {
        framebuffer = framebufferId;
    }

    public int getFramebufferId() {
        return framebuffer;
    }

    /** Draws the texture bound on unit 0 into the bound framebuffer at this buffer's size. */
    public void draw(boolean flip) {
        GLES20.glViewport(0, 0, width, height);
        drawTexture(flip);
    }

    public void prepareRead() {
        int size = width * height * 4;
        if (pixelBuffers == null) {
            pixelBuffers = new int[2];
            GLES30.glGenBuffers(2, pixelBuffers, 0);
            for (int buffer : pixelBuffers) {
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffer);
                GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_STREAM_READ);
            }
            pixels = ByteBuffer.allocateDirect(size);
        }
        int[] bound = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffers[next]);
        GLES30.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        next = 1 - next;
    }

    public void swapBuffers() {
        prepareRead();
    }

    /** The pixels of the read before the last one, or null before any prepareRead. */
    public ByteBuffer getReadBuffer() {
        if (pixelBuffers == null) {
            return null;
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffers[next]);
        Buffer mapped = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, pixels.capacity(),
                GLES30.GL_MAP_READ_BIT);
        ((Buffer) pixels).clear();
        if (mapped != null) {
            pixels.put((ByteBuffer) mapped);
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        ((Buffer) pixels).clear();
        return pixels;
    }

    public ByteBuffer getPixelBuffer() {
        return getReadBuffer();
    }

    @Override
    public void delete() {
        super.delete();
        if (pixelBuffers != null) {
            GLES30.glDeleteBuffers(2, pixelBuffers, 0);
        }
    }
}
