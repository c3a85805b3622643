/*
 * Keeps one shared list of template fonts, fetched from the server on a background thread, and
 * downloads a font's zip, checks its MD5 and unpacks it into that font's own folder. getInstance
 * starts the list load when the list is empty, and getFontList and getFontAssets recompute each
 * font's state from whether its folder holds files. download runs downloadFont on a new thread and
 * passes begin, progress, end or error to a listener, on the main thread if asked. Downloads of
 * the same font id wait on one shared lock per id, and a font marked as downloading keeps that
 * state until the download ends.
 */
package com.pririto.custom.define;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * The fonts that texts of templates can use: the server's list (api/service/fontlist), and their
 * download into the app's files (a zip per font, checked against its MD5 and unpacked into
 * FontsUse/&lt;id&gt;/).
 */
public final class FontManager {
    private static final String LOG_TAG = "FontManager";
    private static final String BASE_URL = "https://api.service.example/";

    /** Not downloaded. */
    public static final int STATE_NONE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_READY = 2;

    /**
     * Created lazily inside the class-locked getInstance.
     */
    private static FontManager instance;
    /**
     * One lock per font id, added the first time that id is downloaded and kept in the map, so
     * threads downloading the same font take turns.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> DOWNLOAD_LOCKS = new ConcurrentHashMap<>();

    /**
     * Guarded by this object's monitor; only the list load thread fills it, emptying it first.
     */
    private final List<FontAsset> fonts = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a list load thread runs, so repeated getInstance calls start at most one load at
     * a time.
     */
    private boolean listLoading;

    /**
     * One font: its id (the name texts use), the picture of its name, the zip's address, size
     * and MD5, and whether it is on the device.
     */
    public static class FontAsset implements Parcelable {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("icon")
        public String icon;
        @SerializedName("url")
        public String url;
        @SerializedName("md5")
        public String md5;
        /**
         * download() uses this as the total for its percent; received bytes are counted against
         * it.
         */
        @SerializedName("zipfilesize")
        public long zipfilesize;
        /** 0 not downloaded, 1 downloading, 2 on the device. */
        public transient int state;

        public FontAsset() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them, including state, which Gson
         * skips because it is transient.
         */
        protected FontAsset(Parcel in) {
            id = in.readString();
            name = in.readString();
            icon = in.readString();
            url = in.readString();
            md5 = in.readString();
            zipfilesize = in.readLong();
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(icon);
            dest.writeString(url);
            dest.writeString(md5);
            dest.writeLong(zipfilesize);
            dest.writeInt(state);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FontAsset> CREATOR = new Creator<FontAsset>() {
            @Override
            public FontAsset createFromParcel(Parcel in) {
                return new FontAsset(in);
            }

            @Override
            public FontAsset[] newArray(int size) {
                return new FontAsset[size];
            }
        };
    }

    /** Told how a download started by download() goes. */
    public interface FontDownloadListener {
        void onFontDownloadBegin(String fontId);

        void onFontDownloading(String fontId, int percent);

        void onFontDownloadError(String fontId, String error);

        void onFontDownloadEnd(String fontId);
    }

    /** Asked and told by downloadFont while it runs on the caller's thread. */
    public interface ProgressCallback {
        /**
         * Checked before each buffer is written; true makes downloadFont stop and return false.
         */
        boolean isCancelled();

        /** bytes is the amount received since the last call. */
        void onProgress(String fontName, long bytes);
    }

    interface FontApi {
        @GET("api/service/fontlist")
        Call<ResultList<FontAsset>> getFontList();
    }

    private FontManager() {
    }

    /**
     * Every call, not only the first, asks for the list to be loaded, so an empty list is fetched
     * again after a failed load.
     */
    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        instance.loadListIfNeeded();
        return instance;
    }

    /** The fonts known so far; the list is fetched in the background on first use. */
    @NonNull
    public synchronized List<FontAsset> getFontList() {
        // States are recomputed from disk so fonts finished since the last call show as ready; the
        // result is a new list holding the same font objects.
        for (FontAsset font : fonts) {
            refreshState(font);
        }
        return new ArrayList<>(fonts);
    }

