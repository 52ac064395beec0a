/*
 * The SDK's plain dialog: an android Dialog whose views are found by their resource name.
 */
package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class XDDialog extends Dialog {

    public XDDialog(Context context) {
        super(context);
    }

    public View findViewById(String name) {
        return findViewById(Res.id(getContext(), name));
    }
}
