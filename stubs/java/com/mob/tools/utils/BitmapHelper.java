/*
 * Stand-in for com.mob's BitmapHelper (that SDK is not served): fixRect scales a {width, height}
 * pair down, keeping its shape, until it fits inside {maxWidth, maxHeight}.
 */
package com.mob.tools.utils;

public class BitmapHelper {
    public static int[] fixRect(int[] size, int[] max) {
        int[] fixed = {size[0], size[1]};
        if (fixed[0] > max[0]) {
            fixed[1] = fixed[1] * max[0] / fixed[0];
            fixed[0] = max[0];
        }
        if (fixed[1] > max[1]) {
            fixed[0] = fixed[0] * max[1] / fixed[1];
            fixed[1] = max[1];
        }
        return fixed;
    }
}
