/*
 * Keeps pending callbacks in a static map keyed by random UUID strings. register stores a callback
 * and returns its key, and a later onSuccess or onFailure with that key removes the callback and
 * invokes it. Because lookup removes the entry, each callback fires at most once, and unknown or
 * already used keys are ignored. Map access is synchronized on the class.
 */
package com.xd.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Callbacks {
    private static volatile Map<String, Callback> callbacks;

    private Callbacks() {

    }

    private synchronized static Callback get(String key) {
        if (callbacks != null) {
            // Removing rather than reading makes a second result for the same key a no-op.
            return callbacks.remove(key);
        }
        return null;
    }

    public static void onFailure(String key, Object... values) {
        Callback callback = get(key);
        if (callback != null) {
            callback.onFailure(values);
        }
    }

    public static void onSuccess(String key, Object... values) {
        Callback callback = get(key);
        if (callback != null) {
            callback.onSuccess(values);
        }
    }

    private synchronized static void put(String key, Callback callback) {
        // The map is created on first registration, so lookups before any register return null.
        if (callbacks == null) {
            callbacks = new HashMap<String, Callback>();
        }
        callbacks.put(key, callback);
    }

    public static String register(Callback callback) {
        String key = UUID.randomUUID().toString();
        put(key, callback);
        return key;
    }
}