    /**
     * The fonts of a template's font key (font ids separated by commas) that are not yet on the
     * device.
     */
    @NonNull
    public synchronized List<FontAsset> getFontAssets(@Nullable String fontKey) {
        List<FontAsset> result = new ArrayList<>();
        if (TextUtils.isEmpty(fontKey)) {
            return result;
        }
        // Ids are trimmed, so "a, b" looks up "a" and "b"; unknown ids and ready fonts are left
        // out, while a downloading font is included.
        for (String id : fontKey.split(",")) {
            FontAsset font = find(id.trim());
            if (font != null && STATE_READY != refreshState(font)) {
                result.add(font);
            }
        }
        return result;
    }

    /** The folder the font's files are unpacked into. */
    @Nullable
    private static File getFontDir(@NonNull String fontId) {
        // Null when getFilesDirOrCache gives null; otherwise root/FONTS_USE_DIR/fontId.
        File root = BApp.getFilesDirOrCache(BApp.getInstance());
        return root == null ? null : new File(root, AppConstants.FONTS_USE_DIR + File.separator + fontId);
    }

    /**
     * Downloads the font in the background. When onMainThread, the listener is called on the main
     * thread while the activity is alive.
     */
    public void download(@NonNull final String fontId, @Nullable final FontDownloadListener listener,
                         final boolean onMainThread, @Nullable final Context context) {
        final FontAsset font;
        // find reads the list, which the list load thread may be refilling, so it runs under the
        // monitor.
        synchronized (this) {
            font = find(fontId);
        }
        // An unknown id only reports an error and starts no thread.
        if (font == null) {
            post(onMainThread, context, () -> {
                if (listener != null) listener.onFontDownloadError(fontId, "字体不存在");
            });
            return;
        }
        post(onMainThread, context, () -> {
            if (listener != null) listener.onFontDownloadBegin(fontId);
        });
        new Thread(() -> {
            // Math.max keeps the division safe when the size is 0; then any n bytes give min(100,
            // n*100) = 100.
            final long total = Math.max(1, font.zipfilesize);
            // A one-element array lets the anonymous callback add to the count.
            final long[] received = {0};
            boolean ok = downloadFont(font, new ProgressCallback() {
                @Override
                public boolean isCancelled() {
                    // Cancels once an activity context is finishing; any other context never
                    // cancels.
                    return context instanceof Activity && ((Activity) context).isFinishing();
                }

                @Override
                public void onProgress(String fontName, long bytes) {
                    received[0] += bytes;
                    // For example 250000 of 1000000 bytes gives 25; capped at 100 if more bytes
                    // arrive than the size given.
                    final int percent = (int) Math.min(100, received[0] * 100 / total);
                    post(onMainThread, context, () -> {
                        if (listener != null) listener.onFontDownloading(fontId, percent);
                    });
                }
            });
            // Runs after downloadFont returns, so end or error always comes after the last
            // progress call on the same path.
            post(onMainThread, context, () -> {
                if (listener == null) return;
                if (ok) {
                    listener.onFontDownloadEnd(fontId);
                } else {
                    listener.onFontDownloadError(fontId, "下载字体失败!");
                }
            });
        }, "font-" + fontId).start();
    }

