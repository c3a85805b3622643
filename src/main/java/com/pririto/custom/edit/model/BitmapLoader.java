package com.pririto.custom.edit.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;

/**
 * Decodes photos from files at a bounded size, turned upright by their EXIF orientation.
 */
public class BitmapLoader {

    /** The EXIF turn of a photo in degrees (0, 90, 180 or 270). */
    public static int readRotation(String file) {
        try {
            ExifInterface exif = new ExifInterface(file);
            return exif.getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int sampleFor(int srcW, int srcH, int maxW, int maxH) {
        int sample = 1;
        if (maxW <= 0 || maxH <= 0 || srcW <= 0 || srcH <= 0) {
            return sample;
        }
        while (srcW / (sample * 2) >= maxW && srcH / (sample * 2) >= maxH) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes file so that it is not much larger than maxWidth x maxHeight (0: full size), upright.
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap decode(String file, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (TextUtils.isEmpty(file) || !new File(file).isFile()) {
            return null;
        }
        int rotation = readRotation(file);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        int w = options.outWidth;
        int h = options.outHeight;
        if (rotation == 90 || rotation == 270) {
            int t = w;
            w = h;
            h = t;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleFor(w, h, maxWidth, maxHeight);
        options.inPreferredConfig = config == null ? Bitmap.Config.ARGB_8888 : config;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file, options);
        } catch (OutOfMemoryError e) {
            options.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeFile(file, options);
        }
        return rotate(bitmap, rotation);
    }

    private static Bitmap rotate(Bitmap bitmap, int rotation) {
        if (bitmap == null || rotation == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (turned != bitmap) {
            bitmap.recycle();
        }
        return turned;
    }

    /**
     * Decodes the part rect (in the file's own pixels) of file, its longer side at most maxSize,
     * upright. Returns null when the file or the region cannot be read.
     */
    public static Bitmap decodeRegion(String file, Rect rect, int maxSize) {
        if (TextUtils.isEmpty(file) || rect == null || rect.isEmpty() || !new File(file).isFile()) {
            return null;
        }
        BitmapRegionDecoder decoder = null;
        try {
            decoder = BitmapRegionDecoder.newInstance(file, false);
            Rect r = new Rect(rect);
            if (!r.intersect(0, 0, decoder.getWidth(), decoder.getHeight())) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sample = 1;
            while (Math.max(r.width(), r.height()) / sample > maxSize && maxSize > 0) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            return rotate(decoder.decodeRegion(r, options), readRotation(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (decoder != null) {
                decoder.recycle();
            }
        }
    }
}
