/*
 * Builds the home tab: a pull-to-refresh list whose upper sections come from a page model held by
 * MainHelper and whose tail is a paged feed of works fetched over Retrofit. reloadData hands the
 * page load to the host activity. The model is re-read from MainHelper on creation, on
 * MainDataUpdated events, and on resume when such an event came in while paused; updateEmptyState
 * then either shows the error tip or binds the model into HomeAdapter. Adapter clicks arrive in
 * HomeListener and fan out to host product pages, activities, command dispatch, liking and
 * sharing. The flags listLoading, likeRunning and promoRunning keep a second request of the same
 * kind from starting, and native ad views are pushed into the adapter under a three-minute
 * throttle.
 */
package com.pririto.custom.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.NormalActivity;
import com.pririto.custom.activity.ShareDialogFragment;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.activity.WelcomeActivity;
import com.pririto.custom.album.AlbumTemplatesActivity;
import com.pririto.custom.album.HotTag;
import com.pririto.custom.album.HotTagManager;
import com.pririto.custom.album.TagSearchActivity;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.book.TemplatesActivity;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.feed.LikeResult;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.social.GroupActivity;
import com.pririto.custom.social.GroupBean;
import com.pririto.custom.social.SocialApiClient;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.photoprint.R;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 *  首页 TAB Fragment
 */
public class TabMainFragment extends BaseFragment {
    private static final String TAG = TabMainFragment.class.getSimpleName();


    private static final String MAIN_DATA_ARG = "ARG_MAIN_DATA";
    /**
     * Sent as the count parameter on each works request, and also the page length loadWorks
     * compares against to decide whether more pages exist.
     */
    private static final int PAGE_SIZE = 20;

    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONTENT = "EXTRA_SHARE_CONTENT";

    /**
     * All these codes are matched in the single switch of onMessageReceived, so they only need to
     * differ from one another.
     */
    private static final int MSG_SHOW_LOADING = 1;  // 显示加载提示
    private static final int MSG_HIDE_LOADING = 2;  // 隐藏加载提示

    private static final int MSG_PROMO_START = 21;  // 促销列表开始加载
    private static final int MSG_PROMO_OK = 22;     // 促销列表成功获取
    private static final int MSG_PROMO_FAIL = 23;   // 促销列表获取失败

    private static final int MSG_LIKE_START = 71;  // 开始提交点赞或取消
    private static final int MSG_LIKE_OK = 72;  // 点赞或取消结果成功
    private static final int MSG_LIKE_FAIL = 73;  // 点赞或取消结果错误


    /**
     * Receives the click callbacks from HomeAdapter and turns them into navigation, command
     * dispatch, or a like or share action. A null item is dropped either here or in the helper it
     * is passed to.
     */
    private class HomeListener implements HomeAdapter.HomeListener{

        @Override
        public void onWorkLike(SocialWorksMode item) {
            AppLogger.logDebug(TAG,"onLikeClicked");
            // likeWorks sends the opposite of the item's current like state, so a tap made after
            // the previous request finished undoes it.
            likeWorks(item);
        }

        @Override
        public void onWorkGroup(SocialWorksMode item) {
            AppLogger.logDebug(TAG,"onGroupClicked");
            if(item == null) {
                return;
            }
            // The group may itself be null, in which case openGroup returns without navigating.
            openGroup(item.getGroup());
        }
        @Override
        public void onWorkItemClick(SocialWorksMode item) {
            AppLogger.logDebug(TAG,"onWorksClicked");
            openWorksDetail(item);
        }

        @Override
        public void onBannerItemClick(MainPageModel.MainBanner item) {
            AppLogger.logDebug(TAG,"onBannerClicked");
            if(item == null) {
                return;
            }
            // A banner with a non-empty command is dispatched through CmdHelper. Otherwise it
            // falls back to opening its URL through the host's web page, titled 详情.
            CmdHelper.CmdDetail cmdDetail = item.getCmd();
            if(cmdDetail == null || TextUtils.isEmpty(cmdDetail.command)) {
                openWeb(item.getUrl(),"详情");
                return;
            }
            // postDispatch receives the shared handler, cmdCallback, and a one-element list
            // holding photobook. The list is built with double-brace initialisation, which creates
            // an anonymous ArrayList subclass.
            CmdHelper.postDispatch(cmdDetail, handler, cmdCallback, new ArrayList<String>(){{
                add("photobook");
            }});
        }

