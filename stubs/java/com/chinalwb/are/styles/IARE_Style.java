/*
 * Replaces com.chinalwb.are.styles.IARE_Style of the rich-text editor library (a fork not served
 * by any registry this build reaches): the style of a tool item, with the button that shows it.
 */
package com.chinalwb.are.styles;

import android.widget.ImageView;

public interface IARE_Style {
    ImageView getImageView();

    void setChecked(boolean checked);
}
