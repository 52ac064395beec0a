/*
 * Shows web pages inside an activity, in one of two modes. In the customer-service mode, three
 * menu entries load sub-pages of the base url. Otherwise the given url loads directly, after the
 * WebView's cookies are cleared. A WebViewClient watches each navigation for a payment flow, login
 * callbacks and an OAuth cookie hand-off; it reports results to XDCore or XDPlatform and then
 * finishes. A 10-second timer per page load swaps in a bundled failure page if progress stays
 * under 50. The WebChromeClient drives the progress bar and the title, and runs an image chooser
 * whose outcome comes back through onActivityResult.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class XDWebView extends Activity
{
    public static final String TAG = XDWebView.class.getSimpleName();
    /**
     * Base address from the "url" extra; the three relative paths below are appended to it by the
     * service menu.
     */
    String url;
    String questionUrl = "form/";
    String issuesUrl = "my_issues/";
    String appealUrl = "appeal_search/";
    WebView webview;
    TextView xd_service_title;
    LinearLayout xd_service_content_layout;
    /**
     * True when started with "openService", which changes what the back button does once history
     * runs out.
     */
    Boolean isOpenServicePage = false;
    /**
     * Set when a navigation matches the payment host pattern; if it is still set when the page
     * closes, result 19 is reported, and a later match on the vendor host reports result 17
     * instead.
     */
    private boolean isPaidflag = false;
    private Context mContext;
    /**
     * Used only as the Message.what code that the timeout task sends to mHandler.
     */
    private final int TIMEOUTMESSAGE = 10000;
    private final int TIMEOUT = 10000;
    /**
     * The pending timeout timer for the current page load; null when no load is being timed.
     */
    private Timer timer = null;

    @SuppressLint("NewApi")
    private void serviceST(String page_name) {
        // An empty page name, e.g. from a click on a view that is none of the three menu entries,
        // sends no analytics event.
        if (!page_name.isEmpty()) {
            try {
                JSONObject sp = new JSONObject();
                sp.put(XDSensorsAnalyticsProperties.ST_01, page_name);
                SensorsDataAPI.sharedInstance(XDPlatform._context)
                        .track(XDSensorsAnalyticsProperties.ST, sp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setButtonListener() {
        LinearLayout xd_service_question = (LinearLayout) findViewById(Res.id("xd_service_question"));
        LinearLayout xd_service_workorder = (LinearLayout) findViewById(Res.id("xd_service_workorder"));
        LinearLayout xd_service_appeal = (LinearLayout) findViewById(Res.id("xd_service_appeal"));
        // 设置按钮监听
        View.OnClickListener btnListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tempURL = url;
                String page_name = "";
                int layoutId = v.getId();
                if (layoutId == Res.id("xd_service_question")) {
                    tempURL += questionUrl + XDLoginService.getGAMENAME();
                    System.out.println("tempURL:" + tempURL + " questionUrl:" + questionUrl + " gameName:" + XDLoginService.getGAMENAME());
                    page_name = "choose";
                    xd_service_title.setText("问题反馈");
                } else if (layoutId == Res.id("xd_service_workorder")) {
                    tempURL += issuesUrl;
                    page_name = "my_issues";
                    xd_service_title.setText("工单查询");
                } else if (layoutId == Res.id("xd_service_appeal")) {
                    tempURL += appealUrl;
                    page_name = "appeal_search";
                    xd_service_title.setText("申诉查询");
                }
                serviceST(page_name);
                webview.loadUrl(tempURL);
                // The back button is shown and re-wired on every entry, then the menu is swapped
                // for the WebView.
                setUpBackButton();
                changeLayout(xd_service_content_layout, webview);
            }
        };
        xd_service_question.setOnClickListener(btnListener);
        xd_service_workorder.setOnClickListener(btnListener);
        xd_service_appeal.setOnClickListener(btnListener);
    }

    private static void setCookie(Context context, String url, String cookie) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        int start = url.indexOf("://");
        if (start > 0)
            start += 3;
        else
            start = 0;
        int end = url.indexOf('/', start);
        if (end <= start)
            end = url.length();
        String domain = url.substring(start, end);
        CookieManager.getInstance().setCookie(domain, cookie);
    }

    private void changeLayout(View from, View to) {
        from.setVisibility(View.GONE);
        to.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        // Tears the WebView down before the activity closes: it is detached from its parent first,
        // then stopped and destroyed. Errors from destroy are swallowed. Setting the field to null
        // makes the timeout handler, webviewReload and onDestroy skip it.
        if (webview != null) {
            ViewGroup parent = (ViewGroup) webview.getParent();
            if (parent != null)
                parent.removeView(webview);
            webview.stopLoading();
            webview.getSettings().setJavaScriptEnabled(false);
            webview.clearHistory();
            webview.clearView();
            webview.removeAllViews();

            try {
                webview.destroy();
            } catch (Throwable ex) {

            }
            webview = null;
        }
        try {
            super.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a result for the image chooser with a callback still waiting is handled here;
        // everything else goes to the base class.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            // When the result has no data, it is taken to come from the camera, and the photo path
            // saved when the chooser opened is returned.
            if (data == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        // A cancelled or empty pick delivers null. Clearing the field afterwards lets the next
        // chooser request start fresh.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // url must be set before setUpWebView, which picks the user agent from it.
        url = b.getString("url");
        // Reset so that each instance handles at most one login callback.
        loginFinished = false;
        setContentView(Res.layout("xd_service"));
        setUpCloseButton();
        setUpWebView();
        xd_service_content_layout = (LinearLayout) findViewById(Res.id("xd_service_content_layout"));
        xd_service_title = (TextView) findViewById(Res.id("xd_service_title"));
        CookieManager cookieManager = CookieManager.getInstance();
        // Service mode leaves the menu visible and loads nothing until an entry is clicked.
        if (getIntent().getExtras().getBoolean("openService")) {
            xd_service_title.setText("心动客服");
            isOpenServicePage = true;
            setButtonListener();
        } else {
            setUpBackButton();
            changeLayout(xd_service_content_layout, webview);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // From Lollipop on, cookie removal is asynchronous, so the page loads only in the
                // completion callback. This way it never sees the old cookies.
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        webview.loadUrl(url);
                    }
                });
            }else {
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                webview.loadUrl(url);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (webview != null)
            webview.stopLoading();
        // The "callback" extra, if present, is reported as a success whenever this activity is
        // destroyed, however it closed.
        String callback = getIntent().getStringExtra("callback");
        if (callback != null)
            Callbacks.onSuccess(callback);
        super.onDestroy();
    }

    protected void setUpBackButton() {
        final ImageButton back = (ImageButton) findViewById(Res.id("xd_service_back"));
        back.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks one entry back in history; with no earlier entry the previous url counts
                // as about:blank.
                WebBackForwardList backForwardList = webview
                        .copyBackForwardList();
                String historyUrl = "about:blank";
                if (backForwardList.getCurrentIndex() > 0) {
                    historyUrl = backForwardList.getItemAtIndex(
                            backForwardList.getCurrentIndex() - 1).getUrl();
                }
                // an about:blank history entry is not treated as a page to go back to
                if (webview.canGoBack() && !historyUrl.equals("about:blank")) {
                    webview.goBack(); // goBack()表示返回WebView的上一页面
                } else {
                    // History is used up. A standalone page closes, reporting result 19 first if a
                    // payment flow was entered.
                    if (!isOpenServicePage) {
                        if (isPaidflag) {
                            XDCore.getInstance().getRetInfo()
                                    .onResult(19, "");
                            isPaidflag = false;
                        }
                        finish();
                    } else {
                        // In service mode, the page is replaced with about:blank and history is
                        // cleared 200 ms later. This leaves the blank page as the first entry, so
                        // after the next menu click the back button sees about:blank and returns
                        // to the menu.
                        webview.loadUrl("about:blank");
                        webview.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                webview.clearHistory();
                            }
                        }, 200);
                        // Hidden again here; setUpBackButton shows it on the next menu click.
                        back.setVisibility(View.GONE);
                        changeLayout(webview, xd_service_content_layout);

                        xd_service_title.setText("心动客服");
                    }
                }
            }

        });

    }

    protected void setUpCloseButton() {
        final ImageButton close = (ImageButton) findViewById(Res.id("xd_service_close"));
        // Close always ends the activity, whatever the history holds, reporting result 19 first if
        // a payment flow was entered.
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPaidflag) {
                    XDCore.getInstance().getRetInfo()
                            .onResult(19, "");
                    isPaidflag = false;
                }
                finish();
            }

        });

    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void setUpWebView() {
        // progressbar
        final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));


        webview = (WebView) findViewById(Res.id("xd_web"));
        WebSettings settings = webview.getSettings();

        // 不保持密码
        settings.setSavePassword(false);

        // Client for each navigation. It runs the load timeout, adjusts scale, and detects the
        // payment and login hand-off urls.
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                Log.d("onPageStarted", url);

                // A timer is started only when none is running. A redirect that starts a new page
                // before the last one finished keeps the first countdown.
                if (timer == null) {

                    timer = new Timer();
                    final Timer pageTimer = timer; // onPageFinished may null the field meanwhile
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // 超时处理
                            Log.d("onPageStarted", "progressbar.getProgress() : "
                                    + progressbar.getProgress() + "url :" + url);
                            // After TIMEOUT ms, a page still under 50% progress is treated as
                            // failed. The message goes through mHandler so that the WebView is
                            // touched on the thread that created the handler.
                            if (progressbar.getProgress() < 50) {
                                Message msg = new Message();
                                msg.what = TIMEOUTMESSAGE;
                                mHandler.sendMessage(msg);
                            }
                            pageTimer.cancel();
                            pageTimer.purge();
                        }
                    };
                    timer.schedule(task, TIMEOUT);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.e("onPageFinished", url);

                // Stops the countdown once any page finishes.
                if(timer != null){
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                // For the QR-connect page in landscape, the page is scaled to fit the screen:
                // getScale gives display width × 100 / 892, so a 1920-pixel-wide display yields
                // 215.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && url.startsWith("https://open.weixin.qq.com/connect/qrconnect")) {
                    view.getSettings().setUseWideViewPort(false);
                    view.setInitialScale(getScale(getWindowManager(),892));
                }else{
                    view.getSettings().setUseWideViewPort(true);
                    view.setInitialScale(57);
                }

                // On the payment host, the page is scrolled to the element with id "content".
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                    view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
                }

                // The token callback page may report finished more than once; loginFinished lets
                // only the first pass act. A "failed=true" parameter ends with a toast and no
                // login.
                if (url.contains("oauth/sdk_qq_token")) {
                    if (loginFinished)
                        return;
                    loginFinished = true;
                    if (XDUrlUtil.getUrlParams(url, "failed") != null && XDUrlUtil.getUrlParams(url, "failed").equals("true")) {
                        Toast.makeText(XDPlatform.getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    String openid = XDUrlUtil.getUrlParams(url, "openid");
                    String token = XDUrlUtil.getUrlParams(url, "access_token");
                    XDPlatform.getInstance().qqLogin(openid, token, "web");
                    finish();
                }
                // The WeChat callback passes the "code" parameter to wxLogin; the same once-only
                // guard applies.
                if (url.contains("oauth/sdk_weixin_callback") && !loginFinished) {
                    loginFinished = true;
                    String code = XDUrlUtil.getUrlParams(url, "code");
                    Log.d(TAG, "Web WeChat Login: " + code);
                    XDPlatform.getInstance().wxLogin(code, "web");
                    finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("Web", "Error: " + description);
            }

            // Always returns true, so the WebView never handles a navigation itself. Each url
            // either ends the activity or is loaded here by hand.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {// 支付宝支付
                    isPaidflag = true;
                }
                // The OAuth callback copies the WebView's cookies into the SDK's persistent HTTP
                // cookie store, then re-checks the user and closes. The cookie header "a=1; b=x=y"
                // splits into "a"="1" and "b"="x=y", because the split on '=' is limited to 2
                // parts.
                if (url.contains("/m/oauth_callback")) {
                    PersistentCookieStore cookieStore = new PersistentCookieStore(XDPlatform._context);
                    String cookie = CookieManager.getInstance().getCookie("http://www.vendor.example/");
                    String[] array = cookie == null ? new String[0] : cookie.split(";");
                    for (String c : array) {
                        String[] keyValue = c.trim().split("=", 2);
                        BasicClientCookie ck = new BasicClientCookie(keyValue[0], keyValue[1]);
                        ck.setVersion(0);
                        ck.setDomain(".sdkhost.example");
                        ck.setPath("/");
                        cookieStore.addCookie(ck);
                    }
                    // The new store is installed on the shared HTTP client before checkUser runs,
                    // so that request carries the cookies.
                    XDHTTPService.inistallize_client().setCookieStore(cookieStore);

                    XDPlatform.getInstance().checkUser();
                    finish();
                } else if (isPaidflag && url.matches("^(http|https)://.*\\.vendor\\.example/.*")) {
                    isPaidflag = false;
                    Toast.makeText(XDWebView.this, "支付成功", Toast.LENGTH_SHORT)
                            .show();
                    XDCore.getInstance().getRetInfo()
                            .onResult(17, "");
                    finish();
                } else
                    view.loadUrl(url);
                return true;
            }

        });
        // 进度条
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100%. Any lower value shows it again, so a new page load
                // brings it back.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Long titles are cut to 18 characters plus "...", so a 25-character title shows
                // as 21 characters.
                if(title.length()>18){
                    title = title.substring(0, 18)+"...";
                }
                // Blank pages, such as the one loaded when returning to the service menu, leave
                // the current title in place.
                if (!title.contains("about:blank")) {
                    // 更改标题
                    xd_service_title.setText(title);
                }
            }

            // For Android >= 5.0
            @Override
            public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null) {
                    mFilePathCallback = null;
                }
                // Only the latest request's callback is kept; onActivityResult answers it.
                mFilePathCallback = filePathCallback;

                // The camera is offered only if some app can take a picture and the target file
                // could be created; otherwise the chooser shows only the gallery picker.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("xdsdk", "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // Saved with a "file:" prefix so that onActivityResult can parse it back
                        // into a Uri when the camera returns no data.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The gallery picker is the chooser's main intent, and the camera is added as an
                // extra initial choice.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                return true;
            }

        });

        String ua = webview.getSettings().getUserAgentString();
        // Any base url containing "pay" gets a fixed user-agent string instead of the default. All
        // other urls keep the default with a suffix added.
        if (url.contains("pay")) {
            settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
        } else {
            settings.setUserAgentString(ua + "  XDCustomUA/1");
        }
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Page scripts reach XDWebAppInterface through the global name "Android".
        webview.addJavascriptInterface(new XDWebAppInterface(this), "Android");
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public void webviewReload() {
        if (webview != null) {
            // Posted to the WebView's queue so it can be called from any thread. After finish, the
            // null check makes it do nothing.
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl(url);
                }
            });
        }
    }
    // on page load timeout, stop loading and show the failure page
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUTMESSAGE:
                    if(webview != null){
                        webview.stopLoading();
                        loadFailedPage();
                    }
                    break;
            }
        }
    };

    private void loadFailedPage() {
        if (webview != null) {
            String load_failed = null;
            try {
                // Loaded with the assets folder as base url, so relative links inside the failure
                // page resolve to bundled assets.
                InputStream input = getResources().getAssets().open("xd_network_fail.html");
                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer);
                input.close();
                load_failed = EncodingUtils.getString(buffer, "UTF-8");
                webview.loadDataWithBaseURL("file:///android_asset/",load_failed, "text/html", "utf-8",  null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static int getScale(WindowManager wm, int pageWidth) {
        Display display = wm.getDefaultDisplay();
        // Width as a percentage of pageWidth, truncated to int, in the form setInitialScale
        // expects.
        return (int) (display.getWidth() * 100.0 / pageWidth);
    }

    /**
     * Set by the first login callback handled; onCreate resets it.
     */
    private boolean loginFinished;
    static final int INPUT_FILE_REQUEST_CODE = 1;
    String mCameraPhotoPath;
    ValueCallback<Uri[]> mFilePathCallback;
    private File createImageFile() throws IOException {
        // Create an image file name
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "XDCOM_" + timestamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile adds a random part between the prefix and ".jpg", so two captures within
        // the same second still get different files in the public Pictures folder.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
