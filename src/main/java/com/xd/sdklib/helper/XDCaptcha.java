/*
 * Builds a captcha dialog from an inflated layout with an image button showing the captcha and a
 * text field for the answer. Showing the dialog loads a fresh captcha image, attaches the positive
 * button's handler and raises the soft keyboard. Tapping the image reloads it. Submitting by the
 * positive button or by a keyboard action passes the typed text to
 * XDLoginService.loginWithCaptcha, dismisses the dialog and clears the field.
 */
package com.xd.sdklib.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDPlatform;

public class XDCaptcha {

private AlertDialog dialog;	
	
public XDCaptcha(Context context){
	// Layout and view ids are resolved against XDPlatform._context, while inflation and the dialog
	// itself use the context passed in.
	LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Res.layout(XDPlatform._context, "captcha"), null);
	AlertDialog.Builder captchaForm = new AlertDialog.Builder(context);
	
	final ImageButton button = (ImageButton) layout.findViewById(Res.id(XDPlatform._context, "captcha_image"));
	final EditText text = (EditText) layout.findViewById(Res.id(XDPlatform._context, "captcha"));
	text.setText(null);
	captchaForm
	.setView(layout)
	.setTitle("请输入验证码")
	.setPositiveButton("确定",null)
	.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	});
	
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			XDCaptcha.this.reloadCaptcha((ImageButton) v);
		}
	});
	
	text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any editor action submits, whatever its actionId. Returning false leaves the event
            // to the default editor handling.
            XDCaptcha.this.submit(text);
            text.setText(null);
            return false;
        }
    });
	
	dialog = captchaForm.create();
	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		
        @Override
        public void onShow(DialogInterface dialog) {
        	
			XDCaptcha.this.reloadCaptcha(button);
        	// getButton only returns the button once the dialog is showing, so the listener is
        	// attached here. It replaces the builder's null listener, and dismissal then happens
        	// only through submit.
        	XDCaptcha.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                    		XDCaptcha.this.submit(text);
                    		text.setText(null);
                        }
                    });
        	 
        	InputMethodManager inputMethodManager = (InputMethodManager) text.getContext()
        			.getSystemService(Context.INPUT_METHOD_SERVICE);
        	inputMethodManager.showSoftInput(text, 0);
        }
    });
	
}

/**
 * Every call builds a new dialog; no instance is kept.
 */
public static XDCaptcha getInstance(Context context){
	return new XDCaptcha(context);
}

 private void reloadCaptcha(final ImageButton button){
	XDHTTPService.getImage("/security/captcha/refresh/", new XDHTTPService.bitmapHandler() {
		@Override
		public void onSuccess(Bitmap bitmap) {
			button.setImageBitmap(bitmap);
		}
	});
}

private void submit(EditText text){
	XDLoginService.loginWithCaptcha(text.getText().toString());
	dialog.dismiss();
}

public void show() { dialog.show(); }

}
