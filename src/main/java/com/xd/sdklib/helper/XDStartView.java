/*
 * Hosts the SDK's login chooser: a dimmed, scaled window listing WeChat, QQ, XD and guest sign-in.
 * onCreate registers the activity, reads orientation and screen size, sizes the window, then
 * builds either the plain chooser (showLogin) or the guest-aware one (showLoginWithGuester),
 * depending on XDCore.isEmulatorPay. Each choice closes the window or starts a third-party auth,
 * and logs the login type to analytics. Native WeChat and QQ logins show a progress bar, set
 * XDPlatform.isIn3rdActivity and send the request after 500 ms; onResume then calls
 * XDPlatform.thirdAuthTimeout when the user comes back.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDStartView extends Activity {
    public static final String TAG = XDStartView.class.getSimpleName();

    protected static Boolean isLandscape = false;
    /**
     * Times of the last five taps on the hint button, oldest first, used by onClickHintView.
     */
    private static long[] mHints = new long[5];
    /**
     * WeChat app id compared with XDCore's configured id to choose between XDPlatform.loginWithWX
     * and this class's own showWXLogin.
     */
    public static String generalWxAppId = "YOUR_WX_APP_ID";

    private static Handler handlerTimer = new Handler();
    /**
     * Shared task that dismisses the platform progress bar; any exception is printed, not thrown.
     */
    private static Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                XDPlatform.dismissProgressBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    protected LinearLayout layout_start;
    protected float scale;
    protected DisplayMetrics screenSize;
    protected LayoutInflater mInflater;

	private Context mContext;
	
//	==========================================隐私===========================
	/** 弹出法律信息 */
	private void handleLegalAffairs(){
		findViewById(Res.id("legal_info")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XDView.openWebView("https://www.gamevendor.example/privacy");
			}
		});
	}
