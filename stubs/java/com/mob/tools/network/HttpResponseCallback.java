/*
 * Stand-in for com.mob's HttpResponseCallback (that SDK is not served): reads the answer of a
 * NetworkHelper post before the post returns.
 */
package com.mob.tools.network;

public interface HttpResponseCallback {
    void onResponse(HttpConnection connection) throws Throwable;
}
