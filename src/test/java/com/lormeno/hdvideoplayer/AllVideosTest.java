/*
 * Drives the all-videos list through AppTestBase. Each test writes three videos a minute apart
 * (Movies/a, Camera/b, Movies/c) and opens the list from the overflow menu. The tests check
 * newest-first order, delete and rename on disk and in the list, the player's extras after a tap,
 * share and info on a selection, and back clearing a selection before it leaves the list.
 */
package com.lormeno.hdvideoplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Overflow "Videos": every video in one list, newest first.
 */
public class AllVideosTest extends AppTestBase {
    private static final int VIDEOS = R.id.rvAllVideos;

    /**
     * a is the oldest and c the newest, so the list reads c, b, a. The sizes 1024, 2048 and 512
     * feed the info totals.
     */
    private void startInVideos() throws Exception {
        video("Movies", "a.mp4", 1024, 1000);
        video("Camera", "b.mp4", 2048, 1000);
        video("Movies", "c.mp4", 512, 1000);
        start();
        menu(R.id.group_item_files);
    }

    @Test
    public void listsEveryVideoNewestFirstAndDeletesTheSelected() throws Exception {
        startInVideos();
        assertEquals(activity.getString(R.string.videos_fragment_title), activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("c.mp4", "b.mp4", "a.mp4"), texts(VIDEOS, R.id.tvVideoName));

        // Row 1 is Camera/b.mp4. Deleting it empties Camera, so the folder list shown after back
        // has only Movies.
        longClick(row(VIDEOS, 1));
        click(activity.findViewById(R.id.ivDelete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(storage, "Camera/b.mp4").exists());
        assertEquals(Arrays.asList("c.mp4", "a.mp4"), texts(VIDEOS, R.id.tvVideoName));
        assertEquals(View.GONE, activity.bottomBar.getVisibility());

        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Movies"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));
    }

    @Test
    public void aTapPlaysTheListFromThatVideo() throws Exception {
        startInVideos();
        click(row(VIDEOS, 1));
        // Index 1 with all three names shows the player receives the whole list, not only the
        // tapped video.
        assertEquals(Arrays.asList(1, Arrays.asList("c.mp4", "b.mp4", "a.mp4")), Arrays.asList(player()));
    }

    @Test
    public void renamesTheSelectedVideoAndKeepsItsExtension() throws Exception {
        startInVideos();
        // Row 2 is Movies/a.mp4, so "trip" has to become trip.mp4 in Movies.
        longClick(row(VIDEOS, 2));
        click(activity.findViewById(R.id.ivRename));
        enter("trip");
        assertTrue(new File(storage, "Movies/trip.mp4").exists());
        assertFalse(new File(storage, "Movies/a.mp4").exists());
        assertEquals(Arrays.asList("c.mp4", "b.mp4", "trip.mp4"), texts(VIDEOS, R.id.tvVideoName));
    }

    @Test
    public void infoAndShareActOnTheSelection() throws Exception {
        startInVideos();
        longClick(row(VIDEOS, 1));
        click(activity.findViewById(R.id.ivShare));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(storage, "Camera/b.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(R.id.item_info);
        assertEquals("b.mp4", dialogText(R.id.tvVideoName));
        // While a selection is open, this tap adds row 0 (c.mp4) instead of playing it. Info then
        // covers two videos: 2048 + 512 = 2560 bytes, which is 2.5 KB in steps of 1024.
        click(row(VIDEOS, 0));
        menu(R.id.item_info);
        assertEquals("2 - Video", dialogText(R.id.tvVideoContains));
        assertEquals("2.5 KB", dialogText(R.id.tvVideoSize));
    }

    @Test
    public void backClearsASelectionBeforeLeavingTheList() throws Exception {
        startInVideos();
        longClick(row(VIDEOS, 0));
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        assertEquals(activity.getString(R.string.videos_fragment_title), activity.getSupportActionBar().getTitle());

        // After back cleared the selection, a tap plays again. Index 0 shows the tap was not taken
        // as a selection.
        click(row(VIDEOS, 0));
        assertEquals(0, player()[0]);
    }
}
