/*
 * Stand-in for com.mob's UIHandler (that SDK is not served): runs a Handler.Callback with a message
 * on the main thread, at once or after a delay. The callback gets a copy of the message, so a
 * message being handled can be sent again.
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

    public static void sendMessage(Message msg, Handler.Callback callback) {
        Message copy = new Message();
        copy.copyFrom(msg);
        new Handler(Looper.getMainLooper(), callback).sendMessage(copy);
    }
}
