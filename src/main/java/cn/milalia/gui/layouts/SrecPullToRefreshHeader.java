/*
 * The line above a pull-to-refresh list: how far to pull, then that letting go refreshes, then that
 * the list is refreshing; reset empties it.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.mob.tools.utils.ResHelper;

public class SrecPullToRefreshHeader extends TextView {

	public SrecPullToRefreshHeader(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	/** percent: how far the list is pulled, 100 being far enough to refresh. */
	public void onPull(int percent) {
		setText(ResHelper.getStringRes(getContext(), percent < 100 ? "srec_pull_to_refresh" : "srec_release_to_refresh"));
	}

	public void startRefreshing() {
		setText(ResHelper.getStringRes(getContext(), "srec_refreshing"));
	}

	public void reset() {
		setText("");
	}
}
