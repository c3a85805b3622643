/*
 * Runs the home tab: it inflates the home layout, shows a top banner, an activity banner and a
 * grid of product icons from a MainPageModel read from MainHelper, and also shows a red-packet
 * promotion entry. onAttach must run first, since it picks up the host's MainCallback and a
 * CmdActionHandler. onActivityCreated then sets up prefs and binds any page data already held, and
 * onResume asks the host to reload when there is no data, the data came from cache, or
 * BApp.needRefreshHome is set. Promotions are fetched at most once a day through Retrofit; the
 * callback posts message codes to handler, and onMessageReceived acts on those codes to apply the
 * result and save it to SharedPreferences. Clicks on banners and icons either dispatch a CmdHelper
 * command or ask the host MainCallback to open a product or a web page.
 */
package com.pririto.custom.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.gyf.immersionbar.ImmersionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.Active;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainFragment extends BaseFragment {
    private static final String ARG_MAIN_DATA = "ARG_MAIN_DATA";
    private static final String TAG = "e1";
    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONTENT = "EXTRA_SHARE_CONTENT";
    /**
     * Message codes that onMessageReceived switches on; fetchPromotions posts MSG_DATA_LOADED with
     * the promotion list in obj, or MSG_DATA_FAILED.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    private static final int MSG_REQUEST_START = 21;
    private static final int MSG_DATA_LOADED = 22;
    private static final int MSG_DATA_FAILED = 23;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions bannerImageOptions;
    private View actionsView;
    private View loadingView;
    private ConvenientBanner<MainPageModel.MainBanner> banner;
    // 主页活动
    private ConvenientBanner<MainPageModel.MainActive> activeBanner;

    /**
     * Set when a main-data event arrives while the fragment is not resumed; onResume then re-reads
     * MainHelper data, rebinds the views and clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * After applyPromotions this holds at most one Active. When it is empty, updatePromotionPrefs
     * hides the promotion view and clears the saved promotion prefs.
     */
    private final ArrayList<Active> activeList = new ArrayList<>();
    /**
     * Stops fetchPromotions from starting a second request while one is running; it is set before
     * enqueue and cleared only when a loaded or failed message is handled.
     */
    private boolean requesting = false;
    private boolean unusedFlag = false;

    private MainCallback listener;
    private String accountId;
    private String accountName;
    // 分享的标题和内容
    private String shareTitle;
    private String shareContent;
    private View netErrorView;
    private View promotionView;

    /**
     * Stays null until MainHelper returns data; the binding methods return early on null, and the
     * net-error view is shown in its place.
     */
    private MainPageModel pageModel;
    /**
     * First element of the MainHelper pair; when it is true, onResume asks for a fresh load even
     * though a page is already shown.
     */
    private boolean pageFromCache;
    /**
     * The promotion callbacks post into this handler, so their results reach onMessageReceived as
     * message codes.
     */
    private Handler handler = new WeakMessageHandler(this);

    private CmdHelper.CmdActionHandler cmdHandler;
    /**
     * applyPromotions resets these promotion fields to "", and onResume reloads activeUrl and
     * youhuiUrl from prefs each time, overwriting whatever is in memory.
     */
    private String activeUrl = "";
    private String youhuiUrl = "";
    private String promotionTitle = "";
    /**
     * Assigned in onActivityCreated; onResume and updatePromotionPrefs read it, so they depend on
     * that call having run first.
     */
    private SharedPreferences prefs;

    /**
     * 双击退出程序
     */
    private long lastBackTime = 0;
    /**
     * Given cmdHandler as its listener in onActivityCreated; that listener is null when the host
     * is not a BaseActivity.
     */
    private CmdHelper cmdHelper = new CmdHelper();

    private void onMusicAlbumClick(View view) {
        openMusicAlbum();
    }

    private void onPailideClick(View view) {
        // BApp.app is cleared before the host is asked to open the "pailide" product.
        BApp.app = null;
        openPailide();
    }

    private void onPhotobookClick(View view) {
        openPhotobook();
    }

    /**
     * The arguments bundle is empty, so restoreShareInfo in onCreate leaves shareTitle and
     * shareContent null on a fresh instance.
     */
    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void onActiveItemClick(List<MainPageModel.MainActive> actives, int index) {
        // An index past the end is ignored. An item whose command has a non-empty name is
        // dispatched through CmdHelper; any other item opens its URL as a web page titled "推荐详情".
        if (index >= actives.size()) {
            return;
        }
        MainPageModel.MainActive active = actives.get(index);
        CmdHelper.CmdDetail detail = active.getCmd();
        if (detail != null && !TextUtils.isEmpty(detail.command)) {
            CmdHelper.dispatch(detail, handler, cmdHandler);
        } else {
            openWebPage(active.getUrl(), "推荐详情");
        }
    }

    /**
     * Same rule as onActiveItemClick, applied to the top banner's items.
     */
    private void onBannerItemClick(List<MainPageModel.MainBanner> banners, int index) {
        if (index >= banners.size()) {
            return;
        }
        MainPageModel.MainBanner banner = banners.get(index);
        CmdHelper.CmdDetail detail = banner.getCmd();
        if (detail != null && !TextUtils.isEmpty(detail.command)) {
            CmdHelper.dispatch(detail, handler, cmdHandler);
        } else {
            openWebPage(banner.getUrl(), "推荐详情");
        }
    }

    private void onNetErrorClick(View view) {
        loadMainData();
    }

    private void onContactClick(View view) {
        openContact();
    }

    /**
     * The banner calls this through the factory lambda given to setPages, so each call builds a
     * new holder, and all holders share bannerImageOptions.
     */
    private Object createBannerHolderFactory() {
        return new MainActivity.BannerHolder(bannerImageOptions);
    }

    private Object createActiveHolderFactory() {
        return new MainActivity.ActiveBannerHolder(bannerImageOptions);
    }

    private void onPromotionClick(View view) {
        sharePromotion();
    }

    /**
     * Clears every promotion field first, so a successful response with an empty list wipes the
     * old promotion instead of leaving stale URLs behind.
     */
    private void applyPromotions(List<Promotion> promotions) {
        activeList.clear();
        youhuiUrl = "";
        activeUrl = "";
        promotionTitle = "";
        shareTitle = null;
        shareContent = null;

        if (promotions != null && !promotions.isEmpty()) {
            // Only the first promotion and the first Active inside it are used. For example, 3
            // promotions with 2 actives each still leave exactly one entry in activeList.
            Promotion active = promotions.get(0);
            activeUrl = active.getActiveUrl();
            promotionTitle = active.getTitle();
            shareTitle = active.getShareTitle();
            shareContent = active.getShareContent();

            if (active.getActives() != null && !active.getActives().isEmpty()) {
                Active youhui = active.getActives().get(0);
                youhuiUrl = youhui.getUrl();
                activeList.add(youhui);
            }
        }
    }

    /**
     * Returns quietly without an activity. Confirming shares the promotion through sharePromotion;
     * cancelling does nothing.
     */
    private void showRedPacketDialog() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                sharePromotion();
            }
        };
        ConfirmDialog cfDialog = new ConfirmDialog(context, "恭喜你，获得红包领取机会，快去分享领取吧",
                "给钱也不要", "领取红包", listener);
        cfDialog.setIcon(R.drawable.hongbao_alter);
        cfDialog.show();
    }

    private void refreshBanners() {
        // Skips binding when there is no page data or the activity is gone or finishing, because
        // binding touches resources and views.
        if (pageModel == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        bindBanner();
        bindProductIcons();
        bindActiveBanner();
    }

    /**
     * 检查是否存在红包优惠活动
     */
    private void updatePromotionPrefs() {
        // The timestamp is written in both branches, so the 24-hour check in onResume counts a
        // fetch that found no promotion as well as one that found one.
        if (activeList.size() <= 0) {
            promotionView.setVisibility(View.GONE);
            prefs.edit()
                    .putBoolean("is_show_hongbao", false)
                    .putString("active_url", "")
                    .putString("youhui_url", "")
                    .putLong("get_active_lasttime", System.currentTimeMillis())
                    .apply();
        } else {
            promotionView.setVisibility(View.VISIBLE);
            // The dialog flag is reset to false in the same edit, so later successful fetches do
            // not show the dialog again until the flag becomes true again.
            boolean needShowDialog = prefs.getBoolean("is_show_linghongbao", false);
            SharedPreferences.Editor editor = prefs.edit();
            if (needShowDialog) {
                showRedPacketDialog();
                editor.putBoolean("is_show_linghongbao", false);
            }
            editor.putBoolean("is_show_hongbao", true)
                    .putString("active_url", activeUrl)
                    .putString("youhui_url", youhuiUrl)
                    .putLong("get_active_lasttime", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * A null bundle leaves the fields unchanged; a bundle without the keys sets them to null.
     */
    private void restoreShareInfo(Bundle b) {
        if (b == null) {
            return;
        }

        shareTitle = b.getString(EXTRA_SHARE_TITLE);
        shareContent = b.getString(EXTRA_SHARE_CONTENT);
    }

    private void initViews(View fragView) {
        banner = (ConvenientBanner<MainPageModel.MainBanner>) fragView.findViewById(R.id.convenientBanner);
        actionsView = fragView.findViewById(R.id.ll_main_actions);
        activeBanner = (ConvenientBanner<MainPageModel.MainActive>) fragView.findViewById(R.id.activeBanner);
        netErrorView = fragView.findViewById(R.id.txt_net_error_tip);
        loadingView = fragView.findViewById(R.id.view_loading);
        promotionView = fragView.findViewById(R.id.view_promotion);
        View contactView = fragView.findViewById(R.id.txt_contact);

        // When ads are enabled, the contact view is pushed down by the status-bar height, but only
        // if its layout params carry margins.
        if (AppConstants.isAdEnabled()) {
            ViewGroup.LayoutParams layoutParams = contactView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                params.setMargins(0, ImmersionBar.getStatusBarHeight(this), 0, 0);
            }
        }

        // Product icons use memory and disk caching with a fallback image on failure;
        // bannerImageOptions copies these settings and swaps in banner placeholders for loading
        // and failure.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.default_img_home_icon)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        bannerImageOptions = new DisplayImageOptions.Builder()
                .cloneFrom(imageOptions)
                .showImageOnLoading(R.drawable.default_img_bg_h)
                .showImageOnFail(R.drawable.default_img_bg_h)
                .build();

        netErrorView.setOnClickListener(this::onNetErrorClick);
        contactView.setOnClickListener(this::onContactClick);

        promotionView.setOnClickListener(this::onPromotionClick);
    }

    /**
     * Like the other open methods below, this copies listener to a local and does nothing when the
     * host does not implement MainCallback or has detached; otherwise it passes a product key to
     * the host.
     */
    private void openMusicAlbum() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("musicalbum");
    }

    private void openNameCard() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("namecard");
    }

    private void openPintu() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("pintu");
    }

    private void openHelpPage() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openWebPage("https://www.printapp.example/" + "public/help", "冲印须知");
    }

    private void openMvAlbum() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("mvalbum");
    }

    private void openChongyin() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("chongyin");
    }

    private void openContact() {
        MainCallback li = listener;
        if(li==null)return;
        li.openServicePage();
    }

    /**
     * Passes the current promotion fields as they are; they can be "" or null when no promotion
     * has been applied.
     */
    private void sharePromotion() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.sharePromotion(activeUrl, promotionTitle, youhuiUrl, shareTitle, shareContent);
    }

    private void openTuwen() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("tuwen");
    }

    private void onTuwenClick(View view) {
        openTuwen();
    }

    private void onPhotoAlbumClick(View view) {
        openPintu();
    }

    private void onNameCardClick(View view) {
        openNameCard();
    }

    private void onBookClick(View view) {
        openBook();
    }

    private void onMvAlbumClick(View view) {
        openMvAlbum();
    }

    private void onTextAlbumClick(View view) {
        openTextAlbum();
    }

    private void onCommandClick(CmdHelper.CmdDetail cmdDetail, View view) {
        CmdHelper.dispatch(cmdDetail, handler, cmdHandler);
    }

    private void onChongyinClick(View view) {
        openChongyin();
    }

    private void openPhotobook() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("photobook");
    }

    private void openTextAlbum() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("textalbum");
    }

    private void openWebPage(String url, String title) {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openWebPage(url, title);
    }

    private void openBook() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("book");
    }

    private void openPailide() {
        MainCallback li = listener;
        if (li == null) {
            return;
        }

        li.openProduct("pailide");
    }

    /**
     * Without network it shows a toast, and shows the error view only when no page is held, so a
     * cached page stays visible. With network it asks the host to load the main page.
     */
    private void loadMainData() {
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            if (pageModel == null) {
                if (netErrorView != null) {
                    netErrorView.setVisibility(View.VISIBLE);
                }
            }

            return;
        }

        listener.loadMainPage();
    }

    /**
     * Either shows the error view when no page is held, or hides it and binds all three sections
     * through refreshBanners.
     */
    private void updateDataViews() {
        if (pageModel == null) {
            if (netErrorView != null) {
                netErrorView.setVisibility(View.VISIBLE);
            }
        } else {
            if (netErrorView != null) {
                netErrorView.setVisibility(View.GONE);
            }

            refreshBanners();
        }
    }

    /**
     * Returns early while a request is running or without network. Otherwise it builds a Retrofit
     * client on each call, using CmdHelper's Gson and the shared OkHttp client, and requests
     * promotions with parameters built from accountId.
     */
    private void fetchPromotions() {
        if (requesting) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            return;
        }

        requesting = true;

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.printapp.example/")
                .addConverterFactory(GsonConverterFactory.create(CmdHelper.buildGson()))
                .client(OkHttpUtil.getClient())
                .build();

        ApiService service = retrofit.create(ApiService.class);
        Call<ResultList<Promotion>> body = service.getPromotions(DataHelper.createParams(accountId));
        body.enqueue(new Callback<ResultList<Promotion>>() {
            @Override
            public void onFailure(@NotNull Call<ResultList<Promotion>> call, @NotNull Throwable t) {
                t.printStackTrace();
                // Network or transport failures post a failed message with no payload.
                handler.sendEmptyMessage(MSG_DATA_FAILED);
            }

            @Override
            public void onResponse(@NotNull Call<ResultList<Promotion>> call, @NotNull Response<ResultList<Promotion>> response) {
                try {
                    ResultList<Promotion> result = response.body();
                    // A missing body, an unsuccessful result or a null list all count as failure;
                    // the result description is attached when a body exists. Any exception while
                    // reading the response also posts a failed message.
                    if (result == null || !result.isSuccess() || result.list == null) {
                        String msg = result == null ? null : result.getResultDesc();
                        handler.sendMessage(handler.obtainMessage(MSG_DATA_FAILED, msg));
                    } else {
                        handler.sendMessage(handler.obtainMessage(MSG_DATA_LOADED, result.list));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_DATA_FAILED);
                }
            }
        });
    }

    private void bindActiveBanner() {
        if (pageModel == null || activeBanner == null) {
            return;
        }

        // This local list shadows the activeList field: it holds the page model's actives, not the
        // promotion entries.
        List<MainPageModel.MainActive> activeList = pageModel.getActives();
        if (activeList == null || activeList.isEmpty()) {
            return;
        }

        activeBanner.setVisibility(View.VISIBLE);

        // The height comes from the first item's aspect ratio at full screen width. For example, a
        // 750x200 item on a 1080-pixel screen gives 1080*200/750 = 288; without a size, the
        // 108/720 fallback gives 162.
        MainPageModel.MainActive ma = activeList.get(0);
        int w = ma.getWidth();
        int h = ma.getHeight();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int bannerHeight;
        if (w > 0 && h > 0) {
            bannerHeight = dm.widthPixels * h / w;
        } else {
            bannerHeight = 108 * dm.widthPixels / 720;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);

        Context context = getContext();
        // Top spacing comes from a dimension resource, and is 0 when the fragment has no context.
        int divider = context == null ? 0 : context.getResources().getDimensionPixelOffset(R.dimen.main_item_divider_span);

        params.setMargins(0, divider, 0, 0);
        activeBanner.setLayoutParams(params);

        // The activity banner does not loop and only pages by hand; each click looks up its index
        // in the list captured here.
        activeBanner.setPages(this::createActiveHolderFactory, activeList)
                .setOnItemClickListener(index -> onActiveItemClick(activeList, index));
        activeBanner.setCanLoop(false);
        activeBanner.setManualPageable(true);
    }

    private void bindBanner() {
        if (pageModel == null || banner == null) {
            return;
        }

        List<MainPageModel.MainBanner> bannerList = pageModel.getBanners();
        if (bannerList == null || bannerList.isEmpty()) {
            return;
        }

        // Same sizing rule as the activity banner. The fallback ratio 790/1242 on a 1080-pixel
        // screen gives 790*1080/1242 = 686 after integer division.
        MainPageModel.MainBanner mb = bannerList.get(0);
        int w = mb.getWidth();
        int h = mb.getHeight();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int bannerHeight;
        if (w > 0 && h > 0) {
            bannerHeight = dm.widthPixels * h / w;
        } else {
            bannerHeight = 790 * dm.widthPixels / 1242;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
        banner.setLayoutParams(params);
        banner.setPages(this::createBannerHolderFactory, bannerList)
                .setPageIndicator(new int[]{R.drawable.oval_samll_half_transparency, R.drawable.oval_samll_white})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                .setOnItemClickListener(index -> onBannerItemClick(bannerList, index));

        // Looping is on here; the automatic turning itself is started in onResume and stopped in
        // onPause.
        banner.setCanLoop(true);
    }

    @Override
    public void refreshData() {
        loadMainData();
    }

    @Override
    public void initImmersionBar() {
        // The status-bar height is read before the bar is made transparent, and is passed on only
        // when the host is MainActivity.
        int barHeight = ImmersionBar.getStatusBarHeight(this);
        ImmersionBar.with(this)
                .transparentStatusBar()
                .fitsSystemWindows(false)
                .init();
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity ma = (MainActivity) activity;
            ma.setFakeBarHeight(barHeight);
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Null messages are dropped, and so is any message that arrives after the fragment is
        // detached, because the cases touch its views.
        if (msg == null) {
            return;
        }

        if (isDetached()) {
            return;
        }

        switch (msg.what) {
            case MSG_SHOW_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;

            case MSG_HIDE_LOADING:
                loadingView.setVisibility(View.GONE);
                break;

            case MSG_REQUEST_START:
                requesting = true;
                break;

            case MSG_DATA_LOADED:
                requesting = false;
                // The loaded case clears requesting, applies the list and then saves it to prefs;
                // updatePromotionPrefs needs applyPromotions to have filled activeList first.
                applyPromotions((List<Promotion>) msg.obj);
                updatePromotionPrefs();
                break;

            case MSG_DATA_FAILED:
                requesting = false;
                // A failed fetch only hides the promotion view and leaves the saved prefs and
                // timestamp as they were.
                promotionView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Fills the fixed icon slots from the page's product list; it does nothing without actionsView
     * or without products.
     */
    public void bindProductIcons() {
        if(actionsView==null)return;
        if (pageModel != null && pageModel.getProducts() != null && !pageModel.getProducts().isEmpty()) {
            ArrayList<MainPageModel.CustomProduct> products = pageModel.getProducts();
            ArrayList<ImageView> productViews = new ArrayList<>();

            productViews.add((ImageView) actionsView.findViewById(R.id.start_1));
            productViews.add((ImageView) actionsView.findViewById(R.id.start_2));
            productViews.add((ImageView) actionsView.findViewById(R.id.start_3));
            productViews.add((ImageView) actionsView.findViewById(R.id.start_4));
            productViews.add((ImageView) actionsView.findViewById(R.id.start_5));
            productViews.add((ImageView) actionsView.findViewById(R.id.start_6));
            // More than 6 products opens a second row, for 9 slots in total. For example, 10
            // products fill 9 slots and the 10th is not shown; 4 products fill slots 1 to 4, and
            // slots 5 and 6 are not touched.
            if (products.size() > 6) {
                actionsView.findViewById(R.id.layout_more_icons).setVisibility(View.VISIBLE);
                productViews.add((ImageView) actionsView.findViewById(R.id.start_7));
                productViews.add((ImageView) actionsView.findViewById(R.id.start_8));
                productViews.add((ImageView) actionsView.findViewById(R.id.start_9));
            } else {
                actionsView.findViewById(R.id.layout_more_icons).setVisibility(View.GONE);
            }

            for (int i = 0; i < products.size() && i < productViews.size(); i++) {
                MainPageModel.CustomProduct p = products.get(i);
                ImageView productView = productViews.get(i);

                // A remote image URL takes priority; without one, HomeAdapter supplies a built-in
                // icon for the product.
                if (!TextUtils.isEmpty(p.getImageUrl())) {
                    ImageLoader.getInstance().displayImage(p.getImageUrl(), productView, imageOptions);
                } else {
                    int resId = HomeAdapter.getProductIcon(p);
                    productView.setImageResource(resId);
                }
                productView.setVisibility(View.VISIBLE);

                // A non-empty command wins over the type checks, and the type checks are tried in
                // this order. A product that matches none of them gets no new click listener here.
                if (p.getCmd() != null && !TextUtils.isEmpty(p.getCmd().command)) {
                    CmdHelper.CmdDetail cmdDetail = p.getCmd();
                    productView.setOnClickListener(v -> onCommandClick(cmdDetail, v));
                } else if (AppConstants.isChongyinType(p.getType())) {
                    productView.setOnClickListener(this::onChongyinClick);
                } else if (AppConstants.isMusicAlbumType(p.getType())) {
                    productView.setOnClickListener(this::onMusicAlbumClick);
                } else if (AppConstants.isPailideType(p.getType())) {
                    productView.setOnClickListener(this::onPailideClick);
                } else if (AppConstants.isPhotobookType(p.getType())) {
                    productView.setOnClickListener(this::onPhotobookClick);
                } else if (AppConstants.isTuwenType(p.getType())) {
                    productView.setOnClickListener(this::onTuwenClick);
                } else if (AppConstants.isPintuType(p.getType())) {
                    productView.setOnClickListener(this::onPhotoAlbumClick);
                } else if (AppConstants.isNamecardType(p.getType())) {
                    productView.setOnClickListener(this::onNameCardClick);
                } else if (AppConstants.isBookType(p.getType())) {
                    productView.setOnClickListener(this::onBookClick);
                } else if (AppConstants.isMvAlbumType(p.getType())) {
                    productView.setOnClickListener(this::onMvAlbumClick);
                } else if (AppConstants.isTextAlbumType(p.getType())) {
                    productView.setOnClickListener(this::onTextAlbumClick);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConstants.logInfo(TAG, "onActivityCreated");
        // Share info is restored again from saved state, after the restore in onCreate.
        if (savedInstanceState != null) {
            restoreShareInfo(savedInstanceState);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        accountId = Account.getUserId();
        accountName = Account.getAccountName();

        // cmdHandler is null when the host is not a BaseActivity, and in that case cmdHelper gets
        // a null listener.
        if (cmdHandler != null) {
            cmdHandler.setPrefs(prefs);
        }
        cmdHelper.setListener(cmdHandler);

        // The pair holds a from-cache flag and the model. Views are bound only when a model
        // exists; otherwise onResume asks for a load.
        Pair<Boolean, MainPageModel> pair = MainHelper.getInstance().getMainData();
        pageModel = pair.second;
        pageFromCache = pair.first;
        if (pageModel != null) {
            updateDataViews();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppConstants.logInfo(TAG, "onAttach");
        // listener and cmdHandler are taken only from a host of the matching type; onDetach clears
        // both.
        if (context instanceof MainCallback) {
            listener = (MainCallback) context;
        } else {
            listener = null;
        }

        if (context instanceof BaseActivity) {
            cmdHandler = new CmdHelper.CmdActionHandler(context);
        } else {
            cmdHandler = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.logInfo(TAG, "onCreate");

        // Saved state takes priority over the creation arguments.
        restoreShareInfo(savedInstanceState != null ? savedInstanceState : getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConstants.logInfo(TAG, "onCreateView");
        View fragView = inflater.inflate(R.layout.tab_home, container, false);
        initViews(fragView);
        return fragView;
    }

    @Override
    public void onDestroy() {
        AppConstants.logInfo(TAG, "onDestroy");

        // Both banners lose their pages and their references, so the null checks in onPause and
        // onResume skip them afterwards.
        if (banner != null) {
            banner.setPages(null, null);
            banner = null;
        }
        if (activeBanner != null) {
            activeBanner.setPages(null, null);
            activeBanner = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppConstants.logInfo(TAG, "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // With listener gone, every open method and sharePromotion becomes a no-op; cmdHandler is
        // released before it is dropped.
        listener = null;
        if (cmdHandler != null) {
            cmdHandler.onDestroy();
            cmdHandler = null;
        }

        AppConstants.logInfo(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        AppConstants.logInfo(TAG, "onPause");

        // Auto-turning stops while paused; onResume restarts the top banner.
        if (banner != null) {
            banner.stopTurning();
        }

        if (activeBanner != null) {
            activeBanner.stopTurning();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConstants.logInfo(TAG, "onResume");

        // Applies a main-data event that arrived while the fragment was not resumed.
        if (pendingRefresh) {
            pendingRefresh = false;

            Pair<Boolean, MainPageModel> pair = MainHelper.getInstance().getMainData();
            pageModel = pair.second;
            pageFromCache = pair.first;
            updateDataViews();
        }

        // Promotion URLs are reloaded from prefs on every resume, so values saved by
        // updatePromotionPrefs survive the fragment being recreated.
        boolean isShowHongbao = prefs.getBoolean("is_show_hongbao", false);
        youhuiUrl = prefs.getString("youhui_url", "");
        activeUrl = prefs.getString("active_url", "");

        accountId = Account.getUserId();
        accountName = Account.getAccountName();

        // A user with no account id always sees the promotion entry; a logged-in user sees it only
        // when the saved flag is set and both URLs are non-empty.
        if (TextUtils.isEmpty(accountId)) {
            promotionView.setVisibility(View.VISIBLE);
        } else if (isShowHongbao && !TextUtils.isEmpty(activeUrl) && !TextUtils.isEmpty(youhuiUrl)) {
            promotionView.setVisibility(View.VISIBLE);
        } else {
            promotionView.setVisibility(View.GONE);
        }

        // Promotions are refetched only for a logged-in user, and only when none was ever fetched
        // or the last fetch is older than 86,400,000 ms (24 hours). For example, a fetch 10 hours
        // ago means no request.
        long lastGetActiveTime = prefs.getLong("get_active_lasttime", 0);
        if ((0 == lastGetActiveTime
                || lastGetActiveTime + 24 * 3600 * 1000 < System.currentTimeMillis())
                && !TextUtils.isEmpty(accountId)) {
            fetchPromotions();
        }

        if (banner != null) {
            // The top banner advances every 15,000 ms while the fragment is resumed.
            banner.startTurning(15 * 1000);
        }

        if (activeBanner != null) {
            // The activity banner is hidden, and stopped, when the page has no actives, and shown
            // again when it has some; it is never set to turn automatically here.
            if (pageModel == null || pageModel.getActives() == null
                    || pageModel.getActives().isEmpty()) {
                if (activeBanner.getVisibility() != View.GONE) {
                    activeBanner.stopTurning();
                    activeBanner.setVisibility(View.GONE);
                }
            } else {
                if (activeBanner.getVisibility() != View.VISIBLE) {
                    activeBanner.setVisibility(View.VISIBLE);
                }
            }
        }

        // Reloads when nothing is loaded, when the shown data came from cache, or when
        // BApp.needRefreshHome is set.
        if (pageModel == null || pageFromCache || BApp.needRefreshHome) {
            loadMainData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppConstants.logInfo(TAG, "onSaveInstanceState");

        outState.putString(EXTRA_SHARE_TITLE, shareTitle);
        outState.putString(EXTRA_SHARE_CONTENT, shareContent);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppConstants.logInfo(TAG, "onStart");
    }

    @Override
    public void onStop() {
        AppConstants.logInfo(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onEventMessage(@NonNull EventMessage msg) {
        // When resumed, a data update rebinds at once; otherwise pendingRefresh defers it to
        // onResume.
        if ("MainDataUpdated".equals(msg.getAction())) {
            if (resumed) {
                Pair<Boolean, MainPageModel> pair = MainHelper.getInstance().getMainData();
                pageModel = pair.second;
                pageFromCache = pair.first;
                updateDataViews();
            } else {
                pendingRefresh = true;
            }
        } else if ("MainDataUpdateFailed".equals(msg.getAction())) {
            if (resumed) {
                // The error view is shown only when there is no page to fall back on; a page
                // already shown stays in place.
                if (pageModel == null) {
                    if (netErrorView != null) {
                        netErrorView.setVisibility(View.VISIBLE);
                    }
                }

                // The event's tag is used as the toast text, with "加载失败" when the tag is empty.
                String error = TextUtils.isEmpty(msg.getTag()) ? "加载失败" : msg.getTag();
                showLongToast(error);
            } else {
                pendingRefresh = true;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // nanoTime differences are divided by 1,000,000 to get milliseconds. A second back press
        // within 2,000 ms sets BApp.exitRequested; otherwise the press time is recorded. For
        // example, presses 1,500 ms apart request exit. The key is always passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long ms = (System.nanoTime() - lastBackTime) / 1000000;
            if (ms < 2 * 1000) {
                // 退出程序
                BApp.exitRequested = true;
            } else {
                lastBackTime = System.nanoTime();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
