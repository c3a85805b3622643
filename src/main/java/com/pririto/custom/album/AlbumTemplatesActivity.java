/*
 * Shows a template picker for one product type: a horizontal strip of categories, a ViewPager with
 * one grid of templates per category, and an optional ad banner. onCreate reads the product type,
 * SKU id and a template key to jump to, either from the launch extras or from saved state, then
 * builds the views and calls loadMoulds. loadMoulds fetches either a SKU-based template list
 * (photo books and name cards) or a mould catalog, and posts the result as MSG_UPDATE_CATEGORIES.
 * onMessageReceived installs that list in CategoryAdapter and a new TemplatePagerAdapter, keeps
 * the strip and pager selection in step, and opens the requested template if it is found. A grid
 * click goes through MouldClickListener to openMould or openTemplate, which start the WebView
 * editor; favorite-change events rebuild the favorite group, and work-created events close the
 * page.
 */
package com.pririto.custom.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.activity.WelcomeActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.book.TemplatesActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the category list and selection shared by the strip, the pager and the message handler;
 * network results reach the views only as messages handled in onMessageReceived.
 */
public class AlbumTemplatesActivity extends BaseActivity {
    private static final String TAG = "AlbumTemplatesActivity";
    public static final String[] PRODUCT_TYPES = TemplatesActivity.TEST_SUFFIXES;
    /**
     * These extra keys are used together by launchWithSku, launch, readArguments and
     * onSaveInstanceState. The product type key is the literal "KEY_PRODUCT_TYPE" in those same
     * places, so renaming a key means changing every one of them.
     */
    private static final String KEY_BOOK_SKU_ID = "EXTRA_BOOK_SKU_ID";
    private static final String KEY_SHOW_WORKS_AFTER_CREATE = "EXTRA_SHOW_WORKS_AFTER_CREATE";

    private static final String KEY_JUMP_TO_TEMPLATE = "EXTRA_JUMP_TO_TEMPLATE";
    private RecyclerView categoryRecycler;
    private LinearLayoutManager categoryLayoutManager;
    /**
     * The list currently shown. Index i is both page i of the pager and item i of the strip. It
     * stays null until the first successful load, and MSG_LOAD_ERROR uses that to decide whether
     * to show the retry tip.
     */
    private List<TemplateCategory> categories;
    private ViewPager viewPager;
    private View netErrorTip;
    private final CategoryAdapter categoryAdapter = new CategoryAdapter();
    /**
     * Compared with reloaded lists by getId, so the selection survives a refresh that builds new
     * category objects.
     */
    private TemplateCategory selectedCategory;

    private ViewGroup adContainer;
    private WelcomeActivity.SplashAdProvider adController;

    /**
     * Last network results, one list per loading path. Favorite-update events rebuild the favorite
     * group from these lists without a new request.
     */
    private List<MouldTemplateCategory> moulds;
    private List<NetTemplateCategory> templates;
    private boolean showWorksAfterCreate;
    private String productType;
    private long skuId;
    /**
     * Template key to open once the list loads. It is set to null when a match is opened, so later
     * list updates (for example a favorite refresh) do not open it again.
     */
    private String jumpTemplate;

    /**
     * Set just before each editor launch and cleared in onResume once the banner can be restored.
     */
    private boolean returningFromWebView;

    private BroadcastReceiver exitReceiver = null;

    /**
     * What codes handled in onMessageReceived. MSG_UPDATE_CATEGORIES carries the category list in
     * obj; MSG_LOAD_ERROR may carry the server description.
     */
    private static final int MSG_UPDATE_CATEGORIES = 1;
    private static final int MSG_LOAD_ERROR = 2;

    private static final int MSG_SHOW_LOADING = 11;
    private static final int MSG_HIDE_LOADING = 12;

    private WeakMessageHandler uiHandler = new WeakMessageHandler(this);

    /**
     * Passed to every TemplatePagerAdapter. MouldAdapter grids call onMouldClick, and
     * TemplateAdapter grids reach onTemplateClick through TemplatePagerAdapter.
     */
    private final MouldAdapter.MouldClickListener mouldClickListener = new MouldAdapter.MouldClickListener() {
        @Override
        public void onMouldClick(MouldItem item) {
            openMould(item);
        }

        @Override
        public void onTemplateClick(TemplateNetModel template) {
            openTemplate(template);
        }
    };


    /**
     * Must run after initViews, because netErrorTip is only looked up there.
     */
    private void bindListeners() {
        categoryAdapter.setClickListener((viewHolder, category) -> onCategorySelected(viewHolder, category));
        netErrorTip.setOnClickListener(this::onNetErrorClick);
    }

    /**
     * Prevents overlapping requests. loadMoulds sets it before choosing a path, and both callbacks
     * of whichever request runs clear it again.
     */
    private boolean loading = false;