    /**
     * Downloads and unpacks the font on the caller's thread; true when it is on the device.
     */
    public boolean downloadFont(@NonNull FontAsset font, @Nullable ProgressCallback callback) {
        // Without an id there is no folder to unpack into.
        if (TextUtils.isEmpty(font.id)) {
            return false;
        }
        // Checked without the lock first so a font already present returns at once.
        if (STATE_READY == refreshState(font)) {
            return true;
        }
        if (TextUtils.isEmpty(font.url)) {
            return false;
        }
        File root = BApp.getFilesDirOrCache(BApp.getInstance());
        File dir = getFontDir(font.id);
        if (root == null || dir == null) {
            return false;
        }
        // The zip is written to root/FONTS_TEMP_DIR/<id>.zip and deleted in finally.
        File temp = new File(root, AppConstants.FONTS_TEMP_DIR + File.separator + font.id + ".zip");
        ReentrantLock lock = new ReentrantLock();
        // A fresh lock is offered for the id; if another thread registered one first, that one is
        // used, so every thread for this id shares one lock.
        ReentrantLock held = DOWNLOAD_LOCKS.putIfAbsent(font.id, lock);
        if (held != null) {
            lock = held;
        }
        lock.lock();
        // Checked again under the lock: a thread that waited while another finished the same font
        // returns true without downloading.
        if (STATE_READY == refreshState(font)) {
            lock.unlock();
            return true;
        }
        // refreshState leaves a downloading font alone, so the half-filled folder is not reported
        // as ready meanwhile.
        font.state = STATE_DOWNLOADING;
        try {
            File tempDir = temp.getParentFile();
            if (tempDir != null && !tempDir.exists()) {
                tempDir.mkdirs();
            }
            Request request = new Request.Builder().url(font.url).build();
            try (Response response = OkHttpUtil.getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    return false;
                }
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Cancelling mid-stream returns false; finally deletes the partial zip.
                        if (callback != null && callback.isCancelled()) {
                            return false;
                        }
                        out.write(buffer, 0, n);
                        if (callback != null) {
                            callback.onProgress(font.name, n);
                        }
                    }
                }
            }
            // An empty md5 skips the check; the comparison ignores case against the lower-case hex
            // from md5().
            if (!TextUtils.isEmpty(font.md5) && !font.md5.equalsIgnoreCase(md5(temp))) {
                AppLogger.logWarn(LOG_TAG, "font md5 mismatch: " + font.id);
                return false;
            }
            try {
                unzip(temp, dir);
            } catch (Exception e) {
                FileUtil.deleteFile(dir);
                throw e;
            }
            // Reset first because refreshState returns STATE_DOWNLOADING unchanged; reading the
            // folder then gives READY only if unpacking wrote files.
            font.state = STATE_NONE;
            return STATE_READY == refreshState(font);
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
            return false;
        } finally {
            // Runs on every exit from the try, including the early returns: the zip is deleted, a
            // font not ready goes back to NONE, and the lock is released.
            temp.delete();
            if (STATE_READY != font.state) {
                font.state = STATE_NONE;
            }
            lock.unlock();
        }
    }

    /**
     * Without onMainThread, r runs at once on the calling thread, which for progress and end is
     * the download thread; with it, r is posted to the main looper and dropped if the activity is
     * finishing by then.
     */
    private void post(boolean onMainThread, @Nullable Context context, Runnable r) {
        if (!onMainThread) {
            r.run();
            return;
        }
        mainHandler.post(() -> {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            r.run();
        });
    }

    @Nullable
    private FontAsset find(String id) {
        for (FontAsset font : fonts) {
            if (font.id != null && font.id.equals(id)) {
                return font;
            }
        }
        return null;
    }

    /**
     * A downloading font keeps its state; otherwise it is READY when its folder lists at least one
     * entry and NONE when the folder is missing or empty. The result is also stored in the font.
     */
    private static int refreshState(@NonNull FontAsset font) {
        if (STATE_DOWNLOADING == font.state) {
            return font.state;
        }
        File dir = font.id == null ? null : getFontDir(font.id);
        String[] files = dir == null ? null : dir.list();
        font.state = files != null && files.length > 0 ? STATE_READY : STATE_NONE;
        return font.state;
    }

    private synchronized void loadListIfNeeded() {
        // A failed or empty load leaves the list empty, so a later getInstance tries again once
        // BApp reports a network.
        if (!fonts.isEmpty() || listLoading || !BApp.isNetworkAvailable()) {
            return;
        }
        listLoading = true;
        new Thread(() -> {
            try {
                FontApi api = new Retrofit.Builder().baseUrl(BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(OkHttpUtil.getClient())
                        .build().create(FontApi.class);
                // A blocking call on this thread; a null body or failed result leaves the list as
                // it was.
                ResultList<FontAsset> result = api.getFontList().execute().body();
                if (result != null && result.isSuccess() && result.list != null) {
                    synchronized (FontManager.this) {
                        fonts.clear();
                        for (FontAsset font : result.list) {
                            // Entries without an id are dropped, and each kept font gets its state
                            // before it is added.
                            if (font != null && !TextUtils.isEmpty(font.id)) {
                                refreshState(font);
                                fonts.add(font);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logThrowable(LOG_TAG, e);
            } finally {
                // Cleared in finally so an exception does not block later loads.
                synchronized (FontManager.this) {
                    listLoading = false;
                }
            }
        }, "font-list").start();
    }

    /**
     * Hex of the MD5 of the file's bytes, two lower-case digits per byte, so a byte of 10 becomes
     * "0a".
     */
    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Rethrown as IOException, which downloadFont's outer catch logs.
            throw new IOException(e);
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The trailing separator stops a sibling folder whose name starts with the same text from
        // passing the prefix check.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Entries whose canonical path falls outside dir, such as names with "../", are
                // skipped.
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // ZipInputStream.read returns -1 at the end of the current entry, so each file
                    // gets only its own bytes.
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
