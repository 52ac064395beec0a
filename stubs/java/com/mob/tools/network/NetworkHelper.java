/*
 * Stand-in for com.mob's NetworkHelper (that SDK is not served): synchronous HTTP posts. The
 * callback reads the answer before the post returns, may post again from inside it, and what it
 * throws reaches the caller.
 */
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

public class NetworkHelper {
    /** Posts the part as the body, with each of headers as a request header. */
    public void rawPost(String url, ArrayList<KVPair<String>> headers, ByteArrayPart part,
            HttpResponseCallback callback, Object timeout) throws Throwable {
        // The timeout argument is ignored here and in httpPost, so each post keeps
        // HttpURLConnection's default timeouts, unlike com.mob's NetworkHelper, which applies the
        // timeouts it is passed.
        post(url, headers, "application/octet-stream", part.toByteArray(), callback);
    }

    /** Posts a multipart/form-data body: values as text fields, files as (field, local path). */
    public void httpPost(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> files,
            ArrayList<KVPair<String>> headers, HttpResponseCallback callback, Object timeout) throws Throwable {
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (KVPair<String> value : values) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + value.name
                    + "\"\r\n\r\n" + (value.value == null ? "" : value.value) + "\r\n").getBytes("utf-8"));
        }
        if (files != null) {
            for (KVPair<String> file : files) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
                        + "\"; filename=\"" + new File(file.value).getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
                InputStream in = new FileInputStream(file.value);
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                in.close();
                body.write("\r\n".getBytes("utf-8"));
            }
        }
        body.write(("--" + boundary + "--\r\n").getBytes("utf-8"));
        post(url, headers, "multipart/form-data; boundary=" + boundary, body.toByteArray(), callback);
    }

    private void post(String url, ArrayList<KVPair<String>> headers, String type, byte[] body,
            HttpResponseCallback callback) throws Throwable {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            if (headers != null) {
                for (KVPair<String> header : headers) {
                    if (header.value != null) {
                        connection.setRequestProperty(header.name, header.value);
                    }
                }
            }
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            callback.onResponse(new HttpConnection(connection));
        } finally {
            connection.disconnect();
        }
    }
}
