/*
 * The SDK's cookie store: android-async-http's, which keeps every cookie in SharedPreferences, so
 * a new store (and the client it is set on) starts with the cookies an earlier one received.
 */
package com.xd.sdklib.helper.http;

import android.content.Context;

public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    public PersistentCookieStore(Context context) {
        super(context);
    }
}
