/*
 * Stand-in for com.mob's UIHandler (that SDK is not served): runs a Handler.Callback with a message
 * on the main thread, at once or after a delay.
 */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {
    public static void sendEmptyMessage(int what, Handler.Callback callback) {
        new Handler(Looper.getMainLooper(), callback).sendEmptyMessage(what);
    }

    public static void sendEmptyMessageDelayed(int what, long delayMillis, Handler.Callback callback) {
        new Handler(Looper.getMainLooper(), callback).sendEmptyMessageDelayed(what, delayMillis);
    }

    public static void sendMessage(Message message, Handler.Callback callback) {
        new Handler(Looper.getMainLooper(), callback).sendMessage(message);
    }
}
