/*
 * Stand-in for com.mob's FakeActivity (that SDK is not served): a screen written as a plain object
 * that show() runs inside a shell Activity (FakeActivityShell). The shell calls onCreate once it
 * exists, hands on the activity results and permission answers it receives, and calls onDestroy
 * when it closes; a screen shown with showForResult then hands what it set with setResult to its
 * receiver's onResult.
 */
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

public class FakeActivity {
    static final String EXTRA_KEY = "fake_activity";
    private static final HashMap<String, FakeActivity> waiting = new HashMap<String, FakeActivity>();

    /** The shell this screen runs in; set before onCreate. */
    protected Activity activity;
    private FakeActivity resultReceiver;
    private HashMap<String, Object> result;

    /** Starts the shell activity, which then runs this screen. */
    public void show(Context context, Intent intent) {
        Intent shell = new Intent(context, FakeActivityShell.class);
        String key = String.valueOf(System.identityHashCode(this));
        synchronized (waiting) {
            waiting.put(key, this);
        }
        shell.putExtra(EXTRA_KEY, key);
        if (!(context instanceof Activity)) {
            shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(shell);
    }

    public void showForResult(Context context, Intent intent, FakeActivity receiver) {
        resultReceiver = receiver;
        show(context, intent);
    }

    public void setResult(HashMap<String, Object> result) {
        this.result = result;
    }

    /** What a screen this one showed with showForResult set, once that screen has closed. */
    public void onResult(HashMap<String, Object> data) {
    }

    public void onDestroy() {
    }

    void destroyed() {
        onDestroy();
        if (resultReceiver != null) {
            resultReceiver.onResult(result);
        }
    }

    static FakeActivity take(Intent intent) {
        synchronized (waiting) {
            return waiting.remove(intent.getStringExtra(EXTRA_KEY));
        }
    }

    public void onCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Below Android 6 permissions are granted at install, so there is nothing to ask. */
    public void requestPermissions(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public void finish() {
        activity.finish();
    }
}
