/*
 * Lists works as cards with a cover, title, SKU text, and upload and delete controls. setItems
 * hands over a list that removeItem and updateItemState later change in place, each notifying
 * RecyclerView of the one affected position. onBindViewHolder wires three click targets to the
 * WorksActionListener. It shows the upload area unless the work's status is 8 or it has no work
 * number.
 */
package com.pririto.custom.book;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.RatioImageView;
import com.pririto.photoprint.R;

import java.util.ArrayList;

/**
 *
 * 图书
 *
 */
public class WorksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "i0";
	/**
	 * Held by reference; removeItem and updateItemState modify this same list, so the caller's
	 * list changes too.
	 */
	private ArrayList<WorksItem> items;

	private WorksActionListener listener;

	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_book_loading)
			.showImageForEmptyUri(R.drawable.ic_book_loading)
			.showImageOnFail(R.drawable.ic_book_loading)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(false)
			.resetViewBeforeLoading(false)
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();

	/**
	 * Package-private, so instances are created only within this package.
	 */
	WorksAdapter() {

	}

	private void onItemClick(WorksViewHolder holder, final WorksItem item,
							 View v) {
		if (listener != null) {
			listener.onItemClick(holder.itemView,item);
		}
	}

	private void onUploadClick(WorksViewHolder holder, final WorksItem item,
							 View v) {
		if (listener != null) {
			listener.onUploadClick(holder.itemView,item);
		}
	}

	private void onDeleteClick(WorksViewHolder holder, final WorksItem item,
							 View v) {
		if (listener != null) {
			listener.onDeleteClick(holder.itemView,item);
		}
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * 移除会刷到itemRemoved
	 */
	void removeItem(String workNo) {
		if (null == items || TextUtils.isEmpty(workNo)) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			WorksItem item = items.get(i);
			if (workNo.equals(item.getWorkno())) {
				items.remove(i);
				notifyItemRemoved(i);
				break;
			}
		}
	}

	public void setItems(ArrayList<WorksItem> items) {
		this.items = items;
	}

	public void setListener(WorksActionListener listener) {
		this.listener = listener;
	}

	/**
	 * 修改项的状态，用于提交完成等情况
	 */
	public boolean updateItemState(String workNo, int status) {
		if (null == items || TextUtils.isEmpty(workNo)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			WorksItem item = items.get(i);
			if (workNo.equals(item.getWorkno())) {
				if (TextUtils.isEmpty(item.getCoverpic())) {
					// coverpic为空时视为无效数据
					return false;
				}
				item.setStatus(status);
				notifyItemChanged(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder0,
								 int position) {
		final WorksViewHolder holder = (WorksViewHolder) holder0;


		final WorksItem item = items.get(position);

		// All three handlers are set before the null check, so a null entry still forwards taps,
		// with a null item.
		holder.mainView.setOnClickListener(v->onItemClick(holder, item, v));

		holder.deleteButton.setOnClickListener(v -> onDeleteClick(holder, item, v));

		holder.uploadContainer.setOnClickListener(v -> onUploadClick(holder, item, v));

		if (item == null) {
			return;
		}

		ImageLoader.getInstance().displayImage(item.getCoverpic(),
				holder.icon, displayOptions);


		holder.titleView.setText(StringUtils.nullToEmpty(item.getTitle()));

		holder.skuView.setText(StringUtils.nullToEmpty(item.getSkuStr()));



		// Holders are recycled, so both branches set visibility explicitly, and only when it
		// differs. INVISIBLE hides the upload area but keeps its space in the layout.
		if (item.getStatus() == 8
				|| TextUtils.isEmpty(item.getWorkno())
			) {
			if (holder.uploadContainer.getVisibility() == View.VISIBLE) {
				holder.uploadContainer.setVisibility(View.INVISIBLE);
			}

		} else {
			if (holder.uploadContainer.getVisibility() != View.VISIBLE) {
				holder.uploadContainer.setVisibility(View.VISIBLE);
			}

		}

	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(
			@NonNull ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.item_book, viewGroup, false);
		return new WorksViewHolder(view);
	}



	/**
	 * Every callback receives the whole row view rather than the tapped child, along with the
	 * bound item.
	 */
	public interface WorksActionListener {
		void onItemClick(View view, WorksItem item);

		void onUploadClick(View view, WorksItem item);
		void onDeleteClick(View view, WorksItem item);
	}

	private static class WorksViewHolder extends RecyclerView.ViewHolder {

		private View mainView;

		private RatioImageView icon;

		private TextView titleView;

		private TextView skuView;

		// 上传UI body
		private View uploadContainer;
		// 上传按钮
		private View uploadButton;
		// 删除按钮
		private View deleteButton;


		public WorksViewHolder(View itemView) {
			super(itemView);

			mainView = itemView.findViewById(R.id.item_main);

			icon = (RatioImageView) itemView.findViewById(R.id.icon);

			titleView = (TextView) itemView.findViewById(R.id.title);

			skuView = (TextView) itemView.findViewById(R.id.txt_sku);

			uploadContainer = itemView.findViewById(R.id.uploadContainer);
			uploadButton = itemView.findViewById(R.id.upload);
			deleteButton = itemView.findViewById(R.id.delete);
		}
	}
}
