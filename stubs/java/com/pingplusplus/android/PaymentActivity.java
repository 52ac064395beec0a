/*
 * Stand-in for the Ping++ SDK's payment screen (a billing service that can't be had here). It
 * finishes at once, unpaid: pay_result "cancel".
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    static final String EXTRA_CHARGE = "charge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
        finish();
    }
}
