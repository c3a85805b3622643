package com.pririto.custom.edit.model;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Map;

/**
 * What one page render needs: the output size and the photos it decodes from their files, kept
 * in getBitmaps() until the caller recycles them.
 */
public class PageRenderContext implements BitmapProvider {
    private final int width;
    private final int height;
    private final boolean highQuality;
    private final Hashtable<String, Bitmap> bitmaps = new Hashtable<>();

    /**
     * @param width       the largest output width (0: the page's own)
     * @param height      the largest output height (0: the page's own)
     * @param highQuality ARGB_8888 bitmaps when true, RGB_565 photos otherwise
     */
    public PageRenderContext(int width, int height, boolean highQuality) {
        this.width = width;
        this.height = height;
        this.highQuality = highQuality;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    /** The photos decoded so far, by file; the live map. */
    public Map<String, Bitmap> getBitmaps() {
        return bitmaps;
    }

    @Override
    public Bitmap getBitmap(String file, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (file == null) {
            return null;
        }
        Bitmap bitmap = bitmaps.get(file);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        bitmap = BitmapLoader.decode(file, maxWidth, maxHeight,
                highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        if (bitmap != null) {
            bitmaps.put(file, bitmap);
        }
        return bitmap;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public Bitmap remove(String file) {
        return file == null ? null : bitmaps.remove(file);
    }
}
