/*
 * Shows the picked photos as a two-column grid of print previews and creates the print work from
 * them. onCreate reads the print size and product from the saved state or the launching intent,
 * copies the session's selected assets into the inherited list and hands this class's adapter to
 * showPhotos. The dialog callbacks and a tap on a row change the layout or date flags on those
 * same Asset objects and then refresh the grid. Each row renders its photo off the UI thread
 * through renderPrint. When the base class submits, it calls describeWork, which fixes each
 * asset's crop, layout and pixel size before the request is sent.
 */
package com.pririto.custom.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.define.App;
import com.pririto.custom.define.Asset;
import com.pririto.custom.edit.model.BitmapLoader;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.upload.ImageDateStamper;
import com.pririto.photoprint.R;

import java.util.Map;

/**
 * The print (chongyin) preview: the picked photos as they will be printed at the chosen size,
 * cropped to fill or fitted with a white border, with or without their date. PrintModeDialog sets
 * all of them at once, a tap on one photo switches its own. "下单" creates the print work and
 * hands the photos to the upload, which goes on to the cart.
 */
public class PreviewPrintActivity extends PreviewWorkActivity implements PrintModeDialog.PrintModeListener {
    /**
     * These keys are used both for the intent extras and for the saved state, so onCreate can read
     * either one the same way.
     */
    private static final String EXTRA_PRINT_SIZE = "PRINT_SIZE_TYPE";
    private static final String EXTRA_PRODUCT = "EXTRA_PRODUCT_DETAIL";
    private static final String EXTRA_PRODUCT_TYPE = "KEY_PRODUCT_TYPE";
    private static final String EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID";
    private static final String EXTRA_SKU = "EXTRA_PV_MAP_SKU";

    private CustomSize printSize;
    private ProductDetail productDetail;
    private String productType;
    private long productId;
    private ProductDetail.PvMapSku pvMapSku;

    private final PrintAdapter adapter = new PrintAdapter();

