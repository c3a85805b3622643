/*
 * Runs the collage editor: it takes the picked image assets, lays them onto a template-based
 * PaperModel shown in ImageEditView, offers a template picker along the bottom, and saves the
 * rendered page as a JPEG. Template lists come from two sources started together in onCreate, a
 * Retrofit request and a local load on a background HandlerThread. Both report back to the main
 * thread through messageHolder messages handled in onMessageReceived, and flags such as
 * netTemplatesLoaded and hasLocalTemplates decide which result fills the panel. Photos are decoded
 * on the same worker thread into an in-memory provider shared by the view and the renderer, and
 * onDestroy recycles them. Picking a template applies it at once if it is downloaded, or starts a
 * download whose callbacks update progress and apply it when it finishes.
 */
package com.pririto.custom.collage;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.App;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.edit.BitmapCache;
import com.pririto.custom.edit.ImageEditView;
import com.pririto.custom.edit.MeasureTextEditFragment;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.BitmapProvider;
import com.pririto.custom.edit.model.ImageMetaUtils;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperModelFactory;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.edit.model.TextInfo;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PhotoLibrary;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 拼图编辑页，按图片数量筛选模板。
 */
public class CollageEditActivity extends BaseActivity implements MeasureTextEditFragment.TextEditListener {
    /**
     * Static, so one map serves every instance of this activity; onDestroy recycles each bitmap
     * still in it and then empties it.
     */
    static final HashMap<String, Bitmap> SHARED_BITMAPS = new HashMap<>();

    private static final String TAG = CollageEditActivity.class.getSimpleName();
    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Request code sent by changeImage when it opens the picker for a single replacement image,
     * and checked first in onActivityResult.
     */
    private static final int REQUEST_CHANGE_IMAGE = 1;

    /**
     * Message codes for onMessageReceived. Worker-thread tasks and network callbacks send these
     * codes rather than touch views, so panel and loading-overlay changes run on the main thread.
     */
    private static final int MSG_HIDE_LOADING = 2;
    private static final int MSG_TEMPLATES_LOCAL = 11;
    private static final int MSG_PARSE_ERROR = 12;
    /**
     * Sent by the local loader when it succeeds. It is handled like MSG_TEMPLATES_LOCAL except
     * that the categories are not saved again, because they were just read from CollageManager's
     * own store.
     */
    private static final int MSG_TEMPLATES_LOCAL_FALLBACK = 13;
    /**
     * Failure code for the local parse in loadLocalTemplatesTask; its handler falls back to
     * applyLocalTemplates unless the network list has already arrived.
     */
    private static final int MSG_TEMPLATES_RETRY = 14;
    private static final int MSG_NET_TEMPLATES = 41;
    private static final int MSG_NET_FAILED = 42;
    private static final int MSG_RESERVED_51 = 51;
    private static final int MSG_LOCAL_EMPTY = 52;
    private static final int MSG_INVALIDATE = 101;
    private static final int MSG_INVALIDATE_DELAYED = 102;
    private static final int MSG_AUTO_HIDE = 50;

    /**
     * Keys shared by buildCollageIntent, restoreState and onSaveInstanceState, so an Intent and a
     * saved Bundle can be read the same way; the product type and model keys are written as
     * literals.
     */
    private static final String KEY_IMAGES_COUNT = "EXTRA_IMAGES_COUNT";
    private static final String KEY_IMAGES = "EXTRA_IMAGES";
    private static final String KEY_TEMPLATE_ID = "EXTRA_TEMPLATE_ID";
    private static final String KEY_IMAGES_CHANGED = "EXTRA_IMAGES_CHANGED";
    private static final String KEY_CHANGE_IMAGE_INDEX = "CHANGE_IMAGE_INDEX";

    RelativeLayout rootLayout;
    View loadingLayout;
    View cancelButton;
    View saveButton;

    private boolean busy;
    /**
     * localLoading and netLoading mark the two template sources still in flight.
     * netTemplatesLoaded, once set, makes a later local result be dropped, because the network
     * list takes precedence.
     */
    private boolean localLoading;
    private boolean netLoading;
    private boolean netTemplatesLoaded;
    private boolean localParsing;
    /**
     * Set by the local loader when it found templates; after that a network failure shows no toast
     * and does not overwrite the panel.
     */
    private boolean hasLocalTemplates;
    /**
     * Set by the first touch on the template panel; from then on the delayed MSG_AUTO_HIDE no
     * longer hides the bottom bar.
     */
    private boolean listTouched;
    /**
     * Set by applyTemplate, including when the current template is picked again; the posted
     * initial-model rebuild in loadLocalTemplatesTask checks it so that it does not replace the
     * user's choice.
     */
    private boolean templateApplied;
    private boolean bottomBarShown = true;
    private boolean imagesChanged;
    /**
     * True only when the saved Bundle carried a PaperModel, so a recreated screen keeps its edited
     * model instead of rebuilding one from the assets.
     */
    private boolean modelRestored;
    /**
     * Guarded by the bitmapProvider lock; once recycleImageBitmaps sets it, a decode still
     * finishing on the worker thread recycles its bitmap instead of storing it.
     */
    private boolean imagesReleased;

    /**
     * Number of pictures from the Intent or saved state; it selects which templates are requested,
     * loaded, cached and merged.
     */
    private int imageCount;
    private long animDuration;
    /**
     * Position in paperModel.getImages() of the image being replaced. It is saved with the
     * instance state, whereas changedImage is not, so onActivityResult looks the image up again by
     * this index.
     */
    private int changeImageIndex = 0;

    private String productType;
    private String currentTemplateId;
    /**
     * Template the user last asked for; a finished download is applied only when its tag equals
     * this id.
     */
    private String pendingTemplateId;

    ImageEditView editView;
    private TemplatePanel templatePanel;
    private PaperModel paperModel;
    private PaperModel.ImageComp changedImage;
    private PaperModel.TextComp editingText;
    private MeasureTextEditFragment textEditFragment;
    private ArrayList<Asset> assets;
    /**
     * Template resource bitmaps for the current template. applyTemplate recycles the old cache's
     * bitmaps before it assigns a new SizedBitmapCache.
     */
    private BitmapCache bitmapCache;
    /**
     * Models keyed by template id, so that switching back to a template reuses its layout and
     * edits, with the current images reapplied to it.
     */
    private final HashMap<String, PaperModel> paperModelCache = new HashMap<>();
    /**
     * Decoded photos keyed by file path; written by the worker thread and by onActivityResult,
     * read by the edit view and PaperRenderer.
     */
    private final MemoryBitmapProvider bitmapProvider = new MemoryBitmapProvider();

    LinearLayout bottomBar;
    ImageView changeTemplateButton;
    LinearLayout templatesLayout;
    RecyclerView templatesList;
    RecyclerView categoryList;

    /**
     * Every message and post from background work back to the activity goes through this holder;
     * TemplatePanel also uses it to cancel MSG_AUTO_HIDE.
     */
    private BaseActivity.ActivityHolder messageHolder = new BaseActivity.ActivityHolder(this);

    /**
     * One background thread, so posted tasks run strictly in order; onCreate relies on that to
     * send MSG_HIDE_LOADING only after every image preload has run.
     */
    private Handler loadHandler;
    private HandlerThread loadThread;

    /**
     * Passed to the ImageMetaUtils calls; each time they reload something it asks for a redraw
     * through MSG_INVALIDATE.
     */
    private ImageMetaUtils.ReloadCallback bitmapProviderCallback = CollageEditActivity.this::requestRedraw;

