/*
 * Replaces the font size tool item of the rich-text editor library com.chinalwb.are (a fork not
 * served by any registry this build reaches). Its button opens a menu of sizes; the chosen one is
 * given to the selection and to the text typed next ("标准" is the editor's own size, no span).
 */
package com.chinalwb.are.styles.toolitems;

import android.text.Editable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;

import com.chinalwb.are.AREditText;

public class ARE_ToolItem_FontSize extends ARE_ToolItem_Abstract {
    private static final String[] LABELS = {"小", "标准", "大", "特大"};
    /** In dp; 0 is the editor's own size. */
    private static final int[] SIZES = {14, 0, 20, 24};
    private static final SpanTest<AbsoluteSizeSpan> ANY = span -> true;
    private static final SpanCopier<AbsoluteSizeSpan> COPY = span -> new AbsoluteSizeSpan(span.getSize(), span.getDip());

    private int size;

    private static void apply(Spannable text, int start, int end, int size) {
        clearSpans(text, start, end, AbsoluteSizeSpan.class, ANY, COPY);
        if (size > 0) {
            setSpan(text, start, end, AbsoluteSizeSpan.class,
                    span -> span.getDip() && span.getSize() == size, new AbsoluteSizeSpan(size, true));
        }
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        AREditText editText = getEditText();
        if (editText == null) {
            return;
        }
        AbsoluteSizeSpan span = spanAtCursor(editText.getText(), selStart, selEnd, AbsoluteSizeSpan.class, ANY);
        size = span == null ? 0 : span.getSize();
        updateCheckStatus(size > 0);
    }

    @Override
    public void onTextInserted(Editable text, int start, int end) {
        apply(text, start, end, size);
    }

    @Override
    protected void onClick(View view) {
        boolean[] checked = new boolean[SIZES.length];
        for (int i = 0; i < SIZES.length; i++) {
            checked[i] = SIZES[i] == size;
        }
        showChoices(view, LABELS, checked, this::choose);
    }

    private void choose(int index) {
        size = SIZES[index];
        AREditText editText = getEditText();
        if (editText != null) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            if (start < end) {
                apply(editText.getText(), start, end, size);
                editText.commitHistory();
            }
        }
        updateCheckStatus(size > 0);
    }
}
