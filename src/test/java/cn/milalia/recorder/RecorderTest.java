/*
 * Tests Recorder through a small subclass that can start the microphone, a listener that logs
 * every state code, and Robolectric shadows for the microphone. The test thread pushes frames and
 * app sound while the recorder runs on its own, so each step waits for the expected state with
 * Engines.waitFor. The finished temp file is then checked by reading its MP4 boxes. Other tests
 * cover steps asked at the wrong time, the video size and bitrate rules, the permission request
 * made before recording sound, and the choice of sample rate.
 */
package cn.milalia.recorder;

import static cn.milalia.recorder.impl.Engines.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;

import cn.milalia.Answer;
import cn.milalia.Mp4Boxes;
import cn.milalia.core.biz.Base64Helper;
import cn.milalia.recorder.Recorder.LevelMaxFrameSize;
import cn.milalia.recorder.Recorder.LevelVideoQuality;
import cn.milalia.recorder.impl.MicRecorderThread;

import com.mob.MobSDK;
import com.mob.tools.FakeActivityShell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * The listener adds to this in call order. JUnit builds a new test instance for each test, so
     * every test starts with an empty list.
     */
    private final List<Integer> states = new ArrayList<Integer>();
    private MicRecorder recorder;

    /** Starts as the engine recorders do: microphone first, then the base start. */
    static class MicRecorder extends Recorder {
        MicRecorder() {
            // This name turns up in the recorded file's comment as "Recorder: test".
            super("test");
        }

        void startWithMic() {
            startMicRecording();
            start();
        }
    }

    @Before
    public void setUp() {
        MobSDK.init(RuntimeEnvironment.getApplication());
        recorder = new MicRecorder();
        recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
            public void onStateChange(Recorder r, int state) {
                states.add(state);
            }
        });
    }

    /** About 30 frames a second of a moving pattern, with the app's sound alongside. */
    private void feed(ByteBuffer pcm, int frames) throws InterruptedException {
        // Each frame gets p / 4 + i * 4 in every fourth byte, so the pattern shifts by 4 per frame
        // and wraps in the byte cast; e.g. in frame 1, byte 8 gets 2 + 4 = 6. A null buffer skips
        // the fill but is still offered, and the whole PCM buffer goes along with every frame.
        for (int i = 0; i < frames; i++) {
            ByteBuffer frame = recorder.getInputFrameBuffer();
            for (int p = 0; frame != null && p < frame.capacity(); p += 4) {
                frame.put(p, (byte) (p / 4 + i * 4));
            }
            recorder.offerFrame(frame);
            recorder.offerSample(pcm.array(), 0, pcm.capacity());
            Thread.sleep(33);
        }
    }

    /**
     * Counts the tracks whose handler box names the given type. The type sits 8 bytes into the
     * hdlr payload, after version, flags and a predefined field, so each found offset points just
     * past its box header.
     */
    private static int handlerCount(Mp4Boxes mp4, String handler) {
        int count = 0;
        for (int hdlr : mp4.find("moov", "trak", "mdia", "hdlr")) {
            count += mp4.text(hdlr + 8, 4).equals(handler) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void recordsFramesAndAppSoundIntoAnMp4() throws Exception {
        recorder.setFrameSize(320, 240);
        // Returns the buffer that feed() offers as sound with every frame, and it is prepared
        // before start().
        ByteBuffer pcm = recorder.prepareSoundCopying(22050, 2, 2940);
        recorder.start();
        waitFor(recorder, Recorder.STATE_STARTED);
        // 30 frames before the pause and 15 after it give roughly 1.5 s of content, which the
        // duration check below allows with a wide margin.
        feed(pcm, 30);
        recorder.pause();
        waitFor(recorder, Recorder.STATE_PAUSED);
        recorder.resume();
        waitFor(recorder, Recorder.STATE_STARTED);
        feed(pcm, 15);
        recorder.stop();
        waitFor(recorder, Recorder.STATE_STOPPED);

        // The exact codes the listener saw, in order, across start, pause, resume and stop. Code 2
        // appears both after the start and after the resume.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 2, 7, 0), states);
        Mp4Boxes mp4 = new Mp4Boxes(recorder.getTmpPath());
        int mvhd = mp4.find("moov", "mvhd").get(0);
        // mvhd holds the timescale 12 bytes and the duration 16 bytes into its payload, and
        // duration * 1000 / timescale gives milliseconds; e.g. 1500 at a timescale of 1000 is 1500
        // ms.
        int durationMs = mp4.intAt(mvhd + 16) * 1000 / mp4.intAt(mvhd + 12);
        assertTrue("duration " + durationMs, durationMs > 1200 && durationMs < 5000);
        // The frames and the copied app sound must each become exactly one track.
        assertEquals(1, handlerCount(mp4, "vide"));
        assertEquals(1, handlerCount(mp4, "soun"));
        // The text starts 8 bytes into the data payload, after its type and locale fields. Its
        // length is the data box size, read 8 bytes before the payload, minus 16 bytes for the
        // header and those fields.
        int data = mp4.find("moov", "udta", "meta", "ilst", "\u00a9cmt", "data").get(0);
        String comment = mp4.text(data + 8, mp4.intAt(data - 8) - 16);
        assertTrue(comment, comment.startsWith("Encoder : v: x264, a: faac\n"));
        assertTrue(comment, comment.contains("Recorder: test"));
    }

    /** The AudioRecord the microphone() last gave sound to. */
    private static volatile AudioRecord heard;

    /** A microphone that gives silence in real time; counts its reads. */
    public static AtomicInteger microphone() {
        // The counter lets tests see that the recorder keeps pulling sound. The provider is
        // global, so every AudioRecord created after this call reads from the silent source and is
        // stored in heard.
        final AtomicInteger reads = new AtomicInteger();
        final ShadowAudioRecord.AudioRecordSource silence = new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                try {
                    // 44100 samples of 2 bytes make 88200 bytes a second, about 88 a millisecond,
                    // so a 4096-byte read waits 46 ms. An interrupt ends the read with 0 bytes.
                    Thread.sleep(size / 88); // 44100 Hz, 16-bit mono in real time
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            heard = record;
            return silence;
        });
        return reads;
    }

    @Test
    public void recordsTheMicrophoneOnAfterAPause() throws Exception {
        // With RECORD_AUDIO granted up front, startWithMic records straight away instead of asking
        // for permission, as it does in the next test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger reads = microphone();
        recorder.setFrameSize(160, 128);
        recorder.startWithMic();
        waitFor(recorder, Recorder.STATE_STARTED);
        // At least three reads before pausing and two more after resuming show that reading went
        // on across the pause.
        waitForReads(reads, 3);
        recorder.pause();
        waitFor(recorder, Recorder.STATE_PAUSED);
        recorder.resume();
        waitFor(recorder, Recorder.STATE_STARTED);
        waitForReads(reads, reads.get() + 2);
        recorder.stop();
        waitFor(recorder, Recorder.STATE_STOPPED);
        Answer.idleUntil(() -> heard.getState() == AudioRecord.STATE_UNINITIALIZED); // released

        Mp4Boxes mp4 = new Mp4Boxes(recorder.getTmpPath());
        // No frames were offered, so there is no video track. The sound track's mdhd has a
        // timescale of 44100 and a duration above 22050 units, which is more than half a second of
        // sound.
        assertEquals(0, handlerCount(mp4, "vide"));
        int mdhd = mp4.find("moov", "trak", "mdia", "mdhd").get(0);
        assertEquals(44100, mp4.intAt(mdhd + 12));
        assertTrue(mp4.intAt(mdhd + 16) > 44100 / 2);
    }

    @Test
    public void asksForTheMicrophoneThenRecordsWhenGranted() throws Exception {
        // No permission is granted here, so startWithMic starts an activity to ask for it. The
        // loop polls for that intent every 5 ms, for up to about 5 s.
        AtomicInteger reads = microphone();
        recorder.setFrameSize(160, 128);
        recorder.startWithMic();
        waitFor(recorder, Recorder.STATE_STARTED);
        Intent shell = null;
        for (int i = 0; i < 1000 && shell == null; i++) {
            Thread.sleep(5);
            shell = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The intent is replayed into a built FakeActivityShell, whose request must list the
        // microphone and external storage. No microphone read may happen before the request is
        // answered.
        Activity activity = Robolectric.buildActivity(FakeActivityShell.class, shell).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        assertEquals(0, reads.get());
        // Answering both with 0, which is PackageManager.PERMISSION_GRANTED, must close the shell
        // and let the microphone start reading.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        assertTrue(activity.isFinishing());
        waitForReads(reads, 2);
        recorder.stop();
        waitFor(recorder, Recorder.STATE_STOPPED);
    }

    /**
     * Polls every 10 ms until count reads are seen or 10 s pass, then asserts, so a stalled
     * microphone fails with the count it reached instead of hanging.
     */
    private static void waitForReads(AtomicInteger reads, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (reads.get() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("microphone reads " + reads.get(), reads.get() >= count);
    }

    @Test
    public void stateMachineReplaysStepsAskedWhileStartingAndIgnoresWrongOnes() throws Exception {
        recorder.start(); // no frame size: the encoder cannot open, so back to idle
        waitFor(recorder, Recorder.STATE_STOPPED);
        recorder.setFrameSize(160, 128);
        // A frame size alone gives no input buffer before a start. The resume and stop that
        // follow, while stopped, report no state at all.
        assertNull(recorder.getInputFrameBuffer());
        recorder.resume();
        recorder.stop();
        recorder.start();
        recorder.pause(); // while starting
        waitFor(recorder, Recorder.STATE_PAUSED);
        // A start while paused changes neither the state nor the buffer, and the frame offered
        // then adds no state either.
        recorder.start();
        assertNull(recorder.getInputFrameBuffer());
        recorder.offerFrame(ByteBuffer.allocateDirect(160 * 128 * 4));
        recorder.stop();
        waitFor(recorder, Recorder.STATE_STOPPED);
        recorder.start();
        recorder.stop(); // while starting
        waitFor(recorder, Recorder.STATE_STOPPED);
        // Per run: 1, 0 for the failed open; 1, 3, 4 for the start with a pause asked while
        // starting, then 7, 0 for its stop; 1, 7, 0 for the stop asked while starting.
        assertEquals(Arrays.asList(1, 0, 1, 3, 4, 7, 0, 1, 7, 0), states);
    }

    @Test
    public void videoSizeFollowsOrientationAndTheLimit() {
        // In portrait, 720x1280 becomes 672x1184. In landscape, 1280x720 becomes 1248x688, and
        // under LEVEL_480_320 1920x1080 becomes 384x208. Every expected side is a multiple of 16.
        assertArrayEquals(new int[] {672, 1184}, recorder.calculateVideoSize(720, 1280));
        RuntimeEnvironment.setQualifiers("land");
        assertArrayEquals(new int[] {1248, 688}, recorder.calculateVideoSize(1280, 720));
        recorder.setMaxFrameSize(LevelMaxFrameSize.LEVEL_480_320);
        assertArrayEquals(new int[] {384, 208}, recorder.calculateVideoSize(1920, 1080));
    }

    @Test
    public void bitrateGrowsWithQualityAndFrameSize() {
        // Only the ordering is pinned: at 1280x720 HIGH is above MEDIUN and LOW is below it, and
        // 1920x1080 MEDIUN is above 1280x720 MEDIUN.
        int medium720 = Base64Helper.calculateBitrate(LevelMaxFrameSize.LEVEL_1280_720, LevelVideoQuality.LEVEL_MEDIUN);
        assertTrue(Base64Helper.calculateBitrate(LevelMaxFrameSize.LEVEL_1280_720, LevelVideoQuality.LEVEL_HIGH) > medium720);
        assertTrue(Base64Helper.calculateBitrate(LevelMaxFrameSize.LEVEL_1280_720, LevelVideoQuality.LEVEL_LOW) < medium720);
        assertTrue(Base64Helper.calculateBitrate(LevelMaxFrameSize.LEVEL_1920_1080, LevelVideoQuality.LEVEL_MEDIUN) > medium720);
    }

    /** A device whose microphone takes only the rates in `rates`. */
    @Implements(AudioRecord.class)
    public static class ShadowPickyMicrophone {
        /**
         * Static because the shadowed AudioRecord method is static, and each test sets it before
         * the rate search.
         */
        static List<Integer> rates;

        /**
         * Replaces the native minimum-buffer query: a listed rate gets 4096 bytes and any other
         * rate gets -2, AudioRecord.ERROR_BAD_VALUE.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return rates.contains(rate) ? 4096 : -2;
        }
    }

    @Test
    @Config(shadows = ShadowPickyMicrophone.class)
    public void microphoneRatePrefers44100ElseTheLastListedBelowIt() {
        // 44100 wins whenever it is listed, even with higher rates beside it. Without it, 32000 is
        // chosen over 4800 and 48000.
        ShadowPickyMicrophone.rates = Arrays.asList(44100, 48000, 96000);
        assertEquals(44100, new MicRecorderThread(recorder).findValidSampleRate());
        ShadowPickyMicrophone.rates = Arrays.asList(4800, 32000, 48000);
        assertEquals(32000, new MicRecorderThread(recorder).findValidSampleRate());
    }
}