    private ImageEditView.ImageEditListener imageEditListener = new ImageEditView.ImageEditListener() {
        @Override
        public void onImageFileChanged(PaperModel.ImageComp holder, String path) {
        }

        // Finds the list positions of the dragged image and of the drop target, then refreshes the
        // date and address components whose picIndex points at either position, using the file of
        // the image object passed for that side, so the metadata shown follows the pictures.
        @Override
        public void onImageDragEnd(PaperModel.ImageComp oldImage, PaperModel.ImageComp newImage, int x, int y) {
            if (paperModel == null) {
                return;
            }
            if (oldImage == newImage) {
                return;
            }
            // An image that is not found in the list keeps -2 as its index.
            int newIndex = -2;
            int oldIndex = -2;
            int i = 0;
            for (Iterator<PaperModel.ImageComp> iterator = paperModel.getImages().iterator(); iterator.hasNext(); i++) {
                PaperModel.ImageComp imageComp = iterator.next();
                if (oldImage == imageComp) {
                    oldIndex = i;
                } else if (newImage == imageComp) {
                    newIndex = i;
                }
            }

            ArrayList<PaperModel.DateComp> dateComps = paperModel.getDateComps();
            if (dateComps != null && !dateComps.isEmpty()) {
                for (PaperModel.DateComp dateComp : dateComps) {
                    // Both dates are written to the paper through setDate, so the paper ends up
                    // with the date of whichever matching component is visited last.
                    if (oldIndex == dateComp.picIndex && oldImage != null) {
                        oldImage.dataTaken = ImageMetaUtils.updateDate(dateComp, oldImage.dataTaken, oldImage.file);
                        paperModel.setDate(oldImage.dataTaken);
                        continue;
                    }

                    if (newIndex == dateComp.picIndex && newImage != null) {
                        newImage.dataTaken = ImageMetaUtils.updateDate(dateComp, newImage.dataTaken, newImage.file);
                        paperModel.setDate(newImage.dataTaken);
                    }
                }
            }

            ArrayList<PaperModel.AddressComp> addressComps = paperModel.getAddressComps();
            if (addressComps != null && !addressComps.isEmpty()) {
                for (PaperModel.AddressComp addressComp : addressComps) {
                    if (oldIndex == addressComp.picIndex && oldImage != null) {
                        // The address lookup goes through bitmapProviderCallback, so the view is
                        // redrawn whenever ImageMetaUtils reports a reload.
                        ImageMetaUtils.updateAddress(addressComp, oldImage.file, bitmapProviderCallback);
                        continue;
                    }

                    if (newIndex == addressComp.picIndex && newImage != null) {
                        ImageMetaUtils.updateAddress(addressComp, newImage.file, bitmapProviderCallback);
                    }
                }
            }
        }

        @Override
        public void onImageSelected(PaperModel.ImageComp holder, int x, int y) {
        }

        @Override
        public void onTextClick(PaperModel.TextComp holder, int x, int y) {
            openTextEditor(holder);
        }

        @Override
        public void onImageTextClick(PaperModel.ImageTextComp holder, boolean flipX, boolean flipY) {
            // Image-text components are edited like plain text; the flip flags are ignored and the
            // position passed is 0,0.
            onTextClick(holder, 0, 0);
        }

        @Override
        public void onImageDragMove(PaperModel.ImageComp oldImage, PaperModel.ImageComp newImage, int x, int y) {
        }

        // A double click on a photo starts replacing it: the image is remembered in changedImage
        // and the picker is opened.
        @Override
        public void onImageDoubleClick(PaperModel.ImageComp holder, int x, int y) {
            if (holder == null) {
                return;
            }

            changedImage = holder;
            changeImage();
        }

        @Override
        public void onImageDragStart(PaperModel.ImageComp oldImage, PaperModel.ImageComp newImage, int x, int y) {

        }
    };

    /**
     * Passes download states to updateTemplateProgress as the same values handleTemplateClick
     * reads from TemplateItem.status: 2 while downloading, 0 after a failure, and 1 with progress
     * 100 when finished.
     */
    private TemplateManager.DownloadCallback downloadCallback = new TemplateManager.DownloadCallback() {
        @Override
        public void onProgress(String tag, int progress, String tagReq) {
            updateTemplateProgress(tag, 2, progress);
        }

        @Override
        public void onFontStatus(String tag, String tagReq) {
        }

        @Override
        public void onBusy(String tag, String msg) {
            showToast(msg);
        }

        @Override
        public void onPrepared(String tag) {
            updateTemplateProgress(tag, 2, 0);
        }

        @Override
        public void onFontDone(String tag, String tagReq) {
        }

        @Override
        public void onFontFailed(String tag, String msg, String hint) {
            updateTemplateProgress(tag, 0, 0);
            if (TextUtils.isEmpty(hint)) {
                return;
            }

            showToast(hint);
        }

        @Override
        public void onFailed(String tag, String errorMsg) {
            updateTemplateProgress(tag, 0, 0);
            if (TextUtils.isEmpty(errorMsg)) {
                return;
            }

            showToast(errorMsg);
        }

        @Override
        public void onUnzipped(String tag) {
        }

        // Marks the template ready, redraws the list, applies the template if it is the pending
        // one, then saves the panel's categories again on the worker thread.
        @Override
        public void onFinished(String tag) {
            updateTemplateProgress(tag, 1, 100);
            refreshTemplatePanel();
            applyTemplateIfSelected(tag);
            if (templatePanel != null) {
                cacheTemplatesAsync(imageCount, templatePanel.getCategories());
            }
        }
    };

    private TemplateSelectListener templateSelectListener = item -> onTemplateSelected(item);

    /**
     * Runs on loadThread. It reads the local template groups for imageCount and turns them into
     * categories through buildTemplateList, unless the network list has arrived by the time
     * loading ends.
     */
    private Runnable loadLocalTemplatesTask = new Runnable() {
        @Override
        public void run() {
            localLoading = true;
            List<CollageTemplate> collageTemplates = CollageManager.loadTemplates(imageCount);
            localLoading = false;
            // The network list took precedence while loading ran, so this result is dropped and no
            // message is sent.
            if (netTemplatesLoaded) {
                return;
            }

            // Copied into a local so that buildTemplateList gets the count as it was at this
            // point.
            int imageCount = CollageEditActivity.this.imageCount;
            if (collageTemplates != null && !collageTemplates.isEmpty()) {
                hasLocalTemplates = true;
                // On success the categories come back as MSG_TEMPLATES_LOCAL_FALLBACK, and a parse
                // failure comes back as MSG_TEMPLATES_RETRY.
                buildTemplateList(
                        collageTemplates,
                        imageCount,
                        MSG_TEMPLATES_LOCAL_FALLBACK,
                        MSG_TEMPLATES_RETRY
                );

                // Once the templates are known, the initial model is rebuilt on the main thread and
                // cached under currentTemplateId so that reselecting that template reuses it. A
                // restored or already chosen model is kept, and so is the current one when no
                // model can be built.
                messageHolder.post(() -> {
                    if (modelRestored || templateApplied) {
                        return;
                    }
                    PaperModel model = buildInitialModel();
                    if (model == null) {
                        return;
                    }
                    paperModel = model;
                    if (!TextUtils.isEmpty(currentTemplateId)) {
                        paperModelCache.put(currentTemplateId, paperModel);
                    }
                });
            } else {
                // No local templates: the main thread clears localLoading and, if no network list
                // has arrived, falls back to applyLocalTemplates.
                messageHolder.sendEmptyMessage(MSG_LOCAL_EMPTY);
            }
        }
    };

    @Override
    public void setupImmersiveBar() {
        hideStatusBar();
    }

