package com.pririto.custom.edit.model;

import android.graphics.Bitmap;

/**
 * Hands the renderer the bitmaps of a page: photos by file path, or template bitmaps by name.
 */
public interface BitmapProvider {
    /**
     * The bitmap for id, decoded to about maxWidth x maxHeight if it must be decoded; null when
     * there is none.
     */
    Bitmap getBitmap(String id, int maxWidth, int maxHeight, Bitmap.Config config);

    /** True when the provider keeps its bitmaps beyond one render. */
    boolean isPersistent();

    /** Drops the bitmap for id and returns it, so the caller can recycle it. */
    Bitmap remove(String id);
}
