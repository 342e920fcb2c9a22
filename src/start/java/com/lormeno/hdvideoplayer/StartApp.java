/*
 * Runs the app under Robolectric as one JUnit test that prints instead of asserting. It installs
 * the media provider, grants storage permission and makes AsyncTasks run inline. It then fills the
 * emulated external storage with files and broadcasts a scan. Finally it builds
 * AllHdVideosActivity and prints the action bar title, the no-video text when it is visible, and
 * each folder row's name and size.
 */
package com.lormeno.hdvideoplayer;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.lormeno.hdvideoplayer.view.AllHdVideosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): does the host's part and starts AllHdVideosActivity under Robolectric.
 * mvn test -Dtest=StartApp [-Dvideos=DIR] copies the files of DIR into the emulated storage, one
 * directory a folder (without DIR it writes a few small files in two directories), lets the media
 * store stand-in index them, grants the storage permission, starts the app and prints what its
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        // Registers MediaProvider under the "media" authority, so the app's MediaStore queries
        // reach a working provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTasks run on the calling thread, so background loads finish within the idle calls
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File storage = Environment.getExternalStorageDirectory();
        String videos = System.getProperty("videos");
        if (videos == null) {
            // Three zero-filled files of 2048, 4096 and 1024 bytes, in the directories Movies and
            // Camera.
            write(new File(storage, "Movies/holiday.mp4"), 2048);
            write(new File(storage, "Movies/party.mkv"), 4096);
            write(new File(storage, "Camera/clip.3gp"), 1024);
        } else {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(new File(videos).toPath())) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                // Only the file's direct parent directory name is kept. DIR/a/b/x.mp4 lands in
                // storage/b/x.mp4, and files from subdirectories with the same name merge into one
                // folder. Files.copy throws FileAlreadyExistsException if two files map to one
                // target.
                File target = new File(storage, file.getParent().getFileName() + "/" + file.getFileName());
                target.getParentFile().mkdirs();
                Files.copy(file, target.toPath());
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(storage)));
        // Runs the scan's queued main-thread work before the activity queries.
        shadowOf(Looper.getMainLooper()).idle();

        AllHdVideosActivity activity = Robolectric.buildActivity(AllHdVideosActivity.class).setup().get();
        // A second idle lets the activity's loads deliver their results to the views.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getSupportActionBar().getTitle());
        TextView noVideo = activity.findViewById(R.id.tv_no_video_found);
        if (noVideo.getVisibility() == View.VISIBLE) {
            System.out.println(noVideo.getText());
        }
        RecyclerView folders = activity.findViewById(R.id.rvVideoFolderList);
        // Measured and laid out by hand because nothing draws the list here. Only rows that fit in
        // the 20000-pixel height become children, so the tall height lets most rows print.
        folders.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 1080, 20000);
        for (int i = 0; i < folders.getChildCount(); i++) {
            View row = folders.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.tvFolderName)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.tvFolderVideoSize)).getText());
        }
    }

    /**
     * Writes size zero bytes, creating the parent directories first.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }
}
