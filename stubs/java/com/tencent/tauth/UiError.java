/*
 * Stand-in for the Tencent QQ SDK's error answer (see Tencent): what went wrong, in words.
 */
package com.tencent.tauth;

public class UiError {
    public String errorDetail;
}