    /**
     * SKU path of loadMoulds: queries the template list for productType and skuId and posts the
     * grouped result. It is reached with loading already true.
     */
    private void loadTemplatesBySku() {
        if (!isTemplateProduct()) {
            showToast("数据错误!");
            uiHandler.sendEmptyMessage(MSG_LOAD_ERROR);
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        TemplateApiService apiService = retrofit.create(TemplateApiService.class);

        // The callbacks hand their results to the activity through this holder as messages, never
        // by touching views directly.
        ActivityHolder holder = new ActivityHolder(this);

        Map<String, Object> param = DataHelper.createParams();
        // Same base parameters as the mould catalog request, plus the SKU, so the server returns
        // only templates for that book size.
        param.put("group", 1);
        param.put("prodtype", productType);
        param.put("skuid", skuId);

        Call<ResultData<TemplateListData>> call = apiService.queryTemplateList(param);
        call.enqueue(new retrofit2.Callback<>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<TemplateListData>> call, @NonNull Response<ResultData<TemplateListData>> response) {
                // Cleared before parsing, so a retry stays possible even if the code below throws.
                loading = false;
                holder.sendEmptyMessage(MSG_HIDE_LOADING);
                try {
                    ResultData<TemplateListData> res = response.body();
                    if (res != null && res.isSuccess() && res.data != null) {
                        List<TemplateNetModel> tms = res.data.getTemplates();

                        if (null != tms && !tms.isEmpty()) {
                            // A copy is handed to the background conversion, so that thread never
                            // holds the response's own list.
                            List<TemplateNetModel> qry = new ArrayList<>(tms);

                            preloadTemplates(qry);

                            onEmptyList(tms);
                        }


                        // This runs whether or not the list was empty, so a successful empty
                        // response is still posted as a category update rather than as an error.
                        templates = NetTemplateCategory.fromNetResponse(res.data);

                        // 添加“我收藏的模板”到分组
                        TemplateFavoriteManager.getInstance().addPhotobookGroups(templates, skuId);
                        // The favorite group is added by TemplateFavoriteManager before the list
                        // is posted; onEventReceived later removes and re-adds it by its
                        // "_my_favorite" key.
                        holder.sendMessage(holder.obtainMessage(MSG_UPDATE_CATEGORIES, templates));

                    } else {
                        // A missing body posts a null obj. Otherwise the server's description is
                        // attached, but the MSG_LOAD_ERROR case ignores obj and always shows its
                        // own toast.
                        String msg = res == null ? null : res.getResultDesc();
                        holder.sendMessage(holder.obtainMessage(MSG_LOAD_ERROR, msg));
                    }
                } catch (Exception e) {
                    // Any parsing or grouping exception is reported as a load error, so the retry
                    // tip can still appear.
                    e.printStackTrace();
                    holder.sendEmptyMessage(MSG_LOAD_ERROR);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<TemplateListData>> call, @NonNull Throwable t) {
                t.printStackTrace();
                loading = false;
                holder.sendEmptyMessage(MSG_HIDE_LOADING);
                // Network failures send the same pair of messages as a bad response: hide the
                // cover, then report the error.
                holder.sendEmptyMessage(MSG_LOAD_ERROR);
            }

            private void onEmptyList(List<TemplateNetModel> tms) {

            }

            // Starts a plain thread for the conversion. Nothing here waits for it or reads its
            // result, and a failure is only logged in prepareEditModels.
            private void preloadTemplates(List<TemplateNetModel> list) {
                if (null == list || list.isEmpty()) return;
                // 在另外线程转换
                new Thread(() -> prepareEditModels(list)).start();
            }

            // 在新线程中执行
            private static void prepareEditModels(List<TemplateNetModel> list) {
                try {
                    TemplatesActivity.toEditModels(list);
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                }
            }

        });
    }

