/*
 * Stand-in for the Tencent QQ SDK's answer listener (QQ sign-in is a service that can't be had
 * here; see Tencent). The sign-in answers through one of these three calls.
 */
package com.tencent.tauth;

public interface IUiListener {
    /** Signed in: the answer is a JSONObject holding access_token and openid. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
