package com.pririto.custom.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.yalantis.ucrop.callback.OverlayViewChangeListener;
import com.yalantis.ucrop.view.OverlayView;

/**
 * uCrop 2.2.0's crop frame with the settings EditImageActivity uses that this release lacks: a
 * crop mode that shows the frame and lets it be dragged, a listener for the user's edits of the
 * frame, and a first and a fixed frame ratio.
 * Used through res/layout/ucrop_view.xml, which replaces the library's layout of UCropView.
 */
public class EditOverlayView extends OverlayView {
    private OverlayViewChangeListener editChangeListener;
    private boolean cropMode = true;
    private boolean frameDragged;
    /** Ratio for the frame the next time the image reports its ratio; 0 when none. */
    private float initAspectRatio;
    /** Ratio the frame always keeps; 0 when free. */
    private float fixedAspectRatio;

    public EditOverlayView(Context context) {
        super(context);
    }

    public EditOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Told when the user has finished dragging the frame, with the new frame.
     */
    public void setEditChangeListener(OverlayViewChangeListener listener) {
        editChangeListener = listener;
    }

    /**
     * 0 keeps the frame still; 1 and 2 let its corners be dragged. This release passes every touch
     * off the corners on to the image (the pass-through of mode 2), so 1 and 2 act alike.
     */
    public void setFreestyleCropMode(int mode) {
        setFreestyleCropEnabled(mode != 0);
    }

    /**
     * Outside crop mode the frame and grid are hidden and the frame takes no touches; the dimmed
     * layer stays, since it still marks what the crop keeps.
     */
    public void setCropMode(boolean cropMode) {
        this.cropMode = cropMode;
    }

    /**
     * false keeps every edge of the frame inside the view's padded area. This release clamps every
     * drag of a corner to that area, so false is what it always does and true cannot be had.
     */
    public void setMoveOutEnable(boolean enable) {
        if (enable) {
            throw new UnsupportedOperationException("uCrop 2.2.0 keeps the crop frame inside the view");
        }
    }

    /**
     * The frame takes this ratio when the image is next laid out, instead of the image's own
     * ratio. Later ratio changes apply as usual.
     */
    public void setInitAspectRatio(float ratio) {
        initAspectRatio = ratio;
    }

    /**
     * The frame keeps this ratio whatever ratio is asked for later. Its corners cannot be dragged
     * then (a drag would change the ratio): the image is moved and scaled under it instead.
     */
    public void setFixedCropAspectRatio(float ratio) {
        fixedAspectRatio = ratio;
        super.setTargetAspectRatio(ratio);
    }

    @Override
    public void setTargetAspectRatio(float targetAspectRatio) {
        if (fixedAspectRatio > 0) {
            targetAspectRatio = fixedAspectRatio;
        } else if (initAspectRatio > 0) {
            targetAspectRatio = initAspectRatio;
            initAspectRatio = 0;
        }
        super.setTargetAspectRatio(targetAspectRatio);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropMode || fixedAspectRatio > 0) {
            return false;
        }
        int action = event.getActionMasked();
        boolean handled = super.onTouchEvent(event);
        if (action == MotionEvent.ACTION_MOVE && handled) {
            frameDragged = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (frameDragged && editChangeListener != null) {
                editChangeListener.onCropRectUpdated(getCropViewRect());
            }
            frameDragged = false;
        }
        return handled;
    }

    @Override
    protected void drawCropGrid(Canvas canvas) {
        if (cropMode) {
            super.drawCropGrid(canvas);
        }
    }
}
