/*
 * Keeps a view at a width:height ratio while it is measured. The constructor reads a datum mode (1
 * for width, 2 for height) and the two ratio terms from the ViewSizeCalculate styleable. The host
 * calls onMeasure with its incoming specs and then reads getMeasuredWidthSpec and
 * getMeasuredHeightSpec. These are either the input specs unchanged or EXACTLY specs derived from
 * the ratio. setRatio changes the settings at runtime and requests a new layout.
 */
package com.pririto.custom.view;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.pririto.photoprint.R;

public final class RatioSizeCalculator<TARGET extends View & RatioMeasurable> {
    private int measuredHeightSpec;
    private int measuredWidthSpec;
    private float ratioWidth;
    private float ratioHeight;
    private RatioDatumMode datumMode;
    private final TARGET target;

    public static <TARGET extends View & RatioMeasurable>  RatioSizeCalculator of(TARGET view,AttributeSet attrs){
        return of(view,attrs,0);
    }

    public static <TARGET extends View & RatioMeasurable>  RatioSizeCalculator of(TARGET view,AttributeSet attrs,int defStyleAttr){
        return create(view,attrs,defStyleAttr,0);
    }

    public static <TARGET extends View & RatioMeasurable>  RatioSizeCalculator create(TARGET view,AttributeSet attrs,int defStyle, int defStyleRes){
        return new RatioSizeCalculator<TARGET>(view,attrs,defStyle,defStyleRes);
    }

    private RatioSizeCalculator(TARGET view,AttributeSet attrs,int defStyle, int defStyleRes){
        this.ratioWidth = 0;
        this.ratioHeight = 0;
        this.target = view;

        TypedArray a = view.getContext()
                .obtainStyledAttributes(attrs, R.styleable.ViewSizeCalculate, defStyle, defStyleRes);
        if(a !=null){
            int mode = a.getInt(R.styleable.ViewSizeCalculate_datumRatio,0);
            // Any other mode value leaves datumMode null, and onMeasure then passes the specs
            // through unchanged.
            if(mode ==1){
                datumMode = RatioDatumMode.DATUM_WIDTH;
            }else if(mode ==2){
                datumMode = RatioDatumMode.DATUM_HEIGHT;
            }

            // Both default to 0, so ratio sizing stays off unless both attributes are set.
            ratioWidth = a.getFloat(R.styleable.ViewSizeCalculate_widthRatio, ratioWidth);
            ratioHeight = a.getFloat(R.styleable.ViewSizeCalculate_heightRatio, ratioHeight);
            // Recycling returns the TypedArray to the pool; it must not be read after this.
            a.recycle();
        }
    }

    public float getRatioHeight() {
        return ratioHeight;
    }

    public float getRatioWidth() {
        return ratioWidth;
    }

    public int getMeasuredHeightSpec() {
        return measuredHeightSpec;
    }

    public int getMeasuredWidthSpec() {
        return measuredWidthSpec;
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        measuredHeightSpec = heightMeasureSpec;
        measuredWidthSpec = widthMeasureSpec;
        // When no mode is set or either term is zero, the input specs are kept, and dividing by a
        // zero term is avoided.
        if( this.datumMode ==null || ratioWidth ==0 || ratioHeight ==0) {
            return;
        }


        // getDefaultSize(0, spec) gives the spec's size for EXACTLY or AT_MOST, and 0 for
        // UNSPECIFIED.
        target.setMeasuredSize(View.getDefaultSize(0, measuredWidthSpec),
                View.getDefaultSize(0, measuredHeightSpec));

        int targetWidth = target.getMeasuredWidth();
        int targetHeight = target.getMeasuredHeight();
        if (this.datumMode == RatioDatumMode.DATUM_WIDTH) {
            // The width datum derives the height: width 300 at 4:3 gives 300 / 4 * 3 = 225. The
            // height datum derives the width: height 200 at 16:9 gives 200 / 9 * 16 = 355.5, which
            // the int cast truncates to 355.
            targetHeight = (int) (targetWidth / ratioWidth * ratioHeight);
        } else {
            targetWidth = (int) (targetHeight / ratioHeight * ratioWidth);
        }
        // Both specs become EXACTLY, so the host's measure pass is forced to the computed size.
        measuredWidthSpec = View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY);
        measuredHeightSpec = View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY);


    }

    public void setRatio( RatioDatumMode datumMode,float ratioW, float ratioH) {
        if(datumMode == null) {
            throw new IllegalArgumentException("RatioDatumMode == null");
        }

        //新值和旧值相同则不用重新测量
        if (this.datumMode == datumMode && ratioW == ratioWidth && ratioH == ratioHeight) {
            return;
        }

        this.datumMode = datumMode;
        this.ratioWidth = ratioW;
        this.ratioHeight = ratioH;
        // The new ratio takes effect in the onMeasure of the layout pass this requests.
        target.requestLayout();
    }
}
