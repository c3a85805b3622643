/*
 * Replaces com.blog.www.guideview.Guide of the GuideView library (not served by any registry this
 * build reaches): an overlay over an activity's window that dims it except for the target view
 * and shows the components beside the target, as set up by a GuideBuilder. It closes as the
 * builder's outside-touchable setting says; the listener hears when it shows and closes.
 */
package com.blog.www.guideview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class Guide {
    private final GuideBuilder settings;
    private boolean shouldCheckLocInWindow = true;
    private MaskView maskView;

    Guide(GuideBuilder settings) {
        this.settings = settings;
    }

    /** When true, the guide is shown only if the target is wholly inside the window. */
    public void setShouldCheckLocInWindow(boolean check) {
        this.shouldCheckLocInWindow = check;
    }

    public void show(Activity activity) {
        if (activity == null || activity.isFinishing() || maskView != null || settings.targetView == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (shouldCheckLocInWindow && !isInWindow(settings.targetView, decor)) {
            return;
        }
        maskView = new MaskView(activity, settings, this::dismiss);
        decor.addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (settings.onVisibilityChangedListener != null) {
            settings.onVisibilityChangedListener.onShown();
        }
    }

    private static boolean isInWindow(View target, View decor) {
        Rect visible = new Rect();
        if (!target.getGlobalVisibleRect(visible)) {
            return false;
        }
        return visible.width() == target.getWidth() && visible.height() == target.getHeight()
                && decor.getWidth() > 0 && visible.right <= decor.getWidth() && visible.bottom <= decor.getHeight();
    }

    void dismiss() {
        if (maskView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) maskView.getParent();
        if (parent != null) {
            parent.removeView(maskView);
        }
        maskView = null;
        if (settings.onVisibilityChangedListener != null) {
            settings.onVisibilityChangedListener.onDismiss();
        }
    }
}
