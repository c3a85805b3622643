/*
 * Shows the Lomo-group template grid, keeps it in sync with the server and lets the user download,
 * open or pick a template. On create, a background HandlerThread reloads the local templates and
 * then posts MSG_RELOAD, which starts fetchTemplates. The Retrofit callback posts MSG_LOADED_NET
 * or MSG_ERROR. On success and on error the flow normally ends in MSG_LOADED_CACHE, which reads
 * the "ID_LOMO" group from TemplateManager into templates and the adapter. The loading flag blocks
 * overlapping fetches until a result message clears it. Item taps route by download status to the
 * editor, to a result for the caller in select mode, or to a download whose TemplateManager
 * callbacks update the same templates list and the matching row.
 */
package com.pririto.custom.lomo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.GridOffsetDecoration;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LomoTemplatesActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = LomoTemplatesActivity.class.getSimpleName();

    static String getTag() {
        return TAG;
    }

    /**
     * Codes posted to uiHandler and switched on in onMessageReceived. MSG_RELOAD starts a network
     * fetch, and the other four report its outcome, each clearing loading.
     */
    private static final int MSG_REFRESH_DONE = 0;
    private static final int MSG_LOADED_CACHE = 1;
    private static final int MSG_LOADED_NET = 2;
    private static final int MSG_ERROR = 3;

    private static final int MSG_RELOAD = 10;

    /**
     * The same key carries the select flag in the launch Intent and in the saved instance state,
     * so readExtras works on either bundle.
     */
    private static final String EXTRA_SELECT_TEMPLATE_KEY = "EXTRA_SELECT_TEMPLATE";

    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.00");

    private final ActivityHolder uiHandler = new ActivityHolder(this);
    private PullLoadMoreRecyclerView templateList;
    /**
     * When true, tapping a downloaded template returns its id to the caller instead of opening the
     * editor.
     */
    private boolean selectMode; // 是否为选择模式
    /**
     * Set when a request is enqueued and cleared by every result message, so a pull-to-refresh
     * during a request does nothing.
     */
    private boolean loading;

    private TemplateApiService templateApi;
    private HandlerThread cacheThread;
    private Handler cacheHandler;

    private final LomoTemplateAdapter adapter = new LomoTemplateAdapter();
    /**
     * The list last read from the ID_LOMO group. Download callbacks search it by template id to
     * find the row to refresh, and it stays null until the first MSG_LOADED_CACHE.
     */
    private ArrayList<TemplateItem> templates;

    private DownloadCallback downloadCallback = new DownloadCallback();


    private void bindAdapterListener() {
        adapter.setItemClickListener(new AdapterClickListener());
    }

    /**
     * Built lazily on first use and reused for every later fetch from this activity instance.
     * Responses are parsed with Gson over the client from OkHttpUtil.
     */
    private TemplateApiService getTemplateApi() {
        if (templateApi == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            templateApi = retrofit.create(TemplateApiService.class);
        }
        return templateApi;
    }

    private void fetchTemplates() {

        // A non-positive product id stops the fetch. MSG_REFRESH_DONE is still sent so the spinner stops
        // and loading is cleared.
        long time = AppConstants.pailideProductId;

        if (time <= 0) {
            showToast("数据错误!");
            uiHandler.sendEmptyMessage(MSG_REFRESH_DONE);
            return;
        }

        // Without a network the request is not sent. MSG_ERROR still shows the text and then falls
        // back to the local list.
        if (!BApp.isNetworkAvailable()) {
            Message.obtain(uiHandler, MSG_ERROR, "无法连接到网络!").sendToTarget();
            return;
        }

        // Checked only after the two early exits, so those paths never set loading.
        if (loading) {
            return;
        }
        loading = true;

        final ActivityHolder holder = new ActivityHolder(this);

        TemplateApiService templateApi = getTemplateApi();

        // Common request parameters from DataHelper plus the product type used throughout this
        // screen.
        Map<String, Object> map = DataHelper.createParams();
        map.put("prodtype", "pailide");

        Call<ResultList<TemplateNetModel>> call = templateApi.getTemplateModelList(map);
        // The callbacks only post messages through holder. All list and view changes happen later
        // in onMessageReceived.
        call.enqueue(new Callback<ResultList<TemplateNetModel>>() {
            @Override
            public void onFailure(@NonNull Call<ResultList<TemplateNetModel>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_ERROR);
            }

            @Override
            public void onResponse(@NonNull Call<ResultList<TemplateNetModel>> call, @NonNull Response<ResultList<TemplateNetModel>> response) {
                try {
                    ResultList<TemplateNetModel> obj = response.body();
                    String msg = null;
                    // A successful body with a list goes to MSG_LOADED_NET. A successful body
                    // without a list, a failed result or a missing body becomes MSG_ERROR carrying
                    // the server description; if that description is null, the generic error text
                    // is shown.
                    if (obj != null && obj.isSuccess()) {
                        if (obj.list != null) {
                            holder.sendMessage(holder.obtainMessage(MSG_LOADED_NET, obj.list));
                            return;
                        } else {
                            msg = obj.getResultDesc();
                        }
                    } else {
                        msg = obj != null ? obj.getResultDesc() : null;
                    }
                    holder.sendMessage(holder.obtainMessage(MSG_ERROR, msg));

                } catch (Exception e) {
                    // Any exception while reading the body is reported as MSG_ERROR with no text.
                    e.printStackTrace();
                    holder.sendEmptyMessage(MSG_ERROR);
                }
            }
        });
    }

    private class AdapterClickListener implements LomoTemplateAdapter.ItemClickListener {

        @Override
        public void onClick(LomoTemplateAdapter.TemplateViewHolder holder, TemplateItem item) {
            onItemSelected(item);
        }
    }

    /**
     * Status 1 opens the editor, or returns the id in select mode. Status 0 downloads at once on
     * Wi-Fi and asks first on any other network. Status 2 only shows a wait message, and other
     * values do nothing.
     */
    private void handleTemplateClick(TemplateItem item) {
        if (item == null) {
            return;
        }
        // 0 未下载; 1 已下载; 2 下载中
        if (1 == item.status) {
            if (selectMode) {
                returnSelectedTemplate(item);
            } else {
                openEditor(item);
            }

        } else if (0 == item.status) {
            if (!BApp.isNetworkAvailable()) {
                showNoNetworkToast();
                return;
            }
            if (BApp.isWifi(this)) {
                downloadTemplate(item);
            } else {
                confirmDownload(item);
            }

        } else if (2 == item.status) {
            showToast("模板下载中,请稍候");
        }
    }

    private void onItemSelected(TemplateItem item) {
        // Taps that isDoubleClick rejects are dropped before any routing.
        if (isDoubleClick()) {
            return;
        }

        handleTemplateClick(item);
    }

    private class PullListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {

        @Override
        public void onRefresh() {
            onRefreshRequested();
        }

        @Override
        public void onLoadMore() {
            // With no items there is no first id to pass on, so load-more falls back to a full
            // refresh.
            if (adapter.getItemCount() <= 0) {
                onRefreshRequested();
            } else {
                TemplateItem item = adapter.getItems().get(0);
                onLoadMoreRequested(item.getTemplateId());
            }
        }
    }

    private void downloadTemplate(TemplateItem item) {
        // Requires TemplateManager.hasEnoughSpace(4) to pass before starting; progress then
        // arrives through downloadCallback.
        if (!checkStorage()) {
            return;
        }
        TemplateManager.getInstance().startDownload(item.getTemplateId(), downloadCallback);
    }

    private void openEditor(TemplateItem item) {
        if (item == null) {
            return;
        }
        // Replaces the global print settings and empties BApp.paperModels, so the picker starts
        // from these values rather than from an earlier product's.
        setPrintDefaults();

        String prodId = item.getTemplateId();

        BApp.paperModels.clear();

        CustomSize customSize = CustomSize.LomoSize;
        PickerActivity.startWithTemplate(this, "pailide", AppConstants.pailideProductId,
                prodId, -1,
                -1, customSize);

    }

    private boolean checkStorage() {
        // 0 means there is enough space. Codes 2 and 1 each get their own toast, and any other
        // non-zero code fails without a message.
        int code = TemplateManager.hasEnoughSpace(4);
        if (code != 0) {
            if (code == 2) {
                showToast("找不到存储卡!");
            } else if (code == 1) {
                showToast("存储空间不足!");
            }
            return false;
        }
        return true;
    }


    @Override
    public void onClick(View v) {

    }

    private void readExtras(Bundle extras) {
        if (extras == null) {
            return;
        }
        // A missing key reads as false, so an Intent from start() opens in browse mode.
        selectMode = extras.getBoolean(EXTRA_SELECT_TEMPLATE_KEY);
    }

    private void initTitleBar() {
        View btnBack = findViewById(R.id.btn_titlebar_back);
        TextView tvTitle = findViewById(R.id.tv_titlebar_title);

        btnBack.setOnClickListener(v -> onBackClicked(v));
        tvTitle.setText("选择模板");
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void initList() {
        templateList = findViewById(R.id.data_list_layout);

        int column = getResources().getInteger(R.integer.lomo_templates_column);
        int pad = getResources().getDimensionPixelSize(R.dimen.image_lomo_thumbnail_spacing);

        templateList.getRecyclerView().setHasFixedSize(true);
        templateList.setGridLayout(column);
        GridOffsetDecoration offsetDecoration = new GridOffsetDecoration(pad)
                .setBottomSpacing(pad);
        templateList.addItemDecoration(offsetDecoration);

        templateList.setPullRefreshEnable(true);
        templateList.setPushRefreshEnable(false);
        templateList.setOnPullLoadMoreListener(new PullListener());

        disableItemAnimation(templateList.getRecyclerView());

        templateList.setAdapter(adapter);
    }

    private void clearTemplateCache() {
        TemplateManager.getInstance().reloadLocalTemplates();
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent t = new Intent(context, LomoTemplatesActivity.class);
        context.startActivity(t);
    }

    /**
     * Returns null for a null context. The select flag is read back by readExtras in onCreate.
     */
    public static Intent createSelectIntent(Context context, boolean select) {
        if (context == null) {
            return null;
        }
        Intent t = new Intent(context, LomoTemplatesActivity.class);
        Bundle b = new Bundle(1);
        b.putBoolean(EXTRA_SELECT_TEMPLATE_KEY, select);
        t.putExtras(b);
        return t;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras;
        // Saved state takes precedence over the Intent, so select mode written in
        // onSaveInstanceState survives recreation.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }
        readExtras(extras);

        setContentView(R.layout.activity_lomo_templates);

        initTitleBar();
        initList();
        bindAdapterListener();

        // Runs the local template reload off the main thread.
        cacheThread = new HandlerThread("cacheThread");
        cacheThread.start();
        cacheHandler = new Handler(cacheThread.getLooper());

        // sync templates
        templateList.setRefreshing(true);
        // MSG_RELOAD is posted only after reloadLocalTemplates returns, so the network fetch
        // always follows the local reload.
        cacheHandler.post(new Runnable() {
            @Override
            public void run() {
                clearTemplateCache();
                uiHandler.sendEmptyMessage(MSG_RELOAD);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Drops the posted reload if it has not run yet, then stops the thread.
        if (cacheHandler != null) {
            cacheHandler.removeCallbacksAndMessages(null);
        }
        if (cacheThread != null) {
            cacheThread.quit();
            cacheThread = null;
        }
        super.onDestroy();
    }

    private void onLoadMoreRequested(final String lastId) {
        fetchTemplates();
    }

    private void onRefreshRequested() {
        fetchTemplates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_SELECT_TEMPLATE_KEY, selectMode);
        super.onSaveInstanceState(outState);
    }

    private void setPrintDefaults() {
        // Five-inch size, Fuji paper and matte finish. The new App object replaces BApp.app
        // entirely rather than editing the current one.
        App app = new App();

        App.PrintSizeType sizeType = App.PrintSizeType.FIVE_INCH;
        app.setSizeType(sizeType.getID());

        App.PrintPaperType papertype = App.PrintPaperType.Fuji;
        app.setPaperType(papertype.getID());

        App.PrintMaterialType materialtype = App.PrintMaterialType.Matt;
        app.setMaterialType(materialtype.getID());

        BApp.app = app;
    }

    /**
     * Maps TemplateManager events to row states. Prepared and progress give 2 with the percentage,
     * and finished gives 1 with 100. A failed download or font gives 0 and toasts the message.
     * Busy only toasts, and the unzip and font status events change nothing.
     */
    private class DownloadCallback implements TemplateManager.DownloadCallback {

        @Override
        public void onPrepared(String modelId) {
            updateProgress(modelId, 2, 0);
        }

        @Override
        public void onProgress(String modelId, int progress, String info) {
            AppConstants.logError(getTag(), "percent:" + progress);
            updateProgress(modelId, 2, progress);
        }

        @Override
        public void onBusy(String modelId, String msg) {
            showToast(msg);
        }

        @Override
        public void onFailed(String modelId, String msg) {
            reportFailure(modelId, msg);
        }

        @Override
        public void onUnzipped(String modelId) {
        }

        @Override
        public void onFontStatus(String modelId, String msg) {

        }

        @Override
        public void onFontFailed(String modelId, String fontName, String msg) {
            reportFailure(modelId, msg);
        }

        @Override
        public void onFontDone(String modelId, String msg) {

        }

        @Override
        public void onFinished(String modelId) {
            updateProgress(modelId, 1, 100);
        }

        private void reportFailure(String modelId, String msg) {
            // Resets the row to status 0 before the optional toast. An empty message skips the
            // toast.
            updateProgress(modelId, 0, 0);
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            showToast(msg);
        }
    }

    private void returnSelectedTemplate(TemplateItem item) {
        if (item == null) {
            return;
        }
        // The id goes back under TEMPLATE_ID with RESULT_OK, and the screen closes.
        String id = item.getTemplateId();
        Intent data = new Intent();
        Bundle bundle = new Bundle(1);
        bundle.putString("TEMPLATE_ID", id);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    private void confirmDownload(TemplateItem item) {
        // The size is divided by 1024 twice. A second quotient of at least 1 is shown as megabytes
        // with two decimals; otherwise it shows whole kilobytes, with 1K as the floor. A
        // non-positive first quotient leaves the text empty. E.g. 3,145,728 gives 3072, then 3.0,
        // shown as "3.00M"; 512,000 gives 500, then about 0.49, shown as "500K".
        float fileSize = item.getFileSize() / 1024L;
        String sizeDesc = "";
        if (fileSize > 0.0f) {
            float sizeMB = fileSize / 1024.0f;
            if (sizeMB >= 1.0f) {
                sizeDesc = SIZE_FORMAT.format(sizeMB) + "M";
            } else {
                if (fileSize > 1.0f) {
                    sizeDesc = ((int) fileSize) + "K";
                } else {
                    sizeDesc = "1K";
                }
            }
        }

        ConfirmDialog.ConfirmDialogListener clickListener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // Confirming sets the global mobile-data flag before the download starts.
                BApp.mobileUploadAllowed = true;
                downloadTemplate(item);
            }
        };

        ConfirmDialog dialog = new ConfirmDialog(this,
                "模板大小为:" + sizeDesc + "\r\n当前不是WiFi网络,是否下载此模板?\r\n",
                "取消", "下载", clickListener);
        dialog.show();
    }

    /**
     * A visible row is updated in place through its holder. An off-screen row, or a lookup that
     * throws, only marks the position changed, so its next bind reads the updated item.
     */
    private void refreshItem(int position, int state, int progress) {
        PullLoadMoreRecyclerView rv = templateList;
        if (rv == null) {
            return;
        }

        try {
            LomoTemplateAdapter.TemplateViewHolder holder = (LomoTemplateAdapter.TemplateViewHolder) rv.getRecyclerView().findViewHolderForAdapterPosition(position);
            if (holder != null) {
                adapter.updateDownloadState(holder, state, progress);
            } else {
                adapter.notifyItemChanged(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            adapter.notifyItemChanged(position);
        }
    }

    private void updateProgress(String modelId, int state, int progress) {
        // Finds the first item in templates with this id. An empty id, a list not yet loaded or an
        // unknown id changes nothing. The item fields are written before the view, so any rebind
        // shows the same state.
        if (TextUtils.isEmpty(modelId)) {
            return;
        }

        List<TemplateItem> items = templates;
        if (items == null) {
            return;
        }

        int position = 0;
        TemplateItem item = null;
        for (int i = 0; i < items.size(); i++) {
            TemplateItem candidate = items.get(i);
            if (modelId.equals(candidate.getTemplateId())) {
                position = i;
                item = candidate;
                break;
            }
        }
        if (item == null) {
            return;
        }

        item.status = state;
        item.progress = progress;

        refreshItem(position, state, progress);

    }

    @Override
    public void onMessageReceived(Message msg) {
        // Messages arriving after finish() are ignored.
        if (msg == null || isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_REFRESH_DONE:
                loading = false;
                // Only a running refresh is marked completed here.
                if (templateList.isRefresh()) {
                    templateList.setPullLoadMoreCompleted();
                }

                break;
            // 本地模板加载完毕
            case MSG_LOADED_CACHE:
                loading = false;
                if (templateList == null) {
                    return;
                }
                templateList.setPullLoadMoreCompleted();
                // Re-reads the group from TemplateManager, which now holds any merged network
                // items. This also makes the result the list that updateProgress searches.
                templates = TemplateManager.getInstance().getTemplatesByGroup("ID_LOMO");
                adapter.setItems(templates);
                adapter.notifyDataSetChanged();
                break;
            case MSG_ERROR:
                // Every error still ends in MSG_LOADED_CACHE, so the locally known templates are
                // shown after the toast.
                loading = false;
                templateList.setPullLoadMoreCompleted();
                Object objMsg = msg.obj;
                showToast(objMsg == null ? "出错了!" : objMsg.toString());
                // 强制刷新本地缓存
                uiHandler.sendEmptyMessage(MSG_LOADED_CACHE);
                break;
            case MSG_LOADED_NET:
                loading = false;
                templateList.setPullLoadMoreCompleted();
                // The cast matches the only sender, which posts obj.list.
                List<TemplateNetModel> netTemplates = (List<TemplateNetModel>) msg.obj;
                if (netTemplates != null) {
                    try {
                        // Each network model is wrapped as a TemplateItem in the Lomo group and
                        // merged into TemplateManager, and the view then reloads through
                        // MSG_LOADED_CACHE. If conversion or merging throws, MSG_REFRESH_DONE only
                        // ends the refresh state and leaves the list as it was.
                        List<TemplateItem> cache = new ArrayList<>(netTemplates.size());
                        for (TemplateNetModel m : netTemplates) {
                            TemplateItem item = new TemplateItem("pailide",
                                    "ID_LOMO", "拍立得", m, 2, m.getId(), m.getImageUrl(), m.getSize());
                            cache.add(item);
                        }

                        TemplateManager.getInstance().mergeTemplates(cache);

                        uiHandler.sendEmptyMessage(MSG_LOADED_CACHE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        uiHandler.sendEmptyMessage(MSG_REFRESH_DONE);
                    }

                }
                break;
            case MSG_RELOAD:
                // Sent once after the startup cache reload; from here the fetch follows the normal
                // path.
                onRefreshRequested();
                break;
        }
    }
}
