/*
 * Runs the business-card flow: it builds card pages from a template and fills them with saved
 * contact values, shows them as thumbnails, and lets the user edit each page. On submit it renders
 * every page to a JPEG on a background thread, creates the work on the server, and hands it to the
 * bound upload service. The page models live in the static pageList, which startPreview and
 * setPaperModels fill before the activity starts, and which the adapter copies for display. The
 * preview thread, network callbacks and upload threads report back only by posting numbered
 * messages to uiHandler, and onMessageReceived switches on those codes to advance the flow. The
 * submit order is: render all pages, then createCardRemote, then uploadCardAsync, then
 * onUploadQueued opens the uploading screen and finishes.
 */
package com.pririto.custom.card;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.common.OSSLog;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.NoticeDialogFragment;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.article.ReqUploadImage;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.book.BookPreviewActivity;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.TaskDatabase;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.ErrorCode;
import com.pririto.custom.define.OssCredential;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.edit.EditImageDownloader;
import com.pririto.custom.edit.MeasureTextEditFragment;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PageRenderContext;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.edit.model.TemplatePages;
import com.pririto.custom.edit.model.TextInfo;
import com.pririto.custom.edit.model.TextMeasurer;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PhotoLibrary;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.upload.UploadHelper;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.util.HashUtil;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.util.TaskExecutor;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.ProgressDialog2;
import com.pririto.custom.view.RatioDatumMode;
import com.pririto.custom.view.RatioImageView;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 
 * 名片：预览和编辑 + 编辑名片 + 提交
 */
public class CardPreviewActivity extends BaseActivity implements NoticeDialogFragment.NoticeListener, LabelsEditFragment.LabelsHost, PageRequiredDialog.PageRequiredHost{

	private boolean submitted=false;
	private ApiService workApi;
    private ApiService uploadApi;
    /**
     * Set by serviceConnection when the upload service binds. uploadFile reads the service from it
     * lazily, because the binding may complete after onStart returns.
     */
    private UploadService.LocalBinder uploadBinder;
    private UploadService uploadService;
	private SharedPreferences prefs;
    /**
     * Cleared by showVcardTip so that the notice appears at most once per activity instance.
     * shouldShowTip reads it together with the stored preference.
     */
    private boolean showTip = true;
    /**
     * Keeps the label-tip preference check in showEditFragment to one run per activity instance,
     * even when the fragment is shown again.
     */
    private boolean tipShown;
    private View tipView;
    /**
     * Background looper used for renderAll, so page rendering never blocks the UI thread. It is
     * created in onCreate and quit in onDestroy.
     */
    private HandlerThread previewThread;
    private Handler previewHandler;
    /**
     * Resolved in restoreState through TemplateManager. onCreate finishes the activity when it
     * stays null.
     */
    private TemplateItem templateModel = null;
	private CustomSize printSize= CustomSize.CardSize;
	/**
	 * Page size in template units, taken from the template. Each rendered Asset uses this size,
	 * and the adapter uses it as the default thumbnail ratio.
	 */
	private int pageWidth;
	private int pageHeight;
    /**
     * Set in startCreate to the page count. Progress uses totalPages+1 as the total, so with 2
     * pages the bar reads 2*100/3 = 66% after both are rendered, leaving room for the server step.
     */
    private int totalPages;
    /**
     * Written on the preview thread by renderAll and read on the UI thread when MSG_RENDER_PAGE
     * arrives.
     */
    private int renderedPages;
    private int templateType;

	private String userId;

	private String templateId;
    private long templateVersion;
	/**
	 * The default of 256 is replaced in onCreate by AppUtils.getThumbSize. The same value is
	 * passed to the adapter and to the card editor.
	 */
	private int thumbSize=256;
    private RecyclerView recyclerView;
    private final CardPreviewAdapter adapter = new CardPreviewAdapter();
    private LabelsEditFragment vcardEditFragment;
    private CardInitFragment editFragment;
    /**
     * Holds page indexes (PaperModel.getIndex, not list positions) that the user has opened in the
     * editor. The adapter holds this same list by reference, so additions here change which edit
     * tips are shown.
     */
    private final ArrayList<Integer> editedIndexes = new ArrayList<>();
    private String sizeType;
    private ProgressDialog2 progressDialog;
    private App app;
    private String cardId;
    /**
     * Holds one rendered JPEG per page index. renderAll reuses an existing entry instead of
     * rendering the page again, and reopening a page in the editor deletes that page's file and
     * entry, so only changed pages are rendered again.
     */
    private final ArrayList<SavedImage> savedImages = new ArrayList<>();
    /**
     * Set on the UI thread by MSG_RENDER_CANCEL and read by renderAll on the preview thread after
     * each page. It is volatile so that the write is seen across the two threads.
     */
    private volatile boolean renderCancelled;
    /**
     * Minimum page count from the template. When pageList holds fewer pages, onCreate rebuilds the
     * pages from the template.
     */
    private int minPageCount;
    /**
     * Set once pages are shown. submitOrShowDialog refuses to continue until it is true.
     */
    private boolean pagesLoaded;
    /**
     * Guard that stops preloadPages from running again while a preload is already in progress.
     */
    private boolean preloading;
    /**
     * True when the activity was started through startPreview. While it is set, onCreate rebuilds
     * the pages and the back button finishes without the delete prompt. onSubmitPapers clears it
     * after the first submission.
     */
    private boolean showVcardEdit;
    /**
     * Baseline for handleBackKey. The back key inside the progress dialog only acts once 5000 ms
     * have passed since onCreate.
     */
    private long lastBackTime;
    /**
     * Pages that still need work, handed to PageRequiredDialog through getPages.
     */
    private ArrayList<PaperModel> overridePages;

	private static final int REQUEST_CARD_EDIT = 1;
	private static final int REQUEST_LOGIN = 2;

	/**
	 * 保存失败
	 */
    private static final int MSG_SAVE_FAILED = 1;
	private static final int MSG_CREATE_START = 10;

	private static final int MSG_SHOW_PROGRESS = 30;
	private static final int MSG_LOAD_PROGRESS = 31;
	private static final int MSG_RENDER_DONE = 32;
	private static final int MSG_LOAD_FAILED = 33;

	private static final int MSG_RENDER_PAGE = 40;
	private static final int MSG_RENDER_ALL_DONE = 41;
	private static final int MSG_RENDER_CANCEL = 42;

	private static final int MSG_PROGRESS_DEFAULT = 50;
	private static final int MSG_PROGRESS_DIALOG = 100;

    private static final int MSG_CREATE_FAILED = 210;
    private static final int MSG_CREATE_SUCCESS = 211;
    private static final int MSG_CREATE_HAS_APP = 212;

    private static final int MSG_UPLOAD_QUEUE_FAILED = 213;
    private static final int MSG_UPLOAD_QUEUE_OK = 214;

    /** 上一个提交到OSS的账号，用于判断token是否需要重新获取 */
    private static String uploadAccount;

    /**
     * Shared by every instance and every upload thread. refreshUploadToken drops it when the
     * account changes and requests a new one when it has expired.
     */
    private static OssCredential uploadToken;

    private static final String EXTRA_PAGER_MODEL = "EXTRA_PAGER_MODEL";
    private static final String EXTRA_CARD_ID = "EXTRA_CARD_ID";
    private static final String EXTRA_LOCAL_FILE_LIST = "EXTRA_LOCAL_FILE_LIST";
    private static final String EXTRA_EDIT_LIST = "EXTRA_EDIT_LIST";
    private static final String EXTRA_TEMPLATE = "EXTRA_TEMPLATE";
    private static final String EXTRA_TEMPLATE_BASE = "EXTRA_TEMPLATE_BASE";
    private static final String EXTRA_SHOW_VCARD_EDIT = "EXTRA_SHOW_VCARD_EDIT";

    /**
     * Static set of local files registered with addTempFile. uploadPendingFiles drains it and
     * deletes the files once uploads finish.
     */
    private static final ArrayList<String> pendingUploadFiles = new ArrayList<>();

    private static final String TAG = CardPreviewActivity.class.getSimpleName();

	/**
	 * Static, so the pages outlive a single activity instance. startPreview clears it, and
	 * restoreState refills it only when it is empty.
	 */
	private static final ArrayList<PaperModel> pageList = new ArrayList<>();

    /**
     * Every background path reports to this handler instead of touching views directly.
     */
    private Handler uiHandler= new ActivityHolder(this);

    /**
     * Distinct image files referenced by the pages' image-text components. renderAll collects them
     * and uploadPendingFiles uploads them under the work number.
     */
    private static final ArrayList<String> uploadFileList = new ArrayList<>();

