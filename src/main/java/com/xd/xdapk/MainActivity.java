/*
 * The game's launcher activity: Unity's host activity, plus the bridge format of the results the
 * XD SDK hands to the game's PluginSys.UserExternalCall.
 */
package com.xd.xdapk;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    static final String Tag = "MainActivity";

    /** The one string Unity receives for a result: the code and the message, joined by "|". */
    String resultMsg(String code, String message) {
        return code + "|" + message;
    }
}
