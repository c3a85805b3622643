/*
 * Replaces the bold/italic tool item of the rich-text editor library com.chinalwb.are (a fork not
 * served by any registry this build reaches). Its button opens a menu of bold and italic; each
 * entry turns its style on or off for the selection and for the text typed next.
 */
package com.chinalwb.are.styles.toolitems;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;

import com.chinalwb.are.AREditText;

/**
 * Keeps one on-flag per style: a selection change sets each from a matching StyleSpan on the
 * character at the cursor, typed text gets every flag applied, and a menu tap flips one flag,
 * restyles a non-empty selection and commits history.
 */
public class ARE_ToolItem_Style extends ARE_ToolItem_Abstract {
    private static final String[] LABELS = {"粗体", "斜体"};
    private static final int[] STYLES = {Typeface.BOLD, Typeface.ITALIC};
    private static final SpanCopier<StyleSpan> COPY = span -> new StyleSpan(span.getStyle());

    private final boolean[] on = new boolean[STYLES.length];

    private static SpanTest<StyleSpan> is(int style) {
        return span -> span.getStyle() == style;
    }

    private static void apply(Spannable text, int start, int end, int style, boolean on) {
        clearSpans(text, start, end, StyleSpan.class, is(style), COPY);
        if (on) {
            setSpan(text, start, end, StyleSpan.class, is(style), new StyleSpan(style));
        }
    }

    private boolean anyOn() {
        for (boolean b : on) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        AREditText editText = getEditText();
        if (editText == null) {
            return;
        }
        for (int i = 0; i < STYLES.length; i++) {
            on[i] = spanAtCursor(editText.getText(), selStart, selEnd, StyleSpan.class, is(STYLES[i])) != null;
        }
        updateCheckStatus(anyOn());
    }

    @Override
    public void onTextInserted(Editable text, int start, int end) {
        for (int i = 0; i < STYLES.length; i++) {
            apply(text, start, end, STYLES[i], on[i]);
        }
    }

    @Override
    protected void onClick(View view) {
        showChoices(view, LABELS, on.clone(), this::toggle);
    }

    private void toggle(int index) {
        on[index] = !on[index];
        AREditText editText = getEditText();
        if (editText != null) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            if (start < end) {
                apply(editText.getText(), start, end, STYLES[index], on[index]);
                editText.commitHistory();
            }
        }
        updateCheckStatus(anyOn());
    }
}
