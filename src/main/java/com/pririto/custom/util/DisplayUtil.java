package com.pririto.custom.util;

import android.content.Context;

/**
 * Unit conversion for the screen's density.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