    /**
     * Order matters: state is restored first and the activity ends without a model; views and the
     * panel are set up before the template loads and image preloads are started, and the loading
     * overlay stays up until the preloads finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved Bundle takes precedence; on a first launch the Intent extras from
        // buildCollageIntent are used.
        restoreState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        // The model is null when there are no assets, or when no template for this image count is
        // downloaded (status 1), since buildInitialModel returns null in both cases.
        if (paperModel == null) {
            showToast("数据异常!");
            finish();
            return;
        }

        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        setContentView(R.layout.activity_collage_edit);
        initViews();

        applyTopPadding(cancelButton);
        applyTopPadding(saveButton);

        changeTemplateButton.setSelected(true);
        editView.setOnTouchListener(CollageEditActivity.this::onEditTouch);
        editView.setOnEditListener(imageEditListener);
        templatePanel = new TemplatePanel(this);
        templatePanel.setSelectListener(templateSelectListener);

        requestCollageTemplates(imageCount);
        startLoadThread();

        // When CollageManager already holds templates for this count, no local load is posted and
        // the panel waits for the network result or its failure path.
        if (!CollageManager.isCached(imageCount)) {
            // Set before posting, so that a network failure arriving in between still sees a local
            // load pending and stays silent.
            localLoading = true;
            loadHandler.post(loadLocalTemplatesTask);
        }

        busy = true;
        loadingLayout.setVisibility(View.VISIBLE);

        // Photos are decoded no larger than the paper's longer side: for a 1200x1800 paper every
        // image is capped at 1800 pixels per side.
        int bitmapLoadSize = Math.max(paperModel.getWidth(), paperModel.getHeight());
        for (PaperModel.ImageComp image : paperModel.getImages()) {
            // One task per image on the single worker thread; hideLoading is queued after all of
            // them, so MSG_HIDE_LOADING is sent only once every preload has been attempted.
            loadHandler.post(() -> preloadImage(image, bitmapLoadSize));
        }
        loadHandler.post(() -> hideLoading());

        if (!templateApplied) {
            // After 1600 ms the bottom bar hides itself unless the user has touched the template
            // panel by then.
            messageHolder.sendEmptyMessageDelayed(MSG_AUTO_HIDE, 1600);
        }

        // The same listener goes on all three panel views; its first call removes it from all of
        // them.
        View.OnTouchListener onListTouch = CollageEditActivity.this::onListTouch;
        templatesLayout.setOnTouchListener(onListTouch);
        templatesList.setOnTouchListener(onListTouch);
        categoryList.setOnTouchListener(onListTouch);
        messageHolder.post(() -> reportImageCount());
    }

    /**
     * Replaces the photo at changeImageIndex with the asset returned by the picker, keeping its
     * bitmap, metadata components and the assets list in step. Other request codes and cancelled
     * picks fall through without any change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CHANGE_IMAGE == requestCode) {
            if (RESULT_OK == resultCode && data != null && data.getExtras() != null) {
                Asset asset = data.getExtras().getParcelable("IMAGE_ASSET");
                if (asset == null || TextUtils.isEmpty(asset.file())) {
                    return;
                }

                // The index is checked against the current image list, because the activity may
                // have been recreated while the picker was open.
                if (changeImageIndex >= 0 && paperModel != null && changeImageIndex < paperModel.getImages().size()) {
                    changedImage = paperModel.getImages().get(changeImageIndex);
                    String oldImageFile = changedImage.file;
                    // If another slot shows the same file, its bitmap stays in the provider; only
                    // a file no longer used anywhere has its bitmap removed and recycled.
                    boolean oldImageExists = false;
                    for (PaperModel.ImageComp image : paperModel.getImages()) {
                        if (image == changedImage) {
                            continue;
                        }

                        if (changedImage.file != null && changedImage.file.equals(image.file)) {
                            oldImageExists = true;
                            break;
                        }
                    }

                    if (!oldImageExists && changedImage.file != null) {
                        Bitmap old = bitmapProvider.remove(changedImage.file);
                        if (old != null && !old.isRecycled()) {
                            old.recycle();
                        }
                    }

                    changedImage.setImageCompFile(asset);

                    ArrayList<PaperModel.DateComp> dateComps = paperModel.getDateComps();
                    if (dateComps != null && !dateComps.isEmpty()) {
                        for (PaperModel.DateComp dateComp : dateComps) {
                            // Only the first date component bound to this slot is updated, because
                            // of the break below; the same holds for address components.
                            if (changeImageIndex != dateComp.picIndex) {
                                continue;
                            }

                            long dateTaken = ImageMetaUtils.updateDate(dateComp, changedImage.dataTaken, changedImage.file);
                            changedImage.dataTaken = dateTaken;
                            paperModel.setDate(dateTaken);
                            break;
                        }
                    }

                    ArrayList<PaperModel.AddressComp> addressComps = paperModel.getAddressComps();
                    if (addressComps != null && !addressComps.isEmpty()) {
                        for (PaperModel.AddressComp addressComp : addressComps) {
                            if (changeImageIndex != addressComp.picIndex) {
                                continue;
                            }

                            ImageMetaUtils.updateAddress(addressComp, changedImage.file, bitmapProviderCallback);
                            break;
                        }
                    }

                    // The new photo is decoded synchronously on the main thread with the same
                    // paper-based size cap as the preloads.
                    Bitmap bitmap = null;
                    int bitmapLoadSize = Math.max(paperModel.getWidth(), paperModel.getHeight());
                    bitmap = decodeSampledBitmap(changedImage.file, bitmapLoadSize);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmapProvider.putBitmap(changedImage.file, bitmap);
                    }

                    editView.clearImageCache();
                    if (null != editView) {
                        editView.postInvalidate();
                    }

                    // The old file's entry is replaced in place, so the order is kept: assets [a,
                    // b, c] with b replaced by d become [a, d, c]. When the old file is not found,
                    // or was empty, the asset is appended.
                    if (assets != null) {
                        if (!TextUtils.isEmpty(oldImageFile)) {
                            int index = -1;
                            for (int i = 0; i < assets.size(); i++) {
                                if (oldImageFile.equals(assets.get(i).file())) {
                                    index = i;
                                    break;
                                }
                            }

                            if (index >= 0) {
                                assets.remove(index);
                                assets.add(index, asset);
                            } else {
                                assets.add(asset);
                            }
                        } else {
                            assets.add(asset);
                        }
                    }
                    // Makes exitWithResult hand the updated selection back to PickerSession and
                    // return RESULT_OK.
                    imagesChanged = true;
                }

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Dispatches the worker-thread and network messages on the main thread. Messages that arrive
     * after finish() has been called are ignored.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // The model is bound to the view only here, after the preloads, so the first draw already
        // finds the decoded photos in bitmapProvider.
        if (MSG_HIDE_LOADING == msg.what) {
            busy = false;
            if (null != editView && null != paperModel) {
                editView.setData(paperModel, bitmapProvider, bitmapCache, null);
            }

            loadingLayout.setVisibility(View.GONE);
        } else if (MSG_AUTO_HIDE == msg.what) {
            if (!listTouched) {
                hideBottomBar();
            }
        } else if (MSG_TEMPLATES_LOCAL == msg.what || MSG_TEMPLATES_LOCAL_FALLBACK == msg.what) {
            localParsing = false;
            List<CollageCategoryAdapter.Category> categories =
                    (List<CollageCategoryAdapter.Category>) msg.obj;
            List<TemplateItem> posterList = TemplateManager.getInstance().getPosterTemplates(imageCount);
            List<TemplateItem> defaultList = TemplateManager.getInstance().getDefaultTemplates(imageCount);
            // No categories were passed, so a new list is built holding up to two categories, each
            // only when its list is non-empty.
            if (null == categories) {
                categories = new ArrayList<>();
                if (null != defaultList && !defaultList.isEmpty()) {
                    categories.add(new CollageCategoryAdapter.Category(-2, "海报", "haibao", defaultList));
                }

                if (null != posterList && !posterList.isEmpty()) {
                    categories.add(new CollageCategoryAdapter.Category(-1, "多格", "duoge", posterList));
                }
            } else {
                // An existing category with a matching key has the templates appended to it;
                // otherwise "haibao" is inserted first and "duoge" is added last.
                if (null != defaultList && !defaultList.isEmpty()) {
                    boolean found = false;
                    for (CollageCategoryAdapter.Category category : categories) {
                        if ("haibao".equals(category.getKey())) {
                            found = true;
                            category.getTemplates().addAll(defaultList);
                            break;
                        }
                    }

                    if (!found) {
                        categories.add(0, new CollageCategoryAdapter.Category(-2, "海报", "haibao", defaultList));
                    }
                }

                if (null != posterList && !posterList.isEmpty()) {
                    boolean found = false;
                    for (CollageCategoryAdapter.Category category : categories) {
                        if ("duoge".equals(category.getKey())) {
                            found = true;
                            category.getTemplates().addAll(posterList);
                            break;
                        }
                    }

                    if (!found) {
                        categories.add(new CollageCategoryAdapter.Category(-1, "多格", "duoge", posterList));
                    }
                }
            }

            templatePanel.showTemplates(categories, null == paperModel ? null : paperModel.getTemplateID());
            // hideBottomBar animates from 0 to the hidden offset, so a bar that is already hidden
            // is moved out again using its current height.
            if (!isBottomBarShown()) {
                hideBottomBar();
            }

            // Only lists derived from the network are saved locally; the fallback code came from
            // that store already.
            if (MSG_TEMPLATES_LOCAL == msg.what) {
                cacheTemplatesAsync(imageCount, categories);
            }
        } else if (MSG_PARSE_ERROR == msg.what) {
            localParsing = false;
            showToast("解析模板出错!");
            applyLocalTemplates();
        } else if (MSG_TEMPLATES_RETRY == msg.what) {
            if (netTemplatesLoaded) {
                return;
            }

            applyLocalTemplates();
        } else if (MSG_LOCAL_EMPTY == msg.what) {
            localLoading = false;
            if (!netTemplatesLoaded) {
                applyLocalTemplates();
            }
        } else if (MSG_NET_TEMPLATES == msg.what) {
            netTemplatesLoaded = true;
            localParsing = true;
            netLoading = false;
            List<CollageTemplate> templates = (List<CollageTemplate>) msg.obj;
            // Captured in a local for the posted task so it keeps the count as it was when the
            // list arrived.
            int imageCount = this.imageCount;
            if (null != loadHandler && null != templates) {
                loadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        buildTemplateList(templates, imageCount, MSG_TEMPLATES_LOCAL, MSG_PARSE_ERROR);
                    }
                });
            } else {
                // With the worker thread gone or a null list, the fallback runs straight away
                // through MSG_PARSE_ERROR.
                messageHolder.sendEmptyMessage(MSG_PARSE_ERROR);
            }
        } else if (MSG_NET_FAILED == msg.what) {
            netLoading = false;
            if (!localLoading && !hasLocalTemplates) {
                showToast("获取模板失败!");
                applyLocalTemplates();
            }
        } else if (MSG_INVALIDATE == msg.what) {
            if (null != editView) {
                editView.postInvalidate();
            }
        } else if (MSG_INVALIDATE_DELAYED == msg.what) {
            if (null != editView) {
                editView.postInvalidate();
            }
        }
    }

    /**
     * The whole PaperModel is saved as a Serializable together with the selection and replacement
     * index; changedImage, pendingTemplateId and the panel state are not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("KEY_PRODUCT_TYPE", productType);
        outState.putInt(KEY_IMAGES_COUNT, imageCount);
        outState.putParcelableArrayList(KEY_IMAGES, assets);
        outState.putSerializable("ASSET_ENTITY", paperModel);
        outState.putString(KEY_TEMPLATE_ID, currentTemplateId);
        outState.putInt(KEY_CHANGE_IMAGE_INDEX, changeImageIndex);
        outState.putBoolean(KEY_IMAGES_CHANGED, imagesChanged);

        super.onSaveInstanceState(outState);
    }

    /**
     * mBackPressed is read and cleared, so a back key-up acts only when that flag was already set.
     * It then hides the bottom bar if shown, asks before discarding edits, or exits; back key-ups
     * are always consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean backPressed = mBackPressed;
        mBackPressed = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (backPressed) {
                if (isBottomBarShown()) {
                    hideBottomBar();
                } else if (null != editView && editView.isEdited()) {
                    confirmDiscardChanges();
                } else {
                    exitWithResult();
                }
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
     * The worker handler is released first so no queued task starts after this; a task already
     * running is covered by imagesReleased in recycleImageBitmaps.
     */
    @Override
    protected void onDestroy() {
        releaseHandlers();
        for (Bitmap bitmap : SHARED_BITMAPS.values()) {
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        SHARED_BITMAPS.clear();
        recycleImageBitmaps();
        recycleTemplateBitmaps();
        paperModelCache.clear();

        super.onDestroy();
    }

    /**
     * Builds the launch Intent for a picked list: the image count is taken from the list size and
     * the product type is fixed to "pintu". It returns null when the context or the list is null.
     */
    public static Intent buildCollageIntent(Context context, ArrayList<Asset> assets) {
        if (null == context || null == assets) {
            return null;
        }

        Intent intent = new Intent(context, CollageEditActivity.class);
        intent.putParcelableArrayListExtra(KEY_IMAGES, assets);
        intent.putExtra(KEY_IMAGES_COUNT, assets.size());
        intent.putExtra("KEY_PRODUCT_TYPE", "pintu");
        return intent;
    }

    public interface TemplateSelectListener {
        void onSelected(TemplateItem item);
    }

    private void initViews() {
        cancelButton = findViewById(R.id.btn_cancel_collage);
        saveButton = findViewById(R.id.btn_save_collage);
        rootLayout = findViewById(R.id.activity_collage_edit);
        editView = findViewById(R.id.edit_view);
        loadingLayout = findViewById(R.id.doing_layout);
        bottomBar = findViewById(R.id.edit_bottom_bar);
        changeTemplateButton = findViewById(R.id.img_change_template);
        templatesLayout = findViewById(R.id.templates_layout);
        templatesList = findViewById(R.id.change_templates);
        categoryList = findViewById(R.id.change_template_category);

        changeTemplateButton.setOnClickListener(CollageEditActivity.this::onClick);
        cancelButton.setOnClickListener(CollageEditActivity.this::onClick);
        saveButton.setOnClickListener(CollageEditActivity.this::onClick);
        rootLayout.setOnClickListener(CollageEditActivity.this::onClick);
    }

    /**
     * A first launch carries no model, so one is built from the assets with the first suitable
     * downloaded template; a recreated screen reuses its saved model and only rebuilds the
     * template bitmap cache for the saved id. Both paths cache the model under currentTemplateId.
     */
    private void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        productType = bundle.getString("KEY_PRODUCT_TYPE");
        imageCount = bundle.getInt(KEY_IMAGES_COUNT);
        assets = bundle.getParcelableArrayList(KEY_IMAGES);
        changeImageIndex = bundle.getInt(KEY_CHANGE_IMAGE_INDEX);
        paperModel = (PaperModel) bundle.getSerializable("ASSET_ENTITY");
        modelRestored = paperModel != null;
        currentTemplateId = bundle.getString(KEY_TEMPLATE_ID);
        imagesChanged = bundle.getBoolean(KEY_IMAGES_CHANGED);
        // buildInitialModel also sets currentTemplateId and bitmapCache, so the caching below uses
        // the id it just chose.
        if (paperModel == null && assets != null) {
            paperModel = buildInitialModel();
            if (!TextUtils.isEmpty(currentTemplateId)) {
                paperModelCache.put(currentTemplateId, paperModel);
            }
        } else if (!TextUtils.isEmpty(currentTemplateId)) {
            bitmapCache = new SizedBitmapCache(currentTemplateId, Math.max(paperModel.getWidth(), paperModel.getHeight()));
            if (paperModel != null) {
                paperModelCache.put(currentTemplateId, paperModel);
            }
        }
    }

