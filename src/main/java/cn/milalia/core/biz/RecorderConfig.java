/*
 * The recorder SDK's persistent settings, kept in the app's shared preferences: the minimum
 * video duration, the community account (token, user id, nickname, password, auth token, profile)
 * and the name of the hardware audio encoder in use.
 */
package cn.milalia.core.biz;

import android.content.SharedPreferences;
import android.util.Base64;

import com.mob.MobSDK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Nothing is cached: each getter reads the preferences again, so a value set through any caller is
 * seen at once.
 */
public class RecorderConfig {
    private static final RecorderConfig instance = new RecorderConfig();

    public static RecorderConfig getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // Mode 0 is private to the app, and MobSDK's context must be set before any setting is
        // read or written.
        return MobSDK.getContext().getSharedPreferences("srec_config", 0);
    }

    private String get(String key) {
        // Gives null for a key that was never set.
        return prefs().getString(key, null);
    }

    private void set(String key, String value) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs().edit().putString(key, value).apply();
    }

    public long getMinDuration() {
        // Gives 1000 until a value is stored.
        return prefs().getLong("min_duration", 1000);
    }

    public void setMinDuration(long minDuration) {
        prefs().edit().putLong("min_duration", minDuration).apply();
    }

    public String getToken() {
        return get("token");
    }

    public void setToken(String token) {
        set("token", token);
    }

    public String getUserId() {
        return get("user_id");
    }

    public void setUserId(String userId) {
        set("user_id", userId);
    }

    public void setNickname(String nickname) {
        set("nickname", nickname);
    }

    public void setPassword(String password) {
        set("password", password);
    }

    public String getAuthToken() {
        return get("auth_token");
    }

    public void setAuthToken(String authToken) {
        set("auth_token", authToken);
    }

    /** The signed-in user's profile; an empty map when there is none. */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getProfile() {
        String saved = get("profile");
        try {
            if (saved != null) {
                // The stored text is base64 of a Java-serialized map; a bad string or a changed
                // class ends in the catch block, so a broken profile reads as an empty map.
                byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
                return (HashMap<String, Object>) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
            }
        } catch (Throwable t) {
            Logger.getInstance().w(t);
        }
        return new HashMap<String, Object>();
    }

    public void setProfile(HashMap<String, Object> profile) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(profile);
            // The stream is closed before toByteArray so its buffered data reaches the byte array.
            out.close();
            set("profile", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Throwable t) {
            // If writing fails, the stored profile is left as it was.
            Logger.getInstance().w(t);
        }
    }

    public String getAudioEncoderName() {
        // Gives null until an encoder name is saved.
        return get("audio_encoder");
    }

    public void setAudioEncoderName(String name) {
        set("audio_encoder", name);
    }
}
