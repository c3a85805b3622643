package com.pririto.custom.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a business-card picture as a card: fitted into a canvas of the given size, with rounded
 * corners and, when asked, a soft shadow offset down and right by the margin.
 */
public class CardBitmapDisplayer implements BitmapDisplayer {
    private final int margin;
    private final int width;
    private final int height;
    private final boolean shadow;
    private final float cornerRatio;
    private final int shadowAlpha;

    /**
     * @param margin      space around the card, in pixels of the output, also the shadow offset
     * @param width       output width
     * @param height      output height
     * @param shadow      whether to draw a shadow
     * @param cornerRatio corner radius as a share of the card width
     * @param shadowAlpha shadow opacity, 0 to 255
     */
    public CardBitmapDisplayer(int margin, int width, int height, boolean shadow, float cornerRatio, int shadowAlpha) {
        this.margin = margin;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.cornerRatio = cornerRatio;
        this.shadowAlpha = shadowAlpha;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageBitmap(createCard(bitmap));
    }

    private Bitmap createCard(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float boxW = width - 2f * margin;
        float boxH = height - 2f * margin;
        float scale = Math.min(boxW / src.getWidth(), boxH / src.getHeight());
        float cardW = src.getWidth() * scale;
        float cardH = src.getHeight() * scale;
        float left = (width - cardW) / 2f;
        float top = (height - cardH) / 2f;
        RectF card = new RectF(left, top, left + cardW, top + cardH);
        float radius = cardW * cornerRatio;

        if (shadow) {
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(Color.argb(shadowAlpha, 0, 0, 0));
            RectF offset = new RectF(card);
            offset.offset(margin / 2f, margin / 2f);
            canvas.drawRoundRect(offset, radius, radius, shadowPaint);
        }

        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(left, top);
        shader.setLocalMatrix(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        canvas.drawRoundRect(card, radius, radius, paint);
        return out;
    }
}
