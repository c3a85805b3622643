/*
 * Part of the stand-in for the GuideView library com.blog.www.guideview (not served by any
 * registry this build reaches): the overlay a Guide adds to the window. It draws the dimming with
 * a hole over the target and lays the components out beside the target.
 */
package com.blog.www.guideview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

class MaskView extends ViewGroup {
    private final GuideBuilder settings;
    private final Runnable onClose;
    private final List<Component> components = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hole = new RectF();
    private final Path path = new Path();

    MaskView(Context context, GuideBuilder settings, Runnable onClose) {
        super(context);
        this.settings = settings;
        this.onClose = onClose;
        setWillNotDraw(false);
        setClickable(!settings.outsideTouchable);
        paint.setColor(settings.alpha << 24);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Component component : settings.components) {
            View view = component.getView(inflater);
            if (view == null) {
                continue;
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            addView(view, new LayoutParams(lp == null ? LayoutParams.WRAP_CONTENT : lp.width,
                    lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            components.add(component);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** The target's bounds in this view, with the highlight padding. */
    private void updateHole() {
        View target = settings.targetView;
        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        float left = targetLocation[0] - ownLocation[0];
        float top = targetLocation[1] - ownLocation[1];
        hole.set(left - settings.padding - settings.paddingLeft,
                top - settings.padding - settings.paddingTop,
                left + target.getWidth() + settings.padding + settings.paddingRight,
                top + target.getHeight() + settings.padding + settings.paddingBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        updateHole();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Component component = components.get(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left;
            switch (component.getFitPosition()) {
                case Component.FIT_CENTER:
                    left = Math.round(hole.centerX() - width / 2f);
                    break;
                case Component.FIT_END:
                    left = Math.round(hole.right) - width;
                    break;
                default:
                    left = Math.round(hole.left);
                    break;
            }
            int top = component.getAnchor() == Component.ANCHOR_TOP
                    ? Math.round(hole.top) - height : Math.round(hole.bottom);
            left += dp(component.getXOffset());
            top += dp(component.getYOffset());
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!settings.overlayTarget) {
            if (settings.graphStyle == Component.CIRCLE) {
                float radius = Math.max(hole.width(), hole.height()) / 2f;
                path.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
            } else {
                path.addRoundRect(hole, settings.corner, settings.corner, Path.Direction.CW);
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (settings.outsideTouchable) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                post(onClose);
            }
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            onClose.run();
        }
        return true;
    }
}
