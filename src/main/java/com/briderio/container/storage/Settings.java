/*
 * Static key-value access over the private SharedPreferences of the activity passed to setContext,
 * which must run before any other method. Single values are stored under "DirectValue" + key. File
 * checksums are stored under "FileList" + prefix + filename and are written by addFile, removed by
 * removeFile and read by getFileMD5. getLocalFiles rebuilds the checksum list for one prefix by
 * scanning every stored key. getContentRoot chooses between external storage and the asset path,
 * based on Config.enableContentUpdates.
 */
package com.briderio.container.storage;

import android.app.Activity;
import android.content.SharedPreferences;

import com.briderio.container.Config;

import java.util.HashMap;

public class Settings {
    /**
     * This is shared by every method and stays null until setContext is called.
     */
    private static Activity context;

    public static void setContext(Activity ctx) {
        context = ctx;
    }

    public static Integer getInt(String key) {
        // The file belongs to whichever activity was set last, so another activity reads a
        // different store.
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);

        // A missing key reads as 0, just as getLong gives 0, getBool false and getString "".
        return settings.getInt("DirectValue" + key, 0);
    }

    public static void setInt(String key, Integer value) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("DirectValue" + key, value);
        // apply writes the change in the background, so the call returns before the data reaches
        // disk.
        editor.apply();
    }

    public static Long getLong(String key) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);

        return settings.getLong("DirectValue" + key, 0);
    }

    public static void setLong(String key, Long value) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("DirectValue" + key, value);
        // commit blocks until the write finishes, unlike the other setters, which use apply.
        editor.commit();
    }

    public static boolean getBool(String key) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);

        return settings.getBoolean("DirectValue" + key, false);
    }

    public static void setBool(String key, Boolean value) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DirectValue" + key, value);
        editor.apply();
    }

    /**
     * A primitive long argument binds to this overload, not to the Long one, so that write is
     * applied in the background. A boxed Long argument goes to the commit version.
     */
    public static void setLong(String key, long value) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("DirectValue" + key, value);
        editor.apply();
    }

    public static String getString(String key) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);

        return settings.getString("DirectValue" + key, "");
    }

    public static void setString(String key, String value) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DirectValue" + key, value);
        editor.apply();
    }

    public static void addFile(String filename, String md5, String prefix) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // With prefix "updaterContent" and filename "/a.js", the key is
        // "FileListupdaterContent/a.js".
        editor.putString("FileList" + prefix + filename, md5);
        editor.apply();
    }

    public static void removeFile(String filename, String prefix) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("FileList" + prefix + filename);
        editor.apply();
    }

    public static String getFileMD5(String prefix, String filename) {
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);
        // The argument order is prefix first, the reverse of addFile. An empty string comes back
        // when no checksum has been recorded.
        return settings.getString("FileList" + prefix + filename, "");
    }

    public static String getContentRoot() {
        // When updates are enabled, content lives in the app's external files directory; otherwise
        // it uses the asset URL path.
        if(Config.enableContentUpdates)
            return context.getExternalFilesDir(null).getAbsolutePath();
        else
            return "/android_asset/";
    }

    public static HashMap<String, HashMap<String, Object>> getLocalFiles(String prefix) {
        HashMap<String, HashMap<String, Object>> filelist = new HashMap<>();
        SharedPreferences settings = context.getPreferences(Activity.MODE_PRIVATE);

        // Every stored key is scanned, including the "DirectValue" entries, and only the
        // "FileList" + prefix ones are kept.
        for(String key : settings.getAll().keySet()) {
            if(key.startsWith("FileList" + prefix)) {
                HashMap<String, Object> singleFile = new HashMap<>();

                singleFile.put("md5", settings.getString(key, ""));

                // replaceFirst reads its pattern as a regex and strips "FileList" + prefix, so
                // "FileListupdaterContent/a.js" becomes "/a.js", mapped to {"md5": checksum}.
                filelist.put(key.replaceFirst("FileList" + prefix, ""), singleFile);
            }
        }

        return filelist;
    }
}
