/*
 * Reads every video row from the MediaStore, groups the rows into folders by bucket id, sorts them
 * by the saved sort order and hosts a folder-gallery fragment and an all-videos fragment that show
 * them. rebuildFolderList fills the static allFolders, seenBuckets and visibleFolders lists, which
 * the search filter, sort dialog, rename, delete and last-play code read. Toolbar items,
 * bottom-bar buttons and the back key each branch on shared mode flags (filesMode, searchActive,
 * searchSelecting, folderSelecting, folderOpen) to act on the search card, the files fragment or
 * the folder fragment. onCreate must run first to set prefs and the lists and bind views, and the
 * menu item fields exist only after onCreateOptionsMenu.
 */
package com.lormeno.hdvideoplayer.view;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lormeno.hdvideoplayer.R;
import com.lormeno.hdvideoplayer.VideoPlayer.Prefs;
import com.lormeno.hdvideoplayer.adapter.AllFoldersAdapter;
import com.lormeno.hdvideoplayer.adapter.AllVideosAdapter;
import com.lormeno.hdvideoplayer.adapter.VideoFolderGalleryAdapter;
import com.lormeno.hdvideoplayer.listener.VideoSelectionListener;
import com.lormeno.hdvideoplayer.fragments.AllVideoFragment;
import com.lormeno.hdvideoplayer.fragments.VideoFolderGalleryFragment;
import com.lormeno.hdvideoplayer.model.VideoFolder;
import com.lormeno.hdvideoplayer.model.VideoFolder.VideoItem;
import com.lormeno.hdvideoplayer.util.FormatUtils;
import com.lormeno.hdvideoplayer.util.MediaStoreUtils;
import com.lormeno.hdvideoplayer.util.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Implements Filterable for the search card and VideoSelectionListener so both fragments report
 * clicks and checks back here; every callback tells the two fragments apart by comparing class
 * canonical names.
 */
