/*
 * What the back button of an inline web page does (XDViewCore.openLittleWebView).
 */
package com.xd.sdklib.helper;

public interface XDBackButtonHandle {
    void execute();
}
