/*
 * Lists the pages of an existing photo-book work in a two-column grid. The user can replace a
 * page's photos through a template-driven picker and page editor, and the changed pages are then
 * rendered to JPEG, uploaded and submitted against the work number. The activity is entered
 * through start, which clears the static page cache and passes the template id, SKU id and work
 * number as extras; restoreState reads them back from those extras or from saved state. Tapping a
 * page resolves the template, fetching its metadata or downloading its package as needed, then
 * reopens a cached PaperModel in the editor or opens the picker, whose result builds a new one.
 * Saving, uploading and submitting run in sequence: tasks on one worker thread post MSG_ codes to
 * the main-thread handler, and onMessageReceived advances each stage, with savedImages,
 * savedCount, saveCancelled and lastSaveError shared across the two threads.
 */
package com.pririto.custom.book;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.ErrorCode;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.ImageMetaUtils;
import com.pririto.custom.edit.model.PageRenderContext;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperModelFactory;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.edit.model.TemplatePages;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.picker.PhotoLibrary;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.upload.UploadHelper;
import com.pririto.custom.upload.UploadManager;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.CustomProgressDialog;
import com.pririto.custom.view.ProgressDialog2;
import com.pririto.photoprint.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookImagesEditActivity extends BaseActivity implements CustomProgressDialog.CancelListener {
    /**
     * Request codes that onActivityResult uses to tell a picker result from a page-editor result.
     */
    private static final int REQUEST_PICK_IMAGE = 0x01;
    private static final int REQUEST_EDIT_PAGE = 0x02;
    /**
     * Static hand-off to the page editor. It is set just before the editor starts and cleared by
     * start.
     */
    public static PaperModel currentPaper;
    private static final String LOG_TAG = "BookImagesEditActivity";
    /**
     * Bundle keys read by restoreState; the edit index and the local file list are also written by
     * onSaveInstanceState, so a picker round trip that recreates the activity keeps its place.
     */
    private static final String EXTRA_TEMPLATE_BASE_KEY = "EXTRA_TEMPLATE_BASE";
    private static final String EXTRA_EDIT_INDEX_KEY = "EXTRA_EDIT_INDEX";
    public static final String EXTRA_EDIT_RESULT = "EXTRA_EDIT_RESULT";
    private static final String EXTRA_LOCAL_FILE_LIST_KEY = "EXTRA_LOCAL_FILE_LIST";
    /**
     * 列表刷新后的消息
     */
    private static final int MSG_LIST_LOADED = 1;
    /**
     * Posted by the list dispatcher in loadImageList; MSG_LIST_ERROR carries the error message as
     * its obj for the toast.
     */
    private static final int MSG_LIST_ERROR = 2;
    /**
     * Posted once template metadata has been merged into TemplateManager, carrying the tapped
     * PageItem (null when the fetch was started from onCreate).
     */
    private static final int MSG_TEMPLATE_REQUEST = 11;
    private static final int MSG_TEMPLATE_DONE = 12;

    /**
     * 保存图片相关消息
     */
    private static final int MSG_SAVE_PROGRESS = 40;
    /**
     * Posted from saveImagesWorker on the worker thread; progress is sent once per page and done
     * or fail ends the loop.
     */
    private static final int MSG_SAVE_DONE = 41;
    private static final int MSG_SAVE_CANCELLED = 42;
    private static final int MSG_SAVE_FAIL = 43;

    /**
     * MSG_UPLOAD_PROGRESS follows each stored key, MSG_UPLOAD_DONE is what uploadImage sends after
     * its second failed try, and MSG_SUBMIT is queued behind all uploads by notifyUploadDone.
     * onMessageReceived handles MSG_UPLOAD_UNUSED in the same case as MSG_UPLOAD_DONE.
     */
    private static final int MSG_UPLOAD_PROGRESS = 50;
    private static final int MSG_UPLOAD_UNUSED = 51;
    private static final int MSG_UPLOAD_DONE = 52;
    private static final int MSG_SUBMIT = 53;

    /**
     * Results of submitToServer; success finishes the activity, failure only toasts and closes the
     * progress dialog.
     */
    private static final int MSG_SUBMIT_SUCCESS = 60;
    private static final int MSG_SUBMIT_FAIL = 61;

    /**
     * 存储临时保存的model对象
     */
    private static final HashMap<Integer,PaperModel> pageModelCache=new HashMap<>();

    private static SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HHmmss", Locale.getDefault());


    /**
     * 模板id
     */
    private String templateId;

    /**
     * 商品ID
     */
    private long skuId;
    /**
     * 作品no
     */
    private String workNo;

    /**
     * Grid adapter whose items carry an optional paperModel; only items with one are treated as
     * edited by confirmSubmit.
     */
    private final PageAdapter adapter = new PageAdapter();

    TextView titleText;
    TextView nextButton;
    RecyclerView recyclerView;
    SmartRefreshLayout refreshLayout;
    /**
     * Main-thread handler; messages sent to it from the worker thread and network callbacks are
     * handled in onMessageReceived.
     */
    private WeakMessageHandler handler = new WeakMessageHandler(this);

    /**
     * Page index being edited, set by openPageEditor before the picker opens and read by
     * applyPickedImages when it returns; -1 means no page has been chosen yet.
     */
    private int editIndex = -1;

    /**
     * Rendered pages with file path, page index and, after upload, an ossKey. findSavedImage
     * reuses an entry so a page is not rendered twice, the worker adds entries under this list's
     * lock, and a successful submit clears it.
     */
    private final ArrayList<BookPreviewActivity.SavedImage> savedImages=new ArrayList<>();
    /**
     * Last tapped page, kept so that a template download finishing later can open the editor for
     * it.
     */
    private PageAdapter.PageItem selectedItem;
    private TemplateItem template;

    // 和页面相关
    private int pageWidth;
    private int pageHeight;

    /**
     * 模板Flags
     */
    private long templateFlags;
    private int templateType;
    private int templateCount;
    private int templateWidth;

    private int templateHeight;

    /**
     * "加载照片书图片列表"状态
     */
    private boolean listLoading;
    private ArrayList<PageAdapter.PageItem> pendingImages;
    /**
     * Created lazily in saveImagesAsync and quit in onDestroy; its single looper runs render,
     * upload and notify tasks strictly in posting order.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Set on the main thread when saving is cancelled or fails, and checked by the worker after
     * each rendered page.
     */
    private boolean saveCancelled;
    /**
     * Pages finished so far and pages to save, used by updateProgress.
     */
    private int savedCount;
    private int totalCount;

    private ProgressDialog2 progressDialog;
    /**
     * File name reported by PaperRenderer when a source image could not be read; MSG_SAVE_FAIL
     * shows it in a long toast.
     */
    private String lastSaveError;
    /**
     * Blocks a second submit while one request is in flight; both Retrofit callbacks and the
     * enqueue catch reset it.
     */
    private boolean submitting;
    /**
     * 是否正在请求模板信息
     */
    private boolean templateDownloading;

    /**
     * Sets up a two-column grid with pull-to-refresh only, each cell sized to half the screen
     * width, and routes item taps to selectImage.
     */
    private void setupList() {
        titleText.setText("图片列表");
        nextButton.setText("提交");
        nextButton.setVisibility(View.INVISIBLE);

        refreshLayout
                .setEnableLoadMore(false);
        refreshLayout
                .setOnRefreshListener(this::onRefresh);
        // The span count of 2 here must match the 2 passed to GridSpacingDecoration and the
        // half-screen image size below.
        GridLayoutManager manager = new GridLayoutManager(this, 2);

        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);

        final int spacing = getResources().getDimensionPixelSize(
                R.dimen.space_10);

        recyclerView.addItemDecoration(new GridSpacingDecoration(2,
                spacing, true));

        recyclerView.setAdapter(adapter);
        adapter.setImageSize(AppUtils.getScreenWidth(this) / 2);
        adapter.setOnItemClickListener(this::onItemClick);
    }

    /**
     * Chooses by template.status: 1 opens the editor, 0 starts a download (directly on Wi-Fi,
     * after confirmation otherwise) when the network is up, and 2 only reports that a download is
     * running. Any other status does nothing.
     */
    private void openTemplate(@NonNull TemplateItem template,PageAdapter.PageItem item) {
        if (1 == template.status) {
            openPageEditor(template, item);
        } else if (0 == template.status) {
            if (!BApp.isNetworkAvailable()) {
                showNoNetworkToast();
                return;
            }
            if (BApp.isWifi(this)) {
                downloadTemplate(template);
            } else {
                confirmDownloadOverMobile(template);
            }
        } else if (2 == template.status) {
            showToast("模板下载中,请稍候");
        }
    }

    /**
     * Sends one (index, ossKey) pair per saved image for workNo. On success the list is cleared
     * and MSG_SUBMIT_SUCCESS finishes the activity; a network failure, a null or unsuccessful
     * body, or an exception while enqueuing all lead to MSG_SUBMIT_FAIL.
     */
    private void submitToServer() {
        if (savedImages.isEmpty()) {
            showToast("没有新的图片");
            return;
        }
        if (submitting) {
            return;
        }
        submitting=true;
        WorkUploadPayload payload = new WorkUploadPayload();
        payload.workNo = workNo;
        payload.photoList=new ArrayList<>();
        for (BookPreviewActivity.SavedImage s : savedImages) {
            payload.photoList.add(new WorkUploadPayload.PhotoUploadInfo(s.index,s.ossKey));
        }

        // A Retrofit instance is built per request with the shared OkHttp client and a Gson
        // converter.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build();

        TemplateApiService api = retrofit.create(TemplateApiService.class);
        try {
            api.postReplacePbOrder(payload).enqueue(
                    new Callback<BaseResult>() {

                @Override
                public void onFailure(Call<BaseResult> call,
                                      Throwable e) {
                    e.printStackTrace();
                    submitting=false;
                    handler.sendEmptyMessage(MSG_SUBMIT_FAIL);
                }

                @Override
                public void onResponse(Call<BaseResult> call,
                                       Response<BaseResult> response) {
                    submitting=false;
                    try {
                        final BaseResult body = response.body();
                        // response.body() is null for non-2xx responses, which then falls through
                        // to the failure message below.
                        if (body != null && body.isSuccess()) {
                            savedImages.clear();
                            handler.sendEmptyMessage(MSG_SUBMIT_SUCCESS);
                            return;
                        }
                    } catch (Exception e) {
                        AppLogger.printThrowable(e);
                    }
                    handler.sendEmptyMessage(MSG_SUBMIT_FAIL);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            submitting=false;
            handler.sendEmptyMessage(MSG_SUBMIT_FAIL);
        }
    }

    /**
     * Queues one upload per image that has no ossKey yet, then notifyUploadDone, all on the same
     * serial worker, so MSG_SUBMIT is sent only after every earlier upload has run. With three
     * images of which one already has a key, two uploads and the notify are queued. A double
     * failure in uploadImage clears this queue, so the notify is dropped and no submit follows.
     */
    private void uploadSavedImages() {
        for (BookPreviewActivity.SavedImage image : savedImages) {
            if (TextUtils.isEmpty(image.ossKey)) {
                workerHandler.post(()->uploadImage(image));
            }
        }
        workerHandler.post(this::notifyUploadDone);
    }

    /**
     * Renders one page into a bitmap of width by height and returns a SavedImage with file path
     * and page index but no ossKey yet. It returns null when rendering yields nothing, when
     * PaperRenderer reports an unreadable source file, or when the JPEG cannot be written.
     */
    private BookPreviewActivity.SavedImage renderPage(PaperModel paper, int width, int height) {
        long lt=System.nanoTime();
        PageRenderContext ctx = new PageRenderContext(width, height, true);

        paper.setDrawFlag(2);
        // errorFile is static on PaperRenderer, so it is cleared before the render and again after
        // reading it, so that the value read reflects only this call.
        PaperRenderer.errorFile=null;
        lastSaveError=null;
        Bitmap bitmap = PaperRenderer.render(paper, ctx);
        lastSaveError=PaperRenderer.errorFile;
        PaperRenderer.errorFile=null;
        // 收回资源
        for (Bitmap bm : ctx.getBitmaps().values()) {
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }
        ctx.getBitmaps().clear();
        // Elapsed time in milliseconds: 250,000,000 ns divided by 1,000,000 logs 250.
        AppConstants.logError(LOG_TAG,"create:"+(System.nanoTime()-lt)/1000000);
        if (bitmap == null) {
            return null;
        }
        if (!TextUtils.isEmpty(lastSaveError)){
            AppLogger.logError(LOG_TAG,"导出照片书图片出错,index="+paper.getIndex()+",file:"+lastSaveError);
            return null;
        }
        File file = saveBitmapToFile(bitmap, paper.getIndex());
        bitmap.recycle();
        AppConstants.logError(LOG_TAG,"save:"+(System.nanoTime()-lt)/1000000);
        if (file != null) {
            BookPreviewActivity.SavedImage image = new BookPreviewActivity.SavedImage();
            image.filePath = file.getAbsolutePath();
            image.index = paper.getIndex();
            return image;
        }
        return null;
    }

    /**
     * Starts the worker thread on first use (or after onDestroy dropped it), frees the image
     * loader's memory cache and requests a GC before full-size rendering begins, then queues the
     * save loop.
     */
    private void saveImagesAsync(@NonNull ArrayList<PageAdapter.PageItem> images) {
        if (workerThread == null || workerHandler == null) {
            workerThread = new HandlerThread("edit_book");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        workerHandler.post(()->saveImagesWorker(images));
    }
    /**
     * Builds a name from a fixed prefix and BApp.formatTimestamp; createTempFile asks again while
     * the name is already taken.
     */
    private String BuildTempFileName(int page) {
        return "book." + BApp.formatTimestamp();
    }

    /**
     * Returns a not-yet-existing file in the temp folder under the books cache directory, creating
     * the folder if needed; null when the cache directory is unavailable or the folder cannot be
     * made.
     */
    private File createTempFile(int page) {
        File base = PhotoLibrary.getCacheBooksDir(this);
        if (base == null) {
            return null;
        }
        File path = new File(base, "temp");
        if (!path.exists()) {
            path.mkdirs();
            if (!path.exists()) {
                return null;
            }
        }

        String name = BuildTempFileName(page);
        File file = new File(path, name);
        while (file.exists()) {
            name = BuildTempFileName(page);
            file = new File(path, name);
        }
        return file;
    }

    /**
     * Fetches the work's photo list after checking the template id, the network and listLoading.
     * The result reaches the main thread as MSG_LIST_LOADED with the list, or MSG_LIST_ERROR with
     * the message; the cover shown here is removed in the callbacks.
     */
    private void loadImageList() {
        if (TextUtils.isEmpty(templateId)){
            showToast("数据错误!");
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        if (listLoading) {
            return;
        }
        listLoading=true;
        showDefaultCover();

        final CallbackDispatcher<PageAdapter.PageItem> dispatcher=new CallbackDispatcher<>(new ResponseCallback<PageAdapter.PageItem>() {
            @Override
            public void onError(int error, String msg) {
                removeCoverOnUi();
                listLoading=false;
                Message.obtain(handler, MSG_LIST_ERROR, msg).sendToTarget();
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onSuccess(PageAdapter.PageItem item) {
                removeCoverOnUi();
                listLoading=false;
            }

            @Override
            public void onListSuccess(List<PageAdapter.PageItem> list) {
                removeCoverOnUi();
                listLoading=false;
                Message.obtain(handler, MSG_LIST_LOADED, list).sendToTarget();
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build();
        TemplateApiService api = retrofit.create(TemplateApiService.class);
        // One request with fixed pid and count values; load-more is disabled in setupList, so no
        // further pages are asked for.
        Map<String, Object> params = DataHelper.createParams();
        params.put("workno", workNo);
        params.put("pid", 0);
        params.put("count", 400);
        try {
            api.getWorkPhotos(params)
                    .enqueue(new Callback<ResultList<PageAdapter.PageItem>>() {

                        @Override
                        public void onFailure(Call<ResultList<PageAdapter.PageItem>> call, Throwable e) {
                            e.printStackTrace();
                            // Transport failures are reported to the dispatcher as error 1 with no
                            // message.
                            dispatcher.postError(1,null);
                        }

                        @Override
                        public void onResponse(Call<ResultList<PageAdapter.PageItem>> call, Response<ResultList<PageAdapter.PageItem>> response) {
                            dispatcher.handleListResult(response.body());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(1,null);
        }
    }

    /**
     * Linear search by page index; returns the first match, or null when none matches or the list
     * is empty.
     */
    private BookPreviewActivity.SavedImage findSavedImage(int index) {
        if (savedImages.isEmpty()) {
            return null;
        }
        for (BookPreviewActivity.SavedImage image : savedImages) {
            if (index == image.index) {
                return image;
            }
        }
        return null;
    }

    /**
     * Fetches template metadata for templateId and skuId, wraps it as a TemplateItem merged into
     * TemplateManager, and then posts MSG_TEMPLATE_REQUEST with the tapped item. The handler looks
     * the template up again and opens it only when that item is not null. The templateDownloading
     * flag makes repeat taps during the fetch do nothing.
     */
    private void loadTemplate(PageAdapter.PageItem item) {
        if (TextUtils.isEmpty(templateId)){
            showToast("数据错误!");
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        if (templateDownloading) {
            return;
        }
        templateDownloading=true;

        showDefaultCover();

        final CallbackDispatcher<TemplateNetModel> dispatcher=new CallbackDispatcher<>(new ResponseCallback<TemplateNetModel>() {
            @Override
            public void onError(int error, String msg) {
                removeCoverOnUi();
                templateDownloading=false;
                showObjectToast(msg);
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onSuccess(TemplateNetModel obj) {
                removeCoverOnUi();
                templateDownloading=false;
                //加入到TemplateManager中;
                if (obj != null) {
                    ArrayList<TemplateItem> list = new ArrayList<>();
                    // Wrapped in a one-element list because mergeTemplates takes a list.
                    list.add(new TemplateItem("photobook",
                            "ID_ALBUM_BOOK",
                            "照片书",
                            obj,
                            2,
                            obj.getTemplateNo(),
                            obj.getImageUrl(),
                            obj.getZipSize()).setSortOrder(obj.getSortOrder()).setCreateTime(obj.getCreateTime()));
                    TemplateManager.getInstance().mergeTemplates(list);
                }
                // Posted even when obj is null; the handler then finds no template and does
                // nothing.
                Message.obtain(handler,
                        MSG_TEMPLATE_REQUEST, item).sendToTarget();
            }

            @Override
            public void onListSuccess(List<TemplateNetModel> obj) {
                removeCoverOnUi();
                templateDownloading=false;
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build();
        TemplateApiService api = retrofit.create(TemplateApiService.class);
        Map<String, Object> params = DataHelper.createParams();
        params.put("prodtype", "photobook");
        params.put("templateno", templateId);
        params.put("skuid", skuId);
        try {
            api.TemplateInfo(params)
                    .enqueue(new Callback<ResultData<TemplateNetModel>>() {

                        @Override
                        public void onFailure(Call<ResultData<TemplateNetModel>> call, Throwable e) {
                            e.printStackTrace();
                            dispatcher.postError(1,null);
                        }

                        @Override
                        public void onResponse(Call<ResultData<TemplateNetModel>> call, Response<ResultData<TemplateNetModel>> response) {
                            dispatcher.handleResult(response.body());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(1,null);
        }
    }

    /**
     * Measures free space in whole megabytes on the process cache path, or the external cache dir
     * when that path is empty; 52,428,800 free bytes gives 50. It returns false with a toast when
     * the space is below the reserve or no directory exists.
     */
    private boolean checkStorageSpace(int reserveSpaceSizeMB) {
        File dir = TextUtils.isEmpty(BApp.processCachePath)?getExternalCacheDir():new File(BApp.processCachePath);
        if (dir != null) {
            long free = AppUtils.getAvailableBytes(dir.getAbsolutePath())/ 1024/ 1024;
            AppConstants.logError(LOG_TAG,"可用空间:" + free+"M");
            if (free < reserveSpaceSizeMB) {
                showToast("存储空间不足!");
                return false;
            }
            return true;
        }
        showToast("找不到存储卡!");
        return false;
    }

    /**
     * Reserves 2.5 times the package size, with at least 30 MB. A 20 MB package (20,971,520 bytes)
     * needs 50 MB, and an 8 MB package works out to 20 and is raised to 30.
     */
    private void downloadTemplate(TemplateItem item) {
        int reserveSize = (int) (item.getFileSize() * 2.5 / 1024 / 1024);
        if (reserveSize <= 30) {
            reserveSize = 30;
        }
        if (!checkStorageSpace(reserveSize)) {
            return;
        }

        // Cleared so that the progress dialog and the editor hand-off work for this download even
        // if an earlier download dialog was cancelled.
        activityClosing = false;
        TemplateManager.getInstance().startDownload(item.getTemplateId(), new TemplateDownloadListener(item));
    }

    /**
     * Pull-to-refresh and refreshAfterResult both end up here, reloading the page list.
     */
    private void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {
        loadImageList();
    }

    private void onItemClick(View view, PageAdapter.PageItem item) {
        selectImage(item);
    }

    /**
     * Runs on the worker thread and tries the upload twice. A success stores the returned key on
     * the SavedImage and posts progress. A second failure posts MSG_UPLOAD_DONE, which the main
     * thread treats as upload failure, and drops every remaining worker task, including the queued
     * notify, so no submit follows.
     */
    private void uploadImage(BookPreviewActivity.SavedImage image) {
        final UploadHelper.ImageBean bean=new UploadHelper.ImageBean(image.filePath);
        if (UploadManager.uploadTempImageFallback(this,bean).isSuccess()&& !TextUtils.isEmpty(bean.ossKey)){
            image.ossKey=bean.ossKey;
            handler.sendEmptyMessage(MSG_UPLOAD_PROGRESS);
        } else {
            // 失败时重试一次
            if (UploadManager.uploadTempImageFallback(this,bean).isSuccess()&& !TextUtils.isEmpty(bean.ossKey)){
                image.ossKey=bean.ossKey;
                handler.sendEmptyMessage(MSG_UPLOAD_PROGRESS);
            } else {
                handler.sendEmptyMessage(MSG_UPLOAD_DONE);
                // Read into a local because onDestroy can null the field from the main thread
                // between the check and the call.
                Handler worker = workerHandler;
                if (worker != null) {
                    worker.removeCallbacksAndMessages(null);
                }
            }
        }
    }

    /**
     * Queued last by uploadSavedImages, so it runs only after every queued upload has succeeded;
     * the submit itself starts on the main thread.
     */
    private void notifyUploadDone() {
        handler.sendEmptyMessage(MSG_SUBMIT);
    }

    /**
     * Worker loop that renders each edited page, reuses pages that already have a SavedImage, and
     * reports per page. The first page that fails stops the loop with MSG_SAVE_FAIL; a cancel seen
     * after a page stops it with MSG_SAVE_CANCELLED. Any exception is logged, reported and turned
     * into MSG_SAVE_FAIL with no file name.
     */
    private void saveImagesWorker(ArrayList<PageAdapter.PageItem> images) {
        try {
            Point point = AppUtils.getCanvasSize(new Canvas());
            // Each axis is clamped to 2048 to 4096: a reported 8192 by 8192 becomes 4096 by 4096,
            // and 1024 by 1024 becomes 2048 by 2048.
            point.x=Math.max(point.x, 2048);
            point.y=Math.max(point.y, 2048);
            // 限制最大不超4096
            point.x=Math.min(point.x, 4096);
            point.y=Math.min(point.y, 4096);

            savedCount = 0;
            for (PageAdapter.PageItem item : images) {
                PaperModel paper = item.paperModel;
                if (paper == null) {
                    continue;
                }
                BookPreviewActivity.SavedImage image = findSavedImage(paper.getIndex());
                if (image == null) {
                    // 临时设置绘制标志
                    paper.setDrawFlag(2);
                    image = renderPage(paper, point.x, point.y);
                    paper.setDrawFlag(0);
                    if (image != null) {
                        // Locked because onSaveInstanceState copies the list under the same
                        // monitor on the main thread.
                        synchronized (savedImages) {
                            savedImages.add(image);
                        }
                    }
                }
                if (image == null) {
                    handler.sendEmptyMessage(MSG_SAVE_FAIL);
                    return;
                }
                if (saveCancelled) {
                    handler.sendEmptyMessage(MSG_SAVE_CANCELLED);
                    return;
                }
                savedCount++;
                handler.sendEmptyMessage(MSG_SAVE_PROGRESS);
            }
            // Cleared so that no file name from a page render lingers after the run.
            lastSaveError=null;
            handler.sendEmptyMessage(MSG_SAVE_DONE);
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            DataHelper.reportError(ErrorCode.of(3),"","异常","保存照片书",e.getMessage());
            // Cleared so that MSG_SAVE_FAIL shows the generic message, not a file name, for an
            // exception.
            lastSaveError=null;
            handler.sendEmptyMessage(MSG_SAVE_FAIL);
        }
    }


    /**
     * autoRefresh makes the layout call onRefresh, which reloads the list; it runs 100 ms after
     * the editor returns RESULT_OK.
     */
    private void refreshAfterResult() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    private static void logSaveSuccess(String file, Uri uri) {
        AppConstants.logError(LOG_TAG,"保存成功:" + file);
    }

    /**
     * Cancel callback of the progress dialog; the handler then sets saveCancelled and drops queued
     * worker tasks, and a page already rendering finishes first.
     */
    private void onSaveCancelled() {
        handler.sendEmptyMessage(MSG_SAVE_CANCELLED);
    }

    /**
     * Consumes every key on the progress dialog, so back cannot dismiss it mid-save.
     */
    private static boolean blockBackKey(android.content.DialogInterface d, int keyCode, android.view.KeyEvent event) {
        // 拦截所有按键;
        return true;
    }

    private void closeActivity() {
        finish();
    }

    /**
     * 点击图片
     */
    private void selectImage(PageAdapter.PageItem item) {
        // Remembered so that a template download completing later can open this page. The template
        // is resolved from the field, then from TemplateManager, and otherwise fetched, in which
        // case the flow resumes at MSG_TEMPLATE_REQUEST.
        selectedItem=item;

        if (template==null) {
            template = TemplateManager.getInstance().findTemplate(templateId);
            if (template == null) {
                loadTemplate(item);
                return;
            }
        }
        applyTemplate(template);
        openTemplate(template, item);
    }

    /**
     * True only for a positive page at or past the item count. With 10 items, page 10 maps to the
     * template's last page, while page 9 maps to template page 8 because pages are 1-based.
     */
    private boolean isPageOutOfRange(int page) {
        return page > 0 && page >= adapter.getItemCount();
    }

    /**
     * Copies the template's size and type into fields and hands them to the adapter; a null
     * template changes nothing.
     */
    private void applyTemplate(TemplateItem template) {
        if (template == null) {
            return;
        }
        pageWidth = template.getWidth();
        pageHeight = template.getHeight();
        templateType = template.type;
        templateCount = template.getCategory();
        templateWidth = template.getWidth();
        templateHeight = template.getHeight();
        adapter.setBookInfo(templateType, templateId, pageWidth, pageHeight);
    }

    /**
     * Builds a new PaperModel for editIndex from the picked assets. The template must be
     * downloaded (status 1) and complete; an incomplete package is deleted locally and refused.
     * The page's image slots are filled in order up to the smaller count: three slots with two
     * assets leave the third slot as created, and two slots with five assets use only the first
     * two. The model is then cached and opened in the editor.
     */
    private void applyPickedImages(ArrayList<Asset> assets) {
        if (assets == null || assets.isEmpty()) {
            showToast("数据错误！");
            return;
        }

        TemplateItem t = TemplateManager.getInstance().findTemplate(templateId);
        if (t == null || 1 != t.status) {
            showToast("模板错误！");
            return;
        }
        if (!TemplateManager.getInstance().isTemplateComplete(t)) {

            AppLogger.logError(LOG_TAG,"模板包素材文件不存在!");
            TemplateManager.getInstance().deleteLocalTemplate(t.getTemplateId());
            showToastLong("模板包错误!");
            return;
        }


        TemplateModel.Page page;
        // Same page-index mapping as openPageEditor, so the model matches the page whose slot
        // count sized the picker.
        if (isPageOutOfRange(editIndex)) {
            page = TemplatePages.getLastPage(t);
        } else {
            page = TemplatePages.getPage(t, editIndex-1);
        }

        if (page == null) {
            showToast("模板数据错误!");
            return;
        }
        PaperModel paper = PaperModelFactory.create(page);
        if (paper==null){
            showToast("模板数据错误!");
            return;
        }
        paper.setIndex(editIndex);
        final int size = assets.size();
        int i = 0;
        for (PaperModel.ImageComp comp : paper.getImages()) {
            if (i>=size) {
                break;
            }
            comp.setImageCompFile(assets.get(i));
            i++;
        }
        paper.setDrawFlag(0);

        ImageMetaUtils.updateImages(paper);
        startEditActivity(paper, true);
    }

    /**
     * isDoubleClick filters rapid repeats; back closes the screen and next asks to submit.
     */
    private void onClick(View v) {
        if (isDoubleClick()) {
            return;
        }
        if (v==null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_titlebar_back) {
            closeActivity();
        } else if (id == R.id.btn_titlebar_next) {
            confirmSubmit();
        }
    }

    /**
     * Hides, rather than removes, the download fragment found by its class-name tag;
     * commitAllowingStateLoss keeps this from throwing when download callbacks arrive after state
     * was saved.
     */
    private void dismissProgressFragment() {
        final String tag = CustomProgressDialog.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        progressFragment = (CustomProgressDialog) fm
                .findFragmentByTag(tag);
        if (progressFragment != null
                && progressFragment.isVisible()) {
            fm.beginTransaction()
                    .hide(progressFragment).commitAllowingStateLoss();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Writes the bitmap as JPEG at quality 95 to a fresh temp file and closes the stream in all
     * cases. It returns the file only when compress reports success and returns null for a null
     * bitmap, a missing path or any exception.
     */
    private File saveBitmapToFile(Bitmap bitmap, int page) {
        try {
            if (bitmap == null) {
                AppConstants.logError(LOG_TAG,"图片为空,保存失败");
                return null;
            }

            File file = createTempFile(page);
            if (file == null) {
                AppConstants.logError(LOG_TAG,"保存路径异常");
                return null;
            }

            boolean result = false;
            OutputStream os = null;
            try {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                os = new BufferedOutputStream(new FileOutputStream(file));
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
            } catch (Exception e) {
                AppLogger.printThrowable(e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                        os = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!result) {
                AppConstants.logError(LOG_TAG,"保存失败:" + file.getCanonicalPath());
            }

            if (result) {
                return file;
            } else {
                return null;
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return null;
    }

    /**
     * Treats only items that hold a paperModel as changed, meaning pages edited in this session or
     * restored from the cache, and starts saving them when the dialog's OK button is pressed. An
     * empty list or no changed item shows a toast instead.
     */
    private void confirmSubmit() {
        List<PageAdapter.PageItem> images = adapter.getItems();
        if (images == null || images.isEmpty()) {
            showToast("没有修改任何图片!");
            return;
        }
        final ArrayList<PageAdapter.PageItem> selected = new ArrayList<>();
        for (PageAdapter.PageItem item : images) {
            if (item.paperModel != null) {
                selected.add(item);
            }
        }
        if (selected.isEmpty()) {
            showToast("没有修改任何图片!");
            return;
        }

        CustomDialogFragment.OnDialogButtonListener listener = new
                CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String tag, String extra) {
                        startSaving(selected);
                    }

                    @Override
                    public void onCancelClicked(String tag, String extra) {

                    }
                };
        CustomDialogFragment.showWithDefaultListener(this.getSupportFragmentManager(),
                "确定提交新的图片？",
                "取消",
                "提交",
                listener);
    }

    /**
     * Replaces any dialog already showing with one that cannot be cancelled by touch or keys. Its
     * own cancel action goes to onSaveCancelled; determinate chooses whether a progress value is
     * shown.
     */
    private void showProgress(boolean determinate) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog2(this, 100, "", "正在处理中...", "",
                this::onSaveCancelled);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        progressDialog.setShowProgress(determinate);
        progressDialog.setOnKeyListener((d, keyCode, event) -> blockBackKey(d, keyCode, event));


        progressDialog.setOnCancelListener(DialogInterface::dismiss);

        progressDialog.show();
    }

    /**
     * Integer percent, with a total of zero or less treated as 100. Callers pass totalCount + 1,
     * so 10 of 10 pages saved shows 1000 / 11 = 90 and 3 of 10 shows 300 / 11 = 27.
     */
    private void updateProgress(int current, int total) {
        if (progressDialog == null) {
            return;
        }
        int percent = current * 100 / (total > 0 ? total : 100);
        progressDialog.setProgress(percent, "处理中...");
    }

    /**
     * Download progress fragment, looked up again by its class-name tag before each use because
     * the fragment manager may have recreated it.
     */
    private CustomProgressDialog progressFragment;
    /**
     * 下载进度框是否已取消
     */
    private boolean activityClosing;

    /**
     * Reuses a fragment already registered under the tag: a visible one is left alone, and a
     * hidden one is shown again only while mActive is true. A new fragment is placed into the
     * progress_fragment container.
     */
    private void showDownloadDialog() {
        final String tag = CustomProgressDialog.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        progressFragment = (CustomProgressDialog) fm.findFragmentByTag(tag);
        if (progressFragment!=null){
            if (progressFragment.isVisible()) {
                return;
            }
            if (mActive) {
                fm.beginTransaction().show(progressFragment).commit();
            }
            return;
        }
        progressFragment = CustomProgressDialog.newInstance(100,
                "下载模板",
                "模板下载中。。。",
                "取消",
                null);
        fm.beginTransaction()
                .replace(R.id.progress_fragment, progressFragment, tag)
                .commit();
    }

    /**
     * Only hides the dialog and sets activityClosing; nothing here stops the download, which keeps
     * reporting through TemplateDownloadListener.
     */
    @Override
    public void onCancelled(String extra) {
        activityClosing = true;
        dismissProgressFragment();
    }

    /**
     * Applies a download callback to the listener's TemplateItem, ignoring empty ids and ids of
     * other templates. Status 1 hides the dialog and opens the editor for selectedItem unless
     * cancelled or inactive; 2 shows or updates the dialog with a "percent%" label; 0 hides it.
     */
    private void updateTemplateState(TemplateItem item, String templateId, int status, int percent) {
        if (TextUtils.isEmpty(templateId)) {
            return;
        }

        if (item == null || !templateId.equals(item.getTemplateId())) {
            return;
        }

        item.status = status;
        item.progress = percent;

        if (1 == status) {
            dismissProgressFragment();
            if (selectedItem != null && !activityClosing && mActive) {
                openPageEditor(item, selectedItem);
            }
        } else if (2 == status) {
            if (!activityClosing) {
                if (progressFragment == null || !progressFragment.isVisible()) {
                    showDownloadDialog();
                }
                if (progressFragment != null) {
                    progressFragment.setProgress(percent, percent + "%");
                }
            }
        } else if (0 == status) {
            dismissProgressFragment();
        }
    }

    /**
     * Builds a size label in kilobytes by long division. 3,670,016 bytes is 3584 KB, giving 3.5
     * formatted by AppUtils.formatDecimal with "M"; 500 KB gives "500K"; exactly 1 KB gives "1K";
     * under 1 KB leaves the label empty. Confirming sets BApp.mobileUploadAllowed before starting
     * the download.
     */
    private void confirmDownloadOverMobile(TemplateItem item) {
        long size = item.getFileSize() / 1024;
        String ss = "";
        if (size > 0) {
            float n=size/1024.0f;
            if (n>=1) {
                ss+=AppUtils.formatDecimal(n)+"M";
            } else if (size>1) {
                ss+=(int)size+"K";
            } else {
                ss+="1K";
            }
        }
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                BApp.mobileUploadAllowed=true;
                downloadTemplate(item);
            }
        };
        ConfirmDialog dlg = new ConfirmDialog(this,
                "模板大小为:" + (ss) + "\r\n当前不是WiFi网络,是否下载此模板?\r\n",
                "取消",
                "下载", listener);
        dlg.show();
    }


    /**
     * Resets the cancel flag and totals, shows a determinate dialog, and starts the worker loop
     * over the given items.
     */
    private void startSaving(final ArrayList<PageAdapter.PageItem> images) {
        if (images == null || images.isEmpty()) {
            showToast("没有新的图片!");
            return;
        }
        pendingImages=images;

        saveCancelled = false;

        totalCount = images.size();
        showProgress(true);
        saveImagesAsync(pendingImages);
    }

    /**
     * An edited PageItem sent with the "BookWorksEdit" action replaces its row in the adapter.
     */
    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if ("BookWorksEdit".equals(event.getAction()) && event.getData() instanceof PageAdapter.PageItem) {
            adapter.refreshItem((PageAdapter.PageItem) event.getData());
        }
    }

    /**
     * Main-thread step of every background flow: list loading, template fetch, save, upload and
     * submit.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case MSG_LIST_LOADED: {
                // 刷新完成
                if (refreshLayout != null) {
                    refreshLayout.finishRefreshWithNoMoreData();
                }
                if (msg.obj != null) {
                    List<PageAdapter.PageItem> list = (List<PageAdapter.PageItem>) msg.obj;
                    // 从缓存中恢复页面数据
                    if (!pageModelCache.isEmpty()){
                        Iterator<PaperModel> it = pageModelCache.values().iterator();
                        if (it.hasNext()){
                            PaperModel paper = it.next();
                            if (!TextUtils.isEmpty(paper.getTemplateID())&&paper.getTemplateID().equals(templateId)) {
                                for (PageAdapter.PageItem item : list) {
                                    item.paperModel = pageModelCache.get(item.getPageIndex());
                                }
                            }
                        }
                    }


                    // 替代adapter中数据;
                    adapter.setItems(list);
                    // 刷新
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case MSG_LIST_ERROR: {
                // 刷新错误
                if (refreshLayout != null) {
                    refreshLayout.finishRefreshWithNoMoreData();
                }
                showObjectToast(msg.obj);
                break;
            }
            // openTemplate runs before applyTemplate, so a tap that triggered the metadata fetch
            // opens the page as soon as it is known; a null obj from onCreate only applies the
            // template.
            case MSG_TEMPLATE_REQUEST: {
                template = TemplateManager.getInstance().findTemplate(templateId);
                if (template != null && msg.obj instanceof PageAdapter.PageItem) {
                    openTemplate(template, (PageAdapter.PageItem)msg.obj);
                }
                if (template!=null) {
                    applyTemplate(template);
                }
                break;
            }
            // Ignored after cancellation so that a late progress message cannot update a closed
            // dialog.
            case MSG_SAVE_PROGRESS: {
                if (!saveCancelled) {
                    updateProgress(savedCount, totalCount+1);
                }
                break;
            }
            // Uploads start only if at least one page was saved; otherwise the dialog closes with
            // a failure toast.
            case MSG_SAVE_DONE: {
                if (!savedImages.isEmpty()) {
                    uploadSavedImages();
                } else {
                    showToast("保存图片失败!");
                    dismissProgress();
                }
                break;
            }
            // Cancellation and upload failure both stop the pipeline: further progress is ignored,
            // queued worker tasks are dropped and the dialog closes. Only upload failure shows a
            // toast.
            case MSG_UPLOAD_UNUSED:
            case MSG_UPLOAD_DONE:
            case MSG_SAVE_CANCELLED: {
                saveCancelled = true;
                workerHandler.removeCallbacksAndMessages(null);
                dismissProgress();
                if (MSG_UPLOAD_DONE == msg.what) {
                    showToast("上传图片失败!");
                }
                break;
            }
            case MSG_UPLOAD_PROGRESS: {
                if (!saveCancelled) {
                    updateProgress(savedCount, totalCount+1);
                }
                break;
            }
            // Shows the unreadable file name when renderPage recorded one, then clears it.
            case MSG_SAVE_FAIL: {
                if (!TextUtils.isEmpty(lastSaveError)) {
                    showToastLong("保存失败!无法读取照片:"+lastSaveError);
                    lastSaveError=null;
                } else {
                    showToast("保存失败!");
                }
                dismissProgress();
                break;
            }
            // Sent from the worker after all uploads; submitting from here moves the network
            // call's setup onto the main thread.
            case MSG_SUBMIT: {
                submitToServer();
                break;
            }
            case MSG_SUBMIT_FAIL: {
                showToast("提交失败!");
                dismissProgress();
                break;
            }
            // Finishing returns to the caller once the server has accepted the new photos.
            case MSG_SUBMIT_SUCCESS: {
                showToast("成功!");
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ties download callbacks to one TemplateItem and maps them to statuses. Prepared gives 2 at 0
     * percent, progress gives 2 at the given percent, finished gives 1 at 100, and failure or font
     * failure gives 0 plus a toast of the message. Busy only toasts, and the remaining callbacks
     * do nothing.
     */
    private class TemplateDownloadListener implements TemplateManager.DownloadCallback {

        private TemplateItem model;

        TemplateDownloadListener(TemplateItem item) {
            model = item;
        }

        @Override
        public void onBusy(String templateId, String msg) {
            showToast(msg);
        }

        @Override
        public void onFailed(String templateId, String msg) {
            onDownloadFinished(templateId, msg);
        }

        private void onDownloadFinished(String templateId, String msg) {
            updateTemplateState(model, templateId, 0, 0);
            if (!TextUtils.isEmpty(msg)) {
                showToast(msg);
            }
        }

        @Override
        public void onFinished(String templateId) {
            updateTemplateState(model, templateId, 1, 100);
        }

        @Override
        public void onPrepared(String templateId) {
            updateTemplateState(model, templateId, 2, 0);
        }


        @Override
        public void onProgress(String templateId, int percent, String msg) {
            AppConstants.logError(LOG_TAG,"percent:" + percent);
            updateTemplateState(model, templateId, 2, percent);
        }

        @Override
        public void onUnzipped(String templateId) {
        }

        @Override
        public void onFontStatus(String templateId, String msg) {
        }

        @Override
        public void onFontFailed(String templateId, String extra, String msg) {
            onDownloadFinished(templateId, msg);
        }

        @Override
        public void onFontDone(String templateId, String extra) {
        }
    }

    /**
     * Maps the page index to a template page and refuses pages with no image slots. A page that
     * already has a cached model reopens it in the editor without re-caching; otherwise the picker
     * asks for as many photos as the page has slots.
     */
    private void openPageEditor(@NonNull TemplateItem template,PageAdapter.PageItem item) {

        TemplateModel.Page page;
        if (isPageOutOfRange(item.getPageIndex())) {
            page = TemplatePages.getLastPage(template);
        } else {
            page = TemplatePages.getPage(template, item.getPageIndex()-1);
        }

        if (page == null) {
            showToast("模板数据错误!");
            return;
        }
        final int count=page.getImageCount();
        if (count<=0) {
            showToast("此页无法修改!");
            return;
        }

        editIndex=item.getPageIndex();
        PaperModel paper=pageModelCache.get(editIndex);
        if (paper!=null) {
            startEditActivity(paper,false);
        } else {
            startPicker(count);
        }
    }

    /**
     * Publishes the model through the static currentPaper for the editor; keep caches it under its
     * page index, so the next tap on that page skips the picker. No editor starts when the intent
     * builder returns null.
     */
    private void startEditActivity(PaperModel paper,boolean keep) {
        currentPaper=paper;
        if (keep) {
            pageModelCache.put(paper.getIndex(), paper);
        }
        Intent intent = EditMultiImageActivity.createWorksEditIntent(this,
                AppUtils.getScreenWidth(this)/2,
                CustomSize.AlbumSize,
                workNo,
                PageAdapter.pageLabel(paper.getIndex(),adapter.getItemCount()));
        if (intent==null) {
            return;
        }
        // A RESULT_OK from the editor triggers a delayed list refresh in onActivityResult.
        startActivityForResult(intent, REQUEST_EDIT_PAGE);
    }

    /**
     * The slot count is passed for both count arguments of the picker intent, with the book size
     * preset and the photobook type.
     */
    private void startPicker(int maxCount) {
        Intent intent = PickerActivity.buildPickerIntentSimple(this,
                maxCount,
                maxCount,
                CustomSize.BookSize,
                true,
                "photobook");
        if (intent==null) {
            return;
        }
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }


    /**
     * A picker result prefers the multi-selection held by PickerSession when the list extra is
     * present and the session is non-empty; otherwise it uses the single IMAGE_ASSET extra. The
     * session is reset after either is applied. An editor result refreshes the list 100 ms later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable Intent data) {
        if (REQUEST_PICK_IMAGE == requestCode) {
            if (Activity.RESULT_OK != resultCode ||data==null) {
                return;
            }

            final Bundle extras = data.getExtras();
            if (extras==null) {
                return;
            }

            Asset asset=extras.getParcelable("IMAGE_ASSET");
            ArrayList<String> files=extras.getStringArrayList("IMAGE_ASSET_LIST");
            if (files==null||PickerSession.getInstance().selectedAssets.isEmpty()){
                if (asset!=null) {
                    ArrayList<Asset> assets=new ArrayList<>();
                    assets.add(asset);
                    applyPickedImages(assets);
                    PickerSession.getInstance().reset();
                } else {
                    AppLogger.logInfo(LOG_TAG,"未选择图片!");
                }
            } else {
                ArrayList<Asset> assets=PickerSession.getInstance().selectedAssets;
                applyPickedImages(assets);
                PickerSession.getInstance().reset();
            }
        } else if (REQUEST_EDIT_PAGE == requestCode) {
            if (Activity.RESULT_OK != resultCode) {
                return;
            }
            handler.postDelayed(this::refreshAfterResult,100);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes priority over the launch extras. Both use the same keys, written by
        // start and onSaveInstanceState.
        restoreState(savedInstanceState==null?getIntent().getExtras():savedInstanceState);
        // Without both ids there is nothing to load, so the screen closes at once.
        if (TextUtils.isEmpty(templateId)||TextUtils.isEmpty(workNo)){
            showToast("数据错误");
            finish();
            return;
        }

        setContentView(R.layout.activity_book_images_edit);
        bindViews();
        setupList();
        loadImageList();

        // restoreState may already have found the template; otherwise metadata is fetched with no
        // page to open afterwards.
        if (template==null) {
            template = TemplateManager.getInstance().findTemplate(templateId);
            if (template == null) {
                loadTemplate(null);
            }
        }
        if (template!=null) {
            applyTemplate(template);
        }

        UploadManager.refreshTokens("temp");
        AppConstants.AnalyticsEvents.onEvent(this,"book_edit");
    }

    /**
     * Drops queued worker tasks and stops the looper; a task already running finishes, and the
     * messages it posts go to the handler.
     */
    @Override
    protected void onDestroy() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler=null;
        }
        if (workerThread != null) {
            workerThread.quit();
            workerThread=null;
        }
        dismissProgress();

        super.onDestroy();
    }


    /**
     * Back always consumes its key-up and closes the screen only when mBackPressed was set; the
     * flag is cleared for every key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final boolean back = mBackPressed;
        mBackPressed = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (back) {
                closeActivity();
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

    /**
     * Writes the same keys start uses, plus the edit index and, when there are any, a copy of the
     * saved pages taken under the list's lock.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 保存状态

        outState.putString("TEMPLATE_ID", templateId);
        outState.putLong("KEY_PRODUCT_SKU", skuId);
        outState.putString("KEY_WORK_NO", workNo);

        outState.putInt(EXTRA_EDIT_INDEX_KEY,editIndex);

        synchronized (savedImages) {
            if (!savedImages.isEmpty()){
                outState.putParcelableArrayList(EXTRA_LOCAL_FILE_LIST_KEY,new ArrayList<>(savedImages));
            }
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * A null bundle leaves every field unset. When TemplateManager does not know the template, a
     * TemplateBase from the bundle is merged in and looked up again. The edit index defaults to
     * -1, and a stored file list replaces savedImages.
     */
    private void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        templateId=state.getString("TEMPLATE_ID");
        skuId=state.getLong("KEY_PRODUCT_SKU");
        workNo=state.getString("KEY_WORK_NO");
        template = TemplateManager.getInstance().findTemplate(templateId);
        if (template==null) {
            BookPreviewActivity.TemplateBase base=state.getParcelable(EXTRA_TEMPLATE_BASE_KEY);
            if (base!=null) {
                ArrayList<TemplateItem> list = new ArrayList<>();
                list.add(base.toItem());
                TemplateManager.getInstance().mergeTemplates(list);
                template = TemplateManager.getInstance().findTemplate(templateId);
            }
        }

        editIndex=state.getInt(EXTRA_EDIT_INDEX_KEY, -1);
        ArrayList<BookPreviewActivity.SavedImage> files=state.getParcelableArrayList(EXTRA_LOCAL_FILE_LIST_KEY);
        if (files!=null){
            savedImages.clear();
            savedImages.addAll(files);
        }
    }

    /**
     * Both title-bar buttons share onClick, which tells them apart by view id.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.tv_titlebar_title);
        nextButton = (TextView) findViewById(R.id.btn_titlebar_next);
        recyclerView = (RecyclerView) findViewById(R.id.data_list_layout);
        refreshLayout = (SmartRefreshLayout)findViewById(R.id.refreshLayout);

        nextButton.setOnClickListener(this::onClick);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(this::onClick);
    }

    /**
     * 启动照片书图片编辑页面
     */
    public static void start(Context context, String workNo, String templateId, long skuId) {
        // Rejects a null context, empty ids and a SKU id of zero or less. It then clears the page
        // cache and currentPaper so that models from an earlier work are not restored, and adds
        // FLAG_ACTIVITY_NEW_TASK so that a non-activity context can start the screen.
        if (context == null || TextUtils.isEmpty(templateId)||skuId<=0||TextUtils.isEmpty(workNo)) {
            return;
        }
        pageModelCache.clear();
        currentPaper=null;
        Intent intent = new Intent(context, BookImagesEditActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle(4);
        extras.putString("TEMPLATE_ID", templateId);
        extras.putLong("KEY_PRODUCT_SKU", skuId);
        extras.putString("KEY_WORK_NO", workNo);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

}
