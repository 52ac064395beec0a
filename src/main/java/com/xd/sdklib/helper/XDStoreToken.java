/*
 * Keeps the user's login token in the private SharedPreferences file "XDUserToken" under the key
 * "XDToken". Each call opens the file from the context it was given. Writes use commit, which is
 * synchronous.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class XDStoreToken {
	private static final String PREFS_NAME = "XDUserToken";
	private Context context = null;

	public XDStoreToken(Context context) {
		this.context = context;
	}

	public void cleanToken() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing writes an empty string instead of removing the key, so getToken returns "" both
		// after cleaning and before any token was set.
		editor.putString("XDToken", "");
		editor.commit();
	}

	public String getToken() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return settings.getString("XDToken", "");
	}

	public void setToken(String token) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("XDToken", token);
		editor.commit();
	}

}