        @Override
        public void onTemplateClick(HomeAdapter.TemplateEntry<?> item) {
            if(null == item) {
                AppLogger.logDebug(TAG,"onTemplateClicked NULL !");
                return;
            }
            AppLogger.logDebug(TAG,"onTemplateClicked:"+ item.title);
            // The payload's runtime type picks the screen: album and article templates open
            // WebViewMouldActivity, photo frames open product details as goods, and music opens
            // the music web view. Any other payload type falls through with no feedback.
            Object data = item.data;
            if(data instanceof MainPageModel.AlbumTemplateBean){
                MainPageModel.AlbumTemplateBean mould = (MainPageModel.AlbumTemplateBean)data;
                WebViewMouldActivity.startAlbumTemplate(getContext(), mould);
            }
            else if(data instanceof  MainPageModel.ArticleTemplateBean){
                MainPageModel.ArticleTemplateBean mould = (MainPageModel.ArticleTemplateBean)data;
                // Article templates reuse the generic template launcher with the tuwen type,
                // passing the template number, cover URL and VIP level from the bean.
                WebViewMouldActivity.startTemplate(getContext(), "tuwen",
                        mould.getTemplateNo(),mould.getCoverUrl(),mould.getVipLevel());
            }
            else if(data instanceof  MainPageModel.PhotoFrameBean){
                MainPageModel.PhotoFrameBean photoFrame = (MainPageModel.PhotoFrameBean)data;
                ProductDetailActivity.start(getActivity(), "product_type_goods", photoFrame.getProductId(),
                        photoFrame.getSkuId(), "商品详情", null,0);
            }
            else if(data instanceof MusicCategory.Music){
                MusicCategory.Music music = (MusicCategory.Music)data;
                WebViewMouldActivity.startMusicWebView(getContext(), music);
            }
        }

        @Override
        public void onWorkShare(SocialWorksMode item) {
            AppLogger.logDebug(TAG,"onShareClicked");
            showShareDialog(item);
        }

        @Override
        public void onSectionMore(String template_type) {
            // Maps a section's template type to its full list. The equals calls are made on the
            // literals, so a null type cannot throw; it simply matches no branch, like any unknown
            // type.
            if ("musicalbum".equals(template_type)) {
                openMusicAlbum();
            } else if ("tuwen".equals(template_type)) {
                openTuwenAlbum();
            } else if ("photobook".equals(template_type)) {
                openTemplates();
            } else if ("product_type_goods".equals(template_type)) {
                BaseFragmentActivity.startHot(getContext(), 0);
            } else if("mvalbum".equals(template_type)){
                NormalActivity.startWithTemplate(getContext(), null);
            } else if("textalbum".equals(template_type)) {
                openTextAlbum();
            }
        }

        @Override
        public void onProductSelected(MainPageModel.CustomProduct consumer) {
            AppLogger.logDebug(TAG,"onProductClicked");
            if(consumer == null) {
                return;
            }
            // A product's own non-empty command takes priority over its type. The type checks then
            // run in order, so if a type satisfied several AppConstants predicates, the first
            // matching branch would decide. The text album branch checks the host itself, while
            // the other openers return on a null host.
            if(null != consumer.getCmd() &&
                    !TextUtils.isEmpty(consumer.getCmd().command)) {
                CmdHelper.dispatch(consumer.getCmd(), handler, cmdCallback);
            } else if(AppConstants.isChongyinType(consumer.getType())) {
                openChongyinPage();
            } else if(AppConstants.isMusicAlbumType(consumer.getType())) {
                openMusicMv();
            } else if(AppConstants.isPailideType(consumer.getType())) {
                BApp.app =null;
                openPailide();
            } else if(AppConstants.isPhotobookType(consumer.getType())) {
                openPhotobook();
            } else if(AppConstants.isTuwenType(consumer.getType())) {
                openTuwen();
            } else if(AppConstants.isPintuType(consumer.getType())) {
                openPintu();
            } else if(AppConstants.isNamecardType(consumer.getType())) {
                openNameCard();
            } else if(AppConstants.isBookType(consumer.getType())) {
                openBook();
            } else if(AppConstants.isMvAlbumType(consumer.getType())) {
                openMvAlbum();
            } else if(AppConstants.isTextAlbumType(consumer.getType()) && host != null) {
                host.openProduct("textalbum");
            }
        }

        @Override
        public void onWorkAuthorClick(SocialWorksMode item) {
            // openUser ignores a null item or one without a user id.
            openUser(item);
        }
    }


    /**
     * Set in onAttach only when the activity implements MainCallback, and cleared in onDetach. The
     * openers below test it for null before calling it.
     */
    private MainCallback host;      // 宿主
    private String accountId;    // 记录调用 Resume 时的accountId 当前用户ID的登录状态
    /**
     * Created at field initialisation, so it lives as long as the fragment rather than its view,
     * across view recreation; onDestroy releases its banner.
     */
    private HomeAdapter adapter = new HomeAdapter(new HomeListener());

    private TextView searchTipView;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View netErrorTip;
    private View loadingView;
    private View gotoTipView;
    /**
     * Static and public, so the last hot-tag hint chosen by loadHotTag is shared by every instance
     * and can be read from other classes.
     */
    public static String searchHint;
    /**
     * Current home page model. Null means nothing has been loaded, which is what makes the network
     * error tip visible.
     */
    private MainPageModel pageData;
    /**
     * Mirrors the first element of MainHelper's pair. When true, onResume requests a fresh load.
     */
    private boolean pageFromCache;
    private boolean promoRunning = false;  // 是否正在加载促销信息

    /**
     * Handler bound to this fragment. The promotion request posts its results here, and command
     * dispatch is given it as well.
     */
    private Handler handler = new WeakMessageHandler(this);
    private CmdHelper cmdHelper;
    /**
     * Keeps loadWorks from starting a request while one is pending. It is cleared on the response,
     * failure and exception paths.
     */
    private boolean listLoading = false;
    /**
     * Exists only while attached to a BaseActivity. onDetach calls its onDestroy and drops it.
     */
    private CmdHelper.CmdActionHandler cmdCallback;

