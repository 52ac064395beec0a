/*
 * Stand-in for the social-sharing SDK's entry point (not served; the code reaches it only by
 * reflection): the platforms a video can be shared to, each posting through its app on the device
 * (WeChat and QQ, the apps the game's manifest looks for).
 */
package cn.sharesdk.framework;

public class ShareSDK {
    private static final Platform[] platforms = {
        new Platform(1, "WeChat", "com.tencent.mm"), new Platform(2, "QQ", "com.tencent.mobileqq")};

    public static Platform[] getPlatformList() {
        return platforms.clone();
    }

    /** The platform's id, 0 for a name no platform has. */
    public static int platformNameToId(String name) {
        for (Platform platform : platforms) {
            if (platform.getName().equals(name)) {
                return platform.getId();
            }
        }
        return 0;
    }
}
