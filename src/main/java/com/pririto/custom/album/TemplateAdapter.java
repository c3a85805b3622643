/*
 * Shows network templates in a RecyclerView, choosing the layout, placeholder image and fallback
 * aspect ratio from the album type given at construction. Callers set the template list and a
 * click listener. Each bind sizes the preview from the template's own width and height and loads
 * it through the shared ImageLoader. It also fills the title and photo-count text and hides the
 * download icon and progress bar. refreshItem redraws one row found by template number, and
 * TemplateViewHolder caches each row's views once per inflation.
 */
package com.pririto.custom.album;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.RatioDatumMode;
import com.pririto.custom.view.RatioImageView;
import com.pririto.photoprint.R;

import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
    private static final String TAG = "h0";
    /**
     * Held by reference from setTemplates; the adapter never copies or edits it.
     */
    private List<TemplateNetModel> templates;
    private DisplayImageOptions imageOptions;
    private final String albumType;
    private final int layoutRes;
    /**
     * Fallback ratio used when a template reports no positive size.
     */
    private final int defaultWidth;
    private final int defaultHeight;

    private OnTemplateClickListener listener;

    public interface OnTemplateClickListener {
        void onTemplateClick(TemplateViewHolder holder, TemplateNetModel netModel);
    }

    /**
     * Card type is tested before book type, so an album type matching both gets the card layout.
     * All other types get a 1:1 fallback ratio.
     */
    public TemplateAdapter(String albumType) {
        this.albumType = albumType;
        int res;
        if (isCardType()) {
            layoutRes = R.layout.item_card_templates;
            res = R.drawable.ic_card_loading;
            defaultWidth = 1112;
            defaultHeight = 688;
        } else if (isBookType()) {
            layoutRes = R.layout.item_templates;
            res = R.drawable.ic_book_loading;
            defaultWidth = 2480;
            defaultHeight = 3366;
        } else {
            layoutRes = R.layout.item_templates;
            res = R.drawable.default_img_bg;
            defaultWidth = 1;
            defaultHeight = 1;
        }
        // One placeholder covers loading, empty URL and failure. Images are cached in memory and
        // on disk and decoded as RGB_565.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(res)
                .showImageForEmptyUri(res)
                .showImageOnFail(res).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }


    private boolean isBookType() {
        return AppConstants.isPhotobookType(albumType);
    }


    private boolean isCardType() {
        return AppConstants.isNamecardType(albumType);
    }

    private void dispatchClick(TemplateViewHolder holder, TemplateNetModel netModel, View v) {
        if (listener != null) {
            listener.onTemplateClick(holder, netModel);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
        // Nothing is bound while no list is set. A null entry leaves the recycled row showing its
        // previous content.
        if (this.templates == null) {
            return;
        }
        TemplateNetModel templateNetModel = this.templates.get(position);
        if (templateNetModel == null) {
            return;
        }
        holder.model = templateNetModel;
        // The listener is read at click time through dispatchClick, so a listener set after
        // binding still receives clicks.
        holder.itemView.setOnClickListener(v -> TemplateAdapter.this.dispatchClick(holder, templateNetModel, v));


        // The template's own size is used only when both sides are positive. Otherwise the type's
        // default, e.g. 2480 by 3366 for books, sets the ratio, with width as the basis.
        if (templateNetModel.getWidth() > 0 && templateNetModel.getHeight() > 0) {
            holder.getIcon().setRatio(RatioDatumMode.DATUM_WIDTH, templateNetModel.getWidth(), templateNetModel.getHeight());
        } else {
            holder.getIcon().setRatio(RatioDatumMode.DATUM_WIDTH, this.defaultWidth, this.defaultHeight);
        }

        ImageLoader.getInstance().displayImage(templateNetModel.getPreviewUrl(), holder.getIcon(), imageOptions);

        // Title
        holder.getTitleView().setText(StringUtils.nullToEmpty(templateNetModel.getTitle()));

        // Card rows skip this text. When the model gives no count text, one is built: page count
        // 12 and photo count 20 give 【12P】需20张照片, and a page count of 0 drops the bracket part.
        if (!isCardType()) {
            if (TextUtils.isEmpty(templateNetModel.getImageCountText())) {
                String count = ((templateNetModel.getPageCount() > 0) ? ("【" + templateNetModel.getPageCount() + "P】") : "")
                        + ("需" + templateNetModel.getPhotoCount() + "张照片");
                holder.getImageCountView().setText(count);
            } else {
                holder.getImageCountView().setText(templateNetModel.getImageCountText());
            }
        }

        // Called on every bind, so a recycled row never keeps a visible download icon or progress
        // bar.
        hideDownloadViews(holder, templateNetModel);
    }

    @Override
    public int getItemCount() {
        return this.templates == null ? 0 : this.templates.size();
    }

    @NonNull
    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
        return new TemplateViewHolder(view);
    }

    /**
     * Only swaps the reference. Observers are not notified here, so callers must refresh the
     * adapter themselves.
     */
    public void setTemplates(List<TemplateNetModel> templates) {
        this.templates = templates;
    }

    public void setOnTemplateClickListener(OnTemplateClickListener listener) {
        this.listener = listener;
    }

    /**
     * Linear scan for the first template with this number. An empty number, no list or no match
     * changes nothing. List entries must be non-null here.
     */
    public void refreshItem(String no) {
        if (TextUtils.isEmpty(no) || this.templates == null) {
            return;
        }

        int pos = -1;
        for (int i = 0; i < templates.size(); i++) {
            if (no.equals(templates.get(i).getTemplateNo())) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            this.notifyItemChanged(pos);
        }
    }


    public void hideDownloadViews(TemplateViewHolder holder, TemplateNetModel one) {
        // findViewById yields null when the inflated layout lacks these ids, and then nothing is
        // hidden.
        if (holder == null || holder.getDownloadIcon() == null || holder.getProgressBar() == null) {
            return;
        }

        holder.getProgressBar().getMax();

        // 如果进度条显示，隐藏之
        if (holder.getDownloadIcon().getVisibility() == View.VISIBLE) {
            holder.getDownloadIcon().setVisibility(View.INVISIBLE);
        }
        if (holder.getProgressBar().getVisibility() == View.VISIBLE) {
            holder.getProgressBar().setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Looks views up once when the row is inflated so that binds reuse them. model is set on each
     * bind to the template shown.
     */
    public static class TemplateViewHolder extends RecyclerView.ViewHolder {
        public TemplateNetModel model;
        private RatioImageView icon;
        private TextView titleView;
        private TextView imageCountView;
        private View downloadIcon;
        private ProgressBar progressBar;

        public TemplateViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            imageCountView = itemView.findViewById(R.id.txt_image_count);

            downloadIcon = itemView.findViewById(R.id.down_icon);
            progressBar = itemView.findViewById(R.id.down_progress);
        }

        public RatioImageView getIcon() {
            return icon;
        }

        public TextView getImageCountView() {
            return imageCountView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public View getDownloadIcon() {
            return downloadIcon;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

    }
}
