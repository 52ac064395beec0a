/*
 * Tracks one stored recording through upload. share obtains an upload slot and mp4 url from
 * UploadManager. startUpload registers the video in a static map of active uploads, checks the
 * network (asking before using mobile data), moves the file into an upload cache folder and
 * streams it with a ProgressCallback that saves progress. The static map both marks a video as
 * uploading and makes lookups return the live instance instead of a fresh copy from storage. On an
 * offset error the user may re-request a slot; other errors remove the video from the map.
 * updateListener hears of each state change.
 */
package cn.milalia.uploader.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UploadOffsetNotFoundException;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.DimenUtils;
import cn.milalia.uploader.biz.upload.UploadManager;

import com.mob.MobSDK;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** A recorded video that can be uploaded */
public class UploadableVideo extends VideoInfoBase {

	/** Videos that are currently uploading, by id */
	private static HashMap<Long, UploadableVideo> instances = new HashMap<Long, UploadableVideo>();

	/**
	 * Set on upload success and checked by startUpload; it lives only in memory, so copies freshly
	 * loaded from storage start false.
	 */
	private boolean uploaded;
	/**
	 * Set by cancel and cleared by the next progress callback, which turns it into a "stop" entry.
	 */
	private boolean stopRequested;

	/**
	 * Storage is loaded on every call; a live uploading instance wins, otherwise the result is a
	 * new copy of the stored record with that id, or null.
	 */
	public static UploadableVideo findById(long id) {
		ArrayList<VideoInfoBase> all = loadVideoInfos();
		if (!instances.containsKey(id)) {
			for (VideoInfoBase stored : all) {
				if (stored.getId() == id) {
					UploadableVideo v = new UploadableVideo();
					stored.copyTo(v);
					return v;
				}
			}
			return null;
		} else {
			return instances.get(id);
		}
	}

