/*
 * The pay channels of the pay screen: Alipay, and WeChat through Ping++.
 */
package com.xd.sdklib.helper;

public enum ChannelEnum {
    ALIPAY, WX
}
