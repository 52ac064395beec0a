/*
 * Stand-in for Unity's host activity: it makes the UnityPlayer view, shows it, and makes itself
 * UnityPlayer.currentActivity, as the engine's activity does for the game's Java plug-ins.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        UnityPlayer.currentActivity = this;
    }
}
