/*
 * The Alipay channel: the order goes to XDPayActivity's pay flow with paymentType "alipay".
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class Alipay implements IPayChannel {
    @Override
    public void pay(JSONObject orderInfo) {
        try {
            XDPayActivity.payForAlipay(new JSONObject(orderInfo.toString()).put("paymentType", "alipay"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
