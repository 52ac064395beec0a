/*
 * The SDK's request parameters: android-async-http's, sent as the query string of a GET or the
 * form body of a POST; toString() gives "k=v&k2=v2".
 */
package com.xd.sdklib.helper.http;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
