/*
 * Replaces com.bigkoo.convenientbanner.ConvenientBanner of the ConvenientBanner library (not
 * served by any registry this build reaches): a paging banner over a ViewPager. Each page's view
 * comes from a Holder made by the creator given to setPages. The banner can loop (the last page is
 * followed by the first), turn pages by itself every interval (paused while a finger is down), and
 * shows a row of page indicator dots.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends RelativeLayout {

    /**
     * Only CENTER_HORIZONTAL is defined in this stub, whereas the ConvenientBanner library's enum
     * also offers ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT.
     */
    public enum PageIndicatorAlign {
        CENTER_HORIZONTAL
    }

    /** A looping banner offers this many rounds of its pages in each direction. */
    private static final int LOOP_ROUNDS = 500;

    private final BannerViewPager viewPager;
    private final LinearLayout indicatorLayout;
    private final List<ImageView> indicators = new ArrayList<>();
    private final Runnable turnTask = this::turnPage;

    private List<T> data = new ArrayList<>();
    private CBViewHolderCreator<?> holderCreator;
    private OnItemClickListener onItemClickListener;
    private int[] indicatorIds;
    private boolean canLoop = true;
    private boolean turning;
    private boolean pausedByTouch;
    private long turningInterval;

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new BannerViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        indicatorLayout.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        lp.bottomMargin = dp(8);
        addView(indicatorLayout, lp);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicators();
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Shows datas, one page each, with views from holders made by holderCreator. Null clears the banner. */
    public ConvenientBanner<T> setPages(CBViewHolderCreator<?> holderCreator, List<T> datas) {
        this.holderCreator = holderCreator;
        this.data = (holderCreator == null || datas == null) ? new ArrayList<>() : new ArrayList<>(datas);
        resetAdapter();
        if (indicatorIds != null) {
            setPageIndicator(indicatorIds);
        }
        return this;
    }

    private void resetAdapter() {
        viewPager.setAdapter(new BannerAdapter());
        viewPager.setCurrentItem(firstItem(), false);
        updateIndicators();
    }

    private boolean loops() {
        return canLoop && data.size() > 1;
    }

    private int firstItem() {
        return loops() ? data.size() * LOOP_ROUNDS : 0;
    }

    private int realPosition(int item) {
        return data.isEmpty() ? 0 : item % data.size();
    }

    /** ids: the drawable of an unselected dot, then of the selected one. */
    public ConvenientBanner<T> setPageIndicator(int[] ids) {
        this.indicatorIds = ids;
        indicatorLayout.removeAllViews();
        indicators.clear();
        if (ids == null || ids.length < 2) {
            return this;
        }
        for (int i = 0; i < data.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(dp(4), 0, dp(4), 0);
            indicatorLayout.addView(dot);
            indicators.add(dot);
        }
        updateIndicators();
        return this;
    }

    /**
     * The align argument is ignored in this stub: the indicator dots always stay centred, unlike
     * the ConvenientBanner library, which places them at the left, the right or the centre as
     * align says.
     */
    public ConvenientBanner<T> setPageIndicatorAlign(PageIndicatorAlign align) {
        LayoutParams lp = (LayoutParams) indicatorLayout.getLayoutParams();
        lp.addRule(CENTER_HORIZONTAL);
        indicatorLayout.setLayoutParams(lp);
        return this;
    }

    private void updateIndicators() {
        if (indicatorIds == null || indicatorIds.length < 2 || indicators.isEmpty()) {
            return;
        }
        int current = realPosition(viewPager.getCurrentItem());
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).setImageResource(i == current ? indicatorIds[1] : indicatorIds[0]);
        }
    }

    public ConvenientBanner<T> setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    public void setCanLoop(boolean canLoop) {
        if (this.canLoop == canLoop) {
            return;
        }
        int current = realPosition(viewPager.getCurrentItem());
        this.canLoop = canLoop;
        viewPager.setAdapter(new BannerAdapter());
        viewPager.setCurrentItem(firstItem() + current, false);
        updateIndicators();
    }

    /** Whether a finger can turn the pages. */
    public void setManualPageable(boolean manualPageable) {
        viewPager.manualPageable = manualPageable;
    }

    public boolean isTurning() {
        return turning;
    }

    public ConvenientBanner<T> startTurning(long interval) {
        stopTurning();
        turning = true;
        turningInterval = interval;
        postDelayed(turnTask, interval);
        return this;
    }

    public void stopTurning() {
        turning = false;
        removeCallbacks(turnTask);
    }

    private void turnPage() {
        if (!turning) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count > 1) {
            int next = viewPager.getCurrentItem() + 1;
            if (next >= count) {
                viewPager.setCurrentItem(loops() ? firstItem() : 0, false);
            } else {
                viewPager.setCurrentItem(next, true);
            }
        }
        postDelayed(turnTask, turningInterval);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && turning) {
            stopTurning();
            pausedByTouch = true;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pausedByTouch) {
            pausedByTouch = false;
            startTurning(turningInterval);
        }
        return super.dispatchTouchEvent(ev);
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return loops() ? data.size() * LOOP_ROUNDS * 2 : data.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(@NonNull ViewGroup container, int item) {
            final int position = realPosition(item);
            Holder<T> holder = (Holder<T>) holderCreator.createHolder();
            View view = holder.createView(container.getContext());
            holder.UpdateUI(container.getContext(), position, data.get(position));
            view.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int item, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    private static class BannerViewPager extends ViewPager {
        boolean manualPageable = true;

        BannerViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return manualPageable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return manualPageable && super.onTouchEvent(ev);
        }
    }
}
