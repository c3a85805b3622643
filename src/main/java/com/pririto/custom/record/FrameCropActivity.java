/*
 * Finishes a recording after capture: it takes the recorded video, crop rectangles, encoder
 * settings and an optional music URL, optionally mixes downloaded music into the video, copies the
 * result into the recordings directory and shows a result panel. onCreate restores this state and
 * posts MSG_MUSIC_DOWNLOAD to muxHandler. downloadMusicThenMux then saves directly, polls every
 * 500 ms for the music file, or starts muxing on a new thread. MuxCallbackAdapter turns muxer
 * events into handler messages, and MSG_MUX_END copies the output and shows the result, falling
 * back to the unmixed video. Flags such as muxComplete, savedPath and musicSaved go into the
 * instance state, so a recreated activity shows the result instead of starting again.
 */
package com.pririto.custom.record;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.album.AlbumVideosActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.model.RequestBase;
import com.pririto.custom.record.glec.MediaEncoder;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.Base64Utils;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.TaskExecutor;
import com.pririto.custom.util.TimeUtil;
import com.pririto.custom.video.VideoPlayActivity;
import com.pririto.photoprint.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 帧裁剪
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FrameCropActivity extends BaseActivity implements CustomDialogFragment.OnDialogButtonListener {
    private static final String TAG = "FrameCropActivity";

    /**
     * These keys serve both the launch intent extras and the saved instance state, which lets
     * restoreState read either bundle the same way.
     */
    private static final String KEY_ORIG_RECT = "EXTRA_ORIG_RECT";
    private static final String KEY_TARGET_RECT = "EXTRA_TARGET_RECT";
    private static final String KEY_RECORDER_RECT = "EXTRA_RECORDER_RECT";

    private static final String KEY_ORIG_FILE = "EXTRA_ORIG_FILE";
    private static final String KEY_TARGET_FILE = "EXTRA_TARGET_FILE";

    private static final String KEY_VIDEO_BITRATE = "EXTRA_VIDEO_BITRATE";
    private static final String KEY_VIDEO_FRAMERATE = "EXTRA_VIDEO_FRAMERATE";
    private static final String KEY_VIDEO_IFRAMEINTERVAL = "EXTRA_VIDEO_IFRAMEINTERVAL";

    private static final String KEY_MUSIC_URL = "EXTRA_MUSIC_URL";
    /**
     * The KEY_MUX_* entries are written only by onSaveInstanceState; launch never sets them, so a
     * first start reads false or null for each.
     */
    private static final String KEY_MUX_STARTED = "EXTRA_MUX_STARTED";
    private static final String KEY_MUX_V_FILE = "EXTRA_MUX_V_FILE";
    private static final String KEY_MUX_RESULT = "EXTRA_MUX_RESULT";
    private static final String KEY_MUX_COMPLETE = "EXTRA_MUX_COMPLETE";

    /**
     * Gates the warning logs in runMuxer and startMux.
     */
    private static final boolean DEBUG = true;

    /**
     * Static, so it is shared by every instance in the process; it is set only after a response to
     * an upload that had a preview file, and uploadPreviewImage returns early once it is true.
     */
    private static boolean sUploaded = false;

    /**
     * Every MSG_ code is sent through muxHandler and handled in onMessageReceived;
     * MSG_MUSIC_DOWNLOAD is re-sent with a delay while the music file is still missing.
     */
    private static final int MSG_MUSIC_DOWNLOAD = 3;
    private static final int MSG_MUX_START = 10;
    private static final int MSG_MUX_PROGRESS = 11;
    private static final int MSG_MUX_SUCCESS = 12;
    private static final int MSG_MUX_FAILED = 13;
    private static final int MSG_MUX_END = 14;

    private Rect origRect;
    private Rect targetRect;
    /**
     * restoreState trims this rect so its height, and its width unless the width is 1080, is a
     * multiple of 16.
     */
    private Rect recorderRect; //真实录制大小

    private String originPath;
    private String targetName;

    private int videoBitrate;
    private int videoFrameRate;
    private int iFrameInterval;

    private String musicUrl;

    /**
     * mainHandler is used only to post the preview upload, while muxHandler carries every MSG_
     * code; both are built with this activity.
     */
    private WeakMessageHandler mainHandler = new WeakMessageHandler(this);
    private WeakMessageHandler muxHandler = new WeakMessageHandler(this);

    /**
     * Non-null only when restoreState found the recording at originPath and all three rects valid;
     * onCreate finishes when it is null, and onDestroy deletes it unless the configuration is
     * changing.
     */
    private File videoFile;

    /**
     * Once true, the back key closes the screen at once instead of asking for a second press.
     */
    private boolean finished = false;
    /**
     * Holds a System.nanoTime reading, not a wall-clock time, so it is compared only against later
     * nanoTime values.
     */
    private long lastBackPressTime = 0;

    private TextView statusText;

    private ProgressBar progressBar;
    private View successView;
    private View cancelView;
    private View statusLayout;

    private String userAccount;

    /**
     * Set by startMux so muxing begins at most once per activity; because it is saved in the
     * instance state, a recreated activity will not start a second mux.
     */
    private boolean muxStarted;

    /**
     * Cleared in runMuxer and set from onSuccess on the muxer thread and again by MSG_MUX_SUCCESS;
     * MSG_MUX_END passes it on as the music-saved result.
     */
    private boolean muxSucceeded;

    //已处理文件
    private String savedPath;
    //是否保存音乐成功
    private boolean musicSaved;

    /**
     * Set in showSaveResult; when it comes back true from saved state, onCreate shows the stored
     * result instead of processing again.
     */
    private boolean muxComplete = false;

    //view被销毁，需要停止合成
    private boolean destroyed = false;

    /**
     * Set only by startMusicDownload; when the music URL does not start with "http" it stays 0, so
     * the waiting time computed in downloadMusicThenMux is already far above 120 s and the video
     * is saved without music.
     */
    private long downloadStartTime;

    /**
     * Created lazily by getMuxCacheDir.
     */
    private File muxCacheDir;

    @Override
    public void setupImmersiveBar() {
        hideStatusBar();
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) {
            return;
        }

        switch (msg.what) {
            case MSG_MUX_START: {
                AppConstants.logInfo(TAG, "合成开始!");
            }
            break;

            case MSG_MUX_PROGRESS: {
                AppConstants.logInfo(TAG, "合成进度：" + msg.arg1);
                if (progressBar != null) {
                    progressBar.setProgress(msg.arg1);
                }
            }
            break;

            case MSG_MUX_SUCCESS: {
                muxSucceeded = true;
                AppConstants.logInfo(TAG, "合成成功!");
            }
            break;

            case MSG_MUX_FAILED: {
                AppConstants.logInfo(TAG, "合成失败!");
            }
            break;

            // The mux output is copied into the recordings directory; when that works, the
            // temporary output in the mux cache is deleted and the result is shown with
            // muxSucceeded as the music flag. When the copy returns null, runSaveAsync saves the
            // original recording without music instead.
            case MSG_MUX_END: {
                finished = true;
                AppConstants.logInfo(TAG, "合成结束!");
                showToastLong("保存成功!");
                MuxTask task = (MuxTask) msg.obj;
                File orig = new File(task.outputPath);
                String newPath = moveToRecordings(task.outputPath);
                if (!TextUtils.isEmpty(newPath)) {
                    orig.delete();
                    showSaveResult(newPath, muxSucceeded);
                } else {
                    runSaveAsync(muxSucceeded);
                }
            }
            break;

            // obj carries the recording path; a null path ends the screen.
            case MSG_MUSIC_DOWNLOAD: {
                String originPath = (String) msg.obj;
                if (originPath != null) {
                    downloadMusicThenMux(originPath);
                } else {
                    finishActivity();
                }
            }
            break;
            default:
        }
    }

    /**
     * finishSave runs on TaskExecutor and posts its result back with runOnUiThread, so
     * showSaveResult always touches views on the UI thread.
     */
    private void runSaveAsync(final boolean musicSuccess) {
        TaskExecutor.getInstance().execute(() -> finishSave(musicSuccess));
    }

    private void onSaveDone(String saveFile, boolean musicSuccess) {
        showSaveResult(saveFile, musicSuccess);
    }

    /**
     * Copies originPath, the unmixed recording, and then deletes the recording; an exception is
     * only printed, so no result panel appears in that case.
     */
    private void finishSave(boolean musicSuccess) {
        try {
            String saveFile = moveToRecordings(originPath);
            videoFile.delete();
            runOnUiThread(() -> onSaveDone(saveFile, musicSuccess));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the copied file's path, or null when the source is missing or the copy is 1024 bytes
     * or smaller; the source itself is left for callers to delete.
     */
    private String moveToRecordings(String originPath) {
        File originVideoFile = new File(originPath);
        if (!originVideoFile.exists()) {
            return null;
        }
        // Without a target name, the current time formatted as yyMMddHHmmss becomes the file name.
        String fileName = TextUtils.isEmpty(targetName) ? TimeUtil.formatDate(new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())) : targetName;
        File destFile = new File(RecorderActivity.getVideoDirectory(), fileName + ".mp4");
        String destFilePath = null;
        int n = 1;
        // Picks the first free name: if "clip.mp4" exists, "clip(1).mp4" is tried, then
        // "clip(2).mp4", and so on.
        while (destFile.exists()) {
            destFile = new File(RecorderActivity.getVideoDirectory(), fileName + "(" + n + ")" + ".mp4");
            n++;
        }
        try {
            FileUtil.copyFile(originVideoFile, destFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Copy errors are swallowed above, so success is judged here from the destination's
        // existence and a size over 1024 bytes; smaller files are deleted.
        if (destFile.exists()) {
            if (destFile.length() > 1024) {
                destFilePath = destFile.getAbsolutePath();
            } else {
                destFile.delete();
            }
        }

        AppUtils.scanFile(getApplicationContext(), destFile.getAbsolutePath());
        return destFilePath;
    }

    private void deleteOriginFile() {
        if (videoFile != null) {
            videoFile.delete();
        }
    }

    /**
     * isDoubleClick ignores a rapid repeat tap before the cancel dialog is shown.
     */
    private void onCancelClick(View view) {
        if (isDoubleClick()) {
            return;
        }

        showCancelDialog();
    }

    /**
     * Dispatches on the tapped view's id, then asks for a media scan of the result whatever was
     * tapped.
     */
    private void onResultClick(String resultPath, View v) {
        int id = v.getId();
        if (id == R.id.btn_all) {
            openAlbum();
        } else if (id == R.id.btn_play) {
            playVideo(new File(resultPath));
        } else if (id == R.id.btn_back) {
            exitActivity();
        }

        AppUtils.scanFile(this, resultPath);
    }

    private void openAlbum() {
        AlbumVideosActivity.launch(FrameCropActivity.this);
    }

    /**
     * Needs a recording and a signed-in account, is skipped once sUploaded is set, and runs only
     * when TipPreferences reports the previous image upload as expired.
     */
    private void uploadPreviewImage() {
        if (videoFile != null && !TextUtils.isEmpty(userAccount)) {
            if (sUploaded) {
                return;
            }
            //是否允许发送
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (!TipPreferences.isRecorderInfoImageExpired(preferences)) {
                return;
            }
            try {
                // The thumbnail is written as a JPEG at quality 60 into a temporary file in the
                // cache directory and recycled in the finally block; if writing fails the file is
                // dropped and the information is sent without an image.
                Bitmap bm = BitmapUtils.getVideoThumbnail(videoFile.getAbsolutePath());
                if (bm == null) {
                    return;
                }
                File imageFile = null;
                BufferedOutputStream bos = null;
                try {
                    imageFile = File.createTempFile("recorder", "temp", getCacheDir());
                    bos = new BufferedOutputStream(new FileOutputStream(imageFile));
                    bm.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (imageFile != null && imageFile.exists()) {
                        imageFile.delete();
                    }
                    imageFile = null;
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (!bm.isRecycled()) {
                        bm.recycle();
                    }
                }

                final File previewFile = imageFile;
                // Pipe-separated details: account, the three rects, build identifiers, SDK and
                // release values, and the encoder capabilities dump.
                final String info = String.format("||user:%s|%s|%s|%s | %s/%s/%s/%s | %s/%s/%s | %s | Codec:%s", userAccount,
                        origRect.toShortString(), targetRect.toShortString(), recorderRect.toShortString(), Build.BRAND, Build.DEVICE, Build.MODEL, Build.ID,
                        Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, 
                        Build.DISPLAY,
                        MediaEncoder.capabilitiesDump
                );
                uploadRecordInfo(userAccount, previewFile, info, preferences);
            } catch (Exception ex) {
                AppLogger.logThrowable(TAG, ex);
            }
        }
    }

    /**
     * Static and package-visible; returns without sending when the account or info is empty or no
     * network is available. info is Base64-encoded into the "strdata" part next to the parts built
     * from RequestBase, and a new Retrofit client is built on every call.
     */
    static void uploadRecordInfo(final String userAccount, final File previewFile, final String info, @NonNull final SharedPreferences preferences) {
        if (TextUtils.isEmpty(userAccount)|| TextUtils.isEmpty(info)) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            return;
        }

        try {
            Map<String, RequestBody> params = DataHelper.createPartMap(new RequestBase(userAccount));
            params.put("strdata", OkHttpUtil.createTextPart(Base64Utils.encode(info.getBytes())));

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            AccountApi service = retrofit.create(AccountApi.class);
            Call<BaseResult> call;
            // The image is attached only when the file exists and holds at least 64 bytes;
            // otherwise the text-only call is made.
            if (previewFile != null && previewFile.exists() && previewFile.length() >= 64) {
                call = service.uploadRecordInfoWithImage(params, OkHttpUtil.createFilePart("image", previewFile));
            } else {
                call = service.uploadRecordInfo(params);
            }
            // The call runs asynchronously; the temporary image is deleted on failure, on response
            // and when building the request throws.
            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    if (previewFile != null && previewFile.exists()) {
                        previewFile.delete();
                    }
                }

                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    // Retrofit calls onResponse for any HTTP reply. The branch depends on whether
                    // previewFile is null, not on which call was made, so a small non-null image
                    // that was left off still sets sUploaded.
                    if (previewFile == null) {
                        RecorderActivity.uploadDisabled = true;
                        TipPreferences.recordSendRecorderInfoTime(preferences);
                    } else {
                        sUploaded = true;
                        TipPreferences.recordSendRecorderInfoImageTime(preferences);
                    }

                    if (previewFile != null && previewFile.exists()) {
                        previewFile.delete();
                    }
                }
            });
        } catch (Exception ex) {
            //异常
            ex.printStackTrace();
            if (previewFile != null && previewFile.exists()) {
                previewFile.delete();
            }
        }
    }

    /**
     * Calls openMainIfRoot before finishing, unlike finishActivity, which only finishes.
     */
    private void exitActivity() {
        openMainIfRoot();
        finish();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Resets the progress bar to 0 of 100, then picks a path: no music URL saves at once with a
     * success flag; otherwise the download status from MusicCache decides.
     */
    private void downloadMusicThenMux(final String originPath) {
        progressBar.setProgress(0);
        progressBar.setMax(100);
        statusText.setText("保存中...");

        if (TextUtils.isEmpty(musicUrl)) {
            //无音乐则直接输完成
            runSaveAsync(true);
            return;
        }

        Context c = getApplicationContext();
        if (c == null) {
            return;
        }
        // The log reads status 0 as downloaded, 1 as downloading, and anything higher as failed.
        int status = MusicCache.getInstance().getDownloadStatus(musicUrl, c);
        AppConstants.logInfo(TAG, "download music:" + (0 == status ? "成功" : (1 == status ? "下载中..." : "下载失败!")));
        // A failed download still saves the video, passing false so the result shows the music
        // failure toast.
        if (status > 1) {
            //下载失败也成功
            runSaveAsync(false);
        } else {
            File musicFile = MusicCache.getInstance().getCacheFile(musicUrl, c);
            // The mux cache directory is cleared before each mux, so older outputs do not build up
            // there.
            if (musicFile.exists()) {
                File cacheDir = getMuxCacheDir(c);
                FileUtil.clearDirectory(cacheDir);
                File outputPath = null;
                try {
                    // When a temporary file cannot be created, the music file's name plus ".mp4"
                    // in the same directory is used.
                    outputPath = File.createTempFile("mux", null, cacheDir);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    outputPath = new File(cacheDir, musicFile.getName() + ".mp4");
                }
                startMux(originPath, musicFile.getAbsolutePath(), outputPath.getAbsolutePath());
            } else {
                // Integer division means waiting ends only at 121 s: 120999 ms gives 120, which is
                // not over 120, while 121000 ms gives 121; until then the check repeats every 500
                // ms.
                final long cost = System.currentTimeMillis() - downloadStartTime;
                if (cost / 1000 > 120) {
                    //最多等待2分钟
                    runSaveAsync(false);
                } else {
                    muxHandler.sendMessageDelayed(muxHandler.obtainMessage(MSG_MUSIC_DOWNLOAD, originPath), 500);
                }
            }
        }
    }

    /**
     * Records the start time for the wait limit in downloadMusicThenMux before asking MusicCache
     * to fetch the file.
     */
    private void startMusicDownload(@NonNull String url) {
        downloadStartTime = System.currentTimeMillis();
        MusicCache.getInstance().prefetch(url, getApplicationContext());
    }

    /**
     * Runs on the thread made by startMux. When create returns null or throws, MSG_MUX_END is
     * posted straight away; otherwise MuxCallbackAdapter posts it from onEnd.
     */
    private void runMuxer(String video, String audio, String dest, final MuxTask task) {
        try {
            AudioCompounder audioCompounder = AudioCompounder.create(video, audio, dest);
            muxSucceeded = false;
            if (audioCompounder != null) {
                AudioCompounder.CompounderCallback callback = new MuxCallbackAdapter(task);
                audioCompounder.mux(callback);
            } else {
                if (DEBUG) {
                    AppConstants.logWarning(TAG, "mux null");
                }
                Message.obtain(muxHandler, MSG_MUX_END, task).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (DEBUG) {
                AppConstants.logWarning(TAG, "mux exception1" + e.getMessage());
            }
            Message.obtain(muxHandler, MSG_MUX_END, task).sendToTarget();
        }
    }

    /**
     * Logged at error level so it shows in filtered logs; if the thread cannot be started,
     * MSG_MUX_END is posted so the save still finishes.
     */
    private void startMux(String videoPath, String audioPath, String dest) {
        AppConstants.logError(TAG, "开始视频合成! v=" + videoPath + ", a=" + audioPath + ", d=" + dest);
        if (muxStarted) {
            return;
        }

        muxStarted = true;
        final MuxTask task = new MuxTask(videoPath, audioPath, dest);
        try {
            new Thread(() -> runMuxer(videoPath, audioPath, dest, task)).start();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (DEBUG) {
                AppConstants.logWarning(TAG, "mux exception2" + ex.getMessage());
            }
            Message.obtain(muxHandler, MSG_MUX_END, task).sendToTarget();
        }
    }

    /**
     * Forwards each muxer event to muxHandler as an MSG_ code, and reports the activity's
     * destroyed flag as cancellation, so onDestroy can stop the muxer.
     */
    private class MuxCallbackAdapter implements AudioCompounder.CompounderCallback {
        private final MuxTask task;
        private int lastProgress;

        private MuxCallbackAdapter(@NonNull MuxTask tsk) {
            task = tsk;
        }

        @Override
        public boolean isCancelled() {
            return destroyed;
        }

        @Override
        public void onStart() {
            Message.obtain(muxHandler, MSG_MUX_START, task.videoPath).sendToTarget();
        }

        @Override
        public void onEnd() {
            AppConstants.logInfo(TAG, "onEnd");
            Message.obtain(muxHandler, MSG_MUX_END, task).sendToTarget();
        }

        @Override
        public void onSuccess() {
            muxSucceeded = true;
            Message.obtain(muxHandler, MSG_MUX_SUCCESS, task.outputPath).sendToTarget();
        }

        @Override
        public void onFailed() {
            Message.obtain(muxHandler, MSG_MUX_FAILED, task.videoPath).sendToTarget();
        }

        @Override
        public void onProgress(long timeMs, long totalTimeMs) {
            // Percentages are truncated: 4500 of 9000 ms gives 50; repeats of the last value are
            // dropped, so at most one message goes out for each whole percent.
            final int progress = (int) ((double) timeMs / totalTimeMs * 100);
            if (lastProgress == progress) {
                return;
            }
            lastProgress = progress;
            Message.obtain(muxHandler, MSG_MUX_PROGRESS, lastProgress, 0, task.videoPath).sendToTarget();
        }
    }

    /**
     * Holds the three paths for one mux; MSG_MUX_END reads outputPath from it.
     */
    public static class MuxTask {
        String videoPath;
        String audioPath;
        String outputPath;

        public MuxTask(String v, String a, String d) {
            videoPath = v;
            audioPath = a;
            outputPath = d;
        }
    }

    /**
     * Returns the "mux" folder under the app cache, creating it again if it was deleted after the
     * first lookup.
     */
    private File getMuxCacheDir(@NonNull Context context) {
        if (muxCacheDir == null) {
            muxCacheDir = new File(context.getCacheDir(), "mux");
        }
        if (!muxCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            muxCacheDir.mkdirs();
        }

        return muxCacheDir;
    }

    /**
     * Accepts either the launch extras or the saved state; missing encoder values default to
     * 1000000, 60 and 1.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        origRect = savedInstanceState.getParcelable(KEY_ORIG_RECT);
        targetRect = savedInstanceState.getParcelable(KEY_TARGET_RECT);
        recorderRect = savedInstanceState.getParcelable(KEY_RECORDER_RECT);

        originPath = savedInstanceState.getString(KEY_ORIG_FILE);
        targetName = savedInstanceState.getString(KEY_TARGET_FILE);

        videoBitrate = savedInstanceState.getInt(KEY_VIDEO_BITRATE, 1000000);
        videoFrameRate = savedInstanceState.getInt(KEY_VIDEO_FRAMERATE, 60);
        iFrameInterval = savedInstanceState.getInt(KEY_VIDEO_IFRAMEINTERVAL, 1);

        musicUrl = savedInstanceState.getString(KEY_MUSIC_URL);
        muxStarted = savedInstanceState.getBoolean(KEY_MUX_STARTED);
        savedPath = savedInstanceState.getString(KEY_MUX_V_FILE);
        musicSaved = savedInstanceState.getBoolean(KEY_MUX_RESULT);
        muxComplete = savedInstanceState.getBoolean(KEY_MUX_COMPLETE);

        // videoFile is set only when the path and all three rects are present and non-empty and
        // the file exists; otherwise onCreate ends the screen.
        if (originPath != null
                && origRect != null && targetRect != null
                && !origRect.isEmpty() && !targetRect.isEmpty()
                && recorderRect != null && !recorderRect.isEmpty()) {
            videoFile = new File(originPath);
            if (!videoFile.exists()) {
                videoFile = null;
            } else {
                // For a width of 1078, 1078 % 16 = 6, so right moves in by 6 to give 1072; a width
                // of exactly 1080 is left alone even though 1080 % 16 = 8. A height of 1000 drops
                // by 8 to 992.
                if (recorderRect.width() != 1080 && recorderRect.width() % 16 != 0) {
                    //宽度对齐到16的倍数
                    int ex = recorderRect.width() % 16;
                    recorderRect.right -= ex;
                }
                if (recorderRect.height() % 16 != 0) {
                    //高度对齐到16的倍数
                    int ex = recorderRect.height() % 16;
                    recorderRect.bottom -= ex;
                }
                // Trimming can empty a small rect, such as a width of 10 becoming 0, and the
                // recording is then treated as invalid.
                if (recorderRect.isEmpty()) {
                    videoFile = null;
                } else {
                    //合成画面的真实rect坐标，显示区域坐标，原始录制区域坐标
                    AppConstants.logError(TAG, "====VideoFileRect:" + origRect.toShortString() + ", showRect:" + targetRect.toShortString() + ", showRecorderRect:" + recorderRect.toShortString());
                }
            }
        }
    }

    /**
     * Must run after setContentView, since it looks up views from the inflated layout.
     */
    private void initViews() {
        statusText = (TextView) findViewById(R.id.txt_recorder_state);
        progressBar = (ProgressBar) findViewById(R.id.record_progress);
        successView = findViewById(R.id.layout_recorder_success);
        cancelView = findViewById(R.id.cancelView);
        statusLayout = findViewById(R.id.statusLayout);
        cancelView.setOnClickListener(this::onCancelClick);
        statusText.setText("处理中...");
    }

    /**
     * 显示保存结果
     */
    private void showSaveResult(String videoPath, boolean musicSaveResult) {
        savedPath = videoPath;
        musicSaved = musicSaveResult;
        muxComplete = true;

        finished = true;
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            showToast("保存失败!");
            finishActivity();
            return;
        }
        // All three buttons share one listener that routes by view id in onResultClick.
        ResultViewHolder holder = new ResultViewHolder(successView);
        final View.OnClickListener clickListener = (v) -> onResultClick(videoPath, v);
        holder.allButton.setOnClickListener(clickListener);
        holder.playButton.setOnClickListener(clickListener);
        holder.backButton.setOnClickListener(clickListener);
        holder.savePathText.setText("视频已保存至" + videoPath);

        if (!musicSaveResult) {
            showToastLong("保存音乐失败!");
        }

        successView.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.INVISIBLE);
        AppConstants.AnalyticsEvents.onEvent(this, "recorder_success", 0);
    }

    /**
     * Looks up the result panel's buttons and path label from the given view.
     */
    static class ResultViewHolder {
        TextView allButton;
        TextView playButton;
        TextView backButton;
        TextView savePathText;

        ResultViewHolder(View resultView) {
            allButton = (TextView) resultView.findViewById(R.id.btn_all);
            playButton = (TextView) resultView.findViewById(R.id.btn_play);
            backButton = (TextView) resultView.findViewById(R.id.btn_back);
            savePathText = (TextView) resultView.findViewById(R.id.txt_save_path);
        }
    }

    /**
     * Builds a file Uri for the player; any exception is only logged.
     */
    private void playVideo(File videoFile) {
        try {
            Uri videoUri = Uri.fromFile(videoFile);
            VideoPlayActivity.start(this, videoUri);
        } catch (Exception ex) {
            AppLogger.logThrowable(TAG, ex);
        }
    }

    /**
     * Its button callbacks arrive in onOkClicked and onCancelClicked.
     */
    private void showCancelDialog() {
        CustomDialogFragment.showWithExtras(getSupportFragmentManager(), "取消录制？", "取消录制", "继续录制", null, null);
    }

    /**
     * Starts the screen only when the context, both crop rects, an existing recording and a target
     * name are valid; otherwise it does nothing. recorderRect and musicUrl are not checked here,
     * but restoreState rejects a null or empty recorderRect.
     */
    public static void launch(Context context,
                              Rect originRect, Rect targetRect, Rect recorderRect,
                              String originPath, String destName,
                              int bitrate, int framerate, int iFrameInterval,
                              String musicUrl) {
        if (context != null
                && originRect != null && !originRect.isEmpty()
                && targetRect != null && !targetRect.isEmpty()
                && !TextUtils.isEmpty(originPath) && new File(originPath).exists()
                && !TextUtils.isEmpty(destName)) {
            Intent intent = new Intent(context, FrameCropActivity.class);
            Bundle extras = new Bundle(8);
            extras.putParcelable(KEY_ORIG_RECT, originRect);
            extras.putParcelable(KEY_TARGET_RECT, targetRect);
            extras.putParcelable(KEY_RECORDER_RECT, recorderRect);

            extras.putString(KEY_ORIG_FILE, originPath);
            extras.putString(KEY_TARGET_FILE, destName);

            extras.putInt(KEY_VIDEO_BITRATE, bitrate);
            extras.putInt(KEY_VIDEO_FRAMERATE, framerate);
            extras.putInt(KEY_VIDEO_IFRAMEINTERVAL, iFrameInterval);

            extras.putString(KEY_MUSIC_URL, musicUrl);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    /**
     * Sets a percentage: 30 of 120 gives 25, any current at or above total gives 100, and a total
     * of zero or less is ignored.
     */
    private void updateProgress(long current, long total) {
        ProgressBar bar = progressBar;
        if (bar == null) {
            return;
        }
        if (total <= 0) {
            return;
        }
        bar.setProgress((int) ((current < total ? current * 1.0f / total : 1.0f) * 100.0f));
    }

    @Override
    public void onOkClicked(String type, String extra) {

    }

    @Override
    public void onCancelClicked(String type, String extra) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent, so a recreated activity gets back its mux flags and
        // result path.
        Bundle extras = savedInstanceState;
        if (extras == null) {
            extras = getIntent().getExtras();
        }
        restoreState(extras);

        if (videoFile == null) {
            showToast("数据错误!");
            finish();
            return;
        }

        userAccount = Account.getUserId();
        //需要已登录帐号
        if (TextUtils.isEmpty(userAccount)) {
            videoFile.delete();
            goLogin();
            finish();
            return;
        }

        {
            setContentView(R.layout.activity_frame_crop);

            initViews();
            if (muxComplete) {
                showSaveResult(savedPath, musicSaved);
            } else {
                // Only URLs starting with "http" are prefetched, but MSG_MUSIC_DOWNLOAD is posted
                // either way, and the upload is posted so it runs after onCreate returns.
                if (!TextUtils.isEmpty(musicUrl) && musicUrl.startsWith("http")) {
                    startMusicDownload(musicUrl);
                }
                Message.obtain(muxHandler, MSG_MUSIC_DOWNLOAD, originPath).sendToTarget();
                mainHandler.post(this::uploadPreviewImage);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read by MuxCallbackAdapter.isCancelled, so a running mux is told to stop.
        destroyed = true;
        // The recording is deleted here, except on a configuration change, where the recreated
        // activity goes on from it.
        if (!isChangingConfigurations()) {
            deleteOriginFile();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Dividing the nanoTime difference by 1000000 gives milliseconds, so a second press
            // within 1600 ms, or any press after processing finished, goes through; otherwise a
            // hint appears and the event is consumed.
            if ((System.nanoTime() - lastBackPressTime) / 1000000 < 1600 || finished) {
                return super.onKeyUp(keyCode, event);
            }
            lastBackPressTime = System.nanoTime();
            showToastTop("再按一次取消录制");
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable(KEY_ORIG_RECT, origRect);
        outState.putParcelable(KEY_TARGET_RECT, targetRect);
        outState.putParcelable(KEY_RECORDER_RECT, recorderRect);

        outState.putString(KEY_ORIG_FILE, originPath);
        outState.putString(KEY_TARGET_FILE, targetName);

        outState.putInt(KEY_VIDEO_BITRATE, videoBitrate);
        outState.putInt(KEY_VIDEO_FRAMERATE, videoFrameRate);
        outState.putInt(KEY_VIDEO_IFRAMEINTERVAL, iFrameInterval);

        outState.putString(KEY_MUSIC_URL, musicUrl);

        outState.putBoolean(KEY_MUX_STARTED, muxStarted);
        outState.putString(KEY_MUX_V_FILE, savedPath);
        outState.putBoolean(KEY_MUX_RESULT, musicSaved);
        outState.putBoolean(KEY_MUX_COMPLETE, muxComplete);
        super.onSaveInstanceState(outState);
    }
}
