/*
 * Shares a local video. The text box holds the video's title (at first the text saved with the
 * recording). Below it is a button for each social platform and for each platform the app added
 * (MilaLia.addCustomPlatform). A social platform's button gets the video its community slot with
 * the text as title, uploads it, and once it is uploaded shares its link and text to the platform;
 * a completed share is reported to the community and closes the screen. A platform the app added is
 * handed the video.
 */
package cn.milalia.gui.activities.port;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.milalia.MilaLia;
import cn.milalia.biz.RecApi;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.gui.activities.SrecActivity;
import cn.milalia.uploader.biz.ShareSDKWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformActionListenerWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.ShareParamsWrapper;
import cn.milalia.uploader.biz.UploadableVideo;

import java.util.HashMap;
import java.util.Map;

public class SharePortActivity extends SrecActivity {
	private final UploadableVideo video;
	private EditText text;

	public SharePortActivity(UploadableVideo video) {
		this.video = video;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinearLayout page = column();
		text = new EditText(activity);
		text.setText(video.resolveTitle(null));
		page.addView(text);
		try {
			final ShareSDKWrapper sdk = new ShareSDKWrapper();
			for (final PlatformWrapper platform : sdk.getPlatformList()) {
				button(page, platform.getName(), new View.OnClickListener() {
					public void onClick(View v) {
						uploadAndShare(sdk, platform);
					}
				});
			}
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
		for (final Map.Entry<String, CustomPlatform> custom : MilaLia.getCustomPlatforms().entrySet()) {
			button(page, custom.getKey(), new View.OnClickListener() {
				public void onClick(View v) {
					custom.getValue().onPlatformSelected(custom.getKey(), video.getVideo());
				}
			});
		}
		setContentView(page);
	}

	private void uploadAndShare(final ShareSDKWrapper sdk, final PlatformWrapper platform) {
		video.share(activity, text.getText().toString(), new Runnable() {
			public void run() {
				if (video.isUploaded()) {
					shareTo(sdk, platform);
					return;
				}
				video.setOnUpdateListener(new VideoInfoBase.OnUpdateListener() {
					public void onUpdate(VideoInfoBase v) {
						if (video.isUploaded()) {
							video.setOnUpdateListener(null);
							shareTo(sdk, platform);
						}
					}
				});
				video.startUpload(activity, false);
			}
		});
	}

	private void shareTo(final ShareSDKWrapper sdk, PlatformWrapper platform) {
		try {
			ShareParamsWrapper params = new ShareParamsWrapper();
			params.setShareType(PlatformWrapper.SHARE_VIDEO);
			params.setTitle(video.getTitle());
			params.setText(text.getText().toString());
			params.setUrl(video.getMp4Url());
			platform.setPlatformActionListener(new PlatformActionListenerWrapper() {
				public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {
					try {
						RecApi.afterShared(video.getCommunityId(), platform.getDb().getUserId(),
								sdk.platformNameToId(platform.getName()), "video", null);
					} catch (Throwable t) {
						Logger.getInstance().w(t);
					}
					toast("srec_share_completed");
					finish();
				}

				public void onError(PlatformWrapper platform, int action, Throwable t) {
					super.onError(platform, action, t);
					toast("srec_share_failed");
				}
			});
			platform.share(params);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
			toast("srec_share_failed");
		}
	}
}
