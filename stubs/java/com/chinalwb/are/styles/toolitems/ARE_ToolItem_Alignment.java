/*
 * Replaces the alignment tool item of the rich-text editor library com.chinalwb.are (a fork not
 * served by any registry this build reaches). Its button opens a menu of left, centre and right;
 * the choice applies to every paragraph the selection touches.
 */
package com.chinalwb.are.styles.toolitems;

import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.view.View;

import com.chinalwb.are.AREditText;

public class ARE_ToolItem_Alignment extends ARE_ToolItem_Abstract {
    private static final String[] LABELS = {"左对齐", "居中", "右对齐"};
    private static final Layout.Alignment[] ALIGNMENTS = {
            Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_OPPOSITE};

    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        AREditText editText = getEditText();
        if (editText == null) {
            return;
        }
        AlignmentSpan span = paragraphSpanAt(editText.getText(), selStart, AlignmentSpan.class);
        alignment = span == null ? Layout.Alignment.ALIGN_NORMAL : span.getAlignment();
        updateCheckStatus(alignment != Layout.Alignment.ALIGN_NORMAL);
    }

    @Override
    protected void onClick(View view) {
        boolean[] checked = new boolean[ALIGNMENTS.length];
        for (int i = 0; i < ALIGNMENTS.length; i++) {
            checked[i] = ALIGNMENTS[i] == alignment;
        }
        showChoices(view, LABELS, checked, this::choose);
    }

    private void choose(int index) {
        alignment = ALIGNMENTS[index];
        AREditText editText = getEditText();
        if (editText != null) {
            final Layout.Alignment chosen = alignment;
            setParagraphSpans(editText.getText(), editText.getSelectionStart(), editText.getSelectionEnd(),
                    AlignmentSpan.class,
                    chosen == Layout.Alignment.ALIGN_NORMAL ? null : () -> new AlignmentSpan.Standard(chosen));
            editText.commitHistory();
        }
        updateCheckStatus(alignment != Layout.Alignment.ALIGN_NORMAL);
    }
}
