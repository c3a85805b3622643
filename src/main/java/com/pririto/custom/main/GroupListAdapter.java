/*
 * Feeds a RecyclerView of group rows whose layout depends on a mode fixed at construction. In mode
 * 0 the rows are a header, the user's own groups and, when recommendations exist, a second header
 * followed by recommended groups, all taken from a CircleListResult. In every other mode, each row
 * is a recommended-style row taken in order from a flat list. getItemViewType maps a position to a
 * row kind, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the row
 * and routes its clicks to one shared listener. In mode 2, rows mark the selected group instead of
 * showing a follow control.
 */
package com.pririto.custom.main;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.social.GroupBean;
import com.pririto.custom.social.CircleListResult;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_MY_HEADER = 0;
    public static final int TYPE_MY_ITEM = 1;
    public static final int TYPE_EMPTY_HEADER = 2;
    /**
     * Row kinds returned by getItemViewType. The first three hold the same values as the public
     * TYPE_MY_ constants.
     */
    private static final int TYPE_DEFAULT_HEADER = 0;
    private static final int TYPE_DEFAULT_ITEM = 1;
    private static final int TYPE_DEFAULT_EMPTY_HEADER = 2;
    private static final int TYPE_DEFAULT_RECOMMEND_HEADER = 3;
    private static final int TYPE_DEFAULT_RECOMMEND_ITEM = 4;

    /**
     * 0 gives the sectioned layout and 2 gives the selection-marking flat list. Any other value
     * gives the flat list with follow controls.
     */
    private final int mode;
    private final DisplayImageOptions imageOptions;
    /**
     * Rows for the flat modes. The adapter owns this list and refills it by copying in setGroups,
     * so it is never null.
     */
    private final List<GroupBean> groups = new ArrayList<>();
    /**
     * Section lists for mode 0, replaced by reference in setGroupResult. A null list counts as
     * empty in the counters below.
     */
    private List<GroupBean> myGroups;
    private List<GroupBean> recommendGroups;
    private OnGroupActionListener listener;
    /**
     * Compared by id against each row only in mode 2.
     */
    private GroupBean selectedGroup;

    private int getListSize() {
        return groups.size();
    }


    private int getMyGroupCount() {
        return myGroups == null ? 0 : myGroups.size();
    }

    private int getRecommendCount() {
        return recommendGroups == null ? 0 : recommendGroups.size();
    }

    private boolean isMyMode() {
        return mode == 0;
    }

    private boolean isFollowMode() {
        return 2 == mode;
    }

    /**
     * Colour for the heat suffix drawn by setHeatText.
     */
    private static final int GREY_TEXT_COLOR = Color.rgb(0x85, 0x85, 0x85);

    /**
     * Writes the title, a space, then a fixed label and the heat number, and shrinks the label and
     * number to 60% size in grey. For title "Art" and heat 12, heatIndex is 4, so both spans run
     * from offset 4 to the end of the text.
     */
    private void setHeatText(TextView txt, @NonNull String title, int heat) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(StringUtils.nullToEmpty(title));
        text.append(" ");

        int heatIndex = text.length();
        text.append("热度");
        text.append(String.valueOf(heat));

        // With INCLUSIVE_EXCLUSIVE, text inserted at the span start takes the style but text
        // appended at the end does not.
        text.setSpan(new ForegroundColorSpan(GREY_TEXT_COLOR), heatIndex, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.6f), heatIndex, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        txt.setText(text);
    }

    public GroupListAdapter(int mode) {
        super();
        this.mode = mode;

        // Every failure case shows the same placeholder drawable. Images are cached in memory and
        // on disk and decoded as RGB_565, which uses two bytes per pixel and has no alpha.
        imageOptions = new DisplayImageOptions.Builder()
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

    public GroupBean getSelectedGroup() {
        return selectedGroup;
    }

    public interface OnGroupActionListener {
        void onItemClick(GroupBean bean);

        void onFollowClick(GroupBean bean);

        void onCreateClick();
    }

    @Override
    public int getItemCount() {
        // In mode 0 the count is the header plus own groups, plus a second header and the
        // recommendations only when there is at least one. With 3 own and 2 recommended groups
        // this gives 1 + 3 + 1 + 2 = 7.
        if (!isMyMode()) {
            return getListSize();
        } else {
            if (getRecommendCount() > 0) {
                return 1 + getMyGroupCount() + 1 + getRecommendCount();
            } else {
                return 1 + getMyGroupCount();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (!isMyMode()) {
            return TYPE_DEFAULT_RECOMMEND_ITEM;
        } else {
            // The empty-header layout is chosen only when the user has no groups. Either way,
            // binding makes the header open the create action.
            if (position == 0) {
                if (getMyGroupCount() == 0) {
                    return TYPE_DEFAULT_EMPTY_HEADER;
                } else {
                    return TYPE_DEFAULT_HEADER;
                }
            } else {
                // With 3 own groups: positions 1 to 3 are own items, 4 is the recommend header and
                // 5 onward are recommendations. With no recommendations, getItemCount stops at 4,
                // so position 4 is never reached.
                int recommendHeaderIndex = getMyGroupCount() + 1;
                if (recommendHeaderIndex > position) {
                    return TYPE_DEFAULT_ITEM;
                } else if (recommendHeaderIndex == position) {
                    return TYPE_DEFAULT_RECOMMEND_HEADER;
                } else {
                    return TYPE_DEFAULT_RECOMMEND_ITEM;
                }
            }
        }

    }

    /**
     * Both header kinds use MyHeaderViewHolder with different layouts. Own items, recommended
     * items and any unrecognised type share the group row layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        if (viewType == TYPE_DEFAULT_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_social_group_my_header, parent, false);
            return new MyHeaderViewHolder(itemView);
        } else if (viewType == TYPE_DEFAULT_EMPTY_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_social_group_my_header_no, parent, false);
            return new MyHeaderViewHolder(itemView);
        } else if (viewType == TYPE_DEFAULT_RECOMMEND_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_social_group_recommend_header, parent, false);
            return new RecommendHeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_social_group_item, parent, false);
            return new GroupViewHolder(itemView);
        }
    }

    /**
     * Replaces both section lists, or clears them on null. Neither this nor setGroups notifies the
     * RecyclerView, so the caller has to trigger a refresh afterwards.
     */
    public void setGroupResult(CircleListResult result) {
        if (null != result) {
            myGroups = result.getMyGroups();
            recommendGroups = result.getRecommendGroups();
        } else {
            myGroups = null;
            recommendGroups = null;
        }
    }

    public void setGroups(List<GroupBean> newGroups) {
        groups.clear();
        if (null != newGroups) {
            groups.addAll(newGroups);
        }
    }

    public void setListener(OnGroupActionListener listener) {
        this.listener = listener;
    }

    public void setSelectedGroup(GroupBean selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position) {
        // Any exception while binding is printed and dropped, so one bad row does not abort the
        // bind call.
        try {
            int itemType = getItemViewType(position);
            switch (itemType) {
                case TYPE_DEFAULT_HEADER:
                case TYPE_DEFAULT_EMPTY_HEADER:
                    // Header rows of both kinds forward clicks to onCreateClick.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != listener) {
                                listener.onCreateClick();
                            }
                        }
                    });
                    break;
                case TYPE_DEFAULT_ITEM: {
                    final GroupViewHolder viewHolder = (GroupViewHolder) holder;
                    // Own groups start after the single header, hence the offset of 1.
                    final GroupBean bean = myGroups.get(position - 1);
                    viewHolder.setBean(bean);
                    ImageLoader.getInstance().displayImage(bean.getIconUrl(), viewHolder.icon, imageOptions);
                    BaseActivity.setTextSafe(viewHolder.titleView, bean.getName());
                    BaseActivity.setTextSafe(viewHolder.descView, bean.getDesc());
                    // INVISIBLE hides the follow text but keeps its space, so own rows line up
                    // with recommended rows.
                    viewHolder.followText.setVisibility(View.INVISIBLE);
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != listener) {
                                // Reads the bean from the holder at click time, so the callback
                                // reports the group most recently bound to this row.
                                listener.onItemClick(viewHolder.getBean());
                            }
                        }
                    });
                }
                break;
                case TYPE_DEFAULT_RECOMMEND_ITEM: {
                    final GroupViewHolder viewHolder = (GroupViewHolder) holder;
                    final GroupBean bean;
                    if (!isMyMode()) {
                        // In flat modes, positions map one to one onto the groups list.
                        bean = groups.get(position);
                    } else {
                        // Skips the top header, the own groups and the recommend header. With 3
                        // own groups, position 5 maps to index 5 - 2 - 3 = 0.
                        bean = recommendGroups.get(position - 2 - getMyGroupCount());
                    }
                    viewHolder.setBean(bean);
                    ImageLoader.getInstance().displayImage(bean.getIconUrl(), viewHolder.icon, imageOptions);
                    setHeatText(viewHolder.titleView, StringUtils.nullToEmpty(bean.getName()), bean.getHeat());
                    BaseActivity.setTextSafe(viewHolder.descView, bean.getDesc());

                    if (isFollowMode()) {
                        // A row shows the tick only when its id equals the selected group's id.
                        // With no selection, every tick is hidden.
                        if (null != selectedGroup
                                && selectedGroup.getId() == bean.getId()) {
                            viewHolder.selectTip.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.selectTip.setVisibility(View.GONE);
                        }
                        viewHolder.followText.setVisibility(View.INVISIBLE);
                    } else {
                        // 只有指定模式才显示关注按钮
                        final String followText;
                        if (bean.isFollowed()) {
                            followText = "已关注";
                        } else {
                            followText = "＋关注";
                        }
                        viewHolder.followText.setText(followText);
                        // The view is marked selected for groups not yet followed, so its selected
                        // state tracks the unfollowed case.
                        viewHolder.followText.setSelected(!bean.isFollowed());
                        viewHolder.followText.setVisibility(View.VISIBLE);
                        // Only the follow area triggers onFollowClick; the rest of the row still
                        // triggers onItemClick below.
                        viewHolder.followLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (null != listener) {
                                    listener.onFollowClick(viewHolder.getBean());
                                }
                            }
                        });
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != listener) {
                                listener.onItemClick(viewHolder.getBean());
                            }
                        }
                    });
                }
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the child views of one group row, looked up once when the holder is created.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView titleView;
        TextView descView;
        View followLayout;
        TextView followText;
        View selectTip;

        /**
         * The group last bound to this row, read by the click listeners when a click happens.
         */
        private GroupBean bean;

        GroupViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View convertView) {
            icon = convertView.findViewById(R.id.item_icon);
            titleView = convertView.findViewById(R.id.txt_title);
            descView = convertView.findViewById(R.id.txt_desc);
            followLayout = convertView.findViewById(R.id.follow_layout);
            followText = convertView.findViewById(R.id.txt_follow);
            selectTip = convertView.findViewById(R.id.img_select_tip);
        }

        GroupBean getBean() {
            return bean;
        }

        void setBean(GroupBean bean) {
            this.bean = bean;
        }
    }

    /**
     * Header holders keep no child views, because binding only sets a click listener on the root
     * view.
     */
    static class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        MyHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class RecommendHeaderViewHolder extends RecyclerView.ViewHolder {
        RecommendHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
