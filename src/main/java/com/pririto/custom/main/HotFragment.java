/*
 * Shows a product list in a pull-to-refresh grid: one auto-rotating banner row if banners exist,
 * then one row per sub-banner, then product cards, with more pages fetched when the user pushes at
 * the bottom. loadProducts enqueues a Retrofit request and posts the outcome to the handler as one
 * of the MSG_ codes, and onMessageReceived updates the adapter, the push-loading switch and the
 * error tip. The loading flag allows one request at a time and is cleared by each of the three
 * message cases. Once data has loaded, the inflated root view is kept across view destruction, and
 * the last result is saved in the instance state and reused if it is under thirty minutes old.
 */
package com.pririto.custom.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.config.FeatureFlags;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.model.HotItem;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.view.RatioDatumMode;
import com.pririto.custom.view.RatioImageView;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HotFragment extends BaseFragment {
    /**
     * Receives the MSG_ codes posted by loadProducts and by the load-more listener;
     * onMessageReceived switches on the same codes.
     */
    private final WeakMessageHandler handler = new WeakMessageHandler(this);

    private static final String TAG = "g1";
    /**
     * Sent to the server as count; a page with fewer items than this is treated as the last one
     * and turns push loading off.
     */
    private static final int PAGE_SIZE = 50;

    private static final int MSG_REFRESH_OK = 12;
    private static final int MSG_MORE_OK = 13;
    private static final int MSG_FAILED = 14;

    /**
     * Set by loadProducts just before a request and cleared in every onMessageReceived case; while
     * it is true, further loads and retry taps do nothing.
     */
    private boolean loading = false;
    /**
     * True when onCreateView returns the retained rootView, which tells onActivityCreated that the
     * adapter already holds data and must not be reloaded.
     */
    private boolean viewReused = false;

    private PullLoadMoreRecyclerView recyclerView;
    private HotAdapter adapter;
    private View errorTip;
    private View rootView;

    private int dividerSpace;
    /**
     * Set by the first successful refresh; onDestroyView keeps rootView only when this is true, so
     * a view that never got data is inflated again.
     */
    private boolean loaded;
    private HotProducts products;
    private boolean showBack;
    private CmdHelper.CmdActionHandler cmdHelper;

    private static final String SHOW_BACK_KEY = "KEY_SHOW_BACK";
    private static final String SAVE_DATA_KEY = "KEY_SAVE_DATA";
    private static final String SAVE_TIME_KEY = "KEY_SAVE_TIME";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes; the l suffix makes the constant a
     * long.
     */
    private static final long CACHE_VALID_MS = 30 * 60 * 1000l;
    /**
     * Set by restoreCache and read straight afterwards in onActivityCreated.
     */
    private boolean cacheValid = false;

    /**
     * showBack travels in the arguments so that it survives recreation; onCreate reads it back
     * before initViews needs it.
     */
    public static HotFragment newInstance(boolean showBack) {

        Bundle args = new Bundle(1);
        args.putBoolean(SHOW_BACK_KEY, showBack);

        HotFragment fragment = new HotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refreshData() {
        refresh();
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        Activity activity = this.getActivity();
        // The fake status bar height is set to zero only when the host is MainActivity; any other
        // host is left alone.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setFakeBarHeight(0);
        }
    }

    @Override
    public void onMessageReceived(Message message) {
        if (message == null) return;
        switch (message.what) {
            // A first-page result replaces everything shown. A full page suggests that more may
            // follow: 50 items turn push loading on, while 49 items or no list turn it off.
            case MSG_REFRESH_OK: {
                recyclerView.setPullLoadMoreCompleted();
                loading = false;
                // Kept in the field so onSaveInstanceState can save it and onActivityCreated can
                // reuse it.
                products = (HotProducts) message.obj;
                if (products != null && products.items != null && products.items.size() >= PAGE_SIZE) {
                    recyclerView.setPushRefreshEnable(true);
                } else {
                    recyclerView.setPushRefreshEnable(false);
                }
                adapter.setData(products);
                errorTip.setVisibility(View.GONE);
                loaded = true;
            }
            break;

            // loadProducts posts MSG_MORE_OK only with non-null data, so the cast never sees null.
            // A short page ends paging, shows a toast, and its items are still appended.
            case MSG_MORE_OK: {
                recyclerView.setPullLoadMoreCompleted();
                loading = false;
                List<HotItem> list = ((HotProducts) message.obj).items;
                if (list != null) {
                    if (list.size() < PAGE_SIZE) {
                        recyclerView.setPushRefreshEnable(false);
                        showShortToast("全部加载完毕");
                    }
                    if (adapter != null) {
                        adapter.appendItems(list);
                    }
                }
                errorTip.setVisibility(View.GONE);
            }
            break;

            // obj carries the server's result description when there was one. The error tip
            // appears only when nothing is shown, so a failed page load over existing items only
            // shows a toast.
            case MSG_FAILED: {
                recyclerView.setPullLoadMoreCompleted();
                loading = false;
                if (message.obj == null) {
                    showShortToast("刷新失败");
                } else {
                    showShortToast("刷新失败," + message.obj);
                }

                if (adapter != null) {
                    if ((adapter.getItemCount()) > 0) {
                        errorTip.setVisibility(View.GONE);
                    } else {
                        errorTip.setVisibility(View.VISIBLE);
                    }
                } else {
                    errorTip.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
    }

    /**
     * Key 0 asks for the first page, which replaces the current data.
     */
    private void refresh() {
        loadProducts(0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        AppConstants.logError(TAG, "onCreate" + savedInstanceState);
        Bundle args = getArguments();
        // Read here because initViews, which runs from onCreateView, decides from it whether to
        // show the back button.
        showBack = (args != null) && args.getBoolean(SHOW_BACK_KEY);
        cmdHelper = new CmdHelper.CmdActionHandler(getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConstants.logError(TAG, "onActivityCreated" + savedInstanceState);
        // A retained view already has its data in the adapter. A freshly inflated one takes saved
        // products if they are recent enough, and otherwise requests the first page.
        if (!viewReused) {
            restoreCache(savedInstanceState);
            if (cacheValid && products != null) {
                AppConstants.logError(TAG, "is valid");
                adapter.setData(products);
            } else {
                AppConstants.logError(TAG, "is invalid");
                refresh();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppConstants.logError(TAG, "onCreateView" + savedInstanceState);
        // The view is inflated only once per fragment instance while it is retained. A returned
        // view that still has a parent is removed from it first, because Android refuses to add a
        // view that already has a parent.
        viewReused = (null != rootView);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tab_hot, container, false);
            initViews(rootView);
            viewReused = false;
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppConstants.logError(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppConstants.logError(TAG, "onDestroyView");
        // Without data the view is dropped so the next onCreateView builds it afresh; with data it
        // is kept and reused.
        if (!loaded) {
            rootView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppConstants.logError(TAG, "onDetach");
        super.onDetach();
    }

    private void initViews(View view) {
        if (showBack) {
            View back = view.findViewById(R.id.btn_titlebar_back);
            if (back != null) {
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
            }
        }

        // In the mall build the title is replaced; the view is looked up defensively because the
        // layout may lack it.
        if (FeatureFlags.isMallVersion()) {
            TextView titleText = (TextView) view.findViewById(R.id.txt_hot_title);
            if (titleText != null) {
                titleText.setText("商城");
            }
        }
        recyclerView = view.findViewById(R.id.pullLoadMoreRecyclerView);
        errorTip = view.findViewById(R.id.txt_net_error_tip);
        dividerSpace = getResources().getDimensionPixelSize(R.dimen.like_item_divider_span);
        // The network error tip starts hidden and is shown only by a failed load with nothing on
        // screen.
        if (errorTip.getVisibility() == View.VISIBLE) {
            errorTip.setVisibility(View.GONE);
        }

        int column = getResources().getInteger(R.integer.hot_item_column);

        recyclerView.setRefreshing(false); // 初始不刷新
        recyclerView.setPullRefreshEnable(true);
        recyclerView.setPushRefreshEnable(true);
        recyclerView.setFooterViewText("loading");

        // Banner and sub-banner rows fill every column and products take one cell. For example,
        // with 2 columns the banner spans 2 and products sit two per row. adapter is assigned
        // further down, and the lookup is queried only during layout.
        GridLayoutManager.SpanSizeLookup sizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                if (type == HotAdapter.TYPE_BANNER || type == HotAdapter.TYPE_SUB_BANNER) {
                    return column;
                }
                return 1;
            }
        };

        GridLayoutManager manager = new GridLayoutManager(view.getContext(), column);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        manager.setSpanSizeLookup(sizeLookup);
        recyclerView.getRecyclerView().setLayoutManager(manager);
        GridSpacingDecoration decoration = new GridSpacingDecoration(column, dividerSpace, true);
        // The decoration gets the same lookup so that its spacing matches the full-width rows.
        decoration.setSpanSizeLookup(sizeLookup);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setOnPullLoadMoreListener(new HotLoadMoreListener());
        errorTip.setOnClickListener(this::onRetryClick);

        adapter = new HotAdapter();
        adapter.setListener(new HotAdapter.HotItemListener() {
            @Override
            public void onHotItemClick(HotItem item) {
                if (item == null) return;
                final String key = item.getProductKey();
                ProductDetailActivity.start(getActivity(), item.getProductId(), item.getItemId(), key, "商品详情", null, 0);
            }

            // A banner that carries a non-empty command is dispatched through CmdHelper; otherwise
            // its URL is opened.
            @Override
            public void onBannerTap(MainPageModel.MainBanner banner) {
                CmdHelper.CmdDetail detail = banner.getCmd();
                if (detail != null && !TextUtils.isEmpty(detail.command)) {
                    CmdHelper.dispatch(detail, handler, cmdHelper);
                } else {
                    openUrl(banner.getUrl());
                }
            }
        });
        BaseActivity.disableItemAnimation(recyclerView.getRecyclerView());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only URLs that start with http in any letter case (so https too) are opened; others, and all
     * URLs before onCreate has built cmdHelper, are ignored.
     */
    private void openUrl(String url) {
        if (null == cmdHelper) return;
        if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http")) {
            cmdHelper.onOpenUrl(url, 1, false, true, null);
        }
    }

    /**
     * Retry taps are ignored while a request is pending, so the tip cannot start a second load.
     */
    private void onRetryClick(View view) {
        if (!loading) {
            errorTip.setVisibility(View.GONE);
            refresh();
        }
    }

    /**
     * key 0 loads the first page and replaces everything. Any other key is the item id of the last
     * shown product, and the next page is appended after it. With a request pending it returns
     * without posting any message. With no network it posts MSG_FAILED and returns.
     */
    private void loadProducts(final long key) {
        if (loading) return;
        if (!BApp.isNetworkAvailable()) {
            handler.sendEmptyMessage(MSG_FAILED);
            return;
        }
        // The flag is set only after the network check, so the no-network path never leaves it
        // stuck.
        loading = true;
        // The spinner is forced on only for a first-page load, and only when a pull gesture has
        // not already started it.
        if (0 == key) {
            if (null != recyclerView && !recyclerView.isRefresh()) {
                recyclerView.setRefreshing(true);
            }
        }

        // A client is built on each call, using the shared OkHttp client and the Gson
        // configuration from CmdHelper.
        Retrofit client = new Retrofit.Builder()
                .baseUrl("https://api.shop.example/")
                .addConverterFactory(GsonConverterFactory.create(CmdHelper.buildGson()))
                .client(OkHttpUtil.getClient())
                .build();

        ApiService service = client.create(ApiService.class);

        Map<String, Object> params = DataHelper.createParams();
        params.put("key", key);
        params.put("count", PAGE_SIZE);

        Call<ResultData<HotProducts>> call = service.getmallfirstpage(params);
        call.enqueue(new Callback<ResultData<HotProducts>>() {
            @Override
            public void onFailure(@NotNull Call<ResultData<HotProducts>> call, @NotNull Throwable t) {
                t.printStackTrace();
                handler.sendEmptyMessage(MSG_FAILED);
            }

            @Override
            public void onResponse(@NotNull Call<ResultData<HotProducts>> call, @NotNull Response<ResultData<HotProducts>> response) {
                try {
                    String msg = null;
                    ResultData<HotProducts> res = response.body();
                    // Success needs a body, a success flag and non-null data. Any other response
                    // posts MSG_FAILED with the server's description, or null when the body is
                    // missing.
                    if (res != null && res.isSuccess() && res.data != null) {
                        int msgType;
                        if (0 != key) {// 分页
                            msgType = MSG_MORE_OK;
                        } else {
                            msgType = MSG_REFRESH_OK;
                        }
                        handler.sendMessage(handler.obtainMessage(msgType, res.data));
                        return;
                    }
                    msg = res != null ? res.getResultDesc() : null;
                    handler.sendMessage(handler.obtainMessage(MSG_FAILED, msg));
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppConstants.logError(TAG, "onSaveInstanceState");
        // The save time is always written, even without data; restoreCache compares against it.
        outState.putLong(SAVE_TIME_KEY, System.currentTimeMillis());
        if (products != null) {
            outState.putParcelable(SAVE_DATA_KEY, products);
            AppConstants.logError(TAG, "onSaveInstanceState true");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * getLong returns 0 for a missing time, so the age is huge and the cache counts as stale.
     * Saved 10 minutes ago: 600,000 < 1,800,000, so the data is valid.
     */
    private void restoreCache(Bundle savedInstanceState) {
        cacheValid = false;
        if (savedInstanceState != null) {
            long time = savedInstanceState.getLong(SAVE_TIME_KEY);
            if ((System.currentTimeMillis() - time < CACHE_VALID_MS)) {
                try {
                    HotProducts data = savedInstanceState.getParcelable(SAVE_DATA_KEY);
                    if (data != null) {
                        products = data;
                        cacheValid = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cacheValid = false;
                }
            } else {
                AppConstants.logError(TAG, "data is out of time");
            }
        }
        if (cacheValid) {
            AppConstants.logError(TAG, "data cache is valid");
        }
    }

    /**
     * Flattens the data into one list. Position 0 is the banner carousel when any banners exist,
     * the next subBanners.size() positions are sub-banners, and the rest are products. With 3
     * banners, 2 sub-banners and 10 items there are 1 + 2 + 10 = 13 rows, and position 5 binds
     * items[5 − 1 − 2] = items[2].
     */
    private static class HotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_BANNER = 0;
        private static final int TYPE_SUB_BANNER = 1;
        private static final int TYPE_ITEM = 2;

        private final ArrayList<MainPageModel.MainBanner> banners = new ArrayList<>();
        private final ArrayList<MainPageModel.MainBanner> subBanners = new ArrayList<>();
        private final ArrayList<HotItem> items = new ArrayList<>();

        /**
         * RGB_565 uses two bytes per pixel instead of four; the same placeholder is used for
         * loading, an empty URL and failure.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_loading)
                .showImageOnFail(R.drawable.ic_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        /**
         * Copies the product options and swaps only the loading and failure placeholders for
         * banner images.
         */
        private DisplayImageOptions bannerOptions = new DisplayImageOptions.Builder()
                .cloneFrom(options)
                .showImageOnLoading(R.drawable.default_img_bg_h)
                .showImageOnFail(R.drawable.default_img_bg_h)
                .build();

        private HotItemListener listener;

        public static class ItemViewHolder extends RecyclerView.ViewHolder {
            FrameLayout container;
            TextView titleText;
            ImageView imageView;
            TextView priceText;
            TextView likeText;
            HotItem item;

            public ItemViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                titleText = (TextView) view.findViewById(R.id.ItemText);
                imageView = (ImageView) view.findViewById(R.id.ItemImage);
                priceText = (TextView) view.findViewById(R.id.PriceText);
                likeText = (TextView) view.findViewById(R.id.LikeNumText);
            }
        }

        public static class BannerViewHolder extends RecyclerView.ViewHolder {
            ConvenientBanner bannerView;
            ArrayList<MainPageModel.MainBanner> banners;

            public BannerViewHolder(View view) {
                super(view);
                bannerView = (ConvenientBanner) view.findViewById(R.id.bannerLayout);
            }
        }

        public static class SubBannerViewHolder extends RecyclerView.ViewHolder {
            RatioImageView image;
            MainPageModel.MainBanner banner;

            public SubBannerViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.img_icon);
            }
        }

        public HotAdapter() {

        }

        private int getBannerCount() {
            // All banners share a single carousel row, so the count is 0 or 1 whatever the list
            // size.
            return banners.isEmpty() ? 0 : 1;
        }

        private int getSubBannerCount() {
            return subBanners.size();
        }

        public HotItem getLastItem() {
            if (items.isEmpty()) return null;
            return items.get(items.size() - 1);
        }

        /**
         * Clears all three lists first, so a null argument or a null part leaves that part empty
         * instead of keeping stale rows.
         */
        public void setData(HotProducts products) {
            banners.clear();
            subBanners.clear();
            items.clear();
            if (null == products) {
                notifyDataSetChanged();
                return;
            }

            if (null != products.banners) {
                banners.addAll(products.banners);
            }

            if (null != products.subBanners) {
                subBanners.addAll(products.subBanners);
            }

            if (null != products.items) {
                items.addAll(products.items);
            }
            notifyDataSetChanged();
        }

        public void setListener(HotItemListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_BANNER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hot_banners, parent, false);
                return new BannerViewHolder(view);
            }

            if (viewType == TYPE_SUB_BANNER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hot_sub_banner, parent, false);
                return new SubBannerViewHolder(view);
            }

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hot_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                final ItemViewHolder h = (ItemViewHolder) holder;
                // Removes the banner row and sub-banner rows from the position to get the product
                // index.
                h.item = items.get(position - getBannerCount() - getSubBannerCount());
                h.container.setOnClickListener((view -> onItemClick(h, view)));
                h.titleText.setText(h.item.getTitle());
                h.priceText.setText(h.item.getPrice());
                h.likeText.setText(String.valueOf(h.item.getLikeCount()));
                ImageLoader.getInstance().displayImage(h.item.getImageUrl(), h.imageView, options);
                return;
            }

            if (holder instanceof SubBannerViewHolder) {
                final SubBannerViewHolder sh = (SubBannerViewHolder) holder;
                final MainPageModel.MainBanner banner = subBanners.get(position - getBannerCount());
                if (banner != null) {
                    sh.banner = banner;
                    // The ratio is changed only when the banner gives positive sizes that differ
                    // from the current ones, so rebinding the same banner does not reset the view.
                    if (banner.getWidth() > 0 && banner.getHeight() > 0
                            && (banner.getWidth() != sh.image.getRatioWidth()
                            || banner.getHeight() != sh.image.getRatioHeight())) {
                        sh.image.setRatio(RatioDatumMode.DATUM_WIDTH, banner.getWidth(), banner.getHeight());
                    }
                    ImageLoader.getInstance().displayImage(banner.getImageUrl(), sh.image, options);
                    sh.itemView.setOnClickListener((view -> onSubBannerClick(banner, view)));
                }
                return;
            }

            if (holder instanceof BannerViewHolder) {
                final BannerViewHolder h = (BannerViewHolder) holder;
                bindBanner(h, banners);
            }
        }

        private void bindBanner(BannerViewHolder h, ArrayList<MainPageModel.MainBanner> banners) {
            if (null == h || null == h.bannerView || null == banners || banners.isEmpty()) {
                return;
            }

            ConvenientBanner convenientBanner = h.bannerView;
            // Rotation stops before the pages are replaced and restarts afterwards with a 6000 ms
            // interval.
            convenientBanner.stopTurning();
            MainPageModel.MainBanner first = banners.get(0);
            DisplayMetrics dm = convenientBanner.getResources().getDisplayMetrics();
            int bannerHeight;
            //宽高已知：按手机屏幕宽度，按比例算出高度
            if (first.getWidth() > 0 && first.getHeight() > 0) {
                // The arithmetic uses integers and multiplies first to keep precision: on a 1080
                // px wide screen, a 750 × 375 banner gives 1080 × 375 / 750 = 540 px.
                bannerHeight = dm.widthPixels * first.getHeight() / first.getWidth();
            } else {
                //宽高未知：按手机屏幕宽度，按 1242x790 的比例算出高度
                bannerHeight = dm.widthPixels * 790 / 1242;
            }

            convenientBanner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
            convenientBanner.setPages(() -> createBannerHolderCreator(), banners)
                    .setPageIndicator(new int[]{R.drawable.oval_samll_half_transparency, R.drawable.oval_samll_white})
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                    .setOnItemClickListener(position -> onBannerClick(banners, position));
            convenientBanner.setCanLoop(true);
            h.bannerView.startTurning(6000);
        }

        private MainActivity.BannerHolder createBannerHolderCreator() {
            return new MainActivity.BannerHolder(bannerOptions);
        }

        private void onBannerClick(final ArrayList<MainPageModel.MainBanner> array, int position) {
            // Positions past the end of the list are ignored.
            if (position >= array.size()) return;
            if (listener != null) {
                listener.onBannerTap(array.get(position));
            }
        }

        private void onItemClick(ItemViewHolder holder, View view) {
            if (listener != null) {
                listener.onHotItemClick(holder.item);
            }
        }

        private void onSubBannerClick(MainPageModel.MainBanner banner, View view) {
            if (listener != null) {
                listener.onBannerTap(banner);
            }
        }

        @Override
        public int getItemCount() {
            return getBannerCount() + getSubBannerCount() + items.size();
        }

        @Override
        public int getItemViewType(int position) {
            int bannerCount = getBannerCount();
            int subBannerCount = getSubBannerCount();
            if (position < bannerCount) {
                return TYPE_BANNER;
            }
            if (position < bannerCount + subBannerCount) {
                return TYPE_SUB_BANNER;
            }
            return TYPE_ITEM;
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            // Rotation stops when the carousel scrolls out of view; bindBanner starts it again on
            // the next bind.
            if (holder instanceof BannerViewHolder) {
                ConvenientBanner bannerView = ((BannerViewHolder) holder).bannerView;
                if (bannerView != null) {
                    bannerView.stopTurning();
                }
            }
            super.onViewDetachedFromWindow(holder);
        }


        /**
         * oldCount includes the banner rows, so the insert starts right after the last existing
         * row. With 1 banner row, 2 sub-banners and 50 items, oldCount is 53, and 50 new items
         * fill positions 53 to 102.
         */
        public void appendItems(List<HotItem> items) {
            if (items != null && !items.isEmpty()) {
                int count = items.size();
                int oldCount = getItemCount();
                this.items.addAll(items);
                notifyItemRangeInserted(oldCount, count);
            }
        }

        public interface HotItemListener {
            void onHotItemClick(HotItem item);
            void onBannerTap(MainPageModel.MainBanner banner);
        }
    }


    private class HotLoadMoreListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {
        @Override
        public void onLoadMore() {
            AppConstants.logInfo(TAG, "onLoadMore");
            try {
                HotItem last = adapter.getLastItem();
                if (last != null) {
                    loadProducts(last.getItemId());
                } else {
                    refresh();
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_FAILED);
            }
        }

        @Override
        public void onRefresh() {
            refresh();
        }
    }
}
