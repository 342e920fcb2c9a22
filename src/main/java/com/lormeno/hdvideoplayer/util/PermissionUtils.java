package com.lormeno.hdvideoplayer.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * The storage permission that listing, renaming and deleting videos need.
 */
public class PermissionUtils {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, STORAGE[0]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks again only while the user may still reconsider a denial (the system then wants a
     * rationale). The first request, and the settings dialog after a final denial, belong to the
     * folder fragment: a second request at the same time would interrupt the fragment's.
     */
    public static void requestStoragePermission(Activity activity) {
        if (!hasStoragePermission(activity)
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, STORAGE[0])) {
            ActivityCompat.requestPermissions(activity, STORAGE, 1);
        }
    }

    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(STORAGE, requestCode);
    }

    public static boolean shouldShowPermissionRationale(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(STORAGE[0]);
    }
}
