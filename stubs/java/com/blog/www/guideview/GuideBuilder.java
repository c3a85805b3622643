/*
 * Replaces com.blog.www.guideview.GuideBuilder of the GuideView library (not served by any
 * registry this build reaches): collects the settings of a Guide, an overlay that dims the screen
 * except for a highlighted target view and shows Components beside it. Sizes are in pixels.
 */
package com.blog.www.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuideBuilder {

    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }

    View targetView;
    int alpha = 255;
    int corner;
    int padding;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int graphStyle;
    boolean overlayTarget;
    boolean outsideTouchable;
    OnVisibilityChangedListener onVisibilityChangedListener;
    final List<Component> components = new ArrayList<>();

    public GuideBuilder setTargetView(View view) {
        this.targetView = view;
        return this;
    }

    /** Opacity of the dimming, 0 to 255. */
    public GuideBuilder setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        return this;
    }

    /** Corner radius of a rounded-rectangle highlight. */
    public GuideBuilder setHighTargetCorner(int corner) {
        this.corner = corner;
        return this;
    }

    /** Space added around the target on every side of the highlight (added to the per-side ones). */
    public GuideBuilder setHighTargetPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public GuideBuilder setHighTargetPaddingLeft(int padding) {
        this.paddingLeft = padding;
        return this;
    }

    public GuideBuilder setHighTargetPaddingTop(int padding) {
        this.paddingTop = padding;
        return this;
    }

    public GuideBuilder setHighTargetPaddingRight(int padding) {
        this.paddingRight = padding;
        return this;
    }

    public GuideBuilder setHighTargetPaddingBottom(int padding) {
        this.paddingBottom = padding;
        return this;
    }

    /** Component.CIRCLE for a circle; any other value gives a rounded rectangle. */
    public GuideBuilder setHighTargetGraphStyle(int style) {
        this.graphStyle = style;
        return this;
    }

    /** Whether the dimming covers the target too (no highlight). */
    public GuideBuilder setOverlayTarget(boolean overlayTarget) {
        this.overlayTarget = overlayTarget;
        return this;
    }

    /**
     * Whether touches go through the overlay to the screen below (the first one closing it);
     * otherwise the overlay takes them and a tap closes it.
     */
    public GuideBuilder setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.onVisibilityChangedListener = listener;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        if (component != null) {
            components.add(component);
        }
        return this;
    }

    public Guide createGuide() {
        return new Guide(this);
    }
}
