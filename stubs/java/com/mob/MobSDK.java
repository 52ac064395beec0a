/*
 * Stand-in for com.mob's SDK entry point (that SDK is not served): init keeps the context the host
 * hands in, and getContext gives it to every part of the recorder SDK.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static void init(Context context) {
        MobSDK.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
