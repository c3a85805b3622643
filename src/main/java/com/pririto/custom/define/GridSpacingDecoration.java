/*
 * Computes item offsets for a grid of spanCount columns so that the columns come out equal in
 * width with spacing between them, optionally also along the outer edges, plus extra space under
 * the last row. The column index is taken from the adapter position modulo spanCount, which
 * assumes one span per item. A SpanSizeLookup only lets items spanning more than one column be
 * treated as full-width rows.
 */
package com.pririto.custom.define;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private int extraBottom;
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;


    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this(spanCount, spacing, includeEdge, 0);
    }

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge, int extraBottom) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.extraBottom = extraBottom;
    }

    /**
     * @return RecyclerView 总 item 数量
     */
    private int getAdapterItemCount(@NonNull RecyclerView parent) {
        return parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
    }

    /**
     * @return 是否是最后一行
     */
    private boolean isLastRow(int pos, int spanCount, int itemCount) {
        return pos >= (itemCount % spanCount == 0 ? itemCount - spanCount : itemCount - itemCount % spanCount);
    }

    public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup sizeLookup) {
        this.spanSizeLookup = sizeLookup;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The view may have no adapter position, for example while it is being removed, and then
        // it gets no offsets.
        int adapterPosition = parent.getChildAdapterPosition(view);
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int spanIndex = adapterPosition % spanCount;
        //如果设置了SpanSizeLookup，那么取真实span的个数
        int spanSize = 1;
        int firstSpanSize = 1;
        if (null != spanSizeLookup) {
            spanSize = spanSizeLookup.getSpanSize(adapterPosition);
            firstSpanSize = spanSizeLookup.getSpanSize(0);
        }

        if (includeEdge) {
            // Any item spanning more than one column is padded as a full-width row, with spacing
            // on every side.
            if (spanSize > 1) {
                //占用一整行
                outRect.left = spacing;
                outRect.right = spacing;
                if (adapterPosition == 0) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Example with spacing 12 and spanCount 3: columns 0, 1 and 2 get left/right of
                // 12/4, 8/8 and 4/12. Each item loses 16, and each gap between neighbours is 4+8
                // or 8+4, which is 12.
                outRect.left = spacing - spanIndex * spacing / spanCount;
                outRect.right = (spanIndex + 1) * spacing / spanCount;
                // The first row gets top spacing only when item 0 is not a full-width item. A wide
                // first item already takes its own top spacing above.
                if (adapterPosition < spanCount && firstSpanSize <= 1) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            }
        } else {
            // Example with spacing 12 and spanCount 3: columns get left/right of 0/8, 4/4 and 8/0.
            // Outer edges stay flush, and the gaps between columns are 12.
            outRect.left = spanIndex * spacing / spanCount;
            outRect.right = spacing - (spanIndex + 1) * spacing / spanCount;
            if (adapterPosition >= spanCount) {
                outRect.top = spacing;
            }
        }

        // Extra space goes under the last row only, using the same modulo rule as
        // GridOffsetDecoration, so it also counts one span per item.
        if (extraBottom > 0 && isLastRow(adapterPosition, spanCount, getAdapterItemCount(parent))) {
            //最底部
            outRect.bottom = outRect.bottom + extraBottom;
        }
    }
}
