/*
 * Supplies rows for an AdapterView listing picture folders, each showing the folder's first image
 * as a square thumbnail, the folder's file name and its photo count. Thumbnails go through the
 * Glide RequestManager passed in, sized by thumbnailSize and never cached on disk. getView reuses
 * rows through a holder kept as the view's plain tag and also stores the folder under the
 * image_folder_data key, so click handling can read the folder from the row view. setFolders and
 * setThumbnailSize only store values; nothing refreshes until the list's owner asks.
 */
package com.pririto.custom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pririto.custom.picker.ImageItem2;
import com.pririto.custom.picker.PictureFolder;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
    private ArrayList<PictureFolder> folders;
    /**
     * Edge length in pixels for the square thumbnail requests; it stays 0 until setThumbnailSize
     * is called, so set it before rows are built.
     */
    private int thumbnailSize;
    private final RequestManager requestManager;

    public FolderAdapter(@NonNull RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public void setFolders(ArrayList<PictureFolder> folders) {
        this.folders = folders;
    }

    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows before setFolders supplies
        // one.
        return (folders == null ? 0 : folders.size());
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when there are no folders or the position is at or past
        // the end.
        if(folders == null || position >= folders.size()){
            return null;
        }
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different folder once the list changes.
        return position;
    }

    private static class FolderViewHolder {
        ImageView thumbnail;
        TextView nameView;
        TextView countView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder viewHolder;
        // A row is inflated only when there is no view to recycle; its holder is kept as the plain
        // tag so later calls skip the findViewById lookups.
        if (null == convertView) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_asset_folder_item, parent, false);
            viewHolder = new FolderViewHolder();
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_select_asset_folder_item_icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_select_asset_folder_item_name);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.tv_select_asset_folder_item_asset_num);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FolderViewHolder) convertView.getTag();
        }

        PictureFolder folder = folders.get(position);

        // Any failure, including an empty or null images list or a load error, is printed and
        // the thumbnail shows the loading image. The row still gets its name and count.
        try {
            // Only the first image of the folder feeds the thumbnail.
            ImageItem2 image = folder.images.get(0);
            // A content Uri is preferred and the file path is the fallback; GIF items only add
            // dontAnimate, so otherwise the four requests are the same.
            if(image.getUri() != null){
                if (image.isGif()) {
                    requestManager
                            .load(image.getUri())
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(thumbnailSize, thumbnailSize)
                            .centerCrop()
                            .into(viewHolder.thumbnail);

                } else {
                    requestManager
                            .load(image.getUri())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(thumbnailSize, thumbnailSize)
                            .centerCrop()
                            .into(viewHolder.thumbnail);
                }

            }else{
                if (image.isGif()) {
                    requestManager
                            .load(new File(image.getPath()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(thumbnailSize, thumbnailSize)
                            .centerCrop()
                            .into(viewHolder.thumbnail);

                } else {
                    requestManager
                            .load(new File(image.getPath()))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(thumbnailSize, thumbnailSize)
                            .centerCrop()
                            .into(viewHolder.thumbnail);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing cancels any request still pending on a recycled row, so a late load cannot
            // replace the fallback image.
            requestManager.clear(viewHolder.thumbnail);
            viewHolder.thumbnail.setImageResource(R.drawable.ic_loading);
        }

        viewHolder.nameView.setText(StringUtils.getFileName(folder.getPath()));
        // A folder with 12 images shows "12张照片", while a null list shows a bare "0" with no
        // suffix.
        viewHolder.countView.setText(folder.images == null ? "0" : (folder.images.size() + "张照片"));

        // Keyed tag, separate from the holder tag set above, so both live on the same view.
        convertView.setTag(R.id.image_folder_data, folder);

        return convertView;
    }
}
