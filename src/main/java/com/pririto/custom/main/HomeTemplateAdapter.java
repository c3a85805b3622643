/*
 * Turns a tag's template model and a stream of social works into one flat RecyclerView list. The
 * template part is built in `items` by rebuildItems: a category header, rows of up to three
 * template entries and an optional ad for each section, then an MV header if none was added, then
 * a works header. Positions past `items` map into the `works` list, with the works ad shown as one
 * row after the first work when it has a view. setTemplates and setAdViews rebuild the template
 * part, while setWorks, appendWorks and refreshWork change only the works part. Clicks on
 * templates, categories and works go to the shared HomeListener.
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
import com.pririto.custom.album.TagTemplateModel;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

public class HomeTemplateAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Number of template entries per row for ordinary template sections; with 7 templates the rows
     * hold 3, 3 and 1.
     */
    static final int ROW_SIZE = 3;
    /**
     * Row width for photo book rows, which use their own row type and layout.
     */
    static final int GRID_SIZE = 3;

    /**
     * Receives every click from categories, template rows and work rows; it is handed to each
     * bound holder.
     */
    private final HomeAdapter.HomeListener listener;
    /**
     * Cover options use a rectangular placeholder for template covers; the horizontal variant
     * below is used only for work covers.
     */
    private final DisplayImageOptions coverOptions;
    private final DisplayImageOptions avatarOptions;
    private final DisplayImageOptions horizontalCoverOptions;
    /**
     * Rows before the works: headers, template rows and ad items, rebuilt from scratch by
     * rebuildItems.
     */
    private final ArrayList<HomeAdapter.HomeItem> items = new ArrayList<>();
    /**
     * Works shown after `items`; their adapter position is `items.size()` plus their index, plus
     * one for every work after the first while the works ad has a view.
     */
    private final ArrayList<SocialWorksMode> works = new ArrayList<>();

    /**
     * Null until setTemplates is called; rebuildItems then leaves `items` empty, which makes
     * getItemCount report 0.
     */
    private TagTemplateModel templateModel;
    /**
     * Used only in the MV header subtitle; it is joined into the text as is.
     */
    private String keyword;

    /**
     * Template ad slots are kept across rebuilds: A follows the music section, B the text album
     * section and C the photo book section, each added only while it has a view.
     */
    private final HomeAdapter.ExpressAdItem adSlotA = new HomeAdapter.ExpressAdItem();
    private final HomeAdapter.ExpressAdItem adSlotB = new HomeAdapter.ExpressAdItem();
    private final HomeAdapter.ExpressAdItem adSlotC = new HomeAdapter.ExpressAdItem();
    /**
     * Ad shown inside the works list rather than in `items`; it is counted by getAdSlotCount and
     * placed at `items.size() + 1`.
     */
    private final HomeAdapter.ExpressAdItem adSlotWorks = new HomeAdapter.ExpressAdItem();

    /**
     * True while `items` holds a works title row, so setWorks does not add a second one;
     * rebuildItems clears it along with `items`.
     */
    private boolean worksHeaderAdded;

    public HomeTemplateAdapter(@NonNull HomeAdapter.HomeListener listener) {
        this.listener = listener;

        // Avatars are drawn as circles with the no-login avatar for loading, empty and failed
        // URIs, cached in memory and on disk.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avator_nologin)
                .showImageForEmptyUri(R.drawable.default_avator_nologin)
                .showImageOnFail(R.drawable.default_avator_nologin)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .considerExifParams(false)
                .resetViewBeforeLoading(false);

        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops transparency.
        this.avatarOptions = optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565).build();

        optionsBuilder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false);
        this.coverOptions = optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565).build();

        optionsBuilder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg_h)
                .showImageForEmptyUri(R.drawable.default_img_bg_h)
                .showImageOnFail(R.drawable.default_img_bg_h)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false);
        this.horizontalCoverOptions = optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Adds the music section when the model has music templates; nothing at all, including ad A
     * and the MV header, is added when the list is null or empty.
     */
    private void addMusicTemplates(){
        ArrayList<MainPageModel.AlbumTemplateBean> defaultMusicAlbums = templateModel.getMusicAlbumTemplates();
        if (defaultMusicAlbums != null && !defaultMusicAlbums.isEmpty()) {
            items.add(new HomeAdapter.CategoryItem("音乐相册模板","","musicalbum"));
            int rowCells = 0;
            ArrayList<HomeAdapter.TemplateEntry> rowItems = null;
            for (MainPageModel.AlbumTemplateBean item : defaultMusicAlbums) {
                // A row is flushed just before the entry that would make it four: with 4
                // templates, the fourth sees rowCells 3 and pushes the first three as a row.
                if (rowCells % ROW_SIZE == 0 && rowItems != null && !rowItems.isEmpty()) {
                    items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATES, rowItems));
                    rowItems = null;
                }

                if (rowItems == null) {
                    rowItems = new ArrayList<>();
                }

                rowCells++;
                rowItems.add(new HomeAdapter.TemplateEntry(item.getTitle(), item.getCoverUrl(), item, item.getVipLevel(), item.isNew()));
            }

            // The last, possibly partial row is pushed after the loop, so 7 templates give rows of
            // 3, 3 and 1.
            if (rowItems != null && !rowItems.isEmpty()) {
                items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATES, rowItems));
            }

            if (adSlotA.hasAdView()){
                items.add(adSlotA);
            }

            // An MV header with the keyword subtitle follows the music section; the scan in
            // rebuildItems then finds the "mvalbum" key and adds no other header.
            HomeAdapter.CategoryItem mvAlbumTitle=new HomeAdapter.CategoryItem("MV音乐","查看\""+keyword+"\"相关音乐","mvalbum");
            items.add(mvAlbumTitle);
        }
    }

    /**
     * Adds the article section; its entries are never marked new, unlike the album sections.
     */
    private void addArticleTemplates(){
        ArrayList<MainPageModel.ArticleTemplateBean> officialArticles = templateModel.getArticleTemplates();
        if (officialArticles != null && !officialArticles.isEmpty()) {
            items.add(new HomeAdapter.CategoryItem("音乐图文模板","","tuwen"));
            int rowCells = 0;
            ArrayList<HomeAdapter.TemplateEntry> rowItems = null;
            for (MainPageModel.ArticleTemplateBean item : officialArticles) {
                if (rowCells % ROW_SIZE == 0 && rowItems != null && !rowItems.isEmpty()) {
                    items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATES, rowItems));
                    rowItems = null;
                }

                if (rowItems == null) {
                    rowItems = new ArrayList<>();
                }

                rowCells++;
                rowItems.add(new HomeAdapter.TemplateEntry(item.getTitle(), item.getCoverUrl(), item, item.getVipLevel(), false));
            }

            if (rowItems != null && !rowItems.isEmpty()) {
                items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATES, rowItems));
            }
        }
    }

    /**
     * Photo books use the book row type and layout, and their entries get vip level 0.
     */
    private void addPhotoBookTemplates(){
        ArrayList<MainPageModel.AlbumTemplateBean> officialBooks = templateModel.getBooksTemplates();
        if (officialBooks != null && !officialBooks.isEmpty()) {
            items.add(new HomeAdapter.CategoryItem("照片书模板","","photobook"));
            int rowCells = 0;
            ArrayList<HomeAdapter.TemplateEntry> rowItems = null;
            for (MainPageModel.AlbumTemplateBean item : officialBooks) {
                if (rowCells % GRID_SIZE == 0 && rowItems != null && !rowItems.isEmpty()) {
                    items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATE_BOOK, rowItems));
                    rowItems = null;
                }

                if (rowItems == null) {
                    rowItems = new ArrayList<>();
                }

                rowCells++;
                rowItems.add(new HomeAdapter.TemplateEntry(item.getTitle(), item.getCoverUrl(), item, 0, false));
            }

            if (rowItems != null && !rowItems.isEmpty()) {
                items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATE_BOOK, rowItems));
            }

            // Ad slot C follows the book rows only when the section itself was added.
            if (adSlotC.hasAdView()){
                items.add(adSlotC);
            }
        }
    }

    /**
     * Adds the MV section under its own header with an empty subtitle, so if music templates came
     * first the list holds two MV headers.
     */
    private void addMvTemplates(){
        ArrayList<MainPageModel.AlbumTemplateBean> mvAlbums = templateModel.getMvTemplates();
        if (mvAlbums != null && !mvAlbums.isEmpty()) {
            HomeAdapter.CategoryItem mvAlbumTitle=new HomeAdapter.CategoryItem("MV音乐","","mvalbum");
            items.add(mvAlbumTitle);
            ArrayList<HomeAdapter.TemplateEntry> rowItems = null;
            int rowCells = 0;
            for (MainPageModel.AlbumTemplateBean item : mvAlbums) {

                if (rowCells % ROW_SIZE == 0 && rowItems != null && !rowItems.isEmpty()) {
                    items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATES, rowItems));
                    rowItems = null;
                }

                if (rowItems == null) {
                    rowItems = new ArrayList<>();
                }

                rowCells++;
                rowItems.add(new HomeAdapter.TemplateEntry(item.getTitle(), item.getCoverUrl(), item, item.getVipLevel(),item.isNew()));
            }

            if (rowItems != null && !rowItems.isEmpty()) {
                items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATES, rowItems));
            }
        }
    }

    /**
     * Text album rows are built the same way as the music rows, followed by ad slot B when it has
     * a view.
     */
    private void addTextAlbumTemplates(){
        ArrayList<MainPageModel.AlbumTemplateBean> officialAlbums = templateModel.getTextAlbumTemplates();
        if (officialAlbums != null && !officialAlbums.isEmpty()) {
            items.add(new HomeAdapter.CategoryItem("文字相册模板","","textalbum"));
            int rowCells = 0;
            ArrayList<HomeAdapter.TemplateEntry> rowItems = null;
            for (MainPageModel.AlbumTemplateBean item : officialAlbums) {
                if (rowCells % ROW_SIZE == 0 && rowItems != null && !rowItems.isEmpty()) {
                    items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATES, rowItems));
                    rowItems = null;
                }

                if (rowItems == null) {
                    rowItems = new ArrayList<>();
                }

                rowCells++;
                rowItems.add(new HomeAdapter.TemplateEntry(item.getTitle(), item.getCoverUrl(), item, item.getVipLevel(), item.isNew()));
            }

            if (rowItems != null && !rowItems.isEmpty()) {
                items.add(new HomeAdapter.TemplateRowItem(HomeAdapter.HomeItem.TYPE_TEMPLATES, rowItems));
            }

            if (adSlotB.hasAdView()){
                items.add(adSlotB);
            }
        }
    }

    /**
     * Rebuilds all rows before the works from templateModel, the ad slots and whether works exist;
     * it does not notify the RecyclerView, so callers must.
     */
    private void rebuildItems(){
        items.clear();
        worksHeaderAdded = false;

        if (templateModel == null) {
            return;
        }

        // Sort keys choose which sections appear and in what order; null keys and unknown keys are
        // skipped, and a key listed twice adds its section twice.
        ArrayList<String> sorts=templateModel.getSort();
        // With no sort list, every section is added in a fixed order: music, article, photo book,
        // MV, text album.
        if(sorts==null||sorts.isEmpty()){
            addMusicTemplates();
            addArticleTemplates();
            addPhotoBookTemplates();
            addMvTemplates();
            addTextAlbumTemplates();
        }else{
            for(String sort:sorts){
                if(sort==null)continue;
                switch (sort) {
                    case "tpls_musicalbum":
                        addMusicTemplates();
                        break;
                    case "tpls_tuwen":
                        addArticleTemplates();
                        break;
                    case "tpls_pb":
                        addPhotoBookTemplates();
                        break;
                    case "tpls_mvalbum":
                        addMvTemplates();
                        break;
                    case "tpls_textalbum":
                        addTextAlbumTemplates();
                        break;
                }
            }
        }

        // 列表中还没有MV分类标题时补上一个
        HomeAdapter.CategoryItem mvAlbumTitle=new HomeAdapter.CategoryItem("MV音乐","查看\""+keyword+"\"相关音乐","mvalbum");
        // Searches by category key, not by title, so the MV header from either the music section
        // or the MV section counts.
        boolean mvAlbums=false;
        for(HomeAdapter.HomeItem item:items){
            if(item instanceof HomeAdapter.CategoryItem){
                if("mvalbum".equals(((HomeAdapter.CategoryItem) item).categoryKey)){
                    mvAlbums=true;
                    break;
                }
            }
        }

        if(!mvAlbums){
            items.add(mvAlbumTitle);
        }

        // The works header is added here only when works are already loaded; otherwise setWorks
        // adds it later.
        if (!works.isEmpty()) {
            worksHeaderAdded = true;
            items.add(new HomeAdapter.WorksTitleItem("作品"));
        }
    }

    /**
     * Counts the works ad row as 1 only while that slot has a view, and is added to the count only
     * when works exist.
     */
    private int getAdSlotCount() {
        return adSlotWorks.hasAdView()?1:0;
    }

    /**
     * Adds works at the end and reports only the new positions.
     */
    public void appendWorks(List<SocialWorksMode> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        // Taken before the add, so the inserted range also covers the works ad row when these are
        // the first works: 10 rows, no works, an ad and 5 new works give an insert of 6 at
        // position 10.
        final int oldSize = getItemCount();

        works.addAll(items);

        notifyItemRangeInserted(oldSize, getItemCount() - oldSize);
    }

    @Override
    public int getItemCount() {
        // No rows are reported while `items` is empty, even if works are held; in that case
        // appendWorks reports a range of 0.
        if (items.isEmpty()) {
            return 0;
        }

        // Rows plus works, plus one for the works ad when works exist; 10 rows, 4 works and an ad
        // give 15.
        int works = this.items.size() + this.works.size();
        if (!this.works.isEmpty()) {
            works += getAdSlotCount();
        }

        return works;
    }

    @Override
    public int getItemViewType(int position) {
        // Past the template rows, the works ad (type 8) sits after the first work when it has a
        // view; the other positions are work rows (type 5).
        if (position < this.items.size()) {
            return this.items.get(position).getViewType();
        }
        // With 10 rows the first work sits at 10 and the ad at 11.
        if (position == this.items.size() + 1 && getAdSlotCount() > 0) {
            return HomeAdapter.HomeItem.TYPE_AD2;
        }
        return HomeAdapter.HomeItem.TYPE_WORKS;
    }

    /**
     * Sort key of the last loaded work, or 0 when there are none.
     */
    public long getLastWorkId() {
        if (works.isEmpty()) {
            return 0;
        }
        return works.get(works.size() - 1).getSortKey();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Cases must match HomeItem.getViewType values. Unknown types fall through to the
        // template ad layout at the end.
        switch (viewType) {
            case HomeAdapter.HomeItem.TYPE_BANNER: {//banner
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_active_banner,
                        parent, false);
                return new HomeAdapter.BannerViewHolder(view);
            }

            case HomeAdapter.HomeItem.TYPE_CATEGORY: {//模板分类
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_category,
                        parent, false);
                return new HomeAdapter.CategoryViewHolder(view);
            }

            case HomeAdapter.HomeItem.TYPE_TEMPLATES: {//普通模板
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_templates,
                        parent, false);
                return new HomeAdapter.TemplateViewHolder(view);
            }
            case HomeAdapter.HomeItem.TYPE_TEMPLATE_BOOK: {//照片书模板
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_template_book,
                        parent, false);
                return new HomeAdapter.TemplateBookViewHolder(view);
            }

            case HomeAdapter.HomeItem.TYPE_WORKS_TITLE: {//作品列表分类
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_works_category,
                        parent, false);
                return new HomeAdapter.WorksTitleViewHolder(view);
            }

            case HomeAdapter.HomeItem.TYPE_WORKS: {//作品列表
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_works,
                        parent, false);
                return new WorksViewHolder(view);
            }

            case HomeAdapter.HomeItem.TYPE_AD: {//模板间广告
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_express_ad,
                        parent, false);
                return new HomeAdapter.ExpressAdViewHolder(view);
            }
            case HomeAdapter.HomeItem.TYPE_AD2: {//作品列表广告
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_express_ad2,
                        parent, false);
                return new HomeAdapter.SecondExpressAdViewHolder(view);
            }
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_express_ad,
                parent, false);
        return new HomeAdapter.ExpressAdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Rows inside `items` bind by their own view type; later positions are the works ad or a
        // work.
        if (position < this.items.size()) {
            HomeAdapter.HomeItem item = this.items.get(position);
            switch (item.getViewType()) {
                case HomeAdapter.HomeItem.TYPE_CATEGORY:
                    HomeAdapter.CategoryViewHolder categoryViewHolder=(HomeAdapter.CategoryViewHolder) holder;
                    HomeAdapter.CategoryItem categoryItem=item instanceof HomeAdapter.CategoryItem?(HomeAdapter.CategoryItem)item:null;
                    // The holder is told whether the category key is an MV album type; a row that
                    // is not a CategoryItem is bound as null with false.
                    if (categoryItem != null && AppConstants.isMvAlbumType(categoryItem.categoryKey)) {
                        categoryViewHolder.bind(true, categoryItem, listener);
                    } else {
                        categoryViewHolder.bind(false, categoryItem, listener);
                    }
                    break;

                case HomeAdapter.HomeItem.TYPE_TEMPLATE_BOOK:
                    ((HomeAdapter.TemplateBookViewHolder) holder).bind(item instanceof HomeAdapter.TemplateRowItem ?(HomeAdapter.TemplateRowItem) item:null, coverOptions, listener);
                    break;

                case HomeAdapter.HomeItem.TYPE_TEMPLATES:
                    ((HomeAdapter.TemplateViewHolder) holder).bind(item  instanceof HomeAdapter.TemplateRowItem ?(HomeAdapter.TemplateRowItem) item:null, coverOptions, listener);
                    break;

                case HomeAdapter.HomeItem.TYPE_WORKS_TITLE:
                    BaseActivity.setTextSafe(((HomeAdapter.WorksTitleViewHolder) holder).titleView, this.items.get(position).getTitle());
                    break;

                case HomeAdapter.HomeItem.TYPE_AD: {
                    HomeAdapter.ExpressAdViewHolder viewHolder = (HomeAdapter.ExpressAdViewHolder) holder;
                    Object o = this.items.get(position);
                    // An ad row that is not an ExpressAdItem is emptied and collapsed with GONE,
                    // so it takes no space.
                    if (o instanceof HomeAdapter.ExpressAdItem) {
                        viewHolder.itemView.setVisibility(View.VISIBLE);
                        viewHolder.bindAd((HomeAdapter.ExpressAdItem) o);
                    } else {
                        ((ViewGroup) viewHolder.itemView).removeAllViews();
                        viewHolder.itemView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            return;
        }

        // This check comes before the cast below, since the ad row uses a different holder class.
        if (HomeAdapter.HomeItem.TYPE_AD2 == getItemViewType(position)) {
            ((HomeAdapter.SecondExpressAdViewHolder) holder).bindAd(adSlotWorks);
            return;
        }

        WorksViewHolder viewHolder = (WorksViewHolder) holder;

        int index;
        // Maps the position back to a work index: with 10 rows and an ad, 10 gives 0, 11 is the
        // ad, and 12 gives 1; without the ad, 11 gives 1.
        if (position > this.items.size()) {
            if (adSlotWorks.hasAdView()) {
                index = position - items.size() - 1;
            } else {
                index = position - items.size();
            }
        } else {
            index = position - items.size();
        }
        SocialWorksMode mode = works.get(index);
        // A null work leaves the recycled holder showing whatever it showed before.
        if (mode == null) {
            return;
        }

        ImageLoader.getInstance().displayImage(mode.getAvatarUrl(), viewHolder.avatarView, avatarOptions);
        BaseActivity.setTextSafe(viewHolder.nicknameView, mode.getNickname());

        ImageLoader.getInstance().displayImage(mode.getCoverUrl(), viewHolder.coverView, horizontalCoverOptions);

        // INVISIBLE keeps the play tip's space in the layout so cards line up whether or not the
        // work plays.
        if (mode.isPlayable()) {
            viewHolder.playTipView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.playTipView.setVisibility(View.INVISIBLE);
        }

        BaseActivity.setTextSafe(viewHolder.titleView, mode.getTitle());
        // Counts are formatted by StringUtils.formatCount and followed by a fixed suffix.
        BaseActivity.setTextSafe(viewHolder.scanCountView, StringUtils.formatCount(mode.getScanCount()) + " 浏览");
        BaseActivity.setTextSafe(viewHolder.likeCountView, StringUtils.formatCount(mode.getLikeCount()) + " 点赞");
        BaseActivity.setTextSafe(viewHolder.commentCountView, StringUtils.formatCount(mode.getCommentCount()) + " 评论");

        // An empty group name hides the label but keeps its space; null counts as empty for
        // TextUtils.isEmpty.
        if (TextUtils.isEmpty(mode.getGroupName())) {
            viewHolder.groupView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.groupView.setVisibility(View.VISIBLE);
        }
        BaseActivity.setTextSafe(viewHolder.groupView, mode.getGroupName());

        // The selected state of the like count shows whether the user has liked this work.
        viewHolder.likeCountView.setSelected(mode.isLiked());

        // A new listener per bind holds the current work, so a recycled holder never reports
        // clicks for the work it showed before.
        WorkClickListener clickListener = new WorkClickListener(mode, listener);

        viewHolder.groupView.setOnClickListener(clickListener);
        viewHolder.likeCountView.setOnClickListener(clickListener);
        viewHolder.itemView.setOnClickListener(clickListener);
        viewHolder.shareView.setOnClickListener(clickListener);
        viewHolder.avatarView.setOnClickListener(clickListener);
        viewHolder.nicknameView.setOnClickListener(clickListener);
    }

    public void onDestroy() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Takes an ad view out of the list when it is dismissed; a view matching no slot is ignored.
     */
    void removeAdView(View v) {
        if (v == null) {
            return;
        }

        // The works ad is checked first and only while works exist, since its row is shown only
        // then.
        if (v == adSlotWorks.adView && !works.isEmpty()) {
            // The view is detached from its parent so it can be attached again later; Android
            // throws if a view that still has a parent is added to another.
            if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            adSlotWorks.adView = null;
            // Same position getItemViewType gives the works ad.
            notifyItemRemoved(items.size() + 1);
            return;
        }

        // Template ads live in `items`, so the matching entry is found by view identity, then
        // removed and reported at its index.
        for(int i=0;i<items.size();i++) {
            HomeAdapter.HomeItem item = items.get(i);
            if(7 == item.getViewType()) {
                HomeAdapter.ExpressAdItem adItem =item  instanceof HomeAdapter.ExpressAdItem ?(HomeAdapter.ExpressAdItem) item:null;
                if (adItem != null && v == adItem.adView) {
                    if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                    adItem.adView = null;
                    items.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
        }
    }

    /**
     * Puts loaded ad views into the slots, then rebuilds and redraws the whole list; a null or
     * empty list changes nothing.
     */
    void setAdViews(List<? extends View> views, boolean isOld) {
        if(views!=null&&!views.isEmpty()) {
            // When `isOld` is true, template slots are cleared first, then filled in order A, B, C
            // from the first up to three views; extra views are ignored.
            if (isOld) {
                adSlotA.adView = null;
                adSlotB.adView = null;
                adSlotC.adView = null;
                for(int i=0;i<3&&i<views.size();i++){
                    switch (i){
                        case 0:
                            adSlotA.adView = views.get(i);
                            break;
                        case 1:
                            adSlotB.adView = views.get(i);
                            break;
                        case 2:
                            adSlotC.adView = views.get(i);
                            break;
                    }
                }
            } else {
                // Otherwise only the first view is used, for the works ad.
                adSlotWorks.adView = views.get(0);
            }

            rebuildItems();
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the model and keyword and rebuilds rows; nothing is redrawn until the caller notifies
     * or another call does.
     */
    public void setTemplates(TagTemplateModel templateModel, String keyword) {
        this.templateModel = templateModel;
        this.keyword=keyword;
        rebuildItems();
    }

    /**
     * Replaces all works; a null or empty list clears them and leaves any existing works header in
     * `items`.
     */
    public void setWorks(List<SocialWorksMode> items) {
        this.works.clear();

        if (items != null && !items.isEmpty()) {
            // Adds the works header at the end of `items` if rebuildItems did not.
            if (!worksHeaderAdded) {
                worksHeaderAdded = true;
                this.items.add(new HomeAdapter.WorksTitleItem("作品"));
            }

            this.works.addAll(items);
        }

        notifyDataSetChanged();
    }

    /**
     * Redraws one work row; the work is found with List.indexOf, so by equals and only the first
     * match.
     */
    public void refreshWork(SocialWorksMode mode) {
        if (mode == null) {
            return;
        }

        int index = works.indexOf(mode);
        if (index != -1) {
            // The position is computed as the number of template rows plus the work's index, plus the
            // works ad row for the works after the first.
            notifyItemChanged(this.items.size()+ index + (index > 0 ? getAdSlotCount() : 0));
        }
    }

    /**
     * Sends a click on a work row to the listener method chosen by the clicked view's id.
     */
    private static class WorkClickListener implements View.OnClickListener {
        final HomeAdapter.HomeListener listener;
        final SocialWorksMode work;

        WorkClickListener(SocialWorksMode work, HomeAdapter.HomeListener listener) {
            this.work = work;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (null == listener) {
                return;
            }
            final int id = view.getId();
            // Ids match the views found in WorksViewHolder: like, group, share, then avatar or
            // nickname for the author.
            if (id == R.id.txt_like_view) {
                listener.onWorkLike(work);
            } else if (id == R.id.txt_group_view) {
                listener.onWorkGroup(work);
            } else if (id == R.id.shareView) {
                listener.onWorkShare(work);
            } else if (id == R.id.img_avatar || id == R.id.txt_nickname_view) {
                listener.onWorkAuthorClick(work);
            } else {
                listener.onWorkItemClick(work);
            }
        }
    }

    /**
     * Looks up all work row views once, when the holder is created, so binding only sets values.
     */
    static class WorksViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nicknameView;

        ImageView coverView;
        View playTipView;

        TextView titleView;
        TextView scanCountView;
        TextView likeCountView;
        TextView commentCountView;

        TextView groupView;
        View shareView;

        WorksViewHolder(View v) {
            super(v);
            bindViews(v);
        }

        private void bindViews(View v) {
            avatarView=v.findViewById(R.id.img_avatar);
            nicknameView = v.findViewById(R.id.txt_nickname_view);

            coverView = v.findViewById(R.id.item_icon);
            playTipView = v.findViewById(R.id.playTipView);

            titleView = v.findViewById(R.id.txt_title);
            scanCountView = v.findViewById(R.id.txt_scan_view);
            likeCountView = v.findViewById(R.id.txt_like_view);
            commentCountView = v.findViewById(R.id.txt_comment_view);

            groupView = v.findViewById(R.id.txt_group_view);
            shareView = v.findViewById(R.id.shareView);
        }
    }
}