    public static Intent createIntent(Context context, CustomSize printSize, ProductDetail productDetail,
                                      String productType, long productId, ProductDetail.PvMapSku pvMapSku) {
        Intent intent = new Intent(context, PreviewPrintActivity.class);
        intent.putExtra(EXTRA_PRINT_SIZE, printSize);
        intent.putExtra(EXTRA_PRODUCT, productDetail);
        intent.putExtra(EXTRA_PRODUCT_TYPE, productType);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_SKU, pvMapSku);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state wins over the intent because onSaveInstanceState writes the same keys,
        // so a recreated activity gets back the values it had.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            printSize = extras.getParcelable(EXTRA_PRINT_SIZE);
            productDetail = extras.getParcelable(EXTRA_PRODUCT);
            productType = extras.getString(EXTRA_PRODUCT_TYPE);
            productId = extras.getLong(EXTRA_PRODUCT_ID);
            pvMapSku = extras.getParcelable(EXTRA_SKU);
        }
        // A missing size or product type falls back to the default size or "chongyin", so
        // describeWork and renderPrint always have a size to use.
        if (printSize == null) {
            printSize = CustomSize.DefaultSize;
        }
        if (TextUtils.isEmpty(productType)) {
            productType = "chongyin";
        }
        // The assets must be filled before showPhotos, which finishes the activity when the list
        // is empty.
        assets.addAll(PickerSession.getInstance().selectedAssets);
        // When showPhotos has finished the activity, no layout was set, so the buttons below
        // cannot be looked up.
        if (!showPhotos(R.layout.activity_preview_print, adapter)) {
            return;
        }
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finishWithSelection());
        findViewById(R.id.btn_print_mode).setOnClickListener(v -> showPrintModes());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable(EXTRA_PRINT_SIZE, printSize);
        outState.putParcelable(EXTRA_PRODUCT, productDetail);
        outState.putString(EXTRA_PRODUCT_TYPE, productType);
        outState.putLong(EXTRA_PRODUCT_ID, productId);
        outState.putParcelable(EXTRA_SKU, pvMapSku);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        finishWithSelection();
    }

    /** Back to the picker, which takes the photos left in the session. */
    private void finishWithSelection() {
        // The list goes back to the session, so photos deleted here are also gone from the
        // picker's selection.
        PickerSession.getInstance().setSelectedAssets(assets);
        setResult(RESULT_OK);
        finish();
    }

    private void showPrintModes() {
        if (!isActiveForUi()) {
            return;
        }
        PrintModeDialog.newInstance().show(getSupportFragmentManager(), PrintModeDialog.class.getName());
    }

    @Override
    public void onClipAll() {
        for (Asset a : assets) {
            a.setPrintLayout(Asset.LAYOUT_CLIP);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSpaceAll() {
        for (Asset a : assets) {
            a.setPrintLayout(Asset.LAYOUT_BLANK);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSetDateAll() {
        for (Asset a : assets) {
            // A default date is filled in only where none exists, so a date that was set earlier
            // is kept.
            if (TextUtils.isEmpty(a.getDateStr())) {
                a.updateDefaultDateStr();
            }
            a.setDrawDate(true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUnsetDateAll() {
        for (Asset a : assets) {
            a.setDrawDate(false);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void describeWork(App app, Map<String, Object> req) {
        app.setProductType(productType);
        // The long and short sides are taken apart from how CustomSize orders its width and
        // height.
        int longSide = Math.max(printSize.getWidth(), printSize.getHeight());
        int shortSide = Math.min(printSize.getWidth(), printSize.getHeight());
        for (Asset a : assets) {
            a.setCropSize(printSize);
            // A crop is computed only when none is set, so an existing crop rect is kept.
            if (a.getCropRect().isEmpty()) {
                a.setCropRect(centredCrop(a.getSrcWidth(), a.getSrcHeight(), printSize));
            }
            // The upload makes each file as its row shows it (an untouched row shows 满版), at the
            // print's pixel size turned as the photo is.
            a.setPrintLayout(a.isBlankMode() ? Asset.LAYOUT_BLANK : Asset.LAYOUT_CLIP);
            // For example, with a 1800 x 1200 size, a 3000 x 4000 photo gets width 1200 and height
            // 1800. A square photo counts as not tall and gets 1800 x 1200.
            boolean tall = a.getSrcHeight() > a.getSrcWidth();
            a.setWidth(String.valueOf(tall ? shortSide : longSide));
            a.setHeight(String.valueOf(tall ? longSide : shortSide));
        }
        // A positive id from the intent wins; otherwise the id comes from the product detail, or 0
        // when there is none.
        req.put("productid", productId > 0 ? productId : (productDetail == null ? 0 : productDetail.getProductId()));
        if (pvMapSku != null) {
            req.put("skuid", pvMapSku.getSkuId());
            req.put("pvmap", pvMapSku.getPvmap());
        }
        req.put("size", printSize.toString());
    }

    /** The centred part of a w x h photo that a print of this size shows, its long side along the photo's. */
    static Rect centredCrop(int w, int h, CustomSize size) {
        // The ratio is the print's long side over its short side, so it is at least 1 whichever
        // way the size is given.
        float ratio = Math.max(size.getWidth(), size.getHeight()) / (float) Math.min(size.getWidth(), size.getHeight());
        int cw = w;
        int ch = h;
        // If the photo is more elongated than the print, the long side is trimmed. For example, at
        // ratio 1.5 a 4000 x 2000 photo has 4000 > 3000, so cw becomes 3000 and the rect is
        // (500,0,3500,2000). Otherwise the short side is trimmed: a 3000 x 2800 photo gets ch =
        // 2000 and the rect is (0,400,3000,2400).
        if (Math.max(w, h) > Math.min(w, h) * ratio) {
            if (w >= h) cw = Math.round(h * ratio); else ch = Math.round(w * ratio);
        } else {
            if (w >= h) ch = Math.round(w / ratio); else cw = Math.round(h / ratio);
        }
        // The rect is centred with integer division. A 0 x 0 photo gives an empty rect.
        return new Rect((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
    }

    /** Draws a photo as printed: the print's aspect, filled (cropped) or fitted in white, with its date. */
    static Bitmap renderPrint(Asset asset, CustomSize size, int width) {
        int pw = Math.max(size.getWidth(), size.getHeight());
        int ph = Math.min(size.getWidth(), size.getHeight());
        // The photo is decoded to about width on each side and already turned upright. A null
        // result makes the row show its failure image.
        Bitmap photo = BitmapLoader.decode(asset.file(), width, width, Bitmap.Config.ARGB_8888);
        if (photo == null) {
            return null;
        }
        // For a portrait photo the print's sides are swapped, so the output has the same
        // orientation as the photo. A square photo keeps the landscape shape.
        if (photo.getHeight() > photo.getWidth()) {
            int t = pw;
            pw = ph;
            ph = t;
        }
        int w = width;
        // For example, width 540 at a 6 x 4 size gives a height of 360 for a landscape photo and
        // 810 for a portrait one. The max keeps the height at least 1 pixel.
        int h = Math.max(1, Math.round(width * ph / (float) pw));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        RectF box = new RectF(0, 0, w, h);
        RectF clip = null;
        // In blank mode the smaller scale fits the whole photo inside the box, with white bars.
        // For example, a 540 x 405 photo in a 540 x 360 box has s ≈ 0.889, dw = 480 and dh = 360,
        // which gives clip (30,0,510,360). The clip is also handed to the date stamper.
        if (asset.isBlankMode()) {
            float s = Math.min(w / (float) photo.getWidth(), h / (float) photo.getHeight());
            float dw = photo.getWidth() * s;
            float dh = photo.getHeight() * s;
            clip = new RectF((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f);
            canvas.drawBitmap(photo, null, clip, new Paint(Paint.FILTER_BITMAP_FLAG));
        } else {
            // In fill mode the matrix is built with scale 1 and zero offsets over the whole box,
            // and clip stays null for the stamper.
            canvas.drawBitmap(photo, PaperRenderer.photoMatrix(box, photo.getWidth(), photo.getHeight(), 1f, 0, 0, 0),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        // The decoded photo is recycled once it has been drawn into out, so only out leaves this
        // method.
        photo.recycle();
        return ImageDateStamper.drawDateOnBitmap(asset, out, clip, 0);
    }

    private class PrintAdapter extends RecyclerView.Adapter<PrintHolder> {
        @NonNull
        @Override
        public PrintHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PrintHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_print_preview, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PrintHolder holder, int position) {
            Asset asset = assets.get(position);
            holder.bind(asset);
            // The click reads the holder's current position instead of the bound one, so the right
            // row is refreshed after earlier rows have been removed.
            holder.modeView.setOnClickListener(v -> {
                asset.setPrintLayout(asset.isBlankMode() ? Asset.LAYOUT_CLIP : Asset.LAYOUT_BLANK);
                notifyItemChanged(holder.getAdapterPosition());
            });
            holder.deleteView.setOnClickListener(v -> {
                int at = holder.getAdapterPosition();
                // The position can be -1 or past the end while a removal is still pending, and
                // then the click is ignored.
                if (at < 0 || at >= assets.size()) {
                    return;
                }
                // The last photo cannot be deleted, so the list sent to the order is never empty.
                if (assets.size() <= 1) {
                    showToast("至少保留一张照片");
                    return;
                }
                // The removed asset is unmarked as selected, and then the count label is
                // refreshed.
                assets.remove(at).isSeleted = false;
                notifyItemRemoved(at);
                updateCount();
            });
        }

        @Override
        public int getItemCount() {
            return assets.size();
        }
    }

    private class PrintHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView modeView;
        final View deleteView;
        private AsyncTask<Void, Void, Bitmap> task;

        PrintHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_icon);
            modeView = itemView.findViewById(R.id.txt_print_mode);
            deleteView = itemView.findViewById(R.id.item_close);
        }

        @SuppressWarnings("deprecation")
        void bind(Asset asset) {
            modeView.setText(asset.isBlankMode() ? "留白" : "满版");
            // A recycled holder cancels its previous render. With cancel(true), AsyncTask skips
            // onPostExecute, so an older photo cannot land in this row.
            if (task != null) {
                task.cancel(true);
            }
            // The old image is cleared while the new render runs.
            imageView.setImageBitmap(null);
            // Half the screen width matches the two-column grid, with 200 pixels as the floor.
            final int width = Math.max(200, itemView.getResources().getDisplayMetrics().widthPixels / 2);
            task = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return renderPrint(asset, printSize, width);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_fail));
                    }
                }
            };
            // execute() queues the task on AsyncTask's default serial executor, so the rows render
            // one at a time.
            task.execute();
        }
    }
}
