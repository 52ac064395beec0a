/*
 * The SDK's HTTP client: android-async-http's client, plus postAddHeader, a POST that carries one
 * extra request header.
 */
package com.xd.sdklib.helper.http;

import android.content.Context;

import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    /**
     * Posts entity like post(context, url, entity, contentType, responseHandler) and sends header,
     * a whole header line "Name: value", with the request.
     */
    public RequestHandle postAddHeader(Context context, String url, HttpEntity entity, String contentType,
            AsyncHttpResponseHandler responseHandler, String header) {
        int colon = header.indexOf(':');
        Header[] headers = { new BasicHeader(header.substring(0, colon).trim(), header.substring(colon + 1).trim()) };
        return post(context, url, headers, entity, contentType, responseHandler);
    }
}
