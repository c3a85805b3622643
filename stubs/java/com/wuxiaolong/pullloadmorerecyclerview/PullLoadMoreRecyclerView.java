/*
 * Replaces com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView (not served by any
 * registry this build reaches): a RecyclerView inside a SwipeRefreshLayout. Pulling down at the
 * top starts a refresh (PullLoadMoreListener.onRefresh); scrolling to the last item starts a
 * load-more (onLoadMore) while more pages are announced, showing a footer line meanwhile. The
 * caller ends either with setPullLoadMoreCompleted (or a refresh with setRefreshing(false)).
 */
package com.wuxiaolong.pullloadmorerecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Two flags, isRefresh and isLoadMore, keep the two requests apart: a pull while a load-more runs
 * is cancelled at once, and a load-more is not started during a refresh or another load-more,
 * after setHasMore(false), or while push is disabled, so each listener call waits for the caller
 * to clear the flags. The footer sits below the swipe layout, outside the list. A grid is handled
 * by the LinearLayoutManager branch when finding the last visible item, since GridLayoutManager
 * extends LinearLayoutManager.
 */
public class PullLoadMoreRecyclerView extends LinearLayout {

    public interface PullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final RecyclerView recyclerView;
    private final TextView footerView;

    private PullLoadMoreListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pushRefreshEnable = true;
    private boolean hasMore = true;
    private boolean isRefresh;
    private boolean isLoadMore;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setVerticalScrollBarEnabled(true);
        swipeRefreshLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> recyclerView.canScrollVertically(-1));
        swipeRefreshLayout.setOnRefreshListener(this::onPulled);
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setText("加载中…");
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setVisibility(GONE);
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (dy > 0 && isAtLastItem()) {
                    startLoadMore();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLinearLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    public void setGridLayout(int spanCount) {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
    }

    public void setStaggeredGridLayout(int spanCount) {
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        swipeRefreshLayout.setEnabled(enable);
    }

    public void setPushRefreshEnable(boolean enable) {
        pushRefreshEnable = enable;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setFooterViewText(CharSequence text) {
        footerView.setText(text);
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public boolean isLoadMore() {
        return isLoadMore;
    }

    /** Shows or hides the refresh indicator; the list counts as refreshing while it shows. */
    public void setRefreshing(boolean refreshing) {
        isRefresh = refreshing;
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener listener) {
        this.listener = listener;
    }

    /** Ends the refresh or load-more under way. */
    public void setPullLoadMoreCompleted() {
        isRefresh = false;
        isLoadMore = false;
        swipeRefreshLayout.setRefreshing(false);
        footerView.setVisibility(GONE);
    }

    private void onPulled() {
        if (!pullRefreshEnable || isLoadMore || listener == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        isRefresh = true;
        listener.onRefresh();
    }

    private boolean isAtLastItem() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (manager == null || adapter == null || adapter.getItemCount() == 0) {
            return false;
        }
        int last = -1;
        if (manager instanceof LinearLayoutManager) {
            last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            for (int position : ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
        }
        return last >= adapter.getItemCount() - 1;
    }

    private void startLoadMore() {
        if (!pushRefreshEnable || !hasMore || isRefresh || isLoadMore || listener == null) {
            return;
        }
        isLoadMore = true;
        footerView.setVisibility(VISIBLE);
        listener.onLoadMore();
    }
}
