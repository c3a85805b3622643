/*
 * CoordinatorLayout behavior that makes a bottom bar track an AppBarLayout. It declares a
 * dependency on any AppBarLayout sibling, and then shifts the child down as the app bar scrolls.
 */
package com.pririto.custom.social;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BottomBarBehavior<V extends View> extends CoordinatorLayout.Behavior<V>{
    private static final String TAG = "BottomBarBehavior";


    private boolean shown;

    public BottomBarBehavior() {
        super();
    }

    public BottomBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, View child, View dependency) {
        // Math.abs turns the app bar's top offset into a downward shift. For example, a top of
        // -120 gives a translationY of 120, so the bar slides off by the same distance the app bar
        // moved. Returning true tells the parent that the child changed.
        child.setTranslationY(Math.abs( dependency.getTop()));
        return true;
    }


}
