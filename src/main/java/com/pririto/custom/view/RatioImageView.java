/*
 * Keeps a width:height ratio by handing measurement to a RatioSizeCalculator built from the layout
 * attributes. onMeasure first passes the incoming specs to the calculator, then runs the
 * ImageView's own measure with the specs the calculator gives back. setRatio and the ratio getters
 * pass straight through to the calculator.
 */
package com.pririto.custom.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that keeps a width:height ratio, set in the layout (ViewSizeCalculate attributes)
 * or with setRatio.
 */
public class RatioImageView extends AppCompatImageView implements RatioMeasurable {
    private final RatioSizeCalculator<RatioImageView> calculator;

    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("unchecked")
    public RatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        calculator = RatioSizeCalculator.of(this, attrs, defStyleAttr);
    }

    @Override
    public void setRatio(RatioDatumMode datumMode, float ratioWidth, float ratioHeight) {
        calculator.setRatio(datumMode, ratioWidth, ratioHeight);
    }

    public float getRatioWidth() {
        return calculator.getRatioWidth();
    }

    public float getRatioHeight() {
        return calculator.getRatioHeight();
    }

    /**
     * setMeasuredDimension is protected final in View, so this public method is what lets the
     * calculator, through RatioMeasurable, set the size.
     */
    @Override
    public void setMeasuredSize(int measuredWidth, int measuredHeight) {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        calculator.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The specs are read only after calculator.onMeasure has seen the incoming ones, so the
        // two calls must stay in this order.
        super.onMeasure(calculator.getMeasuredWidthSpec(), calculator.getMeasuredHeightSpec());
    }
}
