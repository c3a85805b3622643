/*
 * Replaces com.chinalwb.are.styles.ARE_Helper of the rich-text editor library (a fork not served
 * by any registry this build reaches): shows whether a style is on at the cursor on its button.
 */
package com.chinalwb.are.styles;

import android.graphics.Color;
import android.widget.ImageView;

public final class ARE_Helper {
    private static final int CHECKED_BACKGROUND = 0xFFDDDDDD;

    private ARE_Helper() {
    }

    public static void updateCheckStatus(IARE_Style style, boolean checked) {
        if (style == null) {
            return;
        }
        style.setChecked(checked);
        ImageView view = style.getImageView();
        if (view != null) {
            view.setSelected(checked);
            view.setBackgroundColor(checked ? CHECKED_BACKGROUND : Color.TRANSPARENT);
        }
    }
}
