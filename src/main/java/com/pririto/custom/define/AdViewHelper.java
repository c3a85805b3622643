package com.pririto.custom.define;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

/**
 * Puts a native ad's view into a list item. There is no ad service in this app, so no ad view
 * is ever made; the helper only moves a given view.
 */
public final class AdViewHelper {
    private AdViewHelper() {
    }

    /** Shows the ad view as the item's only content, full width. */
    public static void applyStyle(@NonNull ViewGroup container, @NonNull View adView) {
        if (adView.getParent() == container && container.getChildCount() == 1) {
            return;
        }
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
