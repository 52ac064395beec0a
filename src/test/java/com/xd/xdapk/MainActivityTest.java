/*
 * Checks that MainActivity.initSDK, called as a script would call it, initialises the SDK and
 * sends Unity exactly one message, "PluginSys.UserExternalCall(0|)".
 */
package com.xd.xdapk;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;
import com.xd.xdsdk.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theFirstScriptCallInitialisesTheSdkAndUnityReceivesTheResult() throws Exception {
        TestSdk.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after setup so that only messages caused by initSDK are counted.
        UnityPlayer.messages.clear();
        activity.initSDK(AppSettings.DEMO_APP_ID, 0);
        TestSdk.idleUntil(() -> !UnityPlayer.messages.isEmpty());
        assertEquals("[PluginSys.UserExternalCall(0|)]", UnityPlayer.messages.toString());
    }
}
