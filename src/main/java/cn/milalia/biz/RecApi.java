/*
 * Wraps a recorder video service's HTTP API for an Android app: sign-up and sign-in, profile
 * edits, video and banner lists, comments, likes and event reports. Most public methods start a
 * BackgroundTask whose doWork builds a parameter map with the app key and device id, calls
 * doRequest, and passes the outcome to sendResult, which posts arg1 1 with the result or arg1 0
 * with the Throwable to the caller's Handler.Callback. doRequest serializes the map to JSON and
 * AES-encrypts it with a key from the MD5 of the device id. postEncrypted then sends it with the
 * cached server token, resends once on HTTP 402 with a fresh token, and decrypts and checks the
 * reply's status field. The token, user id, auth token, nickname, password and profile live in the
 * RecorderConfig singleton, so calls that send the stored user id use whatever signin or signup
 * last saved.
 */
package cn.milalia.biz;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.milalia.core.biz.BaseBiz;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.RecorderConfig;
import cn.milalia.uploader.biz.BackgroundTask;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.ByteArrayPart;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RecApi extends BaseBiz {

    /**
     * Process-wide flag written by setEnabled and read by isEnabled.
     */
    private static boolean enabled;

	private static final String imageUploadUrl = "http://image.rec.example/upload";
	private static final String avatarUploadUrl = "http://avatar.rec.example/upload";
	/**
	 * Each endpoint getter below appends a fixed path to this base.
	 */
	private static final String apiBaseUrl = "http://api.rec.example";

	/**
	 * Device id that is both a request parameter and the seed of the AES key in encryptParams and
	 * decryptResponse, so a request and its reply must use the same value; each task fetches it
	 * once and passes it along.
	 */
	private static String getDuid() throws Throwable {
        return DeviceAuthorizer.authorize(new SHAREREC());
	}

	/**
	 * Turns the parameter map into the request body: JSON text, then AES-128 with the 16-byte raw
	 * MD5 of duid as key, then gzip when compressing is set. Every caller in this class passes
	 * false, so bodies go out uncompressed. The CRC32 in buildCommonParams is computed over
	 * exactly the bytes returned here.
	 */
	private static byte[] encryptParams(HashMap<String, Object> params,
			String duid, boolean compressing) throws Throwable {
		Hashon hashon = new Hashon();
		String data = hashon.fromHashMap(params);
		Logger.getInstance().d("data before encode, length: " + data.length());

		byte[] key = Data.rawMD5(duid);
		byte[] bEnc = Data.AES128Encode(key, data);

		if (compressing) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			gos.write(bEnc);
			gos.flush();
			gos.close();
			// close writes the gzip trailer, so toByteArray must come after it or the compressed
			// data would be cut short.
			bEnc = bos.toByteArray();
		}

		return bEnc;
	}

	/**
	 * Token endpoint, called only from getToken.
	 */
	private static String getTokenUrl() {
		return apiBaseUrl + "/token";
	}

	/**
	 * Returns the cached server token, or fetches and caches one when the cache is empty.
	 * readResponse and the 402 branch in postEncrypted clear the cache, which makes the next call
	 * here fetch again. A reply without a token throws with the whole reply map as JSON text.
	 */
	private static String getToken() throws Throwable {
		String token = null;

		RecorderConfig cfg = RecorderConfig.getInstance();
		token = cfg.getToken();
		if (TextUtils.isEmpty(token)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("appkey", MobSDK.getAppkey());
			String duid = getDuid();
            params.put("duid", duid);
            // This request passes a null token, which buildCommonParams sends as an empty field,
            // and uses a fixed string instead of the device id as the key seed; postEncrypted
            // decrypts the reply with that same string.
            HashMap<String, Object> res = doRequest(getTokenUrl(), params, "sdk.sharesdk.sdk", null, false);
            HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");

			token = (String) result.get("token");
			if (!TextUtils.isEmpty(token)) {
				cfg.setToken(token);
			} else {
				Hashon hashon = new Hashon();
				throw new Throwable(hashon.fromHashMap(res));
			}
		}

		return token;
	}

	public static void getVideoDetails(final String videoId,
			final Handler.Callback callback) {
		new BackgroundTask("getVideoDetails") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
				params.put("duid", duid);
				params.put("videoid", videoId);
                params.put("viewerid", RecorderConfig.getInstance().getUserId());
                // getToken is evaluated as an argument, so any token fetch finishes before this
                // request is encrypted and sent.
                HashMap<String, Object> res = doRequest(getVideoDetailUrl(), params, duid, getToken(), false);
				sendResult(1, res.get("result"), callback);
			}
			
			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	/**
	 * Asynchronous wrapper around fetchAppInfo; a null appkey there means the app's own key.
	 */
	public static void getAppInfo(String appkey, Handler.Callback callback) {
		new BackgroundTask("getAppInfo") {
			@Override
			protected void doWork() throws Throwable {
				sendResult(1, fetchAppInfo(appkey), callback);
			}
			
			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	private static String getAppInfoUrl() {
		return apiBaseUrl + "/app/info";
	}

	/**
	 * Runs the request on the caller's thread and throws instead of using a callback. A null
	 * appkey falls back to the app's own key, and only the reply's result entry is returned.
	 */
	public static HashMap<String, Object> fetchAppInfo(String appkey)
			throws Throwable {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (appkey == null) {
			appkey = MobSDK.getAppkey();
		}
		params.put("appkey", appkey);
		String duid = getDuid();
		params.put("duid", duid);
		params.put("userid", RecorderConfig.getInstance().getUserId());
		HashMap<String, Object> res = doRequest(getAppInfoUrl(), params, duid, getToken(),
				false);
		return (HashMap<String, Object>) res.get("result");
	}

	private static String getAppVideosUrl() {
		return apiBaseUrl + "/app/videos";
	}

	/**
	 * Pages through an app's videos; pageIndex, pageSize and orderby are sent unchanged, and a
	 * null appkey means the app's own key.
	 */
	public static void getAppVideos(String appkey, int pageIndex,
			int pageSize, int orderby, Handler.Callback callback) {
		BackgroundTask t = new BackgroundTask("getAppVideoes") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", appkey == null ? MobSDK.getAppkey() : appkey);
				String duid = getDuid();
				params.put("duid", duid);
				params.put("orderby", orderby);
				params.put("pageindex", pageIndex);
				params.put("pagesize", pageSize);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				HashMap<String, Object> res = doRequest(
                    getAppVideosUrl(), params, duid, getToken(), false);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		};
		t.start();
	}

	/**
	 * Creates an account, then stores the returned user id, the given username as nickname, the
	 * password and the user map in RecorderConfig. Nothing is stored if doRequest throws, and it
	 * throws on any non-200 status. Unlike signin, no auth token is saved here.
	 */
	public static void signup(final String username, final String password,
			final Handler.Callback callback) {
		BackgroundTask t = new BackgroundTask("signup") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
				params.put("duid", duid);
				params.put("nickname", username);
				params.put("password", password);
				HashMap<String, Object> res = doRequest(getSignupUrl(), params, duid, getToken(),
						false);
				res = (HashMap<String, Object>) res.get("result");
				HashMap<String, Object> user = (HashMap<String, Object>) res
						.get("user");
				String uid = (String) user.get("id");
				RecorderConfig.getInstance().setUserId(uid);
				RecorderConfig.getInstance().setNickname(username);
				RecorderConfig.getInstance().setPassword(password);
				RecorderConfig.getInstance().setProfile(user);
				sendResult(1, user, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		};
		t.start();
	}

	/**
	 * Synchronous check: a successful reply means not registered, a 422 failure means registered.
	 * The 422 can arrive two ways: parseResponse throws with the decrypted reply map as JSON, or
	 * postEncrypted throws with the map readResponse built after an HTTP 422 with no body. Both
	 * maps hold status 422.
	 */
	public static boolean checkPhoneRegistered(String phone) throws Throwable {
		boolean registered = false;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appkey", MobSDK.getAppkey());
		String duid = getDuid();
		params.put("duid", duid);
		params.put("phone", phone);
		try {
			doRequest(getCheckPhoneUrl(), params, duid, getToken(), false);
		} catch (Throwable e) {
			// the server answers 422 for a phone that is already registered; other errors reach
			// the caller
			String errMsg = e.getMessage();
			// The match needs the serialized map to write the key and value as "status":422 with
			// no space between them.
			if (errMsg != null && errMsg.contains("\"status\":422")) {
				registered = true;
			} else {
				throw e;
			}
		}
		return registered;
	}

	private static String getCheckPhoneUrl() {
		return apiBaseUrl + "/user/checkphone";
	}

	// 各种事件
	//
	// 汇报分享了第三方SNS
	public static void afterShared(String videoId, String snsUserId,
			int snsPlatform, String content, final Handler.Callback callback) {
		// Reports a share to a third-party SNS with the app package, version and network type from
		// DeviceHelper and a client timestamp in milliseconds. Success delivers a null result.
		BackgroundTask t = new BackgroundTask("afterShared") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("videoid", videoId);
				params.put("snsuid", snsUserId);
				params.put("snsplat", snsPlatform);
				params.put("content", content);
				DeviceHelper dh = DeviceHelper.getInstance(MobSDK
						.getContext());
				params.put("apppkg", dh.getPackageName());
				params.put("appver", dh.getAppVersionName());
				params.put("sdkver", 20001);
				params.put("plat", 1);
				params.put("networktype", dh.getNetworkTypeForStatic());
				params.put("timestamp", System.currentTimeMillis());
                doRequest(getSnsShareUrl(), params, duid, getToken(), false);

				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		};
		t.start();
	}

	// 汇报视频开始播放
	public static void reportVideoPlaying(String videoId, final Handler.Callback callback) {
		// Reports that a video started playing, with the current user id and a millisecond
		// timestamp; success delivers a null result.
		BackgroundTask t = new BackgroundTask("onVideoPlaying") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("videoid", videoId);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("timestamp", System.currentTimeMillis());
				params.put("plat", 1);
                doRequest(getPlayUrl(), params, duid, getToken(), false);

				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		};
		t.start();
	}

	// 汇报点赞
	public static void likeVideo(String videoId, final Handler.Callback callback) {
		// Sends a like for the video from the stored user id; success delivers a null result.
		BackgroundTask t = new BackgroundTask("likeVideo") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("videoid", videoId);
                doRequest(getVideoLikeUrl(), params, duid, getToken(), false);

				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		};
		t.start();
	}

	// 汇报下载
	public static void onDownload(String packageName, String versionName,
			final Handler.Callback callback) {
		// Reports an app download with the device's advertising id, the given package and version,
		// and the network type.
		BackgroundTask t = new BackgroundTask("onDownload") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				DeviceHelper dh = DeviceHelper.getInstance(MobSDK
						.getContext());
				params.put("advertid", dh.getAdvertisingID());
				params.put("apppkg", packageName);
				params.put("appver", versionName);
				params.put("plat", 1);
				params.put("networktype", dh.getNetworkTypeForStatic());
				params.put("timestamp", System.currentTimeMillis());
                doRequest(getDownloadAppUrl(), params, duid, getToken(), false);

				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		};
		t.start();
	}

	// 汇报安装
	public static void onAppInstalled(String packageName, String versionName,
			final Handler.Callback callback) {
		// Reports an install. A null or empty manufacturer or model is sent as an empty string, so
		// the factory and model keys are always present.
		BackgroundTask t = new BackgroundTask("onAppInstalled") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("apppkg", packageName);
				params.put("appver", versionName);
				DeviceHelper dh = DeviceHelper.getInstance(MobSDK
						.getContext());
				String factoryName = dh.getManufacturer();
				params.put("factory",
						TextUtils.isEmpty(factoryName) ? "" : factoryName);
				String model = dh.getModel();
				params.put("model", TextUtils.isEmpty(model) ? "" : model);
                doRequest(getInstallUrl(), params, duid, getToken(), false);

				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		};
		t.start();
	}

	private static String getSignupUrl() {
		return apiBaseUrl + "/signup";
	}

	private static String getLoginUrl() {
		return apiBaseUrl + "/user/login/v2";
	}

	/**
	 * Looks up localized text for a status by resource name, e.g. status 402 looks for
	 * srec_error_desc_402. Returns null when no such resource exists or the lookup throws (logged
	 * as a warning), so the description put into reply maps may be null.
	 */
	private static String getErrorDescription(int status) {
		try {
			String key = "srec_error_desc_" + status;
			int resId = ResHelper.getStringRes(MobSDK.getContext(), key);
			if (resId > 0) {
				return MobSDK.getContext().getString(resId);
			}
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
		return null;
	}

	/**
	 * Builds relative "time ago" text. The code reads age[1] as an index into KEYS and age[0] as
	 * the count. Index 0 uses a plain string; any other index picks a plurals resource by age[0]
	 * and formats it with age[0]. For example, age {5, 2} selects srec_before_x_hour with quantity
	 * 5 and fills in 5.
	 */
	public static String formatRelativeTime(long timestamp) {
		final String[] KEYS = { "srec_less_than_1_minute",
				"srec_before_x_minutes", "srec_before_x_hour",
				"srec_before_x_days", "srec_before_x_monthes",
				"srec_before_x_years" };

		int[] age = ResHelper.covertTimeInYears(timestamp);
		String strTime = null;
		if (age[1] == 0) {
			int resId = ResHelper.getStringRes(MobSDK.getContext(),
					KEYS[age[1]]);
			strTime = MobSDK.getContext().getString(resId);
		} else {
			int resId = ResHelper.getPluralsRes(MobSDK.getContext(),
					KEYS[age[1]]);
			String strFormat = MobSDK.getContext().getResources()
					.getQuantityString(resId, age[0]);
			strTime = String.format(strFormat, age[0]);
		}

		return strTime;
	}

	/** A video's length in seconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatDuration(int seconds) {
		// Example: 3725 gives 1:02:05 (3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5), while 125
		// gives 2:05; below an hour the minutes are not zero-padded.
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	private static String getBaseInfoUrl() {
		return apiBaseUrl + "/user/baseinfo";
	}

	/**
	 * Fetches base info for userid, or for the signed-in user when userid is null; myid always
	 * carries the stored user id.
	 */
	public static void getProfile(String userid, final Handler.Callback callback) {
		new BackgroundTask("getProfile") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
				params.put("duid", duid);
				String myId = RecorderConfig.getInstance().getUserId();
				params.put("myid", myId);
				params.put("userid", userid == null ? myId : userid);
				HashMap<String, Object> res = doRequest(getBaseInfoUrl(), params, duid, getToken(),
						false);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			}
		}.start();
	}

	/**
	 * Undoes the AES step of encryptParams with the same duid-derived key and decodes UTF-8, so
	 * duid must be the value the request used. An empty plain text throws.
	 */
	private static String decryptResponse(byte[] bResp, String duid)
			throws Throwable {
		bResp = Data.AES128Decode(Data.rawMD5(duid), bResp);
		String resp = new String(bResp, "utf-8");
		if (TextUtils.isEmpty(resp)) {
			throw new Throwable("Response is empty");
		}
		return resp;
	}

	/**
	 * Accepts only JSON whose status is an Integer equal to 200 and returns the whole map; callers
	 * read its result entry. A missing or non-Integer status throws with the raw text. Any other
	 * status adds a localized description and throws with the map re-serialized as JSON, the text
	 * checkPhoneRegistered searches.
	 */
	public static HashMap<String, Object> parseResponse(String resp)
			throws Throwable {
		Hashon hashon = new Hashon();
		HashMap<String, Object> hash = hashon.fromJson(resp);
		if (hash == null || hash.size() <= 0) {
			throw new Throwable("Response is empty");
		}

		Object obj = hash.get("status");
		if (obj == null || !(obj instanceof Integer)) {
			throw new Throwable(resp);
		}

		int status = (Integer) obj;
		if (status != 200) {
			String description = getErrorDescription(status);
			hash.put("description", description);
			throw new Throwable(hashon.fromHashMap(hash));
		}

		return hash;
	}

	/**
	 * Fills hash from an HTTP reply for postEncrypted and uploadAvatar. On 200 the whole body goes
	 * into bResp. Otherwise, 402 clears the cached token and the first SDK-REASON header value
	 * becomes errorMessage. Whenever bResp ends up absent or empty, the HTTP status and its
	 * description are added, giving callers a non-empty map to throw with.
	 */
	public static void readResponse(HttpConnection conn,
			HashMap<String, Object> hash) throws Throwable {
		int status = conn.getResponseCode();
		if (status != 200) {
			// 402 means the token was rejected; emptying it makes the next getToken fetch a new
			// one.
			if (status == 402) {
				RecorderConfig cfg = RecorderConfig.getInstance();
				cfg.setToken("");
			}

			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields()
					.entrySet()) {
				if ("SDK-REASON".equals(entry.getKey())) {
					hash.put("errorMessage", entry.getValue().get(0));
					break;
				}
			}
		} else {
			// read the returned data
			InputStream in = conn.getInputStream();

			// write the returned data
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bs = new byte[65536];
			// read returns -1 at end of stream, which ends the loop; each read takes up to 64 KiB.
			for (int len = in.read(bs); len > 0; len = in.read(bs)) {
				baos.write(bs, 0, len);
			}
			baos.flush();
			in.close();
			baos.close();

			// set result
			hash.put("bResp", baos.toByteArray());
		}
	
		byte[] bResp = (byte[]) hash.get("bResp");
		if (bResp == null || bResp.length <= 0) {
			// E.g. an HTTP 500 with no body leaves status 500 and the text of srec_error_desc_500,
			// or null if that resource is missing.
			hash.put("status", status);
			String description = getErrorDescription(status);
			hash.put("description", description);
		}
	}

	/**
	 * Fields sent beside each encrypted body: app key, token (empty when none), CRC32 of the
	 * encrypted bytes, a client version string, recPlat, and the auth token only once signin has
	 * stored one. postEncrypted rebuilds them on a resend because the token changes.
	 */
	private static ArrayList<KVPair<String>> buildCommonParams(
			byte[] bEnc, String token) throws Throwable {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("appkey", MobSDK.getAppkey()));
		token = (TextUtils.isEmpty(token) ? "" : token);
		params.add(new KVPair<String>("token", token));
		params.add(new KVPair<String>("hash", Data.CRC32(bEnc)));
		params.add(new KVPair<String>("recver", "2.0.1"));
		params.add(new KVPair<String>("recplat", recPlat));
		RecorderConfig rc = RecorderConfig.getInstance();
		String authtoken = rc.getAuthToken();
		if (!TextUtils.isEmpty(authtoken)) {
			params.add(new KVPair<String>("authtoken", authtoken));
		}
		return params;
	}

	/**
	 * flag 1 means success with res as the result, which may be null; flag 0 means res is the
	 * Throwable. A failure with no callback is logged at debug level, and the message still goes
	 * to UIHandler with the null callback.
	 */
	public static void sendResult(int flag, Object res, Handler.Callback callback) {
		if (flag == 0) {
			Throwable t = (Throwable) res;
			if (callback == null) {
				Logger.getInstance().d("=====================");
				Logger.getInstance()
						.d("sendResult catches error but callback param is null");
				Logger.getInstance().d(t);
				Logger.getInstance().d("=====================");
			}
		}

		Message msg = new Message();
		msg.arg1 = flag;
		msg.obj = res;
		UIHandler.sendMessage(msg, callback);
	}

	/**
	 * Logs in and stores the server's auth token, user id, server-side nickname, the password and
	 * the user map. The auth token is stored first, and from then on buildCommonParams sends it
	 * with every request.
	 */
	public static void signin(final String nickname, final String password,
			final Handler.Callback callback) {
		new BackgroundTask("signin") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("nickname", nickname);
				params.put("password", password);
				HashMap<String, Object> res = doRequest(getLoginUrl(), params, duid,
                        getToken(), false);
				res = (HashMap<String, Object>) res.get("result");
                RecorderConfig.getInstance().setAuthToken((String) res.get("authtoken"));
				HashMap<String, Object> user = (HashMap<String, Object>) res
						.get("user");
				String uid = (String) user.get("id");
				RecorderConfig.getInstance().setUserId(uid);
				RecorderConfig.getInstance().setNickname(
						(String) user.get("nickname"));
				RecorderConfig.getInstance().setPassword(password);
				RecorderConfig.getInstance().setProfile(user);
				sendResult(1, user, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	public static void setEnabled(boolean b) {
		enabled = b;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Pages through a video's comments; no user id is sent.
	 */
	public static void getVideoComments(final String videoId,
			final int pageIndex, final int pageSize, final Handler.Callback callback) {
		new BackgroundTask("getVideoComments") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("videoid", videoId);
				params.put("pageindex", pageIndex);
				params.put("pagesize", pageSize);
				HashMap<String, Object> res = doRequest(
                    getVideoCommentsUrl(), params, duid, getToken(), false);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			}
		}.start();
	}

	/**
	 * Shared path for encrypted calls. It adds plat=1 to the caller's map, overwriting any value
	 * set there, then encrypts and posts it. It throws on transport failure, an empty reply or any
	 * non-200 status, so code after a doRequest call runs only on success.
	 */
	private static HashMap<String, Object> doRequest(String uri,
			HashMap<String, Object> params, String duid, String token,
			boolean compressing) throws Throwable {
		Logger.getInstance().d("\t\t\turl: " + uri);
        
        params.put("plat", 1);
        byte[] bEnc = encryptParams(params, duid, compressing);
		
        return postEncrypted(uri, duid, token, bEnc);
	}

	/**
	 * Posts bEnc as the raw body with the fields from buildCommonParams, then decrypts and parses
	 * the reply. body is read right after rawPost returns, so the checks below depend on the
	 * callback having filled it during that call.
	 */
	private static HashMap<String, Object> postEncrypted(final String url,
			String duid, String token, final byte[] bEnc) throws Throwable {
		final ByteArrayPart part = new ByteArrayPart();
		part.append(bEnc);
        ArrayList<KVPair<String>> params = buildCommonParams(bEnc, token);
        final HashMap<String, Object> body = new HashMap<String, Object>();
        final NetworkHelper networkHelper = new NetworkHelper();
        networkHelper.rawPost(url, params, part, new HttpResponseCallback() {
            // Belongs to this one callback object, which is reused for the resend, so only one
            // resend happens; a second 402 falls through to readResponse and the call fails.
            private int retried = 0;

            @Override
            public void onResponse(HttpConnection conn) throws Throwable {
                // on 402 the cached token is dropped and the request is sent once more with a new one
                if (conn.getResponseCode() == 402) {
                    RecorderConfig.getInstance().setToken("");
                    if (retried < 1) {
                        retried++;
                        // getToken sees the emptied cache and runs its own nested doRequest to the
                        // token endpoint before the same part is posted again.
                        String newToken = getToken();
                        ArrayList<KVPair<String>> newParams = buildCommonParams(bEnc, newToken);
                        networkHelper.rawPost(url, newParams, part, this, null);
                        return;
                    }
                }
                readResponse(conn, body);
            }

        }, null);
        
        // An empty map means readResponse never recorded anything.
        if (body == null || body.size() <= 0) {
            throw new Throwable("Response is empty");
        }
        byte[] bResp = (byte[]) body.get("bResp");
        // No body bytes means readResponse stored status, description and maybe errorMessage, and
        // the whole map becomes the exception text.
        if (bResp == null || bResp.length <= 0) {
            Hashon hashon = new Hashon();
            throw new Throwable(hashon.fromHashMap(body));
        }
        String resp = decryptResponse(bResp, duid);
        Logger.getInstance().d("resp length: " + resp.length());
        return parseResponse(resp);
    }

	private static String getCommentUrl() {
		return apiBaseUrl + "/video/comment";
	}

	private static String getVideoCommentsUrl() {
		return apiBaseUrl + "/video/comments";
	}

	// 上传个人头像
	public static void uploadAvatar(final String file,
			final Handler.Callback callback) {
		// Uploads a local file as a multipart POST to the avatar host, with the file's MD5 as
		// checksum plus the app key and device id. This path sends no token and no encrypted body,
		// and the reply is parsed as plain UTF-8 JSON instead of going through decryptResponse.
		new BackgroundTask("uploadAvatar") {
			@Override
			protected void doWork() throws Throwable {
				ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
				params.add(new KVPair<String>("file", file));

				ArrayList<KVPair<String>> networkParam = new ArrayList<KVPair<String>>();
				networkParam.add(new KVPair<String>("checksum", Data
						.MD5(new File(file))));
				networkParam.add(new KVPair<String>("appkey", MobSDK
						.getAppkey()));
				String duid = getDuid();
                networkParam.add(new KVPair<String>("duid", duid));

                NetworkHelper networkHelper = new NetworkHelper();
				final HashMap<String, Object> resp = new HashMap<String, Object>();
				networkHelper.httpPost(getAvatarUploadUrl(), networkParam,
						params, null, new HttpResponseCallback() {
							@Override
							public void onResponse(HttpConnection conn)
									throws Throwable {
								readResponse(conn, resp);
							}
						}, null);
				if (resp == null || resp.size() <= 0) {
					throw new Throwable("Response is empty");
				}
				byte[] bResp = (byte[]) resp.get("bResp");
				if (bResp == null || bResp.length <= 0) {
					Hashon hashon = new Hashon();
					throw new Throwable(hashon.fromHashMap(resp));
				}
				
				String decoded = new String(bResp, "utf-8");
				HashMap<String, Object> res = parseResponse(decoded);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	private static String getAvatarUploadUrl() {
		return avatarUploadUrl;
	}

	private static String getAvatarUrl() {
		return apiBaseUrl + "/user/avatar";
	}

	// 更新个人头像
	public static void updateAvatar(final String avatar, final Handler.Callback callback) {
		// Sets the avatar on the server, then writes it into the cached profile map. The profile
		// is touched only after the server accepted the change.
		new BackgroundTask("updateAvatar") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("avatar", avatar);
                doRequest(getAvatarUrl(), params, duid, getToken(), false);
				
				RecorderConfig rc = RecorderConfig.getInstance();
				HashMap<String, Object> profile = rc.getProfile();
				profile.put("avatar", avatar);
				rc.setProfile(profile);
				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	private static String getNicknameUrl() {
		return apiBaseUrl + "/user/nickname";
	}

	// 修改昵称
	public static void updateNickname(final String nickname,
			final Handler.Callback callback) {
		// Renames the user on the server, then updates both the stored nickname and the nickname
		// entry of the cached profile.
		new BackgroundTask("updateNickname") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("nickname", nickname);
                doRequest(getNicknameUrl(), params, duid, getToken(), false);
                RecorderConfig.getInstance().setNickname(nickname);

                RecorderConfig rc = RecorderConfig.getInstance();
				HashMap<String, Object> profile = rc.getProfile();
				profile.put("nickname", nickname);
				rc.setProfile(profile);
				
				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	private static String getBindPhoneUrl() {
		return apiBaseUrl + "/user/bindphone";
	}

	// 绑定手机
	public static void bindPhone(final String country, final String phone,
			final Handler.Callback callback) {
		// country and phone are both sent, but only phone is written into the cached profile.
		new BackgroundTask("bindPhone") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("country", country);
				params.put("phone", phone);
                doRequest(getBindPhoneUrl(), params, duid, getToken(), false);
				
				RecorderConfig rc = RecorderConfig.getInstance();
				HashMap<String, Object> profile = rc.getProfile();
				profile.put("phone", phone);
				rc.setProfile(profile);
				
				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	private static String getChangePasswordUrl() {
		return apiBaseUrl + "/user/changepassword";
	}

	// 修改密码
	public static void changePassword(final String oldPwd,
			final String newPwd, final Handler.Callback callback) {
		// Sends the old and new password; the stored password becomes newPwd only after the server
		// accepts the change.
		new BackgroundTask("changePassword") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("password", oldPwd);
				params.put("newpassword", newPwd);
                doRequest(getChangePasswordUrl(), params, duid, getToken(), false);
                
                RecorderConfig.getInstance().setPassword(newPwd);
				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	private static String getDownloadAppUrl() {
		return apiBaseUrl + "/event/downloadapp";
	}

	private static String getHotVideosUrl() {
		return apiBaseUrl + "/videos/tophot";
	}

	// 获取热门视频
	public static void getPopularVideos(final int pageIndex,
			final int pageSize, final Handler.Callback callback) {
		// Pages through top videos; pageIndex and pageSize are sent unchanged.
		new BackgroundTask("getPopularVideoes") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
                String duid = getDuid();
                params.put("duid", duid);
				params.put("pageindex", pageIndex);
				params.put("pagesize", pageSize);
				HashMap<String, Object> res = doRequest(getHotVideosUrl(), params, duid, getToken(),
						false);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			}
		}.start();
	}

	private static String getInstallUrl() {
		return apiBaseUrl + "/event/install";
	}

	private static String getSnsShareUrl() {
		return apiBaseUrl + "/event/snsshare";
	}

	private static String getPlayUrl() {
		return apiBaseUrl + "/event/play";
	}

	private static String getSlidesUrl() {
		return apiBaseUrl + "/app/banner";
	}

	private static String getVideoDetailUrl() {
		return apiBaseUrl + "/video/detail";
	}

	private static String getVideoLikeUserUrl() {
		return apiBaseUrl + "/video/like/user";
	}

	private static String getVideoLikeUrl() {
		return apiBaseUrl + "/video/like";
	}

	private static String getUserVideosUrl() {
		return apiBaseUrl + "/user/videos";
	}

	/**
	 * Fetches users who liked a video; size is sent as given.
	 */
	public static void getVideoLikes(final String videoId, final int size,
			final Handler.Callback callback) {
		new BackgroundTask("getVideoLikes") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("videoid", videoId);
				params.put("size", size);

				HashMap<String, Object> res = doRequest(
						getVideoLikeUserUrl(), params, duid, getToken(), false);

				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	/**
	 * Loads banner slides for the given position and delivers the reply's result.
	 */
	public static void getSlides(final int position, final Handler.Callback callback) {
		new BackgroundTask("getSlides") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("position", position);
                HashMap<String, Object> res = doRequest(getSlidesUrl(), 
                        params, duid, getToken(), false);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	/**
	 * Pages through a user's videos; a null uid means the signed-in user.
	 */
	public static void getUserVideoList(final String uid, final int pageIndex,
			final int pageSize, final Handler.Callback callback) {
		new BackgroundTask("getUserVideoList") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", uid == null ? RecorderConfig.getInstance().getUserId() : uid);
				params.put("pageindex", pageIndex);
				params.put("pagesize", pageSize);
                HashMap<String, Object> res = doRequest(getUserVideosUrl(), params, duid, getToken(),
						false);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	private static String getVideoWarningUrl() {
		return apiBaseUrl + "/video/warning";
	}

	/**
	 * Flags a video at the warning endpoint with the current user id; success delivers a null
	 * result.
	 */
	public static void reportVideo(final String videoId, final Handler.Callback callback) {
		new BackgroundTask("reportVideo") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("videoid", videoId);
                doRequest(getVideoWarningUrl(), params, duid, getToken(), false);
				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	/**
	 * Posts a comment and delivers the reply's result; the plat set here is set again to the same
	 * value by doRequest.
	 */
	public static void commentVideo(final String videoId,
			final String content, final Handler.Callback callback) {
		new BackgroundTask("commentVideo") {
			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("videoid", videoId);
				params.put("content", content);
				params.put("plat", 1);

				HashMap<String, Object> res = doRequest(getCommentUrl(), params, duid, getToken(),
						false);
				sendResult(1, res.get("result"), callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			};
		}.start();
	}

	/**
	 * Deletes a video on the server for the current user id; no local state changes.
	 */
	public static void deleteVideo(final String videoId, final Handler.Callback callback) {
		new BackgroundTask("deleteVidoe") {

			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("userid", RecorderConfig.getInstance().getUserId());
				params.put("videoid", videoId);
                doRequest(getDeleteVideoUrl(), params, duid, getToken(), false);
				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			}

		}.start();
	}

	private static String getDeleteVideoUrl() {
		return apiBaseUrl + "/video/delete";
	}

	/**
	 * Reports a banner slide view with only the app key, device id and slideId.
	 */
	public static void reportSlideShown(final String slideId,
			final Handler.Callback callback) {
		new BackgroundTask("onSlideShown") {

			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("slideid", slideId);
                doRequest(getSlideViewUrl(), params, duid, getToken(), false);
				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			}

		}.start();
	}

	/**
	 * Reports a banner slide click with the same fields as reportSlideShown.
	 */
	public static void reportSlideClicked(final String slideId, final Handler.Callback callback) {
		new BackgroundTask("onSlideClicked") {

			@Override
			protected void doWork() throws Throwable {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("appkey", MobSDK.getAppkey());
				String duid = getDuid();
                params.put("duid", duid);
				params.put("slideid", slideId);
                doRequest(getSlideClickUrl(), params, duid, getToken(), false);
				sendResult(1, null, callback);
			}

			@Override
			protected void onFailure(Throwable t) {
				sendResult(0, t, callback);
			}

		}.start();
	}

	private static String getSlideClickUrl() {
		return apiBaseUrl + "/event/slide/click";
	}

	private static String getSlideViewUrl() {
		return apiBaseUrl + "/event/slide/view";
	}

}
