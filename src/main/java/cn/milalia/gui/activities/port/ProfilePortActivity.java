/*
 * The signed-in user's page: the profile and the user's videos in a pull-to-refresh list
 * (UserVideoListAdapter), refreshed as it opens.
 */
package cn.milalia.gui.activities.port;

import cn.milalia.gui.activities.SrecActivity;
import cn.milalia.gui.components.port.UserVideoListAdapter;

import com.mob.tools.gui.PullToRequestView;

public class ProfilePortActivity extends SrecActivity {

	@Override
	public void onCreate() {
		super.onCreate();
		PullToRequestView list = new PullToRequestView(activity);
		UserVideoListAdapter adapter = new UserVideoListAdapter(list);
		adapter.setActivity(this);
		list.setAdapter(adapter);
		setContentView(list);
		list.performPulling();
	}
}
