/*
 * Edits photo-book pages one at a time on an ImageEditView, in one of two modes. Multi-page mode
 * walks the book's page list and saves edits back into it. Single-page mode renders one page to a
 * large JPEG, uploads it and submits it as the replacement picture for a works page. The page on
 * screen is a clone of an entry in pages, and edits touch only that clone until saveCurrentModel
 * copies them back by uuid and renders a preview on a background HandlerThread. Background results
 * reach the UI through mainHandler messages handled in onMessageReceived, while picker results and
 * fragment or view callbacks change the images, text, fonts and template of the clone.
 */
package com.pririto.custom.book;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.FontManager;
import com.pririto.custom.edit.BitmapCache;
import com.pririto.custom.edit.FontPickerFragment;
import com.pririto.custom.edit.ImageEditView;
import com.pririto.custom.edit.MeasureTextEditFragment;
import com.pririto.custom.edit.TemplateEditFragment;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.BitmapProvider;
import com.pririto.custom.edit.model.Comp;
import com.pririto.custom.edit.model.ImageMetaUtils;
import com.pririto.custom.edit.model.PageRenderContext;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.edit.model.TextInfo;
import com.pririto.custom.edit.model.TextMeasurer;
import com.pririto.custom.common.MaxSizeEntry;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PhotoLibrary;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.upload.UploadHelper;
import com.pririto.custom.upload.UploadManager;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Callbacks from the text editor, font picker and template fragments all act on currentModel and
 * selectedText, so they always work on the page currently shown.
 */
