/*
 * Forwards every result code from the XD SDK to Unity. It logs the code, then sends the code's
 * ordinal as a string, together with the message formatted by activity.resultMsg, to the
 * UserExternalCall method of the PluginSys object. It then switches on the code, but every listed
 * case only breaks. Codes without a case print "defaults".
 */
package com.xd.xdapk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;

class MainActivityResultListener implements OnResultListener {
    /**
     * Used only to format the message sent to Unity.
     */
    final MainActivity activity;
    MainActivityResultListener(MainActivity activity){
        this.activity = activity;
    }
    public void onResult(int code, String message) {
        onResult(Constants.values()[code], message);
    }
    public void onResult(Constants resultCode, String message) {
        Log.d(MainActivity.Tag, "result = " + resultCode);
        // The ordinal follows the declaration order in Constants, so the first declared constant
        // sends "0". Reordering the enum changes the numbers Unity receives.
        String code = String.valueOf(resultCode.ordinal());
        // Sent before the switch, so Unity gets every code, including those that fall to default.
        UnityPlayer.UnitySendMessage("PluginSys", "UserExternalCall", activity.resultMsg(code, message));
        switch (resultCode) {
            case XD_ACTION_RET_INIT_SUCCESS:
            case XD_ACTION_RET_INIT_FAIL:
                break;
            case XD_ACTION_RET_LOGIN_SUCCESS:
                break;
            case XD_ACTION_RET_LOGIN_TIMEOUT:
                break;
            case XD_ACTION_RET_LOGIN_NO_NEED:
                break;
            case XD_ACTION_RET_LOGIN_CANCEL:
                break;
            case XD_ACTION_RET_LOGIN_FAIL:
            case XD_ACTION_RET_LOGOUT_SUCCESS:
                break;
            case XD_ACTION_RET_LOGOUT_FAIL:
                break;
            case XD_ACTION_RET_PLATFORM_ENTER:
            case XD_ACTION_RET_PLATFORM_BACK:
            case XD_ACTION_RET_PAUSE_PAGE:
                break;
            case XD_ACTION_RET_EXIT_PAGE:
                break;
            case XD_ACTION_RET_ANTIADDICTIONQUERY:
                break;
            case XD_ACTION_RET_REALNAMEREGISTER:
                break;
            case XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS:
                break;
            case XD_ACTION_RET_ACCOUNTSWITCH_FAIL:
                break;
            case XD_PAYRESULT_SUCCESS:
            case XD_PAYRESULT_FAIL:
            case XD_PAYRESULT_CANCEL:
            case XD_PAYRESULT_NETWORK_ERROR:
            case XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE:
                break;
            case XD_PLATFORM_ERROR_ORDER_SERIAL_SUBMITTED:
                break;
            case XD_ACTION_RET_LOGIN_GUESTMODE:
                break;
            case XD_ACTION_GUEST_BIND_SUCCESS:
                break;
            default:

                System.out.println("defaults");
        }
    }
}
