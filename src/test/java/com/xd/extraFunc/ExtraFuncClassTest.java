/*
 * Robolectric tests for ExtraFuncClass's static helpers, each run against a freshly set-up
 * MainActivity. The @Before step clears the class's three static clipboard fields so a cached
 * manager or leftover string from one test cannot leak into the next. The tests call the helpers,
 * then read the results back through Robolectric shadows: the activity's broadcast intents for the
 * gallery scan; the shadow environment, StatFs, package manager and Wi-Fi info for the device
 * queries; and the real ClipboardManager for copy, read and clear.
 */
package com.xd.extraFunc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.xd.xdapk.MainActivity;
import com.xd.xdsdk.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ExtraFuncClassTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume before any test body runs,
        // so every helper is called with a live activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Static fields outlive a single test, so they are nulled here to make each test build its
        // own clipboard state.
        ExtraFuncClass.clipboard = null;
        ExtraFuncClass.clipboardManager = null;
        ExtraFuncClass.tempStr = null;
    }

    @Test
    public void saveToGalleryAsksTheGalleryToScanThePath() {
        // Robolectric's ImageDecoder cannot read files, so the gallery insert is not checked here.
        File picture = new File(activity.getCacheDir(), "shot.png");
        // The file is never written; only the scan broadcast that follows is checked.
        ExtraFuncClass.SaveImageToGallery(picture.getPath());
        // The scan request is expected to be the first broadcast the activity sent.
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + picture.getPath(), scan.getDataString());
    }

    @Test
    public void storageAndDeviceQueries() {
        // isSDExist follows the external storage state: MEDIA_MOUNTED gives true, MEDIA_REMOVED
        // gives false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(ExtraFuncClass.isSDExist());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(ExtraFuncClass.isSDExist());

        // The arguments are 2000 blocks, 1000 free and 700 available, so the expected 700 ×
        // BLOCK_SIZE shows the helper uses available blocks rather than free ones; 700L keeps the
        // product in long arithmetic.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1000, 700);
        assertEquals(700L * ShadowStatFs.BLOCK_SIZE, ExtraFuncClass.getAvailableSize());

        assertEquals("com.xd.basketBall01", ExtraFuncClass.getPackageName());
        // The check is false until a package with that exact name is registered with the shadow
        // package manager, then true.
        assertFalse(ExtraFuncClass.isTapTapSetup());
        PackageInfo taptap = new PackageInfo();
        taptap.packageName = "com.TapTap";
        shadowOf(activity.getPackageManager()).installPackage(taptap);
        assertTrue(ExtraFuncClass.isTapTapSetup());

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Shadow.newInstanceOf builds a WifiInfo, and Shadow.extract returns the shadow whose
        // setters fill in its SSID and MAC.
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setSSID("home");
        shadowInfo.setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        // The comparison is with whatever getSSID reports, not the literal, so the test holds
        // however the SSID is formatted.
        assertEquals(info.getSSID(), ExtraFuncClass._Unity3dGetWifiName());
        // getIdentity returns the MAC address set on the current Wi-Fi connection info.
        assertEquals("aa:bb:cc:dd:ee:ff", ExtraFuncClass.getIdentity());
    }

    @Test
    public void clipboardCopyReadOnceAndClear() throws Exception {
        ClipboardManager board = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ExtraFuncClass._Unity3dCopyThisStringToClipBoard("code-42");
        TestSdk.idleUntil(board::hasPrimaryClip); // the copy runs on a thread of its own
        assertEquals("code-42", ExtraFuncClass._Unity3dGetClipBoardContent());
        // Reading consumes the copy: after the first read the clipboard holds an empty string.
        assertEquals("", board.getText().toString());

        board.setText("from Unity's thread"); // Unity calls from its own thread: the read waits for the UI thread
        FutureTask<String> read = new FutureTask<>(ExtraFuncClass::_Unity3dGetClipBoardContent);
        new Thread(read).start();
        // The test polls isDone through TestSdk.idleUntil instead of blocking on get(), which
        // keeps the main looper turning for the work the background read waits on.
        TestSdk.idleUntil(read::isDone);
        assertEquals("from Unity's thread", read.get());

        board.setText("left over");
        // Clearing empties the clipboard even when the text was not put there by the helper.
        ExtraFuncClass._Unity3dClearClipBoardContent();
        assertEquals("", board.getText().toString());
    }
}
