/*
 * The JavaScript object "Android" of the SDK's web view: the network-failure page
 * (assets/xd_network_fail.html) reloads the page that failed through it.
 */
package com.xd.sdklib.helper;

import android.webkit.JavascriptInterface;

public class XDWebAppInterface {
    private final XDWebView webView;

    public XDWebAppInterface(XDWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void webviewReload() {
        webView.webviewReload();
    }
}
