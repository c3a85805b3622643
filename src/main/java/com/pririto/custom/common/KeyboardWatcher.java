package com.pririto.custom.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes over an activity, and how tall it is, by watching
 * how much of the window stays visible. The watch ends when the window goes away.
 */
public final class KeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        /** @param height the keyboard's height in pixels, 0 when hidden */
        void onKeyboardChanged(boolean shown, int height);
    }

    private final View rootView;
    private final Rect visible = new Rect();
    private KeyboardListener listener;
    private boolean shown;
    private int height;

    private KeyboardWatcher(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(KeyboardWatcher.this);
                listener = null;
            }
        });
    }

    public static KeyboardWatcher with(Activity activity) {
        return new KeyboardWatcher(activity);
    }

    public KeyboardWatcher setListener(KeyboardListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = rootView.getRootView().getHeight();
        int covered = screenHeight - visible.bottom;
        // Less than a sixth of the screen covered is the navigation bar, not a keyboard.
        boolean nowShown = covered > screenHeight / 6;
        int nowHeight = nowShown ? covered : 0;
        if (nowShown != shown || nowHeight != height) {
            shown = nowShown;
            height = nowHeight;
            if (listener != null) {
                listener.onKeyboardChanged(shown, height);
            }
        }
    }
}
