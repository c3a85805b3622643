package com.pririto.custom.edit;

import android.content.Context;
import android.util.AttributeSet;

import com.yalantis.ucrop.view.UCropView;

/**
 * uCrop 2.2.0's crop view with resetCropImageView, which this release lacks: it puts a fresh
 * image view in place of the current one, so that the next image starts from a clean state. Its
 * children are an EditCropImageView and an EditOverlayView (res/layout/ucrop_view.xml).
 */
public class EditCropView extends UCropView {
    private EditCropImageView cropImageView;

    public EditCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cropImageView = (EditCropImageView) super.getCropImageView();
    }

    @Override
    public EditCropImageView getCropImageView() {
        return cropImageView;
    }

    @Override
    public EditOverlayView getOverlayView() {
        return (EditOverlayView) super.getOverlayView();
    }

    /**
     * The new image view keeps the old one's padding and the current crop frame, and is linked to
     * the frame as UCropView links its own.
     */
    public void resetCropImageView() {
        EditCropImageView old = cropImageView;
        removeView(old);
        cropImageView = new EditCropImageView(getContext());
        cropImageView.setPadding(old.getPaddingLeft(), old.getPaddingTop(), old.getPaddingRight(), old.getPaddingBottom());
        final EditOverlayView overlayView = getOverlayView();
        cropImageView.setCropBoundsChangeListener(ratio -> overlayView.setTargetAspectRatio(ratio));
        overlayView.setOverlayViewChangeListener(rect -> cropImageView.setCropRect(rect));
        if (!overlayView.getCropViewRect().isEmpty()) {
            cropImageView.setCropRect(overlayView.getCropViewRect());
        }
        addView(cropImageView, 0);
    }
}
