package com.pririto.custom.album;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririto.custom.define.AppLogger;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.HashUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Downloads the media of a similar-work template (covers, section images and videos, page
 * backgrounds) into a folder and replaces each address in the template with the local file name.
 */
public class SimilarWorkHelper {
    private static final String TAG = "SimilarWorkHelper";

    public static final SimilarWorkHelper instance = new SimilarWorkHelper();

    /**
     * Called on the main thread. onFinish is not called for a cancelled job.
     */
    public interface ProgressListener {
        void onStart();

        void onProgress(int index, int total);

        void onFinish(boolean success);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SimilarWorkHelper() {
    }

    /**
     * Starts the download on a background thread. fullPage templates have no page background
     * images, so backgrounds are left out for them. Cancelling the returned job stops it after the
     * current file.
     */
    @NonNull
    public Job download(@NonNull SimilarTemplate template, @NonNull File dir, boolean fullPage,
                        @NonNull ProgressListener listener) {
        CompletableJob job = JobKt.Job(null);
        mainHandler.post(listener::onStart);
        Thread thread = new Thread(() -> {
            boolean success = downloadAll(template, dir, fullPage, job, listener);
            if (!job.isActive()) {
                return;
            }
            job.complete();
            mainHandler.post(() -> listener.onFinish(success));
        }, "similar-download");
        thread.start();
        return job;
    }

    private boolean downloadAll(SimilarTemplate template, File dir, boolean fullPage, Job job,
                                ProgressListener listener) {
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        List<Runnable> steps = new ArrayList<>();
        boolean[] failed = {false};
        if (!TextUtils.isEmpty(template.getCover())) {
            steps.add(() -> template.setCover(fetch(template.getCover(), dir, failed)));
        }
        if (!TextUtils.isEmpty(template.getFrontCover())) {
            steps.add(() -> template.setFrontCover(fetch(template.getFrontCover(), dir, failed)));
        }
        if (template.getSections() != null) {
            for (SimilarTemplate.SectionItem item : template.getSections()) {
                if (item == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(item.getImage())) {
                    steps.add(() -> item.setImage(fetch(item.getImage(), dir, failed)));
                }
                if (item.getVideo() != null && !TextUtils.isEmpty(item.getVideo().url)) {
                    steps.add(() -> item.setVideoFile(fetch(item.getVideo().url, dir, failed)));
                }
                SimilarTemplate.BackgroundItem bg = item.getBackground();
                if (!fullPage && bg != null && !TextUtils.isEmpty(bg.getImage())) {
                    steps.add(() -> bg.setImage(fetch(bg.getImage(), dir, failed)));
                }
            }
        }
        int total = steps.size();
        for (int i = 0; i < total; i++) {
            if (!job.isActive()) {
                return false;
            }
            steps.get(i).run();
            if (failed[0]) {
                return false;
            }
            final int index = i + 1;
            if (job.isActive()) {
                mainHandler.post(() -> listener.onProgress(index, total));
            }
        }
        return true;
    }

    /**
     * Downloads one address into the folder and returns the file name, which is made from the
     * address so an earlier download is reused. A local name (no scheme) is returned as it is.
     */
    private static String fetch(String url, File dir, boolean[] failed) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return url;
        }
        String name = HashUtil.digest(url) + extensionOf(url);
        File file = new File(dir, name);
        if (file.exists() && file.length() > 0) {
            return name;
        }
        if (!FileUtil.download(url, file, new File(dir, name + ".tmp"), null)) {
            AppLogger.logError(TAG, "download failed:" + url);
            failed[0] = true;
        }
        return name;
    }

    private static String extensionOf(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash && path.length() - dot <= 6) {
            return path.substring(dot);
        }
        return "";
    }
}
