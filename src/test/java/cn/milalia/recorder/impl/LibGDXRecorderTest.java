/*
 * Runs a libGDX game on the headless backend at 30 updates a second and checks that
 * LibGDXRecorder, reached through SrecApplicationAdapter, follows the render loop. Recording
 * states reach the game's onStateChange, the MP4 gets frames, and showShare is served with a later
 * frame. The headless loop renders on its own thread. The test therefore polls the game's frame
 * counter with sleeps, each wait capped at 1000 tries of 10 ms, and idles the main looper only for
 * toasts.
 */
package cn.milalia.recorder.impl;

import static cn.milalia.recorder.impl.Engines.videoFrames;
import static cn.milalia.recorder.impl.Engines.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibGDXRecorderTest.ShadowViewport.class)
public class LibGDXRecorderTest {
    /** The GPU keeps its viewport, which libGDX sets to the screen (480 x 320 here). */
    @Implements(GLES20.class)
    public static class ShadowViewport extends ShadowGLES20 {
        /**
         * Static and shared, so a viewport set in one test is what the next one reads; it starts
         * at the 480 x 320 screen.
         */
        static final int[] viewport = {0, 0, 480, 320};

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            System.arraycopy(new int[] {x, y, width, height}, 0, viewport, 0, 4);
        }

        @Implementation
        protected static void glGetIntegerv(int name, int[] values, int offset) {
            // For any other name the array is left untouched.
            if (name == GLES20.GL_VIEWPORT) {
                System.arraycopy(viewport, 0, values, offset, 4);
            }
        }
    }

    static class Game extends SrecApplicationAdapter {
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        /**
         * Written by the render thread and polled by the test thread, hence volatile.
         */
        volatile int frames;
        volatile boolean disposed;

        @Override
        protected void onRender() {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            frames++;
        }

        @Override
        protected void onStateChange(int status) {
            states.add(status);
        }

        @Override
        public void dispose() {
            disposed = true;
        }
    }

    @Test
    public void renderLoopFeedsTheRecordingAndServesScreenshots() throws Throwable {
        Engines.start(0x20000);
        Game game = new Game();
        LibGDXRecorder recorder = game.getRecorder();
        recorder.disableMic();
        recorder.setMinDuration(0);
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = 30;
        HeadlessApplication app = new HeadlessApplication(game, config);
        // Waits for the render loop's first frame before anything else.
        for (int i = 0; i < 1000 && game.frames == 0; i++) {
            Thread.sleep(10);
        }
        recorder.showShare(); // no local video yet: a toast, and the game plays on
        // Two more frames give the render thread time to handle the share; idle then runs the
        // toast posted to the main looper.
        for (int drawn = game.frames, i = 0; i < 1000 && game.frames < drawn + 2; i++) {
            Thread.sleep(10);
        }
        Engines.idle();
        assertEquals("There is no local video yet", ShadowToast.getTextOfLatestToast());

        recorder.start(); // once the first frame has given the frame size
        waitFor(recorder, 2);
        // At 30 updates a second, 30 more frames are about a second of recording.
        for (int drawn = game.frames, i = 0; i < 1000 && game.frames < drawn + 30; i++) { // a second of play
            Thread.sleep(10);
        }
        recorder.stop();
        waitFor(recorder, 0);
        // Start gives 1 then 2, and stop gives 7 then 0.
        assertEquals(Arrays.asList(1, 2, 7, 0), game.states);
        int frames = videoFrames(recorder.listVideos()[0].getLocalPath());
        // Of about 30 frames rendered while recording, more than 10 must be in the file.
        assertTrue("frames " + frames, frames > 10);

        recorder.setText("crossover");
        recorder.showShare(); // on the render thread, with the next frame
        // getText stays null until the render thread has carried out the share.
        for (int i = 0; i < 1000 && recorder.lastVideo().getText() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("crossover", recorder.lastVideo().getText());
        app.exit();
        // Waits up to a second for dispose, so the headless loop has wound down before the test
        // returns.
        for (int i = 0; i < 100 && !game.disposed; i++) {
            Thread.sleep(10);
        }
    }
}
