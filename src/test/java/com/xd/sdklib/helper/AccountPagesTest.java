/*
 * Robolectric tests for pages a signed-in game opens: the user center, the real-name form and the
 * bind-phone page. Each test starts the game through ThirdPartyLoginTest.startGame and reuses that
 * class's awaitResult, started and browse helpers, so SDK results are matched as text such as
 * "login 1" or "bound qq". A guest logs in first, then the test taps views looked up by resource
 * name through Res.id, fills SMS codes read from the fake server's Accounts.SMS map, and waits
 * with TestSdk.idleUntil for work that finishes on other threads or later looper turns. The static
 * XDViewActivity.xdView field holds the page a test inspects once the activity has started.
 */
package com.xd.sdklib.helper;

import static com.xd.sdklib.helper.ThirdPartyLoginTest.awaitResult;
import static com.xd.sdklib.helper.ThirdPartyLoginTest.browse;
import static com.xd.sdklib.helper.ThirdPartyLoginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.TestSdk;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.xd.xdsdk.XDSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Accounts;

/** The user center (X10), real-name check (X13) and bind-phone page (X14), for a signed-in game. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    @Before
    public void setUp() throws Exception {
        // The game start is shared with ThirdPartyLoginTest, so both classes begin from the same
        // SDK setup and result recording.
        ThirdPartyLoginTest.startGame();
    }

    /**
     * Waits for a login result before returning, so every page opened afterwards acts on a
     * signed-in guest.
     */
    static void guestLogsIn() throws Exception {
        XDCore.getInstance().loginWithGuester();
        awaitResult("login ");
    }

    /** The game opens the user center; its screen (the page is XDViewActivity.xdView). */
    static XDViewActivity userCenter() throws Exception {
        // openUserCenter returns true only once someone is logged in; the x10 test checks that it
        // is false before login.
        assertTrue(XDSDK.openUserCenter());
        // started checks that the next started activity is an XDViewActivity and builds it from
        // that intent.
        return started(XDViewActivity.class).get();
    }

    /** The alert showing message, once it shows. */
    static AlertDialog alert(String message) throws Exception {
        // A one-element array lets the lambda store the match; if several showing alerts share the
        // message, the last one found is kept.
        AlertDialog[] shown = new AlertDialog[1];
        TestSdk.idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only dialogs still showing count, and the message text picks the right alert out
                // of every dialog shown so far.
                if (dialog.isShowing() && dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    shown[0] = (AlertDialog) dialog;
                }
            }
            return shown[0] != null;
        });
        // The message is the assertion text, so a timeout names the alert that never appeared.
        assertNotNull(message, shown[0]);
        return shown[0];
    }

    /**
     * Text is set directly on the field, without key events.
     */
    static void type(View page, String id, String text) {
        ((TextView) page.findViewById(Res.id(id))).setText(text);
    }

    @Test
    public void x10UserCenterUpgradesTheGuestAndOpensItsPages() throws Exception {
        assertFalse(XDSDK.openUserCenter());
        guestLogsIn();
        userCenter();
        XDView center = XDViewActivity.xdView;
        // Upgrading a guest goes through the register form, reached by switching from the upgrade
        // screen.
        center.findViewById(Res.id("upgradeAcount")).performClick();
        center.findViewById(Res.id("switchToRegister")).performClick();
        View page = center.findViewById(Res.id("dialoglayout"));
        type(page, "phone_number", "13800000010");
        page.findViewById(Res.id("action")).performClick();
        // The SMS code is sent asynchronously; the fake server keys it by country code and number,
        // "+86 13800000010".
        TestSdk.idleUntil(() -> Accounts.SMS.containsKey("+86 13800000010"));
        type(page, "code", Accounts.SMS.get("+86 13800000010"));
        type(page, "username", "upgraded10");
        type(page, "password", "secret10");
        page.findViewById(Res.id("submit")).performClick();
        awaitResult("bound 1");

        ImageView portrait = center.findViewById(Res.id("userPortrait"));
        // The portrait is 48 px plus a 2 dp border on each side; at a density of 1, dp2px gives 2,
        // so the expected width is 52.
        int avatarSize = 48 + 2 * DensityUtil.dp2px(center.getContext(), 2f);
        TestSdk.idleUntil(() -> ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == avatarSize);
        // Both values fill in asynchronously, and the security tap waits until neither is empty.
        TestSdk.idleUntil(() -> !XDLoginService.AUTOLOGINURL.isEmpty() && !XDLoginService.getGAMENAME().isEmpty());
        center.findViewById(Res.id("security")).performClick();
        XDWebView security = started(XDWebView.class).get();
        assertEquals("https://www.vendor.example/security/", browse(security.getIntent().getStringExtra("url")));

        center.findViewById(Res.id("service")).performClick();
        XDWebView service = started(XDWebView.class).get();
        WebView web = service.findViewById(Res.id("xd_web"));
        TextView title = service.findViewById(Res.id("xd_service_title"));
        List<String> pages = new ArrayList<>();
        // Each entry loads its page into the same WebView and sets the title; back must return to
        // the visible entry list so the next entry can be tapped.
        for (String entry : new String[] {"xd_service_question", "xd_service_workorder", "xd_service_appeal"}) {
            service.findViewById(Res.id(entry)).performClick();
            pages.add(title.getText() + " " + browse(shadowOf(web).getLastLoadedUrl()));
            service.findViewById(Res.id("xd_service_back")).performClick();
            assertEquals(View.VISIBLE, service.findViewById(Res.id("xd_service_content_layout")).getVisibility());
        }
        assertEquals(Arrays.asList("问题反馈 https://www.vendor.example/service/form/basketball01",
                "工单查询 https://www.vendor.example/service/my_issues/", "申诉查询 https://www.vendor.example/service/appeal_search/"), pages);
        // After the last back, the title is the service page's own title again.
        assertEquals("心动客服", title.getText().toString());

        center.findViewById(Res.id("close")).performClick();
        awaitResult("login 1"); // the login owed since the upgrade
    }

    @Test
    public void x10UpgradingByTheQQAppBindsTheGuest() throws Exception {
        // Marking the QQ app as installed sends the upgrade through the app rather than a web
        // page.
        ThirdPartyLoginTest.installed("com.tencent.mobileqq");
        guestLogsIn();
        userCenter();
        XDViewActivity.xdView.findViewById(Res.id("upgradeAcount")).performClick();
        XDViewActivity.xdView.findViewById(Res.id("qqLogin")).performClick();
        // Half a second of main-looper time lets the delayed steps of the QQ flow run before the
        // result is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitResult("bound qq");
        // The binding flag is back to false once the bind result has been delivered.
        assertFalse(XDPlatform.isBinding);
    }

    @Test
    public void aGuestIsAskedToUpgradeBeforeLeavingOrOpeningTheSecurityPage() throws Exception {
        guestLogsIn();
        XDViewActivity host = userCenter();
        XDView center = XDViewActivity.xdView;
        center.findViewById(Res.id("security")).performClick();
        // Declining the upgrade prompt leaves the security page closed: no activity is started.
        alert("游客需要先升级账号，是否现在去升级？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        center.findViewById(Res.id("logoutButton")).performClick();
        // On the guest logout warning the negative button goes ahead with the logout, which ends
        // the login and finishes the hosting activity.
        alert("您现在使用的是游客账号，注销后容易丢失账号信息，建议您绑定星河账号！").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitResult("logout");
        assertFalse(XDSDK.isLoggedIn());
        assertTrue(host.isFinishing());
    }

    @Test
    public void x13RealNameWantsBothFieldsShowsTheServersErrorAndClosesWhenTaken() throws Exception {
        guestLogsIn();
        XDPlatform.getInstance().showRealName();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The root view of the form lets type look up both fields from one view.
        View form = dialog.findViewById(Res.id("submit")).getRootView();
        // Each submit is checked in turn: no name, then no ID number, then a number the server
        // refuses, each answered by its own alert.
        dialog.findViewById(Res.id("submit")).performClick();
        alert("请输入真实姓名");
        type(form, "name", "张三");
        dialog.findViewById(Res.id("submit")).performClick();
        alert("请输入身份证号");
        type(form, "id_number", "110105194912310021");
        dialog.findViewById(Res.id("submit")).performClick();
        alert("身份证号码不正确");
        type(form, "id_number", "11010519491231002X");
        dialog.findViewById(Res.id("submit")).performClick();
        // The accepted number closes the dialog asynchronously, so the test waits for it to hide.
        TestSdk.idleUntil(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void x14BindPhoneOpensTheVerifyPageSignedInAndAnswersWhenItCloses() throws Exception {
        List<String> answers = new ArrayList<>();
        Callback callback = new Callback() {
            public void onSuccess(Object... values) { answers.add("success"); }
            public void onFailure(Object... values) { answers.add("failure"); }
        };
        // Called before any login, the bind-phone page answers with a failure at once.
        XDPlatform.getInstance().openBindPhone(callback);
        guestLogsIn();
        XDPlatform.getInstance().openBindPhone(callback);
        ActivityController<XDWebView> page = started(XDWebView.class);
        assertEquals("https://www.vendor.example/mobile_verify/", browse(page.get().getIntent().getStringExtra("url")));
        page.get().findViewById(Res.id("xd_service_close")).performClick();
        // Success is delivered only as the page is destroyed, giving the order failure, then
        // success.
        page.pause().stop().destroy();
        assertEquals(Arrays.asList("failure", "success"), answers);
    }
}
