/*
 * Stand-in for Unity's player view (the game engine is not rebuilt here). It is the View the host
 * activity shows, and the end of the Java-to-C# bridge: UnitySendMessage prints each message on one
 * line and keeps it in `messages`, where a run or a test reads what the game's scripts receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends View {
    public static Activity currentActivity;
    /** Every message sent to the game, as "gameObject.method(message)". */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
