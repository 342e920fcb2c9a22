/*
 * Adds string access under the player's own keys to the same preferences file Prefs opens, so
 * HdVideoPlayerActivity can store the last video's file name and folder name beside the Prefs path
 * keys.
 */
package com.lormeno.hdvideoplayer.VideoPlayer;

import android.content.Context;

/**
 * The player's keys, kept in the same store as Prefs.
 */
public class PlayerPrefs extends Prefs {
    public static final String LAST_FOLDER_KEY = "last_folder_name";
    public static final String LAST_VIDEO_NAME_KEY = "last_video_name";

    private PlayerPrefs(Context context) {
        super(context);
    }

    /**
     * Builds a new object on each call. Each one reads and writes the same shared file, so nothing
     * depends on reusing one.
     */
    public static PlayerPrefs getInstance(Context context) {
        return new PlayerPrefs(context);
    }

    public String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public void putString(String key, String value) {
        set(key, value);
    }
}
