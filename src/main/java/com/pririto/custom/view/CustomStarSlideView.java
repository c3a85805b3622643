/*
 * Shows a score as five ten-point stars drawn side by side, the first progress of them in the "on"
 * colour. onMeasure sizes the row as five square cells plus padding, and onDraw rebuilds one
 * shared Path per cell. When setSlidable(true) has been called and the view is enabled, each touch
 * event maps the finger's x position to a score through setProgress, which clamps it.
 */
package com.pririto.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pririto.photoprint.R;

/**
 * A row of five stars showing a score from 0 to 5. When enabled for input, sliding a finger
 * along the row sets the score.
 */
public class CustomStarSlideView extends View {
    private static final int STAR_COUNT = 5;

    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private int progress;
    private boolean slidable;

    public CustomStarSlideView(Context context) {
        this(context, null);
    }

    public CustomStarSlideView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomStarSlideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onPaint.setColor(ContextCompat.getColor(context, R.color.star_on));
        offPaint.setColor(ContextCompat.getColor(context, R.color.star_off));
    }

    /** The number of filled stars, clamped to 0..5. */
    public void setProgress(int progress) {
        // Clamping here keeps onDraw and the touch path from ever seeing a score outside 0..5.
        this.progress = Math.max(0, Math.min(progress, STAR_COUNT));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setSlidable(boolean slidable) {
        this.slidable = slidable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // With no usable height from the parent, a 16 dp star height is used.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || h == 0) {
            h = Math.round(16 * getResources().getDisplayMetrics().density);
        }
        // Asks for five squares of side h plus padding, and resolveSize lets the parent's limit
        // win: h = 48 asks for 240 px plus padding.
        int w = resolveSize(h * STAR_COUNT + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The star size is the smaller of the inner height and a fifth of the inner width, so all
        // five stars fit whichever side is short.
        float size = Math.min(getHeight() - getPaddingTop() - getPaddingBottom(),
                (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STAR_COUNT);
        if (size <= 0) {
            return;
        }
        float top = getPaddingTop();
        for (int i = 0; i < STAR_COUNT; i++) {
            // Each star is centred in its cell, with an outer radius of 0.45 of the cell so
            // neighbours keep a gap.
            buildStar(getPaddingLeft() + i * size + size / 2f, top + size / 2f, size * 0.45f);
            canvas.drawPath(star, i < progress ? onPaint : offPaint);
        }
    }

    private void buildStar(float cx, float cy, float outer) {
        star.reset();
        float inner = outer * 0.4f;
        for (int k = 0; k < 10; k++) {
            // Ten points 36 degrees apart, alternating outer and inner radius, starting at -90
            // degrees, which on a canvas with y growing downward puts the first point straight
            // above the centre.
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float r = k % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (k == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside slide mode, or when disabled, touches get the default View handling.
        if (!slidable || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            // Rounding up means touching anywhere over star k gives k stars: with a 250 px inner
            // width, a touch 120 px in gives 2.4, so 3. Touches left of the row give 0 or less and
            // touches past its end give more than 5, and setProgress clamps both.
            int value = (int) Math.ceil((event.getX() - getPaddingLeft()) / width * STAR_COUNT);
            setProgress(value);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // Consuming every event, including the down, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
