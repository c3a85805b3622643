package com.pririto.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for zoomable photo pages. Multi-touch gestures that a page's zoom view consumed can
 * leave the pager with a stale pointer index, which makes ViewPager throw; such events are
 * dropped instead.
 */
public class ViewPagerHack extends ViewPager {

    public ViewPagerHack(Context context) {
        super(context);
    }

    public ViewPagerHack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
