/*
 * Stand-in for com.mob's HttpConnection (that SDK is not served): the answer of a NetworkHelper
 * post. Header names are case-insensitive in HTTP; this gives them in upper case, as the callers
 * look them up.
 */
package com.mob.tools.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpConnection {
    private final HttpURLConnection connection;

    HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) { // the status line
                headers.put(header.getKey().toUpperCase(Locale.ROOT), header.getValue());
            }
        }
        return headers;
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }
}
