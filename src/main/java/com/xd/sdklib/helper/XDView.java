/*
 * XDView builds the SDK's account screens on top of XDViewCore: password login, account binding
 * for guests, two registration forms, two-step verification, the user center, and QQ, WeChat and
 * web-page logins. Every page method follows the same order: setView swaps in a layout, widgets
 * are looked up by resource name through Res, listeners are wired, and setUpCloseButton and show
 * run last. Which buttons appear and which callbacks fire depends on shared static state:
 * XDPlatform flags such as isBinding, isIn3rdActivity and isNeedCallback, plus the current XDUser.
 * Most user actions also send a SensorsData event, and any failure there is caught and only
 * printed.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class XDView extends XDViewCore {
	
	/**
	 * Log tag used by onClickHintView for its version and diagnostics messages.
	 */
	public static final String TAG = XDView.class.getSimpleName();
	// 连续点击的时间记录
    private static long[] mHints = new long[5];

	/**  Construct a XD SDK user interface.
	 */
	public XDView(Context context) {
		super(context);
	}
	/**  Construct a XD SDK user interface.
	 */
	public XDView(Context context, Boolean isLandscape){
		super(context, isLandscape);
	}
	
	/**
	 * Returns true only when the current user's site string equals "1". The site is compared by
	 * calling equals on it, so it must not be null.
	 */
	private boolean canModifyPassword(){
		if(XDUser.getUser().getSite().equals("1")){
			return true;
		}else{
			return false;
		}
	}
	
	public void showRegister() {
		showRegister(false);
	}
	
	@Override
	public void showRegister(Boolean fromBindingView) {
		// The phone-based registration page is pushed with the PUSH animation. Both the
		// username/password fields and the phone fields are read from this one layout.
		setView(Res.layout("xdsdk__page_register"), AnimationEnum.PUSH);

		final EditText username = (EditText) this.findViewById(Res.id("username"));
		final EditText password = (EditText) this.findViewById(Res.id("password"));
		final EditText countryCode = (EditText) this.findViewById(Res.id("country_code"));
		final EditText phoneNumber = (EditText) this.findViewById(Res.id("phone_number"));
		final EditText code = (EditText) this.findViewById(Res.id("code"));
		final TextView plus = (TextView) this.findViewById(Res.id("plus"));
		TextView action = (TextView) this.findViewById(Res.id("action"));
		final Boolean isFromBindView = fromBindingView;

		// The "+" label in front of the country code appears only while the field holds text.
		// Clearing the field sets the label to null, which displays as empty.
		countryCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				plus.setText(s.length() > 0 ? "+" : null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// VerificationHelper drives the send-code button from the country code and phone fields.
		// The Runnable registered with a count of 2 switches to the older showRegisterWithoutPhone form
		// and carries over whatever username and password are already typed.
		new VerificationHelper(action, countryCode, phoneNumber).setMaxRetryCount(2, new Runnable() {
			@Override
			public void run() {
				XDView.this.showRegisterWithoutPhone(isFromBindView, username.getText().toString(), password.getText().toString());
			}
		});

		// Submission hands all five fields to the XDViewCore overload of submitRegister. The
		// three-field overload is used by showRegisterWithoutPhone.
		findViewById(Res.id("submit")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				XDView.this.submitRegister(username, password, countryCode, phoneNumber, code);
			}
		});

		// The page name is stored as the close button's tag before setUpCloseButton runs, so that
		// setup sees the tag already set.
		findViewById(Res.id("close")).setTag("Register");
		// The binding flag is forwarded so the back button can be configured for the screen this
		// page was opened from.
		setUpBackButton(fromBindingView);
		setUpCloseButton();
		show();
	}
	
	/**
	 * 检查游客状态，如果是游客则登录成功，否则弹出登陆窗口
	 */
	public void checkGuester() {
		// The stored guest id is looked up for the current app id. An empty string means no guest
		// account exists yet, so a new guest user is requested through XDLoginService with the
		// platform listener. Otherwise the existing id is logged in through
		// XDPlatform.checkGuester.
		GuestId guestId = new GuestId(context_, XDPlatform.getAppid());
		String storedId = guestId.getGuestId();

		if (storedId.equals("")) {
			XDLoginService xdloginService = new XDLoginService();
			xdloginService.getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
		} else {
			XDPlatform.getInstance().checkGuester(storedId);
		}
	}
	
	/**
	 * 点击提示视图的回调
	 */
	public void onClickHintView(){
		// 每次点击时，数组向前移动一位
		System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
		// 为数组最后一位赋值
		mHints[mHints.length - 1] = SystemClock.uptimeMillis();
		
		// mHints is a sliding window holding the last five click times. After the shift above,
		// mHints[0] is the time of the click four clicks ago. For example, clicks at 1000, 2000,
		// 3000, 4000 and 5500 ms uptime give 5500 - 1000 = 4500, which is within 5000 ms, so the
		// branch fires. Because a fresh array is all zeros, the test fails until five real clicks
		// are recorded, as long as uptime is above 5000 ms.
		if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
			Log.e(TAG, "version");
			// Replacing the array means the next trigger needs five fresh clicks.
			mHints = new long[5];// 重新初始化数组
			
			TextView versionTextView = (TextView) findViewById(Res.id("version"));
			// The first trigger reveals the SDK version. A later trigger, while the version is
			// already visible, sends usage and diagnostics information instead.
			if (versionTextView.getVisibility() == View.INVISIBLE) {
				versionTextView.setText(XDPlatform.getSDKVersion());
				versionTextView.setVisibility(View.VISIBLE);
			}else {
				Log.e(TAG, "sendUsageAndDiagnosticsInformation");
				XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
			}
	    }
	}

	/**Key down events are not handled.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return false;
	}

	@Override
	public void showBind() {
		// Defaults to the PUSH animation.
		showBind(AnimationEnum.PUSH);
	}

	/**In the UI of binding account.
	 * 
	 */
	@Override
	public void showBind(AnimationEnum type) {
		// isBinding is set before the page is built. In this class it is cleared only by this
		// page's back button.
		XDPlatform.isBinding = true;
		// The login layout is reused, and below the login button is relabelled as the
		// account-upgrade action.
		setView(Res.layout("login"), type);
		Button forget_password = (Button)findViewById(Res.id("forget_password"));
		Button switchTo = (Button) findViewById(Res.id("switchToRegister"));
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);
		Button login = (Button) findViewById(Res.id("loginButton"));
		login.setText("账号升级");
		ImageButton qqLogin = (ImageButton) findViewById(Res.id("qqLogin"));
		ImageButton verycdLogin = (ImageButton) findViewById(Res.id("verycdLogin"));
		ImageButton wxLogin = (ImageButton) findViewById(Res.id("weixinLogin"));
		
		final EditText username = (EditText) findViewById(Res.id("username"));
		final EditText password = (EditText) findViewById(Res.id("password"));
		LinearLayout legalLL = (LinearLayout) findViewById(Res.id("legal_ll"));
		LinearLayout guestLL = (LinearLayout) findViewById(Res.id("guest_loging_ll"));
		LinearLayout otherLoginTypeLL = (LinearLayout) findViewById(Res.id("other_login_type_ll"));
		//如果在XDPlatform内设为隐藏VC，不显示VC登陆入口
		if(XDPlatform.getInstance().isHideVC()){
			verycdLogin.setVisibility(View.GONE);
		}
		//如果在XDPlatform内设为隐藏微信，或者没有传wxAppid，不显示微信登陆入口
		if(XDPlatform.getInstance().isHideWX()||XDCore.getWXAppId().equals("")){
			wxLogin.setVisibility(View.GONE);
		}
		//如果在XDPlatform内设为隐藏QQ，不显示QQ登陆入口
		if(XDPlatform.getInstance().isHideQQ()){
			qqLogin.setVisibility(View.GONE);
		}
		// In bind mode the third-party login row is always shown. The legal row is made INVISIBLE,
		// which keeps its space, and the guest entry is removed with GONE.
		otherLoginTypeLL.setVisibility(View.VISIBLE);
		legalLL.setVisibility(View.INVISIBLE);
		guestLL.setVisibility(View.GONE);
		// Clicks are dispatched by view id. The register, QQ and VC paths receive true, telling
		// them they were opened from binding.
		View.OnClickListener onClickListener =  new View.OnClickListener() {
			public void onClick(View view) {
				int id = view.getId();
				if (id == Res.id("switchToRegister")) {
					showRegister(true);
				}else if( id == Res.id("forget_password")) {
					XDView.openWebView("https://www.vendor.example/security/forget_pass/");
				} else if (id == Res.id("loginButton")) {
					submitLogin(username, password);
				} else if ( id == Res.id("qqLogin")) {
					showQQLogin(true);
				} else if (id == Res.id("verycdLogin")  ) {
					showVCLogin(true);
				} else if (id == Res.id("weixinLogin")   ) {
					showWXLogin(view.getContext());
				} else if( id == Res.id("back")) {
					// The binding flag is cleared before returning to the user center, so later
					// pages do not run in bind mode.
					XDPlatform.isBinding = false;
					showUserCenter();
				}
			}
		};
		// Every button on this page goes through XDClickProxy rather than the raw listener, unlike
		// showLogin.
		XDClickProxy proxy = new XDClickProxy(onClickListener); 
		// Any editor action on either field submits the login. The listener returns false for an
		// Enter key event and true otherwise.
		TextView.OnEditorActionListener actionListener =  new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result;
				if(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
					submitLogin(username, password);
			        result=false;
			    }else{
			    		submitLogin(username, password);
					result=true;
			    }
				return result;
			}
		};
		username.setOnEditorActionListener(actionListener);
		password.setOnEditorActionListener(actionListener);
		switchTo.setOnClickListener(proxy);
		login.setOnClickListener(proxy);
		qqLogin.setOnClickListener(proxy);
		verycdLogin.setOnClickListener(proxy);
		wxLogin.setOnClickListener(proxy);
		backButton.setOnClickListener(proxy);
		forget_password.setOnClickListener(proxy);
		setUpCloseButton();
		show();
	}
	
	public void showBindPhone(final com.xd.sdk.Callback callback) {
		// The bind-phone page is opened only from the Runnable handed to fetchAutoLoginUrl, and
		// the caller's callback is passed to openWebView.
		XDLoginService.fetchAutoLoginUrl(new Runnable() {
			@Override
			public void run() {
				final String BIND_PHONE_URL="https://www.vendor.example/mobile_verify/";
				XDViewCore.openWebView(BIND_PHONE_URL, callback);
			}
		});
	}
	
	@Override
	public void showLogin() {
		// Defaults to the PUSH animation.
		showLogin(AnimationEnum.PUSH);
	}

	/**Sign in as a user.
	 * 
	 */
	@Override
	public void showLogin(AnimationEnum type) {
		// Starts with no prefilled credentials. TextView.setText(null) shows an empty field.
		showLogin(type, null, null);
	}

	/**
	 * The credential arguments let showTwoAuth's back button rebuild this page with the user's
	 * input restored.
	 */
	public void showLogin(AnimationEnum type, String username_text, String password_text) {
		setView(Res.layout("login"), type);
		Button forget_password = (Button)findViewById(Res.id("forget_password"));
		Button switchTo = (Button) findViewById(Res.id("switchToRegister"));
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);
		Button login = (Button) findViewById(Res.id("loginButton"));
		ImageView logo=(ImageView)findViewById(Res.id("xd_logo")); 
		ImageButton qqLogin = (ImageButton) findViewById(Res.id("qqLogin"));
		ImageButton verycdLogin = (ImageButton) findViewById(Res.id("verycdLogin"));
		ImageButton verycd = (ImageButton) findViewById(Res.id("verycd"));
		ImageButton wxLogin = (ImageButton) findViewById(Res.id("weixinLogin"));
		ImageButton youkeButton= (ImageButton) findViewById(Res.id("youke"));
		
		final EditText username = (EditText) findViewById(Res.id("username"));
		final EditText password = (EditText) findViewById(Res.id("password"));
		final CheckBox legalCheck  =(CheckBox)findViewById(Res.id("legal_check"));
		
		username.setText(username_text);
		password.setText(password_text);
		LinearLayout legalLL = (LinearLayout) findViewById(Res.id("legal_ll"));
		LinearLayout guestLL = (LinearLayout) findViewById(Res.id("guest_loging_ll"));
		LinearLayout otherLoginTypeLL = (LinearLayout) findViewById(Res.id("other_login_type_ll"));
		final View hintButton = findViewById(Res.id("hint_button"));
		
		//如果在XDPlatform内没有设为隐藏VC，显示VC登陆入口，否则隐藏
		if(!XDPlatform.getInstance().isHideVC()){
			verycdLogin.setVisibility(View.VISIBLE);
			verycd.setVisibility(View.VISIBLE);
			
		}else{
			verycdLogin.setVisibility(View.GONE);
			verycd.setVisibility(View.GONE);
		}
		//如果在XDPlatform内设为隐藏微信，或者没有传wxAppid，不显示微信登陆入口
		if(XDPlatform.getInstance().isHideWX()||XDCore.getWXAppId().equals("")){
			wxLogin.setVisibility(View.GONE);
		}
		//如果在XDPlatform内设为隐藏QQ，不显示QQ登陆入口
		if(XDPlatform.getInstance().isHideQQ()){
			qqLogin.setVisibility(View.GONE);
		}
		//如果QQ、微信登陆都不显示，隐藏其他登陆方式，横屏时隐藏Logo
		if(( XDPlatform.getInstance().isHideWX()||XDCore.getWXAppId().equals(""))&&XDPlatform.getInstance().isHideQQ()){  
			backButton.setVisibility(View.INVISIBLE);
			otherLoginTypeLL.setVisibility(View.GONE);
			//根据是否隐藏游客设置游客登陆入口按钮
			if(XDPlatform.getInstance().isHideGuester()){
				youkeButton.setVisibility(View.GONE);
			}else{
				youkeButton.setVisibility(View.VISIBLE);
			}
			
			// In landscape the logo is dropped and the login table gets 28 px side margins. These
			// are raw pixel values, not dp conversions.
			if(XDPlatform.getLandscape()){
				logo.setVisibility(View.GONE);
				
				LinearLayout loginLL = (LinearLayout) findViewById(Res.id("login_table_ll"));
				LinearLayout.LayoutParams loginParams = (LinearLayout.LayoutParams)loginLL.getLayoutParams();	        
				loginParams.setMargins(28,0,28,0);
			}else{
				logo.setVisibility(View.VISIBLE);
			}
		
		}else{   //如果QQ或微信登陆有显示，隐藏法律信息与游客登陆入口
			// When any third-party login is offered, the legal text is hidden but keeps its space,
			// and the guest entry is removed.
			legalLL.setVisibility(View.INVISIBLE);
			guestLL.setVisibility(View.GONE);
		}
		// Every click routed through this listener, including login, back and the hint button, is
		// refused with an alert until the privacy checkbox is checked.
		View.OnClickListener onClickListener =  new View.OnClickListener() {
			public void onClick(View view) {

				//未勾选隐私声明，不能进行操作
				if(!legalCheck.isChecked())
				{
					XDView.alert(view.getContext(), "进入游戏前，请先阅读并同意《星河用户隐私权声明》。", "操作提示", null, null, "返回", null);
					return;
				}
				int id = view.getId();
				if (id == Res.id("switchToRegister")) {
					showRegister(false);
				}else if( id == Res.id("forget_password")) {
					// The forgot-password page opens first, then an FT event is tracked. A
					// tracking failure does not undo the navigation.
					XDView.openWebView("https://www.vendor.example/security/forget_pass/");
					try {
						JSONObject object = new JSONObject();
						object.put(XDSensorsAnalyticsProperties.FT_01, "1");
						SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.FT, object);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (id == Res.id("loginButton")) {
					submitLogin(username, password);
				} else if (id == Res.id("qqLogin")) {
					// When XDCore.isEmulatorPay is true, QQ login goes through the platform's
					// openLoginViewAndQQ instead of showQQLogin. The LT event is tracked either
					// way.
					if(XDCore.isEmulatorPay()){
						XDPlatform.getInstance().openLoginViewAndQQ();
					}else{
						showQQLogin(false);
					}
					try {
						JSONObject object = new JSONObject();
						object.put(XDSensorsAnalyticsProperties.LT_01, "qq");
						SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, object);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (id == Res.id("verycdLogin") || id == Res.id("verycd") ) {
					showVCLogin(false);
					try {
						JSONObject object = new JSONObject();
						object.put(XDSensorsAnalyticsProperties.LT_01, "verycd");
						SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, object);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (id == Res.id("weixinLogin")   ) {
					// On emulators WeChat login falls back to the QR-code flow. No tracking event
					// is sent here, because showWXLogin tracks its own.
					if(XDCore.isEmulatorPay()){
						XDPlatform.getInstance().openWechatQRCode();
					}else{
						showWXLogin(context_);
					}
				} else if (id == Res.id("back")   ) {
					// The order is: dismiss this view, reopen the platform login with the current
					// listener, then finish the hosting activity.
					dismiss();
					XDPlatform.getInstance().openLogin(XDPlatform.getLis());
					finishContainerActivity();
				}else if(id == Res.id("youke")){
					// Guest login goes through checkGuester, which reuses a stored guest id or
					// requests a new one.
					checkGuester();
					try {
						JSONObject object = new JSONObject();
						object.put(XDSensorsAnalyticsProperties.LT_01, "guest");
						SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, object);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(id == Res.id("hint_button")){
					
					  // Each permitted hint-button click feeds the five-click counter in
					  // onClickHintView.
					  XDView.this.onClickHintView();
				}
			}
		};
		TextView.OnEditorActionListener actionListener =  new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result;
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitLogin(username, password);
			        result = false;
			    } else {
			    	submitLogin(username, password);
					result = true;
			    }
				return result;
			}
		};
		// The privacy link has its own listener, so it opens even while the checkbox is unchecked.
		findViewById(Res.id("legal_info")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String XD_PRIVACY="https://www.vendor.example/privacy";
				XDView.openWebView(XD_PRIVACY);
			}
		});
		username.setOnEditorActionListener(actionListener);
		password.setOnEditorActionListener(actionListener);
		switchTo.setOnClickListener(onClickListener);
		login.setOnClickListener(onClickListener);
		qqLogin.setOnClickListener(onClickListener);
		verycdLogin.setOnClickListener(onClickListener);
		verycd.setOnClickListener(onClickListener);
		wxLogin.setOnClickListener(onClickListener);
		backButton.setOnClickListener(onClickListener);
		forget_password.setOnClickListener(onClickListener);
		youkeButton.setOnClickListener(onClickListener);

		hintButton.setOnClickListener(onClickListener);

		setUpCloseButton();
		show();
	}

	/**QQ客户端可用且未设置使用网页登录时，通过QQ API登录，否则打开QQ网页登录
	 * 
	 */
	@Override
	public void showQQLogin(Boolean isFromStartView) {
		// The native QQ login is used only when three conditions hold: the QQ client is installed,
		// web login is not forced, and a QQ app id is configured. In every other case the web
		// login page opens in context_.
		if(QQAPIHelper.isQQClientAvailable(context_) &&!XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().equals("")){
			// A progress bar is shown on the current activity, and isIn3rdActivity is set before
			// control passes to the QQ app.
			XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),"等待完成授权", false, false);
			XDPlatform.isIn3rdActivity = true;
			// The QQ API login is posted 500 ms later on the Handler of the calling thread,
			// requesting the get_user_info scope. The activity is looked up again when the
			// Runnable runs.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					QQAPIHelper.getQqApi().login(ActivityManager.getInstance().currentActivity(), "get_user_info", QQAPIHelper.getLoginListener());
				}
			}, 500);
		}else{
			XDView.openWebView("https://www.vendor.example/oauth/sdk_qq_login", context_);
		}
	}
	
	public void showQQLoginDirect(final Boolean isFromStartView) {
		// The page is an embedded web view. Its back button closes the view, and returns to the
		// platform login only when the view was opened from the start view. The Boolean is unboxed
		// there, so null would throw.
		setView(Res.layout("little_web"));
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(isFromStartView){
					XDPlatform.getInstance().openLogin(XDPlatform.getLis());
				}
			}
		});
		setUpWebView("https://www.vendor.example/oauth/qqwrap/true?scheme=jsios");
		show();
	}
	
	public void showRealName() {
		// The real-name dialog is built on XDPlatform._context, not on this view's context_.
		new RealNameDialog(XDPlatform._context).show();
	}
	public void showRecharge() {
		// Recharge only sets up the Alipay button inherited from XDViewCore.
		setUpAlipayButton();
	}
	
	private void showRegisterWithoutPhone(final Boolean isFromBindView, CharSequence username_text, CharSequence password_text) {
		// This is the older username/password/confirm form, set with no animation. It is prefilled
		// with whatever the phone form held.
		setView(Res.layout("register"), null);
		final EditText username = (EditText) findViewById(Res.id("reg_username"));
		final EditText password = (EditText) findViewById(Res.id("reg_password"));
		final EditText confirm = (EditText) findViewById(Res.id("reg_confirm"));
		username.setText(username_text);
		password.setText(password_text);
		Button securityState =(Button)findViewById(Res.id("securityState"));
		final CheckBox registerCb  =(CheckBox)findViewById(Res.id("register_checkbox"));

		securityState.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				//隐私安全状态，打开网页
				if(view.getId() == Res.id("securityState")){
					XDViewCore.openWebView("https://www.vendor.example/privacy");
				}
			}
		});

		// Any editor action on the three fields submits the registration. The listener returns
		// false for Enter key events and true otherwise.
		TextView.OnEditorActionListener actionListener =  new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result;
				if(event!=null&&event.getKeyCode()== KeyEvent.KEYCODE_ENTER){
					submitRegister(username, password, confirm);
			        result=false;
			    }else{
			    		submitRegister(username, password, confirm);
					result=true;
			    }
				return result;
			}
		};
		username.setOnEditorActionListener(actionListener);
		password.setOnEditorActionListener(actionListener);
		confirm.setOnEditorActionListener(actionListener);
		final Button registerButton = (Button) findViewById(Res.id("registerButton"));
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				submitRegister(username, password, confirm);
			}
		});
		//使用CheckBox的选择状态来让注册按钮可用、不可用
		registerCb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			// The register button follows the checkbox from here on. Its state before the first
			// toggle comes from the layout.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				if(isChecked){
					registerButton.setEnabled(true);
				}else{
					registerButton.setEnabled(false);	
				}
			}
		});
		
		// Tagged like the phone form, and the back button gets the binding flag passed through
		// from showRegister.
		findViewById(Res.id("close")).setTag("Register");
		setUpBackButton(isFromBindView);
		setUpCloseButton();
		show();
	}
	
	@Override
	public void showServerList() {
		// the page shows once both the played servers and the server list are in (setServerList)
		setView(Res.layout("serverlist"));
		setUpCloseButton();
		history = null;
		all = null;
		progressDialog = android.app.ProgressDialog.show(context_, null, "  载入中  ");
		XDServerService.getPlayedHistory(new XDNotification.ServerHistory() {
			@Override
			public void loaded(org.json.JSONArray servers) {
				history = servers;
				setServerList();
			}
		});
		XDServerService.getServerList(new XDNotification.ServerList() {
			@Override
			public void loaded(JSONObject servers) {
				all = servers;
				setServerList();
			}
		});
	}
	/**
	 * id is handed to VerificationHelper for sending the code, and maskedPhone is only displayed.
	 * username and password are kept solely so the back button can restore the login page.
	 */
	public void showTwoAuth(String id, final String maskedPhone, final String username, final String password) {
		setView(Res.layout("xdsdk__twoauth"), AnimationEnum.PUSH);
		final TextView phone = (TextView) findViewById(Res.id("phone_number"));
		final TextView code = (TextView) findViewById(Res.id("code"));
		final Button action = (Button) findViewById(Res.id("action"));
		final Button submit = (Button) findViewById(Res.id("submit"));
		new VerificationHelper(action, id);

		phone.setText(maskedPhone);
		// Any editor action on the code field submits, and the event is always consumed by
		// returning true.
		code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				XDView.this.submitTwoAuth(code);
				return true;
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				XDView.this.submitTwoAuth(code);
			}
		});
		
		findViewById(Res.id("back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back rebuilds the login page with the POP animation and the credentials that led
				// to this step.
				showLogin(AnimationEnum.POP, username, password);
			}
		});

		// The close button is tagged "Login" because this step belongs to the login flow.
		findViewById(Res.id("close")).setTag("Login");
		setUpCloseButton();
		show();
	}

	/**查看账号信息
	 * 
	 */
	@Override
	public void showUserCenter() {
		// Defaults to the POP animation.
		showUserCenter(AnimationEnum.POP);
	}
	@Override
	public void showUserCenter(AnimationEnum type) {
		setView(Res.layout("usercenter"), type);
		// Every opening of the user center sends a UT view event.
		try {
			JSONObject object = new JSONObject();
			object.put(XDSensorsAnalyticsProperties.UT_01, "1");
			SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		LinearLayout upgradeAcount = (LinearLayout)findViewById(Res.id("upgradeAcount"));
		final Button logoutButton = (Button) findViewById(Res.id("logoutButton"));
		final ImageView userPortrait = (ImageView)findViewById(Res.id("userPortrait"));

		// The bundled default portrait is cropped to a circle with an 8 dp border. It shows at
		// once and stays if the avatar download never succeeds.
		Bitmap originalBitmap = BitmapFactory.decodeResource(context_.getResources(), Res.drawable("xd_default_portrait"));
		Bitmap defaultPortrait =  XDImageHelper.getCircularBitmapWithWhiteBorder(originalBitmap, DensityUtil.dp2px(context_, 8.0f));
		userPortrait.setImageBitmap(defaultPortrait);

		//非游客状态隐藏升级按钮
		if(!XDUser.getUser().isGuester()){
			upgradeAcount.setVisibility(View.GONE);
			//账号安全、客服、退出到部分竖屏
			LinearLayout security = (LinearLayout)findViewById(Res.id("security"));
			LinearLayout service = (LinearLayout)findViewById(Res.id("service"));
			LinearLayout leftLayout = (LinearLayout)findViewById(Res.id("leftLayout"));
			// The LayoutParams object comes from the security row. In landscape the same object is
			// also given to the service row, so both share those margins.
			LinearLayout.LayoutParams serviceParams = (LinearLayout.LayoutParams) security.getLayoutParams();
			LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
			if(isLandscape){
				serviceParams.setMargins(0, DensityUtil.dp2px(context_, 31.5f), 0, 0);
				leftParams.setMargins(DensityUtil.dp2px(context_, 42.0f), DensityUtil.dp2px(context_, 45.0f), 0, 0);
				service.setLayoutParams(serviceParams);
			}else{
				serviceParams.setMargins(0, DensityUtil.dp2px(context_, 8.0f), 0, 0);
				leftParams.setMargins(0, DensityUtil.dp2px(context_, 8.0f), 0, 0);
				//退出按钮样式更改
				LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) logoutButton.getLayoutParams();
				btnParams.setMargins(0, DensityUtil.dp2px(context_, 50.0f), 0, 0);
				logoutButton.setLayoutParams(btnParams);
				logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
				logoutButton.setBackgroundResource(Res.drawable("pay_submit"));
			}

			security.setLayoutParams(serviceParams);
			leftLayout.setLayoutParams(leftParams);

			//fetch auto login 
			XDLoginService.fetchAutoLoginUrl();
			XDLoginService.fetchGameName();
			TextView usernameTipTextView = (TextView) findViewById(Res.id("username"));
			usernameTipTextView.setText(XDUser.getUserName());
			
			String xdId = XDUser.getUser().getXdId();
			// A null or empty xdId falls back to the user's ID when building the avatar request.
			if (xdId == null || xdId.length() == 0) {
				xdId = XDUser.getUser().getID();
			}
			XDHTTPService.getImage("https://bbs.vendor.example/ucenter/avatar.php?uid=" + xdId, new XDHTTPService.bitmapHandler() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					// A downloaded avatar replaces the default with a thinner 2 dp border.
					userPortrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(XDView.this.context_, 2.0f)));
				}
			});
		}

		logoutButton .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					JSONObject object = new JSONObject();
					object.put(XDSensorsAnalyticsProperties.UT_02, "logout");
					String ut_06 = XDUser.getUser().isGuester() ? "guest" : "official";
					object.put(XDSensorsAnalyticsProperties.UT_06 , ut_06);
					SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, object);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (XDUser.getUser().isGuester()) {
					// Guests are warned that logging out may lose the account. The first button
					// opens binding. The second logs out locally, then through XDPlatform.
					XDView.alert(XDView.this.context_,"您现在使用的是游客账号，注销后容易丢失账号信息，建议您绑定星河账号！", "", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							XDView.this.showBind();
							
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							XDUser.logout();
							XDPlatform.getInstance().logout(new XDNotification.Logout() {
								@Override
								public void done() {
									// Guest logout callback: when isNeedCallback is false, it is
									// set to true and result 6 is reported. Otherwise result 7 is
									// reported. For example, the first logout with the flag false
									// sends 6, and a later one sends 7. The view closes in both
									// cases.
									if(!XDPlatform.isNeedCallback) {
										 XDPlatform.isNeedCallback = true;
										 XDCore.getInstance().getRetInfo().onResult(6, "");
									} else {
										XDCore.getInstance().getRetInfo().onResult(7, "");
									}
									XDView.close();
								}
							});
						}
					},"马上绑定", "继续退出");
				} else {
					// Signed-in users get a plain confirmation, and cancelling does nothing.
					XDView.alert(XDView.this.context_,"确定要退出？", "", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							XDUser.logout();
							XDPlatform.getInstance().logout(new XDNotification.Logout() {
								@Override
								public void done() {
									// For signed-in users a false isNeedCallback is only flipped
									// to true with no result sent. A true flag reports result 7.
									if(!XDPlatform.isNeedCallback) {
										 XDPlatform.isNeedCallback = true;
									} else {
										XDCore.getInstance().getRetInfo().onResult(7, "");
									}
									XDView.close();
								}
							});
						}
					},"取消", "确定");
				}
			}
		});

		// Upgrade opens the bind page and tracks an upgrade event. Only guests see this entry.
		upgradeAcount .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				XDView.this.showBind();
				
				try {
					JSONObject object = new JSONObject();
					object.put(XDSensorsAnalyticsProperties.UT_02, "upgrade");
					object.put(XDSensorsAnalyticsProperties.UT_06, "guest");	
					SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, object);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		final LinearLayout security = (LinearLayout)findViewById(Res.id("security"));
		final LinearLayout service= (LinearLayout)findViewById(Res.id("service"));

		// Security and service share one pattern: track the tap, prompt guests to upgrade, and
		// send other users to the web page.
		security.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject object = new JSONObject();
					object.put(XDSensorsAnalyticsProperties.UT_02, "security");
					String ut_06 = XDUser.getUser().isGuester() ? "guest" : "official";
					object.put(XDSensorsAnalyticsProperties.UT_06 , ut_06);
					SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, object);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (XDUser.getUser().isGuester()) {
					// Both choices in the guest prompt send a TT event with "now" or "later" and
					// the source "security". Only "now" opens the bind page.
					XDView.alert(XDView.this.context_,"游客需要先升级账号，是否现在去升级？","", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							XDView.this.showBind();
							try {
								JSONObject object = new JSONObject();
								object.put(XDSensorsAnalyticsProperties.TT_01, "1");
								object.put(XDSensorsAnalyticsProperties.TT_02, "now");
								object.put(XDSensorsAnalyticsProperties.TT_04, "security");
								SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT, object);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								JSONObject object = new JSONObject();
								object.put(XDSensorsAnalyticsProperties.TT_01, "1");
								object.put(XDSensorsAnalyticsProperties.TT_02, "later");
								object.put(XDSensorsAnalyticsProperties.TT_04, "security");
								SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT, object);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},"现在就去", "稍后再说");
				}else{
					// Signed-in users go straight to the account security page.
					XDViewCore.openWebView("https://www.vendor.example/security/");
				}
			}
		});

		service.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject object = new JSONObject();
					object.put(XDSensorsAnalyticsProperties.UT_02, "service");
					String ut_06 = XDUser.getUser().isGuester() ? "guest" : "official";
					object.put(XDSensorsAnalyticsProperties.UT_06 , ut_06);
					SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, object);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (XDUser.getUser().isGuester()) {
					// Same guest prompt as the security entry, with "service" as the TT source.
					XDView.alert(XDView.this.context_,"游客需要先升级账号，是否现在去升级？", "", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							XDView.this.showBind();
							try {
								JSONObject object = new JSONObject();
								object.put(XDSensorsAnalyticsProperties.TT_01, "1");
								object.put(XDSensorsAnalyticsProperties.TT_02, "now");
								object.put(XDSensorsAnalyticsProperties.TT_04, "service");
								SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT, object);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){
							try {
								JSONObject object = new JSONObject();
								object.put(XDSensorsAnalyticsProperties.TT_01, "1");
								object.put(XDSensorsAnalyticsProperties.TT_02, "later");
								object.put(XDSensorsAnalyticsProperties.TT_04, "service");
								SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT, object);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},
							"现在就去", "稍后再说");
				}else{
					// Signed-in users open customer service through openService rather than
					// openWebView.
					XDViewCore.openService("https://www.vendor.example/service/");
				}
			}
		});
		setUpCloseButton();
		show();
	}

	/**点VC登陆按钮，进入VC登陆H5界面。
	 */
	@Override
	public void showVCLogin(Boolean fromStartView){
		// VC login always uses the web page, whatever the flag says.
		XDView.openWebView("https://www.vendor.example/oauth/vcwrap?scheme=jsios");
	}

	/** 用户点击微信按钮时启动微信API，如果用户未安装微信客户端或设置了使用网页登录，打开微信网页登陆入口。
	 */
	public void showWXLogin(Context context){
		// The WeChat API is created on first use with the configured WeChat app id.
		if(WXAPIHelper.getWxApi() == null) {
			WXAPIHelper.init(context, XDCore.getWXAppId());
		}

		// The native client is used only when WeChat is installed and web login is not forced.
		// Otherwise the web login page opens with the app id as client_id.
		if (WXAPIHelper.getWxApi().isWXAppInstalled()  //通过SDK判断是否安装了微信 
				&& !XDPlatform.getInstance().isUseWXWeb() 
				 ) { 
			//已安装微信客户端且未设置使用网页登录，直接通过微信客户端授权
			if(XDCore.getWXAppId().equals(XDStartView.generalWxAppId)) {
				XDPlatform.getInstance().loginWithWX(ActivityManager.getInstance().currentActivity());
			} else {
				// The request asks for the snsapi_userinfo scope. WeChat echoes the state value
				// back in its auth response.
				final SendAuth.Req req = new SendAuth.Req();  
				req.scope = "snsapi_userinfo";
				req.state = "xdcompt";
				XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),"等待应用授权", false, false);
				XDPlatform.isIn3rdActivity = true;
				// The request is sent 500 ms after the progress bar and isIn3rdActivity are set,
				// on the calling thread's Handler.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						WXAPIHelper.getWxApi().sendReq(req);
					}
				}, 500);
			}

			// The wechat LT event is sent only on the native-client path, not for web login.
			try {
				JSONObject object = new JSONObject();
				object.put(XDSensorsAnalyticsProperties.LT_01, "wechat");
				SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			XDView.openWebView("https://www.vendor.example/oauth/sdk_weixin_login?client_id="+XDCore.getInstance().getAppId(), context);
		}
	}

	/**显示一个微信登陆入口（二维码）
	 */
	public void showWechatQRCode(final Boolean isFromStartView){
		// Same structure as showQQLoginDirect, but it loads the WeChat QR-code login page.
		setView(Res.layout("little_web"));
		ImageButton backButton = (ImageButton)findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if(isFromStartView) {
					XDPlatform.getInstance().openLogin(XDPlatform.getLis());
				}
			}
		});
		setUpWebView("https://www.vendor.example/oauth/weixin_login?twoauth=xdsdk");
		show();
	}

	/**
	 * Listener for QQ SDK login callbacks. onComplete drops null and empty responses and passes
	 * the rest to doComplete.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Log.d("返回为空","登录失败");
				return;
			}
			// The cast assumes the SDK delivers a JSONObject. Any other type would throw
			// ClassCastException.
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Log.d("返回为空", "登录失败");
				return;
			}
			Log.d("登录成功",response.toString());

			doComplete(jsonResponse);
		}

		/**
		 * Empty hook: a subclass overrides it to consume a non-empty login response.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			// Errors and cancellation are only logged, and no screen or flag changes.
			Log.d("error","onError: " + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Log.d("取消", "onCancel: ");
		}
	}


}
