/*
 * Shows a book's pages as a list of thumbnails with page labels. setItems reorders the incoming
 * list through coverFirst, and setBookInfo and setImageSize store the values an edited page needs.
 * onBindViewHolder either renders a page's PaperModel through an edit_asset URI or loads its small
 * picture URL. findItemByPageIndex and refreshItem look items up in the reordered list, and taps
 * go to the listener given to setOnItemClickListener.
 */
package com.pririto.custom.book;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pririto.custom.edit.EditImageDownloader;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.view.RatioDatumMode;
import com.pririto.custom.view.RatioImageView;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 图书内页列表
 *
 */
public class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "b";

	private List<PageItem> items;

	private OnItemClickListener listener;

	/**
	 * Passed as the print size when rendering edited pages; a change only affects items bound
	 * afterwards, since nothing is notified.
	 */
	private int imageSize = 360;

	/**
	 * bookId and title set here are passed into the edit asset arguments, with title filling the
	 * bookSignId slot.
	 */
	private int bookId;
	private String title;
	private int pageWidth;
	private int pageHeight;

	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_book_loading)
			.showImageForEmptyUri(R.drawable.ic_book_loading)
			.showImageOnFail(R.drawable.ic_book_loading)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(false)
			.resetViewBeforeLoading(false)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	private void onItemClick(PageViewHolder holder, final PageItem item,
							 View v) {
		if (listener != null) {
			listener.onItemClick(holder.itemView,item);
		}
	}

	/**
	 * 返回页码对应的封面标签
	 *
	 * @param pageIndex 页码 : 不大于1为封面，不小于pageCount为封底，其余为第pageIndex-1页
	 * @param pageCount 页数
	 */
	public static String pageLabel(int pageIndex,int pageCount) {
		// With pageCount 10: index 0 or 1 gives the cover label, 10 or more gives the back-cover
		// label, and 5 gives the label for page 4.
		if (pageIndex <= 1) {
			return "封面";
		} else if (pageIndex >= pageCount) {
			return "封底";
		}

		return "第" + (pageIndex - 1) + "页";
	}

	private void loadEditPaperImage(PaperModel paper,int printSize,int bookSaveId,String bookSignId,ImageView imageView) {
		if (null == paper) {
			return;
		}

		// The URI carries only the paper's UUID; everything else needed to render the page travels
		// in EditAssetArgs through extraForDownloader.
		String pageUri = "edit_asset://"
				+ paper.getUuid();


		EditImageDownloader.EditAssetArgs args = new EditImageDownloader.EditAssetArgs(paper, printSize,bookSaveId,bookSignId);

		// Built on each call because the arguments differ per page. It uses no placeholder images,
		// no disk cache, no scaling and full ARGB_8888 colour.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.extraForDownloader(args)
				.build();

		ImageLoader.getInstance().displayImage(pageUri, imageView, displayOptions);

	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public void setItems(List<PageItem> items) {
		// Stores a reordered copy, so later changes to the caller's list are not seen; observers
		// are not notified.
		this.items = coverFirst(items);
	}

	/**
	 * 复制列表，首项页码不大于1时把末项移到最前面
	 */
	public static ArrayList<PageItem> coverFirst(List<PageItem> items) {
		ArrayList<PageItem> out = new ArrayList<PageItem>();
		if (null == items || items.isEmpty()) {
			return out;
		}
		out.addAll(items);

		// If the first item's pageIndex is above 1, the order is kept, so [2,3,4] stays as it is.
		// Otherwise the last item moves to the front, so [1,2,3,4] becomes [4,1,2,3].
		if (out.get(0).getPageIndex() > 1) {
			return out;
		}

		// 末项移到最前面
		if (out.size() > 1) {
			PageItem item = out.remove(out.size() - 1);
			out.add(0,item);
		}

		// A one-item list comes back unchanged, as a copy.
		return out;
	}

	/**
	 * 获取当前的图片列表
	 */
	List<PageItem> getItems() {
		// Returns the adapter's own list, so edits to it change what is displayed without any
		// notification.
		return items;
	}

	/**
	 * 根据pageIndex查找当前对应的项
	 */
	public PageItem findItemByPageIndex(int pageIndex) {
		if (items == null) {
			return null;
		}

		// Scans in display order and returns the first item whose pageIndex matches, or null if
		// none does.
		for(PageItem item : items) {
			if (PageItem.pageIndexOf(item) == pageIndex) {
				// 找到子项
				return item;
			}
		}

		return null;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void setBookInfo(int bookId,String title,int pageWidth, int pageHeight) {
		this.bookId   = bookId;
		this.title = title;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	public void refreshItem(PageItem item) {
		if (null == item || items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			// Matches by reference, so only the same PageItem instance triggers a rebind, and only
			// its first position.
			if (item == items.get(i)) {
				notifyItemChanged(i);
				break;
			}
		}
	}

	static private class PageViewHolder extends RecyclerView.ViewHolder {
		private RatioImageView icon;

		private TextView title;

		PageViewHolder(View itemView) {
			super(itemView);

			icon = (RatioImageView) itemView.findViewById(R.id.icon);
			title = (TextView) itemView.findViewById(R.id.title);
		}
	}


	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder0,
								 int position) {
		final PageViewHolder holder = (PageViewHolder) holder0;

		final PageItem item = items.get(position);

		// Registered before the null check, so a null entry still forwards taps, with a null item.
		holder.itemView.setOnClickListener(v->onItemClick(holder, item, v));

		if (item == null) {
			return;
		}

		if (item.getWidth() > 0 && item.getHeight() > 0) {
			holder.icon.setRatio(
					RatioDatumMode.DATUM_WIDTH, item.getWidth(), item.getHeight());
		} else {
			holder.icon.setRatio(
					RatioDatumMode.DATUM_WIDTH, 2480.0F, 3366.0F);
		}


		// 标签
		holder.title.setText(pageLabel(PageItem.pageIndexOf(item),getItemCount()));

		// A page carrying a PaperModel is rendered from its edit data at imageSize; otherwise its
		// small picture URL is loaded with the shared placeholders.
		if (null != item.paperModel) {
			loadEditPaperImage(item.paperModel, imageSize, bookId, title, holder.icon);
		} else {
			ImageLoader.getInstance().displayImage(item.getSmallPicUrl(),
					holder.icon, displayOptions);
		}
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(
			@NonNull ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.item_book_image, viewGroup, false);
		return new PageViewHolder(view);
	}

	public interface OnItemClickListener {

		void onItemClick(View view, PageItem item);
	}

	/**
	 * 图书内页
	 */
	public static class PageItem {

		/**
		 * 图片ID
		 */
		@SerializedName("photoid")
		private String photoId;

		/**
		 * 图片地址
		 */
		@SerializedName("pic")
		private String picUrl;

		/**
		 * 小图地址
		 */
		@SerializedName("smallpic")
		private String smallPicUrl;

		/**
		 * width
		 */
		@SerializedName("width")
		private int width;

		/**
		 * height
		 */
		@SerializedName("height")
		private int height;

		/**
		 * 页码
		 *	1 : 封面
		 *	N : 第N-1页
		 */
		@SerializedName("pageindex")
		private int pageIndex;

		/**
		 * Set directly by callers; when it is non-null, binding switches from smallPicUrl to edit
		 * rendering.
		 */
		public PaperModel paperModel;

		/**
		 * Package-private, so pages are created directly only by code in this package.
		 */
		PageItem(String photoId, String picUrl, String smallPicUrl,
				 int width, int height, int pageIndex) {

			setPhotoId(photoId);
			setPicUrl(picUrl);
			setSmallPicUrl(smallPicUrl);

			setWidth(width);
			setHeight(height);

			setPageIndex(pageIndex);
		}

		/**
		 * Reads the field directly; the item must be non-null.
		 */
		static int pageIndexOf(PageItem item) {
			return item.pageIndex;
		}

		public int getHeight() {
			return height;
		}

		public int getPageIndex() {
			return pageIndex;
		}

		public String getPhotoId() {
			return photoId;
		}

		public String getPicUrl() {
			return picUrl;
		}

		public String getSmallPicUrl() {
			return smallPicUrl;
		}

		public int getWidth() {
			return width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setPageIndex(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		public void setPhotoId(String photoId) {
			this.photoId = photoId;
		}

		public void setPicUrl(String picUrl) {
			this.picUrl = picUrl;
		}

		public void setSmallPicUrl(String smallPicUrl) {
			this.smallPicUrl = smallPicUrl;
		}

		public void setWidth(int width) {
			this.width = width;
		}
	}
}
