/*
 * Drives two GL recorders end to end under Robolectric with the Engines helpers: an app's own
 * SrecGLSurfaceView subclass, and a Cocos2d-x activity whose view comes from Cocos2DRecorder. Each
 * test calls the view's renderer by hand to stand in for the GL thread. Between recorder calls it
 * waits on the recorder's state. It then counts the video frames in the saved MP4 and checks that
 * text set before showShare ends up on the last video.
 */
package cn.milalia.recorder.impl;

import static cn.milalia.recorder.impl.Engines.draw;
import static cn.milalia.recorder.impl.Engines.glThread;
import static cn.milalia.recorder.impl.Engines.idle;
import static cn.milalia.recorder.impl.Engines.states;
import static cn.milalia.recorder.impl.Engines.videoFrames;
import static cn.milalia.recorder.impl.Engines.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import cn.milalia.Answer;
import cn.milalia.recorder.media.MP4;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GLEnginesTest {
    /** An app's own GL view. */
    static class CourtView extends SrecGLSurfaceView {
        /**
         * The renderer's only GL call clears the colour buffer, and every frame the tests draw
         * passes through this onDrawFrame.
         */
        CourtView(Context context) {
            super(context);
            setEGLContextClientVersion(2);
            setRenderer(new GLSurfaceView.Renderer() {
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                }

                public void onSurfaceChanged(GL10 gl, int width, int height) {
                }

                public void onDrawFrame(GL10 gl) {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
            });
        }
    }

    /** A Cocos2d-x game's activity, as the recorder asks it to be written. */
    public static class GameActivity extends Cocos2dxActivity {
        /**
         * Kept so the test can reach this view's renderer through glThread.
         */
        Cocos2dxGLSurfaceView view;

        @Override
        public Cocos2dxGLSurfaceView onCreateView() {
            // The activity shows the view that Cocos2DRecorder hands out instead of building its
            // own.
            view = Cocos2DRecorder.getCocos2dxGLSurfaceView();
            return view;
        }
    }

    @Test
    public void glViewRecordsItsFramesIntoALocalVideo() throws Throwable {
        // 0x20000 reports OpenGL ES 2.0, which matches setEGLContextClientVersion(2) in the view.
        Engines.start(0x20000);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CourtView view = new CourtView(activity);
        activity.setContentView(view);
        // Runs the main-looper work that attaching the view posted, before the view's recorder is
        // read.
        idle();
        GLRecorder recorder = view.getRecorder();
        recorder.disableMic();
        // A minimum of 0 lets the short recordings below stop without being held back.
        recorder.setMinDuration(0);
        List<Integer> states = states(recorder);
        // From here on the test thread plays the GL thread: the renderer has had its surface
        // callbacks, and each draw calls onDrawFrame directly.
        GLSurfaceView.Renderer gl = glThread(view);

        recorder.startRecorder();
        waitFor(recorder, 2);
        draw(gl, 12);
        recorder.pauseRecorder();
        waitFor(recorder, 4);
        draw(gl, 12);
        recorder.resumeRecorder();
        waitFor(recorder, 2);
        draw(gl, 12);
        recorder.stopRecorder();
        waitFor(recorder, 0);

        // Each call adds a pair of states, and the second of each pair is the state waited on:
        // start gives 1 then 2, pause 3 then 4, resume 5 then 2, stop 7 then 0.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 2, 7, 0), states);
        MP4[] videos = recorder.listVideos();
        assertEquals(1, videos.length);
        int frames = videoFrames(videos[0].getLocalPath());
        // Only the 24 frames drawn while recording (12 before the pause, 12 after) may appear, and
        // the 12 drawn while paused must not. The lower bound asks for just a quarter of them.
        assertTrue("frames " + frames, frames > 6 && frames <= 24);

        recorder.setText("alley-oop");
        recorder.showShare(); // on the next frame, with its screenshot
        // Draws the frame that the share waits on, before its text is checked.
        draw(gl, 1);
        assertEquals("alley-oop", recorder.lastVideo().getText());
    }

    @Test
    public void cocos2dxGameRecordsAndHearsOfItsStatesOnTheGlThread() throws Throwable {
        Engines.start(0x20000);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        Cocos2DRecorder recorder = Cocos2DRecorder.getInstance();
        recorder.disableMic();
        recorder.setMinDuration(0);
        // The listener is an int, and each message in Cocos2dxActivity.received echoes it as the
        // first argument, as in onStateChange(7, 1).
        recorder.setOnRecorderStateListener(7);
        GLSurfaceView.Renderer gl = glThread(activity.view);

        recorder.start();
        waitFor(recorder, 2);
        draw(gl, 20);
        recorder.stop();
        waitFor(recorder, 0);

        // 20 frames were drawn while recording, and more than 5 must reach the file.
        assertTrue(videoFrames(recorder.listVideos()[0].getLocalPath()) > 5);
        // The messages can arrive after the state reaches 0, so the looper is idled until all four
        // are in.
        Answer.idleUntil(() -> Cocos2dxActivity.received.size() >= 4);
        assertEquals(Arrays.asList("onStateChange(7, 1)", "onStateChange(7, 2)", "onStateChange(7, 7)",
                "onStateChange(7, 0)"), Cocos2dxActivity.received);

        recorder.setText("fast break");
        recorder.showShare();
        // One frame lets the pending share take its screenshot.
        draw(gl, 1);
        assertEquals("fast break", recorder.lastVideo().getText());
    }
}
