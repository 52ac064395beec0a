/*
 * Stand-in for the Android device and the Unity engine's start-up: the README's start command runs
 * this under Robolectric (the project's Android host). It starts the stand-in server
 * (stubs/run/server), launches the launcher activity as Android does and prints what the game
 * (Unity) receives. It is not part of the test suite.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xd.xdapk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    }
}
