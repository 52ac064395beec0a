/*
 * Tests SystemRecorder's screen capture by playing the system's part. consent answers the consent
 * screen with a grant that carries a proxy IMediaProjection. showScreen draws into the capture's
 * virtual display. ShadowScreenImage gives the ImageReader images with padded rows. Static
 * counters tally start and stop calls on every projection the proxy stands for, so each test can
 * check that the projections it started were stopped.
 */
package cn.milalia.recorder.impl;

import static cn.milalia.recorder.impl.Engines.idle;
import static cn.milalia.recorder.impl.Engines.states;
import static cn.milalia.recorder.impl.Engines.videoFrames;
import static cn.milalia.recorder.impl.Engines.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.view.Surface;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemRecorderTest.ShadowScreenImage.class)
public class SystemRecorderTest {
    /**
     * Static because the proxy's handler is made in a static method; setUp clears them before each
     * test.
     */
    private static final AtomicInteger projectionsStarted = new AtomicInteger();
    private static final AtomicInteger projectionsStopped = new AtomicInteger();
    private SystemRecorder recorder;
    private List<Integer> states;

    /** The device's screen images: RGBA rows with 64 bytes of padding each. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The SurfaceImage this shadow stands for; its class picks the plane constructor.
         */
        @RealObject
        Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // The plane type is a hidden nested class, so it is found by name and built through
            // its private constructor.
            Class<?> plane = Class.forName(ImageReader.class.getName() + "$SurfaceImage$SurfacePlane");
            Constructor<?> make = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            make.setAccessible(true);
            // Four bytes per RGBA pixel plus 64 bytes of padding. A 100-pixel-wide image has rows
            // 464 bytes apart, so a reader that steps width * 4 would drift 64 bytes a row.
            int rowStride = getWidth() * 4 + 64;
            Object planes = Array.newInstance(plane, 1);
            // A single plane: the image, the row stride, a pixel stride of 4, and a direct buffer
            // of rowStride * height bytes.
            Array.set(planes, 0, make.newInstance(image, rowStride, 4, ByteBuffer.allocateDirect(rowStride * getHeight())));
            return planes;
        }
    }

    @Before
    public void setUp() {
        // The counters are static, so they are cleared here, before each test builds a fresh
        // recorder with no microphone and no minimum length.
        Engines.start(0x20000);
        projectionsStarted.set(0);
        projectionsStopped.set(0);
        recorder = new SystemRecorder();
        recorder.disableMic();
        recorder.setMinDuration(0);
        states = states(recorder);
    }

    /** The system's consent screen answers; a grant carries the projection the system made. */
    public static Activity consent(int result) {
        // Starting the recorder launched a shell activity; its intent is taken from the
        // application and the shell is built from it.
        Intent shell = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(FakeActivityShell.class, shell).create().get();
        // The intent the shell started for a result is the system's consent screen, and answering
        // it stands in for the user.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent grant = new Intent();
        final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                new InvocationHandler() {
                    // Counts start and stop calls, and any other call goes to a throwaway counter.
                    // Methods that return boolean get true, and the rest get null.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        (method.getName().equals("start") ? projectionsStarted
                                : method.getName().equals("stop") ? projectionsStopped : new AtomicInteger()).incrementAndGet();
                        return method.getReturnType() == boolean.class ? (Object) true : null;
                    }
                });
        // queryLocalInterface returns the proxy, so looking up this binder's local interface
        // yields the counted projection.
        grant.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        });
        // Only RESULT_OK carries the grant, and a refusal carries no data; idle then runs the
        // recorder's result handling on the main looper.
        shadowOf(activity).receiveResult(asked, result, result == Activity.RESULT_OK ? grant : null);
        idle();
        return activity;
    }

    /** The system mirrors the screen into the capture's virtual display. */
    public static void showScreen(Activity shell) {
        // The virtual display is reached by reflection through the shell's screen field.
        VirtualDisplay display = ReflectionHelpers.getField(ReflectionHelpers.getField(shell, "screen"), "virtualDisplay");
        Surface surface = display.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        // One green frame per call, posted to the display's surface; idle lets the image callbacks
        // run.
        canvas.drawColor(Color.GREEN);
        surface.unlockCanvasAndPost(canvas);
        idle();
    }

    @Test
    public void recordsTheScreenOnceTheUserConsents() throws Throwable {
        recorder.start();
        Activity shell = consent(Activity.RESULT_OK);
        waitFor(recorder, 2);
        // 20 screens about 33 ms apart, roughly two-thirds of a second, of which more than 5 must
        // end up as frames in the file.
        for (int i = 0; i < 20; i++) {
            showScreen(shell);
            Thread.sleep(33);
        }
        recorder.stop();
        waitFor(recorder, 0);

        // Start gives 1 then 2, and stop gives 7 then 0.
        assertEquals(Arrays.asList(1, 2, 7, 0), states);
        assertTrue(videoFrames(recorder.listVideos()[0].getLocalPath()) > 5);
        // Stopping the recording stopped the projection it ran on.
        assertEquals(1, projectionsStopped.get());

        recorder.setText("and one");
        recorder.showShare(); // after a screenshot, which asks for consent again
        showScreen(consent(Activity.RESULT_OK));
        assertEquals("and one", recorder.lastVideo().getText());
        // The screenshot's projection is the second one started, and it is also the second one
        // stopped.
        assertEquals(2, projectionsStarted.get());
        assertEquals(2, projectionsStopped.get());
    }

    @Test
    public void refusalGoesBackToIdleAndAStopWhileStartingLeavesNoCapture() throws Throwable {
        recorder.start();
        consent(Activity.RESULT_CANCELED);
        // A refusal puts the recorder back at 0 at once, with nothing saved.
        assertEquals(0, recorder.getState());
        assertEquals(0, recorder.listVideos().length);

        recorder.start();
        // The stop comes before consent is answered. After the grant, the states go 1, 7, 0 with
        // no 2, and any projection the grant started is stopped, so the two counters match.
        recorder.stop();
        consent(Activity.RESULT_OK);
        waitFor(recorder, 0);
        assertEquals(Arrays.asList(1, 0, 1, 7, 0), states);
        assertEquals(projectionsStarted.get(), projectionsStopped.get());
    }
}