public class EditMultiImageActivity extends BaseActivity implements View.OnClickListener,
        MeasureTextEditFragment.TextEditListener, FontPickerFragment.OnFontSelectListener,
        TemplateEditFragment.TemplateEditListener {
    private static final String LOG_TAG = EditMultiImageActivity.class.getSimpleName();
    /**
     * Initial capacity of imageUsageCounts; the map still grows if more distinct files are
     * counted.
     */
    public static final int MAX_CACHE_SIZE = 128;

    private static final int MODE_NONE = 0;
    /**
     * createWorksEditIntent puts this mode in its extras; createEditIntent leaves the mode key
     * out, so restoreState reads the default MODE_NONE.
     */
    private static final int MODE_SINGLE_EDIT = 1;//单页编辑

    public static final String EXTRA_FIRST_EDIT_FLAG = "EXTRA_FIRST_EDIT";

    public static final String EXTRA_MODE = "EXTRA_EDIT_MODE";
    public static final String EXTRA_EDIT_INDEX="EXTRA_MODEL_EDIT_INDEX";
    public static final String EXTRA_EDITED_LIST = "EXTRA_MODEL_EDITED_LIST";
    public static final String EXTRA_TEXTURE="EXTRA_BOOK_TEXTURE";

    public static final String EXTRA_WORKS_NUMBER="EXTRA_WORKS_NO";

    //书名/页名
    private static final String KEY_PAGE_NAME="EXTRA_PAGE_NAME";

    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss", Locale.getDefault());

    private static final String KEY_FONT_CHANGE="EXTRA_FONT_CHANGE";

    private static final String KEY_MODEL_LIST="EXTRA_MODEL_LIST";
    private static final String KEY_MODEL_EDITED ="EXTRA_MODEL_EDITED";

    //图片宽度
    private static final String EXTRA_IMAGE_WIDTH_KEY = "IMAGE_WIDTH_KEY";
    private static final String EXTRA_CHANGE_IMAGE_INDEX = "CHANGE_IMAGE_INDEX";

    /**
     * Request code for the picker started by launchImagePicker and checked again in
     * onActivityResult.
     */
    private static final int MODE_PICK_REQUEST = 1;

    //保存完成，arg1>0表示需要翻页，arg2>0表示下一页
    private static final int MSG_SAVE_DONE = 1;
    /**
     * Sent by doReloadCallback after address metadata is refreshed; the handler only invalidates
     * the edit view.
     */
    private static final int MSG_REDRAW=100;

    private ImageEditView editView;
    private TextView pageNameView;
    //向前箭头
    private View prevButton;
    //下一页箭头
    private View nextButton;

    private View coverProgress;

    /**
     * Filled from the intent or saved state in restoreState; a missing key yields 0, which is
     * MODE_NONE.
     */
    private int editMode=MODE_NONE;

    //刻字功能
    private MeasureTextEditFragment textEditFragment;

    //字体选择控件
    private FontPickerFragment fontFragment;

    //尺寸
    private CustomSize printSize;
    private int texture;

    //模板
    private TemplateItem templateCatalog;
    /**
     * The page being edited: a cloneNew copy of pages.get(pageIndex), or the serialized copy
     * restored after recreation. Edits stay on this copy until saveCurrentModel writes them into
     * pages.
     */
    private PaperModel currentModel;

    //模板页
    private TemplateEditFragment templateFragment;

    //点击选定的图片，文字
    private PaperModel.TextComp selectedText;
    /**
     * Image component whose file the picker will replace; refreshPage resets it to the page's
     * first image on every page change.
     */
    private PaperModel.ImageComp selectedImage;

    //等待下载完成的字体
    private String pendingFontId;
    /**
     * Cached font id; filled lazily by getCurrentFontName and overwritten by applyFont.
     */
    private String fontName;
    //字体有变更？
    private boolean fontChanged;
    //当前有编辑过
    private boolean edited;

    //当前页序号
    private int pageIndex;
    private String pageName;
    private String worksNo;

    private String productType;
    private boolean firstEdit;

    /**
     * Per-file usage counts, copied from BookPreviewActivity.imageRefCounts on create and after
     * each save, and copied back into it by finishWithResult.
     */
    private final SimpleArrayMap<String, Integer> imageUsageCounts=new SimpleArrayMap<>(MAX_CACHE_SIZE);

    /**
     * All book pages in multi mode, or the one page in single mode; restoreState clears and
     * refills it, and the field itself is never reassigned.
     */
    private final ArrayList<PaperModel> pages=new ArrayList<>();
    /**
     * Index of every page shown in this session, each added once by refreshPage; returned to the
     * caller as EXTRA_EDITED_LIST.
     */
    private final ArrayList<Integer> editedIndexes=new ArrayList<>();

    private int imageWidth;

    /**
     * Template bitmaps for this template, built in onCreate and emptied by recycleTemplateBitmaps
     * on each page change and in onDestroy.
     */
    private BitmapCache templateBitmapCache;

    //后台保存图片线程
    private HandlerThread saveThread;
    /**
     * Queue for the save thread. Preview renders, page export, upload and submission all run on it
     * one after another, so each step can rely on the previous one having finished. It is null
     * after releaseSaveThread, and callers check for null before posting.
     */
    private Handler saveHandler;

    /**
     * MSG_UPLOAD_FAILED is handled by hiding the cover and showing a toast, leaving the activity
     * open for another try.
     */
    private static final int MSG_UPLOAD_FAILED=10;
    private static final int MSG_UPLOAD_SUCCESS =11;

    /**
     * Results of submitCoverImage: success finishes with RESULT_OK, while failure hides the cover
     * and keeps the activity open.
     */
    private static final int MSG_SAVE_SUCCESS=20;
    private static final int MSG_SUBMIT_FAILED =21;

    /**
     * Most recent bitmap load; each loadImageAsync call replaces the reference, and onDestroy
     * cancels the one held here.
     */
    private BitmapUtils.BitmapLoadTask loadTask=null;

    /**
     * Target for every MSG_ constant and every runnable posted back from the save thread or
     * network callbacks in this class.
     */
    private final BaseActivity.ActivityHolder mainHandler=new BaseActivity.ActivityHolder(this);

    /**
     * Maps a file path to its decoded bitmap, which the edit view and preview renderer read
     * through BitmapProvider. The activity owns these bitmaps: replaceCachedBitmap recycles any
     * bitmap it displaces, and recycleImagePool recycles all of them on page change and destroy.
     */
    private static class BitmapPool implements BitmapProvider {
        //图片缓存
        private Hashtable<String, Bitmap> cacheImages=new Hashtable<>();

        /**
         * Lookup is by path alone; the size and config arguments do not change the result, so
         * callers get whatever resolution loadImageAsync decoded.
         */
        @Override
        public Bitmap getBitmap(String file, int maxWidth, int maxHeight, Bitmap.Config c) {
            if (file==null) {
                return null;
            }
            return cacheImages.get(file);
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        public Hashtable<String, Bitmap> getBitmaps() {
            return cacheImages;
        }

        /**
         * Null keys or values are turned away before reaching the Hashtable, which throws on null.
         * Returns the bitmap that was displaced so the caller can recycle it.
         */
        public Bitmap put(String key, Bitmap value) {
            if (key==null || value==null) {
                return null;
            }
            return cacheImages.put(key, value);
        }

        @Override
        public Bitmap remove(String key) {
            return cacheImages.remove(key);
        }
    }
    /**
     * One pool per activity; refreshPage empties it before loading the images of the newly shown
     * page.
     */
    private BitmapPool bitmapPool=new BitmapPool();

    private final BitmapUtils.ImageLoadingListener imageLoadListener=new ImageLoadCallback();

    /**
     * Receives the results of loadImageAsync tasks; every callback logs, and only a completed load
     * with a bitmap changes any state.
     */
    private class ImageLoadCallback implements BitmapUtils.ImageLoadingListener {
        @Override
        public void onLoadingFailed(String imageUri, FailType failType) {
            AppConstants.logError(LOG_TAG, "onLoadingFailed");
        }

        @Override
        public void onLoadingStarted(String imageUri) {
            AppConstants.logError(LOG_TAG, "onLoadingStarted");
        }

        @Override
        public void onLoadingCancelled(String imageUri) {
            AppConstants.logError(LOG_TAG, "onLoadingCancelled");
        }

        /**
         * Stores the decoded bitmap under the reported URI, recycling any bitmap it replaces, then
         * hides the cover. On a page with several images, the first load to complete hides it.
         */
        @Override
        public void onLoadingComplete(String imageUri, Bitmap bitmap) {
            AppConstants.logError(LOG_TAG, "onLoadingComplete");
            if (bitmap!=null) {
                replaceCachedBitmap(imageUri, bitmap);

                coverProgress.setVisibility(View.GONE);
            }
        }
    }


    /**
     * measureSelectedText resets this to 0 when it is negative or when no text is selected.
     */
    private int pendingTextSize=0;

    //替换图片的序号
    private int changeImageIndex=0;

    /**
     * Passed to ImageMetaUtils.updateAddress; when invoked it sends MSG_REDRAW to mainHandler
     * instead of touching the view itself.
     */
    private ImageMetaUtils.ReloadCallback reloadCallback= this::doReloadCallback;

    private ImageEditView.ImageEditListener editListener=new ImageEditCallbacks();

    private FontManager.FontDownloadListener fontDownloadListener=new FontDownloadCallbacks();

    /**
     * Builds the multi-page intent, returning null for a null context or a negative index. No mode
     * is stored, so restoreState loads pages from BookPreviewActivity and starts at index, falling
     * back to 0 if index is out of range.
     */
    public static Intent createEditIntent(Context context, int index, int imageWidth,
                                          String callbackPlatform, CustomSize customSize,
                                          int texture) {
        if (context == null || index < 0) {
            return null;
        }
        Intent intent = new Intent(context, EditMultiImageActivity.class);
        Bundle extras = new Bundle(8);
        extras.putInt(EditMultiImageActivity.EXTRA_IMAGE_WIDTH_KEY, imageWidth);
        extras.putInt(EditMultiImageActivity.EXTRA_EDIT_INDEX, index);
        extras.putParcelable("PRINT_SIZE_TYPE", customSize);
        extras.putInt(EditMultiImageActivity.EXTRA_TEXTURE, texture);
        extras.putString("KEY_PRODUCT_TYPE", "photobook");
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Builds the single-page intent for re-editing a saved work; it returns null without a works
     * number, which export and submission both need. bookName becomes the title above the page,
     * and the page itself comes from BookImagesEditActivity.currentPaper in restoreState.
     */
    public static Intent createWorksEditIntent(Context context, int imageWidth,
                                               CustomSize customSize, String worksNo, String bookName) {
        if (context == null || TextUtils.isEmpty(worksNo)) {
            return null;
        }
        Intent intent = new Intent(context, EditMultiImageActivity.class);
        Bundle extras = new Bundle(8);
        extras.putInt(EditMultiImageActivity.EXTRA_IMAGE_WIDTH_KEY, imageWidth);
        extras.putParcelable("PRINT_SIZE_TYPE", customSize);
        extras.putInt(EditMultiImageActivity.EXTRA_MODE, MODE_SINGLE_EDIT);
        extras.putString(EditMultiImageActivity.EXTRA_WORKS_NUMBER,worksNo);
        extras.putString(EditMultiImageActivity.KEY_PAGE_NAME, bookName);
        extras.putString("KEY_PRODUCT_TYPE", "photobook");

        intent.putExtras(extras);
        return intent;
    }

    @Override
    public void setupImmersiveBar() {
        hideStatusBar();
    }

    /**
     * Shared by the cancel button and the back key. An open template fragment may consume back
     * itself; if it does not, it is removed. With no fragment open, single mode asks whether to
     * upload, and multi mode prompts to save only when the view reports edits, otherwise returning
     * at once.
     */
    private void handleBackAction() {
        if (templateFragment != null && templateFragment.isVisible()) {
            if (templateFragment.handleBackPressed()) {
                return;
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(templateFragment)
                    .commit();
        } else {
            editView.clearSelection();
            if (isSingleMode()) {
                confirmUploadReplace();
            } else {
                if (editView.isEdited()) {
                    confirmSaveOnExit();
                } else {
                    finishWithResult(true);
                }
            }
        }
    }

    /**
     * 下一页
     */
    private void goNextPage() {
        // On the last page (pageIndex == size - 1) nothing happens, matching the next arrow that
        // refreshPage disables.
        if (pageIndex >= pages.size() - 1) {
            return;
        }
        // With unsaved edits a dialog decides. After a save or discard, changePageAfterSave clears
        // the edited flag and calls back into this method, which then takes the else branch.
        if (editView.isEdited()) {
            confirmSaveBeforeMove(true);
        } else {
            pageIndex++;

            // The outgoing clone gets draw flag 0 and the new clone flag 1. Cloning keeps pages at
            // its last saved state until saveCurrentModel.
            if (currentModel != null) {
                currentModel.setDrawFlag(0);
            }
            //copy object
            currentModel = pages.get(pageIndex).cloneNew();
            currentModel.setDrawFlag(1);

            refreshPage();
        }
    }

    /**
     * 上一页
     */
    private void goPreviousPage() {
        // Mirror of goNextPage: page 0 is a no-op, and unsaved edits go through
        // confirmSaveBeforeMove(false).
        if (pageIndex <= 0) {
            return;
        }
        if (editView.isEdited()) {
            confirmSaveBeforeMove(false);
        } else {
            if (currentModel != null) {
                currentModel.setDrawFlag(0);
            }
            pageIndex--;
            //copy object
            currentModel = pages.get(pageIndex).cloneNew();
            currentModel.setDrawFlag(1);

            refreshPage();
        }
    }

    /**
     * Touching the root layout deselects any component; returning false lets the touch continue to
     * other handlers.
     */
    private boolean onEditTouch(View v, MotionEvent event) {
        editView.clearSelection();
        return false;
    }

    /**
     * Save button. Single mode goes to the upload prompt. Multi mode with edits saves and then
     * finishes through MSG_SAVE_DONE; without edits it finishes at once.
     */
    private void saveEdits() {
        editView.clearSelection();
        if (isSingleMode()) {
            confirmUploadReplace();
        } else {
            if (editView.isEdited()) {
                saveCurrentModel(false, false);
            } else {
                showToast("已保存");
                finishWithResult(true);
            }
        }
    }

    /**
     * Asks whether to upload the edited page in place of the original. OK starts exportPageImage;
     * cancel closes the activity without setting a result, so the clone's edits are dropped.
     */
    private void confirmUploadReplace() {
        CustomDialogFragment.OnDialogButtonListener clickListener = new CustomDialogFragment.OnDialogButtonListener() {

            @Override
            public void onOkClicked(String fragmentTag, String value) {
                exportPageImage();
            }

            @Override
            public void onCancelClicked(String fragmentTag, String value) {
                finish();
            }
        };
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager()
                , "是否上传此图替换原图？", "取消", "上传", clickListener);
    }

    /**
     * Pending save-thread work is removed before the looper quits, so queued renders or uploads do
     * not start afterwards. Both fields are nulled so later posts are skipped by their null
     * checks.
     */
    private void releaseSaveThread() {
        if (saveHandler != null) {
            saveHandler.removeCallbacksAndMessages(null);
            saveHandler = null;
        }
        if (saveThread != null) {
            saveThread.quit();
            saveThread = null;
        }
    }

    /**
     * Opens the text dialog for a component, doing nothing when the activity cannot show UI or the
     * component has no textInfo. Labels, image-text components (using imageShowBoundWidth,
     * rounded) and plain texts each build their MeasureModel differently.
     */
    private void openTextEditor(PaperModel.TextComp selectedText) {
        if (!isActiveForUi()) {
            return;
        }
        if (selectedText != null && selectedText.textInfo != null) {
            MeasureTextEditFragment.MeasureModel measureModel;
            if (selectedText instanceof PaperModel.LabelComp) {
                measureModel = MeasureTextEditFragment.MeasureModel.fromLabel((PaperModel.LabelComp) selectedText);
            } else if (selectedText instanceof PaperModel.ImageTextComp) {
                measureModel = MeasureTextEditFragment.MeasureModel.fromText(selectedText,
                        Math.round(((PaperModel.ImageTextComp) selectedText).imageShowBoundWidth));
            } else {
                measureModel = MeasureTextEditFragment.MeasureModel.fromText(selectedText, 0);
            }
            this.selectedText = selectedText;
            textEditFragment = MeasureTextEditFragment.newInstance(measureModel, 0, true);
            textEditFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
            textEditFragment.show(getSupportFragmentManager(), MeasureTextEditFragment.class.getName());
        }
    }

    private PaperModel getCurrentModel() {
        return currentModel;
    }

    /**
     * Replaces the shared usage counts with this session's copy when the shared map exists, then
     * returns the last page index and the visited-page list. In multi mode the result is RESULT_OK
     * even when cancel is true; in single mode a cancel sets no result.
     */
    private void finishWithResult(boolean cancel) {
        if (BookPreviewActivity.imageRefCounts != null) {
            BookPreviewActivity.imageRefCounts.clear();
            BookPreviewActivity.imageRefCounts.putAll(imageUsageCounts);
        }

        Intent data = new Intent();
        Bundle extras = new Bundle(2);
        extras.putInt(EditMultiImageActivity.EXTRA_EDIT_INDEX, pageIndex);
        extras.putIntegerArrayList(EXTRA_EDITED_LIST, editedIndexes);

        data.putExtras(extras);

        if (isSingleMode()) {
            if (!cancel) {
                setResult(RESULT_OK, data);
            }
        } else {
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Submits the uploaded image key as the new picture for the given page of the works; an empty
     * works number or key, or a page below 1, fails at once. On success it posts a works-edited
     * event, plus a cover-changed event for page 1, and sends MSG_SAVE_SUCCESS. A failed call, a
     * null body or an unsuccessful result each send MSG_SUBMIT_FAILED.
     */
    private void submitCoverImage(String workNo, int page, String imageKey) {
        if (TextUtils.isEmpty(workNo) || page <= 0 || TextUtils.isEmpty(imageKey)) {
            mainHandler.sendEmptyMessage(MSG_SUBMIT_FAILED);
            return;
        }

        WorkUploadPayload payload = new WorkUploadPayload();
        payload.workNo = workNo;
        payload.photoList = new ArrayList<>();
        payload.photoList.add(new WorkUploadPayload.PhotoUploadInfo(page, imageKey));

        // A Retrofit client with Gson conversion over the shared OkHttp client is built on every
        // call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.printshop.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        TemplateApiService apiService = retrofit.create(TemplateApiService.class);

        // enqueue runs the request asynchronously, and the callbacks report only through
        // mainHandler messages. The outer catch covers failures while creating or enqueueing the
        // call.
        try {
            Call<BaseResult> call = apiService.postReplacePbOrder(payload);
            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    t.printStackTrace();
                    mainHandler.sendEmptyMessage(MSG_SUBMIT_FAILED);

                }

                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    try {
                        BaseResult result = response.body();
                        if (result != null && result.isSuccess()) {
                            EventMessage.postEvent(new EventMessage("BookWorksEdit").setTarget(worksNo));

                            if (1==page) {
                                EventMessage.postEvent(new EventMessage(
                                        "BookWorksCoverChanged").setTarget(worksNo));
                            }
                            mainHandler.sendEmptyMessage(MSG_SAVE_SUCCESS);
                            return;
                        }
                    } catch (Exception e) {
                        AppLogger.printThrowable(e);
                    }

                    mainHandler.sendEmptyMessage(MSG_SUBMIT_FAILED);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.sendEmptyMessage(MSG_SUBMIT_FAILED);
        }
    }

    /**
     * Returns a file that does not yet exist in a temp subfolder of the books cache directory,
     * creating the folder if needed. It returns null when the cache directory is unavailable or
     * the folder cannot be created. The loop keeps generating names until one is free.
     */
    private File createTempFile(int page) {
        File dir=PhotoLibrary.getCacheBooksDir(this);
        if (dir==null) {
            return null;
        }
        File dir1=new File(dir,"temp");
        // 保存到临时文件夹
        if (!dir1.exists()) {
            dir1.mkdirs();
            if (!dir1.exists()) {
                return null;
            }
        }
        File file= new File(dir1, buildFileName(page));
        while (file.exists()) {
            file = new File(dir1, buildFileName(page));
        }
        return file;
    }

    private String buildFileName(int page) {
        return "book."+BApp.formatTimestamp();
    }

    /**
     * Starts the single-mode export. It needs a works number, a current page and a live save
     * thread. The page index is read here on the UI thread, and the render runs on the save
     * thread.
     */
    private void exportPageImage() {
        PaperModel dataSaver = getCurrentModel();
        if (TextUtils.isEmpty(worksNo) || dataSaver == null || saveHandler == null) {
            showToast("数据错误!");
            return;
        }
        AppConstants.AnalyticsEvents.onEvent(this, "book_edit_text");

        int exportPage=dataSaver.getIndex();

        coverProgress.setVisibility(View.VISIBLE);

        // exportPage is captured as a value, so the worker submits to the page index read when the
        // upload was confirmed.
        saveHandler.post(() -> {
            renderPageToFile(dataSaver,exportPage);
        });
    }


    /**
     * 保存当前页的修改并生成预览图
     */
    private void saveCurrentModel(boolean goNext, boolean goNextPage) {
        PaperModel dataSaver = getCurrentModel();
        if (saveHandler == null || dataSaver == null) {
            finishWithResult(true);
            return;
        }
        // 实时保存
        dataSaver.setDrawFlag(0);

        // The entry at pageIndex normally has the same uuid; the loops cover an index that is out
        // of range or points at another page. A clone whose uuid matches no page is not written
        // back.
        if (pageIndex>=0 && pageIndex<pages.size()) {
            PaperModel mp=pages.get(pageIndex);
            if (mp.getUuid().equals(dataSaver.getUuid())) {
                mp.updateData(dataSaver);
            } else {
                for (PaperModel p:pages) {
                    if (p.getUuid().equals(dataSaver.getUuid())) {
                        p.updateData(dataSaver);
                        break;
                    }
                }
            }
        } else {
            for (PaperModel p:pages) {
                if (p.getUuid().equals(dataSaver.getUuid())) {
                    p.updateData(dataSaver);
                    break;
                }
            }
        }

        // Shared counts are recomputed by countImageRefs after the write-back and then mirrored
        // into imageUsageCounts, so finishWithResult returns the updated numbers.
        BookPreviewActivity.countImageRefs();
        if (BookPreviewActivity.imageRefCounts != null) {
            imageUsageCounts.clear();
            imageUsageCounts.putAll(BookPreviewActivity.imageRefCounts);
        }

        coverProgress.setVisibility(View.VISIBLE);

        String cacheKey= "edit_asset://"+dataSaver.getUuid();
        // For example, 540 px on a 1080 px wide screen.
        final int prevSize=AppUtils.getScreenWidth(this)/2;

        // The lambda captures dataSaver, so it renders this page even if the user moves on. The
        // preview is handed to BApp.replaceImageCache and then recycled here; a null or failed
        // render removes the cache entry instead. MSG_SAVE_DONE follows in every case.
        saveHandler.post(() -> {
            try {
                Bitmap bitmap=
                        PaperRenderer.renderPreview(dataSaver,bitmapPool,prevSize,
                                templateBitmapCache);
                if (bitmap!=null) {
                    BApp.replaceImageCache(cacheKey, bitmap);
                    bitmap.recycle();
                } else {
                    BApp.removeImageCache(cacheKey);
                }
            } catch (Exception e) {
                AppLogger.printThrowable(e);
                BApp.removeImageCache(cacheKey);
            }
            Message.obtain(mainHandler, MSG_SAVE_DONE, goNext ? 1 : 0, goNextPage ? 1 : 0).sendToTarget();
        });
    }

    /**
     * Runs on the save thread: renders the page at export size, writes a JPEG and queues the
     * upload. Draw flag 2 is set only for this render, and the previous flag is put back. Every
     * bitmap the render context loaded is recycled once rendering ends.
     */
    private void renderPageToFile(PaperModel paper,int exportPage) {
        // Each axis is clamped to 2048..4096. A reported 16384×16384 becomes 4096×4096, and
        // 1024×8192 becomes 2048×4096.
        Point tempSize = AppUtils.getCanvasSize(new Canvas());
        tempSize.x = Math.max(tempSize.x, 2048);
        tempSize.y = Math.max(tempSize.y, 2048);
        tempSize.x = Math.min(tempSize.x, 4096);
        tempSize.y = Math.min(tempSize.y, 4096);
        final int imageWidth=tempSize.x;
        final int imageHeight=tempSize.y;

        long now=  System.nanoTime();
        PageRenderContext pageRenderer = new PageRenderContext(imageWidth,imageHeight,true);
        int oldFlag=paper.getDrawFlag();
        paper.setDrawFlag(2);
        // PaperRenderer.errorFile is static state read right after render; clearing it before and
        // after keeps one render's value from leaking into another.
        PaperRenderer.errorFile=null;
        Bitmap bitmap=PaperRenderer.render(paper,pageRenderer);
        final String errFile=PaperRenderer.errorFile;
        PaperRenderer.errorFile=null;

        for (Bitmap bitmap1:pageRenderer.getBitmaps().values()) {
            if (!bitmap1.isRecycled())
                bitmap1.recycle();
        }
        pageRenderer.getBitmaps().clear();
        paper.setDrawFlag(oldFlag);

        long now2=  System.nanoTime();
        AppConstants.logError(LOG_TAG, "create:"+(now2-now)/1000000);
        // Three failures each post to the main thread to hide the cover and show a toast: no
        // bitmap, an error file reported by the renderer, or a failed write.
        if (bitmap==null) {
            mainHandler.post(() -> {
                onRenderFailed();
            });
            return;
        }

        if (!TextUtils.isEmpty(errFile)) {
            AppLogger.logError(LOG_TAG, "导出照片书图片出错,index=" + paper.getIndex()+",file:"+errFile);
            mainHandler.post(() -> {
                onExportFailed();
            });
            return;
        }

        File file = saveBitmapToFile(bitmap, paper.getIndex());
        if (file == null || !file.exists()) {
            mainHandler.post(() -> {
                onSaveFailed();
            });
            return;
        }

        // The upload is queued as the next task on the save thread.
        saveHandler.post(() -> {
            uploadSavedFile(file, exportPage);
        });

    }

    /**
     * Each failure handler hides the cover, which otherwise swallows every touch, and then shows
     * the reason.
     */
    private void onRenderFailed() {
        if (coverProgress !=null)
            coverProgress.setVisibility(View.GONE);
        showToast("生成图片失败!");
    }

    private void onExportFailed() {
        if (coverProgress !=null)
            coverProgress.setVisibility(View.GONE);
        showToast("生成图片失败!");
    }

    private void onSaveFailed() {
        if (coverProgress !=null)
            coverProgress.setVisibility(View.GONE);
        showToast("保存图片失败!");
    }

    /**
     * Runs on the save thread after a successful upload and passes the stored key on to the works
     * submission.
     */
    private void onImageUploaded(int page, UploadHelper.ImageBean bean) {
        submitCoverImage(worksNo, page, bean.ossKey);
    }

    private static void logSaveSuccess(String file, Uri uri) {
        AppConstants.logError(LOG_TAG, "保存成功:" + file);
    }

    /**
     * Tries the upload at most twice: because || short-circuits, the second attempt runs only when
     * the first fails or leaves ossKey empty. The temp file is deleted either way. On success the
     * submission is queued on the save thread; on failure pending save-thread work is dropped and
     * MSG_UPLOAD_FAILED hides the cover.
     */
    private void uploadSavedFile(File file,int page) {
        UploadHelper.ImageBean bean = new UploadHelper.ImageBean(file.getAbsolutePath());
        // 失败时再试一次
        if (UploadManager.uploadTempImageFallback(this, bean).isSuccess() && !TextUtils.isEmpty(bean.ossKey)
                || UploadManager.uploadTempImageFallback(this, bean).isSuccess() && !TextUtils.isEmpty(bean.ossKey)) {
            file.delete();
            mainHandler.sendEmptyMessage(MSG_UPLOAD_SUCCESS);
            // A local copy lets the null check and the post use the same reference even if
            // releaseSaveThread nulls the field in between.
            Handler handler = saveHandler;
            if (handler != null) {
                handler.post(() -> {
                    onImageUploaded(page, bean);
                });
            }
        } else {
            file.delete();
            mainHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
            if (saveHandler != null) {
                saveHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Compresses to JPEG at quality 95 into a new temp file. The file is returned only when
     * compress reports success, otherwise null. The stream is closed in finally even if
     * compression throws.
     */
    private File saveBitmapToFile(Bitmap bitmap, int page) {
        if (bitmap == null) {
            AppConstants.logError(LOG_TAG, "图片为空,保存失败");
            return null;
        }
        File file = createTempFile(page);
        if (file==null) {
            AppConstants.logError(LOG_TAG, "保存路径异常");
            return null;
        }
        boolean flag = false;
        try {
            OutputStream stream=null;
            try {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                stream = new BufferedOutputStream(new FileOutputStream(file));
                flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            } catch (Exception e1) {
                AppLogger.printThrowable(e1);
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            if (!flag) {
                AppConstants.logError(LOG_TAG, "保存失败:" + file.getCanonicalPath());
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return flag ? file : null;
    }

    //更新图片缓存
    private void replaceCachedBitmap(String file, Bitmap bitmap) {
        // The displaced bitmap is recycled so reloading a path, as after a picker replacement,
        // does not keep two decoded copies; postInvalidate is usable from any thread.
        Bitmap old = bitmapPool.put(file, bitmap);
        if (old != null && !old.isRecycled()) {
            old.recycle();
        }
        if (editView != null) {
            editView.postInvalidate();
        }
    }

    private void onSetupFinished() {
    }

    /**
     * Opens the template chooser for the current page's template page, or shows a toast when the
     * catalog or page cannot be found. An existing fragment is shown again and told to load the
     * page; otherwise a new one is added to the fonts_fragment container.
     */
    private void showTemplateFragment(View view) {
        if (templateCatalog==null || currentModel==null) {
            showToast("数据异常!");
            return;
        }
        TemplateModel.Page page=templateCatalog.getPage(currentModel.getTemplatePageID());
        if (page==null) {
            showToast("数据异常!");
            return;
        }
        String fragmentTag = TemplateEditFragment.class.getName();
        templateFragment = (TemplateEditFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (templateFragment != null) {
            if (templateFragment.isVisible()) {
                return;
            }
            getSupportFragmentManager().beginTransaction().show(templateFragment).commit();
            templateFragment.loadPage(templateCatalog.getTemplateId(), page.getId());
        } else {
            templateFragment = TemplateEditFragment.newInstance(templateCatalog.getTemplateId(), page.getId());
            getSupportFragmentManager().beginTransaction().add(R.id.fonts_fragment, templateFragment, fragmentTag).commit();
        }
    }

    /**
     * Tapping an image goes straight to the picker to replace that image.
     */
    private void onImageCompSelected(PaperModel.ImageComp comp, int startX, int startY) {
        selectedImage = comp;
        editView.clearSelection();
        launchImagePicker();
    }

    /**
     * Records the slot being replaced as its index in the page's image list; indexOf gives -1 when
     * the image is absent, and onActivityResult rejects that. It resets BApp.app and the picker
     * session, falling back to the template's size when no print size was passed in.
     */
    private void launchImagePicker() {
        MobclickAgent.onEvent(this, "book_change_image");

        if (selectedImage != null) {
            if (editView != null) {
                editView.clearSelection();
            }
            this.changeImageIndex=currentModel.getImages().indexOf(selectedImage);
            PickerActivity.lastPickerTag = selectedImage.file;
            BApp.app = new App();
            BApp.app.setSizeType(templateCatalog.getSizeType().getID());
            BApp.app.setPaperType(App.PrintPaperType.Fuji.getID());
            BApp.app.setMaterialType(App.PrintMaterialType.Matt.getID());
            PickerSession.getInstance().reset();
            startActivityForResult(
                    PickerActivity.buildPickerIntent(this, 1, 1, 0,
                            printSize == null ? CustomSize.get(templateCatalog.getSizeType()) : printSize,
                            true, true, productType),
                    MODE_PICK_REQUEST);
        }
    }

    /**
     * Finishes with a toast when there are no pages, no template ids, or no matching template. The
     * image loader's memory cache is cleared before any page bitmaps are decoded. The save thread
     * is started before refreshPage, so saving is possible as soon as the page shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the file remembered from an earlier launchImagePicker call.
        PickerActivity.lastPickerTag = null;

        // On recreation the saved bundle replaces the intent entirely; onSaveInstanceState writes
        // every key restoreState reads.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

        restoreState(bundle);

        if (pages.isEmpty() || currentModel==null ||
                TextUtils.isEmpty(currentModel.getTemplateID()) || TextUtils.isEmpty(currentModel.getTemplatePageID())) {
            showToast("数据异常!");
            finish();
            return;
        }

        templateCatalog = TemplateManager.getInstance().findTemplate(currentModel.getTemplateID());
        if (templateCatalog==null) {
            showToast("数据异常!");
            finish();
            return;
        }

        if (BookPreviewActivity.imageRefCounts!=null) {
            imageUsageCounts.clear();
            imageUsageCounts.putAll(BookPreviewActivity.imageRefCounts);
        }

        currentModel.setDrawFlag(1);

        templateBitmapCache = new BitmapCache(templateCatalog);

        ImageLoader.getInstance().clearMemoryCache();
        System.gc();

        setContentView(R.layout.activity_edit_multi_image);

        startSaveThread();

        initViews();

        //页面重建时
        if (savedInstanceState!=null) {
            // A font picker restored by the fragment manager is removed; refreshPage shows it
            // again when fontChanged is set.
            String fontTag = FontPickerFragment.class.getName();
            fontFragment = (FontPickerFragment) getSupportFragmentManager().findFragmentByTag(fontTag);
            if (fontFragment != null) {//恢复,先删除
                getSupportFragmentManager().beginTransaction().remove(fontFragment).commit();
            }
        }

        refreshPage();

        // The edited state restored from KEY_MODEL_EDITED is pushed into the view once, after
        // refreshPage has set the page data, and then cleared.
        if (this.edited) {//恢复编辑标志
            editView.setEdited(true);
            edited=false;//设置一次，后面不再设置
        }

        onSetupFinished();
    }

    /**
     * Creates the save thread once; later calls are ignored while it exists.
     */
    private void startSaveThread() {
        if (saveThread != null) {
            return;
        }
        saveThread = new HandlerThread("EditSaveThread");
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper());
    }

    /**
     * Wires the toolbar buttons and page arrows, hides the arrows in single mode, and shows the
     * progress cover until the page's images load. The edit view draws in a software layer.
     */
    private void initViews() {
        View top=this.findViewById(R.id.main_content);
        top.setOnTouchListener(this::onEditTouch);

        View cancelCollageButton = findViewById(R.id.btn_cancel_collage);
        cancelCollageButton.setOnClickListener(this);

        View saveCollageButton = findViewById(R.id.btn_save_collage);
        saveCollageButton.setOnClickListener(this);

        applyTopPadding(cancelCollageButton);
        applyTopPadding(saveCollageButton);

        editView=  (ImageEditView)findViewById(R.id.edit_view);
        pageNameView=(TextView)findViewById(R.id.txt_page_name);

        prevButton =findViewById(R.id.img_pre);
        nextButton=findViewById(R.id.img_next);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        if (isSingleMode()) {
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        }

        coverProgress=findViewById(R.id.process_cover);
        // The cover's touch listener consumes every event, blocking the edit view underneath while
        // work is in progress. ACTION_UP calls performClick, whose handler does nothing.
        coverProgress.setOnClickListener(EditMultiImageActivity::onCoverClick);
        coverProgress.setOnTouchListener(EditMultiImageActivity::onCoverTouch);

        coverProgress.setVisibility(View.VISIBLE);

        editView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        editView.setOnEditListener(editListener);
    }

    private static boolean onCoverTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                v.performClick();
            }
            break;
        }
        return true;
    }

    private static void onCoverClick(View v) {

    }

    private boolean isSingleMode() {
        return MODE_SINGLE_EDIT==editMode;
    }

    /**
     * Offers to save or discard before leaving a page. Discard moves at once and recounts shared
     * references; save runs saveCurrentModel(true, next) and moves when MSG_SAVE_DONE arrives.
     * Discarded edits disappear with the clone, because pages was never changed.
     */
    private void confirmSaveBeforeMove(final boolean next) {
        ConfirmDialog.ConfirmDialogListener clickListener=new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {//不保存
                changePageAfterSave(next);
                BookPreviewActivity.countImageRefs();
            }

            @Override
            public void onConfirm() {//保存
                saveCurrentModel(true, next);
            }
        };
        ConfirmDialog dialog = new ConfirmDialog(this,
                "是否保存修改?", "不保存", "保存", clickListener);
        dialog.show();
    }


    /**
     * Exit prompt in multi mode: discard returns a result at once, and save finishes after
     * MSG_SAVE_DONE.
     */
    private void confirmSaveOnExit() {
        ConfirmDialog.ConfirmDialogListener clickListener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                finishWithResult(true);
            }

            @Override
            public void onConfirm() {
                saveCurrentModel(false, false);
            }
        };
        ConfirmDialog dialog = new ConfirmDialog(this,
                "是否保存?", "不保存", "保存", clickListener);

        dialog.show();
    }

    /**
     * Clearing the edited flag first makes goNextPage and goPreviousPage take the move branch
     * instead of prompting again.
     */
    private void changePageAfterSave(boolean next) {
        editView.setEdited(false);
        if (next) {
            goNextPage();
        } else {
            goPreviousPage();
        }
    }

    /**
     * Applies the font to every text on the current page, not only the selected one, and then
     * re-lays out the text.
     */
    private void applyFontToTexts(String fontName) {
        final PaperModel model=currentModel;
        if (model==null) {
            return;
        }
        for (PaperModel.TextComp text : model.getTexts()) {
            MeasureTextEditFragment.applyFont(text, fontName);
        }
        if (editView != null) {
            editView.refreshTextLayout();
        }
    }

    /**
     * Ignores empty ids and the font already in use. An undownloaded font (state 0) becomes
     * pendingFontId and is downloaded, and FontDownloadCallbacks applies it only if it is still
     * pending when the download ends. Any other font is applied at once.
     */
    @Override
    public void onFontSelected(FontManager.FontAsset font) {
        if (font==null || TextUtils.isEmpty(font.id)) {
            return;
        }
        //已是当前字体
        if (font.id.equals(getCurrentFontName())) {
            return;
        }
        //未下载
        if (font.state==0) {
            pendingFontId =font.id;
            FontManager.getInstance().download(font.id, fontDownloadListener, true, this);
        }
        else {
            applyFont(font.id);
        }
    }

    /**
     * Lazily resolves the font: the selected text's font, or DEFAULT when no text is selected. The
     * value is kept until applyFont replaces it, even if another text is selected later.
     */
    private String getCurrentFontName() {
        if (TextUtils.isEmpty(fontName)) {
            fontName = selectedText != null && selectedText.textInfo != null ?
                    selectedText.textInfo.getFont() : "DEFAULT";
        }
        return fontName;
    }

    /**
     * Ends any text editing before the change. Clearing pendingFontId stops a download that
     * finishes later for an earlier choice from overriding this one.
     */
    private void applyFont(String fontId) {
        if (TextUtils.isEmpty(fontId)) {
            return;
        }
        editView.endTextEditing();
        pendingFontId=null;
        fontName=fontId;
        applyFontToTexts(fontName);
        editView.invalidate();
        if (fontFragment != null) {
            fontFragment.setSelectedFontId(fontName);
        }
    }

    /**
     * Returns the selected text only when it is a label; otherwise null.
     */
    @Override
    public PaperModel.LabelComp getEditingLabel() {
        return selectedText instanceof PaperModel.LabelComp ? (PaperModel.LabelComp) selectedText : null;
    }

    /**
     * Gives the selected text a default TextInfo when it has none, so measuring always has data to
     * work with.
     */
    private TextInfo getSelectedTextInfo() {
        if (selectedText == null) {
            return null;
        }
        if (selectedText.textInfo == null) {
            selectedText.textInfo = TextInfo.cloneDefault();
        }
        return selectedText.textInfo;
    }

    /**
     * Fits the selected text into its component. measureTextSize receives the width, height and
     * line count, and its result becomes the text size. Plain texts also record it as their
     * measured size; image-text components do not.
     */
    private void measureSelectedText() {
        TextInfo info = getSelectedTextInfo();
        if (info != null) {
            TextPaint paint = TextMeasurer.createPaint(info);
            float fontSize = TextMeasurer.measureTextSize(paint, info, info.getText(),
                    selectedText.width, selectedText.height, selectedText.lines);
            if (!(selectedText instanceof PaperModel.ImageTextComp)) {
                selectedText.textInfo.setMeasureSize(fontSize);
            }
            info.setSize(fontSize);
            if (pendingTextSize<0) {
                pendingTextSize = 0;
            }
        } else {
            pendingTextSize = 0;
        }
    }

    /**
     * Gathers the files of image and image-text components into MaxSizeEntry records, skipping
     * empty paths, and starts one load per record. A page without files hides the cover at once.
     */
    private void loadPageImages() {
        if (currentModel == null) {
            return;
        }
        ArrayList<MaxSizeEntry> imgs=new ArrayList<>();
        for (PaperModel.ImageComp image : currentModel.getImages()) {
            if (TextUtils.isEmpty(image.file)) {
                continue;
            }
            MaxSizeEntry.updateMax(imgs, image.file, image.width, image.height);
        }
        //图文组件中的图片
        for (PaperModel.ImageTextComp image : currentModel.getImageTexts()) {
            if (TextUtils.isEmpty(image.file())) {
                continue;
            }
            MaxSizeEntry.updateMax(imgs,image.file(), image.width, image.height);
        }
        //没有图片时直接隐藏进度
        boolean imageLoaded=false;
        for (MaxSizeEntry entry : imgs) {
            loadImageAsync(entry.name, entry.maxWidth, entry.maxHeight);
            imageLoaded=true;
        }
        if (!imageLoaded) {
            coverProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a BitmapLoadTask for a file on disk; a null path or a missing file is skipped
     * silently.
     */
    private void loadImageAsync(String file, int width, int height) {
        if (file==null) {
            return;
        }
        File diskFile = new File(file);
        if (!diskFile.exists()) {
            return;
        }

        DisplayMetrics metric = getResources().getDisplayMetrics();
        // The target is the smaller of the screen's longer side and the component's larger side,
        // rounded up to even. On a 1080×2340 screen an 801×600 slot gives 801, then 802; a
        // 3000×2000 slot gives 2340.
        int max=Math.min(Math.max(metric.widthPixels, metric.heightPixels),Math.max(width, height));
        if (max%2!=0) {
            max++;
        }

        // The same value bounds both width and height.
        loadTask = new BitmapUtils.BitmapLoadTask(diskFile, max, max,
                false, Bitmap.Config.ARGB_8888, imageLoadListener);
        loadTask.execute(new Void[]{});
    }

    /**
     * Shows currentModel, so it must run after currentModel is set; when that is null it finishes
     * the activity. It sets the arrow states, selects the first image and text, frees the previous
     * page's bitmaps, hands the page to the edit view, starts the image loads and sets the title.
     */
    private void refreshPage() {
        if (pageIndex <= 0) {
            prevButton.setEnabled(false);
        } else {
            prevButton.setEnabled(true);
        }
        if (pageIndex >= pages.size() - 1) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }

        if (currentModel == null) {
            showToast("数据错误!");
            finish();
        } else {

            if (currentModel.getImages().isEmpty()) {
                selectedImage = null;
            } else {
                selectedImage = currentModel.getImages().get(0);
            }
            if (currentModel.getTexts().isEmpty()) {
                selectedText = null;
            } else {
                selectedText = currentModel.getTexts().get(0);
            }

            // Old template and photo bitmaps are freed before the new page is given to the view,
            // and the emptied pool is then refilled by loadPageImages.
            recycleTemplateBitmaps();

            recycleImagePool();

            // A page is recorded when shown, whether or not it was edited.
            if (!editedIndexes.contains(currentModel.getIndex())) {
                editedIndexes.add(currentModel.getIndex());
            }

            editView.setData(currentModel, bitmapPool, templateBitmapCache,null);

            loadPageImages();

            if (fontChanged) {
                showFontPicker();
            }
            measureSelectedText();
            if (isSingleMode()) {
                pageNameView.setText(StringUtils.nullToEmpty(pageName));
            } else {
                // Multi mode labels the page by its index and the page count via buildPageLabel;
                // single mode shows the name passed in the intent.
                pageNameView.setText(StringUtils.nullToEmpty(BookPreviewActivity.buildPageLabel(currentModel.getIndex(), pages.size(),true)));
            }
        }
    }

    /**
     * Recycles every pooled bitmap and then empties the pool.
     */
    private void recycleImagePool() {
        for (Bitmap bitmap : bitmapPool.getBitmaps().values()) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapPool.getBitmaps().clear();
    }

    /**
     * Does the same for template bitmaps, and is skipped when the cache was never built.
     */
    private void recycleTemplateBitmaps() {
        //回收内部内存
        if (templateBitmapCache != null) {
            for (Bitmap bitmap : templateBitmapCache.getBitmaps().values()) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            templateBitmapCache.getBitmaps().clear();
        }
    }

    /**
     * 解析传入参数
     * @param bundle 参数
     */
    private void restoreState(Bundle bundle) {
        // A null bundle leaves every field at its default, so onCreate stops at its empty-pages
        // check.
        if (bundle==null) {
            return;
        }
        try {
            editMode = bundle.getInt(EXTRA_MODE);
            imageWidth = bundle.getInt(EXTRA_IMAGE_WIDTH_KEY);
            changeImageIndex = bundle.getInt(EXTRA_CHANGE_IMAGE_INDEX);
            currentModel= (PaperModel) bundle.getSerializable("ASSET_ENTITY");
            fontChanged = bundle.getBoolean(KEY_FONT_CHANGE);
            printSize = (CustomSize) bundle.getParcelable("PRINT_SIZE_TYPE");
            pageIndex=bundle.getInt(EXTRA_EDIT_INDEX);
            edited = bundle.getBoolean(KEY_MODEL_EDITED);
            texture=bundle.getInt(EXTRA_TEXTURE);
            productType=bundle.getString("KEY_PRODUCT_TYPE");
            firstEdit=bundle.getBoolean(EXTRA_FIRST_EDIT_FLAG);
            pageName =bundle.getString(KEY_PAGE_NAME);
            worksNo =bundle.getString(EXTRA_WORKS_NUMBER);

            ArrayList<PaperModel> models=null;
            pages.clear();
            // The mode decides the source. Single mode edits only
            // BookImagesEditActivity.currentPaper. Multi mode takes a copy of
            // BookPreviewActivity's pages and, when that is empty, reseeds it from the list saved
            // in the bundle.
            if (isSingleMode()) {
                if (BookImagesEditActivity.currentPaper!=null) {
                    models=new ArrayList<>();
                    models.add(BookImagesEditActivity.currentPaper);
                }
            } else {
                models = BookPreviewActivity.getPageModelsCopy();
                if (models==null || models.isEmpty()) {
                    try {
                        Serializable serializable = bundle.getSerializable(KEY_MODEL_LIST);
                        if (serializable != null) {
                            BookPreviewActivity.setPageModels((ArrayList<PaperModel>) serializable);
                            models = BookPreviewActivity.getPageModelsCopy();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (models!=null) {
                pages.addAll(models);
            }

            if (pages.isEmpty()) {
                return;
            }
            // An out-of-range index, for example 7 in a 5-page book, falls back to page 0.
            if (pageIndex<0 || pageIndex>=pages.size()) {
                pageIndex=0;
            }
            // A currentModel restored from saved state wins over a fresh clone, so unsaved edits
            // survive recreation.
            if (currentModel==null) {
                currentModel = pages.get(pageIndex).cloneNew();
            }

            editedIndexes.clear();
            ArrayList<Integer> temp = bundle.getIntegerArrayList(EXTRA_EDITED_LIST);
            if (temp != null) {
                editedIndexes.addAll(temp);
            }
        }
        catch (Exception e) {
            // Any failure while reading nulls currentModel, so onCreate's check finishes the
            // activity.
            AppLogger.printThrowable(e);
            currentModel=null;
        }
    }

    /**
     * Shows the font picker in the fonts_fragment container, reusing an existing instance and
     * updating its selection.
     */
    private void showFontPicker() {
        if (!isActiveForUi()) {
            return;
        }
        String fragmentTag = FontPickerFragment.class.getName();
        fontFragment = (FontPickerFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fontFragment != null) {
            getSupportFragmentManager().beginTransaction().show(fontFragment).commit();
            fontFragment.setSelectedFontId(getCurrentFontName());
        } else {
            fontFragment = FontPickerFragment.newInstance(getCurrentFontName());
            getSupportFragmentManager().beginTransaction().add(R.id.fonts_fragment, fontFragment, fragmentTag).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles a picture chosen to replace slot changeImageIndex. That index is set in
        // launchImagePicker and survives recreation through EXTRA_CHANGE_IMAGE_INDEX.
        if (MODE_PICK_REQUEST == requestCode) {//替换图片成功
            if (RESULT_OK == resultCode) {
                if (data != null && data.getExtras() != null) {
                    Asset file = (Asset) data.getExtras().getParcelable("IMAGE_ASSET");
                    if (file==null) {
                        return;
                    }
                    AppConstants.logError(LOG_TAG, "select:"+file.file());
                    if (changeImageIndex<0 || currentModel==null || changeImageIndex>=currentModel.getImages().size()) {
                        return;
                    }
                    selectedImage = currentModel.getImages().get(changeImageIndex);
                    final PaperModel.ImageComp image =selectedImage;
                    //替换 selected 图片
                    if (BookPreviewActivity.imageRefCounts!=null) {
                        // Moves one reference from the old file to the new one in the shared
                        // counts. An old count of 2 becomes 1, and a new file not yet counted gets
                        // 1.
                        if (!TextUtils.isEmpty(image.file) && BookPreviewActivity.imageRefCounts.containsKey(selectedImage.file)) {
                            Integer value=BookPreviewActivity.imageRefCounts.get(selectedImage.file);
                            if (value==null) {
                                value=0;
                            }
                            BookPreviewActivity.imageRefCounts.put(selectedImage.file,
                                    value-1);
                        }
                        if (!TextUtils.isEmpty(file.file())) {
                            if (BookPreviewActivity.imageRefCounts.containsKey(file.file())) {
                                Integer value=BookPreviewActivity.imageRefCounts.get(file.file());
                                if (value==null) {
                                    value=0;
                                }
                                BookPreviewActivity.imageRefCounts.put(file.file(),
                                        value+1);
                            } else {
                                BookPreviewActivity.imageRefCounts.put(file.file(),1);
                            }
                        }
                    }
                    // Points the component at the new file, marks the page edited, and decodes the
                    // new file into the pool.
                    selectedImage.setImageCompFile(file);
                    if (editView!=null) {
                        editView.setEdited(true);
                        editView.postInvalidate();
                    }
                    loadImageAsync(selectedImage.file, selectedImage.width, selectedImage.height);

                    //更新与该图片关联的日期
                    ArrayList<PaperModel.DateComp> dateComps = currentModel.getDateComps();
                    // The first date component tied to this slot through picIndex is recomputed
                    // from the new image, and the result is stored both on the image and as the
                    // page date.
                    if (dateComps != null&&!dateComps.isEmpty()) {
                        for (PaperModel.DateComp dateComp: dateComps){
                            if (changeImageIndex ==dateComp.picIndex){
                                long temp =
                                ImageMetaUtils.updateDate(dateComp,selectedImage.dataTaken,selectedImage.file);
                                this.selectedImage.dataTaken = temp;
                                currentModel.setDate(temp);
                                break;
                            }
                        }
                    }
                    //地理位置
                    ArrayList<PaperModel.AddressComp> addressComps = currentModel.getAddressComps();
                    // Likewise the first address component tied to the slot; its lookup reports
                    // back through reloadCallback.
                    if (addressComps!=null&&!addressComps.isEmpty()) {
                        for (PaperModel.AddressComp addressComp:addressComps){
                            if (changeImageIndex ==addressComp.picIndex){
                                ImageMetaUtils.updateAddress(addressComp,selectedImage.file,
                                        reloadCallback);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void doReloadCallback() {
        //更新地理位置显示
        mainHandler.sendEmptyMessage(MSG_REDRAW);
    }

    /**
     * Rapid double clicks are dropped, and each button clears the selection before acting.
     */
    @Override
    public void onClick(View view) {
        if (isDoubleClick()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.btn_save_collage) {
            saveEdits();
        } else if (id == R.id.btn_cancel_collage) {
            editView.clearSelection();
            handleBackAction();
        } else if (id == R.id.img_pre) {
            editView.clearSelection();
            goPreviousPage();
        } else if (id == R.id.img_next) {
            editView.clearSelection();
            goNextPage();
        }
    }

    /**
     * Writes the dialog's result to the component with the model's uuid, trying selectedText first
     * and then the page's texts. The size is applied even when the component has no textInfo, but
     * the text is set only when it has one.
     */
    @Override
    public void onTextEdited(MeasureTextEditFragment.MeasureModel model, int fontSize) {
        textEditFragment=null;
        if (selectedText != null && selectedText.uuid != null && selectedText.uuid.equals(model.getUuid())) {
            MeasureTextEditFragment.applyTextSize(selectedText, fontSize);
            if (selectedText.textInfo != null) {
                selectedText.textInfo.setText(model.getText());
                if (editView != null) {
                    editView.refreshTextLayout();
                    editView.postInvalidate();
                }
            }
        } else {
            if (currentModel != null) {
                for (PaperModel.TextComp text : currentModel.getTexts()) {
                    if (text.uuid != null && text.uuid.equals(model.getUuid())) {
                        MeasureTextEditFragment.applyTextSize(text, fontSize);
                        if (text.textInfo != null) {
                            text.textInfo.setText(model.getText());
                            if (editView != null) {
                                editView.refreshTextLayout();
                                editView.postInvalidate();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTextEditDismissed(MeasureTextEditFragment.MeasureModel model) {
        textEditFragment = null;
    }

    @Override
    public void onTextEditPreview(MeasureTextEditFragment.MeasureModel model) {
    }

    /**
     * Back acts only if mBackPressed was set before this key-up, and the flag is reset on every
     * key-up. The back key is always consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean keyDown=mBackPressed;
        this.mBackPressed=false;
        if (KeyEvent.KEYCODE_BACK==keyCode) {
            if (keyDown) {
                handleBackAction();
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
     * The save thread is stopped before the bitmaps are recycled, so no pending render starts on
     * recycled bitmaps. Only the most recent load task is cancelled.
     */
    @Override
    protected void onDestroy() {
        AppConstants.logError(LOG_TAG, "onDestroy");

        releaseSaveThread();

        if (loadTask!=null)
            loadTask.cancel(true);

        recycleImagePool();
        recycleTemplateBitmaps();

        super.onDestroy();
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg==null) {
            return;
        }
        switch (msg.what) {
            // A save finished. arg1 > 0 means it came from a page-change prompt, so the move goes
            // ahead in the direction given by arg2. Otherwise it came from the save button or the
            // exit prompt, and the activity returns its result.
            case MSG_SAVE_DONE:
                coverProgress.setVisibility(View.GONE);
                if (editView != null) {
                    editView.setEdited(false);
                }
                if (msg.arg1 > 0) {
                    changePageAfterSave(msg.arg2 > 0);
                } else {
                    showToast("已保存");
                    finishWithResult(false);
                }
                break;
            case MSG_UPLOAD_FAILED:
                if (coverProgress!=null)
                    coverProgress.setVisibility(View.GONE);
                showToast("上传图片失败!");
                break;
            case MSG_REDRAW:
                if (editView!=null) {
                    editView.postInvalidate();
                }
                break;
            // Submission succeeded: the activity returns RESULT_OK without result extras.
            case MSG_SAVE_SUCCESS:
                showToast("成功!");
                setResult(RESULT_OK);
                finish();
                break;
            case MSG_SUBMIT_FAILED:
                if (coverProgress!=null)
                    coverProgress.setVisibility(View.GONE);
                showToast("提交图片失败!");
                break;
        }
    }

    /**
     * Stores every field restoreState reads, including the whole pages list and the unsaved clone,
     * so recreation resumes on the same page with the same edits.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Bundle bundle = outState;

        bundle.putInt(EXTRA_IMAGE_WIDTH_KEY, this.imageWidth);
        bundle.putInt(EXTRA_CHANGE_IMAGE_INDEX, this.changeImageIndex);
        bundle.putBoolean(KEY_FONT_CHANGE, this.fontChanged);
        if (currentModel !=null) {
            bundle.putSerializable("ASSET_ENTITY", currentModel);
        }

        bundle.putParcelable("PRINT_SIZE_TYPE", this.printSize);
        bundle.putInt(EXTRA_EDIT_INDEX, this.pageIndex);
        bundle.putSerializable(KEY_MODEL_LIST, this.pages);
        bundle.putIntegerArrayList(EXTRA_EDITED_LIST, this.editedIndexes);
        if (editView !=null) {
            bundle.putBoolean(KEY_MODEL_EDITED, editView.isEdited());
        }
        bundle.putInt(EXTRA_TEXTURE, texture);
        bundle.putInt(EXTRA_MODE, editMode);
        bundle.putString("KEY_PRODUCT_TYPE", productType);
        bundle.putBoolean(EXTRA_FIRST_EDIT_FLAG, firstEdit);
        bundle.putString(KEY_PAGE_NAME, pageName);
        bundle.putString(EXTRA_WORKS_NUMBER, worksNo);

        super.onSaveInstanceState(outState);
    }

    /**
     * The template chooser was closed without applying a page.
     */
    @Override
    public void onPageBack(String updateWhen, String fragmentTag) {
        if (templateFragment==null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().remove(templateFragment).commit();
    }

    /**
     * Rebuilds the page's components to match the chosen template page. Each template element
     * takes the first remaining old component of the same type and updates it. Old components with
     * no matching element are dropped, and elements with no matching component add nothing. For
     * example, old [image A, image B, text T] with elements [image, text] gives [A, T].
     */
    @Override
    public void onPageApply(String updateWhen, String fragmentTag, TemplateModel.Page page) {
        if (templateFragment==null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().remove(templateFragment).commit();

        // Works on a copy, so the page's own list can be cleared and refilled afterwards.
        ArrayList<Comp> layoutComps=new ArrayList<>(currentModel.getItems());//复制旧值
        ArrayList<TemplateModel.Page.Element> newComps=page.getElements();

        ArrayList<Comp> freshList=new ArrayList<>();

        for (TemplateModel.Page.Element newComp:newComps){
            for (Comp layoutComp:layoutComps){
                if (newComp.type==layoutComp.type){
                    layoutComp.update(newComp);
                    freshList.add(layoutComp);
                    // The removal is followed at once by break, so iteration never continues over
                    // the changed list.
                    layoutComps.remove(layoutComp);
                    break;
                }
            }
        }

        currentModel.getItems().clear();
        currentModel.getItems().addAll(freshList);

        //刷新页面
        if (editView!=null) {
            editView.postInvalidate();
        }
    }

    /**
     * Routes edit-view gestures. Tapping an image opens the picker, and tapping text opens the
     * text editor. Ending a drag between two images refreshes the date and address components tied
     * to either slot.
     */
    private class ImageEditCallbacks implements ImageEditView.ImageEditListener {
        @Override
        public void onImageSelected(PaperModel.ImageComp component, int startX, int startY) {
            onImageCompSelected(component,startX,startY);
        }

        @Override
        public void onImageFileChanged(PaperModel.ImageComp component, String file) {

        }

        @Override
        public void onImageDragEnd(PaperModel.ImageComp image, PaperModel.ImageComp swap, int w, int h) {
            if (currentModel==null) {
                return;
            }
            if (image==swap) {
                return;
            }
            // -2 stays in place when a component is not found in the page's image list.
            int index=-2;
            int index2=-2;
            for (int k=0;k<currentModel.getImages().size();k++){
                PaperModel.ImageComp temp = currentModel.getImages().get(k);
                if (image==temp){
                    index=k;
                }else if (swap==temp){
                    index2=k;
                }

            }

            ArrayList<PaperModel.DateComp> dateComps = currentModel
                    .getDateComps();
            if (dateComps!=null&&!dateComps.isEmpty()){
                for (PaperModel.DateComp dateComp:dateComps){
                    // Each date component bound to either slot is recomputed from the image now in
                    // that slot, and the page date follows the last one updated.
                    if (index == dateComp.picIndex&&image!=null){
                        long temp =
                        ImageMetaUtils.updateDate(dateComp,image.dataTaken,image.file);
                        image.dataTaken = temp;
                        currentModel.setDate(temp);
                    }else if (index2 == dateComp.picIndex&&swap!=null){
                        long temp =
                                ImageMetaUtils.updateDate(dateComp,swap.dataTaken,swap.file);
                        swap.dataTaken = temp;
                        currentModel.setDate(temp);
                    }
                }
            }
            //地理位置
            ArrayList<PaperModel.AddressComp> addressComps = currentModel
                    .getAddressComps();
            if (addressComps!=null&&!addressComps.isEmpty()) {
                for (PaperModel.AddressComp addressComp:addressComps){
                    if (index ==addressComp.picIndex&&image!=null){
                        ImageMetaUtils.updateAddress(addressComp,image.file,
                               reloadCallback);
                    }else if (index2 ==addressComp.picIndex&&swap!=null){
                        ImageMetaUtils.updateAddress(addressComp,swap.file,
                                reloadCallback);
                    }
                }
            }
        }

        @Override
        public void onImageDoubleClick(PaperModel.ImageComp component, int viewWidth, int viewHeight) {

        }

        @Override
        public void onTextClick(PaperModel.TextComp textComp, int w, int h) {
            selectedText = textComp;
            measureSelectedText();
            openTextEditor(textComp);
        }

        /**
         * Image-text components open the same text editor whichever part was touched.
         */
        @Override
        public void onImageTextClick(PaperModel.ImageTextComp component, boolean imageTouched, boolean textTouched) {
            onTextClick(component, 0, 0);
        }

        @Override
        public void onImageDragMove(PaperModel.ImageComp image, PaperModel.ImageComp target, int startX, int startY) {

        }

        @Override
        public void onImageDragStart(PaperModel.ImageComp startData, PaperModel.ImageComp endData, int startX, int startY) {

        }
    }

    /**
     * Listens to downloads started in onFontSelected. Progress is logged only at multiples of 5
     * percent, and a finished download is applied only if it is still the pending font.
     */
    private class FontDownloadCallbacks implements FontManager.FontDownloadListener {
        private int lastPercent = 0;

        @Override
        public void onFontDownloading(final String fontId, int percent) {
            // For the reports 3, 5, 5, 7, 10, logging happens at 5 and 10 only.
            if (percent!= lastPercent && percent %5==0) {
                lastPercent = percent;
                AppConstants.logError(LOG_TAG, "onFontDownloading:" + fontId+", percent:"+percent);
            }
        }

        @Override
        public void onFontDownloadBegin(String fontId) {
            AppConstants.logError(LOG_TAG, "onFontDownloadBegin:" + fontId);
        }

        @Override
        public void onFontDownloadError(final String fontId, String error) {
            AppConstants.logError(LOG_TAG, "onFontDownloadError:" + fontId+", msg:"+error);
        }

        @Override
        public void onFontDownloadEnd(final String fontId) {
            AppConstants.logError(LOG_TAG, "onFontDownloadEnd:" + fontId);
            if (!TextUtils.isEmpty(pendingFontId) && pendingFontId.equals(fontId)) {
                applyFont(fontId);
            }
        }
    }
}
