/*
 * Converts density-independent pixels to pixels for the context's screen.
 */
package com.xd.sdklib.helper;

import android.content.Context;

public class DensityUtil {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
