/*
 * Stand-in for the Android device and the Unity engine's start-up: the README's start command runs
 * this under Robolectric (the project's Android host). It starts the stand-in server
 * (stubs/run/server), launches the launcher activity as Android does, makes the game's first
 * script call (MainActivity.initSDK with the app id given as -Dappid, default the demo app) and
 * prints what the game (Unity) receives. It is not part of the test suite.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xd.xdapk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppSettings;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Server.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started " + UnityPlayer.currentActivity.getClass().getName()
                + (UnityPlayer.currentActivity == activity ? " as UnityPlayer.currentActivity" : ""));
        String appid = System.getProperty("appid", AppSettings.DEMO_APP_ID);
        System.out.println("initSDK(\"" + appid + "\", 0)");
        activity.initSDK(appid, 0);
        // the answer comes from the server on the main looper; UnitySendMessage prints it
        for (long end = System.currentTimeMillis() + 10000; UnityPlayer.messages.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (UnityPlayer.messages.isEmpty()) {
            System.out.println("Unity received nothing");
        }
    }
}
