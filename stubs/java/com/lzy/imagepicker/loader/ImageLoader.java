/*
 * Replaces com.lzy.imagepicker.loader.ImageLoader of the ImagePicker library (not served by any
 * registry this build reaches): how the picker's grid shows an image file; the app supplies it.
 */
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
