/*
 * The offscreen buffer of the ES 2 path (GlCaps.useTextureBuffer): its frame is read straight from
 * its texture (FrameCapturer.readTexture with getTexture()).
 */
package cn.milalia.recorder.gl;

public class GlTextureBuffer extends FrameBufferObject {
}