    /**
     * Handles the four click targets; isDoubleClick drops repeated clicks first.
     */
    private void onClick(View view) {
        if (view == null) {
            return;
        }

        if (isDoubleClick()) {
            return;
        }

        int id = view.getId();
        // The template button toggles the panel and clears any selection in the edit view.
        if (id == R.id.img_change_template) {
            if (isBottomBarShown()) {
                hideBottomBar();
            } else {
                showBottomBar();
            }

            editView.clearSelection();
        } else if (id == R.id.btn_cancel_collage) {
            exitWithResult();
        } else if (id == R.id.btn_save_collage) {
            if (isBottomBarShown()) {
                hideBottomBar();
            }

            saveAndFinish();
            editView.clearSelection();
        } else if (id == R.id.activity_collage_edit) {
            if (isBottomBarShown()) {
                hideBottomBar();
            }
        }
    }

    /**
     * Returns false so the lists still scroll; it only records the first touch, cancels the
     * auto-hide and removes itself from all three views.
     */
    private boolean onListTouch(View listView, MotionEvent event) {
        listTouched = true;
        messageHolder.removeMessages(MSG_AUTO_HIDE);
        templatesLayout.setOnTouchListener(null);
        templatesList.setOnTouchListener(null);
        categoryList.setOnTouchListener(null);
        return false;
    }

    private boolean isBottomBarShown() {
        return bottomBarShown;
    }

