/*
 * One video row of a video list: the author (avatar, nickname, how long ago, an options mark), the
 * poster with the video's length over its corner, the title, and the like button (heart and count)
 * beside the comment and view counts. withAuthor false leaves the author line out.
 */
package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.core.gui.DimenUtils;
import cn.milalia.gui.layouts.WebImageView;

/**
 * Sets no content itself; callers fill the public views directly, and every one of them is created
 * whatever withAuthor is.
 */
public class SrecVideoListItemPort extends LinearLayout {
	public final WebImageView avatar;
	public final WebImageView poster;
	public final TextView nicknameText;
	public final TextView timeText;
	public final TextView durationText;
	public final TextView titleText;
	public final TextView likesText;
	public final TextView commentsText;
	public final TextView viewsText;
	public final LinearLayout likeButton;
	public final View likeIcon;
	public final View optionView;

	public SrecVideoListItemPort(Context context, boolean withAuthor) {
		super(context);
		setOrientation(VERTICAL);
		// Uses an 8dp gap for the nickname padding, an 8dp square options mark, 4dp of vertical
		// padding on the like button and 16dp between counts.
		int gap = DimenUtils.dipToPx(8);

		LinearLayout author = row(context);
		avatar = new WebImageView(context);
		avatar.setScaleToCropCenter(true);
		author.addView(avatar, new LayoutParams(DimenUtils.dipToPx(28), DimenUtils.dipToPx(28)));
		nicknameText = new TextView(context);
		nicknameText.setPadding(gap, 0, gap, 0);
		// Width 0 with weight 1 makes the nickname take the rest of the row, which pushes the time
		// and the options mark to the right.
		author.addView(nicknameText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		timeText = new TextView(context);
		author.addView(timeText);
		optionView = new View(context);
		author.addView(optionView, new LayoutParams(gap, gap));
		// Without the author line, avatar, nicknameText, timeText and optionView still exist but
		// are never attached, so setting them shows nothing.
		if (withAuthor) {
			addView(author);
		}

		FrameLayout posterFrame = new FrameLayout(context);
		poster = new WebImageView(context);
		// The poster is full width and 202dp tall.
		posterFrame.addView(poster, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimenUtils.dipToPx(202)));
		durationText = new TextView(context);
		// Translucent black behind white text keeps the length readable over any poster.
		durationText.setBackgroundColor(0x99000000);
		durationText.setTextColor(0xffffffff);
		// The FrameLayout stacks the length on top of the poster, at its bottom-right corner.
		posterFrame.addView(durationText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		addView(posterFrame);

		titleText = new TextView(context);
		titleText.setTextSize(16);
		addView(titleText);

		LinearLayout counts = row(context);
		likeButton = row(context);
		likeButton.setPadding(gap, gap / 2, gap, gap / 2);
		likeIcon = new View(context);
		likeButton.addView(likeIcon, new LayoutParams(DimenUtils.dipToPx(16), DimenUtils.dipToPx(16)));
		likesText = new TextView(context);
		likesText.setPadding(gap / 2, 0, 0, 0);
		likeButton.addView(likesText);
		counts.addView(likeButton);
		commentsText = new TextView(context);
		viewsText = new TextView(context);
		// The comment and view counts each get 16dp of left padding, which sets them apart from
		// the like button and from each other.
		for (TextView count : new TextView[] {commentsText, viewsText}) {
			count.setPadding(2 * gap, 0, 0, 0);
			counts.addView(count);
		}
		addView(counts);
	}

	/**
	 * Builds a horizontal LinearLayout (the default orientation) with its children centred
	 * vertically.
	 */
	private static LinearLayout row(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		return row;
	}
}
