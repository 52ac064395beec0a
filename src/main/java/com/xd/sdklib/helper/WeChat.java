/*
 * The WeChat channel: the order goes to XDPayActivity's pay flow with paymentType "pingpp"
 * (WeChat pay runs through Ping++).
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChat implements IPayChannel {
    @Override
    public void pay(JSONObject orderInfo) {
        try {
            XDPayActivity.payForAlipay(new JSONObject(orderInfo.toString()).put("paymentType", "pingpp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
