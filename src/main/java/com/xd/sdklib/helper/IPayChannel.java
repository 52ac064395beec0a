/*
 * A pay channel of the pay screen: pays the order (XDPayActivity's orderInfo).
 */
package com.xd.sdklib.helper;

import org.json.JSONObject;

public interface IPayChannel {
    void pay(JSONObject orderInfo);
}
