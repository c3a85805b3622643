/*
 * Draws a page model scaled to fit the view and turns touches into edits of that model: selecting
 * a photo or text, moving and pinch-scaling a photo inside its slot, and swapping photos between
 * slots by long press and drop. Each onDraw pass runs layoutPage, and hit and toView map between
 * view and page coordinates with the scale and offsets it sets. Outside a gesture the page is
 * drawn once into pageCache and copied to the screen. While a photo moves or is dragged, the page
 * is drawn live, and the cache is dropped when the gesture ends. Edits change the model's
 * components in place, set the edited flag and are reported to the listener.
 */
package com.pririto.custom.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pririto.custom.edit.model.BitmapProvider;
import com.pririto.custom.edit.model.Comp;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperRenderer;

/**
 * The page editor: shows a PaperModel fitted into the view. A tap selects a photo or text and
 * tells the listener; a selected photo is moved with one finger and scaled with two; a long press
 * picks a photo up, and dropping it on another slot swaps the two photos.
 */
public class ImageEditView extends View {
    /** Image flag: photos may be picked up and swapped. */
    public static final int FLAG_SWAP = 1;
    /** Image flag: a selected photo may be moved and scaled in its slot. */
    public static final int FLAG_MOVE = 2;

    /**
     * Set together by setData. While paper is null nothing is drawn and touches go to View's
     * default handling.
     */
    private PaperModel paper;
    private BitmapProvider images;
    private BitmapProvider template;
    private ImageEditListener listener;

    /**
     * Set by every move, pinch, swap and text refit; the host reads it and resets it through
     * isEdited and setEdited.
     */
    private boolean edited;
    /**
     * Bits of FLAG_SWAP and FLAG_MOVE that are turned off; allowed() tests them.
     */
    private int disabledFlags;
    private boolean textPanelVisible;
    private boolean imagePanelVisible;
    /**
     * Only has an effect while one of the two panels is visible: layoutPage then fits the page
     * into the upper two thirds.
     */
    private boolean reservePanelSpace;

    /**
     * A tap sets at most one of these two; the selected one gets a frame in onDraw.
     */
    private PaperModel.ImageComp selectedImage;
    private PaperModel.TextComp selectedText;

    /**
     * A long-press drag is running while dragSource is non-null. dragTarget is the other photo
     * slot under the finger, or null, and dragX, dragY is the finger position where the drag
     * circle is drawn.
     */
    private PaperModel.ImageComp dragSource;
    private PaperModel.ImageComp dragTarget;
    private float dragX;
    private float dragY;
    /**
     * True once a one-finger move passes its threshold or a pinch scales. Together with dragSource
     * it makes onDraw draw live and keeps invalidate from dropping the cache. lastX, lastY hold
     * the last finger position used for move deltas.
     */
    private boolean moving;
    private float lastX;
    private float lastY;

    /** The page drawn without gestures running, dropped by clearImageCache. */
    private Bitmap pageCache;

    /**
     * A page point maps to the view as offset + page * scale. layoutPage recomputes these on every
     * draw.
     */
    private float scale = 1f;
    private float offsetX;
    private float offsetY;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dragPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    /**
     * Both detectors get every touch event in onTouchEvent, before its own switch.
     */
    private final ScaleGestureDetector scaleGestures;

