/*
 * Stand-in for com.mob's ResHelper (that SDK is not served): resources by name, the cache folders,
 * the screen size, the age of a time in the largest whole unit and whole numbers from text.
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

    /** The id of the drawable of this name, 0 when there is none. */
    public static int getBitmapRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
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

    public static int getScreenWidth(Context context) {
        return getScreenSize(context)[0];
    }

    /** The whole number the text writes; a text that writes none throws. */
    public static int parseInt(String text) {
        return Integer.parseInt(text.trim());
    }

    /** The id of the plurals resource of this name, 0 when there is none. */
    public static int getPluralsRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "plurals", context.getPackageName());
    }

    /**
     * How long ago the time (ms since the epoch) is: {count, unit}, unit 0 under a minute, then
     * 1 minutes, 2 hours, 3 days, 4 months (30 days), 5 years (365 days).
     */
    public static int[] covertTimeInYears(long time) {
        long minutes = (System.currentTimeMillis() - time) / 60000;
        long[] limits = {1, 60, 60 * 24, 60 * 24 * 30, 60 * 24 * 365};
        int unit = 0;
        while (unit < limits.length && minutes >= limits[unit]) {
            unit++;
        }
        return new int[] {unit == 0 ? 0 : (int) (minutes / limits[unit - 1]), unit};
    }
}
