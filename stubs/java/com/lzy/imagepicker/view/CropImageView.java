/*
 * Replaces com.lzy.imagepicker.view.CropImageView of the ImagePicker library (not served by any
 * registry this build reaches) as far as the app uses it: the shape of the crop frame. This
 * stand-in crops without a frame on screen (see ImageGridActivity), so the shape only names it.
 */
package com.lzy.imagepicker.view;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Style {
        CIRCLE
    }
}