    @Override
    protected void onDestroy() {
        // Pending render posts are removed before the looper quits, so that a queued renderAll
        // cannot start on a thread that is shutting down.
        if (previewHandler != null) {
            previewHandler.removeCallbacksAndMessages(null);
        }
        if (previewThread != null) {
            previewThread.quit();
            previewThread = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Pairs with bindUploadService in onStart.
        unbindUploadService(this.serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) {
            return;
        }

        switch (msg.what) {
            case MSG_SHOW_PROGRESS:
                if (progressDialog == null || !progressDialog.isShowing()) {
                    showProgressDialog(false);
                }
                break;
            case MSG_LOAD_PROGRESS:
                updateLoadProgress(msg.arg1, msg.arg2);
                break;
            case MSG_RENDER_DONE: // 编辑全部完成
                // The adapter receives a shallow copy of pageList plus the shared editedIndexes
                // list, so later edits to the models themselves show up after the next refresh.
                adapter.setPages(pageList, editedIndexes);
                adapter.notifyDataSetChanged();
                pagesLoaded = true;
                dismissProgressDialog();
                break;
            case MSG_LOAD_FAILED:
                dismissProgressDialog();
                showToast("出错了!");
                finish();
                break;
            case MSG_SAVE_FAILED:
                showToast("保存失败!");
                break;

            // Both codes carry the work number in obj. An App that already had an id is routed
            // here as well, so it goes straight to queueing the upload. The refresh flag asks the
            // works list to reload.
            case MSG_CREATE_HAS_APP:
            case MSG_CREATE_SUCCESS:
                BApp.needRefreshWorks = true;
                cardId = (String) msg.obj;
                uploadCardAsync(cardId);
                break;

            case MSG_CREATE_FAILED:
                dismissProgressDialog();
                if(msg.obj != null && msg.obj instanceof String){
                    showToast("创建名片失败， "+msg.obj);
                }
                else{
                    showToast("创建名片失败!");
                }
                // msg.arg1 is the server result code, or 0 when the failure was sent as an empty
                // message. Only code 51 leads to the phone-binding prompt.
                handleErrorCode(msg.arg1);
                break;

            case MSG_UPLOAD_QUEUE_FAILED:
                showToast("加入上传队列失败!");
                onUploadFailed();
                break;

            case MSG_UPLOAD_QUEUE_OK:
                showToast("加入上传队列成功");
                onUploadQueued(this.app);
                break;

            case MSG_RENDER_PAGE:
                // Once rendering has been cancelled, page messages still in the queue are ignored
                // so the dismissed dialog is not updated.
                if(!renderCancelled){
                    updateProcessProgress(renderedPages, totalPages+1);
                }
                break;

            case MSG_RENDER_ALL_DONE:
                // renderAll sends this only after every page has a file, so an empty list here
                // means pageList itself was empty. In that case nothing is created and the dialog
                // closes.
                if(savedImages.isEmpty()){
                    showToast("制作失败!");
                    dismissProgressDialog();
                }
                else{
                    createCardRemote();
                }
                break;

            case MSG_PROGRESS_DIALOG:
                adapter.notifyDataSetChanged();
                break;

            case MSG_RENDER_CANCEL:
                // Sets the flag so renderAll stops at its next per-page check, and drops any
                // render task that has not started yet.
                renderCancelled = true;
                previewHandler.removeCallbacksAndMessages(null);
                dismissProgressDialog();
                break;

            default:
                break;
        }
    }

	/**
	 * Builds the local work record. It creates one Asset per rendered page at the template page
	 * size, keyed by page index and linked to the App through its uuid, and sets photocount to the
	 * number of rendered files. For example, 2 saved images give photocount "2".
	 */
	private App buildApp(){
		App app = new App();
		app.setSizeType(this.sizeType);
		app.setPaperType(App.PrintPaperType.ArtPaper.getID());
		app.setMaterialType(App.PrintMaterialType.Gloss.getID());
		app.setUserid(this.userId);
		app.setProductType("namecard");

		for(SavedImage item:savedImages){
			Asset appImage = new Asset(item.filePath, this.pageWidth, this.pageHeight);
			appImage.setIndex(String.valueOf(item.index));
			appImage.setPrintLayout(2);
			appImage.isSeleted = true;
			appImage.setAppuuid(app.getUuid());
			appImage.setAssetuuid(AppUtils.newUuid());

			app.appImages.add(appImage);
		}

		app.setPhotocount(String.valueOf(savedImages.size()));
		app.setTemplateno(this.templateId);

		return app;
	}

	private void updateProcessProgress(int currentProgress, int totalProgress) {
		if (progressDialog == null) {
			return;
		}

		// Integer percent. A total of 0 or less is replaced by 100 to avoid dividing by zero. For
		// example, 3 of 4 gives 75.
		int percent = currentProgress * 100 / (totalProgress <= 0 ? 100 : totalProgress);
		progressDialog.setProgress(percent, "处理中...");
	}

    private void updateLoadProgress(int currentProgress, int totalProgress) {
        if (progressDialog == null) {
            return;
        }

        int percent = currentProgress * 100 / (totalProgress <= 0 ? 100 : totalProgress);
        progressDialog.setProgress(percent, "加载中...");
    }

	/**
	 * 进度提示对话框
	 */
	private void showProgressDialog(boolean isPercent) {
		// Any visible dialog is closed first, so at most one progress dialog exists. The field
		// always points at the newest one.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}

		// The dialog's own cancel action posts MSG_RENDER_CANCEL rather than stopping the work
		// directly, so the cancel is handled on the UI thread like every other state change.
		progressDialog = new ProgressDialog2(this, 100,"","正在处理中...","", CardPreviewActivity.this::onCancelRender);
		progressDialog.setCanceledOnTouchOutside(false);
		// Outside touches and the system cancel are disabled. Back presses reach onDialogKey
		// instead.
		progressDialog.setCancelable(false);
		// Only rendering passes true. Loading and server creation show an indeterminate dialog.
		progressDialog.setShowProgress(isPercent);
		progressDialog.setOnKeyListener(CardPreviewActivity.this::onDialogKey);
		progressDialog.setOnCancelListener(CardPreviewActivity::dismissDialog);
		progressDialog.show();
	}

	private void onCancelRender() {
		uiHandler.sendEmptyMessage(MSG_RENDER_CANCEL);
	}

	/**
	 * Consumes every key, so the dialog never closes by key alone. Only handleBackKey may end it.
	 */
	private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		 handleBackKey(keyCode,event);
		return true;
	}

	private static void dismissDialog(DialogInterface dialog) {
		dialog.dismiss();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

    private void handleBackKey(int keyCode, KeyEvent event) {
        // Within the first 5 seconds after onCreate the back key does nothing here. After that,
        // with no pages the activity finishes. With pages, it sends MSG_RENDER_DONE, which
        // refreshes the list and dismisses the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && System.currentTimeMillis() - lastBackTime > 5000) {
            if (pageList.isEmpty()) {
                finish();
            } else {
                Message.obtain(uiHandler, MSG_RENDER_DONE).sendToTarget();
            }
        }
    }

