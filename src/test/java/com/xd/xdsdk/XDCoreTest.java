/*
 * Tests XDSDK's init and exit under Robolectric, each test starting from TestSdk.reset and a fresh
 * activity standing as the game. The recording callback writes each SDK call into results as the
 * method name plus its first argument, so tests compare strings such as "onInitFailed Not Found".
 * init clears results, calls initSDK, runs the main looper until the first answer arrives and
 * returns it. The tests check the settings XDCore keeps after a good init, the reason carried by
 * each failed init, and that both exit dialog buttons reach the game's ExitCallback.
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

import com.xd.sdklib.helper.QQAPIHelper;
import com.xd.sdklib.helper.WXAPIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.AppSettings;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class XDCoreTest {
    final List<String> results = new CopyOnWriteArrayList<>();
    Activity game;

    final XDCallback callback = TestSdk.recording(results);

    @Before
    public void setUp() throws Exception {
        // Without this, a previous test's callback, init flag or dialogs would carry over into
        // this one.
        TestSdk.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The game's init call; the first result the game gets. */
    String init(String appid) throws Exception {
        results.clear();
        XDSDK.initSDK(game, appid, 0);
        // Only the first answer is returned; any later ones stay in results until the next init
        // clears them.
        TestSdk.idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void initLoadsTheAppsSettingsAndSetsUpWeChatAndQQ() throws Exception {
        XDSDK.setCallback(callback);
        assertEquals("onInitSucceed", init(AppSettings.DEMO_APP_ID));
        assertTrue(XDCore.isInited());
        assertEquals(AppSettings.DEMO_APP_ID, XDCore.getInstance().getAppId());
        // The seven values XDCore keeps from the demo app's settings, in the order of the getters
        // below; "basketball01" is expected from both the Alipay name and the kf app.
        assertEquals(Arrays.asList("wxbasketball01", "100000001", "app_basketball01", "basketball01", "wxqrbasketball01",
                        "basketball01", "1"),
                Arrays.asList(XDCore.getWXAppId(), XDCore.getQqAppId(), XDCore.getPingppAppId(), XDCore.getAlipayEname(),
                        XDCore.getWxQrcodeAppid(), XDCore.getKfApp(), XDCore.getRelationConfirmed()));
        assertNotNull(WXAPIHelper.getWxApi());
        assertNotNull(QQAPIHelper.getQqApi());
        assertFalse(XDCore.isPaying());
    }

    @Test
    public void initFailsWithItsReason() throws Exception {
        // No callback is set yet, so the reason can only reach the log under XDCore.TAG, and the
        // first entry there is checked.
        XDSDK.initSDK(game, AppSettings.DEMO_APP_ID, 0);
        assertEquals("没有设置callback", ShadowLog.getLogsForTag(XDCore.TAG).get(0).msg);

        XDSDK.setCallback(callback);
        assertEquals("onInitFailed 没有设置appID", init(null));
        assertEquals("onInitFailed appID不能为空", init(""));
        assertEquals("onInitFailed Not Found", init("nosuchapp"));
        // With this host marked unavailable, init of a known app fails with "Service Unavailable"
        // as its reason.
        Server.UNAVAILABLE.add("api.gamesdk.example");
        assertEquals("onInitFailed Service Unavailable", init(AppSettings.DEMO_APP_ID));
        assertFalse(XDCore.isInited());
        assertFalse(XDCore.isPaying());
    }

    @Test
    public void exitAsksAndEachButtonReachesTheGame() throws Exception {
        XDSDK.setCallback(callback);
        init(AppSettings.DEMO_APP_ID);
        results.clear();
        ExitCallback exit = new ExitCallback() {
            public void onConfirm() { results.add("confirm"); }
            public void onCancle() { results.add("cancel"); }
        };
        // The same exit flow runs once per button, so results must end as confirm then cancel.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            XDSDK.exit(exit);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("是否确定退出？", shadowOf(dialog).getMessage());
            dialog.getButton(button).performClick();
            // Waiting for the dialog to close makes the next round's getLatestDialog return the
            // new dialog rather than this one.
            TestSdk.idleUntil(() -> !dialog.isShowing());
        }
        assertEquals(Arrays.asList("confirm", "cancel"), results);
    }
}
