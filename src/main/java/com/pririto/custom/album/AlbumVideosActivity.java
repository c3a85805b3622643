/*
 * Lists the recorded MP4 videos from the recorder's video directory and its legacy directory, and
 * lets the user expand a row to delete, share or play that file. onCreate posts MSG_LOAD_VIDEOS;
 * the handler then shows a cover and runs loadVideos on TaskExecutor. loadVideos filters and sorts
 * the files, reads each one through the shared VideoInfoLoader singleton, and posts
 * MSG_FINISH_LOAD with the list, which the adapter shows newest first. A FileObserver on the main
 * directory schedules a debounced reload, or defers it to onResume while the screen is inactive.
 * The adapter tracks one expanded row (currentVideo) and a selection list that the edit-mode
 * bottom bar works on.
 */
package com.pririto.custom.album;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.album.AlbumVideosActivity.VideoInfoLoader.VideoInfo;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.record.RecorderActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.TaskExecutor;
import com.pririto.custom.util.TimeUtil;
import com.pririto.custom.video.VideoPlayActivity;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlbumVideosActivity extends BaseActivity {

    /**
     * Holds the displayed items, a selection subset and the single expanded row. Because VideoInfo
     * does not override equals, every contains, indexOf, remove and removeAll here matches items
     * by object identity.
     */
    public static class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
        private static final String TAG = "AlbumVideosActivity$e";
        private final ArrayList<VideoInfo> items = new ArrayList<>();
        private final ArrayList<VideoInfo> selectedItems = new ArrayList<>();
        private boolean isMultiSelectMode;
        private ItemEventListener itemEventListener;
        /**
         * The one item whose control tip and control panel are visible; null means no row is
         * expanded.
         */
        private VideoInfo currentVideo;
        // 显示模板
        private DisplayImageOptions od = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg).cacheInMemory(true).cacheOnDisk(false).considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        /**
         * Implemented by the activity in initVideoList. The adapter's click handlers call these
         * methods, and most of them do nothing when no listener is set.
         */
        public interface ItemEventListener {
            void onItemSelected(VideoViewHolder holder, VideoInfo videoInfo, int position);

            void onDelete(VideoViewHolder holder, VideoInfo videoInfo, int position);
            void onShare(VideoViewHolder holder, VideoInfo videoInfo, int position);
            void onPlay(VideoViewHolder holder, VideoInfo videoInfo, int position);
            void onLongPress(VideoInfo videoInfo);
        }

        /**
         * Returns the live selection list, not a copy, so a caller that clears it changes the
         * adapter's state directly; the select-all toggle in onViewClicked relies on this.
         */
        private ArrayList<VideoInfo> getSelectedItemsList() {
            return selectedItems;
        }

        private boolean isSelected(VideoInfo item) {
            if (item == null)
                return false;
            else
                return selectedItems.contains(item);
        }

        /**
         * Notifies the listener first, then toggles the expanded row. Example: tapping A with
         * nothing expanded expands A, tapping A again collapses it, and tapping B while A is open
         * moves the panel to B. A full rebind is used because up to two rows change.
         */
        private void onItemClick(VideoViewHolder holder, VideoInfo videoInfo, int position, View view) {
            if (itemEventListener != null) {
                itemEventListener.onItemSelected(holder, videoInfo, position);
            }
            if (currentVideo == null) {
                currentVideo = videoInfo;
                notifyDataSetChanged();
            } else {
                if (videoInfo == currentVideo) {
                    currentVideo = null;
                    notifyDataSetChanged();
                } else {
                    currentVideo = videoInfo;
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Forwards the long press and returns true so the event is consumed and no click follows.
         */
        private boolean onItemLongClick(VideoInfo videoInfo, View view) {
            itemEventListener.onLongPress(videoInfo);
            return true;
        }

        private void onDeleteClick(VideoViewHolder holder, VideoInfo videoInfo, int position, View view) {
            if (itemEventListener != null) {
                itemEventListener.onDelete(holder, videoInfo, position);
            }
        }
        private void onShareClick(VideoViewHolder holder, VideoInfo videoInfo, int position, View view) {
            if (itemEventListener != null) {
                itemEventListener.onShare(holder, videoInfo, position);
            }
        }
        private void onPlayClick(VideoViewHolder holder, VideoInfo videoInfo, int position, View view) {
            if (itemEventListener != null) {
                itemEventListener.onPlay(holder, videoInfo, position);
            }
        }

        /**
         * Replaces the selection with every current item and rebinds all rows so selection state
         * is redrawn.
         */
        private void selectAllItems() {
            selectedItems.clear();
            selectedItems.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Leaving multi-select clears the selection, while entering it keeps the current one. It
         * does not rebind; refreshEditState does that afterwards.
         */
        public void setMultiSelectMode(boolean b) {
            isMultiSelectMode = b;
            if (!b) {
                selectedItems.clear();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Ignores null items and items with an empty path, and acts only when the exact object is
         * still in the list. The file is deleted from disk before the row is removed.
         */
        public void removeVideo(VideoInfo videoInfo) {
            if (videoInfo == null)
                return;
            if (TextUtils.isEmpty(videoInfo.filePath)) {
                return;
            }

            int index = items.indexOf(videoInfo);
            if (index >= 0) {
                // Clearing currentVideo here stops a removed item from staying recorded as the
                // expanded row.
                if (videoInfo == currentVideo) {
                    currentVideo = null;
                }
                FileUtil.deleteFile(new File(videoInfo.filePath));
                items.remove(index);
                // Only the removed row is notified, so the rows below shift up without a full
                // rebind.
                notifyItemRemoved(index);
            }
        }

        /**
         * Deletes each selected file and then drops those exact objects from items. An empty
         * selection returns before any rebind.
         */
        public void deleteSelected() {
            if (selectedItems.isEmpty())
                return;
            for (VideoInfo item : selectedItems) {
                FileUtil.deleteFile(new File(item.filePath));
            }

            items.removeAll(selectedItems);
            selectedItems.clear();
            notifyDataSetChanged();
        }

        public ArrayList<VideoInfo> getVideos() {
            return items;
        }

        /**
         * Compares counts only, so with zero items and zero selected it returns true. Example: 3
         * items with 3 selected gives true, and onViewClicked then clears the selection.
         */
        boolean isAllSelected() {
            return selectedItems.size() == items.size();
        }

        public boolean isSelectionMode() {
            return isMultiSelectMode;
        }

        /**
         * Listeners are set again on every bind so they capture this row's item. The row click
         * reads the adapter position at click time and ignores NO_POSITION, which occurs while a
         * row is being removed. The three buttons pass the position from bind time.
         */
        @Override
        public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
            VideoInfo itemInfo = items.get(position);
            if (null == itemInfo) {
                return;
            }

            holder.itemView.setOnClickListener((view) -> {
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                onItemClick(holder, itemInfo, currentPosition, view);
            });
            holder.deleteView.setOnClickListener((view) -> {
                onDeleteClick(holder, itemInfo, position, view);
            });
            holder.shareView.setOnClickListener((view) -> {
                onShareClick(holder, itemInfo, position, view);
            });
            holder.playView.setOnClickListener((view) -> {
                onPlayClick(holder, itemInfo, position, view);
            });

            //防止加载错位，标志位tag,这个必须要有，不然图片错位
            String uri = "video_asset://" + itemInfo.filePath;
            // 异步内存方式加载,显示加载过程中的图片
            if (null == holder.icon.getTag() || !uri.equals(holder.icon.getTag())) {
                // The tag is set before the load starts, so when a recycled holder is bound to the
                // same path again, the check above skips a second load. A different path starts a
                // new load for that view.
                holder.icon.setTag(uri);
                ImageLoader.getInstance()
                        .displayImage(uri, holder.icon, od);
            }

            setTextSafe(holder.title, itemInfo.fileName);
            setTextSafe(holder.sizeView, "大小：" + itemInfo.sizeText);
            setTextSafe(holder.durationView, "时长：" + itemInfo.durationText);
            setTextSafe(holder.timeView, "制作时间：" + itemInfo.dateText);
            // Hidden rows use GONE rather than INVISIBLE, so a collapsed row takes no space for
            // the panel. Setting both states on every bind also keeps recycled views from showing
            // a stale panel.
            if (currentVideo == itemInfo) {
                holder.controlTip.setVisibility(View.VISIBLE);
                holder.controlPanel.setVisibility(View.VISIBLE);
            } else {
                holder.controlTip.setVisibility(View.GONE);
                holder.controlPanel.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video, parent, false);
            VideoViewHolder videoViewHolder = new VideoViewHolder(view);
            return videoViewHolder;
        }

        /**
         * Adds or removes the item, then rebinds only that row when the item is still in the list.
         */
        public void toggleSelection(VideoInfo itemInfo) {
            boolean b = selectedItems.contains(itemInfo);
            if (b)
                selectedItems.remove(itemInfo);
            else
                selectedItems.add(itemInfo);
            int index = items.indexOf(itemInfo);
            if (index >= 0) {
                notifyItemChanged(index);
            }
        }

        /**
         * Replaces the contents and also clears any selection, so each reload resets it. Reversing
         * puts the input's last element first; since loadVideos sorts by ascending modification
         * time, the newest file ends up at the top. No notify is sent here, so callers must
         * rebind.
         */
        public void setVideos(List<VideoInfo> ret) {
            items.clear();
            selectedItems.clear();
            if (ret != null && !ret.isEmpty()) {
                items.addAll(ret);
                // 最近的文件排在最前面
                Collections.reverse(items);
            }
        }

        public void setItemEventListener(ItemEventListener selectionListener) {
            itemEventListener = selectionListener;
        }

        /**
         * Looks up each row's child views once, when the row is inflated, so binding does not
         * search the view tree again.
         */
        static class VideoViewHolder extends RecyclerView.ViewHolder {
            LinearLayout infoLayout;
            ImageView icon;
            ImageView controlTip;
            TextView title;
            TextView sizeView;
            TextView timeView;
            TextView deleteView;
            TextView durationView;
            TextView shareView;
            TextView playView;
            LinearLayout controlPanel;

            VideoViewHolder(View itemView) {
                super(itemView);
                bindViews(itemView);
            }

            private void bindViews(View itemView) {
                icon = (ImageView) itemView.findViewById(R.id.iconView);
                title = (TextView) itemView.findViewById(R.id.titleView);
                sizeView = (TextView) itemView.findViewById(R.id.sizeView);
                durationView = (TextView) itemView.findViewById(R.id.durationView);
                infoLayout = (LinearLayout) itemView.findViewById(R.id.infoLayout);
                timeView = (TextView) itemView.findViewById(R.id.timeView);
                controlTip = (ImageView) itemView.findViewById(R.id.controlTipView);
                deleteView = (TextView) itemView.findViewById(R.id.deleteView);
                shareView = (TextView) itemView.findViewById(R.id.shareView);
                playView = (TextView) itemView.findViewById(R.id.playView);
                controlPanel = (LinearLayout) itemView.findViewById(R.id.controlPanelLayout);
            }
        }

    }

    /**
     * A lazily created singleton that reuses one MediaMetadataRetriever for every file. release
     * frees the retriever, and the next loadInfo call creates a new one.
     */
    public static class VideoInfoLoader {
        /**
         * A plain data holder. The text fields are already formatted for the list rows, and fields
         * that were not requested keep their defaults (null, 0).
         */
        public static class VideoInfo {
            public String fileName;
            public String filePath;
            public String sizeText;
            public int width;
            public int height;
            // 单位毫秒
            public long durationMillis;
            public String dateText;
            public String durationText;
            public Bitmap thumbnail;
        }

        private MediaMetadataRetriever retriever;
        private VideoInfoLoader() {
            retriever = new MediaMetadataRetriever();
        }
        private static VideoInfoLoader instance;
        private static final Object lock = new Object();

        /**
         * Checks without the lock first, then checks again inside the lock, so two threads racing
         * on first use create one instance.
         */
        public static VideoInfoLoader getInstance() {
            if (null == instance) {
                synchronized (lock) {
                    if (null == instance) {
                        instance = new VideoInfoLoader();
                    }
                }
            }
            return instance;
        }

        /**
         * 提取视频基础信息
         */
        public VideoInfo load(File videoFilename) {
            // Requests size, duration and date but not dimensions or thumbnail; these are the only
            // values the list rows display.
            return loadInfo(videoFilename, true, false, true, true, false);
        }

        /**
         * Returns null only for a null or missing file; otherwise it returns a VideoInfo with name
         * and path set. Each requested part has its own failure handling, which mostly falls back
         * to "未知", so one bad field does not cancel the others.
         */
        public VideoInfo loadInfo(File videoFilename, boolean getSize, boolean getWH, boolean getDuration, boolean getTime, boolean getThumbnail) {
            if (videoFilename == null || !videoFilename.exists())
                return null;
            VideoInfo v = new VideoInfo();
            v.fileName = videoFilename.getName();
            v.filePath = videoFilename.getAbsolutePath();

            if (getSize) {
                try {
                    // Bytes are divided twice by 1024 to get megabytes before formatDecimal.
                    // Example: 5242880 bytes becomes 5.0 before formatting.
                    v.sizeText = AppUtils.formatDecimal((double) videoFilename.length() / 1024 / 1024) + "M";
                } catch (Exception e) {
                    e.printStackTrace();
                    v.sizeText = "未知";
                }
            }
            // 设置视频源
            MediaMetadataRetriever retriever = null;
            try {
                // Reuses the cached retriever and recreates it if release has cleared the field.
                retriever = this.retriever;
                if (null == retriever) {
                    retriever = new MediaMetadataRetriever();
                    this.retriever = retriever;
                }
                // If the source cannot be opened, control jumps to the outer catch. That catch
                // marks the duration unknown and skips dimensions, duration and the metadata date.
                retriever.setDataSource(videoFilename.getAbsolutePath());
                // 1. 分辨率（宽和高）
                if (getWH) {
                    String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // Dimensions are parsed only when both values exist; otherwise width and
                    // height stay 0.
                    if (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) {
                        v.width = Integer.parseInt(widthStr);
                        v.height = Integer.parseInt(heightStr);
                    }
                }
                // 2. 时长（单位：毫秒，需转换为时分秒）
                if (getDuration) {
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // More than three digits means at least 1000 ms, so the value is formatted.
                    // Example: "1500" is stored as 1500 ms and passed to formatDuration. A shorter
                    // numeric value such as "999" only shows "0秒", and a non-numeric value shows
                    // "未知".
                    if (!TextUtils.isEmpty(durationStr) && durationStr.length() > 3) {
                        try {
                            long durationMs = Long.parseLong(durationStr);
                            v.durationMillis = durationMs;
                            v.durationText = TimeUtil.formatDuration(durationMs, 4);
                        } catch (Exception e) {
                            e.printStackTrace();
                            v.durationText = "未知";
                        }
                    } else if (!TextUtils.isEmpty(durationStr)){
                        try {
                            Integer.parseInt(durationStr);
                            v.durationText = "0秒";
                        } catch (Exception e) {
                            e.printStackTrace();
                            v.durationText = "未知";
                        }
                    } else {
                        v.durationText = "未知";
                    }
                }
                // 3. 创建时间（通常从元数据或文件属性获取）
                if (getTime) {
                    String creationDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    // The metadata date is used only when it is longer than 10 characters and does
                    // not start with "190". Otherwise dateText stays empty and the file's
                    // modification time is used further down.
                    if (!TextUtils.isEmpty(creationDate) && creationDate.length() > 10 && !creationDate.startsWith("190")) {
                        if (creationDate.contains("T")) {
                            String d = creationDate;
                            // The pattern yyyyMMdd'T'HHmmss renders as 8+1+6 = 15 characters, so
                            // anything after the first 15, such as fractional seconds or a zone
                            // suffix, is cut before parsing.
                            if (creationDate.length() > 15) {
                                d = creationDate.substring(0, 15);
                            }
                            try {
                                v.dateText = TimeUtil.convertDateFormat(d, "yyyyMMdd'T'HHmmss", "yyyy-MM-dd HH:mm:ss");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Dates without a 'T' are parsed with a space-separated
                                // year-month-day pattern. If parsing fails, dateText stays empty
                                // and the modification-time fallback applies.
                                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd", Locale.getDefault());
                                Date date = sdf.parse(creationDate);
                                v.dateText = TimeUtil.formatDate(date);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                v.durationText = "未知";
            }
            // Frame extraction errors are swallowed and leave thumbnail null.
            if (getThumbnail) {
                try {
                    v.thumbnail = retriever.getFrameAtTime(0); // 获取第0毫秒及对应位置的帧
                } catch (Exception e) {
                }
            }
            // Runs whenever a date was requested but none was produced by the metadata, whether it
            // was missing, rejected or unparseable.
            if (getTime && TextUtils.isEmpty(v.dateText)) {
                try {
                    v.dateText = TimeUtil.formatTimestamp(videoFilename.lastModified());
                } catch (Exception e) {
                    e.printStackTrace();
                    v.dateText = "未知";
                }
            }

            return v;
        }

        /**
         * Clears the field after releasing it so the next loadInfo creates a new retriever; if
         * release throws, the field stays set.
         */
        public void release() {
            if (null != retriever) {
                try {
                    retriever.release();
                    retriever = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every reload, load-state and delayed task in this activity goes through this handler, and
     * the MSG_ codes below are the values onMessageReceived switches on.
     */
    private final WeakMessageHandler mHandler = new WeakMessageHandler(this);
    private FileObserver fileObserver;
    private static final String TAG = "AlbumVideosActivity";
    private static final int MSG_LOAD_VIDEOS = 1;
    /**
     * The codes resolve to 1, 11, 12 and 13, so all four are distinct.
     */
    private static final int MSG_START_LOAD = MSG_LOAD_VIDEOS + 10;
    private static final int MSG_LOAD_FAILED = MSG_START_LOAD + 1;
    private static final int MSG_FINISH_LOAD = MSG_LOAD_FAILED + 1;
    /**
     * Set for 500 ms after a single delete. While it is set, the file observer cancels pending
     * reloads and schedules none, so the activity's own deletion does not trigger a full reload.
     */
    private boolean pendingReload;
    /**
     * Set when the observer fires while the activity is inactive; onResume turns it into a single
     * reload.
     */
    private boolean pendingReloadOnResume;
    private final VideoListAdapter mAdapter = new VideoListAdapter();
    /**
     * The last loaded list, or null after a failed load. onItemSelected does nothing while it is
     * null.
     */
    private List<VideoInfoLoader.VideoInfo> mFileList;
    /**
     * The default of 200 is replaced in onCreate by the platform's short animation time.
     */
    private long animDuration = 200;

    TextView backButton;
    TextView titleView;
    TextView editButton;
    TextView pathView;
    RecyclerView recyclerView;
    View bottomBar;
    TextView selectAllButton;
    TextView deleteAllButton;

    /**
     * Runs on the handler's thread, so the adapter is changed only here and not on the loader
     * thread. Both the finish and failure cases remove the cover and rebind the whole list.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (null == msg)
            return;
        switch (msg.what) {
            case MSG_LOAD_VIDEOS: {
                this.loadVideosInBackground();
                break;
            }
            case MSG_FINISH_LOAD: {
                removeCoverOnUi();
                final List<VideoInfoLoader.VideoInfo> ret = (List<VideoInfoLoader.VideoInfo>) (msg.obj != null ? msg.obj : null);
                mFileList = ret;
                mAdapter.setVideos(ret);
                mAdapter.notifyDataSetChanged();
                break;
            }
            case MSG_START_LOAD: {
                showDefaultCover();
                break;
            }
            case MSG_LOAD_FAILED: {
                removeCoverOnUi();
                mFileList = null;
                mAdapter.setVideos(null);
                mAdapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The suffix check is case-insensitive through toLowerCase, so "CLIP.MP4" is accepted. The
     * directory argument is not consulted.
     */
    private static boolean acceptMp4Filename(File dir, String name) {
        final String ext = ".mp4";
        return name.toLowerCase().endsWith(ext);
    }
    /**
     * Orders files by ascending modification time, with null placed first. It returns the sign of
     * the difference instead of casting the long difference to int, which would truncate large
     * gaps; for example, a delta of 5000000000 ms would wrap as an int.
     */
    private static int compareByLastModified(File f1, File f2) {
        if (f1 == f2)
            return 0;
        if (null == f1)
            return -1;
        if (null == f2)
            return 1;
        final long delta = f1.lastModified() - f2.lastModified();
        if (0 == delta)
            return 0;
        return delta > 0 ? 1 : -1;
    }
    /**
     * Runs on the executor thread and reports back only through handler messages. If neither
     * directory exists it posts a failure and no list is sent.
     */
    private void loadVideos() {
            final File view_dir = new File(RecorderActivity.getVideoDirectory());
            final File view_legacy_dir = RecorderActivity.getLegacyVideoDirectory();
            if (!view_dir.exists() && !view_legacy_dir.exists()) {
                mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
                return;
            }

            // listFiles returns null when the path is not a readable directory, which the null
            // check covers.
            File[] view_files = view_dir.listFiles((dir, name) -> acceptMp4Filename(dir, name));
            ArrayList<File> view_array_files = new ArrayList<>();
            if (null != view_files) {
                for (File file : view_files) {
                    // Files smaller than 1024 bytes are not listed.
                    if (file.length() < 1024) {
                        continue;
                    }
                    view_array_files.add(file);
                }
            }

            if (view_legacy_dir.exists()) {
                final File[] legacy_list = view_legacy_dir.listFiles((dir, name) -> acceptMp4Filename(dir, name));
                if (null != legacy_list) {
                    for (File file : legacy_list) {
                        if (file.length() < 1024) {
                            continue;
                        }
                        view_array_files.add(file);
                    }
                }
            }

            // Sorted oldest first here; setVideos later reverses the order for display.
            Collections.sort(view_array_files, (f1, f2) -> {
                return compareByLastModified(f1, f2);
            });

            List<VideoInfoLoader.VideoInfo> view_array = new ArrayList<>();
            for (File file : view_array_files) {
                // The file is non-null here, so load returns null only if the file was removed
                // between listing and loading.
                final VideoInfoLoader.VideoInfo v = VideoInfoLoader.getInstance().load(file);
                if (null != v) {
                    view_array.add(v);
                }
            }

            // obtain binds the message to mHandler, and sendToTarget delivers the list to the
            // MSG_FINISH_LOAD case.
            Message msg = Message.obtain(mHandler, MSG_FINISH_LOAD, view_array);
            msg.sendToTarget();
    }
    /**
     * The start message is queued before the task is submitted, so the cover is shown first. If
     * submission throws, a failure message clears the cover and the list.
     */
    private void loadVideosInBackground() {
        mHandler.sendEmptyMessage(MSG_START_LOAD);
        try {
            TaskExecutor.getInstance().execute(() -> {
                loadVideos();
            });
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
    }

    private void handleIntent(Bundle extras) {
    }

    /**
     * initViews must run before initVideoList, which uses the views it finds. The observer is
     * started before the first load is requested so file changes during that load still schedule a
     * reload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(null == savedInstanceState ? getIntent().getExtras() : savedInstanceState);
        setContentView(R.layout.activity_album_videos);
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        initViews();

        initVideoList();
        // Posting runs after the first layout pass, so the bar has a measured height when it is
        // moved off screen; hideBottomBar falls back to a dimension if the height is still 0.
        bottomBar.post(() -> {
            hideBottomBarImmediately();
        });
        startFileObserver();
        mHandler.sendEmptyMessage(MSG_LOAD_VIDEOS);
    }

    /**
     * Releases the singleton's retriever and stops the observer so it stops posting reloads.
     */
    @Override
    protected void onDestroy() {
        VideoInfoLoader.getInstance().release();
        if (null != fileObserver) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        super.onDestroy();
    }


    /**
     * mBackPressed is read and reset before the double-click check, so each key-up consumes the
     * flag. Back takes effect only when the flag was set, and the back key-up is consumed in both
     * cases.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bBackPressed = mBackPressed;
        mBackPressed = false;
        if (isDoubleClick()) {
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (bBackPressed) {
                // 处理按键事件
                handleBack();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs one reload when files changed while the activity was inactive, then clears the flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pendingReloadOnResume) {
            pendingReloadOnResume = false;
            mHandler.sendEmptyMessage(MSG_LOAD_VIDEOS);
        }
    }

    /**
     * Watches only the main video directory, not the legacy one. FileObserver delivers events on
     * its own thread; the handler moves the work back to the handler's thread.
     */
    private void startFileObserver() {
        try {
            fileObserver = new FileObserver(RecorderActivity.getVideoDirectory(), FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.MOVE_SELF) {
                @Override
                public void onEvent(int event, String path) {
                    AppConstants.logVerbose(TAG, "FileObserver:" + event);
                    if (mActive) {
                        // Debounce: each event cancels the pending reload and posts a new one 1000
                        // ms later. Example: three events 200 ms apart give one reload 1 s after
                        // the third.
                        mHandler.removeMessages(MSG_LOAD_VIDEOS);
                        if (!pendingReload) {
                            mHandler.sendEmptyMessageDelayed(MSG_LOAD_VIDEOS, 1000);
                        }
                    } else {
                        pendingReloadOnResume = true;
                    }
                }
            };
            fileObserver.startWatching(); // 开始监听
        } catch (Exception e) {
            // If the observer cannot be created, the list simply stops refreshing on its own; a
            // failed observer does not stop loading.
            e.printStackTrace();
        }
    }

    /**
     * Shortens the displayed save path by replacing the storage root prefix with "内部存储" and adding
     * a trailing slash. Example: a directory equal to root + "/videos" is shown as 内部存储/videos/.
     */
    private void initVideoList() {
        titleView.setText("我的视频");
        editButton.setVisibility(View.INVISIBLE);
        String value = RecorderActivity.getVideoDirectory();
        File root = BApp.getFilesDirOrCache(BApp.getInstance());
        if (root != null && value != null) {
            int pos = value.indexOf(root.getAbsolutePath());
            if (pos >= 0) {
                value = "内部存储" + value.substring(root.getAbsolutePath().length());
                if (!value.endsWith("/")) {
                    value = value + "/";
                }
            }
        }
        pathView.setText("保存路径：" + value);

        mAdapter.setItemEventListener(new VideoListAdapter.ItemEventListener() {
            @Override
            public void onItemSelected(VideoListAdapter.VideoViewHolder holder, VideoInfoLoader.VideoInfo videoInfo, int position) {
                if (null == mFileList) {
                    return;
                }
                // onItemClick calls this before its notifyDataSetChanged, so the 20 ms delay makes
                // the scroll run after the expanded row has been rebound.
                mHandler.postDelayed(() -> {
                    scrollIntoView(holder, position);
                }, 20);
            }
            @Override
            public void onDelete(VideoListAdapter.VideoViewHolder holder, VideoInfoLoader.VideoInfo videoInfo, int position) {
                confirmDelete(videoInfo);
            }
            @Override
            public void onShare(VideoListAdapter.VideoViewHolder holder, VideoInfoLoader.VideoInfo videoInfo, int position) {
                shareVideoFromList(videoInfo);
            }
            @Override
            public void onPlay(VideoListAdapter.VideoViewHolder holder, VideoInfoLoader.VideoInfo videoInfo, int position) {
                if (null != videoInfo && !TextUtils.isEmpty(videoInfo.filePath)) {
                    File file = new File(videoInfo.filePath);
                    playVideo(file);
                }
            }
            // Asks the layout manager to bring the row's whole rectangle on screen, so the newly
            // shown panel is visible, then smooth-scrolls to the position.
            private void scrollIntoView(VideoListAdapter.VideoViewHolder holder, int position) {
                RecyclerView recyclerView = AlbumVideosActivity.this.recyclerView;
                if (recyclerView != null) {
                    View view = holder.itemView;
                    Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    if (AlbumVideosActivity.this.recyclerView.getLayoutManager() != null) {
                        AlbumVideosActivity.this.recyclerView.getLayoutManager().requestChildRectangleOnScreen(recyclerView, view, rect, false, false);
                    }
                    AlbumVideosActivity.this.recyclerView.smoothScrollToPosition(position);
                }
            }

            @Override
            public void onLongPress(VideoInfoLoader.VideoInfo videoInfo) {
                onVideoItemLongPress(videoInfo);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        BaseActivity.disableItemAnimation(recyclerView);
        recyclerView.setAdapter(mAdapter);
        refreshEditState();
    }

    private void onVideoItemLongPress(VideoInfoLoader.VideoInfo videoInfo) {
    }


    /**
     * All four buttons go to onViewClicked, which picks the action by view id.
     */
    private void initViews() {
        backButton = (TextView) findViewById(R.id.btn_titlebar_back);
        titleView = (TextView) findViewById(R.id.tv_titlebar_title);
        editButton = (TextView) findViewById(R.id.btn_titlebar_next);
        pathView = (TextView) findViewById(R.id.folderView);
        recyclerView = (RecyclerView) findViewById(R.id.data_list_layout);
        bottomBar = findViewById(R.id.layout_bottom_bar);
        selectAllButton = (TextView) findViewById(R.id.txt_select_all);
        deleteAllButton = (TextView) findViewById(R.id.txt_delete_all);
        backButton.setOnClickListener(this::onViewClicked);
        editButton.setOnClickListener(this::onViewClicked);
        selectAllButton.setOnClickListener(this::onViewClicked);
        deleteAllButton.setOnClickListener(this::onViewClicked);
    }

    /**
     * Back first leaves multi-select mode and only finishes the activity when not in that mode.
     */
    private void handleBack() {
        if (mAdapter.isSelectionMode()) {
            mAdapter.setMultiSelectMode(false); // 退出多选模式
            refreshEditState();
        } else {
            finish();
        }
    }

    /**
     * Does nothing while the list is empty.
     */
    private void toggleEditMode() {
        if (mAdapter.getItemCount() > 0) {
            mAdapter.setMultiSelectMode(!mAdapter.isSelectionMode());
            refreshEditState();
        }
    }

    /**
     * Makes the bar visible, then slides it from one bar height below its position back to 0. The
     * dimension is used when the bar has not been laid out yet.
     */
    private void showBottomBar() {
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        int height = bottomBar.getHeight();
        if (height <= 0) {
            height = getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);
        }
        ObjectAnimator a = ObjectAnimator.ofFloat(bottomBar, "translationY", height, 0);
        a.setDuration(animDuration);
        a.start();

    }

    /**
     * Slides the bar down by its height without changing its visibility. The immediate case uses 0
     * ms; otherwise the duration is 1.5 times animDuration, for example 200 becomes 300 ms.
     */
    private void hideBottomBar(boolean immediately) {
        int height = bottomBar.getHeight();
        if (height <= 0) {
            height = getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);
        }
        ObjectAnimator a = ObjectAnimator.ofFloat(bottomBar, "translationY", 0, height);
        a.setDuration(immediately ? 0 : animDuration * 3 / 2);
        a.start();

    }

    private void hideBottomBarImmediately() {
        hideBottomBar(true);
    }

    /**
     * Syncs the edit button label and bottom bar with the adapter's mode, then rebinds every row.
     */
    private void refreshEditState() {
        if (mAdapter.isSelectionMode()) {
            editButton.setText("取消");
            showBottomBar(); // 显示底边栏
        } else {
            editButton.setText("编辑");
            // 隐藏底边栏
            hideBottomBar(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void playVideo(File file) {
        try {
            Uri uri = Uri.fromFile(file);
            VideoPlayActivity.start(AlbumVideosActivity.this, uri);
        } catch (Exception e) {
            AppLogger.logThrowable(TAG, e);
        }
    }

    /**
     * Tries a share Uri from ShareHelper when FileProvider is supported, then falls back to
     * FileUtil. A toast is shown only when both return null; missing files return without
     * feedback.
     */
    private void shareVideoFromList(VideoInfoLoader.VideoInfo videoInfo) {
        if (null == videoInfo || TextUtils.isEmpty(videoInfo.filePath)) {
            return;
        }
        File file = new File(videoInfo.filePath);
        if (!file.exists()) {
            return;
        }

        Uri fileUri = null;
        if (AppUtils.isFileProviderSupported()) {
            try {
                fileUri = ShareHelper.getShareUri(getApplicationContext(), file);
            } catch (Exception e) {
                AppLogger.logErrorWithTrace(TAG, "获取文件分享uri异常:" + videoInfo.filePath, e);
            }
        }
        if (fileUri == null) {
            fileUri = FileUtil.getUriForFile(AlbumVideosActivity.this, file);
        }
        if (fileUri == null) {
            showToastLong("分享出错了!");
            return;
        }
        ShareHelper.shareFileIntent(AlbumVideosActivity.this, videoInfo.fileName, fileUri, "video/mp4");
    }

    /**
     * A static entry point for other activities; it checks the info and then delegates by path and
     * name.
     */
    public static void shareVideoInfo(@NonNull BaseActivity activity, VideoInfoLoader.VideoInfo videoInfo) {
        if (null == videoInfo || TextUtils.isEmpty(videoInfo.filePath)) {
            return;
        }
        shareVideoFile(activity, videoInfo.filePath, videoInfo.fileName);
    }

    /**
     * Resolves the Uri in the same order as shareVideoFromList, but reports errors through the
     * given activity.
     */
    public static void shareVideoFile(@NonNull BaseActivity activity, String filePath, String fileName) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        Uri fileUri = null;
        if (AppUtils.isFileProviderSupported()) {
            try {
                fileUri = ShareHelper.getShareUri(activity.getApplicationContext(), file);
            } catch (Exception e) {
                AppLogger.logErrorWithTrace(TAG, "获取文件分享uri异常:" + filePath, e);
            }
        }
        if (fileUri == null) {
            fileUri = FileUtil.getUriForFile(activity, file);
        }
        if (fileUri == null) {
            activity.showToastLong("分享出错了！");
            return;
        }
        ShareHelper.shareFileIntent(activity, fileName, fileUri, "video/mp4");
    }

    /**
     * Cancel leaves everything unchanged. Confirm raises pendingReload before the file is deleted,
     * so the observer event from that deletion is ignored, and lowers it 500 ms later.
     */
    private void confirmDelete(VideoInfoLoader.VideoInfo a) {
        new ConfirmDialog(AlbumVideosActivity.this, "删除此视频?", "取消", "删除", new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                pendingReload = true;
                mAdapter.removeVideo(a);
                mHandler.postDelayed(() -> {
                    pendingReload = false;
                }, 500);
            }
        }).show();
    }

    /**
     * Ignores rapid repeat clicks. Select-all works as a toggle: when everything is selected it
     * clears the live selection list and rebinds; otherwise it selects every item.
     */
    public void onViewClicked(View view) {
        if (isDoubleClick()) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.btn_titlebar_back) {
            handleBack();
        } else if (id == R.id.btn_titlebar_next) {
            toggleEditMode();
        } else if (id == R.id.txt_select_all) {
            if (mAdapter.isAllSelected()) {
                mAdapter.getSelectedItemsList().clear();
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.selectAllItems();
            }
        } else if (id == R.id.txt_delete_all) {
            // Batch deletion of the selection is not performed here
            mAdapter.getSelectedItemsList().isEmpty();
        }
    }

    /**
     * Does nothing when given a null context.
     */
    public static void launch(Context activity) {
        if (null == activity)
            return;
        Intent i = new Intent(activity, AlbumVideosActivity.class);
        activity.startActivity(i);
    }

    /**
     * Adds equal spacing on all four sides of every item. In vertical GridLayoutManager lists it
     * also adds extra top spacing to the first row and extra bottom spacing to the last row.
     */
    private static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        final int spacing;
        private int bottomSpacing;
        private int topSpacing;

        GridSpacingDecoration(int i) {
            this.spacing = i;
        }

        /**
         * Finds the first index of the last row from the item count. Example: 7 items in 3 columns
         * gives remain 1 and start 6, so only position 6 is in the last row; 6 items give start 3,
         * so positions 3 to 5 are.
         */
        private boolean isLastRow(int itemPosition, int spanCount, int itemCount) {
            int remain = itemCount % spanCount;
            int start = 0;
            if (remain == 0) {
                // 刚好多行
                start = itemCount - spanCount;
            } else {
                // 最后一行空缺
                start = itemCount - remain;
            }
            if (itemPosition < start)
                return false;
            else
                return true;
        }

        /**
         * Both setters return this so they can be chained after the constructor.
         */
        GridSpacingDecoration setBottomSpacing(int i) {
            this.bottomSpacing = i;
            return this;
        }

        GridSpacingDecoration setTopSpacing(int i) {
            this.topSpacing = i;
            return this;
        }

        /**
         * The first-row and last-row checks assume each item fills one span, so rows with wider
         * items would be misjudged. The extra spacing applies only when some extra spacing is set
         * and the layout manager is a vertical GridLayoutManager.
         */
        @Override
        public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            rect.set(this.spacing, this.spacing, this.spacing, this.spacing);
            if (this.bottomSpacing > 0 || this.topSpacing > 0) {
                if (parent.getLayoutManager() instanceof GridLayoutManager) {
                    GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
                    if (null == layoutManager)
                        return;
                    final int spanCount = layoutManager.getSpanCount();
                    final boolean col = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex() == 0;
                    final int itemPosition = parent.getChildLayoutPosition(view);
                    final boolean firstRow = itemPosition < spanCount;
                    final boolean lastRow = isLastRow(itemPosition, spanCount, layoutManager.getItemCount());
                    if (this.topSpacing > 0 && GridLayoutManager.VERTICAL == layoutManager.getOrientation()) {
                        if (firstRow) {
                            rect.top += this.topSpacing;
                        }
                    }
                    if (this.bottomSpacing > 0 && GridLayoutManager.VERTICAL == layoutManager.getOrientation()) {
                        if (lastRow) {
                            rect.bottom += this.bottomSpacing;
                        }
                    }
                }
            }
        }
    }
}
