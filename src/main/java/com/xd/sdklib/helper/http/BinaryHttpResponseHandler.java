/*
 * The SDK's binary download callbacks: android-async-http's handler, which accepts only answers
 * whose Content-Type is one of the allowed types and hands their bytes to onSuccess(byte[]).
 */
package com.xd.sdklib.helper.http;

public class BinaryHttpResponseHandler extends com.loopj.android.http.BinaryHttpResponseHandler {

    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        super(allowedContentTypes);
    }
}
