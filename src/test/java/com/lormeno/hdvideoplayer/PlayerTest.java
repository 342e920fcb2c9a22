/*
 * Follows a video from a tap in an open folder into the player activity, and back to the main
 * screen's last-play button. play() reads the intent the main activity queued, builds the player
 * activity from it and returns the shadow of its VideoView, so it must come after the tap that
 * starts the player. The assertions compare Arrays.asList(player()) with a start index paired with
 * the list of file names handed to the player. They also check when the last-play button shows.
 */
package com.lormeno.hdvideoplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.lormeno.hdvideoplayer.view.HdVideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player, the last-play button that brings back the video played last, and the ads around it.
 */
public class PlayerTest extends AppTestBase {
    /**
     * Resource ids of the folder list and of the open folder's video list, used with row().
     */
    private static final int FOLDERS = R.id.rvVideoFolderList;
    private static final int VIDEOS = R.id.rvVideoList;

    /**
     * Starts the player as the app asked for it and returns what it plays.
     */
    private ShadowVideoView play() {
        // peekNextStartedActivity leaves the intent in the queue, so tests that later click the
        // last-play button clear the queue first.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        HdVideoPlayerActivity player = Robolectric.buildActivity(HdVideoPlayerActivity.class, intent).setup().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        // The player's content view holds the VideoView as its first child; the cast relies on
        // that layout.
        return shadowOf((VideoView) content.getChildAt(0));
    }

    @Test
    public void aTapOnAVideoPlaysItInThePlayer() throws Exception {
        video("Movies", "a.mp4", 100, 1000);
        File b = video("Movies", "b.mp4", 100, 1000);
        start();
        click(row(FOLDERS, 0));
        // Row 1 of Movies is b.mp4 in name order, so the player gets index 1 of the two-item list.
        click(row(VIDEOS, 1));
        ShadowVideoView video = play();
        assertEquals(b.getAbsolutePath(), video.getVideoPath());
        // START means the VideoView was told to start playing.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(Arrays.asList(1, Arrays.asList("a.mp4", "b.mp4")), Arrays.asList(player()));
        assertEquals(View.VISIBLE, activity.lastPlayButton.getVisibility());
    }

    @Test
    public void thePlayerGoesOnToTheNextVideoAndRecordsIt() throws Exception {
        video("Movies", "a.mp4", 100, 1000);
        File b = video("Movies", "b.mp4", 100, 1000);
        start();
        click(row(FOLDERS, 0));
        click(row(VIDEOS, 0));
        ShadowVideoView video = play();
        // Without this, the queue would still hold the intent that opened the player.
        shadowOf(activity).clearNextStartedActivities();
        // Firing the completion listener by hand ends a.mp4, and the view moves on to b.mp4.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(b.getAbsolutePath(), video.getVideoPath());

        // The last-play button then opens b.mp4 at index 1, so the player recorded the video it
        // moved on to.
        click(activity.lastPlayButton);
        assertEquals(Arrays.asList(1, Arrays.asList("a.mp4", "b.mp4")), Arrays.asList(player()));
    }

    @Test
    public void theLastPlayButtonOpensThePlayerAtOnceWithNoAdToShow() throws Exception {
        video("Camera", "c.mp4", 100, 1000);
        video("Movies", "a.mp4", 100, 1000);
        start();
        // Camera sorts first, so row 1 is Movies and its only video is a.mp4.
        click(row(FOLDERS, 1));
        click(row(VIDEOS, 0));
        play();
        shadowOf(activity).clearNextStartedActivities();
        activity.onBackPressed();
        idle();

        // The click starts the player at once, with a.mp4 alone at index 0.
        click(activity.lastPlayButton);
        assertEquals(Arrays.asList(0, Arrays.asList("a.mp4")), Arrays.asList(player()));
    }

    @Test
    public void theLastPlayButtonShowsOnlyWhileItsVideoExists() throws Exception {
        video("Movies", "a.mp4", 100, 1000);
        video("Movies", "b.mp4", 100, 1000);
        start();
        click(row(FOLDERS, 0));
        click(row(VIDEOS, 1));
        play();

        // After start() again the button still shows, because b.mp4 still exists.
        start();
        assertEquals(View.VISIBLE, activity.lastPlayButton.getVisibility());
        click(row(FOLDERS, 0));
        // Selecting b.mp4 and confirming its deletion hides the button at once, and the next
        // start() keeps it hidden.
        longClick(row(VIDEOS, 1));
        click(activity.findViewById(R.id.ivDelete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.lastPlayButton.getVisibility());

        start();
        assertEquals(View.GONE, activity.lastPlayButton.getVisibility());
    }

    @Test
    public void deletingTheFolderOfTheLastPlayedVideoHidesTheButton() throws Exception {
        video("Movies", "a.mp4", 100, 1000);
        start();
        click(row(FOLDERS, 0));
        click(row(VIDEOS, 0));
        play();
        activity.onBackPressed();
        idle();

        // Deleting the whole Movies folder takes the last-played video with it, so the button
        // hides too.
        longClick(row(FOLDERS, 0));
        click(activity.findViewById(R.id.ivDelete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.lastPlayButton.getVisibility());
    }
}
