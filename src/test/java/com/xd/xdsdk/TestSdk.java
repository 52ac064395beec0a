package com.xd.xdsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.QQAPIHelper;
import com.xd.sdklib.helper.WXAPIHelper;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import server.AppSettings;
import server.Server;

/**
 * For the SDK's tests: Robolectric keeps static fields from test to test, so reset() puts the
 * SDK's process-wide state back as a fresh start of the app has it (and starts the stand-in
 * server); idleUntil runs the main looper, where the answers arrive, until a condition holds.
 */
public final class TestSdk {
    private TestSdk() {
    }

    public static void reset() throws Exception {
        Server.start();
        Server.UNAVAILABLE.clear();
        set(XDCore.class, "xdCallback", null);
        set(XDCore.class, "lis", null);
        set(XDCore.class, "isInited", false);
        set(XDCore.class, "isAlipayEmulator", false);
        set(XDCore.class, "emulatorPayType", XDCore.EmulatorPayType.XD_EMULATOR_WITH_PAY);
        set(XDPlatform.class, "lis", null);
        set(XDPlatform.class, "rootDialog", null);
        set(XDPlatform.class, "mProgressDialog", null);
        PayTask.paidInTest = false;
        XDPlatform platform = XDPlatform.getInstance();
        platform.setHideVC(true);
        platform.setHideQQ(false);
        platform.setHideWX(false);
        platform.setHideGuester(false);
        platform.setUseQQWeb(false);
        platform.setUseWXWeb(false);
        XDPlatform.isBinding = false;
        XDPlatform.isNeedCallback = true;
        XDPlatform.isIn3rdActivity = false;
        set(XDUser.class, "user", null);
        XDLoginService.AUTOLOGINURL = "";
        set(XDHTTPService.class, "client", null);
        set(WXAPIHelper.class, "instance", null);
        set(QQAPIHelper.class, "instance", null);
        set(ActivityManager.class, "defaultActivity", null);
        ((List<?>) get(ActivityManager.getInstance(), "activities")).clear();
    }

    /** A start of the game: the SDK reset, set up and initialised, its callbacks kept in results as "method[ argument]". */
    public static Activity startGame(List<String> results) throws Exception {
        reset();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        XDSDK.setCallback(recording(results));
        XDSDK.initSDK(game, AppSettings.DEMO_APP_ID, 0);
        idleUntil(() -> results.contains("onInitSucceed"));
        results.clear();
        return game;
    }

    /** A callback that keeps each call in results as "method[ argument]". */
    static XDCallback recording(List<String> results) {
        return (XDCallback) Proxy.newProxyInstance(TestSdk.class.getClassLoader(), new Class<?>[] {XDCallback.class},
                (proxy, method, args) -> results.add(method.getName() + (args == null ? "" : " " + args[0])));
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
