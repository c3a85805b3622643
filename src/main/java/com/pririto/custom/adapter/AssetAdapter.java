/*
 * Feeds a RecyclerView grid of Asset thumbnails in one of two layouts fixed by the style string.
 * In the "pintu" style the rows are the assets followed by one spacer; otherwise they are the
 * current assets, then a history title row when both lists are non-empty, then the history assets,
 * then a spacer. getItemCount, getItemViewType and getAssetAt must keep this same position
 * mapping, and onBindViewHolder relies on it to find the asset for each asset row. The setters
 * only store references and never notify the RecyclerView, so callers must trigger a refresh after
 * changing data or selection mode.
 */
package com.pririto.custom.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.define.Asset;
import com.pririto.photoprint.R;

import java.util.ArrayList;

public class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "g";

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; LOMO,
     * COLLAGE and LOMO5 rows all become AssetViewHolder instances, while HISTORY and SPACER get
     * plain views with nothing bound.
     */
    public static final int VIEW_TYPE_LOMO = 0;

    public static final int VIEW_TYPE_HISTORY = 1;

    public static final int VIEW_TYPE_LOMO5 = 2;
    public static final int VIEW_TYPE_COLLAGE = 3;

    public static final int VIEW_TYPE_SPACER = 4;

    /**
     * Told of taps and long presses on bound asset rows; the holder is passed along so the caller
     * can reach its select view.
     */
    public interface AssetClickListener {
        void onItemClick(AssetViewHolder holder, Asset asset);
        void onItemLongClick(AssetViewHolder holder, Asset asset);
    }

    /**
     * Held by reference: getAssets returns this same list, so changes made through it show up on
     * the next bind.
     */
    private ArrayList<Asset> assets;

    /**
     * Shown after a title row, and only outside the pintu style.
     */
    private ArrayList<Asset> historyAssets;

    /**
     * When true, each bound asset row shows its select view mirroring Asset.isSeleted; when false
     * that view is hidden but keeps its space.
     */
    private boolean selectionMode;

    /**
     * 类型，如 "pintu"
     */
    private final String style;

    private AssetClickListener clickListener;
    private DisplayImageOptions displayOptions;

    private boolean isPintuStyle() {
        return "pintu".equals(style);
    }

    public AssetAdapter(String style) {
        this.style = style;

        // Both option sets match except for the drawable shown while loading, for an empty URI and
        // on failure; images are cached in memory only, scaled exactly to the view and decoded as
        // RGB_565.
        if (isPintuStyle()) {
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_collage_item)
                    .showImageForEmptyUri(R.drawable.bg_collage_item)
                    .showImageOnFail(R.drawable.bg_collage_item)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .considerExifParams(false)
                    .resetViewBeforeLoading(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }else{
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_lomo_item)
                    .showImageForEmptyUri(R.drawable.bg_lomo_item)
                    .showImageOnFail(R.drawable.bg_lomo_item)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .considerExifParams(false)
                    .resetViewBeforeLoading(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
    }

    public ArrayList<Asset> getAssets() {
        return assets;
    }

    public ArrayList<Asset> getHistoryAssets() {
        return historyAssets;
    }

    @Override
    public int getItemCount() {
        // Pintu style ignores historyAssets and always adds one spacer, so an empty or null list
        // still yields 1.
        if (isPintuStyle()) {
            int count = assets == null ? 0 : assets.size();

            return count + 1;
        }

        int assetsCount = assets == null ? 0 : assets.size();
        int historyCount = historyAssets == null ? 0 : historyAssets.size();
        // Worked counts: 3 assets and 2 history give 3 + 1 title + 2 + 1 spacer = 7; no assets and
        // 2 history give 3 because the title is left out; 3 assets and no history give 4.
        if (historyCount > 0) {
            // 有 assets 和 history
            if (assetsCount > 0) {
                // assets + hisotry_title + history + space
                return assetsCount + 1 + historyCount + 1;
            }
            return historyCount + 1;
        }

        return assetsCount + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPintuStyle()) {
            // The last position is the spacer; every position before it is a collage cell.
            if (position >= getItemCount() - 1) {
                return VIEW_TYPE_SPACER;
            } else {
                return VIEW_TYPE_COLLAGE;
            }
        }

        if (position >= getItemCount() - 1) {
            return VIEW_TYPE_SPACER;
        }

        // With 3 assets and 2 history items the types run LOMO for 0 to 2, HISTORY at 3, LOMO5 at
        // 4 and 5, and SPACER at 6; with no assets the history rows start at 0 and no title
        // appears.
        int assetsCount = assets == null ? 0 : assets.size();

        if (position < assetsCount) {

            return VIEW_TYPE_LOMO;
        }

        int historyCount = historyAssets == null ? 0 : historyAssets.size();
        if (historyCount > 0) {
            // 有 assets 和 history
            if (assetsCount > 0) {
                if (position == assetsCount) {
                    // assets + hisotry_title + history + space
                    return VIEW_TYPE_HISTORY;
                }
            }
        }

        // Reached only for history rows, which use the lomo_5 layout.
        return VIEW_TYPE_LOMO5;
    }

    public boolean isEmpty() {
        // Counts only real assets, ignoring the spacer and title rows that getItemCount adds;
        // pintu style looks at assets alone.
        if (isPintuStyle()) {
            return assets == null || assets.isEmpty();
        }

        int assetsCount = assets == null ? 0 : assets.size();

        int historyCount = historyAssets == null ? 0 : historyAssets.size();
        return assetsCount + historyCount == 0;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setAssets(ArrayList<Asset> assets, ArrayList<Asset> historyAssets) {
        this.assets = assets;
        this.historyAssets = historyAssets;
    }

    public void setHistoryAssets(ArrayList<Asset> historyAssets) {
        this.historyAssets = historyAssets;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setClickListener(AssetClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Maps an adapter position back to an Asset using the same layout as getItemViewType,
     * returning null for negative positions and for the history title row.
     */
    private Asset getAssetAt(int position) {
        if (position < 0) {
            return null;
        }
        int assetCount = assets == null ? 0 : assets.size();

        if (position < assetCount && assets != null) {
            return assets.get(position);
        }
        int historyCount = historyAssets == null ? 0 : historyAssets.size();
        if (historyCount > 0) {
            if (assetCount > 0) {
                if (position > assetCount) {
                    // The title sits at assetCount, so the history index is position minus
                    // assetCount minus one: with 3 assets, position 4 gives history item 0.
                    return historyAssets.get(position - assetCount - 1);
                }
                return null;
            }
            // With no current assets there is no title row, so positions index the history list
            // directly.
            return historyAssets.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        // With both lists null only the spacer row exists, so there is nothing to bind.
        if (assets == null && historyAssets == null) {
            return;
        }

        // History and spacer rows are fixed views built in onCreateViewHolder; LomoViewHolder
        // reaches the last branch as a subclass of AssetViewHolder.
        if (holder instanceof HistoryViewHolder) {

        } else if (holder instanceof SpacerViewHolder) {

        } else if (holder instanceof AssetViewHolder) {
            final AssetViewHolder assetHolder = (AssetViewHolder) holder;
            final Asset asset = getAssetAt(position);

            // Stored before the null check so isSelected on a reused holder reads the asset now at
            // this position, or false when there is none.
            assetHolder.asset = asset;

            if (asset == null) {
                return;
            }

            // Listeners are set on every bind and capture this asset, so a recycled holder reports
            // the asset it currently shows rather than an earlier one.
            assetHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AssetAdapter.this.clickListener != null) {
                        AssetAdapter.this.clickListener.onItemClick(assetHolder, asset);
                    }
                }
            });

            assetHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (AssetAdapter.this.clickListener != null) {
                        AssetAdapter.this.clickListener.onItemLongClick(assetHolder, asset);
                    }

                    return true;
                }
            });


            // The image tag remembers which file was last loaded into this view, so rebinding the
            // same asset skips a reload; a null file always takes the load path.
            if (asset.file() == null || !asset.file().equals(assetHolder.image.getTag())) {
                assetHolder.image.setTag(asset.file());
                // The file value is treated as a local path and wrapped with the file scheme that
                // ImageLoader takes.
                String path = ImageDownloader.Scheme.FILE.wrap(asset.file());
                ImageLoader.getInstance().displayImage(path, assetHolder.image, displayOptions);
            }

            if (selectionMode) {
                assetHolder.selectView.setSelected(asset.isSeleted);
                assetHolder.selectView.setVisibility(View.VISIBLE);
            } else {
                assetHolder.selectView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Case order does not affect switch matching, so VIEW_TYPE_LOMO still reaches its own case
        // although it follows default; any unknown type becomes a spacer.
        switch (viewType) {
            case VIEW_TYPE_COLLAGE: {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collage, parent, false);
                return new AssetViewHolder(layout);
            }
            case VIEW_TYPE_LOMO5: {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lomo_5, parent, false);
                return new LomoViewHolder(layout);
            }
            case VIEW_TYPE_HISTORY: {
                TextView title = new TextView(parent.getContext());
                title.setText("历史作品");
                title.setTextColor(parent.getResources().getColor(R.color.normal_text_gray));
                return new HistoryViewHolder(title);
            }
            case VIEW_TYPE_SPACER:
            default: {
                // The spacer is an empty view whose minimum height comes from grid_create_space.
                int DEFAULT_VALUE = parent.getResources().getDimensionPixelSize(R.dimen.grid_create_space);
                View space = new View(parent.getContext());
                space.setMinimumHeight(DEFAULT_VALUE);
                return new SpacerViewHolder(space);
            }

            case VIEW_TYPE_LOMO: {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lomo, parent, false);
                return new AssetViewHolder(layout);
            }
        }
    }

    /**
     * Holds the thumbnail and select view of an asset row plus the Asset last bound to it, which
     * is null before binding or after a null lookup.
     */
    public static class AssetViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        public View selectView;

        Asset asset;

        AssetViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_img);
            selectView = itemView.findViewById(R.id.img_select);
        }

        /**
         * Reads selection from the bound asset rather than from the view, returning false when no
         * asset is bound.
         */
        public boolean isSelected() {
            if (asset != null) {
                return asset.isSeleted;
            }

            return false;
        }
    }

    private static class LomoViewHolder extends AssetViewHolder {

        LomoViewHolder(View layout) {
            super(layout);
        }
    }

    private static class HistoryViewHolder extends RecyclerView.ViewHolder {

        HistoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class SpacerViewHolder extends RecyclerView.ViewHolder {

        SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
