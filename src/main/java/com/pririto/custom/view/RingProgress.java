/*
 * Draws a thin circular track with a 90 degree arc on top, and spins the arc by redrawing itself.
 * Each onDraw moves the arc's start angle and asks for another frame only while the view is shown.
 * This makes the loop stop by itself once the view is hidden, and onVisibilityChanged starts it
 * again when the view becomes visible.
 */
package com.pririto.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pririto.photoprint.R;

/**
 * A spinning ring shown while something loads. It turns only while it is visible on screen.
 */
public class RingProgress extends View {
    /**
     * At 8 degrees per frame the arc turns once every 45 frames.
     */
    private static final int DEGREES_PER_FRAME = 8;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int startAngle;

    public RingProgress(Context context) {
        this(context, null);
    }

    public RingProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A 3 dp stroke is shared by both paints.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.progress_track));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.progress_fill));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = arcPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // The ring fills the largest square centred in the padded area. It is inset by half the
        // stroke width so the stroke is not cut off at the square's edges.
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(oval, trackPaint);
        canvas.drawArc(oval, startAngle, 90, false, arcPaint);
        if (isShown()) {
            // The modulo keeps the angle within 0..359 however long the ring spins.
            startAngle = (startAngle + DEGREES_PER_FRAME) % 360;
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A redraw here restarts the frame loop that stopped while the view was hidden.
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
