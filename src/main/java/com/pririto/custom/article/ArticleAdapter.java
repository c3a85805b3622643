/*
 * Shows a list of works as cards and reports taps on a card or its more button to one registered
 * OnArticleClickListener. The owner supplies the list with setItems and can later drop an entry
 * with removeItem or change its status with updateItemStatus; both find the entry by work number
 * and refresh only that row. Each bind loads the cover from a local file or the network, then
 * fills the title, date, counts, draft badge, social line, permission label and more button. A
 * global feature flag or the hide-actions option from setItems collapses the social line,
 * permission label and more button together.
 */
package com.pririto.custom.article;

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
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "i0";

    public interface OnArticleClickListener {
        void onItemClick(View view, WorksItem item);

        void onMoreClick(WorksItem item);
    }

    // 绑定视图持有者
    private static class ArticleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descView;
        private ImageView iconView;
        private View draftView;


        private TextView scanView;
        private TextView likeView;
        private TextView commentView;
        private TextView socialView;

        private TextView permissionView;
        private TextView timeView;
        private View moreView;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_title);
            descView = itemView.findViewById(R.id.txt_desc);
            iconView = itemView.findViewById(R.id.img_icon);
            draftView = itemView.findViewById(R.id.img_draft);
            if(null==draftView){
                draftView = itemView.findViewById(R.id.txt_draft);
            }

            scanView = itemView.findViewById(R.id.txt_scan);
            likeView = itemView.findViewById(R.id.txt_like);
            commentView = itemView.findViewById(R.id.txt_comment);


            socialView = itemView.findViewById(R.id.txt_social);
            permissionView = itemView.findViewById(R.id.txt_permission);
            timeView = itemView.findViewById(R.id.txt_time);
            moreView = itemView.findViewById(R.id.img_more);
        }
    }

    /**
     * Used for network covers: cached in memory and on disk, EXIF orientation ignored.
     */
    private DisplayImageOptions thumbOptions;
    /**
     * Used for local cover files: memory cache only, with EXIF orientation applied, so rotated
     * camera photos show upright.
     */
    private DisplayImageOptions imageOptions;


    /**
     * The list is held by reference, so removeItem and updateItemStatus change the caller's list
     * too.
     */
    private List<WorksItem> items;
    private OnArticleClickListener listener;
    /**
     * When true, the social line, permission label and more button are hidden on every row.
     */
    private boolean hideActions;


    public ArticleAdapter() {
        thumbOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg_h)
                .showImageForEmptyUri(R.drawable.default_img_bg_h)
                .showImageOnFail(R.drawable.default_img_bg_h)
                .cacheInMemory(true)//  是否緩存都內存中
                .cacheOnDisk(true)//  是否緩存到sd卡上
                .considerExifParams(false)//  是否考慮JPEG圖像EXIF參數（旋轉，翻轉）
                .resetViewBeforeLoading(false)// 設置图片在下载前是否重置，復位
                .bitmapConfig(Bitmap.Config.ARGB_8888)// 设置图片的解码类型
                .build();

        // 加载本地图片
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg_h)
                .showImageForEmptyUri(R.drawable.default_img_bg_h)
                .showImageOnFail(R.drawable.default_img_bg_h)
                .cacheInMemory(true)//  是否緩存都內存中
                .cacheOnDisk(false)//  是否緩存到sd卡上
                .considerExifParams(true)//  是否考慮JPEG圖像EXIF參數（旋轉，翻轉）
                .resetViewBeforeLoading(false)// 設置图片在下载前是否重置，復位
                .bitmapConfig(Bitmap.Config.ARGB_8888)// 设置图片的解码类型
                .build();


    }

    private void dispatchItemClick(ArticleViewHolder holder, WorksItem item, View view) {
        if (null != listener) {
            listener.onItemClick(holder.itemView, item);
        }
    }

    private void onMoreClick(WorksItem item, View view) {
        if (null != listener) {
            listener.onMoreClick(item);
        }
    }

    public List<WorksItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Removes only the first entry whose work number matches, then returns at once, so the
     * for-each loop never continues over the changed list. A null list or an empty work number
     * does nothing.
     */
    public void removeItem(String workNo) {
        if (null == items || TextUtils.isEmpty(workNo)) {
            return;
        }

        int index = 0;

        for (WorksItem mixItem : items) {
            if (workNo.equals(mixItem.getWorkno())) {
                items.remove(index);
                notifyItemRemoved(index);
                return;
            }
            index++;
        }
    }

    /**
     * Does not notify the RecyclerView, so the caller must refresh the adapter after setting a new
     * list.
     */
    public void setItems(List<WorksItem> items, boolean hideLikesAndComments) {
        this.items = items;

        // 是否隐藏社交行、权限和更多按钮
        this.hideActions = hideLikesAndComments;

    }

    public void setListener(OnArticleClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when an entry with this work number exists and has a non-empty network
     * cover; an entry with no cover is left unchanged and returns false, as do a null list, an
     * empty work number or no match.
     */
    public boolean updateItemStatus(String workno, int status) {
        if (null == items || TextUtils.isEmpty(workno)) {
            return false;
        }

        int index = 0;

        for (WorksItem item : items) {
            if (workno.equals(item.getWorkno())) {
                if (TextUtils.isEmpty(item.getCoverpic())) {
                    return false;
                }

                item.setStatus(status);
                notifyItemChanged(index);
                return true;
            }
            index++;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Guards against the list shrinking between layout and bind.
        if (items == null || position >= items.size()) {
            return;
        }

        WorksItem item = items.get(position);
        if (null == item) {
            return;
        }
        // An item with a local database key counts as a draft, whatever its status.
        boolean isDraft = item.getLocalDbKey() != null;

        ArticleViewHolder vh = (ArticleViewHolder) holder;
        vh.itemView.setOnClickListener(view -> dispatchItemClick(vh, item, view));


        // 加载封面图
        if (TextUtils.isEmpty(item.getLocalCover())) {
            // 网络图片地址追加固定参数
            String url = item.getCoverpic();
            if (!TextUtils.isEmpty(url)) {
                // The fixed query parameter is joined with & when the URL already has a query and
                // with ? otherwise, e.g. cover.jpg becomes cover.jpg?aslkd=uiuiuksl while
                // cover.jpg?w=1 becomes cover.jpg?w=1&aslkd=uiuiuksl.
                if (url.contains("?")) {
                    url += "&aslkd=uiuiuksl";
                } else {
                    url += "?aslkd=uiuiuksl";
                }
            }

            // An empty or null URL makes the loader show the empty-URI placeholder.
            ImageLoader.getInstance().displayImage(url, vh.iconView, thumbOptions);
        } else {
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(item.getLocalCover()), vh.iconView, imageOptions);
        }

        // 草稿标签
        if (isDraft) {
            vh.draftView.setVisibility(View.VISIBLE);
        } else {
            vh.draftView.setVisibility(View.GONE);
        }

        // 标题和描述
        vh.titleView.setText(item.getTitle() == null ? "" : item.getTitle());
        if (null != vh.descView) {
            vh.descView.setText(item.getDesc() == null ? "" : item.getDesc());
        }

        // 时间，只要日期
        if (item.getCreatetime() != null && item.getCreatetime().length() >= 10) {
            vh.timeView.setText(item.getCreatetime().substring(0, 10));
        } else {
            vh.timeView.setText("");
        }

        // 统计数量
        if (ArticleConfig.FeatureFlags.isEnabled()) {
            vh.scanView.setText(StringUtils.formatCount(item.getViewcount()));
            vh.likeView.setText(StringUtils.formatCount(item.getLikesCount()));
            vh.commentView.setText(StringUtils.formatCount(item.getCommentsCount()));
        } else {
            vh.scanView.setText(StringUtils.formatCount(item.getViewcount()) + "浏览");
            vh.likeView.setText(StringUtils.formatCount(item.getLikesCount()) + "点赞");
            vh.commentView.setText(StringUtils.formatCount(item.getCommentsCount()) + "评论");
        }

        // 隐藏社交行、权限和更多按钮
        if (ArticleConfig.FeatureFlags.isEnabled() || hideActions || item.hasCmd()) {
            if (null != vh.moreView) {
                vh.moreView.setVisibility(View.GONE);
            }
            vh.socialView.setVisibility(View.GONE);
            vh.permissionView.setVisibility(View.GONE);

            return;
        }


        // 社交行
        String social = item.getSocialLabel();
        if (!TextUtils.isEmpty(social)) {
            vh.socialView.setText(social);
            vh.socialView.setVisibility(View.VISIBLE);
        } else {
            vh.socialView.setText("");
            // INVISIBLE rather than GONE keeps the row height the same when there is no social
            // label.
            vh.socialView.setVisibility(View.INVISIBLE);
        }
        vh.permissionView.setVisibility(View.VISIBLE);
        vh.permissionView.setText(WorksItem.permissionLabel(item.getPermission()));


        // 更多按钮
        if (null != vh.moreView) {
            // The more button shows only for a saved work with positive status, e.g. status 0
            // leaves it invisible while status 1 shows it and wires the click.
            if (TextUtils.isEmpty(item.getWorkno()) || item.getStatus() <= 0) {
                vh.moreView.setVisibility(View.INVISIBLE);
            } else {
                vh.moreView.setVisibility(View.VISIBLE);
                vh.moreView.setOnClickListener(view -> onMoreClick(item, view));

            }
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_article, parent, false);
        return new ArticleViewHolder(view);
    }


}
