/*
 * Renders a print preview of each picked photo in one template and lets the user order them as a
 * work. `onCreate` resolves the template from saved state or the launch intent and finishes with a
 * toast when it is missing or has no pages. It takes the photos from the app's image list, or else
 * from the picker session. Each row renders the template's first page with its photo on a
 * background `AsyncTask`, sharing one `BitmapCache` of template images. Pending tasks are kept in
 * `renderTasks` so `onDestroy` can cancel them before the cached bitmaps are recycled.
 */
package com.pririto.custom.lomo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.edit.BitmapCache;
import com.pririto.custom.edit.PreviewWorkActivity;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.BitmapProvider;
import com.pririto.custom.edit.model.ImageMetaUtils;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperModelFactory;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.picker.PickerSession;
import com.pririto.photoprint.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The polaroid (pailide) preview: each picked photo drawn in the chosen template, as it will be
 * printed. "下单" creates the work with the template and hands the photos to the upload.
 */
public class PreviewLomoActivity extends PreviewWorkActivity {
    /**
     * One key serves both the launch intent and the saved instance state.
     */
    private static final String EXTRA_TEMPLATE_ID = "EXTRA_TEMPLATE_ID";

    private String templateId;
    private TemplateItem template;
    private BitmapCache templateBitmaps;
    private final LomoAdapter adapter = new LomoAdapter();
    /**
     * Renders started but not yet delivered; a task leaves the set when it posts its result or
     * when its row is rebound.
     */
    private final Set<AsyncTask<Void, Void, Bitmap>> renderTasks = new HashSet<>();

    public static void start(Activity activity, String templateId) {
        // A null activity or an empty id starts nothing.
        if (activity == null || TextUtils.isEmpty(templateId)) {
            return;
        }
        Intent intent = new Intent(activity, PreviewLomoActivity.class);
        intent.putExtra(EXTRA_TEMPLATE_ID, templateId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved state is read instead of the intent; `onSaveInstanceState`
        // writes the id under the same key.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        templateId = extras == null ? null : extras.getString(EXTRA_TEMPLATE_ID);
        template = TemplateManager.getInstance().findTemplate(templateId);
        // `pageFor` reads page 0, so a template without pages cannot be previewed.
        if (template == null || template.getPages().isEmpty()) {
            showToast("模板数据异常!");
            finish();
            return;
        }
        // The app's image list takes precedence; the picker's selection is used only when that
        // list is absent or empty.
        if (BApp.app != null && !BApp.app.appImages.isEmpty()) {
            assets.addAll(BApp.app.appImages);
        } else {
            assets.addAll(PickerSession.getInstance().selectedAssets);
        }
        // One cache built from the template is shared by every row's render and recycled in
        // `onDestroy`.
        templateBitmaps = new BitmapCache(template);
        if (!showPhotos(R.layout.activity_preview_lomo, adapter)) {
            return;
        }
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Keeps the id so the template can be looked up again after the activity is recreated.
        outState.putString(EXTRA_TEMPLATE_ID, templateId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        for (AsyncTask<Void, Void, Bitmap> t : renderTasks) {
            // `cancel(false)` lets a render already drawing finish, but a cancelled `AsyncTask`
            // does not call `onPostExecute`, so no bitmap reaches a view of the destroyed
            // activity.
            t.cancel(false);
        }
        renderTasks.clear();
        if (templateBitmaps != null) {
            final BitmapCache cache = templateBitmaps;
            // Recycled on the render executor, after any render still drawing with them.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                for (Bitmap b : cache.getBitmaps().values()) {
                    if (!b.isRecycled()) b.recycle();
                }
                cache.getBitmaps().clear();
            });
        }
        super.onDestroy();
    }

    /** The page of the template filled with one photo. */
    private PaperModel pageFor(Asset asset) {
        // Each preview is a fresh model of the first page filled with exactly one photo, so rows
        // do not share a model.
        TemplateModel.Page page = template.getPages().get(0);
        PaperModel paper = PaperModelFactory.create(page);
        ImageMetaUtils.applyAssets(paper, Collections.singletonList(asset), null);
        paper.setDrawFlag(0);
        return paper;
    }

    /** A work of the template: a server template goes by its number, a built-in one by its id. */
    @Override
    protected void describeWork(App app, Map<String, Object> req) {
        // For a template without a number, `templateno` on the work falls back to the template id
        // and the request gets no `templateno` entry. With a number, both carry it, and the
        // request's copy is encoded through `DataHelper`.
        String templateNo = template.getTemplateNo();
        app.setProductType("pailide");
        app.setTemplateno(TextUtils.isEmpty(templateNo) ? templateId : templateNo);
        app.setSizeType(template.getSizeType().getID());
        req.put("productid", AppConstants.pailideProductId);
        if (!TextUtils.isEmpty(templateNo)) {
            req.put("templateno", DataHelper.encode(templateNo));
        }
    }

    private class LomoAdapter extends RecyclerView.Adapter<LomoHolder> {
        @NonNull
        @Override
        public LomoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LomoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_print_lomo_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LomoHolder holder, int position) {
            // Rows map one to one onto `assets`, in the same order.
            holder.bind(assets.get(position));
        }

        @Override
        public int getItemCount() {
            return assets.size();
        }
    }

    private class LomoHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        /**
         * The render of the photo this holder currently shows, kept so a rebind can cancel it.
         */
        private AsyncTask<Void, Void, Bitmap> task;

        LomoHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_icon);
        }

        @SuppressWarnings("deprecation")
        void bind(Asset asset) {
            // A recycled holder may still have a render running for its previous photo. Cancelling
            // it stops that result from being set after the new one, and dropping it from the set
            // keeps `renderTasks` to live tasks.
            if (task != null) {
                task.cancel(true);
                renderTasks.remove(task);
            }
            // Clears the old photo so a reused row does not show it while the new render runs.
            imageView.setImageBitmap(null);
            // Renders at half the screen width but never below 200 px. For example, a 1080 px wide
            // screen gives 540, while a 360 px wide one gives 180, which is raised to 200.
            final int width = Math.max(200, itemView.getResources().getDisplayMetrics().widthPixels / 2);
            task = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    // Builds the page model and draws it off the main thread, with the shared
                    // template bitmaps.
                    return PaperRenderer.renderPreview(pageFor(asset), (BitmapProvider) null, width, templateBitmaps);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A finished task removes itself so `onDestroy` only cancels renders still
                    // pending.
                    renderTasks.remove(this);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };
            renderTasks.add(task);
            // `execute()` runs on `AsyncTask`'s serial executor, so renders run one at a time, and
            // the recycling job that `onDestroy` queues there runs after them.
            task.execute();
        }
    }
}
