package com.pririto.custom.view;

public interface RatioMeasurable {
    void setRatio(RatioDatumMode datumMode, float ratioWidth, float ratioHeight);

    /**
     * Sets the measured size of the view; called by RatioSizeCalculator while measuring.
     *
     * @param measuredWidth The measured width of this view.
     * @param measuredHeight The measured height of this view.
     */
    void setMeasuredSize(int measuredWidth, int measuredHeight);
}
