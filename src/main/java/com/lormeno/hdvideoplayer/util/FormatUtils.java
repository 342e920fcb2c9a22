package com.lormeno.hdvideoplayer.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.lormeno.hdvideoplayer.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text for people: sizes, dates and durations, and small screen helpers.
 */
public class FormatUtils {

    public static String formatDate(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Milliseconds as stored by MediaStore, which leaves the column empty when it could not read
     * the duration.
     */
    public static String formatDuration(String millis) {
        return formatDurationMillis(millis == null ? 0 : Long.parseLong(millis));
    }

    /**
     * 65000 gives "01:05"; an hour or more gives "1:02:05".
     */
    public static String formatDurationMillis(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Steps of 1000 when si is true, of 1024 otherwise: 1536 bytes give "1.5 KB".
     */
    public static String formatSize(long bytes, boolean si) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int step = si ? 1000 : 1024;
        double value = bytes;
        int unit = 0;
        while (value >= step && unit < units.length - 1) {
            value /= step;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String getFileSize(File file) {
        return formatSize(file.length(), false);
    }

    /**
     * The file name's extension with its dot, as ".mp4"; a name without a dot has none.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        return name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
    }

    /**
     * A value for an info dialog; a missing one reads "Unknown".
     */
    public static String formatValue(Context context, String value) {
        return value == null || value.isEmpty() ? context.getString(R.string.unknown) : value;
    }

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static void hideKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager.isAcceptingText()) {
            manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
