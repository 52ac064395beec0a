/*
 * The SDK's response callbacks: android-async-http's handler, whose failures run
 * onFailure(int, Header[], Throwable, String) → onFailure(Throwable, String) → onFailure(Throwable),
 * plus onFailure(int, String, String), told first of each of those failures. A handler stays
 * reachable from its request's start to its finish (RUNNING): android-async-http's looper handler
 * holds it only weakly, and a garbage collection while its answers waited for the main looper lost
 * them.
 */
package com.xd.sdklib.helper.http;

import android.os.Message;

import org.apache.http.Header;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
    /** The handlers whose request has started and not yet finished. */
    static final Set<Object> RUNNING = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());

    @Override
    protected void sendMessage(Message message) {
        if (message.what == START_MESSAGE) {
            RUNNING.add(this);
        }
        super.sendMessage(message);
    }

    @Override
    protected void handleMessage(Message message) {
        try {
            super.handleMessage(message);
        } finally {
            if (message.what == FINISH_MESSAGE) {
                RUNNING.remove(this);
            }
        }
    }

    /**
     * Called first on each failure that goes to onFailure(Throwable, String) (every failure of a
     * plain handler), with the HTTP status (0 when no answer came), the body as text (null when
     * there was none) and the error's message.
     */
    public void onFailure(int statusCode, String content, String msg) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
        onFailure(statusCode, content, error == null ? null : error.getMessage());
        super.onFailure(statusCode, headers, error, content);
    }
}
