/*
 * Stores a guest identifier in two places: the app's private SharedPreferences, and a small file
 * in a directory on external storage whose name comes from the app id. Reads try SharedPreferences
 * first and fall back to the file. A value found in the file is copied back into preferences.
 * Writes and clears touch both stores. The file name sits in a static field that the constructor
 * sets, so every instance uses the name from the most recently constructed one.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class GuestId {
    private static final String PREFS_NAME = "XDGuestIdPrefsFile";
    /**
     * Computed once when the class loads, from whatever external storage path is reported at that
     * moment.
     */
    private static final String filepath = Environment.getExternalStorageDirectory().getPath() + "/xindong";
    private static final String xdPreFilename = "XDGuestIdPrefsFile_";
    private static String xdfilename = "";
    private Context context = null;

    public static String getXdPreFileName() {
        return xdPreFilename;
    }

    public GuestId(Context context, String appid) {
        this.context = context;
        // Example: appid "123" gives the file name "XDGuestIdPrefsFile_123.xd".
        setXdfilename(getXdPreFileName() + appid + ".xd");
    }

    public static void setXdfilename(String uuidFile) {
        xdfilename = uuidFile;
    }

    /**
     * Returns "" when neither store holds a value. Callers must treat "" as no guest id, not as an
     * id.
     */
    public String getGuestId() {
        String uuid = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("uuid", "");
        if (uuid.equals("")) {
            uuid = getStorageUUID();
            if (uuid.equals("")) {
                uuid = "";
            } else {
                // Copying the file's value into preferences lets the next call be answered from
                // preferences without touching external storage.
                setSharedPreference(uuid);
                Log.v("get uuid from file success", uuid);
            }
        } else {
            Log.v("get uuid from sharedPreference success", uuid);
        }
        return uuid;
    }

    /**
     * Preferences are written first. The file write is skipped, with only a log line, when
     * external storage is not mounted writable.
     */
    public void setGuestId(String uuid) {
        setSharedPreference(uuid);
        setStorageUUID(uuid);
    }

    public void cleanGuestId() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // The key is overwritten with "" rather than removed; getGuestId treats "" the same as
        // absent.
        editor.putString("uuid", "");
        editor.commit();
        Log.v("clear sharedPreferences uuid success", "success");
        File uuidFile = new File(filepath + "/" + xdfilename);
        if (uuidFile.exists() && uuidFile.isFile()) {
            uuidFile.delete();
        }
    }

    private void setSharedPreference(String uuid) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("uuid", uuid);
        editor.commit();
    }

    /**
     * Returns "" when storage is unreadable, the file is missing, or reading throws.
     */
    private String getStorageUUID() {
        String guestuuid = "";
        if (isExternalStorageReadable()) {
            try {
                File uuidFile = new File(filepath + "/" + xdfilename);
                if (uuidFile.isFile() && uuidFile.exists()) {
                    FileReader fileReader = new FileReader(uuidFile);
                    BufferedReader bufReader = new BufferedReader(fileReader);
                    // Only the first line is read, so anything after a line break is ignored.
                    guestuuid = bufReader.readLine();
                    fileReader.close();
                    // an empty file yields no line
                    if (guestuuid == null) {
                        guestuuid = "";
                    }
                } else {
                    System.out.println("找不到指定的文件");
                }
            } catch (Exception e) {
                System.out.println("读取文件内容出错");
                e.printStackTrace();
            }
        }
        return guestuuid;
    }

    private void setStorageUUID(String uuid) {
        if (isExternalStorageWritable()) {
            File sdcard = new File(filepath);
            if (!sdcard.exists()) {
                // The return value of mkdir is not checked. If the directory cannot be made,
                // createNewFile below throws and the IOException handler logs it.
                sdcard.mkdir();
                Log.v("mkdir---->", "success");
            }
            File uuidFile = new File(sdcard + "/" + xdfilename);
            // an id file from an earlier id is replaced
            if (!uuidFile.exists() || uuidFile.delete()) {
                try {
                    uuidFile.createNewFile();
                    FileOutputStream stream = new FileOutputStream(uuidFile);
                    // No newline is written, so getStorageUUID's readLine returns the whole stored
                    // value. The bytes use the platform default charset.
                    stream.write(uuid.getBytes());
                    stream.close();
                } catch (IOException e) {
                    Log.v("createNewfile---->", "error");
                }
            }
        } else {
            Log.v("no write right ---->", "error");
        }
    }

    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A read-only mount still counts as readable, unlike the write check above.
     */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
