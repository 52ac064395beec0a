/*
 * Exercises XDSDK.pay and the legacy server, recharge and history pages against the test server.
 * Each test starts the game through TestSdk.startGame with results collecting the callbacks, signs
 * in an account or a guest with login, then drives XDPayActivity, the Ping++ payment screen, the
 * web pay page or the root dialog and waits for the pay callback. Payment apps are faked by
 * registering a package or an intent resolution with the package manager, and Alipay's answer is
 * set through PayTask.paidInTest. Unlike awaitResult in the login tests, await leaves the result
 * in the list, so tests clear it when they need a fresh one.
 */
package com.xd.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import server.AppSettings;
import server.Games;

/** X11 pay(Map): the pay screen, Alipay, WeChat through Ping++, web pay; X19 the legacy server and recharge pages. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Entries are the callback name, followed for failures by a space and the message, as in
     * "onPayFailed login first"; an empty message leaves "onPayFailed " with its trailing space.
     */
    final List<String> results = new CopyOnWriteArrayList<>();
    Activity game;

    @Before
    public void setUp() throws Exception {
        game = TestSdk.startGame(results);
    }

    void await(String result) throws Exception {
        TestSdk.idleUntil(() -> results.contains(result));
        // The message prints the whole list when the expected entry is missing.
        assertTrue(results + " lacks " + result, results.contains(result));
    }

    /** Signs a new account (or a new guest) in, as the login screens do. */
    void login(boolean guest) throws Exception {
        if (guest) {
            new XDLoginService().getGuestUser(XDPlatform.getLis(), AppSettings.DEMO_APP_ID);
        } else {
            // The nanoTime suffix gives each call a name not used before, and the two passwords
            // match.
            XDLoginService.register("player" + System.nanoTime(), "secret1", "secret1");
        }
        TestSdk.idleUntil(() -> XDUser.hasLoggedin());
        // Idling after the user appears runs the login's posted callbacks before the list is
        // cleared, so they cannot show up in pay assertions.
        shadowOf(Looper.getMainLooper()).idle();
        results.clear();
    }

    /**
     * Product_Price is in hundredths of the displayed amount: "600" is shown as "6.0元".
     */
    static Map<String, String> order(String price) {
        Map<String, String> order = new HashMap<>();
        order.put("Product_Price", price);
        order.put("Product_Name", "金币");
        return order;
    }

    /** The pay screen that pay(order) opens. */
    ActivityController<XDPayActivity> open(Map<String, String> order) {
        // pay returns true when it accepts the order; the pay screen is then built from the intent
        // it started on the game.
        assertTrue(XDSDK.pay(order));
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(XDPayActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(Res.id(id))).getText().toString();
    }

    /** The Ping++ payment screen the pay screen starts (Ping++ answers through its onActivityResult). */
    static Intent payment(ShadowActivity screen) throws Exception {
        // Drops every started-for-result intent whose request code is not
        // Pingpp.REQUEST_CODE_PAYMENT until the Ping++ one is at the head, then takes it off the
        // queue, so a second call waits for a new payment start.
        TestSdk.idleUntil(() -> {
            while (screen.peekNextStartedActivityForResult() != null
                    && screen.peekNextStartedActivityForResult().requestCode != Pingpp.REQUEST_CODE_PAYMENT) {
                screen.getNextStartedActivityForResult(); // other starts (the pay screen's own)
            }
            return screen.peekNextStartedActivityForResult() != null;
        });
        return screen.getNextStartedActivityForResult().intent;
    }

    void install(String app) {
        if (app.equals("alipay")) {
            ResolveInfo alipay = new ResolveInfo();
            alipay.activityInfo = new ActivityInfo();
            alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
            alipay.activityInfo.name = "com.eg.android.AlipayGphone.Main";
            shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
        } else {
            PackageInfo weChat = new PackageInfo();
            weChat.packageName = "com.tencent.mm";
            shadowOf(game.getPackageManager()).installPackage(weChat);
        }
    }

    @Test
    public void payOpensTheScreenAndAlipayPaysTheOrder() throws Exception {
        login(false);
        install("alipay");
        XDPayActivity screen = open(order("600")).get();
        // The amount 600 shows as "6.0元", and the WeChat button is hidden because WeChat is not
        // installed.
        assertEquals(Arrays.asList(XDUser.getUserName(), "6.0元", "金币", View.GONE),
                Arrays.asList(text(screen, "pay_username"), text(screen, "pay_amount"), text(screen, "pay_productName"),
                        screen.findViewById(Res.id("pay_wechat_commit")).getVisibility()));

        // Set before the click so that the Alipay call reports paid.
        PayTask.paidInTest = true;
        screen.findViewById(Res.id("pay_alipay_commit")).performClick();
        await("onPayCompleted");
        assertTrue(screen.isFinishing());
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatPaysThroughPingppAndEachResultReachesTheGame() throws Exception {
        login(false);
        install("wechat");
        XDPayActivity screen = open(order("600")).get();
        // With the WeChat package installed, its pay button shows.
        assertEquals(View.VISIBLE, screen.findViewById(Res.id("pay_wechat_commit")).getVisibility());
        screen.findViewById(Res.id("pay_wechat_commit")).performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent charge = payment(shadow);
        // While this payment is in progress, another pay call is refused.
        assertFalse("refused while paying", XDSDK.pay(order("600")));
        assertTrue(charge.getStringExtra("charge"), charge.getStringExtra("charge").contains("\"channel\":\"wx\""));
        // The PaymentActivity's own result is handed back to the pay screen as Ping++ would hand
        // it, and it becomes onPayCanceled.
        ShadowActivity payment = shadowOf(Robolectric.buildActivity(PaymentActivity.class, charge).setup().get());
        shadow.receiveResult(charge, payment.getResultCode(), payment.getResultIntent());
        await("onPayCanceled");
        assertTrue(screen.isFinishing());
        // Ping++'s other answers
        for (String result : new String[] {"success", "fail"}) {
            // "success" and "fail" arrive after the screen has finished and still reach the game,
            // as "onPayCompleted" and "onPayFailed " with no message.
            shadow.receiveResult(charge, Activity.RESULT_OK, new Intent().putExtra("pay_result", result));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onPayCanceled", "onPayCompleted", "onPayFailed "), results);
    }

    @Test
    public void webPayClosesThePayScreenAndThePayPageReportsThePayment() throws Exception {
        login(false);
        Intent page = null;
        for (int i = 0; i < 2; i++) {
            // The first pass has no Alipay app and the second has one, but with emulator pay set;
            // both passes lead to the web pay page.
            if (i == 1) { // with the Alipay app, but on an emulator
                install("alipay");
                XDCore.getInstance().setEmulatorPay(XDCore.EmulatorPayType.XD_EMULATOR_WITH_PAY);
            }
            XDPayActivity screen = open(order("600")).get();
            screen.findViewById(Res.id("pay_alipay_commit")).performClick();
            TestSdk.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
            page = shadowOf(game).getNextStartedActivity();
            assertEquals(XDWebView.class.getName(), page.getComponent().getClassName());
            // The page URL's redirect parameter must be an orders/pay/xd URL followed by digits.
            assertTrue(page.getStringExtra("url"), Uri.parse(page.getStringExtra("url")).getQueryParameter("redirect")
                    .matches("https://www.vendor.example/orders/pay/xd\\d+"));
            // Opening the web page ends the in-progress payment and closes the pay screen, so the
            // second pass can call pay again.
            assertFalse(XDCore.isPaying());
            assertTrue(screen.isFinishing());
        }
        // the page goes to Alipay, then back to the XD site: paid
        XDWebView web = Robolectric.buildActivity(XDWebView.class, page).setup().get();
        WebView view = web.findViewById(Res.id("xd_web"));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://mapi.alipay.com/gateway.do");
        // Going to the Alipay gateway alone reports nothing; reaching orders/paid gives
        // onPayCompleted, the toast, and a closed page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.vendor.example/orders/paid");
        await("onPayCompleted");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }

    @Test
    public void closeBackAndTheThirdPartyTimeoutEndThePayment() throws Exception {
        login(false);
        // The close button and the back key each end a payment with onPayCanceled.
        open(order("600")).get().findViewById(Res.id("pay_close")).performClick();
        open(order("600")).get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onPayCanceled", "onPayCanceled"), results);
        // Ping++'s WeChat payment opened, and no result came within 3 s of returning to the pay screen
        install("wechat");
        ActivityController<XDPayActivity> screen = open(order("600"));
        screen.get().findViewById(Res.id("pay_wechat_commit")).performClick();
        payment(shadowOf(screen.get()));
        // Pausing and resuming the screen is its return from the Ping++ screen; 3 s of looper time
        // with no answer then gives the timeout failure.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("onPayFailed 支付超时");
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void payChecksTheUserAndThePrice() throws Exception {
        // With nobody signed in, pay returns false and fails with "login first".
        assertFalse(XDSDK.pay(order("600")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onPayFailed login first"), results);
        login(false);
        // "abc" (not a number) and "0" are both refused with the same message, and no pay screen
        // is started.
        for (String price : new String[] {"abc", "0"}) {
            XDSDK.pay(order(price));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onPayFailed 参数错误", "onPayFailed 参数错误"), results);
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void orderFailuresEndThePaymentAndAGuestPaysATempOrder() throws Exception {
        login(true);
        install("alipay");
        // a guest's temp order; the Alipay stand-in answers unpaid
        Map<String, String> order = order("600");
        // A unique game order id, so the first payment of it is accepted and only the repeat is
        // refused.
        order.put("OrderId", "game-order-" + System.nanoTime());
        open(order).get().findViewById(Res.id("pay_alipay_commit")).performClick();
        await("onPayCanceled");
        // the same game order again: the server refuses it
        XDPayActivity again = open(order).get();
        again.findViewById(Res.id("pay_alipay_commit")).performClick();
        await("onPayFailed ");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
        // logged out while the pay screen is open
        results.clear();
        XDPayActivity loggedOut = open(order("600")).get();
        // Logging out with the screen open makes the click fail, close the screen and leave no
        // payment in progress.
        XDUser.logout();
        loggedOut.findViewById(Res.id("pay_alipay_commit")).performClick();
        await("onPayFailed ");
        assertTrue(loggedOut.isFinishing());
        assertFalse(XDCore.isPaying());
    }

    /** The button on the page with this text. */
    static Button button(View view, String text) {
        // A depth-first search that returns the first Button whose text matches exactly, or null;
        // a leaf that is not a ViewGroup stops the loop at its condition.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    List<String> played(String userid) {
        // The servers the test server records as entered for a userid, or an empty list; after the
        // click on server 5, get(0) is "s5", so the latest entry comes first.
        return Games.PLAYED.getOrDefault(userid, Collections.emptyList());
    }

    @Test
    public void startGameAndTheServerListEnterAServerFromTheStartParameters() throws Exception {
        login(false);
        // The userid from the user's start parameters, the key under which Games.PLAYED records
        // servers.
        String userid = XDUser.getUser().getStartParams().getString("userid");
        XDPlatform.getInstance().openServer(); // no server played yet: the list still offers the servers
        TestSdk.idleUntil(() -> XDPlatform.rootDialog.isShowing());
        assertNotNull(button(XDPlatform.rootDialog.findViewById(Res.id("serverlist")), "篮球5区"));
        XDPlatform.rootDialog.dismiss();
        // A player with no server yet is entered into the newest one, s8.
        XDPlatform.getInstance().startGame(); // a new player enters the newest server
        TestSdk.idleUntil(() -> !played(userid).isEmpty());
        assertEquals(Arrays.asList("s8"), played(userid));

        XDPlatform.getInstance().openServer();
        TestSdk.idleUntil(() -> XDPlatform.rootDialog.isShowing());
        View page = XDPlatform.rootDialog.findViewById(Res.id("serverlist"));
        // The first row's second child names the server last played.
        assertEquals("篮球8区", ((TextView) ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(1)).getText());
        Button server = button(page, "篮球5区");
        // Expected width: 143 * 2 / 3 = 95.33, plus 0.5 is 95.83, which the int cast makes 95.
        assertEquals((int) (143 * 2f / 3f + 0.5f), server.getLayoutParams().width);
        server.performClick();
        TestSdk.idleUntil(() -> played(userid).get(0).equals("s5"));
        assertFalse(XDPlatform.rootDialog.isShowing());

        XDPlatform.getInstance().gotoRecharge();
        // gotoRecharge starts a page whose URL has the path /orders/recharge/, the user's id and
        // app=jsandroid.
        Uri recharge = Uri.parse(shadowOf(game).getNextStartedActivity().getStringExtra("url"));
        assertEquals(Arrays.asList("/orders/recharge/", userid, "jsandroid"),
                Arrays.asList(recharge.getPath(), recharge.getQueryParameter("userid"), recharge.getQueryParameter("app")));
    }

    @Test
    public void rechargePaysAServerByAlipayOrCouponAndShowsTheHistory() throws Exception {
        login(false);
        // Entering a server first gives the recharge page a server to pay for.
        XDPlatform.getInstance().startGame();
        String userid = XDUser.getUser().getStartParams().getString("userid");
        TestSdk.idleUntil(() -> !played(userid).isEmpty());

        XDPlatform.getInstance().openRecharge();
        XDView view = XDPlatform.rootDialog;
        // Waits until the coupon list is filled and the submit button has a listener, that is,
        // until the server has answered.
        TestSdk.idleUntil(() -> view.findViewById(Res.id("liquan_list")) != null
                && ((ViewGroup) view.findViewById(Res.id("liquan_list"))).getChildCount() > 0
                && shadowOf((View) view.findViewById(Res.id("submitButton"))).getOnClickListener() != null); // the server checked
        // the coupon, twice: the second time the server refuses it
        for (String answer : new String[] {"充值成功！", "充值失败，请重试"}) {
            button(view.findViewById(Res.id("liquan_list")), "使用10元礼券").performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSdk.idleUntil(() -> answer.equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
            assertEquals(answer, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        }
        // Alipay: the stand-in answers unpaid
        view.findViewById(Res.id("submitButton")).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("onPayCanceled");

        view.findViewById(Res.id("history")).performClick();
        TestSdk.idleUntil(() -> view.findViewById(Res.id("history_list")) != null
                && ((ViewGroup) view.findViewById(Res.id("history_list"))).getChildCount() > 0);
        ViewGroup table = (ViewGroup) ((ViewGroup) view.findViewById(Res.id("history_list"))).getChildAt(0);
        // Row 1 is the 10.00元 Alipay order, unpaid; row 2 is the coupon's, paid.
        assertEquals(3, table.getChildCount()); // the head, the Alipay order, the coupon's
        assertEquals(Arrays.asList("篮球8区", "10.00元", "支付宝", "未支付", "礼券", "已支付"), Arrays.asList(cell(table, 1, 0),
                cell(table, 1, 1), cell(table, 1, 2), cell(table, 1, 4), cell(table, 2, 2), cell(table, 2, 4)));
    }

    static String cell(ViewGroup table, int row, int column) {
        // Takes the row's child from the table, then the column's child from that row.
        return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
