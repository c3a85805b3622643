/*
 * Backs a list of selected Asset thumbnails, each with a close view, and reports clicks, deletes
 * and list changes to one OnItemActionListener. Mutating methods change the items list, notify the
 * RecyclerView, and post onDataChanged to the main thread so the listener runs after the current
 * call finishes. prependAssetWithoutNotify and removeByFilePathWithoutItemNotify still post
 * onDataChanged but skip the RecyclerView notification, so their caller must refresh the view.
 * DragSortCallback reorders the same list in place through getItems and reports the move through
 * the RecyclerView's adapter.
 */
package com.pririto.custom.picker;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pririto.custom.define.Asset;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class SelectedAssetAdapter extends RecyclerView.Adapter<SelectedAssetAdapter.AssetViewHolder> {
    /**
     * This list is handed out live by getItems and swapped in place during drags. Every change
     * must be paired with a RecyclerView notification to keep the view in step.
     */
    private final ArrayList<Asset> items;
    private final RequestManager requestManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Square pixel size passed to Glide's override; it stays 0 until setThumbnailSize is called.
     */
    private int thumbnailSize;
    /**
     * When false, animated assets are loaded with dontAnimate.
     */
    private boolean animationEnabled;
    private OnItemActionListener listener;

    SelectedAssetAdapter(@NonNull RequestManager requestManager) {
        this.items = new ArrayList<Asset>();
        this.requestManager = requestManager;
    }

    private void dispatchDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * Passes holder.itemView and the holder's adapter position read at click time, so the index
     * reflects later moves. It can be RecyclerView.NO_POSITION (-1) while the holder is being
     * removed.
     */
    private void dispatchItemClick(AssetViewHolder holder, Asset item, View view) {
        if (listener == null) {
            return;
        }
        listener.onItemClick(holder.itemView, holder.getAdapterPosition(), item);
    }

    private void dispatchItemDelete(AssetViewHolder holder, Asset item, View view) {
        if (listener == null) {
            return;
        }
        listener.onItemDelete(holder.itemView, holder.getAdapterPosition(), item);
    }

    /**
     * The listener is checked when posting and again in dispatchDataChanged when the message runs,
     * since setListener(null) may come in between. Several changes in one call chain post one
     * callback each.
     */
    private void notifyListChangedLater() {
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> dispatchDataChanged());
    }

    public void clear() {
        items.clear();
        notifyListChangedLater();
        notifyDataSetChanged();
    }

    public int getCount() {
        return getItemCount();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArrayList<Asset> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull AssetViewHolder holder, int position) {
        final Asset item = items.get(position);
        if (item == null) return;
        AssetViewHolder.getItemMainView(holder).setOnClickListener(v -> dispatchItemClick(holder, item, v));
        AssetViewHolder.getCloseView(holder).setOnClickListener(v -> dispatchItemDelete(holder, item, v));
        if (thumbnailSize > 0) {
            if (item.getSrcWidth() > 0 && item.getSrcHeight() > 0) {
                float s1 = (float) thumbnailSize / item.getSrcWidth();
                float s2 = (float) thumbnailSize / item.getSrcHeight();
                float scale = Math.min(s1, s2);
            }

        }
        // The small URI is preferred; without one the full file from item.file() is loaded.
        Uri uri = item.smallUri;
        if (uri != null) {
            RequestBuilder<Drawable> builder = requestManager.load(uri);
            // For an animated asset with animation disabled, dontAnimate means the animation is
            // not played. Every branch skips Glide's disk cache, shows ic_loading while loading
            // and on error, and center-crops into a thumbnailSize square.
            if (!animationEnabled && item.isAnimate()){
                builder
                        .dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_loading)
                        .override(thumbnailSize, thumbnailSize)
                        .centerCrop().into(AssetViewHolder.getIconView(holder));
            }else{
                builder.diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_loading)
                        .override(thumbnailSize, thumbnailSize)
                        .centerCrop().into(AssetViewHolder.getIconView(holder));
            }
        }else {
            if (!animationEnabled && item.isAnimate()) {
                RequestBuilder<Drawable> builder = requestManager.load(new File(item.file()));
                builder.dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_loading)
                        .override(thumbnailSize, thumbnailSize)
                        .centerCrop().into(AssetViewHolder.getIconView(holder));
            }else{
                RequestBuilder<Drawable> builder = requestManager.load(new File(item.file()));
                builder.diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_loading)
                        .override(thumbnailSize, thumbnailSize)
                        .centerCrop().into(AssetViewHolder.getIconView(holder));
            }
        }
    }

    @NonNull
    @Override
    public AssetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_asset, parent, false);
        return new AssetViewHolder(view);
    }

    /**
     * Besides the insert, it rebinds positions 0 and 1 so the old first item, now second,
     * refreshes too. After inserting into a list of 4 the range is (0, 2); into an empty list it
     * is (0, 1).
     */
    void prependAsset(Asset asset) {
        if (asset == null) {
            return;
        }
        items.add(0, asset);
        notifyItemInserted(0);
        notifyItemRangeChanged(0, getItemCount() <= 2 ? getItemCount() : 2);
        notifyListChangedLater();
    }

    /**
     * The batch goes to the front in its own order: [a, b] into [c] gives [a, b, c].
     */
    public void prependAssets(ArrayList<Asset> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        items.addAll(0, newItems);
        notifyListChangedLater();
        notifyItemRangeInserted(0, newItems.size());
    }

    /**
     * Only the listener callback is posted; the caller must notify the RecyclerView itself.
     */
    void prependAssetWithoutNotify(Asset asset) {
        if (asset == null) {
            return;
        }
        items.add(0, asset);
        notifyListChangedLater();
    }

    /**
     * indexOf relies on Asset equality, and only the first match is removed.
     */
    public void removeAsset(Asset item) {
        if (item == null) {
            return;
        }

        int position = items.indexOf(item);
        if (position < 0) {
            return;
        }

        items.remove(position);
        notifyItemRemoved(position);
        notifyListChangedLater();
    }

    /**
     * Matches by string equality on item.file() and removes only the first item with that path.
     */
    public void removeByFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            Asset item = items.get(i);
            if (filePath.equals(item.file())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        items.remove(index);
        notifyItemRemoved(index);
        notifyListChangedLater();
    }

    /**
     * Same search as removeByFilePath, but the RecyclerView is not told, so the caller must
     * refresh it.
     */
    public void removeByFilePathWithoutItemNotify(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            Asset item = items.get(i);
            if (filePath.equals(item.file())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        items.remove(index);
        notifyListChangedLater();
    }

    /**
     * removeAll drops every element equal to any given asset, possibly at scattered positions, so
     * the whole list is rebound.
     */
    public void removeAssets(ArrayList<Asset> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        items.removeAll(newItems);
        notifyListChangedLater();
        notifyDataSetChanged();
    }

    public void removeAt(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        notifyListChangedLater();
        notifyItemRemoved(position);
    }

    /**
     * With null the list is emptied and the view refreshed, but no onDataChanged is posted.
     */
    public void replaceAssets(ArrayList<Asset> newAssets) {
        items.clear();
        if (newAssets == null) {
            this.notifyDataSetChanged();
            return;
        }
        items.addAll(newAssets);
        notifyListChangedLater();
        this.notifyDataSetChanged();
    }

    /**
     * Null leaves the list unchanged, unlike replaceAssets(null), which empties it.
     */
    public void retainAssets(ArrayList<Asset> retains) {
        if (retains == null) {
            return;
        }
        items.retainAll(retains);
        notifyListChangedLater();
        this.notifyDataSetChanged();
    }

    public void setAnimationEnabled(boolean enabled) {
        this.animationEnabled = enabled;
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setThumbnailSize(int size) {
        this.thumbnailSize = size;
    }

    public interface OnItemActionListener {
        void onDataChanged();

        void onItemClick(View view, int position, Asset item);

        void onItemDelete(View view, int position, Asset item);
    }

    /**
     * Handles drag reordering only. Swipes never fire because getMovementFlags grants no swipe
     * directions, which is why onSwiped does nothing.
     */
    public static class DragSortCallback extends ItemTouchHelper.Callback {

        private SelectedAssetAdapter adapter;

        public DragSortCallback(SelectedAssetAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder) {
            // Drag directions are left and right; the swipe flags are 0.
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // The raw type is enough since elements are only swapped.
            ArrayList list = adapter.getItems();
            if (list == null) {
                return false;
            }

            // Adjacent swaps carry the item to toPosition and shift the items between by one.
            // Moving 1 to 3 in [a, b, c, d] gives [a, c, b, d], then [a, c, d, b].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(list, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(list, i, i - 1);
                }
            }
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            }
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }



        /**
         * A drag starts only when ItemTouchHelper.startDrag is called, not on long press.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder itemViewHolder, int actionState) {
            super.onSelectedChanged(itemViewHolder, actionState);
            // The dragged item stays half transparent until clearView restores full opacity.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                itemViewHolder.itemView.setAlpha(0.5f);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.0f);
        }

        @Override
        public int interpolateOutOfBoundsScroll(@NonNull RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
            // Doubles the default edge-scroll step and clamps its size to 11 to 40 pixels in
            // either direction. A base of 3 gives 11, 12 gives 24, 30 gives 40, and -3 gives -11.
            int result = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
            if (result > 0) {
                result = Math.min(Math.max(11, result * 2), 40);
            } else {
                result = Math.max(Math.min(-11, result * 2), -40);
            }
            return result;
        }
    }

    /**
     * The close, icon and main views are looked up once here; the static getters let the adapter
     * reach them.
     */
    static class AssetViewHolder extends RecyclerView.ViewHolder {

        private View closeView;
        private ImageView iconView;
        private View itemMainView;

        public AssetViewHolder(View itemView) {
            super(itemView);
            this.itemMainView = itemView.findViewById(R.id.item_main);
            this.iconView = (ImageView)itemView.findViewById(R.id.icon);
            this.closeView = itemView.findViewById(R.id.item_close);
        }

        static View getCloseView(AssetViewHolder holder) {
            return holder.closeView;
        }

        static ImageView getIconView(AssetViewHolder holder) {
            return holder.iconView;
        }

        static View getItemMainView(AssetViewHolder holder) {
            return holder.itemMainView;
        }
    }
}
