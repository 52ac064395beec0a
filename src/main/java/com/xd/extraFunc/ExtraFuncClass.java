/*
 * Static helpers that Unity code calls to reach Android services, mostly through
 * UnityPlayer.currentActivity: saving an image into the gallery, checking storage and installed
 * apps, reading a device identity and the Wi-Fi name, and using the clipboard. Clearing and
 * reading the clipboard share the lazily fetched clipboardManager field. Copying uses the separate
 * clipboard field from its own worker thread. Methods that go through currentActivity need it to
 * be set before they are called.
 */
package com.xd.extraFunc;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.FutureTask;

public class ExtraFuncClass {

	private static String Tag = "ExtraFuncClass";//用于调试
	public static  ClipboardManager clipboard = null;

	public static void SaveImageToGallery(String path) {
		try
		{
			File file = new File(path);

			// 其次把文件插入到系统图库
			try {
				MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(),
						file.getAbsolutePath(), file.getName(), null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// 最后通知图库更新
			UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.parse("file://" + file.getPath())));
		}
		catch (Exception e)
		{
			Log.e("SaveImageToGallery", e.getMessage());
		}
	}
	
	// 检测是否有sd卡
	public static boolean isSDExist() {
		// Only a mounted external storage state counts as present. The toast goes through
		// runOnUiThread so it is shown from the UI thread whatever thread calls this.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(UnityPlayer.currentActivity, "有SD卡",
							Toast.LENGTH_LONG).show();
				}
			});
			return true;
		} else {
			return false;
		}
	}

	// 获得设备标识
	public static String getIdentity() {
		String result = Build.SERIAL;
		// Falls back to the Wi-Fi MAC when the serial is null or "unknown". If there is no Wi-Fi
		// manager or no MAC, the result is an empty string rather than null.
		if (result == null || "unknown".equals(result)) {
			// wifi mac地址
			WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				result = wifiManager.getConnectionInfo().getMacAddress();
				if (result != null)
					return result;
			}

			result = "";
		}

		return result;
	}

	// 获得内存大小（只计算内部存储）
	public static long getAvailableSize() {
		long totalSize = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Environment.getExternalStorageDirectory();
		}

		// Only the data directory's free space is added, so the result is the free bytes of
		// internal storage.
		File data = Environment.getDataDirectory();
		totalSize += getMemoryInfo(data);

		return totalSize;
	}

	// 获得内存信息
	private static long getMemoryInfo(File f) {
		StatFs stat = new StatFs(f.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are block size times available blocks, e.g. 4096 × 1000 = 4,096,000. Both
		// operands are long, so large volumes do not overflow int range.
		return blockSize * availableBlocks;
	}

	// 判断是否安装了指定的应用
	public static boolean isAvilible(Context context, String appPackageName) {
		// Walks the full installed-package list, compares names case-insensitively and returns at
		// the first match.
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			if (packageInfos.get(i).packageName.equalsIgnoreCase(appPackageName))
				return true;
		}
		return false;
	}

	public static boolean isTapTapSetup() {
		return isAvilible(UnityPlayer.currentActivity.getApplicationContext(), "com.taptap");
	}

	public static String getPackageName() {
		return UnityPlayer.currentActivity.getPackageName();
	}

	// 清空剪贴板中的内容
	public static void _Unity3dClearClipBoardContent() {
		// Shares clipboardManager with the read method and fetches it on first use. The text is
		// replaced with an empty string only when some text is present.
		if (clipboardManager == null)
			clipboardManager = (ClipboardManager) UnityPlayer.currentActivity
					.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager != null && clipboardManager.getText() != null) {
			clipboardManager.setText("");
		}
	}

	// 获得粘贴板中的内容 （必须在主线程中使用）
	static ClipboardManager clipboardManager = null;// 粘贴板管理器 
	static String tempStr;

	public static String _Unity3dGetClipBoardContent() {
		// runOnUiThread runs the block at once when already on the UI thread and queues it
		// otherwise; the method waits for the block before it returns tempStr. After reading, the
		// clipboard is emptied, so the same text is handed out only once.
		FutureTask<Void> read = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				if (clipboardManager == null)
					clipboardManager = (ClipboardManager) UnityPlayer.currentActivity
							.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboardManager != null && clipboardManager.getText() != null) {
					tempStr = clipboardManager.getText().toString();
					clipboardManager.setText("");
				}
			}
		}, null);
		UnityPlayer.currentActivity.runOnUiThread(read);
		try {
			read.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempStr;
	}

	// 获取wifi网络的名字
	public static String _Unity3dGetWifiName() {
		// Returns the SSID exactly as getSSID gives it, or an empty string when the Wi-Fi manager
		// or the connection info is unavailable.
		WifiManager wifi_service = (WifiManager) UnityPlayer.currentActivity
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi_service != null) {
			WifiInfo wifiinfo = wifi_service.getConnectionInfo();
			if (wifiinfo != null && wifiinfo.getSSID() != null) {
				return wifiinfo.getSSID();
			}
		}
		return "";
	}

	// 复制 字符串到剪贴板中
	public static void _Unity3dCopyThisStringToClipBoard(final String s) {

		// The new thread prepares its own Looper so the Handler can be created there. The message
		// sent before loop() is handled once the loop starts, and that is where the clip is set
		// and the loop quits, which ends the thread.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				Looper.prepare();

				@SuppressLint("HandlerLeak")
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (clipboard == null) {
							clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						}
						ClipData clipData = ClipData.newPlainText("data", s);
						clipboard.setPrimaryClip(clipData);
						getLooper().quit();
					}
				};
				handler.sendMessage(new Message());
				Looper.loop();
			}
		});
		thread.start();
	}
}
