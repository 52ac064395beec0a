/*
 * Stand-in for the shell Activity of com.mob's FakeActivity (that SDK is not served; declared in
 * the manifest): it runs the FakeActivity that started it and passes on onActivityResult,
 * onRequestPermissionsResult and onDestroy.
 */
package com.mob.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FakeActivityShell extends Activity {
    private FakeActivity screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = FakeActivity.take(getIntent());
        if (screen == null) {
            finish();
            return;
        }
        screen.activity = this;
        screen.onCreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (screen != null) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (screen != null) {
            screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screen != null) {
            screen.destroyed();
        }
    }
}
