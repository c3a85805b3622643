/*
 * Replaces com.chinalwb.are.AREditText of the rich-text editor library (a fork not served by any
 * registry this build reaches): an EditText for rich text. With a toolbar (setToolbar) its tool
 * items style the selection and the text typed next (bold/italic, size, colour, alignment, lists);
 * links are inserted, updated and removed by the host; the content goes in and out as HTML
 * (fromHtml / getHtml, see AreHtml); every change is an undo step (undo / redo).
 * The EditListener hears of a tap on a link, a request for a new link, and each change of state.
 */
package com.chinalwb.are;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.chinalwb.are.spans.AreListSpan;
import com.chinalwb.are.spans.AreUrlSpan;
import com.chinalwb.are.styles.toolbar.IARE_Toolbar;
import com.chinalwb.are.styles.toolitems.IARE_ToolItem;

import java.util.ArrayList;
import java.util.List;

public class AREditText extends AppCompatEditText {

    public interface EditListener {
        /** The cursor is on the link span (text [start, end), name, url); rect is where it shows in this view. */
        void onLinkClick(AreUrlSpan span, Rect rect, int start, int end, String name, String url);

        /** The link tool was tapped: the host finds a link and calls insertLink. Returns whether it will. */
        boolean onInsertLinkRequested();

        /** The cursor left the link it was on. */
        void onLinkLeft();

        /** Text, styles or undo history changed. */
        void onStateChanged();
    }

    private static final int MAX_HISTORY = 100;
    private static final Class<?>[] CONTENT_SPANS = {
            StyleSpan.class, AbsoluteSizeSpan.class, ForegroundColorSpan.class, AreUrlSpan.class,
            AlignmentSpan.class, AreListSpan.class};

    private static final class Snapshot {
        final SpannableStringBuilder content;
        final String html;
        final int selStart;
        final int selEnd;

        Snapshot(SpannableStringBuilder content, String html, int selStart, int selEnd) {
            this.content = content;
            this.html = html;
            this.selStart = selStart;
            this.selEnd = selEnd;
        }
    }

    private final List<Snapshot> history = new ArrayList<>();
    private int historyIndex = -1;
    private boolean restoring;
    /** Set while a link is put in, changed or taken out, which is one undo step. */
    private boolean linkEditing;
    private IARE_Toolbar toolbar;
    private EditListener editListener;
    private AreUrlSpan linkAtCursor;

    public AREditText(Context context) {
        super(context);
        init();
    }

