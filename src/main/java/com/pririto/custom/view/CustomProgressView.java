/*
 * Draws a horizontal bar in two passes: a track filling the padded area, then a fill of the same
 * rounded shape cut to progress/max of the track's width. The setters only store values and
 * invalidate, so the geometry is worked out in onDraw from the current size and padding.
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
 * A flat horizontal progress bar with rounded ends.
 */
public class CustomProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int max = 100;
    private int progress;

    public CustomProgressView(Context context) {
        this(context, null);
    }

    public CustomProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.progress_track));
        progressPaint.setColor(ContextCompat.getColor(context, R.color.progress_fill));
    }

    public void setMax(int max) {
        // Zero or a negative max falls back to 100, so the division in onDraw never sees zero.
        this.max = max > 0 ? max : 100;
        invalidate();
    }

    public void setProgress(int progress) {
        // Negatives become 0; values above max are kept here and capped only when drawn.
        this.progress = Math.max(0, progress);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the inner height as the corner radius gives semicircular ends.
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        if (progress > 0) {
            // The shared rect keeps the track's bounds and only its right edge moves: with a 200
            // px inner width, progress 30 and max 100, the fill ends 60 px right of left.
            rect.right = left + (right - left) * Math.min(progress, max) / max;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
