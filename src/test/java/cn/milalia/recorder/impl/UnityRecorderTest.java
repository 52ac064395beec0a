/*
 * Drives UnityRecorder the way Unity scripts do: setters name a game object and callback methods,
 * and replies are read from UnityPlayer.messages. The received helper filters those messages by a
 * "GameObject.Method(" prefix. play stands in for the engine: for each frame it calls the pre- and
 * post-render hooks and feeds 3200 bytes of silent game audio. One test records game sound and
 * then microphone sound. The other sends microphone sound back to the game while a minimum length
 * holds back a stop.
 */
package cn.milalia.recorder.impl;

import static cn.milalia.recorder.impl.Engines.idle;
import static cn.milalia.recorder.impl.Engines.videoFrames;
import static cn.milalia.recorder.impl.Engines.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Base64;

import cn.milalia.Answer;
import cn.milalia.Mp4Boxes;
import cn.milalia.recorder.RecorderTest;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityRecorderTest {
    /**
     * Keeps what lies between the prefix and the last character, so Recorder.OnState(2) gives "2".
     */
    private static List<String> received(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String message : UnityPlayer.messages) {
            if (message.startsWith(prefix)) {
                // The substring drops the prefix and the final character.
                found.add(message.substring(prefix.length(), message.length() - 1));
            }
        }
        return found;
    }

    /** The game's activity starts; the recorder is made once for all (the first activity's player). */
    private static UnityRecorder unityStarts(int glEsVersion) {
        // Messages from starting the activity are cleared, so each test sees only its own.
        Engines.start(glEsVersion);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.messages.clear();
        return UnityRecorder.getInstance();
    }

    /** The game's frames through the render hooks, with its sound (24 kHz stereo) alongside. */
    private static void play(UnityRecorder recorder, UnityPlayer player, int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            // Both hooks run around every frame, as the engine's own render would call them.
            recorder.onPreRender(0);
            recorder.onPostRender(0);
            // 3200 zero bytes of game sound per frame, at about one frame every 33 ms.
            player.playAudio(new byte[3200], 0, 3200);
            Thread.sleep(33);
            idle();
        }
    }

    /** The microphone is allowed and gives silence in real time. */
    private static void micGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecorderTest.microphone();
    }

    @Test
    public void unityScriptsRecordTheGameWithItsSound() throws Throwable {
        // 0x30000 reports OpenGL ES 3.0, which matches setUseES3(true) below.
        UnityRecorder recorder = unityStarts(0x30000);
        UnityPlayer player = ReflectionHelpers.getField(recorder, "unityPlayer");
        recorder.setGameObject("Recorder");
        recorder.setUseES3(true);
        recorder.setRecordAudioFromMic(false); // the game's sound
        recorder.setMinDuration(0);
        recorder.setOnRecorderStateListener("OnState");
        recorder.onRenderImage(0); // before the surfaces exist: nothing to draw into
        recorder.setMaxFrameSize(1, "OnFramebuffer");
        // setMaxFrameSize replies without any idling, through OnFramebuffer, with a positive size.
        assertTrue(Integer.parseInt(received("Recorder.OnFramebuffer(").get(0)) > 0);

        recorder.start();
        waitFor(recorder, 2);
        play(recorder, player, 15);
        recorder.pause();
        waitFor(recorder, 4);
        play(recorder, player, 10);
        recorder.resume();
        waitFor(recorder, 2);
        play(recorder, player, 15);
        // tryStop returns true when the stop is accepted; with a minimum of 0 it is accepted here.
        assertTrue(recorder.tryStop());
        waitFor(recorder, 0);

        // Start gives 1 then 2, pause 3 then 4, resume 5 then 2, and stop 7 then 0.
        assertEquals(java.util.Arrays.asList("1", "2", "3", "4", "5", "2", "7", "0"), received("Recorder.OnState("));
        long[] videos = recorder.listLocalVideos();
        assertEquals(1, videos.length);
        String path = recorder.getLocalVideoPath(videos[0]);
        int frames = videoFrames(path);
        // 30 frames were played while recording (15 + 15), and the 10 played while paused must not
        // count.
        assertTrue("frames " + frames, frames > 5 && frames <= 30);
        Mp4Boxes mp4 = new Mp4Boxes(path);
        // The second mdhd is the sound track's. Its +12 field is the timescale and its +16 field
        // the duration, as the seconds computation further down divides them.
        int sound = mp4.find("moov", "trak", "mdia", "mdhd").get(1);
        assertEquals(48000, mp4.intAt(sound + 12)); // the game's 24 kHz stereo, as one channel
        // A duration above half the timescale means more than half a second of sound.
        assertTrue(mp4.intAt(sound + 16) > 48000 / 2);

        recorder.videoFileToBase64(path);
        // The Base64 reply comes later, so the looper is idled until it arrives; it must decode to
        // exactly the file's bytes.
        Answer.idleUntil(() -> !received("Recorder.GetVideoBuffer(").isEmpty());
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()),
                Base64.decode(received("Recorder.GetVideoBuffer(").get(0), Base64.NO_WRAP));

        recorder.setText("buzzer beater");
        recorder.showShare("OnShare"); // takes its screenshot at once, on the calling (GL) thread
        // Runs what the share posted to the main looper.
        idle();
        assertEquals("buzzer beater", recorder.lastVideo().getText());

        micGranted(); // the game switches to the microphone: the next recording hears it alone
        recorder.setRecordAudioFromMic(true);
        recorder.start();
        waitFor(recorder, 2);
        play(recorder, player, 30);
        assertTrue(recorder.tryStop());
        waitFor(recorder, 0);
        mp4 = new Mp4Boxes(recorder.lastVideo().getLocalPath());
        List<Integer> mdhd = mp4.find("moov", "trak", "mdia", "mdhd");
        // Seconds of video and of sound, each found as duration over timescale; the first mdhd is
        // the video track's and the second the sound track's.
        double seen = (double) mp4.intAt(mdhd.get(0) + 16) / mp4.intAt(mdhd.get(0) + 12);
        double heard = (double) mp4.intAt(mdhd.get(1) + 16) / mp4.intAt(mdhd.get(1) + 12);
        // The sound may last less than 1.5 times as long as the video.
        assertTrue(heard + " s of sound in " + seen + " s", heard < seen * 1.5);
    }

    @Test
    public void microphoneSoundCanGoToTheGameAndAnEarlyStopWaits() throws Throwable {
        UnityRecorder recorder = unityStarts(0x20000);
        micGranted();
        recorder.setGameObject("Recorder");
        // A 64 x 48 frame size.
        recorder.setFrameSize(64, 48);
        recorder.setMinDuration(3000);
        recorder.setRecordAudioFromMic(true);
        // Asks for the recorded sound to be copied to the Sound object, which gets it
        // Base64-encoded through GetAudioBuffer messages.
        recorder.unityprepareSoundCopying(44100, 1, 64000, "Sound");
        recorder.start();
        waitFor(recorder, 2);
        Answer.idleUntil(() -> !received("Sound.GetAudioBuffer(").isEmpty());
        assertTrue(Base64.decode(received("Sound.GetAudioBuffer(").get(0), Base64.NO_WRAP).length > 0);

        // With a 3000 ms minimum, a stop right after start is refused: tryStop returns false, a
        // toast explains why, and the state stays at 2.
        assertFalse(recorder.tryStop());
        idle();
        assertEquals("A video must be longer than 3 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(2, recorder.getState());
        // Moving looper time on by 3.5 s, past the 3 s minimum, lets the held-back stop go through
        // to 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        waitFor(recorder, 0);
    }
}
