/*
 * Replaces com.chinalwb.are.styles.toolitems.ARE_ToolItem_Abstract of the rich-text editor library
 * (a fork not served by any registry this build reaches): the common part of the tool items. An
 * item is bound to an existing button (bindView); a tap tells the updater and runs the item.
 * The static helpers set or clear one kind of span over a range, splitting spans that reach past it.
 */
package com.chinalwb.are.styles.toolitems;

import android.content.Intent;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.chinalwb.are.AREditText;
import com.chinalwb.are.styles.ARE_Helper;
import com.chinalwb.are.styles.IARE_Style;
import com.chinalwb.are.styles.toolbar.IARE_Toolbar;

public abstract class ARE_ToolItem_Abstract implements IARE_ToolItem {
    private IARE_Toolbar toolbar;
    private IARE_ToolItem_Updater updater;
    private ImageView view;
    private boolean checked;

    private final IARE_Style style = new IARE_Style() {
        @Override
        public ImageView getImageView() {
            return view;
        }

        @Override
        public void setChecked(boolean isChecked) {
            checked = isChecked;
        }
    };

    /** Makes view this item's button. */
    public ARE_ToolItem_Abstract bindView(ImageView view) {
        this.view = view;
        if (view != null) {
            view.setOnClickListener(v -> {
                if (updater != null) {
                    updater.onToolItemClick(v);
                }
                onClick(v);
            });
        }
        return this;
    }

    @Override
    public IARE_Style getStyle() {
        return style;
    }

    @Override
    public void setToolbar(IARE_Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void setToolItemUpdater(IARE_ToolItem_Updater updater) {
        this.updater = updater;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onTextInserted(Editable text, int start, int end) {
    }

    protected abstract void onClick(View view);

    protected AREditText getEditText() {
        return toolbar == null ? null : toolbar.getEditText();
    }

    protected void updateCheckStatus(boolean isChecked) {
        if (updater != null) {
            updater.onCheckStatusUpdate(isChecked);
        } else {
            ARE_Helper.updateCheckStatus(style, isChecked);
        }
    }

    /** A menu of labels under the button, those whose checked entry is true marked; the chosen index goes to listener. */
    protected void showChoices(View anchor, String[] labels, boolean[] checked, ChoiceListener listener) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        for (int i = 0; i < labels.length; i++) {
            menu.getMenu().add(0, i, i, labels[i]).setCheckable(true).setChecked(checked[i]);
        }
        menu.setOnMenuItemClickListener(item -> {
            listener.onChoice(item.getItemId());
            return true;
        });
        menu.show();
    }

    protected interface ChoiceListener {
        void onChoice(int index);
    }

    protected interface SpanTest<T> {
        boolean test(T span);
    }

    protected interface SpanCopier<T> {
        T copy(T span);
    }

    /** The first span of type that passes test and holds the character at the cursor (the one before it if collapsed). */
    protected static <T> T spanAtCursor(Spanned text, int selStart, int selEnd, Class<T> type, SpanTest<T> test) {
        int position = selStart == selEnd ? selStart - 1 : selStart;
        if (position < 0 || position >= text.length()) {
            return null;
        }
        for (T span : text.getSpans(position, position + 1, type)) {
            if (test.test(span) && text.getSpanStart(span) <= position && text.getSpanEnd(span) > position) {
                return span;
            }
        }
        return null;
    }

    /** Removes the spans of type that pass test from [start, end), keeping their parts outside it. */
    protected static <T> void clearSpans(Spannable text, int start, int end, Class<T> type, SpanTest<T> test, SpanCopier<T> copier) {
        for (T span : text.getSpans(start, end, type)) {
            if (!test.test(span)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) {
                continue;
            }
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(copier.copy(span), spanStart, start, flags);
            }
            if (spanEnd > end) {
                text.setSpan(copier.copy(span), end, spanEnd, flags);
            }
        }
    }

    /** Puts span over [start, end), joined with spans that test as the same value and touch it. */
    protected static <T> void setSpan(Spannable text, int start, int end, Class<T> type, SpanTest<T> same, T span) {
        if (start >= end) {
            return;
        }
        int from = start;
        int to = end;
        for (T other : text.getSpans(Math.max(0, start - 1), Math.min(text.length(), end + 1), type)) {
            if (!same.test(other)) {
                continue;
            }
            int otherStart = text.getSpanStart(other);
            int otherEnd = text.getSpanEnd(other);
            if (otherEnd >= start && otherStart <= end) {
                from = Math.min(from, otherStart);
                to = Math.max(to, otherEnd);
                text.removeSpan(other);
            }
        }
        text.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    protected interface SpanFactory<T> {
        T create();
    }

    /** Gives every paragraph that [selStart, selEnd] touches one new span of type from factory (none if factory is null). */
    protected static <T> void setParagraphSpans(Spannable text, int selStart, int selEnd, Class<T> type, SpanFactory<T> factory) {
        for (int[] paragraph : paragraphsOf(text, selStart, selEnd)) {
            for (T span : text.getSpans(paragraph[0], paragraph[1], type)) {
                text.removeSpan(span);
            }
            if (factory != null) {
                text.setSpan(factory.create(), paragraph[0], paragraph[1], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }

    /** The first span of type on the paragraph that holds position. */
    protected static <T> T paragraphSpanAt(Spanned text, int position, Class<T> type) {
        int[] paragraph = paragraphsOf(text, position, position)[0];
        T[] spans = text.getSpans(paragraph[0], paragraph[1], type);
        return spans.length == 0 ? null : spans[0];
    }

    /** Paragraph bounds [start, end) (without the line break) of every paragraph that [selStart, selEnd] touches. */
    protected static int[][] paragraphsOf(CharSequence text, int selStart, int selEnd) {
        int first = selStart;
        while (first > 0 && text.charAt(first - 1) != '\n') {
            first--;
        }
        java.util.List<int[]> result = new java.util.ArrayList<>();
        int start = first;
        while (true) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n') {
                end++;
            }
            result.add(new int[]{start, end});
            if (end >= selEnd || end >= text.length()) {
                break;
            }
            start = end + 1;
        }
        return result.toArray(new int[0][]);
    }
}
