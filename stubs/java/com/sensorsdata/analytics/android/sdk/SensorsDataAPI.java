/*
 * Stand-in for the SensorsData analytics SDK (an analytics service that can't be had here; no
 * served version has the four-argument sharedInstance). It sends nothing: each tracked event is
 * kept in `tracked` as {"event", "properties", "login_id"}, its properties merged over the
 * registered super properties, where a run or a test reads it.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SensorsDataAPI {
    public enum DebugMode {
        DEBUG_OFF
    }

    private static SensorsDataAPI instance;

    /** Every event tracked, oldest first. */
    public final List<JSONObject> tracked = new CopyOnWriteArrayList<JSONObject>();
    private final JSONObject superProperties = new JSONObject();
    private String loginId;

    /** Sets the SDK up; the server and configure URLs are not used, nothing is sent. */
    public static synchronized SensorsDataAPI sharedInstance(Context context, String serverUrl,
            String configureUrl, DebugMode debugMode) {
        return sharedInstance(context);
    }

    public static synchronized SensorsDataAPI sharedInstance(Context context) {
        if (instance == null) {
            instance = new SensorsDataAPI();
        }
        return instance;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        copy(superProperties, merged);
        copy(properties, merged);
        JSONObject event = new JSONObject();
        try {
            event.put("event", eventName);
            event.put("properties", merged);
            event.put("login_id", loginId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        tracked.add(event);
    }

    public synchronized void login(String loginId) {
        this.loginId = loginId;
    }

    public synchronized void logout() {
        loginId = null;
    }

    private static void copy(JSONObject from, JSONObject to) {
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext();) {
                String key = keys.next();
                to.put(key, from.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
