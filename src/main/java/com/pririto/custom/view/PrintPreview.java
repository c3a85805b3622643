package com.pririto.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.pririto.custom.define.Asset;
import com.pririto.custom.upload.ImageDateStamper;

/**
 * Shows a photo as it will be printed: the picture, and the date stamp in the bottom-right corner
 * of the picture when the photo is to be printed with its date.
 */
public class PrintPreview extends AppCompatImageView {
    /** The date box is this share of the picture's short side high, and four times as wide. */
    private static final float DATE_HEIGHT_RATIO = 0.06f;

    private Asset asset;
    private final RectF imageRect = new RectF();
    private final RectF dateRect = new RectF();

    public PrintPreview(Context context) {
        super(context);
    }

    public PrintPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PrintPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the photo to preview; the bitmap may come later through setImageBitmap. */
    public void setAsset(Asset asset, @Nullable Bitmap bitmap) {
        this.asset = asset;
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
        invalidate();
    }

    public Asset getAsset() {
        return asset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = getDrawable();
        if (asset == null || d == null || !asset.isDrawDate()) {
            return;
        }
        imageRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Matrix m = getImageMatrix();
        m.mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        float h = Math.min(imageRect.width(), imageRect.height()) * DATE_HEIGHT_RATIO;
        float w = h * 4;
        float pad = h / 2;
        dateRect.set(imageRect.right - pad - w, imageRect.bottom - pad - h, imageRect.right - pad, imageRect.bottom - pad);
        ImageDateStamper.drawDateText(canvas, dateRect, asset.getDateStr());
    }
}
