/*
 * Facade a game calls to drive the account, login and payment flows of the SDK. Everything funnels
 * results into one static OnResultListener as an integer code plus text. Once
 * setCallback(XDCallback) has run, that listener posts the code to mainHandler, which calls the
 * matching game callback on the main thread. initSDK must follow setCallback: it stores the appid,
 * sets up XDPlatform and analytics, then loads per-app settings (WeChat, QQ, Ping++ and other ids)
 * from the server into static fields. login, pay and the user center all work through the
 * XDPlatform singleton and XDUser's login state.
 */
package com.xd.xdsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pingplusplus.android.Pingpp;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.QQAPIHelper;
import com.xd.sdklib.helper.WXAPIHelper;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class XDCore {
	public static final String SOURCE = "";
	public static final String TAG = XDCore.class.getSimpleName();
	public final static String ucentBbs_text = "将神论坛";
	public final static String ucentBbs_src = "http://bbs.gamesdk.example/forum.php";

	public final static String ucentWeb_text = "将神官网";
	public final static String ucentWeb_src = "http://game.gamesdk.example/";

	/**
	 * Copied into Pingpp.DEBUG during initialization.
	 */
	public static final boolean DEBUG_MODE = true;
	public static final String gameName = "js";
	public static final String gameNameClient = "jsandroid";
	/**
	 * Prefix for getSiteURL; the OAuth hosts are separate and only OAUTHHOST_V2 is used here, for
	 * the appid_info request.
	 */
	public static final String HOST = "http://www.gamesdk.example";
	public static final String OAUTHHOST = "https://api.gamesdk.example/v1";
	public static final String OAUTHHOST_V2 = "https://api.gamesdk.example/v2";
	private static final int REQUEST_EXTERNAL_STORAGE = 99;
	private static String[] PERMISSIONS_STORAGE = {
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public static final String gameDisplayName = "将神";
	/**
	 * Written by goonInitSDK during initSDK; read by pay, the analytics super property, getAppId
	 * and the QQ/WeChat login services.
	 */
	private static String appid = "";
	/**
	 * Set at most once by setCallback(XDCallback), and only after lis, so a non-null value here
	 * implies lis is non-null too.
	 */
	private static XDCallback xdCallback;
	/**
	 * Single sink for all result codes; every onResult call in this class goes through it.
	 */
	private static OnResultListener lis;
	private static boolean isAccountSwitch = false;
	private static boolean isPaying = false;
	/**
	 * Becomes true only in the appid_info success path, and is reset to false on network failure
	 * so initSDK can be retried.
	 */
	private static boolean isInited = false;
	/**
	 * Turned on by setEmulatorPay and never turned off in this class; read through isEmulatorPay.
	 */
	private static boolean isAlipayEmulator = false;
	private static EmulatorPayType emulatorPayType = EmulatorPayType.XD_EMULATOR_WITH_PAY;
	/**
	 * This and the following ids start as empty strings and are overwritten only by values from
	 * the appid_info response.
	 */
	private static String wxAppId = "";
	private static String qqAppId = "";
	private static String pingppAppId = "";
	private static String alipayEname = "";
	private static String wxQrcodeAppid = "";
	private static String kfApp = "";
	private static String relationConfirmed = "";
	private static boolean isBundleIdError = false;

	protected static boolean showWelcome = true;

	// 神策分析服务器
	static final String SA_SERVER_URL = "https://sc.analytics.example:4006/sa";
	static final String SA_CONFIGURE_URL = "https://sc.analytics.example:4006/config/";
	// 神策分析DEBUG模式选项
	static final SensorsDataAPI.DebugMode SA_DEBUG_MODE = SensorsDataAPI.DebugMode.DEBUG_OFF;

	/** 在主线程中把结果码分发给游戏方设置的回调 */
	public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages posted before a game callback exists are dropped rather than queued.
			if (xdCallback == null) {
				return;
			}
			// Code table: 0/1 init, 2/5/6 login, 7/8 logout, 17/18/19 pay, 24 guest bind; msg.obj
			// carries the error text for the failure codes.
			switch (msg.what) {
			case 0:
				xdCallback.onInitSucceed();
				break;
			case 1:
				xdCallback.onInitFailed((String) msg.obj);
				break;
			case 2:
				// The token is read when the message is handled on the main thread, not when the
				// code was posted.
				xdCallback.onLoginSucceed(XDUser.getUser().getToken());
				break;
			case 5:
				xdCallback.onLoginCanceled();
				break;
			case 6:
				xdCallback.onLoginFailed((String) msg.obj);
				break;
			// Code 7 (no user remains) and code 8 (a user is still logged in) both reach the game
			// as a logout success.
			case 7:
			case 8:
				xdCallback.onLogoutSucceed();
				break;
			case 17:
				xdCallback.onPayCompleted();
				break;
			case 18:
				xdCallback.onPayFailed((String) msg.obj);
				break;
			case 19:
				xdCallback.onPayCanceled();
				break;
			case 24:
				xdCallback.onGuestBindSucceed(XDUser.getUser().getToken());
				break;
			// Codes such as 9 (user center opened), 12 (game exit) and 16 (account switch) are
			// posted but have no game callback.
			default:
				break;
			}
		}
	};

	public enum EmulatorPayType {
		XD_EMULATOR_WITH_PAY, XD_EMULATOR_NO_PAY
	}

	private boolean forceLogin = true;
	private String currentSid;
	private String currentServerName;
	private String currentApp;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	protected static volatile XDCore platform = null;

	public static XDCore getInstance() {
		if (platform == null) {
			synchronized (XDCore.class) {
				if (platform == null) {
					platform = new XDCore();
				}
			}
		}
		return platform;
	}

	;

	/**
	 * SDK版本号。
	 * 
	 * @return :版本号字符串
	 */
	public static String getSDKVersion() {
		return "3.1.5";
	}

	/**
	 * A random UUID with hyphens removed, giving 32 hex characters; pay uses it when the caller
	 * supplies no OrderId.
	 */
	public static String getOrderId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The emulator flag is set even when aType is null; in that case the pay type keeps its
	 * previous value, which is XD_EMULATOR_WITH_PAY by default.
	 */
	public void setEmulatorPay(EmulatorPayType aType) {
		isAlipayEmulator = true;
		if (aType == null)
			return;
		setEmulatorPayType(aType);
	}

	/**
	 * 初始化。
	 * 
	 * @param activtity
	 *            :上下文
	 * @param a_appid
	 *            :APP ID
	 * @param unuseParam1
	 *            :废弃参数。仅占位
	 * @param unuseParam2
	 *            :废弃参数。仅占位
	 * @param aOrientation
	 *            :游戏界面方向，0表示横屏，其它值表示竖屏
	 */
	public void initSDK(Activity activtity, String a_appid, String unuseParam1,
			String unuseParam2, int aOrientation) {
		// The two placeholder parameters are dropped; only activity, appid and orientation reach
		// the static overload.
		initSDK(activtity, a_appid, aOrientation);
	}

	/**
	 * 初始化。
	 * 
	 * @param activity
	 *            :上下文
	 * @param appid
	 *            :APP ID
	 * @param aOrientation
	 *            :游戏界面方向，0表示横屏，其它值表示竖屏
	 */
	@SuppressLint("InlinedApi")
	public static void initSDK(final Activity activity, final String appid,
			final int aOrientation) {
		// Checks run in order and stop at the first failure: already initialized, then no
		// callback, then a null appid, then an empty appid. From the third check on, xdCallback is
		// set, so lis is non-null.
		if (isInited) {
			Log.e(TAG, "已经进行过初始化");
		} else if (xdCallback == null) {
			// 未设置callback时结果监听器也为空
			if (lis != null) {
				lis.onResult(1, "没有设置callback");
			}
			Log.e(TAG, "没有设置callback");
		} else if (appid == null) {
			lis.onResult(1, "没有设置appID");
			Log.e(TAG, "没有设置appID");
		} else if (appid.isEmpty()) {
			lis.onResult(1, "appID不能为空");
			Log.e(TAG, "appID不能为空");
		} else {

			// Orientation changes, the progress bar and toasts all touch the UI, so the rest of
			// setup runs on the activity's UI thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// XDPlatform receives the listener and appid before getInstance(activity,
					// landscape) builds the platform.
					XDPlatform.set(lis, appid);
					XDPlatform.setActivity(activity);
					// Only 0 selects sensor landscape; any other value, for example 1 or -1,
					// selects sensor portrait.
					if (0 == aOrientation) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}

					XDPlatform.getInstance(activity, aOrientation == 0);

					// The appid must be stored before initSensorsAnalytics runs, because that
					// method reads the static appid for the xd_appid super property.
					goonInitSDK(appid, aOrientation);

					// 初始化神策分析
					initSensorsAnalytics(activity);

					/** 进入初始化逻辑 */
					Pingpp.DEBUG = DEBUG_MODE;
					// Each of the three response handlers dismisses this progress bar before it
					// reports a result.
					XDPlatform.showProgressBar(ActivityManager.getInstance()
							.currentActivity());
					// Request URL is OAUTHHOST_V2 + "/sdk/appid_info?client_id=" + appid; for
					// appid "abc" the query ends "client_id=abc".
					XDHTTPService.get(OAUTHHOST_V2 + "/sdk/appid_info"
							+ "?client_id=" + appid, null,
							new JsonHttpResponseHandler() {

								@Override
								public void onFailure(Throwable error,
										JSONObject response) {
									XDPlatform.dismissProgressBar();
									lis.onResult(1,
											error.getMessage());
									isInited = false;
								}

								@Override
								public void onSuccess(JSONObject response) {
									XDPlatform.dismissProgressBar();
									// 读取应用配置
									try {
										// Each key is applied only when present and its value is
										// not the text "null", so a missing or null id leaves the
										// empty default in place.
										if (response.has("pingpp_appid")) {
											if (!response.getString("pingpp_appid")
													.equals("null")) {
												setPingppAppId(response
														.getString("pingpp_appid"));
											}
										}
										if (response.has("wx_appid")) {
											if (!response.getString("wx_appid")
													.equals("null")) {
												setWXAppId(response
														.getString("wx_appid"));
											}
										}
										// A QQ id of "0" is treated like "null" and ignored.
										if (response.has("qq_appid")) {
											if (!response.getString("qq_appid")
													.equals("null")
													&& !response.getString(
															"qq_appid").equals(
															"0")) {
												setQqAppId(response
														.getString("qq_appid"));
											}
										}
										if (response.has("alipay_ename")) {
											if (!response.getString("alipay_ename")
													.equals("null")) {
												setAlipayEname(response
														.getString("alipay_ename"));
											}
										}
										if (response.has("wx_qrcode_appid")) {
											if (!response.getString(
													"wx_qrcode_appid").equals(
													"null")) {
												setWxQrcodeAppid(response
														.getString("wx_qrcode_appid"));
											}
										}
										if (response.has("kf_app")) {
											if (!response.getString("kf_app")
													.equals("null")) {
												XDCore.setKfApp(response
														.getString("kf_app"));
											}
										}
										if (response.has("relation_confirmed")) {
											if (!response.getString(
													"relation_confirmed")
													.equals("null")) {
												setRelationConfirmed(response
														.getString("relation_confirmed"));
											}
										}

									} catch (Exception e) {
										lis.onResult(1,
												e.getMessage());
									}
									// Uses the ids just loaded, or empty strings if the server
									// sent none.
									WXAPIHelper.init(XDPlatform._context,
											getWXAppId());
									QQAPIHelper.init(XDPlatform._context,
											getQqAppId());
									// A second success after init already completed reports code 1
									// instead of re-running init.
									if (!isInited) {
										lis.onResult(0, "");
										isInited = true;
									} else {
										lis.onResult(1, "内部错误");
									}
								}

								@Override
								public void onFailure(Throwable error) {
									XDPlatform.dismissProgressBar();
									lis.onResult(1,
											error.getMessage());
									Toast.makeText(XDPlatform._context,
											"网络连接失败", Toast.LENGTH_SHORT)
											.show();
									isInited = false;
								}
							});
				}
			});

		}

	}

	/**
	 * Only records the appid; the orientation argument is not used.
	 */
	private static void goonInitSDK(String appid, int aOrientition) {
		XDCore.appid = appid;
	}

	/**
	 * The first sharedInstance call configures the SDK with the server and config URLs. The second
	 * looks the instance up by context and attaches xd_appid to every event it records.
	 */
	private static void initSensorsAnalytics(Activity aActivity) {
		SensorsDataAPI.sharedInstance(aActivity, SA_SERVER_URL,
				SA_CONFIGURE_URL, SA_DEBUG_MODE);
		try {
			JSONObject properties = new JSONObject();
			properties.put("xd_appid", appid);
			SensorsDataAPI.sharedInstance(aActivity).registerSuperProperties(
					properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * 登录
	 */
	public static void login() {
		// Runs on the activity XDPlatform holds from initSDK, so login assumes init has set that
		// activity.
		XDPlatform.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				XDPlatform.getInstance().checkLoginUser();
			}
		});

	}

	@Deprecated
	private void accountSwitch(Context aContext) {
		// Marks the switch, clears the local user, then logs out of the platform. If a user is
		// logged in afterwards, the switch finishes with code 16; otherwise the login view is
		// opened.
		isAccountSwitch = true;
		XDUser.logout();
		XDPlatform.getInstance().logout(new XDNotification.Logout() {
			@Override
			public void done() {
				if (XDUser.hasLoggedin()) {
					isAccountSwitch = false;
					lis.onResult(16, "");
				} else {
					XDPlatform.getInstance().openLogin();
				}
			}
		});
	}

	private void hideToolBar() {
	}

	private void showToolBar(int visibility) {
	}

	// 在XDCallback回调中登出用户
	public static void logout() {
		// Only logs; the logout sequence below still runs when nobody is logged in.
		if (!isLogined()) {
			Log.e(TAG, "尚未登录");
		}
		// Local state (user, binding flag, open view) is cleared before the platform logout, whose
		// callback decides the result code.
		XDUser.logout();
		XDPlatform.isBinding = false;
		XDView.close();
		// 注销account模块登录
		XDPlatform.getInstance().logout(new XDNotification.Logout() {
			@Override
			public void done() {
				// Code 7 when the logout left no user, 8 when one is still logged in; mainHandler
				// maps both to onLogoutSucceed.
				if (!XDUser.hasLoggedin()) {
					lis.onResult(7, "");
				} else {
					lis.onResult(8, "");
				}
			}
		});
	}

	/**
	 * 弹出退出确认框。
	 */
	public static void exit(final ExitCallback callback) {
		// Confirm maps to callback.onConfirm and cancel to callback.onCancle; the dialog is
		// attached to ActivityManager's current activity.
		XDView.alert(ActivityManager.getInstance().currentActivity(),
				"是否确定退出？", "", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirm();

					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancle();

					}
				}, "确定", "取消");
	};

	@Deprecated
	public void Login(Context aActivity, int mID) {
		login();
	}

	public void pause() {
	}

	// 用户SDK销毁
	public void onDestroy(Context activity) {
	}

	/**
	 * Short-circuits to false when logged out, so XDUser.getUser() is only queried for a logged-in
	 * user.
	 */
	public boolean isBinded() {
		if (!isLogined()) {
			return false;
		}
		return XDUser.getUser().isBinded();
	}

	// 把结果转发给当前的结果监听器
	public final OnResultListener getRetInfo() {
		// The wrapper reads lis on each call, so it forwards to whatever listener is current then,
		// not the one present when it was created.
		return new OnResultListener() {
			@Override
			public void onResult(int code, String msg) {
				lis.onResult(code, msg);
			}
		};
	}

	@Deprecated
	public void logout(Context activity, int a_type) {
		logout();
	}

	/**
	 * 设置结果回调
	 * 
	 * @param alis
	 */
	private static void setCallback(OnResultListener alis) {
		lis = alis;
	}

	/**
	 * 设置游戏方回调，结果经主线程分发
	 * 
	 * @param callback
	 */
	public static void setCallback(XDCallback callback) {
		// Only the first callback is accepted; later calls log an error and change nothing.
		if (xdCallback != null) {
			Log.e(TAG, "已经设置过callback。");
		} else {
			setCallback(new OnResultListener() {
				@Override
				public void onResult(int code, String msg) {
					// The result code becomes msg.what and the text msg.obj, which mainHandler
					// unpacks on the main looper.
					Message message = new Message();
					message.what = code;
					message.obj = msg;
					mainHandler.sendMessage(message);
				}
			});
			xdCallback = callback;
		}
	}

	// 转发Activity返回的结果
	public static void onActivityResultData(int requestCode, int resultCode,
			Intent data) {
		XDPlatform.onActivityResultData(requestCode, resultCode, data);
	}

	public void exit(Context aActivity) {
		// Code 12 has no case in mainHandler, so the game callback is not called. The argument
		// must be an Activity because it is cast before finish().
		lis.onResult(12, "游戏退出");
		((Activity) aActivity).finish();
	}

	/** 拉出用户中心 */
	@Deprecated
	public final void enterPlatform(Context c) {
		openUserCenter();
	}

	/**
	 * 拉出用户中心
	 */
	public static boolean openUserCenter() {
		// Returns true only when a user is logged in; the user center opens on the UI thread and
		// then posts code 9.
		boolean isLoggin = false;
		if (isLogined()) {
			XDPlatform.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XDPlatform.getInstance().openUserCenter_();
					lis.onResult(9, "");
				}
			});
			isLoggin = true;
		}
		return isLoggin;
	}

	public static void setWXAppId(final String appid) {
		XDCore.wxAppId = appid;
	}

	public static String getWXAppId() {
		return XDCore.wxAppId;
	}

	public static String getQqAppId() {
		return qqAppId;
	}

	public static void setQqAppId(String qqAppId) {
		XDCore.qqAppId = qqAppId;
	}

	public static String getPingppAppId() {
		return pingppAppId;
	}

	public static void setPingppAppId(String pingppAppId) {
		XDCore.pingppAppId = pingppAppId;
	}

	public static String getWxQrcodeAppid() {
		return wxQrcodeAppid;
	}

	public static void setWxQrcodeAppid(String wxQrcodeAppid) {
		XDCore.wxQrcodeAppid = wxQrcodeAppid;
	}

	protected static String getKfApp() {
		return kfApp;
	}

	protected static void setKfApp(String kfApp) {
		XDCore.kfApp = kfApp;
	}

	public static String getRelationConfirmed() {
		return relationConfirmed;
	}

	public static void setRelationConfirmed(String relationConfirmed) {
		XDCore.relationConfirmed = relationConfirmed;
	}

	/**
	 * 通过产品付费
	 * 
	 * @param payInfo
	 *            支付信息
	 */
	public static boolean pay(Map<String, String> payInfo) {

		// A showing progress dialog counts as a payment in progress, and the call is refused
		// without any result code.
		if (isPaying()) {
			Log.e(TAG, "正在进行支付流程");
			return false;
		}

		// Not logged in gives code 18, which the game receives as onPayFailed("login first").
		if (!isLogined()) {
			lis.onResult(18, "login first");
			Log.v("XDSDK::payForProduct", "login first");
			return false;
		}

		try {
			// A missing or non-numeric Product_Price throws NumberFormatException, which is caught
			// below as code 18. For example, "600" yields amount 600, while "0" or "-5" fails the
			// check that follows.
			int amount = Integer.valueOf(payInfo.get("Product_Price"));
			if (amount <= 0) {
				lis.onResult(18, "参数错误");
				return false;
			}
			final Map<String, String> params = new HashMap<String, String>();
			params.put("amount", String.valueOf(amount));
			params.put("appid", appid);
			// A caller-supplied OrderId is passed through; otherwise a fresh 32-character id is
			// generated.
			if (payInfo.get("OrderId") == null) {
				params.put("orderid", getOrderId());
			} else {
				params.put("orderid", payInfo.get("OrderId"));
			}
			// The optional caller keys EXT, Sid, Role_Id, Product_Id and Product_Name are copied
			// only when present, under lowercase server names.
			if (payInfo.get("EXT") != null) {
				params.put("ext", payInfo.get("EXT"));
			}

			if (payInfo.get("Sid") != null) {
				params.put("sid", payInfo.get("Sid"));
			}

			if (payInfo.get("Role_Id") != null) {
				params.put("role_id", payInfo.get("Role_Id"));
			}

			if (payInfo.get("Product_Id") != null) {
				params.put("product_id", payInfo.get("Product_Id"));
			}

			if (payInfo.get("Product_Name") != null) {
				params.put("product_name", payInfo.get("Product_Name"));
			}

			XDPlatform.getInstance().Pay(XDPlatform._context, params);

		} catch (NumberFormatException e) {
			e.printStackTrace();
			lis.onResult(18, "参数错误");
			return false;
		}

		// Reached only after a successful hand-off.
		return true;
	}

	@Deprecated
	public void payForProduct(Map<String, String> payInfo) {
		pay(payInfo);
	}

	/**
	 * SDK当前的appid
	 */
	public String getAppId() {
		return appid;
	}

	public static String getAccessToken() {
		// Returns an empty string, not null, when no user is logged in; getUserId follows the same
		// rule.
		return isLogined() ? XDUser.getUser().getToken() : "";
	}

	/**
	 * Plain concatenation, so a_url should begin with "/"; "/pay" yields HOST + "/pay".
	 */
	public static String getSiteURL(String a_url) {
		return HOST + a_url;
	}

	/**
	 * 当前的登陆用户id
	 * 
	 * @return
	 */
	public static String getUserId() {
		return isLogined() ? XDUser.getUser().getID() : "";
	}

	public static boolean isPaying() {
		return XDPlatform.getInstance().isProgressDialogShowing();
	}

	public static boolean isLoggedIn() {
		return isLogined();
	}

	public static boolean isLogined() {
		return XDUser.hasLoggedin();
	}

	// 注册
	public void openRegisterView() {
		// Any logged-in user is cleared before the register view opens.
		XDUser.logout();
		XDPlatform.getInstance().openRegisterView();
	}

	// 普通登陆
	public void loginWithXD() {
		XDPlatform.getInstance().openLoginView();
	}

	// qq登陆
	public void qqLogin(String openID, String accessToken, String expirestime) {
		// XDLoginService takes the access token before the open id, the reverse of this method's
		// parameter order.
		new XDLoginService().getQQUser(lis, appid, accessToken, openID,
				expirestime);
	}

	public void loginWithQQ() {
		XDPlatform.getInstance().loginWithQQ();
	}

	// 微信登录，同一code只请求一次
	public void wxLogin(String code, String state) {
		XDLoginService service = new XDLoginService();
		// Uses characters 3 through 8 of the code as a key, so the code needs at least 9
		// characters. For "abcdefghij" the key is "defghi"; a code repeating the previous key
		// sends no request.
		if (!code.substring(3, 9).equals(wxUntiRepeat)) {
			wxUntiRepeat = code.substring(3, 9);
			service.getWXUser(lis, appid, code, state);
		}
	}

	/**
	 * Holds only the most recent key, so only an immediate repeat is skipped.
	 */
	private static String wxUntiRepeat = "";

	public void loginWithWX(Activity aActivity) {
		XDPlatform.getInstance().loginWithWX(aActivity);
	}

	// 游客登陆
	public void loginWithGuester() {
		XDPlatform.getInstance().loginWithGuester();
	}

	/** 游戏方调用显示虚拟币功能 */
	public static void showVC() {
		// These switches only set flags on the XDPlatform singleton; this one un-hides the virtual
		// currency, and the others hide login entries or choose web login.
		XDPlatform.getInstance().setHideVC(false);
	}

	/** 游戏方调用隐藏QQ列表图标功能 */
	public static void hideQQ() {
		XDPlatform.getInstance().setHideQQ(true);
	}

	/** 游戏方调用隐藏微信列表图标功能 */
	public static void hideWX() {
		XDPlatform.getInstance().setHideWX(true);
	}

	/** 游戏方调用隐藏游客登录列表图标功能 */
	public static void hideGuest() {
		XDPlatform.getInstance().setHideGuester(true);
	}

	/** 游戏方调用使用微信登录网页版功能 */
	public static void setWXWeb() {
		XDPlatform.getInstance().setUseWXWeb(true);
	}

	/** 游戏方调用使用qq登录网页版功能 */
	public static void setQQWeb() {
		XDPlatform.getInstance().setUseQQWeb(true);
	}

	public static EmulatorPayType getEmulatorPayType() {
		return emulatorPayType;
	}

	public static void setEmulatorPayType(final EmulatorPayType emulatorPayType) {
		XDCore.emulatorPayType = emulatorPayType;
	}

	public static String getAlipayEname() {
		return alipayEname;
	}

	public static void setAlipayEname(final String alipayEname) {
		XDCore.alipayEname = alipayEname;
	}

	public static boolean isInited() {
		return isInited;
	}

	/**
	 * Reports the flag set by setEmulatorPay, whatever pay type was chosen.
	 */
	public static final boolean isEmulatorPay() {
		return isAlipayEmulator;
	}

}
