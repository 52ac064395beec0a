/*
 * Stand-in for com.mob's UIHandler (that SDK is not served): runs a Handler.Callback with a message
 * on the main thread.
 */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;

public class UIHandler {
    public static void sendEmptyMessage(int what, Handler.Callback callback) {
        new Handler(Looper.getMainLooper(), callback).sendEmptyMessage(what);
    }
}
