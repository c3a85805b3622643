/*
 * Feeds a RecyclerView of collage template thumbnails, marking the one whose id equals the
 * selected key and showing each template's download state. Thumbnails whose value starts with
 * "DRAW_COVER" are drawn by the template itself and kept in CollageEditActivity.SHARED_BITMAPS
 * keyed by that value, so later binds reuse one bitmap. Other thumbnails load through Universal
 * Image Loader. Taps go to TemplateListener.onTemplateSelected, and touches reaching a row's root
 * view also fire onTemplateTouched. Changing the templates or the selected key does not redraw
 * rows by itself.
 */
package com.pririto.custom.collage;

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
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.photoprint.R;

import java.text.DecimalFormat;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = "n";
	private List<TemplateItem> templates;
	/**
	 * Shows the loading drawable while loading, for an empty value and on failure, and caches in
	 * memory and on disk so scrolling back does not reload.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_loading)
			.showImageForEmptyUri(R.drawable.ic_loading)
			.showImageOnFail(R.drawable.ic_loading)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(false)
			.resetViewBeforeLoading(false)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();

	public List<TemplateItem> getTemplates() {
		return templates;
	}

	private TemplateListener listener;

	/**
	 * Compared with TemplateItem.getTemplateId(); null marks no row.
	 */
	private String selectedKey;

	public String getSelectedKey() {
		return selectedKey;
	}

	public interface TemplateListener {
		void onTemplateSelected(TemplateViewHolder holder, TemplateItem template);//选中模版

		void onTemplateTouched();//触摸了模版
	}

	public void setTemplates(List<TemplateItem> templates) {
		this.templates = templates;
	}

	public void setListener(TemplateListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return templates == null ? 0 : templates.size();
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collage_template, parent, false);
		// Returning false leaves the event unconsumed so normal touch and click handling still
		// run; the callback runs for every touch event that reaches this view, moves included.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null) {
					listener.onTemplateTouched();
				}
				return false;
			}
		});
		return new TemplateViewHolder(view);
	}

	public void setSelectedKey(String key) {
		this.selectedKey = key;
	}

	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
		if (templates != null && position < templates.size()) {
			final TemplateItem template = templates.get(position);

			TemplateAdapter.TemplateViewHolder templateViewHolder = (TemplateAdapter.TemplateViewHolder) holder;

			//设置图标
			if (!TextUtils.isEmpty(template.thumbnail) && template.thumbnail.startsWith("DRAW_COVER")) {
				Bitmap bitmap = CollageEditActivity.SHARED_BITMAPS.get(template.thumbnail);
				if (bitmap != null && bitmap.isRecycled()) {
					CollageEditActivity.SHARED_BITMAPS.remove(template.thumbnail);
					bitmap = null;
				}

				if (bitmap == null) {
					// The cover is rendered at the space_50 dimension in pixels and cached only if
					// creation succeeded.
					bitmap = template.createCoverBitmap(templateViewHolder.iconView.getResources().getDimensionPixelOffset(R.dimen.space_50));
					if (bitmap != null) {
						CollageEditActivity.SHARED_BITMAPS.put(template.thumbnail, bitmap);
					}
				}
				// If no usable bitmap could be made, the same string goes to ImageLoader, whose
				// options show the loading drawable on failure.
				if (bitmap != null && !bitmap.isRecycled()) {
					templateViewHolder.iconView.setImageBitmap(bitmap);
				} else {
					ImageLoader.getInstance().displayImage(template.thumbnail, templateViewHolder.iconView, displayOptions);
				}
			} else {
				ImageLoader.getInstance().displayImage(template.thumbnail, templateViewHolder.iconView, displayOptions);
			}

			// Calling equals on selectedKey means a null template id never matches.
			if (selectedKey != null && selectedKey.equals(template.getTemplateId())) {
				templateViewHolder.selectTip.setVisibility(View.VISIBLE);
			} else {
				templateViewHolder.selectTip.setVisibility(View.GONE);
			}

			// The listener receives this holder and the template captured at bind time.
			templateViewHolder.mainView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onTemplateSelected(templateViewHolder, template);
					}
				}
			});
			// Run on every bind so a recycled row shows this template's download state, not the
			// previous row's.
			templateViewHolder.updateDownProgress(template,template.progress);
		}
	}

	public static class TemplateViewHolder extends RecyclerView.ViewHolder {
		public View mainView;
		public ImageView iconView;
		public View selectTip;
		private TextView downIcon;
		private ProgressBar downProgress;
		/**
		 * Two fixed decimal places, e.g. 1.5 formats as "1.50".
		 */
		private final static DecimalFormat decimalFormat = new DecimalFormat("0.00");//格式化小数

		public TemplateViewHolder(View view) {
			super(view);

			this.mainView = view.findViewById(R.id.item_main);
			this.iconView = (ImageView) view.findViewById(R.id.item_icon);
			this.selectTip = view.findViewById(R.id.select_tip);
			this.downIcon = (TextView) view.findViewById(R.id.down_icon);
			this.downProgress = (ProgressBar) view.findViewById(R.id.down_progress);
		}

		/**
		 * Chooses what the download area shows from template.status and the file size. Status 2
		 * shows the bar with progress clamped to [0, max]: with max 100, 150 shows 100 and -5
		 * shows 0. Status 1 with a size of 0 or less hides both views but keeps their space. Every
		 * other case, status 1 with a positive size included, writes status back to 0 and shows
		 * the icon. Nothing changes when either view is absent from the layout.
		 */
		public void updateDownProgress(TemplateItem template,int progress) {
			final int downloadState = template.status;

			if (downIcon != null && downProgress != null) {
				// Divided by 1024 as a float, e.g. 2048 gives 2.0; only whether it is above zero
				// matters below.
				float kb = template.getFileSize() / 1024f;

				if (1 == downloadState && kb <= 0) {
					this.downIcon.setVisibility(View.INVISIBLE);
					this.downProgress.setVisibility(View.INVISIBLE);
				}
				else if (2 == downloadState) {
					this.downIcon.setVisibility(View.GONE);
					this.downProgress.setVisibility(View.VISIBLE);
					this.downProgress.setProgress(Math.max(0, Math.min(progress, this.downProgress.getMax())));
				}
				else {
					template.status = 0;
					this.downIcon.setVisibility(View.VISIBLE);
					this.downProgress.setVisibility(View.INVISIBLE);
				}
			}
		}

	}
}
