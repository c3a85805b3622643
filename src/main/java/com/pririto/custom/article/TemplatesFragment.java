/*
 * Shows article templates as two linked horizontal lists: a row of categories (ArticleTemplates
 * groups) and one row holding every group's templates, flattened in group order. Data arrives
 * through setTemplates, which hands the same list to CategoryAdapter and TemplateAdapter, while
 * setSelectedId marks one template by getId(). Tapping a category scrolls the template row to that
 * group's first template. Scrolling the template row moves the category highlight to the group of
 * the middle fully visible template, with currentTemplate and firstVisiblePosition as the shared
 * state between the two directions. Template taps reach the host only when the attaching Context
 * implements OnTemplateSelectedListener.
 */
package com.pririto.custom.article;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

public class TemplatesFragment extends BaseFragment {
    private static final String TAG = "t2";

    private static final String EXTRA_SELECT_ID_KEY = "EXTRA_SELECT_ID";

    /**
     * Callback to the host for a tapped template; onAttach wires it up only if the host Context
     * implements it.
     */
    public interface OnTemplateSelectedListener {
        void onTemplateSelected(ArticleTemplates.Template template);
    }

    /**
     * Set in onAttach and cleared in onDetach, so template taps made while no listener is attached
     * are dropped.
     */
    OnTemplateSelectedListener listener;

    RecyclerView templateList;
    RecyclerView categoryList;
    LinearLayout changeLayout;

    private LinearLayoutManager categoryLayoutManager;
    private LinearLayoutManager templateLayoutManager;
    private CategoryAdapter categoryAdapter;
    private TemplateAdapter templateAdapter;

    /**
     * Id of the template that shows the selection tip; it is read from the arguments in onCreate
     * and replaced by setTemplates or setSelectedId.
     */
    private int selectedId;
    private List<ArticleTemplates> templateGroups;
    /**
     * Holds the highlighted category group rather than a single template; both the category-click
     * path and the scroll path update it.
     */
    private ArticleTemplates currentTemplate;
    /**
     * Last first-fully-visible template position seen by updateCurrentTemplate; -1 means nothing
     * is cached, so the next check always runs.
     */
    private int firstVisiblePosition;

    /**
     * Both adapters are built here rather than in onCreateView, so setTemplates and setSelectedId
     * work before the view exists and the data outlives a recreated view.
     */
    public TemplatesFragment() {
        this.categoryAdapter = new CategoryAdapter();
        this.templateAdapter = new TemplateAdapter();

        firstVisiblePosition = -1;
    }

    private void bindViews(View rootView) {
        templateList = rootView.findViewById(R.id.change_templates);
        categoryList = rootView.findViewById(R.id.change_template_category);
        changeLayout = rootView.findViewById(R.id.layout_change);
    }

    /**
     * One shared Runnable instance, so onScrolled can cancel the pending post with removeCallbacks
     * before posting again.
     */
    private final Runnable scrollRunnable = this::onScrollSettled;

    private void onScrollSettled() {
        updateCurrentTemplate();
    }

    /**
     * The holder is ignored; only the template bound to the tapped row is forwarded to the host
     * listener.
     */
    private void onTemplateClicked(TemplateAdapter.TemplateViewHolder holder,
                                   ArticleTemplates.Template currentTemplate) {
        if (listener != null) {
            listener.onTemplateSelected(currentTemplate);
        }
    }

