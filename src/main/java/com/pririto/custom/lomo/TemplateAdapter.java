/*
 * Binds a grid whose first cell is a fixed "more" entry, followed by one cell per template, with
 * adapter position p showing templates[p - 1]. Template cells load a thumbnail, mark the cell
 * whose id equals selectedId and show download state from the item's status and progress. Taps,
 * touches and the "more" cell are forwarded to an OnTemplateActionListener. setTemplates and
 * setSelectedId only store their values and do not notify the adapter.
 */
package com.pririto.custom.lomo;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.photoprint.R;

import java.text.DecimalFormat;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "a";
    private final static int VIEW_TYPE_MORE = 0;
    private final static int VIEW_TYPE_TEMPLATE = 1;
    private List<TemplateItem> templates;
    private OnTemplateActionListener listener;
    private String selectedId;
    /**
     * 显示配置
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_loading)    //设置图片下载中显示的图片
            .showImageForEmptyUri(R.drawable.ic_loading)  //设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.drawable.ic_loading)       //设置图片加载或解码过程中发生错误显示的图片
            .cacheInMemory(true)                            //设置下载的图片是否缓存在内存中
            .cacheOnDisk(true)                              //设置下载的图片是否缓存在SD卡中
            .considerExifParams(false)                      //是否考虑JPEG图像EXIF参数（旋转，翻转）
            .resetViewBeforeLoading(false)                  //设置图片在下载前是否重置，复位
            .bitmapConfig(Bitmap.Config.ARGB_8888)          //设置图片的解码类型
            .build();                                        //构建完成

    /**
     * Same display settings as displayOptions but without disk caching; used for thumbnails read
     * from local template files.
     */
    private DisplayImageOptions cacheDisabledOptions = new DisplayImageOptions.Builder()
            .cloneFrom(displayOptions).cacheOnDisk(false).build();

    public List<TemplateItem> getTemplates() {
        return templates;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setTemplates(List<TemplateItem> templates) {
        this.templates = templates;
    }

    public void setListener(OnTemplateActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra position for the "more" cell: 3 templates give 4 positions, and a null list
        // still gives 1.
        int count = templates == null ? 0 : templates.size();
        count++;
        return count;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Position 0 is the "more" cell, which has nothing to bind.
        if (position == 0) {
            return;
        }

        // Template positions run from 1 to size, so only positions past the end are rejected. E.g.
        // size 3 accepts positions 1 to 3 and reads indexes 0 to 2.
        if (templates == null || position > templates.size()) {
            return;
        }

        final TemplateItem item = templates.get(position - 1);
        TemplateViewHolder templateHolder = (TemplateViewHolder) holder;

        // A thumbnail with a recognized URI scheme is loaded as is, with disk caching. Anything
        // else is taken as a path inside the template's resources, resolved by TemplateManager and
        // loaded as a file URI without disk caching.
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(item.thumbnail);
        if (scheme != ImageDownloader.Scheme.UNKNOWN) {
            ImageLoader.getInstance().displayImage(item.thumbnail, templateHolder.iconView, displayOptions);
        } else {
            String imageUrl = item.thumbnail;

            if (!TextUtils.isEmpty(imageUrl)) {
                imageUrl = TemplateManager.getTemplateResourcePath(item.getTemplateId(), item.thumbnail);
            }
            // this is local
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(imageUrl), templateHolder.iconView, cacheDisabledOptions);
        }

        // A null selectedId leaves every cell unselected.
        if (selectedId != null && selectedId.equals(item.getTemplateId())) {
            templateHolder.selectTip.setSelected(true);
        } else {
            templateHolder.selectTip.setSelected(false);
        }

        // Rebound on every bind so that the captured item matches the item now at this position.
        templateHolder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTemplateClick(templateHolder, item);
                }
            }
        });

        templateHolder.bindState(item, item.progress);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (VIEW_TYPE_TEMPLATE == viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lomo_edit_template, parent, false);

            // Returning false lets the touch go on to click handling; the listener is only told
            // that a cell was touched.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (listener != null) {
                        listener.onTemplateTouched();
                    }
                    return false;
                }
            });

            return new TemplateViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lomo_template_more, parent, false);

            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (listener != null) {
                        listener.onTemplateTouched();
                    }
                    return false;
                }
            });

            // Only the "more" cell gets a click listener at creation; template clicks are set on
            // mainView at each bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMoreClick();
                    }
                }
            });
            return new MoreViewHolder(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_MORE;
        }
        return VIEW_TYPE_TEMPLATE;
    }

    static class MoreViewHolder extends RecyclerView.ViewHolder {

        public MoreViewHolder(View view) {
            super(view);
        }
    }

    static class TemplateViewHolder extends RecyclerView.ViewHolder {

        public View mainView;
        public ImageView iconView;
        public View selectTip;
        private TextView downloadIcon;
        private ProgressBar progressBar;

        private final static DecimalFormat SIZE_FORMAT = new DecimalFormat("0.00");

        public TemplateViewHolder(View view) {
            super(view);
            this.mainView = view.findViewById(R.id.item_main);
            this.iconView = view.findViewById(R.id.item_icon);
            this.selectTip = view.findViewById(R.id.select_tip);
            this.downloadIcon = view.findViewById(R.id.down_icon);
            this.progressBar = view.findViewById(R.id.down_progress);
        }

        /**
         * Layouts without the download views skip state display and leave status unchanged. Status
         * 1 with a non-positive size, after division by 1024, hides both views. Status 2 shows the
         * bar with progress clamped to 0..max, e.g. 130 with max 100 shows 100. Every other case
         * writes status back to 0 and shows the download icon.
         */
        public void bindState(TemplateItem item, int progress) {
            // 0 undownload; 1 downloaded ; 2 downloading
            int state = item.status;
            if (downloadIcon == null || progressBar == null) {
                return;
            }
            float fileSize = item.getFileSize() / 1024l;

            if (1 == state && fileSize <= 0.0f) {
                // 默认模板
                downloadIcon.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            } else if (2 == state) {
                // downloading
                downloadIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(Math.max(0, Math.min(progress, progressBar.getMax())));
            } else {
                item.status = 0;
                downloadIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * onTemplateTouched fires on any touch of either cell type, separately from the click
     * callbacks.
     */
    public interface OnTemplateActionListener {
        void onMoreClick();

        void onTemplateTouched();

        void onTemplateClick(TemplateViewHolder holder, TemplateItem item);
    }
}
