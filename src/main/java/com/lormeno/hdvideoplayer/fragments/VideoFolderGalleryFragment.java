/*
 * Lists the device's video folders and, once a folder is opened, that folder's videos, and carries
 * out play, info, delete, rename and share actions on what the user has selected. Folder and video
 * data live in static fields of AllHdVideosActivity, chiefly visibleFolders and selectedFolder.
 * This fragment reads and changes those fields in place, and the static instance field lets its
 * dialog handlers reach the fragment's lists. Control starts in onCreateView, where setupLists
 * wires both RecyclerViews; once storage permission is granted, loadVideos rebuilds the folder
 * list on a background thread and refreshes the views on the main thread. openFolder, selectFolder
 * and selectVideo build up the selection, and the dialog methods then act on selectedFolders or
 * selectedVideos, change files on disk, report those changes to the media store, and reset the
 * selection counters, bottom bar and menu on the activity.
 */
package com.lormeno.hdvideoplayer.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormeno.hdvideoplayer.R;
import com.lormeno.hdvideoplayer.VideoPlayer.PlayerPrefs;
import com.lormeno.hdvideoplayer.adapter.AllFoldersAdapter;
import com.lormeno.hdvideoplayer.adapter.VideoFolderGalleryAdapter;
import com.lormeno.hdvideoplayer.model.VideoFolder;
import com.lormeno.hdvideoplayer.model.VideoFolder.VideoItem;
import com.lormeno.hdvideoplayer.util.FormatUtils;
import com.lormeno.hdvideoplayer.util.PermissionUtils;
import com.lormeno.hdvideoplayer.view.AllHdVideosActivity;
import com.lormeno.hdvideoplayer.view.HdVideoPlayerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class VideoFolderGalleryFragment extends Fragment {
    /**
     * Flag that holds 0 or 1, reset at the start of each delete confirmation. It becomes 1 when
     * the delete removes the folder or video stored as last played, and the end of that handler
     * then hides the last-play control.
     */
    int currentRemoved = 0;
    /**
     * Set to 1 just before the user is sent to the app's system settings page. onResume consumes
     * it once, so the permission is checked again only on the return from that page.
     */
    int settingsPending = 0;
    /**
     * Assigned only in newInstance. The delete, rename, share and clear handlers read the lists
     * and adapters through this field, not through this.
     */
    @SuppressLint("StaticFieldLeak")
    public static VideoFolderGalleryFragment instance;
    public RecyclerView folderList;
    public AllFoldersAdapter folderAdapter;
    public VideoFolderGalleryAdapter videoAdapter;
    PlayerPrefs preferences;
    public RecyclerView videoList;
    /**
     * Created fresh in setupLists. It holds the same VideoItem objects that are in the open
     * folder's list, so remove and contains work on those exact entries.
     */
    public ArrayList<VideoItem> selectedVideos;
    public ArrayList<VideoFolder> selectedFolders;
    /**
     * context and activity are both set in onAttach and point to the same host object.
     */
    Context context;
    AllHdVideosActivity activity;
    public TextView noVideoText;

    /**
     * The arguments bundle is empty. Each call also overwrites the static instance field, so the
     * most recently built fragment is the one the handlers act on.
     */
    public static VideoFolderGalleryFragment newInstance() {
        VideoFolderGalleryFragment fragment = new VideoFolderGalleryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        instance = fragment;
        return fragment;
    }

    /**
     * Sends a broadcast that asks the system media scanner to index one file. The method returns
     * as soon as the broadcast is sent and does not wait for the scan.
     */
    public static void scanFile(Context context, File file) {
        Intent scanFileIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        scanFileIntent.setData(uri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Renames on disk, then drops the old path from the media store and asks the scanner to index
     * the new one. Nothing is renamed onto an existing file, and a failed rename touches neither.
     */
    public static void renameFile(Context context, File from, File to) {
        if (!to.exists() && from.renameTo(to)) { // File was successfully renamed
            deleteFromMediaStore(context, from);
            scanFile(context, to);
        }
    }

    /**
     * Same broadcast as scanFile, sent through the fragment's activity. requireNonNull throws
     * NullPointerException if the fragment is not attached.
     */
    private void scanPath(String path) {
        Uri uri = Uri.fromFile(new File(path));
        Intent scanFileIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        Objects.requireNonNull(getActivity()).sendBroadcast(scanFileIntent);
    }

    /**
     * Deletes the video rows whose DATA column equals the file's absolute path. The path is bound
     * through the "=?" placeholder, so quotes or other characters in it cannot change the query. A
     * path with no row deletes nothing.
     */
    private static void deleteFromMediaStore(Context context, File file) {
        context.getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
    }

    /**
     * Needs folderList, videoList and noVideoText to be assigned already, which onCreateView does
     * before calling it. Each call replaces both selection lists with new empty ones.
     */
    private void setupLists() {
        selectedVideos = new ArrayList<>();
        selectedFolders = new ArrayList<>();
        selectedFolders.clear();
        selectedVideos.clear();

        folderList.setHasFixedSize(true);
        videoList.setHasFixedSize(true);

        folderList.setLayoutManager(new LinearLayoutManager(context));
        videoList.removeAllViews();
        // onCreateView inflates a new RecyclerView each time it runs, so each view gets exactly
        // one divider.
        videoList.addItemDecoration(
                new DividerItemDecoration(Objects.requireNonNull(getContext()), DividerItemDecoration.VERTICAL));
        videoList.setLayoutManager(new LinearLayoutManager(context));

        // The folder adapter gets the shared visibleFolders list, so loadVideos only has to notify
        // it after that list is rebuilt.
        folderAdapter = new AllFoldersAdapter(this, context, AllHdVideosActivity.visibleFolders);
        folderList.setAdapter(folderAdapter);

        // Request code 11001 is the one onRequestPermissionsResult checks. Without permission,
        // loading is deferred until the user answers that request.
        if (PermissionUtils.hasStoragePermission(context)) {
            loadVideos();
        } else {
            PermissionUtils.requestStoragePermission(this, 11001);
        }
    }

    /**
     * Shown when storage permission was denied and no rationale should be shown. The dialog cannot
     * be cancelled, so the user must either go to settings or exit.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getResources().getString(R.string.permission_dialog_title));
        builder.setMessage(getResources().getString(R.string.permission_dialog_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.setting_btn_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before leaving the app so that onResume, on the way back, checks the
                        // permission again and loads videos if it was granted.
                        settingsPending = 1;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivityForResult(intent, 1112);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.exit_btn_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Exit closes the whole host activity, not only the dialog.
                        getActivity().finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * position indexes visibleFolders. The new adapter shows that folder's own video list.
     * folderOpen and selectedFolder are recorded so that the later video methods (select, play,
     * clear, delete, rename) find the open folder through AllHdVideosActivity.selectedFolder.
     */
    public void openFolder(int position) {
        folderList.setVisibility(View.GONE);
        videoList.setVisibility(View.VISIBLE);
        videoAdapter = new VideoFolderGalleryAdapter(this, context, AllHdVideosActivity.visibleFolders.get(position)
                .getVideos());
        videoList.setAdapter(videoAdapter);
        AllHdVideosActivity.folderOpen = true;
        AllHdVideosActivity.selectedFolder = position;
    }

    /**
     * Checking adds the folder object and unchecking removes the first equal entry. The add does
     * not look for an existing entry, so checking the same position twice stores it twice.
     */
    public void selectFolder(int position, boolean isChecked) {
        if (isChecked) {
            selectedFolders.add(AllHdVideosActivity.visibleFolders.get(position));
        } else {
            selectedFolders.remove(AllHdVideosActivity.visibleFolders.get(position));
        }
    }

    /**
     * Walks depth first. For a directory, each child is handled recursively and a scan request
     * follows for the child's path. For a plain file, delete is called. In both cases a final scan
     * request for the given path lets the media store catch up with the change.
     */
    public void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
                scanPath(child.getAbsolutePath());
            }
        } else {
            fileOrDirectory.delete();
        }
        scanPath(fileOrDirectory.getAbsolutePath());
    }

    /**
     * Ends folder selection mode, unchecks every video in the open folder, zeroes the adapter's
     * static counter and redraws both lists. It reads selectedFolder and the instance's
     * videoAdapter, so a folder must have been opened first.
     */
    public void clearSelection() {
        AllHdVideosActivity.folderSelecting = false;
        selectedVideos.clear();
        for (int i = 0; i < AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                .getVideos()
                .size(); i++) {
            AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                    .getVideos()
                    .get(i)
                    .setSelected(false);
        }
        VideoFolderGalleryAdapter.selectedCount = 0;
        VideoFolderGalleryFragment.instance.videoAdapter.notifyDataSetChanged();
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the open folder's name as the last folder, then sends the tapped index and the
     * folder's whole video list to the player in a bundle under "video_info". The list travels as
     * a Serializable extra, so the player activity receives a marshalled copy.
     */
    public void playVideo(int index) {
        preferences.putString(PlayerPrefs.LAST_FOLDER_KEY, AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                .getFolderName());
        Intent intent = new Intent(context, HdVideoPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("video_index", index);
        bundle.putSerializable("video_list", AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                .getVideos());
        intent.putExtra("video_info", bundle);
        startActivity(intent);
        // Shows the last-play control right away, since a video from this folder has just been
        // started.
        activity.setLastPlayVisible(true);
    }

    /**
     * position indexes the open folder's video list. The add and remove work on that same
     * VideoItem object, as in selectFolder.
     */
    public void selectVideo(int position, boolean isChecked) {
        if (isChecked) {
            selectedVideos.add(AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                    .getVideos()
                    .get(position));
        } else {
            selectedVideos.remove(AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                    .getVideos()
                    .get(position));
        }
    }

    /**
     * doInBackground rebuilds visibleFolders off the main thread, and onPostExecute then updates
     * the views on the main thread. The anonymous task keeps a reference to the fragment until it
     * finishes, which is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadVideos() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AllHdVideosActivity.rebuildFolderList(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The adapter may not exist yet. Any exception from the notify call is printed and
                // swallowed, so the empty-state text and last-play check below still run.
                if (folderAdapter != null) {
                    try {
                        folderAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (AllHdVideosActivity.visibleFolders.size() > 0) {
                    noVideoText.setVisibility(View.GONE);
                } else {
                    noVideoText.setVisibility(View.VISIBLE);
                }
                // exist becomes true when some folder whose name equals the stored folder name
                // contains a video whose name equals the stored video name. The break leaves only
                // the inner loop, so the remaining folders are still scanned, but exist cannot
                // turn false again. For example, with "Camera" and "a.mp4" stored and a Camera
                // folder holding a.mp4, the button is shown.
                String videoFolderPath = preferences.getString(PlayerPrefs.LAST_FOLDER_KEY, "");
                String videoName = preferences.getString(PlayerPrefs.LAST_VIDEO_NAME_KEY, "");
                // Show the last-played button only if that video still exists
                boolean exist = false;
                for (int i = 0; i < AllHdVideosActivity.visibleFolders.size(); i++) {
                    if (AllHdVideosActivity.visibleFolders.get(i).getFolderName().equals(videoFolderPath)) {
                        for (int j = 0; j < AllHdVideosActivity.visibleFolders.get(i).getVideos().size(); j++) {
                            if (AllHdVideosActivity.visibleFolders.get(i).getVideos().get(j).getName().equals(videoName)) {
                                exist = true;
                                break;
                            }
                        }
                    }
                }
                // Makes the activity rebuild its options menu now that the folder data has
                // changed.
                activity.supportInvalidateOptionsMenu();
                if (exist) {
                    activity.lastPlayButton.setVisibility(View.VISIBLE);
                } else {
                    activity.lastPlayButton.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * With exactly one selected folder, it shows that folder's name, path, modification date,
     * video count and size. With any other count, including zero, only the combined video count
     * and size are shown, so zero folders gives "0 - Video".
     */
    public void showFolderInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.info, null);
        LinearLayout llLocation = view.findViewById(R.id.llLocation);
        LinearLayout llDate = view.findViewById(R.id.llDate);
        LinearLayout llContains = view.findViewById(R.id.llContains);
        LinearLayout llTotalSize = view.findViewById(R.id.llTotalSize);
        LinearLayout llFolderName = view.findViewById(R.id.llFolderName);
        TextView locationValue = view.findViewById(R.id.tvLocationValue);
        TextView dateValue = view.findViewById(R.id.tvDateValue);
        TextView containsValue = view.findViewById(R.id.tvContailsValue);
        TextView totalSizeValue = view.findViewById(R.id.tvTotalSizeValue);
        TextView folderNameValue = view.findViewById(R.id.tvFolderName);
        String date;
        long totalSize = 0;
        if (selectedFolders.size() == 1) {
            llFolderName.setVisibility(View.VISIBLE);
            llLocation.setVisibility(View.VISIBLE);
            llDate.setVisibility(View.VISIBLE);
            folderNameValue.setText(FormatUtils.formatValue(getActivity(), selectedFolders.get(0)
                    .getFolderName()));
            locationValue.setText(FormatUtils.formatValue(getActivity(), selectedFolders.get(0).getPath()));
            // File.lastModified on the folder path returns 0 if the path does not exist, and that
            // 0 is then formatted as a date.
            Date lastModDate = new Date(new File(selectedFolders.get(0).getPath()).lastModified());
            date = new SimpleDateFormat(getString(R.string.date_format)).format(lastModDate);
            dateValue.setText(FormatUtils.formatValue(getActivity(), date));
            containsValue.setText(FormatUtils.formatValue(getActivity(), (selectedFolders.get(0)
                    .videos
                    .size() + " - Video")));
            // This disk-based size is replaced at the end of the method by the summed size of the
            // listed videos.
            totalSizeValue.setText(FormatUtils.formatValue(getActivity(), FormatUtils.getFileSize(new File(selectedFolders.get(0)
                    .getPath()))));
            for (int i = 0; i < selectedFolders.get(0)
                    .getVideos()
                    .size(); i++) {
                totalSize += selectedFolders.get(0)
                        .getVideos()
                        .get(i)
                        .getSize();
            }
        } else {
            llFolderName.setVisibility(View.GONE);
            llLocation.setVisibility(View.GONE);
            llDate.setVisibility(View.GONE);
            // The count adds up the video lists of all selected folders. For example, folders with
            // 2 and 3 videos give "5 - Video", and the sizes of all 5 items are summed.
            int itemCount = 0;
            for (int i = 0; i < selectedFolders.size(); i++) {
                itemCount += selectedFolders.get(i).getVideos().size();
            }
            containsValue.setText(FormatUtils.formatValue(getActivity(), (itemCount + " - Video")));
            for (int i = 0; i < selectedFolders.size(); i++) {
                for (int j = 0; j < selectedFolders.get(i)
                        .getVideos()
                        .size(); j++) {
                    totalSize += selectedFolders.get(i).getVideos().get(j).getSize();
                }
            }
        }
        // In both branches, the size shown comes from adding up each VideoItem's getSize.
        totalSizeValue.setText(FormatUtils.formatValue(getActivity(), FormatUtils.formatSize(totalSize, false)));
        builder.setView(view);
        // The listener is empty. A button click dismisses the AlertDialog on its own, so this
        // button just closes it.
        builder.setPositiveButton(getString(R.string.rename_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Uses this fragment's own selection list.
     */
    public void showVideoInfo() {
        showVideoInfo(selectedVideos);
    }

    /**
     * Also serves the all-videos list, which hands in its own selection.
     */
    public void showVideoInfo(ArrayList<VideoItem> selectedVideos) {
        // One video shows its name, parent directory, date, resolution, duration and on-disk size.
        // Any other count, including zero, shows only "N - Video" and the sum of getSize. For
        // example, two videos of 10 and 20 MB give "2 - Video" and a total formatted from 30 MB.
        int videoSelected = selectedVideos.size();
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.video_selected_info, null);
        LinearLayout llVideoName = view.findViewById(R.id.llVideoName);
        LinearLayout llVideoLocation = view.findViewById(R.id.llVideoLocation);
        LinearLayout llVideoDate = view.findViewById(R.id.llVideoDate);
        LinearLayout llVideoResolution = view.findViewById(R.id.llVideoResolution);
        LinearLayout llVideoDuration = view.findViewById(R.id.llVideoDuration);
        LinearLayout llVideoContains = view.findViewById(R.id.llVideoContains);
        LinearLayout llVideoSize = view.findViewById(R.id.llVideoSize);
        TextView nameValue = view.findViewById(R.id.tvVideoName);
        TextView locationValue = view.findViewById(R.id.tvVideoLocation);
        TextView dateValue = view.findViewById(R.id.tvVideoDate);
        TextView resolutionValue = view.findViewById(R.id.tvVideoResolution);
        TextView durationValue = view.findViewById(R.id.tvVideoDuration);
        TextView sizeValue = view.findViewById(R.id.tvVideoSize);
        TextView containsValue = view.findViewById(R.id.tvVideoContains);
        if (videoSelected == 1) {
            llVideoName.setVisibility(View.VISIBLE);
            llVideoLocation.setVisibility(View.VISIBLE);
            llVideoDate.setVisibility(View.VISIBLE);
            llVideoResolution.setVisibility(View.VISIBLE);
            llVideoDuration.setVisibility(View.VISIBLE);
            llVideoContains.setVisibility(View.GONE);
            llVideoSize.setVisibility(View.VISIBLE);
            nameValue.setText(FormatUtils.formatValue(getActivity(), selectedVideos.get(0)
                    .getName()));
            // The location shown is the parent directory's absolute path, not the file's own path.
            locationValue.setText(FormatUtils.formatValue(getActivity(), new File(selectedVideos.get(0)
                    .getPath()).getParentFile()
                    .getAbsolutePath()));
            dateValue.setText(FormatUtils.formatValue(getActivity(), selectedVideos.get(0)
                    .getDate()));
            resolutionValue.setText(FormatUtils.formatValue(getActivity(), selectedVideos.get(0)
                    .getResolution()));
            durationValue.setText(FormatUtils.formatValue(getActivity(), selectedVideos.get(0)
                    .getDuration()));
            sizeValue.setText(FormatUtils.formatValue(getActivity(), FormatUtils.getFileSize(new File(selectedVideos.get(0)
                    .getPath()))));
        } else {
            llVideoName.setVisibility(View.GONE);
            llVideoLocation.setVisibility(View.GONE);
            llVideoDate.setVisibility(View.GONE);
            llVideoResolution.setVisibility(View.GONE);
            llVideoDuration.setVisibility(View.GONE);
            llVideoContains.setVisibility(View.VISIBLE);
            llVideoSize.setVisibility(View.VISIBLE);
            long sumSize = 0;
            for (int i = 0; i < selectedVideos.size(); i++) {
                sumSize += selectedVideos.get(i)
                        .getSize();
            }
            containsValue.setText(FormatUtils.formatValue(getActivity(), (selectedVideos.size() + " - Video")));
            sizeValue.setText(FormatUtils.formatValue(getActivity(), FormatUtils.formatSize(sumSize, false)));
        }
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.rename_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The Log call reads the first selected folder before the dialog is built, so an empty
     * selection throws IndexOutOfBoundsException here.
     */
    public void confirmDeleteFolder() {
        // This is reset before each delete, as in confirmDeleteFiles.
        currentRemoved = 0;
        Log.d("Tag", "" + new File(instance.selectedFolders.get(0).getPath()));
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(R.string.delete_folder_message);
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // For each selected folder, in order: flag it if its name matches the stored
                // last-folder name, remove it from visibleFolders by equality, delete its contents
                // from disk, and request a scan of its path. Removing it from the shared list
                // before notifyDataSetChanged below keeps the folder list in step with the
                // adapter.
                for (int j = 0; j < instance.selectedFolders.size(); j++) {
                    if (instance.selectedFolders.get(j)
                            .getFolderName()
                            .equals(preferences.getString(PlayerPrefs.LAST_FOLDER_KEY, ""))) {
                        currentRemoved = 1;
                    }
                    AllHdVideosActivity.visibleFolders.remove(instance.selectedFolders.get(j));
                    deleteRecursively(new File(instance.selectedFolders.get(j).getPath()));
                    scanPath(new File(instance.selectedFolders.get(j).getPath()).getAbsolutePath());
                }
                // Resets selection state, the folder adapter's static counter, the search and
                // content views, the bottom bar and the menu, so the screen goes back to its
                // normal mode.
                instance.selectedFolders.clear();
                AllFoldersAdapter.selectedCount = 0;
                activity.searchResultLayout.setVisibility(View.GONE);
                activity.contentContainer.setVisibility(View.VISIBLE);
                instance.folderAdapter.notifyDataSetChanged();
                activity.bottomBar.setVisibility(View.GONE);
                activity.showNormalMenu();
                if (currentRemoved == 1) {
                    activity.setLastPlayVisible(false);
                }
            }
        });
        builder.show();
    }

    /**
     * Walks the open folder's list, unchecking every entry. Each entry whose title matches a
     * selected video is deleted from disk, scanned and removed from the list.
     */
    public void confirmDeleteFiles() {
        currentRemoved = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.delete_file_message));
        builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                        .getVideos()
                        .size(); i++) {
                    AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                            .getVideos()
                            .get(i)
                            .setSelected(false);
                    // currentRemoved becomes 1 when a selected video in the open folder has the
                    // name stored as last played. It is checked after the loop to hide the
                    // last-play control.
                    if (AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                            .getVideos()
                            .get(i)
                            .getName()
                            .equals(preferences.getString(PlayerPrefs.LAST_VIDEO_NAME_KEY, ""))
                            && instance.selectedVideos.contains(AllHdVideosActivity.visibleFolders
                            .get(AllHdVideosActivity.selectedFolder).getVideos().get(i))) {
                        currentRemoved = 1;
                    }
                    // Entries are matched by the title field, not by object identity. The break
                    // stops after the first match because entry i has just been removed.
                    for (int j = 0; j < instance.selectedVideos.size(); j++) {
                        if (AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                .getVideos()
                                .get(i).title
                                .equals(instance.selectedVideos.get(j).title)) {
                            deleteRecursively(new File(instance.selectedVideos.get(j)
                                    .getPath()));
                            MediaScannerConnection.scanFile(getActivity(),
                                    new String[]{AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                            .getVideos()
                                            .get(i)
                                            .getPath()},
                                    new String[]{"video/*"},
                                    null);
                            scanPath(new File(instance.selectedVideos.get(j)
                                    .getPath()).getAbsolutePath());
                            // Example: with [a, b, c] and b selected, i=1 matches and b is
                            // removed; i-- gives 0 and the loop increment gives 1, which now holds
                            // c, so c is still checked.
                            AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                    .getVideos()
                                    .remove(i);
                            // The list shifted down; look at this index again
                            i--;
                            break;
                        }
                    }
                }
                activity.searchResultLayout.setVisibility(View.GONE);
                activity.contentContainer.setVisibility(View.VISIBLE);
                instance.selectedVideos.clear();
                AllHdVideosActivity.folderIndex = 0;
                VideoFolderGalleryAdapter.selectedCount = 0;
                instance.videoAdapter.notifyDataSetChanged();
                instance.folderAdapter.notifyDataSetChanged();
                activity.bottomBar.setVisibility(View.GONE);
                activity.showNormalMenu();
                // If the open folder still has videos, the video list stays. If it is now empty,
                // the screen returns to the folder list and the app-name title. The empty folder
                // itself stays in visibleFolders.
                if (AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                        .getVideos()
                        .size() > 0) {
                    videoList.setVisibility(View.VISIBLE);
                    noVideoText.setVisibility(View.GONE);
                } else {
                    videoList.setVisibility(View.GONE);
                    noVideoText.setVisibility(View.GONE);
                    folderList.setVisibility(View.VISIBLE);
                    activity.setTitleAndHome(getString(R.string.app_name), false);
                }
                if (currentRemoved == 1) {
                    activity.setLastPlayVisible(false);
                }
            }
        });
        builder.show();
    }

    /**
     * The input starts with the first selected video's title. Blank or whitespace-only input
     * returns without doing anything.
     */
    public void showRenameFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(R.string.rename_file);
        final EditText input = new EditText(getActivity());
        builder.setView(input);
        input.setText(instance.selectedVideos.get(0).title);
        builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText()
                        .toString()
                        .trim()
                        .length() <= 0) {
                    return;
                }
                for (int j = 0; j < AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                        .getVideos()
                        .size(); j++) {
                    for (int i = 0; i < instance.selectedVideos.size(); i++) {
                        if (AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                .getVideos()
                                .get(j).title
                                .equals(instance.selectedVideos.get(i).title)) {
                            // The new path is the list entry's parent directory, then "/", the
                            // trimmed input, and the text FormatUtils.getExtension returns for the
                            // old file, joined directly. For example, a file in /storage/Movies
                            // with input " trip " becomes /storage/Movies/trip followed by that
                            // extension.
                            String ext = FormatUtils.getExtension(new File(instance.selectedVideos.get(i).getPath()));
                            String newName = new File(AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                    .getVideos()
                                    .get(j)
                                    .getPath()).getParentFile()
                                    .getAbsolutePath() + "/"
                                    + input.getText()
                                    .toString()
                                    .trim() + ext;
                            File to = new File(newName);
                            File from = new File(instance.selectedVideos.get(i)
                                    .getPath());
                            // renameFile updates the media store only if the rename on disk
                            // succeeded. The list and selection updates below run either way; a
                            // failed rename leaves the entry on its own file.
                            renameFile(activity, from, to);
                            if (from.exists())
                                to = from;
                            // Scans the old path so the media scanner can update its entry for it.
                            MediaScannerConnection.scanFile(activity,
                                    new String[]{from.getPath()},
                                    new String[]{"video/*"},
                                    null);
                            // Path and data are both set to the resolved file, so playing and
                            // sharing this entry use whichever file the rename left in place.
                            AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                    .getVideos()
                                    .get(j)
                                    .setPath(to.getAbsolutePath());
                            AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                    .getVideos()
                                    .get(j)
                                    .setData(to.getAbsolutePath());
                            AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                    .getVideos()
                                    .get(j)
                                    .setSelected(false);
                            AllHdVideosActivity.visibleFolders.get(AllHdVideosActivity.selectedFolder)
                                    .getVideos()
                                    .get(j)
                                    .setSelected(false);
                            activity.showNormalMenu();
                            // Clearing the selection makes the inner loop run zero times for every
                            // later entry, so one confirmation renames at most one video.
                            instance.selectedVideos.clear();
                            VideoFolderGalleryAdapter.selectedCount = 0;
                            // Only the renamed row is redrawn.
                            instance.videoAdapter.notifyItemChanged(j);
                            activity.bottomBar.setVisibility(View.GONE);
                            activity.showNormalMenu();
                            break;
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    /**
     * Does nothing unless the activity reports a single selection. The input starts with the first
     * selected folder's name field.
     */
    public void showRenameFolderDialog() {
        if (activity.singleSelection) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            final EditText input = new EditText(getActivity());
            builder.setView(input);
            builder.setTitle(getString(R.string.rename_folder_title));
            builder.setNegativeButton(getString(R.string.delete_cancel_button), null);
            input.setText(instance.selectedFolders.get(0).name);
            builder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (input.getText()
                            .toString()
                            .trim()
                            .length() <= 0) {
                        return;
                    }
                    for (int i = 0; i < instance.selectedFolders.size(); i++) {
                        for (int j = 0; j < AllHdVideosActivity.visibleFolders.size(); j++) {
                            // The folder is found by comparing its folder name with the first
                            // selected folder's folder name.
                            if (AllHdVideosActivity.visibleFolders.get(j).getFolderName()
                                    .equals(instance.selectedFolders.get(0)
                                            .getFolderName())) {
                                // The in-memory name is set before the disk rename, so it changes
                                // whatever renameFile does.
                                AllHdVideosActivity.visibleFolders.get(j)
                                        .setName(input.getText().toString().trim());
                                File from = new File(AllHdVideosActivity.visibleFolders.get(j)
                                        .getPath());
                                // The new directory is a sibling of the old one. For example,
                                // /sdcard/Old with input "New" becomes /sdcard/New.
                                File to = new File(from.getParent() + File.separator + input.getText()
                                        .toString()
                                        .trim());
                                renameFile(activity, from, to);
                                if (from.exists())
                                    to = from;
                                MediaScannerConnection.scanFile(activity,
                                        new String[]{from.getPath()},
                                        new String[]{"*/*"},
                                        null);
                                AllHdVideosActivity.visibleFolders.get(j).setSelected(false);
                                AllHdVideosActivity.visibleFolders.get(j)
                                        .setPath(to.getAbsolutePath());
                                // Each video path is rebuilt from the resolved folder path and the
                                // video's getName. For example, if getName holds clip.mp4, the
                                // path becomes /sdcard/New/clip.mp4, and data is set to match.
                                for (VideoItem video : AllHdVideosActivity.visibleFolders.get(j).getVideos()) {
                                    video.setPath(to.getAbsolutePath() + File.separator + video.getName());
                                    video.setData(video.getPath());
                                }
                                // Emptying selectedFolders ends the outer loop after this pass,
                                // because its size becomes 0.
                                instance.selectedFolders.clear();
                                activity.showNormalMenu();
                                activity.bottomBar.setVisibility(View.GONE);
                                AllFoldersAdapter.selectedCount = 0;
                                // Asks the scanner to scan the external storage root directory.
                                Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
                                        .toString()));
                                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        uri);
                                activity.sendBroadcast(scanFileIntent);
                                folderAdapter.notifyItemChanged(j);
                                activity.showNormalMenu();
                                activity.bottomBar.setVisibility(View.GONE);
                                break;
                            }
                        }
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Shares only the first selected video. An empty selection throws IndexOutOfBoundsException.
     */
    public void shareVideo() {
        shareVideo(instance.selectedVideos.get(0));
    }

    public void shareVideo(VideoItem video) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("video/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = Uri.parse("file://" + video.getPath());
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String shareBody = getString(R.string.let_me_recommand) + "\n\n";
        share.putExtra(Intent.EXTRA_TEXT, shareBody + getString(R.string.applink));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, getString(R.string.share_with)));
    }

    public void shareFolderVideos() {
        ArrayList<Uri> videoUris = new ArrayList<>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (int i = 0; i < instance.selectedFolders.get(0)
                .getVideos()
                .size(); i++) {
            Uri uri = Uri.parse("file://" + instance.selectedFolders.get(0)
                    .getVideos()
                    .get(i)
                    .getPath());
            videoUris.add(uri);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String shareBody = getString(R.string.let_me_recommand) + "\n\n";
        intent.putExtra(Intent.EXTRA_TEXT, shareBody + getString(R.string.applink));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    /**
     * Fragment requires a public no-argument constructor so the system can recreate the fragment.
     */
    public VideoFolderGalleryFragment() {
    }

    /**
     * The cast means the host must be an AllHdVideosActivity; any other host throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (AllHdVideosActivity) context;
    }

    /**
     * onCreate runs before onCreateView, so preferences is already set when setupLists starts
     * loadVideos.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PlayerPrefs.getInstance(this.getActivity());
    }

    /**
     * The views must be looked up before setupLists, which uses all three.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_folder_gallery, container, false);
        folderList = rootView.findViewById(R.id.rvVideoFolderList);
        noVideoText = rootView.findViewById(R.id.tv_no_video_found);
        videoList = rootView.findViewById(R.id.rvVideoList);
        setupLists();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;
        if (requestCode == 11001 && grantResults.length > 0) {
            permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                loadVideos();
            } else if (!PermissionUtils.shouldShowPermissionRationale(this)) {
                showPermissionDialog();
            } else {
                PermissionUtils.requestStoragePermission(this, 11001);
            }
        }
    }

    /**
     * On the return from the settings page, loads videos if permission is now granted and asks
     * again otherwise. Other resumes skip this because the flag is 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (settingsPending == 1) {
            settingsPending = 0;
            if (PermissionUtils.hasStoragePermission(getActivity())) {
                loadVideos();
            } else {
                PermissionUtils.requestStoragePermission(this, 11001);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
