/*
 * The SDK's response callbacks: android-async-http's handler, whose failures run
 * onFailure(int, Header[], Throwable, String) → onFailure(Throwable, String) → onFailure(Throwable),
 * plus onFailure(int, String, String), told first of each of those failures.
 */
package com.xd.sdklib.helper.http;

import org.apache.http.Header;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    /**
     * Called first on each failure that goes to onFailure(Throwable, String) (every failure of a
     * plain handler), with the HTTP status (0 when no answer came), the body as text (null when
     * there was none) and the error's message.
     */
    public void onFailure(int error, String content, String msg) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
        onFailure(statusCode, content, error == null ? null : error.getMessage());
        super.onFailure(statusCode, headers, error, content);
    }
}
