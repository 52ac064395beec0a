/*
 * Stand-in for the social-sharing SDK's listener for callers that reach it by reflection (not
 * served): each outcome goes to the Handler.Callback set for it, as a Message whose what is the code
 * set with it and whose obj is {platform, action, result map or Throwable}.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class ReflectablePlatformActionListener implements PlatformActionListener {
    private final int[] codes = new int[3];
    private final Handler.Callback[] callbacks = new Handler.Callback[3];

    public void setOnCompleteCallback(int what, Handler.Callback callback) {
        codes[0] = what;
        callbacks[0] = callback;
    }

    public void setOnCancelCallback(int what, Handler.Callback callback) {
        codes[1] = what;
        callbacks[1] = callback;
    }

    public void setOnErrorCallback(int what, Handler.Callback callback) {
        codes[2] = what;
        callbacks[2] = callback;
    }

    private void send(int outcome, Platform platform, int action, Object result) {
        Message msg = new Message();
        msg.what = codes[outcome];
        msg.obj = new Object[] {platform, action, result};
        callbacks[outcome].handleMessage(msg);
    }

    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        send(0, platform, action, res);
    }

    public void onCancel(Platform platform, int action) {
        send(1, platform, action, null);
    }

    public void onError(Platform platform, int action, Throwable t) {
        send(2, platform, action, t);
    }
}
