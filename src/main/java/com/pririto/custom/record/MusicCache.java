package com.pririto.custom.record;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.HashUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads background music once into the cache, so it is on the device when a recording is
 * muxed. An address that is not http(s) is taken as a local file.
 */
public class MusicCache {
    public static final int STATUS_DONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_FAILED = 2;

    private static MusicCache instance;

    private final Map<String, Integer> states = new HashMap<>();

    private MusicCache() {
    }

    public static synchronized MusicCache getInstance() {
        if (instance == null) {
            instance = new MusicCache();
        }
        return instance;
    }

    private static boolean isRemote(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Where the music is, or will be once downloaded.
     */
    @NonNull
    public File getCacheFile(@NonNull String url, @NonNull Context context) {
        if (!isRemote(url)) {
            return new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
        }
        String name = HashUtil.digest(url);
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
            name += path.substring(dot);
        }
        return new File(new File(context.getCacheDir(), "music"), name);
    }

    /**
     * 0 when the music is on the device, 1 while it downloads, 2 when the download failed or
     * never started.
     */
    public synchronized int getDownloadStatus(@NonNull String url, @NonNull Context context) {
        if (TextUtils.isEmpty(url)) {
            return STATUS_FAILED;
        }
        Integer state = states.get(url);
        if (state != null && state == STATUS_DOWNLOADING) {
            return STATUS_DOWNLOADING;
        }
        return getCacheFile(url, context).exists() ? STATUS_DONE : STATUS_FAILED;
    }

    /**
     * Starts downloading the music on a background thread, unless it is already on the device or
     * downloading.
     */
    public void prefetch(String url, @NonNull Context context) {
        if (TextUtils.isEmpty(url) || !isRemote(url)) {
            return;
        }
        final File file = getCacheFile(url, context);
        synchronized (this) {
            Integer state = states.get(url);
            if (file.exists() || (state != null && state == STATUS_DOWNLOADING)) {
                return;
            }
            states.put(url, STATUS_DOWNLOADING);
        }
        new Thread(() -> {
            boolean ok = FileUtil.download(url, file, new File(file.getPath() + ".tmp"), null);
            synchronized (MusicCache.this) {
                states.put(url, ok ? STATUS_DONE : STATUS_FAILED);
            }
        }, "music-cache").start();
    }
}