    /**
     * 预先生成每页的预览图
     */
    private void preloadPages() {
        // Ignores a second call while one preload is running. The flag is reset on both exit paths
        // below.
        if (preloading) {
            return;
        }
        preloading = true;

        // Pages rendered earlier are only re-announced, without loading any images.
        if (pagesLoaded) {
            uiHandler.sendEmptyMessage(MSG_RENDER_DONE);
            preloading = false;
            return;
        }

        Message.obtain(uiHandler, MSG_SHOW_PROGRESS).sendToTarget();
        final int reqSize = this.thumbSize;
        // Memory caching is off and disk caching is on, so each page image stays only in the image
        // loader's disk cache after the bitmap is recycled below.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        final int count = pageList.size();
        for (int i = 0; i < count; i++) {
            PaperModel model = pageList.get(i);
            if (model == null) {
                continue;
            }

            try {
                final String imageUri = "edit_asset://" + model.getUuid();
                EditImageDownloader.EditAssetArgs args = new EditImageDownloader.EditAssetArgs(model, reqSize, templateType, templateId);
                DisplayImageOptions pageOptions = new DisplayImageOptions.Builder().cloneFrom(options)
                        .extraForDownloader(args)
                        .build();
                // loadImageSync blocks the calling thread until the page has been drawn and
                // decoded.
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUri, new ImageSize(reqSize, reqSize), pageOptions);
                MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
                if (memoryCache != null) {
                    MemoryCacheUtils.removeFromCache(imageUri, memoryCache);
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // arg1 is the number of pages done and arg2 is the page count. For example, the third
            // of 4 pages shows 75% "加载中".
            Message.obtain(uiHandler, MSG_LOAD_PROGRESS, i + 1, count).sendToTarget();
        }

        uiHandler.sendEmptyMessage(MSG_RENDER_DONE);
        preloading = false;
    }

    private void createCardRemote() {
        // When a work number is already known, for example restored from saved state, server
        // creation is skipped and only the upload is queued. The App is rebuilt with that id if
        // needed.
        if(!TextUtils.isEmpty(this.cardId)){
            if (this.app == null) {
                this.app = buildApp();
                this.app.setAppid(this.cardId);
            }
            uploadCardAsync(this.cardId);
            return;
        }

        if (this.app == null) {
            this.app = buildApp();
        }

        if (app == null) {
            showToast("数据异常");
            finish();
            return;
        }

        // An App that already has a server id is treated as created, through MSG_CREATE_HAS_APP.
        if (!TextUtils.isEmpty(app.getAppid())) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CREATE_HAS_APP, app.getAppid()));
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }


        // Without a user id the login screen opens. Its result only refreshes userId, so the user
        // must press next again to continue.
        if(TextUtils.isEmpty(app.getUserid())){
            startActivityForResult(LoginActivity.createIntent(CardPreviewActivity.this), REQUEST_LOGIN);
            return;
        }

        if (TextUtils.isEmpty(app.getTemplateno())) {
            showToast("模板数据错误!");
            finish();
            return;
        }

        // These values are captured before the asynchronous call, so the request does not read
        // fields that may change while it is in flight.
        final String userid = app.getUserid();
        final String templateno = app.getTemplateno();
        final String appuuid = app.getUuid();
        final long version = this.templateVersion;

        uiHandler.sendEmptyMessage(MSG_CREATE_START);
        // A separate ActivityHolder carries failures. Success goes through uiHandler. Both deliver
        // to this activity's message handling.
        final Handler resultHandler = new ActivityHolder(this);
        new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(ApiService.class)
                .makework(new ReqCreateCard(userid,
                        "namecard",
                        version,
                        templateno,
                        appuuid,
                        buildVCardBeans()))
                .enqueue(new Callback<ResultData<WorksItem>>() {

            @Override
            public void onFailure(Call<ResultData<WorksItem>> call, Throwable t) {
                t.printStackTrace();
                resultHandler.sendEmptyMessage(MSG_CREATE_FAILED);
            }

            @Override
            public void onResponse(Call<ResultData<WorksItem>> call, Response<ResultData<WorksItem>> response) {
                try {
                    ResultData<WorksItem> baseResult = response.body();
                    // The call counts as failed when there is no body, the result is not a
                    // success, there is no data, or the work number is empty. errCode stays 1 only
                    // when there is no body at all.
                    if (null == baseResult || !baseResult.isSuccess() || baseResult.data == null
                            || TextUtils.isEmpty(baseResult.data.getWorkno())) {

                        int errCode = 1;
                        String errMessage = null;
                        if(baseResult != null){
                            errCode = baseResult.result;
                            errMessage = baseResult.getResultDesc();
                        }
                        resultHandler.sendMessage(resultHandler.obtainMessage(MSG_CREATE_FAILED, errCode, 0, errMessage));
                        return;
                    }

                    // The server work number becomes the App id. The App is then stored locally,
                    // and only a positive row id from insertApp counts as success.
                    app.setAppid(baseResult.data.getWorkno());
                    app.setStatus("3004");
                    MobclickAgent.onEvent(CardPreviewActivity.this, "card_create_success");

                    long ret = TaskDatabase.getInstance(CardPreviewActivity.this).insertApp(app);
                    if (ret > 0) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CREATE_SUCCESS, app.getAppid()));
                    } else {
                        resultHandler.sendMessage(resultHandler.obtainMessage(MSG_CREATE_FAILED, "存储失败!"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultHandler.sendEmptyMessage(MSG_CREATE_FAILED);
                }
            }
        });
    }

    /**
     * Static and called on the upload thread once per file. On first use, or whenever
     * Account.getUserId differs from the last account, the cached token is dropped. A "card" token
     * is then requested whenever the current one is missing or expired.
     */
    private static void refreshUploadToken(){
        //check token:
        if(TextUtils.isEmpty(uploadAccount)){
            uploadAccount = Account.getUserId();
            uploadToken = null;
        }
        else{
            String accountNow = Account.getUserId();
            if(!uploadAccount.equals(accountNow)){
                uploadAccount = accountNow;
                uploadToken = null;
            }
        }

        if(UploadHelper.isTokenExpired(uploadToken)){
            if(uploadToken !=null){
                OSSLog.logDebug(" token expired: "+ uploadToken.timestamp);
            }
            uploadToken = UploadHelper.requestTokenByType("card");
        }
    }

    private static void uploadImages(Context context, ArrayList<String> localImages, String workNo, ArrayList<String> tempFiles) {
        // clearTempFiles passes a null context, so no uploads run and only the deletion loop below
        // takes effect.
        if (context != null && !localImages.isEmpty() && !TextUtils.isEmpty(workNo)) {
            for (String file : localImages) {
                try {
                    File f = new File(file);
                    if (!f.exists()) {
                        continue;
                    }
                    AppConstants.logInfo(TAG, "upload used temp file:" + file);

                    refreshUploadToken();
                    if (uploadToken == null) {
                        AppConstants.logInfo(TAG, "sts failed:" + file);
                        continue;
                    }

                    UploadHelper.ImageBean image = new UploadHelper.ImageBean();
                    image.file = file;
                    Bitmap bitmap = BitmapUtils.decodeSampled(f, 3000);

                    String targetFile = file + ".small.temp";
                    if (bitmap != null && !bitmap.isRecycled()) {
                        boolean ret;
                        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                            ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                        }
                        bitmap.recycle();
                        if (ret && new File(targetFile).exists()) {
                            image.file = targetFile;
                            tempFiles.add(targetFile);
                        }
                    }

                    // Fixed pause before every upload, so a batch of 5 files spends at least 5 s
                    // sleeping on this thread.
                    Thread.sleep(1000);

                    String folder = workNo + "/res";
                    BaseResult ret = UploadHelper.uploadImageBean(context, uploadToken, null, folder, image);
                    if (!ret.isSuccess()) {
                        Thread.sleep(1000);
                        ret = UploadHelper.uploadImageBean(context, uploadToken, null, folder, image);
                    }

                    AppConstants.logInfo(TAG, "uploadImage :" + ret.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Every file in tempFiles is deleted, both the pending files passed in and the reduced
        // copies added above, whether or not the upload succeeded.
        try {
            for (String file : tempFiles) {
                if (TextUtils.isEmpty(file)) {
                    continue;
                }

                File f = new File(file);
                if (!f.exists()) {
                    continue;
                }

                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadCardAsync(String workno) {
        if (workno == null) {
            showToast("创建失败!");
            return;
        }

        // A plain thread is used so that retryUploadByAppId runs off the UI thread. The result
        // comes back as a message.
        Thread thread = new Thread(() -> {
            uploadFile(workno);
        });
        thread.start();
    }

    /**
     * 加到队列
     */
    private void uploadFile(String workno) {
        boolean ret = false;

        // The binder may connect after onStart, so the service is fetched here on first use.
        if (uploadService == null && this.uploadBinder != null) {
            uploadService = this.uploadBinder.getService();
        }

        if (this.uploadService != null) {
            // While the service is not bound yet, ret stays false and the queue step is reported
            // as failed.
            ret = uploadService.retryUploadByAppId(workno);
        }

        if (ret) {
            Message.obtain(uiHandler, MSG_UPLOAD_QUEUE_OK, workno).sendToTarget();
        } else {
            uiHandler.sendEmptyMessage(MSG_UPLOAD_QUEUE_FAILED);
        }
    }

    private void deleteSavedFiles() {
		try {
			List<String> files = new ArrayList<>(savedImages.size());
			// Deletes every rendered page file and clears the list, so the next submit renders
			// every page again.
			for (SavedImage item : savedImages) {
				File file = new File(item.filePath);
                file.delete();
			}
            savedImages.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readTemplateParams(TemplateItem template) {
		if(template == null){
			return;
		}

		// Copies size, dimensions, version, type and minimum page count from the template. These
		// feed buildApp, the create request and the page rebuild check in onCreate.
		this.sizeType = template.getSizeType().getID();
		this.pageWidth = template.getWidth();
		this.pageHeight = template.getHeight();
        this.templateVersion = template.version;
		this.templateType = template.type;
		this.minPageCount = template.getMinPages();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CARD_EDIT:
				if (data != null && data.getExtras() != null) {
					final Bundle bundle = data.getExtras();

                    // The editor reports the last page it edited. Only positions 1 through
                    // itemCount-1 cause a scroll, so position 0 and out-of-range values leave the
                    // list where it is.
                    int editIndex =  bundle.getInt("EXTRA_MODEL_EDIT_INDEX",-1);
                    if(editIndex>0 && editIndex<adapter.getItemCount()){
                        this.recyclerView.smoothScrollToPosition(editIndex);
                    }

                    ArrayList<Integer> modelIndexArray = bundle.getIntegerArrayList("EXTRA_MODEL_EDITED_LIST");
					if (modelIndexArray != null) {
                        // Merges the editor's edited indexes into the shared list without
                        // duplicates. The adapter sees them through the same reference.
                        for(Integer i: modelIndexArray){
                            if(!this.editedIndexes.contains(i)){
                                this.editedIndexes.add(i);
                            }
                        }
					}
				}

				// Refreshes the list even when no extras came back, so the edit tips follow
				// editedIndexes.
				adapter.notifyDataSetChanged();
				break;
			case REQUEST_LOGIN:
				// Only a successful login updates userId. Nothing else in the flow resumes
				// automatically.
				if (RESULT_OK == resultCode) {
					this.userId = Account.getUserId();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent extras. Both use the same keys, so
        // restoreState reads either one.
        final Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

        restoreState(bundle);
		// Without a resolvable template nothing can be rendered, so the activity closes
		// immediately.
		if(TextUtils.isEmpty(this.templateId) || templateModel == null){
			showToast("模板数据异常!");
			finish();
			return;
		}

        readTemplateParams(templateModel);

		// Sets the baseline for handleBackKey's 5-second window.
		this.lastBackTime = System.currentTimeMillis();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(CardPreviewActivity.this);
        setContentView(R.layout.activity_card_preview);

        this.userId = Account.getUserId();
        this.thumbSize = AppUtils.getThumbSize(this);
        adapter.setThumbSize(this.thumbSize);
        adapter.setTitleInfo(templateType, templateId, pageWidth, pageHeight);

		initTitleBar();
		initRecycler();
		initAdapter();

        // The preview thread is started before any code can post renderAll to it.
        previewThread = new HandlerThread("preview_card");
        previewThread.start();
        previewHandler = new Handler(previewThread.getLooper());

        // After recreation the FragmentManager restores the editing fragments by itself. They are
        // hidden so the page list shows first.
        if (savedInstanceState != null) {
            vcardEditFragment = (LabelsEditFragment) getSupportFragmentManager().findFragmentByTag(LabelsEditFragment.class.getName());
            if(vcardEditFragment != null){
                getSupportFragmentManager().beginTransaction().hide(vcardEditFragment).commit();
            }
        }

        if (savedInstanceState != null) {
            editFragment = (CardInitFragment) getSupportFragmentManager().findFragmentByTag(CardInitFragment.class.getName());
            if(editFragment != null){
                getSupportFragmentManager().beginTransaction().hide(editFragment).commit();
            }
        }

        // A fresh start (showVcardEdit) or too few pages, for example 1 page when minPageCount is
        // 2, rebuilds the pages from the template and opens the init fragment. Otherwise the pages
        // already in the static list are shown as they are.
        if(this.showVcardEdit || pageList.size()<minPageCount){
            pageList.clear();
            loadTemplatePages();
            pagesLoaded = true;
            adapter.setPages(pageList, editedIndexes);
            adapter.notifyDataSetChanged();
            showEditFragment();
        }
        else{
            uiHandler.sendEmptyMessage(MSG_RENDER_DONE);
        }
    }

    private void loadTemplatePages() {
		final TemplateItem template = this.templateModel;
        // TemplatePages builds the page models from the template and its page configuration. A
        // null result ends the activity through MSG_LOAD_FAILED.
        final ArrayList<PaperModel> build = TemplatePages.buildPages(template, template.getPageConfig());
        if(build==null){
            uiHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }

        final ArrayList<PaperModel> result = new ArrayList<>();
        // With no saved contact card, the pages are kept exactly as the template built them.
        final VCard vCard = VCardManager.getInstance().getCard();

        for(PaperModel model:build){
            if(vCard != null){
                for (PaperModel.LabelItem item : model.getLabelTexts()) {
                    TemplateModel.Label label = item.label;
                    // Only labels that have a key and still have empty text are filled, so text
                    // already present on a page is never overwritten.
                    if(TextUtils.isEmpty(label.key) || !TextUtils.isEmpty(item.textComp.getText())){
                        continue;
                    }

                    if (item.textComp.textInfo== null) {
                        item.textComp.textInfo = TextInfo.cloneDefault();
                    }

                    // The value is looked up in the contact card by the label's key and name. A
                    // label with no stored value stays empty and skips the sizing below.
                    item.textComp.textInfo.setText(vCard.getValueNamed(label.key, label.name));

                    if(!TextUtils.isEmpty(item.textComp.textInfo.getText())){
                        // 如果指定了最小字体, 且只有一行, 则直接使用; 否则要计算调整
                        if(item.textComp.textInfo.getSizeMin() > 0 && item.textComp.lines<=1){
                            item.textComp.textInfo.setSize(item.textComp.textInfo.getSizeMin());
                        }
                        else{
                            final TextPaint paint = TextMeasurer.createPaint(item.textComp.textInfo);
                            String text = item.textComp.textInfo.getText();
                            // With a fixed label width, that width is taken off the text area and
                            // clamped at 0. For example, a width of 300 with a label width of 120
                            // leaves 180. In automatic mode the label text is measured together
                            // with the value, and the icon width is subtracted instead.
                            int availableWidth = item.textComp.width; // 如果是标签, 需要减去标签宽度(自动缩小字体)
                            if(item.textComp instanceof PaperModel.LabelComp){
                                PaperModel.LabelComp label1 = (PaperModel.LabelComp)item.textComp;
                                if(!label1.isBesideAlign()){ // 上下对齐时, 后面要加上标签文本
                                    // 先计算自动增加的标签文本; 如果按固定设置, 则在后面加
                                    int fixedLabelWidth = label1.labelWidth;
                                    String labelText = TextUtils.isEmpty(label.text)?"":label.text;
                                    if(fixedLabelWidth>0){
                                        availableWidth = availableWidth - fixedLabelWidth;
                                        if(availableWidth<=0){
                                            availableWidth = 0;
                                        }
                                    }
                                    else{
                                        text = labelText+text;
                                        // 自动时, 需要指标文本+图标宽度
                                        availableWidth = availableWidth - label.iconWidth;
                                    }
                                }
                            }

                            // The font size is chosen to fit the text into the available width and
                            // the component height, over at least one line.
                            final float newSize = TextMeasurer.measureTextSize(paint, item.textComp.textInfo,
                                    text,
                                    availableWidth, item.textComp.height, Math.max(1, item.textComp.lines));

                            item.textComp.textInfo.setSize(newSize);
                        }

                        // The text is passed through the same formatting filter the text editor
                        // uses, for label or plain components, so prefilled values match typed
                        // ones.
                        String textValue = MeasureTextEditFragment.MeasureInputFilter.format(item.textComp instanceof PaperModel.LabelComp?
                                MeasureTextEditFragment.MeasureModel.fromLabel((PaperModel.LabelComp)item.textComp)
                                :MeasureTextEditFragment.MeasureModel.fromText(item.textComp,0));

                        item.textComp.textInfo.setText(textValue);
                    }
                }
            }

            // add all
            model.setDrawFlag(0);
            result.add(model);
        }

        // The static list is replaced only after every page has been built.
        pageList.clear();
		pageList.addAll(result);
	}

    public static void clearTempFiles() {
		// Clears uploadFileList and deletes the pending files without uploading anything, because
		// the context is null.
		uploadPendingFiles(null, null);
	}

	public static void addTempFile(String file) {
		if (TextUtils.isEmpty(file)) {
			return;
		}

		// Empty paths and duplicates are ignored, so each file is deleted at most once later.
		if (pendingUploadFiles.contains(file)) {
			return;
		}

		pendingUploadFiles.add(file);
	}

	public static void uploadPendingFiles(String workNo, Context context) {
        // Both static lists are snapshotted and cleared before the background task starts, so new
        // additions go to the next batch and the task only touches its own copies.
        final ArrayList<String> params = new ArrayList<>(uploadFileList);
        uploadFileList.clear();

		final ArrayList<String> filesTemp = new ArrayList<>(pendingUploadFiles);
        // When no pending files exist, the task is not started. The image list was already cleared
        // above, so those entries are dropped in that case.
        if (filesTemp.isEmpty()) {
			return;
		}

		pendingUploadFiles.clear();

		TaskExecutor.getInstance().execute(() -> { uploadImages(context, params, workNo, filesTemp); });
	}

    private void initTitleBar() {
		View btnBack = findViewById(R.id.btn_titlebar_back);
		TextView tvTitle = (TextView) findViewById(R.id.tv_titlebar_title);
		TextView tvNext = (TextView) findViewById(R.id.btn_titlebar_next);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The title-bar back button follows the same flow as the hardware back key.
                onBackPressedFlow();
			}
		});

		tvTitle.setText("编辑预览");
		tvNext.setText("下一步");
		tvNext.setVisibility(View.VISIBLE);
		tvNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                submitOrShowDialog();
			}
		});
	}

    private void submitOrShowDialog() {
        // While either editing fragment is visible, "next" confirms that fragment instead of
        // submitting. The submit checks only run once both are hidden.
        if(editFragment != null && editFragment.isVisible()){
            editFragment.onConfirm();
            return;
        }

        if(vcardEditFragment != null && vcardEditFragment.isVisible()){
            vcardEditFragment.checkAndSubmit();
            return;
        }

        if(!pagesLoaded){
            showToast("加载中,请稍后");
            return;
        }

        // A page counts as unfilled when it was never opened in the editor or still has empty
        // required text. Such pages send the user to PageRequiredDialog instead of the submit
        // dialog.
        final ArrayList<PaperModel> uneditedPages = adapter.getUnfilledPages();
        if(!uneditedPages.isEmpty()){
            showUploadDialog(uneditedPages);
            return;
        }

        if(!BApp.isNetworkAvailable()){
            showToast("无法连接到网络!");
            return;
        }

        showSubmitDialog();
    }

    private void showUploadDialog(ArrayList<PaperModel> pages) {
        if (!isActiveForUi()) {
            return;
        }

        // Stored so that PageRequiredDialog can read the same pages back through getPages.
        this.overridePages = pages;
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = PageRequiredDialog.newInstance();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        dialog.show(fm, PageRequiredDialog.class.getName());
    }

    /**
     * 提示未填写的标签并打开标签编辑
     */
    private void showUnfilledLabels() {
        // Collects the unfilled label items from every page, lists their names in one toast, then
        // opens the labels editor.
        ArrayList<PaperModel.LabelItem> unfilled = new ArrayList<>();
        for (PaperModel model : pageList) {
            unfilled.addAll(model.getUnFilledTextComps());
        }

        if (unfilled.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("请填写:");
        for (PaperModel.LabelItem item : unfilled) {
            sb.append(StringUtils.nullToEmpty(item.label.name));
            sb.append(" ");
        }

        showToast(sb.toString());
        showLabelsEditFragment();
    }

    private void showLabelsEditFragment() {
        if (!isActiveForUi()) {
            return;
        }

        String tag = LabelsEditFragment.class.getName();
        // An existing fragment is reused by its tag, shown, and given the current pages. Otherwise
        // a new one replaces whatever occupies the shared container, the same container the init
        // fragment uses.
        vcardEditFragment = (LabelsEditFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (null != vcardEditFragment) {
            getSupportFragmentManager().beginTransaction()
                    .show(vcardEditFragment)
                    .commit();
            vcardEditFragment.setData(0, pageList);
        } else {
            vcardEditFragment = LabelsEditFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vcard_edit_fragment, vcardEditFragment, tag)
                    .commit();
        }
    }

    private boolean checkLogin() {
        // When no one is logged in, the login screen opens. The caller must stop, because the
        // result only refreshes userId.
        if(TextUtils.isEmpty(this.userId)){
            showToast("请先登录");
            startActivityForResult(LoginActivity.createIntent(CardPreviewActivity.this), REQUEST_LOGIN);
            return false;
        }

        return true;
    }

    private void restoreState(Bundle outState) {
        if (outState == null) {
            return;
        }

        // These keys match both startPreview's extras and onSaveInstanceState.
        templateId = outState.getString("TEMPLATE_ID");
        templateModel = TemplateManager.getInstance().findTemplate(templateId);
        showVcardEdit = outState.getBoolean(EXTRA_SHOW_VCARD_EDIT);

        // When the template is missing from TemplateManager, for example after the process
        // restarted, it is rebuilt from the parcelled TemplateBase and merged back before the
        // lookup is repeated.
        if(this.templateModel == null){
            final BookPreviewActivity.TemplateBase templateBase = outState.getParcelable(EXTRA_TEMPLATE_BASE);
            if(templateBase != null){
                ArrayList<TemplateItem> templates = new ArrayList<>();
                templates.add(templateBase.toItem());
                TemplateManager.getInstance().mergeTemplates(templates);
                templateModel = TemplateManager.getInstance().findTemplate(templateId);
            }
        }

        if(this.templateModel == null){
            return;
        }

        printSize = outState.getParcelable("PRINT_SIZE_TYPE");

        ArrayList<PaperModel> papersByRestore = (ArrayList<PaperModel>) outState.getSerializable(EXTRA_PAGER_MODEL);
        // The static list may still hold the live pages if the process survived, so restored pages
        // are added only when it is empty.
        if(papersByRestore != null && pageList.isEmpty()){
            pageList.addAll(papersByRestore);
        }

        final ArrayList<SavedImage> images = outState.getParcelableArrayList(EXTRA_LOCAL_FILE_LIST);
        if(images != null){
            savedImages.clear();
            savedImages.addAll(images);
        }

        this.cardId = outState.getString(EXTRA_CARD_ID);

        ArrayList<Integer> modelIndexArray =outState.getIntegerArrayList(EXTRA_EDIT_LIST);
        if(modelIndexArray != null){
            editedIndexes.clear();
            editedIndexes.addAll(modelIndexArray);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("TEMPLATE_ID", templateId);
        outState.putParcelable("PRINT_SIZE_TYPE", this.printSize);

        // The whole page list is written as one Serializable value.
        outState.putSerializable(EXTRA_PAGER_MODEL, pageList);
        if(!savedImages.isEmpty()){
            outState.putParcelableArrayList(EXTRA_LOCAL_FILE_LIST, savedImages);
        }
        if(!TextUtils.isEmpty(cardId)){
            outState.putString(EXTRA_CARD_ID, this.cardId);
        }

        outState.putIntegerArrayList(EXTRA_EDIT_LIST, editedIndexes);

        if(this.templateModel != null){
            // Saved so that restoreState can rebuild the template even when TemplateManager no
            // longer holds it.
            outState.putParcelable(EXTRA_TEMPLATE_BASE, new BookPreviewActivity.TemplateBase(templateModel));
        }

        outState.putBoolean(EXTRA_SHOW_VCARD_EDIT, this.showVcardEdit);

        super.onSaveInstanceState(outState);
    }

    private void initRecycler() {
		int space = getResources().getDimensionPixelSize(R.dimen.space_4);
		recyclerView = (RecyclerView) findViewById(R.id.data_list_layout);
        recyclerView.setHasFixedSize(true);
		ColorDividerDecoration decoration = new ColorDividerDecoration(space);
		recyclerView.addItemDecoration(decoration);
		LinearLayoutManager layout = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layout);
        this.tipView = findViewById(R.id.img_select_label_tip);
	}

	private void initAdapter() {
        this.adapter.setPageActionListener(new EditClickListener());
		// Item animation is switched off before the adapter is attached.
		disableItemAnimation(recyclerView);
        recyclerView.setAdapter(adapter);
	}

    private void showEditFragment() {
        if (!isActiveForUi()) {
            return;
        }

        if (!this.tipShown) {
            this.tipShown = true;
            // The preference is marked as shown at the same moment the tip appears, so the tip
            // shows on the first qualifying visit only. Tapping the tip hides it.
            if (TipPreferences.shouldShowCardEditLabelTip(prefs)) {
				TipPreferences.markCardEditLabelTipShown(prefs);
                tipView.setVisibility(View.VISIBLE);
                tipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipView.setVisibility(View.GONE);
                    }
                });
            }
        }

        String tag = CardInitFragment.class.getName();
        // Same reuse-or-create pattern as showLabelsEditFragment. A new fragment replaces the
        // labels editor in the shared container.
        editFragment = (CardInitFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (null != editFragment) {
            getSupportFragmentManager().beginTransaction()
                    .show(editFragment)
                    .commit();
            editFragment.setData(0, pageList);
        } else {
            editFragment = CardInitFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vcard_edit_fragment, editFragment, tag)
                    .commit();
        }
    }

    private void showSubmitDialog() {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                startCreate();
            }
        };

        StringBuilder sb = new StringBuilder();
        // The message holds only a red warning line when the device is not on WiFi. Otherwise the
        // dialog shows just its icon and buttons.
        if(!BApp.isWifi(CardPreviewActivity.this)){
            sb.append("<font color='#fa5056'>当前非WiFi网络</font><br/>");
        }

        final Spanned span = Html.fromHtml(sb.toString());
        final ConfirmDialog dlg = new ConfirmDialog(this, span, "返回编辑", "确认提交", listener);
        dlg.setMessageGravity(Gravity.LEFT, Gravity.CENTER).setIcon(R.drawable.ic_card_submit_tip);
        dlg.setCancelOptions(false, true);
        dlg.show();
    }

    private boolean handleErrorCode(int resultCode) {
        // Only result code 51 is handled, with the phone-binding prompt. The return value tells
        // whether the code was handled.
        if(51 != resultCode){
            return false;
        }
        showBindPhoneDialog();
        return true;
    }

    private void showBindPhoneDialog(){
        ConfirmDialog.ConfirmDialogListener clickListener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                openLogin();
            }
        };

        ConfirmDialog dlg = new ConfirmDialog(this, "必须绑定手机号码才能制作\n是否绑定手机号码?", "取消","绑定", clickListener);
        dlg.show();
    }

    private void openLogin() {
        LoginActivity.launchIfActivity(CardPreviewActivity.this);
    }

    @NonNull
    private ArrayList<VCard.VCardBean> buildVCardBeans() {
        final ArrayList<VCard.VCardBean> vCardBeans = new ArrayList<>();
        for(PaperModel model:CardPreviewActivity.pageList){
            for(PaperModel.TextComp textComp: model.getTexts()){
                TemplateModel.Label labelInfo = textComp.getCurrentLabel();
                if(labelInfo != null && !TextUtils.isEmpty(labelInfo.key)){
                    if(!TextUtils.isEmpty(textComp.getText())){
                        vCardBeans.add(new VCard.VCardBean(labelInfo.key, textComp.getText()));
                    }
                }

                final TemplateModel.Label sub = textComp.getSubLabel();
                if(sub != null && !TextUtils.isEmpty(sub.key) && textComp.getSubText() != null && !TextUtils.isEmpty(textComp.getSubText().getText())){
                    vCardBeans.add(new VCard.VCardBean(sub.key, textComp.getSubText().getText()));
                }
            }
        }

        return vCardBeans;
    }

    private ApiService getWorkApi() {
        // Built on first use and cached for this instance.
        if(workApi == null){
            workApi = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);

        }

        return workApi;
    }

	private  ApiService getUploadApi() {
        if(uploadApi == null){
			uploadApi = new Retrofit.Builder()
            .baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);

        }

        return uploadApi;
    }

    /**
     * 直接上传某页图片到服务器
     */
    private ResUploadImage uploadPageImage(String workNo, int pageIndex, File file, String random) {
        // Returns null for missing inputs, no network, an empty file hash, a failed HTTP response,
        // an unsuccessful result, or any exception. Only a successful result with data is
        // returned.
        if (TextUtils.isEmpty(workNo) || file == null || TextUtils.isEmpty(random)) {
            return null;
        }

        if (!BApp.isNetworkAvailable()) {
            return null;
        }

        try {
            // The file's MD5 is sent as the "hash" part next to the image.
            final String hash = HashUtil.getFileMd5(file);
            if (TextUtils.isEmpty(hash)) {
                return null;
            }

            ReqUploadImage req = new ReqUploadImage(userId, workNo, hash, random);
            Map<String, RequestBody> params = DataHelper.createPartMap(req);
            params.put("random", OkHttpUtil.createTextPart(req.getRandom()));
            params.put("hash", OkHttpUtil.createTextPart(req.getHash()));
            params.put("workno", OkHttpUtil.createTextPart(req.getWorkno()));
            params.put("pageindex", OkHttpUtil.createIntPart(pageIndex));
            MultipartBody.Part part = OkHttpUtil.createFilePart("image", file);

            // execute() is synchronous, so this method must run off the main thread.
            Response<ResultData<ResUploadImage>> response = getUploadApi().uploadPhotoFile(params, part).execute();
            if (response == null || !response.isSuccessful()) {
                return null;
            }

            ResultData<ResUploadImage> result = response.body();
            if (result != null && result.isSuccess() && result.data != null) {
                return result.data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The pending-back flag is read and reset on every key up. The back key's up event is
		// always consumed, and the exit flow runs only when the flag was set.
		final boolean pendingBack = mBackPressed;
		mBackPressed = false;

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (pendingBack) {
                onBackPressedFlow();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void editFrontCovers() {
		// Opens the editor once for every front-cover page, so several front covers start several
		// editor activities in a row.
		for (PaperModel model : pageList) {
			if (model.isFrontCover()) {
				openCardEditor(model, false);
			}
		}
	}

	private void onUploadQueued(App autoSubmited) {
		// Pending images go up under the work number before the static pages are cleared. The
		// uploading screen then opens, the template screens are told to exit, and this activity
		// finishes.
		uploadPendingFiles(autoSubmited.getAppid(), getApplicationContext());
		pageList.clear();
		UploadingActivity.start(this, autoSubmited.getProductType(), autoSubmited.getAppid(), autoSubmited.getCartId(), true, false, false);
        BroadcastHelper.sendAction(this, BroadcastHelper.LocalAction.EXIT_TEMPLATE);

		finish();
	}

	private void showWorksAndFinish() {
        BroadcastHelper.sendAction(this, BroadcastHelper.LocalAction.EXIT_TEMPLATE);
        // The works page opens only when a card id exists. The exit broadcast and finish happen
        // either way.
        if (!TextUtils.isEmpty(cardId)) {
            WebViewWorksActivity.startWithKey(this, "namecard", cardId);
        }
        finish();
    }

    private void onUploadFailed() {
        // Posts to the UI thread before dismissing the dialog and showing the failure toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //添加到队列失败
                dismissProgressDialog();
                showToast("上传失败!");
            }
        });
    }

    private void startCreate() {
		MobclickAgent.onEvent(this, "card_create");

		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			return;
		}

		if(!checkLogin()){
			return;
		}

		if (!AppUtils.isSdCardMounted()) {
            showToast("找不到存储卡!");
			return;
		}

		// The free-space check runs only when nothing has been rendered yet, and asks for at least
		// 2 MB per page. For example, 3 pages need 6 MB, so 5 MB free is refused.
		if (savedImages.isEmpty()) {
			File dir = PhotoLibrary.getBooksDir();
			if (dir == null) {
                showToast("找不到存储卡!");
				return;
			}
			// 检测空间: 可用存储空间(M)
			final long availableSize = AppUtils.getAvailableBytes(dir.getAbsolutePath()) / 1024 / 1024;
			AppConstants.logError(TAG,"可用空间:"+availableSize+"M");

			if (availableSize < (pageList.size() * 2)) {
				showToast("存储空间不足!");
				return;
			}
		}

        // The total and the cancel flag are reset before each run, so an earlier cancel does not
        // stop this run.
        totalPages = pageList.size();
        renderCancelled = false;
        showProgressDialog(true);
        clearCacheAndGc();
    }

    private void clearCacheAndGc(){
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        // The memory cache is cleared and a GC requested before the large renders, and the render
        // work is queued on the preview thread.
        previewHandler.post(this::renderAll);
    }

    private void renderAll() {
        try {
            final Canvas dummyCanvas = new Canvas();
            // The render size is clamped to 2048 through 4096 on each axis. For example, a
            // reported 1024x8192 becomes 2048x4096.
            Point dim = AppUtils.getCanvasSize(dummyCanvas);
            dim.x = Math.max(dim.x, 2048);
            dim.y = Math.max(dim.y, 2048);
            dim.x = Math.min(dim.x, 4096);
            dim.y = Math.min(dim.y, 4096);

            this.renderedPages = 0;
            uploadFileList.clear();
            for(PaperModel item: pageList){

                // A page that already has a saved image is not rendered again.
                SavedImage logItem = findSavedImageByIndex(item.getIndex());
                if(logItem == null){
                    item.setDrawFlag(2);
                    logItem = renderPage(item, dim.x, dim.y);
                    item.setDrawFlag(0);
                    if(logItem!= null){
                        savedImages.add(logItem);
                    }
                }

                // A page that could not be rendered or saved stops the whole run with
                // MSG_SAVE_FAILED, and no server call is made.
                if(logItem == null){
                    uiHandler.sendEmptyMessage(MSG_SAVE_FAILED);
                    return;
                }

                // Cancellation is checked after each page, so the page in progress always finishes
                // first.
                if(renderCancelled){
                    uiHandler.sendEmptyMessage(MSG_RENDER_CANCEL);
                    return;
                }

                // Distinct image files are collected for uploadPendingFiles after the work exists.
                for (PaperModel.ImageTextComp comp : item.getImageTexts()) {
                    if(!TextUtils.isEmpty(comp.file()) && !uploadFileList.contains(comp.file())){
                        uploadFileList.add(comp.file());
                    }
                }

                this.renderedPages++;
                uiHandler.sendEmptyMessage(MSG_RENDER_PAGE);
            }

            uiHandler.sendEmptyMessage(MSG_RENDER_ALL_DONE);
        }
        catch (Exception e){
            // Any exception is reported through DataHelper and shown as a save failure.
            e.printStackTrace();
            DataHelper.reportError(ErrorCode.of(3),"", "异常", "保存名片",e.getMessage());
            uiHandler.sendEmptyMessage(MSG_SAVE_FAILED);
        }
    }

    private File createTempFile() {
        //每次生成新的
        final File dir = PhotoLibrary.getBooksDir();
        if (dir == null) {
            return null;
        }

        // Files go in a "temp" folder under the books directory, created when missing. Null is
        // returned when it still cannot be created.
        final File tempDir = new File(dir, "temp");

        File file = null;
        if (!tempDir.exists()) {
            tempDir.mkdirs();

            if (!tempDir.exists()) {// 不存在生成失败,返回
                return null;
            }
        }

        // The timestamp-based name is generated again until no file with that name exists.
        do{
            file = new File(tempDir,  "card."+ BApp.formatTimestamp());
        }
        while (file.exists());

        return file;
    }

	private SavedImage findSavedImageByIndex(int pageIndex) {
        if(savedImages.isEmpty()){
            return null;
        }

        // Linear search by page index. The first match wins.
        for(SavedImage item : savedImages){
            if(pageIndex == item.index){
                return item;
            }
        }

        return null;
    }

    private SavedImage renderPage(PaperModel model, int width, int height){
        final long t = System.nanoTime();
        // A fresh render context is created per page, and the page is drawn with draw flag 2.
        PageRenderContext context = new PageRenderContext(width, height, true);
        model.setDrawFlag(2);
        Bitmap bitmap = PaperRenderer.render(model,context);

        // 释放资源
        for(Bitmap b: context.getBitmaps().values()){
            if(!b.isRecycled()){
                b.recycle();
            }
        }
        context.getBitmaps().clear();

        // Logs the elapsed milliseconds for drawing, and below for drawing plus saving.
        AppConstants.logError(TAG,"create:"+((System.nanoTime()-t)/1000000));

        if(bitmap ==null){return null;}
        // The full-size bitmap is recycled right after it has been written. The page only records
        // the file path and index.
        File file = saveBitmapToFile(bitmap);
        bitmap.recycle();

        AppConstants.logError(TAG,"save:"+((System.nanoTime()-t)/1000000));

        if(file==null){return null;}
        final SavedImage savedImage = new SavedImage();
        savedImage.filePath = file.getAbsolutePath();
        savedImage.index = model.getIndex();
        return savedImage;
    }


	private File saveBitmapToFile(Bitmap bitmap) {
		if (bitmap == null) {
			AppConstants.logError(TAG,"图片为空,保存失败");
			return null;
		}

		// Each page gets a new unique file in the temp folder.
		File file = createTempFile();
		if(file == null){
			AppConstants.logError(TAG,"保存路径异常");
			return null;
		}

		boolean saved = false;

		try {
            OutputStream os =null;
			try {
                if(!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }

                os = new BufferedOutputStream(new FileOutputStream(file));
                // JPEG quality 95. saved becomes true only when compress reports success.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
			} catch (Exception e) {
                e.printStackTrace();
			}

			finally {
				// The stream is closed in every case, including when compress threw.
				try {
					if(os!=null){
                        os.close();
                    }
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if(!saved){
			    AppConstants.logError(TAG,"保存失败:"+ file.getCanonicalPath());
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}

        // A file that was created but not written is returned as null.
        return saved?file:null;
	}


	private void saveBookTipVersion() {
		if (this.prefs == null) {
			this.prefs = PreferenceManager.getDefaultSharedPreferences(CardPreviewActivity.this);
		}

		// Writes 1 under "BOOK_TIP_VERSION", which makes shouldShowTip return false from then on.
		prefs.edit().putInt("BOOK_TIP_VERSION", 1).apply();
	}

    public static void setPaperModels(@NonNull List<PaperModel> pages) {
        // Passing the static list itself is a no-op, so the list is never cleared out from under
        // itself.
        if(pageList != pages){
            pageList.clear();
            if(!pages.isEmpty()){
                pageList.addAll(pages);
                // Pages are sorted by index ascending, with nulls first. For example, indexes 3,
                // 1, 2 become 1, 2, 3.
                Collections.sort(pageList, new Comparator<PaperModel>() {
                    @Override
                    public int compare(PaperModel left, PaperModel right) {
                        if(left == null && right==null){
                            return 0;
                        }
                        if(left == null){
                            return -1;
                        }
                        if(right==null){
                            return 1;
                        }

                        return left.getIndex() - right.getIndex();
                    }
                });
            }
        }
    }

	@NonNull
	public static ArrayList<PaperModel> getPaperModels() {
        // Returns a shallow copy: the list is new, but the page models are shared.
        return CardPreviewAdapter.copyPages(pageList);
	}


    @Override
    public void onOkClicked() {
        // Posted to the handler so the submit dialog opens after the notice dialog's callback has
        // returned.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showSubmitDialog();
            }
        });
    }

    @Override
    public void onNotShowAgain() {
        saveBookTipVersion();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showSubmitDialog();
            }
        });
    }

    private boolean hasIncompleteFields(){
        for(PaperModel model: pageList){
            // Returns true as soon as any page reports that its required components are not all
            // filled.
            if(!model.isNeedCompAllFilled()){
                return true;
            }
        }
        return false;
    }

    private void showExitDialog() {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            // Confirming deletes the server work (when one was created), the rendered files and
            // the pending temp files, then finishes.
            @Override
            public void onConfirm() {
                MobclickAgent.onEvent(CardPreviewActivity.this, "card_cancel_create");
                deleteWork();
                deleteSavedFiles();
                clearTempFiles();
                finish();
            }
        };

        ConfirmDialog pop = new ConfirmDialog(this, "退出后将删除当前作品,是否退出?", "取消","退出并删除", listener);
        pop.show();
    }

    private void onBackPressedFlow() {
        // A visible tip is dismissed first and the back press stops there.
        if(tipView.getVisibility() == View.VISIBLE){
            tipView.setVisibility(View.GONE);
            return;
        }

        // A fresh start or an empty list exits without the delete prompt.
        if(showVcardEdit || pageList.isEmpty()){
            finish();
        }
        else{
            showExitDialog();
        }
    }

    private void deleteWork() {
        // Runs only when a work number exists, the network is up and a user is known. The request
        // is fire-and-forget and its result is only logged.
        if(TextUtils.isEmpty(cardId)){
            return;
        }

        if(!BApp.isNetworkAvailable()){
            showNoNetworkToast();
            return;
        }

        if(TextUtils.isEmpty(userId)){
            return;
        }

        // workno; userid;productid/purpose
        final ApiService workApi = getWorkApi();
        Map<String, Object> params = DataHelper.createParams(userId);
        params.put("workno", cardId);
        params.put("productid", AppConstants.nameCardProductId);
        workApi.delwork(params).enqueue(new Callback<BaseResult>(){
            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                try {
                    final BaseResult baseResult = response.body();
                    if (null == baseResult || !baseResult.isSuccess()) {
                        String err = baseResult != null ? baseResult.getResultDesc() : null;

                        AppConstants.logError(getLogTag(),"delete error:"+ err);
                        return;
                    }
                    else{
                        AppConstants.logError(getLogTag(),"delete success");
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private static String getLogTag() { return TAG;}

    private void showVcardTip() {
        // Clears showTip so the notice shows at most once per instance.
        showTip = false; // 只弹出一次
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = NoticeDialogFragment.newInstance(R.drawable.ic_card_submit_tip, "");
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        dialog.show(fm, NoticeDialogFragment.class.getName());
    }

    @Override
    public void onSubmitPapers(ArrayList<PaperModel> models) {
        // hide fragments
        if(isActiveForUi() && editFragment != null && editFragment.isVisible()){
            // Called when an editing fragment submits. Whichever fragment is visible is hidden
            // first.
            getSupportFragmentManager().beginTransaction()
                    .hide(editFragment)
                    .commit();
        }

        if(isActiveForUi() && vcardEditFragment != null && vcardEditFragment.isVisible()){
            getSupportFragmentManager().beginTransaction()
                    .hide(vcardEditFragment)
                    .commit();
        }

        // update labels
        if(models != null && !models.isEmpty()){
            //更新名片
            final VCard vCard = VCardManager.getInstance().getCard();
            if(vCard != null){
                for (PaperModel model:models){
                    for(PaperModel.TextComp textComp: model.getTexts()){
                        //主文本更新
                        TemplateModel.Label labelInfo = textComp.getCurrentLabel();
                        if(labelInfo != null && !TextUtils.isEmpty(labelInfo.key)){
                            // Edited texts are written back to the shared contact card, so later
                            // cards prefill with them. The sub label is written only when a sub
                            // text component exists.
                            vCard.setValueNamed(labelInfo.key, textComp.getText(), labelInfo.name);
                        }

                        //副文本更新
                        final TemplateModel.Label sub = textComp.getSubLabel();
                        if(sub != null && !TextUtils.isEmpty(sub.key) && textComp.getSubText() != null ){
                            vCard.setValueNamed(sub.key,  textComp.getSubText().getText(), sub.name);
                        }
                    }
                }

            }
        }

        // On the first submission after startPreview the flag is cleared and each front cover
        // opens in the editor.
        boolean needEdit = this.showVcardEdit;
        this.showVcardEdit = false;
        if(models != null){
            for(PaperModel model: models){
                // Cached thumbnails of the submitted pages are evicted, so the list draws them
                // again with the new text.
                BApp.removeImageCache("edit_asset://" + model.getUuid());
            }
            adapter.notifyDataSetChanged();
        }

        if(needEdit){
            editFrontCovers();
        }
    }

    /**
     * With total 4: index 1 gives 正面, 2 gives 第1页, 3 gives 第2页, and 4 gives 背面. An index of 1 or
     * less is always the front, and an index of total or more is always the back.
     */
    public static String pageTitle(int index, int total) {
        if(index<=1){
            return "正面";
        }

        if(index>= total){
            return "背面";
        }

        return "第" + (index-1) + "页";
    }

    private static class PageViewHolder extends RecyclerView.ViewHolder {
        RatioImageView image;
        TextView tipText;
        View editTip;

        PageViewHolder(View view){
            super(view);
            this.image = (RatioImageView)view.findViewById(R.id.img_icon);
            this.tipText = (TextView)view.findViewById(R.id.item_tips);
            this.editTip = view.findViewById(R.id.image_edit_tip);
        }
    }

    /**
     * Shows a shallow copy of the pages as ratio-sized thumbnails that EditImageDownloader draws.
     * It marks pages not yet edited and forwards clicks to PageActionListener.
     */
    private static class CardPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<PaperModel> pages = new ArrayList<>();
        private ArrayList<Integer> editedIndexes;
        private int thumbSize = 512;
        private int datumWidth, datumHeight;
        private int titleMode;
        private String titleText;
        private PageActionListener pageActionListener;

        /**
         * Thumbnails are cached in memory only, in RGB_565. The same placeholder shows while
         * loading, for an empty URI and on failure.
         */
        private final DisplayImageOptions pageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_card_loading) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_card_loading) // resource or drawable
                .showImageOnFail(R.drawable.ic_card_loading) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(false) // default
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        @NonNull
        public ArrayList<PaperModel> getUnfilledPages() {
            final ArrayList<PaperModel> uneditedPages = new ArrayList<>();
            for(PaperModel model: pages){
                // A null edited list treats every page as edited, so only pages with unfilled text
                // count. Otherwise a page that was never edited always counts as unfilled.
                if(editedIndexes == null || editedIndexes.contains(model.getIndex())){
                    if(model.getUnFilledTextComps().size()>0){
                        uneditedPages.add(model);
                    }
                }
                else{ //未编辑过
                    uneditedPages.add(model);
                }
            }
            return uneditedPages;
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        public boolean isSecondPageEdited() {
            // A list with one page or none counts as edited.
            if(pages.size() <=1){
                return true;
            }

            return editedIndexes != null &&  editedIndexes.contains(pages.get(1).getIndex());
        }

        public boolean isFirstPageEdited() {
            if(pages.size() <=0){
                return true;
            }

            return editedIndexes != null &&  editedIndexes.contains(pages.get(0).getIndex());
        }

        /**
         * Replaces the held pages with a shallow copy of the given ones. The edited index list is kept by
         * reference, so indexes the activity adds later show up here.
         */
        void setPages(@NonNull List<PaperModel> pages, ArrayList<Integer> editedIndexes) {
            this.editedIndexes = editedIndexes;
            this.pages.clear();
            this.pages.addAll(copyPages(pages));
        }

        public void setPageActionListener(PageActionListener pageActionListener) {
            this.pageActionListener = pageActionListener;
        }

        void setThumbSize(int thumbSize) {
            this.thumbSize = thumbSize;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final PageViewHolder vh = (PageViewHolder) holder;
            final PaperModel model = pages.get(position);

            final int modelWidth = model.getWidth();
            final int modelHeight = model.getHeight();
            // The item ratio follows the page's own size when it is known. Otherwise it keeps the
            // template ratio set in onCreateViewHolder.
            if(modelWidth>0 && modelHeight>0){
                if(modelWidth != vh.image.getRatioWidth() || modelHeight != vh.image.getRatioHeight()){
                    vh.image.setRatio(RatioDatumMode.DATUM_WIDTH, modelWidth, modelHeight);
                }
            }

            loadPageImage(model, thumbSize, this.titleMode, this.titleText, vh.image);

            vh.tipText.setText(pageLabel(model));
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onPageClicked(model);
                    }
                }
            });
            // Position 0 is reported to the listener, which initAdapter sets before the adapter is
            // attached.
            if(position == 0 ){
                pageActionListener.onPageBound(vh);
            }

            // The edit tip is hidden only for pages whose index is in the shared edited list.
            if(editedIndexes != null && editedIndexes.contains(model.getIndex())){
                vh.editTip.setVisibility(View.GONE);
            }
            else{
                vh.editTip.setVisibility(View.VISIBLE);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_card_preview, parent, false);
            final PageViewHolder vh = new PageViewHolder(view);

            if(datumWidth>0 && datumHeight>0){
                if(datumWidth != vh.image.getRatioWidth() || datumHeight != vh.image.getRatioHeight()){
                    vh.image.setRatio(RatioDatumMode.DATUM_WIDTH, datumWidth, datumHeight);
                }
            }

            return vh;
        }

        public ArrayList<PaperModel> getPageList() {
            return pages;
        }

        @NonNull
        public static ArrayList<PaperModel> copyPages(List<PaperModel> pages) {
            final ArrayList<PaperModel> newPages = new ArrayList<>();
            if (pages != null && !pages.isEmpty()) {
                newPages.addAll(pages);
            }
            return newPages;
        }

        private void loadPageImage(PaperModel model, int reqSize, int titleMode, String titleText, ImageView iv) {
            if(model == null){
                return;
            }

            // The URI is keyed by page uuid, the same key onSubmitPapers evicts. EditAssetArgs
            // hands the model, size, template type and template id to the downloader.
            final String imageUri = "edit_asset://"+model.getUuid();
            EditImageDownloader.EditAssetArgs args = new EditImageDownloader.EditAssetArgs(model, reqSize, titleMode,titleText);
            DisplayImageOptions options = new DisplayImageOptions.Builder().cloneFrom(pageOptions)
                    .extraForDownloader(args)
                    .build();
            ImageLoader.getInstance().displayImage(imageUri, iv, options);
        }

        /**
         * The template type and id travel to the downloader with every thumbnail request. Width
         * and height become the default item ratio.
         */
        public void setTitleInfo(int templateType, String templateId, int width, int height) {
            this.titleMode = templateType;
            this.titleText = templateId;
            datumWidth = width;
            datumHeight = height;
        }

        private String pageLabel(PaperModel model) {
            if(model == null){
                return "";
            }

            // The adapter's page count is used as the total, so the last page is labelled as the
            // back.
            return pageTitle(model.getIndex(), getItemCount());
        }
    }

    interface PageActionListener {
        void onPageClicked(PaperModel model);

        void onPageBound(PageViewHolder pageViewHolder);
    }

    /**
     * Parcelable so the rendered-file list survives onSaveInstanceState. Each instance starts with
     * a new random cacheKey.
     */
    private static class SavedImage implements Parcelable{

        /** 页数(序号) */
        int index;
        /** 保存对应页的文件 */
        String filePath;
        String cacheKey;
        long timestamp;
        /**
         * When set, onPageClicked refuses to reopen the page in the editor.
         */
        String uploadedId;

        public SavedImage() {
            cacheKey = AppUtils.newUuid();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.index);
            dest.writeString(this.filePath);
            dest.writeString(this.cacheKey);
            dest.writeLong(this.timestamp);
            dest.writeString(this.uploadedId);
        }

        /**
         * Fields are read in the same order writeToParcel writes them: index, filePath, cacheKey,
         * timestamp, uploadedId.
         */
        protected SavedImage(Parcel in) {
            this.cacheKey = AppUtils.newUuid();
            this.index = in.readInt();
            this.filePath = in.readString();
            this.cacheKey = in.readString();
            this.timestamp = in.readLong();
            this.uploadedId = in.readString();
        }

        public static final Parcelable.Creator<SavedImage> CREATOR = new Parcelable.Creator<SavedImage>() {
            @Override
            public SavedImage createFromParcel(Parcel source) {
                return new SavedImage(source);
            }

            @Override
            public SavedImage[] newArray(int size) {
                return new SavedImage[size];
            }
        };
    }

    /**
     * Activity 跳转到名片模式
     */
    public static void startPreview(Context context, String templateId, CustomSize printSize) {
        if(context == null || TextUtils.isEmpty(templateId)){
            return;
        }

        // Clears the static pages so that onCreate rebuilds them from the template. The flag set
        // below also opens the init fragment.
        pageList.clear();

        Intent intent = new Intent(context, CardPreviewActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString("TEMPLATE_ID", templateId);
        bundle.putParcelable("PRINT_SIZE_TYPE", printSize);
        bundle.putBoolean(EXTRA_SHOW_VCARD_EDIT, true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private class EditClickListener implements PageActionListener{

        @Override
        public void onPageClicked(PaperModel model) {
            if (model == null) {
                return;
            }

            // A page with an uploaded id cannot be edited. Otherwise its rendered file is deleted
            // and its entry dropped, so the next submit renders that page again.
            SavedImage savedImage = findSavedImageByIndex(model.getIndex());
            if(savedImage != null && !TextUtils.isEmpty(savedImage.uploadedId)){
                showToast("无法再次编辑此页");
                return;
            }

            if(savedImage != null){
                if(!TextUtils.isEmpty(savedImage.filePath)){
                    File file = new File(savedImage.filePath);
                    if(file.exists()){
                        file.delete();
                    }
                }

                savedImages.remove(savedImage);
            }

            openCardEditor(model, false);
        }

        @Override
        public void onPageBound(PageViewHolder vh) {
        }
    }

    private void openCardEditor(PaperModel model, boolean init) {
        if(model == null){
            return;
        }

        // The position in the adapter's copy is used as the edit index. Null from createIntent
        // aborts without marking the page.
        final Intent intent = CardEditActivity.createIntent(this, adapter.pages.indexOf(model), this.thumbSize, this.adapter.pageLabel(model), printSize, init);
        if(intent == null){
            return;
        }

        // The page is marked as edited before the editor starts, so its edit tip is already hidden
        // when the list refreshes on return.
        if(!editedIndexes.contains(model.getIndex())){
            editedIndexes.add(model.getIndex());
        }

        startActivityForResult(intent, REQUEST_CARD_EDIT);
    }

    private boolean shouldShowTip() {
        if (!showTip) {
            return false;
        }

        if(this.prefs == null) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(CardPreviewActivity.this);
        }

        // The tip shows only while showTip is still set and the stored "BOOK_TIP_VERSION" is below
        // 1.
        return prefs.getInt("BOOK_TIP_VERSION", 0) < 1;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Binds on every start. onDestroy unbinds.
        bindUploadService(this.serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uploadBinder = (UploadService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    @Override
    public ArrayList<PaperModel> getPapers() {
        // Returns the static list itself, so the fragments edit the same models that the activity
        // renders.
        return pageList;
    }

    @Override
    public void onPapersUpdated(ArrayList<PaperModel> pageList) { }

    @Override
    public ArrayList<PaperModel> getPages() {
        // Holds the pages set by showUploadDialog, or null before that dialog was ever shown.
        return this.overridePages;
    }

    @Override
    public VCard getVCard() {
        return VCardManager.getInstance().getCard();
    }

    @Override
    public String getPageTitle(PaperModel model) {
        return this.adapter.pageLabel(model);
    }

    @Override
    public void onPageChosen(PaperModel model) {
        if(model != null){
            // Pages chosen from PageRequiredDialog open the editor with init set to true.
            openCardEditor(model, true);
        }
    }
}
