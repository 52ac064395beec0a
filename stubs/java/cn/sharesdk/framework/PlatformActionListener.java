/*
 * Stand-in for the social-sharing SDK's listener of a platform's actions (not served): how a share
 * ended, with the platform's answer, or the user backing out, or the platform's error.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onCancel(Platform platform, int action);

    void onError(Platform platform, int action, Throwable t);
}
