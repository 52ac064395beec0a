/*
 * Stand-in for com.mob's KVPair (that SDK is not served): one named value, such as a header, a
 * form field or a file part.
 */
package com.mob.tools.network;

public class KVPair<T> {
    public final String name;
    public final T value;

    public KVPair(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