    public ImageEditView(Context context) {
        this(context, null);
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        framePaint.setColor(0xFFFA5056);
        dragPaint.setColor(0x66FA5056);
        gestures = new GestureDetector(context, new GestureListener());
        scaleGestures = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Shows paper, with photos from images (by file) and template bitmaps from template.
     * selectUuid names a component to select at once, or is null.
     */
    public void setData(PaperModel paper, BitmapProvider images, BitmapProvider template, String selectUuid) {
        // Selection and drag are reset because components of the old model may not be in the new
        // one.
        this.paper = paper;
        this.images = images;
        this.template = template;
        this.selectedImage = null;
        this.selectedText = null;
        this.dragSource = null;
        this.dragTarget = null;
        // The loop does not stop at a match, so the last component of each kind carrying that uuid
        // is the one selected.
        if (paper != null && selectUuid != null) {
            for (Comp c : paper.getItems()) {
                if (selectUuid.equals(c.uuid)) {
                    if (c instanceof PaperModel.ImageComp) selectedImage = (PaperModel.ImageComp) c;
                    else if (c instanceof PaperModel.TextComp) selectedText = (PaperModel.TextComp) c;
                }
            }
        }
        clearImageCache();
        requestLayout();
    }

    public void setOnEditListener(ImageEditListener listener) {
        this.listener = listener;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /** Turns off the image actions in mask (FLAG_SWAP, FLAG_MOVE); 0 allows them all. */
    public void setImageFlagMask(int mask) {
        this.disabledFlags = mask;
    }

    /** When set, the page leaves the lower part of the view free while a panel is shown. */
    public void setImagePanelShowPosition(boolean reserve) {
        this.reservePanelSpace = reserve;
        clearImageCache();
    }

    public void setTextPanelVisible(boolean visible) {
        this.textPanelVisible = visible;
        // Hiding the text panel drops the text selection. With reservePanelSpace the page's layout
        // can change too, so the cache is dropped.
        if (!visible) selectedText = null;
        clearImageCache();
    }

    public void setImagePanelVisible(boolean visible) {
        this.imagePanelVisible = visible;
        if (!visible) selectedImage = null;
        clearImageCache();
    }

    /** Drops the selection of photo and text. */
    public void clearSelection() {
        selectedImage = null;
        selectedText = null;
        invalidate();
    }

    /** Drops a drag or move under way. */
    public void resetTouchState() {
        dragSource = null;
        dragTarget = null;
        moving = false;
        invalidate();
    }

    /** Ends the editing of the selected text. */
    public void endTextEditing() {
        selectedText = null;
        clearImageCache();
    }

    /** Fits every text to its box again after a font or text change (an edit) and redraws. */
    public void refreshTextLayout() {
        // A measure size of 0 makes each text fit itself to its box again the next time it is
        // drawn.
        edited = true;
        if (paper != null) {
            for (PaperModel.TextComp t : paper.getTexts()) {
                if (t.textInfo != null) {
                    t.textInfo.setMeasureSize(0);
                }
            }
        }
        clearImageCache();
    }

    /** Drops the drawn page, so photos or texts changed in the model are drawn anew. */
    public void clearImageCache() {
        if (pageCache != null) {
            // recycle frees the bitmap's pixel memory at once. postInvalidate, unlike invalidate,
            // may be called from any thread.
            pageCache.recycle();
            pageCache = null;
        }
        postInvalidate();
    }

    @Override
    public void invalidate() {
        // Outside a gesture any redraw request also drops the cache, so the next draw rebuilds it
        // from the model. During a move or drag the page is drawn live, and the stale cache is
        // dropped when the gesture ends.
        if (pageCache != null && !moving && dragSource == null) {
            pageCache.recycle();
            pageCache = null;
        }
        super.invalidate();
    }

    /**
     * Fits the page into the padded area, keeping its ratio and centring it. For example, a
     * 1080x1920 view with no padding and a 2000x3000 page gives scale = min(0.54, 0.64) = 0.54,
     * offsetX = 0 and offsetY = (1920 - 1620) / 2 = 150. With a panel space reserved, availH =
     * 1280, so scale = 0.4267 and offsetX ≈ (1080 - 853) / 2 ≈ 113.
     */
    private void layoutPage() {
        // A page without a positive size leaves the previous scale and offsets in place.
        if (paper == null || paper.getWidth() <= 0 || paper.getHeight() <= 0) {
            return;
        }
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (reservePanelSpace && (imagePanelVisible || textPanelVisible)) {
            availH = availH * 2f / 3f;
        }
        scale = Math.min(availW / paper.getWidth(), availH / paper.getHeight());
        offsetX = getPaddingLeft() + (availW - paper.getWidth() * scale) / 2f;
        offsetY = getPaddingTop() + (availH - paper.getHeight() * scale) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cache has the view's size, so it must be built again at the new size.
        clearImageCache();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pageCache != null) {
            pageCache.recycle();
            pageCache = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paper == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        layoutPage();
        // During a gesture every frame shows a changed model, so the page is drawn directly
        // instead of into the cache; the layout editor of the IDE draws live too.
        boolean live = moving || dragSource != null || isInEditMode();
        if (live) {
            drawPage(canvas);
        } else {
            if (pageCache == null || pageCache.isRecycled()) {
                // The cache is rebuilt only when missing. If the bitmap cannot be allocated, the
                // page is drawn straight onto the view canvas instead.
                try {
                    pageCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    drawPage(new Canvas(pageCache));
                } catch (OutOfMemoryError e) {
                    pageCache = null;
                }
            }
            if (pageCache != null) {
                canvas.drawBitmap(pageCache, 0, 0, null);
            } else {
                drawPage(canvas);
            }
        }
        // Selection frame and drag marks are drawn on the view canvas after the page, never into
        // the cache.
        Comp selected = selectedImage != null ? selectedImage : selectedText;
        if (selected != null) {
            canvas.drawRect(toView(selected), framePaint);
        }
        if (dragSource != null) {
            if (dragTarget != null) {
                canvas.drawRect(toView(dragTarget), dragPaint);
            }
            // The drag circle's radius is a twelfth of the view's shorter side, e.g. 90 px for a
            // 1080 px wide view.
            float r = Math.min(getWidth(), getHeight()) / 12f;
            canvas.drawCircle(dragX, dragY, r, dragPaint);
        }
    }

    private void drawPage(Canvas canvas) {
        // The save and restore keep the translation from reaching the overlays drawn after it in
        // onDraw.
        int s = canvas.save();
        canvas.translate(offsetX, offsetY);
        Paint bg = new Paint();
        bg.setColor(Color.WHITE);
        canvas.drawRect(0, 0, paper.getWidth() * scale, paper.getHeight() * scale, bg);
        PaperRenderer.drawPaper(canvas, paper, scale, images, template);
        canvas.restoreToCount(s);
    }

    private RectF toView(Comp c) {
        return new RectF(offsetX + c.x * scale, offsetY + c.y * scale,
                offsetX + (c.x + c.width) * scale, offsetY + (c.y + c.height) * scale);
    }

    /** The topmost component at view point x, y. */
    private Comp hit(float x, float y) {
        if (paper == null || scale <= 0) {
            return null;
        }
        // The inverse of toView. For example, with offsetX 113 and scale 0.4267, view x 540 gives
        // page x ≈ 1000.
        float px = (x - offsetX) / scale;
        float py = (y - offsetY) / scale;
        Comp found = null;
        // Only photos and texts take part. The loop runs to the end, so the last match in item
        // order wins.
        for (Comp c : paper.getItems()) {
            if ((c instanceof PaperModel.ImageComp || c instanceof PaperModel.TextComp) && c.contains(px, py)) {
                found = c;
            }
        }
        return found;
    }

    private boolean allowed(int flag) {
        return (disabledFlags & flag) == 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (paper == null) {
            return super.onTouchEvent(event);
        }
        // The scale detector runs first, so isInProgress already reflects this event when the move
        // branch checks it.
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The listener hears of a drag move only when the slot under the finger changes to
                // another photo slot, not on every event.
                if (dragSource != null) {
                    dragX = event.getX();
                    dragY = event.getY();
                    Comp c = hit(dragX, dragY);
                    PaperModel.ImageComp target = c instanceof PaperModel.ImageComp && c != dragSource
                            ? (PaperModel.ImageComp) c : null;
                    if (target != dragTarget) {
                        dragTarget = target;
                        if (listener != null && target != null) {
                            listener.onImageDragMove(dragSource, target, (int) dragX, (int) dragY);
                        }
                    }
                    invalidate();
                } else if (selectedImage != null && event.getPointerCount() == 1 && allowed(FLAG_MOVE)
                        && !TextUtils.isEmpty(selectedImage.file) && !scaleGestures.isInProgress()) {
                    // Deltas are in page units. Until moving starts they add up from the down
                    // point and must exceed 2 in total: at scale 0.5, that is just over 1 view
                    // pixel. After that, every event moves the photo.
                    float dx = (event.getX() - lastX) / scale;
                    float dy = (event.getY() - lastY) / scale;
                    if (moving || Math.abs(dx) + Math.abs(dy) > 2) {
                        moving = true;
                        selectedImage.tranX += dx;
                        selectedImage.tranY += dy;
                        clampPhoto(selectedImage);
                        edited = true;
                        lastX = event.getX();
                        lastY = event.getY();
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, lastX and lastY move to a remaining finger, so the next
                // move delta does not jump. If pointer 0 lifts, pointer 1 is used; otherwise
                // pointer 0.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_UP:
                // The drop is handled first; then a finished move gets its page cache rebuilt.
                if (dragSource != null) {
                    finishDrag(event.getX(), event.getY());
                }
                if (moving) {
                    moving = false;
                    clearImageCache();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops any drag or move. Changes already made to the photo
                // stay.
                resetTouchState();
                clearImageCache();
                break;
            default:
                break;
        }
        return true;
    }

    private void finishDrag(float x, float y) {
        // The fields are cleared before the cache is dropped, so the redraw is no longer live. The
        // target is the last slot entered during the moves, not hit-tested again at x, y, which go
        // only to the listener.
        PaperModel.ImageComp source = dragSource;
        PaperModel.ImageComp target = dragTarget;
        dragSource = null;
        dragTarget = null;
        if (target != null && source != target) {
            swapPhotos(source, target);
            edited = true;
            if (listener != null) {
                // Each slot is reported with the file it holds after the swap.
                listener.onImageFileChanged(source, source.file);
                listener.onImageFileChanged(target, target.file);
                listener.onImageDragEnd(source, target, (int) x, (int) y);
            }
        }
        clearImageCache();
    }

    /**
     * Only the photo's own fields (file, date, source size, rotation) trade places; slot geometry
     * stays. Scale and offset go back to 1 and 0, since the old values belonged to the other
     * photo's size.
     */
    private static void swapPhotos(PaperModel.ImageComp a, PaperModel.ImageComp b) {
        String file = a.file;
        long date = a.dataTaken;
        int w = a.srcWidth;
        int h = a.srcHeight;
        int rotate = a.rotate;
        a.file = b.file;
        a.dataTaken = b.dataTaken;
        a.srcWidth = b.srcWidth;
        a.srcHeight = b.srcHeight;
        a.rotate = b.rotate;
        b.file = file;
        b.dataTaken = date;
        b.srcWidth = w;
        b.srcHeight = h;
        b.rotate = rotate;
        a.scale = b.scale = 1f;
        a.tranX = a.tranY = b.tranX = b.tranY = 0f;
    }

    /** Keeps the photo covering its slot: the offset may not uncover an edge. */
    private void clampPhoto(PaperModel.ImageComp image) {
        // Uses the loaded bitmap's size when the provider has one, else the recorded source size.
        // If neither is known, the offset is left as it is.
        int bw = image.srcWidth;
        int bh = image.srcHeight;
        Bitmap b = images == null ? null : images.getBitmap(image.file, image.width, image.height, Bitmap.Config.ARGB_8888);
        if (b != null) {
            bw = b.getWidth();
            bh = b.getHeight();
        }
        if (bw <= 0 || bh <= 0) {
            return;
        }
        // A rotation of 90 or 270 degrees swaps the photo's width and height.
        boolean turned = image.rotate % 180 != 0;
        float w = turned ? bh : bw;
        float h = turned ? bw : bh;
        // cover is the scale that just fills the slot, times the user's scale; half the overhang
        // is the largest offset each way. For example, a 400x300 slot with an 800x400 photo at
        // scale 1 gives cover = max(0.5, 0.75) = 0.75, a 600x300 photo, maxX = 100 and maxY = 0.
        float cover = Math.max(image.width / w, image.height / h) * image.scale;
        float maxX = Math.max(0, (w * cover - image.width) / 2f);
        float maxY = Math.max(0, (h * cover - image.height) / 2f);
        image.tranX = Math.max(-maxX, Math.min(maxX, image.tranX));
        image.tranY = Math.max(-maxY, Math.min(maxY, image.tranY));
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Comp c = hit(e.getX(), e.getY());
            int x = (int) e.getX();
            int y = (int) e.getY();
            // ImageTextComp is assigned to a TextComp, so it is a kind of TextComp and must be
            // tested before the plain TextComp branch.
            if (c instanceof PaperModel.ImageTextComp) {
                PaperModel.ImageTextComp it = (PaperModel.ImageTextComp) c;
                // py is the tap's height inside the component in page units. The photo is the top
                // imageMaxHeight; the second line is the lowest third below the photo. For
                // example, height 300 and imageMaxHeight 240: photo when py <= 240, second line
                // when py >= 280.
                float py = (e.getY() - offsetY) / scale - it.y;
                boolean imageTouched = py <= it.imageMaxHeight;
                boolean subTouched = !imageTouched && it.subText != null
                        && py >= it.height - (it.height - it.imageMaxHeight) / 3f;
                selectedImage = null;
                selectedText = it;
                invalidate();
                if (listener != null) listener.onImageTextClick(it, imageTouched, subTouched);
            } else if (c instanceof PaperModel.TextComp) {
                selectedImage = null;
                selectedText = (PaperModel.TextComp) c;
                invalidate();
                if (listener != null) listener.onTextClick(selectedText, x, y);
            } else if (c instanceof PaperModel.ImageComp) {
                selectedText = null;
                selectedImage = (PaperModel.ImageComp) c;
                invalidate();
                if (listener != null) listener.onImageSelected(selectedImage, x, y);
            } else {
                clearSelection();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Comp c = hit(e.getX(), e.getY());
            // A double tap only reports photo slots; the selection is left unchanged.
            if (c instanceof PaperModel.ImageComp && listener != null) {
                listener.onImageDoubleClick((PaperModel.ImageComp) c, (int) e.getX(), (int) e.getY());
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!allowed(FLAG_SWAP) || scaleGestures.isInProgress()) {
                return;
            }
            Comp c = hit(e.getX(), e.getY());
            // Only a slot that holds a photo can be picked up. The start event passes the source
            // as target too.
            if (c instanceof PaperModel.ImageComp && !TextUtils.isEmpty(((PaperModel.ImageComp) c).file)) {
                dragSource = (PaperModel.ImageComp) c;
                dragTarget = null;
                dragX = e.getX();
                dragY = e.getY();
                // Clears any move, so the rest of the gesture is handled as a drag.
                moving = false;
                if (listener != null) {
                    listener.onImageDragStart(dragSource, dragSource, (int) dragX, (int) dragY);
                }
                invalidate();
            }
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            PaperModel.ImageComp image = selectedImage;
            // Ignored without a selected photo, with moving turned off, with an empty slot or
            // during a drag.
            if (image == null || !allowed(FLAG_MOVE) || TextUtils.isEmpty(image.file) || dragSource != null) {
                return false;
            }
            // The factor multiplies the current scale, e.g. 1.2 * 0.9 = 1.08, kept within the
            // photo's limits. The offset is then clamped again, because a smaller scale allows
            // less offset.
            float s = image.scale * detector.getScaleFactor();
            image.scale = Math.max(image.getMinScale(), Math.min(image.getMaxScale(), s));
            clampPhoto(image);
            moving = true;
            edited = true;
            invalidate();
            return true;
        }
    }

    /**
     * What the editor reports. x, y are view coordinates.
     */
    public interface ImageEditListener {
        /** The photo of image was replaced by file. */
        void onImageFileChanged(PaperModel.ImageComp image, String file);

        /** A photo slot was tapped. */
        void onImageSelected(PaperModel.ImageComp image, int x, int y);

        /** A photo slot was tapped twice. */
        void onImageDoubleClick(PaperModel.ImageComp image, int x, int y);

        /** A text was tapped. */
        void onTextClick(PaperModel.TextComp text, int x, int y);

        /** A photo with caption was tapped, on its photo or on its second line. */
        void onImageTextClick(PaperModel.ImageTextComp comp, boolean imageTouched, boolean subTextTouched);

        /** The photo of source was picked up (target is source). */
        void onImageDragStart(PaperModel.ImageComp source, PaperModel.ImageComp target, int x, int y);

        /** The photo picked up from source is over target. */
        void onImageDragMove(PaperModel.ImageComp source, PaperModel.ImageComp target, int x, int y);

        /** The photo picked up from source was dropped on target: their photos were swapped. */
        void onImageDragEnd(PaperModel.ImageComp source, PaperModel.ImageComp target, int x, int y);
    }
}
