/*
 * Wraps the private SharedPreferences file "video_player" in typed get and set pairs. Every Prefs
 * or PlayerPrefs object opens that same file, so a value set through one is read back by any
 * other.
 */
package com.lormeno.hdvideoplayer.VideoPlayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the last played video, in one SharedPreferences file.
 */
public class Prefs {
    public static final String SORT_ORDER = "sort_order";
    public static final String LAST_FOLDER_PATH = "last_folder_path";
    public static final String LAST_VIDEO_PATH = "last_video_path";
    private final SharedPreferences preferences;

    /**
     * Package-private, so only with() and the PlayerPrefs subclass create it.
     */
    Prefs(Context context) {
        preferences = context.getSharedPreferences("video_player", Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    /**
     * A key must be read with the type it was written with; SharedPreferences throws
     * ClassCastException for an int read of a stored string.
     */
    public int get(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void set(String key, int value) {
        // apply() writes to disk in the background but updates the in-memory values at once, so a
        // get right after a set sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
