/*
 * Keeps a lazily created singleton that holds the QQ SDK's Tencent handle and one shared login
 * listener. init must run before getQqApi returns anything but null. On completion, BaseUiListener
 * drops null or empty responses, then doComplete pulls out the access token and openid and hands
 * them to XDLoginService.getQQUser along with the platform listener and app id. Cancel and error
 * both clear the in-third-party flag and dismiss the progress bar.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.xdsdk.XDPlatform;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAPIHelper {
    private static QQAPIHelper instance;
    private Tencent qqApi;
    /**
     * Built once per singleton, so every QQ login request shares this listener.
     */
    private IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            // Goes ahead only when nobody is logged in or the current user is a guest; otherwise
            // the successful response is ignored.
            if (!XDPlatform.isLoggedIn() || XDUser.getUser().isGuester()) {
                XDPlatform.isIn3rdActivity = false;
                Log.e("登录成功", "QQ");
                try {
                    // A missing key raises JSONException, which is only printed, so getQQUser is
                    // never called for that response.
                    String token = (String) values.get("access_token");
                    String openID = (String) values.get("openid");
                    new XDLoginService().getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(), token, openID, "app");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancel() {
            super.onCancel();
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }

        @Override
        public void onError(UiError error) {
            super.onError(error);
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            Toast.makeText(XDPlatform._context, "授权失败", Toast.LENGTH_SHORT).show();
        }
    };

    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (response == null) {
                Log.d("返回为空", "登录失败");
            } else if (((JSONObject) response).length() == 0) {
                Log.d("返回为空", "登录失败");
            } else {
                Log.d("登录成功", response.toString());
                doComplete((JSONObject) response);
            }
        }

        /**
         * Does nothing here; loginListener overrides it to act on the response.
         */
        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
            Log.d("error", "onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.d("取消", "onCancel: ");
        }
    }

    private static QQAPIHelper getInstance() {
        if (instance == null) {
            instance = new QQAPIHelper();
        }
        return instance;
    }

    /**
     * Calling init again replaces the handle for every later caller.
     */
    public static void init(Context context, String appId) {
        getInstance().qqApi = Tencent.createInstance(appId, context);
    }

    public static Tencent getQqApi() {
        return getInstance().qqApi;
    }

    public static IUiListener getLoginListener() {
        return getInstance().loginListener;
    }

    /**
     * Scans every installed package for an exact match of the QQ package name, and returns false
     * if the package list is null.
     */
    public static boolean isQQClientAvailable(Context context) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }
}
