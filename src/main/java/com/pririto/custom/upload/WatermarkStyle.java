package com.pririto.custom.upload;

import android.graphics.Color;
import android.graphics.Rect;

/**
 * How the date is stamped on a printed photo: orange text with a soft shadow, in the bottom-right
 * corner, sized from the photo's short side.
 */
public final class WatermarkStyle {
    public static final int DATE_TEXT_COLOR = Color.rgb(0xFF, 0x8C, 0x00);
    public static final int DATE_SHADOW_COLOR = Color.argb(0x80, 0, 0, 0);

    /** The date's height and margin, as parts of the short side. */
    private static final float TEXT_HEIGHT_RATIO = 0.045f;
    private static final float MARGIN_RATIO = 0.04f;
    /** The date box is this many times as wide as it is high (the picker's "yyyy年MM月dd日" on one line). */
    private static final float WIDTH_TO_HEIGHT = 8f;

    private WatermarkStyle() {
    }

    /**
     * The box of the date on a photo whose sides are shortSide and longSide; the long side is the
     * width when landscape, else the height.
     */
    public static Rect getDateRect(int shortSide, int longSide, boolean landscape) {
        int width = landscape ? longSide : shortSide;
        int height = landscape ? shortSide : longSide;
        int textHeight = Math.max(1, Math.round(shortSide * TEXT_HEIGHT_RATIO));
        int margin = Math.round(shortSide * MARGIN_RATIO);
        int boxWidth = Math.round(textHeight * WIDTH_TO_HEIGHT);
        int right = width - margin;
        int bottom = height - margin;
        return new Rect(Math.max(0, right - boxWidth), Math.max(0, bottom - textHeight), right, bottom);
    }
}
