/*
 * Tests the static GlCaps rules that choose how frames are read back, the refusal of a device
 * without ES2, and FrameCapturer's row order. The GlCaps tests set the device with Engines.start
 * first and end by turning ES3 off, because that static state would carry into later tests.
 */
package cn.milalia.recorder.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.milalia.recorder.impl.Engines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlRulesTest {
    @Test
    public void es3ReadsNeedTheWish() {
        Engines.start(0x30000);
        GlCaps.setUseEs3(false);
        // With 0x30000, setUseEs3(false) selects the texture buffer and setUseEs3(true) selects
        // ES3 with frame-buffer reads.
        assertTrue(GlCaps.useTextureBuffer() && !GlCaps.useFrameBufferRead());
        GlCaps.setUseEs3(true);
        assertTrue(GlCaps.isEs3() && GlCaps.useFrameBufferRead() && !GlCaps.useTextureBuffer());
        GlCaps.setEs3Enabled(false);
    }

    @Test
    public void aDeviceWithoutEs2CannotRecordAndSaysWhy() {
        Engines.start(0x10000);
        GlCaps.setEs3Enabled(true);
        // Enabling ES3 cannot make a device started with 0x10000 report it, and isSupported must
        // report exactly one error.
        assertFalse(GlCaps.isEs3());
        final List<String> errors = new ArrayList<String>();
        assertFalse(GlCaps.isSupported(new GlConfig() {
            @Override
            public void onError(String message) {
                errors.add(message);
            }
        }));
        assertEquals(1, errors.size());
        GlCaps.setEs3Enabled(false);
    }

    @Test
    public void readBackFramesGoToTheRecordingTopRowFirst() {
        ByteBuffer bottomUp = ByteBuffer.allocateDirect(2 * 3 * 4);
        for (int i = 0; i < bottomUp.capacity(); i++) {
            bottomUp.put(i, (byte) (i / 8)); // row 0 (the bottom one) holds 0s, row 2 holds 2s
        }
        ByteBuffer frame = ByteBuffer.allocateDirect(2 * 3 * 4);
        // Width 2, height 3 and 4 bytes a pixel make 8-byte rows, which are copied in reverse
        // order, so the row of 2s comes first and the 0s last.
        FrameCapturer.copyPixels(2, 3, bottomUp, frame);
        byte[] rows = new byte[frame.capacity()];
        frame.get(rows);
        assertArrayEquals(new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, rows);
    }
}
