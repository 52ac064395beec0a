/*
 * Dialog that collects a name and an ID number, sends them through RealNameHelper.fetch and closes
 * only when the request succeeds. Both the submit button and the editor action on the ID field
 * call onSubmit. onSubmit checks for empty fields, shows a progress bar during the request and
 * hides it in either callback. The back control is hidden.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDView;
import com.xd.xdsdk.XDPlatform;

public class RealNameDialog extends XDDialog {
    private static final String TAG = RealNameDialog.class.getSimpleName();

    public RealNameDialog(Context context) {
        super(context);
    }

    private void onSubmit() {
        TextView name = (TextView) findViewById("name");
        TextView idNumber = (TextView) findViewById("id_number");
        String nameText = name.getText().toString();
        String idNumberText = idNumber.getText().toString();

        // An empty field produces an alert built from that field's hint text, and no request is
        // sent.
        if (TextUtils.isEmpty(nameText)) {
            XDView.alert(getContext(), "请输入" + name.getHint());
        } else if (TextUtils.isEmpty(idNumberText)) {
            XDView.alert(getContext(), "请输入" + idNumber.getHint());
        } else {
            XDPlatform.showProgressBar(getContext());
            RealNameHelper.fetch(nameText, idNumberText, new Callback() {
                @Override
                public void onFailure(Object... values) {
                    Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                    XDPlatform.dismissProgressBar();
                    // Uses the first value as the message only when it is a non-empty String;
                    // otherwise it falls back to the default failure text.
                    String message = values != null && values.length > 0 && values[0] instanceof String && !"".equals(values[0]) ? (String) values[0] : "认证失败";
                    XDView.alert(getContext(), message);
                }

                @Override
                public void onSuccess(Object... values) {
                    Log.i(TAG, XDPlatform.buildMessage(""));
                    XDPlatform.dismissProgressBar();
                    // Success only dismisses the dialog; the response values are not used here.
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Res.layout(getContext(), "xdsdk__page_real_name_content"));

        findViewById("back").setVisibility(View.INVISIBLE);
        final TextView idNumber = (TextView) findViewById("id_number");
        Button submit = (Button) findViewById("submit");

        // Any editor action on the ID field, including the enter key, submits, and returning true
        // marks the action as handled.
        idNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                onSubmit();

                return true;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });
    }
}
