/*
 * Calls the native media code directly. This covers the x264 and FAAC encoders through open,
 * encode, read and stop, together with their error returns. It also covers AudioEncoder's handling
 * of a byte array read from an offset, and the YUVConverter routines on buffers small enough that
 * the expected bytes can be checked by hand. Errors show up either as exceptions from open and
 * stop or as negative results from the encode and read calls.
 */
package cn.milalia.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.milalia.MilaLia;
import cn.milalia.recorder.MediaOutput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
    @Before
    public void loadLibrary() {
        MilaLia.init("test");
    }

    private static X264Encoder x264(int width, int height) {
        X264Encoder encoder = new X264Encoder();
        encoder.setWidth(width);
        encoder.setHeight(height);
        // 200 kbit/s at 30 frames a second.
        encoder.setBitrateAndFps(200000, 30);
        encoder.open();
        return encoder;
    }

    @Test
    public void x264GivesConfigThenKeyFrameAndReportsErrors() {
        try {
            x264(101, 80); // odd width
            // Reached only if open failed to throw.
            fail();
        } catch (RuntimeException expected) {
        }
        X264Encoder encoder = x264(64, 48);
        // One 4:2:0 frame of 64 x 48: 3072 luma bytes plus two 768-byte chroma planes, 4608 bytes
        // in all.
        ByteBuffer frame = ByteBuffer.allocateDirect(64 * 48 * 3 / 2);
        assertTrue(encoder.encodeFrame(frame, 0) < 0); // not started
        encoder.start();
        assertTrue(encoder.encodeFrame(ByteBuffer.allocate(64 * 48 * 3 / 2), 0) < 0); // not direct
        // 0 means the frame was accepted; 40000 is its presentation time, read back below.
        assertEquals(0, encoder.encodeFrame(frame, 40000));
        ByteBuffer out = ByteBuffer.allocateDirect(65536);
        assertTrue(encoder.readEncodedFrame(out, 4) < 0); // too small, kept for the next read
        assertTrue(encoder.readEncodedFrame(out, out.capacity()) > 0);
        // Flag 2 and then flag 1 are the values Android's MediaCodec uses for codec config and key
        // frame.
        assertEquals(2, encoder.readFlags());
        assertEquals(0x67, out.get(4)); // SPS after the start code
        assertTrue(encoder.readEncodedFrame(out, out.capacity()) > 0);
        assertEquals(1, encoder.readFlags());
        assertEquals(40000, encoder.getPresentationTime());
        // Nothing is left to read: 0, not an error.
        assertEquals(0, encoder.readEncodedFrame(out, out.capacity()));
        encoder.stop();
        try {
            // A second stop throws.
            encoder.stop();
            fail();
        } catch (RuntimeException expected) {
        }
        encoder.release();
    }

    @Test
    public void aacEncoderGivesConfigAndFramesAndReportsErrors() {
        FAACEncoder encoder = new FAACEncoder();
        // A rate of 12345 Hz makes open throw; 44100 then opens.
        encoder.setSampleRate(12345);
        encoder.setChannels(1);
        encoder.setBitRate(64000);
        try {
            encoder.open();
            fail();
        } catch (RuntimeException expected) {
        }
        encoder.setSampleRate(44100);
        encoder.open();
        ByteBuffer config = encoder.takeConfigBuffer();
        // At least the two bytes of an AudioSpecificConfig. 0x12 is 00010 010: object type 2 (LC),
        // then the top three bits of frequency index 4 (44100 Hz).
        assertTrue(config.position() >= 2);
        assertEquals(0x12, config.get(0)); // AAC LC, 44100 Hz
        // The config is handed out only once.
        assertNull(encoder.takeConfigBuffer());
        ByteBuffer in = encoder.getInputBuffer();
        // 2048 bytes make one input frame; the 4096 bytes fed further down make two.
        assertEquals(2048, in.capacity());
        // The encoder reads the position as the filled byte count, so moving it to the end marks a
        // full frame.
        in.position(in.capacity());
        assertEquals(0, encoder.encodeFrame(in, encoder.getOutputBuffer())); // the first is held back
        assertTrue(encoder.encodeFrame(in, encoder.getOutputBuffer()) > 0);
        // A frame larger than 2048 bytes is refused with a negative result, and so is a heap
        // buffer of the right size.
        assertTrue(encoder.encodeFrame(ByteBuffer.allocateDirect(4096).position(4096), encoder.getOutputBuffer()) < 0);
        assertTrue(encoder.encodeFrame(ByteBuffer.allocate(2048).position(2048), encoder.getOutputBuffer()) < 0);
        encoder.closeEncoder();
    }

    /** The FAAC path takes size as the byte count from offset, as the hardware path does. */
    @Test
    public void audioEncoderTakesTheBytesFromTheOffset() {
        final int[] frames = new int[1];
        AudioEncoder audio = new AudioEncoder();
        audio.setSampleRate(44100);
        audio.setChannels(1);
        audio.setFaacOnly();
        audio.start(new MediaOutput() {
            public void onStart() {}
            public void onStop() {}
            public void onPause() {}
            public void onResume() {}
            public void onVideo(Buffer buffer, int size, long timestamp, int flags) {}
            public void onAudio(Buffer buffer, int size, long timestamp, int flags) {
                // Counts only the outputs flagged 1.
                frames[0] += flags == 1 ? 1 : 0;
            }
        });
        // 4096 bytes from offset 1000 are two 2048-byte frames. The first is held back, so one
        // frame reaches onAudio. Read as an end index instead, 4096 would cover only 3096 bytes.
        audio.encode(new byte[1000 + 4096], 1000, 4096); // two frames: the first is held back
        audio.stop();
        assertEquals(1, frames[0]);
    }

    @Test
    public void convertsRgbaWithRowPaddingAndRgb565() {
        // 2x2 red pixels, rows 12 bytes apart
        ByteBuffer rgba = ByteBuffer.allocateDirect(24);
        for (int row = 0; row < 2; row++) {
            for (int x = 0; x < 2; x++) {
                // Sets the red and alpha bytes of each pixel to 255; green, blue and each row's
                // last 4 padding bytes stay 0.
                rgba.put(row * 12 + x * 4, (byte) 255).put(row * 12 + x * 4 + 3, (byte) 255);
            }
        }
        // Four luma bytes, then one chroma byte of each kind for the single 2x2 block.
        ByteBuffer yuv = ByteBuffer.allocateDirect(6);
        YUVConverter.convertRgbaToI420(rgba, yuv, 2, 2, 12);
        // Pure red is about 82, 90, 239 in BT.601 studio range (luma 16 + 0.257 × 255 ≈ 82); I420
        // puts U before V.
        assertYuv(yuv, 82, 90, 239);
        YUVConverter.convertRgbaToNv21(rgba, yuv, 2, 2, 12);
        // NV21 interleaves V before U, so the two chroma bytes swap.
        assertYuv(yuv, 82, 239, 90);
        ByteBuffer rgb565 = ByteBuffer.allocateDirect(8);
        for (int i = 0; i < 4; i++) {
            // 0xF800 is red in RGB565, stored low byte first.
            rgb565.put(i * 2 + 1, (byte) 0xf8); // red, little-endian
        }
        YUVConverter.convertRgb565ToI420(rgb565, yuv, 2, 2);
        assertYuv(yuv, 82, 90, 239);
        YUVConverter.convertRgb565ToNv12(rgb565, yuv, 2, 2);
        // NV12 interleaves U before V, so for a single 2x2 block its bytes match I420.
        assertYuv(yuv, 82, 90, 239);
    }

    /** The last luma byte and the two chroma bytes after the 2x2 luma plane (SIMD paths round apart). */
    private static void assertYuv(ByteBuffer yuv, int y, int first, int second) {
        // & 255 reads each byte unsigned, and each value may differ by up to 2.
        assertEquals(y, yuv.get(3) & 255, 2);
        assertEquals(first, yuv.get(4) & 255, 2);
        assertEquals(second, yuv.get(5) & 255, 2);
    }
}
