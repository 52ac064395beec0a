/*
 * Stand-in for com.mob's DeviceHelper (that SDK is not served): facts about the device and the app,
 * the app's permission check and the network in use.
 */
package com.mob.tools.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

public class DeviceHelper {
    private final Context context;

    private DeviceHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceHelper getInstance(Context context) {
        // Each call builds a new helper in this stub, unlike com.mob's DeviceHelper, whose
        // getInstance keeps and returns one shared instance; since the helper holds only the
        // application context, callers see the same answers either way.
        return new DeviceHelper(context);
    }

    public boolean checkPermission(String permission) throws Throwable {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOSVersionName() {
        return Build.VERSION.RELEASE;
    }

    public int getOSVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    public String getAppName() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppVersionName() {
        return packageInfo().versionName;
    }

    public int getAppVersion() {
        return packageInfo().versionCode;
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    /** "none" offline, "wifi", "2G", "3G" or "4G" by the mobile network's kind, else its type name. */
    @SuppressWarnings("deprecation")
    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "none";
        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (network.getType() != ConnectivityManager.TYPE_MOBILE) {
            return network.getTypeName().toLowerCase();
        }
        switch (network.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return "4G";
            default:
                return "3G";
        }
    }

    /** The network type as the statistics events report it. */
    public String getNetworkTypeForStatic() {
        return getNetworkType().toLowerCase();
    }

    /** The advertising id; null, as this device has no advertising-id service. */
    public String getAdvertisingID() {
        return null;
    }
}
