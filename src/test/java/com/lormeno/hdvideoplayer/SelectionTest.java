/*
 * Checks what the main screen does with a selection. A long press starts it and taps add rows. The
 * bottom bar's rename, delete and share buttons, and the info and play menu items, act on the
 * selected folders or, inside an open folder, the selected videos. Each action is followed to disk
 * and to the lists, dialogs and play or share intents it leaves behind. The totals in the info
 * dialogs follow from the byte sizes and durations passed to video().
 */
package com.lormeno.hdvideoplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lormeno.hdvideoplayer.model.VideoFolder.VideoItem;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Long press and taps select folders, or videos of an open folder; the bottom bar and the menu
 * act on the selection.
 */
public class SelectionTest extends AppTestBase {
    /**
     * Resource ids of the folder list and of the open folder's video list, used with row() and
     * texts().
     */
    private static final int FOLDERS = R.id.rvVideoFolderList;
    private static final int VIDEOS = R.id.rvVideoList;

    @Test
    public void folderInfoShowsOneFolderOrTheTotalsOfSeveral() throws Exception {
        video("Movies", "a.mp4", 1024, 1000);
        video("Movies", "b.mp4", 2048, 1000);
        video("Camera", "c.mp4", 512, 1000);
        start();
        // Camera sorts first, so row 1 is Movies. While folders are selected, the info item shows
        // and search hides.
        longClick(row(FOLDERS, 1));
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
        assertTrue(activity.infoItem.isVisible());
        assertFalse(activity.searchItem.isVisible());

        menu(R.id.item_info);
        File movies = new File(storage, "Movies");
        assertEquals("Movies", dialogText(R.id.tvFolderName));
        assertEquals(movies.getAbsolutePath(), dialogText(R.id.tvLocationValue));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(movies.lastModified())), dialogText(R.id.tvDateValue));
        // 1024 + 2048 bytes make 3072, shown as 3.0 KB. The date is the folder's modification time
        // in dd/MM/yyyy.
        assertEquals("2 - Video", dialogText(R.id.tvContailsValue));
        assertEquals("3.0 KB", dialogText(R.id.tvTotalSizeValue));

        // The tap adds Camera to the selection. With two folders the name and location read as
        // null, and the totals add up to 3 videos and 3584 bytes, shown as 3.5 KB.
        click(row(FOLDERS, 0));
        menu(R.id.item_info);
        assertNull(dialogText(R.id.tvFolderName));
        assertNull(dialogText(R.id.tvLocationValue));
        assertEquals("3 - Video", dialogText(R.id.tvContailsValue));
        assertEquals("3.5 KB", dialogText(R.id.tvTotalSizeValue));
    }

    @Test
    public void renamesTheSelectedFolderOnDisk() throws Exception {
        video("Movies", "a.mp4", 100, 1000);
        start();
        longClick(row(FOLDERS, 0));
        click(activity.findViewById(R.id.ivRename));
        // A blank name is ignored: nothing moves on disk and the list still shows Movies. The
        // selection also stays, since rename is clicked again below without a new long press.
        enter("  ");
        assertTrue(new File(storage, "Movies/a.mp4").exists());
        assertEquals(Arrays.asList("Movies"), texts(FOLDERS, R.id.tvFolderName));

        click(activity.findViewById(R.id.ivRename));
        enter("Trips");
        assertTrue(new File(storage, "Trips/a.mp4").exists());
        // The folder is renamed on disk with its contents, and the selection ends.
        assertFalse(new File(storage, "Movies").exists());
        assertEquals(Arrays.asList("Trips"), texts(FOLDERS, R.id.tvFolderName));
        assertEquals(View.GONE, activity.bottomBar.getVisibility());

        click(row(FOLDERS, 0));
        click(row(VIDEOS, 0));
        Intent played = shadowOf(activity).getNextStartedActivity();
        // The play intent carries the videos under video_info and video_list. Both the path and
        // the data fields must point at the file's new location.
        List<VideoItem> videos = (List<VideoItem>) played.getBundleExtra("video_info").getSerializable("video_list");
        assertEquals(new File(storage, "Trips/a.mp4").getAbsolutePath(), videos.get(0).getPath());
        assertEquals(new File(storage, "Trips/a.mp4").getAbsolutePath(), videos.get(0).getData());
    }

    @Test
    public void aFolderRenamedOntoAnotherKeepsToItsOwnFiles() throws Exception {
        File a = video("Movies", "a.mp4", 100, 1000);
        File c = video("Camera", "c.mp4", 100, 1000);
        start();
        // Row 1 is Movies. Renaming it onto the existing Camera leaves a.mp4 where it was.
        longClick(row(FOLDERS, 1));
        click(activity.findViewById(R.id.ivRename));
        enter("Camera");
        assertTrue(a.exists());

        // Deleting row 1 then removes a.mp4 and leaves c.mp4, so that row still stands for Movies'
        // own files only.
        longClick(row(FOLDERS, 1));
        click(activity.findViewById(R.id.ivDelete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertTrue(c.exists());
    }

    @Test
    public void deletesTheSelectedFolders() throws Exception {
        File a = video("Movies", "a.mp4", 100, 1000);
        File c = video("Camera", "c.mp4", 100, 1000);
        File d = video("Docs", "d.mp4", 100, 1000);
        start();
        // In name order rows 0 and 1 are Camera and Docs. The tap adds Docs to the long-pressed
        // Camera, so Movies survives.
        longClick(row(FOLDERS, 0));
        click(row(FOLDERS, 1));
        click(activity.findViewById(R.id.ivDelete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(c.exists());
        assertFalse(d.exists());
        assertTrue(a.exists());
        assertEquals(Arrays.asList("Movies"), texts(FOLDERS, R.id.tvFolderName));
        assertEquals(View.GONE, activity.bottomBar.getVisibility());

        // A fresh long press selects Movies alone, so the info dialog shows one folder and no
        // trace of the deleted selection.
        longClick(row(FOLDERS, 0));
        menu(R.id.item_info);
        assertEquals("Movies", dialogText(R.id.tvFolderName));
    }

    @Test
    public void sharesTheFirstFoldersVideosOrTheFirstVideo() throws Exception {
        File a = video("Movies", "a.mp4", 100, 1000);
        File b = video("Movies", "b.mp4", 100, 1000);
        start();
        longClick(row(FOLDERS, 0));
        click(activity.findViewById(R.id.ivShare));
        // Sharing a folder sends all its videos in one ACTION_SEND_MULTIPLE, in name order.
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Back clears the folder selection first. In Movies, a long press on row 1 then shares
        // b.mp4 alone with ACTION_SEND.
        activity.onBackPressed();
        click(row(FOLDERS, 0));
        longClick(row(VIDEOS, 1));
        click(activity.findViewById(R.id.ivShare));
        send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(b), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private Intent shared() {
        // Every share goes through a chooser; this checks that and returns the intent it wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void videoInfoShowsOneVideoOrTheTotalsOfSeveral() throws Exception {
        File a = video("Movies", "a.mp4", 1024, 65000);
        video("Movies", "b.mp4", 512, 1000);
        start();
        click(row(FOLDERS, 0));
        longClick(row(VIDEOS, 0));
        menu(R.id.item_info);
        assertEquals("a.mp4", dialogText(R.id.tvVideoName));
        assertEquals(a.getParent(), dialogText(R.id.tvVideoLocation));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(a.lastModified())), dialogText(R.id.tvVideoDate));
        // 65000 ms shows as 01:05 and 1024 bytes as 1.0 KB, and the contains field is null for a
        // single video.
        assertEquals("01:05", dialogText(R.id.tvVideoDuration));
        assertEquals("1.0 KB", dialogText(R.id.tvVideoSize));
        assertNull(dialogText(R.id.tvVideoContains));

        // Adding b.mp4 swaps the single-video fields for totals: 2 videos and 1024 + 512 = 1536
        // bytes, shown as 1.5 KB.
        click(row(VIDEOS, 1));
        menu(R.id.item_info);
        assertNull(dialogText(R.id.tvVideoName));
        assertEquals("2 - Video", dialogText(R.id.tvVideoContains));
        assertEquals("1.5 KB", dialogText(R.id.tvVideoSize));
    }

    @Test
    public void renamesTheSelectedVideoAndKeepsItsExtension() throws Exception {
        File a = video("Movies", "a.mp4", 100, 1000);
        video("Movies", "b.mp4", 100, 1000);
        video("Movies", "clip", 100, 1000);
        start();
        click(row(FOLDERS, 0));
        longClick(row(VIDEOS, 0));
        click(activity.findViewById(R.id.ivRename));
        // Surrounding spaces are trimmed and the old .mp4 is appended, giving trip.mp4. The list
        // is not re-sorted, so trip.mp4 stays at the top.
        enter(" trip ");
        assertFalse(a.exists());
        assertTrue(new File(storage, "Movies/trip.mp4").exists());
        assertEquals(Arrays.asList("trip.mp4", "b.mp4", "clip"), texts(VIDEOS, R.id.tvVideoName));

        click(row(VIDEOS, 0));
        // The play list given to the player carries the new name.
        assertEquals(Arrays.asList(0, Arrays.asList("trip.mp4", "b.mp4", "clip")), Arrays.asList(player()));

        // onto another video's name: nothing is renamed
        longClick(row(VIDEOS, 0));
        click(activity.findViewById(R.id.ivRename));
        // b gains .mp4 and would collide with the existing b.mp4.
        enter("b");
        assertTrue(new File(storage, "Movies/trip.mp4").exists());
        assertEquals(Arrays.asList("trip.mp4", "b.mp4", "clip"), texts(VIDEOS, R.id.tvVideoName));

        // a name without extension stays without one
        longClick(row(VIDEOS, 2));
        // Row 2 is clip, which has no extension.
        click(activity.findViewById(R.id.ivRename));
        enter("movie");
        assertTrue(new File(storage, "Movies/movie").exists());
        assertEquals(Arrays.asList("trip.mp4", "b.mp4", "movie"), texts(VIDEOS, R.id.tvVideoName));
    }

    @Test
    public void deletesTheSelectedVideosAndLeavesAnEmptiedFolder() throws Exception {
        File a = video("Movies", "a.mp4", 100, 1000);
        File b = video("Movies", "b.mp4", 100, 1000);
        start();
        click(row(FOLDERS, 0));
        longClick(row(VIDEOS, 0));
        click(activity.findViewById(R.id.ivDelete));
        // The first delete removes a.mp4 and leaves b.mp4 in the open folder.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertEquals(Arrays.asList("b.mp4"), texts(VIDEOS, R.id.tvVideoName));

        longClick(row(VIDEOS, 0));
        click(activity.findViewById(R.id.ivDelete));
        // Deleting the last video closes the emptied folder: the video list hides, the folders
        // show and the title goes back to the app name.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(b.exists());
        assertEquals(View.GONE, list(VIDEOS).getVisibility());
        assertEquals(View.VISIBLE, list(FOLDERS).getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void playsTheSelectedVideos() throws Exception {
        video("Movies", "a.mp4", 100, 1000);
        video("Movies", "b.mp4", 100, 1000);
        video("Movies", "c.mp4", 100, 1000);
        start();
        click(row(FOLDERS, 0));
        // c.mp4 is selected first and a.mp4 second, and play keeps that selection order rather
        // than name order.
        longClick(row(VIDEOS, 2));
        click(row(VIDEOS, 0));
        menu(R.id.item_play);
        assertEquals(Arrays.asList(0, Arrays.asList("c.mp4", "a.mp4")), Arrays.asList(player()));
    }
}
