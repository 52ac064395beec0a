/*
 * Sends the game server's HTTP requests for server lists, play history, liquan data, order history
 * and payments through static methods. Each method builds a request and passes the JSON reply to a
 * notification callback the caller supplies. Several methods take the user id from the logged-in
 * user's start parameters and use an empty string when it is absent. The order methods use the MD5
 * helper getDigest. Their network-failure handlers report result code 18, hide the progress bar
 * and close the pay activity. A main-thread handler turns an expired-session error into a prompt
 * to log in again.
 */
package com.xd.sdklib.helper;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDServerService extends XDService {

    /**
     * Endpoint paths are relative. Some methods append an app name or a query string directly to
     * them.
     */
    private static String GET_SERVER_URL = "/games/getservers/";
    private static String GET_USER_HISTORY_URL = "/users/get_user_history/";
    private static String UPDATE_HISTORY_URL = "/m/updatehistory/?js&sid=js";
    private static String GET_FAST_SERVER_URL = "/games/getservers_withtime/jsandroid";
    private static String CREATE_NEW_ORDER = "/sdk/create_order";
    private static String CREATE_NEW_GUEST_ORDER = "/sdk/create_temp_order";
    private static String SIGN_ORDER = "/sdk/alipay_sign";
    private static String LIQUAN_LIST = "/liquan/getLiquanByUserId";
    private static String CHECK_USER_PLAYED = "/games/checkUserPlayed_by_mobile";
    private static String LIQUAN_PAY = "/orders/m_order_submit";
    private static String ORDERS_HISTORY = "/orders/history_mobile_client";
    private static String CHECK_SIGN = "/sdk/alipay_check_sign";

    /**
     * The handler is bound to the main looper, so the alert is always shown on the UI thread,
     * whichever thread posts the message. The message content is ignored. On click it logs the
     * user out locally, then logs out of the platform, and only after that finishes does it report
     * result 7 and open the login screen.
     */
    static final private Handler oauth_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            XDView.alert("当前会话已失效，请重新登录！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    XDUser.logout();
                    XDPlatform.getInstance().logout(new XDNotification.Logout() {
                        @Override
                        public void done() {
                            XDCore.getInstance().getRetInfo().onResult(7, "");
                            XDPlatform.getInstance().openLogin();
                        }
                    });
                }
            });
        }
    };

    /**
     * 检查支付宝签名
     *
     * @param notice
     * @param signString
     */
    public static void checkSign(final XDNotification.CheckSign notice, String signString) {
        // The sign string is appended to the query exactly as given. Only a successful JSON object
        // reply reaches the callback.
        XDHTTPService.get(CHECK_SIGN + "?sign_string=" + signString, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notice.loaded(response);
            }
        });
    }

    /**
     * 检查用户是否玩过该游戏
     *
     * @param notice
     * @param sid
     * @param liquan
     * @param app
     */
    public static void checkUserPlayed(final XDNotification.CheckUserPlayed notice, String sid, final JSONObject liquan, String app) {
        // If the start parameters have no "userid", the request is still sent with an empty
        // user_id.
        JSONObject UserCenterInfo = XDUser.getUser().getStartParams();
        String userId = "";
        try {
            userId = UserCenterInfo.getString("userid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("sid", sid);
        XDHTTPService.get(CHECK_USER_PLAYED + "?user_id=" + userId + "&app=" + app + "&sid=" + sid, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The liquan object is not used in the request. It is handed back with the reply
                // so the callback receives both.
                notice.loaded(response, liquan);
            }
        });
    }

    public static void createNewOrder(final XDNotification.CreateOrder notice, int amount, Map<String, String> data) {
        // The hasLoggedin check guards the getUser call. Guests are sent to the temporary-order
        // endpoint and identified by temp_uid, while other users send access_token.
        boolean isGuester = XDUser.hasLoggedin() && XDUser.getUser().isGuester();
        String url;
        url = (isGuester ? CREATE_NEW_GUEST_ORDER : CREATE_NEW_ORDER);
        XDUser user = XDUser.getUser();

        // With no user, the method reports result 18, hides the progress bar and closes the pay
        // activity without sending anything.
        if (user == null) {
            XDCore.getInstance().getRetInfo().onResult(18, "");
            XDPlatform.dismissProgressBar();
            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            return;
        }
        String userId = user.getToken();
        RequestParams params = new RequestParams();
        params.put("client_id", data.get("appid"));
        // paymentType falls back to "alipay". The optional keys sid, ext, product_id, role_id and
        // subPayment are sent only when they are present in data.
        if (data.get("paymentType") != null) {
            params.put("paymentType", data.get("paymentType"));
        } else {
            params.put("paymentType", "alipay");
        }
        // amount arrives in hundredths and is sent as a float string. For example, 650 becomes 6.5
        // and is sent as "6.5".
        float fAmount = amount / 100.0f;
        params.put("amount", "" + fAmount);
        if (isGuester) {
            params.put("temp_uid", userId);
        } else {
            params.put("access_token", userId);
        }
        params.put("order_id", data.get("orderid"));
        if (data.get("sid") != null) {
            params.put("sid", data.get("sid"));
        }
        if (data.get("ext") != null) {
            params.put("ext", data.get("ext"));
        }
        if (data.get("product_id") != null) {
            params.put("product_id", data.get("product_id"));
        }
        if (data.get("role_id") != null) {
            params.put("role_id", data.get("role_id"));
        }
        if (data.get("subPayment") != null) {
            params.put("subPayment", data.get("subPayment"));
        }
        XDHTTPService.post_(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notice.loaded(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // This handler covers a plain network failure. It reports result 18 with a message
                // through the platform listener.
                OnResultListener ret = XDPlatform.getLis();
                ret.onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }


            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                OnResultListener ret;
                ret = XDCore.getInstance().getRetInfo();
                // This handler covers an error whose body is a JSON array. It shows a toast,
                // closes the pay flow and reports result 18 without a message.
                Toast.makeText(XDPlatform._context, "支付失败", Toast.LENGTH_SHORT).show();
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                ret.onResult(18, "");
            }

            // session expired: ask the user to log in again
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // An empty message is enough, because the handler only shows the re-login alert.
                Message msg = new Message();
                oauth_mHandler.sendMessage(msg);
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }
        });
    }

    /**
     * 使用支付宝充值
     *
     * @param notice
     * @param amount
     * @param client_id
     */
    public static void createNewOrder(final XDNotification.CreateOrder notice, String amount, String client_id) {
        String url;
        url = CREATE_NEW_ORDER;
        // This overload sends a GET instead of a POST, always uses "alipay" and "jsandroid", and
        // identifies the user by user_id rather than by a token.
        JSONObject UserCenterInfo = XDUser.getUser().getStartParams();
        String userId = "";
        try {
            userId = UserCenterInfo.getString("userid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String app = "jsandroid";
        String paymentType = "alipay";
        String key = "YOUR_SIGN_KEY";
        // The signature is the MD5 of app, client id, payment type, amount, user id and key joined
        // by underscores, in that order. For example:
        // jsandroid_<client_id>_alipay_10_<userId>_<key>. The server has to rebuild the same
        // string, so the order must not change.
        String sign = getDigest(app+"_"+client_id+"_"+paymentType+"_"+amount+"_"+userId+"_"+key);

        RequestParams params = new RequestParams();
        params.put("app", app);
        params.put("appId", client_id);
        params.put("paymentType", paymentType);
        params.put("amount", amount);
        params.put("user_id", userId);
        params.put("js_client", "android");
        params.put("sign", sign);
        XDHTTPService.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notice.loaded(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                OnResultListener ret = XDPlatform.getLis();
                ret.onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }
        });
    }

    //此函数的功能为产生不可逆的散列编码md5
    public static String getDigest(String s) {
        MessageDigest algorithm = null;
        try {
            // The digest is taken over the UTF-8 bytes of the input.
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] bits = algorithm.digest();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bits.length; i++) {
            // Integer.toHexString drops leading zeros, so a byte such as 0x0a would give "a".
            // Padding it to "0a" keeps two digits per byte, and the 16-byte MD5 result becomes a
            // 32-character hex string.
            if (Integer.toHexString(0xFF & bits[i]).length() == 1) {
                buf.append("0").append(Integer.toHexString(0xFF & bits[i]));
            } else {
                buf.append(Integer.toHexString(0xFF & bits[i]));
            }
        }
        s = buf.toString().toLowerCase();
        return s;
    }

    public static void getFastServerList(final XDNotification.FastServerList notice) {
        XDHTTPService.get(GET_FAST_SERVER_URL, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                try {
                    // The result is reshaped to {"serverlist": <reply array>, "lastserver": {app,
                    // sid, name}}. The last-server fields come from the user's start parameters,
                    // with name taken from "servername", and optString gives "" for any that are
                    // missing.
                    JSONObject result = new JSONObject();
                    result.put("serverlist", response);
                    JSONObject lastServer = new JSONObject();
                    JSONObject startinfo = XDUser.getUser().getStartParams();
                    lastServer.put("app", startinfo.optString("app"));
                    lastServer.put("sid", startinfo.optString("sid"));
                    lastServer.put("name", startinfo.optString("servername"));
                    result.put("lastserver", lastServer);

                    notice.loaded(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static Integer getIntSid(JSONArray array, int i) {
        try {
            // All non-digit characters are removed before parsing, so "s12" gives 12. A missing
            // sid, a sid with no digits (an empty string) or a number too large for an int all end
            // up returning 0.
            String strSid = array.getJSONObject(i).getString("sid").replaceAll("[^0-9]", "");
            try {
                return Integer.parseInt(strSid);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取立券信息
     */
    public static void getLiquanList(final XDNotification.Liquan notice) {
        JSONObject UserCenterInfo = XDUser.getUser().getStartParams();
        String userId = "";
        try {
            userId = UserCenterInfo.getString("userid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a successful JSON array reply reaches the callback, and the app is always
        // "jsandroid".
        XDHTTPService.get(LIQUAN_LIST + "?userid=" + userId + "&app=jsandroid", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                notice.loaded(response);
            }
        });
    }


    /**
     * 获取历史交易记录
     *
     * @param notice
     */
    public static void getOrdersHistory(final XDNotification.OrderHistory notice) {
        JSONObject UserCenterInfo = XDUser.getUser().getStartParams();
        String userId = "";
        try {
            userId = UserCenterInfo.getString("userid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDHTTPService.get(ORDERS_HISTORY + "?app=jsandroid&user_id=" + userId, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                notice.loaded(response);
            }
        });

    }

    public static void getPingxxCharge(String url, JSONObject jsonObject, JsonHttpResponseHandler jsonHttpResponseHandler) {
        RequestParams params = new RequestParams();
        // Every key of the JSON object is copied as a string parameter. A JSONException stops the
        // copy at that key, and the request is still posted with the keys copied so far.
        Iterator<String> iterator = jsonObject.keys();

        String key;
        try {
            while (iterator.hasNext()) {
                key = iterator.next();
                params.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDHTTPService.post(url, params, jsonHttpResponseHandler);
    }

    public static void getPlayedHistory(final XDNotification.ServerHistory notice) {
        // The app name is appended to the path rather than sent as a parameter.
        XDHTTPService.get(GET_USER_HISTORY_URL + "jsandroid", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                notice.loaded(response);
            }
        });
    }

    public static void getServerList(final XDNotification.ServerList notice) {
        XDHTTPService.get(GET_SERVER_URL + "jsandroid", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject allServerMap = new JSONObject();
                JSONObject localServerMap = new JSONObject();
                try {
                    // The reply is wrapped under the single key "jsandroid", so the outer loop
                    // runs exactly once and its output has that same single key.
                    allServerMap.put("jsandroid", response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Iterator<String> appKeys = allServerMap.keys();
                JSONObject serverNames;
                JSONArray servers;
                try {
                    while (appKeys.hasNext()) {
                        String appKey = appKeys.next();
                        String key = "noKey";
                        String value = "noValue";
                        serverNames = allServerMap.getJSONObject(appKey);
                        servers = new JSONArray();
                        JSONObject weightServerMap = new JSONObject();
                        int maxWeight = 0;
                        int weight = 0;
                        if (serverNames.length() > 0) {
                            Iterator<String> serverKeys = serverNames.keys();
                            while (serverKeys.hasNext()) {
                                key = serverKeys.next();
                                // Each server key is weighted by its digits alone. For example,
                                // "s10" weighs 10.
                                weightServerMap.put(key, Integer.parseInt(key.replaceAll("[^0-9]", "")));
                            }
                        }
                        // 获取权值最大的一个服务器
                        while (serverNames.length() > 0) {
                            String maxKey = "";
                            maxWeight = 0;
                            weight = 0;
                            Iterator<String> serverKeys = serverNames.keys();
                            while (serverKeys.hasNext()) {
                                key = serverKeys.next();
                                weight = weightServerMap.getInt(key);
                                if (weight >= maxWeight) {
                                    maxWeight = weight;
                                    maxKey = key;
                                }
                            }
                            value = serverNames.getString(maxKey);
                            JSONObject aserver = new JSONObject();
                            aserver.put("sid", maxKey);
                            aserver.put("sname", value);
                            aserver.put("app", appKey);
                            servers.put(aserver);
                            // Removing the key here is what shrinks serverNames and lets the loop
                            // end. It also changes the JSON object from the reply.
                            serverNames.remove(maxKey);
                        }
                        localServerMap.put(appKey, servers);
                    }
                    notice.loaded(localServerMap);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 立券支付
     */
    public static void liquanPay(final XDNotification.LiquanPay liquanpay, JSONObject liquan, String sid) {
        RequestParams params = new RequestParams();
        JSONObject UserCenterInfo = XDUser.getUser().getStartParams();
        String userId = "";
        String amount = "";
        String code = "";
        try {
            userId = UserCenterInfo.getString("userid");
            // All three values come from one try block. If "par_value" is missing, "liquan_code"
            // is never read and both amount and code stay empty.
            amount = liquan.getString("par_value");
            code = liquan.getString("liquan_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("app", "jsandroid");
        params.put("xdid", userId);
        params.put("amount", amount);
        params.put("code", code);
        params.put("sid", sid);
        params.put("paymentType", "liquan");
        // The parameters go into the URL through params.toString(), and null is passed as the
        // separate parameter object.
        XDHTTPService.get(LIQUAN_PAY + "?" + params.toString(), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                liquanpay.loaded(response);
            }
        });
    }

    public static void signOrderInfo(final XDNotification.SignOrder signOrder, JSONObject jsonObject) {
        boolean isTitleEncodeFailed = false;
        String url = SIGN_ORDER;
        RequestParams params = new RequestParams();
        Map<String, String> map = new HashMap<String, String>();
        String titleValue = "";
        try {
            map.put("id", jsonObject.getString("id"));
            map.put("client_id", jsonObject.getString("appid"));
            map.put("amount", jsonObject.getString("appAmount"));
            // detail and notify_url are fixed values, but they are still part of the signed map.
            map.put("detail", "detail");
            map.put("notify_url", "www");
            try {
                // The signature uses the URL-encoded title. The request parameters further down
                // use the raw title kept in titleValue.
                map.put("title", URLEncoder.encode(jsonObject.getString("Product_Name"), "utf-8"));
                titleValue = jsonObject.getString("Product_Name");
            } catch (UnsupportedEncodingException e) {
                isTitleEncodeFailed = true;
                e.printStackTrace();
            } catch (JSONException e) {
                isTitleEncodeFailed = true;
                e.printStackTrace();
            }
            // If Product_Name is missing or cannot be encoded, a fixed default title is signed and
            // sent instead.
            if (isTitleEncodeFailed) {
                try {
                    map.put("title", URLEncoder.encode("心动游戏道具支付", "UTF-8"));
                    titleValue = "心动游戏道具支付";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            Set<String> set = map.keySet();
            ArrayList<String> arrayList = new ArrayList<String>();
            arrayList.addAll(set);
            // Keys are sorted alphabetically and joined as key=value pairs separated by &, and the
            // trailing & is then cut off. For example:
            // amount=...&client_id=...&detail=detail&id=...&notify_url=www&title=<encoded>. The
            // MD5 of that string becomes "sign".
            Collections.sort(arrayList);
            String sign = "";
            for (String key : arrayList) {
                sign += key + "=" + map.get(key) + "&";
            }
            sign = sign.substring(0, sign.length() - 1);
            sign = getDigest(sign + "");
            map.put("sign", sign);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Set<Map.Entry<String, String>> entryMap = map.entrySet();
        String key, value;
        for (Map.Entry<String, String> entry : entryMap) {
            key = entry.getKey();
            value = entry.getValue();
            // The title is swapped back to its raw form here, so the request carries the unencoded
            // text while the signature covers the encoded text.
            if (key.equals("title")) {
                params.put(key, titleValue);
            } else {
                params.put(key, value);
            }
        }
        XDHTTPService.post_(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                signOrder.loaded(response);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                XDPlatform.dismissProgressBar();
                OnResultListener ret;
                ret = XDCore.getInstance().getRetInfo();
                Toast.makeText(XDPlatform._context, "获取订单失败", Toast.LENGTH_SHORT).show();
                ret.onResult(18, "sign order failed");
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable throwable) {
                OnResultListener ret = XDPlatform.getLis();
                ret.onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

        });
    }

    // 排序
    public static void sortServer(JSONArray list, int left, int right) throws JSONException {
        // The list is sorted in place by the numeric sid from getIntSid, which counts as 0 when it
        // cannot be parsed. A null or empty list is returned unchanged.
        if (list == null || list.length() == 0) {
            return;
        }
        int start = left;
        int end = right;
        // Each round first scans from the right for an element smaller than the one at left and
        // swaps the two. It then scans from the left for an element not smaller than the one at
        // right and swaps again. Rounds repeat until the two indexes meet.
        while (left < right) {
            while (left < right) {
                if (getIntSid(list, left) > getIntSid(list, right)) {
                    break;
                }
                --right;
            }
            if (left < right) {
                JSONObject jObject = list.getJSONObject(left);
                list.put(left, list.getJSONObject(right));
                list.put(right, jObject);
            }
            while (left < right) {
                if (getIntSid(list, left) >= getIntSid(list, right)) {
                    break;
                }
                ++left;
            }
            if (left < right) {
                JSONObject jObject = list.getJSONObject(left);
                list.put(left, list.getJSONObject(right));
                list.put(right, jObject);
            }

        }
        // Only sides holding more than one element are sorted recursively.
        if (left - start > 1) {
            sortServer(list, 0, left - 1);
        }
        if (end - right > 1) {
            sortServer(list, right + 1, end);
        }
    }

    // 更新玩过服务器的情况
    public static void updateHistory(String app, String sid) {
        RequestParams params = new RequestParams();
        params.put("app", app);
        params.put("sid", sid);
        // The empty handler means the reply and any failure are ignored.
        XDHTTPService.get(UPDATE_HISTORY_URL, params, new JsonHttpResponseHandler());
    }
}
