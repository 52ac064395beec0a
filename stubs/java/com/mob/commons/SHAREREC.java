/*
 * Stand-in for com.mob's product descriptor of the screen recorder's community (that SDK is not
 * served): the product DeviceAuthorizer.authorize is asked for.
 */
package com.mob.commons;

public class SHAREREC {
}
