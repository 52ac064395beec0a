/*
 * Hosts an XDView login or user-center panel in its own activity. showLogin and openUserCenter
 * start this activity with an "action" extra. onCreate then builds an XDView bound to this
 * activity and shows the matching screen, depending on the action and the XDUser login state. If
 * no screen ends up showing, the activity finishes at once. The view lives in a static field until
 * onDestroy dismisses and clears it. Activity results and resumes are passed on to XDPlatform.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDPlatform;

public class XDViewActivity extends Activity {
    public static final String TAG = XDViewActivity.class.getSimpleName();
    public static final int SHOW_LOGIN = 0;
    public static final int OPEN_USERCENTER = 1;

    public Context mContext;
    /**
     * Static, so only one panel is reachable at a time; it is null before the first onCreate and
     * after onDestroy.
     */
    public static XDView xdView;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // The immersive flags are only applied from KitKat on; older devices keep their navigation
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            this.getWindow().setAttributes(lp);
        }
    }

    public static void openUserCenter(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", OPEN_USERCENTER);
        context.startActivity(intent);
    }

    public static void showLogin(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", SHOW_LOGIN);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results go to XDPlatform first, so its handlers see them before the base activity does.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);

        mContext = this;
        WindowManager.LayoutParams attr = getWindow().getAttributes();

        attr.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
        attr.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);

        hideNavigationBar();

        xdView = new XDView(this, XDPlatform.getLandscape());
        xdView.setContainerActivity(this);
        // A missing extra gives -1, which matches neither case, so nothing is shown and the check
        // below finishes the activity.
        switch (getIntent().getIntExtra("action", -1)) {
            case SHOW_LOGIN:
                if (!XDUser.hasLoggedin()) {
                    xdView.showLogin();
                }
                break;
            case OPEN_USERCENTER:
                if (XDUser.hasLoggedin()) {
                    xdView.showUserCenter();
                }
                break;
        }
        // This also covers asking for login while already logged in, or for the user center while
        // logged out.
        if (!xdView.isShowing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        xdView.dismiss();
        xdView = null;
        mContext = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XDPlatform.thirdAuthTimeout();
    }

}
