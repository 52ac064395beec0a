/*
 * The app's resource ids by name (no R class is generated: every screen looks its resources up
 * here). The one-argument forms resolve against XDPlatform._context, which init sets before the
 * first screen is built.
 */
package com.xd.sdk.ui;

import android.content.Context;

import com.xd.xdsdk.XDPlatform;

public class Res {
    private Res() {
    }

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return get(context, name, "id");
    }

    public static int layout(String name) {
        return layout(XDPlatform._context, name);
    }

    public static int id(String name) {
        return id(XDPlatform._context, name);
    }

    public static int color(String name) {
        return get(XDPlatform._context, name, "color");
    }

    public static int drawable(String name) {
        return get(XDPlatform._context, name, "drawable");
    }

    public static int anim(String name) {
        return get(XDPlatform._context, name, "anim");
    }

    public static int style(String name) {
        return get(XDPlatform._context, name, "style");
    }
}
