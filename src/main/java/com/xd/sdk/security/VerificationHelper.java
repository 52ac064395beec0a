/*
 * Turns a text or button into the "send SMS code" control. A tap asks the server
 * (POST {API v1}/sdk/sms) to text a code: to +country_code phone for a registration, or to the
 * phone of a pending two-step login given by its id. After a sent code the control counts down a
 * minute before it can send again. With a retry limit set, a tap after that many resends runs the
 * given fallback instead of sending.
 */
package com.xd.sdk.security;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;

import org.json.JSONObject;

public class VerificationHelper {
    static final int COUNTDOWN_SECONDS = 60;

    private final TextView action;
    private final EditText countryCode;
    private final EditText phone;
    private final String id;
    private final CharSequence label;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int sent;
    private int maxRetryCount;
    private Runnable onMaxRetry;

    /** For a registration: the code goes to +countryCode phone (the country code's hint when empty). */
    public VerificationHelper(TextView action, EditText countryCode, EditText phone) {
        this(action, countryCode, phone, null);
    }

    /** For a two-step login: the code goes to the phone of the login with this verification id. */
    public VerificationHelper(TextView action, String id) {
        this(action, null, null, id);
    }

    private VerificationHelper(TextView action, EditText countryCode, EditText phone, String id) {
        this.action = action;
        this.countryCode = countryCode;
        this.phone = phone;
        this.id = id;
        this.label = action.getText();
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    public VerificationHelper setMaxRetryCount(int count, Runnable onMaxRetry) {
        this.maxRetryCount = count;
        this.onMaxRetry = onMaxRetry;
        return this;
    }

    private void send() {
        if (onMaxRetry != null && sent > maxRetryCount) {
            onMaxRetry.run();
            return;
        }
        RequestParams params = new RequestParams();
        if (id != null) {
            params.put("id", id);
        } else {
            if (TextUtils.isEmpty(phone.getText())) {
                XDView.alert(action.getContext(), "请输入电话号码");
                return;
            }
            CharSequence code = TextUtils.isEmpty(countryCode.getText()) ? countryCode.getHint() : countryCode.getText();
            params.put("country_code", String.valueOf(code));
            params.put("phone", phone.getText().toString());
        }
        action.setEnabled(false);
        XDHTTPService.post_("/sdk/sms", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                sent++;
                countDown(COUNTDOWN_SECONDS);
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                action.setEnabled(true);
                XDView.alert(action.getContext(), response.optString("error_description"));
            }

            @Override
            public void onFailure(Throwable error) {
                action.setEnabled(true);
                Toast.makeText(action.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void countDown(final int seconds) {
        if (seconds == 0) {
            action.setText(label);
            action.setEnabled(true);
            return;
        }
        action.setText(seconds + "s");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countDown(seconds - 1);
            }
        }, 1000);
    }
}
