/*
 * Signs in (mode "login") or pays (mode "pay") through the WeChat helper app, used where the
 * game's WeChat app id is the general one: it starts the helper for a result, which comes back
 * through XDPlatform.onActivityResultData. A login result carries the WeChat auth "code", which
 * signs in like the WeChat app's answer (XDCore.wxLogin); a pay result carries "pay_result".
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

public class XDWxLoginUitl {
    public static final String ACTION = "com.xd.sdklib.helper.action.WX_HELPER";
    public static final int REQUEST_CODE = 20002;

    private static Activity activity;
    private static String mode;

    public XDWxLoginUitl(Activity activity) {
        XDWxLoginUitl.activity = activity;
    }

    public static Activity getActivity_() {
        return activity;
    }

    public void openWXLoginApk(String mode, String orderInfo, Activity act) {
        XDWxLoginUitl.mode = mode;
        Intent intent = new Intent(ACTION).putExtra("mode", mode)
                .putExtra("appid", XDCore.getWXAppId()).putExtra("orderInfo", orderInfo);
        try {
            act.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            Toast.makeText(act, "未安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        XDPlatform.isIn3rdActivity = false;
        boolean answered = resultCode == Activity.RESULT_OK && data != null;
        if ("pay".equals(mode)) {
            XDPlatform.getInstance().triggerPurchase(answered ? String.valueOf(data.getStringExtra("pay_result")) : "cancel");
        } else if (answered && data.getStringExtra("code") != null) {
            XDCore.getInstance().wxLogin(data.getStringExtra("code"), "app");
        } else {
            XDPlatform.dismissProgressBar();
        }
    }
}
