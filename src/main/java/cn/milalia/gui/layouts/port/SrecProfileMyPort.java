/*
 * The profile row at the top of a user's video list: the avatar over the nickname.
 */
package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.core.gui.DimenUtils;
import cn.milalia.gui.layouts.WebImageView;

/**
 * Sets no content itself; the public views are filled directly by whichever code shows a user.
 */
public class SrecProfileMyPort extends LinearLayout {
	public final WebImageView avatar;
	public final TextView nicknameText;

	public SrecProfileMyPort(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Adds 16dp of padding on all four sides.
		int padding = DimenUtils.dipToPx(16);
		setPadding(padding, padding, padding, padding);
		avatar = new WebImageView(context);
		// The avatar is an 80dp square, and cropping about its centre lets a non-square picture
		// fill it.
		avatar.setScaleToCropCenter(true);
		addView(avatar, new LayoutParams(DimenUtils.dipToPx(80), DimenUtils.dipToPx(80)));
		nicknameText = new TextView(context);
		nicknameText.setTextSize(18);
		addView(nicknameText);
	}
}
