package com.pririto.custom.edit.model;

import android.graphics.Bitmap;

public interface BitmapProvider {
    Bitmap getBitmap(String id, int maxWidth, int maxHeight, Bitmap.Config config);

    boolean isPersistent();

    Bitmap remove(String id);
}
