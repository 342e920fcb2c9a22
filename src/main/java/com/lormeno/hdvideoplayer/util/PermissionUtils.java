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
     * Asks only while the permission is not held; the result goes to the activity's
     * onRequestPermissionsResult.
     */
    public static void requestStoragePermission(Activity activity) {
        if (!hasStoragePermission(activity)) {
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
