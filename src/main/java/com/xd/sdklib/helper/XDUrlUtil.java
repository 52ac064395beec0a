/*
 * Reads a query parameter from a URL (the login callbacks' pages carry their answers there).
 */
package com.xd.sdklib.helper;

import android.net.Uri;

public class XDUrlUtil {
    /** The decoded value of key in url's query, or null when it has none. */
    public static String getUrlParams(String url, String key) {
        return Uri.parse(url).getQueryParameter(key);
    }
}
