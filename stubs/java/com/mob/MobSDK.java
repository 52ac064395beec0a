/*
 * Stand-in for com.mob's SDK entry point (that SDK is not served): init keeps the context the host
 * hands in, and getContext gives it to every part of the recorder SDK; getAppkey reads the app's
 * key from the manifest's meta-data "Mob-AppKey".
 */
package com.mob;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MobSDK {
    private static Context context;

    public static void init(Context context) {
        MobSDK.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppkey() {
        try {
            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return app.metaData.getString("Mob-AppKey");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
