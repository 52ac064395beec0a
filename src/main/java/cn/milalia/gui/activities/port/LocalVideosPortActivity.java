/*
 * The local videos, newest first: each row tells the video's title and length, with a button that
 * opens the share screen for it and one that deletes it (file and record). Without local videos the
 * screen says there are none.
 */
package cn.milalia.gui.activities.port;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.milalia.MilaLia;
import cn.milalia.biz.RecApi;
import cn.milalia.gui.activities.SrecActivity;
import cn.milalia.uploader.biz.UploadableVideo;

import java.util.ArrayList;

public class LocalVideosPortActivity extends SrecActivity {
	private final ArrayList<UploadableVideo> videos = new ArrayList<UploadableVideo>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Adding each record at the front turns the oldest-first id list into newest first, so ids
		// for times 1, 2 and 3 are shown as 3, 2, 1.
		for (long id : MilaLia.listLocalVideos()) {
			videos.add(0, UploadableVideo.findById(id));
		}
		FrameLayout page = new FrameLayout(activity);
		ListView list = new ListView(activity);
		page.addView(list);
		TextView empty = new TextView(activity);
		empty.setText(getString("srec_there_is_no_local_video"));
		page.addView(empty);
		// The list shows this text whenever the adapter's count is 0, including after the last row
		// is deleted.
		list.setEmptyView(empty);
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return videos.size();
			}

			public Object getItem(int position) {
				return videos.get(position);
			}

			public long getItemId(int position) {
				// The position serves as the row id, so ids shift after a deletion.
				return position;
			}

			// A new row is built on each call and the recycled view is not reused.
			public View getView(int position, View view, ViewGroup parent) {
				final UploadableVideo video = videos.get(position);
				LinearLayout row = new LinearLayout(activity);
				TextView label = new TextView(activity);
				label.setText(video.resolveTitle(null) + "  "
						+ RecApi.formatDuration((int) (video.getDuration() / 1000)));
				row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				button(row, getString("srec_share"), new View.OnClickListener() {
					public void onClick(View v) {
						open(new SharePortActivity(video));
					}
				});
				button(row, getString("srec_delete"), new View.OnClickListener() {
					public void onClick(View v) {
						video.delete();
						// After the file and record are deleted, the video is also dropped from
						// this list, and notifyDataSetChanged (the adapter's own method) redraws
						// the rows.
						videos.remove(video);
						notifyDataSetChanged();
					}
				});
				return row;
			}
		});
		// SrecActivity's setContentView puts the session screenshot behind the list.
		setContentView(page);
	}
}
