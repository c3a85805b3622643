/*
 * Feeds a RecyclerView home screen with a fixed list of HomeItem rows built from a MainPageModel:
 * the header, section titles, template rows, inline banners, ad slots and the works title. An
 * open-ended tail of social works follows these rows, with an optional feed ad after the first
 * work. setModel and setAdViews rebuild the fixed rows through rebuildItems, using either the
 * model's section order or a default order. setWorksList, appendWorks and notifyWorkChanged manage
 * the tail. Positions below items.size() map straight into items, later positions map into
 * worksList, and position items.size()+1 is the feed ad when one is set. The header holder is kept
 * across recycling and bound to the auto-turning banner and the product icons, and every click
 * leaves through HomeListener.
 */
package com.pririto.custom.main;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AdViewHelper;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.RatioDatumMode;
import com.pririto.custom.view.RatioImageView;
import com.pririto.photoprint.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Row width for every template grid. TemplateViewHolder and TemplateBookViewHolder each build
	 * exactly three slot entries per list, and their bind loops run to this constant, so it must
	 * match the number of slots in their layouts.
	 */
	static final int ITEMS_PER_ROW = 3;
	static final int ITEMS_PER_BLOCK = ITEMS_PER_ROW;

	/**
	 * Upper bound on entries per template section: 2 × 3 = 6, which is two rows. Pinned entries
	 * use up part of this quota before random entries are requested.
	 */
	static final int MAX_TEMPLATE_COUNT = 2 * ITEMS_PER_BLOCK;

	/**
	 * Three loader presets, built once in the constructor. avatarOptions crops work authors'
	 * avatars to a circle, coverOptions serves template rows and product icons, and
	 * horizontalCoverOptions serves banners and work covers. All three cache in memory and on disk
	 * and decode as RGB_565.
	 */
	private final DisplayImageOptions avatarOptions;
	private final DisplayImageOptions coverOptions;
	private final DisplayImageOptions horizontalCoverOptions;

	private final HomeListener listener;

	/**
	 * Fixed rows, with the header always first once rebuilt, then the sections and, when works
	 * exist, the works title. Adapter positions 0 to items.size()-1 map here one to one.
	 */
	private final ArrayList<HomeItem> items = new ArrayList<>();
	/**
	 * Tail of the list, drawn after items. A work's adapter position is its index shifted by
	 * items.size(), plus one for any work after the first when the feed ad is shown.
	 */
	private final ArrayList<SocialWorksMode> worksList = new ArrayList<>();
	/**
	 * Keeps the works title from being added twice. rebuildItems resets it, and whichever of
	 * rebuildItems or setWorksList adds the title first sets it.
	 */
	private boolean worksTitleAdded = false;
	private MainPageModel model;
	/**
	 * Header holder returned by onViewRecycled and reused by onCreateViewHolder, so the banner
	 * view survives recycling. It is cleared when the holder is reused or rebound.
	 */
	private HeaderViewHolder recycledHeader;
	/**
	 * Weak handle to the header's banner, so that start, stop and release can reach it without
	 * this adapter holding the header view strongly.
	 */
	private WeakReference<ConvenientBanner<MainPageModel.MainBanner>> bannerRef;

	/**
	 * Ad slots placed under the music album, text album and photo book sections. Each slot is
	 * added to items only while its adView is non-null.
	 */
	private final ExpressAdItem musicAlbumAd = new ExpressAdItem();
	private final ExpressAdItem textAlbumAd = new ExpressAdItem();
	private final ExpressAdItem photoBookAd = new ExpressAdItem();
	//作品列表中的广告单元，仅一个广告
	private final ExpressAdItem feedAd = new ExpressAdItem();


	/**
	 * The listener is called without null checks from the banner and product click paths, which is
	 * why it is required here. The holders' own click helpers still test it.
	 */
	public HomeAdapter(@NonNull HomeListener l) {
		listener = l;

		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avator_nologin)
				.showImageForEmptyUri(R.drawable.default_avator_nologin)
				.showImageOnFail(R.drawable.default_avator_nologin)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer())
				.considerExifParams(false)
				.resetViewBeforeLoading(false)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		coverOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_img_bg)
				.showImageForEmptyUri(R.drawable.default_img_bg)
				.showImageOnFail(R.drawable.default_img_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.resetViewBeforeLoading(false)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		horizontalCoverOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_img_bg_h)
				.showImageForEmptyUri(R.drawable.default_img_bg_h)
				.showImageOnFail(R.drawable.default_img_bg_h)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.resetViewBeforeLoading(false)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Page factory for the top banner. Every page gets a MainActivity.BannerHolder that shares
	 * horizontalCoverOptions.
	 */
	private Object createBannerPage() {
		return new MainActivity.BannerHolder(horizontalCoverOptions);
	}

	/**
	 * Ignores click positions outside data. The raw List is cast back to MainBanner because
	 * bindBanner always passes model.getBanners().
	 */
	private void onBannerClick(List data,int position) {
		if (position>=data.size()) {
			return;
		}
		listener.onBannerItemClick((MainPageModel.MainBanner) data.get(position));
	}

	/**
	 * Inline banner rows hand their own banner to the listener rather than a position, so list
	 * offsets do not matter here.
	 */
	private void onActiveBannerClick(BannerItem item, View v) {
		listener.onBannerItemClick(item.banner);
	}

	/**
	 * Builds the music album section: a category row, up to two template rows of three, then its
	 * ad row when musicAlbumAd holds a view. Pinned templates are collected by index, and
	 * pickRandomIndices is asked for the remaining 6 − pinned. For example, 10 templates with 2
	 * and 5 pinned ask for 4 indices, and [2,5,a,b,c,d] becomes the rows [2,5,a] and [b,c,d]. An
	 * empty or null list adds nothing, not even the title.
	 */
	private void addMusicAlbumSection() {
		ArrayList<MainPageModel.AlbumTemplateBean> musicAlbumList = model.getMusicAlbumTemplates();
		if (musicAlbumList==null || musicAlbumList.isEmpty()) {
			return;
		}
		items.add(new CategoryItem("热门音乐相册模板", "全部模板","musicalbum"));

		ArrayList<Integer> fiexedTemplates=new ArrayList<>();
		int n=0;
		for (int i=0;i<musicAlbumList.size();i++) {
			if (musicAlbumList.get(i).isPinned()) {
				fiexedTemplates.add(i);
			}
		}

		//每3个模板一个block，其中推荐模板在全局最前面
		List<Integer> indices = AppUtils.pickRandomIndices(musicAlbumList.size(), MAX_TEMPLATE_COUNT - fiexedTemplates.size(), fiexedTemplates);
		// Pinned indices go in front so they fill the first slots. This insertion needs the list
		// returned by pickRandomIndices to accept additions. With more than six pinned entries the
		// count passed above is negative, yet every pinned entry is still prepended.
		indices.addAll(0, fiexedTemplates);

		ArrayList<TemplateEntry<MainPageModel.AlbumTemplateBean>> dst = null;
		for (Integer v : indices) {
			// At each multiple of three (n = 3, 6, …) the filled row is flushed before a new one
			// starts. At n = 0 dst is still null, so nothing is flushed.
			if (n % ITEMS_PER_BLOCK == 0) {
				if (dst != null && !dst.isEmpty()) {
					items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
					dst = null;
				}
			}
			if (dst == null) {
				dst = new ArrayList<>();
			}
			MainPageModel.AlbumTemplateBean item = musicAlbumList.get(v);
			dst.add(new TemplateEntry<MainPageModel.AlbumTemplateBean>(item.getTitle(), item.getCoverUrl(), item,item.getVipLevel(),item.isNew()));
			n++;
		}
		// Flushes the last row, which may be partial. A trailing row of one or two entries leaves
		// the remaining slots hidden when TemplateViewHolder binds it.
		if (dst != null && !dst.isEmpty()) {
			items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
		}

		//添加一个广告
		if(musicAlbumAd.hasAdView()){
			items.add(musicAlbumAd);
		}
	}

	/**
	 * Same layout as the music album section, under the 'tuwen' category key and without an ad
	 * row. isNew is always false here, so the new tip stays hidden.
	 */
	private void addArticleSection() {
		ArrayList<MainPageModel.ArticleTemplateBean> articleTemplateBeans = model.getArticleTemplates();
		if (articleTemplateBeans==null || articleTemplateBeans.isEmpty()) {
			return;
		}

		items.add(new CategoryItem("热门音乐图文模板", "全部模板","tuwen"));

		ArrayList<Integer> fiexedTemplates=new ArrayList<>();
		int n=0;
		for (int i=0;i<articleTemplateBeans.size();i++) {
			if (articleTemplateBeans.get(i).isPinned()) {
				fiexedTemplates.add(i);
			}
		}

		//每3个模板一个block，其中推荐模板在全局最前面
		List<Integer> indices = AppUtils.pickRandomIndices(articleTemplateBeans.size(), MAX_TEMPLATE_COUNT - fiexedTemplates.size(), fiexedTemplates);
		indices.addAll(0, fiexedTemplates);

		ArrayList<TemplateEntry<MainPageModel.ArticleTemplateBean>> dst = null;
		for (Integer v : indices) {
			if (n % ITEMS_PER_BLOCK == 0) {
				if (dst != null && !dst.isEmpty()) {
					items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
					dst = null;
				}
			}
			if (dst == null) {
				dst = new ArrayList<>();
			}
			MainPageModel.ArticleTemplateBean item = articleTemplateBeans.get(v);
			dst.add(new TemplateEntry<MainPageModel.ArticleTemplateBean>(item.getTitle(), item.getCoverUrl(), item,item.getVipLevel(),false));
			n++;
		}
		if (dst != null && !dst.isEmpty()) {
			items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
		}
	}

	/**
	 * Photo book variant. Its rows use TYPE_TEMPLATE_BOOK and therefore bind through
	 * TemplateBookViewHolder. Its entries carry vipLevel 0 and isNew false, and the rows are
	 * followed by photoBookAd when it has a view.
	 */
	private void addPhotoBookSection() {
		ArrayList<MainPageModel.AlbumTemplateBean> photobookTemplates = model.getPhotoBookTemplates();
		if (photobookTemplates==null || photobookTemplates.isEmpty()) {
			return;
		}

		items.add(new CategoryItem("热门照片书模板", "全部模板","photobook"));

		ArrayList<Integer> fiexedTemplates=new ArrayList<>();
		int n=0;
		for (int i=0;i<photobookTemplates.size();i++) {
			if (photobookTemplates.get(i).isPinned()) {
				fiexedTemplates.add(i);
			}
		}

		//每3个模板一个block，其中推荐模板在全局最前面
		List<Integer> indices = AppUtils.pickRandomIndices(photobookTemplates.size(), MAX_TEMPLATE_COUNT - fiexedTemplates.size(), fiexedTemplates);

		indices.addAll(0, fiexedTemplates);

		ArrayList<TemplateEntry<MainPageModel.AlbumTemplateBean>> dst = null;
		for (Integer v : indices) {
			if (n % ITEMS_PER_BLOCK == 0) {
				if (dst != null && !dst.isEmpty()) {
					items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATE_BOOK, dst));
					dst = null;
				}
			}
			if (dst == null) {
				dst = new ArrayList<>();
			}
			MainPageModel.AlbumTemplateBean item = photobookTemplates.get(v);
			dst.add(new TemplateEntry<MainPageModel.AlbumTemplateBean>(item.getTitle(), item.getCoverUrl(), item,0,false));
			n++;
		}
		if (dst != null && !dst.isEmpty()) {
			items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATE_BOOK, dst));
		}

		//添加一个广告
		if(photoBookAd.hasAdView()){
			items.add(photoBookAd);
		}
	}

	/**
	 * Each inner banner slot adds one full-width BannerItem row when the model has that banner,
	 * and nothing otherwise.
	 */
	private void addInnerBanner1() {
		MainPageModel.MainBanner innerBanner1=model.getInnerBanner1();
		if (innerBanner1!=null) {
			items.add(new BannerItem(innerBanner1));
		}
	}

	private void addInnerBanner2() {
		MainPageModel.MainBanner innerBanner2=model.getInnerBanner2();
		if (innerBanner2!=null) {
			items.add(new BannerItem(innerBanner2));
		}
	}

	private void addInnerBanner3() {
		MainPageModel.MainBanner innerBanner3=model.getInnerBanner3();
		if (innerBanner3!=null) {
			items.add(new BannerItem(innerBanner3));
		}
	}

	private void addInnerBanner4() {
		MainPageModel.MainBanner innerBanner4=model.getInnerBanner4();
		if (innerBanner4!=null) {
			items.add(new BannerItem(innerBanner4));
		}
	}

	private void addInnerBanner5() {
		MainPageModel.MainBanner innerBanner5=model.getInnerBanner5();
		if (innerBanner5!=null) {
			items.add(new BannerItem(innerBanner5));
		}
	}

	/**
	 * MV music section. Pinning comes from isTop rather than isPinned, and the cover from
	 * getCover. Rows use the ordinary template layout and carry no VIP or new flags.
	 */
	private void addMvAlbumSection() {
		ArrayList<MusicCategory.Music> mvMusics = model.getMvMusics();
		if (mvMusics==null || mvMusics.isEmpty()) {
			return;
		}

		items.add(new CategoryItem("热门MV音乐", "全部音乐","mvalbum"));

		ArrayList<Integer> fiexedTemplates=new ArrayList<>();
		int n=0;
		for (int i=0;i<mvMusics.size();i++) {
			if (mvMusics.get(i).isTop()) {
				fiexedTemplates.add(i);
			}
		}

		//每3个模板一个block，其中推荐模板在全局最前面
		List<Integer> indices = AppUtils.pickRandomIndices(mvMusics.size(), MAX_TEMPLATE_COUNT - fiexedTemplates.size(), fiexedTemplates);
		indices.addAll(0, fiexedTemplates);

		ArrayList<TemplateEntry<MusicCategory.Music>> dst = null;
		for (Integer v : indices) {
			if (n % ITEMS_PER_BLOCK == 0) {
				if (dst != null && !dst.isEmpty()) {
					items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
					dst = null;
				}
			}
			if (dst == null) {
				dst = new ArrayList<>();
			}
			MusicCategory.Music item = mvMusics.get(v);
			dst.add(new TemplateEntry<MusicCategory.Music>(item.getTitle(), item.getCover(), item,0,false));
			n++;
		}
		if (dst != null && !dst.isEmpty()) {
			items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
		}
	}

	/**
	 * Product section. No pinned list is passed, and at most 1 × 3 indices are requested, so it
	 * forms a single row of up to three frames under the 'product_type_goods' key.
	 */
	private void addHotProductSection() {
		ArrayList<MainPageModel.PhotoFrameBean> photoframeList=model.getPhotoFrames();
		if (photoframeList==null || photoframeList.isEmpty()) {
			return;
		}

		items.add(new CategoryItem("爆款相册·照片收纳", "全部商品", "product_type_goods"));

		int n=0;
		ArrayList<TemplateEntry<MainPageModel.PhotoFrameBean>> dst = null;
		List<Integer> indices = AppUtils.pickRandomIndices(photoframeList.size(), 1 * ITEMS_PER_BLOCK, null);
		for (Integer v : indices) {
			if (n % ITEMS_PER_BLOCK == 0) {
				if (dst != null && !dst.isEmpty()) {
					items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
					dst = null;
				}
			}
			if (dst == null) {
				dst = new ArrayList<>();
			}
			MainPageModel.PhotoFrameBean item = photoframeList.get(v);
			dst.add(new TemplateEntry<MainPageModel.PhotoFrameBean>(item.getTitle(), item.getCoverUrl(), item,0,false));
			n++;
		}
		if (dst != null && !dst.isEmpty()) {
			items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
		}
	}

	/**
	 * Text album section, shaped like the music album section with VIP and new flags taken from
	 * the bean. It is followed by textAlbumAd when that slot has a view.
	 */
	private void addTextAlbumSection() {
		ArrayList<MainPageModel.AlbumTemplateBean> textAlbumTemplates = model.getTextAlbumTemplates();
		if (textAlbumTemplates==null || textAlbumTemplates.isEmpty()) {
			return;
		}

		items.add(new CategoryItem("热门文字相册模板", "全部模板","textalbum"));

		ArrayList<Integer> fiexedTemplates=new ArrayList<>();
		int n=0;
		for (int i=0;i<textAlbumTemplates.size();i++) {
			if (textAlbumTemplates.get(i).isPinned()) {
				fiexedTemplates.add(i);
			}
		}

		//每3个模板一个block，其中推荐模板在全局最前面
		List<Integer> indices = AppUtils.pickRandomIndices(textAlbumTemplates.size(), MAX_TEMPLATE_COUNT - fiexedTemplates.size(), fiexedTemplates);
		indices.addAll(0, fiexedTemplates);

		ArrayList<TemplateEntry<MainPageModel.AlbumTemplateBean>> dst = null;
		for (Integer v : indices) {
			if (n % ITEMS_PER_BLOCK == 0) {
				if (dst != null && !dst.isEmpty()) {
					items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
					dst = null;
				}
			}
			if (dst == null) {
				dst = new ArrayList<>();
			}
			MainPageModel.AlbumTemplateBean item = textAlbumTemplates.get(v);
			dst.add(new TemplateEntry<MainPageModel.AlbumTemplateBean>(item.getTitle(), item.getCoverUrl(), item,item.getVipLevel(),item.isNew()));
			n++;
		}
		if (dst != null && !dst.isEmpty()) {
			items.add(new TemplateRowItem(HomeItem.TYPE_TEMPLATES, dst));
		}

		//添加一个广告
		if (textAlbumAd.hasAdView()) {
			items.add(textAlbumAd);
		}
	}

	private void bindHeader(HeaderViewHolder headerViewHolder) {
		if (headerViewHolder==null) {
			return;
		}

		// The banner reference is saved before the model check, so start, stop and release can
		// reach the banner even when the header is bound before a model arrives.
		bannerRef = new WeakReference<>(headerViewHolder.banner);

		MainPageModel model = this.model;
		if (model == null) {
			return;
		}

		bindBanner(headerViewHolder,model);
		bindProductIcons(headerViewHolder, model);
	}

	//重建分组元素
	private void rebuildItems(){
		// Rebuilds from scratch on every call, so the header is always items[0], and without a
		// model the list holds the header only. No adapter notification is sent here: setAdViews
		// sends one, setModel does not.
		items.clear();
		worksTitleAdded=false;

		items.add(new HeaderItem());

		MainPageModel model = this.model;
		if (model == null) {
			return;
		}

		// sections lists section keys in display order. Null entries and unknown keys are skipped,
		// and a key listed twice adds its section twice.
		ArrayList<String> sections=model.getSections();
		if(sections==null || sections.isEmpty()){
			//未配置sections时按默认顺序展示
			addMusicAlbumSection();
			addInnerBanner1();
			addArticleSection();
			addInnerBanner2();
			addPhotoBookSection();
			addInnerBanner3();
			addMvAlbumSection();
			addInnerBanner4();
			addTextAlbumSection();
			addInnerBanner5();
			addHotProductSection();
		}else{
			for (String section:sections) {
				if(section==null){
					continue;
				}

				switch (section){
					case "tpls_musicalbum"://音乐相册
						addMusicAlbumSection();
						break;
					case "tpls_tuwen"://音乐图文
						addArticleSection();
						break;
					case "tpls_pb"://照片书
						addPhotoBookSection();
						break;
					case "tpls_textalbum"://文字相册
						addTextAlbumSection();
						break;
					case "tpls_mvalbum"://MV音乐
						addMvAlbumSection();
						break;
					case "hotprods"://爆款收纳相册
						addHotProductSection();
						break;
					case "inner1"://专区banner1
						addInnerBanner1();
						break;
					case "inner2"://专区banner2
						addInnerBanner2();
						break;
					case "inner3"://专区banner3
						addInnerBanner3();
						break;
					case "inner4"://专区banner4
						addInnerBanner4();
						break;
					case "inner5"://专区banner5
						addInnerBanner5();
						break;
				}
			}
		}

		//添加最后一个类型
		if(!worksList.isEmpty()){
			// The works title goes last so it sits directly above the works tail. Setting the flag
			// keeps setWorksList from adding a second one.
			worksTitleAdded = true;
			items.add(new WorksTitleItem("热门作品"));
		}
	}

	/**
	 * Ad row in items. The same instance is reused across rebuilds; setAdViews sets its adView and
	 * removeAdView clears it.
	 */
	public static class ExpressAdItem extends HomeItem {

		//信息流广告
		public View adView;
		@Override
		public int getViewType() {
			return TYPE_AD;
		}
		@Override
		public String getTitle(){
			return null;
		}

		public boolean hasAdView(){
			return adView != null;
		}
	}


	/**
	 * Every user action leaves the adapter through these callbacks. onSectionMore receives the
	 * categoryKey of the tapped CategoryItem, such as 'musicalbum'.
	 */
	public interface HomeListener {
		void onBannerItemClick(MainPageModel.MainBanner item);

		void onWorkItemClick(SocialWorksMode item);
		void onWorkAuthorClick(SocialWorksMode item);
		void onWorkLike(SocialWorksMode item);
		void onWorkGroup(SocialWorksMode item);
		void onWorkShare(SocialWorksMode item);

		void onProductSelected(MainPageModel.CustomProduct product);

		void onSectionMore(String category);

		void onTemplateClick(TemplateEntry<?> item);
	}

	/**
	 * Marks position 0. The header's content comes from the model in bindHeader, not from this
	 * item.
	 */
	public static class HeaderItem extends HomeItem {
		@Override
		public int getViewType() {
			return TYPE_HEADER;
		}
		@Override
		public String getTitle(){
			return null;
		}
	}

	/**
	 * Section title row. moreText labels the more link, and categoryKey is the value passed to
	 * onSectionMore.
	 */
	public static class CategoryItem extends HomeItem {

		String title;
		String moreText;
		String categoryKey;
		CategoryItem(String title,String moreText,String categoryKey) {
			this.title = title;
			this.moreText=moreText;
			this.categoryKey=categoryKey;
		}
		@Override
		public int getViewType() {
			return TYPE_CATEGORY;
		}
		@Override
		public String getTitle(){
			return title;
		}
	}

	public static class WorksTitleItem extends HomeItem {
		private String title;
		public WorksTitleItem(@NonNull String title) {
			this.title=title;
		}
		@Override
		public int getViewType() {
			return TYPE_WORKS_TITLE;
		}
		@Override
		public String getTitle(){
			return title;
		}
	}

	/**
	 * One row of up to three entries. viewType chooses between the plain template layout and the
	 * photo book layout, so one class serves both.
	 */
	public static class TemplateRowItem<T> extends HomeItem {
		private int viewType;
		private ArrayList<TemplateEntry<T>> entries;
		public TemplateRowItem(int viewType, @NonNull ArrayList<TemplateEntry<T>> entries) {
			this.viewType=viewType;
			this.entries = entries;
		}

		@Override
		public int getViewType() {
			return viewType;
		}
		@Override
		public ArrayList<TemplateEntry<T>> getEntries(){
			return entries;
		}
		@Override
		public String getTitle(){
			return null;
		}
	}

	public static class BannerItem extends HomeItem {
		public MainPageModel.MainBanner banner;
		public BannerItem(@NonNull MainPageModel.MainBanner banner) {
			this.banner=banner;
		}

		@Override
		public int getViewType() {
			return TYPE_BANNER;
		}
		@Override
		public String getTitle(){
			return null;
		}
	}



	/**
	 * Base of every row in items; the constants 0 to 8 double as RecyclerView view types. In this
	 * file only WorksItem2 returns TYPE_WORKS, and no item returns TYPE_AD2: getItemViewType
	 * computes both for tail positions.
	 */
	public static abstract class HomeItem {
		static final int TYPE_HEADER = 0;
		static final int TYPE_CATEGORY = 1;
		static final int TYPE_TEMPLATES = 2;
		static final int TYPE_TEMPLATE_BOOK = 3;
		static final int TYPE_WORKS_TITLE = 4;
		static final int TYPE_WORKS = 5;
		static final int TYPE_BANNER = 6;
		static final int TYPE_AD = 7;
		static final int TYPE_AD2 = 8;

		abstract int getViewType();
		abstract String getTitle();
		/**
		 * Defaults for rows that carry no work or entries. TemplateRowItem overrides getEntries,
		 * and WorksItem2 overrides getWork.
		 */
		SocialWorksMode getWork() {
			return null;
		}
		TemplateEntry<?> getEntry() {
			return null;
		}
		ArrayList<?> getEntries(){
			return null;
		}
	}

	//模板项
	public static class TemplateEntry<T> {
		/**
		 * Display data for one grid cell. data keeps the source bean (template, music or photo
		 * frame) and reaches the listener through onTemplateClick, and a vipLevel above 0 shows
		 * the VIP tip.
		 */
		public String title;
		public String coverUrl;

		public T data;

		public int vipLevel;
		public boolean isNew;
		public TemplateEntry(String title, String coverUrl, T data,int vipLevel,boolean isNew) {
			this.title=title;
			this.coverUrl = coverUrl;
			this.data = data;
			this.vipLevel=vipLevel;
			this.isNew=isNew;
		}
	}

	public static class WorksItem2<T> extends HomeItem {
		private SocialWorksMode work;

		public WorksItem2(@NonNull SocialWorksMode work) {
			this.work = work;
		}

		@Override
		public int getViewType() {
			return TYPE_WORKS;
		}
		@Override
		public String getTitle(){
			return work.getTitle();
		}

		@Override
		public SocialWorksMode getWork() {
			return work;
		}
	}

	//根据产品类型返回默认图标
	public static int getProductIcon(MainPageModel.CustomProduct product) {
		// A null product falls back to the launcher icon.
		if (product == null) {
			return R.drawable.ic_launcher;
		}
		// With no type, the command decides. An e-card command gets the e-card icon, an openurl
		// command whose param type is 'kuyin' gets the ring icon, and anything else gets the
		// launcher icon; the null checks cover a missing cmd or param.
		if (TextUtils.isEmpty(product.getType())) {
			if (CmdHelper.isECard(product.getCmd())) {
				return R.drawable.ic_ecard;
			}
			if (product.getCmd() != null && product.getCmd().param != null && "openurl".equals(product.getCmd().command)
					&& "kuyin".equals(product.getCmd().param.type)) {
				return R.drawable.ic_ring;
			}
			return R.drawable.ic_launcher;
		}
		// Typed products map by exact, case-sensitive type string, and unknown types fall back to
		// the launcher icon.
		switch (product.getType()) {
			case "textalbum":
				return R.drawable.ic_home_text;
			case "photobook":
				return R.drawable.ic_photobook;
			case "pailide":
				return R.drawable.ic_polaroid;
			case "musicalbum":
				return R.drawable.ic_music_album;
			case "ecard":
				return R.drawable.ic_ecard;
			case "pintu":
				return R.drawable.ic_collage;
			case "tuwen":
				return R.drawable.ic_article;
			case "mvalbum":
				return R.drawable.ic_home_mv;
			case "chongyin":
				return R.drawable.ic_photo_printing;
			case "namecard":
				return R.drawable.ic_card;
			default:
				return R.drawable.ic_launcher;
		}
	}

	private static void onProductClick(HomeListener listener, MainPageModel.CustomProduct product, View v) {
		listener.onProductSelected(product);
	}

	/**
	 * Removes the given ad view from its parent and from the adapter. The feed ad is matched
	 * first: it lives outside items, so only its adView is cleared and position items.size()+1,
	 * where getItemViewType puts it, is reported removed. That branch runs only with a non-empty
	 * worksList, the only case in which getItemCount counts the ad. Otherwise the matching section
	 * ad row is dropped from items, and its null adView keeps later rebuilds from adding it again.
	 */
	void removeAdView(View v) {
		//移除广告
		if (v == null) {
			return;
		}

		if (v == feedAd.adView && !worksList.isEmpty()) {
			// Detaching from the parent matters because a view that still has a parent cannot be
			// added to another ViewGroup.
			if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			feedAd.adView = null;
			notifyItemRemoved(items.size()+1);
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			HomeItem homeItem = items.get(i);
			// Only TYPE_AD rows are searched. Matching is by identity, and the loop stops at the
			// first match.
			if (HomeItem.TYPE_AD == homeItem.getViewType() && homeItem instanceof ExpressAdItem) {
				ExpressAdItem adItem = (ExpressAdItem) homeItem;
				if (v == adItem.adView) {
					if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
						((ViewGroup) v.getParent()).removeView(v);
					}
					adItem.adView=null;
					items.remove(i);
					notifyItemRemoved(i);
					break;
				}
			}
		}
	}

	/**
	 * With singleSystem, the first three views go in order to the music album, text album and
	 * photo book slots, and any slot beyond the list size stays cleared, so two views leave
	 * photoBookAd empty. Otherwise only the first view is used, as the feed ad after the first
	 * work, and the section slots keep their current views. Either way the rows are rebuilt and
	 * the whole list refreshed, since section ads shift every row after them.
	 */
	void setAdViews(List<? extends View> viewList,boolean singleSystem) {
		if (viewList == null || viewList.isEmpty()) {
			return;
		}

		if(singleSystem){
			musicAlbumAd.adView=null;
			textAlbumAd.adView=null;
			photoBookAd.adView=null;

			// 分别为首页三个广告位赋值
			for (int i = 0; i < 3 && i < viewList.size(); i++) {
				switch (i) {
					case 0:
						musicAlbumAd.adView = viewList.get(i);
						break;
					case 1:
						textAlbumAd.adView = viewList.get(i);
						break;
					case 2:
						photoBookAd.adView = viewList.get(i);
						break;
				}
			}
		}else {
			// 单广告从列表中取第一个添加
			feedAd.adView = viewList.get(0);
		}

		rebuildItems();
		// 通知适配器数据已更改
		notifyDataSetChanged();
	}

	/**
	 * Passes null pages to the header banner. Does nothing if no header has been bound yet or the
	 * banner has been collected.
	 */
	public void releaseBanner() {
		if (bannerRef != null) {
			ConvenientBanner<MainPageModel.MainBanner> banner = bannerRef.get();
			if (banner != null) {
				banner.setPages(null, null);
			}
		}
	}

	/**
	 * Pauses the header banner's auto-scroll. Like the other banner controls, this is a no-op
	 * without a live banner reference.
	 */
	public void stopBannerTurning() {
		if (bannerRef != null) {
			ConvenientBanner<MainPageModel.MainBanner> banner = bannerRef.get();
			if (banner != null) {
				banner.stopTurning();
			}
		}
	}

	/**
	 * Resumes auto-scroll with the same 15000 ms interval that bindBanner uses.
	 */
	public void startBannerTurning() {
		if (bannerRef != null) {
			ConvenientBanner<MainPageModel.MainBanner> banner = bannerRef.get();
			if (banner != null) {
				banner.startTurning(15000);
			}
		}
	}

	/**
	 * Rebuilds the rows from the new model but sends no change notification itself. A later
	 * notifyDataSetChanged, such as the one in setWorksList or setAdViews, makes the RecyclerView
	 * pick up the change.
	 */
	public void setModel(MainPageModel model) {
		this.model = model;
		rebuildItems();
	}

	/**
	 * Replaces the tail. The works title is appended to items the first time a non-empty list
	 * arrives. An empty or null list clears the works but leaves any title in place until the next
	 * rebuild, and the method ends with a full refresh.
	 */
	public void setWorksList(List<SocialWorksMode> works) {
		worksList.clear();
		if (works != null && !works.isEmpty()) {
			if(!worksTitleAdded){
				worksTitleAdded=true;
				items.add(new WorksTitleItem("热门作品"));
			}
			worksList.addAll(works);
		}
		notifyDataSetChanged();
	}

	/**
	 * Maps a work back to its adapter position: items.size() + index, plus one for any work after
	 * the first when the feed ad is shown. For example, 12 fixed rows and a feed ad put work 0 at
	 * 12, the ad at 13 and work 2 at 15. indexOf uses equals, so the instance or an equal one must
	 * already be in worksList.
	 */
	public void notifyWorkChanged(SocialWorksMode m) {
		if (m==null) {
			return;
		}
		int index = worksList.indexOf(m);
		if (index!=-1) {
			notifyItemChanged(index+items.size()+(index>0?feedAdCount():0));
		}
	}

	/**
	 * An empty items list shows nothing, whatever worksList holds. Otherwise the count is fixed
	 * rows plus works, plus the feed ad only when at least one work exists: 12 + 5 + 1 = 18.
	 */
	@Override
	public int getItemCount() {
		if (items.isEmpty()) {
			return 0;
		}
		return items.size() + worksList.size()+(worksList.isEmpty()?0:feedAdCount());
	}

	private int feedAdCount(){
		return feedAd.hasAdView()?1:0;
	}

	/**
	 * Fixed rows report their own type. In the tail, position items.size()+1, right after the
	 * first work, is the feed ad when one is set; every other tail position is a work, so without
	 * an ad, work 1 sits at items.size()+1.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position < items.size()) {
			return items.get(position).getViewType();
		}

		if(position==items.size()+1 && feedAd.hasAdView()){
			return HomeItem.TYPE_AD2;
		}
		return HomeItem.TYPE_WORKS;
	}

	/**
	 * Inserts at the old item count and reports the exact growth. If worksList was empty and a
	 * feed ad is set, the growth includes the ad: three works appended after 10 rows insert 4
	 * positions starting at 10. This method does not add the works title row.
	 */
	public void appendWorks(List<SocialWorksMode> works) {
		if (works == null || works.isEmpty()) {
			return;
		}
		int n = getItemCount();
		worksList.addAll(works);
		notifyItemRangeInserted(n, getItemCount() - n);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Binding a holder that was parked in recycledHeader claims it, so onCreateViewHolder
		// cannot hand the same instance out a second time.
		if (holder == recycledHeader) {
			recycledHeader = null;
		}
		// Position 0 is bound as the header only if the holder really is a HeaderViewHolder. Other
		// fixed rows bind by the type of items[position], and the casts rely on onCreateViewHolder
		// having built the matching holder for that type.
		if (position == 0 && !items.isEmpty() && holder instanceof HeaderViewHolder) {
			bindHeader((HeaderViewHolder) holder);
		} else if (position < items.size()) {
			HomeItem homeItem = items.get(position);
			switch (homeItem.getViewType()) {
				case HomeItem.TYPE_CATEGORY:
					CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
					categoryViewHolder.bind(true, homeItem instanceof CategoryItem ? (CategoryItem) homeItem : null, listener);
					break;
				case HomeItem.TYPE_TEMPLATES:
					TemplateViewHolder templateViewHolder = (TemplateViewHolder) holder;
					templateViewHolder.bind(homeItem instanceof TemplateRowItem?(TemplateRowItem)homeItem:null,
							coverOptions, listener);
					break;
				case HomeItem.TYPE_WORKS_TITLE:
					WorksTitleViewHolder worksTitleViewHolder = (WorksTitleViewHolder) holder;
					BaseActivity.setTextSafe(worksTitleViewHolder.titleView,items.get(position).getTitle());
					break;
				case HomeItem.TYPE_TEMPLATE_BOOK:
					TemplateBookViewHolder templateBookViewHolder = (TemplateBookViewHolder) holder;
					templateBookViewHolder.bind(homeItem instanceof TemplateRowItem?(TemplateRowItem)homeItem:null,
							coverOptions, listener);
					break;
				case HomeItem.TYPE_BANNER:
					BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
					if (items.get(position) instanceof BannerItem) {
						BannerItem item2=(BannerItem)items.get(position);
						if(item2==null || item2.banner==null){
							break;
						}
						bannerViewHolder.itemView.setOnClickListener(v -> onActiveBannerClick(item2,v));
						// Positive width and height go to setRatio with DATUM_WIDTH. A banner
						// missing either value keeps the view's existing ratio settings.
						if(item2.banner.getWidth()>0 && item2.banner.getHeight()>0){
							bannerViewHolder.bannerImage.setRatio(RatioDatumMode.DATUM_WIDTH, item2.banner.getWidth(),item2.banner.getHeight());
						}
						ImageLoader.getInstance().displayImage(item2.banner.getImageUrl(), bannerViewHolder.bannerImage,horizontalCoverOptions);
					}
					break;
				case HomeItem.TYPE_AD:
					ExpressAdViewHolder expressAdViewHolder = (ExpressAdViewHolder) holder;
					HomeItem homeItem1 = items.get(position);
					if(homeItem1 instanceof ExpressAdItem){
						expressAdViewHolder.itemView.setVisibility(View.VISIBLE);
						expressAdViewHolder.bindAd((ExpressAdItem) homeItem1);
					}else {
						//一般到达不了此处，用于清空和隐藏广告界面
						((ViewGroup) expressAdViewHolder.itemView).removeAllViews();
						expressAdViewHolder.itemView.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		} else {
			//信息流广告
			int viewType=getItemViewType(position);
			if(HomeItem.TYPE_AD2==viewType){
				SecondExpressAdViewHolder expressAdViewHolder = (SecondExpressAdViewHolder) holder;
				expressAdViewHolder.bindAd(feedAd);
			}else{
				WorksViewHolder worksViewHolder = (WorksViewHolder) holder;
				// Tail index. Position items.size() is work 0, and beyond it one more is
				// subtracted when the feed ad exists: with 10 rows and an ad, position 12 gives 12
				// − 10 − 1 = 1.
				int worksIndex = position > items.size() ?
						(position - items.size() - (feedAd.hasAdView() ? 1 : 0)) : (position - items.size());
				SocialWorksMode work = worksList.get(worksIndex);
				// A null work returns early, leaving the holder showing whatever it displayed
				// last.
				if (work == null) {
					return;
				}
				ImageLoader.getInstance().displayImage(work.getAvatarUrl(), worksViewHolder.avatarView, avatarOptions);
				BaseActivity.setTextSafe(worksViewHolder.nicknameView, work.getNickname());
				ImageLoader.getInstance().displayImage(work.getCoverUrl(), worksViewHolder.iconView, horizontalCoverOptions);
				if (work.isPlayable()) {
					worksViewHolder.playTipView.setVisibility(View.VISIBLE);
				} else {
					worksViewHolder.playTipView.setVisibility(View.INVISIBLE);
				}
				BaseActivity.setTextSafe(worksViewHolder.titleView, work.getTitle());
				// Each count is formatted by StringUtils.formatCount and followed by its views,
				// likes or comments label.
				BaseActivity.setTextSafe(worksViewHolder.scanView, StringUtils.formatCount(work.getScanCount()) + " 浏览");
				BaseActivity.setTextSafe(worksViewHolder.likeView, StringUtils.formatCount(work.getLikeCount()) + " 点赞");
				BaseActivity.setTextSafe(worksViewHolder.commentView, StringUtils.formatCount(work.getCommentCount()) + " 评论");
				// INVISIBLE rather than GONE keeps the group label's space, so the row layout does
				// not shift for works without a group.
				if (TextUtils.isEmpty(work.getGroupName())) {
					worksViewHolder.groupView.setVisibility(View.INVISIBLE);
				} else {
					worksViewHolder.groupView.setVisibility(View.VISIBLE);
				}
				BaseActivity.setTextSafe(worksViewHolder.groupView, work.getGroupName());
				// One listener instance serves every clickable view here, and WorksClickListener
				// tells the views apart by id.
				WorksClickListener clickListener = new WorksClickListener(work, listener);
				worksViewHolder.likeView.setSelected(work.isLiked());
				worksViewHolder.groupView.setOnClickListener(clickListener);
				worksViewHolder.likeView.setOnClickListener(clickListener);
				worksViewHolder.itemView.setOnClickListener(clickListener);
				worksViewHolder.shareView.setOnClickListener(clickListener);
				worksViewHolder.avatarView.setOnClickListener(clickListener);
				worksViewHolder.nicknameView.setOnClickListener(clickListener);
			}
		}
	}

	/**
	 * Inflates the layout for each view type. TYPE_HEADER and any unknown type fall through to the
	 * header branch, where a parked header holder is reused only for a real TYPE_HEADER request.
	 */
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		switch (viewType) {
			case HomeItem.TYPE_CATEGORY:
				View catView = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.item_home_category, parent, false);
				return new CategoryViewHolder(catView);
			case HomeItem.TYPE_WORKS_TITLE:
				View worksTitleView = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.item_home_works_category, parent, false);
				return new WorksTitleViewHolder(worksTitleView);
			case HomeItem.TYPE_WORKS:
				View worksView = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.item_home_works, parent, false);
				return new WorksViewHolder(worksView);
			case HomeItem.TYPE_TEMPLATE_BOOK:
				View templateBookView = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.item_home_template_book, parent, false);
				return new TemplateBookViewHolder(templateBookView);
			case HomeItem.TYPE_TEMPLATES:
				View templateView = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.item_home_templates, parent, false);
				return new TemplateViewHolder(templateView);
			case HomeItem.TYPE_BANNER:
				View bannerView = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.item_home_active_banner, parent, false);
				return new BannerViewHolder(bannerView);
			case HomeItem.TYPE_AD:
				View adView = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.item_express_ad, parent, false);
				return new ExpressAdViewHolder(adView);
			case HomeItem.TYPE_AD2:
				View adView2 = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.item_express_ad2, parent, false);
				return new SecondExpressAdViewHolder(adView2);
			case HomeItem.TYPE_HEADER:
			default:
				if (recycledHeader != null && viewType == HomeItem.TYPE_HEADER) {
					HeaderViewHolder holder = recycledHeader;
					recycledHeader = null;
					return holder;
				}
				View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_header, parent, false);
				return new HeaderViewHolder(headerView);
		}
	}

	/**
	 * Parks recycled header holders so the next header creation reuses them, banner included,
	 * instead of inflating a new header.
	 */
	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		if (holder instanceof HeaderViewHolder) {
			this.recycledHeader = (HeaderViewHolder) holder;
		}
	}

	/**
	 * star1 to star12 are the product icon slots. The first eight are always used; the last four
	 * sit inside moreIcons, which bindProductIcons shows only when there are more than eight
	 * products.
	 */
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		ConvenientBanner<MainPageModel.MainBanner> banner;
		ImageView star1,star2,star3,star4,star5,star6,star7,star8;
		ImageView star9,star10,star11,star12;
		LinearLayout moreIcons;

		HeaderViewHolder(View v) {
			super(v);
			findViews(v);
		}

		private void findViews(View v) {
			this.banner = (ConvenientBanner<MainPageModel.MainBanner>)v.findViewById(R.id.convenientBanner);
			this.star1=(ImageView)v.findViewById(R.id.start_1);
			this.star2=(ImageView)v.findViewById(R.id.start_2);
			this.star3=(ImageView)v.findViewById(R.id.start_3);
			this.star4=(ImageView)v.findViewById(R.id.start_4);
			this.star5=(ImageView)v.findViewById(R.id.start_5);
			this.star6=(ImageView)v.findViewById(R.id.start_6);
			this.star7=(ImageView)v.findViewById(R.id.start_7);
			this.star8=(ImageView)v.findViewById(R.id.start_8);
			this.star9=(ImageView)v.findViewById(R.id.start_9);
			this.star10=(ImageView)v.findViewById(R.id.start_10);
			this.star11=(ImageView)v.findViewById(R.id.start_11);
			this.star12=(ImageView)v.findViewById(R.id.start_12);
			this.moreIcons=(LinearLayout)v.findViewById(R.id.layout_more_icons);
		}
	}

	public static class CategoryViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView moreView;

		CategoryViewHolder(View v) {
			super(v);
			findViews(v);
		}

		private void findViews(View v) {
			this.titleView = (TextView)v.findViewById(R.id.titleView);
			this.moreView = (TextView)v.findViewById(R.id.moreTipView);
		}

		private static void notifyMoreClick(HomeListener listener, CategoryItem item, View view) {
			if (listener == null) {
				return;
			}
			listener.onSectionMore(item.categoryKey);
		}

		/**
		 * A null item hides the whole row. easyMode true shows moreText and wires it to
		 * onSectionMore with the item's categoryKey, while false hides the link but keeps its
		 * space; onBindViewHolder always passes true.
		 */
		public void bind(boolean easyMode, CategoryItem item, HomeListener listener) {
			if (item == null) {
				itemView.setVisibility(View.GONE);
				return;
			}

			itemView.setVisibility(View.VISIBLE);
			titleView.setText(StringUtils.nullToEmpty(item.title));
			if (easyMode) {
				moreView.setText(StringUtils.nullToEmpty(item.moreText));
				moreView.setOnClickListener(v -> notifyMoreClick(listener, item, v));
				this.moreView.setVisibility(View.VISIBLE);
			} else {
				this.moreView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Routes by the clicked view's id. Like, group and share each have their own callback, avatar
	 * and nickname both open the author, and any other view, such as the item root, opens the
	 * work.
	 */
	private static class WorksClickListener implements View.OnClickListener {

		final SocialWorksMode work;
		final HomeListener listener;

		WorksClickListener(SocialWorksMode w, HomeListener l) {
			work = w;
			listener = l;
		}

		@Override
		public void onClick(View v) {
			if (listener == null) {
				return;
			}
			int id = v.getId();
			if (id == R.id.txt_like_view) {
				listener.onWorkLike(work);
			} else if (id == R.id.txt_group_view) {
				listener.onWorkGroup(work);
			} else if (id == R.id.shareView) {
				listener.onWorkShare(work);
			} else if (id == R.id.img_avatar || id==R.id.txt_nickname_view) {
				listener.onWorkAuthorClick(work);
			} else {
				listener.onWorkItemClick(work);
			}
		}
	}

	/**
	 * Hosts a section ad in a root that must be a ViewGroup. With an ad, the root and the ad view
	 * go to AdViewHelper.applyStyle; without one, the root is emptied so a recycled holder drops
	 * its old ad.
	 */
	public static class ExpressAdViewHolder extends RecyclerView.ViewHolder {
		ExpressAdViewHolder(View v) {
			super(v);
		}

		public void bindAd(@NonNull ExpressAdItem item) {
			if(item.hasAdView()){
				AdViewHelper.applyStyle((ViewGroup) itemView, item.adView);
			}else {
				((ViewGroup) this.itemView).removeAllViews();
			}
		}
	}

	/**
	 * Binds like ExpressAdViewHolder but is inflated from item_express_ad2, for the feed ad in the
	 * works tail.
	 */
	public static class SecondExpressAdViewHolder extends RecyclerView.ViewHolder {
		SecondExpressAdViewHolder(View v) {
			super(v);
		}

		public void bindAd(@NonNull ExpressAdItem item) {
			if(item.hasAdView()){
				AdViewHelper.applyStyle((ViewGroup) itemView, item.adView);
			}else {
				((ViewGroup) this.itemView).removeAllViews();
			}
		}
	}

	public static class TemplateViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Per-slot lists let bind address a cover, title or tip by index 0 to 2. Their order
		 * follows the layout ids imageView0–2, titleView0–2, vipTipView0–2 and newTipView0–2.
		 */
		ArrayList<ImageView> covers = new ArrayList<>();
		ArrayList<View> vipTips = new ArrayList<>();
		ArrayList<View> newTips = new ArrayList<>();
		ArrayList<TextView> titles = new ArrayList<>();

		ImageView cover0, cover1, cover2;
		TextView title0, title1, title2;

		View vipTip0, vipTip1,vipTip2;
		View newTip0, newTip1,newTip2;

		TemplateViewHolder(View v) {
			super(v);
			findViews(v);
			covers.add(cover0);
			covers.add(cover1);
			covers.add(cover2);
			vipTips.add(vipTip0);
			vipTips.add(vipTip1);
			vipTips.add(vipTip2);
			newTips.add(newTip0);
			newTips.add(newTip1);
			newTips.add(newTip2);
			titles.add(title0);
			titles.add(title1);
			titles.add(title2);
		}
		private void findViews(View v){
			this.cover0 = (ImageView)v.findViewById(R.id.imageView0);
			this.cover1 = (ImageView)v.findViewById(R.id.imageView1);
			this.cover2 = (ImageView)v.findViewById(R.id.imageView2);
			this.vipTip0= v.findViewById(R.id.vipTipView0);
			this.vipTip1= v.findViewById(R.id.vipTipView1);
			this.vipTip2= v.findViewById(R.id.vipTipView2);
			this.newTip0= v.findViewById(R.id.newTipView0);
			this.newTip1= v.findViewById(R.id.newTipView1);
			this.newTip2= v.findViewById(R.id.newTipView2);
			this.title0 = (TextView)v.findViewById(R.id.titleView0);
			this.title1 = (TextView)v.findViewById(R.id.titleView1);
			this.title2 = (TextView)v.findViewById(R.id.titleView2);
		}
		private static void notifyEntryClick(HomeListener listener,TemplateEntry entry, View v) {
			if (listener==null) {
				return;
			}
			listener.onTemplateClick(entry);
		}
		/**
		 * Fills up to three slots from the row. Slots past the entry count, and null entries,
		 * become GONE entirely, tips included. Filled slots show cover and title and wire the
		 * cover to onTemplateClick. For example, a row of two entries shows slots 0 and 1 and
		 * removes slot 2.
		 */
		public void bind(TemplateRowItem item, @NonNull DisplayImageOptions options, HomeListener listener) {
			if (item == null || item.getEntries()==null || item.getEntries().isEmpty()) {
				itemView.setVisibility(View.GONE);
				return;
			}
			itemView.setVisibility(View.VISIBLE);

			int count=item.getEntries().size();
			for (int i=0;i<ITEMS_PER_BLOCK;i++) {
				if (i>=count ) {
					covers.get(i).setVisibility(View.GONE);
					titles.get(i).setVisibility(View.GONE);
					vipTips.get(i).setVisibility(View.GONE);
					newTips.get(i).setVisibility(View.GONE);
				} else {
					ImageView cover = covers.get(i);
					TextView title = titles.get(i);
					View vipTip = vipTips.get(i);
					View newTip = newTips.get(i);
					TemplateEntry entry = (TemplateEntry) item.getEntries().get(i);
					if (entry == null) {
						cover.setVisibility(View.GONE);
						title.setVisibility(View.GONE);
						vipTip.setVisibility(View.GONE);
						newTip.setVisibility(View.GONE);
					} else {
						ImageLoader.getInstance().displayImage(entry.coverUrl, cover, options);
						title.setText(StringUtils.nullToEmpty(entry.title));
						cover.setVisibility(View.VISIBLE);
						title.setVisibility(View.VISIBLE);
						cover.setOnClickListener(v -> notifyEntryClick(listener,entry, v));

						// A vipLevel above 0 counts as VIP. Photo book, MV and product entries are
						// built with 0, so their VIP tip never shows.
						vipTip.setVisibility(entry.vipLevel>0?View.VISIBLE:View.INVISIBLE);
						newTip.setVisibility(entry.isNew?View.VISIBLE:View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Photo book row. Each slot's container is shown or hidden as a unit rather than hiding its
	 * parts one by one.
	 */
	public static class TemplateBookViewHolder extends RecyclerView.ViewHolder {
		View container0, container1, container2;
		ImageView cover0, cover1, cover2;
		TextView title0, title1, title2;
		ArrayList<View> containers = new ArrayList<>();
		ArrayList<ImageView> covers = new ArrayList<>();
		ArrayList<TextView> titles = new ArrayList<>();

		TemplateBookViewHolder(View v) {
			super(v);
			findViews(v);
			containers.add(container0);
			containers.add(container1);
			containers.add(container2);
			covers.add(cover0);
			covers.add(cover1);
			covers.add(cover2);
			titles.add(title0);
			titles.add(title1);
			titles.add(title2);
		}
		private void findViews(View v){
			this.container0 = v.findViewById(R.id.layoutContainer0);
			this.container1 = v.findViewById(R.id.layoutContainer1);
			this.container2 = v.findViewById(R.id.layoutContainer2);
			this.cover0 = (ImageView)v.findViewById(R.id.imageView0);
			this.cover1 = (ImageView)v.findViewById(R.id.imageView1);
			this.cover2 = (ImageView)v.findViewById(R.id.imageView2);
			this.title0 = (TextView)v.findViewById(R.id.titleView0);
			this.title1 = (TextView)v.findViewById(R.id.titleView1);
			this.title2 = (TextView)v.findViewById(R.id.titleView2);
		}
		private static void notifyEntryClick( HomeListener listener,TemplateEntry entry, View v) {
			if (listener==null) {
				return;
			}
			listener.onTemplateClick(entry);
		}
		/**
		 * Unlike TemplateViewHolder, empty slots turn INVISIBLE, so a row of two entries keeps the
		 * third column's space and stays aligned with full rows. Null entries also drop their
		 * click listener; slots past the count keep theirs but are not visible.
		 */
		public void bind(TemplateRowItem item, @NonNull DisplayImageOptions options, HomeListener listener) {
			if (item == null || item.getEntries()==null || item.getEntries().isEmpty()) {
				itemView.setVisibility(View.GONE);
				return;
			}
			itemView.setVisibility(View.VISIBLE);

			int c=item.getEntries().size();
			for (int i=0;i<ITEMS_PER_BLOCK;i++) {
				View layoutContainer = containers.get(i);
				ImageView cover = covers.get(i);
				TextView title = titles.get(i);
				if (i>=c ) {
					layoutContainer.setVisibility(View.INVISIBLE);
				} else {
					TemplateEntry entry = (TemplateEntry) item.getEntries().get(i);
					if (entry == null) {
						layoutContainer.setVisibility(View.INVISIBLE);
						cover.setOnClickListener(null);
					} else {
						ImageLoader.getInstance().displayImage(entry.coverUrl, cover, options);
						title.setText(StringUtils.nullToEmpty(entry.title));
						layoutContainer.setVisibility(View.VISIBLE);
						cover.setOnClickListener(v -> notifyEntryClick(listener,entry, v));
					}
				}
			}
		}
	}

	public static class WorksTitleViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		WorksTitleViewHolder(View v) {
			super(v);
			this.titleView = (TextView) v.findViewById(R.id.titleView);
		}
	}

	/**
	 * The ids bound here must match the ones WorksClickListener checks: txt_like_view,
	 * txt_group_view, shareView, img_avatar and txt_nickname_view.
	 */
	static class WorksViewHolder extends RecyclerView.ViewHolder {
		ImageView avatarView;
		TextView nicknameView;
		ImageView iconView;
		View playTipView;
		TextView titleView;
		TextView scanView;
		TextView likeView;
		TextView commentView;
		TextView groupView;
		View shareView;

		WorksViewHolder(View v) {
			super(v);
			findViews(v);
		}
		private void findViews(View v) {
			this.avatarView = (ImageView)v.findViewById(R.id.img_avatar);
			this.nicknameView = (TextView)v.findViewById(R.id.txt_nickname_view);
			this.iconView = (ImageView)v.findViewById(R.id.item_icon);
			this.playTipView = v.findViewById(R.id.playTipView);
			this.titleView = (TextView)v.findViewById(R.id.txt_title);
			this.scanView = (TextView)v.findViewById(R.id.txt_scan_view);
			this.likeView = (TextView)v.findViewById(R.id.txt_like_view);
			this.commentView = (TextView)v.findViewById(R.id.txt_comment_view);
			this.groupView = (TextView)v.findViewById(R.id.txt_group_view);
			this.shareView = v.findViewById(R.id.shareView);
		}
	}

	/**
	 * Inline banner row. RatioImageView lets onBindViewHolder size the image from the banner's own
	 * width and height.
	 */
	public static class BannerViewHolder extends RecyclerView.ViewHolder {
		RatioImageView bannerImage;
		BannerViewHolder(View v) {
			super(v);
			bannerImage = (RatioImageView)v.findViewById(R.id.imageView);
		}
	}

	/**
	 * Returns the sort key of the last loaded work, or 0 when none are loaded.
	 */
	public long getLastWorkId(){
		if(worksList.isEmpty()){
			return 0;
		}
		SocialWorksMode lastWork = worksList.get(worksList.size() - 1);
		return lastWork.getSortKey();
	}

	/**
	 * Binds up to twelve product shortcuts. Eight slots are used by default, and more than eight
	 * products reveal moreIcons and four more slots. For example, 10 products fill star1 to star10
	 * and leave star11 and star12 as they were, while 15 products show only the first 12. Products
	 * with an image URL load it; the others get getProductIcon's built-in icon.
	 */
	private void bindProductIcons(HeaderViewHolder holder, MainPageModel model) {
		if(holder==null || model==null){
			return;
		}

		ArrayList<MainPageModel.CustomProduct> products=model.getProducts();
		if (products==null || products.isEmpty()) {
			return;
		}

		int n = 0;
		ArrayList<ImageView> iconViews = new ArrayList<>();

		iconViews.add(holder.star1);
		iconViews.add(holder.star2);
		iconViews.add(holder.star3);
		iconViews.add(holder.star4);
		iconViews.add(holder.star5);
		iconViews.add(holder.star6);
		iconViews.add(holder.star7);
		iconViews.add(holder.star8);
		if (products.size() > n + iconViews.size()) {
			holder.moreIcons.setVisibility(View.VISIBLE);
			iconViews.add(holder.star9);
			iconViews.add(holder.star10);
			iconViews.add(holder.star11);
			iconViews.add(holder.star12);
		} else {
			holder.moreIcons.setVisibility(View.GONE);
		}

		for (int i = 0; i < products.size() && i<iconViews.size(); i++) {
			MainPageModel.CustomProduct product = products.get(i);
			ImageView v = iconViews.get(i);
			if (!TextUtils.isEmpty(product.getImageUrl())) {
				ImageLoader.getInstance().displayImage(product.getImageUrl(), v, coverOptions);
			} else {
				v.setImageResource(getProductIcon(product));
			}
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(v1 -> onProductClick(listener, product, v1));
		}
	}

	/**
	 * Sizes the banner to full screen width, scaling the height by the first banner's height over
	 * its width. A 1242×500 banner on a 1080-pixel screen gives 1080 × 500 / 1242 = 434. Without a
	 * valid size it assumes 600/1242, which gives 521 pixels on the same screen.
	 */
	private void bindBanner(HeaderViewHolder holder, MainPageModel model) {
		if (model == null || holder == null) {
			return;
		}
		ConvenientBanner<MainPageModel.MainBanner> banner = holder.banner;
		if (banner==null) {
			return;
		}

		List<MainPageModel.MainBanner> data = model.getBanners();
		if (data == null || data.isEmpty()) {
			return;
		}

		MainPageModel.MainBanner firstBanner = data.get(0);
		DisplayMetrics metrics = banner.getContext().getResources().getDisplayMetrics();

		int bannerHeight;
		if (firstBanner.getWidth()>0 && firstBanner.getHeight()>0) {
			bannerHeight=metrics.widthPixels * firstBanner.getHeight() / firstBanner.getWidth();
		}else {
			bannerHeight = metrics.widthPixels * 600 / 1242;
		}
		banner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
		// Pages, indicator and click handler are reinstalled on every header bind, so the pages
		// follow the current model's banners.
		banner.setPages(
				this::createBannerPage, data)
				.setPageIndicator(new int[]{R.drawable.oval_samll_half_transparency,
						R.drawable.oval_samll_white})
				.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
				.setOnItemClickListener(position -> onBannerClick(data,position));

		// Looping is enabled, and auto-turning starts every 15000 ms only when the banner is not
		// already turning, so a rebind does not restart a running timer.
		banner.setCanLoop(true);
		if(!banner.isTurning()) {
			banner.startTurning(15000);
		}
	}
}
