/*
 * Replaces com.chinalwb.are.styles.toolbar.IARE_Toolbar of the rich-text editor library (a fork
 * not served by any registry this build reaches): the toolbar of an AREditText, holding its items.
 */
package com.chinalwb.are.styles.toolbar;

import android.content.Intent;

import com.chinalwb.are.AREditText;
import com.chinalwb.are.styles.toolitems.IARE_ToolItem;

import java.util.List;

public interface IARE_Toolbar {
    void addToolbarItem(IARE_ToolItem item);

    List<IARE_ToolItem> getToolItems();

    void setEditText(AREditText editText);

    AREditText getEditText();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
