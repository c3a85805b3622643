/*
 * Replaces the list tool item of the rich-text editor library com.chinalwb.are (a fork not served
 * by any registry this build reaches). Its button opens a menu of no list, bullets and numbers;
 * the choice applies to every paragraph the selection touches.
 */
package com.chinalwb.are.styles.toolitems;

import android.view.View;

import com.chinalwb.are.AREditText;
import com.chinalwb.are.spans.AreListSpan;

public class ARE_ToolItem_List extends ARE_ToolItem_Abstract {
    private static final String[] LABELS = {"无列表", "项目符号", "编号"};
    private static final int NONE = 0;
    private static final int BULLET = 1;
    private static final int NUMBER = 2;

    private int kind = NONE;

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        AREditText editText = getEditText();
        if (editText == null) {
            return;
        }
        AreListSpan span = paragraphSpanAt(editText.getText(), selStart, AreListSpan.class);
        kind = span == null ? NONE : span.isOrdered() ? NUMBER : BULLET;
        updateCheckStatus(kind != NONE);
    }

    @Override
    protected void onClick(View view) {
        boolean[] checked = new boolean[LABELS.length];
        checked[kind] = true;
        showChoices(view, LABELS, checked, this::choose);
    }

    private void choose(int index) {
        kind = index;
        AREditText editText = getEditText();
        if (editText != null) {
            final boolean ordered = kind == NUMBER;
            setParagraphSpans(editText.getText(), editText.getSelectionStart(), editText.getSelectionEnd(),
                    AreListSpan.class, kind == NONE ? null : () -> new AreListSpan(ordered));
            editText.commitHistory();
        }
        updateCheckStatus(kind != NONE);
    }
}
