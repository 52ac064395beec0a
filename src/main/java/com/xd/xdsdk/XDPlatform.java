/*
 * Acts as the shared Android entry point behind the SDK's public calls. It keeps process-wide
 * state in static fields: the hosting context and activity, the app id, the result listener, the
 * login-option flags and the XDView root dialog. Login, payment, recharge and server-list requests
 * go either to activities it starts or to that root dialog. Progress-dialog and payment requests
 * are posted to handlers bound to the main looper, so the UI work runs on the UI thread whichever
 * thread calls. Most methods read _context, lis, appid and rootDialog directly, so
 * getInstance(Context, Boolean) and set must have been called first.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.tauth.Tencent;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.QQAPIHelper;
import com.xd.sdklib.helper.ScreenObserver;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDProgressDialogInfo;
import com.xd.sdklib.helper.XDSensorsAnalyticsProperties;
import com.xd.sdklib.helper.XDServerService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XDPlatform extends XDCore {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    protected static volatile XDPlatform platform;
    /**
     * Null until getInstance(Context, Boolean) runs. Only getPackageName checks for null; the
     * other readers use it directly to start activities, read tokens and show toasts.
     */
    public static Context _context;

    protected static XDView rootDialog;
    protected static XDStartView startDialog;

    /**
     * Written on every getInstance(Context, Boolean) call and passed to XDView when the root view
     * is built.
     */
    private static Boolean isLandscape = false;

    private static boolean hideVC = true;
    private static boolean hideWX = false;
    private static boolean useWXWeb = false;
    private static boolean useQQWeb = false;
    private static boolean hideQQ = false;
    private static boolean hideGuester = false;


    private static ScreenObserver mScreenObserver;
    private static XDWxLoginUitl wxLoginUtil;
    public static Boolean pingpp_wx_status = true;

    /**
     * setLoginMethod keeps this at either "login" or "register".
     */
    private String loginMethod = "login";
    public boolean forceLogin = true;

    public static void addGlobalListener(XDNotification l)
    {
    }
    /**
     * Prefixes msg with the current thread id and a tag taken from the call stack, falling back to
     * TAG when the stack has fewer than three frames. For thread 1 and tag "run", "hi" becomes
     * "[1] run: hi". Locale.US keeps the id in ASCII digits.
     */
    public static String buildMessage(String msg)
    {
        final StackTraceElement stack[] = (new Throwable()).fillInStackTrace().getStackTrace();

        String tag = TAG;
        for (int i = 2; i < stack.length; i++)
        {
            if (!stack[i].getClass().equals(XDPlatform.class))
            {
                tag = stack[i].getMethodName();
                break;
            }
        }

        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), tag, msg);

    }
   /**
    * An empty stored guest id means no guest account exists yet, so a new guest user is requested.
    * Otherwise the stored id is checked through getUserByToken. Both paths report to the listener
    * from getLis, so set must come first.
    */
   public static void checkGuester()
    {
        String guestId = new GuestId(XDPlatform._context, XDPlatform.getAppid()).getGuestId();
        if (guestId.equals("")) {
            XDLoginService xdls=new XDLoginService();
            xdls.getGuestUser(getLis(),getAppid());


        } else {
            getInstance().checkGuester(guestId);
        }
    }
    /**
     * Message codes for alert_mHandler; each of the four values has its own case.
     */
    public static final int SHOW_PROGRESSBAR = 1000101;
    public static final int DISMISS_PROGRESSBAR = 1000102;

    public static final int DISMISS_PROGRESSBAR_AUTH_TIMEOUT = 100103;
    public static final int DISMISS_PROGRESSBAR_PAY_TIMEOUT = 100104;

    /**
     * Posts instead of dismissing directly, so any thread may call it; the dismiss itself runs on
     * the main looper.
     */
    public static final void dismissProgressBar()
    {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR;
        alert_mHandler.sendMessage(msg);

    }



    public static Activity getActivity() {
        return _activity;
    }

    public static String getAppid() {
        return appid;
    }

    /**
     * Lazily creates the singleton only; unlike the two-argument overload, it leaves _context and
     * rootDialog untouched.
     */
    public static XDPlatform getInstance() {
        if (platform == null) {
            synchronized (XDPlatform.class) {
                if (platform == null) {
                    platform = new XDPlatform();
                }
            }
        }
        return platform;
    }


    /**
     * Besides returning the singleton, it overwrites _context and the orientation on every call.
     * The root view is rebuilt only when it is absent or the context changed, so a new
     * is_landscape alone keeps the old view.
     */
    public static XDPlatform getInstance(Context context, Boolean is_landscape) {

        if (platform == null) {
            synchronized (XDPlatform.class) {

                if (platform == null) {
                    platform = new XDPlatform();
                }

            }
        }
        _context = context;
        isLandscape = is_landscape;

        // rebuild the root view when the hosting context has changed
        if (rootDialog == null || rootDialog.isContextChanged(context)) {
            Log.i("XDView", "rootDialog inistall");

            rootDialog = new XDView(context, is_landscape);
        }

        return platform;
    }

    public static Boolean getLandscape() {
        return isLandscape;
    }


    public static OnResultListener getLis() {
        return lis;
    }

    /**
     * Returns "" and logs an error when no context has been stored yet.
     */
    public static String getPackageName() {
        String pkg = "";
        if (_context == null) {
            Log.e("error", "getPackageName : _context is null");
        } else {
            pkg = _context.getPackageName();
        }
        return pkg;
    }

    /**
     * Reduces a stack frame's class name to its simple name, e.g. "a.b.Foo" becomes "Foo". With no
     * dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
     */
    public static String getTag() {
        final StackTraceElement stack[] = (new Throwable()).fillInStackTrace().getStackTrace();

        String tag = TAG;
        for (int i = 2; i < stack.length; i++) {
            if (!stack[i].getClass().equals(XDPlatform.class)) {
                tag = stack[i].getClassName();
                int index = tag.lastIndexOf('.');
                tag = tag.substring(index + 1);
                break;
            }
        }

        return tag;

    }

    /**
     * Returns the version code as a decimal string, e.g. 42 gives "42", or "" when the package
     * lookup fails.
     */
    public static String getVersionCode(Context ctx) {
        String res;
        PackageManager pkmag = ctx.getPackageManager();
        res = "";
        try {
            res += pkmag.getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return res;

    }

    /**
     * Copies top-level entries as strings. On a JSONException the loop stops and the entries
     * copied so far are returned.
     */
    public static Map<String, String> jsonToMap(JSONObject json) {
        HashMap<String, String> result = new HashMap<String, String>();
        Iterator<String> iterator = json.keys();
        String key = null;
        String value = null;
        try {
            while (iterator.hasNext()) {
                key = iterator.next();
                value = json.getString(key);
                result.put(key, value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The host activity must forward its onActivityResult here so both the QQ and the WeChat login
     * flows receive their results.
     */
    public static void onActivityResultData(int requestCode, int resultCode,
                                            Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, QQAPIHelper.getLoginListener());
        XDWxLoginUitl.onActivityResultData(requestCode, resultCode, data);
    }

    /**
     * Stores the listener and app id that the login and guest paths later read through getLis and
     * getAppid.
     */
    public static void set(OnResultListener listener, String xianDongAppID) {

        XDPlatform.setLis(listener);
        XDPlatform.setAppid(xianDongAppID);
	
    }

    /**
     * Also registers the activity as ActivityManager's default.
     */
    public static void setActivity(Activity _activity_i) {
        XDPlatform._activity = _activity_i;
        ActivityManager.getInstance();
        ActivityManager.setDefaultActivity(_activity_i);
    }

    public static void setAppid(String appid_i) {
        appid = appid_i;
    }

    public static void setLis(OnResultListener lis_i) {
        lis = lis_i;
    }

    /**
     * Uses the default loading text, not cancelable and with no return button.
     */
    public static final void showProgressBar(Context mContext)
    {
        showProgressBar(mContext,"  载入中  ",false,false);
    }
    /**
     * Packs the arguments into an XDProgressDialogInfo and posts it. The dialog is built later on
     * the main thread with the given context.
     */
    public static final void showProgressBar(Context mContext,String content,boolean isCancelable,boolean isReturnButtonShow)
    {
        Message msg = new Message();
        msg.what = SHOW_PROGRESSBAR;

        XDProgressDialogInfo alertInfo = new XDProgressDialogInfo();
        alertInfo.setContext(mContext);
        alertInfo.setContent(content);
        alertInfo.setCancelable(isCancelable);
        alertInfo.setReturnButtonShow(isReturnButtonShow);

        msg.obj = alertInfo;
        alert_mHandler.sendMessage(msg);
    }

    /**
     * Filled by startGameNotice from the start parameters.
     */
    public String currentSid, currentApp, currentServerName;
    public static Handler pingxxHandler;
    /**
     * Created at class load on the main looper. Pay posts order data here, so openPayActivity
     * always runs on the UI thread.
     */
    private static final Handler pay_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            JSONObject data = (JSONObject) msg.obj;
            XDPlatform.getInstance().openPayActivity(data);
        }
    };


    /**
     * Owns the single shared mProgressDialog. Any exception, such as showing on a finished
     * activity, is printed and swallowed so the handler keeps running.
     */
    private static final Handler alert_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            XDProgressDialogInfo alertInfo = (XDProgressDialogInfo) msg.obj;
            try {

                switch (msg.what) {
                    case SHOW_PROGRESSBAR:
                        // Closes any dialog still showing so that only one progress dialog exists
                        // at a time.
                        checkProgressDialog();
                        mProgressDialog = new ProgressDialog(alertInfo.getContext());
                        mProgressDialog.setMessage(alertInfo.getContent());
                        mProgressDialog.setCancelable(alertInfo.isCancelable());

                        if (alertInfo.isReturnButtonShow()) {
                            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "返回", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }


                        mProgressDialog.show();
                        break;
                    case DISMISS_PROGRESSBAR:
                        if (mProgressDialog != null && mProgressDialog.isShowing() ) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        break;
                    // Acts only if the third-party flow is still marked active when the delayed
                    // message arrives; if isIn3rdActivity was cleared earlier, the message does
                    // nothing.
                    case DISMISS_PROGRESSBAR_AUTH_TIMEOUT:
                        if (mProgressDialog != null && mProgressDialog.isShowing() && isIn3rdActivity ) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            isIn3rdActivity = false;
                        }
                        break;
                    // Besides closing the dialog, finishes XDPayActivity and reports result code
                    // 18 to the listener.
                    case DISMISS_PROGRESSBAR_PAY_TIMEOUT:
                        if (mProgressDialog != null && mProgressDialog.isShowing() && isIn3rdActivity ) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            isIn3rdActivity = false;
                            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                            getLis().onResult(18, "支付超时");
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The only progress dialog reference. The handler replaces and clears it, and
     * isProgressDialogShowing reads it.
     */
    private static ProgressDialog mProgressDialog;


    private static String appid = "";
    private static String appkey = "";


    public static Activity _activity;


    private static OnResultListener lis;

    /**
     * If no root view exists yet, one is built with the stored orientation, which also replaces
     * _context with the argument. The map is then posted as JSON. If the user is not logged in,
     * openPayActivity starts nothing.
     */
    public void Pay(Context _context, Map<String, String> pay_params) {

        if (rootDialog == null) {
            getInstance(_context, isLandscape);
        }
        Message msg = new Message();
        msg.obj = new JSONObject(pay_params);
        pay_mHandler.sendMessage(msg);
    }


    public void checkGuester(String guestId) {
        XDLoginService xdls=new XDLoginService();
        xdls.getUserByToken(getLis(), guestId);

    }

    /**
     * A valid third-party token is checked directly; otherwise login falls back to checkUser with
     * the stored listener.
     */
    public void checkLoginUser() {
        XDthirdAccesstoken thirdToken = new XDthirdAccesstoken(_context);
        if (thirdToken.isTokenValidate()) {
            thirdToken.check();
        } else {
            checkUser(getLis());
        }

    }

    public void checkUser() {
        checkUser(getLis());
    }

    /**
     * Does a full getUser when no token is stored or while isBinding is set. Otherwise it calls
     * getUserByToken with an empty token.
     */
    public void checkUser(OnResultListener callback) {
        XDStoreToken store = new XDStoreToken(_context);
        XDLoginService xdls=new XDLoginService();
        if (store.getToken().equals("") || isBinding) {
            xdls.getUser(callback, appid, appkey);
        } else {
            xdls.getUserByToken(callback, "");
        }


    }


    public void checkUser(boolean isRegister) {
        XDLoginService xdls=new XDLoginService();
        xdls.getUser(getLis(), getAppid(), appkey,isRegister);

    }


    /**
     * These rootDialog calls require getInstance(Context, Boolean) to have built the root view;
     * otherwise they throw NullPointerException.
     */
    public void closeRootDialog() {
        rootDialog.dismiss();
    }

    /**
     * Closes any progress dialog before the QR view appears.
     */
    public void gotoAlipayQRcode(String qrcode) {
        XDPlatform.dismissProgressBar();
        rootDialog.gotoAlipayQRcode(qrcode);
    }

    /**
     * When logged in, opens recharge from the user's start parameters; otherwise shows login
     * instead.
     */
    public void gotoRecharge() {

        if(XDUser.hasLoggedin())
        {
            XDLoginService.openUrlToRecharge(XDUser.getUser().getStartParams());
        }else
        {
            rootDialog.showLogin();
        }
    }

    public boolean isHideGuester() {
        return hideGuester;
    }

    public boolean isHideQQ() {
        return hideQQ;
    }

    public boolean isHideVC() {
        return hideVC;
    }

    public boolean isHideWX() {
        return hideWX;
    }

    /**
     * Delay in milliseconds before a third-party timeout message is handled.
     */
    private static final long THIRD_ACTIVITY_TIMEOUT = 3000;


    /**
     * Runs inside the handler on the main thread; a failing dismiss is printed and the old
     * reference is kept.
     */
    private static void checkProgressDialog()
    {
        try{
            if (mProgressDialog != null && mProgressDialog.isShowing() ) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Any exception during the check gives false.
     */
    public boolean isProgressDialogShowing()
    {
        boolean showing = false;
        try {
             showing = (mProgressDialog != null && mProgressDialog.isShowing());

        }catch (Exception e)
        {

        }
        return showing;
    }

    /**
     * While true, checkUser always does a full getUser instead of a token lookup.
     */
    public static Boolean isBinding = false;

    public static Boolean isNeedCallback = true;

    /**
     * Set by loginWithWX before the WeChat app opens, and cleared by the timeout cases in
     * alert_mHandler.
     */
    public static Boolean isIn3rdActivity = false;

    // close the progress dialog if the third-party app has not returned in time
    public static void thirdAuthTimeout()
    {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR_AUTH_TIMEOUT;
        // Schedules only while a third-party flow is active; the handler checks the flag again
        // 3000 ms later.
        if (isIn3rdActivity ) {
            alert_mHandler.sendMessageDelayed(msg, THIRD_ACTIVITY_TIMEOUT);
        }
    }

    public static void thirdPayTimeout()
    {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR_PAY_TIMEOUT;
        // Same scheme as thirdAuthTimeout, but the delivered message also ends the pay activity
        // and reports a timeout.
        if (isIn3rdActivity ) {
            alert_mHandler.sendMessageDelayed(msg, THIRD_ACTIVITY_TIMEOUT);
        }
    }

    public boolean isUseQQWeb() {
        return useQQWeb;
    }

    public boolean isUseWXWeb() {
        return useWXWeb;
    }

    @Override
    public void loginWithGuester() {
        checkGuester();
    }

    @Override
    public void loginWithQQ() {
        rootDialog.showQQLoginDirect(false);
    }

    @Override
    public void loginWithWX(Activity activity) {

        // Reuses the helper while the activity is unchanged and builds a new one when it differs.
        if(wxLoginUtil == null || XDWxLoginUitl.getActivity_() != activity){
            Log.d("SDKLib",activity.toString());
            wxLoginUtil = null;
            wxLoginUtil = new XDWxLoginUitl(activity);
        }

        // Set before opening WeChat so that a later thirdAuthTimeout can schedule its dismiss.
        isIn3rdActivity = true;
        wxLoginUtil.openWXLoginApk("login","",activity);
    }



    /**
     * Forwards the logout completion to the caller's done.
     */
    public void logout(final XDNotification.Logout logout)
    {
        XDLoginService.logout(new XDNotification.Logout() {
            @Override
            public void done() {
                logout.done();
            }
        });
    }



    /**
     * A logged-out user gets onFailure, and only when a callback was given.
     */
    public void openBindPhone(com.xd.sdk.Callback callback) {

        if(XDUser.hasLoggedin()){
            rootDialog.showBindPhone(callback);
        }else{

            if(callback != null){
                callback.onFailure();
            }
        }

    }

    /**
     * Does nothing when already logged in; no result is reported.
     */
    public void openLogin() {

        if(!XDUser.hasLoggedin()) {
            Intent startIntent = new Intent(_context, XDStartView.class);

            _context.startActivity(startIntent);

        }

    }

    /**
     * Clears both stored tokens so the start view begins a fresh login. A logged-in user gets
     * result code 4 with an empty message instead.
     */
    public void openLogin(OnResultListener innerLis) {

        if(!XDUser.hasLoggedin())
        {
            XDStoreToken store = new XDStoreToken(_context);
            store.cleanToken();
            new XDthirdAccesstoken(_context).cleanToken();
            Intent startIntent = new Intent(_context, XDStartView.class);
            _context.startActivity(startIntent);
        }else
        {
            innerLis.onResult(4,"");
        }

    }

    public void openLoginView() {
        XDViewActivity.showLogin(_context);
    }

    public void openLoginViewAndQQ() {
        if(!XDUser.hasLoggedin()){
            rootDialog.showQQLoginDirect(true);
        }
    }

    /**
     * Starts the pay screen with the order as a JSON string extra; does nothing when logged out.
     */
    public void openPayActivity(JSONObject data) {
        if (XDUser.hasLoggedin()) {
            Intent startIntent = new Intent(_context, XDPayActivity.class);
            startIntent.putExtra("orderInfo", data.toString());
            _context.startActivity(startIntent);
        }
    }

    public void openRecharge() {

        if(XDUser.hasLoggedin())
        {

            rootDialog.showRecharge();
        }else
        {
            rootDialog.showLogin();
        }
    }

    @Override
    public void openRegisterView() {
        rootDialog.showRegister();
    }

    public void openServer() {

        if(XDUser.hasLoggedin())
        {
            rootDialog.showServerList();
        }else
        {
            rootDialog.showLogin();
        }
    }

    public void openUserCenter_() {
        XDViewActivity.openUserCenter(_context);
    }

    public void openWechatQRCode() {
        if(!XDUser.hasLoggedin()){
            rootDialog.showWechatQRCode(true);
        }
    }



    /**
     * Unlike loginWithWX, this does not set isIn3rdActivity.
     */
    public void payWithWX(Activity activity,String orderInfo) {

        if(wxLoginUtil == null || XDWxLoginUitl.getActivity_() != activity){
            Log.d("SDKLib",activity.toString());
            wxLoginUtil = null;
            wxLoginUtil = new XDWxLoginUitl(activity);
        }

        wxLoginUtil.openWXLoginApk("pay",orderInfo,activity);
    }

    /**
     * Sends the package name, version code, platform and configured app ids as GET parameters,
     * then shows a toast for success or failure.
     */
    public void sendUsageAndDiagnosticsInformation() {
        RequestParams param = new RequestParams();

        param.put("pkg", getPackageName());
        param.put("ver", getVersionCode(XDPlatform._context));
        param.put("t", "android");
        param.put("xd_appid", getAppid());
        param.put("alipay_ename", getAlipayEname());
        param.put("wx_appid", getWXAppId());
        param.put("wx_qrcode_appid", getWxQrcodeAppid());
        param.put("qq_appid", getQqAppId());
        param.put("kf_app", getKfApp());
        param.put("pingpp_appid", getPingppAppId());
        param.put("relation_confirmed", getRelationConfirmed());
        String url = "https://pkg.vendor.example/xdcheck.php";
        XDHTTPService.get(url, param, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Toast.makeText(XDPlatform._context, "成功发送诊断信息", Toast.LENGTH_SHORT)
                        .show();
                Log.e(TAG, content);


            }

            @Override
            public void onFailure(int statusCode, String content, String msg) {

                super.onFailure(statusCode, content, msg);
                Toast.makeText(XDPlatform._context, "诊断信息发送失败", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Toast.makeText(XDPlatform._context, "诊断信息发送失败", Toast.LENGTH_SHORT)
                        .show();
            }

            // A network-level failure also closes any progress dialog.
            @Override
            public void onFailure(Throwable error) {
                dismissProgressBar();
                Toast.makeText(XDPlatform._context, "网络连接失败", Toast.LENGTH_SHORT)
                        .show();
            }

        });
    }


    public void setHideGuester(boolean hideGuester) {
        XDPlatform.hideGuester = hideGuester;
    }

    public void setHideQQ(boolean hideQQ) {
        XDPlatform.hideQQ = hideQQ;
    }

    public void setHideVC(boolean hideVC) {
        XDPlatform.hideVC = hideVC;
    }

    public void setHideWX(boolean hideWX) {
        XDPlatform.hideWX = hideWX;
    }

    /**
     * Any value other than "register" becomes "login"; a null argument throws.
     */
    public void setLoginMethod(String loginMethod) {
        if (loginMethod.equals("register"))
            this.loginMethod = "register";
        else
            this.loginMethod = "login";
    }

    public void setUseQQWeb(boolean useQQWeb) {
        XDPlatform.useQQWeb = useQQWeb;
    }

    public void setUseWXWeb(boolean useWXWeb) {
        XDPlatform.useWXWeb = useWXWeb;
    }

    public void showRealName() {
        rootDialog.showRealName();
    }

    public void showTwoAuth(String id, String maskedPhone, String username, String password) {
        rootDialog.showTwoAuth(id, maskedPhone, username, password);
    }

    /**
     * A JSONException from missing start keys is printed, and the game start is skipped.
     */
    public void startGame() {

        JSONObject  data = XDUser.getUser().getStartParams();
        try {
            startGameNotice(data);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs sid, app and servername. The server history is updated before triggerStartGame runs.
     */
    private void startGameNotice(JSONObject  data)  throws JSONException{
        currentSid = data.getString("sid");
        currentApp = data.getString("app");
        currentServerName = data.getString("servername");
        Log.d("update", currentApp + currentSid);
        XDServerService.updateHistory(currentApp, currentSid);

        triggerStartGame(data);
    }
    /**
     * Takes the chosen app's start parameters, overrides sid, app and servername, marks type
     * "selectedserver", then follows the normal start path.
     */
    public void startGameWithSelectedServer(JSONObject  data)
    {
        try {
            JSONObject startParams = XDUser.getUser().getStartParamByApp(data.getString("app"));
            startParams.put("sid", data.get("sid"));
            startParams.put("app", data.get("app"));
            startParams.put("servername",data.get("servername"));
            startParams.put("type", "selectedserver");
            startGameNotice(startParams);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void triggerStartGame(JSONObject data) {

    }
    public void triggerLogout(JSONObject data)
    {

    }


    /**
     * "9000" reports 17 and tracks a success event, and "8000" reports 18 with "8000". Otherwise
     * "success" gives 17, "cancel" gives 19, and anything else gives 18.
     */
    public void triggerPurchase(String status) {
        OnResultListener retInfo = XDCore.getInstance().getRetInfo();
        if (status.equals("9000")) {
            retInfo.onResult(17, "");

            try{
                JSONObject property = new JSONObject();
                property.put(XDSensorsAnalyticsProperties.PT_02, "alipay");
                property.put(XDSensorsAnalyticsProperties.PT_03, "success");
                // Tags the analytics event by whether the current user is a guest.
                property.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester()? "guest" : "official");
                SensorsDataAPI sd= SensorsDataAPI.sharedInstance(_context);
                sd.track(XDSensorsAnalyticsProperties.PT, property);
            }catch (Exception e)
            {   e.printStackTrace();}

        }
        else if (status.equals("8000")) {
            retInfo.onResult(18, "8000");
        } else {

            if (status.equals("success"))
                    retInfo.onResult(17, "");
            else
                if (status.equals("cancel"))
                    retInfo.onResult(19, "");
                else
                    retInfo.onResult(18, "");
        }

    }

}
