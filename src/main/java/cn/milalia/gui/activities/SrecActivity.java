/*
 * A screen of the recorder SDK (a Mob FakeActivity). The screens opened from one MilaLia show call
 * share a session: the game's screenshot, shown dimmed behind each of them when there is one, and
 * the Runnable that runs once the last of them has closed. Helpers make the buttons and messages
 * from string resources.
 */
package cn.milalia.gui.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

public class SrecActivity extends FakeActivity {
	private Session session;

	public static class Session {
		private final Bitmap screenshot;
		private final Runnable onClose;
		private int open;

		public Session(Bitmap screenshot, Runnable onClose) {
			this.screenshot = screenshot;
			this.onClose = onClose;
		}
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	@Override
	public void onCreate() {
		session.open++;
	}

	@Override
	public void onDestroy() {
		if (--session.open == 0 && session.onClose != null) {
			session.onClose.run();
		}
	}

	/** Shows another screen in this session. */
	protected void open(SrecActivity screen) {
		screen.setSession(session);
		screen.show(activity, null);
	}

	protected void setContentView(View content) {
		FrameLayout page = new FrameLayout(activity);
		if (session.screenshot != null) {
			ImageView screenshot = new ImageView(activity);
			screenshot.setScaleType(ImageView.ScaleType.CENTER_CROP);
			screenshot.setImageBitmap(session.screenshot);
			page.addView(screenshot);
		}
		content.setBackgroundColor(0xd81c2530);
		page.addView(content);
		activity.setContentView(page);
	}

	protected String getString(String name, Object... formatArgs) {
		return activity.getString(ResHelper.getStringRes(activity, name), formatArgs);
	}

	protected void toast(String name) {
		Toast.makeText(activity, ResHelper.getStringRes(activity, name), Toast.LENGTH_SHORT).show();
	}

	protected LinearLayout column() {
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		return column;
	}

	protected Button button(ViewGroup parent, String text, View.OnClickListener click) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(click);
		parent.addView(button);
		return button;
	}
}
