/*
 * The activities the SDK opens (each registers itself in onCreate), newest last, plus the game's
 * activity as the default. currentActivity is the newest one still alive, or the default; the SDK
 * shows its dialogs and starts third-party screens on it. finishActivity closes every registered
 * instance of a class.
 */
package com.xd.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private static Activity defaultActivity;
    private final List<Activity> activities = new ArrayList<Activity>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return instance;
    }

    public static void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized Activity currentActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
            // a finished activity never comes back: forget it
            activities.remove(i);
        }
        return defaultActivity;
    }

    public synchronized void finishActivity(Class<?> activityClass) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass().equals(activityClass)) {
                activities.remove(i);
                activity.finish();
            }
        }
    }
}
