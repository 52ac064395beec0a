/*
 * The SDK's single result sink: every outcome is an int code (a Constants ordinal) plus a text.
 */
package com.xd.xdsdk;

public interface OnResultListener {
    void onResult(int code, String msg);
}
