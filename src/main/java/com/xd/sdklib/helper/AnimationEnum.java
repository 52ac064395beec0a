/*
 * How a page enters the SDK view: PUSH slides it in from the right, POP from the left.
 */
package com.xd.sdklib.helper;

public enum AnimationEnum {
    PUSH, POP
}
