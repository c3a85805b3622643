/*
 * Plays a Uri in a VideoView with a MediaController and keeps the playback position in
 * milliseconds across pause and recreation. onPause records the position, onSaveInstanceState
 * stores it, and onCreate restores it. Playback resumes there once the video is prepared, or in
 * onResume.
 */
package com.pririto.custom.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.photoprint.R;

/**
 * Plays a video, a local file or a remote address, with the standard controls.
 */
public class VideoPlayActivity extends BaseActivity {
    private static final String EXTRA_VIDEO_URI = "EXTRA_VIDEO_URI";
    private static final String KEY_POSITION = "KEY_POSITION";

    private VideoView videoView;
    /**
     * 0 means play from the beginning.
     */
    private int position;

    public static void start(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtra(EXTRA_VIDEO_URI, uri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra(EXTRA_VIDEO_URI);
        if (uri == null) {
            showToast("视频不存在!");
            finish();
            return;
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(KEY_POSITION);
        }
        setContentView(R.layout.activity_video_play);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        videoView = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Returning true marks the error as handled, so only the toast appears and not the
        // VideoView's own error dialog.
        videoView.setOnErrorListener((mp, what, extra) -> {
            showToast("无法播放此视频");
            return true;
        });
        // Playback starts only once the media is prepared, at the restored position if there is
        // one.
        videoView.setOnPreparedListener(mp -> {
            if (position > 0) {
                videoView.seekTo(position);
            }
            videoView.start();
        });
        videoView.setVideoURI(uri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position of 0 is left to the prepared listener, which starts playback itself.
        if (videoView != null && position > 0) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, position);
    }

    @Override
    protected void onDestroy() {
        // videoView is null when onCreate closed the screen early because no Uri was given.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(Message msg) {
    }
}
