/*
 * Feeds a RecyclerView in one of two modes chosen by listType at construction. TYPE_GROUP_HEADER
 * shows only circle rows; any other value shows a permission header, plus the circle rows once
 * setShowHeader(true) is called. The caller pushes state in through setters (circles, selected id,
 * work number, WorksItem), and the adapter draws circles with ImageLoader and marks the selected
 * one. Taps are not handled here: each is forwarded to the ItemActionListener, which is looked up
 * at click time.
 */
package com.pririto.custom.social;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.WorksItem;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

import com.pririto.custom.config.FeatureFlags;

/**
 * Lists circles for a work. In header mode the first two rows are the permission header and the
 * circle list's header, and circles start at row 2.
 */
public class WorksSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public values for listType. They share numbers with the private view types below but form a
     * separate space: listType picks the mode, while the view types pick each row's layout.
     */
    public final static int TYPE_HEADER = 1;
    public final static int TYPE_GROUP_HEADER = 2;
    private static final int TYPE_PERMISSION_HEADER = 1;
    private static final int TYPE_GROUP_LIST_HEADER = 2;
    /**
     * Used for every row in circle-only mode, and for rows from position 2 on in header mode.
     */
    private static final int TYPE_GROUP_ITEM = 3;

    /**
     * An adapter-owned copy. setGroups replaces its contents, so later changes to the caller's
     * list do not show up here.
     */
    private final List<GroupBean> groups = new ArrayList<>();

    private final int listType;

    /**
     * Built once per adapter and shared by all icon loads. It sets one placeholder for loading,
     * empty and failed images, caches in memory and on disk, and decodes to RGB_565, which uses
     * half the memory of ARGB_8888.
     */
    private final DisplayImageOptions imageOptions;

    /**
     * 0 means no circle is selected, as selectGroup(null) sets it. A circle whose id is 0 would
     * also match this value.
     */
    private long selectedGroupId;

    private String workNo;

    /**
     * Read only outside circle-only mode. false collapses the list to the permission header alone.
     */
    private boolean showHeaderRows;

    private ItemActionListener actionListener;

    /**
     * Null until setWorksItem is called. While it is null, the permission header falls back to
     * default flags and to workNo.
     */
    private WorksItem worksItem;

    public WorksSettingAdapter(int listType) {
        this.listType = listType;
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getItemCount() {
        // Example: 3 circles in circle-only mode give 3 rows. In header mode they give 5 rows with
        // setShowHeader(true) and 1 row without it.
        if (TYPE_GROUP_HEADER == listType) {
            return groups.size();
        }

        return showHeaderRows ? groups.size() + 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Circle-only mode has no header rows, so every position is a circle.
        if (TYPE_GROUP_HEADER == listType) {
            return TYPE_GROUP_ITEM;
        }
        if (0 == position) {
            return TYPE_PERMISSION_HEADER;
        }
        if (1 == position) {
            return TYPE_GROUP_LIST_HEADER;
        }
        return TYPE_GROUP_ITEM;
    }

    public String getWorkNo() {
        return workNo;
    }

    /**
     * A linear search by id that returns the first match. It returns null when no loaded circle
     * has the selected id, for example before setGroups or after selectGroup(null).
     */
    public GroupBean getSelectedGroup() {
        for (GroupBean group : groups) {
            if (selectedGroupId == group.getId()) {
                return group;
            }
        }
        return null;
    }

    public long getSelectedGroupId() {
        return selectedGroupId;
    }

    /**
     * Does not notify the RecyclerView, so the caller must trigger a refresh before new circles
     * appear. Null just clears the list.
     */
    public void setGroups(List<GroupBean> groups) {
        this.groups.clear();
        if (groups != null) {
            this.groups.addAll(groups);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof GroupItemViewHolder) {
            GroupItemViewHolder groupItemViewHolder = (GroupItemViewHolder) viewHolder;

            // In the header list the first two rows are headers
            int i2 = (TYPE_HEADER == listType) ? (i - 2) : i;
            // Example: position 3 in header mode maps to groups index 1.
            GroupBean groupBean = groups.get(i2);
            // The holder keeps the bound circle, so a click reports whichever circle the recycled
            // row shows at that moment.
            GroupItemViewHolder.setGroup(groupItemViewHolder, groupBean);

            {
                final ImageView icon = groupItemViewHolder.iconView;
                ImageLoader.getInstance().displayImage(groupBean.getIconUrl(), icon, imageOptions);
            }

            {
                final TextView path = groupItemViewHolder.titleView;
                BaseActivity.setTextSafe(path, groupBean.getName());
            }

            {
                final TextView sizeView = groupItemViewHolder.descView;
                BaseActivity.setTextSafe(sizeView, groupBean.getDesc());
            }

            {
                final View selectFlag = groupItemViewHolder.selectFlag;
                // Selection is redrawn only on rebind. setSelectedGroupId does not notify, so the
                // caller must refresh the rows after changing it.
                selectFlag.setSelected(selectedGroupId == groupBean.getId());
            }

            // A new listener is set on each bind. actionListener is read when the row is clicked,
            // so a listener set after binding is still used. The adapter does not change the
            // selection itself.
            groupItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != actionListener) {
                        actionListener.onGroupClick(GroupItemViewHolder.getGroup(groupItemViewHolder));
                    }
                }
            });
        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            // Without a WorksItem, all three flags show as on and the title uses a fixed label.
            // Donate visibility is left as it was at creation.
            if (null == worksItem) {
                headerViewHolder.commentFlag.setSelected(true);
                headerViewHolder.donateFlag.setSelected(true);
                headerViewHolder.imagePreviewFlag.setSelected(true);
                headerViewHolder.titleView.setText("公开");
            } else {
                headerViewHolder.commentFlag.setSelected(worksItem.isCommentable());
                headerViewHolder.donateFlag.setSelected(worksItem.isDonatable());
                headerViewHolder.imagePreviewFlag.setSelected(worksItem.isImagePreviewable());
                headerViewHolder.titleView.setText(WorksItem.permissionLabel(worksItem.getPermission()));

                // Donate visibility is recomputed on bind because setWorksItem only rebinds row 0,
                // and the holder keeps the visibility it had when created.
                if (FeatureFlags.isDonateEnabled() && worksItem.isPublishableType()) {
                    headerViewHolder.donateLayout.setVisibility(View.VISIBLE);
                    headerViewHolder.donateTipView.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.donateLayout.setVisibility(View.GONE);
                    headerViewHolder.donateTipView.setVisibility(View.GONE);
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Only the permission header needs setup at creation. The circle-list header carries no
        // data, and circle rows are filled in onBindViewHolder.
        if (i == TYPE_PERMISSION_HEADER) {
            View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_works_setting_hearder, viewGroup, false);
            final HeaderViewHolder holder = new HeaderViewHolder(headerView);

            // When scanning is disabled by the feature flag, the scan row and its tip are hidden;
            // their click listener is still attached below.
            if (FeatureFlags.isScanDisabled()) {
                holder.scanLayout.setVisibility(View.GONE);
                holder.permissionTipView.setVisibility(View.GONE);
            }

            // Click listeners are attached once per holder and go through the private forwarders,
            // which check actionListener at click time.
            holder.scanLayout.setOnClickListener(v -> {
                onScanClick(v);
            });
            holder.commentFlag.setOnClickListener(v -> {
                onCommentClick(v);
            });
            holder.donateFlag.setOnClickListener(v -> {
                onDonateClick(v);
            });
            holder.imagePreviewFlag.setOnClickListener(v -> {
                onImagePreviewClick(v);
            });

            // The image preview row shows for album or ecard works. Without a WorksItem it falls
            // back to the work number, so workNo must be set before this header is created to take
            // effect.
            if (null!=worksItem){
                if (FeatureFlags.isDonateEnabled() && worksItem.isPublishableType()) {
                    holder.donateLayout.setVisibility(View.VISIBLE);
                    holder.donateTipView.setVisibility(View.VISIBLE);
                } else {
                    holder.donateLayout.setVisibility(View.GONE);
                    holder.donateTipView.setVisibility(View.GONE);
                }
                if (worksItem.isAlbumType() || worksItem.isEcardType()) {
                    holder.imagePreviewLayout.setVisibility(View.VISIBLE);
                    holder.imagePreviewTipView.setVisibility(View.VISIBLE);
                } else {
                    holder.imagePreviewLayout.setVisibility(View.GONE);
                    holder.imagePreviewTipView.setVisibility(View.GONE);
                }

            }else{
                if (AppConstants.isMvAlbumType(this.workNo) || AppConstants.isMusicAlbumType(workNo)) {
                    holder.imagePreviewLayout.setVisibility(View.VISIBLE);
                    holder.imagePreviewTipView.setVisibility(View.VISIBLE);
                } else {
                    holder.imagePreviewLayout.setVisibility(View.GONE);
                    holder.imagePreviewTipView.setVisibility(View.GONE);
                }
            }

            return holder;
        } else if (i == TYPE_GROUP_LIST_HEADER) {
            View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_works_setting_group_header, viewGroup, false);
            final GroupHeaderViewHolder holder = new GroupHeaderViewHolder(headerView);
            return holder;
        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group_select, viewGroup, false);
            final GroupItemViewHolder holder = new GroupItemViewHolder(itemView);
            return holder;
        }
    }

    private void onScanClick(View v) {
        if (null != actionListener) {
            actionListener.onScanClick();
        }
    }

    private void onCommentClick(View v) {
        if (null != actionListener) {
            actionListener.onCommentClick(v);
        }
    }

    private void onDonateClick(View v) {
        if (null != actionListener) {
            actionListener.onDonateClick(v);
        }
    }

    private void onImagePreviewClick(View v) {
        if (null != actionListener) {
            actionListener.onImagePreviewClick(v);
        }
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setWorkNo(String workNo) {
        this.workNo = workNo;
    }

    public void setSelectedGroupId(long selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
    }

    /**
     * Null selects nothing by storing id 0.
     */
    public void selectGroup(GroupBean groupBean) {
        setSelectedGroupId(groupBean == null ? 0 : groupBean.getId());
    }

    /**
     * Needs a full refresh because the row count jumps between 1 and groups.size() + 2.
     */
    public void setShowHeader(boolean showHeaderRows) {
        this.showHeaderRows = showHeaderRows;
        notifyDataSetChanged();
    }

    static class GroupHeaderViewHolder extends RecyclerView.ViewHolder {

        GroupHeaderViewHolder(View view) {
            super(view);
        }
    }

    static class GroupItemViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;
        TextView descView;
        View selectFlag;

        private GroupBean group;

        GroupItemViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        /**
         * Static accessors for the private bound circle, used by the bind and click code above.
         */
        static GroupBean getGroup(GroupItemViewHolder holder) {
            return holder.group;
        }

        static void setGroup(GroupItemViewHolder holder, GroupBean group) {
            holder.group = group;
        }

        private void bindViews(View view) {
            iconView = view.findViewById(R.id.item_icon);
            titleView = view.findViewById(R.id.txt_title);
            descView = view.findViewById(R.id.txt_desc);
            selectFlag = view.findViewById(R.id.img_select);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        View permissionTipView;
        RelativeLayout scanLayout;
        View commentFlag;
        View donateLayout;
        View donateTipView;
        View donateFlag;
        View imagePreviewLayout;
        View imagePreviewTipView;
        View imagePreviewFlag;

        HeaderViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            titleView = view.findViewById(R.id.txt_permission);
            permissionTipView = view.findViewById(R.id.txt_permission_tip_view);
            scanLayout = view.findViewById(R.id.layout_scan);
            commentFlag = view.findViewById(R.id.img_comment_flag);
            donateLayout = view.findViewById(R.id.donateLayout);
            donateTipView = view.findViewById(R.id.donateTipView);
            donateFlag = view.findViewById(R.id.img_donate_flag);
            imagePreviewLayout = view.findViewById(R.id.imagePreviewLayout);
            imagePreviewTipView = view.findViewById(R.id.imagePreviewTipView);
            imagePreviewFlag = view.findViewById(R.id.img_image_preview_flag);
        }
    }

    /**
     * notifyItemChanged(0) rebinds only the first row. That row is the permission header in header
     * mode and the first circle in circle-only mode.
     */
    public void setWorksItem(WorksItem item) {
        this.worksItem = item;
        notifyItemChanged(0);
    }

    /**
     * onScanClick gets no View, while the three flag callbacks get the tapped view. onGroupClick
     * gets the circle bound to the tapped row, and to move the selection mark the listener must
     * call selectGroup and refresh the rows.
     */
    public interface ItemActionListener {

        void onScanClick();

        void onCommentClick(View v);

        void onDonateClick(View v);

        void onImagePreviewClick(View v);

        void onGroupClick(GroupBean groupBean);

    }
}
