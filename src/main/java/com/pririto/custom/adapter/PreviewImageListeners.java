package com.pririto.custom.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * ImageLoader targets for a print preview page: the image is decoded at a fixed size instead of
 * the view's measured size, and a failed load clears the view's tag so the next bind asks again.
 */
public final class PreviewImageListeners {

    private PreviewImageListeners() {
    }

    /**
     * Decodes to the given size and shows the result in the view, which is an ImageView.
     */
    public static class SizedLoadListener extends ViewAware {
        private final ImageSize size;

        public SizedLoadListener(View view, ImageSize size) {
            super(view, false);
            this.size = size;
        }

        @Override
        public int getWidth() {
            return size.getWidth();
        }

        @Override
        public int getHeight() {
            return size.getHeight();
        }

        @Override
        protected void setImageDrawableInto(Drawable drawable, View view) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(drawable);
            }
        }

        @Override
        protected void setImageBitmapInto(Bitmap bitmap, View view) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The view's tag holds the file it shows; when that file fails to load the tag is cleared.
     */
    public static class FileLoadListener extends SimpleImageLoadingListener {
        private final View view;
        private final String file;

        public FileLoadListener(View view, String file) {
            this.view = view;
            this.file = file;
        }

        @Override
        public void onLoadingFailed(String imageUri, View ignored, FailReason failReason) {
            clearTag();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View ignored) {
            clearTag();
        }

        private void clearTag() {
            if (view != null && file != null && file.equals(view.getTag())) {
                view.setTag(null);
            }
        }
    }
}
