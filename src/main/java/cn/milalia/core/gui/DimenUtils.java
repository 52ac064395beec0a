/*
 * Helpers of the recorder SDK's screens: sizes in dp as pixels of the screen, and the progress
 * dialog shown while a request runs, with a line of text under its spinner.
 */
package cn.milalia.core.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mob.MobSDK;

public class DimenUtils {
    private static final String TEXT_TAG = "srec_dialog_text";

    public static int dipToPx(int dip) {
        return (int) (dip * MobSDK.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A dialog with a spinner and an empty text line; the back key cancels it. */
    public static Dialog createProgressDialog(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setTag(TEXT_TAG);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    public static void setDialogText(Dialog dialog, String text) {
        ((TextView) dialog.getWindow().getDecorView().findViewWithTag(TEXT_TAG)).setText(text);
    }
}
