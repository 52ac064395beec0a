/*
 * The game's callbacks: XDCore.mainHandler calls them on the main thread for the result codes it
 * hands on (see XDCore.setCallback).
 */
package com.xd.xdsdk;

public interface XDCallback {
    void onInitSucceed();

    void onInitFailed(String msg);

    void onLoginSucceed(String token);

    void onLoginCanceled();

    void onLoginFailed(String msg);

    void onLogoutSucceed();

    void onPayCompleted();

    void onPayFailed(String msg);

    void onPayCanceled();

    void onGuestBindSucceed(String token);
}
