/*
 * Renders a caller-owned list of community works as cards, or a single empty-tip row. setData
 * keeps the caller's list by reference, and none of the setters notify, so the caller must call a
 * notify method after changing the list or the loaded flag. isEmptyRowShown decides both the item
 * count and the view type: one TYPE_EMPTY row when showEmptyTip is on, data is loaded and there
 * are no works, otherwise one card per entry. Card clicks are passed to the listener with their
 * work, and refreshWorks redraws the cards that match a work number.
 */
package com.pririto.custom.main;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.List;

/**
 * Community works as cards (the home tab's work card): cover, title, author, counts and circle.
 * The list is the caller's own: the caller changes it and notifies. With showEmptyTip, a loaded
 * empty list shows one "no works" row.
 */
public class WorksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The two row kinds; the same list never mixes them, because the empty row appears only when
     * there are no works.
     */
    private static final int TYPE_WORK = 1;
    private static final int TYPE_EMPTY = 2;

    public interface WorksAdapterListener {
        void onLikeClick(SocialWorksMode mode);

        void onGroupClick(SocialWorksMode mode);

        void onWorksClick(SocialWorksMode mode);

        void onUserClick(SocialWorksMode mode);
    }

    /**
     * Fixed at construction; the no-argument constructor turns the empty row off.
     */
    private final boolean showEmptyTip;
    private final DisplayImageOptions coverOptions;
    /**
     * Avatars use their own placeholder and are drawn as circles; unlike covers, they show nothing
     * while loading.
     */
    private final DisplayImageOptions avatarOptions;

    /**
     * The caller's own list, held by reference; size and positions are read from it live on each
     * layout pass.
     */
    private List<SocialWorksMode> works;
    /**
     * Stays false until the caller reports a finished load, so the empty tip does not flash before
     * the first response.
     */
    private boolean dataLoaded;
    private WorksAdapterListener listener;

    public WorksAdapter() {
        this(false);
    }

    public WorksAdapter(boolean showEmptyTip) {
        this.showEmptyTip = showEmptyTip;
        coverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_avator_login)
                .showImageOnFail(R.drawable.default_avator_login)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
    }

    public void setData(List<SocialWorksMode> works) {
        this.works = works;
    }

    public void setDataLoaded(boolean loaded) {
        this.dataLoaded = loaded;
    }

    public void setListener(WorksAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the card of the work with this number, e.g. after a like.
     */
    public void refreshWorks(String workNo) {
        if (null == works || TextUtils.isEmpty(workNo)) {
            return;
        }
        // Keeps scanning after a match so duplicate entries of the same work are all redrawn; null
        // entries are skipped.
        for (int i = 0; i < works.size(); i++) {
            SocialWorksMode work = works.get(i);
            if (null != work && workNo.equals(work.getWorkNo())) {
                notifyItemChanged(i);
            }
        }
    }

    private int getWorksCount() {
        return null == works ? 0 : works.size();
    }

    /**
     * Example: showEmptyTip on, loaded, 0 works gives 1 row; the same case before loading gives 0
     * rows.
     */
    private boolean isEmptyRowShown() {
        return showEmptyTip && dataLoaded && 0 == getWorksCount();
    }

    @Override
    public int getItemCount() {
        return isEmptyRowShown() ? 1 : getWorksCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isEmptyRowShown() ? TYPE_EMPTY : TYPE_WORK;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (TYPE_EMPTY == viewType) {
            return new EmptyHolder(inflater.inflate(R.layout.tip_no_works, parent, false));
        }
        return new WorkHolder(inflater.inflate(R.layout.item_home_works, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding stops for the empty-tip holder or for a position past the list's end.
        if (!(holder instanceof WorkHolder) || position >= getWorksCount()) {
            return;
        }
        final SocialWorksMode work = works.get(position);
        if (null == work) {
            return;
        }
        WorkHolder h = (WorkHolder) holder;
        ImageLoader.getInstance().displayImage(work.getAvatarUrl(), h.avatarView, avatarOptions);
        BaseActivity.setTextSafe(h.nicknameView, work.getNickname());
        ImageLoader.getInstance().displayImage(work.getCoverUrl(), h.iconView, coverOptions);
        // INVISIBLE rather than GONE keeps the play tip's space, so non-playable cards keep the
        // same layout.
        h.playTipView.setVisibility(work.isPlayable() ? View.VISIBLE : View.INVISIBLE);
        BaseActivity.setTextSafe(h.titleView, work.getTitle());
        // Each count goes through StringUtils.formatCount before its label is appended.
        BaseActivity.setTextSafe(h.scanView, StringUtils.formatCount(work.getScanCount()) + " 浏览");
        BaseActivity.setTextSafe(h.likeView, StringUtils.formatCount(work.getLikeCount()) + " 点赞");
        BaseActivity.setTextSafe(h.commentView, StringUtils.formatCount(work.getCommentCount()) + " 评论");
        // The selected state follows whether the current user liked this work.
        h.likeView.setSelected(work.isLiked());
        // A work with no circle hides the group label but keeps its space.
        h.groupView.setVisibility(TextUtils.isEmpty(work.getGroupName()) ? View.INVISIBLE : View.VISIBLE);
        BaseActivity.setTextSafe(h.groupView, work.getGroupName());
        // The share button of the home card is not used in these lists.
        h.shareView.setVisibility(View.GONE);

        // The listener is read at click time, so a listener set after binding still receives the
        // clicks; with none set, clicks do nothing.
        h.itemView.setOnClickListener(v -> {
            if (null != listener) listener.onWorksClick(work);
        });
        h.likeView.setOnClickListener(v -> {
            if (null != listener) listener.onLikeClick(work);
        });
        h.groupView.setOnClickListener(v -> {
            if (null != listener) listener.onGroupClick(work);
        });
        // Avatar and nickname share one handler, so both open the same user.
        View.OnClickListener userClick = v -> {
            if (null != listener) listener.onUserClick(work);
        };
        h.avatarView.setOnClickListener(userClick);
        h.nicknameView.setOnClickListener(userClick);
    }

    private static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds one card's views, looked up once when the holder is created.
     */
    private static class WorkHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nicknameView;
        final ImageView iconView;
        final View playTipView;
        final TextView titleView;
        final TextView scanView;
        final TextView likeView;
        final TextView commentView;
        final TextView groupView;
        final View shareView;

        WorkHolder(View v) {
            super(v);
            avatarView = v.findViewById(R.id.img_avatar);
            nicknameView = v.findViewById(R.id.txt_nickname_view);
            iconView = v.findViewById(R.id.item_icon);
            playTipView = v.findViewById(R.id.playTipView);
            titleView = v.findViewById(R.id.txt_title);
            scanView = v.findViewById(R.id.txt_scan_view);
            likeView = v.findViewById(R.id.txt_like_view);
            commentView = v.findViewById(R.id.txt_comment_view);
            groupView = v.findViewById(R.id.txt_group_view);
            shareView = v.findViewById(R.id.shareView);
        }
    }
}