//	==========================================隐私===========================

	/** 方向处理，横屏宽高需颠倒 */
	private DisplayMetrics setScreenSize(DisplayMetrics dm){
		// Example: in landscape, metrics of 1080x1920 become 1920x1080; metrics that are already
		// wider than tall are left as they are.
		int width;
		if(isLandscape && dm.widthPixels < dm.heightPixels){
			//宽小于高，进行逆转
			width = dm.widthPixels;
			dm.widthPixels = dm.heightPixels;
			dm.heightPixels = width;
		}
		return dm;

	}

	/**
	 * Finishes every instance of this activity through ActivityManager, so it only works for
	 * instances that onCreate registered.
	 */
	public void close(){
		try {
			ActivityManager.getInstance().finishActivity(XDStartView.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Metrics always come from this activity's default display, whatever cx is passed.
	 */
	protected DisplayMetrics getDisplayMetrics(Context cx){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideNavigationBar() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			getWindow().setAttributes(layoutParams);
		}

	}

	public boolean isContextChanged(Context ct){
		// Compares identity with the context saved in onCreate, not equality.
		return mContext != ct;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands every result to XDPlatform before the framework so that third-party auth results
		// reach the platform.
		XDPlatform.onActivityResultData(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reports result code 5 with an empty message, as the close button does, so leaving by
		// back or by close looks the same to the caller.
		XDCore.getInstance().getRetInfo().onResult(5,"");
	}

	public void onClickHintView(){
		// Shifts the tap history left and appends the current uptime. Five taps within 5000 ms
		// make the newest minus the oldest at most 5000. Example: taps at 10000, 10900, 11800,
		// 12700 and 13600 ms give 3600, which triggers.
		System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
		mHints[mHints.length - 1] = SystemClock.uptimeMillis();
		if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
			Log.e(TAG,"version");
			// Resets the history so another five fresh taps are needed before it triggers again.
			mHints = new long[5];
			TextView versionTextview = (TextView)findViewById(Res.id("version"));
			// The first trigger reveals the SDK version. Once the text view is in any other
			// visibility state, later triggers send diagnostics instead.
			if(versionTextview.getVisibility() == View.INVISIBLE) {
				String versionStr = XDPlatform.getSDKVersion();
				versionTextview.setText(versionStr);
				versionTextview.setVisibility(View.VISIBLE);
			}else{
				Log.e(TAG,"sendUsageAndDiagnosticsInformation");
				XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered first so that close() can find and finish this activity.
		ActivityManager.getInstance().addActivity(this);
    	hideNavigationBar();
    	
		mContext = this;
		// isLandscape must be set before setScreenSize, and screenSize before either show method,
		// because both read them.
		isLandscape = XDPlatform.getLandscape();
		screenSize = getDisplayMetrics(mContext);
		setScreenSize(screenSize);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// XDView gives the window size in dp; it is converted to pixels for the window attributes.
		params.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
		params.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);
		params.alpha = 1.0f;
		// With FLAG_DIM_BEHIND, the screen behind this window is dimmed to 0.3.
		params.dimAmount = 0.3f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The emulator-pay case uses the simpler chooser, which has no guest button, privacy
		// checkbox check or hint taps.
		if (XDCore.isEmulatorPay()) {
			showLogin();
		} else {
			showLoginWithGuester();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Runs before super on every resume, including the return from a WeChat or QQ auth app.
		XDPlatform.thirdAuthTimeout();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			hideNavigationBar();
		}
	}

	protected void setUpCloseButton() {
		ImageButton button = (ImageButton) findViewById(Res.id("close"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Re-checks the id because the listener is bound to the view found by that same
				// id.
				if (view.getId() == Res.id("close")) {
					close();
					overridePendingTransition(0, 0);
					XDCore.getInstance().getRetInfo().onResult(5,"");
				}
			}
		});
	}

	//显示登陆
	public void showLogin() {
		setContentView(Res.layout("start_youke"));
		float rate = XDView.getTransformScale();
		layout_start = (LinearLayout) findViewById(Res.id("startLayout"));
		// If the scaled window is taller than the screen (landscape) or wider than it (portrait),
		// the pivot is moved back by the overflow. Example: a window 800 px high on a 720 px
		// screen gives an overflow of 80, so the pivot Y is 720/2 - 80 = 280. Without overflow the
		// default pivot is kept.
		if (isLandscape) {//横屏，如果窗口比屏幕高，进行缩放显示  
			if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels) {
				float offset = (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels);
				layout_start.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) / 2);
				layout_start.setPivotY(screenSize.heightPixels / 2 - offset);
			}

		}else {
			if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels) {
				float offset = (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - screenSize.widthPixels);
				layout_start.setPivotX(screenSize.widthPixels / 2 - offset);
				layout_start.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels)/2);
			}
		}
		layout_start.setScaleX(rate);
        layout_start.setScaleY(rate);
		LinearLayout wxbtn = (LinearLayout) findViewById(Res.id("weixin"));
		LinearLayout qqbtn = (LinearLayout) findViewById(Res.id("qq"));
		ImageButton xdbtn = (ImageButton) findViewById(Res.id("xd"));

		//textview和imageView 间隔较大
		LinearLayout youkeLayout = (LinearLayout) layout_start.getChildAt(6);
		ImageButton accountButton = (ImageButton)youkeLayout.getChildAt(1);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) accountButton.getLayoutParams();
		params.leftMargin = 0 ;
		youkeLayout.removeViewAt(0);

		// Every choice here closes the chooser first and then opens the matching platform view,
		// with no privacy check.
		View.OnClickListener choiceListener = new View.OnClickListener() {
			public void onClick(View view) {
				int id = view.getId();
				if(id == Res.id("weixin") ){
					close();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().openWechatQRCode();
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put(XDSensorsAnalyticsProperties.LT_01, "wechat");
						SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(id == Res.id("qq")){
					close();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().openLoginViewAndQQ();
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put(XDSensorsAnalyticsProperties.LT_01, "qq");
						SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(id == Res.id("xd")){
					close();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().openLoginView();
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put(XDSensorsAnalyticsProperties.LT_01, "xd");
						SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		wxbtn.setOnClickListener(choiceListener);
		qqbtn.setOnClickListener(choiceListener);
		xdbtn.setOnClickListener(choiceListener);

		setUpCloseButton();
		handleLegalAffairs();

	}

	//显示登陆
	protected void showLoginWithGuester() {
		setContentView(Res.layout("start_youke"));
		// Cleared on each build of the chooser; the native QQ and WeChat paths set it to true
		// again.
		XDPlatform.isIn3rdActivity = false;
		float rate = XDView.getTransformScale();
		layout_start = (LinearLayout) findViewById(Res.id("startLayout"));
		if (isLandscape){//横屏，如果窗口比屏幕高，进行缩放显示  
			if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels)>screenSize.heightPixels) {
				float offset = (DensityUtil.dp2px(this,XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels);
				layout_start.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels)/2);
				layout_start.setPivotY(screenSize.heightPixels / 2 - offset);
			}
		}else{
			if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels)>screenSize.widthPixels) {
				float offset = (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels)-screenSize.widthPixels);
				layout_start.setPivotX(screenSize.widthPixels / 2 - offset);
				layout_start.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels)/2);
			}
		}
		layout_start.setScaleX(rate);
        layout_start.setScaleY(rate);
        ImageButton youkebtn = (ImageButton) findViewById(Res.id("youke"));

		LinearLayout wxbtn = (LinearLayout) findViewById(Res.id("weixin"));
		LinearLayout qqbtn = (LinearLayout) findViewById(Res.id("qq"));
		ImageButton xdbtn = (ImageButton) findViewById(Res.id("xd"));
		View hintButton = findViewById(Res.id("hint_button"));
		// The WeChat button stays visible only when it is not hidden and a WeChat app id is
		// configured.
		if(!XDPlatform.getInstance().isHideWX() && !XDCore.getInstance().getWXAppId().equals("")) {
		}
		else {
			wxbtn.setVisibility(View.GONE);
		}

		if(XDPlatform.getInstance().isHideQQ()) {
			qqbtn.setVisibility(View.GONE);
		}

		// If both WeChat and QQ are unavailable, the chooser is skipped: the XD login view opens
		// and this activity closes at once. The listeners below are still attached.
		if(XDPlatform.getInstance().isHideWX() || XDCore.getInstance().getWXAppId().equals("")) {
			if (XDPlatform.getInstance().isHideQQ()) {
				XDPlatform.getInstance().openLoginView();
				close();
				overridePendingTransition(0, 0);
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(XDSensorsAnalyticsProperties.LT_01, "xd");
					SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(XDPlatform.getInstance().isHideGuester()){
			youkebtn.setVisibility(View.GONE);
		}
		View.OnClickListener choiceListener = new View.OnClickListener() {
			// The privacy checkbox is looked up once, when the listener is created, and gates
			// every button, the hint button included.
			private CheckBox legal = (CheckBox)findViewById(Res.id("legal_check"));
			public void onClick(View view) {
				if (!legal.isChecked()){ //未勾选
					XDView.alert(view.getContext(), "进入游戏前，请先阅读并同意《游戏平台用户隐私权声明》。","操作提示",null,null,"返回",null);
				}else{
					int id = view.getId();
					if(id == Res.id("weixin") ){
						// With no WeChat app installed, or when web login is forced, the web OAuth
						// page opens with the app id. Analytics are logged only on the native
						// path.
						if (!WXAPIHelper.getWxApi().isWXAppInstalled() || XDPlatform.getInstance().isUseWXWeb()) {
							XDView.openWebView("https://www.gamevendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(),XDStartView.this);
						}else {
							if(XDCore.getInstance().getWXAppId().equals(generalWxAppId)){
								Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName());
								XDPlatform.getInstance().loginWithWX(XDStartView.this);
							}else{
								Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName());
								showWXLogin(XDStartView.this);
							}
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put(XDSensorsAnalyticsProperties.LT_01, "wechat");
								SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, jsonObject);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}else if(id == Res.id("qq")){
						// Native QQ login needs the client, no forced web login and a non-empty QQ
						// app id; otherwise the web page opens. Analytics are logged either way.
						if (QQAPIHelper.isQQClientAvailable(mContext) && !XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().isEmpty()) {
							showQQLogin();
						} else {
							XDView.openWebView("https://www.gamevendor.example/oauth/sdk_qq_login",XDStartView.this);
						}
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put(XDSensorsAnalyticsProperties.LT_01, "qq");
							SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(id == Res.id("xd")){
						close();
						overridePendingTransition(0, 0);
						XDPlatform.getInstance().openLoginView();
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put(XDSensorsAnalyticsProperties.LT_01, "xd");
							SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(id == Res.id("youke")){
						// Guest login leaves this activity open.
						XDPlatform.checkGuester();

						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put(XDSensorsAnalyticsProperties.LT_01, "guest");
							SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(id == Res.id("hint_button")){
						onClickHintView();
					}
				}

			}
		};

		XDClickProxy clickProxy = new XDClickProxy(choiceListener);
		youkebtn.setOnClickListener(clickProxy);
		wxbtn.setOnClickListener(clickProxy);
		qqbtn.setOnClickListener(clickProxy);
		xdbtn.setOnClickListener(clickProxy);
		// The hint button gets the listener directly, without XDClickProxy, so its repeated quick
		// taps reach onClickHintView.
		hintButton.setOnClickListener(choiceListener);

		setUpCloseButton();
		handleLegalAffairs();
	}

	public void showQQLogin(){
		// Shows the progress bar on whichever activity ActivityManager reports as current, then
		// waits 500 ms before calling the QQ login. The login casts mContext to Activity, which
		// holds because onCreate sets mContext to this activity.
		XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
		XDPlatform.isIn3rdActivity = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				QQAPIHelper.getQqApi().login( (Activity)mContext, "get_user_info",QQAPIHelper.getLoginListener());
			}
		}, 500);
	}

	public void showWXLogin(Context cx){
		// Scope and state go into the WeChat auth request. The request is sent after 500 ms, and
		// isIn3rdActivity is set only once it has been sent, while the progress bar shows at once.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
        req.state = "xdcompt";
		new Handler().postDelayed(new Runnable() {
			public void run() {

				WXAPIHelper.getWxApi().sendReq(req);
				XDPlatform.isIn3rdActivity = true;
			}
		},500 );
		Context act = ActivityManager.getInstance().currentActivity();
		XDPlatform.showProgressBar(act, "等待应用授权", false, false);
	}
	
}
