/*
 * An abstract dialog base for the SDK's full-screen views: it gives a fixed-size window a scale
 * and scroll offset that fit the screen, and swaps inflated layouts into one inner container. It
 * builds the server-selection, recharge, order-history and voucher screens from JSON that arrives
 * in XDServerService callbacks. Server lists are absolutely positioned buttons in a FrameLayout;
 * containerHeight holds the running vertical offset, and each button's tag encodes either a server
 * or a "more" group for one shared click listener. On the recharge screen, each server choice asks
 * the service whether the user has a role there and stores the answer in isSubmit, which the
 * submit listeners read later. Static helpers open alerts, browsers and web views, and outcomes
 * are reported as numeric codes to XDCore's result callback.
 */
package com.xd.sdklib.helper;

import android.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both constructors run init, so layout, mInflater, scale and screenSize are set before any helper
 * below runs; the constructor's context must be an Activity because getDisplayMetrics casts it.
 */
@SuppressLint("InflateParams") public abstract class XDViewCore extends Dialog implements XDViewIF {
	/**
	 * Static, so the orientation passed to the latest constructor decides getXDWindowSize for
	 * every instance, including ones built earlier.
	 */
	protected static Boolean isLandscape = false;
	/**
	 * Only the number of entries matters: setView pushes one per PUSH and pops one per POP, and
	 * dismiss empties it.
	 */
	protected Stack<R.integer> animStack;
	protected Activity containerActivity;
	public Context context_;
	protected LinearLayout layout;
	protected LinearLayout layoutall;
	protected LayoutInflater mInflater;
	protected ProgressDialog progressDialog;
	protected float scale;
	protected DisplayMetrics screenSize;
	/**
	 * Played servers, each an object with "sname", "sid" and "app"; null until setUpAlipayButton's
	 * callback fills it, and setServerList does nothing while it is null.
	 */
	protected JSONArray history = null;
	/**
	 * Holds the optional "jsandroid" and "js" server arrays that the server list screens read.
	 */
	protected JSONObject all = null;
	/**
	 * Written asynchronously by the recharge screen's server spinner and read only when a submit
	 * button is clicked, so it reflects the latest check that has finished.
	 */
	protected Boolean isSubmit = false;
	/**
	 * Amount string passed to XDPayActivity.startAlipay; the fee spinner overwrites it on each
	 * selection.
	 */
	protected String alifee = "100";

	/**
	 * Maps a group title to the server array last drawn under that title; removing before putting
	 * replaces an earlier entry with the same title.
	 */
	private JSONObject subMenu = new JSONObject();
	/**
	 * Layout constants are in unscaled units; every use multiplies them by scale and rounds with
	 * +0.5f.
	 */
	private final Integer MAX_PER_LINE = 3;
	private final Integer BUTTON_WIDTH = 143;
	private final Integer BUTTON_HEIGHT = 31;
	private final Integer BUTTON_SPACING = 4;
	private final Integer LEFT_BASE = 0;
	/**
	 * Running top offset, in unscaled units, where the next label or button row is placed;
	 * setServerList resets it to 50 and setMoreServerList to 0 before drawing.
	 */
	private Integer containerHeight = 50;
	private final Integer liquanHeight = 100;
	