    public AREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AREditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (restoring || count <= 0 || toolbar == null) {
                    return;
                }
                for (IARE_ToolItem item : toolbar.getToolItems()) {
                    item.onTextInserted(getText(), start, start + count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (restoring) {
                    return;
                }
                normalizeParagraphSpans(s);
                if (!linkEditing) {
                    commitHistory();
                }
            }
        });
        resetHistory();
    }

    public void setToolbar(IARE_Toolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar != null) {
            toolbar.setEditText(this);
        }
    }

    public void setEditListener(EditListener listener) {
        this.editListener = listener;
    }

    public EditListener getEditListener() {
        return editListener;
    }

    // ------------------------------------------------------------------ content

    /** The content as HTML. */
    public String getHtml() {
        return AreHtml.toHtml(getEditableText());
    }

    /** The content as plain text. */
    public String getString() {
        return getEditableText().toString();
    }

    /** Replaces the content with html; the undo history starts again from it. */
    public void fromHtml(String html) {
        restoring = true;
        setText(AreHtml.fromHtml(html));
        restoring = false;
        resetHistory();
    }

    /** html as styled text, as this editor would show it. */
    public static CharSequence htmlToText(String html) {
        return AreHtml.fromHtml(html);
    }

    // ------------------------------------------------------------------ links

    /** The link the cursor is on (from its start up to, not including, its end), or null. */
    public AreUrlSpan linkAt(int selStart, int selEnd) {
        if (selStart != selEnd || selStart < 0) {
            return null;
        }
        Editable text = getEditableText();
        for (AreUrlSpan span : text.getSpans(selStart, selEnd, AreUrlSpan.class)) {
            if (text.getSpanStart(span) <= selStart && text.getSpanEnd(span) > selStart) {
                return span;
            }
        }
        return null;
    }

    /** Puts name, linked to url, in place of the selection. */
    public void insertLink(String url, String name) {
        Editable text = getEditableText();
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        linkEditing = true;
        try {
            text.replace(start, end, name);
        } finally {
            linkEditing = false;
        }
        int linkEnd = Math.min(start + name.length(), text.length());
        text.setSpan(new AreUrlSpan(url), start, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(linkEnd);
        commitHistory();
    }

    /** Gives the link span the new url and name. */
    public void updateLink(AreUrlSpan span, String url, String name) {
        Editable text = getEditableText();
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        if (start < 0) {
            return;
        }
        text.removeSpan(span);
        linkEditing = true;
        try {
            text.replace(start, end, name);
        } finally {
            linkEditing = false;
        }
        int linkEnd = Math.min(start + name.length(), text.length());
        text.setSpan(new AreUrlSpan(url), start, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(linkEnd);
        commitHistory();
    }

    /** Removes the link span and its text. */
    public void removeLink(AreUrlSpan span) {
        Editable text = getEditableText();
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        if (start < 0) {
            return;
        }
        text.removeSpan(span);
        linkEditing = true;
        try {
            text.delete(start, end);
        } finally {
            linkEditing = false;
        }
        commitHistory();
    }

    private Rect boundsOf(int start, int end) {
        Layout layout = getLayout();
        Rect rect = new Rect();
        if (layout == null) {
            return rect;
        }
        int firstLine = layout.getLineForOffset(start);
        int lastLine = layout.getLineForOffset(end);
        int left = getTotalPaddingLeft() - getScrollX();
        int top = getTotalPaddingTop() - getScrollY();
        rect.left = left + (int) layout.getPrimaryHorizontal(start);
        rect.right = left + (int) (firstLine == lastLine ? layout.getPrimaryHorizontal(end) : layout.getLineRight(firstLine));
        rect.top = top + layout.getLineTop(firstLine);
        rect.bottom = top + layout.getLineBottom(lastLine);
        return rect;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (history == null) {
            // called by the TextView constructor, before this class is set up
            return;
        }
        if (toolbar != null) {
            for (IARE_ToolItem item : toolbar.getToolItems()) {
                item.onSelectionChanged(selStart, selEnd);
            }
        }
        AreUrlSpan link = linkAt(selStart, selEnd);
        if (editListener != null) {
            if (link != null) {
                Editable text = getEditableText();
                int start = text.getSpanStart(link);
                int end = text.getSpanEnd(link);
                editListener.onLinkClick(link, boundsOf(start, end), start, end,
                        text.subSequence(start, end).toString(), link.getURL());
            } else if (linkAtCursor != null) {
                editListener.onLinkLeft();
            }
        }
        linkAtCursor = link;
    }

    // ------------------------------------------------------------------ undo / redo

    public boolean canUndo() {
        return historyIndex > 0;
    }

    public boolean canRedo() {
        return historyIndex < history.size() - 1;
    }

    public void undo() {
        if (canUndo()) {
            historyIndex--;
            restore(history.get(historyIndex));
        }
    }

    public void redo() {
        if (canRedo()) {
            historyIndex++;
            restore(history.get(historyIndex));
        }
    }

    /** Records the content as an undo step if it differs from the last one. */
    public void commitHistory() {
        SpannableStringBuilder content = copyContent(getEditableText());
        String html = AreHtml.toHtml(content);
        if (historyIndex >= 0 && history.get(historyIndex).html.equals(html)) {
            return;
        }
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(new Snapshot(content, html, getSelectionStart(), getSelectionEnd()));
        if (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        historyIndex = history.size() - 1;
        notifyStateChanged();
    }

    private void resetHistory() {
        history.clear();
        historyIndex = -1;
        commitHistory();
    }

    private void restore(Snapshot snapshot) {
        restoring = true;
        setText(copyContent(snapshot.content));
        int length = getEditableText().length();
        setSelection(Math.min(Math.max(snapshot.selStart, 0), length), Math.min(Math.max(snapshot.selEnd, 0), length));
        restoring = false;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        if (editListener != null) {
            editListener.onStateChanged();
        }
    }

    /** The text with only the spans that make the content (not the editor's own ones). */
    private static SpannableStringBuilder copyContent(Spanned text) {
        SpannableStringBuilder copy = new SpannableStringBuilder(text.toString());
        for (Class<?> type : CONTENT_SPANS) {
            for (Object span : text.getSpans(0, text.length(), type)) {
                copy.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
            }
        }
        return copy;
    }

    /**
     * Gives each paragraph at most one alignment and one list span, covering exactly its text: a
     * span stretched over a new line break by typing is split, and of two spans met in one
     * paragraph by joining, the first is kept.
     */
    private static void normalizeParagraphSpans(Editable text) {
        normalize(text, AlignmentSpan.class);
        normalize(text, AreListSpan.class);
    }

    private static <T> void normalize(Editable text, Class<T> type) {
        T[] spans = text.getSpans(0, text.length(), type);
        if (spans.length == 0) {
            return;
        }
        int[] starts = new int[spans.length];
        int[] ends = new int[spans.length];
        for (int i = 0; i < spans.length; i++) {
            starts[i] = text.getSpanStart(spans[i]);
            ends[i] = text.getSpanEnd(spans[i]);
            text.removeSpan(spans[i]);
        }
        for (int[] paragraph : AreHtml.paragraphs(text)) {
            T chosen = null;
            int chosenStart = Integer.MAX_VALUE;
            for (int i = 0; i < spans.length; i++) {
                boolean touches = starts[i] <= paragraph[1] && ends[i] >= paragraph[0];
                if (touches && starts[i] < chosenStart) {
                    chosen = spans[i];
                    chosenStart = starts[i];
                }
            }
            if (chosen != null) {
                text.setSpan(copyOf(chosen), paragraph[0], paragraph[1], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyOf(T span) {
        if (span instanceof AreListSpan) {
            return (T) new AreListSpan(((AreListSpan) span).isOrdered());
        }
        return (T) new AlignmentSpan.Standard(((AlignmentSpan) span).getAlignment());
    }
}
