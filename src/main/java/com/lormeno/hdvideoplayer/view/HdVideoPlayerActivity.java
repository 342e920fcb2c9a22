package com.lormeno.hdvideoplayer.view;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lormeno.hdvideoplayer.VideoPlayer.PlayerPrefs;
import com.lormeno.hdvideoplayer.VideoPlayer.Prefs;
import com.lormeno.hdvideoplayer.model.VideoFolder.VideoItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays "video_list" of the "video_info" extras from "video_index" on, one video after another,
 * and records each video it plays as the last played one.
 */
public class HdVideoPlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener {
    VideoView videoView;
    ArrayList<VideoItem> videos;
    int videoIndex;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(this);

        Bundle bundle = getIntent().getBundleExtra("video_info");
        videoIndex = bundle.getInt("video_index");
        videos = (ArrayList<VideoItem>) bundle.getSerializable("video_list");
        play();
    }

    /**
     * The last-play button reads these back: AllHdVideosActivity.resumeLastPlayed by path, the
     * folder fragment's loadVideos and deletes by name.
     */
    private void play() {
        VideoItem video = videos.get(videoIndex);
        File folder = new File(video.getData()).getParentFile();
        PlayerPrefs prefs = PlayerPrefs.getInstance(this);
        prefs.set(Prefs.LAST_VIDEO_PATH, video.getData());
        prefs.set(Prefs.LAST_FOLDER_PATH, folder.getAbsolutePath());
        prefs.putString(PlayerPrefs.LAST_VIDEO_NAME_KEY, video.getName());
        prefs.putString(PlayerPrefs.LAST_FOLDER_KEY, folder.getName());
        videoView.setVideoPath(video.getPath());
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (videoIndex + 1 < videos.size()) {
            videoIndex++;
            play();
        }
    }
}
