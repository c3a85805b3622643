package com.pririto.custom.define;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space between the items of a list, painted in a colour when one is given. The space follows
 * the list's direction (below items of a vertical list, right of items of a horizontal one).
 * Optionally there is space before the first item (header), at the sides of the items, after the
 * last item, and a larger footer space after the last item.
 */
public class ColorDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dividerSize;
    private int headerSize;
    private int footerSize;
    private final boolean header;
    private final boolean sides;
    private final boolean lastDivider;
    private final boolean footer;

    /** Plain space of the given size between items. */
    public ColorDividerDecoration(int size) {
        this(size, false, false, false, false);
    }

    /** A line of the colour between items. */
    public ColorDividerDecoration(int size, @ColorInt int color) {
        this(size, false, false, false, false);
        setDividerColor(color);
    }

    /** Space between items, and before the first one when header. */
    public ColorDividerDecoration(int size, boolean header) {
        this(size, header, false, false, false);
    }

    public ColorDividerDecoration(int size, boolean header, boolean sides, boolean lastDivider, boolean footer) {
        this.dividerSize = size;
        this.headerSize = size;
        this.header = header;
        this.sides = sides;
        this.lastDivider = lastDivider;
        this.footer = footer;
        paint.setColor(0);
    }

    public ColorDividerDecoration setDividerColor(@ColorInt int color) {
        paint.setColor(color);
        return this;
    }

    public ColorDividerDecoration setDividerSize(int size) {
        if (this.headerSize == this.dividerSize) {
            this.headerSize = size;
        }
        this.dividerSize = size;
        return this;
    }

    /** The space before the first item (it also turns that space on). */
    public ColorDividerDecoration setHeaderSize(int size) {
        this.headerSize = size;
        return this;
    }

    /** The space after the last item when the footer is on. */
    public ColorDividerDecoration setFooterSize(int size) {
        this.footerSize = size;
        return this;
    }

    private static boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        return lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == RecyclerView.HORIZONTAL;
    }

    private boolean hasHeader() {
        return header || headerSize != dividerSize;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int count = state.getItemCount();
        boolean last = position == count - 1;
        int before = position == 0 && hasHeader() ? headerSize : 0;
        int after = last ? (lastDivider ? dividerSize : 0) + (footer ? footerSize : 0) : dividerSize;
        if (isHorizontal(parent)) {
            outRect.set(before, sides ? dividerSize : 0, after, sides ? dividerSize : 0);
        } else {
            outRect.set(sides ? dividerSize : 0, before, sides ? dividerSize : 0, after);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (paint.getColor() == 0 || dividerSize <= 0) {
            return;
        }
        boolean horizontal = isHorizontal(parent);
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || (position == count - 1 && !lastDivider)) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (horizontal) {
                int left = child.getRight() + lp.rightMargin;
                c.drawRect(left, child.getTop(), left + dividerSize, child.getBottom(), paint);
            } else {
                int top = child.getBottom() + lp.bottomMargin;
                c.drawRect(child.getLeft(), top, child.getRight(), top + dividerSize, paint);
            }
        }
    }
}
