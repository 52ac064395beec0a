/*
 * Holds the current user in a static field and the SDK state built around it. setUser creates the
 * user from a login response and saves its token through XDStoreToken. setUserByToken fills in the
 * profile from a user-info response and logs the id in to analytics. logout clears both stored
 * tokens, the auto-login URL and the analytics identity. Most instance getters read the static
 * user, not the receiving instance.
 */
package com.xd.sdklib.helper;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDUser {
	private static XDUser user;
	private String id = "";
	private String RealID = "";
	private String name = "";
	private JSONObject start_params = null;
	private JSONObject origin_data = null;
	private String site = "";
	private boolean isBinded = false;
	private String xd_id = "";

	public XDUser() {
	}

	private XDUser(JSONObject jo) {
		// The token becomes id and is saved at once. RealID prefers "uuid" and falls back to
		// "user_id". If neither key is present, RealID stays "".
		id = XDUser.getToken(jo);
		XDStoreToken store = new XDStoreToken(XDPlatform._context);
		store.setToken(id);
		try {
			if (jo.has("uuid")) {
				RealID = jo.getString("uuid");
			} else if (jo.has("user_id")) {
				RealID = jo.getString("user_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String getCurrentServerId() throws JSONException {
		// Prefers the last server id and falls back to the new one; origin_data must be set before
		// this is called.
		if (origin_data.has("lastsid")) {
			return origin_data.getString("lastsid");
		} else {
			return origin_data.getString("newsid");
		}
	}

	private static String getToken(JSONObject jo) {
		String id = "";
		try {
			Object value = null;
			// The token is looked up in the order access_token, uuid, id. Only access_token goes
			// through toString, so any JSON type is accepted there.
			if (jo.has("access_token")) {
				value = jo.get("access_token").toString();
			} else if (jo.has("uuid")) {
				value = jo.get("uuid");
			} else if (jo.has("id")) {
				value = jo.get("id");
			}
			// non-string uuid/id values fail the cast and leave the token empty
			if (value != null) {
				id = (String) value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public static XDUser getUser() {
		return user;
	}

	public static String getUserName() {
		return user != null ? user.name : "";
	}

	public static boolean hasLoggedin() {
		return user != null && !user.id.equals("");
	}

	public static boolean hasLoggedin(String token) {
		// True only when a user is logged in with exactly this token.
		return hasLoggedin() && user.id.equals(token);
	}

	public static boolean hasLoggedin(JSONObject jo) {
		return hasLoggedin(getToken(jo));
	}

	public static void logout() {
		XDStoreToken store = new XDStoreToken(XDPlatform._context);
		store.cleanToken();
		XDthirdAccesstoken xdaccesstoken = new XDthirdAccesstoken(XDPlatform._context);
		xdaccesstoken.cleanToken();
		if (user != null) {
			user = null;
		}
		XDLoginService.AUTOLOGINURL = "";

		try {
			JSONObject superProperties = new JSONObject();
			superProperties.put("xd_userId","");
			SensorsDataAPI.sharedInstance(XDPlatform._context).registerSuperProperties(superProperties);
			SensorsDataAPI.sharedInstance(XDPlatform._context).logout();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static XDUser setUser(JSONObject jo) {
		// A response carrying the token already in use keeps the existing user object. Any other
		// token replaces the user.
		if (!XDUser.hasLoggedin(jo)) {
			user = new XDUser(jo);
		}
		return user;
	}

	public static XDUser setUserByToken(JSONObject jo){
		if(user == null){
			user = new XDUser();
		}
		
		XDStoreToken store = new XDStoreToken(XDPlatform._context);
		// id starts as the stored token. If "site" is present and empty, id becomes RealID, which
		// is what isGuester tests.
		user.id = store.getToken();
		
		try {
			// A missing "id" or "name" throws, so the fields after it and the analytics login are
			// skipped, but the user is still returned.
			user.RealID = jo.getString("id");
			user.name = jo.getString("name");
			if(jo.has("site")) {
				user.site = jo.getString("site");
				if (user.site.equals("")) {
					user.id = user.RealID;
				}
			}
			if (jo.has("tmp_to_xd")){
				user.isBinded = jo.getBoolean("tmp_to_xd");
			}

			if (jo.has("xd_id")){
				user.xd_id = jo.getString("xd_id");
			}
			user.start_params = jo.optJSONObject("start_params");
			user.origin_data = jo.optJSONObject("origin_data");

			try {
				JSONObject superProperties = new JSONObject();
				superProperties.put("xd_userId", user.RealID);
				SensorsDataAPI.sharedInstance(XDPlatform._context).registerSuperProperties(superProperties);
				SensorsDataAPI.sharedInstance(XDPlatform._context).login(user.RealID);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}  
		return user;
	}
	
	public static void setUserName(JSONObject jo){
		try {
			if(user == null){
				// With no user, code 6 is reported to the platform listener and nothing changes.
				XDPlatform.getLis().onResult(6, "内部异常");
				return;
			}
			user.name = jo.getString("name");
			
			user.site = jo.getString("site");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String getID() {
		// Reads the static user, so it returns the same value on any instance.
		if (user != null) {
			return user.RealID;
		} else {
			return "";
		}
	}

	public String getSite() {
		if (user != null) {
			return user.site;
		} else {
			return "";
		}
	}

	public JSONObject getStartParamByApp(String app) {
		JSONObject params = null;
		
		if (start_params != null) {
			try {
				// The returned object is start_params itself, with "sid" written into it; the
				// result is null when start_params is null.
				params = start_params;
				params.put("sid", getCurrentServerId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	public JSONObject getStartParams() {
		JSONObject params = null;
		
		if (start_params != null) {
			try {
				// Chooses the last server if origin_data has one, otherwise the new server, and
				// records which case applied under "type".
				if (origin_data.has("lastserver")) {
					params = start_params;
					params.put("app", "jsandroid");
					params.put("sid", origin_data.getString("lastsid"));
					params.put("servername", origin_data.getString("lastserver"));
					params.put("type", "lastserver");
				} else {
					params = start_params;
					params.put("app", "jsandroid");
					params.put("sid", origin_data.getString("newsid"));
					params.put("servername", origin_data.getString("newserver"));
					params.put("type", "newserver");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return params;
	}

	public String getToken() {
		if (user != null) {
			return user.id;
		} else {
			return "";
		}
	}

	public String getXdId(){
		if (user != null) {
			return user.xd_id;
		} else {
			return "";
		}
	}

	public boolean isBinded(){
		return isBinded;
	}

	public boolean isGuester() {
		// A guest is a user whose token equals the real id; setUserByToken sets them equal when
		// "site" is empty.
		return id.equals(RealID);
	}

}
