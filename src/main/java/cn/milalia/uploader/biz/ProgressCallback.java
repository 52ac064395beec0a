/*
 * Reacts to messages from a background operation: arg1 selects success, error or progress. Success
 * and error first dismiss the optional dialog, and a progress update can rewrite the dialog's text
 * as a percentage. Subclasses override onSuccess, onFailed, onError or setProgress; the default
 * onError logs the Throwable and toasts either the error's description or a failure string
 * resource.
 */
package cn.milalia.uploader.biz;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.DimenUtils;

import com.mob.MobSDK;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/** Receives the result and the progress of a background operation as handler messages */
public class ProgressCallback implements Handler.Callback {
	private Dialog dialog;
	private String failureMessageKey;
	private int progress;
	/**
	 * Starts false, and setProgress writes dialog text only while it is true.
	 */
	private boolean progressEnabled;

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/** Sets the name of the string resource shown when the operation fails */
	public void setFailureMessage(String key) {
		failureMessageKey = key;
	}

	/**
	 * Stores the current progress and, when progress text is enabled, shows it on the dialog
	 * 
	 * @param progress current progress in percent
	 */
	public void setProgress(int progress) {
		// Equal values are skipped, so 40 followed by 40 writes the text once; since progress
		// starts at 0, a first update of 0 writes nothing.
		if (this.progress != progress) {
			this.progress = progress;
			if (dialog != null && progressEnabled) {
				DimenUtils.setDialogText(dialog, this.progress + "%");
			}
		}
	}

	/**
	 * Called when the operation succeeds
	 * 
	 * @param obj data returned by the operation
	 */
	public void onSuccess(Object obj) {
	}

	/** Called from the default onError after the failure message has been shown */
	public void onFailed() {
	}

	/** Shows the error's JSON description, or the failure message resource if there is none */
	public void onError(Throwable t) {
		Logger.getInstance().w(t);

		try {
			Hashon hashon = new Hashon();
			// The Throwable's message is read as JSON; if parsing or the cast of "description"
			// throws, the catch shows the resource string and onFailed is not called.
			HashMap<String, Object> res = hashon.fromJson(t.getMessage());
			String des = (String) res.get("description");
			if (!TextUtils.isEmpty(des)) {
				Toast.makeText(MobSDK.getContext(), des, Toast.LENGTH_SHORT).show();
			} else {
				// An unset key falls back to "srec_operation_failed", and the fallback is stored,
				// so later errors reuse it.
				if (TextUtils.isEmpty(failureMessageKey)) {
					failureMessageKey = "srec_operation_failed";
				}
				int resId = ResHelper.getStringRes(MobSDK.getContext(), failureMessageKey);
				Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
			}
			onFailed();
		} catch (Throwable e) {
			if (TextUtils.isEmpty(failureMessageKey)) {
				failureMessageKey = "srec_operation_failed";
			}
			int resId = ResHelper.getStringRes(MobSDK.getContext(), failureMessageKey);
			Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** arg1: 1 success, 0 error, 2 progress update */
	@Override
	public boolean handleMessage(Message msg) {
		// obj must be a Throwable when arg1 is 0 and an Integer when it is 2; any other arg1 is
		// ignored and leaves the dialog as it is.
		if (msg.arg1 == 1) {
			dismissDialog();
			onSuccess(msg.obj);
		} else if (msg.arg1 == 0) {
			dismissDialog();
			onError((Throwable) msg.obj);
		} else if (msg.arg1 == 2) {
			setProgress((Integer) msg.obj);
		}
		return false;
	}

}