    /**
     * Static time of the last ad request in milliseconds. Zero means the next showAds call is not
     * throttled; onCreate, onStart and onStop all reset it to zero.
     */
    private static long lastAdTime = 0;
    private WelcomeActivity.SplashAdProvider adLoader;
    private WelcomeActivity.SplashAdProvider popupLoader;

    /**
     * Computed once in onCreate and kept until the fragment is recreated.
     */
    private boolean adEligible; // 是否满足广告显示条件
    /**
     * System.nanoTime value of the last back press that did not set the exit flag.
     */
    private long lastBackPress = 0;

    private boolean likeRunning;        // 当前是否正在like

    private SharedPreferences preferences;

    /**
     * The arguments bundle is empty, but attaching it means getArguments is non-null in onCreate
     * when there is no saved state.
     */
    public static TabMainFragment newInstance() {

        TabMainFragment fragment = new TabMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TabMainFragment() {
        // The helper is created here but only receives its listener in onActivityCreated, after
        // onAttach has built cmdCallback.
        cmdHelper = new CmdHelper();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppConstants.logInfo(TAG,"onAttach");

        if(context instanceof MainCallback) {
            host = (MainCallback) context;
        } else {
            host = null;
        }
        // A CmdActionHandler is built only for BaseActivity hosts. For other contexts cmdCallback
        // stays null, and cmdHelper's listener is later set to null too.
        if(context instanceof BaseActivity) {
            cmdCallback = new CmdHelper.CmdActionHandler(context);
        } else {
            cmdCallback = null;
        }
    }

    @Override
    public void onDetach() {
        host = null;
        // The command handler was built with the attached context, so it is destroyed and dropped
        // here to pair with onAttach.
        if(cmdCallback != null) {
            cmdCallback.onDestroy();
            cmdCallback = null;
        }
        AppConstants.logInfo(TAG,"onDetach");
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.logInfo(TAG,"onCreate");
        // On recreation, the saved state is used instead of the creation arguments.
        Bundle data = savedInstanceState == null ? getArguments() : savedInstanceState;

        restoreState(data);

        // Resetting the static throttle lets the first showAds call after creation run without the
        // three-minute wait.
        lastAdTime = 0;
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int notShowAdCount = preferences.getInt("setting_not_show_ad_count", 0);
        // Ads are allowed only when the agreement is accepted and setting_not_show_ad_count is at
        // least 3. For example, a stored count of 2 leaves adEligible false.
        adEligible = BaseActivity.sAgreementAccepted && (notShowAdCount >= 3);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the container adds the view itself. initViews wires
        // every listener before the view is returned.
        View view = inflater.inflate(R.layout.tab_main, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConstants.logInfo(TAG,"onActivityCreated");

        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        accountId = Account.getUserId();
        if(null != cmdCallback) {
            cmdCallback.setPrefs(preferences);
        }
        // This runs after onAttach, so the listener is the handler built there, or null for a host
        // that is not a BaseActivity.
        cmdHelper.setListener(cmdCallback);
        // 重新加载数据
        Pair<Boolean, MainPageModel> result = MainHelper.getInstance().getMainData();
        // Pair.first says whether the model came from cache, and second is the model, which may be
        // null. Only a non-null model updates the screen at this point.
        this.pageData = result.second;
        this.pageFromCache = result.first;
        if(pageData != null) {
            updateEmptyState();
        }
        if(BApp.isNetworkAvailable()) {
            // The works feed is fetched independently of the page model; a lastId of 0 requests
            // the first page.
            loadWorks(0);
        }

        // Runs after loadWorks(0). lastAdTime is still 0 at that point, so loadWorks did not show
        // ads itself, and this call shows them and stamps the time.
        if (adEligible && BaseActivity.sAgreementAccepted) {
            showAds();
        }
    }

    @Override
    public void onDestroy() {
        AppConstants.logInfo(TAG,"onDestroy");
        // The banner is released, and both ad providers are closed and dropped, when the fragment
        // itself is destroyed.
        adapter.releaseBanner();
        if(null != adLoader) {
            adLoader.close();
            adLoader = null;
        }
        if(null != popupLoader) {
            popupLoader.close();
            popupLoader = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppConstants.logInfo(TAG,"onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        AppConstants.logInfo(TAG,"onPause");
        // Banner rotation stops while paused and restarts in onResume.
        adapter.stopBannerTurning();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConstants.logInfo(TAG,"onResume");
        boolean needLoadData = false;

        accountId = Account.getUserId();
        // onEventMessage sets needsRefresh when an update or failure event arrives while not
        // resumed. Here any stuck refresh spinner is stopped and the latest model re-read before
        // deciding whether to reload.
        if(needsRefresh) {
            needsRefresh = false;
            // 重新加载数据
            if(refreshLayout != null) {
                RefreshState state = refreshLayout.getState();
                if(RefreshState.Refreshing == state) {
                    refreshLayout.finishRefresh();
                }
            }
            Pair<Boolean, MainPageModel> result = MainHelper.getInstance().getMainData();
            this.pageData = result.second;
            this.pageFromCache = result.first;
            updateEmptyState();
        }
        // A reload is requested when there is no model, when the model came from cache, or when
        // BApp.needRefreshHome is set. A fresh network model alone does not trigger one.
        if(this.pageData == null || this.pageFromCache || BApp.needRefreshHome) {
            needLoadData = true;
        }
        if(needLoadData) {
            reloadData();
        }
        // Runs on every resume, pairing with stopBannerTurning in onPause. The hot-tag hint is
        // fetched again each time.
        adapter.startBannerTurning();
        loadHotTag();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        AppConstants.logInfo(TAG,"onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the ad throttle. While lastAdTime is 0, the loadWorks(0) path skips ads until
        // showAds runs again and stamps a time.
        lastAdTime = 0;
        AppConstants.logInfo(TAG,"onStart");
    }

    @Override
    public void onStop() {
        AppConstants.logInfo(TAG,"onStop");
        lastAdTime = 0;
        super.onStop();
    }

    private void restoreState(Bundle data) {
    }

    @Override
    public void refreshData() {
        // Same path as the error-tip click: the page model is reloaded through the host, without
        // restarting the works feed.
        reloadData();
    }

    @Override
    public  void initImmersionBar() {
        super.initImmersionBar();
        FragmentActivity act = getActivity();
        // Only when hosted by MainActivity is the fake status-bar height set to 0 for this tab.
        if (act instanceof MainActivity){
            ((MainActivity) act).setFakeBarHeight(0);
        }
    }

    private void initViews(View view) {


        View searchView = view.findViewById(R.id.layoutSearch);
        if(searchView != null) {
            searchView.setOnClickListener(view1 -> onSearchClick(view1));
        }
        searchTipView = view.findViewById(R.id.searchTipView);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        recyclerView = view.findViewById(R.id.data_layout);
        netErrorTip = view.findViewById(R.id.txt_net_error_tip);
        loadingView = view.findViewById(R.id.view_loading);
        gotoTipView = view.findViewById(R.id.img_goto_tip);
        // netErrorTip and gotoTipView are dereferenced without checks, so the layout must contain
        // these ids.
        netErrorTip.setOnClickListener(view1 -> onNetErrorClick(view1));
        view.findViewById(R.id.txt_contact).setOnClickListener(view1 -> onContactClick(view1));
        gotoTipView.setOnClickListener(view1 -> onGotoTipClick(view1));

        // Load-more continues from the adapter's last work id. Refresh reloads the page model
        // through the host and, when online, restarts the feed from 0.
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout f) {
                loadWorks(adapter.getLastWorkId());
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout f) {
                reloadData();
                if(BApp.isNetworkAvailable()) {
                    loadWorks(0);
                }
            }
        });


        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager manager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(manager);
        // Extra bottom space for the last row, read once from space_70.
        final int bottomSpace = getResources().getDimensionPixelSize(R.dimen.space_70);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Only the final adapter position receives the offset. With 10 items, position 9
                // satisfies 9 >= 9 and gets padded.
                int itemPosition = parent.getChildAdapterPosition(view);
                if(itemPosition >= adapter.getItemCount() - 1) {
                    outRect.bottom = bottomSpace;
                }
            }
        });


        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Acts only when scrolling settles, so the tip is not toggled while the list is
                // moving.
                if(RecyclerView.SCROLL_STATE_IDLE == newState && gotoTipView != null) {

                    int firstVisibleItem = manager.findFirstVisibleItemPosition();
                    float alpha = gotoTipView.getAlpha();
                    // When the first visible position is 7 or more, the go-to-top tip fades in
                    // over 200 ms; at 6 or less it fades out. The alpha and visibility checks read
                    // the view's stored state, so a tip already shown or hidden is not animated
                    // again.
                    if(firstVisibleItem > 6) {
                        if(alpha < 0.5 && gotoTipView.getVisibility() != View.VISIBLE) {
                            gotoTipView.setVisibility(View.VISIBLE);
                            // AlphaAnimation changes only how the view is drawn, so the end
                            // callback writes the final alpha and visibility onto the view itself.
                            AlphaAnimation anim = new AlphaAnimation(alpha, 1.0f);
                            anim.setDuration(200);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if(null != gotoTipView) {
                                        gotoTipView.setAlpha(1.0f);
                                        gotoTipView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            gotoTipView.startAnimation(anim);
                        }
                    } else {
                        if(alpha > 0.5 && gotoTipView.getVisibility() == View.VISIBLE) {
                            AlphaAnimation anim = new AlphaAnimation(alpha, 0.0f);
                            anim.setDuration(200);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if(null != gotoTipView) {
                                        gotoTipView.setAlpha(0.0f);
                                        // INVISIBLE rather than GONE keeps the tip's layout space.
                                        gotoTipView.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            gotoTipView.startAnimation(anim);
                        }
                    }
                }
            }

        });
    }


    /**
     *点击标题搜索
     */
    private void onSearchClick(View view) {
        openTagSearch();
    }

    /**
     * 点击错误视图
     */
    private void onNetErrorClick(View view) {
        // isFastClick filters out rapid repeat taps on each of these buttons.
        if(isFastClick()) {
            return;
        }
        reloadData();
    }

    private void onContactClick(View view) {
        if(isFastClick()) {
            return;
        }
        openContact();
    }

    private void onGotoTipClick(View view) {
        if(isFastClick()) {
            return;
        }
        scrollToTop();
    }

    private void showAds() {
        // Allows one request per 180000 ms, which is three minutes; a call 60 s after the last
        // stamp returns at once. The stamp is written before the activity check, so a call made
        // without an activity still starts the window.
        if (System.currentTimeMillis() - lastAdTime < 180000L) {
            return;
        }
        lastAdTime = System.currentTimeMillis();

        final FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        // Providers are created lazily and reused until onDestroy closes them. If getWelcomeAd
        // returns null, that provider is skipped.
        if(adLoader == null) {
            adLoader = AppConstants.getWelcomeAd();
        }
        if(popupLoader == null) {
            popupLoader = AppConstants.getWelcomeAd();
        }
        if (adLoader != null) {
            // Views from the first provider are added to the adapter with true and removed when
            // skipped.
            WelcomeActivity.EmptyAdViewCallback callback = new WelcomeActivity.EmptyAdViewCallback() {
                @Override
                public void onViewSkipped(View view) {
                    adapter.removeAdView(view);
                }

                @Override
                public void onViewsLoaded(List<? extends View> views) {
                    adapter.setAdViews(views, true);
                }

            };
            adLoader.showNative(act, "", 3, callback);
        }
        if (popupLoader != null) {
            // Views from the second provider are added with false and removed when skipped or
            // closed.
            WelcomeActivity.EmptyAdViewCallback callback = new WelcomeActivity.EmptyAdViewCallback() {
                @Override
                public void onViewSkipped(View view) {
                    adapter.removeAdView(view);
                }

                @Override
                public void onViewsLoaded(List<? extends View> views) {
                    adapter.setAdViews(views, false);
                }

                @Override
                public void onViewClosed(View view) {
                    adapter.removeAdView(view);
                }

            };
            popupLoader.showNative(act, "", 1, callback);
        }
    }


    /**
     * 显示分享对话框
     */
    private void showShareDialog(SocialWorksMode row) {
        if(null == row) {
            return;
        }
        // The child manager ties the dialog to this fragment's lifecycle rather than the
        // activity's.
        FragmentManager manager = getChildFragmentManager();
        ShareDialogFragment.showShareDialog(manager, row);
    }

    private void openContact() {
        if(host == null) {
            return;
        }
        host.openServicePage();
    }

    /**
     * 刷新页面数据
     */
    private void refreshAdapter() {
        // There is nothing to bind without a model, and a missing or finishing activity also skips
        // the rebind.
        if(pageData == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        adapter.setModel(pageData);
        // A full notify follows setModel, because no finer change range is computed here.
        adapter.notifyDataSetChanged();
    }

    /**
     * Set when a main-data event arrives while not resumed; the next onResume consumes and clears
     * it.
     */
    private boolean needsRefresh;
    /**
     * 处理消息
     */
    @Override
    public void onMessageReceived(Message msg) {

        // Null messages, and any that arrive after detach, are dropped, since the cases below
        // touch views and show toasts.
        if (msg == null) {
            return;
        }
        if(isDetached()) {
            return;
        }
        switch (msg.what) {

            case MSG_SHOW_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case MSG_HIDE_LOADING:
                loadingView.setVisibility(View.GONE);
                break;
            // Promotion codes only move the promoRunning flag; the list carried in msg.obj is not
            // read here.
            case MSG_PROMO_START:
                promoRunning = true;
                break;
            case MSG_PROMO_OK:
                promoRunning = false;
                break;
            case MSG_PROMO_FAIL:
                promoRunning = false;
                break;
            case MSG_LIKE_OK:
                {
                    // obj is the same SocialWorksMode instance the like call updated. Only an item
                    // with a non-empty work number is passed on to redraw its row.
                    SocialWorksMode mode = (SocialWorksMode) msg.obj;
                    if (mode != null && !TextUtils.isEmpty(mode.getWorkNo())) {
                        adapter.notifyWorkChanged(mode);
                    }
                }
                break;
            case MSG_LIKE_FAIL:
                {
                    Object obj = msg.obj;
                    // obj is the error text from the like call; a null text falls back to 出错了.
                    showShortToast(obj == null ? "出错了" : obj.toString());
                }
                break;
            default:
                break;

        }
    }

    private void updateEmptyState() {
        // The tip is visible only when there is no model; otherwise it is hidden and the adapter
        // rebound.
        if(pageData == null) {
            if(netErrorTip != null) {
                netErrorTip.setVisibility(View.VISIBLE);
            }
        } else {
            if(netErrorTip != null) {
                netErrorTip.setVisibility(View.GONE);
            }
            refreshAdapter();
        }
    }

    private void likeWorks(SocialWorksMode item) {
        if (null == item) {
            return;
        }
        // Only one like request runs at a time, so taps made while one is pending are ignored. The
        // flag is set before the call and cleared in onSuccess or onError.
        if(likeRunning) {
            return ;
        }
        if(!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return ;
        }
        // The user id serves as the token. An empty id means the user is not logged in, so login
        // is started instead.
        String token = Account.getUserId();
        if(TextUtils.isEmpty(token)) {
            // 没有登录
            startLogin();
            return ;
        }
        likeRunning = true;

        // A separate weak handler is made for each request and carries its result messages back to
        // this fragment.
        final WeakMessageHandler callHandler = new WeakMessageHandler(this);
        // Sends the inverse of isLiked, toggling the state; a work that is already liked sends
        // false.
        SocialApiClient.setWorkLike(token, item.getWorkNo(), !item.isLiked(), new SocialApiClient.LikeCallback() {

            @Override
            public void onStart() {
                likeRunning = true;
                callHandler.sendEmptyMessage(MSG_LIKE_START);
            }

            @Override
            public void onSuccess(LikeResult likeResult) {
                likeRunning = false;
                // The server's count and state are written into the item itself, and then that
                // same object is posted so the adapter can redraw it.
                item.setLikeCount(likeResult.getLikeCount());
                item.setLikeState(likeResult.getLikeState());
                Message.obtain(callHandler, MSG_LIKE_OK, item).sendToTarget();
            }

            @Override
            public void onError(int code, String message) {
                likeRunning = false;
                Message.obtain(callHandler, MSG_LIKE_FAIL, message).sendToTarget();
            }
        });
    }
    /**
     * 重新刷新数据
     */
    private void reloadData() {
        // Without a network: show a toast, show the error tip only when nothing is loaded, and end
        // a running pull-to-refresh so the spinner stops. The host is not asked to load.
        if(!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            if(pageData == null) {
                if(netErrorTip!=null) {
                    netErrorTip.setVisibility(View.VISIBLE);
                }
            }
            if(refreshLayout != null) {
                RefreshState state = refreshLayout.getState();
                if(RefreshState.Refreshing == state) {
                    refreshLayout.finishRefresh();
                }
            }
            return;
        }
        // Loading the page model is delegated to the host; this fragment reads the model from
        // MainHelper afterwards.
        host.loadMainPage();
    }

    private void loadHotTag(){
        // Only onSuccess acts; list, empty and error results leave the current hint unchanged.
        HotTagManager.getInstance().loadHotTag(new ResponseCallback<HotTag>() {
            @Override
            public void onListSuccess(List<HotTag> tags) {

            }

            @Override
            public void onSuccess(HotTag hotTag) {
                if(null != hotTag && null != hotTag.defaultTags &&!hotTag.defaultTags.isEmpty()) {
                    // A single tag is used directly. Otherwise a uniform random index is drawn;
                    // for example, 4 tags give nextInt(4), which is 0 to 3.
                    if (1 == hotTag.defaultTags.size()) {
                        searchHint = hotTag.defaultTags.get(0);
                    } else {
                        int index = new Random().nextInt(hotTag.defaultTags.size());
                        searchHint = hotTag.defaultTags.get(index);
                    }

                    // The hint is stored in the static field even when searchTipView is null.
                    if (searchTipView != null) {
                        searchTipView.setText(searchHint);
                    }
                }
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    private void loadWorks(final long lastId)
    {
        // Results are routed through the dispatcher: the no-network and failure paths use
        // postError, and responses go to handleListResult.
        CallbackDispatcher<SocialWorksMode> dispatcher = new CallbackDispatcher<SocialWorksMode>(new ResponseCallback<SocialWorksMode>() {
            @Override
            public void onListSuccess(List<SocialWorksMode> models) {
                // lastId above 0 means load-more, and 0 means the first page or a refresh. A page
                // shorter than PAGE_SIZE ends paging. For example, 12 items make
                // finishLoadMoreWithNoMoreData, while 20 items keep load-more enabled.
                if(lastId>0) {
                    // 变成，有数据加入列表，无数据判断是否加载完成结束，错误数据，页面有提示，不需要再提示，但需要结束加载
                    if(models == null || models.isEmpty()){
                        if(null != refreshLayout) {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    }else{
                        if(null != refreshLayout) {
                            if (models.size() >= PAGE_SIZE) {
                                refreshLayout.finishLoadMore();
                            } else {
                                refreshLayout.finishLoadMoreWithNoMoreData();
                            }
                        }
                        adapter.appendWorks(models);
                    }
                }
                else {

                    // A null list on the first page stops both indicators without touching the
                    // no-more-data state.
                    if(models == null) {
                        if(null != refreshLayout) {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        // Unlike load-more, a refresh sets the no-more-data flag in both
                        // directions, so an earlier end-of-list is cleared when a full page
                        // arrives.
                        if(null != refreshLayout) {
                            refreshLayout.finishRefresh(true);
                            refreshLayout.finishLoadMore();

                            if (models.size() >= PAGE_SIZE) {
                                refreshLayout.setNoMoreData(false);
                            } else {
                                refreshLayout.setNoMoreData(true);
                            }
                        }
                    }
                    // A first page or refresh replaces the feed instead of appending to it.
                    adapter.setWorksList(models);
                }
            }

            @Override
            public void onSuccess(SocialWorksMode work) {

            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onError(int code, String message) {
                // A failure ends whichever indicator matches the request kind, marks it
                // unsuccessful, and shows the message.
                if(null != refreshLayout) {
                    if(lastId >0) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        refreshLayout.finishRefresh(false);
                    }
                }
                showShortToast(message);
            }
        });
        // The network check comes before the listLoading guard, so an offline call reports its
        // error even while another request is pending.
        if(!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return ;
        }
        if(listLoading) {
            return;
        }
        listLoading = true;

        // On a first-page load, ads are shown again only if they have been stamped since the last
        // reset, and lastAdTime is cleared first so showAds skips its throttle. The initial load
        // from onActivityCreated arrives here with lastAdTime still 0, so it does not show ads.
        if(lastId == 0 && adEligible && 0 != lastAdTime && BaseActivity.sAgreementAccepted) {
            lastAdTime = 0;
            showAds();
        }

        try {
            dispatcher.postEmpty();
            Retrofit mRetrofit = new Retrofit.Builder()
                    .baseUrl("https://api.example-app.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            ApiService apiService = mRetrofit.create(ApiService.class);
            // Paging is by id: key is the last work id, or 0 for the first page, and count is
            // PAGE_SIZE.
            Map<String, Object> params = DataHelper.createParams();
            // 根据ID分页
            params.put("key", lastId);
            params.put("count", PAGE_SIZE);
            apiService.FirstPageHotWorks(params).enqueue(new Callback<ResultList<SocialWorksMode>>() {
                @Override
                public void onResponse(Call<ResultList<SocialWorksMode>> call, Response<ResultList<SocialWorksMode>> response) {
                    // Retrofit's body() is null for non-2xx responses. listLoading is cleared
                    // before dispatch, so the callback may start the next page.
                    ResultList<SocialWorksMode> result = response.body();
                    listLoading = false;

                    dispatcher.handleListResult(result);

                }

                @Override
                public void onFailure(Call<ResultList<SocialWorksMode>> call, Throwable t) {
                    // Network failures and exceptions thrown while building the call all clear
                    // listLoading and post the same generic error.
                    t.printStackTrace();
                    listLoading = false;

                    dispatcher.postError(-1, "出错了!");
                }
            });
        } catch (Exception ex) {
            AppLogger.printThrowable(ex);
            listLoading = false;
            dispatcher.postError(-1, "出错了!");
        }
    }

    /**
     * 加载活动信息
     */
    private void loadPromotions() {
        // promoRunning is set below and cleared by the MSG_PROMO_OK or MSG_PROMO_FAIL message, so
        // a second call made before the reply returns at once.
        if(promoRunning) {
            return;
        }
        if(!BApp.isNetworkAvailable()) {
            return;
        }
        promoRunning = true;

        // Responses are parsed with the Gson from CmdHelper.buildGson, not the default converter
        // used for works.
        Retrofit mRetrofit = new Retrofit.Builder()
                .baseUrl("https://api.example-app.example/")
                .addConverterFactory(GsonConverterFactory.create(CmdHelper.buildGson()))
                .client(OkHttpUtil.getClient())
                .build();

        ApiService apiService = mRetrofit.create(ApiService.class);
        Map<String, Object> params = DataHelper.createParams();
        apiService.getPromotions(params).enqueue(new Callback<ResultList<Promotion>>() {
            @Override
            public void onResponse(Call<ResultList<Promotion>> call, Response<ResultList<Promotion>> response) {
                try {
                    ResultList<Promotion> result = response.body();
                    // Success requires a body, a success flag and a non-null list. Otherwise the
                    // failure message carries the server's description, or null when there is no
                    // body.
                    if (result != null && result.isSuccess() && result.list != null) {
                        handler.sendMessage(handler.obtainMessage(MSG_PROMO_OK, result.list));
                    } else {
                        String errMsg = result != null ? result.getResultDesc() : null;
                        handler.sendMessage(handler.obtainMessage(MSG_PROMO_FAIL, errMsg));
                    }
                } catch(Exception ex){
                    // Any exception while reading the response becomes a failure message, so the
                    // flag is still cleared.
                    ex.printStackTrace();
                    handler.sendEmptyMessage(MSG_PROMO_FAIL);
                }
            }

            @Override
            public void onFailure(Call<ResultList<Promotion>> call, Throwable t) {
                t.printStackTrace();
                handler.sendEmptyMessage(MSG_PROMO_FAIL);
            }
        });
    }

    // 跳转到MV相册
    private void openMvAlbum() {
        // Each product opener like this one does nothing without a host and otherwise passes a
        // fixed product key to host.openProduct.
        if(null == host){
            return;
        }
        host.openProduct("mvalbum");
    }
    // 跳转到冲印
    private void openChongyinPage() {
        if(null == host){
            return;
        }
        host.openProduct("chongyin");
    }

    // 图文
    private void openTuwen(){
        if(null == host){
            return;
        }
        host.openProduct("tuwen");
    }

    // 相册书
    private void openPhotobook(){
        if(null == host){
            return;
        }
        host.openProduct("photobook");
    }

    // 跳转到搜索
    private void openTagSearch(){
        // The openers that launch activities directly return when the fragment has no context.
        final Context context = getContext();
        if(null == context) {
            return;
        }
        Intent intent = new Intent(context, TagSearchActivity.class);
        context.startActivity(intent);
    }

    // 跳转到文字相册列表
    private void openTextAlbum(){
        final Context context = getContext();
        if(null == context) {
            return;
        }
        AlbumTemplatesActivity.launch(context, "textalbum", true);
    }


    private void scrollToTop(){
        if(null== recyclerView){
            return ;
        }
        recyclerView.smoothScrollToPosition(0);
    }

    // 跳转到web网页
    private void openWeb(String url, String title) {
        if(host == null) {
            return;
        }
        host.openWebPage(url, title);
    }

    // 跳转到相册书
    private void openBook(){
        if(host == null) {
            return;
        }
        host.openProduct("book");
    }

    // 跳转到名片
    private void openNameCard(){
        if(host == null) {
            return;
        }
        host.openProduct("namecard");
    }
    // 打开拼图页面 pintu
    private void openPintu(){
        if(host == null) {
            return;
        }
        host.openProduct("pintu");
    }
    // 音乐MV
    private void openMusicMv(){
        if(host == null) {
            return;
        }
        host.openProduct("musicalbum");
    }

    // 拍立得
    private void openPailide(){
        if(host == null) {
            return;
        }
        host.openProduct("pailide");
    }

    // 音乐相册模板列表
    private void openMusicAlbum(){
        final Context context = getContext();
        if(null == context) {
            return;
        }
        AlbumTemplatesActivity.launch(context, "musicalbum", true);
    }



    private void openTuwenAlbum() {
        final Context context = getContext();
        if(null == context) {
            return;
        }
        AlbumTemplatesActivity.launch(context, "tuwen", true);
    }

    private void openTemplates() {
        TemplatesActivity.startAlbumBookMode(getContext());
    }

    private void openWorksDetail(SocialWorksMode item) {
        if(null == item) {
            return;
        }
        if(!"musicalbum".equals(item.getType())) {
            "mvalbum".equals(item.getType());
        }
        // Detail is launched for any non-null item, whatever its type, using the fragment's
        // activity.
        WorksDetailActivity.launchWithWork(getActivity(), item);
    }

    private void openUser(SocialWorksMode item) {
        if(null == item || item.getUserId() == null) {
            return;
        }
        UserActivity.start(getContext(), item.getUserId(), 0, 0);
    }

    /**
     * 点击圈子，跳转到圈子详情
     */
    private void openGroup(GroupBean group) {
        if(group == null) {
            return;
        }
        // Group details are keyed by the group's id, with no extra argument.
        GroupActivity.start(getActivity(), group.getId(), null);
    }

    private void openHelp() {
        if(host == null) {
            return;
        }
        // Opens the help page, titled 冲印须知, through the host's web page.
        host.openWebPage("https://www.example-app.example/" + "public/help", "冲印须知");
    }

    @Override
    protected void onEventMessage(@NonNull EventMessage event) {
        // When resumed, the new model is read and shown at once; otherwise needsRefresh defers
        // this to onResume.
        if("MainDataUpdated".equals(event.getAction())) {
            if(resumed) {
                Pair<Boolean, MainPageModel> result = MainHelper.getInstance().getMainData();
                this.pageData = result.second;
                this.pageFromCache = result.first;
                updateEmptyState();
            }
            else {
                needsRefresh = true;
            }
        }
        else  if("MainDataUpdateFailed".equals(event.getAction())) {
            // A failure while resumed stops the refresh spinner, shows the error tip if there is
            // still no model, and toasts the event tag, or 加载失败 when the tag is empty. While not
            // resumed it only marks needsRefresh, so onResume re-reads the model and may reload.
            if(resumed) {
                if(refreshLayout != null) {
                    RefreshState state = refreshLayout.getState();
                    if(RefreshState.Refreshing == state) {
                        refreshLayout.finishRefresh();
                    }
                }
                if(pageData == null) {
                    if(netErrorTip!=null) {
                        netErrorTip.setVisibility(View.VISIBLE);
                    }
                }
                String msg = TextUtils.isEmpty(event.getTag())? "加载失败" : event.getTag();
                showLongToast(msg);
            }
            else {
                needsRefresh = true;
            }
        }
    }

    // 两次返回键间隔小于2秒时设置退出标记
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // The nanoTime difference divided by 1,000,000 gives milliseconds. For example,
            // presses 1.5 s apart give 1500, which is under 2000, and set BApp.exitRequested.
            long time = (System.nanoTime() - lastBackPress) / 1000000;
            if(time < 2000){
                BApp.exitRequested = true;
            }else{
                // Only a press outside the window becomes the new reference, so after an exit
                // request the old timestamp stays in place.
                lastBackPress = System.nanoTime();
            }
        }
        // The event is passed on to the base class on every path, and the base class decides
        // whether it is consumed.
        return super.onKeyDown(keyCode, event);
    }

}
