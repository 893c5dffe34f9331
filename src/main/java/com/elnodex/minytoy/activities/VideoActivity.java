/*
 * Plays a raw-resource video full screen. The VIDEO_NAME intent extra is looked up as a raw
 * resource id and turned into an android.resource URI with playback controls, and playback starts
 * at once.
 */
package com.elnodex.minytoy.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * 播放res/raw中由VIDEO_NAME指定的视频
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        String name = getIntent().getStringExtra("VIDEO_NAME");
        // getIdentifier returns 0 when no raw resource has that name.
        int id = getResources().getIdentifier(name, "raw", getPackageName());
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + id));
        videoView.start();
    }
}
