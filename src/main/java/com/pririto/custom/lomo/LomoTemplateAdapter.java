/*
 * Binds a list of template items into recycler rows, each showing a thumbnail and a download
 * indicator. onBindViewHolder loads the thumbnail through the shared ImageLoader. A value with a
 * recognised URI scheme is loaded as-is with memory and disk caching. A bare value is resolved
 * against the template's resource folder through TemplateManager, wrapped as a file URI and cached
 * in memory only. The same binding calls updateDownloadState, which callers can also call directly
 * on a visible holder to show progress without rebinding, and row taps go to the optional
 * ItemClickListener.
 */
package com.pririto.custom.lomo;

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
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.photoprint.R;

import java.util.ArrayList;

public class LomoTemplateAdapter extends RecyclerView.Adapter<LomoTemplateAdapter.TemplateViewHolder>{
    private static final String TAG = "n";


    /**
     * Held by reference from setItems and returned as-is by getItems, so changes made through
     * either side affect what gets bound; getItemCount reports 0 while it is null.
     */
    private ArrayList<TemplateItem> items;

    /**
     * Used for thumbnails that already carry a URI scheme: a placeholder is shown while loading,
     * for empty URIs and on failure, images are cached in memory and on disk, and RGB_565 decoding
     * uses two bytes per pixel instead of four.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_img_bg)
            .showImageForEmptyUri(R.drawable.default_img_bg)
            .showImageOnFail(R.drawable.default_img_bg)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .resetViewBeforeLoading(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Copies every setting from displayOptions except disk caching; used for thumbnails read from
     * local template files.
     */
    private DisplayImageOptions memoryOnlyOptions = new DisplayImageOptions.Builder()
            .cloneFrom(displayOptions)
            .cacheOnDisk(false)
            .build();

    private ItemClickListener itemClickListener;

    /**
     * Receives the tapped row's holder along with its item, so a handler can later pass that
     * holder to updateDownloadState.
     */
    public interface ItemClickListener {
        void onClick(TemplateViewHolder holder, TemplateItem templateItem);
    }

    /**
     * Looks up the three child views once per row; downloadView or progressView is null if the
     * layout lacks that id, which updateDownloadState checks for.
     */
    public static class TemplateViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private View downloadView;
        private ProgressBar progressView;

        public TemplateViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.img_icon);
            downloadView = itemView.findViewById(R.id.img_download);
            progressView = itemView.findViewById(R.id.progress_download);
        }
    }

    private void onItemClick(TemplateViewHolder holder, TemplateItem item, View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(holder, item);
        }
    }

    public ArrayList<TemplateItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull final TemplateViewHolder holder, int position) {
        // A null entry returns before anything is set, so the recycled row keeps the listener,
        // image and indicator it showed before.
        final TemplateItem item = items.get(position);
        if (item == null) {
            return;
        }

        // Replaced on every bind so a recycled row reports the item it currently shows rather than
        // an earlier one.
        holder.itemView.setOnClickListener(view -> onItemClick(holder, item, view));

        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(item.thumbnail);
        if (scheme != ImageDownloader.Scheme.UNKNOWN) {
            ImageLoader.getInstance().displayImage(item.thumbnail, holder.iconView, displayOptions);
        } else {
            String imageUrl = item.thumbnail;
            // An empty or null thumbnail is not resolved against the template folder and is
            // wrapped unchanged.
            if (!TextUtils.isEmpty(item.thumbnail)) {
                imageUrl = TemplateManager.getTemplateResourcePath(item.getTemplateId(), item.thumbnail);
            }
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(imageUrl), holder.iconView,
                    memoryOnlyOptions);
        }

        // Runs on every bind so a recycled row never keeps another item's download indicator.
        updateDownloadState(holder, item.status, item.progress);
    }

    @NonNull
    @Override
    public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lomo_template, parent, false);
        return new TemplateViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(ArrayList<TemplateItem> items) {
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * State 1 hides both indicators, state 2 hides the download icon and shows the bar, and any
     * other value shows the icon and hides the bar. Visibility is written only when it changes.
     * Returns without effect when the holder or either indicator view is null.
     */
    public void updateDownloadState(TemplateViewHolder holder, int state, int progress) {
        if (holder == null || holder.downloadView == null || holder.progressView == null) {
            return;
        }
        if (1 == state) {
            // 下载成功
            if (holder.downloadView.getVisibility() == View.VISIBLE) {
                holder.downloadView.setVisibility(View.INVISIBLE);
            }

            if (holder.progressView.getVisibility() == View.VISIBLE) {
                holder.progressView.setVisibility(View.INVISIBLE);
            }
        } else if (2 == state) {
            // 下载中
            if (holder.downloadView.getVisibility() == View.VISIBLE) {
                holder.downloadView.setVisibility(View.INVISIBLE);
            }

            if (holder.progressView.getVisibility() != View.VISIBLE) {
                holder.progressView.setVisibility(View.VISIBLE);
            }

            // Clamps progress to the bar's range; with a max of 100, a progress of 130 shows 100
            // and -5 shows 0.
            holder.progressView.setProgress(Math.max(0, Math.min(progress, holder.progressView.getMax())));
        } else {
            // 下载失败或未下载
            if (holder.downloadView.getVisibility() != View.VISIBLE) {
                holder.downloadView.setVisibility(View.VISIBLE);
            }

            if (holder.progressView.getVisibility() == View.VISIBLE) {
                holder.progressView.setVisibility(View.INVISIBLE);
            }
        }
    }

}
