/*
 * The pages every SDK view offers (XDViewCore declares it, XDView shows them).
 */
package com.xd.sdklib.helper;

public interface XDViewIF {
    void showRegister(Boolean fromBindingView);

    void showBind();

    void showBind(AnimationEnum type);

    void showLogin();

    void showLogin(AnimationEnum type);

    void showQQLogin(Boolean isFromStartView);

    void showVCLogin(Boolean fromStartView);

    void showServerList();

    void showUserCenter();

    void showUserCenter(AnimationEnum type);
}
