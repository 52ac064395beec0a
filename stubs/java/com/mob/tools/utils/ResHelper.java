/*
 * Stand-in for com.mob's ResHelper (that SDK is not served): resources by name, the cache folders
 * and the screen size.
 */
package com.mob.tools.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

public class ResHelper {
    /** The id of the string resource of this name, 0 when there is none. */
    public static int getStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /** The folder of this name in the app's cache, created when missing. */
    public static String getCachePath(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] {dm.widthPixels, dm.heightPixels};
    }
}
