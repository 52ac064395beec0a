/*
 * Keeps the last QQ sign-in (openid, QQ access token and until when the XD server takes it) in
 * the private SharedPreferences file "XDThirdAccessToken". While it holds, login signs in with it
 * again instead of asking the user (XDPlatform.checkLoginUser).
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.xdsdk.XDPlatform;

public class XDthirdAccesstoken {
    private static final String PREFS_NAME = "XDThirdAccessToken";
    private final SharedPreferences settings;

    public XDthirdAccesstoken(Context context) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Keeps a QQ sign-in that the server takes for expiresIn more seconds. */
    public void setToken(String openid, String token, long expiresIn) {
        settings.edit().putString("openid", openid).putString("token", token)
                .putLong("expires", System.currentTimeMillis() + expiresIn * 1000).commit();
    }

    public boolean isTokenValidate() {
        return !settings.getString("token", "").equals("")
                && System.currentTimeMillis() < settings.getLong("expires", 0);
    }

    /** Signs in with the kept QQ sign-in; the result goes to the platform's listener. */
    public void check() {
        new XDLoginService().getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(),
                settings.getString("token", ""), settings.getString("openid", ""), "app");
    }

    public void cleanToken() {
        settings.edit().clear().commit();
    }
}
