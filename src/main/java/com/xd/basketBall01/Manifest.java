/*
 * Holds the custom push-message permission name as a compile-time string constant.
 */
package com.xd.basketBall01;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.xd.basketBall01.permission.JPUSH_MESSAGE";
    }
}
