/*
 * Stores an app id and orientation. When run, it initialises the XDCore singleton with
 * UnityPlayer.currentActivity and those values, not with the stored activity.
 */
package com.xd.xdapk;

import com.unity3d.player.UnityPlayer;
import com.xd.xdsdk.XDCore;

class MainActivityInitRunnable implements Runnable {
    final MainActivity activity;

    private final String appid;
    private final int orientation;
    MainActivityInitRunnable(MainActivity activity, String appid, int orientation){
        this.activity = activity;
        this.appid = appid;
        this.orientation = orientation;
    }
    @Override
    public void run() {
        XDCore.getInstance().initSDK(UnityPlayer.currentActivity, appid, orientation);
    }
}
