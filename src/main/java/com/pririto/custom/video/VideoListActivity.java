/*
 * Shows the device's videos in a four-column grid, newest first, and returns the tapped video's
 * content Uri. onCreate asks for read access through requestPermissionsFor. On grant, loadVideos
 * queries MediaStore on a worker thread and posts the list through holder to onMessageReceived,
 * which replaces the adapter's data. If that request reports denial, the system permission dialog
 * is shown. Its answer, in onRequestPermissionsResult, either loads the videos or closes the
 * screen.
 */
package com.pririto.custom.video;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.util.TimeUtil;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a video on the device. The chosen video's content Uri comes back as the result's data.
 */
public class VideoListActivity extends BaseActivity {
    private static final String TAG = "VideoListActivity";
    private static final int REQ_PERMISSION = 1;
    private static final int MSG_LOADED = 1;

    /**
     * Backing list for VideoAdapter. It is filled only in onMessageReceived, so only the UI thread
     * touches it.
     */
    private final List<VideoItem> videos = new ArrayList<>();
    private final VideoAdapter adapter = new VideoAdapter();
    private final ActivityHolder holder = new ActivityHolder(this);
    private TextView emptyTip;

    /**
     * duration is MediaStore's value in milliseconds, shown under the thumbnail.
     */
    private static class VideoItem {
        final Uri uri;
        final long duration;

        VideoItem(Uri uri, long duration) {
            this.uri = uri;
            this.duration = duration;
        }
    }

    public static void startForResult(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, VideoListActivity.class), requestCode);
    }

    /**
     * From Android 13, video access needs the media-specific permission in place of the general
     * storage read permission.
     */
    private static String[] readPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("选择视频");
        emptyTip = findViewById(R.id.txt_empty_tip);
        RecyclerView list = findViewById(R.id.rv_videos);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        list.setAdapter(adapter);

        requestPermissionsFor(readPermissions(), "读取手机中的视频", new PermissionCallback() {
            @Override
            public void onGranted() {
                loadVideos();
            }

            @Override
            public void onDenied() {
                // The system dialog's answer comes back to onRequestPermissionsResult under
                // REQ_PERMISSION.
                ActivityCompat.requestPermissions(VideoListActivity.this, readPermissions(), REQ_PERMISSION);
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQ_PERMISSION != requestCode) {
            return;
        }
        // Only one permission is ever requested, so the first grant result decides. An empty
        // result array, as for an interrupted request, counts as a refusal and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadVideos();
        } else {
            showToast("没有读取视频的权限");
            finish();
        }
    }

    private void loadVideos() {
        // The query runs off the UI thread. The list is posted in every case, so a failed or null
        // query arrives as an empty list and shows the empty tip.
        new Thread(() -> {
            List<VideoItem> found = new ArrayList<>();
            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION};
            try (Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")) {
                if (cursor != null) {
                    int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                    while (cursor.moveToNext()) {
                        // Appending each row's _ID to the collection Uri gives the content Uri
                        // that Glide loads and choose returns.
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idIndex));
                        found.add(new VideoItem(uri, cursor.getLong(durationIndex)));
                    }
                }
            } catch (Exception e) {
                AppLogger.printThrowable(e);
            }
            holder.sendMessage(holder.obtainMessage(MSG_LOADED, found));
        }).start();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(Message msg) {
        if (MSG_LOADED == msg.what) {
            // The new list replaces the old one entirely, so loading again doesn't duplicate
            // items.
            videos.clear();
            videos.addAll((List<VideoItem>) msg.obj);
            adapter.notifyDataSetChanged();
            emptyTip.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void choose(VideoItem item) {
        Intent data = new Intent();
        data.setData(item.uri);
        // The read grant lets the receiver of the result Intent open the Uri.
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, data);
        finish();
    }

    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_pick, parent, false);
            // A bare ViewHolder is enough because each bind looks its views up on itemView.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            VideoItem item = videos.get(position);
            ImageView thumb = holder.itemView.findViewById(R.id.img_thumb);
            Glide.with(VideoListActivity.this).load(item.uri).centerCrop().into(thumb);
            ((TextView) holder.itemView.findViewById(R.id.txt_duration)).setText(TimeUtil.formatDuration(item.duration, 4));
            // The listener is set on every bind, so a recycled cell picks the item it now shows.
            holder.itemView.setOnClickListener(v -> choose(item));
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }
}
