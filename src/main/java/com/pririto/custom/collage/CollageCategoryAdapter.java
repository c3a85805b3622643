/*
 * Feeds a RecyclerView of collage template categories, one title row per Category, and reports row
 * taps to a single CategoryClickListener. The caller supplies the list and the current selection
 * through setters. Binding highlights the row whose id matches the selection, and the listener
 * decides what a tap does. Neither setter refreshes the rows, so changes show only after the
 * caller has the adapter redraw.
 */
package com.pririto.custom.collage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.photoprint.R;

import java.util.List;

public class CollageCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = "a";
	/**
	 * Matched by id rather than by object, so a separate Category instance with the same id still
	 * highlights that row; null leaves every row unselected.
	 */
	private Category selectedCategory;

	public Category getSelectedCategory() {
		return selectedCategory;
	}

	public void setSelectedCategory(Category selectedCategory) {
		this.selectedCategory = selectedCategory;
	}

	private CategoryClickListener listener;

	public interface CategoryClickListener {
		void onItemClick(CategoryViewHolder holder, Category category);//点击
	}

	/**
	 * Mutable holder pairing an id, a display title, a key and the templates listed under it; this
	 * adapter reads only id and title.
	 */
	public static class Category {
		public Category(long id, String title, String key, List<TemplateItem> templates) {
			this.id = id;
			this.title = title;
			this.key = key;
			this.templates = templates;
		}

		private long id;
		private String title;
		private String key;
		private List<TemplateItem> templates;

		public long getId() {
			return id;
		}

		public List<TemplateItem> getTemplates() {
			return templates;
		}

		public String getTitle() {
			return title;
		}

		public String getKey() {
			return key;
		}

		public void setId(long id) {
			this.id = id;
		}

		public void setTemplates(List<TemplateItem> templates) {
			this.templates = templates;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setKey(String key) {
			this.key = key;
		}
	}

	private List<CollageCategoryAdapter.Category> categories;

	public void setCategories(List<CollageCategoryAdapter.Category> categories) {
		this.categories = categories;
	}

	public void setListener(CategoryClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the adapter can be attached before setCategories is
		// called.
		return categories == null ? 0 : categories.size();
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collage_template_category, parent, false);
		return new CategoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Skips binding for a null list or an index past its end, leaving the row's previous
		// content in place.
		if (categories != null && position < categories.size()) {
			final Category category = categories.get(position);
			// The cast holds because onCreateViewHolder always creates a CategoryViewHolder.
			CategoryViewHolder categoryViewHolder = (CategoryViewHolder)holder;
			categoryViewHolder.titleView.setText(category.title == null ? "" : category.title);

			// Set in both branches because a recycled holder keeps the selected state of the row
			// it showed before.
			if (selectedCategory != null && selectedCategory.id == category.id) {
				categoryViewHolder.titleView.setSelected(true);
			}
			else {
				categoryViewHolder.titleView.setSelected(false);
			}

			// The listener field is read when the tap happens, so a listener set after binding
			// still receives it; with none set the tap is ignored.
			categoryViewHolder.mainView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { //点击分类
					if (listener != null) {
						listener.onItemClick(categoryViewHolder, category);
					}
				}
			});
		}
	}

	public static class CategoryViewHolder extends RecyclerView.ViewHolder {
		private View mainView;
		private TextView titleView;

		public CategoryViewHolder(View view) {
			super(view);

			this.mainView = view.findViewById(R.id.item_main);
			this.titleView = (TextView) view.findViewById(R.id.item_title);
		}

	}
}
