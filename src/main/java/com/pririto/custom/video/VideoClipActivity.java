/*
 * Lets the user mark a start and an end on a video with two seek bars, then copies the samples
 * between them into destPath without re-encoding. onCreate reads the duration in milliseconds and
 * gives both bars that range, so a bar's progress is a time in milliseconds. The done button runs
 * clip, which converts both bars to microseconds and runs trim on a worker thread. The outcome is
 * posted through holder as MSG_CLIP_DONE or MSG_CLIP_FAILED to onMessageReceived, which returns
 * the path as the result or deletes the partial file. The clipping flag blocks a second clip until
 * that message arrives.
 */
package com.pririto.custom.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.util.TimeUtil;
import com.pririto.photoprint.R;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Trims a video: the user sets its start and end, and the part between them is copied, without
 * re-encoding, into the given file. The result carries the file's path as EXTRA_VIDEO_SAVE_PATH.
 */
public class VideoClipActivity extends BaseActivity {
    public static final String EXTRA_VIDEO_SAVE_PATH = "EXTRA_VIDEO_SAVE_PATH";
    private static final String EXTRA_VIDEO_URI = "EXTRA_VIDEO_URI";
    private static final String TAG = "VideoClipActivity";

    /**
     * Outcome codes posted by the worker thread and read in onMessageReceived.
     */
    private static final int MSG_CLIP_DONE = 1;
    private static final int MSG_CLIP_FAILED = 2;

    private Uri source;
    private String destPath;
    /**
     * The seek bars use this same unit, so their progress values are times in milliseconds.
     */
    private long durationMs;

    private VideoView videoView;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView rangeText;
    /**
     * Stays true from clip until onMessageReceived, so repeated taps on the done button start only
     * one worker.
     */
    private boolean clipping;
    private final ActivityHolder holder = new ActivityHolder(this);

    /**
     * With a null activity or source, or an empty destination, nothing is launched, so no result
     * ever comes back for requestCode.
     */
    public static void start(Activity activity, Uri src, String dest, int requestCode) {
        if (activity == null || src == null || TextUtils.isEmpty(dest)) {
            return;
        }
        Intent intent = new Intent(activity, VideoClipActivity.class);
        intent.putExtra(EXTRA_VIDEO_URI, src);
        intent.putExtra(EXTRA_VIDEO_SAVE_PATH, dest);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getIntent().getParcelableExtra(EXTRA_VIDEO_URI);
        destPath = getIntent().getStringExtra(EXTRA_VIDEO_SAVE_PATH);
        // A source whose duration can't be read gives 0 here, and the check below then closes the
        // screen before any view is set up.
        durationMs = readDuration();
        if (source == null || TextUtils.isEmpty(destPath) || durationMs <= 0L) {
            showToast("视频数据异常!");
            finish();
            return;
        }
        setContentView(R.layout.activity_video_clip);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("裁剪视频");
        TextView done = findViewById(R.id.btn_titlebar_next);
        done.setText("完成");
        done.setOnClickListener(v -> clip());
        videoView = findViewById(R.id.video_view);
        rangeText = findViewById(R.id.txt_range);
        startBar = findViewById(R.id.seek_start);
        endBar = findViewById(R.id.seek_end);
        // SeekBar works in int, so durations above Integer.MAX_VALUE milliseconds are capped. For
        // a 90-second video, max is 90000 and the end bar starts at 90000.
        int max = (int) Math.min(Integer.MAX_VALUE, durationMs);
        startBar.setMax(max);
        endBar.setMax(max);
        startBar.setProgress(0);
        endBar.setProgress(max);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls made by code, including the corrections below, arrive with
                // fromUser false, so the corrections don't run this logic again.
                if (!fromUser) {
                    return;
                }
                // The start stays before the end.
                if (seekBar == startBar && progress >= endBar.getProgress()) {
                    // With the end at 5000 and the start dragged to 6000, the start is pulled back
                    // to 4999. The mirror branch keeps the end at least one millisecond after the
                    // start.
                    startBar.setProgress(Math.max(0, endBar.getProgress() - 1));
                } else if (seekBar == endBar && progress <= startBar.getProgress()) {
                    endBar.setProgress(Math.min(endBar.getMax(), startBar.getProgress() + 1));
                }
                // Reads the progress again after any correction, so the preview shows the frame
                // actually chosen.
                videoView.seekTo(seekBar.getProgress());
                updateRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing while a bar is dragged stops playback from moving the picture away from
                // the seek positions.
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(listener);
        endBar.setOnSeekBarChangeListener(listener);
        videoView.setVideoURI(source);
        videoView.setOnClickListener(v -> togglePlay());
        updateRange();
    }

