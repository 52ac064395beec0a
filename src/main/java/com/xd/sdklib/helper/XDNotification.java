/*
 * The SDK's request callbacks, one nested interface per kind of answer: logout done, and the
 * order, sign, server-list, coupon (liquan) and history answers of XDServerService.
 */
package com.xd.sdklib.helper;

import org.json.JSONArray;
import org.json.JSONObject;

public interface XDNotification {
    interface Logout {
        void done();
    }

    interface CheckSign {
        void loaded(JSONObject result);
    }

    interface CheckUserPlayed {
        void loaded(JSONObject userInfo, JSONObject params);
    }

    interface CreateOrder {
        void loaded(JSONObject order);
    }

    interface FastServerList {
        void loaded(JSONObject servers);
    }

    interface Liquan {
        void loaded(JSONArray liquans);
    }

    interface LiquanPay {
        void loaded(JSONObject result);
    }

    interface OrderHistory {
        void loaded(JSONArray orders);
    }

    interface ServerHistory {
        void loaded(JSONArray servers);
    }

    interface ServerList {
        void loaded(JSONObject servers);
    }

    interface SignOrder {
        void loaded(JSONObject result);
    }
}
