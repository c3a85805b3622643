/*
 * Replaces the link tool item of the rich-text editor library com.chinalwb.are (a fork not served
 * by any registry this build reaches). Its button asks the editor's EditListener for a link to
 * insert (the host then calls AREditText.insertLink); it shows as on while the cursor is on a link.
 */
package com.chinalwb.are.styles.toolitems;

import android.view.View;

import com.chinalwb.are.AREditText;

public class ARE_ToolItem_Link extends ARE_ToolItem_Abstract {
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        AREditText editText = getEditText();
        if (editText == null) {
            return;
        }
        updateCheckStatus(editText.linkAt(selStart, selEnd) != null);
    }

    @Override
    protected void onClick(View view) {
        AREditText editText = getEditText();
        if (editText != null && editText.getEditListener() != null) {
            editText.getEditListener().onInsertLinkRequested();
        }
    }
}
