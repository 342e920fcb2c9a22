package com.lormeno.hdvideoplayer.util;

import android.content.Context;
import android.provider.MediaStore;

public class MediaStoreUtils {

    /**
     * Removes the video rows whose DATA column equals path exactly.
     */
    public static void deleteFromMediaStore(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
    }
}
