/*
 * Preview of a local video: the player, a button that plays it and one that opens the share screen
 * for it.
 */
package cn.milalia.gui.activities.port;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import cn.milalia.gui.activities.SrecActivity;
import cn.milalia.uploader.biz.UploadableVideo;

public class OfflinePreviewPortActivity extends SrecActivity {
	private final UploadableVideo video;

	public OfflinePreviewPortActivity(UploadableVideo video) {
		this.video = video;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinearLayout page = column();
		final VideoView player = new VideoView(activity);
		player.setVideoPath(video.getVideoPath());
		page.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		button(page, getString("srec_play"), new View.OnClickListener() {
			public void onClick(View v) {
				player.start();
			}
		});
		button(page, getString("srec_share"), new View.OnClickListener() {
			public void onClick(View v) {
				open(new SharePortActivity(video));
			}
		});
		setContentView(page);
	}
}
