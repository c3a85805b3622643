/*
 * Stand-in for UMeng Share's com.umeng.socialize.media.UMImage (not served by any registry this
 * build reaches): an image to share, from a bitmap, bytes, a file or a url, with its thumbnail.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class UMImage {
    private final Object source;
    private UMImage thumb;

    public UMImage(Context context, Bitmap bitmap) {
        this.source = bitmap;
    }

    public UMImage(Context context, byte[] bytes) {
        this.source = bytes;
    }

    public UMImage(Context context, File file) {
        this.source = file;
    }

    public UMImage(Context context, String url) {
        this.source = url;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** The bitmap, bytes, file or url that this image was made from. */
    public Object getSource() {
        return source;
    }
}