    /**
     * Returns 0 when the metadata is missing, unparsable or unreadable, which onCreate treats as
     * an invalid video.
     */
    private long readDuration() {
        if (source == null) {
            return 0L;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, source);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(value) ? 0L : Long.parseLong(value);
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            return 0L;
        } finally {
            // Release errors are swallowed here so they can't replace the value already being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Playback always restarts at the start bar's time, not where it was paused. Nothing here
     * stops it at the end bar's time.
     */
    private void togglePlay() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.seekTo(startBar.getProgress());
            videoView.start();
        }
    }

    private void updateRange() {
        rangeText.setText(TimeUtil.formatDuration(startBar.getProgress(), 4) + " - "
                + TimeUtil.formatDuration(endBar.getProgress(), 4));
    }

    private void clip() {
        if (clipping) {
            return;
        }
        clipping = true;
        videoView.pause();
        showDefaultCover();
        // Milliseconds become the microseconds MediaExtractor uses: a start at 30000 ms becomes
        // 30000000 us. Both values are read on the UI thread before the worker starts.
        long startUs = startBar.getProgress() * 1000L;
        long endUs = endBar.getProgress() * 1000L;
        new Thread(() -> {
            // trim reads and writes the whole chosen range, so it runs off the UI thread.
            boolean ok = trim(startUs, endUs, new File(destPath));
            holder.sendEmptyMessage(ok ? MSG_CLIP_DONE : MSG_CLIP_FAILED);
        }, "video-clip").start();
    }

    /**
     * Copies the samples of every video and audio track between the two times into an MP4. Video
     * starts at the key frame at or before startUs.
     */
    private boolean trim(long startUs, long endUs, File dest) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            // Any failure from here to the end of the copy loop is caught below, logged and
            // reported as false.
            extractor.setDataSource(this, source, null);
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            muxer = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            // trackMap[i] is the muxer's index for source track i, or -1 for a track that is
            // neither video nor audio; such a track is never selected or written.
            int[] trackMap = new int[trackCount];
            // The buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE declared by
            // any copied track, so readSampleData has room for the biggest sample.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                trackMap[i] = -1;
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    continue;
                }
                extractor.selectTrack(i);
                trackMap[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // MediaMuxer accepts the orientation hint and every addTrack only before start. The
            // source's rotation is carried into the output here.
            muxer.setOrientationHint(readRotation());
            muxer.start();
            // Lets the finally block call stop only on a started muxer, since stop on an unstarted
            // one throws.
            started = true;
            // Seeking to the previous sync sample makes the video begin on a key frame, so the
            // output may start a little before startUs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long firstTime = -1L;
            // Samples arrive in file order across all selected tracks. The loop ends at end of
            // stream, at the first sample later than endUs, or when a read fails.
            while (true) {
                int track = extractor.getSampleTrackIndex();
                if (track < 0) {
                    break;
                }
                long time = extractor.getSampleTime();
                if (time > endUs) {
                    break;
                }
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                // The first sample read fixes the time origin for every track.
                if (firstTime < 0L) {
                    firstTime = time;
                }
                // Shifts times so the output starts at zero: if the first sample is at 2950000 us,
                // a later one at 3000000 us is written at 50000 us. Times earlier than the first
                // are clamped to 0.
                info.presentationTimeUs = Math.max(0L, time - firstTime);
                // The extractor's sync flag is turned into the muxer's key-frame flag, so the
                // output keeps its seek points.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (trackMap[track] >= 0) {
                    muxer.writeSampleData(trackMap[track], buffer, info);
                }
                extractor.advance();
            }
            // Reports success only if at least one sample was read. An empty range counts as
            // failure, and onMessageReceived then deletes the file.
            return firstTime >= 0L;
        } catch (Exception e) {
            AppLogger.logThrowable(TAG, e);
            return false;
        } finally {
            // The extractor is always released; errors while stopping or releasing the muxer are
            // only logged, so they don't change the returned value.
            extractor.release();
            if (muxer != null) {
                try {
                    if (started) {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Exception e) {
                    AppLogger.logThrowable(TAG, e);
                }
            }
        }
    }

    /**
     * Rotation in degrees from the metadata; a missing or unreadable value gives 0.
     */
    private int readRotation() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, source);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        // The attempt is over whatever the outcome, so a new clip is allowed again.
        clipping = false;
        removeCoverOnUi();
        if (MSG_CLIP_DONE == msg.what) {
            Intent data = new Intent();
            data.putExtra(EXTRA_VIDEO_SAVE_PATH, destPath);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // A failed clip may leave an empty or partly written file at destPath, so it is
            // removed before the user retries.
            new File(destPath).delete();
            showToast("裁剪视频失败!");
        }
    }

    @Override
    protected void onDestroy() {
        // videoView is still null when onCreate closed the screen early on bad input.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
