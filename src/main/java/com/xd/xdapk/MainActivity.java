/*
 * The game's launcher activity: Unity's host activity, plus the bridge format of the results the
 * XD SDK hands to the game's PluginSys.UserExternalCall. The game's first script call, initSDK,
 * sets the SDK's callback, which hands each result to MainActivityResultListener, and starts the
 * SDK's init on the UI thread.
 */
package com.xd.xdapk;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDSDK;

public class MainActivity extends UnityPlayerActivity {
    static final String Tag = "MainActivity";

    /** The one string Unity receives for a result: the code and the message, joined by "|". */
    String resultMsg(String code, String message) {
        return code + "|" + message;
    }

    /** Unity's first call: orientation 0 is landscape, any other value portrait. */
    public void initSDK(String appid, int orientation) {
        final MainActivityResultListener listener = new MainActivityResultListener(this);
        XDSDK.setCallback(new XDCallback() {
            @Override
            public void onInitSucceed() {
                listener.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
            }

            @Override
            public void onInitFailed(String msg) {
                listener.onResult(Constants.XD_ACTION_RET_INIT_FAIL, msg);
            }

            @Override
            public void onLoginSucceed(String token) {
                listener.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, token);
            }

            @Override
            public void onLoginCanceled() {
                listener.onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
            }

            @Override
            public void onLoginFailed(String msg) {
                listener.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, msg);
            }

            @Override
            public void onLogoutSucceed() {
                listener.onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
            }

            @Override
            public void onPayCompleted() {
                listener.onResult(Constants.XD_PAYRESULT_SUCCESS, "");
            }

            @Override
            public void onPayFailed(String msg) {
                listener.onResult(Constants.XD_PAYRESULT_FAIL, msg);
            }

            @Override
            public void onPayCanceled() {
                listener.onResult(Constants.XD_PAYRESULT_CANCEL, "");
            }

            @Override
            public void onGuestBindSucceed(String token) {
                listener.onResult(Constants.XD_ACTION_GUEST_BIND_SUCCESS, token);
            }
        });
        runOnUiThread(new MainActivityInitRunnable(this, appid, orientation));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XDSDK.onActivityResultData(requestCode, resultCode, data);
    }
}
