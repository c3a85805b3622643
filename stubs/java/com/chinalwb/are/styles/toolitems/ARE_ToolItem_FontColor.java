/*
 * Replaces the font colour tool item of the rich-text editor library com.chinalwb.are (a fork not
 * served by any registry this build reaches). Its button opens a menu of colours; the chosen one
 * is given to the selection and to the text typed next ("默认" is the editor's own colour, no span).
 */
package com.chinalwb.are.styles.toolitems;

import android.text.Editable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.chinalwb.are.AREditText;

public class ARE_ToolItem_FontColor extends ARE_ToolItem_Abstract {
    private static final String[] LABELS = {"默认", "红色", "橙色", "绿色", "蓝色", "灰色"};
    /** 0 is the editor's own colour. */
    private static final int[] COLORS = {0, 0xFFE53935, 0xFFFB8C00, 0xFF43A047, 0xFF1E88E5, 0xFF9E9E9E};
    private static final SpanTest<ForegroundColorSpan> ANY = span -> true;
    private static final SpanCopier<ForegroundColorSpan> COPY = span -> new ForegroundColorSpan(span.getForegroundColor());

    private int color;

    private static void apply(Spannable text, int start, int end, int color) {
        clearSpans(text, start, end, ForegroundColorSpan.class, ANY, COPY);
        if (color != 0) {
            setSpan(text, start, end, ForegroundColorSpan.class,
                    span -> span.getForegroundColor() == color, new ForegroundColorSpan(color));
        }
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        AREditText editText = getEditText();
        if (editText == null) {
            return;
        }
        ForegroundColorSpan span = spanAtCursor(editText.getText(), selStart, selEnd, ForegroundColorSpan.class, ANY);
        color = span == null ? 0 : span.getForegroundColor();
        updateCheckStatus(color != 0);
    }

    @Override
    public void onTextInserted(Editable text, int start, int end) {
        apply(text, start, end, color);
    }

    @Override
    protected void onClick(View view) {
        boolean[] checked = new boolean[COLORS.length];
        for (int i = 0; i < COLORS.length; i++) {
            checked[i] = COLORS[i] == color;
        }
        showChoices(view, LABELS, checked, this::choose);
    }

    private void choose(int index) {
        color = COLORS[index];
        AREditText editText = getEditText();
        if (editText != null) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            if (start < end) {
                apply(editText.getText(), start, end, color);
                editText.commitHistory();
            }
        }
        updateCheckStatus(color != 0);
    }
}
