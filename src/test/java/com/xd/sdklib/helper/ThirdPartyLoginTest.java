/*
 * Drives each third-party sign-in end to end under Robolectric and checks it by the strings the
 * callback adds to results. Each test starts from startGame, which resets the SDK, gives the
 * shared HTTP client an empty cookie store, builds the game activity and waits for "init". The
 * helpers play the outside world's part: installed registers a package, started turns the SDK's
 * next started intent into a running activity, browse makes the request a page's browser would and
 * keeps its session cookie, and weChatAnswers builds the intent the WeChat app sends back.
 * awaitResult consumes one result at a time, so a test can await the same string again for each
 * later sign-in.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdapk.MainActivity;
import com.xd.xdsdk.TestSdk;
import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.xd.xdsdk.XDSDK;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import server.AppSettings;

/** The QQ, WeChat and VeryCD logins (X6-X8), each from its start; the game's results in results. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    /**
     * Filled by callback and polled by awaitResult while the SDK appends to it, so a
     * CopyOnWriteArrayList lets the polling read without locking; being static, it is cleared in
     * startGame before the activity is built.
     */
    static final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * The activity the SDK is initialised with; the helper-app WeChat test calls loginWithWX on it
     * and reads the activity it starts for a result.
     */
    static MainActivity game;

    /**
     * Turns every SDK event into one string; sign-in and bind add the signed-in user's site, as in
     * "login qq", so a test can tell which path signed the user in.
     */
    static final XDCallback callback = new XDCallback() {
        public void onInitSucceed() { results.add("init"); }
        public void onInitFailed(String msg) { results.add("init failed: " + msg); }
        // XDUser is read when the callback runs, so the site is that of the user who is current at
        // that moment.
        public void onLoginSucceed(String token) { results.add("login " + XDUser.getUser().getSite()); }
        public void onLoginCanceled() { results.add("login canceled"); }
        public void onLoginFailed(String msg) { results.add("login failed: " + msg); }
        public void onLogoutSucceed() { results.add("logout"); }
        public void onPayCompleted() { results.add("paid"); }
        public void onPayFailed(String msg) { results.add("pay failed: " + msg); }
        public void onPayCanceled() { results.add("pay canceled"); }
        public void onGuestBindSucceed(String token) { results.add("bound " + XDUser.getUser().getSite()); }
    };

    /** A fresh start of the game with the SDK initialised for the demo app. */
    static void startGame() throws Exception {
        TestSdk.reset();
        // the HTTP client outlives a test: give it the empty cookie store of a fresh install
        XDPlatform._context = RuntimeEnvironment.getApplication();
        XDHTTPService.inistallize_client().setCookieStore(new PersistentCookieStore(RuntimeEnvironment.getApplication()));
        // Cleared before the activity is built and the SDK initialised, so any result those steps
        // post stays in the list.
        results.clear();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        XDSDK.setCallback(callback);
        XDSDK.initSDK(game, AppSettings.DEMO_APP_ID, 0);
        // initSDK reports back asynchronously; waiting here and removing "init" keeps it from
        // matching a later assertion.
        awaitResult("init");
    }

    /**
     * Polls until the string is present, then removes one copy of it; for example, the QQ test
     * awaits "login qq" four times, and each wait needs a new sign-in because the one before was
     * consumed.
     */
    static void awaitResult(String result) throws Exception {
        TestSdk.idleUntil(() -> results.contains(result));
        // The message prints the whole list, so a failure shows which results did arrive.
        assertTrue(results + " has " + result, results.remove(result));
    }

    /** The activity the SDK started last, created as Android would. */
    static <T extends Activity> ActivityController<T> started(Class<T> type) throws Exception {
        // peek leaves the queue of started intents as it is while waiting; getNextStartedActivity
        // then takes the intent off, so the next call sees the start after this one.
        TestSdk.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the SDK's own intent, so it reads the same extras it would on
        // a device.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The game's login(): nobody signed in, so the chooser opens; its privacy box gets checked. */
    static XDStartView chooser() throws Exception {
        XDSDK.login();
        XDStartView start = started(XDStartView.class).get();
        ((CheckBox) start.findViewById(Res.id("legal_check"))).setChecked(true);
        // Every login button a test clicks is therefore clicked with the box already checked.
        return start;
    }

    static void logout() throws Exception {
        XDSDK.logout();
        // Waiting for "logout" makes the next sign-in in the same test start with nobody logged
        // in.
        awaitResult("logout");
    }

    static void installed(String packageName) {
        // Only the package name is set; this is enough for the package manager to report that
        // package as installed.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** The client the code set on a page's WebView, which the tests drive with the URLs the page reaches. */
    static WebViewClient client(WebView web) {
        // Tests call this client's callbacks directly with the URLs a page would reach instead of
        // loading real pages.
        return shadowOf(web).getWebViewClient();
    }

    /** What the page's browser does: requests url with the WebView's cookies and keeps the session it gets; the redirect. */
    static String browse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header (the next page the server sends the
        // browser to) comes back to the test, which passes it to shouldOverrideUrlLoading as a
        // WebView would.
        connection.setInstanceFollowRedirects(false);
        // The request carries any session that an earlier browse stored in CookieManager.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // This sends the request; the response headers are read only after it.
        connection.getResponseCode();
        if (connection.getHeaderField("Set-Cookie") != null) { // the session (sid), the one cookie the server sets
            CookieManager.getInstance().setCookie(url, connection.getHeaderField("Set-Cookie"));
        }
        // Null when the response has no redirect, as with the QR callback, where browse is called
        // only to store the cookie.
        return connection.getHeaderField("Location");
    }

    /** What the WeChat app sends back to the game's WXEntryActivity after the user's answer. */
    static ActivityController<WXEntryActivity> weChatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "xdcompt";
        Bundle answer = new Bundle();
        // Writes the response's fields into the Bundle, which becomes the intent's extras.
        resp.toBundle(answer);
        String content = "weixin://sendresp";
        // The content, SDK version and sender package go into the extras, and the checksum extra
        // is built from these same three values, so the three must stay in step.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(answer)
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        // setup runs WXEntryActivity's onCreate with this intent; tests then check that it
        // finishes.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    /** Cookies a page of the site sets beside the session: a value holding '=' and an empty one. */
    static void pageCookies() {
        // The expected copies "pref=lang=zh" and "seen=" show that a value is cut at its first '='
        // only and that an empty value is kept.
        CookieManager.getInstance().setCookie("https://www.vendor.example/", "pref=lang=zh");
        CookieManager.getInstance().setCookie("https://www.vendor.example/", "seen=");
    }

    /** The page cookies as the SDK's HTTP client has them after the sign-in, in name order. */
    static List<String> copiedPageCookies() {
        List<String> copied = new ArrayList<>();
        // A new store built on the application context is read here, not the client's instance.
        for (Cookie cookie : new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies()) {
            // The session cookie set by browse is left out, since it is not one of the page
            // cookies under test.
            if (!cookie.getName().equals("sid")) {
                copied.add(cookie.getName() + "=" + cookie.getValue());
            }
        }
        // sort(null) uses String's natural order, so the result does not depend on store order:
        // "pref=lang=zh" comes before "seen=".
        copied.sort(null);
        return copied;
    }

    static String wxCode() {
        // A new value on each call, so no two answers in a test share a code.
        return UUID.randomUUID().toString();
    }

    @Before
    public void setUp() throws Exception {
        startGame();
    }

    @Test
    public void x6QQLogsInThroughTheQQAppItsWebPageAndTheInlinePage() throws Exception {
        // With the QQ package present, the chooser's qq button takes the app route, which signs in
        // without any page.
        installed("com.tencent.mobileqq");
        chooser().findViewById(Res.id("qq")).performClick();
        // Runs 500 ms of main-looper time so that delayed posts from the click run before the
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitResult("login qq");
        logout();

        // setQQWeb switches the same button to the web-page route; the page finishing on an
        // sdk_qq_token URL with openid and access_token signs the user in and closes the page.
        XDSDK.setQQWeb();
        chooser().findViewById(Res.id("qq")).performClick();
        XDWebView web = started(XDWebView.class).get();
        WebView page = web.findViewById(Res.id("xd_web"));
        client(page).onPageFinished(page, "https://www.gamevendor.example/oauth/sdk_qq_token?openid=QQWEB1&access_token=T0K3N");
        awaitResult("login qq");
        assertTrue(web.isFinishing());
        logout();

        // The inline route shows an XDView dialog with its own WebView, loaded with the qqwrap
        // page.
        XDCore.getInstance().loginWithQQ();
        XDView inline = (XDView) ShadowDialog.getLatestDialog();
        WebView little = inline.findViewById(Res.id("web"));
        assertEquals("https://www.vendor.example/oauth/qqwrap/true?scheme=jsios", shadowOf(little).getLastLoadedUrl());
        pageCookies();
        // browse fetches the callback as the page would, keeping its session, and the client gets
        // the redirect it returns.
        client(little).shouldOverrideUrlLoading(little, browse("https://www.vendor.example/oauth/qq_callback?openid=QQWEB2&access_token=T0K3N"));
        awaitResult("login qq");
        assertFalse(inline.isShowing());
        // The cookies the page set in CookieManager have reached the SDK's HTTP client.
        assertEquals(Arrays.asList("pref=lang=zh", "seen="), copiedPageCookies());
        CookieManager.getInstance().removeAllCookies(null); // none at all: the client's own session is asked
        client(little).shouldOverrideUrlLoading(little, "https://www.vendor.example/m/oauth_callback");
        // This second sign-in comes about with CookieManager empty.
        awaitResult("login qq");
    }

    @Test
    public void x7WeChatLogsInThroughTheAppItsWebPageTheQRPageAndTheHelperApp() throws Exception {
        installed("com.tencent.mm");
        chooser().findViewById(Res.id("weixin")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The app route starts an activity in the WeChat package, which the test takes off the
        // queue before answering for it.
        assertEquals("com.tencent.mm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        // An ERR_OK answer with a code signs the user in, and the entry screen closes itself.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_OK, wxCode()).get().isFinishing());
        awaitResult("login weixin");
        logout();

        XDSDK.setWXWeb();
        chooser().findViewById(Res.id("weixin")).performClick();
        XDWebView web = started(XDWebView.class).get();
        WebView page = web.findViewById(Res.id("xd_web"));
        // Web route: the page finishing on the sdk_weixin_callback URL with a code signs the user
        // in.
        client(page).onPageFinished(page, "https://www.gamevendor.example/oauth/sdk_weixin_callback?code=" + wxCode());
        awaitResult("login weixin");
        logout();

        XDPlatform.getInstance().openWechatQRCode();
        XDView qr = (XDView) ShadowDialog.getLatestDialog();
        WebView little = qr.findViewById(Res.id("web"));
        String callback = "https://www.vendor.example/oauth/weixin_callback?code=" + wxCode();
        // Called only to store the session cookie; the QR page is driven through onPageFinished,
        // not through a redirect.
        browse(callback);
        pageCookies();
        client(little).onPageFinished(little, callback);
        awaitResult("login weixin");
        assertEquals(Arrays.asList("pref=lang=zh", "seen="), copiedPageCookies());
        CookieManager.getInstance().removeAllCookies(null); // none at all: the client's own session is asked
        // The same callback URL a second time, with no WebView cookies.
        client(little).onPageFinished(little, callback);
        awaitResult("login weixin");
        logout();

        XDCore.getInstance().loginWithWX(game);
        ShadowActivity.IntentForResult helper = shadowOf(game).getNextStartedActivityForResult();
        // The helper-app route starts an activity for a result on the game with
        // XDWxLoginUitl.ACTION; a RESULT_OK that carries a "code" extra signs the user in.
        assertEquals(XDWxLoginUitl.ACTION, helper.intent.getAction());
        shadowOf(game).receiveResult(helper.intent, Activity.RESULT_OK, new Intent().putExtra("code", wxCode()));
        awaitResult("login weixin");
    }

    @Test
    public void x8VeryCDWebLoginHandsTheWebSessionToTheApi() throws Exception {
        XDSDK.showVC();
        // The sign-in screen is then read from the static XDViewActivity.xdView, not from the
        // controller that started returns.
        XDCore.getInstance().loginWithXD();
        started(XDViewActivity.class);
        XDView view = XDViewActivity.xdView;
        ((CheckBox) view.findViewById(Res.id("legal_check"))).setChecked(true);
        view.findViewById(Res.id("verycdLogin")).performClick();
        XDWebView web = started(XDWebView.class).get();
        WebView page = web.findViewById(Res.id("xd_web"));
        assertEquals("https://www.vendor.example/oauth/vcwrap?scheme=jsios", web.getIntent().getStringExtra("url"));
        pageCookies();
        // The redirect from vc_callback, handed to the page's client, signs in a user whose site
        // is "verycd" and closes the page.
        client(page).shouldOverrideUrlLoading(page, browse("https://www.vendor.example/oauth/vc_callback?uid=vc42"));
        awaitResult("login verycd");
        assertTrue(web.isFinishing());
        assertEquals(Arrays.asList("pref=lang=zh", "seen="), copiedPageCookies());
        CookieManager.getInstance().removeAllCookies(null); // none at all: the client's own session is asked
        client(page).shouldOverrideUrlLoading(page, "https://www.vendor.example/m/oauth_callback");
        awaitResult("login verycd");
    }

    @Test
    public void aWeChatAnswerThatBringsNoNewLoginOnlyClosesItsScreen() throws Exception {
        // The flag is set first so the test can check that a cancel answer clears it.
        XDPlatform.isIn3rdActivity = true;
        // ERR_USER_CANCEL with no code only closes the entry screen.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null).get().isFinishing());
        assertFalse(XDPlatform.isIn3rdActivity);
        weChatAnswers(BaseResp.ErrCode.ERR_OK, wxCode());
        awaitResult("login weixin");
        // A second ERR_OK while someone is signed in only closes the screen; the empty list after
        // idling shows that no second "login weixin" and no other callback was posted.
        assertTrue("signed in already", weChatAnswers(BaseResp.ErrCode.ERR_OK, wxCode()).get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void aQQWebPageThatReportsFailureLogsNobodyIn() throws Exception {
        XDSDK.setQQWeb();
        chooser().findViewById(Res.id("qq")).performClick();
        XDWebView web = started(XDWebView.class).get();
        WebView page = web.findViewById(Res.id("xd_web"));
        // Dialogs are counted before the failed page so that the final assertion sees any new
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The failed=true parameter makes the page show the failure toast and close, with no
        // callback.
        client(page).onPageFinished(page, "https://www.gamevendor.example/oauth/sdk_qq_token?failed=true");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
        assertEquals("no sign-in starts", dialogs, ShadowDialog.getShownDialogs().size());
    }
}
