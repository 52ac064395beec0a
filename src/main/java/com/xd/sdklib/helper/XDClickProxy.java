/*
 * Hands a tap on to the listener, but drops the taps that follow within a second, so that a
 * double tap does not start a login or a payment twice.
 */
package com.xd.sdklib.helper;

import android.os.SystemClock;
import android.view.View;

public class XDClickProxy implements View.OnClickListener {
    static final long INTERVAL = 1000;

    private final View.OnClickListener listener;
    private long lastClick = -INTERVAL;

    public XDClickProxy(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClick >= INTERVAL) {
            lastClick = now;
            listener.onClick(view);
        }
    }
}