    /**
     * Entry point for loading and reloading, called from onCreate and from the retry tip. It
     * checks the product type, the network and the loading flag, in that order, then either
     * delegates to loadTemplatesBySku or fetches the mould catalog.
     */
    private void loadMoulds() {
        if (TextUtils.isEmpty(productType)) {
            showToast("数据错误!");
            uiHandler.sendEmptyMessage(MSG_LOAD_ERROR);
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            uiHandler.sendEmptyMessage(MSG_LOAD_ERROR);
            return;
        }

        if (loading) {
            return;
        }
        // Set before the branch, so both request paths share one guard.
        loading = true;

        if (isTemplateProduct()) {
            loadTemplatesBySku();
            return;
        }

        // Shows the loading cover until a callback sends MSG_HIDE_LOADING.
        uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        TemplateApiService apiService = retrofit.create(TemplateApiService.class);

        ActivityHolder holder = new ActivityHolder(this);

        Map<String, Object> param = DataHelper.createParams();
        param.put("group", 1);
        param.put("prodtype", productType);
        // Scene products ask the catalog endpoint for their scene variant with an extra "scene"
        // flag of 1.
        if (isSceneProduct()) {
            param.put("scene", 1);
        }

        Call<ResultData<TemplateCatalog>> call = apiService.getTemplates(param);
        call.enqueue(new retrofit2.Callback<>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<TemplateCatalog>> call, @NonNull Response<ResultData<TemplateCatalog>> response) {
                loading = false;
                holder.sendEmptyMessage(MSG_HIDE_LOADING);
                try {
                    ResultData<TemplateCatalog> res = response.body();
                    if (res != null && res.isSuccess() && res.data != null) {
                        // 转换成adapter数据
                        moulds = MouldTemplateCategory.fromResponse(res.data);

                        // 添加“我收藏的模板”到分组
                        TemplateFavoriteManager.getInstance().addFavoriteToGroups(moulds, productType);
                        // Message.obtain with the holder as target is the same as the
                        // holder.obtainMessage form used in the SKU path.
                        Message.obtain(holder, MSG_UPDATE_CATEGORIES, moulds).sendToTarget();

                    } else {
                        String msg = res == null ? null : res.getResultDesc();
                        holder.sendMessage(holder.obtainMessage(MSG_LOAD_ERROR, msg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.sendEmptyMessage(MSG_LOAD_ERROR);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<TemplateCatalog>> call, @NonNull Throwable t) {
                t.printStackTrace();
                loading = false;
                holder.sendEmptyMessage(MSG_HIDE_LOADING);
                holder.sendEmptyMessage(MSG_LOAD_ERROR);
            }
        });
    }


    /**
     * Chooses the editor by product type. Scene products and text albums open the WebView template
     * editor with a type string; every other product opens the mould editor with productType, the
     * user id and showWorksAfterCreate. Each launch sets returningFromWebView so onResume can
     * restore the ad.
     */
    private void openMould(MouldItem moulds) {
        if (moulds == null) {
            showToast("数据错误!");
            return;
        }
        if (isSceneProduct()) {

            // Scene editing needs a user id; it is taken from AppConstants.tuwenProductId, and
            // when that is 0 or less the login page opens instead.
            if (moulds.getUserId() <= 0 && isSceneProduct()) {
                moulds.setUserId(AppConstants.tuwenProductId);
                if (0 >= AppConstants.tuwenProductId) {
                    // Leaves for the main page instead of the editor; returningFromWebView is not
                    // set on this path.
                    MainHelper.requestMainPage(null);
                    return;
                }
            }
            // 打开文字转换
            returningFromWebView = true;
            WebViewMouldActivity.startTemplate(AlbumTemplatesActivity.this, "tuwen",
                    moulds.getTemplateUrl(),
                    moulds.getTemplateId(),
                    moulds.getVipLevel());
        } else if (isTextAlbum()) {
            // 打开文字书编辑
            returningFromWebView = true;
            WebViewMouldActivity.startTemplate(AlbumTemplatesActivity.this, "textalbum",
                    moulds.getTemplateUrl(),
                    moulds.getTemplateId(),
                    moulds.getVipLevel());
        } else {
            // 打开编辑
            returningFromWebView = true;
            WebViewMouldActivity.startMouldActivity(this, moulds, productType, moulds.getUserId(), showWorksAfterCreate);
        }
    }

    /**
     * Templates without a key are ignored. Name cards open with the name-card product id; every
     * other template product opens the photo-book editor with the current skuId and
     * showWorksAfterCreate.
     */
    private void openTemplate(TemplateNetModel template) {
        if (template == null || TextUtils.isEmpty(template.getTemplateKey())) {
            return;
        }
        if (AppConstants.isNamecardType(productType)) {
            WebViewMouldActivity.startNameCard(this, template.getPreviewUrl(), template.getTemplateKey(), AppConstants.nameCardProductId);
            return;
        }
        WebViewMouldActivity.startPhotoBookWithSku(this, template.getPreviewUrl(),
                template.getTemplateKey(),
                AppConstants.photoBookProductId,
                null,
                skuId,
                showWorksAfterCreate);
    }

    /**
     * Missing keys fall back to Bundle defaults: null strings, false, and skuId 0. The SKU default
     * is what launch() produces, since it puts no SKU. A null bundle leaves productType null, and
     * onCreate then finishes.
     */
    private void readArguments(Bundle extras) {
        if (extras == null) return;
        productType = extras.getString("KEY_PRODUCT_TYPE");
        showWorksAfterCreate = extras.getBoolean(KEY_SHOW_WORKS_AFTER_CREATE);
        skuId = extras.getLong(KEY_BOOK_SKU_ID);
        jumpTemplate = extras.getString(KEY_JUMP_TO_TEMPLATE);
    }

    private void initTitleBar() {
        View backView = findViewById(R.id.btn_titlebar_back);
        TextView titleView = findViewById(R.id.tv_titlebar_title);
        TextView nextButton = findViewById(R.id.btn_titlebar_next);

        backView.setOnClickListener(this::onBackClick);

        titleView.setText("选择模板");
        // The right-hand title button is given empty text, so nothing is shown for it on this
        // page.
        nextButton.setText("");
    }

    /**
     * Sets up the strip, the pager, the retry tip and the banner. Views looked up here are used
     * later by bindListeners, onMessageReceived and showAd.
     */
    private void initViews() {
        categoryRecycler = findViewById(R.id.templates_category_layout);
        categoryRecycler.setHasFixedSize(true);
        categoryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        categoryRecycler.setLayoutManager(categoryLayoutManager);
        categoryRecycler.setAdapter(categoryAdapter);

        viewPager = findViewById(R.id.data_list_layout);//找到你要滑动的组件
        // Keeps the strip in step with swipes. onCategorySelected drives the other direction by
        // calling setCurrentItem, which also ends up here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reads getCurrentItem instead of the position argument. The bounds check also
                // covers a page index that is out of range for a shorter list that was just
                // installed.
                int pos = viewPager.getCurrentItem();
                if (categories != null && categories.size() > pos && pos >= 0) {
                    selectedCategory = categories.get(pos);
                    categoryAdapter.setSelected(selectedCategory);

                    // An offset of half the strip width puts the selected item's start edge at the
                    // middle: on a 1080 px strip, item pos is scrolled to begin at 540 px.
                    categoryLayoutManager.scrollToPositionWithOffset(pos, categoryLayoutManager.getWidth() / 2);

                    categoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        netErrorTip = findViewById(R.id.txt_net_error_tip);
        netErrorTip.setVisibility(View.GONE);

        adContainer = (ViewGroup) findViewById(R.id.adBannerContainer);
        // When the welcome screen was shown, the banner height is the screen width divided by 6.4;
        // for example 1080 px gives 168.75, rounded to 169 px. Otherwise the banner is hidden, and
        // onCreate never calls showAd.
        if (WelcomeActivity.welcomeShown) {
            ViewGroup.LayoutParams p = adContainer.getLayoutParams();
            if (p != null) {
                p.height = Math.round(AppUtils.getScreenWidth(this) / 6.4f);
                adContainer.setLayoutParams(p);
            }
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    private boolean isSpecialProduct() {
        return AppConstants.isMusicAlbumType(productType);
    }

    private boolean isSceneProduct() {
        return AppConstants.isTuwenType(productType);
    }

    /**
     * Photo books and name cards use the SKU-based template list and TemplateAdapter; every other
     * type uses moulds. TemplatePagerAdapter repeats the same test on its own copy of productType.
     */
    private boolean isTemplateProduct() {
        return AppConstants.isPhotobookType(productType) || AppConstants.isNamecardType(productType);
    }

    private boolean isTextAlbum() {
        return AppConstants.isTextAlbumType(productType);
    }


    /**
     * Searches only the category whose key is "all". It first tries an exact key match, then a
     * match on the part before the first underscore. Example: for a request of "abc_7" with no
     * exact key, xKey is "abc", and a template keyed "abc_2" or plain "abc" then matches and
     * opens.
     */
    private void jumpToTemplate(String requestTemplate) {
        if (TextUtils.isEmpty(requestTemplate)) {
            return;
        }
        if (categories == null || categories.isEmpty()) {
            return;
        }
        List<TemplateNetModel> all = null;
        // The loop does not break, so if several categories have the key "all", the last one is
        // used.
        for (TemplateCategory category : categories) {
            if ("all".equals(category.getKey())) {
                all = category.getTemplates();
            }
        }

        if (all == null || all.isEmpty()) {
            return;
        }

        for (TemplateNetModel tmp : all) {
            if (requestTemplate.equals(tmp.getTemplateKey())) {
                jumpTemplate = null;
                openTemplate(tmp);
                return;
            }
        }

        // 按“_”之前的前缀匹配
        int xIdx = requestTemplate.indexOf("_");
        // A request without an underscore has no prefix, so only the exact pass applies to it.
        if (xIdx < 0) {
            return;
        }
        String xKey = requestTemplate.substring(0, xIdx);
        for (TemplateNetModel tmp : all) {
            String key = tmp.getTemplateKey();
            if (key != null) {
                // A key without an underscore, or one that starts with it (index 0), is compared
                // whole.
                xIdx = key.indexOf("_");
                if (xIdx > 0) {
                    key = key.substring(0, xIdx);
                }
            }
            if (xKey.equals(key)) {
                jumpTemplate = null;
                openTemplate(tmp);
                break;
            }
        }
    }

    /**
     * Tapping a category whose id is already selected does nothing. Otherwise the strip is redrawn
     * and the pager moved to the page with the same id; onPageSelected then runs, repeats the
     * selection and scrolls the strip.
     */
    private void onCategorySelected(CategoryAdapter.CategoryViewHolder sender, TemplateCategory category) {
        if (category == null) {
            return;
        }
        if (selectedCategory != null && selectedCategory.getId() == category.getId()) {
            return;
        }

        selectedCategory = category;
        categoryAdapter.setSelected(category);
        categoryAdapter.notifyDataSetChanged();

        // 切换viewpager的页
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                TemplateCategory c = categories.get(i);
                if (selectedCategory.getId() == c.getId()) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Retry handler for the error tip. It hides the tip and reloads only when the network is up
     * and no request is already running.
     */
    private void onNetErrorClick(View view) {
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        if (!loading) {
            netErrorTip.setVisibility(View.GONE);
            loadMoulds();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Asks AppConstants for the welcome ad provider. If there is one, the ad is shown in
     * adContainer with a WelcomeActivity.SplashAdListener; if not, the banner is hidden.
     * adController stays set until onDestroy closes it, and that is what stops onResume from
     * starting a second ad.
     */
    private void showAd() {
        if (adContainer == null) {
            return;
        }

        adController = AppConstants.getWelcomeAd();
        if (adController == null) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        adContainer.setVisibility(View.VISIBLE);
        adController.showSplash(this, adContainer,
                new WelcomeActivity.SplashAdListener(AlbumTemplatesActivity.this, adContainer, adController));
    }

    /**
     * Starts the picker for a template product with its SKU and an optional template key to jump
     * to. A null context does nothing.
     */
    public static void launchWithSku(Context context, String productType, long skuId,
                                     String jumpTemplate, boolean showWorksAfterCreate) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, AlbumTemplatesActivity.class);
        // Capacity 4 matches the four extras put below.
        Bundle extras = new Bundle(4);
        extras.putString("KEY_PRODUCT_TYPE", productType);
        extras.putLong(KEY_BOOK_SKU_ID, skuId);
        extras.putString(KEY_JUMP_TO_TEMPLATE, jumpTemplate);
        extras.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Variant without a SKU or jump target; readArguments then sees skuId 0 and jumpTemplate null.
     */
    public static void launch(Context context, String productType, boolean showWorksAfterCreate) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, AlbumTemplatesActivity.class);
        Bundle extras = new Bundle(2);
        extras.putString("KEY_PRODUCT_TYPE", productType);
        extras.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if (event.getAction() == null || event.getAction().isEmpty()) {
            return;
        }
        switch (event.getAction()) {
            case "FavoriteTemplateUpdated":
                // For mould-based types the favorite group is rebuilt from a copy of the last
                // loaded moulds: any existing "_my_favorite" group is removed, the manager adds
                // the current favorites, and the copy is posted as a new list. The moulds field
                // keeps the network result, so each event starts again from it.
                if ("musicalbum".equals(event.getData()) || "textalbum".equals(event.getData()) || "mvalbum".equals(event.getData())) {
                    if (moulds == null || moulds.isEmpty()) {
                        break;
                    }
                    List<MouldTemplateCategory> temp = new ArrayList<>(moulds);
                    for (int i = 0; i < temp.size(); i++) {
                        MouldTemplateCategory item = temp.get(i);
                        if ("_my_favorite".equals(item.getKey())) {
                            temp.remove(i);
                            break;
                        }
                    }
                    // 添加“我收藏的模板”到分组
                    TemplateFavoriteManager.getInstance().addFavoriteToGroups(temp, productType);
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_UPDATE_CATEGORIES, temp));
                } else if ("photobook".equals(event.getData())) {
                    if (templates == null || templates.isEmpty()) {
                        break;
                    }
                    List<NetTemplateCategory> temp = new ArrayList<>(templates);
                    for (int i = 0; i < temp.size(); i++) {
                        NetTemplateCategory item = temp.get(i);
                        if ("_my_favorite".equals(item.getKey())) {
                            temp.remove(i);
                            break;
                        }
                    }
                    // 添加“我收藏的模板”到分组
                    TemplateFavoriteManager.getInstance().addPhotobookGroups(temp, skuId);
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_UPDATE_CATEGORIES, temp));
                }
                break;
            // Once a work of any of these kinds has been created, the picker closes.
            case "ArticleWorksCreate":
            case "BookWorksCreate":
            case "AlbumWorksCreate":
            case "MvAlbumCreated":
            case "TextAlbumCreated":
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // When the base class's isDoubleClick reports true, the key event is consumed here and not
        // passed on.
        if (isDoubleClick()) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restart, the saved state holds the keys written in onSaveInstanceState, so
        // readArguments can read either source the same way.
        Bundle extras = (savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        readArguments(extras);
        // Without a product type there is nothing to load. Returning right after finish keeps the
        // view setup and the request from running.
        if (TextUtils.isEmpty(productType)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_album_mould);

        initTitleBar();
        initViews();
        bindListeners();

        // Registered for the local EXIT_PAGE action; onDestroy passes the same receiver to
        // BroadcastHelper.unregister.
        exitReceiver = BroadcastHelper.register(AlbumTemplatesActivity.this, BroadcastHelper.LocalAction.EXIT_PAGE);

        // Runs after the views and listeners exist, because its messages update netErrorTip, the
        // strip and the pager.
        loadMoulds();

        // 刷新下收藏的模板
        if (!AppConstants.isTuwenType(productType)) {
            // Scene (tuwen) products skip the favorite refresh.
            TemplateFavoriteManager.getInstance().refreshFavoriteTemplates(productType, skuId, true);
        }

        if (WelcomeActivity.welcomeShown) {
            // Posting the call delays showAd until after onCreate has returned and the current
            // message has been handled.
            uiHandler.post(() -> showAd());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that readArguments reads, so a recreated page loads the same
        // product, SKU and pending jump.
        outState.putString("KEY_PRODUCT_TYPE", productType);
        outState.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        outState.putLong(KEY_BOOK_SKU_ID, skuId);
        outState.putString(KEY_JUMP_TO_TEMPLATE, jumpTemplate);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After returning from an editor, the ad is shown again only if none is active. If the
        // welcome screen was never shown, the flag stays set.
        if (returningFromWebView) {

            if (WelcomeActivity.welcomeShown) {
                returningFromWebView = false;
                if (adController == null) {
                    showAd();
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Closes the ad and clears its views before the receiver is unregistered and the base
        // class is destroyed.
        if (null != adController) {
            adController.close();
            adController = null;
        }

        if (null != adContainer) {
            adContainer.removeAllViews();
        }

        BroadcastHelper.unregister(AlbumTemplatesActivity.this, exitReceiver);

        super.onDestroy();
    }

    /**
     * Single point where load results change the UI: it shows or hides the loading cover, installs
     * category lists, and reports errors.
     */
    @Override
    public void onMessageReceived(Message message) {
        if (null == message) {
            return;
        }
        switch (message.what) {
            case MSG_SHOW_LOADING: {
                showDefaultCover();
                break;
            }
            case MSG_HIDE_LOADING: {
                removeCoverOnUi();
                break;
            }
            case MSG_UPDATE_CATEGORIES: {
                // Pager page to show after the update. It is 0 unless the previous selection or
                // the default second category sets it.
                int moveToCurrentId = 0;
                // obj is the list posted by a load or a favorite rebuild; both kinds are read
                // through the TemplateCategory interface.
                List<TemplateCategory> data = (List<TemplateCategory>) message.obj;
                if (data != null) {
                    categories = data;
                    categoryAdapter.setCategories(data);
                    // A previous selection is looked up by id in the new list, and its new object
                    // becomes the selection. If the id is gone, the first category is highlighted
                    // and the pager stays at page 0.
                    if (selectedCategory != null) {
                        boolean got = false;
                        for (int i = 0; i < data.size(); i++) {
                            TemplateCategory cat = data.get(i);
                            if (selectedCategory.getId() == cat.getId()) {
                                moveToCurrentId = i;
                                if (categoryRecycler != null) {
                                    categoryRecycler.scrollToPosition(i);
                                }
                                selectedCategory = cat;
                                categoryAdapter.setSelected(selectedCategory);
                                got = true;
                                break;
                            }
                        }
                        if (!got && !data.isEmpty()) {
                            selectedCategory = data.get(0);
                            categoryAdapter.setSelected(selectedCategory);
                        }
                    } else {
                        // With two or more categories the pager opens on index 1; with a single
                        // category it opens on index 0; an empty list leaves the selection unset.
                        if (data.size() > 1) {
                            // 默认选中第二个分组
                            selectedCategory = data.get(1);
                            categoryAdapter.setSelected(selectedCategory);
                            moveToCurrentId = 1;
                        } else if (!data.isEmpty()) {
                            selectedCategory = data.get(0);
                            categoryAdapter.setSelected(selectedCategory);
                        }
                    }
                    categoryAdapter.notifyDataSetChanged();
                }

                // Grid columns and spacing come from resources, so they can differ by screen
                // configuration.
                int columns = getResources().getInteger(R.integer.template_column);
                int space = getResources().getDimensionPixelSize(R.dimen.space_10);
                // A new adapter is built on every update, so every page is rebuilt. If data is
                // null, categories keeps its old value but the pager gets zero pages.
                TemplatePagerAdapter pagerAdapter = new TemplatePagerAdapter(data, columns, space,
                        mouldClickListener, isSceneProduct(), productType);
                if (null != viewPager) {
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(moveToCurrentId);
                }

                netErrorTip.setVisibility(View.GONE);

                // Tried after every update while a jump is pending. Once a match opens,
                // jumpTemplate is null, so later updates skip this step.
                if (!TextUtils.isEmpty(jumpTemplate)) {
                    jumpToTemplate(jumpTemplate);
                }
                break;
            }
            case MSG_LOAD_ERROR: {
                showToast("模板列表刷新失败");
                if (null != netErrorTip) {
                    // Keeps the tip hidden while an earlier list is still on screen. It appears
                    // only when nothing has loaded yet, and tapping it retries through
                    // onNetErrorClick.
                    if (null != categories) {
                        netErrorTip.setVisibility(View.GONE);
                    } else {
                        netErrorTip.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // 类型分类
    public interface TemplateCategory {

        /**
         * Identity used in every selection comparison in this file; two categories with the same
         * id count as the same tab.
         */
        long getId();

        String getTitle();

        /**
         * Compared with "all" in jumpToTemplate and with "_my_favorite" when favorites are
         * rebuilt.
         */
        String getKey();

        /**
         * Mould products read getMoulds and template products read getTemplates;
         * TemplatePagerAdapter.instantiateItem chooses which one.
         */
        List<MouldItem> getMoulds();

        List<TemplateNetModel> getTemplates();
    }

    // 分类的适配器
    public static class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Compared by getId during binding, so a freshly loaded list keeps its highlight.
         */
        private TemplateCategory selected;

        CategoryAdapter() {
        }

        public TemplateCategory getSelected() {
            return selected;
        }

        public void setSelected(TemplateCategory selected) {
            this.selected = selected;
        }

        private List<TemplateCategory> categories;

        /**
         * Does not notify the RecyclerView; the activity calls notifyDataSetChanged after setting
         * the list and the selection.
         */
        public void setCategories(List<TemplateCategory> categories) {
            this.categories = categories;
        }

        @Override
        public int getItemCount() {
            if (categories == null) return 0;
            return categories.size();
        }

        public interface OnCategoryClickListener {
            void onClick(CategoryViewHolder viewHolder, TemplateCategory category);
        }

        private OnCategoryClickListener listener;

        public void setClickListener(OnCategoryClickListener listener) {
            this.listener = listener;
        }

        private void onItemClick(CategoryViewHolder viewHolder, TemplateCategory temp, View view) {
            if (listener != null) {
                listener.onClick(viewHolder, temp);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Guards against a bind for a position beyond a list that was just replaced.
            if (categories == null || position >= categories.size()) {
                return;
            }

            TemplateCategory temp = categories.get(position);

            CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
            viewHolder.titleView.setText(temp.getTitle() == null ? "" : temp.getTitle());

            // Selection is shown through the item view's selected state; the layout's state
            // drawables decide how it looks.
            if (selected != null && selected.getId() == temp.getId()) {
                viewHolder.itemView.setSelected(true);
            } else {
                viewHolder.itemView.setSelected(false);
            }

            // The listener is set again on every bind, so it always reports the category now bound
            // to this holder.
            viewHolder.itemView.setOnClickListener(v -> onItemClick(viewHolder, temp, v));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_album_template_category, parent, false);
            CategoryViewHolder holder = new CategoryViewHolder(view);
            return holder;
        }

        static class CategoryViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;

            CategoryViewHolder(View view) {
                super(view);

                titleView = view.findViewById(R.id.item_title);
            }
        }
    }


    // 模板列表的适配器
    private static class MouldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * MouldAdapter itself calls only onMouldClick; onTemplateClick is called by
         * TemplatePagerAdapter for TemplateAdapter grids.
         */
        interface MouldClickListener {
            void onMouldClick(MouldItem item);

            void onTemplateClick(TemplateNetModel template);
        }

        private List<MouldItem> items;
        private MouldClickListener clickListener;
        /**
         * Set from the pager adapter's useLargeImage, which the activity passes as
         * isSceneProduct().
         */
        private boolean useLargeImage;
        private DisplayImageOptions options;

        /**
         * One options object per adapter. The loading drawable doubles as the placeholder for
         * empty and failed images, and RGB_565 decoding keeps the grid's bitmaps small.
         */
        MouldAdapter(boolean useLargeImage) {
            this.useLargeImage = useLargeImage;
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_loading)        // 设置图片下载期间显示的图片
                    .showImageForEmptyUri(R.drawable.ic_loading)    // 设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.drawable.ic_loading)            // 设置图片加载或解码过程中发生错误显示的图片
                    .cacheInMemory(true)                            // 设置下载的图片是否缓存在内存中
                    .cacheOnDisk(true)                                // 设置下载的图片是否缓存在SD卡中
                    .considerExifParams(false)                        // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                    .bitmapConfig(Bitmap.Config.RGB_565)            // 设置图片的解码类型
                    .build();                                        // 构建完成
        }

        void setItems(List<MouldItem> items) {
            this.items = items;
        }

        public void setListener(MouldClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public int getItemCount() {
            if (items == null) return 0;
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MouldViewHolder viewHolder = (MouldViewHolder) holder;

            MouldItem temp = items.get(position);

            // Scene products show the large cover and every other mould shows the normal cover.
            String cover = useLargeImage ? temp.getLargeCover() : temp.getCover();
            ImageLoader.getInstance().displayImage(cover, viewHolder.cover, options);

            viewHolder.titleText.setText(temp.getMouldName());
            // A type greater than 0 shows the type label; 0 or less hides it and its space.
            if (temp.getType() > 0) {
                viewHolder.typeText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.typeText.setVisibility(View.GONE);
            }

            viewHolder.countText.setText(formatCount(temp.getMakeCount()));

            viewHolder.itemView.setOnClickListener(v -> onItemClick(temp, v));
            // A VIP level above 0 shows the member price text with a visible VIP tag. Otherwise
            // the free text is shown and the tag is hidden but keeps its space.
            if (temp.getVipLevel() > 0) {
                viewHolder.priceText.setText("会员");
                viewHolder.vipTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.priceText.setText("免费");
                viewHolder.vipTag.setVisibility(View.INVISIBLE);
            }

            viewHolder.newTag.setVisibility(temp.isNew() ? View.VISIBLE : View.GONE);
        }

        /**
         * Counts below 10000 are shown as they are; larger counts are shown in units of ten
         * thousand with one truncated decimal. Example: 12345 gives "1.2W次制作", 105000 gives
         * "10.5W次制作", and 9999 gives "9999次制作".
         */
        private String formatCount(long count) {
            if (count < 10000) {
                return String.valueOf(count).concat("次制作");
            } else {
                return String.valueOf(count / 10000).concat(".")
                        .concat(String.valueOf((count % 10000) / 1000))
                        .concat("W次制作");
            }
        }

        /**
         * Only forwards the item; the view argument is not used.
         */
        private void onItemClick(MouldItem temp, View view) {
            if (clickListener != null) {
                clickListener.onMouldClick(temp);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_album_template, parent, false);
            MouldViewHolder holder = new MouldViewHolder(view);
            return holder;
        }

        private static class MouldViewHolder extends RecyclerView.ViewHolder {
            ImageView cover;
            TextView titleText;
            TextView typeText;
            TextView countText;
            TextView priceText;
            View vipTag;
            View newTag;

            MouldViewHolder(View view) {
                super(view);

                cover = view.findViewById(R.id.ItemImage);
                titleText = view.findViewById(R.id.ItemText);
                typeText = view.findViewById(R.id.ItemType);
                countText = view.findViewById(R.id.ItemNumber);
                priceText = view.findViewById(R.id.ItemPrice);
                vipTag = view.findViewById(R.id.image_vip_tip);
                newTag = view.findViewById(R.id.image_new_tip);
            }
        }
    }

    // ViewPager的适配器
    public static class TemplatePagerAdapter extends PagerAdapter {
        /**
         * Category list shared with the activity's categories field; page pos draws from
         * templates.get(pos).
         */
        private List<TemplateCategory> templates;
        private MouldAdapter.MouldClickListener clickListener;
        private int spanCount;
        private int spacing;
        private boolean useLargeImage;
        private String productType;

        /**
         * Everything a page needs is captured when the adapter is built, because the activity
         * creates a new adapter for each list.
         */
        TemplatePagerAdapter(List<TemplateCategory> templates, int spanCount, int spacing,
                             MouldAdapter.MouldClickListener clickListener, boolean useLargeImage, String productType) {
            this.templates = templates;
            this.clickListener = clickListener;
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.useLargeImage = useLargeImage;
            this.productType = productType;
        }

        /**
         * 描述：是否是同一个view
         */
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity test, because instantiateItem returns the same view it adds to the
            // container.
            return view == object;
        }

        /**
         * 描述：页卡总数
         */
        @Override
        public int getCount() {
            if (templates == null) return 0;
            return templates.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int pos) {
            // Each page gets a new grid with spanCount columns and the given spacing. The adapter
            // is chosen with the same photo-book or name-card test the activity uses.
            View pager = LayoutInflater.from(container.getContext()).inflate(R.layout.item_recyclerview, container, false);
            RecyclerView recyclerView = pager.findViewById(R.id.recycler_view);

            //设置布局管理器
            recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), spanCount));
            recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, true));
            recyclerView.setHasFixedSize(true);

            if (AppConstants.isPhotobookType(productType) || AppConstants.isNamecardType(productType)) {
                TemplateAdapter adapter = new TemplateAdapter(productType);
                adapter.setOnTemplateClickListener((viewHolder, temp) -> onTemplateClick(viewHolder, temp));
                // Template products take the category's getTemplates list, and other products take
                // getMoulds below.
                adapter.setTemplates(templates.get(pos).getTemplates());
                recyclerView.setAdapter(adapter);
            } else {
                // 普通列表
                MouldAdapter adapter = new MouldAdapter(useLargeImage);
                adapter.setListener(clickListener);
                adapter.setItems(templates.get(pos).getMoulds());
                recyclerView.setAdapter(adapter);
            }

            // The RecyclerView itself is added and returned, so isViewFromObject and destroyItem
            // act on that same view.
            container.addView(recyclerView);
            return recyclerView;
        }

        /**
         * Only the template is forwarded; the view holder argument is not used.
         */
        private void onTemplateClick(TemplateAdapter.TemplateViewHolder viewHolder, TemplateNetModel temp) {
            if (clickListener != null) {
                clickListener.onTemplateClick(temp);
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem returned for this page.
            container.removeView((View) object);            //删除页卡
        }
    }
}
