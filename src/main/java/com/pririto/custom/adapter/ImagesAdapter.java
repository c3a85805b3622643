/*
 * Shows an editable grid of images followed by add slots, capping the total number of cells at
 * maxCount. Image cells load their path through ImageLoader and show a remove button; add slots
 * reuse the same layout with an add icon and no remove button. Clicks reach ItemActionListener as
 * the holder's current adapter position, and ItemTouchCallback lets the user long-press and drag
 * image cells to reorder the backing list in place. ImageInfo is a parcelable path holder, and the
 * drag callback is bound to adapters of it.
 */
package com.pririto.custom.adapter;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.Collections;

public class ImagesAdapter<T extends ImagesAdapter.ImageSource> extends RecyclerView.Adapter<ImagesAdapter.ImageViewHolder> {
    private static final String TAG = "ImagesAdapter";

    /**
     * The path may be a web URL, a file URL or a bare local path; onBindViewHolder adds the file
     * scheme only to the last kind.
     */
    public interface ImageSource {
        String getPath();
    }

    public interface ItemActionListener {
        void onAdd(int position);
        void onRemove(int position);
        void onItemClick(int position);
    }

    /**
     * Called with the holder of the cell at position 1 only, each time that cell is bound as an
     * image.
     */
    public interface ItemBindListener {
        void onBind(ImagesAdapter.ImageViewHolder viewHolder);
    }

    private static final int TYPE_ADD = 1;
    private static final int TYPE_IMAGE = 2;

    /**
     * Parcels only its path, written and read back as a single string.
     */
    public static class ImageInfo implements ImageSource, Parcelable {
        public String path;

        public ImageInfo(String path) {
            this.path = path;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
        }

        protected ImageInfo(Parcel in) {
            this.path = in.readString();
        }

        public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
            public ImageInfo createFromParcel(Parcel source) {
                return new ImageInfo(source);
            }

