/*
 * Replaces com.chinalwb.are.styles.toolitems.IARE_ToolItem of the rich-text editor library (a
 * fork not served by any registry this build reaches): one tool of the editor's toolbar.
 * onSelectionChanged and onTextInserted are called by AREditText.
 */
package com.chinalwb.are.styles.toolitems;

import android.content.Intent;
import android.text.Editable;

import com.chinalwb.are.styles.IARE_Style;
import com.chinalwb.are.styles.toolbar.IARE_Toolbar;

public interface IARE_ToolItem {
    IARE_Style getStyle();

    void setToolbar(IARE_Toolbar toolbar);

    void setToolItemUpdater(IARE_ToolItem_Updater updater);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** The cursor or selection moved: the item shows whether its style is on there. */
    void onSelectionChanged(int selStart, int selEnd);

    /** Text was typed or pasted at [start, end): the item gives it the style it has on. */
    void onTextInserted(Editable text, int start, int end);
}
