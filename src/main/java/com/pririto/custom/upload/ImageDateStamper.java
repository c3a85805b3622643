/*
 * Produces print-ready JPEG files from an Asset image. renderAndSave fits the whole source into a
 * white canvas of the target size and keeps its ratio, while cropAndSave decodes the Asset's crop
 * rectangle and scales it to the target size. Both pass the bitmap to compressAndSave, which
 * applies the EXIF rotation, stamps the date through drawDateOnBitmap when the Asset asks for it,
 * and writes JPEG at quality 95. Every call shares the static paints, and drawDateText sets the
 * text size on the shared TextPaint each time. Return codes: 0 means success, -4 a decode, crop or
 * scale failure, and -9 a write failure.
 */
package com.pririto.custom.upload;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririto.custom.define.Asset;
import com.pririto.custom.edit.model.BitmapLoader;
import com.pririto.custom.edit.model.TextMeasurer;
import com.pririto.custom.util.BitmapUtils;


import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageDateStamper{

    private static final String TAG = "a";
    // 调试标志
    private static final boolean DEBUG = false;

    /**
     * Filtered, anti-aliased paint used when drawing the decoded source into the output canvas.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Date text paint, set up once in the static block: bold, filled and stroked, with a 2 px
     * shadow offset by 1,1.
     */
    private static final TextPaint textPaint = new TextPaint();

    static {
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(WatermarkStyle.DATE_TEXT_COLOR);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setShadowLayer(2, 1, 1, WatermarkStyle.DATE_SHADOW_COLOR);
    }

    /**
     * 如有日期标记的底图，在位图 bitmap 上绘制日期标记。
     */
    public static Bitmap drawDateOnBitmap(Asset asset, Bitmap bitmap,final RectF clip, int flipDegrees) {
        // Returns the input untouched when there is nothing to stamp; callers detect a new bitmap
        // by comparing references.
        if (asset == null || bitmap == null || !asset.isDrawDate()) {
            return bitmap;
        }
        try {
            // Called before getDateStr is read below, so the stamped text reflects the refreshed
            // value.
            asset.updateDefaultDateStr();

            // 创建一个可变的位图.
            Bitmap bitmap2 = bitmap;
            // Canvas drawing needs a mutable bitmap, so immutable input is copied as ARGB_8888 and
            // the copy is returned; the original is left for the caller to recycle.
            if (!bitmap.isMutable()) {
                bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            // 绘制日期.
            Canvas c = new Canvas(bitmap2);
            // A square bitmap counts as portrait here.
            boolean landscape = (bitmap.getWidth()>bitmap.getHeight());
            // getDateRect receives the short side first and the long side second, together with
            // the orientation flag.
            Rect rect0 = WatermarkStyle.getDateRect(
                    landscape? bitmap.getHeight():bitmap.getWidth(),
                    landscape? bitmap.getWidth():bitmap.getHeight(),
                    landscape);
            RectF rect1 = new RectF(rect0.left,rect0.top,rect0.right,rect0.bottom);
            // In blank mode the date is placed relative to where the source image sits inside the
            // output, not relative to the whole bitmap.
            if(asset.isBlankMode() && clip != null && !clip.isEmpty()) {
                RectF dstBounds = new RectF(0,0,bitmap.getWidth(),bitmap.getHeight());

                Matrix m = new Matrix();
                // Moves the clip's centre onto the bitmap centre and then rotates it by the EXIF
                // angle about that centre, which gives the image area after rotation.
                m.postTranslate(dstBounds.centerX()-clip.centerX(),
                        dstBounds.centerY()-clip.centerY());
                m.postRotate(flipDegrees,dstBounds.centerX(),dstBounds.centerY());

                RectF clip2 = new RectF();
                m.mapRect(clip2,clip);

                // Shifts the date rectangle by the gap between the mapped clip's bottom-right
                // corner and the bitmap's. Example: a 1000x800 bitmap with clip 100,0,900,800 and
                // no rotation maps the clip to itself, so the rectangle moves by -100, 0.
                rect1.offset(clip2.right-bitmap.getWidth(), clip2.bottom-bitmap.getHeight());
            }
            drawDateText(c, rect1, asset.getDateStr());
            // 成功绘制
            return bitmap2;
        } catch (Exception e) {
            // On any failure the input bitmap is returned, so compressAndSave saves an unstamped
            // image instead of failing.
            e.printStackTrace();
            return bitmap;
        }

    }

    public static void drawDateText(Canvas canvas, RectF rect, String text) {
        // Empty text or an empty rectangle draws nothing.
        if(canvas == null || TextUtils.isEmpty(text) || rect==null || rect.isEmpty()) {
            return;
        }
        // The canvas state is saved because the translate below would otherwise shift later
        // drawing on the same canvas.
        int saved = canvas.save();
        TextPaint textPaint = getTextPaint();
        // Picks a size at which the text fits both the width and height of the rectangle; the size
        // stays on the shared paint until the next call.
        textPaint.setTextSize(TextMeasurer.fitTextSize(textPaint,(int)rect.width(),(int)rect.height(),1,0,false));
        // ALIGN_OPPOSITE right-aligns left-to-right text within the rectangle width.
        StaticLayout layout = new StaticLayout(text,textPaint,(int)rect.width(),
                Layout.Alignment.ALIGN_OPPOSITE,
                1,0,false);
        canvas.translate(rect.left,rect.top);
        layout.draw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * @return 日期Paint
     */
    private static TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * render(渲染) Asset image to targetFile with target size
     * <p>
     * 保证比例
     *
     * @param asset      source image
     * @param targetFile output image path
     * @param targetW    output image width
     * @param targetH    output image height
     * @return rc 0 means successed, others means fail
     */
    static int renderAndSave(Asset asset, String targetFile, int targetW, int targetH) {

        float srcW = asset.getSrcWidth(); // source width
        float srcH = asset.getSrcHeight(); // source height

        // rw is the long side and rh is the short side
        float rw = targetW >= targetH ? targetW : targetH;
        float rh = targetW >= targetH ? targetH : targetW;

        // 输出的图片规格的宽和高, 方向与源图一致
        int printWidth = srcW > srcH ? (int) rw : (int) rh;
        int printHeight = srcW > srcH ? (int) rh : (int) rw;

        // print size
        int requestSize = (int) Math.sqrt(Math.pow(rw, 2) + Math.pow(rw, 2));
        // limit
        if (requestSize > 4096) {
            // requestSize is the long side times the square root of two; for example, rw 3000
            // gives 4242, which is cut to 4096 before decoding.
            requestSize = 4096;
        }

        // render
        Bitmap srcBitmap = BitmapUtils.decodeFile(asset.file(), requestSize, true);

        // A failed decode returns before any output bitmap is allocated.
        if (srcBitmap == null) {
            // 解码失败
            return -4;
        }

        Bitmap trgBitmap = Bitmap.createBitmap(printWidth, printHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(trgBitmap);
        // White fills the bars left on the sides when the source ratio differs from the output.
        c.drawColor(0xFFFFFFFF);

        Matrix matrix = new Matrix();
        RectF dst = new RectF(0, 0, printWidth, printHeight);
        RectF src = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

        // CENTER scales uniformly to fit inside dst and centres the result. Example: a 4:3 source
        // in 1800x1200 becomes 1600x1200, offset by 100 px, so clip is 100,0,1700,1200.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        RectF clip = new RectF();
        // clip records where the source landed, which drawDateOnBitmap needs in blank mode.
        matrix.mapRect(clip, src);

        // draw
        c.drawBitmap(srcBitmap, matrix, paint);
        // The decoded source is no longer needed once it is drawn into trgBitmap.
        srcBitmap.recycle();
        // save bmp
        return compressAndSave(
                BitmapUtils.needsConvert(asset.file())?
                        BitmapUtils.convertBitmap(trgBitmap, true):
                        trgBitmap, asset.file(), targetFile, asset,clip);
    }

    /**
     * 按指定比例和大小，保存图片。
     */
    static int cropAndSave(Asset asset, String targetFile, int targetW, int targetH) {

        int rw = targetW >= targetH ? targetW : targetH;
        int rh = targetW >= targetH ? targetH : targetW;

        android.graphics.Rect cropRect = asset.getCropRect();
        // With no usable crop rectangle there is nothing to save.
        if (cropRect == null || cropRect.isEmpty()) {
            return -4;
        }

        // 要解码生成的图片最大为4096像素
        Bitmap bitmap = BitmapLoader.decodeRegion(asset.file(), cropRect, 4096);
        if (bitmap == null) {
            // 解码失败
            return -4;
        }

        // 输出图片为横向还是纵向
        final boolean landscape = bitmap.getWidth() >= bitmap.getHeight();

        // 缩放图片为最终的规格
        Bitmap scaled;
        // Orientation comes from the decoded region, with a square counting as landscape;
        // createScaledBitmap stretches to exactly rw x rh or rh x rw, so a region of another ratio
        // is distorted.
        if (landscape) {
            scaled = Bitmap.createScaledBitmap(bitmap, rw, rh, true);
        } else {
            scaled = Bitmap.createScaledBitmap(bitmap, rh, rw, true);
        }

        if (scaled == null) {
            // 缩放失败
            bitmap.recycle();
            return -4;
        }
        // createScaledBitmap can return the same object when no scaling is needed, and recycling
        // it then would destroy the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }

        scaled = BitmapUtils.needsConvert(asset.file()) ? BitmapUtils.convertBitmap(scaled, true) : scaled;

        // No clip is passed, so blank-mode placement is skipped and the date uses the rectangle of
        // the whole bitmap.
        return saveBitmap(scaled, asset.file(), targetFile, asset);
    }

    /**
     * 保存 bitmap.
     *
     * @param bitmap     源位图信息
     * @param sourceFile 源文件
     * @param target     目标文件
     * @param asset      asset 描述信息
     * @return 成功:0 否则:失败
     */
    private static int saveBitmap(@NonNull Bitmap bitmap,@NonNull String sourceFile,@NonNull String target, Asset asset) {
        return compressAndSave(bitmap,sourceFile,target,asset,null);
    }

    /**
     * 保存 bitmap.
     * @param bitmap     源位图信息
     * @param sourceFile 源文件
     * @param target     目标文件
     * @param asset      asset 描述信息
     * @param clip       源图在输出图中的区域, 可为 null
     * @return 成功:0 否则:失败
     */
    private static int compressAndSave(@NonNull final Bitmap bitmap,@NonNull String sourceFile,@NonNull String target, Asset asset,RectF clip) {
        // Takes ownership of bitmap: it is recycled before return on every path below, and when
        // rotateBitmap returns it unchanged, the finally block recycles it.
        int degrees = BitmapUtils.getExifRotation(sourceFile);
        Bitmap bitmap2 = BitmapUtils.rotateBitmap(bitmap,degrees);
        if(bitmap2==null) {
            // 回收原始的位图
            bitmap.recycle();
            return -4;
        }
        if (bitmap2 != bitmap) {
            // 回收原始的位图
            bitmap.recycle();
        }

        // 如需要,绘制日期标记到底图上面.
        Bitmap bitmap3 = drawDateOnBitmap(asset,bitmap2,clip, BitmapUtils.rotationToDegrees(degrees));
        // A stamped copy replaces the rotated bitmap, which is then recycled; a null or unchanged
        // result keeps bitmap2.
        if (bitmap3 != null && bitmap3!=bitmap2) {
            bitmap2.recycle();
            bitmap2 = bitmap3;
        }

        boolean result = false;
        OutputStream os = null;
        try {
            File targetFile = new File(target);
            // A target path with no parent directory throws here and ends in the catch, which
            // gives -9.
            if (!targetFile.getParentFile().exists()) {
                // 输出目录不存在，创建
                targetFile.getParentFile().mkdirs();
            }

            os = new BufferedOutputStream(new FileOutputStream(targetFile));
            result = bitmap2.compress(Bitmap.CompressFormat.JPEG, 95, os);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed close counts as a failed write.
                result = false;
            }
            bitmap2.recycle();
        }

        // Success requires both a true result from compress and the file being present on disk.
        return (!result || !new File(target).exists()) ? -9 : 0;
    }
}
