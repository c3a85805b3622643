/*
 * Turns a TextInfo into a TextPaint and searches for text sizes that fit a box. getTypeface
 * resolves a font id to a font file in that id's folder under the app's font directory, caching
 * fonts that load. createPaint applies that typeface together with bold, colour and size.
 * measureTextSize and fitTextSize both binary-search the size on a private copy of the paint, so
 * the caller's paint keeps its size. The first lays the real text out with StaticLayout, while the
 * second only compares one line's height from the font metrics.
 */
package com.pririto.custom.edit.model;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.AppConstants;

import java.io.File;
import java.util.HashMap;

/**
 * Fits text sizes to text boxes.
 */
public class TextMeasurer {
    /**
     * Floor used by measureTextSize when the text has no minimum of its own.
     */
    private static final float MIN_SIZE = 6f;
    /**
     * Holds only fonts that loaded; guarded by getTypeface's lock.
     */
    private static final HashMap<String, Typeface> TYPEFACES = new HashMap<>();

    /** The typeface of a font id: a downloaded font file, or the default one. */
    public static synchronized Typeface getTypeface(String font) {
        if (TextUtils.isEmpty(font) || "DEFAULT".equals(font)) {
            return Typeface.DEFAULT;
        }
        Typeface cached = TYPEFACES.get(font);
        if (cached != null) {
            return cached;
        }
        Typeface face = Typeface.DEFAULT;
        try {
            File root = BApp.getFilesDirOrCache(BApp.getInstance());
            File dir = root == null ? null : new File(root, AppConstants.FONTS_USE_DIR + File.separator + font);
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null) {
                // Only the first file with a font extension is used, and listFiles returns files
                // in no set order, so a folder holding several fonts may yield any one of them.
                for (File f : files) {
                    String n = f.getName().toLowerCase();
                    if (n.endsWith(".ttf") || n.endsWith(".otf") || n.endsWith(".ttc")) {
                        face = Typeface.createFromFile(f);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or failed font is not cached, so later calls look on disk again, for instance
        // once the font file exists.
        if (face != Typeface.DEFAULT) {
            TYPEFACES.put(font, face);
        }
        return face;
    }

    public static TextPaint createPaint(TextInfo info) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (info != null) {
            Typeface face = getTypeface(info.getFont());
            paint.setTypeface(info.isBold() ? Typeface.create(face, Typeface.BOLD) : face);
            paint.setColor(info.getColor());
            paint.setTextSize(info.getSize() > 0 ? info.getSize() : TextInfo.DEFAULT_SIZE);
        } else {
            paint.setTextSize(TextInfo.DEFAULT_SIZE);
        }
        return paint;
    }

    static Layout.Alignment alignmentOf(int align) {
        switch (align) {
            case 1:
                return Layout.Alignment.ALIGN_CENTER;
            case 2:
                // ALIGN_OPPOSITE means right-aligned for left-to-right text.
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_NORMAL;
        }
    }

    static StaticLayout layout(CharSequence text, TextPaint paint, int width, Layout.Alignment align) {
        // Width is raised to at least 1 so a zero or negative box still builds a layout.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(align).setIncludePad(false).build();
    }

    private static boolean fits(TextPaint paint, String text, int width, int height, int lines, float size) {
        paint.setTextSize(size);
        StaticLayout layout = layout(text, paint, width, Layout.Alignment.ALIGN_NORMAL);
        // A lines value of 0 or less counts as one line; a height of 0 or less means only the line
        // count limits the fit.
        return layout.getLineCount() <= Math.max(1, lines) && (height <= 0 || layout.getHeight() <= height);
    }

    /**
     * The largest size, at most the text's own size (or its box height), at which text fits in
     * width x height within lines lines; the text's smallest size at the least.
     */
    public static float measureTextSize(TextPaint paint, TextInfo info, String text, int width, int height, int lines) {
        float max = info != null && info.getSize() > 0 ? info.getSize() : TextInfo.DEFAULT_SIZE;
        float min = info != null && info.getSizeMin() > 0 ? Math.min(info.getSizeMin(), max) : MIN_SIZE;
        if (TextUtils.isEmpty(text) || width <= 0) {
            return max;
        }
        TextPaint p = new TextPaint(paint);
        if (fits(p, text, width, height, lines, max)) {
            return max;
        }
        // Bisection keeps hi as a size known not to fit and stops once the gap is 0.5 or less,
        // then returns lo. With max 36 and min 6 this takes six steps. lo starts at the floor
        // without being tested, so the floor is returned when nothing fits.
        float lo = min;
        float hi = max;
        while (hi - lo > 0.5f) {
            float mid = (lo + hi) / 2f;
            if (fits(p, text, width, height, lines, mid)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * The largest text size whose line height, with StaticLayout's spacingMult, spacingAdd and
     * includePad, fits height (width only bounds it from above).
     */
    public static float fitTextSize(TextPaint paint, int width, int height, float spacingMult, float spacingAdd, boolean includePad) {
        if (height <= 0) {
            return paint.getTextSize();
        }
        TextPaint p = new TextPaint(paint);
        float lo = 1f;
        // Upper bound is twice the height, lowered to the width when the width is positive and
        // smaller, and at least 2; for example, height 40 and width 300 give hi 80.
        float hi = Math.max(2f, Math.min(height * 2f, width > 0 ? width : height * 2f));
        while (hi - lo > 0.5f) {
            float mid = (lo + hi) / 2f;
            p.setTextSize(mid);
            Paint.FontMetrics fm = p.getFontMetrics();
            // Line height is measured as StaticLayout measures it: from top to bottom with
            // padding, otherwise from ascent to descent, then scaled by spacingMult and offset by
            // spacingAdd.
            float line = (includePad ? fm.bottom - fm.top : fm.descent - fm.ascent) * spacingMult + spacingAdd;
            if (line <= height) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}
