/*
 * Replaces com.chinalwb.are.styles.toolitems.IARE_ToolItem_Updater of the rich-text editor
 * library (a fork not served by any registry this build reaches): told when a tool item's button
 * is tapped and when its style turns on or off at the cursor.
 */
package com.chinalwb.are.styles.toolitems;

import android.view.View;

public interface IARE_ToolItem_Updater {
    void onToolItemClick(View view);

    void onCheckStatusUpdate(boolean checked);
}
