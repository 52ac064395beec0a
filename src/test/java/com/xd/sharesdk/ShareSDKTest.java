/*
 * Runs ShareSDK's Unity-facing recording flow: init on a plain activity, start with screen-capture
 * consent granted, then twenty frames about 33 ms apart, then an early stop. The stop shows the
 * too-short toast and starts no share screen; once 11 s of main-looper time pass and the recorder
 * reaches state 0, the share screen shows its default text. shareSetText sets the text of the next
 * share, and the profile and video-center calls each open their own screen. The ShadowScreenImage
 * shadow from SystemRecorderTest is installed through @Config.
 */
package com.xd.sharesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import cn.milalia.Answer;
import cn.milalia.Screens;
import cn.milalia.gui.activities.port.ProfilePortActivity;
import cn.milalia.gui.activities.port.VideoCenterPortActivity;
import cn.milalia.recorder.impl.SystemRecorder;
import cn.milalia.recorder.impl.SystemRecorderTest;

import com.mob.tools.FakeActivityShell;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemRecorderTest.ShadowScreenImage.class)
public class ShareSDKTest {
    /**
     * Declines the screenshot consent, reads the first EditText of the next shell screen, then
     * closes it so that the next Screens.next sees a later screen.
     */
    private static String shareText() {
        SystemRecorderTest.consent(Activity.RESULT_CANCELED); // the screenshot: none
        ActivityController<FakeActivityShell> share = Screens.next();
        String text = Screens.find(share.get(), EditText.class, null).getText().toString();
        Screens.close(share);
        return text;
    }

    /**
     * The same consent step; the assertion checks which screen the shell hosts.
     */
    private static void opens(Class<?> screen) {
        SystemRecorderTest.consent(Activity.RESULT_CANCELED);
        ActivityController<FakeActivityShell> shell = Screens.next();
        assertTrue(screen.isInstance(Screens.screen(shell)));
        Screens.close(shell);
    }

    @Test
    public void unityRecordsTheScreenThenSharesTheVideo() throws Exception {
        Server.start();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareSDK.init();
        assertTrue(ShareSDK.isAvailable());
        // Read by reflection from ShareSDK's static field so the test can turn off the microphone
        // and poll the recorder's state.
        SystemRecorder recorder = ReflectionHelpers.getStaticField(ShareSDK.class, "recorder");
        recorder.disableMic();

        ShareSDK.start();
        Activity screen = SystemRecorderTest.consent(Activity.RESULT_OK);
        // Frames are fed only once the recorder reports state 2.
        Answer.idleUntil(() -> recorder.getState() == 2);
        for (int i = 0; i < 20; i++) {
            SystemRecorderTest.showScreen(screen);
            // At about 33 ms each, twenty frames take roughly 0.66 s, far short of the 10 s
            // minimum.
            Thread.sleep(33);
        }
        // Cleared so that the null peek below refers only to starts made after stop.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShareSDK.stop(); // before the 10 s a video must last
        Screens.idle();
        assertEquals("A video must be longer than 10 seconds", ShadowToast.getTextOfLatestToast());
        assertNull("no share before the video is saved", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // 11 s of looper time passes before the recorder is awaited at state 0 and the share
        // screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Answer.idleUntil(() -> recorder.getState() == 0);
        assertEquals("视频分享功能测试", shareText());

        ShareSDK.shareSetText("Slam dunk");
        ShareSDK.showShare();
        assertEquals("Slam dunk", shareText());
        ShareSDK.showProfile();
        opens(ProfilePortActivity.class);
        ShareSDK.showVideoCenter();
        opens(VideoCenterPortActivity.class);
    }
}
