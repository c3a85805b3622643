/*
 * Shows templates in a RecyclerView, each row with a thumbnail loaded by ImageLoader and a
 * download indicator. A row's state comes from the item's status and progress fields through
 * updateProgress. Binding calls updateProgress, and callers may also call it directly on a visible
 * holder while a download runs. Taps and long presses go to TemplateActionListener with the
 * holder, whose item field names the bound template.
 */
package com.pririto.custom.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.photoprint.R;

import java.util.List;

/**
 * Template grid of one product type (photo books) with each template's download state: state 2
 * shows the progress, 1 is downloaded, anything else offers the download.
 */
public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

    public interface TemplateActionListener {
        void onTemplateClick(TemplateViewHolder holder);

        void onTemplateHold(TemplateViewHolder holder);
    }

    private final String productType;
    private List<TemplateItem> templates;
    private TemplateActionListener listener;
    /**
     * Uses the same placeholder while loading, for an empty address and on failure; RGB_565 uses 2
     * bytes per pixel instead of 4, at the cost of transparency.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_img_bg)
            .showImageForEmptyUri(R.drawable.default_img_bg)
            .showImageOnFail(R.drawable.default_img_bg)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public TemplateAdapter(String productType) {
        this.productType = productType;
    }

    /**
     * Keeps the list itself; the caller notifies the adapter.
     */
    public void setTemplates(List<TemplateItem> templates) {
        // The adapter keeps the caller's list, not a copy, so later edits to that list show on the
        // next bind.
        this.templates = templates;
    }

    public void setListener(TemplateActionListener listener) {
        this.listener = listener;
    }

    /**
     * The local copy of a template was deleted: its row offers the download again.
     */
    public void removeTemplate(String templateId) {
        if (TextUtils.isEmpty(templateId) || templates == null) {
            return;
        }
        // Only the first row with this id is reset, and only that row is redrawn.
        for (int i = 0; i < templates.size(); i++) {
            TemplateItem item = templates.get(i);
            if (templateId.equals(item.getTemplateId())) {
                item.status = 0;
                item.progress = 0;
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Shows a download state on a row that is on screen.
     */
    public void updateProgress(TemplateViewHolder holder, int status, int progress) {
        if (holder == null) {
            return;
        }
        if (status == 2) {
            holder.downloadIcon.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            // Progress is clamped to the bar's range: with a max of 100, 130 shows as 100 and -5
            // shows as 0.
            holder.progressBar.setProgress(Math.max(0, Math.min(progress, holder.progressBar.getMax())));
        } else if (status == 1) {
            holder.downloadIcon.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else {
            holder.downloadIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A list that has not been set counts as empty, so onBindViewHolder is never reached while
        // templates is null.
        return templates == null ? 0 : templates.size();
    }

    @NonNull
    @Override
    public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_template, parent, false);
        return new TemplateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
        TemplateItem item = templates.get(position);
        // The holder carries the bound item so that listeners can tell which template was tapped;
        // the item changes when the holder is reused.
        holder.item = item;
        ImageLoader.getInstance().displayImage(item.thumbnail, holder.iconView, displayOptions);
        updateProgress(holder, item.status, item.progress);
        holder.itemView.setOnClickListener(v -> {
            // listener is read when the click happens, so a listener set after binding still gets
            // the tap.
            if (listener != null) {
                listener.onTemplateClick(holder);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onTemplateHold(holder);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    public static class TemplateViewHolder extends RecyclerView.ViewHolder {
        public TemplateItem item;
        final ImageView iconView;
        final View downloadIcon;
        final ProgressBar progressBar;

        public TemplateViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            downloadIcon = itemView.findViewById(R.id.down_icon);
            progressBar = itemView.findViewById(R.id.down_progress);
        }
    }
}
