/*
 * Exercises the toolbar search. The search box's suggestion adapter lists each video's full path,
 * and picking one shows a search row with its path and duration in place of the content.
 * startAndPick() seeds two videos, starts and picks. pick() calls the box's click listener by hand
 * through a ListView over the same adapter, then polls until the search row shows. Fields a and b
 * keep the seeded files so later steps can check them on disk through long press, share, info,
 * rename, delete and back.
 */
package com.lormeno.hdvideoplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search box suggests the videos' paths; a picked one shows in the search row.
 */
public class SearchTest extends AppTestBase {
    /**
     * Hold Movies/a.mp4 and Camera/b.mp4, set by startAndPick() or by the test itself.
     */
    private File a;
    private File b;

    private AutoCompleteTextView searchBox() {
        SearchView searchView = (SearchView) activity.searchItem.getActionView();
        // The AppCompat SearchView keeps its text field under this library id. The field is an
        // AutoCompleteTextView whose adapter holds the suggestions.
        return searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    private void startAndPick(File video) throws Exception {
        // Any video seeded before this call, as in renamesAResultWithoutExtension, stays in the
        // store next to these two.
        a = video("Movies", "a.mp4", 1024, 65000);
        b = video("Camera", "b.mp4", 2048, 1000);
        start();
        pick(video);
    }

    private void pick(File video) throws Exception {
        // A ListView over the box's adapter gives onItemClick a parent whose getItemAtPosition
        // returns the suggestion; the box's drop-down is not opened.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(searchBox().getAdapter());
        for (int i = 0; i < suggestions.getCount(); i++) {
            // Only a suggestion equal to the file's absolute path is clicked. If none matches,
            // nothing is picked and the wait loop below runs out.
            if (suggestions.getItemAtPosition(i).equals(video.getAbsolutePath())) {
                searchBox().getOnItemClickListener().onItemClick(suggestions, null, i, i);
            }
        }
        // Waits for the row instead of assuming the click shows it at once. The loop polls up to
        // 500 times at 10 ms, about five seconds, idling the main looper each time.
        for (int wait = 0; wait < 500 && activity.searchResultLayout.getVisibility() != View.VISIBLE; wait++) {
            Thread.sleep(10);
            idle();
        }
    }

    private String searchRow(int textId) {
        return ((TextView) activity.findViewById(textId)).getText().toString();
    }

    @Test
    public void suggestsVideoPathsAndShowsAndPlaysThePickedOne() throws Exception {
        a = video("Movies", "a.mp4", 1024, 65000);
        b = video("Camera", "b.mp4", 2048, 1000);
        start();
        ListAdapter adapter = searchBox().getAdapter();
        List<Object> suggested = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            suggested.add(adapter.getItem(i));
        }
        // Camera's b.mp4 comes before Movies' a.mp4.
        assertEquals(Arrays.asList(b.getAbsolutePath(), a.getAbsolutePath()), suggested);

        pick(a);
        // The search row shows the full path, not just the file name, and 65000 ms as 01:05. The
        // content behind it is hidden.
        assertEquals(a.getAbsolutePath(), searchRow(R.id.tvVideoNameSearch));
        assertEquals("01:05", searchRow(R.id.tvVideoDurationSearch));
        assertEquals(View.GONE, activity.contentContainer.getVisibility());

        click(activity.searchResultLayout);
        // Tapping the row plays the picked video alone, at index 0.
        assertEquals(Arrays.asList(0, Arrays.asList("a.mp4")), Arrays.asList(player()));
    }

    @Test
    public void aLongPressSelectsTheResultForShareAndInfoAndBackLeavesStepByStep() throws Exception {
        // The path is built here, so it names b only because startAndPick() seeds Camera/b.mp4
        // before picking.
        startAndPick(new File(storage, "Camera/b.mp4"));
        longClick(activity.searchResultLayout);
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());

        click(activity.findViewById(R.id.ivShare));
        // Share starts a chooser wrapping the real intent, which carries one file URI for a single
        // video.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(b), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(R.id.item_info);
        assertEquals(b.getAbsolutePath(), dialogText(R.id.tvVideoName));
        assertEquals(b.getParent(), dialogText(R.id.tvVideoLocation));
        // 2048 bytes shows as 2.0 KB, and the name field holds the full path.
        assertEquals("2.0 KB", dialogText(R.id.tvVideoSize));

        // Back steps out one level at a time: first the selection and its bottom bar, then the
        // search row, which brings the content back.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        assertEquals(View.VISIBLE, activity.searchResultLayout.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.searchResultLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.contentContainer.getVisibility());
    }

    @Test
    public void renamesTheResultOnDisk() throws Exception {
        startAndPick(new File(storage, "Movies/a.mp4"));
        longClick(activity.searchResultLayout);
        click(activity.findViewById(R.id.ivRename));
        enter("trip");
        // The new name keeps .mp4, the file stays in Movies, and the search row closes.
        assertFalse(a.exists());
        assertTrue(new File(storage, "Movies/trip.mp4").exists());
        assertEquals(View.GONE, activity.searchResultLayout.getVisibility());
        sharesAFolderAfterTheSearch();
        activity.onBackPressed();

        // The Movies row is found by name rather than by position. Both the folder and the player
        // then see the renamed file.
        click(row(R.id.rvVideoFolderList, texts(R.id.rvVideoFolderList, R.id.tvFolderName).indexOf("Movies")));
        assertEquals(Arrays.asList("trip.mp4"), texts(R.id.rvVideoList, R.id.tvVideoName));
        click(row(R.id.rvVideoList, 0));
        assertEquals(Arrays.asList(0, Arrays.asList("trip.mp4")), Arrays.asList(player()));
    }

    @Test
    public void deletesTheResult() throws Exception {
        startAndPick(new File(storage, "Movies/a.mp4"));
        longClick(activity.searchResultLayout);
        click(activity.findViewById(R.id.ivDelete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        // Deletion removes only the picked a.mp4 from disk.
        assertTrue(b.exists());
        assertEquals(View.GONE, activity.searchResultLayout.getVisibility());
        sharesAFolderAfterTheSearch();
    }

    /**
     * Once the search result is gone, share acts on a selected folder again.
     */
    private void sharesAFolderAfterTheSearch() {
        // Camera's row is looked up by name. Sharing a selected folder must give
        // ACTION_SEND_MULTIPLE, which shows the share no longer targets the closed search result.
        longClick(row(R.id.rvVideoFolderList, texts(R.id.rvVideoFolderList, R.id.tvFolderName).indexOf("Camera")));
        click(activity.findViewById(R.id.ivShare));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    }

    @Test
    public void renamesAResultWithoutExtension() throws Exception {
        // A file named without any extension; the rename below must not add one.
        video("Movies", "clip", 100, 1000);
        startAndPick(new File(storage, "Movies/clip"));
        longClick(activity.searchResultLayout);
        click(activity.findViewById(R.id.ivRename));
        enter("trip");
        assertTrue(new File(storage, "Movies/trip").exists());
    }
}
