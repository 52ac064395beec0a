/*
 * Posts the access token, real name and ID number to the real-name endpoint and maps the JSON
 * response onto the given Callback. A network failure reports a fixed retry message, a server
 * error reports its error_description, and success passes the whole response object. A null
 * callback is allowed, in which case results are only logged.
 */
package com.xd.sdk.privacy;

import android.util.Log;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

class RealNameHelper {
    private final static String API_REAL_NAME = "https://api.sdk.example/v1/user/user_fcm_set";
    public final static String TAG = RealNameHelper.class.getSimpleName();

    static void fetch(String name, String idNumber, final com.xd.sdk.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("access_token", XDPlatform.getAccessToken());
        params.put("realname", name);
        params.put("realid", idNumber);
        XDHTTPService.post(API_REAL_NAME, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, XDPlatform.buildMessage(""));
                if (callback != null) {
                    callback.onFailure("网络连接失败，请重试！");
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                Log.e(TAG, XDPlatform.buildMessage(""));
                // optString returns an empty string when error_description is absent, so the
                // callback then gets "" rather than null.
                String description = response.optString("error_description");
                if (callback != null) {
                    callback.onFailure(description);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, XDPlatform.buildMessage(""));
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }
}
