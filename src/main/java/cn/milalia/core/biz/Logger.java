/*
 * The recorder SDK's log, written to the Android log under one tag.
 */
package cn.milalia.core.biz;

import android.util.Log;

public class Logger {
    private static final String TAG = "srec";
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void d(String message) {
        Log.d(TAG, message);
    }

    public void d(Throwable t) {
        Log.d(TAG, "", t);
    }

    public void i(String message) {
        Log.i(TAG, message);
    }

    public void w(Throwable t) {
        Log.w(TAG, t);
    }
}