public class AllHdVideosActivity extends AppCompatActivity implements
        View.OnClickListener, Filterable, VideoSelectionListener {


    /**
     * Every folder built from a new bucket, in the order its first row came from the cursor; an
     * index here matches the same bucket's index in seenBuckets.
     */
    public static ArrayList<VideoFolder> allFolders;
    /**
     * The folders of allFolders that hold at least one video, sorted by SORT_ORDER; selectedFolder
     * and the positions passed to onFolderOpened index into this list.
     */
    public static ArrayList<VideoFolder> visibleFolders;
    /**
     * Bucket ids in first-seen order; indexOf on this list finds the allFolders entry for a bucket
     * met again.
     */
    public static ArrayList<String> seenBuckets;
    /**
     * True while one folder's videos are on screen; back, sort and play then act on that folder.
     */
    public static Boolean folderOpen = false;
    /**
     * Index into visibleFolders of the folder last opened; set back to 0 on leaving a folder or
     * reaching the exit dialog.
     */
    public static int selectedFolder = 0;
    /**
     * True when the folder fragment's current selection is of videos, false when it is of folders;
     * share, rename, delete and info read it to pick the action.
     */
    public static boolean folderSelecting = false;
    /**
     * Assigned in onCreate and null before the first onCreate; rebuildFolderList, the sort dialog,
     * delete and the last-play code all read it.
     */
    static Prefs prefs;
    /**
     * Index into allFolders of the folder that a new bucket's first row attaches to during
     * rebuildFolderList; it must be 0 when a rebuild starts.
     */
    public static int folderIndex = 0;
    /**
     * Projection shared by both MediaStore queries; every column read through
     * getColumnIndexOrThrow in parseVideos and rebuildFolderList must appear here, or that read
     * throws IllegalArgumentException.
     */
    private static String[] mediaColumns = {
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATE_TAKEN};
    /**
     * Last-played shortcut; openPlayer shows it and the delete dialog hides it when the deleted
     * video was the last one played.
     */
    public ImageView lastPlayButton;
    public FrameLayout contentContainer;
    public LinearLayout bottomBar;
    public LinearLayout searchResultLayout;
    /**
     * Filled by the filter; the search card, share, rename, info, delete and play code use only
     * element 0 of it.
     */
    public ArrayList<VideoItem> searchResults = new ArrayList<>();
    //Ads
    private InterstitialAd interstitialAd;
    /**
     * Set to 101 by the last-play click; the interstitial's close callback resumes playback only
     * for that value.
     */
    private int pendingAdAction;
    VideoFolderGalleryFragment folderFragment;
    public AllVideoFragment filesFragment;
    /**
     * True while the search card has been long-pressed into selection mode, shown by its gray
     * background and the bottom bar.
     */
    boolean searchSelecting;
    /**
     * True when exactly one item is checked, and reset to true when a selection becomes empty.
     */
    public boolean singleSelection;
    //Menu items
    public MenuItem infoItem;
    public MenuItem searchItem;
    public MenuItem refreshItem;
    public MenuItem allFoldersItem;
    public MenuItem filesItem;
    public MenuItem playItem;
    public MenuItem groupItem;
    Toolbar toolbar;
    RecyclerView searchList;
    ImageView searchThumb;
    TextView searchDuration;
    TextView searchName;
    MenuItem searchViewItem;
    /**
     * True while the search card replaces the fragment container; share, rename, delete, info and
     * play check it before the other modes.
     */
    boolean searchActive;
    ArrayAdapter<String> searchAdapter;
    ImageView shareButton;
    ImageView deleteButton;
    /**
     * True while the all-videos fragment is shown; onBackPressed, the sort dialog and the
     * bottom-bar actions branch on it.
     */
    boolean filesMode;


    /**
     * Turns the rows from the cursor's current position to its end into VideoItems, one per row; a
     * freshly queried cursor sits before the first row, so moveToNext reaches them all. The cursor
     * is left open for the caller to close. data and path are both taken from the DATA column.
     */
    public static ArrayList<VideoItem> parseVideos(Cursor cursor) {

        ArrayList<VideoItem> videos = new ArrayList<>();

        while (cursor.moveToNext()) {

            VideoItem video = new VideoItem();
            // _ID, DATE_ADDED and SIZE are read with getLong, which gives 0 for an empty value, so
            // one such row does not end the whole parse.
            video.setId(cursor.getLong(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
            video.setData(cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
            video.setTitle(cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
            // DATE_ADDED holds seconds and is multiplied by 1000 so formatDate receives
            // milliseconds: 1,500 becomes 1,500,000.
            video.setDate(FormatUtils.formatDate(cursor.getLong(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000));
            // Duration is formatted from the column's string value here, while rebuildFolderList
            // reads the same column as a long and passes it to formatDurationMillis.
            video.setDuration(FormatUtils.formatDuration(cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))));
            video.setResolution(cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION)));
            video.setSize(cursor.getLong(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
            // SIZE is read twice: raw bytes for size sorting and formatted text for display.
            video.setSizeText(FormatUtils.formatSize(
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)), false));
            video.setPath(cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
            video.setMimeType(cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));

            videos.add(video);
        }

        return videos;
    }


    /**
     * Rebuilds allFolders, seenBuckets and visibleFolders from one MediaStore query ordered by
     * DATA descending, then sorts the visible folders and each folder's videos by SORT_ORDER.
     * prefs and the three lists must already exist, as onCreate creates them. An exception inside
     * the try is caught and logged, leaving whatever was filled before it, and folderIndex is then
     * set back to 0.
     */
    public static void rebuildFolderList(Context context) {
        // Clearing all three together keeps seenBuckets and allFolders in step, so one index in
        // both names the same bucket.
        allFolders.clear();
        visibleFolders.clear();
        seenBuckets.clear();

        // Asks the media scanner about the storage root; sendBroadcast returns at once, so the
        // query below reads the MediaStore as it stands, not as it will be after that scan.
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()));
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));


        // Rows come ordered by full file path, descending, so a bucket's first row is the file in
        // it whose path sorts last.
        Cursor cursor = context.getContentResolver()
                .query(MediaStore
                                .Video
                                .Media
                                .EXTERNAL_CONTENT_URI,
                        mediaColumns,
                        null,
                        null,
                        MediaStore.Video.Media.DATA + " DESC");


        try {
            assert cursor != null;
            // On an empty result moveToFirst returns false and the first getString in the loop
            // throws; the catch below takes that case, so all three lists stay empty.
            cursor.moveToFirst();

            int columnBucketName = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            int columnBucketid = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);

            // A do-while because moveToFirst has already placed the cursor on the first row; a
            // leading moveToNext would skip it.
            do {

                VideoFolder folderData = new VideoFolder();

                String folder = cursor.getString(columnBucketName);
                String bucketId = cursor.getString(columnBucketid);
                // First row of an unseen bucket: the folder takes its name from
                // BUCKET_DISPLAY_NAME and its path from the parent directory of this row's file.
                if (!seenBuckets.contains(bucketId)) {
                    seenBuckets.add(bucketId);

                    folderData.name = folder;

                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    File file = new File(path);
                    folderData.path = file.getParentFile().getAbsolutePath();
                    String size = FormatUtils.formatSize(cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)), false);


                    // The folder's size fields hold only this first video's size; sort order 2
                    // sums the videos' sizes instead of reading them.
                    Long sizeBytes = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    folderData.setSizeText(size);
                    folderData.setSize(sizeBytes);


                    allFolders.add(folderData);


                    String duration_ = FormatUtils.formatDurationMillis(cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                    String resolution_ = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                    String date_ = FormatUtils.formatDate(cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000);
                    Long size2 = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    String mimeType = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                    // Advance to the folder just added, clamped to the last index
                    folderIndex++;
                    // From a start of 0, the first new bucket makes folderIndex 1 while the list
                    // size is 1, so it becomes 0; the second makes it 2 with size 2, so it becomes
                    // 1. Each new folder thus receives its own first video.
                    if (folderIndex == allFolders.size())
                        folderIndex = allFolders.size() - 1;


                    // The formatted size text computed above is used for both the folder and this
                    // video.
                    allFolders.get(folderIndex).videos.add(new VideoItem(
                            cursor.getString(cursor.getColumnIndex(
                                    MediaStore.Video.Media.TITLE))
                            , cursor.getString(cursor.getColumnIndex(
                            MediaStore.Video.Media.DATA))
                            , cursor.getLong(cursor.getColumnIndex(
                            MediaStore.Video.Media._ID))
                            , duration_
                            , size
                            , resolution_,
                            date_, size2, mimeType));
                } else {

                    // Row of a bucket already met: the same fields are read as in the branch above
                    // and only the target folder differs.
                    String size = FormatUtils.formatSize(cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)), false);
                    String duration_ = FormatUtils.formatDurationMillis(cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                    String resolution_ = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                    String date_ = FormatUtils.formatDate(cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000);
                    Long size2 = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    String mimeType = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));

                    // A row whose bucket was already seen goes to the folder of its bucket id, even
                    // when rows of a subdirectory's bucket came in between.
                    allFolders.get(seenBuckets.indexOf(bucketId)).videos.add(new VideoItem(
                            cursor.getString(cursor.getColumnIndex(
                                    MediaStore.Video.Media.TITLE))
                            , cursor.getString(cursor.getColumnIndex(
                            MediaStore.Video.Media.DATA))
                            , cursor.getLong(cursor.getColumnIndex(
                            MediaStore.Video.Media._ID))
                            , duration_
                            , size
                            , resolution_,
                            date_, size2, mimeType));


                }

            } while (cursor.moveToNext());
            // Closed here when the loop ends normally; the catch closes it when a read fails.
            cursor.close();

            // Only folders holding at least one video become visible, in their allFolders order
            // until the sort below.
            for (int i = 0; i < allFolders.size(); i++) {
                if (allFolders.get(i).getVideos().size() > 0) {
                    visibleFolders.add(allFolders.get(i));
                }
            }
            // Order 0 sorts folders by path and videos by DATA, both ignoring case; /s/Movies
            // comes before /s/music because "movies" and "music" first differ at 'o' against 'u'.
            if (prefs.get(Prefs.SORT_ORDER, 0) == 0) {
                Collections.sort(visibleFolders, new FolderNameComparator());
                for (int i = 0; i < visibleFolders.size(); i++) {
                    Collections.sort(visibleFolders.get(i).getVideos(), new Comparator() {
                        public int compareByName(VideoItem a, VideoItem b) {
                            return a.getData().compareToIgnoreCase(b.getData());
                        }

                        @Override
                        public int compare(Object a, Object b) {
                            return compareByName((VideoItem) a, (VideoItem) b);
                        }
                    });
                }
            } else if (prefs.get(Prefs.SORT_ORDER, 0) == 1) {

                // Order 1 puts the folder whose directory was modified most recently first, and
                // within each folder the most recently modified file first; a pair with a missing
                // file compares as equal.
                Collections.sort(visibleFolders, new LastModifiedComparator());
                for (int i = 0; i < visibleFolders.size(); i++) {
                    Collections.sort(visibleFolders.get(i).getVideos(), new Comparator() {
                        public int compareByModified(VideoItem a, VideoItem b) {
                            File f1 = new File(a.getPath());
                            File f2 = new File(b.getPath());
                            if (f1.exists() && f2.exists()) {

                                if (f1.lastModified() > f2.lastModified()) {
                                    return -1;
                                } else if (f1.lastModified() < f2.lastModified()) {
                                    return 1;
                                } else
                                    return 0;
                            } else {
                                return 0;
                            }
                        }

                        @Override
                        public int compare(Object a, Object b) {
                            return compareByModified((VideoItem) a, (VideoItem) b);
                        }
                    });
                }

            } else if (prefs.get(Prefs.SORT_ORDER, 0) == 2) {
                // Order 2 ranks folders by the sum of their videos' stored sizes, largest first:
                // folders of 100+300 and 500 bytes total 400 and 500, so the 500-byte folder comes
                // first.
                Collections.sort(visibleFolders, new Comparator() {
                    public int compareFoldersBySize(VideoFolder a, VideoFolder b) {

                        long sizeA = 0;

                        long sizeB = 0;
                        // The sums are recomputed on each comparison rather than cached.
                        for (int i = 0; i < a.getVideos().size(); i++) {
                            sizeA += a.getVideos().get(i).getSize();
                        }
                        for (int i = 0; i < b.getVideos().size(); i++) {
                            sizeB += b.getVideos().get(i).getSize();
                        }

                        return Long.compare(sizeB, sizeA);
                    }

                    @Override
                    public int compare(Object a, Object b) {
                        return compareFoldersBySize((VideoFolder) a, (VideoFolder) b);
                    }
                });
                for (int i = 0; i < visibleFolders.size(); i++) {
                    Collections.sort(visibleFolders.get(i).getVideos(), new Comparator() {
                        // Videos by stored SIZE, largest first, because Long.compare gets b's size
                        // before a's.
                        public int compareBySize(VideoItem a, VideoItem b) {
                            long sizeA = a.getSize();
                            return Long.compare(b.getSize(), sizeA);
                        }

                        @Override
                        public int compare(Object a, Object b) {
                            return compareBySize((VideoItem) a, (VideoItem) b);
                        }
                    });
                }

            } else {
                // Any stored value other than 0, 1 or 2 falls back to the name order.
                Collections.sort(visibleFolders, new FolderNameComparator());
                for (int i = 0; i < visibleFolders.size(); i++) {
                    Collections.sort(visibleFolders.get(i).getVideos(), new Comparator() {
                        public int compareByName(VideoItem a, VideoItem b) {
                            return a.getData().compareToIgnoreCase(b.getData());
                        }

                        @Override
                        public int compare(Object a, Object b) {
                            return compareByName((VideoItem) a, (VideoItem) b);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // visibleFolders is only filled after the loop, so a failure inside the loop leaves it
            // empty while allFolders keeps the folders built so far.
            if (cursor != null)
                cursor.close();
            Log.d("Tag", e.getMessage());
            e.printStackTrace();
        }

        // Reset so the next rebuild starts from 0, which the clamp above needs.
        folderIndex = 0;

    }

    /**
     * Does nothing when the source file or its parent directory is missing, or the new file exists.
     */
    private void moveFile(File oldFile, File newFile) {
        // renameTo's result is not read here; showRenameDialog checks whether the old file still
        // exists to learn the outcome.
        if (oldFile.getParentFile().exists() && oldFile.exists() && !newFile.exists()) {
            oldFile.renameTo(newFile);
        }


    }

    /**
     * Asks the media scanner to look at one path so its MediaStore entry can follow a rename or
     * delete; the broadcast is sent and not waited on.
     */
    private void scanMediaFile(String path) {
        Uri uri = Uri.fromFile(new File(path));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * Asks for confirmation, then acts only on the first item of filesToDelete: it is removed from
     * the folders' lists, its file is deleted and scanned, search mode ends and the folder
     * fragment's adapters redraw. Cancel only closes the dialog.
     */
    private void confirmDelete(ArrayList<VideoFolder> folders, ArrayList<VideoItem> filesToDelete) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AllHdVideosActivity.this);

        dialogBuilder.setTitle(getString(R.string.delete));
        dialogBuilder.setMessage(getString(R.string.delete_video));
        dialogBuilder.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // playingRemoved is set when the deleted video's data equals the saved last-played
                // path. It hides the last-play button once the deletion finishes.
                playingRemoved = filesToDelete.get(0).getData().equals(prefs.get(Prefs.LAST_VIDEO_PATH, ""));
                for (int j = 0; j < folders.size(); j++) {
                    for (int k = 0; k < folders.get(j).getVideos().size(); k++) {
                        // A substring match on DATA, so an entry whose path contains the target
                        // path matches too; break stops after one removal per folder.
                        if (folders.get(j).getVideos().get(k).getData().contains
                                (filesToDelete.get(0).getData())) {

                            folders.get(j).getVideos().remove(k);
                            break;
                        }
                    }

                    deleteRecursive(new File(filesToDelete.get(0).getPath()));
                    scanMediaFile(new File(filesToDelete.get(0).getPath()).getAbsolutePath());

                }
                // Clears the folder selection count and returns from the search card to the
                // fragment container.
                AllFoldersAdapter.selectedCount = 0;
                searchResultLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                searchActive = false;
                searchSelecting = false;
                searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                folderIndex = 0;
                // Either adapter can still be null here, hence the checks.
                if (folderFragment.videoAdapter != null)
                    folderFragment.videoAdapter.notifyDataSetChanged();
                if (folderFragment.folderAdapter != null)
                    folderFragment.folderAdapter.notifyDataSetChanged();

                // Rebuilds the options menu, and with it the search suggestions that
                // onCreateOptionsMenu reads from visibleFolders.
                supportInvalidateOptionsMenu();

                dialog.dismiss();
                if (playingRemoved) {
                    setLastPlayVisible(false);
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.delete_cancel_button), null);
        dialogBuilder.show();
    }


    /**
     * Returns every external video, newest DATE_ADDED first, through parseVideos; a null cursor
     * gives an empty list. Unlike rebuildFolderList it does not group, apply the sort preference
     * or touch the static lists.
     */
    public static ArrayList<VideoItem> queryAllVideos(Context context) {

        ArrayList<VideoItem> videos = new ArrayList<>();

        Cursor cursor = context.getContentResolver()
                .query(MediaStore
                                .Video
                                .Media
                                .EXTERNAL_CONTENT_URI,
                        mediaColumns,
                        null,
                        null,
                        MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            videos = parseVideos(cursor);
            cursor.close();
        }


        return videos;
    }


    /**
     * Loads the banner and an interstitial. The interstitial's close listener resumes the
     * last-played video only when pendingAdAction is 101, so closing it in any other case does
     * nothing here.
     */
    private void initAds() {

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_inter));
        AdRequest ad = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(ad);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (pendingAdAction == 101) {
                    resumeLastPlayed();
                }
            }
        });
    }


    /**
     * Needs bindViews first, since it uses the bound view fields; the rename button and the search
     * thumbnail are also looked up by id.
     */
    private void setListeners() {
        lastPlayButton.setOnClickListener(this);
        searchResultLayout.setOnClickListener(this);

        searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

        // A long press enters search selection once; returning true consumes the press so the
        // click listener does not also open the player.
        searchResultLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!searchSelecting) {
                    searchSelecting = true;
                    searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
                    bottomBar.setVisibility(View.VISIBLE);
                    showSelectionMenu();
                }
                return true;
            }
        });
        shareButton.setOnClickListener(this);
        findViewById(R.id.ivRename).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.ivVideoThumbSearch).setOnClickListener(this);
    }

    /**
     * Only assigns view fields; it must follow setContentView and come before initUi and
     * setListeners, which use them.
     */
    private void bindViews() {
        lastPlayButton = findViewById(R.id.iv_last_play_track);
        toolbar = findViewById(R.id.mainToolbar);
        contentContainer = findViewById(R.id.flContainer);
        bottomBar = findViewById(R.id.llBottom);
        searchList = findViewById(R.id.rvSearch);
        searchResultLayout = findViewById(R.id.llSearchResult);
        searchThumb = findViewById(R.id.ivVideoThumbSearch);
        searchDuration = findViewById(R.id.tvVideoDurationSearch);
        searchName = findViewById(R.id.tvVideoNameSearch);
        shareButton = findViewById(R.id.ivShare);
        deleteButton = findViewById(R.id.ivDelete);
    }

    /**
     * Creates new fragment instances on every call, replacing the ones the callbacks compare
     * against, and shows the folder gallery; onRequestPermissionsResult calls it again after a
     * grant.
     */
    private void initUi() {

        // The support action bar is set here before any call to setTitleAndHome, which requires it
        // to be non-null.
        setSupportActionBar(toolbar);
        FormatUtils.applyTheme(this);
        folderFragment = VideoFolderGalleryFragment.newInstance();
        filesFragment = AllVideoFragment.newInstance();
        showFragment(folderFragment);
        searchList.setHasFixedSize(true);
        searchList.setLayoutManager(new LinearLayoutManager(this));
    }


    /**
     * Leaves files mode, restores the app title without the up arrow and shows the folder gallery;
     * folderIndex is reset so a following rebuildFolderList starts from 0.
     */
    private void showAllFolders() {

        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()));
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        filesMode = false;
        setTitleAndHome(getString(R.string.app_name), false);
        folderIndex = 0;
        showFragment(folderFragment);
        filesMode = false;
    }


    /**
     * Exit opens the home screen as a new, cleared task and finishes this activity; the negative
     * button only closes the dialog.
     */
    private void showExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogExit);
        builder.setTitle(getResources().getString(R.string.exitTitle));
        builder.setMessage(getResources().getString(R.string.exitDialogMessage));
        builder.setPositiveButton(getResources().getString(R.string.exitDialogExit),
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(startMain);
                        finish();

                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.exitDialogNo), null);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Renames the first search result on disk and keeps its extension; for /v/clip.mp4 and the
     * input "trip" the new file is /v/trip.mp4. The matched entry's data and path are set to the
     * new file.
     */
    private void showRenameDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.rename_file));
        alert.setMessage(getString(R.string.rename_video));


        final EditText input = new EditText(this);
        alert.setView(input);
        input.setText(searchResults.get(0).title);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // A name that is blank after trimming does nothing: no file is moved and the
                // search state is left as it was.
                if (input.getText().toString().trim().length() > 0) {
                    // Looks through every visible video for one whose DATA contains the first
                    // search result's DATA; the renamed file goes into that video's own directory.
                    for (int j = 0; j < visibleFolders.size(); j++) {
                        for (int k = 0; k < visibleFolders.get(j).getVideos().size(); k++) {
                            for (int l = 0; l < searchResults.size(); l++) {
                                if (visibleFolders.get(j).getVideos().get(k).getData().contains
                                        (searchResults.get(0).getData())) {

                                    String path = new File(visibleFolders.get(j).getVideos().get(k).getPath()).getParentFile().getAbsolutePath();

                                    String extension = FormatUtils.getExtension(new File(searchResults.get(0).getPath()));

                                    moveFile(new File(searchResults.get(0).getPath())
                                            , new File(path + "/" + input.getText().toString().trim() + extension));
                                    // Not moved, as onto an existing file: the entry stays.
                                    if (new File(searchResults.get(0).getPath()).exists())
                                        break;


                                    // After a move both data and path point at the new file, so
                                    // later play, share and info use it.
                                    visibleFolders.get(j).getVideos().get(k).setData(path + "/" + input.getText().toString().trim() + extension);
                                    visibleFolders.get(j).getVideos().get(k).setPath(path + "/" + input.getText().toString().trim() + extension);

                                    break;
                                }
                            }

                        }
                    }

                    // Leaves search mode and shows the fragment container again.
                    searchResultLayout.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.GONE);
                    searchActive = false;
                    searchSelecting = false;
                    searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    supportInvalidateOptionsMenu();
                    dialog.dismiss();

                }
            }
        });

        alert.setNegativeButton("Cancel", null);
        alert.show();


    }


    private void shareVideo() {


        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("video/*");
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uri = Uri.parse("file://" + searchResults.get(0).getPath());
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String shareBody = getString(R.string.let_me_recommand) + "\n\n";
        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                shareBody + getString(R.string.applink));
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(sharingIntent,
                getString(R.string.share_with)));
    }


    /**
     * SORT_ORDER is written as soon as a radio button is checked, before OK, so Cancel keeps the
     * new value. The values are 0 for name, 1 for date and 2 for size.
     */
    private void showSortDialog() {

        // Uses the same dialog style as the exit dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppDialogExit);

        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(R.layout.sorting, null);

        RadioButton rbSortName = view.findViewById(R.id.rb_sort_name);
        RadioButton rbSortDate = view.findViewById(R.id.rb_sort_date);
        RadioButton rbSortsize = view.findViewById(R.id.rb_sort_size);


        rbSortName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    prefs.set(Prefs.SORT_ORDER, 0);
            }
        });
        rbSortDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    prefs.set(Prefs.SORT_ORDER, 1);
            }
        });
        rbSortsize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    prefs.set(Prefs.SORT_ORDER, 2);
            }
        });


        alert.setTitle(getString(R.string.sort_dialog_title));
        alert.setView(view);

        // OK applies the stored order to what is on screen: in files mode it only clears the
        // selection and redraws; with a folder open it re-sorts that folder; otherwise it reloads
        // the folder gallery.
        alert.setPositiveButton(getString(R.string.delete_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {


                if (filesMode) {
                    filesFragment.clearSelection();
                    filesFragment.videoAdapter.notifyDataSetChanged();
                } else if (folderOpen) {

                    ArrayList<VideoItem> videoItems;
                    Comparator comparator;

                    // Name order here compares DATA case-sensitively, unlike rebuildFolderList:
                    // /v/B.mp4 sorts before /v/a.mp4 because 'B' (66) is below 'a' (97).
                    if (prefs.get(Prefs.SORT_ORDER, 0) == 0) {
                        videoItems =
                                visibleFolders.get(selectedFolder).getVideos();
                        comparator = new Comparator<VideoItem>() {
                            @Override
                            public int compare(VideoItem lhs, VideoItem rhs) {
                                return lhs.getData().compareTo(rhs.getData());
                            }
                        };
                    } else if (prefs.get(Prefs.SORT_ORDER, 0) == 2) {
                        videoItems = visibleFolders.get(selectedFolder).getVideos();
                        // Size order here reads each file's length on disk, largest first, instead
                        // of the stored SIZE; a pair with a missing file compares as equal.
                        comparator = new Comparator() {
                            public int compareBySize(VideoItem a, VideoItem b) {
                                File f1 = new File(a.getPath());
                                File f2 = new File(b.getPath());
                                if (f1.exists() && f2.exists()) {

                                    if (f1.length() > f2.length()) {
                                        return -1;
                                    } else if (f1.length() < f2.length()) {
                                        return 1;
                                    } else
                                        return 0;
                                } else {
                                    return 0;
                                }
                            }

                            @Override
                            public int compare(Object a, Object b) {
                                return compareBySize((VideoItem) a, (VideoItem) b);
                            }
                        };
                    } else if (prefs.get(Prefs.SORT_ORDER, 0) == 1) {
                        videoItems = visibleFolders.get(selectedFolder).getVideos();
                        // Newest modification time first, as in rebuildFolderList.
                        comparator = new Comparator() {
                            public int compareByModified(VideoItem a, VideoItem b) {
                                File f1 = new File(a.getPath());
                                File f2 = new File(b.getPath());
                                if (f1.exists() && f2.exists()) {

                                    if (f1.lastModified() > f2.lastModified()) {
                                        return -1;
                                    } else if (f1.lastModified() < f2.lastModified()) {
                                        return 1;
                                    } else
                                        return 0;
                                } else {
                                    return 0;
                                }
                            }

                            @Override
                            public int compare(Object a, Object b) {
                                return compareByModified((VideoItem) a, (VideoItem) b);
                            }
                        };
                    } else {
                        videoItems = visibleFolders.get(selectedFolder).getVideos();
                        comparator = new Comparator<VideoItem>() {
                            @Override
                            public int compare(VideoItem lhs, VideoItem rhs) {
                                return lhs.getData().compareTo(rhs.getData());
                            }
                        };
                    }
                    // Sorts the list of visibleFolders.get(selectedFolder) in place, so
                    // selectedFolder must still point at the open folder.
                    Collections.sort(videoItems, comparator);
                    folderFragment.videoAdapter.notifyDataSetChanged();
                } else {

                    // folderIndex goes back to 0 before the reload, the value rebuildFolderList
                    // expects at its start.
                    folderIndex = 0;
                    folderFragment.loadVideos();

                }
            }

        });
        alert.setNegativeButton(getString(R.string.delete_cancel_button), null);
        alert.show();
    }


    /**
     * Finds the visible folder whose path equals LAST_FOLDER_PATH, then in it the video whose DATA
     * equals LAST_VIDEO_PATH, and plays that folder's list from that index. Nothing happens when
     * either is not found or the lists are empty. openPlayer stores the folder path it is given,
     * so callers must pass a directory path for this lookup to match later.
     */
    public void resumeLastPlayed() {
        String folderPath = prefs.get(Prefs.LAST_FOLDER_PATH, "");
        // String.equals(null) is false, so with no saved video nothing matches.
        String videoPath = prefs.get(Prefs.LAST_VIDEO_PATH, null);
        for (int i = 0; i < visibleFolders.size(); i++) {
            if (visibleFolders.get(i).getPath().equals(folderPath)) {
                for (int j = 0; j < visibleFolders.get(i).getVideos().size(); j++) {
                    if (visibleFolders.get(i).getVideos().get(j).getData().equals(videoPath)) {
                        openPlayer(j, visibleFolders.get(i).getVideos(), visibleFolders.get(i).getPath());

                        // break leaves only the inner loop; the outer loop keeps checking the
                        // remaining folders.
                        break;
                    }
                }
            }
        }

    }


    /**
     * Saves name as LAST_FOLDER_PATH, starts the player with video_index and video_list packed in
     * a bundle under video_info, and shows the last-play button. The list goes in as a
     * Serializable, so its items must be serializable when the intent is written.
     */
    public void openPlayer(int videoIndex, ArrayList<VideoItem> videoItems, String name) {


        prefs.set(Prefs.LAST_FOLDER_PATH, name);

        Intent intent = new Intent(getApplicationContext(), HdVideoPlayerActivity.class);
        Bundle bundle = new Bundle();

        bundle.putInt("video_index", videoIndex);

        bundle.putSerializable("video_list", videoItems);

        intent.putExtra("video_info", bundle);
        startActivity(intent);
        setLastPlayVisible(true);
    }


    /**
     * Replaces the content of flContainer and adds a back-stack entry named by the fragment's
     * class; onBackPressed here never calls the superclass, so the back key does not pop these
     * entries.
     */
    public void showFragment(Fragment fragment) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flContainer, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getCanonicalName());
        fragmentTransaction.commit();
    }

    /**
     * Records the position before opening, as sort, play and back read selectedFolder; calls from
     * any other fragment only update selectedFolder.
     */
    @Override
    public void onFolderOpened(Fragment fragment, int position) {
        selectedFolder = position;
        if (fragment.getClass().getCanonicalName().
                equals(folderFragment.getClass().getCanonicalName())) {
            setTitleAndHome(visibleFolders.get(position).name, true);
            folderFragment.openFolder(position);
        }
    }

    /**
     * Updates the folder selection and switches between the selection and normal menus;
     * folderSelecting is false here so the bottom bar acts on whole folders.
     */
    @Override
    public void onFolderChecked(Fragment fragment, int position, boolean isChecked) {
        if (fragment.getClass().getCanonicalName().
                equals(folderFragment.getClass().getCanonicalName())) {
            folderFragment.selectFolder(position, isChecked);
            if (folderFragment.selectedFolders.size() > 0) {
                folderSelecting = false;
                showSelectionMenu();
                bottomBar.setVisibility(View.VISIBLE);
                singleSelection = folderFragment.selectedFolders.size() == 1;
            } else {
                showNormalMenu();
                singleSelection = true;
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Depth first: each child is handled and then its path scanned, and this path is scanned last
     * so the MediaStore can see the removals.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
                scanMediaFile(child.getAbsolutePath());
            }
        } else {
            fileOrDirectory.delete();
        }
        scanMediaFile(fileOrDirectory.getAbsolutePath());
    }

    /**
     * Throws NullPointerException when no support action bar is set; initUi sets one before the
     * first call.
     */
    public void setTitleAndHome(String title, boolean homeEnabled) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(homeEnabled);
        getSupportActionBar().setHomeButtonEnabled(homeEnabled);
    }

    public void setLastPlayVisible(boolean isVisible) {
        lastPlayButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }


    /**
     * Shows name, folder, date, resolution, duration and on-disk size of the first search result,
     * with the contains row hidden; the size is read from the file now, not from the stored SIZE.
     */
    public void showVideoInfo() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AllHdVideosActivity.this);

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View dialogView = inflater.inflate(R.layout.video_selected_info, null);

        LinearLayout name = dialogView.findViewById(R.id.llVideoName);
        LinearLayout location = dialogView.findViewById(R.id.llVideoLocation);
        LinearLayout date = dialogView.findViewById(R.id.llVideoDate);
        LinearLayout resolution = dialogView.findViewById(R.id.llVideoResolution);
        LinearLayout duration = dialogView.findViewById(R.id.llVideoDuration);
        LinearLayout contains = dialogView.findViewById(R.id.llVideoContains);
        LinearLayout sizeLay = dialogView.findViewById(R.id.llVideoSize);

        TextView namev = dialogView.findViewById(R.id.tvVideoName);
        TextView locationv = dialogView.findViewById(R.id.tvVideoLocation);
        TextView datev = dialogView.findViewById(R.id.tvVideoDate);
        TextView resolutionv = dialogView.findViewById(R.id.tvVideoResolution);
        TextView durationv = dialogView.findViewById(R.id.tvVideoDuration);
        TextView sizev = dialogView.findViewById(R.id.tvVideoSize);
        TextView containsv = dialogView.findViewById(R.id.tvVideoContains);

        name.setVisibility(View.VISIBLE);
        location.setVisibility(View.VISIBLE);
        date.setVisibility(View.VISIBLE);
        resolution.setVisibility(View.VISIBLE);
        duration.setVisibility(View.VISIBLE);
        contains.setVisibility(View.GONE);
        sizeLay.setVisibility(View.VISIBLE);

        namev.setText(FormatUtils.formatValue(getApplicationContext(), searchResults.get(0).getData()));
        locationv.setText(FormatUtils.formatValue(getApplicationContext(), new File(searchResults.get(0).getPath()).getParentFile().getAbsolutePath()));
        datev.setText(FormatUtils.formatValue(getApplicationContext(), searchResults.get(0).getDate()));
        resolutionv.setText(FormatUtils.formatValue(getApplicationContext(), searchResults.get(0).getResolution()));
        durationv.setText(FormatUtils.formatValue(getApplicationContext(), searchResults.get(0).getDuration()));
        sizev.setText(FormatUtils.formatValue(getApplicationContext(), FormatUtils.getFileSize(new File(searchResults.get(0).getPath()))));
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.show();
    }

    /**
     * Routes a video tap to whichever fragment sent it; a fragment of any other class is ignored.
     */
    @Override
    public void onFileClicked(Fragment fragment, int position) {
        if (fragment.getClass().getCanonicalName().
                equals(folderFragment.getClass().getCanonicalName())) {
            folderFragment.playVideo(position);
        } else if (fragment.getClass().getCanonicalName().
                equals(filesFragment.getClass().getCanonicalName())) {
            filesFragment.playVideo(position);
        }
    }

    /**
     * Set by the delete dialog and read right after it to hide the last-play button.
     */
    boolean playingRemoved = false;

    /**
     * folderSelecting becomes true only for the folder fragment, marking a video selection so
     * share, rename, delete and info act on videos; the files fragment is steered by filesMode
     * instead.
     */
    @Override
    public void onFileChecked(Fragment fragment, int position, boolean isChecked) {
        if (fragment.getClass().getCanonicalName().
                equals(folderFragment.getClass().getCanonicalName())) {
            folderSelecting = true;
            folderFragment.selectVideo(position, isChecked);
            if (folderFragment.selectedVideos.size() > 0) {
                showSelectionMenu();
                bottomBar.setVisibility(View.VISIBLE);
                singleSelection = folderFragment.selectedVideos.size() == 1;
            } else {
                showNormalMenu();
                singleSelection = true;
                bottomBar.setVisibility(View.GONE);
            }
        } else if (fragment.getClass().getCanonicalName().
                equals(filesFragment.getClass().getCanonicalName())) {
            filesFragment.selectVideo(position, isChecked);
            if (filesFragment.selectedVideos.size() > 0) {
                showSelectionMenu();
                bottomBar.setVisibility(View.VISIBLE);
                singleSelection = filesFragment.selectedVideos.size() == 1;
            } else {
                showNormalMenu();
                singleSelection = true;
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the menu item fields from onCreateOptionsMenu; calling it earlier dereferences null.
     */
    public void showSelectionMenu() {
        playItem.setVisible(true);
        infoItem.setVisible(true);
        searchItem.setVisible(false);
        refreshItem.setVisible(false);
        groupItem.setVisible(false);
    }

    public void showNormalMenu() {
        playItem.setVisible(false);
        infoItem.setVisible(false);
        refreshItem.setVisible(true);
        searchItem.setVisible(true);
        groupItem.setVisible(true);
    }

    /**
     * Returns a new filter on each call. It matches the query as a substring of DATA and keeps at
     * most one video per folder, the first match in that folder's current order: for "clip",
     * folder A holding a_clip1 and a_clip2 and folder B holding b_clip give [a_clip1, b_clip], and
     * the card shows a_clip1.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query clears the results, which makes publishResults hide the card.
                if (constraint.toString().isEmpty()) {
                    searchResults.clear();
                } else {
                    searchResults.clear();
                    for (VideoFolder folder : visibleFolders) {
                        for (int j = 0; j < folder.getVideos().size(); j++) {
                            if (folder.getVideos().get(j).getData() != null &&
                                    folder.getVideos().get(j).getData().contains(constraint)) {
                                searchResults.add(folder.getVideos().get(j));
                                // Stops at the first match in this folder and moves on to the next
                                // folder.
                                break;
                            }
                        }
                    }
                }
                // performFiltering runs on a worker thread and writes searchResults directly;
                // publishResults then reads the same field on the UI thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = searchResults;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only element 0 is shown; Glide loads its thumbnail from the file path, with
                // folder_icon shown until it is ready.
                if (searchResults.size() > 0) {
                    searchActive = true;
                    searchResultLayout.setVisibility(View.VISIBLE);
                    contentContainer.setVisibility(View.GONE);

                    searchDuration.setText(searchResults.get(0).getDuration());
                    searchName.setText(searchResults.get(0).getData());
                    Glide.with(AllHdVideosActivity.this)
                            .load(searchResults.get(0).getPath())
                            .centerCrop()
                            .placeholder(R.drawable.folder_icon)
                            .into(searchThumb);

                } else {
                    searchResultLayout.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.VISIBLE);
                    searchActive = false;
                }
            }
        };
    }

    /**
     * Undoes one layer of state per press, checked in this order: a files-mode selection, else
     * leaving files mode; a search selection, else leaving search; a video selection; a folder
     * selection; an open folder, which goes back to the folder list and reloads; otherwise the
     * exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (filesMode) {
            if (AllVideosAdapter.selectedCount > 0) {
                showNormalMenu();
                for (int i = 0; i < filesFragment.videos.size(); i++) {
                    filesFragment.videos.get(i).setSelected(false);
                }
                filesFragment.selectedVideos.clear();
                AllVideosAdapter.selectedCount = 0;

                // A failure to redraw is only printed; the selection state has already been
                // cleared above.
                try {
                    filesFragment.videoAdapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                showAllFolders();
                return;
            }

        } else if (searchActive) {
            if (searchSelecting) {
                searchSelecting = false;
                searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                bottomBar.setVisibility(View.GONE);
                showNormalMenu();
                return;
            } else {
                searchResultLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                searchActive = false;
                return;
            }
        } else {
            // The adapters' static selectedCount values decide which selection is active, with
            // video selection checked before folder selection.
            if (VideoFolderGalleryAdapter.selectedCount > 0) {
                folderSelecting = false;
                folderFragment.clearSelection();
            } else if (AllFoldersAdapter.selectedCount > 0) {
                folderFragment.selectedFolders.clear();
                folderOpen = false;
                bottomBar.setVisibility(View.GONE);
                for (int i = 0; i < visibleFolders.size(); i++) {
                    visibleFolders.get(i).setSelected(false);
                }
                AllFoldersAdapter.selectedCount = 0;
                folderFragment.folderAdapter.notifyDataSetChanged();
            } else if (folderOpen) {
                folderFragment.videoList.setVisibility(View.GONE);
                folderFragment.folderList.setVisibility(View.VISIBLE);
                folderFragment.videoList.removeAllViews();
                folderFragment.videoList.invalidate();
                AllFoldersAdapter.selectedCount = 0;
                folderIndex = 0;
                selectedFolder = 0;
                folderFragment.loadVideos();
                VideoFolderGalleryAdapter.selectedCount = 0;
                folderFragment.videoAdapter.notifyDataSetChanged();
                folderOpen = false;
                setTitleAndHome(getString(R.string.app_name), false);
                bottomBar.setVisibility(View.GONE);
                showNormalMenu();
                if (visibleFolders.size() > 0)
                    folderFragment.noVideoText.setVisibility(View.GONE);
                else
                    folderFragment.noVideoText.setVisibility(View.VISIBLE);
                return;
            } else {
                selectedFolder = 0;
                showExitDialog();
                return;
            }
            // Reached only after clearing a video or folder selection; the normal menu returns and
            // the bottom bar is hidden below.
            showNormalMenu();
        }
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Dispatches by view id. For share, rename and delete the active state picks the target in
     * this order: the search card, the files fragment, checked videos in the folder fragment, then
     * the checked folders.
     */
    @Override
    public void onClick(View view) {
        ArrayList<VideoItem> videoItems;
        File file;

        switch (view.getId()) {
            case R.id.iv_last_play_track:
                // Set before the interstitial branch so the ad listener knows this click wanted
                // playback. When interstitialAd is null or isLoaded() is false, playback
                // resumes at once.
                pendingAdAction = 101;
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    resumeLastPlayed();
                }
                break;

            case R.id.ivShare:
                if (searchActive)
                    shareVideo();
                else if (filesMode) {
                    filesFragment.shareVideo();
                } else if (folderSelecting) {
                    folderFragment.shareVideo();
                } else {
                    folderFragment.shareFolderVideos();
                }
                break;
            case R.id.ivRename:
                if (searchActive)
                    showRenameDialog();
                else if (filesMode) {
                    filesFragment.renameVideo();
                } else if (folderSelecting) {
                    if (folderFragment.selectedVideos.size() > 0) {
                        folderFragment.showRenameFileDialog();
                    }
                } else {
                    folderFragment.showRenameFolderDialog();
                }
                break;
            case R.id.ivDelete:
                // Delete while search and files mode are both set returns without doing anything.
                if (searchActive) {
                    if (filesMode) {
                        return;
                    } else {
                        confirmDelete(visibleFolders, searchResults);
                    }
                } else if (filesMode) {
                    filesFragment.confirmDeleteFiles();
                } else if (folderSelecting) {
                    folderFragment.confirmDeleteFiles();
                } else {
                    folderFragment.confirmDeleteFolder();
                }
                break;

            // Outside selection a tap plays the search results from the first one, passing its
            // directory as the folder path; inside selection it ends the selection instead.
            case R.id.ivVideoThumbSearch:

                if (!searchSelecting) {
                    videoItems = searchResults;
                    file = new File(videoItems.get(0).getPath());
                    openPlayer(0, videoItems, file.getParent());
                } else {
                    searchSelecting = false;
                    searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    bottomBar.setVisibility(View.GONE);
                    showNormalMenu();
                }
                break;
            case R.id.llSearchResult:

                if (!searchSelecting) {
                    videoItems = searchResults;
                    file = new File(videoItems.get(0).getPath());
                    openPlayer(0, videoItems, file.getParent());
                } else {

                    searchSelecting = false;
                    searchResultLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    bottomBar.setVisibility(View.GONE);
                    showNormalMenu();
                }
                break;
        }
    }

    /**
     * Order matters: the empty VmPolicy is set first, prefs and the three static lists must exist
     * before rebuildFolderList runs, and views are bound before initUi and setListeners use them.
     * The storage permission request is answered later in onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_hd_video_list);

        PermissionUtils.requestStoragePermission(this);
        initAds();
        prefs = Prefs.with(this);
        FormatUtils.applyTheme(this);
        // New lists on each create replace any left in the static fields by an earlier instance.
        allFolders = new ArrayList<>();
        visibleFolders = new ArrayList<>();
        seenBuckets = new ArrayList<>();
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()));
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        bindViews();
        initUi();
        setListeners();
    }

    /**
     * Builds the search dropdown from the DATA of every video in visibleFolders when the menu is
     * made, so suggestions change only when the menu is rebuilt, as after delete, rename and
     * refresh. Also stores the menu item fields that showSelectionMenu and showNormalMenu need.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.videofolder_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchViewItem = menu.findItem(R.id.item_search);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        final SearchView.SearchAutoComplete autoCompleteTextView =
                searchView.findViewById(R.id.search_src_text);

        autoCompleteTextView.setDropDownBackgroundResource(android.R.color.white);
        // Suggestions appear after one typed character.
        autoCompleteTextView.setThreshold(1);

        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < visibleFolders.size(); i++) {
            for (int j = 0; j < visibleFolders.get(i).getVideos().size(); j++) {
                if (visibleFolders.get(i).getVideos().get(j).getData()
                        != null)
                    if (visibleFolders.get(i).getVideos().size() > j) {
                        list.add(visibleFolders.get(i).getVideos().get(j).getData());
                    }
            }
        }


        // The adapter gets the paths copied into a plain array.
        String[] suggestions = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            suggestions[i] = list.get(i);
        }

        searchAdapter = new ArrayAdapter<>(AllHdVideosActivity.this,
                android.R.layout.simple_dropdown_item_1line, suggestions);
        autoCompleteTextView.setAdapter(searchAdapter);

        // Picking a suggestion collapses the search, hides the keyboard and runs the filter with
        // that full path.
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String queryString = (String) parent.getItemAtPosition(position);
                autoCompleteTextView.setText(queryString);
                searchView.clearFocus();

                MenuItemCompat.collapseActionView(searchViewItem);
                FormatUtils.hideKeyboard(getApplicationContext());
                getFilter().filter(queryString);
            }
        });

        // Typing does not filter, as onQueryTextChange only consumes the change; submit returns
        // false so the SearchView's default submit handling runs.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return true;
            }
        });


        infoItem = menu.findItem(R.id.item_info);
        searchItem = menu.findItem(R.id.item_search);
        refreshItem = menu.findItem(R.id.item_refresh);
        allFoldersItem = menu.findItem(R.id.group_item_all_folders);
        filesItem = menu.findItem(R.id.group_item_files);
        groupItem = menu.findItem(R.id.item_group);
        playItem = menu.findItem(R.id.item_play);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<VideoItem> videoItems;
        File file;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Both branches call deleteFromMediaStore with the storage root's name, reset
            // folderIndex and reload the folder fragment; only the closed-folder branch also
            // redraws the video adapter and the menu.
            case R.id.item_refresh:

                if (folderOpen) {
                    File storageRoot = new File(Environment.getExternalStorageDirectory().toString());

                    MediaStoreUtils.deleteFromMediaStore
                            (getApplicationContext(), storageRoot.getName());

                    folderIndex = 0;
                    folderFragment.folderList.invalidate();
                    folderFragment.videoList.invalidate();
                    folderFragment.loadVideos();
                    Log.d("Tag", "IF");
                } else {
                    File storageRoot = new File(Environment.getExternalStorageDirectory().toString());

                    MediaStoreUtils.deleteFromMediaStore
                            (getApplicationContext(), storageRoot.getName());

                    folderIndex = 0;

                    folderFragment.loadVideos();
                    if (folderFragment.videoAdapter != null)
                        folderFragment.videoAdapter.notifyDataSetChanged();
                    supportInvalidateOptionsMenu();
                    Log.d("Tag", "ELSE");
                }
                return true;

            case R.id.group_item_sorts:
                showSortDialog();
                return true;
            case R.id.group_item_all_folders:
                showAllFolders();
                allFoldersItem.setChecked(false);
                return true;
            // Switches to the all-videos fragment; filesMode sends back, sort and bottom-bar
            // actions to it.
            case R.id.group_item_files:
                setTitleAndHome(getString(R.string.videos_fragment_title), true);

                filesMode = true;

                showFragment(filesFragment);

                filesItem.setChecked(true);
                return true;
            case R.id.item_info:
                if (searchActive)
                    showVideoInfo();
                else if (filesMode) {
                    filesFragment.showVideoInfo();
                } else if (folderSelecting) {
                    folderFragment.showVideoInfo();
                } else {
                    folderFragment.showFolderInfo();
                }
                return true;

            // Builds the play list from the current state: in files mode all listed videos, not
            // just checked ones; in search the results; with no folder open the videos of every
            // checked folder joined in selection order, so 3 and 2 videos give 5; in an open
            // folder the checked videos. Playback starts at index 0.
            case R.id.item_play:
                String folderPath;
                if (filesMode) {
                    videoItems = filesFragment.videos;
                    file = new File(filesFragment.videos.get(0).getPath());
                    folderPath = file.getParent();
                } else if (searchActive) {
                    videoItems = searchResults;
                    file = new File(videoItems.get(0).getPath());
                    folderPath = file.getParent();
                } else {
                    if (!folderOpen) {
                        videoItems = new ArrayList<>();
                        for (int i = 0; i < folderFragment.selectedFolders.size(); i++) {
                            videoItems.addAll(folderFragment.selectedFolders.get(i).getVideos());
                        }
                        // The first checked folder's path is saved as the last folder even when
                        // several folders are joined.
                        folderPath = folderFragment.selectedFolders.get(0).getPath();
                    } else {
                        videoItems = folderFragment.selectedVideos;
                        file = new File(folderFragment.selectedVideos.get(0).getPath());
                        folderPath = file.getParent();
                    }
                }
                openPlayer(0, videoItems, folderPath);

                return true;


        }
        // Items not handled above are also reported as handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first permission result is checked. A denial requests the permission again; a
        // grant rebuilds the UI with new fragments. An interrupted request (no results) is ignored,
        // as in the folder fragment: asking again would only be interrupted again.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            initUi();
        } else if (grantResults.length > 0) {
            PermissionUtils.requestStoragePermission(this);
        }
        // The superclass call runs after the grant or denial has been handled.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Orders folders by their directory's modification time, newest first; if either directory is
     * missing the pair compares as equal.
     */
    static class LastModifiedComparator implements Comparator {
        public int compareByModified(VideoFolder a, VideoFolder b) {
            File f1 = new File(a.getPath());
            File f2 = new File(b.getPath());
            if (f1.exists() && f2.exists()) {

                if (f1.lastModified() > f2.lastModified()) {
                    return -1;
                } else if (f1.lastModified() < f2.lastModified()) {
                    return 1;
                } else
                    return 0;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object a, Object b) {
            return compareByModified((VideoFolder) a, (VideoFolder) b);
        }
    }

    /**
     * Compares full folder paths rather than display names, ignoring case, so two folders named
     * Camera under different parents sort by their parent paths.
     */
    public static class FolderNameComparator implements Comparator {
        FolderNameComparator() {
        }

        public int compareByName(VideoFolder a, VideoFolder b) {
            return a.getPath().compareToIgnoreCase(b.getPath());
        }

        @Override
        public int compare(Object a, Object b) {
            return compareByName((VideoFolder) a, (VideoFolder) b);
        }

    }
}
