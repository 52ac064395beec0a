/*
 * An image from the community (an avatar, a poster): execute shows the default image at once and
 * the one at the url once it has loaded in the background; the url of the latest execute wins, so a
 * recycled row shows its own image. Corners can be rounded, and the image can fill the view,
 * cropped about its centre.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.milalia.core.biz.Logger;

import java.io.InputStream;
import java.net.URL;

public class WebImageView extends ImageView {
	private final Path corners = new Path();
	private int round;
	private String url;

	public WebImageView(Context context) {
		super(context);
	}

	public void setRound(int radius) {
		round = radius;
		invalidate();
	}

	public void setScaleToCropCenter(boolean crop) {
		setScaleType(crop ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
	}

	public void execute(final String url, int defaultRes) {
		this.url = url;
		setImageResource(defaultRes);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		new Thread("WebImageView") {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap image = BitmapFactory.decodeStream(in);
					in.close();
					post(new Runnable() {
						public void run() {
							if (image != null && url.equals(WebImageView.this.url)) {
								setImageBitmap(image);
							}
						}
					});
				} catch (Throwable t) {
					Logger.getInstance().w(t);
				}
			}
		}.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (round > 0) {
			corners.reset();
			corners.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), round, round, Path.Direction.CW);
			canvas.clipPath(corners);
		}
		super.onDraw(canvas);
	}
}
