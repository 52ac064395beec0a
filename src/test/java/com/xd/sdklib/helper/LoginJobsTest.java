/*
 * Robolectric tests for the login flows a game starts: the chooser screen, the XD login and
 * registration pages, guest login, logout, the login options and the diagnostics trigger. Each
 * test starts the game through TestSdk.startGame, which records SDK callbacks into results; await
 * waits for one with a given prefix, clears the list and returns its argument. started checks the
 * class of the game's next started activity and builds it from that intent, and tap spaces clicks
 * a second apart. Fake server state in Accounts, AppSettings and Diagnostics supplies accounts,
 * SMS and captcha codes and records the diagnostics sent.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.TestSdk;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import server.AppSettings;
import server.Accounts;
import server.Diagnostics;

/** X2-X5, X9, X15, X16: the login jobs from the game's calls and the screens' controls. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * A CopyOnWriteArrayList lets callbacks add entries from other threads while the test streams
     * over the list.
     */
    final List<String> results = new CopyOnWriteArrayList<>();
    Activity game;

    /** A start of the game: the SDK set up, its callbacks recorded as "method argument". */
    @Before
    public void setUp() throws Exception {
        // Tests also call setUp partway through to restart the game with the SDK's stored state
        // still in place.
        game = TestSdk.startGame(results);
    }

    String await(String prefix) throws Exception {
        // await waits for a matching entry; if none arrives, the fallback string puts the whole
        // list into the assertion message.
        TestSdk.idleUntil(() -> results.stream().anyMatch(r -> r.startsWith(prefix)));
        String result = results.stream().filter(r -> r.startsWith(prefix)).findFirst().orElse("none: " + results);
        assertTrue(result, result.startsWith(prefix));
        // Clearing after each match means the next await only sees newer callbacks; any other
        // entries recorded so far are dropped too. For "onLoginSucceed abc" and prefix
        // "onLoginSucceed" the method returns "abc".
        results.clear();
        return result.substring(prefix.length()).trim();
    }

    <T extends Activity> T started(Class<T> type) throws Exception {
        // peek does not consume the intent; getNextStartedActivity then takes it, so the next call
        // sees the following start.
        TestSdk.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands its extras to the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V view(Object screen, String id) {
        // The screen is looked up as an Activity when it is one and as a Dialog otherwise.
        return (V) (screen instanceof Activity ? ((Activity) screen).findViewById(Res.id(id)) : ((Dialog) screen).findViewById(Res.id(id)));
    }

    /** A player's tap, a second after the last one (XDClickProxy drops quicker ones). */
    static void tap(Object screen, String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(screen, id).performClick();
        // Idling after the click runs whatever it posted, so the test sees its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Object screen, String id, String text) {
        ((TextView) view(screen, id)).setText(text);
    }

    /** Ticks the privacy checkbox (or takes the tick away). */
    static void consent(Object screen) throws Exception {
        // The checkbox toggles, so a second call takes the tick away again.
        tap(screen, "legal_check");
    }

    static String alert() {
        // Returns the newest alert's message, or null when no alert has been shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void alerted(String message) throws Exception {
        // Waits until the newest alert carries exactly this message.
        TestSdk.idleUntil(() -> message.equals(alert()));
        assertEquals(message, alert());
    }

    XDView loginPage() throws Exception {
        // Opens the login page directly, without the chooser, and ticks its consent box so each
        // caller starts from an accepted page.
        XDCore.getInstance().loginWithXD();
        started(XDViewActivity.class);
        consent(XDViewActivity.xdView);
        return XDViewActivity.xdView;
    }

    @Test
    public void x2LoginUsesTheStoredTokenElseOpensTheChooser() throws Exception {
        // No token is stored yet, so login opens the chooser.
        XDSDK.login();
        XDStartView chooser = started(XDStartView.class);
        // Without consent the XD button only raises the consent alert and starts nothing.
        tap(chooser, "xd");
        alerted("进入游戏前，请先阅读并同意《游戏平台用户隐私权声明》。");
        assertNull(shadowOf(game).getNextStartedActivity());
        // Both the close button and the back key cancel the login, giving two onLoginCanceled
        // results.
        tap(chooser, "close");
        assertTrue(chooser.isFinishing());
        XDSDK.login();
        started(XDStartView.class).onBackPressed();
        TestSdk.idleUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList("onLoginCanceled", "onLoginCanceled"), results);

        Accounts.add("x2user", "secret2", null);
        XDLoginService.loginWithUsername("x2user", "secret2");
        String token = await("onLoginSucceed");
        // After a restart, login reuses the stored token and succeeds with the same value without
        // opening the chooser.
        setUp();
        XDSDK.login();
        assertEquals(token, await("onLoginSucceed"));

        XDSDK.logout();
        // A QQ login is remembered too: after the restart the same user id comes back with the
        // site "qq".
        XDCore.getInstance().qqLogin("x2openid", "x2qqtoken", "app");
        await("onLoginSucceed");
        String qqUser = XDCore.getUserId();
        setUp();
        XDSDK.login();
        await("onLoginSucceed");
        assertEquals(Arrays.asList(qqUser, "qq"), Arrays.asList(XDCore.getUserId(), XDUser.getUser().getSite()));
    }

    @Test
    public void x3TheXDButtonOpensTheLoginPageThatLogsIn() throws Exception {
        Accounts.add("x3user", "secret3", null);
        XDSDK.login();
        XDStartView chooser = started(XDStartView.class);
        consent(chooser);
        tap(chooser, "xd");
        XDViewActivity page = started(XDViewActivity.class);
        consent(XDViewActivity.xdView);
        type(XDViewActivity.xdView, "username", "x3user");
        type(XDViewActivity.xdView, "password", "secret3");
        tap(XDViewActivity.xdView, "loginButton");
        // The login result's argument is the SDK's access token.
        assertEquals(XDSDK.getAccessToken(), await("onLoginSucceed"));
        // A successful login finishes both the chooser and the login page.
        assertTrue(chooser.isFinishing() && page.isFinishing());
    }

    @Test
    public void x3TwoStepVerificationFinishesWithTheSmsCode() throws Exception {
        Accounts.add("x3phone", "secret3", "+86 13800000003");
        XDView page = loginPage();
        type(page, "username", "x3phone");
        type(page, "password", "secret3");
        tap(page, "loginButton");
        // The two-step dialog is recognised as the newest dialog having a phone_number field.
        TestSdk.idleUntil(() -> view(ShadowDialog.getLatestDialog(), "phone_number") != null);
        Dialog twoStep = ShadowDialog.getLatestDialog();
        // The number is masked keeping the first three and last four digits: "13800000003" shows
        // as "138****0003".
        assertEquals("138****0003", ((TextView) view(twoStep, "phone_number")).getText().toString());
        // Submitting without a code raises an alert and does not log in.
        tap(twoStep, "submit");
        alerted("请输入验证码");
        tap(twoStep, "action");
        TestSdk.idleUntil(() -> Accounts.SMS.containsKey("+86 13800000003"));
        type(twoStep, "code", Accounts.SMS.get("+86 13800000003"));
        tap(twoStep, "submit");
        await("onLoginSucceed");
        assertFalse(twoStep.isShowing());
    }

    @Test
    public void x3WrongPasswordsShowTheErrorThenTheCaptchaLetsTheLoginRetry() throws Exception {
        Accounts.add("x3captcha", "secret3", null);
        XDView page = loginPage();
        type(page, "username", "x3captcha");
        // Three wrong passwords each raise the error alert; resetting the alert shadow lets
        // alerted see the next alert rather than the previous one.
        for (int i = 0; i < 3; i++) {
            type(page, "password", "wrong");
            tap(page, "loginButton");
            alerted("用户名或密码错误");
            ShadowAlertDialog.reset();
        }
        type(page, "password", "secret3");
        // Clearing the last captcha lets the wait below notice the one issued for this attempt.
        Accounts.lastCaptcha = null;
        tap(page, "loginButton");
        TestSdk.idleUntil(() -> Accounts.lastCaptcha != null);
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        ImageButton image = view(captcha, "captcha_image");
        // The captcha image loads asynchronously; the test waits for the 100 px wide bitmap.
        TestSdk.idleUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 100);
        assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // No callback has arrived yet: the login waits on the captcha answer.
        assertTrue(results.isEmpty());
        type(captcha, "captcha", Accounts.lastCaptcha);
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("onLoginSucceed");
    }

    @Test
    public void x4PhoneRegistrationMakesANewAccountAndLogsItIn() throws Exception {
        XDView page = loginPage();
        tap(page, "switchToRegister");
        type(page, "username", "x4phone");
        type(page, "password", "secret4");
        type(page, "country_code", "852");
        // The "+" label sits before the country code, and the SMS is keyed by both parts, "+852
        // 61234567".
        assertEquals("+", ((TextView) view(page, "plus")).getText().toString());
        type(page, "phone_number", "61234567");
        tap(page, "action");
        TestSdk.idleUntil(() -> Accounts.SMS.containsKey("+852 61234567"));
        type(page, "code", Accounts.SMS.get("+852 61234567"));
        tap(page, "submit");
        await("onLoginSucceed");
        assertEquals("x4phone", XDUser.getUserName());
    }

    @Test
    public void x4OpenRegisterViewFallsBackToTheLegacyFormAfterTheRetries() throws Exception {
        XDCore.getInstance().openRegisterView();
        Dialog page = ShadowDialog.getLatestDialog();
        type(page, "username", "x4legacy");
        type(page, "password", "secret4");
        type(page, "phone_number", "13900000004");
        // Each send waits for the countdown text, which ends in "s", then idles 60 seconds so the
        // countdown runs out before the next send; the fourth tap opens the legacy form with the
        // username carried over.
        for (int sent = 0; sent < 3; sent++) {
            tap(page, "action");
            TestSdk.idleUntil(() -> ((TextView) view(page, "action")).getText().toString().endsWith("s"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        }
        tap(page, "action");
        assertEquals("x4legacy", ((TextView) view(page, "reg_username")).getText().toString());
        type(page, "reg_confirm", "secret4");
        // The legacy form needs its checkbox ticked before registering.
        tap(page, "register_checkbox");
        tap(page, "registerButton");
        await("onLoginSucceed");
        assertEquals("x4legacy", XDUser.getUserName());
    }

    @Test
    public void x5TheGuestButtonMakesAGuestWhoseIdTheNextGuestLoginUses() throws Exception {
        XDSDK.login();
        XDStartView chooser = started(XDStartView.class);
        consent(chooser);
        tap(chooser, "youke");
        await("onLoginSucceed");
        String guest = XDCore.getUserId();
        // The guest's user id is the id GuestId keeps for the demo app id.
        assertEquals(guest, new GuestId(game, AppSettings.DEMO_APP_ID).getGuestId());
        assertTrue(chooser.isFinishing());
        XDSDK.logout();
        await("onLogoutSucceed");
        XDCore.getInstance().loginWithGuester();
        await("onLoginSucceed");
        assertEquals(guest, XDCore.getUserId());
    }

    @Test
    public void x9LogoutEndsTheLogin() throws Exception {
        XDCore.getInstance().loginWithGuester();
        await("onLoginSucceed");
        XDSDK.logout();
        await("onLogoutSucceed");
        // After logout, isLoggedIn is false and both the token and the user id are empty strings.
        assertEquals(Arrays.asList(false, "", ""), Arrays.asList(XDSDK.isLoggedIn(), XDSDK.getAccessToken(), XDCore.getUserId()));
    }

    @Test
    public void x15LoginOptionsChangeWhatTheScreensOffer() throws Exception {
        XDSDK.hideQQ();
        XDSDK.hideGuest();
        XDSDK.login();
        XDStartView chooser = started(XDStartView.class);
        // With QQ and guest hidden, only the weixin button stays visible.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), Arrays.asList(view(chooser, "weixin").getVisibility(),
                view(chooser, "qq").getVisibility(), view(chooser, "youke").getVisibility()));
        XDSDK.hideWX(); // no third party left: the chooser gives way to the login page
        XDSDK.login();
        // With no third party left, the chooser finishes as soon as it starts and the login page
        // follows, with the other-login row and the guest button gone.
        assertTrue(started(XDStartView.class).isFinishing());
        started(XDViewActivity.class);
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(view(XDViewActivity.xdView, "other_login_type_ll").getVisibility(),
                view(XDViewActivity.xdView, "youke").getVisibility()));
    }

    @Test
    public void x16FiveHintTapsShowTheVersionFiveMoreSendTheDiagnostics() throws Exception {
        XDSDK.login();
        XDStartView chooser = started(XDStartView.class);
        consent(chooser);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (int i = 0; i < 5; i++) {
            tap(chooser, "hint_button");
        }
        TextView version = view(chooser, "version");
        // Five taps on the hint button reveal the version label.
        assertEquals(Arrays.asList(View.VISIBLE, "3.1.5"), Arrays.asList(version.getVisibility(), version.getText().toString()));
        // Clearing the received list makes index 0 the report sent by the next five taps.
        Diagnostics.RECEIVED.clear();
        for (int i = 0; i < 5; i++) {
            tap(chooser, "hint_button");
        }
        // The toast confirms the report was sent; the fields below are read from that report.
        TestSdk.idleUntil(() -> "成功发送诊断信息".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = Diagnostics.RECEIVED.get(0);
        assertEquals(Arrays.asList("com.xd.basketBall01", "android", "basketball01", "wxbasketball01", "100000001"),
                Arrays.asList(sent.get("pkg"), sent.get("t"), sent.get("xd_appid"), sent.get("wx_appid"), sent.get("qq_appid")));
    }

    /** The login page: the consent gates it, an empty field sends nothing, its web pages, the login types tracked. */
    @Test
    public void loginPageRules() throws Exception {
        // showVC is set before the page opens; the page then offers the verycd button tapped
        // below.
        XDSDK.showVC();
        XDView page = loginPage();
        consent(page); // the tick taken away
        tap(page, "forget_password");
        alerted("进入游戏前，请先阅读并同意《星河用户隐私权声明》。");
        // Without the tick, the forget-password link starts no activity.
        assertNull(shadowOf(game).getNextStartedActivity());
        consent(page);
        tap(page, "forget_password");
        // With the tick, the link starts a screen that gets the page address as its "url" extra.
        assertEquals("https://www.vendor.example/security/forget_pass/", shadowOf(game).getNextStartedActivity().getStringExtra("url"));

        type(page, "username", "x3empty");
        // Resetting the dialog shadow lets the null check see only dialogs opened by this tap.
        ShadowDialog.reset();
        tap(page, "loginButton");
        // An empty password moves focus to the password field and sends nothing, so no dialog
        // opens.
        assertTrue(view(page, "password").hasFocus());
        assertNull(ShadowDialog.getLatestDialog());

        SensorsDataAPI analytics = SensorsDataAPI.sharedInstance(game);
        // Each login-type tap records an "LT" event whose LT_01 property names the type, giving
        // "LT qq" and "LT verycd".
        analytics.tracked.clear();
        tap(page, "qqLogin");
        tap(page, "verycd");
        List<String> types = new ArrayList<>();
        for (JSONObject event : analytics.tracked) {
            types.add(event.getString("event") + " " + event.getJSONObject("properties").optString("LT_01"));
        }
        assertEquals(Arrays.asList("LT qq", "LT verycd"), types);
    }

    /** The phone registration: a phone and a password of 6 or more before anything is sent; a wrong SMS code is refused. */
    @Test
    public void registrationRules() throws Exception {
        XDView page = loginPage();
        tap(page, "switchToRegister");
        // Without a phone number the send button only alerts; nothing is sent.
        tap(page, "action");
        alerted("请输入电话号码");
        type(page, "username", "x4rules");
        type(page, "password", "12345");
        type(page, "phone_number", "13900000005");
        type(page, "code", "000000");
        tap(page, "submit");
        // A five-character password is refused before the code is checked; six characters pass
        // that check and reach the SMS code, which the server refuses.
        alerted("密码至少6位");
        type(page, "password", "123456");
        tap(page, "submit");
        alerted("验证码错误");
        assertFalse(XDSDK.isLoggedIn());
    }

    /** A stored token the server no longer takes: the XD token gives way to the chooser, the guest id to a new guest. */
    @Test
    public void staleTokens() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the guest id file is kept there too
        // When the server refuses the stored XD token, the token is cleared to an empty string and
        // the chooser opens.
        new XDStoreToken(game).setToken("expired");
        XDSDK.login();
        started(XDStartView.class);
        assertEquals("", new XDStoreToken(game).getToken());
        GuestId guestId = new GuestId(game, AppSettings.DEMO_APP_ID);
        // A guest id the server no longer accepts is replaced by a new one, which the GuestId
        // store then returns.
        guestId.setGuestId("gone");
        XDCore.getInstance().loginWithGuester();
        await("onLoginSucceed");
        assertEquals(XDCore.getUserId(), guestId.getGuestId());
        assertFalse(XDCore.getUserId().equals("gone"));
        guestId.setGuestId("gone"); // a new id replaces the one in the id file the new guest left
        game.getSharedPreferences("XDGuestIdPrefsFile", 0).edit().clear().commit(); // the app's data cleared: the file's id
        assertEquals("gone", guestId.getGuestId());
    }

    /** XDViewActivity shows the login page only when logged out and the user center only when logged in; else it closes. */
    @Test
    public void theAccountScreenClosesWhenItsActionDoesNotMatchTheLoginState() throws Exception {
        XDViewActivity.openUserCenter(game);
        // Opening the user center while logged out makes XDViewActivity finish at once.
        assertTrue(started(XDViewActivity.class).isFinishing());
        XDCore.getInstance().loginWithGuester();
        await("onLoginSucceed");
        XDViewActivity.showLogin(game);
        // Showing the login page while logged in also makes it finish at once.
        assertTrue(started(XDViewActivity.class).isFinishing());
    }
}