    private void onCategoryClicked(CategoryAdapter.CategoryViewHolder holder,
                                   ArticleTemplates category) {
        if (templateGroups == null || category == null) {
            return;
        }
        // Clicking the category that is already current, judged by equal getId(), does nothing and
        // does not rescroll the templates.
        if (this.currentTemplate != null && this.currentTemplate.getId() == category.getId()) {
            return;
        }
        // Marks the new category first, so the scroll it triggers next finds tg equal to
        // currentTemplate in updateCurrentTemplate and does not re-highlight.
        this.currentTemplate = category;
        this.categoryAdapter.setSelectedCategory(category);
        this.categoryAdapter.notifyDataSetChanged();
        // Finds the flat index of the group's first template and puts it at the left edge. For
        // groups A with templates 1,2 and B with 3,4,5, clicking B gives position 2.
        int position = this.templateAdapter.positionOfCategory(this.currentTemplate.getId());
        this.templateLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Packs the initially selected template id into the arguments; onCreate reads it back into
     * selectedId.
     */
    public static TemplatesFragment newInstance(int id) {
        TemplatesFragment fragment = new TemplatesFragment();
        Bundle args = new Bundle(1);
        args.putInt(EXTRA_SELECT_ID_KEY, id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Derives the highlighted category from the template row's visible range. It returns early
     * before onCreateView has built templateLayoutManager.
     */
    private void updateCurrentTemplate() {
        if (templateLayoutManager == null
                || this.templateAdapter == null
                || this.categoryAdapter == null) {
            return;
        }
        final int firstCompleteVisible = templateLayoutManager.findFirstCompletelyVisibleItemPosition();
        // Skips the work when the first fully visible item has not moved since the last check,
        // which happens often because onScrolled fires for every pixel step.
        if (firstCompleteVisible == this.firstVisiblePosition) {
            return;
        }
        this.firstVisiblePosition = firstCompleteVisible;

        // Takes the midpoint of the fully visible range. With items 4 to 8 fully visible, center
        // is 6 and item 6's group is chosen. With nothing fully visible both ends are -1, center
        // is -1 and findCategoryOf returns null.
        int center = (firstCompleteVisible
                + templateLayoutManager.findLastCompletelyVisibleItemPosition())
                / 2;

        final ArticleTemplates tg = this.templateAdapter.findCategoryOf(center);
        // Compares by reference, so only a different group object updates the highlight.
        if (tg != null && tg != this.currentTemplate) {
            this.currentTemplate = tg;
            this.categoryAdapter.setSelectedCategory(tg);

            // The category row scrolls only when the new category's index lies outside its visible
            // range, so a category already on screen stays in place.
            int c1 = this.categoryLayoutManager.findFirstVisibleItemPosition();
            int c2 = this.categoryLayoutManager.findLastVisibleItemPosition();
            int position = this.categoryAdapter.indexOfCategory(tg);
            if (position < c1 || position > c2) {
                this.categoryList.smoothScrollToPosition(position);
            }

            this.categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both adapters share the groups list by reference; replacing or mutating it afterwards
     * requires calling this method again.
     */
    public void setTemplates(List<ArticleTemplates> groups, int selectedId) {
        this.templateGroups = groups;
        this.selectedId = selectedId;
        // The first group becomes the highlighted category. With a null or empty list,
        // currentTemplate keeps its earlier value.
        if (this.templateGroups != null && !this.templateGroups.isEmpty()) {
            this.currentTemplate = this.templateGroups.get(0);
        }
        this.categoryAdapter.setCategories(this.templateGroups);
        this.categoryAdapter.setSelectedCategory(this.currentTemplate);
        this.categoryAdapter.notifyDataSetChanged();

        // setGroups rebuilds the flat template list that positions and findCategoryOf are computed
        // against.
        this.templateAdapter.setGroups(this.templateGroups);
        this.templateAdapter.setSelectedId(this.selectedId);
        this.templateAdapter.notifyDataSetChanged();
    }

    /**
     * Changes only the selection tip; categories and scroll position are left alone.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        this.templateAdapter.setSelectedId(this.selectedId);
        this.templateAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host's Context has to implement the interface itself; otherwise listener stays null.
        if (context instanceof OnTemplateSelectedListener) {
            listener = (OnTemplateSelectedListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was made through newInstance; otherwise
        // selectedId keeps its current value.
        if (getArguments() != null) {
            selectedId = getArguments().getInt(EXTRA_SELECT_ID_KEY);
        }
        // Listeners are set here, once per fragment, because the adapters are created in the
        // constructor and persist across views.
        templateAdapter.setListener(this::onTemplateClicked);
        categoryAdapter.setListener(this::onCategoryClicked);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_templates, container, false);
        bindViews(v);

        int space5 = getResources().getDimensionPixelSize(R.dimen.space_10);
        templateList.addItemDecoration(new ColorDividerDecoration(space5));
        // Template row setup: divider spacing from a dimension resource, a horizontal layout
        // manager, item animations turned off, then the shared adapter.
        templateLayoutManager = new LinearLayoutManager(container.getContext(),
                RecyclerView.HORIZONTAL, false);
        templateList.setLayoutManager(templateLayoutManager);
        BaseActivity.disableItemAnimation(templateList);
        templateList.setAdapter(this.templateAdapter);

        // Same setup for the category row, using a different spacing resource.
        int space65 = getResources().getDimensionPixelSize(R.dimen.space_5);
        categoryList.addItemDecoration(new ColorDividerDecoration(space65));
        categoryLayoutManager = new LinearLayoutManager(container.getContext(),
                RecyclerView.HORIZONTAL, false);
        categoryList.setLayoutManager(categoryLayoutManager);
        BaseActivity.disableItemAnimation(categoryList);
        categoryList.setAdapter(this.categoryAdapter);

        // Two triggers for updateCurrentTemplate: a short debounce while the row moves, and a
        // final check when it comes to rest.
        templateList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // After the final update the cache is reset to -1, so the next scroll is evaluated
                // even if it begins at the same first visible item, for example after a category
                // tap changed currentTemplate without any scroll event.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateCurrentTemplate();
                    firstVisiblePosition = -1;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Debounce: each scroll step cancels the pending check and posts a new one 10 ms
                // later, so the update runs once scroll events pause.
                recyclerView.removeCallbacks(scrollRunnable);
                recyclerView.postDelayed(scrollRunnable, 10);
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Shows every template of all groups in one flat list; positions refer to that flat list, not
     * to a single group.
     */
    public static class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "t2$d";
        /**
         * groups is the caller's list; templates is the flattened copy built in setGroups, and
         * every position lookup and bind reads it.
         */
        private List<ArticleTemplates> groups;
        private List<ArticleTemplates.Template> templates;
        private int selectedId;
        /**
         * Loading, empty-URI and failed previews all show the same loading drawable; images are
         * cached in memory and on disk and decoded as ARGB_8888.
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

        public static class TemplateViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public View selectTip;
            public View vipTip;

            public TemplateViewHolder(View view) {
                super(view);
                this.icon = view.findViewById(R.id.item_icon);
                this.selectTip = view.findViewById(R.id.select_tip);
                this.vipTip = view.findViewById(R.id.vipTipView);
            }
        }


        public interface OnTemplateClickListener {
            void onTemplateClicked(TemplateViewHolder holder, ArticleTemplates.Template category);
        }

        private OnTemplateClickListener listener;

        /**
         * Returns the first group whose getTemplates() contains the template, using equals. Out-of-range
         * positions, including -1, give null. The search is linear over groups and their lists.
         */
        public ArticleTemplates findCategoryOf(int position) {
            if (this.templates == null
                    || this.groups == null
                    || position < 0
                    || position >= getItemCount()) {
                return null;
            }

            final ArticleTemplates.Template template = this.templates.get(position);
            for (ArticleTemplates group : this.groups) {
                if (group.getTemplates() != null) {
                    if (group.getTemplates().indexOf(template) >= 0) {
                        return group;
                    }
                }
            }

            return null;
        }

        /**
         * Maps a category id to the flat position of that group's first template, or -1 when it
         * has none. It is used to scroll the template row on a category tap.
         */
        public int positionOfCategory(long categoryId) {
            if (this.templates == null || this.groups == null) {
                return -1;
            }

            // The last matching group wins; a matching group without templates gives -1
            int firstId = -1;
            // Scans every group without stopping, so any matching group that lacks templates ends
            // the search with -1 even if another group matched.
            for (ArticleTemplates group : this.groups) {
                if (categoryId == group.getId()) {
                    if (group.getTemplates() != null && !group.getTemplates().isEmpty()) {
                        firstId = group.getTemplates().get(0).getId();
                    } else {
                        return -1;
                    }
                }
            }
            // A first template whose getId() is negative is treated the same as no match.
            if (firstId < 0) {
                return -1;
            }

            // Finds the first flat position whose getId() equals that of the group's first template.
            // If an equal getId() appears in an earlier group, that earlier position is returned.
            int position = -1;
            for (int i = 0; i < this.templates.size(); i++) {
                if (firstId == this.templates.get(i).getId()) {
                    position = i;
                    break;
                }
            }
            if (position < 0) {
                return -1;
            }
            return position;
        }

        public long getSelectedId() {
            return selectedId;
        }

        @Override
        public int getItemCount() {
            return templates == null ? 0 : templates.size();
        }

        /**
         * Call notifyDataSetChanged afterwards; this method only replaces the data.
         */
        public void setGroups(List<ArticleTemplates> groups) {
            this.groups = groups;
            // The list is rebuilt on every call. Groups whose getTemplates() is null contribute nothing.
            this.templates = new ArrayList<>();

            if (this.groups != null) {
                for (ArticleTemplates group : this.groups) {
                    if (group.getTemplates() != null) {
                        this.templates.addAll(group.getTemplates());
                    }
                }
            }
        }

        public void setListener(OnTemplateClickListener listener) {
            this.listener = listener;
        }

        /**
         * The clicked View is passed in but not forwarded; the listener gets the holder and the
         * template only.
         */
        private void dispatchClick(TemplateViewHolder holder,
                                   ArticleTemplates.Template template,
                                   View view) {
            if (listener != null) {
                listener.onTemplateClicked(holder, template);
            }
        }

        public void setSelectedId(int selectedId) {
            this.selectedId = selectedId;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Positions beyond the flat list leave the row as it was bound before.
            if (this.templates == null || position >= this.templates.size()) {
                return;
            }
            ArticleTemplates.Template template = this.templates.get(position);
            TemplateViewHolder tvh = (TemplateViewHolder) holder;
            // Loads the preview asynchronously into the recycled ImageView using the shared
            // displayOptions.
            ImageLoader.getInstance().displayImage(template.getPreviewUrl(), tvh.icon, displayOptions);
            // Only the template whose getId() equals selectedId shows the selection tip.
            if (this.selectedId == template.getId()) {
                tvh.selectTip.setVisibility(View.VISIBLE);
            } else {
                tvh.selectTip.setVisibility(View.GONE);
            }

            // vipTip becomes visible for a positive f() and INVISIBLE otherwise, so it keeps its
            // layout space, unlike selectTip, which uses GONE.
            if (template.f() > 0) {
                tvh.vipTip.setVisibility(View.VISIBLE);
            } else {
                tvh.vipTip.setVisibility(View.INVISIBLE);
            }
            // The click listener is replaced on each bind so that a recycled row reports the
            // template it currently shows rather than an earlier one.
            tvh.itemView.setOnClickListener(view -> dispatchClick(tvh, template, view));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_article_template, parent, false);
            return new TemplateViewHolder(view);
        }
    }

    /**
     * Shows one title per group and highlights the selected group through the title view's
     * selected state.
     */
    public static class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "t2$b";
        private List<ArticleTemplates> categories;
        /**
         * Only read during binding and by getSelectedCategory; callers must call
         * notifyDataSetChanged after changing it to update the rows.
         */
        private ArticleTemplates selectedCategory;


        public static class CategoryViewHolder extends RecyclerView.ViewHolder {
            private View mainView;
            private TextView titleView;

            public CategoryViewHolder(View view) {
                super(view);
                this.mainView = view.findViewById(R.id.item_main);
                this.titleView = view.findViewById(R.id.item_title);
            }
        }


        public interface OnCategoryClickListener {
            void onCategoryClicked(CategoryViewHolder holder, ArticleTemplates category);
        }

        private OnCategoryClickListener listener;

        public ArticleTemplates getSelectedCategory() {
            return selectedCategory;
        }

        /**
         * Uses equals on the list, unlike binding, which matches by getId(); a null category or
         * list gives -1.
         */
        public int indexOfCategory(ArticleTemplates category) {
            if (category != null && this.categories != null) {
                return this.categories.indexOf(category);
            }
            return -1;
        }

        public void setSelectedCategory(ArticleTemplates category) {
            this.selectedCategory = category;
        }

        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }

        /**
         * Stores the list by reference without copying, so later changes to it show up on the next
         * notify.
         */
        public void setCategories(List<ArticleTemplates> categories) {
            this.categories = categories;
        }

        public void setListener(OnCategoryClickListener listener) {
            this.listener = listener;
        }

        private void dispatchClick(CategoryViewHolder holder,
                                   ArticleTemplates category,
                                   View view) {
            if (listener != null) {
                listener.onCategoryClicked(holder, category);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Out-of-range positions leave the row as previously bound.
            if (this.categories == null || position >= this.categories.size()) {
                return;
            }
            final ArticleTemplates category = this.categories.get(position);
            CategoryViewHolder cvh = (CategoryViewHolder) holder;
            // A null getTitle() is shown as empty text.
            cvh.titleView.setText(category.getTitle() == null ? "" : category.getTitle());
            // Matches by getId() rather than by reference, so a different instance with the same getId()
            // still shows as selected.
            if (this.selectedCategory != null
                    && this.selectedCategory.getId() == category.getId()) {
                cvh.titleView.setSelected(true);
            } else {
                cvh.titleView.setSelected(false);
            }
            // The tap target is item_main rather than the whole item view, and the lambda captures
            // the category of this bind so recycled rows report the right group.
            cvh.mainView.setOnClickListener(view -> dispatchClick(cvh, category, view));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_article_template_category, parent, false);
            return new CategoryViewHolder(view);
        }
    }
}
