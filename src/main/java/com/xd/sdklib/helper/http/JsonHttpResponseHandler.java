/*
 * The SDK's JSON callbacks. A JSON object or array body enters at onSuccess(int, Header[], X),
 * which calls onSuccess(int, X) (objects only), which calls onSuccess(X): once per response. A
 * failure first calls onFailure(int); a JSON object or array body then goes to
 * onFailure(Throwable, X), and any other body, none, or a network error to
 * onFailure(Throwable, String). Every failure callback falls back to onFailure(Throwable). A
 * success body that is not JSON goes to the text callbacks onSuccess(int, Header[], String).
 */
package com.xd.sdklib.helper.http;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(JSONObject response) {
    }

    public void onSuccess(JSONArray response) {
    }

    public void onSuccess(int statusCode, JSONObject response) {
        onSuccess(response);
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        onSuccess(statusCode, response);
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        onSuccess(response);
    }

    public void onFailure(Throwable error, JSONObject response) {
        onFailure(error);
    }

    public void onFailure(Throwable error, JSONArray response) {
        onFailure(error);
    }

    /** Called first on every failure with the HTTP status (0 when no answer came). */
    public void onFailure(int statusCode) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        Object json;
        try {
            json = parse(body);
        } catch (JSONException | UnsupportedEncodingException e) {
            onFailure(statusCode);
            super.onFailure(statusCode, headers, body, e);
            return;
        }
        if (json instanceof JSONObject) {
            onSuccess(statusCode, headers, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccess(statusCode, headers, (JSONArray) json);
        } else {
            super.onSuccess(statusCode, headers, body);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
        onFailure(statusCode);
        Object json;
        try {
            json = parse(body);
        } catch (JSONException | UnsupportedEncodingException e) {
            json = null;
        }
        if (json instanceof JSONObject) {
            onFailure(error, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onFailure(error, (JSONArray) json);
        } else {
            super.onFailure(statusCode, headers, body, error);
        }
    }

    /** A JSONObject or JSONArray for a body that starts with { or [, else null. */
    private Object parse(byte[] body) throws JSONException, UnsupportedEncodingException {
        String text = body == null ? "" : new String(body, getCharset()).trim();
        if (text.startsWith("{") || text.startsWith("[")) {
            return new JSONTokener(text).nextValue();
        }
        return null;
    }
}
