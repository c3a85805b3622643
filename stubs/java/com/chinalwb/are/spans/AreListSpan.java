/*
 * Part of the stand-in for the rich-text editor library com.chinalwb.are (not served by any
 * registry this build reaches): marks one paragraph as a list item, drawn with a bullet or, in a
 * numbered list, with its number among the numbered items right above it. Written as <ul>/<ol><li>.
 */
package com.chinalwb.are.spans;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class AreListSpan implements LeadingMarginSpan {
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    private static final int MARGIN = Math.round(24 * DENSITY);
    private static final float BULLET_RADIUS = 3 * DENSITY;

    private final boolean ordered;

    public AreListSpan(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isOrdered() {
        return ordered;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return MARGIN;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        if (!(text instanceof Spanned) || !isParagraphStart(text, start)) {
            return;
        }
        Paint.Style oldStyle = p.getStyle();
        if (ordered) {
            String label = numberOf((Spanned) text, start) + ".";
            float width = p.measureText(label);
            float left = dir > 0 ? x + (MARGIN - width) / 2f : x - (MARGIN + width) / 2f;
            c.drawText(label, left, baseline, p);
        } else {
            p.setStyle(Paint.Style.FILL);
            float cx = x + dir * MARGIN / 2f;
            float cy = (top + bottom) / 2f;
            c.drawCircle(cx, cy, BULLET_RADIUS, p);
        }
        p.setStyle(oldStyle);
    }

    private static boolean isParagraphStart(CharSequence text, int start) {
        return start == 0 || text.charAt(start - 1) == '\n';
    }

    /** 1 plus the number of paragraphs right above this one that are numbered list items. */
    private static int numberOf(Spanned text, int paragraphStart) {
        int number = 1;
        int start = paragraphStart;
        while (start > 0) {
            int previous = lastIndexOf(text, '\n', start - 2) + 1;
            AreListSpan[] spans = text.getSpans(previous, previous, AreListSpan.class);
            boolean numbered = false;
            for (AreListSpan span : spans) {
                if (span.ordered && text.getSpanStart(span) <= previous) {
                    numbered = true;
                    break;
                }
            }
            if (!numbered) {
                break;
            }
            number++;
            start = previous;
        }
        return number;
    }

    private static int lastIndexOf(CharSequence text, char ch, int from) {
        for (int i = from; i >= 0; i--) {
            if (text.charAt(i) == ch) {
                return i;
            }
        }
        return -1;
    }
}
