/*
 * Stand-in for the Ping++ SDK's payment entry (a billing service that can't be had here).
 * createPayment opens the payment screen (PaymentActivity) for a result; it answers unpaid through
 * the caller's onActivityResult with requestCode REQUEST_CODE_PAYMENT.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 0x5050;
    /** When true the charges handed in are logged. */
    public static boolean DEBUG = false;

    public static void createPayment(Activity activity, String charge) {
        if (DEBUG) {
            Log.d("Pingpp", "charge: " + charge);
        }
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
