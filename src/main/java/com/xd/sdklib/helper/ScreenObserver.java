/*
 * The screen-state observer XDPlatform keeps a field for; nothing in the SDK starts it.
 */
package com.xd.sdklib.helper;

public class ScreenObserver {
}
