/*
 * Turns a PaperModel into pixels, either as a new bitmap or painted onto a given Canvas. The
 * render and renderPreview entry points check the page size and pick a scale: fitted into a
 * context, 1, or a target width over the page width. They then call draw, which allocates a white
 * bitmap and passes it to drawPaper. drawPaper scales the canvas once, rotates each component
 * about its centre, and dispatches first on the component class and then on the template element
 * type. Photos come from an images provider and template bitmaps from a template provider, and a
 * photo that fails to load is recorded in the shared static errorFile.
 */
package com.pririto.custom.edit.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.pririto.custom.edit.BitmapCache;
import com.pririto.custom.edit.TemplateManager;

/**
 * Draws a filled page on a Canvas: colours, gradients, shapes and template bitmaps from its
 * template, photos with their crop, and texts with their fonts (dates, places and labels
 * included). Photos come from an images provider keyed by file, template bitmaps from a template
 * provider keyed by name.
 */
public class PaperRenderer {
    /** The last photo file a render could not load; null when every photo was drawn. */
    public static volatile String errorFile;

    /**
     * HINT_COLOR fills empty or failed photo boxes; HINT_TEXT_COLOR paints the "+" hint and a
     * label name shown in place of empty text.
     */
    private static final int HINT_COLOR = 0xFFE8E8E8;
    private static final int HINT_TEXT_COLOR = 0xFF999999;

