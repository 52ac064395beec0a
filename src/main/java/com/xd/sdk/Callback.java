/*
 * A result handed back across a screen or a request: success or failure, each with any values.
 */
package com.xd.sdk;

public interface Callback {
    void onSuccess(Object... values);

    void onFailure(Object... values);
}
