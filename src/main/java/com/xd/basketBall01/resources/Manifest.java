/*
 * Declares the same permission string constant again, under the resources package.
 */
package com.xd.basketBall01.resources;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.xd.basketBall01.permission.JPUSH_MESSAGE";
    }
}
