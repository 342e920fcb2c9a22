/*
 * Shared setup and helpers for the Robolectric tests. Before each test it installs the media
 * provider, grants storage permission, runs AsyncTasks inline and resets the app's static fields.
 * A test then writes videos with video(), calls start(), and acts through click, longClick, menu,
 * press or enter, each of which idles the main looper so the UI has settled before the next
 * assertion. list() lays out a RecyclerView by hand so its rows exist as children; texts and row
 * read those rows, and player and dialogText read what the app started or showed.
 */
package com.lormeno.hdvideoplayer;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Video.Media;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.lormeno.hdvideoplayer.adapter.AllFoldersAdapter;
import com.lormeno.hdvideoplayer.adapter.AllVideosAdapter;
import com.lormeno.hdvideoplayer.adapter.VideoFolderGalleryAdapter;
import com.lormeno.hdvideoplayer.model.VideoFolder.VideoItem;
import com.lormeno.hdvideoplayer.view.AllHdVideosActivity;
import com.lormeno.hdvideoplayer.view.HdVideoPlayerActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts AllHdVideosActivity as the app's host does, over video files on the emulated storage
 * that are given to the media store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected File storage;
    protected AllHdVideosActivity activity;
    /**
     * Counts the videos written in this test, giving each a later modified time and so a fixed
     * newest-first order. JUnit makes a new instance for each test, so the count starts at zero
     * each time.
     */
    private int videoCount;

    @Before
    public void installMediaStore() {
        // The "media" authority routes the app's MediaStore calls to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTasks run on the calling thread instead of a pool, so loads finish within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        storage = Environment.getExternalStorageDirectory();
        // the app's static state as a new process has it
        AllHdVideosActivity.folderOpen = false;
        AllHdVideosActivity.selectedFolder = 0;
        AllHdVideosActivity.folderSelecting = false;
        // Without these resets a test could start with a folder open or a nonzero selection count
        // left by an earlier test in the same JVM.
        AllFoldersAdapter.selectedCount = 0;
        VideoFolderGalleryAdapter.selectedCount = 0;
        AllVideosAdapter.selectedCount = 0;
    }

    /**
     * Writes a file of size bytes and adds its row, with a duration, as the media scanner would; a
     * negative size writes an empty file and leaves the row's size empty.
     */
    protected File video(String folder, String name, int size, long durationMillis) throws IOException {
        File file = new File(storage, folder + "/" + name);
        file.getParentFile().mkdirs();
        // Math.max turns a negative size into an empty file instead of a negative array length,
        // which would throw.
        Files.write(file.toPath(), new byte[Math.max(size, 0)]);
        // each video is a minute newer than the one written before it
        file.setLastModified(1600000000000L + 60000L * videoCount++);
        ContentValues values = new ContentValues();
        values.put(Media.DATA, file.getAbsolutePath());
        // Drops only the last extension: "a.mp4" gives "a", and "x.tar.mp4" gives "x.tar".
        values.put(Media.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        values.put(Media.DISPLAY_NAME, name);
        // The bucket id is the parent directory path, so all files of one directory share one
        // bucket.
        values.put(Media.BUCKET_ID, file.getParent());
        values.put(Media.BUCKET_DISPLAY_NAME, folder);
        values.put(Media.SIZE, size < 0 ? null : size);
        // DATE_ADDED is in seconds: the first video gets 1600000000, the next 1600000060.
        values.put(Media.DATE_ADDED, file.lastModified() / 1000);
        values.put(Media.MIME_TYPE, "video/mp4");
        // Stored in milliseconds, the unit FormatUtils.formatDuration reads.
        values.put(Media.DURATION, durationMillis);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    protected AllHdVideosActivity start() {
        activity = Robolectric.buildActivity(AllHdVideosActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected RecyclerView list(int id) {
        RecyclerView list = activity.findViewById(id);
        // 1000 by 4000 pixels. Only rows that fit in this height become children, so texts and row
        // see only those.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /**
     * The text of view textId in each row of the list.
     */
    protected List<String> texts(int listId, int textId) {
        RecyclerView list = list(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    protected View row(int listId, int position) {
        // position is a child index among the laid-out rows. It equals the adapter position only
        // while the list is scrolled to the top.
        return list(listId).getChildAt(position);
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected void longClick(View view) {
        view.performLongClick();
        idle();
    }

    protected void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /**
     * The extras of the player that the app started last: "video_index" and the paths of
     * "video_list".
     */
    @SuppressWarnings("unchecked")
    protected Object[] player() {
        // getNextStartedActivity consumes the intent, so each call checks a later start. A call
        // with no new start gets null and fails on getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HdVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Bundle bundle = intent.getBundleExtra("video_info");
        List<String> paths = new ArrayList<>();
        for (VideoItem video : (List<VideoItem>) bundle.getSerializable("video_list")) {
            // the player plays the path and records the data as the video played last
            assertEquals(video.getPath(), video.getData());
            paths.add(new File(video.getPath()).getName());
        }
        // For example {1, [c.mp4, b.mp4, a.mp4]}: the index, then the file names in list order.
        return new Object[]{bundle.getInt("video_index"), paths};
    }

    protected static AlertDialog dialog() {
        // The dialog shown last by any code, so call this only after the action that opens the
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static String dialogText(int textId) {
        TextView text = dialog().findViewById(textId);
        // Returns null when the text's parent row is hidden, so a test can tell a hidden field
        // from an empty one.
        return ((View) text.getParent()).getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Types text into the latest dialog's edit box and presses OK.
     */
    protected static void enter(String text) {
        // AlertDialog puts the view given to setView inside the appcompat "custom" frame, so its
        // first child is the EditText that renameVideo adds.
        ViewGroup custom = dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
