/*
 * Stand-in for the Tencent QQ SDK's sign-in entry (QQ sign-in is a service and the QQ app can't be
 * had here). login answers the listener on the main looper as the QQ app would after the user
 * agrees: a JSONObject with the user's openid (one per app id and app, so the same user comes back
 * on every sign-in) and a fresh random access_token. No answer comes back through activity results,
 * so onActivityResultData handles nothing.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Tencent {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String appId;
    private final String packageName;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.packageName = context.getPackageName();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** Activity results carry no QQ answer here: nothing is handled. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** Signs the user in; the answer reaches listener on the main looper. Returns 0 (started). */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject answer = new JSONObject();
        try {
            byte[] openid = MessageDigest.getInstance("SHA-256").digest((appId + ":" + packageName).getBytes(StandardCharsets.UTF_8));
            answer.put("openid", hex(openid).substring(0, 32).toUpperCase());
            byte[] token = new byte[16];
            RANDOM.nextBytes(token);
            answer.put("access_token", hex(token).toUpperCase());
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
        return 0;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
