/*
 * Holds one text's value and style as a serializable value object. cloneDefault gives the starting
 * values for a new text, and copy duplicates every field one by one, so edits to the copy leave
 * the original untouched.
 */
package com.pririto.custom.edit.model;

import java.io.Serializable;

/**
 * The value and style of a text on a page. size is the size drawn, in page pixels; measureSize is
 * the size fitted to the box for the current text (0 when not measured).
 */
public class TextInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Used for a new text, and by TextMeasurer whenever size is not positive.
     */
    public static final float DEFAULT_SIZE = 36f;

    private String text;
    private String font;
    private float size;
    /**
     * Lower bound for fitting; 0 leaves TextMeasurer's own floor in force, and a value above size
     * is capped at size.
     */
    private float sizeMin;
    private float measureSize;
    /**
     * Packed ARGB, fully opaque by default.
     */
    private int color = 0xFF333333;
    /** 0 left, 1 centre, 2 right. */
    private int align;
    private boolean bold;

    /**
     * Only text, font and size are set; sizeMin and measureSize stay 0, align stays 0 (left) and
     * bold stays false, and "DEFAULT" is the font id TextMeasurer maps to the system default
     * typeface.
     */
    public static TextInfo cloneDefault() {
        TextInfo info = new TextInfo();
        info.text = "";
        info.font = "DEFAULT";
        info.size = DEFAULT_SIZE;
        return info;
    }

    public TextInfo copy() {
        TextInfo info = new TextInfo();
        info.text = text;
        info.font = font;
        info.size = size;
        info.sizeMin = sizeMin;
        info.measureSize = measureSize;
        info.color = color;
        info.align = align;
        info.bold = bold;
        return info;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public float getSizeMin() {
        return sizeMin;
    }

    public void setSizeMin(float sizeMin) {
        this.sizeMin = sizeMin;
    }

    public float getMeasureSize() {
        return measureSize;
    }

    public void setMeasureSize(float measureSize) {
        this.measureSize = measureSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
