/*
 * The SDK's binary download callbacks: android-async-http's handler, which accepts only answers
 * whose Content-Type is one of the allowed types and hands their bytes to onSuccess(byte[]). Like
 * AsyncHttpResponseHandler it stays reachable while its request runs.
 */
package com.xd.sdklib.helper.http;

import android.os.Message;

public class BinaryHttpResponseHandler extends com.loopj.android.http.BinaryHttpResponseHandler {

    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        super(allowedContentTypes);
    }

    @Override
    protected void sendMessage(Message message) {
        if (message.what == START_MESSAGE) {
            AsyncHttpResponseHandler.RUNNING.add(this);
        }
        super.sendMessage(message);
    }

    @Override
    protected void handleMessage(Message message) {
        try {
            super.handleMessage(message);
        } finally {
            if (message.what == FINISH_MESSAGE) {
                AsyncHttpResponseHandler.RUNNING.remove(this);
            }
        }
    }
}