	/**
	 * Sizes the dialog window to the fixed design size from getXDWindowSize and shrinks the inner
	 * layout on phones, so the whole window keeps one layout and only its visual scale changes.
	 */
	@SuppressLint("NewApi") private void init(Context context, Boolean isLandscape) {
		// A transparent window background lets the inflated dialoglayout draw its own frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		animStack = new Stack<R.integer>();


		XDViewCore.isLandscape = isLandscape;
		// Raw metrics are read first; setScreenSize then swaps width and height when the platform
		// is landscape but the display reports portrait.
		screenSize = getDisplayMetrics(context);
		screenSize = setScreenSize(screenSize);
		Log.v("log", "screenSize = "+screenSize.toString());
		context_ = context;
		mInflater = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// layoutall is the window's root view; layout is the inner container that every setView
		// call empties and refills.
		layoutall = (LinearLayout)mInflater.inflate(Res.layout("dialoglayout"), null);
		layout = (LinearLayout)layoutall.findViewById(Res.id("dialoglayout"));
		// The inner container and the window below get the same pixel size, converted from the
		// landscape or portrait design size.
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				DensityUtil.dp2px(context_, getXDWindowSize().widthPixels)
						 , DensityUtil.dp2px(context_, getXDWindowSize().heightPixels)));

		setContentView(layoutall);
		hideNavigationBar();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height =  DensityUtil.dp2px(context_, getXDWindowSize().heightPixels);
		params.width = DensityUtil.dp2px(context_, getXDWindowSize().widthPixels);
		// Dims what lies behind the dialog to 30 percent.
		params.dimAmount = 0.3f;
		getWindow().setAttributes(params);
		
		// The pad check uses XDPlatform's context, not the constructor's, so both must be
		// Activities.
		if(isPad(getDisplayMetrics(XDPlatform._context)))
			scale = 1;
		else scale = 2f/3f;

		// setScaleX/Y only change drawing, not measured size, so the scaled content is centred in
		// a full-size box; the scroll below compensates when that box is larger than the screen.
		layout.setScaleX(scale);
		layout.setScaleY(scale);
		if (XDViewCore.isLandscape){
			// Example: a converted window height of 1170 px on a 1080 px tall screen gives y =
			// (1170 - 1080) / 2 = 45, so the content scrolls up 45 px to centre it.
			if (DensityUtil.dp2px(context_, getXDWindowSize().heightPixels) > screenSize.heightPixels){
				float y = (DensityUtil.dp2px(context_, getXDWindowSize().heightPixels) - screenSize.heightPixels) / 2.0f;
				layoutall.scrollTo(0, (int) y);
			}
		}else{
			// Portrait applies the same centring horizontally when the window is wider than the
			// screen.
			if (DensityUtil.dp2px(context_, getXDWindowSize().widthPixels) > screenSize.widthPixels){
				float x = (DensityUtil.dp2px(context_, getXDWindowSize().widthPixels) - screenSize.widthPixels) / 2.0f;
				layoutall.scrollTo((int) x, 0);
			}
		}
	}
	
	/**
	 * Defaults to portrait, which also resets the shared static isLandscape to false.
	 */
	public XDViewCore(Context context) {
		super(context, Res.style("dialog"));
		init(context ,false);
	}
	
	public XDViewCore(Context context, Boolean isLandscape){
		super(context, Res.style("dialog"));
		init(context ,isLandscape);

	}
	
	/**
	 * Draws an optional group label and then the group's servers as a grid of MAX_PER_LINE buttons
	 * per row, advancing containerHeight as it goes; maxNo <= 0 draws every entry.
	 */
	private void addAGroupToView(FrameLayout layout, String title, JSONArray list, Integer maxNo) {
		try {
			// A null title draws no label and records nothing in subMenu; the "more" views call it
			// this way.
			if (title != null) {
				
				subMenu.remove(title);
				subMenu.put(title, list);
				
				TextView serverGroupText = new TextView(context_);
				serverGroupText.setText(title);
				serverGroupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				serverGroupText.setTextColor(context_.getResources().getColor(Res.color("serverlist_label")));
				serverGroupText.setBackgroundResource(Res.color("none"));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(int)(400 * scale + 0.5f), (int)(20 * scale + 0.5f));
				params.leftMargin = (int)(LEFT_BASE * scale + 0.5f);
				params.topMargin = (int)(containerHeight * scale + 0.5f);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				serverGroupText.setLayoutParams(params);

				layout.addView(serverGroupText);

				// The label takes 25 units, so the first button row starts just below it.
				containerHeight += 25;
			}
			
			for (int i=0; i<list.length(); i++) {
				final JSONObject server = list.getJSONObject(i);
				final String sname = server.getString("sname");
				// Column offset: column 0 is at 0, column 1 at 147 and column 2 at 294 units.
				final Integer leftPosition = (BUTTON_WIDTH + BUTTON_SPACING) * (i % MAX_PER_LINE);
				
				// Example with maxNo 6 and 8 servers: indices 0 to 4 become server buttons and
				// index 5 becomes the "more" button in the last column of row two, then the loop
				// stops.
				if (maxNo > 0 && list.length() > maxNo && i >= maxNo - 1) {
					final Button serverMoreButton = addButtonToView(layout, "更多", leftPosition, 0);
					// The tag lets serverSelect tell a "more" button from a server and carries the
					// group title to showMoreServers.
					serverMoreButton.setTag("more-"+title);
					
					break;
				}
				
				// A new row starts at every multiple of MAX_PER_LINE after the first entry, 38
				// units below the previous one.
				if (i > 0 && i % MAX_PER_LINE == 0) {
					containerHeight += 38; 
				}
				
				final Button serverButton = addButtonToView(layout, sname, leftPosition, 0);
				// The tag packs app, sid and name with dashes; serverSelect splits it back with a
				// limit of 3.
				serverButton.setTag(server.get("app")+"-"+server.get("sid")+"-"+sname);
			}
			
			// Closes the last row so the next group's label starts below it; if a JSONException
			// interrupts the loop, this step and the remaining entries are skipped.
			containerHeight += 38; 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one button at the given unscaled column offset and at the current containerHeight, so
	 * callers must advance containerHeight before asking for a new row.
	 */
	private Button addButtonToView(FrameLayout layout, String title, Integer marginLeft, int res) {
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int)(BUTTON_WIDTH * scale + 0.5f), (int)(BUTTON_HEIGHT * scale + 0.5f));
		params.leftMargin = (int)((LEFT_BASE + marginLeft) * scale + 0.5f);
		params.topMargin = (int)(containerHeight * scale + 0.5f);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		final Button button = new Button(context_);
		button.setLayoutParams(params);
		// A res of 0, as every caller here passes, removes the default button background.
		button.setBackgroundResource(res);
		button.setPadding(0, 0, 0, 0);
		button.setGravity(Gravity.CENTER);
		button.setText(title);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		// Every button, "more" included, shares the serverSelect listener, which decides from the
		// tag what a click means.
		button.setOnClickListener(serverSelect());
		
		layout.addView(button);

		return button;
	}
	
	public static void alert(final Context context, final CharSequence msg) {
		alert(context, msg, null);
	}
	
	/**
	 * Shows a one-button alert; a null listener still dismisses the dialog when the button is
	 * pressed.
	 */
	public static void alert(final Context context, final CharSequence msg, DialogInterface.OnClickListener listener) {
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setButton(DialogInterface.BUTTON_POSITIVE, "确定", listener);
		ad.setMessage(msg);
		ad.show();
	}
	
	/**
	 * Not cancelable, so the back key cannot close it and the user must choose one of the two
	 * buttons.
	 */
	public static void alert(Context context, CharSequence message, CharSequence title,
			DialogInterface.OnClickListener okButton, DialogInterface.OnClickListener cancelButton,
			String okButtonTitle, String cancelButtonTitle) {
		new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setPositiveButton(okButtonTitle, okButton)
				.setNegativeButton(cancelButtonTitle, cancelButton)
				.setCancelable(false)
				.show();
	}
	
	public static void alert(Context context, CharSequence message, CharSequence title,
			DialogInterface.OnClickListener okButton, DialogInterface.OnClickListener cancelButton,
			String okButtonTitle, String cancelButtonTitle, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setPositiveButton(okButtonTitle, okButton)
				.setNegativeButton(cancelButtonTitle, cancelButton)
				.setOnCancelListener(cancelListener)
				.setCancelable(false)
				.show();
	}
	

	public static void alert(final CharSequence msg) {
		alert(msg, null);
	}
	
	/**
	 * Builds on the activity ActivityManager reports as current, so it needs no context from the
	 * caller.
	 */
	public static void alert(final CharSequence msg, DialogInterface.OnClickListener listener) {
		AlertDialog ad = new AlertDialog.Builder(ActivityManager.getInstance().currentActivity()).create();
		ad.setButton(DialogInterface.BUTTON_POSITIVE, "确定", listener);
		ad.setMessage(msg);
		ad.show();
	}
	

	/**
	 * Returns Build.VERSION.SDK_INT; layout code below uses it to apply extra sizing on API 10 and
	 * lower.
	 */
	private int checkApiVersion() {
		int version = 0;
		try {
			version = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e){
		}
		return version;
	}
	
	/**
	 * Closes the platform's root dialog and finishes the container activity; serverSelect calls it
	 * after starting a game.
	 */
	public static void close() {
		XDPlatform.getInstance().closeRootDialog();
		ActivityManager.getInstance().finishActivity(XDViewActivity.class);
	}
	
	/**
	 * Multiplies by density, adds 0.5 and halves the result; with density 3.0, 270 gives (810 +
	 * 0.5) / 2 = 405.25, truncated to 405.
	 */
	public static int dip2px(Integer dipValue) {
		final float scale = XDPlatform._context.getResources().getDisplayMetrics().density;
		return (int) (((dipValue * scale + 0.5f))/2.0f);
	}
	
	/**
	 * The context is cast to Activity, so any other Context fails with a ClassCastException.
	 */
	protected static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric;
	}
	
	/**
	 * Same orientation-corrected metrics that init stores in screenSize, computed for XDPlatform's
	 * context.
	 */
	public static DisplayMetrics getScreenSize() {
		DisplayMetrics screenSize = getDisplayMetrics(XDPlatform._context);
		screenSize = setScreenSize(screenSize);
		return screenSize;
	}

