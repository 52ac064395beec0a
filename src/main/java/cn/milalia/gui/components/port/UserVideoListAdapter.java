/*
 * Feeds a pull-to-refresh list with one user's profile row, that user's videos and a
 * tap-to-load-more row. A refresh resets paging, fetches the profile through RecApi and, once it
 * arrives, asks for the first page of 20 videos; later pages are requested by tapping the footer
 * row. Paging state in pageIndex and total is shared by the load callback, getCount and the
 * footer, so the profile sits at row 0, videos at rows 1 to size, and the footer follows only
 * while total exceeds the loaded count. Tapping a poster opens the video detail screen, and
 * tapping the like button of an unliked video sends a like request.
 */
package cn.milalia.gui.components.port;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.biz.RecApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.DimenUtils;
import cn.milalia.core.gui.FAUser;
import cn.milalia.gui.activities.SrecActivity;
import cn.milalia.gui.activities.port.VideoDetailPortActivity;
import cn.milalia.gui.layouts.SrecPullToRefreshHeader;
import cn.milalia.gui.layouts.port.SrecProfileMyPort;
import cn.milalia.gui.layouts.port.SrecVideoListItemPort;
import cn.milalia.uploader.biz.ProgressCallback;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.PullToRequestListAdapter;
import com.mob.tools.gui.PullToRequestView;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * setActivity from FAUser supplies the host activity, whose session is handed on to the detail
 * screen.
 */
public class UserVideoListAdapter extends PullToRequestListAdapter implements FAUser {

	private Context context;
	private String userId;
	private HashMap<String, Object> userInfo;

	private ArrayList<HashMap<String, Object>> videos;

	/**
	 * Index of the next page to request; page 0 means the reply replaces the list. It is reset on
	 * refresh and advanced by one after each accepted reply.
	 */
	private int pageIndex;
	/**
	 * Server-reported video count; getCount and the footer compare it with videos.size() to decide
	 * whether a load-more row exists.
	 */
	private int total;
	private View.OnClickListener footerClickListener;

	private int profileAvatarRound;

	private SrecPullToRefreshHeader header;
	private int itemAvatarRound;

	private int posterHeight;

	private View.OnClickListener itemClickListener;
	private SrecProfileMyPort profileView;
	private FakeActivity activity;
	private int listPadding;

	public UserVideoListAdapter(final PullToRequestView view) {
		super(view);
		context = view.getContext();

		// An empty ColorDrawable makes the divider transparent, so the 8dp divider height works as
		// a gap between rows.
		setDivider(new ColorDrawable());
		setDividerHeight(DimenUtils.dipToPx(8));

		videos = new ArrayList<HashMap<String, Object>>();
		posterHeight = DimenUtils.dipToPx(202);
		itemAvatarRound = DimenUtils.dipToPx(7);
		listPadding = DimenUtils.dipToPx(5);
		profileAvatarRound = DimenUtils.dipToPx(40);
		getListView().setPadding(0, 0, 0, listPadding);

		// One listener each is shared by every recycled row, rather than one per bind.
		itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onItemClick(v);
			}

		};

		footerClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLoadMoreClick(v);
			}

		};
	}

/**
 * The reply arrives later, so the index check in the callback drops stale replies. Example: after
 * pages 0 and 1 load, pageIndex is 2, and a late duplicate reply for page 1 is discarded.
 */