    /** A colour "#RRGGBB" or "#AARRGGBB"; fallback when empty or malformed. */
    public static int parseColor(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        // Color.parseColor throws on text it cannot read, so the catch turns that into the
        // fallback; trimming lets surrounding spaces through.
        try {
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static BitmapProvider templateProviderOf(PaperModel model) {
        // When the catalogue has no entry for the page's template id, the bitmap cache is built
        // from the id alone.
        TemplateItem item = TemplateManager.getInstance().findTemplate(model.getTemplateID());
        return item != null ? new BitmapCache(item) : new BitmapCache(model.getTemplateID());
    }

    private static Bitmap draw(PaperModel model, float scale, BitmapProvider images, BitmapProvider template) {
        // The size is rounded and kept at least 1 so createBitmap never gets a zero side; for
        // example, a 1200-pixel-wide page at scale 0.25 gives 300.
        int w = Math.max(1, Math.round(model.getWidth() * scale));
        int h = Math.max(1, Math.round(model.getHeight() * scale));
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        // Parts of the page that no component covers come out white, not transparent.
        canvas.drawColor(Color.WHITE);
        drawPaper(canvas, model, scale, images, template);
        return bitmap;
    }

    /**
     * Renders the page at the context's size (the page fitted into it), decoding its photos into
     * the context.
     */
    public static Bitmap render(PaperModel model, PageRenderContext ctx) {
        if (model == null || ctx == null || model.getWidth() <= 0 || model.getHeight() <= 0) {
            return null;
        }
        float scale = 1f;
        if (ctx.getWidth() > 0 && ctx.getHeight() > 0) {
            // Taking the smaller ratio keeps the whole page inside the context. For example, a
            // 600x600 context and a 1200x1800 page give min(0.5, 0.333) = 0.333, so the bitmap is
            // 400x600. A context without a size leaves the scale at 1.
            scale = Math.min(ctx.getWidth() / (float) model.getWidth(), ctx.getHeight() / (float) model.getHeight());
        }
        return draw(model, scale, ctx, templateProviderOf(model));
    }

    /** Renders the page at its own size. */
    public static Bitmap render(PaperModel model, BitmapProvider images, BitmapProvider template) {
        if (model == null || model.getWidth() <= 0 || model.getHeight() <= 0) {
            return null;
        }
        return draw(model, 1f, images, template);
    }

    /** Renders the page width pixels wide; without an images provider photos are decoded for it. */
    public static Bitmap renderPreview(PaperModel model, BitmapProvider images, int width, BitmapProvider template) {
        if (model == null || model.getWidth() <= 0 || model.getHeight() <= 0 || width <= 0) {
            return null;
        }
        float scale = width / (float) model.getWidth();
        if (images != null) {
            return draw(model, scale, images, template == null ? templateProviderOf(model) : template);
        }
        // This temporary context only lives for this preview. The finally block recycles whatever
        // photos it decoded, even when draw throws, because the result already holds the drawn
        // pixels.
        PageRenderContext ctx = new PageRenderContext(0, 0, true);
        try {
            return draw(model, scale, ctx, template == null ? templateProviderOf(model) : template);
        } finally {
            for (Bitmap b : ctx.getBitmaps().values()) {
                if (!b.isRecycled()) b.recycle();
            }
            ctx.getBitmaps().clear();
        }
    }

    /** Renders the page width pixels wide, decoding its photos into ctx. */
    public static Bitmap renderPreview(PaperModel model, PageRenderContext ctx, int width) {
        return renderPreview(model, ctx, width, null);
    }

    /**
     * Renders the page width pixels wide, decoding its photos into ctx, with template bitmaps
     * from template (the page's template when null).
     */
    public static Bitmap renderPreview(PaperModel model, PageRenderContext ctx, int width, BitmapProvider template) {
        // Unlike the other overloads, a page height of 0 is not rejected here; draw then clamps
        // the bitmap height to one pixel.
        if (model == null || ctx == null || model.getWidth() <= 0 || width <= 0) {
            return null;
        }
        // For example, a width of 300 on a 1200-pixel-wide page gives scale 0.25.
        return draw(model, width / (float) model.getWidth(), ctx, template == null ? templateProviderOf(model) : template);
    }

    /** Draws the page on canvas, page pixels times scale. */
    public static void drawPaper(Canvas canvas, PaperModel model, float scale, BitmapProvider images, BitmapProvider template) {
        if (canvas == null || model == null) {
            return;
        }
        // Draw flags 0 and 2 render the finished look. Any other flag counts as editing, which
        // adds the "+" hint to empty photo slots and shows label names for empty texts.
        boolean editing = model.getDrawFlag() != 2 && model.getDrawFlag() != 0;
        int saved = canvas.save();
        // After this single scale, every component is drawn in page pixels; the matching restore
        // at the end hands the canvas back unchanged.
        canvas.scale(scale, scale);
        for (Comp comp : model.getItems()) {
            // Each component gets its own save, so its rotation (in degrees, about its box centre)
            // does not carry over to the next one.
            int s = canvas.save();
            if (comp.rotation != 0) {
                canvas.rotate(comp.rotation, comp.x + comp.width / 2f, comp.y + comp.height / 2f);
            }
            drawComp(canvas, model, comp, scale, images, template, editing);
            canvas.restoreToCount(s);
        }
        canvas.restoreToCount(saved);
    }

    private static void drawComp(Canvas canvas, PaperModel model, Comp comp, float scale, BitmapProvider images,
                                 BitmapProvider template, boolean editing) {
        RectF box = new RectF(comp.x, comp.y, comp.x + comp.width, comp.y + comp.height);
        TemplateModel.Page.Element e = comp.element;
        // The component class wins over the element type, and ImageTextComp is tested before
        // TextComp because it is also a TextComp and would otherwise be drawn as text only.
        if (comp instanceof PaperModel.ImageTextComp) {
            drawImageText(canvas, (PaperModel.ImageTextComp) comp, scale, images, template, editing);
        } else if (comp instanceof PaperModel.ImageComp) {
            PaperModel.ImageComp image = (PaperModel.ImageComp) comp;
            drawPhoto(canvas, box, image.file, image.srcWidth, image.srcHeight, image.scale, image.tranX, image.tranY,
                    image.rotate, image.placeholder, scale, images, template, editing);
        } else if (comp instanceof PaperModel.TextComp) {
            drawText(canvas, (PaperModel.TextComp) comp, box, editing);
        } else if (e instanceof TemplateModel.Page.ColorElement) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(parseColor(((TemplateModel.Page.ColorElement) e).color, Color.WHITE));
            canvas.drawRect(box, p);
        } else if (e instanceof TemplateModel.Page.GradientElement) {
            TemplateModel.Page.GradientElement g = (TemplateModel.Page.GradientElement) e;
            double rad = Math.toRadians(g.angle);
            float cx = box.centerX();
            float cy = box.centerY();
            // The gradient axis passes through the box centre and reaches its edges. At angle 0 on
            // a box 200 wide it runs from the left edge to the right edge at mid-height; at 90 it
            // runs from top to bottom. CLAMP repeats the end colours beyond the ends.
            float dx = (float) Math.cos(rad) * box.width() / 2f;
            float dy = (float) Math.sin(rad) * box.height() / 2f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy,
                    parseColor(g.startColor, Color.WHITE), parseColor(g.endColor, Color.WHITE), Shader.TileMode.CLAMP));
            canvas.drawRect(box, p);
        } else if (e instanceof TemplateModel.Page.MaterialElement) {
            drawTemplateBitmap(canvas, box, ((TemplateModel.Page.MaterialElement) e).getFilePath(), scale, template);
        } else if (e instanceof TemplateModel.Page.EllipseElement) {
            TemplateModel.Page.EllipseElement el = (TemplateModel.Page.EllipseElement) e;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(parseColor(el.color, Color.TRANSPARENT));
            canvas.drawOval(box, p);
            // The stroke is painted after the fill so it lies on top. It is centred on the shape's
            // edge, so half of its width falls outside the box. Fills default to transparent and
            // strokes to black.
            if (el.strokeWidth > 0) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(el.strokeWidth);
                p.setColor(parseColor(el.strokeColor, Color.BLACK));
                canvas.drawOval(box, p);
            }
        } else if (e instanceof TemplateModel.Page.RoundRectElement) {
            TemplateModel.Page.RoundRectElement r = (TemplateModel.Page.RoundRectElement) e;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(parseColor(r.color, Color.TRANSPARENT));
            canvas.drawRoundRect(box, r.radius, r.radius, p);
            if (r.strokeWidth > 0) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(r.strokeWidth);
                p.setColor(parseColor(r.strokeColor, Color.BLACK));
                canvas.drawRoundRect(box, r.radius, r.radius, p);
            }
        }
    }

    private static void drawTemplateBitmap(Canvas canvas, RectF box, String name, float scale, BitmapProvider template) {
        if (TextUtils.isEmpty(name) || template == null) {
            return;
        }
        // The bitmap is asked for at output pixels (box times scale) and then stretched whole into
        // the box.
        Bitmap b = template.getBitmap(name, Math.round(box.width() * scale), Math.round(box.height() * scale),
                Bitmap.Config.ARGB_8888);
        if (b != null && !b.isRecycled()) {
            canvas.drawBitmap(b, null, box, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        }
    }

    /**
     * Draws a photo into box: at photoScale 1 it covers the box, centred; tranX and tranY move it
     * (page pixels); rotate turns it by a multiple of 90 degrees.
     */
    static void drawPhoto(Canvas canvas, RectF box, String file, int srcW, int srcH, float photoScale, float tranX,
                          float tranY, int rotate, String placeholder, float scale, BitmapProvider images,
                          BitmapProvider template, boolean editing) {
        if (!TextUtils.isEmpty(file)) {
            // The decode size grows with photoScale because a zoomed photo shows more detail. A
            // missing images provider counts as a failed load.
            Bitmap b = images == null ? null : images.getBitmap(file, Math.round(box.width() * scale * photoScale),
                    Math.round(box.height() * scale * photoScale), Bitmap.Config.ARGB_8888);
            if (b == null || b.isRecycled()) {
                // A failed photo leaves its file in errorFile and shows a plain grey box, never
                // the "+" hint.
                errorFile = file;
                drawHint(canvas, box, null);
                return;
            }
            Matrix m = photoMatrix(box, b.getWidth(), b.getHeight(), photoScale, tranX, tranY, rotate);
            int s = canvas.save();
            // The clip keeps a zoomed or shifted photo from spilling past its box.
            canvas.clipRect(box);
            canvas.drawBitmap(b, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            canvas.restoreToCount(s);
            return;
        }
        // A slot with no photo shows its placeholder template bitmap. Without a placeholder it
        // shows the "+" hint only while editing, and nothing otherwise.
        if (!TextUtils.isEmpty(placeholder)) {
            drawTemplateBitmap(canvas, box, placeholder, scale, template);
        } else if (editing) {
            drawHint(canvas, box, "+");
        }
    }

    /** The matrix that maps a bw x bh bitmap onto box as drawPhoto describes. */
    public static Matrix photoMatrix(RectF box, int bw, int bh, float photoScale, float tranX, float tranY, int rotate) {
        // A 90 or 270 degree turn swaps the bitmap's width and height for the cover computation.
        boolean turned = (rotate % 180) != 0;
        float w = turned ? bh : bw;
        float h = turned ? bw : bh;
        // Cover is the larger of the two ratios, so the bitmap fills the box and the surplus is
        // cropped. For example, a 300x300 box and a 600x400 bitmap give max(0.5, 0.75) = 0.75, so
        // the photo is drawn 450x300 with 75 cropped on each side. photoScale is kept at least
        // 0.01, and sizes at least 1.
        float cover = Math.max(box.width() / Math.max(1f, w), box.height() / Math.max(1f, h)) * Math.max(0.01f, photoScale);
        Matrix m = new Matrix();
        // The steps run in order: centre the bitmap on the origin, rotate it there, scale it, then
        // move it to the box centre. Because the translation comes after the scale, tranX and
        // tranY stay in page pixels.
        m.postTranslate(-bw / 2f, -bh / 2f);
        m.postRotate(rotate);
        m.postScale(cover, cover);
        m.postTranslate(box.centerX() + tranX, box.centerY() + tranY);
        return m;
    }

    private static void drawHint(Canvas canvas, RectF box, String text) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(HINT_COLOR);
        canvas.drawRect(box, p);
        if (text != null) {
            p.setColor(HINT_TEXT_COLOR);
            p.setTextAlign(Paint.Align.CENTER);
            // The hint text is a third of the box's shorter side. Shifting the baseline by minus
            // half of ascent plus descent centres the glyphs vertically.
            p.setTextSize(Math.min(box.width(), box.height()) / 3f);
            Paint.FontMetrics fm = p.getFontMetrics();
            canvas.drawText(text, box.centerX(), box.centerY() - (fm.ascent + fm.descent) / 2f, p);
        }
    }

    private static void drawImageText(Canvas canvas, PaperModel.ImageTextComp comp, float scale, BitmapProvider images,
                                      BitmapProvider template, boolean editing) {
        // Without imageMaxHeight the photo takes the top three quarters of the box; for example, a
        // height of 400 gives a 300-pixel photo and 100 pixels of text.
        float imageH = comp.imageMaxHeight > 0 ? comp.imageMaxHeight : comp.height * 0.75f;
        RectF imageBox = new RectF(comp.x, comp.y, comp.x + comp.width, comp.y + imageH);
        drawPhoto(canvas, imageBox, comp.file(), comp.srcWidth, comp.srcHeight, comp.imageScale, 0, 0, 0,
                comp.placeholder, scale, images, template, editing);
        float textTop = comp.y + imageH;
        float textBottom = comp.y + comp.height;
        if (comp.subText != null) {
            // The sub text takes the bottom third of the text area and the main text keeps the
            // rest; for example, 100 splits into 33.3 and 66.7.
            float subH = (textBottom - textTop) / 3f;
            drawText(canvas, comp.subText, new RectF(comp.x, textBottom - subH, comp.x + comp.width, textBottom), editing);
            textBottom -= subH;
        }
        drawText(canvas, comp, new RectF(comp.x, textTop, comp.x + comp.width, textBottom), editing);
    }

    /** The text shown for a text component: a label's text goes before its value. */
    static String displayText(PaperModel.TextComp comp) {
        String value = comp.getText();
        if (comp instanceof PaperModel.LabelComp) {
            TemplateModel.Label label = comp.getCurrentLabel();
            // Both the label text and the value must be non-empty to be joined. A beside label
            // gets no separator, and any other label puts the value on the next line; otherwise
            // the value alone is shown.
            if (label != null && !TextUtils.isEmpty(label.text) && !TextUtils.isEmpty(value)) {
                return ((PaperModel.LabelComp) comp).isBesideAlign() ? label.text + value : label.text + "\n" + value;
            }
        }
        return value;
    }

    static void drawText(Canvas canvas, PaperModel.TextComp comp, RectF box, boolean editing) {
        // A text without textInfo, or a box with no width, draws nothing.
        if (comp.textInfo == null || box.width() <= 0) {
            return;
        }
        String text = displayText(comp);
        TextPaint paint = TextMeasurer.createPaint(comp.textInfo);
        // Empty text is replaced by the label's name in the hint colour, but only while editing
        // and only when the label has a name; otherwise nothing is drawn.
        if (TextUtils.isEmpty(text)) {
            TemplateModel.Label label = comp.getCurrentLabel();
            if (!editing || label == null || TextUtils.isEmpty(label.name)) {
                return;
            }
            text = label.name;
            paint.setColor(HINT_TEXT_COLOR);
        }
        int width = Math.round(box.width());
        // The text size is chosen for the box's rounded width and height and the component's line
        // count, taken as at least 1.
        float size = TextMeasurer.measureTextSize(paint, comp.textInfo, text, width, Math.round(box.height()),
                Math.max(1, comp.lines));
        paint.setTextSize(size);
        StaticLayout layout = TextMeasurer.layout(text, paint, width,
                TextMeasurer.alignmentOf(comp.textInfo.getAlign()));
        int s = canvas.save();
        canvas.clipRect(box);
        // The layout is centred vertically. When it is taller than the box it starts at the top,
        // and the clip cuts off what runs below.
        float top = box.top + Math.max(0, (box.height() - layout.getHeight()) / 2f);
        canvas.translate(box.left, top);
        layout.draw(canvas);
        canvas.restoreToCount(s);
    }
}