/**
 * Repeats init's rule: 1 on pads, 2/3 elsewhere.
 */
public static float getTransformScale(){
	float windowScale = 1f;
	if(isPad(getDisplayMetrics(XDPlatform._context)))
		windowScale = 1;
	else windowScale = 2f/3f;
	return windowScale;
}

	/**
	 * Returns a new object each time with the fixed design size for the current shared
	 * orientation; init passes these values through DensityUtil.dp2px before using them as pixels.
	 */
	public static DisplayMetrics getXDWindowSize() {
		DisplayMetrics size = new DisplayMetrics();
		if(isLandscape){
			size.widthPixels = 577;
			size.heightPixels = 390;
		}else{
			size.widthPixels = 435;
			size.heightPixels = 495;
		}
		return size;
	}
	
	/**
	 * Returns true only when the keyboard was actually hidden; false when no input manager is
	 * available.
	 */
	public static Boolean hideInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		return false;
	}
	
	/**
	 * Estimates the diagonal in inches as pixel diagonal over densityDpi; 1080x1920 at 420 dpi
	 * gives about 5.2 and counts as a phone, while 1600x2560 at 320 dpi gives about 9.4 and counts
	 * as a pad.
	 */
	public static boolean isPad(DisplayMetrics dm) {
		double x = Math.pow(dm.widthPixels, 2);
		double y = Math.pow(dm.heightPixels, 2);
		double diagonal = Math.sqrt(x + y) / dm.densityDpi;
		return diagonal > 6.5;
	}
	
	/**
	 * True only when the focused view is an EditText and the touch lies outside its window bounds;
	 * the comparisons are strict, so a touch exactly on an edge counts as outside.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each voucher button gets its own listener that keeps its voucher object and asks for
	 * confirmation through makeSureInfo.
	 */
	@SuppressLint("ResourceAsColor") private View.OnClickListener liquanPay(final JSONObject liquan) {
		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				makeSureInfo(liquan);
			}
			
		};
	}
	
	/**
	 * Wraps the target in the auto-login redirect before handing it to an external browser through
	 * ACTION_VIEW.
	 */
	protected static void openBrowser(String targetUrl) {
		String url = XDLoginService.getAutoLoginUrlWithRedirect(targetUrl);
		Log.d("open Browser", url);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		XDPlatform._context.startActivity(i);
	}
	
	/**
	 * Opens the wrapped URL inside XDWebView with the openService extra set.
	 */
	protected static void openService(String url) {
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Intent intent = new Intent(XDPlatform._context, XDWebView.class);
		intent.putExtra("url", url);
		intent.putExtra("openService", true);
		XDPlatform._context.startActivity(intent);
	}
	
	/**
	 * The Intent is built against XDPlatform's context but started from the given one; a callback
	 * is stored in Callbacks and only the returned id travels as the extra.
	 */
	private static void openWebView(Context context, String url, com.xd.sdk.Callback callback) {
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Log.e("open webview", url);
		Intent i = new Intent(XDPlatform._context, XDWebView.class);
		i.putExtra("url", url);
		if(callback != null) i.putExtra("callback", Callbacks.register(callback));
		context.startActivity(i);
	}
	
	protected static void openWebView(String url){
		openWebView(url, XDPlatform._context);
	}

	protected static void openWebView(String url, Context context){
		openWebView(context, url, null);
	}

	protected static void openWebView(String url, com.xd.sdk.Callback callback){
		openWebView(XDPlatform._context, url, callback);
	}
	
	/**
	 * Decodes a button tag: "more-<title>" opens that group's full list, and anything else is read
	 * as app, sid and name to start the game on that server.
	 */
	private View.OnClickListener serverSelect() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String info = (String)((Button)v).getTag();
				// With limit 3 the name keeps its own dashes, so "10-3-S-1" gives app "10", sid
				// "3" and name "S-1".
				String parts[] = info.split("-", 3);
				if (parts[0].contentEquals("more")) {
					showMoreServers(parts[1]);
				} else {
					final JSONObject server = new JSONObject();
					try {
						server.put("app", parts[0]);
						server.put("sid", parts[1]);
						server.put("servername", parts[2]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					XDPlatform.getInstance().startGameWithSelectedServer(server);
					close();
				}

			}
		};
	}

	/**
	 * Mutates and returns the same object, swapping sides only when the platform is landscape and
	 * width is less than height, so 1080x1920 becomes 1920x1080.
	 */
	private static DisplayMetrics setScreenSize(DisplayMetrics screenSize) {
		boolean isLandscape = XDPlatform.getLandscape();
		if (isLandscape && screenSize.widthPixels < screenSize.heightPixels) {
			int x = screenSize.widthPixels;
			screenSize.widthPixels = screenSize.heightPixels;
			screenSize.heightPixels = x;
		}
		return screenSize;
	}
	
	/**
	 * Adds top and bottom shadow views over serverlist_layout, placed by top margins computed from
	 * scale and the stored screen height.
	 */
	private void setUpServerListView() {
		final FrameLayout layout = (FrameLayout)findViewById(Res.id("serverlist_layout"));

		FrameLayout.LayoutParams topShadowParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(12.5f * scale + 0.5f));
		topShadowParams.topMargin = (int)(42 * scale + 0.5f);
		topShadowParams.gravity=Gravity.TOP;

		FrameLayout.LayoutParams bottomShadowParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(12.5f * scale + 0.5f));
		// The bottom shadow sits 50 scaled units above the stored screen height; on API 10 and
		// lower bottom gravity is used instead.
		bottomShadowParams.topMargin = screenSize.heightPixels - (int)(50 * scale + 0.5f);
		int apiVersion = checkApiVersion();
		if (apiVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
			bottomShadowParams.gravity=Gravity.BOTTOM;
		else
			bottomShadowParams.gravity=Gravity.TOP;
		ImageView topShadowImage = new ImageView(context_);
		ImageView bottomShadowImage = new ImageView(context_);
		topShadowImage.setLayoutParams(topShadowParams);
		bottomShadowImage.setLayoutParams(bottomShadowParams);
		topShadowImage.setPadding(0, 0, 0, 0);
		bottomShadowImage.setPadding(0, 0, 0, 0);
		topShadowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bottomShadowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(topShadowImage);
		layout.addView(bottomShadowImage);
		
	}	
	
	/**
	 * The order matters: setView must inflate serverlist_all before the setup methods look up its
	 * back, close and list views.
	 */
	private void showMoreServers(String groupName) {
		setView(Res.layout("serverlist_all"));
		setUpServerBackButton();
		setUpCloseButton();
		setMoreServerList(groupName);

		show();
	}

	/**
	 * Reads isSubmit at click time, not when the listener is made, so it reflects the latest
	 * server check that has finished.
	 */
	private View.OnClickListener submitAlipay(final String sid) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				if (isSubmit){
					AlertDialog.Builder builder = new AlertDialog.Builder(context_);
					builder.setMessage("请用户认准北辰互娱官方充值平台和官方联运平台为Android端唯一充值平台，由用户通过其他非官方渠道进行充值而造成的充值异常等一切不利后果，由玩家承担。");
			        builder.setTitle("提示");
			        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			    			// alifee is also read only when the notice is confirmed, so the latest
			    			// fee selection is charged.
			    			XDPayActivity.startAlipay(alifee, sid);
			            }
			        });
			        builder.create().show();
				}else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context_);
					builder.setMessage("该服务器没有游戏角色");
			        builder.setTitle("提示");
			        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
			        });
			        builder.create().show();
				}
			}
			
		};
	}
	
	/**
	 * Sends a voucher payment for the given server when the user has a role there; the reply
	 * counts as success only when its "res" field is the string "true".
	 */
	private View.OnClickListener submitLiquan(final String sid, final JSONObject liquan) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				if (isSubmit){
					XDServerService.liquanPay(new XDNotification.LiquanPay(){

						@Override
						public void loaded(JSONObject resultInfo) {
							if ("true".equals(resultInfo.optString("res"))) paySuccess();
							else payFail();
						}
						
					}, liquan, sid);
				}else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context_);
					builder.setMessage("该服务器没有游戏角色");
			        builder.setTitle("提示");
			        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
			        });
			        builder.create().show();
				}
			}
			
		};
	}
	
	/**
	 * Needs history to be loaded, since the parallel arrays are sized from it; setUpAlipayButton
	 * calls this only after history arrives.
	 */
	public void alipayReady() {setView(Res.layout("alipay"));
		
		final TextView userNameText = (TextView) findViewById(Res.id("username"));
		
		try {
			ArrayList<String> strList = new ArrayList<String>();  
			// sidlist and serverapp are indexed like the spinner's items, so a spinner position
			// maps straight to its server.
			final String[] sidlist =  new String[history.length()];
			final String[] serverapp =  new String[history.length()];
			  for(int i=0;i<history.length();i++) {
				  
				  JSONObject server = history.getJSONObject(i);
				  strList.add(server.getString("sname")); 
				  sidlist[i] = server.getString("sid");
				  serverapp[i] = server.getString("app");
			 }
			  
			  String[] serverNames = strList.toArray(new String[strList.size()]);   
			  
			  Spinner serverSpinner = (Spinner) findViewById(Res.id("Spinner01")); 
			  Spinner feeSpinner = (Spinner) findViewById(Res.id("Spinner02"));
			  
			  ArrayAdapter<String> serverAdapter = new ArrayAdapter<String>(context_, Res.layout("spinnerlayout"), serverNames);
			  serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        serverSpinner.setAdapter(serverAdapter); 

	        final String[] feeNames= {"10元", "20元", "50元","100元", "300元","500元"};
	        final String[] feeValues= {"10", "20", "50","100", "300","500"};
	         
	        ArrayAdapter<String> feeAdapter = new ArrayAdapter<String>(context_, Res.layout("spinnerlayout"), feeNames); 
	        feeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        feeSpinner.setAdapter(feeAdapter); 
        
        
        OnItemSelectedListener serverLis = new OnItemSelectedListener() {     
            public void onItemSelected(AdapterView<?> parent, View view,     
                    int position, long id) {
            	
            	// Each server selection starts a role check; its callback rebinds the submit
            	// button to this server's sid and records the answer in isSubmit.
            	final String sid =  sidlist[position];
            	final String app = serverapp[position];
            	 XDServerService.checkUserPlayed(new XDNotification.CheckUserPlayed() {

                     @Override
                     public void loaded(JSONObject userInfo, JSONObject params) {
                    	 try {
							// A reply without "res" throws, which is caught here, leaving isSubmit
							// and the submit button's earlier binding unchanged.
							if (userInfo.getString("res").equals("true")) isSubmit = true;
							else isSubmit = false;
							final ImageButton submitButton = (ImageButton) findViewById(Res.id("submitButton"));
							submitButton.setOnClickListener(submitAlipay(sid));
						} catch (JSONException e) {
							e.printStackTrace();
						}

                     }
                 }, sid, null, app);
            }     
            public void onNothingSelected(AdapterView<?> parent) {     
            }     
        };
        
        OnItemSelectedListener feeLis = new OnItemSelectedListener() {     
            public void onItemSelected(AdapterView<?> parent, View view,     
                    int position, long id) {
            	// The amount shown is ten times the fee: picking "100" stores alifee "100" and
            	// shows 1000 followed by the unit label.
            	String fee = feeValues[position];
            	alifee = fee;
            	Integer xd = Integer.parseInt(fee)*10;
        		final TextView xdtext = (TextView) findViewById(Res.id("fee_val"));
        		xdtext.setText(xd.toString()+"元宝");
            }     
            public void onNothingSelected(AdapterView<?> parent) {     
            }     
        };
        
        serverSpinner.setOnItemSelectedListener(serverLis);   
        feeSpinner.setOnItemSelectedListener(feeLis);   
	        serverSpinner.setVisibility(View.VISIBLE);  
	        
	        
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try block, so the account name is shown even when the server list failed
		// to parse.
		userNameText.setText("账    号："+XDUser.getUserName());
		setUpCloseButton();
		setUpChargeButton();
		
		show();
	}

	/**
	 * Emptying the stack means the first POP after reopening replaces the view without a slide
	 * animation.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (animStack != null) {
			animStack.clear();
		}
	}
	
	/**
	 * A tap outside the focused text field hides the keyboard, and when hiding succeeded the tap
	 * is consumed so it does not also reach the view underneath.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				if (hideInputMethod(context_, v))
					return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	protected void finishContainerActivity() {
		ActivityManager.getInstance().finishActivity(XDViewActivity.class);
	}
	
	/**
	 * Shows the "web" layout with a back button that cancels, then opens the QR payment page, the
	 * code appended to the redirected URL, through openWebView.
	 */
	public void gotoAlipayQRcode(String qrcode) {
		String aliqrUrl = "https://www.vendor.example/orders/pay/";
		String url = XDLoginService.getAutoLoginUrlWithRedirect(aliqrUrl);
		Log.d("AliQR CODE", url);
		setView(Res.layout("web"));
		setUpAlipayBackButton();
		openWebView(url + qrcode);
	}
	
	/**
	 * On API 19 and later hides the navigation bar with sticky immersive mode;
	 * onWindowFocusChanged applies it again each time the dialog regains focus.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public void hideNavigationBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().setAttributes(params);
		}
	}
	
	/**
	 * Compares references, so an equal but different Context object still counts as changed.
	 */
	public boolean isContextChanged(Context context) {  
		if (context_ != context)
			return true;  
		return false;  
	}
	
	/**
	 * Takes the server from history at the recharge spinner's current position; optJSONObject
	 * gives null for any position outside the array, and the method then returns without asking.
	 */
	public void makeSureInfo(final JSONObject liquan){
		final JSONObject server = history.optJSONObject(((Spinner) findViewById(Res.id("Spinner01"))).getSelectedItemPosition());
		if (server == null) return;
		alert(context_, "使用" + liquan.optString("par_value") + "元礼券充值到" + server.optString("sname") + "？", "提示",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Calls the voucher submit listener directly with a null view, which it never
				// reads, so the same isSubmit check applies as for a button click.
				submitLiquan(server.optString("sid"), liquan).onClick(null);
			}
		}, null, "确认", "取消");
	};
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if( hasFocus ) {
			hideNavigationBar();
		}
	}
	
	/**
	 * Shows little_web with a visible back button that runs the caller's handler, then loads the
	 * auto-login-wrapped URL; backHandle must not be null.
	 */
	protected void openLittleWebView(String url, final XDBackButtonHandle backHandle) {
		setView(Res.layout("little_web"));
		ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backHandle.execute();
			}
		});

		String realUrl = XDLoginService.getAutoLoginUrlWithRedirect(url);
		setUpWebView(realUrl);
		show();
	}
	
	public void payFail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context_);
		builder.setMessage("充值失败，请重试");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        builder.create().show();
	}
	
	public void paySuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context_);
		builder.setMessage("充值成功！");
        builder.setTitle("恭喜您");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        builder.create().show();
	}
	
	
	public void setContainerActivity(Activity activity) {
		containerActivity = activity;
	}
	
	/**
	 * Redraws one group with no label and no cap; the title must match one of the three group
	 * titles setServerList uses, otherwise only the shadows are added.
	 */
	protected void setMoreServerList(String serverGroup) {
		FrameLayout layout = (FrameLayout)findViewById(Res.id("serverlist_all"));
		layout.removeAllViews();

		containerHeight = 0;
		try {
			Log.d("click",serverGroup);
			if (serverGroup.contentEquals("我玩过的服务器")) {
				int groupLength = history.length();
				int apiVersion = checkApiVersion();
				// On API 10 and lower the frame gets explicit minimum sizes: 20 units per server
				// above 15 entries, for example 400 for 20 servers, and at least 400 otherwise.
				if (apiVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					if (groupLength > 15)
						layout.setMinimumHeight(groupLength * 20);
					else
						layout.setMinimumHeight(400);
					layout.setMinimumWidth(655);
				}
				addAGroupToView(layout, null, history, -1);
			} else if (serverGroup.contentEquals("服务器列表")) {
				int groupLength = all.getJSONArray("jsandroid").length();
				int apiVersion = checkApiVersion();
				if (apiVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					layout.setMinimumHeight(groupLength * 20);
					layout.setMinimumWidth(655);
				}
				addAGroupToView(layout, null, all.getJSONArray("jsandroid"), -1);
			} else if (serverGroup.contentEquals("网页版服务器")) {
				int groupLength = all.getJSONArray("js").length();
				int apiVersion = checkApiVersion();
				if (apiVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					layout.setMinimumHeight(groupLength * 20);
					layout.setMinimumWidth(655);
				}
				addAGroupToView(layout, null, all.getJSONArray("js"), -1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setUpServerListView();
	}
	
	/**
	 * Draws the current-server header and up to three groups, then dismisses progressDialog and
	 * shows the dialog; nothing happens while history or all is null.
	 */
	protected void setServerList() {
		if ( history != null && all != null ) {
			FrameLayout layout = (FrameLayout)findViewById(Res.id("serverlist"));
			int apiVersion = checkApiVersion();
			if (apiVersion <= Build.VERSION_CODES.GINGERBREAD_MR1){

				layout.setMinimumHeight(600);
				// With scale 2/3 each button is (int)(95.33 + 0.5) = 95 px wide, so the minimum
				// width is 95 * 3 + 4 * 2 = 293.
				layout.setMinimumWidth((int)(BUTTON_WIDTH * scale + 0.5f) * MAX_PER_LINE +
						BUTTON_SPACING * (MAX_PER_LINE - 1));
			}
			layout.removeAllViews();
			
			// Starting at 50 leaves room for the header row placed at a top margin of 10.
			containerHeight = 50;
			LinearLayout serverListInfo = new LinearLayout(context_);
			final TextView serverListLabel = new TextView(context_);
			final TextView serverListCurrent = new TextView(context_);
			serverListLabel.setTextColor(context_.getResources().getColor(Res.color("serverlist_label")));
			serverListCurrent.setTextColor(context_.getResources().getColor(Res.color("serverlist_current")));
			serverListLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			serverListCurrent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			serverListLabel.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			serverListCurrent.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			params1.topMargin = (int)(10 * scale + 0.5f);
			serverListInfo.setLayoutParams(params1);
			serverListInfo.setOrientation(LinearLayout.HORIZONTAL);
			serverListInfo.setGravity(Gravity.CENTER_HORIZONTAL);
			
			serverListInfo.addView(serverListLabel);
			serverListInfo.addView(serverListCurrent);
			layout.addView(serverListInfo);
			
			try {
				serverListLabel.setText("当前所在服务器：");
				final JSONObject server = history.optJSONObject(0);
				// An empty history leaves the current-server label blank instead of failing.
				final String servername = server == null ? "" : server.getString("sname");
				serverListCurrent.setText(servername);
				// Each group is capped at 6, so a long group shows five servers and a "more"
				// button.
				addAGroupToView(layout, "我玩过的服务器", history, 6);
				if (all.has("jsandroid"))
					addAGroupToView(layout, "服务器列表", all.getJSONArray("jsandroid"), 6);
				if (all.has("js"))
					addAGroupToView(layout, "网页版服务器", all.getJSONArray("js"), 6);
				} catch (JSONException e) {
				e.printStackTrace();
			}
			
			setUpServerListView();
			// progressDialog is not created in this class, so a subclass must set it before this
			// runs.
			progressDialog.dismiss();
			show();
		}
	}
	
	/**
	 * Backing out of the payment page dismisses the dialog, shows a cancel toast and reports code
	 * 19.
	 */
	protected void setUpAlipayBackButton() {
		final ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Toast.makeText(context_, "支付取消", Toast.LENGTH_SHORT).show();
				XDCore.getInstance().getRetInfo().onResult(19, "");
			}
		});
	}
		
	/**
	 * The order matters: history is stored, alipayReady inflates the layout holding the history
	 * button and voucher list, and only then are those views wired and filled.
	 */
	public void setUpAlipayButton() {
		XDServerService.getPlayedHistory(new XDNotification.ServerHistory() {
			@Override
			public void loaded(JSONArray servers) {
				history = servers;
				alipayReady();
				findViewById(Res.id("history")).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startCheckHistory();
					}
				});
				startLiquan();
			}
		});
	}
	
	/**
	 * Returns to the bind or login view with POP, so setView pops animStack and slides in from the
	 * left.
	 */
	protected void setUpBackButton(final Boolean isFromBindView) {
		final ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (isFromBindView) {
					showBind(AnimationEnum.POP);
				} else {
					showLogin(AnimationEnum.POP);
				}
			}
		});
	}
	
	/**
	 * The back button on these screens reloads the recharge screen, fetching the played history
	 * again.
	 */
	protected void setUpChargeButton() {
		final ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setUpAlipayButton();
			}
		});
	}
	
	/**
	 * The close button's tag chooses the result code: "UserCenter" reports 2 on the first close
	 * (setting isNeedCallback) and 10 afterwards; "Login" does the same while binding and reports
	 * 5 otherwise; "Register" ends binding silently or reports 5, and reports 2 instead when
	 * isNeedCallback was still false.
	 */
	protected void setUpCloseButton() {
		final ImageButton closeButton = (ImageButton) findViewById(Res.id("close"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (v.getId() == Res.id("close")) {
					Integer retType = null;
					if (v.getTag().equals("UserCenter")) {
						if (!XDPlatform.isNeedCallback) {
							XDPlatform.isNeedCallback = true;
							retType = 2;
						} else {
							retType = 10;
						}
					} else if (v.getTag().equals("Login")) {
						if (XDPlatform.isBinding) {
							XDPlatform.isBinding = false;
							if (!XDPlatform.isNeedCallback) {
								XDPlatform.isNeedCallback = true;
								retType = 2;
							} else {
								retType = 10;
							}
						} else {
							retType = 5;
						}
					} else if ("Register".equals(v.getTag())) {
						if (XDPlatform.isBinding) {
							XDPlatform.isBinding = false;
						} else {
							retType = 5;
						}
						if (!XDPlatform.isNeedCallback) {
							XDPlatform.isNeedCallback = true;
							retType = 2;
						}
					}
					// The dialog and its container activity are closed before the result is
					// reported; other tags report nothing.
					dismiss();
					finishContainerActivity();
					if (retType != null) {
						XDCore.getInstance().getRetInfo().onResult(retType, "");
					}
				}
			}
		});
	}
	
	protected void setUpServerBackButton() {
		final ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServerList();
			}
		});
	}
	
	/**
	 * Configures the "web" WebView so this dialog handles navigation itself, copies login cookies
	 * into the HTTP client after the OAuth callbacks, and reports a finished payment.
	 */
	@SuppressLint("SetJavaScriptEnabled") protected void setUpWebView(String url) {
		final ProgressBar progressbar = (ProgressBar)findViewById(Res.id("webview_progressbar"));
		
		final WebView webView = (WebView) findViewById(Res.id("web"));
		WebSettings webSettings = webView.getSettings();
		Log.e("AliQRPay", url);
		// In emulator pay mode a desktop user agent string is used instead of the default.
		if(XDCore.isEmulatorPay()){
			webSettings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
		}
		webView.setWebViewClient(new WebViewClient() {
			// Set once a payment-site URL has been followed; the next page on the SDK's own domain
			// is then taken as payment success.
			private boolean isPaidflag = false;
			@Override
			public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
				Log.d("Web", "doUpdateVisitedHistory: "+url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Every finished page is set to an initial scale of 57 percent, and payment-site
				// pages are scrolled to their "content" element.
				view.setInitialScale(57);
				if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
					view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
				}
				Log.d("Web", "Finished loading URL: " + url);
				if(url.contains("oauth/weixin_callback")){
					// copy the WebView's cookies into the HTTP client's cookie store
					PersistentCookieStore store = new PersistentCookieStore(XDPlatform._context);
					CookieManager cookieManager = CookieManager.getInstance();

					String cookieString = cookieManager.getCookie("http://www.vendor.example/");
					// The header is split on semicolons and each pair on the first "=", so "k=a=b"
					// keeps "a=b" as the value; every cookie gets version 0, path "/" and the
					// SDK's cookie domain.
					String[] cookieList = cookieString == null ? new String[0] : cookieString.split(";");
					for(String it : cookieList) {
						String[] keyValue = it.trim().split("=", 2);
						BasicClientCookie cookie = new BasicClientCookie(keyValue[0], keyValue[1]);
						cookie.setVersion(0);
						cookie.setDomain(".sdkhost.example");
						cookie.setPath("/");
						store.addCookie(cookie);
					}

					// Installing the filled store in the shared HTTP client makes later API calls
					// carry the web login, after which checkUser runs.
					XDHTTPService.inistallize_client().setCookieStore(store);
					XDPlatform.getInstance().checkUser();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("Web", "Error: " + description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the WebView never navigates by itself: OAuth callback and
				// payment-success URLs are handled here without loading, and every other URL is
				// loaded explicitly.
				Log.d("Web", "Processing webview url click..."+url);
				if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
					isPaidflag = true;
				}

				if(url.contains("/m/oauth_callback")){
					PersistentCookieStore store = new PersistentCookieStore(XDPlatform._context);
					CookieManager cookieManager = CookieManager.getInstance();

					String cookieString = cookieManager.getCookie("http://www.vendor.example/");
					String[] cookieList = cookieString == null ? new String[0] : cookieString.split(";");
					for(String it : cookieList) {
						String[] keyValue = it.trim().split("=", 2);
						BasicClientCookie cookie = new BasicClientCookie(keyValue[0], keyValue[1]);
						cookie.setVersion(0);
						cookie.setDomain(".sdkhost.example");
						cookie.setPath("/");
						store.addCookie(cookie);
					}

					XDHTTPService.inistallize_client().setCookieStore(store);
					XDPlatform.getInstance().checkUser();
				} else if (isPaidflag == true && url.matches("^(http|https)://.*\\.vendor\\.example/.*")) {
					// The flag is cleared so one payment reports success, code 17, only once.
					isPaidflag = false;
					dismiss();
					Toast.makeText(context_, "支付成功", Toast.LENGTH_SHORT).show();
					 XDCore.getInstance().getRetInfo().onResult(17, "");
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(android.webkit.WebView view, int newProgress) {
				// The layout may lack a progress bar, hence the null check; it hides at 100
				// percent and reappears for any lower value.
				if (progressbar != null){
					if (newProgress == 100){
						progressbar.setVisibility(View.GONE);
					} else{
						if (progressbar.getVisibility() == View.GONE)
							progressbar.setVisibility(View.VISIBLE);
						progressbar.setProgress(newProgress);
					}
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		// JavaScript is required for the scroll script injected in onPageFinished, and caching is
		// off so each visit fetches fresh pages.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		webView.loadUrl(url);
	}
	
	/**
	 * Replaces the whole inner container, so findViewById calls made afterwards see only the newly
	 * inflated layout's views.
	 */
	protected void setView(int layout) {
		this.layout.removeAllViews();
		this.layout.addView(mInflater.inflate(layout, null));
	}
	
	/**
	 * PUSH slides the new view in from the right and POP from the left.
	 */
	protected void setView(int layout, AnimationEnum type) {
		this.layout.removeAllViews();
		this.layout.addView(mInflater.inflate(layout, null));
		
		// the stack only counts pushed views, so POP animates only when something was pushed
		Animation animation = null;
		if (type == AnimationEnum.PUSH) {
			animStack.push(new R.integer());
			animation = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_right_slide"));
		} else if (type == AnimationEnum.POP && !animStack.isEmpty()) {
			animStack.pop();
			animation = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_left_slide"));
		}
		// A null animation, as with no type or a POP on an empty stack, clears any previous
		// animation so the swap is instant.
		this.layout.setAnimation(animation);
	}
	
	protected void setView(View view) {
		this.layout.removeAllViews();
		this.layout.addView(view);
	}
	
	@Override
	public void show() {
		// Calling show on an already showing dialog is skipped, so screens can call it after each
		// refresh.
		if (!isShowing()) {
			super.show();
		}
	}
	
	public void show(int layout) {
		setView(layout);
		show();
	}
	
	/**
	 * Fetches the order history and draws it as a table with server, amount, payment method, time
	 * and status columns, or a single message when the list is empty.
	 */
	public void startCheckHistory() {
		XDServerService.getOrdersHistory(new XDNotification.OrderHistory(){
			@SuppressLint("ResourceAsColor") @Override
			public void loaded(JSONArray list) {
				try {
					setView(Res.layout("histroy"));
					final FrameLayout layout = (FrameLayout)findViewById(Res.id("history_list"));
					layout.removeAllViews();
					
					if (list.length() > 0) {
						TableLayout tl = new TableLayout(context_);
						TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						tl.setLayoutParams(params);
						
						TableRow tr_head = new TableRow(context_);
						tr_head.setPadding(1, 1, 1, 1);
						tr_head.setBackgroundColor(context_.getResources().getColor(Res.color("tableborder")));
						TextView label_d1 = new TextView(context_);
						TextView label_d2 = new TextView(context_);
						TextView label_d3 = new TextView(context_);
						TextView label_d4 = new TextView(context_);
						TextView label_d5 = new TextView(context_);

						label_d1.setText("服务器");
						label_d3.setText("金额");
						label_d2.setText("支付方式");
						label_d4.setText("支付时间");
						label_d5.setText("状态");
						
						// One LayoutParams instance is shared by every cell, with 1 px margins, so
						// the border colour behind the rows shows as grid lines.
						TableRow.LayoutParams paramsRow = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						paramsRow.setMargins(1, 1, 1, 1);
						tr_head.addView(label_d1);
						tr_head.addView(label_d3);
						tr_head.addView(label_d2);
						tr_head.addView(label_d4);
						tr_head.addView(label_d5);
						tl.addView(tr_head);
						
						label_d1.setLayoutParams(paramsRow);
						label_d3.setLayoutParams(paramsRow);
						label_d2.setLayoutParams(paramsRow);
						label_d4.setLayoutParams(paramsRow);
						label_d5.setLayoutParams(paramsRow);
						
						label_d1.setBackgroundColor(XDViewCore.this.context_.getResources().getColor(Res.color("tableheader")));
						label_d3.setBackgroundColor(XDViewCore.this.context_.getResources().getColor(Res.color("tableheader")));
						label_d2.setBackgroundColor(XDViewCore.this.context_.getResources().getColor(Res.color("tableheader")));
						label_d4.setBackgroundColor(XDViewCore.this.context_.getResources().getColor(Res.color("tableheader")));
						label_d5.setBackgroundColor(XDViewCore.this.context_.getResources().getColor(Res.color("tableheader")));
						
						label_d1.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
						label_d3.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
						label_d2.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
						label_d4.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
						label_d5.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
				
						label_d1.setGravity(Gravity.CENTER);
						label_d3.setGravity(Gravity.CENTER);
						label_d2.setGravity(Gravity.CENTER);
						label_d4.setGravity(Gravity.CENTER);
						label_d5.setGravity(Gravity.CENTER);
						for(int i=0 ; i < list.length() ; i++) {
							TableRow tr = new TableRow(context_);
							tr.setPadding(1, 0, 1, 1);
							tr.setBackgroundColor(context_.getResources().getColor(Res.color("tableborder")));
							final JSONObject r = list.getJSONObject(i);
							TextView label_1 = new TextView(context_);
							TextView label_2 = new TextView(context_);
							TextView label_3 = new TextView(context_);
							TextView label_4 = new TextView(context_);
							TextView label_5 = new TextView(context_);

							
							label_1.setPadding(2, 5 , 2, 5);
							label_2.setPadding(2, 5 , 2, 5);
							label_3.setPadding(2, 5 , 2, 5);
							label_4.setPadding(2, 5 , 2, 5);
							label_5.setPadding(2, 5 , 2, 5);
							
							label_1.setLayoutParams(paramsRow);
							label_2.setLayoutParams(paramsRow);
							label_3.setLayoutParams(paramsRow);
							label_4.setLayoutParams(paramsRow);
							label_5.setLayoutParams(paramsRow);
							
							label_1.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
							label_2.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
							label_3.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
							label_4.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
							label_5.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
							
							label_1.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
							label_2.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
							label_3.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
							label_4.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
							label_5.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
							
							label_1.setGravity(Gravity.CENTER);
							label_2.setGravity(Gravity.CENTER);
							label_3.setGravity(Gravity.CENTER);
							label_4.setGravity(Gravity.CENTER);
							label_5.setGravity(Gravity.CENTER);
							// A "0" chargeTime shows "0"; otherwise the last three characters of
							// userChargeTime are cut, so "12:30:45" shows as "12:30".
							String chargeTime = "0";
							if (!r.getString("chargeTime").equals("0")){
								String userChargeTime = r.getString("userChargeTime");
								chargeTime = userChargeTime.substring(0, userChargeTime.length()-3);
							} 
							label_1.setText(r.getString("serverName"));
							// Column widths go through dip2px, which halves its density-scaled
							// result.
							label_1.setWidth(dip2px(270));
							label_3.setText(r.getString("appAmount") + "元");
							label_3.setWidth(dip2px(130));
							label_2.setText(r.getString("paymentName"));
							label_2.setWidth(dip2px(150));
							label_4.setText(chargeTime);
							label_4.setWidth(dip2px(250));
							label_5.setText(r.getString("statusCN"));
							label_5.setWidth(dip2px(150));
							
							tr.addView(label_1);
							tr.addView(label_3);
							tr.addView(label_2);
							tr.addView(label_4);
							tr.addView(label_5);
								
							tl.addView(tr);

						}
						layout.addView(tl);
					} else {
						final TextView error = new TextView(context_);
						error.setText("没有您的充值记录！");
						error.setGravity(Gravity.CENTER);
						error.setTextColor(context_.getResources().getColor(Res.color("serverlist_label")));
						layout.addView(error);
					}

					// A missing field in any order throws before this point, so the history layout
					// is already in place but show is not called.
					show();
					
					setUpCloseButton();
					setUpChargeButton();
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				
			}
			
		});
	}
	
	/**
	 * Adds one button per voucher to liquan_list, which exists only after alipayReady has inflated
	 * the recharge layout.
	 */
	public void startLiquan(){
		XDServerService.getLiquanList(new XDNotification.Liquan() {
			@Override
			public void loaded(JSONArray liquans) {
				LinearLayout list = (LinearLayout) findViewById(Res.id("liquan_list"));
				for (int i = 0; i < liquans.length(); i++) {
					Button button = new Button(context_);
					button.setText("使用" + liquans.optJSONObject(i).optString("par_value") + "元礼券");
					button.setOnClickListener(liquanPay(liquans.optJSONObject(i)));
					list.addView(button);
				}
			}
		});
	};
	
	/**
	 * Moves focus to the first empty field and returns without an alert; login starts only when
	 * both fields are filled.
	 */
	protected void submitLogin(EditText account, EditText password) {
		if (account.getText().toString().length() <= 0) {
			Log.d("login", "用户名空");
			account.requestFocus();
			return;
		} else if (password.getText().toString().length() <= 0) {
			Log.d("login", "密码空");
			password.requestFocus();
			return;
		}
		
		Log.d("login", "开始登录");
		XDLoginService.loginWithUsername(account.getText().toString(), password.getText().toString());
	}
	
	/**
	 * Checks run in order, so only the first problem is reported: empty account, password or
	 * confirmation, then a password under 6 characters, then a mismatch.
	 */
	protected void submitRegister(EditText account, EditText password,
			EditText confirmpwd) {
		if (account.getText().toString().length() <= 0) {
			Log.d("register", "用户名空");
			account.requestFocus();
			return;
		} else if (password.getText().toString().length() <= 0) {
			Log.d("register", "密码空");
			password.requestFocus();
			return;
		} else if (confirmpwd.getText().toString().length() <= 0) {
			Log.d("register", "确认密码空");
			confirmpwd.requestFocus();
			return;
		} else if (password.getText().toString().length() < 6) {
			Log.d("register", "至少6位");
			XDView.alert("密码至少6位");
			password.requestFocus();
			return;
		} else if (!confirmpwd.getText().toString().contentEquals(password.getText().toString())) {
			Log.d("register", "确认密码不相同");
			XDView.alert("确认密码不相同");
			confirmpwd.requestFocus();
			return;
		}
		
		Log.d("register", "开始注册");
		XDLoginService.register(account.getText().toString(), password.getText().toString(), confirmpwd.getText().toString());
	}
	
	/**
	 * Email is optional and unvalidated; the phone and code fields must not be empty and the
	 * password needs at least 6 characters.
	 */
	protected void submitRegister(EditText account, EditText password,
			EditText email,EditText telephone,EditText securitycode ) {
		if (account.getText().length() <= 0) {
			Log.d("register", "用户名空");
			account.requestFocus();
			return;
		} else if (password.getText().length() <= 0) {
			Log.d("register", "密码空");
			password.requestFocus();
			return;
		} else if (password.getText().length() < 6) {
			Log.d("register", "至少6位");
			XDView.alert("密码至少6位");
			password.requestFocus();
			return;
		}  else if(telephone.getText().length() <= 0) {
			Log.d("register", "电话号码空");
			XDView.alert("请输入电话号码");
			telephone.requestFocus();
			return;
		}else if(securitycode.getText().length() <= 0) {
			XDView.alert("请输入收到的验证码");
			securitycode.requestFocus();
			return;
		}
		
		
		Log.d("register", "开始注册");
		String emailstr = email.getText().toString();
		// An empty email field falls back to the field's hint text.
		if(emailstr.length() <= 0){
			emailstr = email.getHint().toString();
		}
		XDLoginService.register(account.getText().toString(), password.getText().toString(), emailstr,telephone.getText().toString(),securitycode.getText().toString());
	}
	
	/**
	 * Sends the entered code, alerting instead when it is empty; the field is cleared after a
	 * reply whose error mentions the verification-code word and does not ask for a captcha.
	 */
	protected void submitTwoAuth(final TextView codev){
		final CharSequence code = codev.getText();
		if (TextUtils.isEmpty(code)) {
			XDView.alert("请输入验证码");
			return;
		}
		XDLoginService.loginWithCode(code.toString(),
				new JsonHttpResponseHandler() {
					// Set in onSuccess and read in onFinish, so the clearing depends on the reply
					// having been handled first.
					private boolean clearCode;
					
					@Override
					public void onFailure(Throwable e) {
						XDPlatform.dismissProgressBar();
						Toast.makeText(XDPlatform._context, "网络连接失败", Toast.LENGTH_SHORT).show();
					};
					
					@Override
					public void onFinish() {
						if (clearCode && codev != null) {
							codev.setText(null);
						}
					}
					
					@Override
					public void onSuccess(JSONObject result) {
						if (result.has("error") && !result.optBoolean("needCaptcha")) {
							String error = result.optString("error");
							this.clearCode = error != null && error.contains("验证码");
						}
					}
					
				});
	}
}