public void loadVideos() {
		ProgressCallback loadCallback = new ProgressCallback() {

			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				HashMap<String, Object> videoRes = (HashMap<String, Object>) res;
				int lastPageIndex = (Integer) videoRes.get("pageindex");
				// responses for a page other than the expected one are ignored
				if (lastPageIndex != pageIndex) {
					return;
				}

				// The old rows are cleared only when fresh page-0 data arrives, so the list stays
				// filled while a refresh is pending.
				if (lastPageIndex == 0) {
					videos.clear();
				}
				pageIndex = lastPageIndex + 1;
				total = (Integer) videoRes.get("total");

				// Keeps the profile's video count in step with the server total. Any exception,
				// such as a missing key, is logged, and the page is still added.
				try {
					int videonum = (Integer) userInfo.get("videonum");
					if (videonum != total) {
						userInfo.put("videonum", total);
						updateProfile();
					}
				} catch (Throwable t) {
					Logger.getInstance().w(t);
				}

				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) videoRes.get("list");
				// A missing list counts as an empty page, so pageIndex still advances.
				if (list == null) {
					list = new ArrayList<HashMap<String, Object>>();
				}
				videos.addAll(list);
				notifyDataSetChanged();
			}

		};
		RecApi.getUserVideoList(userId, pageIndex, 20, loadCallback);
	}

	private View getLoadMoreView(View view, ViewGroup parent) {
		if (view == null) {
			view = new TextView(context);
			TextView footer = (TextView) view;
			footer.setGravity(Gravity.CENTER);
			footer.setOnClickListener(footerClickListener);
		}
		TextView footer = (TextView) view;
		// When everything is loaded, the footer collapses to empty text with zero minimum height
		// instead of being removed.
		if (total <= videos.size()) {
			footer.setText("");
			footer.setMinHeight(0);
		} else {
			footer
					.setText(ResHelper.getStringRes(context,
							"srec_click_for_next_page"));
			footer.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.dipToPx(14));
			footer.setMinHeight(DimenUtils.dipToPx(48));
		}
		return view;
	}

	/**
	 * Only a newly created profile view is bound here; later changes reach it through
	 * updateProfile, which writes into the retained profileView field.
	 */
	private View getProfileItemView(View view, ViewGroup parent) {
		if (view == null) {
			profileView = new SrecProfileMyPort(context);
			view = profileView;
			updateProfile();
		}
		return view;
	}

	private void updateProfile() {
		if (userInfo != null && profileView != null) { // the profile row binds it once made
			bindProfileInfo(userInfo);
		}
	}

	private void onLoadMoreClick(View view) {
		loadVideos();
	}

	private void bindProfileInfo(HashMap<String, Object> userInfo) {
		int logoW = DimenUtils.dipToPx(80);
		profileView.avatar.getLayoutParams().width = logoW;
		profileView.avatar.getLayoutParams().height = logoW;
		profileView.avatar.setRound(profileAvatarRound);
		int userLogo = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		profileView.avatar.execute((String) userInfo.get("avatar"), userLogo);

		profileView.nicknameText.setText((String) userInfo.get("nickname"));
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public int getCount() {
		// Example: total 45 with 20 loaded gives 20 + 1 footer + 1 profile = 22 rows; once all 45
		// are loaded it gives 46.
		int count = videos == null ? 0 : videos.size();
		// one extra row for the "load more" footer, one for the profile header
		if (total > count) {
			count++;
		}
		count++;
		return count;
	}

	@Override
	public View getFooterView() {
		return new View(context);
	}

	@Override
	public View getHeaderView() {
		header = new SrecPullToRefreshHeader(context);
		return header;
	}

	@Override
	public Object getItem(int position) {
		// Video rows are shifted by one because row 0 is the profile, so this is only meaningful
		// for video positions.
		return videos.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the profile, 1 a video and 2 the footer; with 20 videos, position 21 is the
		// footer.
		return position == 0 ? 0 : (position > videos.size() ? 2 : 1);
	}

	@SuppressWarnings("unchecked")
	private void onItemClick(View v) {
		// Posters and like buttons carry their row view as the tag, while the row itself carries
		// its item map; both cases end with the row view and its item.
		Object obj = v.getTag();
		SrecVideoListItemPort view;
		HashMap<String, Object> item;
		if (obj instanceof SrecVideoListItemPort) {
			view = (SrecVideoListItemPort) obj;
			item = (HashMap<String, Object>) view.getTag();
		} else {
			view = (SrecVideoListItemPort) v;
			item = (HashMap<String, Object>) obj;
		}

		if (v.equals(view) || v.equals(view.poster)) {
			String videoId = (String) item.get("id");
			if (!TextUtils.isEmpty(videoId)) {
				VideoDetailPortActivity detail = new VideoDetailPortActivity();
				// The cast requires that setActivity was given an SrecActivity before any poster
				// click.
				detail.setSession(((SrecActivity) activity).getSession());
				detail.setVideoId(videoId);
				detail.showForResult(context, null, new FakeActivity() {
					@Override
					public void onResult(HashMap<String, Object> data) {
						onEditResult(data);
					}
				});
			}
		}
		else if (v.equals(view.likeButton)) {
			String videoId = (String) item.get("id");
			if (!TextUtils.isEmpty(videoId)) {
				// On success the item map is changed rather than the view, and
				// notifyDataSetChanged redraws the row from it; the new count is the item's count
				// plus one (the row may show another video by then).
				ProgressCallback likeCallback = new ProgressCallback() {

					@Override
					public void onSuccess(Object res) {
						item.put("liked", true);
						try {
							int likes = ResHelper.parseInt(String.valueOf(item.get("likes")));
							item.put("likes", likes + 1);
						} catch (Throwable th) {
							Logger.getInstance().w(th);
						}
						notifyDataSetChanged();
					}

				};
				likeCallback.setFailureMessage("srec_operation_failed");
				RecApi.likeVideo(videoId, likeCallback);
			}
		}
	}

	private void onEditResult(HashMap<String, Object> data) {
		if (data == null) {
			return;
		}
		boolean changed = "true".equals(data.get("changed"));
		if (changed) {
			getParent().performPulling();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Each branch receives only views of its own type back, because getViewTypeCount reports
		// three types to the list's recycler.
		switch (getItemViewType(position)) {
			case 0: {
				view = getProfileItemView(view, parent);
			}
				break;
			case 1: {
				view = getVideoItemView(position, view, parent);
			}
				break;
			case 2: {
				view = getLoadMoreView(view, parent);
			}
				break;
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	private View getVideoItemView(int position, View view,
			ViewGroup parent) {
		if (view == null) {
			view = new SrecVideoListItemPort(context, true);
		}
		bindVideoItem(position, (SrecVideoListItemPort) view, parent);
		return view;
	}

	@SuppressWarnings("unchecked")
	private void bindVideoItem(int position, SrecVideoListItemPort view,
			ViewGroup parent) {
		HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
		// The item map goes on the row, and the poster and like button get the row as their tag,
		// which is the layout onItemClick decodes.
		view.setTag(item);

		view.avatar.setRound(itemAvatarRound);
		int userLogo = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		view.avatar.execute((String) item.get("avatar"), userLogo);

		view.nicknameText.setText((String) item.get("nickname"));

		// createat must be a Long and length an Integer, since both are unboxed directly.
		long createat = (Long) item.get("createat");
		view.timeText.setText(RecApi.formatRelativeTime(createat));

		int defaultPoster = ResHelper.getBitmapRes(context, "srec_dialog_bg");
		view.poster.getLayoutParams().width = ResHelper
				.getScreenWidth(context);
		view.poster.getLayoutParams().height = posterHeight;
		view.poster.setScaleToCropCenter(true);
		view.poster.execute((String) item.get("poster"), defaultPoster);
		view.poster.setTag(view);
		view.poster.setOnClickListener(itemClickListener);

		int length = (Integer) item.get("length");
		view.durationText.setText(RecApi.formatDuration(length));

		view.titleText.setText((String) item.get("title"));

		// liked may be a Boolean or a string, so it is compared through its lowercase text; a
		// missing value becomes "null" and counts as not liked.
		String likedStr = String.valueOf(item.get("liked"));
		boolean liked = "true".equals(likedStr.toLowerCase());
		int likeBack = ResHelper.getBitmapRes(context, liked ? "srec_like_liked_back" : "srec_like_back");
		view.likeButton.setBackgroundResource(likeBack);
		// Only items not yet liked take a click; a liked or recycled row loses the listener.
		view.likeButton.setOnClickListener(liked ? null : itemClickListener);
		view.likeButton.setTag(view);

		int likeIcon = ResHelper.getBitmapRes(context, liked ? "srec_like" : "srec_dislike");
		view.likeIcon.setBackgroundResource(likeIcon);
		view.likesText.setText(String.valueOf(item.get("likes")));
		view.likesText.setTextColor(liked?0xffffffff:0xffBAC0C3);
		view.commentsText.setText(String.valueOf(item.get("comments")));
		view.viewsText.setText(String.valueOf(item.get("views")));
		view.optionView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPullDown(int scrollOffset) {
		// header is created in getHeaderView, which must have run before any pull.
		header.onPull(scrollOffset);
	}

	@Override
	public void onRefresh() {
		// Zeroing pageIndex before the profile request makes the next load replace the list and
		// makes pending page replies fail the index check. Videos are requested only after the
		// profile arrives, so loadVideos has userInfo to compare counts with.
		header.startRefreshing();

		pageIndex = 0;
		total = 0;
		ProgressCallback callback = new ProgressCallback() {

			@Override
			public void onFailed() {
				// Ends the pull animation when the profile request fails.
				getParent().stopPulling();
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				userInfo = (HashMap<String, Object>) res;
				updateProfile();
				loadVideos();
			}

		};
		RecApi.getProfile(userId, callback);
		super.onRefresh();
	}

	@Override
	public void onReversed() {
		// Returns the header to its idle state once the list springs back.
		header.reset();
	}

	@Override
	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

}
