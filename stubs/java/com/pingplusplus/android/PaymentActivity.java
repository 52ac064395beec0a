/*
 * Stand-in for the Ping++ SDK's payment screen (a billing service that can't be had here). It
 * reads the charge it was handed and finishes at once, unpaid: pay_result "cancel" for a charge
 * (a JSON object), "fail" with error_msg "invalid_charge" for anything else; extra_msg is empty.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {
    static final String EXTRA_CHARGE = "charge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            new JSONObject(String.valueOf(getIntent().getStringExtra(EXTRA_CHARGE)));
            result.putExtra("pay_result", "cancel");
            result.putExtra("error_msg", "user_cancelled");
        } catch (JSONException e) {
            result.putExtra("pay_result", "fail");
            result.putExtra("error_msg", "invalid_charge");
        }
        result.putExtra("extra_msg", "");
        setResult(RESULT_OK, result);
        finish();
    }
}
