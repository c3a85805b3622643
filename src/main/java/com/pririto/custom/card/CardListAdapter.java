/*
 * Shows a list of WorksItem cards in a RecyclerView, each with a cover image, title, SKU text, and
 * delete and upload controls. Callers pass in the list with setItems and a CardItemListener. The
 * adapter keeps that same list and changes it in place in removeItem, while setItemStatus changes
 * one item in place. Both look items up by work number and notify only the affected position.
 * Clicks on a card, its delete control or its upload container go to the listener along with the
 * row's root view and the bound item.
 */
package com.pririto.custom.card;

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
import com.pririto.custom.view.RatioDatumMode;
import com.pririto.custom.view.RatioImageView;
import com.pririto.photoprint.R;

import java.util.ArrayList;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final static String TAG = "f0";

	public interface CardItemListener {
		void onItemClick(View view, WorksItem item);

		void onUploadClick(View view, WorksItem item);

		void onDeleteClick(View view, WorksItem item);
	}

	/**
	 * Null until setListener is called. Each click handler checks it when the click happens, so a
	 * listener set after binding still receives clicks.
	 */
	private CardItemListener listener;
	/**
	 * Kept as the caller's own list and not copied, so removals here also change the caller's
	 * list. Null counts as an empty list in getItemCount.
	 */
	private ArrayList<WorksItem> items;

	/**
	 * Built once in the constructor and reused for every cover image. Loading, an empty URI and a
	 * failure all show the same placeholder drawable, and RGB_565 uses 2 bytes per pixel instead
	 * of ARGB_8888's 4.
	 */
	private DisplayImageOptions imageOptions;

	/**
	 * Removes only the first item whose work number matches, then returns at once, so changing the
	 * list inside the for-each never continues the iteration. A null list, an empty work number or
	 * no match leaves everything unchanged.
	 */
	public void removeItem(String workno) {
		if (items == null || TextUtils.isEmpty(workno)) {
			return;
		}
		int pos = 0;
		for (WorksItem item : items) {
			if (workno.equals(item.getWorkno())) {
				items.remove(pos);
				notifyItemRemoved(pos);
				return;
			}
			pos++;
		}
	}

	/**
	 * No change notification is sent here.
	 */
	public void setItems(ArrayList<WorksItem> items) {
		this.items = items;
	}

	public CardListAdapter() {
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_card_loading)
				.showImageForEmptyUri(R.drawable.ic_card_loading)
				.showImageOnFail(R.drawable.ic_card_loading)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.resetViewBeforeLoading(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public void setListener(CardItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true only when a matching item exists and has a non-empty cover picture. In that
	 * case its status is set and only that row rebinds. An item without a cover keeps its old
	 * status and yields false.
	 */
	public boolean setItemStatus(String workno, int status) {
		if (items == null || TextUtils.isEmpty(workno)) {
			return false;
		}
		int pos = 0;
		for (WorksItem item : items) {
			if (workno.equals(item.getWorkno())) {
				if (TextUtils.isEmpty(item.getCoverpic())) {
					return false;
				}
				item.setStatus(status);
				notifyItemChanged(pos);
				return true;
			}
			pos++;
		}
		return false;
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
		final CardViewHolder holder = (CardViewHolder) viewHolder;

		// Click listeners are attached before the null check. A null entry therefore still
		// forwards clicks, with a null item, while its image and text keep whatever the recycled
		// holder showed before.
		final WorksItem item = items.get(position);
		CardViewHolder.getMainView(holder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(holder.itemView, item);
				}
			}
		});

		CardViewHolder.getDeleteView(holder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDeleteClick(holder.itemView, item);
				}
			}
		});

		CardViewHolder.getUploadContainerView(holder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onUploadClick(holder.itemView, item);
				}
			}
		});

		if (item == null) return;

		// The ratio comes from the item's own width and height when both are positive. Otherwise a
		// fixed 1112 by 688 ratio is used, in both cases with width as the datum.
		if (item.getWidth() > 0 && item.getHeight() > 0) {
			CardViewHolder.getIconView(holder).setRatio(RatioDatumMode.DATUM_WIDTH, item.getWidth(), item.getHeight());
		} else {
			CardViewHolder.getIconView(holder).setRatio(RatioDatumMode.DATUM_WIDTH, 1112.0F, 688.0F);
		}

		ImageLoader.getInstance().displayImage(item.getCoverpic(),
		                                       CardViewHolder.getIconView(holder), imageOptions);

		CardViewHolder.getTitleView(holder).setText(StringUtils.nullToEmpty(item.getTitle()));
		CardViewHolder.getSkuView(holder).setText(StringUtils.nullToEmpty(item.getSkuStr()));
		// The upload container shows unless the status is 8 or the work number is empty. INVISIBLE
		// keeps its space in the row, and the visibility checks skip calls when a recycled holder
		// is already in the wanted state.
		if (item.getStatus() != 8 && !TextUtils.isEmpty(item.getWorkno())) {
			if (CardViewHolder.getUploadContainerView(holder).getVisibility() != View.VISIBLE) {
				CardViewHolder.getUploadContainerView(holder).setVisibility(View.VISIBLE);
			}
		} else {
			if (CardViewHolder.getUploadContainerView(holder).getVisibility() == View.VISIBLE) {
				CardViewHolder.getUploadContainerView(holder).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public @NonNull
	RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_card, parent, false);
		return new CardViewHolder(view);
	}

	/**
	 * Finds the item_card child views once per inflated row, and the static accessors let the
	 * adapter reach them.
	 */
	private static class CardViewHolder extends RecyclerView.ViewHolder {

		static View getUploadContainerView(CardViewHolder holder) {
			return holder.uploadContainer;
		}

		static View getMainView(CardViewHolder holder) {
			return holder.mainView;
		}

		static RatioImageView getIconView(CardViewHolder holder) {
			return holder.iconView;
		}

		static TextView getTitleView(CardViewHolder holder) {
			return holder.titleView;
		}

		static TextView getSkuView(CardViewHolder holder) {
			return holder.skuView;
		}

		static View getDeleteView(CardViewHolder holder) {
			return holder.deleteView;
		}

		private View mainView;
		private RatioImageView iconView;
		private TextView titleView;
		private TextView skuView;
		private View uploadContainer;
		private View uploadView;
		private View deleteView;

		public CardViewHolder(View itemView) {
			super(itemView);
			mainView = itemView.findViewById(R.id.item_main);
			iconView = (RatioImageView) itemView.findViewById(R.id.icon);
			titleView = (TextView) itemView.findViewById(R.id.title);
			skuView = (TextView) itemView.findViewById(R.id.txt_sku);
			uploadContainer = itemView.findViewById(R.id.uploadContainer);
			uploadView = itemView.findViewById(R.id.upload);
			deleteView = itemView.findViewById(R.id.delete);
		}
	}

}
