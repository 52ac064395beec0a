/*
 * Keeps one device identifier in both the "xdsdk" shared preferences and a file under a hidden
 * directory on external storage. On first use the constructor resolves an id from memory,
 * preferences, the file or a fresh UUID, then writes it back to both stores. The single instance
 * is built lazily from XDPlatform._context, which must be set first.
 */
package com.xd.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.xd.xdsdk.XDPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class Device {
    private volatile static Device instance;
    private static final String DIR = Environment.getExternalStorageDirectory() + File.separator + ".xindong";
    private static final String KEY = "device_id";
    private String id;
    private SharedPreferences preferences;

    private Device (Context context) {
        preferences = context.getSharedPreferences("xdsdk", Context.MODE_PRIVATE);
        new File(DIR).mkdirs();
        setId(getId());
    }

    public static Device instance() {
        // Double-checked locking on the volatile field means only one Device is built even when
        // several threads call at once.
        if (instance == null) {
            synchronized (Device.class) {
                if (instance == null) {
                    instance = new Device(XDPlatform._context);
                }
            }
        }

        return instance;
    }

    private static String readFromFile(String location){
        BufferedReader reader = null;
        String result = null;
        try {
            reader = new BufferedReader(new FileReader(location));
            // Only the first line is read. A missing file silently yields null, so getId falls
            // through to the next source.
            result = reader.readLine();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) {}
            }
        }
        return result;
    }

    private void setId(String id) {
        this.id = id;
        // A null id is kept in memory but written nowhere.
        if (id != null) {
            preferences.edit().putString(KEY, id).apply();
            writeToFile(DIR + File.separator + KEY, id);
        }
    }

    private static void writeToFile(String location, String content) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(location);
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (IOException e) {}
            }
        }
    }

    public String getId() {
        String id = this.id;
        // Lookup order is memory, then preferences, then the file, then a new random UUID. getId
        // itself stores nothing, so the constructor's setId call is what saves a freshly made id.
        if (id == null) {
            id = preferences.getString(KEY, null);
        }
        if (id == null) {
            id = readFromFile(DIR + File.separator + KEY);
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        return id;
    }
}
