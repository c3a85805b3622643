/*
 * Draws a round-ended thumb whose position tracks a RecyclerView and can be dragged to move it.
 * attachRecyclerView registers a scroll listener that calls updateFromList, which turns the list's
 * scroll offset into a 0..1 fraction that onDraw uses to place the thumb. Touches turn the
 * finger's y position into a fraction and scroll the list to the matching adapter position. The
 * dragging flag keeps the list's own scroll callbacks from moving the thumb under the finger.
 * release unregisters the listener.
 */
package com.pririto.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.photoprint.R;

/**
 * A fast-scroll thumb placed beside a RecyclerView: it follows the list's scroll position, and
 * dragging it scrolls the list to the same proportion. It hides when the list fits the screen.
 */
public class RecyclerViewDraggableScrollbar extends View {
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumb = new RectF();
    private final int thumbHeight;
    private RecyclerView recyclerView;
    private float fraction;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            if (!dragging) {
                updateFromList();
            }
        }
    };

    public RecyclerViewDraggableScrollbar(Context context) {
        this(context, null);
    }

    public RecyclerViewDraggableScrollbar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewDraggableScrollbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.scrollbar_thumb));
        // The thumb is 48 dp tall and spans the full view width.
        thumbHeight = Math.round(48 * getResources().getDisplayMetrics().density);
    }

    public void attachRecyclerView(RecyclerView rv) {
        // Detaching first means the listener is registered on only one list at a time, even when
        // the same list is attached twice.
        release();
        recyclerView = rv;
        if (rv != null) {
            rv.addOnScrollListener(scrollListener);
            updateFromList();
        }
    }

    /** Stops following the list; call when the screen goes away. */
    public void release() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView = null;
        }
    }

    private void updateFromList() {
        RecyclerView rv = recyclerView;
        if (rv == null) {
            return;
        }
        // Range is the distance the list can scroll: a 3000 px range with a 1000 px extent gives
        // 2000, and an offset of 500 gives a fraction of 0.25.
        int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
        // INVISIBLE rather than GONE keeps the bar's space in the layout while the list fits.
        setVisibility(range > 0 ? VISIBLE : INVISIBLE);
        fraction = range > 0 ? rv.computeVerticalScrollOffset() / (float) range : 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float travel = getHeight() - thumbHeight;
        // The thumb moves over the height left after the thumb itself: 548 px tall with a 48 px
        // thumb gives 500 px of travel, and a fraction of 0.25 puts the top at 125. A view shorter
        // than the thumb pins it at the top.
        float top = Math.max(0, travel) * fraction;
        thumb.set(0, top, getWidth(), top + thumbHeight);
        float r = getWidth() / 2f;
        canvas.drawRoundRect(thumb, r, r, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView rv = recyclerView;
        // With no list or adapter, touches are not taken and pass on to other views.
        if (rv == null || rv.getAdapter() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Stops parents from taking the drag over as their own scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE: {
                float travel = Math.max(1, getHeight() - thumbHeight);
                // Subtracting half the thumb centres it under the finger: y = 300 with 500 px of
                // travel gives (300 - 24) / 500 = 0.552. The max of 1 above keeps the division
                // positive.
                fraction = Math.max(0f, Math.min(1f, (event.getY() - thumbHeight / 2f) / travel));
                int count = rv.getAdapter().getItemCount();
                if (count > 0) {
                    // The list jumps to an item index, not a pixel offset: with 101 items, 0.552
                    // gives position 55.
                    rv.scrollToPosition(Math.min(count - 1, Math.round(fraction * (count - 1))));
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // When the drag ends, the thumb snaps to where the list actually stopped.
                updateFromList();
                return true;
            default:
                return true;
        }
    }
}