    /**
     * Returns false so the edit view still handles the touch; a finger down on it only hides an
     * open bottom bar.
     */
    private boolean onEditTouch(View edit, MotionEvent event) {
        if (isBottomBarShown()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideBottomBar();
            }
        }

        return false;
    }

    /**
     * The hidden position leaves a strip as tall as the template button visible: with a 300 px bar
     * and an 80 px button the bar rests 220 px down and slides up to 0.
     */
    private void animateBottomBarIn() {
        int cannelHeight = changeTemplateButton.getHeight();
        int barHeight = bottomBar.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar, "translationY", barHeight - cannelHeight, 0f);
        animator.setDuration(animDuration);
        animator.start();
    }

    /**
     * Slides to the same hidden offset, at 1.5 times the short animation duration.
     */
    private void animateBottomBarOut() {
        int cannelHeight = changeTemplateButton.getHeight();
        int barHeight = bottomBar.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar, "translationY", 0f, barHeight - cannelHeight);
        animator.setDuration(3 * animDuration / 2);
        animator.start();
    }

    private void showBottomBar() {
        animateBottomBarIn();
        changeTemplateButton.setSelected(true);
        bottomBarShown = true;
    }

    private void hideBottomBar() {
        animateBottomBarOut();
        changeTemplateButton.setSelected(false);
        bottomBarShown = false;
    }

    @Override
    public void onTextEditDismissed(MeasureTextEditFragment.MeasureModel measureModel) {
        textEditFragment = null;
    }

    @Override
    public void onTextEditPreview(MeasureTextEditFragment.MeasureModel measureModel) {
    }

    /**
     * Writes the edited text and size back into the component with the same uuid: the one opened
     * by openTextEditor is checked first, then every text in paperModel. A component without
     * TextInfo is skipped after its size is applied.
     */
    @Override
    public void onTextEdited(MeasureTextEditFragment.MeasureModel measureModel, int position) {
        textEditFragment = null;
        editView.endTextEditing();

        if (null != editingText && null != editingText.uuid && editingText.uuid.equals(measureModel.getUuid())) {
            MeasureTextEditFragment.applyTextSize(editingText, position);
            TextInfo textInfo = editingText.textInfo;
            if (null == textInfo) {
                return;
            }

            textInfo.setText(measureModel.getText());
            if (null != editView) {
                editView.postInvalidate();
            }
            return;
        }

        if (null != paperModel) {
            for (PaperModel.TextComp text : paperModel.getTexts()) {
                if (null == text.uuid || !text.uuid.equals(measureModel.getUuid())) {
                    continue;
                }

                MeasureTextEditFragment.applyTextSize(text, position);
                TextInfo textInfo = text.textInfo;
                if (null == textInfo) {
                    continue;
                }

                textInfo.setText(measureModel.getText());
                if (null != editView) {
                    editView.postInvalidate();
                }
                return;
            }
        }
    }

    @Override
    public PaperModel.LabelComp getEditingLabel() {
        // Only label components count as an editing label; other text kinds give null.
        if (null != editingText && editingText instanceof PaperModel.LabelComp) {
            return (PaperModel.LabelComp) editingText;
        }

        return null;
    }

    /**
     * Logs the image count and template id as an analytics event, then renders and saves on the
     * main thread. On success it broadcasts EXIT_PAGE, posts the created event and finishes; on
     * failure only the overlay is hidden.
     */
    private void saveAndFinish() {
        loadingLayout.setVisibility(View.VISIBLE);
        HashMap<String, String> umengMap = new HashMap<>();
        umengMap.put("collage_image_count", String.valueOf(imageCount));
        umengMap.put("collage_template_id", null == currentTemplateId ? "" : currentTemplateId);
        MobclickAgent.onEvent(this, "collage_use_template", umengMap);
        if (saveCollageImage()) {
            BroadcastHelper.sendAction(this, BroadcastHelper.LocalAction.EXIT_PAGE);
            EventMessage.postAction("CollageCreated");
            finish();
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void confirmDiscardChanges() {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                exitWithResult();
            }
        };

        new ConfirmDialog(this, "放弃修改?", "取消", "确认", listener).show();
    }

    /**
     * Confirming sets the global BApp.mobileUploadAllowed flag before downloading, so the
     * permission reaches beyond this one template.
     */
    private void confirmDownloadOnMobile(TemplateItem item) {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                BApp.mobileUploadAllowed = true;
                downloadTemplate(item);
            }
        };

        new ConfirmDialog(this, "\r\n当前不是WiFi网络,是否下载此模板?\r\n", "取消", "下载", listener).show();
    }

    /**
     * When images were replaced, every asset is marked selected and handed to PickerSession, and
     * RESULT_OK tells the caller the selection changed; otherwise it only finishes.
     */
    private void exitWithResult() {
        if (imagesChanged) {
            if (assets != null) {
                for (Asset asset : assets) {
                    asset.isSeleted = true;
                }
                PickerSession.getInstance().setSelectedAssets(assets);
            }
            setResult(RESULT_OK);
        }

        finish();
    }

    private static void cacheTemplates(int i, List<CollageCategoryAdapter.Category> categories) {
        CollageManager.saveTemplates(i, categories);
    }

    /**
     * Saving runs on the worker thread; once the handlers are released it silently does nothing.
     */
    private void cacheTemplatesAsync(int count, List<CollageCategoryAdapter.Category> categories) {
        if (loadHandler == null) {
            return;
        }

        loadHandler.post(() -> cacheTemplates(count, categories));
    }

    /**
     * Pending tasks and messages are dropped and the looper quits; both fields are nulled so later
     * calls see no worker.
     */
    private void releaseHandlers() {
        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
            loadHandler = null;
        }

        if (loadThread != null) {
            loadThread.quit();
            loadThread = null;
        }
    }

    /**
     * Does nothing when the thread already exists, so it is started only once per instance.
     */
    private void startLoadThread() {
        if (loadThread != null) {
            return;
        }

        loadThread = new HandlerThread("CollageLoadThread");
        loadThread.start();
        loadHandler = new Handler(loadThread.getLooper());
    }

    private void hideLoading() {
        messageHolder.sendEmptyMessage(MSG_HIDE_LOADING);
    }

    private void requestRedraw() {
        messageHolder.sendEmptyMessage(MSG_INVALIDATE);
    }

    private void reportImageCount() {
        MobclickAgent.onEventValue(this, "collage_use_image_count", null, imageCount);
    }

    /**
     * Builds the editor's MeasureModel by component kind (labels, image texts with their rounded
     * shown width, plain texts with 0), remembers the component in editingText and shows the
     * editor as a dialog. It does nothing when the UI is not active or the component has no
     * TextInfo.
     */
    private void openTextEditor(PaperModel.TextComp holder) {
        if (!isActiveForUi()) {
            return;
        }

        if (null == holder || null == holder.textInfo) {
            return;
        }

        MeasureTextEditFragment.MeasureModel tag;
        if (holder instanceof PaperModel.LabelComp) {
            tag = MeasureTextEditFragment.MeasureModel.fromLabel((PaperModel.LabelComp) holder);
        } else if (holder instanceof PaperModel.ImageTextComp) {
            tag = MeasureTextEditFragment.MeasureModel.fromText(holder, Math.round(((PaperModel.ImageTextComp) holder).imageShowBoundWidth));
        } else {
            tag = MeasureTextEditFragment.MeasureModel.fromText(holder, 0);
        }

        editingText = holder;
        textEditFragment = MeasureTextEditFragment.newInstance(tag, 0, true);
        textEditFragment.setStyle(1, R.style.Dialog_NoTitleNoFramePadding);
        textEditFragment.show(getSupportFragmentManager(), MeasureTextEditFragment.class.getName());
    }

    private void changeImage() {
        MobclickAgent.onEvent(this, "book_change_image");
        if (changedImage == null) {
            return;
        }

        if (editView != null) {
            editView.resetTouchState();
        }

        // The position is stored so onActivityResult can find the slot again after a recreation.
        changeImageIndex = paperModel.getImages().indexOf(changedImage);
        BApp.app = new App();
        BApp.app.setSizeType(App.PrintSizeType.FIVE_INCH.getID());
        BApp.app.setPaperType(App.PrintPaperType.Fuji.getID());
        BApp.app.setMaterialType(App.PrintMaterialType.Matt.getID());
        // The picker works on the shared PickerSession, so it is cleared before a single image is
        // picked. BApp.app is replaced with a fixed size, paper and material.
        PickerSession.getInstance().reset();
        startActivityForResult(PickerActivity.buildPickerIntent(this, 1, 1, 0, CustomSize.CollageSize, true, false, "pintu"), REQUEST_CHANGE_IMAGE);
    }

    /**
     * Builds the panel from TemplateManager's templates for this count, grouping them by category
     * key in the order each key first appears, with a null key as a group of its own. Keys [duoge,
     * haibao, duoge, x] give [duoge(2), haibao, x], which the move below turns into [haibao, x,
     * duoge].
     */
    private void applyLocalTemplates() {
        List<TemplateItem> templates = TemplateManager.getInstance().getCollageTemplates(imageCount);
        List<CollageCategoryAdapter.Category> categories = new ArrayList<>();
        if (templates == null) {
            templatePanel.showTemplates(categories, paperModel != null ? paperModel.getTemplateID() : null);
            return;
        }

        for (TemplateItem item : templates) {
            CollageCategoryAdapter.Category category = null;
            for (CollageCategoryAdapter.Category existing : categories) {
                if (item.getCategoryKey() == null ? existing.getKey() == null : item.getCategoryKey().equals(existing.getKey())) {
                    category = existing;
                    break;
                }
            }

            if (category == null) {
                long categoryId = 0L;
                try {
                    // A group id that is not a number leaves the category id at 0.
                    categoryId = Long.parseLong(item.getGroupId());
                } catch (Exception ignored) {
                }
                category = new CollageCategoryAdapter.Category(categoryId, item.getGroupName(), item.getCategoryKey(), new ArrayList<>());
                categories.add(category);
            }

            category.getTemplates().add(item);
        }

        // 多格分类排在最后
        CollageCategoryAdapter.Category gridCategory = null;
        for (CollageCategoryAdapter.Category category : categories) {
            if ("duoge".equals(category.getKey())) {
                gridCategory = category;
                break;
            }
        }

        if (gridCategory != null) {
            categories.remove(gridCategory);
            categories.add(gridCategory);
        }

        templatePanel.showTemplates(categories, paperModel != null ? paperModel.getTemplateID() : null);
    }

    /**
     * Turns the server's template groups into panel categories, passing each group's items through
     * TemplateManager.mergeTemplates and using the list it returns. Groups without a template list
     * are skipped. The result, or any exception, is reported to the main thread with the given
     * message codes.
     */
    private void buildTemplateList(List<CollageTemplate> templates, int count, int successWhat, int failWhat) {
        if (templates == null) {
            messageHolder.sendEmptyMessage(failWhat);
            return;
        }

        try {
            ArrayList<CollageCategoryAdapter.Category> categories = new ArrayList<>();
            for (CollageTemplate template : templates) {
                if (template.getTemplates() != null) {
                    List<TemplateItem> items = new ArrayList<>(templates.size());
                    for (TemplateNetModel netModel : template.getTemplates()) {
                        items.add(new TemplateItem("pintu", String.valueOf(template.getId()), template.getName(), template.getKey(),
                                netModel, 2, count, netModel.getWidth(), netModel.getHeight()));
                    }
                    ArrayList<TemplateItem> synced = TemplateManager.getInstance().mergeTemplates(items);
                    categories.add(new CollageCategoryAdapter.Category(template.getId(), template.getName(), template.getKey(), synced));
                }
            }

            messageHolder.sendMessage(messageHolder.obtainMessage(successWhat, categories));
        } catch (Exception e) {
            e.printStackTrace();
            messageHolder.sendEmptyMessage(failWhat);
        }
    }

    /**
     * Requests the template groups for the given picture count. An existing request, a product id
     * of 0 or less, or no network ends in MSG_NET_FAILED without a call.
     */
    private void requestCollageTemplates(int count) {
        if (netLoading) {
            return;
        }

        if (0L >= AppConstants.pintuProductId) {
            MainHelper.requestMainPage(null);
            showToast("数据错误!");
            messageHolder.sendEmptyMessage(MSG_NET_FAILED);
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            messageHolder.sendEmptyMessage(MSG_NET_FAILED);
            return;
        }

        // Set before the call, so that repeated calls return at the guard until the result message
        // clears it.
        netLoading = true;
        TemplateApiService service = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create()).client(OkHttpUtil.getClient()).build()
                .create(TemplateApiService.class);
        BaseActivity.ActivityHolder handler = new BaseActivity.ActivityHolder(this);
        Map<String, Object> params = DataHelper.createParams();
        params.put("group", 1);
        params.put("piccount", count);
        params.put("productid", AppConstants.pintuProductId);
        service.getCollageTemplates(params).enqueue(new retrofit2.Callback<ResultList<CollageTemplate>>() {
            @Override
            public void onFailure(Call<ResultList<CollageTemplate>> call, Throwable t) {
                t.printStackTrace();
                handler.sendEmptyMessage(MSG_NET_FAILED);
            }

            @Override
            public void onResponse(Call<ResultList<CollageTemplate>> call, Response<ResultList<CollageTemplate>> response) {
                try {
                    ResultList<CollageTemplate> result = response.body();
                    // Only a successful body with a non-null list counts; anything else is sent as
                    // MSG_NET_FAILED, carrying the server's result description when there is a
                    // body.
                    if (result != null && result.isSuccess()) {
                        List<CollageTemplate> list = result.list;
                        if (list != null) {
                            handler.sendMessage(handler.obtainMessage(MSG_NET_TEMPLATES, list));
                            return;
                        }
                    }

                    String message = result != null ? result.getResultDesc() : null;
                    handler.sendMessage(handler.obtainMessage(MSG_NET_FAILED, message));
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_NET_FAILED);
                }
            }
        });
    }

    private void onTemplateSelected(TemplateItem item) {
        if (isDoubleClick()) {
            return;
        }

        handleTemplateClick(item);
    }

    /**
     * Acts on the item's status: 1 (ready) applies it, 0 downloads it, straight away on Wi-Fi and
     * after confirmation on other networks, and 2 (downloading) makes it the pending template so
     * onFinished applies it.
     */
    private void handleTemplateClick(TemplateItem item) {
        if (1 == item.status) {
            pendingTemplateId = item.getTemplateId();
            applyTemplate(item);
        } else if (item.status == 0) {
            if (!BApp.isNetworkAvailable()) {
                showNoNetworkToast();
                return;
            }

            if (BApp.isWifi(this)) {
                downloadTemplate(item);
            } else {
                confirmDownloadOnMobile(item);
            }
        } else if (2 == item.status) {
            pendingTemplateId = item.getTemplateId();
            showToast("模板下载中,请稍候");
        }
    }

    /**
     * Nothing happens when storage is short; pendingTemplateId is set only when TemplateManager
     * accepts the download.
     */
    private void downloadTemplate(TemplateItem item) {
        if (!isStorageAvailable()) {
            return;
        }

        if (TemplateManager.getInstance().startDownload(item.getTemplateId(), downloadCallback)) {
            pendingTemplateId = item.getTemplateId();
        }
    }

    private boolean isStorageAvailable() {
        // Any non-zero result blocks the download; results 1 and 2 each show their own toast, and
        // other values show none.
        int result = TemplateManager.hasEnoughSpace(4);
        if (result != 0) {
            if (result == 1) {
                showToast("存储空间不足!");
            } else if (result == 2) {
                showToast("找不到存储卡!");
            }
            return false;
        }

        return true;
    }

    private void applyTemplateIfSelected(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        // Downloads that finish for a template other than the last one requested update the list
        // but are not applied.
        if (!tag.equals(pendingTemplateId)) {
            return;
        }

        applyTemplate(TemplateManager.getInstance().findTemplate(tag));
    }

    private void refreshTemplatePanel() {
        if (templatePanel == null) {
            return;
        }

        templatePanel.refreshAdapter();
    }

    private void updateTemplateProgress(String tag, int state, int progress) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        if (templatePanel == null) {
            return;
        }

        templatePanel.updateProgress(tag, state, progress);
    }

    /**
     * Switches the page to another template. A cached model for that id gets the current images
     * reapplied, otherwise a new model is built from the images; it then becomes current, is
     * cached, and the view gets it with a new bitmap cache. Picking the current template again
     * only sets templateApplied.
     */
    private void applyTemplate(TemplateItem item) {
        if (item == null || paperModel == null) {
            return;
        }

        templateApplied = true;
        if (paperModel.getTemplateID() != null && paperModel.getTemplateID().equals(item.getTemplateId())) {
            return;
        }

        messageHolder.removeMessages(MSG_AUTO_HIDE);
        // A cached model keeps its earlier layout and edits; only the images are written into it
        // again.
        PaperModel model = item.getTemplateId() == null ? null : paperModelCache.get(item.getTemplateId());
        if (model != null) {
            ImageMetaUtils.reapplyImages(model, paperModel.getImages(), bitmapProviderCallback);
        } else {
            model = buildModelForImages(item, paperModel.getImages());
        }

        if (model == null) {
            return;
        }

        currentTemplateId = item.getTemplateId();
        if (templatePanel != null) {
            templatePanel.setSelectedTemplate(currentTemplateId);
        }

        paperModel = model;
        if (!TextUtils.isEmpty(currentTemplateId)) {
            paperModelCache.put(currentTemplateId, paperModel);
        }

        // The old template bitmaps are recycled before the new cache is made, and the view
        // receives the new cache in the same step.
        recycleTemplateBitmaps();
        SizedBitmapCache cache = new SizedBitmapCache(item, Math.max(item.getWidth(), item.getHeight()));
        bitmapCache = cache;
        if (editView != null) {
            editView.setData(paperModel, bitmapProvider, cache, null);
        }
    }

    /**
     * Only the template's first page is used; a template without pages, or one the factory cannot
     * turn into a model, gives null.
     */
    private PaperModel buildModelForImages(TemplateItem item, List<PaperModel.ImageComp> images) {
        if (item != null && images != null) {
            ArrayList<TemplateModel.Page> pages = item.getPages();
            if (pages != null && !pages.isEmpty()) {
                PaperModel model = PaperModelFactory.create(pages.get(0));
                if (model == null) {
                    return null;
                }

                ImageMetaUtils.applyImages(model, images, bitmapProviderCallback);
                return model;
            }
        }

        return null;
    }

    /**
     * Like buildModelForImages, but fills the first page from Asset entries, which the first
     * launch has instead of image components.
     */
    private PaperModel buildModelForAssets(TemplateItem item, List<Asset> assetList) {
        if (item != null && assetList != null) {
            ArrayList<TemplateModel.Page> pages = item.getPages();
            if (pages != null && !pages.isEmpty()) {
                PaperModel model = PaperModelFactory.create(pages.get(0));
                if (model == null) {
                    return null;
                }

                ImageMetaUtils.applyAssets(model, assetList, bitmapProviderCallback);
                return model;
            }
        }

        return null;
    }

    /**
     * 依次优先选择已下载的推荐海报模板、已下载的推荐模板、任一已下载模板。
     */
    private PaperModel buildInitialModel() {
        if (assets == null) {
            return null;
        }

        List<TemplateItem> templates = TemplateManager.getInstance().getCollageTemplates(imageCount);
        if (templates == null || templates.isEmpty()) {
            return null;
        }

        TemplateItem selected = null;
        for (TemplateItem item : templates) {
            if (item.status == 1 && item.recommend != 0 && "haibao".equals(item.getCategoryKey())) {
                selected = item;
                break;
            }
        }

        if (selected == null) {
            for (TemplateItem item : templates) {
                if (item.status == 1 && item.recommend != 0) {
                    selected = item;
                    break;
                }
            }
        }

        if (selected == null) {
            for (TemplateItem item : templates) {
                if (item.status == 1) {
                    selected = item;
                    break;
                }
            }
        }

        if (selected == null) {
            return null;
        }

        // currentTemplateId and bitmapCache are set here as side effects; callers rely on the id
        // to cache the model.
        currentTemplateId = selected.getTemplateId();
        bitmapCache = new SizedBitmapCache(selected, Math.max(selected.getWidth(), selected.getHeight()));
        return buildModelForAssets(selected, assets);
    }

    private void recycleTemplateBitmaps() {
        if (bitmapCache == null) {
            return;
        }

        for (Bitmap bitmap : bitmapCache.getBitmaps().values()) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.getBitmaps().clear();
    }

    /**
     * Holds the provider lock so that a decode finishing on the worker thread sees imagesReleased
     * and recycles its own bitmap.
     */
    private void recycleImageBitmaps() {
        synchronized (bitmapProvider) {
            imagesReleased = true;
            for (Bitmap bitmap : bitmapProvider.getBitmaps().values()) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            bitmapProvider.getBitmaps().clear();
        }
    }

    /**
     * Renders the page through PaperRenderer with the same photo provider and template cache that
     * the view uses, then writes it to a file; render and save times are logged in milliseconds. A
     * toast reports success with the path or failure.
     */
    private boolean saveCollageImage() {
        if (paperModel == null) {
            showToast("保存失败!");
            return false;
        }

        long startTime = System.nanoTime();
        paperModel.setDrawFlag(2);
        Bitmap bitmap = PaperRenderer.render(paperModel, bitmapProvider, bitmapCache);
        AppConstants.logError(TAG, "create:" + (System.nanoTime() - startTime) / 1000000L);
        if (bitmap == null) {
            showToast("保存失败!");
            return false;
        }

        File file = saveBitmapToFile(bitmap);
        // The rendered bitmap is only needed for the file, so it is recycled whether or not saving
        // worked.
        bitmap.recycle();
        AppConstants.logError(TAG, "save:" + (System.nanoTime() - startTime) / 1000000L);
        if (file != null && file.exists()) {
            showToast("保存成功!" + file.getAbsolutePath());
            EventMessage.postActionWithData("CollageCreated", file);
            return true;
        }

        showToast("保存失败!");
        return false;
    }

    /**
     * Writes the bitmap as JPEG at quality 95 to a new file in the collage folder and asks the
     * media scanner to index it. It returns the file only when compress reports success.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        if (bitmap == null) {
            AppConstants.logError(TAG, "图片为空,保存失败");
            return null;
        }

        File file = createOutputFile();
        if (file == null) {
            AppConstants.logError(TAG, "保存路径异常");
            return null;
        }

        boolean saved;
        try {
            OutputStream stream = null;
            try {
                // Missing parent folders are created before the stream opens; the stream is closed
                // in finally even when compress throws.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                stream = new BufferedOutputStream(new FileOutputStream(file));
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (saved) {
                MediaScannerConnection.scanFile(this, new String[]{file.getCanonicalPath()}, null, null);
            } else {
                AppConstants.logError(TAG, "保存失败:" + file.getCanonicalPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return saved ? file : null;
    }

    /**
     * Returns a file name in the collage folder that is not yet taken, drawing new timestamps
     * until one is free; a missing folder gives null.
     */
    private File createOutputFile() {
        File dir = PhotoLibrary.getCollageDir();
        if (dir == null) {
            return null;
        }

        if (!dir.exists()) {
            return null;
        }

        File file = new File(dir, "collage." + BApp.formatTimestamp() + ".jpg");
        while (file.exists()) {
            file = new File(dir, "collage." + BApp.formatTimestamp() + ".jpg");
        }
        return file;
    }

    /**
     * Runs on loadThread. A decode that finishes after recycleImageBitmaps is recycled at once, so
     * no bitmap is left in a cleared provider.
     */
    private void preloadImage(PaperModel.ImageComp image, int maxSize) {
        try {
            Bitmap bitmap = decodeSampledBitmap(image.file, maxSize);
            if (bitmap != null) {
                synchronized (bitmapProvider) {
                    if (imagesReleased) {
                        bitmap.recycle();
                    } else {
                        bitmapProvider.putBitmap(image.file, bitmap);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the bounds first, then picks the smallest whole sample size that brings both
     * sides within maxSize: a 4000x3000 photo with maxSize 1800 tries 1 (4000), then 2 (2000), and
     * ends with 3 (1333x1000). A missing or empty path gives null.
     */
    private Bitmap decodeSampledBitmap(String path, int maxSize) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        while (options.outWidth / sampleSize > maxSize || options.outHeight / sampleSize > maxSize) {
            sampleSize++;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Photo source handed to the view and renderer: a path-keyed Hashtable, each of whose calls is
     * synchronized. It ignores the requested size and config, returns null for a null path, and
     * has no disk copy.
     */
    private static class MemoryBitmapProvider implements BitmapProvider {
        private final Hashtable<String, Bitmap> bitmaps = new Hashtable<>();

        @Override
        public Bitmap getBitmap(String originPath, int reqWidth, int reqHeight, Bitmap.Config config) {
            if (null == originPath) {
                return null;
            }

            return bitmaps.get(originPath);
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        public Hashtable<String, Bitmap> getBitmaps() {
            return bitmaps;
        }

        /**
         * Returns the bitmap previously stored under the path, if any; null paths or bitmaps are
         * not stored.
         */
        public Bitmap putBitmap(String path, Bitmap bitmap) {
            if (path == null || bitmap == null) {
                return null;
            }

            return bitmaps.put(path, bitmap);
        }

        @Override
        public Bitmap remove(String file) {
            if (file == null) {
                return null;
            }

            return bitmaps.remove(file);
        }

    }

    /**
     * Raises every requested width and height to at least minSize before the base cache loads: a
     * 200x300 request with minSize 1800 becomes 1800x1800.
     */
    private static class SizedBitmapCache extends BitmapCache {
        private final int minSize;

        public SizedBitmapCache(String templateId, int minSize) {
            super(templateId);
            this.minSize = minSize;
        }

        public SizedBitmapCache(TemplateItem item, int minSize) {
            super(item);
            this.minSize = minSize;
        }

        @Override
        public Bitmap getBitmap(String logicKey, int reqWidth, int reqHeight, Bitmap.Config config) {
            return super.getBitmap(logicKey, Math.max(reqWidth, minSize), Math.max(reqHeight, minSize), config);
        }
    }

    /**
     * Owns the horizontal template and category lists: it keeps the categories shown, the selected
     * category and the selected template id, and forwards template taps to the activity's select
     * listener.
     */
    private static class TemplatePanel {
        private CollageEditActivity activity;
        private TemplateAdapter templateAdapter = new TemplateAdapter();
        private CollageCategoryAdapter categoryAdapter = new CollageCategoryAdapter();
        private List<CollageCategoryAdapter.Category> categories;
        private CollageCategoryAdapter.Category selectedCategory;
        private String selectedTemplateId;
        private TemplateSelectListener selectListener;

        public TemplatePanel(CollageEditActivity activity) {
            this.activity = activity;
            // Any touch on a template cancels the auto-hide just as onListTouch does; a tap is
            // passed on through selectListener.
            templateAdapter.setListener(new TemplateAdapter.TemplateListener() {
                @Override
                public void onTemplateTouched() {
                    TemplatePanel.this.activity.listTouched = true;
                    TemplatePanel.this.activity.messageHolder.removeMessages(MSG_AUTO_HIDE);
                }

                @Override
                public void onTemplateSelected(TemplateAdapter.TemplateViewHolder holder, TemplateItem item) {
                    if (selectListener != null) {
                        selectListener.onSelected(item);
                    }
                }
            });
            // A click on the category already selected is ignored; otherwise the template list
            // switches to that category and the auto-hide is cancelled.
            categoryAdapter.setListener(new CollageCategoryAdapter.CategoryClickListener() {
                @Override
                public void onItemClick(CollageCategoryAdapter.CategoryViewHolder holder, CollageCategoryAdapter.Category item) {
                    if (null == categories || item == null) {
                        return;
                    }

                    if (selectedCategory != null && selectedCategory.getId() == item.getId()) {
                        return;
                    }

                    selectedCategory = item;
                    categoryAdapter.setSelectedCategory(selectedCategory);
                    categoryAdapter.notifyDataSetChanged();
                    templateAdapter.setTemplates(item.getTemplates());
                    templateAdapter.notifyDataSetChanged();
                    TemplatePanel.this.activity.messageHolder.removeMessages(MSG_AUTO_HIDE);
                }
            });

            // The template list gets space_10 between items and no item animations; the category
            // list gets space_20.
            int itemSpacing = activity.getResources().getDimensionPixelSize(R.dimen.space_10);
            activity.templatesList.addItemDecoration(new ColorDividerDecoration(itemSpacing));
            activity.templatesList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            BaseActivity.disableItemAnimation(activity.templatesList);
            activity.templatesList.setAdapter(templateAdapter);

            itemSpacing = activity.getResources().getDimensionPixelSize(R.dimen.space_20);
            activity.categoryList.addItemDecoration(new ColorDividerDecoration(itemSpacing));
            activity.categoryList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            activity.categoryList.setAdapter(categoryAdapter);
        }

        public List<CollageCategoryAdapter.Category> getCategories() {
            return categories;
        }

        public void setSelectListener(TemplateSelectListener listener) {
            selectListener = listener;
        }

        /**
         * Always selects the first category and marks the given template id; when that template is
         * in the first category the list scrolls to it. An empty list keeps the previously
         * selected category.
         */
        public void showTemplates(List<CollageCategoryAdapter.Category> newCategories, String selectedTemplateId) {
            this.categories = newCategories;
            this.selectedTemplateId = selectedTemplateId;

            if (null != categories && !categories.isEmpty()) {
                selectedCategory = categories.get(0);
            }

            categoryAdapter.setCategories(categories);
            categoryAdapter.setSelectedCategory(selectedCategory);
            categoryAdapter.notifyDataSetChanged();

            templateAdapter.setTemplates(selectedCategory == null ? null : selectedCategory.getTemplates());
            templateAdapter.setSelectedKey(this.selectedTemplateId);
            templateAdapter.notifyDataSetChanged();

            if (!TextUtils.isEmpty(this.selectedTemplateId)) {
                List<TemplateItem> items = templateAdapter.getTemplates();
                int indexOfSelected = -1;
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        TemplateItem item = items.get(i);
                        if (this.selectedTemplateId.equals(item.getTemplateId())) {
                            indexOfSelected = i;
                            break;
                        }
                    }
                }

                if (indexOfSelected != -1) {
                    activity.templatesList.smoothScrollToPosition(indexOfSelected);
                }
            }
        }

        /**
         * Moves the highlight to the given template without changing the categories shown.
         */
        public void setSelectedTemplate(String tag) {
            this.selectedTemplateId = tag;
            templateAdapter.setSelectedKey(tag);
            templateAdapter.notifyDataSetChanged();
        }

        private void refreshAdapter() {
            if (templateAdapter == null) {
                return;
            }

            templateAdapter.notifyDataSetChanged();
        }

        /**
         * Writes the status and progress into the matching item. An item in the visible list gets
         * a single-row refresh; an item found only in another category is updated without a
         * refresh, so the new state shows when that category is opened.
         */
        private void updateProgress(String tag, int state, int progress) {
            AppConstants.logError(TAG, "progress:" + progress + ",id:" + tag);
            if (TextUtils.isEmpty(tag)) {
                return;
            }

            List<TemplateItem> templates = templateAdapter.getTemplates();
            if (templates == null) {
                return;
            }

            TemplateItem hit = null;
            int position = -1;
            for (TemplateItem item : templates) {
                // The position is increased before the comparison, so it equals the index of the
                // item being checked.
                position++;
                if (tag.equals(item.getTemplateId())) {
                    hit = item;
                    break;
                }
            }

            if (hit == null) {
                if (null != categories) {
                    for (CollageCategoryAdapter.Category category : categories) {
                        List<TemplateItem> items = category.getTemplates();
                        if (null == items) {
                            continue;
                        }

                        for (TemplateItem item : items) {
                            if (tag.equals(item.getTemplateId())) {
                                hit = item;
                                break;
                            }
                        }

                        if (null != hit) {
                            break;
                        }
                    }
                }

                if (null != hit) {
                    hit.status = state;
                    hit.progress = progress;
                }

                return;
            }

            hit.status = state;
            hit.progress = progress;
            templateAdapter.notifyItemChanged(position);
        }
    }
}
