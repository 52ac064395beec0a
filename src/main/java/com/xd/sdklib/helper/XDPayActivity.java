/*
 * Runs the in-game payment screen, together with static helpers that create an order and carry it
 * to Alipay or Ping++. The activity reads an order JSON from its intent and shows the user and the
 * amount. When a channel is tapped, it hands that order to an IPayChannel. The static startAlipay
 * path instead creates the order on the server first, then branches on emulator pay, on
 * paymentType and on whether the Alipay app is installed. Alipay results return through mHandler
 * after a blocking PayTask call on a worker thread, Ping++ charges start through pingxxHandler on
 * the main thread, and Ping++ results arrive in onActivityResult. Finished payments, cancels and
 * closes are reported through XDPlatform.triggerPurchase, and failed charge requests through
 * getLis().onResult.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.Pingpp;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDPayActivity extends Activity {
    public static final int REQUEST_CODE_PAYMENT = 20001;

    // 支付宝支付结果
    @SuppressLint("HandlerLeak")
    private static final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The Result is built from the raw string before the switch, so both message kinds
            // parse it.
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
                case RQF_PAY:
                    String resultInfo = result.getResult();
                    // A status of 9000 is treated as success: the screen is finished, a success
                    // toast shows and the caller gets "9000". Any other status reports "cancel"
                    // instead.
                    if (resultInfo.equals("9000")) {
                        ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                        Toast.makeText(XDPlatform._context, "充值成功", Toast.LENGTH_SHORT).show();
                        XDPlatform.getInstance().triggerPurchase("9000");
                    }
                    else {
                        XDPlatform.getInstance().triggerPurchase("cancel");
                        System.out.println("支付宝关闭充值界面");
                        // "8000" 表示支付结果确认中，不提示失败
                        if (!resultInfo.equals("8000")) {
                            Toast.makeText(XDPlatform._context, "充值失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                    // Runs for every RQF_PAY message. The progress bar shown when a channel was
                    // tapped is dismissed and the screen finished, including after the success
                    // branch has already finished it once.
                    XDPlatform.dismissProgressBar();
                    ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                    break;
                // Shows the result text as a toast, then control reaches default, which only
                // breaks.
                case RQF_LOGIN:
                    Toast.makeText(XDPlatform._context, result.getResult(), Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        };
    };

    private static final int RQF_LOGIN = 2;
    private static final int RQF_PAY = 1;
    /**
     * Order parsed from the intent in onCreate. Being static, it is shared with the listeners,
     * onBackPressed and onActivityResultData, and it still holds the last order after the screen
     * closes.
     */
    static JSONObject orderInfo;

    TextView userName, amount, productName;

    ImageView logo;

    ImageButton close;
    LinearLayout payWechat, payAlipay;
    /**
     * Sets the message code that getCharge sends to pingxxHandler. The static block sets it to WX,
     * so by default charges go down the WX branch of that handler.
     */
    public static ChannelEnum payMethod;

    private LinearLayout payLayout;

    private Context mContext;

    /**
     * Charge endpoint used by both getPingxxCharge and getCharge. It is public and not final, so
     * other code can reassign it.
     */
    public static String URL = "https://api.sdk.example/v1/sdk/pingpp_charge";

    /**
     * Ping++支付通道选择
     */
    static {
        payMethod = ChannelEnum.WX;
    }

    /**
     * Builds a VIEW intent for the alipays scheme and asks the package manager whether any
     * activity resolves it. A non-null component means some installed app opens that scheme.
     */
    public static boolean checkAliPayInstalled(Context context) {

        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * The context must be an Activity, because it is cast to reach its WindowManager. Any other
     * Context throws ClassCastException.
     */
    protected static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Posts requestJson to URL. On success, it passes the charge JSON as a string to pingxxHandler
     * with what set to RQF_LOGIN (2), so the handler takes its WX branch only if 2 equals
     * ChannelEnum.WX.ordinal().
     */
    public static void getPingxxCharge(JSONObject requestJson) {
        XDServerService.getPingxxCharge(URL, requestJson, new JsonHttpResponseHandler() {

            // The three failure overloads behave the same way: each reports code 18 with a
            // network-failure message, dismisses the progress bar and finishes the screen.
            @Override
            public void onFailure(Throwable e) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Message msg = new Message();
                msg.what = RQF_LOGIN;
                msg.obj = response.toString();
                pingxxHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Asks the server to sign orderInfo, then runs the Alipay PayTask on a new thread, because pay
     * blocks until the Alipay flow ends and must stay off the main thread.
     */
    public static void gotoAlipay(JSONObject orderInfo) {
        XDServerService.signOrderInfo(new XDNotification.SignOrder() {

            @Override
            public void loaded(JSONObject result) {
                try {
                    // The signed order string is read from the res field. If that field is
                    // missing, JSONException is thrown, it is printed, and no payment starts.
                    final String signature = result.getString("res");
                    Thread payThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // PayTask is bound to whichever activity ActivityManager reports
                                // as current when the thread runs.
                                PayTask alipay = new PayTask(ActivityManager.getInstance().currentActivity());
                                String payResult = alipay.pay(signature, true);
                                // Cuts out the text after "result={" and drops the last character.
                                // For "a;result={xyz}", indexOf gives 2, the slice starts at
                                // 2+8=10, ends at 14-1=13, and yields "xyz".
                                int resultIndex = payResult.indexOf("result={");

                                String result = payResult.substring(resultIndex + 8, payResult.length() - 1);
                                // The slice is URL-encoded as UTF-8 before it is sent for
                                // signature checking.
                                String urlString = URLEncoder.encode(result, "utf-8");

                                XDServerService.checkSign(new XDNotification.CheckSign() {
                                    @Override
                                    public void loaded(JSONObject result) {
                                        try {
                                            // equals(true) compares against a boxed Boolean, so
                                            // only a JSON boolean true sets isSignOk; a string
                                            // "true" does not. The flag is never reset to false
                                            // here.
                                            if (result.get("res").equals(true)) Result.isSignOk = true;
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }, urlString);

                                // The full raw result, not the slice, is posted to mHandler as
                                // RQF_PAY.
                                Message msg = new Message();
                                msg.what = RQF_PAY;
                                msg.obj = payResult;
                                mHandler.sendMessage(msg);

                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    payThread.start();

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, orderInfo);
    }

    /**
     * Returns true when any of several build properties matches a pattern typical of emulator
     * images. Examples are a fingerprint starting with generic or unknown, or both brand and
     * device starting with generic.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Converts the JSON payment parameters to a string map with XDPlatform.jsonToMap and runs the
     * map-based startAlipay.
     */
    public static void payForAlipay(JSONObject obj) {
        startAlipay(XDPlatform.jsonToMap(obj));
    }

    /**
     * Creates a server order from ext and subject and passes the returned order JSON straight to
     * gotoAlipay, with no installed-app check and no paymentType branching.
     */
    public static void startAlipay(String ext, final String subject) {

        XDServerService.createNewOrder(new XDNotification.CreateOrder() {

            @Override
            public void loaded(JSONObject result) {
                // 订单创建后发起支付宝支付
                gotoAlipay(result);
            }
        }, ext, subject);
    }

    /**
     * Creates a server order from payParams, then routes it to emulator web pay, the Alipay app,
     * Alipay web pay or a Ping++ charge.
     */
    public static void startAlipay(final Map<String, String> payParams) {
        // These values are final because the order callback below captures them.
        final String appid, appkey, ext, productName, sid, product_id, orderid, role_id, paymentType, subPayment;
        final int amount;
        // amount must be an integer string. A missing or non-numeric value throws
        // NumberFormatException before any request is made.
        amount = Integer.valueOf(payParams.get("amount"));
        appid = payParams.get("appid");
        appkey = payParams.get("appkey");
        productName = payParams.get("product_name");
        orderid = payParams.get("orderid");
        ext = payParams.get("ext");
        sid = payParams.get("sid");
        product_id = payParams.get("product_id");
        role_id = payParams.get("role_id");
        subPayment = payParams.get("subPayment");
        paymentType = payParams.get("paymentType");

        // appid and orderid are always put in the map, even when null. The other fields are added
        // only when non-empty.
        Map<String, String> payInfo = new HashMap<>();
        payInfo.put("appid", appid);
        payInfo.put("orderid", orderid);

        if (ext != null && !ext.equals("")) {
            // An ext longer than 512 characters stops here after a log line: no order is created
            // and no result is reported to the caller.
            if (ext.length() > 512) {
                Log.v("XDSDK", "EXT length out of range. check it again!");
                return;
            }
            payInfo.put("ext", ext);
        }
        if (sid != null && !sid.equals(""))
            payInfo.put("sid", sid);
        if (product_id != null && !product_id.equals(""))
            payInfo.put("product_id", product_id);
        if (role_id != null && !role_id.equals(""))
            payInfo.put("role_id", role_id);

        if (paymentType != null && !paymentType.equals(""))
            payInfo.put("paymentType", paymentType);
        if (subPayment != null && !subPayment.equals(""))
            payInfo.put("subPayment", subPayment);
        // Emulator pay overwrites any subPayment the caller gave with "emulator".
        if (XDCore.isEmulatorPay())
            payInfo.put("subPayment", "emulator");

        XDServerService.createNewOrder(new XDNotification.CreateOrder() {

            @Override
            public void loaded(JSONObject result) {
                // 订单创建完成
                try {
                    // The created order JSON gains appid, appkey and, when present, the product
                    // name before any branch below uses it.
                    result.put("appid", appid);
                    result.put("appkey", appkey);
                    if (productName != null && productName.length() != 0) {
                        result.put("Product_Name", productName);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // Emulator pay takes precedence over paymentType: the screen closes and the order
                // id goes to the auto-login web pay flow.
                if (XDCore.isEmulatorPay()) {
                    try {
                        ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                        XDLoginService.fetchAutoLoginUrlandPay(result.getString("id"));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                else if (paymentType.equals("alipay")) {
                    // With an Alipay-capable app installed, the order goes through signing and
                    // PayTask. paymentType must be non-null at this point, and any value other
                    // than alipay or pingpp starts no payment.
                    if (checkAliPayInstalled(XDPlatform._context)) gotoAlipay(result);

                    // 未安装支付宝客户端，重定向至wap支付
                    else {
                        try {
                            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                            // Without the app, the screen closes and the order id goes to the same
                            // web pay flow used for emulator pay.
                            XDLoginService.fetchAutoLoginUrlandPay(result.getString("id"));
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (paymentType.equals("pingpp")) {

                    // Builds the Ping++ charge request, where client_id is the app id and order_id
                    // is the id of the created order.
                    JSONObject requestJson = new JSONObject();

                    try {
                        requestJson.put("client_id", appid);
                        requestJson.put("order_id", result.get("id"));

                        if (productName != null && productName.length() != 0) {
                            requestJson.put("subject", productName);
                        }
                        requestJson.put("body", "xdcom");
                        requestJson.put("access_token", XDUser.getUser().getToken());
                        // is_tmp is "1" for a guest account and "0" otherwise. game is added only
                        // when pingpp_wx_status is on.
                        requestJson.put("is_tmp", XDUser.getUser().isGuester() == true ? "1" : "0");
                        if (XDPlatform.pingpp_wx_status) requestJson.put("game", XDPlatform.getAppid());

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A JSONException while building the request is only printed. The request is
                    // still sent, holding the fields added before the failure.
                    getPingxxCharge(requestJson);
                }
            }
        }, amount, payInfo);
    }

    /**
     * Finishes this screen by class through ActivityManager, printing and swallowing any
     * exception.
     */
    public void close() {
        try {
            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same request and failure handling as getPingxxCharge, but the message code is
     * payMethod.ordinal(). With the default WX payMethod, the charge goes down the WX branch of
     * pingxxHandler.
     */
    public void getCharge(JSONObject requestJson) {
        XDServerService.getPingxxCharge(URL, requestJson, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Message msg = new Message();
                msg.what = payMethod.ordinal();
                msg.obj = response.toString();
                pingxxHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Acts only on KitKat and later, where it sets hide-navigation and sticky immersive flags on
     * the window attributes. Earlier versions leave the bars as they are.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            this.getWindow().setAttributes(params);
        }
    }

    /**
     * Passes the result to onActivityResultData before calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("PAY", "onActivityResult");
        onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onActivityResultData(int requestCode, int resultCode, Intent data) {

        // Only Ping++ payment results are handled. For these, the progress bar is dismissed and
        // isIn3rdActivity is cleared, whatever the result code.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            String result;
            String message;
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            Log.e("PAY", "requestCode : " + requestCode);
            // A result code other than RESULT_OK leaves the screen open and reports nothing to the
            // caller.
            if (resultCode == Activity.RESULT_OK) {
                // For an OK result, both data and its extras must be present, since pay_result is
                // read from them.
                result = data.getExtras().getString("pay_result");
                /**
                 * 处理返回值 "success" - 支付成功 "cancel" - 取消支付 "invalid" - 未安装微信 其余视为支付失败
                 */
                Log.e("PayActivity", result);
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                Log.e("sdklib", "pay result:" + result + "; errorMsg :" + errorMsg + "; extraMsg: " + extraMsg);
                // Maps pay_result to the toast text, with separate messages for success, cancel
                // and invalid, and any other value shown as failure.
                if (result.equals("success")) {
                    message = "支付成功";
                }
                else if (result.equals("cancel")) {
                    message = "支付取消";
                }
                else if (result.equals("invalid")) {
                    message = "请先安装微信";
                }
                else {
                    message = "支付失败";
                }

                Toast.makeText(XDPlatform.getActivity(), message, Toast.LENGTH_SHORT).show();

                // Success reports "success" and tracks the amount in yuan. An order amount of
                // "600" is tracked as 600/100.0 = 6.0.
                if (result.equals("success")) {
                    XDPlatform.getInstance().triggerPurchase(result);
                    try {
                        JSONObject sensors_jsonobj = new JSONObject();
                        sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_02, "wechat");
                        sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_03, "success");
                        if (orderInfo != null) sensors_jsonobj.put(
                                        XDSensorsAnalyticsProperties.PT_04,
                                        Integer.valueOf(orderInfo.getString("amount")).intValue() / 100.0f);
                        sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_08,
                                        XDUser.getUser().isGuester() ? "guest" : "official");
                        SensorsDataAPI.sharedInstance(XDPlatform._context).track(
                                        XDSensorsAnalyticsProperties.PT, sensors_jsonobj);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // A cancel reports "cancel". Other failures pass pay_result through unchanged,
                    // for example "invalid".
                    if (message.equals("支付取消")) {
                        System.out.println("取消微信支付");
                        XDPlatform.getInstance().triggerPurchase("cancel");
                    }
                    else XDPlatform.getInstance().triggerPurchase(result);
                }

                // The screen is closed after every RESULT_OK payment result.
                close();
            }
        }
    }
    /**
     * super runs first and finishes the screen. Only then is the cancel reported and a fail event
     * tracked.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        XDPlatform.getInstance().triggerPurchase("cancel");

        try{
            JSONObject sensors_jsonobj=new JSONObject();
            sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_03,"fail");
            // If orderInfo is null or its amount is missing or not numeric, the exception is
            // caught and the event is not tracked.
            sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_04,Integer.valueOf(orderInfo.getString("amount")).intValue()/100.0f);
            sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester()?"guest":"official");
            SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT,sensors_jsonobj);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        Log.e("Pay", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the screen up in order. It registers the handler and the activity, tracks a creation
     * event, sizes and scales the window, fills in user and order details, and wires the close and
     * channel buttons.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Publishes the static Ping++ handler to XDPlatform and registers this instance with
        // ActivityManager, the manager that all the finishActivity calls go through.
        XDPlatform.pingxxHandler = pingxxHandler;
        ActivityManager.getInstance().addActivity(this);
        hideNavigationBar();

        try{
            JSONObject sensors_jsonobj=new JSONObject();
            // Tracks an event with PT_01 set to "1" as soon as the screen is created.
            sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_01,"1");
            SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT,sensors_jsonobj);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The window is sized from the XDView window size passed through dp2px and made fully
        // opaque. dimAmount 0 keeps the content behind it from being darkened.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height =
                        DensityUtil.dp2px(this,
                                        XDView.getXDWindowSize().heightPixels);
        params.width =
                        DensityUtil.dp2px(this,
                                        XDView.getXDWindowSize().widthPixels);
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        getWindow().setAttributes(params);
        setContentView(Res.layout("pay"));

        float scale = XDView.getTransformScale();
        payLayout = (LinearLayout)findViewById(Res.id("payLayout"));
        // When the converted window size exceeds the screen, the pivot is shifted by the excess.
        // In landscape, an 800 px window height on a 720 px screen gives offset 80 and pivotY =
        // 720/2 - 80 = 280, with pivotX at half the window width.
        if (XDView.isLandscape) {
            if (DensityUtil.dp2px(this,
                            XDView.getXDWindowSize().heightPixels) > XDView.getScreenSize().heightPixels) {
                float offset =
                                DensityUtil.dp2px(this,
                                                XDView.getXDWindowSize().heightPixels)
                                                - XDView.getScreenSize().heightPixels;
                payLayout.setPivotX(DensityUtil.dp2px(this,
                                XDView.getXDWindowSize().widthPixels) / 2);
                payLayout.setPivotY(XDView.getScreenSize().heightPixels / 2 - offset);
            }
        }
        else {
            // Portrait mirrors this on the width: the excess width moves pivotX left of the screen
            // center, and pivotY is half the window height.
            if (DensityUtil.dp2px(this,
                            XDView.getXDWindowSize().widthPixels) > XDView.getScreenSize().widthPixels) {
                float offset =
                                DensityUtil.dp2px(this,
                                                XDView.getXDWindowSize().widthPixels)
                                                - XDView.getScreenSize().widthPixels;
                payLayout.setPivotX(XDView.getScreenSize().widthPixels / 2 - offset);
                payLayout.setPivotY(DensityUtil.dp2px(this,
                                XDView.getXDWindowSize().heightPixels) / 2);
            }
        }
        // The XDView scale is applied around whichever pivot was set. If nothing overflowed, the
        // view's default pivot, its center, is used.
        payLayout.setScaleX(scale);
        payLayout.setScaleY(scale);

        close = (ImageButton)findViewById(Res.id("pay_close"));

        userName = (TextView)findViewById(Res.id("pay_username"));
        amount = (TextView)findViewById(Res.id("pay_amount"));
        productName = (TextView)findViewById(Res.id("pay_productName"));
        logo = (ImageView)findViewById(Res.id("pay_protrait"));
        // A default portrait with an 8 dp white border is shown at once. For non-guests, it is
        // replaced by the downloaded avatar with a 2 dp border once the download succeeds.
        Bitmap defaultPortrait = BitmapFactory.decodeResource(getResources(),
                        Res.drawable("xd_default_portrait"));
        logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(defaultPortrait,
                        DensityUtil.dp2px(mContext, 8.0f)));
        String uid = XDUser.getUser().getXdId();
        // Falls back to the plain user ID when the XD ID is null or empty.
        if (uid == null || uid.length() == 0) uid = XDUser.getUser().getID();

        if (!XDUser.getUser().isGuester()) {
            XDHTTPService.bitmapHandler bitmapHandler = new XDHTTPService.bitmapHandler() {
                @Override public void onSuccess(Bitmap bitmap) {
                    if (logo != null)
                        logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(
                                        bitmap, DensityUtil.dp2px(mContext, 2.0f)));
                }
            };
            XDHTTPService.getImage(
                            "http://bbs.sdk.example/ucenter/avatar.php?uid=" + uid, bitmapHandler);
        }
        try {
            // Guests see a fixed guest-account label. Any exception from the user object is only
            // printed.
            if (XDUser.getUser().isGuester()) {
                userName.setText("游客账号");
            }
            else {
                userName.setText(XDUser.getUserName());
            }
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            String infoStr = getIntent().getStringExtra("orderInfo");
            // orderInfo is assigned before its fields are read, so a missing product_name still
            // leaves the parsed order in place. amount is in hundredths of a yuan, so "600" is
            // shown as "6.0元".
            orderInfo = new JSONObject(infoStr);
            amount.setText(Integer.valueOf(orderInfo.getString("amount")).intValue() / 100.0f + "元");

            String proName = orderInfo.getString("product_name");
            if (proName != null && proName.length() != 0) {
                productName.setText(proName);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        OnClickListener closeListener = new OnClickListener() {

            @Override public void onClick(View v) {
                int viewID = v.getId();
                // Closes the screen without a transition animation, then reports cancel and tracks
                // a fail event, the same as onBackPressed.
                if (viewID == Res.id("pay_close")) {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().triggerPurchase("cancel");
                    try{
                        JSONObject sensors_jsonobj=new JSONObject();
                        sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_03,"fail");
                        sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_04,Integer.valueOf(orderInfo.getString("amount")).intValue()/100.0f);
                        sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester()?"guest":"official");
                        SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT,sensors_jsonobj);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
        close.setOnClickListener(closeListener);
        payAlipay = (LinearLayout)findViewById(Res.id("pay_alipay_commit"));
        payWechat = (LinearLayout)findViewById(Res.id("pay_wechat_commit"));

        // 微信被隐藏、未配置Ping++或没有安装微信时 隐藏微信支付入口和推荐标记
        if (XDPlatform.getInstance().isHideWX()
                        || XDPlatform.getPingppAppId().isEmpty()
                        || !WXAPIHelper.getWxApi().isWXAppInstalled()) {
            payWechat.setVisibility(View.GONE);
            ImageView recommand_wechat =
                            (ImageView)findViewById(Res.id("pay_recommand"));
            recommand_wechat.setVisibility(View.GONE);
        }

        OnClickListener channelListener = new OnClickListener() {

            @Override public void onClick(View v) {
                // engName stays "no" when the tapped view matches neither button, and is tracked
                // with that value.
                String engName="no";
                int viewID = v.getId();
                // Every channel tap shows a progress bar with a waiting message and hides the pay
                // layout. INVISIBLE keeps the layout's space in the window.
                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),
                                "等待支付平台完成支付", false, false);
                payLayout.setVisibility(View.INVISIBLE);
                // Both channels receive the shared orderInfo. Only the WeChat channel sets
                // isIn3rdActivity, which onActivityResultData later clears.
                if (viewID == Res.id("pay_alipay_commit")) {
                    submit(new Alipay(), orderInfo);
                    engName="alipay";
                }
                else if (viewID == Res.id("pay_wechat_commit")) {
                    submit(new WeChat(), orderInfo);
                    engName="wechat";
                    XDPlatform.isIn3rdActivity = true;
                }
                try{
                    JSONObject sensors_jsonobj=new JSONObject();
                    sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_02,engName);
                    if(orderInfo!=null)
                        sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_04,Integer.valueOf(orderInfo.getString("amount")).intValue()/100.0f);
                    sensors_jsonobj.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester()?"guest":"official");
                    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.PT,sensors_jsonobj);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        payAlipay.setOnClickListener(channelListener);
        payWechat.setOnClickListener(channelListener);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * thirdPayTimeout is called on every resume, and that includes coming back to this screen from
     * another app's payment screen.
     */
    @Override protected void onResume() {
        super.onResume();
        Log.e("PAY", "onResume");
        XDPlatform.thirdPayTimeout();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // ping++支付结果
    private static final Handler pingxxHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            String requestJSON = (String)msg.obj;

            // For the WX code, Ping++ handles the charge when pingpp_wx_status is on. Otherwise
            // code 18 is reported and the charge JSON goes to XDPlatform.payWithWX. Every other
            // code goes to Ping++ directly.
            if (msg.what == ChannelEnum.WX.ordinal()) {
                if (XDPlatform.pingpp_wx_status)
                    Pingpp.createPayment(ActivityManager.getInstance().currentActivity(),
                                    requestJSON);
                else {
                    XDPlatform.getLis().onResult(18, "内部请求错误");
                    XDPlatform.getInstance().payWithWX(XDPlatform.getActivity(), requestJSON);
                }
                return;
            }

            Pingpp.createPayment(ActivityManager.getInstance().currentActivity(), requestJSON);

        }
    };

    /**
     * Re-applies the immersive flags each time the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    private boolean is3rdPaying = false;

    /**
     * Re-enables both channel buttons. submit posts this runnable.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            payAlipay.setEnabled(true);
            payWechat.setEnabled(true);
        }
    };

    /**
     * The channel gets the request only after both buttons are disabled. They are re-enabled after
     * 3000 ms whatever the payment outcome, through a Handler on the calling thread's Looper.
     */
    void submit(IPayChannel channel, JSONObject requestJson) {
        payAlipay.setEnabled(false);
        payWechat.setEnabled(false);
        // 3秒内禁止重复点击支付按钮
        new Handler().postDelayed(mRunnable, 3000);
        channel.pay(requestJson);
    }

}
