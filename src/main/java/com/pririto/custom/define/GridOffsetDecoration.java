/*
 * Adds uniform gaps between items of a grid RecyclerView, plus optional extra space above the
 * first row and below the last row when the grid is vertical. Each item gets the full spacing on
 * top and half the spacing on each side, so neighbouring columns end up a full spacing apart. With
 * a layout manager that is not a GridLayoutManager, only the base class offsets apply.
 */
package com.pririto.custom.define;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * @description: 网格间隔
 */
public class GridOffsetDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    /**
     * 顶部多留点白
     * Defaults to 0
     */
    private int topSpacing;
    /**
     * 底部多留点白
     */
    private int bottomSpacing;

    public GridOffsetDecoration(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Counts one span per item. For example, itemCount 7 with spanCount 3 gives 7 % 3 = 1 and a
     * threshold of 6, so only position 6 is in the last row. itemCount 6 gives a threshold of 3,
     * so positions 3 to 5 are in the last row.
     */
    private boolean isLastRow(int pos, int spanCount, int itemCount) {
        return pos >= (itemCount % spanCount == 0 ? itemCount - spanCount : itemCount - itemCount % spanCount);
    }

    public int getBottomSpacing() {
        return bottomSpacing;
    }

    public int getTopSpacing() {
        return topSpacing;
    }

    public GridOffsetDecoration setBottomSpacing(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
        return this;
    }

    public GridOffsetDecoration setTopSpacing(int topSpacing) {
        this.topSpacing = topSpacing;
        return this;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            outRect.top = spacing;
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = 0;

            // Position and row lookups run only when extra top or bottom space has been requested.
            if (bottomSpacing > 0 || topSpacing > 0) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
                int spanCount = gridLayoutManager.getSpanCount();

                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                layoutParams.getSpanSize();
                int position = parent.getChildLayoutPosition(view);
                int itemCount = gridLayoutManager.getItemCount();
                // Assumes single-span items. The first spanCount positions count as the top row.
                boolean isTopRow = position < spanCount;
                boolean isLastRow = isLastRow(position, spanCount, itemCount);

                // Horizontal grids never get the extra top or bottom space.
                if (topSpacing > 0 && GridLayoutManager.VERTICAL == gridLayoutManager.getOrientation()) {
                    if (isTopRow) {
                        outRect.top += topSpacing;
                    }
                }

                if (bottomSpacing > 0 && GridLayoutManager.VERTICAL == gridLayoutManager.getOrientation()) {
                    if (isLastRow) {
                        outRect.bottom += bottomSpacing;
                    }
                }
            }
        }
    }
}
