package com.pririto.custom.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.yalantis.ucrop.util.RectUtils;
import com.yalantis.ucrop.view.CropImageView;
import com.yalantis.ucrop.view.GestureCropImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * uCrop 2.2.0's image view with the members EditImageActivity calls that this release lacks:
 * switching off moving and double-tap zoom, an in-memory crop, showing a bitmap already in memory,
 * fitting after a quarter turn, and the offset of the crop (the release reports only its size).
 * Used through res/layout/ucrop_view.xml and EditCropView.
 */
public class EditCropImageView extends GestureCropImageView {
    /** The crop frame in this view's content coordinates, as CropImageView keeps it. */
    private final RectF cropRect = new RectF();
    private boolean moveEnabled = true;
    private boolean doubleTapEnabled = true;
    private boolean handlingTouch;
    /** The ratio last asked for; CropImageView.SOURCE_IMAGE_ASPECT_RATIO means the image's own. */
    private float askedAspectRatio = CropImageView.SOURCE_IMAGE_ASPECT_RATIO;
    /** The file holding the pixels of a bitmap shown by setImageBitmap(Bitmap, Uri, Uri). */
    private String bitmapPath;

    public EditCropImageView(Context context) {
        super(context);
    }

    public EditCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMoveEnabled(boolean enabled) {
        moveEnabled = enabled;
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handlingTouch = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            handlingTouch = false;
        }
    }

    /**
     * During a touch only a drag moves the image; wrapping it back into the frame afterwards
     * runs outside the touch and still moves it.
     */
    @Override
    public void postTranslate(float deltaX, float deltaY) {
        if (handlingTouch && !moveEnabled) {
            return;
        }
        super.postTranslate(deltaX, deltaY);
    }

    /**
     * In this release only a double tap zooms to a position.
     */
    @Override
    protected void zoomImageToPosition(float scale, float centerX, float centerY, long durationMs) {
        if (!doubleTapEnabled) {
            return;
        }
        super.zoomImageToPosition(scale, centerX, centerY, durationMs);
    }

    @Override
    public void setCropRect(RectF rect) {
        super.setCropRect(rect);
        cropRect.set(rect.left - getPaddingLeft(), rect.top - getPaddingTop(),
                rect.right - getPaddingRight(), rect.bottom - getPaddingBottom());
    }

    @Override
    public void setTargetAspectRatio(float targetAspectRatio) {
        askedAspectRatio = targetAspectRatio;
        super.setTargetAspectRatio(targetAspectRatio);
    }

    /**
     * The part of the image inside the crop frame, turned as shown, at the resolution of the
     * loaded bitmap. Null when there is no image or frame yet or the bitmap cannot be made. When
     * the frame holds the whole unturned image this is the shown bitmap itself.
     */
    public Bitmap getCroppedBitmap() {
        Bitmap bitmap = getViewBitmap();
        if (bitmap == null || bitmap.isRecycled() || cropRect.isEmpty()) {
            return null;
        }
        cancelAllAnimations();
        setImageToWrapCropBounds(false);
        try {
            Bitmap turned = bitmap;
            float angle = getCurrentAngle();
            if (angle != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            int left = Math.max(0, Math.min(getCropOffsetX(), turned.getWidth() - 1));
            int top = Math.max(0, Math.min(getCropOffsetY(), turned.getHeight() - 1));
            int width = Math.min(Math.round(cropRect.width() / getCurrentScale()), turned.getWidth() - left);
            int height = Math.min(Math.round(cropRect.height() / getCurrentScale()), turned.getHeight() - top);
            if (width <= 0 || height <= 0) {
                return null;
            }
            Bitmap cropped = Bitmap.createBitmap(turned, left, top, width, height);
            if (turned != bitmap && turned != cropped) {
                turned.recycle();
            }
            return cropped;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Left edge of the crop frame within the turned image, in the pixels of the loaded bitmap.
     */
    public int getCropOffsetX() {
        RectF imageRect = RectUtils.trapToRect(mCurrentImageCorners);
        return Math.round((cropRect.left - imageRect.left) / getCurrentScale());
    }

    /**
     * Top edge of the crop frame within the turned image, in the pixels of the loaded bitmap.
     */
    public int getCropOffsetY() {
        RectF imageRect = RectUtils.trapToRect(mCurrentImageCorners);
        return Math.round((cropRect.top - imageRect.top) / getCurrentScale());
    }

    /**
     * Shows a bitmap made from the image at sourceUri (cropped or turned in memory) without
     * decoding a file. Its pixels are saved to outputUri's file first, which then serves as this
     * view's input: a crop that keeps the whole image copies the input file to the output, and the
     * file at sourceUri no longer holds what is shown. Failure is reported to the
     * TransformImageListener.
     */
    public void setImageBitmap(@NonNull Bitmap bitmap, @NonNull Uri sourceUri, @NonNull Uri outputUri) {
        String path = outputUri.getPath();
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException | RuntimeException e) {
            if (mTransformImageListener != null) {
                mTransformImageListener.onLoadFailure(new IOException("cannot save the image made from " + sourceUri, e));
            }
            return;
        }
        bitmapPath = path;
        mBitmapDecoded = true;
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageUri(Uri imageUri, Uri outputUri) throws Exception {
        bitmapPath = null;
        super.setImageUri(imageUri, outputUri);
    }

    @Override
    public String getImageInputPath() {
        return bitmapPath != null ? bitmapPath : super.getImageInputPath();
    }

    @Override
    public String getImageOutputPath() {
        return bitmapPath != null ? bitmapPath : super.getImageOutputPath();
    }

    /**
     * After a quarter turn: sets the frame again from the ratio last asked for (with the image's
     * own ratio, that of the turned image) and scales the image so that it just covers the frame.
     */
    public void fitCropFrameToImage() {
        RectF imageRect = RectUtils.trapToRect(mCurrentImageCorners);
        if (imageRect.isEmpty()) {
            return;
        }
        super.setTargetAspectRatio(askedAspectRatio == CropImageView.SOURCE_IMAGE_ASPECT_RATIO
                ? imageRect.width() / imageRect.height() : askedAspectRatio);
        cancelAllAnimations();
        imageRect = RectUtils.trapToRect(mCurrentImageCorners);
        if (cropRect.isEmpty() || imageRect.isEmpty()) {
            return;
        }
        float cover = Math.max(cropRect.width() / imageRect.width(), cropRect.height() / imageRect.height());
        postScale(cover, cropRect.centerX(), cropRect.centerY());
    }
}
