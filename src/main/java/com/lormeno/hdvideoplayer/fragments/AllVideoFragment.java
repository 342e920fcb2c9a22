/*
 * Shows every video from AllHdVideosActivity.queryAllVideos in a RecyclerView and turns the
 * adapter's calls into actions on the host activity. The adapter is given this fragment and calls
 * playVideo for taps and selectVideo for checks, which adds or removes items in selectedVideos.
 * The bottom-bar and menu actions then work on selectedVideos. Info and share go through the
 * static VideoFolderGalleryFragment.instance, so that fragment must already exist. Rename and
 * delete change the items in videos in place and finish with endSelection, which resets the flags
 * and the adapter's static count, redraws the rows and restores the normal menu.
 */
package com.lormeno.hdvideoplayer.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lormeno.hdvideoplayer.R;
import com.lormeno.hdvideoplayer.VideoPlayer.Prefs;
import com.lormeno.hdvideoplayer.adapter.AllVideosAdapter;
import com.lormeno.hdvideoplayer.model.VideoFolder.VideoItem;
import com.lormeno.hdvideoplayer.util.FormatUtils;
import com.lormeno.hdvideoplayer.view.AllHdVideosActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Every video in the media store as one list, newest first. Taps play it, and a selection gets the
 * same info, rename, delete and share actions as the videos of an open folder.
 */
public class AllVideoFragment extends Fragment {
    /**
     * Replaced on each onCreateView, so the adapter, playVideo and selectVideo all index the list
     * loaded last.
     */
    public ArrayList<VideoItem> videos = new ArrayList<>();
    /**
     * Holds the same objects as videos. VideoItem does not override equals, so every remove here
     * matches the exact object.
     */
    public ArrayList<VideoItem> selectedVideos = new ArrayList<>();
    public AllVideosAdapter videoAdapter;
    /**
     * The cast in onAttach means the fragment can only be attached to AllHdVideosActivity; any
     * other host throws ClassCastException.
     */
    AllHdVideosActivity activity;

    public static AllVideoFragment newInstance() {
        return new AllVideoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AllHdVideosActivity) context;
    }

    /**
     * The list is read again each time the view is built, and any earlier selection is dropped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView videoList = (RecyclerView) inflater.inflate(R.layout.fragment_all_video, container, false);
        videoList.setLayoutManager(new LinearLayoutManager(activity));
        videos = AllHdVideosActivity.queryAllVideos(activity);
        // Runs before the adapter is built, because AllVideosAdapter.selectedCount is static and
        // would otherwise carry over a count from an earlier list.
        clearSelection();
        videoAdapter = new AllVideosAdapter(this, activity, videos);
        videoList.setAdapter(videoAdapter);
        return videoList;
    }

    /**
     * Clears the flags only on items of the current videos list, then empties the selection and
     * zeroes the shared count.
     */
    public void clearSelection() {
        for (VideoItem video : videos) {
            video.setSelected(false);
        }
        selectedVideos.clear();
        AllVideosAdapter.selectedCount = 0;
    }

    private void endSelection() {
        clearSelection();
        // Redraws every row after rename or delete has changed videos, so the list matches the
        // files without a new query.
        videoAdapter.notifyDataSetChanged();
        activity.bottomBar.setVisibility(View.GONE);
        activity.showNormalMenu();
    }

    public void playVideo(int index) {
        // The player gets the whole list and the index, so it continues with the next videos after
        // this one. The folder passed is the parent directory of the file's path.
        activity.openPlayer(index, videos, new File(videos.get(index).getPath()).getParent());
    }

    /**
     * position indexes videos in adapter order. Unchecking an item that is not in selectedVideos
     * leaves the list unchanged.
     */
    public void selectVideo(int position, boolean isChecked) {
        if (isChecked) {
            selectedVideos.add(videos.get(position));
        } else {
            selectedVideos.remove(videos.get(position));
        }
    }

    public void shareVideo() {
        // Shares only the first selected video, so at least one must be selected.
        VideoFolderGalleryFragment.instance.shareVideo(selectedVideos.get(0));
    }

    public void showVideoInfo() {
        VideoFolderGalleryFragment.instance.showVideoInfo(selectedVideos);
    }

    /**
     * Renames the first selected video on disk and keeps its extension.
     */
    public void renameVideo() {
        final VideoItem video = selectedVideos.get(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rename_file);
        final EditText input = new EditText(activity);
        builder.setView(input);
        input.setText(video.title);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A name that is empty or only spaces returns without renaming, and the selection
                // stays as it was.
                String name = input.getText().toString().trim();
                if (name.length() <= 0) {
                    return;
                }
                File from = new File(video.getPath());
                // Example: "a.mp4" renamed to "trip" becomes "trip.mp4" in the same directory. A
                // file without a dot gets no extension.
                File to = new File(from.getParent(), name + FormatUtils.getExtension(from));
                VideoFolderGalleryFragment.renameFile(activity, from, to);
                // If the old file still exists after renameFile, the item keeps its old path.
                // Otherwise path and data both move to the new file, so later plays and
                // last-played checks use it.
                video.setPath((from.exists() ? from : to).getAbsolutePath());
                video.setData(video.getPath());
                endSelection();
            }
        });
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.show();
    }

    /**
     * Deleting the video played last hides the last-play button.
     */
    public void confirmDeleteFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.delete_file_message));
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read once before the loop and compared with each item's data, the value
                // HdVideoPlayerActivity stores under LAST_VIDEO_PATH.
                String lastPlayed = Prefs.with(activity).get(Prefs.LAST_VIDEO_PATH, "");
                for (VideoItem video : selectedVideos) {
                    activity.deleteRecursive(new File(video.getPath()));
                    // The loop runs over selectedVideos, so removing from videos does not change
                    // the list being iterated.
                    videos.remove(video);
                    if (video.getData().equals(lastPlayed)) {
                        activity.setLastPlayVisible(false);
                    }
                }
                endSelection();
            }
        });
        builder.show();
    }
}
