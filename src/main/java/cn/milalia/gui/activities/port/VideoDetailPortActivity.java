/*
 * One community video: the player with its play button, the title, author, likes and views, the
 * like button (off once the viewer likes it), the comments, newest first, and a box and button to
 * comment. Playing reports a play. A like or a comment is sent to the community, shown here, and
 * returned as the result {"changed": "true"} to the screen that opened this one.
 */
package cn.milalia.gui.activities.port;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.milalia.biz.RecApi;
import cn.milalia.gui.activities.SrecActivity;
import cn.milalia.uploader.biz.ProgressCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * setVideoId must be called before onCreate, because the play button, the like and comment
 * requests and both loads all send videoId.
 */
public class VideoDetailPortActivity extends SrecActivity {
	/**
	 * Starts empty and is given to setResult first; the only entry ever added is changed = true,
	 * after a like or a comment succeeds.
	 */
	private final HashMap<String, Object> result = new HashMap<String, Object>();
	private String videoId;
	/**
	 * Null until the detail request answers; the like handler and showVideo read it.
	 */
	private HashMap<String, Object> video;
	private VideoView player;
	private TextView info;
	private Button like;
	private ArrayAdapter<String> comments;

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setResult(result);
		LinearLayout page = column();
		player = new VideoView(activity);
		// Height 0 with weight 1, here and for the comment list, lets the player and the list
		// split the spare height equally.
		page.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		button(page, getString("srec_play"), new View.OnClickListener() {
			public void onClick(View v) {
				player.start();
				// Every press reports a play, with no callback.
				RecApi.reportVideoPlaying(videoId, null);
			}
		});
		info = new TextView(activity);
		page.addView(info);
		like = button(page, getString("srec_like"), new View.OnClickListener() {
			public void onClick(View v) {
				RecApi.likeVideo(videoId, new ProgressCallback() {
					public void onSuccess(Object res) {
						// The video is updated here instead of being fetched again: likes 7
						// becomes 8, and liked true makes showVideo disable the button.
						video.put("liked", true);
						video.put("likes", (Integer) video.get("likes") + 1);
						result.put("changed", "true");
						showVideo();
					}
				});
			}
		});
		// The button stays off until the details arrive, because its handler writes into video,
		// which is still null until then.
		like.setEnabled(false);
		ListView list = new ListView(activity);
		comments = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		list.setAdapter(comments);
		page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		final EditText comment = new EditText(activity);
		comment.setHint(getString("srec_write_a_comment"));
		page.addView(comment);
		button(page, getString("srec_send_comment"), new View.OnClickListener() {
			public void onClick(View v) {
				// Text that is empty after trimming, such as only spaces, is not sent.
				String content = comment.getText().toString().trim();
				if (!TextUtils.isEmpty(content)) {
					RecApi.commentVideo(videoId, content, new ProgressCallback() {
						@SuppressWarnings("unchecked")
						public void onSuccess(Object res) {
							comment.setText("");
							// The reply is taken as the new comment's map and put at index 0,
							// keeping the newest comment first.
							comments.insert(commentRow((HashMap<String, Object>) res), 0);
							result.put("changed", "true");
						}
					});
				}
			}
		});
		setContentView(page);

		// The details and comments requests run independently, so either one can answer first.
		RecApi.getVideoDetails(videoId, new ProgressCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				video = (HashMap<String, Object>) res;
				player.setVideoPath((String) video.get("mp4url"));
				showVideo();
			}
		});
		// Only page 0 with 20 comments is loaded; this screen never asks for more.
		RecApi.getVideoComments(videoId, 0, 20, new ProgressCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				for (Object item : (ArrayList<Object>) ((HashMap<String, Object>) res).get("list")) {
					comments.add(commentRow((HashMap<String, Object>) item));
				}
			}
		});
	}

	private String commentRow(HashMap<String, Object> comment) {
		// Each row reads "nickname: content".
		return comment.get("nickname") + ": " + comment.get("content");
	}

	private void showVideo() {
		info.setText(getString("srec_video_info", video.get("title"), video.get("nickname"), video.get("likes"),
				video.get("views")));
		// Comparing as text disables the button for both Boolean true and the string "true"; a
		// missing value gives "null", which leaves it enabled.
		like.setEnabled(!"true".equals(String.valueOf(video.get("liked"))));
	}
}
