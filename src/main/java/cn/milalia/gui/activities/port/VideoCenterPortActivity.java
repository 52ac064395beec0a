/*
 * The app's videos in the community, newest first, 20 a page: each row tells the title, the
 * author, the length and the likes, and opens the video's detail screen; the row under them loads
 * the next page while there is one.
 */
package cn.milalia.gui.activities.port;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import cn.milalia.biz.RecApi;
import cn.milalia.gui.activities.SrecActivity;
import cn.milalia.uploader.biz.ProgressCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The videos list and the rows adapter are filled in the same step, so row i of the list shows
 * videos[i]; the next page number is also worked out from how many videos are already held.
 */
public class VideoCenterPortActivity extends SrecActivity {
	/**
	 * Holds every video loaded so far, in row order; its size picks the page to ask for and marks
	 * where the footer row starts.
	 */
	private final ArrayList<HashMap<String, Object>> videos = new ArrayList<HashMap<String, Object>>();
	private ArrayAdapter<String> rows;
	private Button nextPage;

	@Override
	public void onCreate() {
		super.onCreate();
		ListView list = new ListView(activity);
		rows = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		nextPage = new Button(activity);
		nextPage.setText(getString("srec_click_for_next_page"));
		// Stays hidden until the first page's total shows that more videos remain.
		nextPage.setVisibility(View.GONE);
		nextPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPage();
			}
		});
		// Footer views are added before setAdapter, which older Android versions require.
		list.addFooterView(nextPage);
		list.setAdapter(rows);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row sits at position videos.size(), so a click on it fails this test
				// and opens no detail screen; it loads a page through its own listener.
				if (position < videos.size()) {
					VideoDetailPortActivity detail = new VideoDetailPortActivity();
					detail.setVideoId((String) videos.get(position).get("id"));
					open(detail);
				}
			}
		});
		setContentView(list);
		loadPage();
	}

	private void loadPage() {
		// With 0 videos held this asks for page 0; with 40 held it asks for page 2, the third
		// page.
		final int page = videos.size() / 20;
		// The page size of 20 must match the divisor on the line above, or page numbers and rows
		// would drift apart.
		RecApi.getAppVideos(null, page, 20, 0, new ProgressCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				HashMap<String, Object> result = (HashMap<String, Object>) res;
				for (HashMap<String, Object> video : (ArrayList<HashMap<String, Object>>) result.get("list")) {
					videos.add(video);
					// The length must arrive as an Integer, or the cast throws.
					rows.add(getString("srec_video_row", video.get("title"), video.get("nickname"),
							RecApi.formatDuration((Integer) video.get("length")), video.get("likes")));
				}
				int total = (Integer) result.get("total");
				// For example, with a total of 45 the button shows after 20 and after 40 videos,
				// and hides at 45.
				nextPage.setVisibility(total > videos.size() ? View.VISIBLE : View.GONE);
			}
		});
	}
}
