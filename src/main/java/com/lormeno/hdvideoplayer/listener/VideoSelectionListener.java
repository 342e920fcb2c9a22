package com.lormeno.hdvideoplayer.listener;

import android.support.v4.app.Fragment;

/**
 * Taps and selection changes from the list adapters, handled by the activity that hosts them.
 */
public interface VideoSelectionListener {
    void onFolderOpened(Fragment fragment, int position);

    void onFolderChecked(Fragment fragment, int position, boolean isChecked);

    void onFileClicked(Fragment fragment, int position);

    void onFileChecked(Fragment fragment, int position, boolean isChecked);
}
