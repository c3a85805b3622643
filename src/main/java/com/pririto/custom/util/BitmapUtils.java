package com.pririto.custom.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoding, scaling, rotating, converting and compressing photos.
 */
public final class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    private static final int JPEG_QUALITY = 95;

    private BitmapUtils() {
    }

    // ---- image facts ----

    /** What the header of an image file tells. */
    public static class ImageInfo {
        public int width;
        public int height;
        public String mimeType;
        public boolean isGif;
        /** An animated GIF or WebP. */
        public boolean animated;
        /**
         * A small upright JPEG that can be uploaded as it is: no EXIF rotation and at most
         * AppConstants.DIRECT_UPLOAD_MAX_BYTES bytes.
         */
        public boolean directCopy;
    }

    /** Reads the image header; null when the file is not a decodable image. */
    @Nullable
    public static ImageInfo getImageInfo(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        ImageInfo info = new ImageInfo();
        info.width = options.outWidth;
        info.height = options.outHeight;
        info.mimeType = options.outMimeType;
        info.isGif = "image/gif".equals(info.mimeType);
        info.animated = info.isGif || ("image/webp".equals(info.mimeType) && isAnimatedWebp(path));
        int orientation = readOrientation(path);
        info.directCopy = "image/jpeg".equals(info.mimeType)
                && (orientation == ExifInterface.ORIENTATION_UNDEFINED || orientation == ExifInterface.ORIENTATION_NORMAL)
                && new File(path).length() <= AppConstants.DIRECT_UPLOAD_MAX_BYTES;
        return info;
    }

    /** The stored pixel size, before any EXIF rotation; (0, 0) when unreadable. */
    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.decodeFile(path, options);
        }
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * True when the source may hold transparency (PNG, WebP, GIF, HEIF), which a JPEG cannot keep;
     * such bitmaps go through convertBitmap before being saved as JPEG.
     */
    public static boolean needsConvert(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        String mime = options.outMimeType;
        return mime != null && !"image/jpeg".equals(mime);
    }

    /** The EXIF orientation tag, 0 (undefined) when there is none. */
    public static int readOrientation(String path) {
        if (TextUtils.isEmpty(path)) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException | RuntimeException e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /** Clockwise degrees (0, 90, 180 or 270) that make the photo upright. */
    public static int getExifRotation(String path) {
        switch (readOrientation(path)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    /** True when the photo is stored a quarter turn counter-clockwise (EXIF "rotate 90"). */
    public static boolean needsRotation(String path) {
        return getExifRotation(path) == 90;
    }

    /** Any angle as 0 to 359 degrees, e.g. -90 gives 270. */
    public static int rotationToDegrees(int degrees) {
        return ((degrees % 360) + 360) % 360;
    }

    // ---- decoding ----

    /** Decodes with a fixed sample size (1 = full size). */
    @Nullable
    public static Bitmap decodeFile(File file, int inSampleSize) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(inSampleSize, 1);
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            AppLogger.logError(TAG, "decodeFile OOM: " + file);
            return null;
        }
    }

    /** Decodes with both sides at most maxSize, as ARGB_8888; mutable when asked, for drawing on. */
    @Nullable
    public static Bitmap decodeFile(String path, int maxSize, boolean mutable) {
        Bitmap bitmap = decodeSampled(path, maxSize, maxSize, true, true);
        if (bitmap != null && mutable && !bitmap.isMutable()) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            return copy;
        }
        return bitmap;
    }

    /** Full-size decode. */
    @Nullable
    public static Bitmap decodeBitmap(String path) {
        return TextUtils.isEmpty(path) ? null : decodeFile(new File(path), 1);
    }

    /** Decodes with the long side at most maxSide. */
    @Nullable
    public static Bitmap decodeSampled(File file, int maxSide) {
        return file == null ? null : decodeSampled(file.getAbsolutePath(), maxSide, maxSide, true, true);
    }

    /**
     * Decodes with a power-of-two sample size so the result is at least as large as needed to
     * fill maxWidth x maxHeight. With exact set it is then scaled down to fit inside the box.
     * argb8888 keeps full colour and alpha; otherwise RGB_565 halves the memory.
     */
    @Nullable
    public static Bitmap decodeSampled(String path, int maxWidth, int maxHeight, boolean exact, boolean argb8888) {
        if (TextUtils.isEmpty(path) || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = argb8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            AppLogger.logError(TAG, "decodeSampled OOM: " + path);
            return null;
        }
        if (bitmap == null || !exact) {
            return bitmap;
        }
        return scaleToFit(bitmap, maxWidth, maxHeight, Long.MAX_VALUE);
    }

    /** Decodes within maxWidth x maxHeight and at most maxPixels pixels. */
    @Nullable
    public static Bitmap decodeScaled(String path, int maxWidth, int maxHeight, long maxPixels) {
        Bitmap bitmap = decodeSampled(path, maxWidth, maxHeight, false, true);
        return bitmap == null ? null : scaleToFit(bitmap, maxWidth, maxHeight, maxPixels);
    }

    /** A frame near the start of a video, or null. */
    @Nullable
    public static Bitmap getVideoThumbnail(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            AppLogger.logThrowable(TAG, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    // ---- transforming ----

    /**
     * Rotates clockwise by degrees. 0 returns the bitmap itself; otherwise a new bitmap (the
     * source is left to the caller), or null when memory runs out.
     */
    @Nullable
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        int d = rotationToDegrees(degrees);
        if (bitmap == null || d == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(d);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** A quarter turn, clockwise or not; the source is recycled when a new bitmap is made. */
    @Nullable
    public static Bitmap rotateBitmap(Bitmap bitmap, boolean clockwise) {
        Bitmap rotated = rotateBitmap(bitmap, clockwise ? 90 : 270);
        if (rotated != null && rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** Turns a bitmap decoded from path upright by its EXIF rotation; see rotateBitmap(Bitmap, int). */
    @Nullable
    public static Bitmap fixOrientation(String path, Bitmap bitmap) {
        return rotateBitmap(bitmap, getExifRotation(path));
    }

    /**
     * Draws the bitmap on white without alpha, so transparent areas do not turn black in a JPEG.
     * With recycle set the source is recycled.
     */
    public static Bitmap convertBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out;
        try {
            out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return out;
    }

    /** Re-encodes a HEIC or WebP photo as an upright JPEG at dst. */
    public static boolean convertHeicOrWebp(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        Bitmap bitmap = decodeFile(src, 1);
        if (bitmap == null) {
            return false;
        }
        Bitmap upright = fixOrientation(src.getAbsolutePath(), bitmap);
        if (upright == null) {
            bitmap.recycle();
            return false;
        }
        if (upright != bitmap) {
            bitmap.recycle();
        }
        Bitmap flat = convertBitmap(upright, true);
        boolean ok = false;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
            ok = flat.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            AppLogger.logThrowable(TAG, e);
        } finally {
            flat.recycle();
        }
        if (!ok) {
            dst.delete();
        }
        return ok;
    }

    /**
     * JPEG bytes of at most maxBytes (e.g. share thumbnails): the quality is lowered first, then
     * the picture is halved until it fits. The source is not recycled.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int maxBytes) {
        if (bitmap == null || bitmap.isRecycled()) {
            return new byte[0];
        }
        Bitmap current = bitmap;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            for (int quality = 90; quality >= 30; quality -= 15) {
                out.reset();
                current.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (out.size() <= maxBytes) {
                    if (current != bitmap) {
                        current.recycle();
                    }
                    return out.toByteArray();
                }
            }
            if (current.getWidth() <= 16 || current.getHeight() <= 16) {
                byte[] bytes = out.toByteArray();
                if (current != bitmap) {
                    current.recycle();
                }
                return bytes;
            }
            Bitmap smaller = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
            if (current != bitmap) {
                current.recycle();
            }
            current = smaller;
        }
    }

    /**
     * A blurred copy (box blur on a quarter-size copy, three passes). With recycle set the
     * source is recycled.
     */
    public static Bitmap blur(Bitmap bitmap, int radius, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int w = Math.max(bitmap.getWidth() / 4, 1);
        int h = Math.max(bitmap.getHeight() / 4, 1);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        Bitmap out = small.isMutable() && small != bitmap ? small : small.copy(Bitmap.Config.ARGB_8888, true);
        if (out != small && small != bitmap) {
            small.recycle();
        }
        int r = Math.max(1, radius / 4);
        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, w, h, r, true);
            boxBlur(pixels, w, h, r, false);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        if (recycle && out != bitmap) {
            bitmap.recycle();
        }
        return out;
    }

    private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                line[i] = pixels[horizontal ? l * w + i : i * w + l];
            }
            for (int i = 0; i < len; i++) {
                int a = 0, rr = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = line[k];
                    a += c >>> 24;
                    rr += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                pixels[horizontal ? l * w + i : i * w + l] = ((a / n) << 24) | ((rr / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight, long maxPixels) {
        float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        long pixels = (long) (bitmap.getWidth() * scale) * (long) (bitmap.getHeight() * scale);
        if (pixels > maxPixels) {
            scale *= (float) Math.sqrt(maxPixels / (double) pixels);
        }
        if (scale >= 1f) {
            return bitmap;
        }
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        try {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
    }

    /** "ANIM" appears in the extended header of an animated WebP. */
    private static boolean isAnimatedWebp(String path) {
        byte[] head = new byte[40];
        try (InputStream in = new FileInputStream(path)) {
            int n = in.read(head);
            for (int i = 12; i + 4 <= n; i++) {
                if (head[i] == 'A' && head[i + 1] == 'N' && head[i + 2] == 'I' && head[i + 3] == 'M') {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    // ---- asynchronous loading ----

    /** Hears how a BitmapLoadTask went. */
    public interface ImageLoadingListener {
        enum FailType {IO_ERROR, DECODING_ERROR, OUT_OF_MEMORY, UNKNOWN}

        void onLoadingStarted(String imageUri);

        void onLoadingFailed(String imageUri, FailType failType);

        void onLoadingComplete(String imageUri, Bitmap bitmap);

        void onLoadingCancelled(String imageUri);
    }

    /**
     * Decodes a file off the main thread within maxWidth x maxHeight and reports to the listener
     * on the main thread. The image uri is the file's absolute path.
     */
    public static class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final File file;
        private final int maxWidth;
        private final int maxHeight;
        private final boolean exact;
        private final Bitmap.Config config;
        private final ImageLoadingListener listener;
        private ImageLoadingListener.FailType failType = ImageLoadingListener.FailType.UNKNOWN;

        public BitmapLoadTask(File file, int maxWidth, int maxHeight, boolean exact, Bitmap.Config config,
                              ImageLoadingListener listener) {
            this.file = file;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.exact = exact;
            this.config = config;
            this.listener = listener;
        }

        private String uri() {
            return file == null ? null : file.getAbsolutePath();
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onLoadingStarted(uri());
            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            if (file == null || !file.isFile()) {
                failType = ImageLoadingListener.FailType.IO_ERROR;
                return null;
            }
            try {
                Bitmap bitmap = decodeSampled(file.getAbsolutePath(), maxWidth, maxHeight, exact,
                        config != Bitmap.Config.RGB_565);
                if (bitmap == null) {
                    failType = ImageLoadingListener.FailType.DECODING_ERROR;
                }
                return bitmap;
            } catch (OutOfMemoryError e) {
                failType = ImageLoadingListener.FailType.OUT_OF_MEMORY;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (listener == null) {
                return;
            }
            if (bitmap != null) {
                listener.onLoadingComplete(uri(), bitmap);
            } else {
                listener.onLoadingFailed(uri(), failType);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (listener != null) {
                listener.onLoadingCancelled(uri());
            }
        }
    }
}
