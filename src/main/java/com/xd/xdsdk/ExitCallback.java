/*
 * The game's answer to the exit confirmation dialog (XDCore.exit): one method per button.
 */
package com.xd.xdsdk;

public interface ExitCallback {
    void onConfirm();

    void onCancle();
}