	private void handleUploadError(final Context context, Throwable t, final boolean showProgress) {
		// This exception leads to a non-cancelable confirmation dialog built on the UI thread;
		// only the positive answer requests a new upload slot.
		if (t instanceof UploadOffsetNotFoundException) {
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					DialogInterface.OnClickListener lsn = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								ProgressCallback callback = new ProgressCallback() {
									public void onSuccess(Object res) {
										HashMap<String, Object> slot = (HashMap<String, Object>) res;
										// The new url and vid are saved before retrying, and the
										// retry goes back through the network check with the same
										// showProgress.
										uploadUrl = (String) slot.get("uploadUrl");
										vid = (String) slot.get("vid");
										save();
										checkNetworkAndUpload(context, showProgress);
									}

									public void onFailed() {
										int id = ResHelper.getStringRes(context, "srec_upload_failed");
										Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
										discard();
									}
								};
								// The existing videoId is the key here, whereas share passes
								// getVideoKey().
								UploadManager.requestUpload(getVideoPath(), getTitle(), videoId, callback);
							} else {
								int id = ResHelper.getStringRes(context, "srec_upload_failed");
								Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
								discard();
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(ResHelper.getStringRes(context, "srec_need_to_reupload"));
					builder.setPositiveButton(ResHelper.getStringRes(context, "srec_yes"), lsn);
					builder.setNegativeButton(ResHelper.getStringRes(context, "srec_cancel"), lsn);
					builder.setCancelable(false);
					builder.show();
					return false;
				}
			});
		} else if (!"network is stopped".equals(t.getMessage())) {
			// A message of exactly "network is stopped" leads to no toast and no discard, so the
			// video stays in the map; a null message takes this branch.
			int id = ResHelper.getStringRes(context, "srec_upload_failed");
			Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
			discard();
		}
	}

	/** Asks for confirmation before uploading over a mobile network */
	private void checkNetworkAndUpload(final Context context, final boolean showProgress) {
		DeviceHelper dh = DeviceHelper.getInstance(context);
		String net = dh.getNetworkType();
		// With no connection the upload is abandoned and the video leaves the map.
		if (net == null || "none".equals(net)) {
			int id = ResHelper.getStringRes(context, "srec_network_disconnected");
			Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
			discard();
		} else if (UploadManager.isMobileNetworkAllowed()
				|| !(net.startsWith("4G") || net.startsWith("3G") || net.startsWith("2G"))) {
			// Uploads at once when mobile data was allowed earlier or the network type does not
			// start with 4G, 3G or 2G.
			copyAndUpload(context, showProgress);
		} else {
			DialogInterface.OnClickListener lsn = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The consent is recorded in UploadManager, so later uploads skip this
						// dialog.
						UploadManager.setMobileNetworkAllowed(true);
						copyAndUpload(context, showProgress);
					} else {
						discard();
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(ResHelper.getStringRes(context,"srec_you_are_not_in_wifi_envi"));
			builder.setPositiveButton(ResHelper.getStringRes(context, "srec_yes"), lsn);
			builder.setNegativeButton(ResHelper.getStringRes(context, "srec_cancel"), lsn);
			builder.setCancelable(false);
			builder.show();
		}
	}

	/** Moves the video into the upload cache folder, then uploads it */
	private void copyAndUpload(final Context context, final boolean showProgress) {
		File file = new File(getVideoPath());
		String cacheDir = ResHelper.getCachePath(context, "uploadings");
		File cachedCopy = new File(cacheDir, videoId + ".mp4");
		// Skipped when the file already sits at the cache path, as on a retry after
		// handleUploadError.
		if (!cachedCopy.getAbsolutePath().equals(getVideoPath())) {
			// A rename is tried first; when it fails the bytes are copied in 1024-byte blocks and
			// the source is deleted.
			if (!file.renameTo(cachedCopy)) {
				try (FileOutputStream fos = new FileOutputStream(cachedCopy);
						FileInputStream fis = new FileInputStream(file)) {
					byte[] b = new byte[1024];
					int len = fis.read(b);
					while (len != -1) {
						fos.write(b, 0, len);
						len = fis.read(b);
					}
					fos.flush();
					fos.close();
					fis.close();
					file.delete();
				} catch (Throwable t) {
					Logger.getInstance().w(t);
					// the record keeps its file; a partial copy goes and the upload fails
					cachedCopy.delete();
					handleUploadError(context, t, showProgress);
					return;
				}
			}
			// Saving the new path lets later loads of the record find the cached file.
			setVideoPath(cachedCopy.getAbsolutePath());
			save();
		}

		// The same map goes to UploadManager.uploadFile; setProgress puts "stop" into it once
		// cancel has been called.
		final HashMap<String, Object> control = new HashMap<String, Object>();
		ProgressCallback callback = new ProgressCallback() {
			public void onSuccess(Object res) {
				// With showProgress the stored record is deleted (delete also leaves the map);
				// otherwise the record stays and only leaves the map.
				if (showProgress) {
					delete();
				} else {
					instances.remove(getId());
				}
				uploaded = true;
				int id = ResHelper.getStringRes(context, "srec_video_uploaded");
				Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
				if (updateListener != null) {
					updateListener.onUpdate(UploadableVideo.this);
				}
			}

			public void setProgress(int progress) {
				// Only increases are saved and announced, so 30 followed by 25 keeps 30.
				if (uploadProgress < progress) {
					uploadProgress = progress;
					save();
					if (updateListener != null) {
						updateListener.onUpdate(UploadableVideo.this);
					}
				}
				// ask the uploader to stop once cancel() was called
				if (stopRequested) {
					stopRequested = false;
					control.put("stop", Boolean.TRUE);
				}
			}

			public void onError(Throwable t) {
				Logger.getInstance().w(t);
				// Replaces the default onError, so ProgressCallback's toast and onFailed do not
				// run; handleUploadError decides what to show.
				handleUploadError(context, t, showProgress);
			}
		};
		UploadManager.uploadFile(getVideoPath(), uploadUrl, control, callback);
	}

	/** All stored videos, using the uploading instance where there is one */
	public static ArrayList<UploadableVideo> listAll() {
		ArrayList<VideoInfoBase> all = loadVideoInfos();
		ArrayList<UploadableVideo> videos = new ArrayList<UploadableVideo>();
		// Each stored record is copied, and the ones whose id is uploading are replaced by the
		// live instance so their progress is current.
		for (VideoInfoBase v : all) {
			UploadableVideo copy = new UploadableVideo();
			v.copyTo(copy);
			if (instances.containsKey(copy.getId())) {
				videos.add(instances.get(copy.getId()));
			} else {
				videos.add(copy);
			}
		}
		return videos;
	}

	public static UploadableVideo findMostRecent() {
		ArrayList<UploadableVideo> all = listAll();
		// Returns null when nothing is stored.
		if (all.size() <= 0) {
			return null;
		}
		UploadableVideo recent = all.get(0);
		for (UploadableVideo v : all) {
			// Strictly greater, so among equal record times the first in list order is kept.
			if (v.getRecordTime() > recent.getRecordTime()) {
				recent = v;
			}
		}
		return recent;
	}

	private void discard() {
		// Leaves the stored record untouched; only the uploading mark is removed.
		instances.remove(getId());
		if (updateListener != null) {
			updateListener.onUpdate(this);
		}
	}

	/** Requests an upload slot if there is no mp4 url yet, then runs finishCallback */
	public void share(final Context context, String text, final Runnable finishCallback) {
		// An existing mp4 url means a slot was already obtained, so finishCallback runs at once
		// without a dialog.
		if (!TextUtils.isEmpty(mp4Url)) {
			if (finishCallback != null) {
				finishCallback.run();
			}
		} else {
			final String title = resolveTitle(text);
			// resolveTitle returns "" only when every source is blank; then a toast is shown and
			// finishCallback never runs.
			if (TextUtils.isEmpty(title)) {
				int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_share_a_video_clip");
				Toast.makeText(MobSDK.getContext(), resId, Toast.LENGTH_SHORT).show();
			} else {
				Dialog dialog = DimenUtils.createProgressDialog(context);
				dialog.show();
				ProgressCallback callback = new ProgressCallback() {
					public void onSuccess(Object res) {
						HashMap<String, Object> slot = (HashMap<String, Object>) res;
						// The response map's values replace the fields, and the title is saved
						// only here, on success.
						mp4Url = (String) slot.get("mp4Url");
						videoId = (String) slot.get("videoid");
						uploadUrl = (String) slot.get("uploadUrl");
						vid = (String) slot.get("vid");
						setTitle(title);
						save();
						if (finishCallback != null) {
							finishCallback.run();
						}
					}

					public void onFailed() {
						// The default onError has already logged and toasted before this runs.
						discard();
					}
				};
				// ProgressCallback.handleMessage dismisses this dialog on success or error.
				callback.setDialog(dialog);
				UploadManager.requestUpload(getVideoPath(), title, getVideoKey(), callback);
			}
		}
	}

	public void startUpload(final Context context, final boolean showProgress) {
		if (!uploaded) {
			// Registering first makes isUploading true before the network check, and listeners see
			// that state.
			instances.put(getId(), this);
			if (updateListener != null) {
				updateListener.onUpdate(this);
			}
			checkNetworkAndUpload(context, showProgress);
		}
	}

	/** Uses the given text, else the video title, else the default title, else a string resource */
	public String resolveTitle(String text) {
		// The given text is returned trimmed, e.g. "  hi " gives "hi"; a title from the later
		// sources is returned as stored, untrimmed.
		String title = text == null ? null : text.trim();
		if (TextUtils.isEmpty(title)) {
			title = getTitle();
			if (title == null || TextUtils.isEmpty(title.trim())) {
				title = getDefaultTitle();
				if (title == null || TextUtils.isEmpty(title.trim())) {
					int resId = ResHelper.getStringRes(MobSDK.getContext(), "srec_share_a_video_clip");
					title = MobSDK.getContext().getString(resId);
					if (title == null || TextUtils.isEmpty(title.trim())) {
						title = "";
					}
				}
			}
		}
		return title;
	}

	/**
	 * Answers from membership in the static map, not from the stored record.
	 */
	@Override
	public boolean isUploading() {
		return instances.containsKey(getId());
	}

	@Override
	public boolean isUploaded() {
		return uploaded;
	}

	@Override
	public void delete() {
		instances.remove(getId());
		super.delete();
	}

	public void cancel() {
		// The map entry is removed at once, while the stop reaches the uploader only at the next
		// progress callback.
		discard();
		stopRequested = true;
	}

	public String getMp4Url() {
		return mp4Url;
	}

}
