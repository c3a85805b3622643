/*
 * Binds a list of WorksItem records into gallery cards. setItems supplies the list,
 * onCreateViewHolder inflates a card whose views GalleryViewHolder caches, and onBindViewHolder
 * sizes the cover by the item's aspect ratio, loads it through the shared ImageLoader and fills
 * the title and SKU text. Taps are forwarded with their item to the listener from setListener.
 * That field is read only when a tap happens, so the listener can be set or replaced after
 * binding.
 */
package com.pririto.custom.book;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.RatioDatumMode;
import com.pririto.custom.view.RatioImageView;
import com.pririto.photoprint.R;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "j0";

    /**
     * Held by reference, not copied; a null list counts as empty.
     */
    private List<WorksItem> items;

    private GalleryItemClickListener listener;

    /**
     * The same placeholder drawable covers loading, an empty URI and failure. RGB_565 uses two
     * bytes per pixel instead of four and drops alpha, to save memory.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_book_loading)
            .showImageForEmptyUri(R.drawable.ic_book_loading)
            .showImageOnFail(R.drawable.ic_book_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .resetViewBeforeLoading(false)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Does not notify observers, so the caller must refresh the adapter after swapping the list.
     */
    public void setItems(List<WorksItem> items) {
        this.items = items;
    }

    public void setListener(GalleryItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder0,
                                 int position) {
        final GalleryViewHolder holder = (GalleryViewHolder) holder0;


        final WorksItem item = items.get(position);

        // Set before the null check, so a null entry still gets a click handler that hands null to
        // the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.itemView,item);
                }
            }
        });

        if (item == null) {
            return;
        }

        // Both dimensions must be positive to use the item's own ratio; otherwise the fixed
        // 2480:3366 portrait ratio is used. For example, width 0 with height 500 falls back to it.
        if (item.getWidth() > 0 && item.getHeight() > 0) {
            holder.icon.setRatio(
                    RatioDatumMode.DATUM_WIDTH, item.getWidth(), item.getHeight());
        } else {
            holder.icon.setRatio(
                    RatioDatumMode.DATUM_WIDTH, 2480.0F, 3366.0F);
        }


        ImageLoader.getInstance().displayImage(item.getCoverpic(),
                holder.icon, displayOptions);

        // Both text views are set on every bind of a non-null item, so a recycled card does not
        // keep the previous item's text.
        holder.title.setText(StringUtils.nullToEmpty(item.getTitle()));

        holder.skuView.setText(StringUtils.nullToEmpty(item.getSkuStr()));
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.item_book_gallery, viewGroup, false);
        return new GalleryViewHolder(view);
    }

    public interface GalleryItemClickListener {
        void onItemClick(View view,WorksItem item);
    }

    private static class GalleryViewHolder extends RecyclerView.ViewHolder {

        private RatioImageView icon;

        private TextView title;

        private TextView skuView;

        GalleryViewHolder(View itemView) {
            super(itemView);


            icon = (RatioImageView) itemView
                    .findViewById(R.id.icon);

            title = (TextView) itemView.findViewById(R.id.title);

            skuView = (TextView) itemView.findViewById(R.id.txt_sku);
        }
    }
}