            public ImageInfo[] newArray(int size) {
                return new ImageInfo[size];
            }
        };
    }

    private ArrayList<T> images;
    /**
     * Number of add slots shown after the images while the total stays under maxCount.
     */
    private final int extraCount;
    /**
     * Upper bound on all cells, images and add slots together.
     */
    private final int maxCount;
    private boolean useAltLayout;

    private DisplayImageOptions displayOptions;

    public ImagesAdapter(int extraCount, int maxCount,boolean useAltLayout) {
        this.extraCount = extraCount;
        this.maxCount = maxCount;
        this.useAltLayout = useAltLayout;

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    private ItemActionListener actionListener;
    private ItemBindListener bindListener;

    public ArrayList<T> getImages() {
        return images;
    }

    @Override
    public int getItemCount() {
        int size = (images == null ? 0 : images.size());
        // With maxCount 9 and one add slot, 3 images give 4 cells, while 9 images give 9 and the
        // add slot is cut off by the cap.
        if (size + extraCount > maxCount) {
            return maxCount;
        } else {
            return size + extraCount;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int size = images == null ? 0 : images.size();
        // Every position at or past the last image is an add slot.
        if (position >= size) {
            return TYPE_ADD;
        }

        return TYPE_IMAGE;
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageViewHolder holder, int position) {
        if (TYPE_ADD == getItemViewType(position)) {
            if(useAltLayout) {
                ImageViewHolder.getIcon(holder).setImageResource(R.drawable.ic_comment_add_image);
            }else{
                ImageViewHolder.getIcon(holder).setImageResource(R.drawable.comment_add_image);
            }

            // Add slots hide the remove button but keep its space, and a tap on the main view asks
            // to add an image.
            ImageViewHolder.getRemoveButton(holder).setVisibility(View.INVISIBLE);
            ImageViewHolder.getMainView(holder).setOnClickListener((v) -> ImagesAdapter.this.onAddClick(holder, v));
        } else {
            ImageViewHolder.getRemoveButton(holder).setVisibility(View.VISIBLE);
            String path = images.get(position).getPath();

            // Click handlers read the adapter position at click time, so they stay right after a
            // drag moves the cell without a rebind.
            ImageViewHolder.getMainView(holder).setOnClickListener((v) -> ImagesAdapter.this.onImageClick(holder, v));
            ImageViewHolder.getRemoveButton(holder).setOnClickListener((v) -> ImagesAdapter.this.onRemoveClick(holder, v));
            // An empty path skips loading, leaving the icon with whatever it last showed.
            if (!TextUtils.isEmpty(path)) {
                String lowerPath = path.toLowerCase();
                if (!lowerPath.startsWith("http") && !lowerPath.startsWith("file://")) {
                    path = ImageDownloader.Scheme.FILE.wrap(path);
                }
                ImageLoader.getInstance().displayImage(path, ImageViewHolder.getIcon(holder), displayOptions);
            }

            if (position == 1) {
                if (bindListener != null) {
                    bindListener.onBind(holder);
                }
            }
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types share one layout chosen by useAltLayout; the type only changes how
        // onBindViewHolder fills it.
        View view = null;
        if (useAltLayout) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_image2, parent, false);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_image, parent, false);
        }
        return new ImageViewHolder(view);
    }

    public void setBindListener(ItemBindListener bindListener) {
        this.bindListener = bindListener;
    }

    public void setImages(ArrayList<T> images) {
        this.images = images;
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * The three click handlers forward only the position, so the listener must look up the item
     * itself.
     */
    private void onAddClick(ImageViewHolder holder, View v) {
        if (actionListener != null) {
            actionListener.onAdd(holder.getAdapterPosition());
        }
    }

    private void onImageClick(ImageViewHolder holder, View v) {
        if (actionListener != null) {
            actionListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private void onRemoveClick(ImageViewHolder holder, View v) {
        if (actionListener != null) {
            actionListener.onRemove(holder.getAdapterPosition());
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private View removeButton;
        private View mainView;

        /**
         * Static accessors let the enclosing adapter reach the private view fields.
         */
        static ImageView getIcon(ImageViewHolder holder) {
            return holder.icon;
        }

        static View getMainView(ImageViewHolder holder) {
            return holder.mainView;
        }

        static View getRemoveButton(ImageViewHolder holder) {
            return holder.removeButton;
        }

        public ImageViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.item_main);
            icon = itemView.findViewById(R.id.icon);
            removeButton = itemView.findViewById(R.id.img_remove);
        }
    }




    public static class ItemTouchCallback extends ItemTouchHelper.Callback {

        private static final String TAG = "ImagesAdapter$a";

        /**
         * Typed to ImageInfo so onMove can swap entries of the adapter's list directly.
         */
        private ImagesAdapter<ImageInfo> adapter;

        public ItemTouchCallback(ImagesAdapter<ImageInfo> adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int type = viewHolder.getItemViewType();
            // Add slots cannot be dragged.
            if (TYPE_ADD == type) {
                return 0;
            }

            // Drag in all four directions, no swipe
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;

            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            final int sourcePosition = source.getAdapterPosition();
            final int targetPosition = target.getAdapterPosition();

            // Drops onto an add slot are refused, so images stay ahead of the add slots.
            if (TYPE_ADD == target.getItemViewType()) {
                return false;
            }

            // This is the same list the adapter holds, so the new order is seen by whoever passed
            // it to setImages.
            ArrayList<ImageInfo> items = adapter.getImages();
            if (items == null) {
                return false;
            }

            // Swap the items on moving
            if (sourcePosition < targetPosition) {
                for (int i = sourcePosition; i < targetPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = sourcePosition; i > targetPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }

            if (recyclerView.getAdapter() != null) {
                // Notifies through the RecyclerView's current adapter rather than the stored
                // field.
                recyclerView.getAdapter().notifyItemMoved(sourcePosition, targetPosition);
            }

            return true;
        }




        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }


        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // The gray background marks the dragged cell; clearView puts back a transparent one
            // when the drag ends.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.setBackgroundResource(R.color.main_gray);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setBackgroundResource(R.color.transparent);
        }

        @Override
        public int interpolateOutOfBoundsScroll(@NonNull RecyclerView recyclerView, int axis, int x, int y, long duration) {
            // Doubles the default edge auto-scroll step and clamps its size between 11 and 40
            // pixels: 3 gives 11, 15 gives 30 and 25 gives 40, while 0 falls to the else branch
            // and gives -11.
            int a = super.interpolateOutOfBoundsScroll(recyclerView, axis, x, y, duration);
            if (a > 0) {
                return Math.min(Math.max(11, a * 2), 40);
            } else {
                return Math.max(Math.min(-11, a * 2), -40);
            }
        }

    }
}
