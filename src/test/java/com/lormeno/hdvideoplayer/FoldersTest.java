/*
 * Drives the app's main screen under Robolectric through its folder list. Each test seeds videos,
 * calls start(), then acts through rows, menu items, dialogs and back presses, and checks the
 * texts and visibilities that follow. The store is read at start and on refresh, so a video seeded
 * after start() shows only once the refresh menu item reloads it. sortBy() is the one local
 * helper: it opens the sort dialog, clicks its radio buttons and confirms.
 */
package com.lormeno.hdvideoplayer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.lormeno.hdvideoplayer.view.AllHdVideosActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folder list: start, open a folder, sort, refresh, back and exit.
 */
public class FoldersTest extends AppTestBase {

    @Test
    public void listsTheFoldersOfTheMediaStore() throws Exception {
        // Folders come out in name order, so Camera comes before Movies whatever the seeding
        // order. The third argument is a byte size and the fourth a duration in milliseconds, as
        // the later assertions show.
        video("Movies", "b.mp4", 300, 65000);
        video("Movies", "a.mp4", 200, 5000);
        video("Camera", "c.mp4", 100, 1000);
        start();
        assertEquals(Arrays.asList("Camera", "Movies"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));
        // The count label is singular for one video and plural for more.
        assertEquals(Arrays.asList("1 Video", "2 Videos"), texts(R.id.rvVideoFolderList, R.id.tvFolderVideoSize));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_video_found).getVisibility());
    }

    @Test
    public void rowsKeepToTheirOwnFolderAndARowWithoutSizeStays() throws Exception {
        // Movies/m lies inside Movies yet gets its own row, so a folder counts only the files
        // directly in it: Movies has 2 and Movies/m has 1.
        video("Movies", "z.mp4", 100, 1000);
        video("Movies/m", "x.mp4", 100, 1000);
        video("Movies", "a.mp4", 100, 1000);
        // Even with a size of -1 the Camera video is still counted, giving 1 Video.
        video("Camera", "c.mp4", -1, 1000);
        start();
        assertEquals(Arrays.asList("Camera", "Movies", "Movies/m"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));
        assertEquals(Arrays.asList("1 Video", "2 Videos", "1 Video"), texts(R.id.rvVideoFolderList, R.id.tvFolderVideoSize));

        // The all-files view lists all four videos, including the subfolder's video and the one
        // with size -1.
        menu(R.id.group_item_files);
        assertEquals(4, list(R.id.rvAllVideos).getChildCount());
    }

    @Test
    public void showsNoVideoFoundWithAnEmptyStore() {
        // Nothing is seeded, so the empty-state text shows and the folder list has no rows.
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_video_found).getVisibility());
        assertEquals(0, list(R.id.rvVideoFolderList).getChildCount());
    }

    @Test
    public void aDenialWithoutRationaleOffersSettingsOrExit() {
        // The shadow application denies the storage permission, so start() ends with the activity
        // requesting it, and the request is captured here instead of shown.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // -1 is PackageManager.PERMISSION_DENIED. With no rationale to show, the activity answers
        // with a dialog instead of asking again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        idle();
        assertEquals(activity.getString(R.string.permission_dialog_message), message());
        // The dialog's negative button finishes the activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenStillAsksForThePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<AllHdVideosActivity> controller = Robolectric.buildActivity(AllHdVideosActivity.class).setup();
        // recreate() tears the activity down and builds a new one, as a configuration change does.
        // The new instance, read through controller.get(), must make its own request.
        controller.recreate();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void aDenialTheUserMayReconsiderAsksAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag set, the denial counts as one the user may reconsider.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        idle();
        // A new request object means the activity asked again, and a null dialog() means no
        // settings-or-exit dialog came up.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(null, dialog());
    }

    @Test
    public void opensAFolderAndBackReturnsToTheFolders() throws Exception {
        video("Movies", "b.mp4", 300, 65000);
        video("Movies", "a.mp4", 200, 5000);
        start();
        // Row 0 is Movies, the only folder. Opening it swaps the folder list for the video list.
        click(row(R.id.rvVideoFolderList, 0));
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), texts(R.id.rvVideoList, R.id.tvVideoName));
        // Durations show as mm:ss, so 5000 ms reads 00:05 and 65000 ms reads 01:05. In name order
        // a.mp4 comes first.
        assertEquals(Arrays.asList("00:05", "01:05"), texts(R.id.rvVideoList, R.id.tvVideoDuration));
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Movies", bar.getTitle());
        // While a folder is open, the action bar takes the folder name as its title and shows the
        // up arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Back closes the open folder, not the activity: the lists swap visibility and the title
        // returns to the app name.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, list(R.id.rvVideoFolderList).getVisibility());
        assertEquals(View.GONE, list(R.id.rvVideoList).getVisibility());
        assertEquals(activity.getString(R.string.app_name), bar.getTitle());
        assertEquals(Arrays.asList("Movies"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));
    }

    @Test
    public void sortsTheFoldersAndTheOpenFolder() throws Exception {
        // Beta holds 200 + 300 = 500 bytes against Alpha's 100, so the size sort below puts Beta
        // first.
        video("Alpha", "a.mp4", 100, 1000);
        video("Beta", "small.mp4", 200, 1000);
        video("Beta", "big.mp4", 300, 1000);
        start();
        assertEquals(Arrays.asList("Alpha", "Beta"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));

        sortBy(R.id.rb_sort_size);
        assertEquals(Arrays.asList("Beta", "Alpha"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));

        click(row(R.id.rvVideoFolderList, 0));
        // big.mp4 comes before small.mp4 both by name and by size (300 bytes over 200), so the
        // order holds through each sort below.
        assertEquals(Arrays.asList("big.mp4", "small.mp4"), texts(R.id.rvVideoList, R.id.tvVideoName));
        sortBy(R.id.rb_sort_name);
        assertEquals(Arrays.asList("big.mp4", "small.mp4"), texts(R.id.rvVideoList, R.id.tvVideoName));
        sortBy(R.id.rb_sort_size);
        sortBy(R.id.rb_sort_date);
        assertEquals(Arrays.asList("big.mp4", "small.mp4"), texts(R.id.rvVideoList, R.id.tvVideoName));

        activity.onBackPressed();
        // The folder directories get fixed modification times, so the date choice works on known
        // values.
        new File(storage, "Alpha").setLastModified(1700000000000L);
        new File(storage, "Beta").setLastModified(1600000000000L);
        // Date and then size are clicked in one dialog before OK. The expected order, Beta then
        // Alpha, matches size order with Beta's 500 bytes.
        sortBy(R.id.rb_sort_date, R.id.rb_sort_size);
        assertEquals(Arrays.asList("Beta", "Alpha"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));
    }

    /**
     * Clicks the radio buttons in one sort dialog, in turn, and presses OK.
     */
    private void sortBy(int... radioIds) {
        // The menu item opens the sort dialog, so dialog() below refers to it. Each click stays
        // inside that one dialog, and the positive button applies the choice.
        menu(R.id.group_item_sorts);
        for (int radioId : radioIds) {
            dialog().findViewById(radioId).performClick();
        }
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void refreshShowsWhatTheMediaStoreHoldsNow() throws Exception {
        video("Movies", "a.mp4", 100, 1000);
        start();
        // This video enters the store after start(), so the list still shows only Movies until the
        // refresh.
        video("Camera", "new.mp4", 100, 1000);
        assertEquals(Arrays.asList("Movies"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));

        menu(R.id.item_refresh);
        assertEquals(Arrays.asList("Camera", "Movies"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));
    }

    @Test
    public void backUnwindsASelectionThenOffersToExit() throws Exception {
        video("Movies", "a.mp4", 100, 1000);
        start();
        // A long press on a row starts a selection and shows the bottom bar.
        longClick(row(R.id.rvVideoFolderList, 0));
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());

        // The first back only clears the selection, with no dialog. The second back asks to exit,
        // and the dialog's positive button finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        assertEquals(null, dialog());

        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.exitDialogMessage), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
