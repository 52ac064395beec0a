/*
 * The analytics event names and property keys the SDK tracks: login type (LT), pay (PT), user
 * center (UT), upgrade prompt (TT), forgot password (FT) and customer service (ST).
 */
package com.xd.sdklib.helper;

public class XDSensorsAnalyticsProperties {
    public static final String LT = "LT";
    public static final String LT_01 = "LT_01";
    public static final String PT = "PT";
    public static final String PT_01 = "PT_01";
    public static final String PT_02 = "PT_02";
    public static final String PT_03 = "PT_03";
    public static final String PT_04 = "PT_04";
    public static final String PT_08 = "PT_08";
    public static final String UT = "UT";
    public static final String UT_01 = "UT_01";
    public static final String UT_02 = "UT_02";
    public static final String UT_06 = "UT_06";
    public static final String TT = "TT";
    public static final String TT_01 = "TT_01";
    public static final String TT_02 = "TT_02";
    public static final String TT_04 = "TT_04";
    public static final String FT = "FT";
    public static final String FT_01 = "FT_01";
    public static final String ST = "ST";
    public static final String ST_01 = "ST_01";
}
