/*
 * Lets the user pick device photos for a product flow and then hands them on: it returns paths or
 * one asset to the caller, opens the product's editor or preview, or creates a music or MV album
 * on the server and queues its upload. Folders arrive through PhotoLibrary callbacks and are
 * filtered by product and print size. Tapping a folder starts ImageLoadThread, which builds Asset
 * objects off the main thread and posts them to the handler for the photo grid. Taps move assets
 * into the horizontal selected strip, which is checked against min, max and VIP caps. On submit
 * the strip is copied into the PickerSession singleton and the static BApp.app, which later
 * screens read, while UI changes are sent as handler message codes.
 */
package com.pririto.custom.picker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.adapter.FolderAdapter;
import com.pririto.custom.album.AlbumWorksActivity;
import com.pririto.custom.album.ImageDetailActivity;
import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.book.BookPreviewActivity;
import com.pririto.custom.card.CardPreviewActivity;
import com.pririto.custom.collage.CollageEditActivity;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.TaskDatabase;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.edit.PreviewPrintActivity;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.lomo.PreviewLomoActivity;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.textalbum.TemplateDetail;
import com.pririto.custom.textalbum.TextAlbumEditActivity;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.RecyclerViewDraggableScrollbar;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.pririto.custom.config.FeatureFlags;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The TipListener callbacks receive the answer from the low-resolution dialog, and the
 * PickerCallbacks let the full-screen ImageDetailFragment read and change the selection. The
 * annotation lets the permissions library process the storage-permission methods at the end of the
 * class.
 */
@RuntimePermissions
public class PickerActivity extends BaseActivity implements View.OnClickListener, SmallSizeTipDialog.TipListener, ImageDetailFragment.PickerCallbacks {
    private static final String TAG = "PickerActivity";
    /**
     * Fallback failure code for album creation when the server reply has no body; since it is not
     * 51, handleCreateFailure shows no phone-binding dialog for it.
     */
    private static final int RESULT_FAILED = 1;

    /**
     * Values track which ViewSwitcher child is shown: 0 is the folder list, 1 is the photo grid.
     */
    private static final int VIEW_STATE_FOLDERS = 0;
    private static final int VIEW_STATE_PHOTOS = 1;

    /**
     * Message codes handled in onMessageReceived; they share one handler with the album (40s,
     * 50s), MV (60s) and loading (100s) codes, so every value must stay distinct.
     */
    private static final int MSG_LOAD_FOLDER = 2;
    private static final int MSG_LOAD_ASSETS = 3;
    private static final int MSG_SELECT_ALL_DONE = 5;
    private static final int MSG_DESELECT_ALL_DONE = 6;
    private static final int MSG_SHOW_COVER = 7;
    private static final int MSG_RELOAD_ASSETS = 8;

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult; a print preview,
     * edit-book or collage result with RESULT_OK resyncs the strip from the session.
     */
    private static final int REQUEST_PRINT_PREVIEW = 1;
    private static final int REQUEST_IMAGE_DETAIL = 2;
    private static final int REQUEST_EDIT_BOOK = 3;
    private static final int REQUEST_LOGIN = 4;
    private static final int REQUEST_COLLAGE = 5;
    private static final int REQUEST_WEBVIEW = 6;
    private static final int REQUEST_EDIT_IMAGE = 7;

    /**
     * View type the grid adapter reports for section headers; the span lookup in initViews makes
     * such items fill a whole row.
     */
    private static final int ITEM_TYPE_HEADER = 1;
    /**
     * Print products show how many more photos reach free shipping; with 30 picked the tip reads
     * 120 - 30 = 90 more.
     */
    private static final int FREE_SHIPPING_COUNT = 120;

    /**
     * HIDE is ignored while isQuerying is true, so the cover stays up during selectAll.
     */
    private static final int MSG_HIDE_LOADING_VIEW = 101;
    private static final int MSG_SHOW_LOADING_VIEW = 100;
    public static final String EXTRA_QUALITY_LEVEL = "EXTRA_QUALITY_LEVEL";
    public static final String EXTRA_TEMPLATE_DETAIL = "EXTRA_TEMPLATE_DETAIL";
    public static final String EXTRA_SHOW_ANIMATE_IMAGE = "EXTRA_SHOW_ANIMATE_IMAGE";
    /**
     * Quality level sent back with results; QUALITY_UNSET becomes QUALITY_NORMAL in initViews when
     * nothing was restored.
     */
    public static final int QUALITY_UNSET = -1;
    public static final int QUALITY_NORMAL = 0;
    public static final int QUALITY_HIGH = 1;
    /**
     * Static, so it outlives this activity; it is written only for text-album products, whenever
     * the level is set, toggled or reset after login.
     */
    public static int savedQualityLevel = QUALITY_UNSET;

    /**
     * Private extra keys are written by the static start and build methods, saved again in
     * onSaveInstanceState and read back in restoreState; the limit, product and template keys are
     * plain string literals used the same way.
     */
    private static final String EXTRA_MUSIC_ID = "EXTRA_MUSIC_ID";

    private static final String EXTRA_IS_RETURN = "EXTRA_IS_RETURN";

    private static final String EXTRA_ALBUM_WORK_NO = "EXTRA_ALBUM_WORK_NO";
    private static final String EXTRA_ALBUM_CHANGE_IMAGE = "EXTRA_ALBUM_CHANGE_IMAGE";

    private static final String EXTRA_TEMPLATE_VIP_MAX = "EXTRA_TEMPLATE_VIP_MAX";
    private static final String EXTRA_TEMPLATE_MAX = "EXTRA_TEMPLATE_MAX";
    private static final String EXTRA_IS_SHOW_NUMBER = "EXTRA_IS_SHOW_NUMBER";

    private static final String EXTRA_EDIT_IMAGE_FLAG = "EXTRA_EDIT_IMAGE_FLAG";
    private static final String EXTRA_CROP_WIDTH = "EXTRA_CROP_WIDTH";
    private static final String EXTRA_CROP_HEIGHT = "EXTRA_CROP_HEIGHT";
    private static final String EXTRA_INIT_CROP_WIDTH = "EXTRA_INIT_CROP_WIDTH";
    private static final String EXTRA_INIT_CROP_HEIGHT = "EXTRA_INIT_CROP_HEIGHT";

    private static final String EXTRA_EDIT_ASSET = "EXTRA_EDIT_ASSET";
    private static final String EXTRA_SKU_ID = "EXTRA_SKU_ID";

    private static final String EXTRA_SHOW_WORKS_AFTER_CREATE = "EXTRA_SHOW_WORKS_AFTER_CREATE";

    /**
     * Album creation states; the APP_READY codes have no case of their own, so their only effect
     * is the next-button enable done for every message.
     */
    private static final int MSG_ALBUM_CREATING = 40;
    private static final int MSG_ALBUM_APP_READY = 41;
    private static final int MSG_ALBUM_CREATE_FAILED = 42;
    private static final int MSG_ALBUM_UPLOAD_READY = 51;
    private static final int MSG_ALBUM_UPLOAD_FAILED = 52;

    private static final int MSG_MV_CREATING = 60;
    private static final int MSG_MV_APP_READY = 61;
    private static final int MSG_MV_CREATE_FAILED = 62;

    public static String lastPickerTag;

    /**
     * Session singleton shared with the next screens; onCreate trims it to assets still flagged
     * isSeleted, and submits rewrite it from the strip.
     */
    private PickerSession appSelection = PickerSession.getInstance();

    // 退出页面广播的接收器
    private BroadcastReceiver exitReceiver = null;
    /**
     * Restored from state, set to normal in initViews when unset, changed by toggleHighQuality,
     * and returned in IMAGE_QUALITY with results.
     */
    private int qualityLevel = QUALITY_UNSET;

    /**
     * Stops a second makework request while one is in flight; both network callbacks clear it
     * before anything else.
     */
    private boolean isSubmitting;
    private long productId;
    private String productType;
    private ProductDetail productDetail;
    private String albumWorkNo;
    /**
     * restoreState may set this to null when the bundle lacks a size, so onCreate puts the default
     * back before views are built.
     */
    private CustomSize printSize = CustomSize.DefaultSize;
    /**
     * -1 means the assets keep their own print layout; any other value is written to every asset
     * on submit or detail view.
     */
    private int printLayout = -1;

    private String categoryType; //分类
    private String templateId;
    private ProductDetail.PvMapSku pvMapSku;

    /**
     * -1 means unset; the count checks treat any value of 0 or less as no limit. The VIP cap only
     * matters when it is larger than limitMax.
     */
    private int limitMin = -1;
    private int limitMax = -1;
    private int limitVipMax = -1; //VIP用户最大值
    private int templateMax = -1; //模板最大值
    private int templateVipMax = -1; //模板VIP最大值
    /**
     * When positive the VIP tip shows this count, otherwise it falls back to getVipMaxLimit().
     */
    private int vipSelectableCount = -1;

    /**
     * Return mode: picked photos go back to the caller through setResult instead of into a product
     * flow.
     */
    private boolean isReturn = false;
    private boolean isShowNumber;
    /**
     * With isEditImage set in single-pick return mode, the picked photo is opened in the cropper;
     * the init crop size takes priority when both its sides are positive.
     */
    private boolean isEditImage;
    private Asset selectedAsset;
    private Asset editAsset;
    private int cropWidth;
    private int cropHeight;
    private int initCropWidth;
    private int initCropHeight;
    private long skuId;
    private long musicId;

    /**
     * Replacing one photo of an existing album: a fitting tap selects and submits at once, so the
     * next button is hidden.
     */
    private boolean isAlbumChangeImage;

    private boolean showWorksAfterCreate;
    private boolean showAnimateImage;
    private long groupId;
    private boolean publishToGroup;

    private int bookTexture;
    private TemplateDetail templateDetail;

    /**
     * Full-screen loading overlay; visible from initViews until the first load finishes, and shown
     * again for folder loads and album creation.
     */
    private View coverView;

    /**
     * UI updates from ImageLoadThread, select-all and the album callbacks are posted here as
     * message codes and handled in onMessageReceived.
     */
    private WeakMessageHandler mHandler = new WeakMessageHandler(this);

    /**
     * Refreshed in onCreate, onResume and after a login result; empty means the album flows must
     * send the user to log in first.
     */
    private String userId;
    private TextView backButton;
    private TextView nextButton;

    private RecyclerView photoGrid;
    private FolderAdapter folderAdapter;
    private RecyclerView selectedGrid;
    private PickerAdapter photoGridAdapter;
    private SelectedAssetAdapter selectedAdapter;
    private ViewSwitcher viewSwitcher;
    private TextView titleText;
    private ListView folderListView;
    private int viewState = VIEW_STATE_FOLDERS;
    /**
     * Folder list after filterFolderList; null before the first load and after an empty result,
     * and assetExists then finds nothing.
     */
    private ArrayList<PictureFolder> folderList;

    private View selectAllLayout;
    private View deselectAllLayout;
    private View modeView;
    /**
     * Makes the low-quality tip appear at most once per activity instance.
     */
    private boolean hasAskedAlter = false;
    private RecyclerViewDraggableScrollbar scrollbar;
    /**
     * Set when the library reports changed folders, so the next load or empty result also resets
     * the screen to the folder list.
     */
    private boolean isFolderQueryPending = false;
    /**
     * onResume loads folders only while this is false or PhotoLibrary.forceRefresh is set; going
     * to app settings clears it so the request repeats on return.
     */
    private boolean permissionRequested = false;
    private GridLayoutManager gridLayoutManager;
    private TextView packageTipText;
    private View highQualityView;
    /**
     * Set only for text-album products; FeatureFlags can still hide the button in
     * updateSelectionTipText.
     */
    private boolean isHighQualityEnabled;

    /**
     * The same instance is added in onCreate, passed to each requestPhotos call and removed in
     * onDestroy, so removal matches what was added.
     */
    private final PhotoLibrary.PhotoListener queryCallback = new ImageQueryCallback();
    /**
     * Photos whose size check returned 1 during select-all, held until the user answers the
     * low-resolution dialog; filteredAssets collects the other rejected results and is only
     * counted for messages.
     */
    private ArrayList<Asset> pendingAssets = new ArrayList<>();
    private ArrayList<Asset> filteredAssets = new ArrayList<>();
    /**
     * The current low-resolution dialog, kept so dismissDialog can close it from onConfirm,
     * onCancel or resetFolderView.
     */
    private DialogFragment dialogFragment;
    private TextView vipTipView;
    /**
     * While true, MSG_HIDE_LOADING_VIEW leaves the cover visible.
     */
    private boolean isQuerying;

    /**
     * The asset last opened in the viewer, set by a grid check click or a strip tap outside return
     * mode.
     */
    @Override
    public Asset getSelectedAsset() {
        return selectedAsset;
    }

    /**
     * Returns every asset of the current folder's grid, picked or not, or null before the grid
     * adapter exists; positions from onFolderPhotoClick index into this list.
     */
    @Override
    public ArrayList<Asset> getSelectedAssets() {
        return photoGridAdapter == null ? null : photoGridAdapter.getAssets();
    }

    /**
     * Returns the picked assets in strip order; strip taps pass positions into this list.
     */
    @Override
    public ArrayList<Asset> getAllAssets() {
        return selectedAdapter.getItems();
    }

    /**
     * Single-pick mode when min and max are both 1, as set by buildEditIntent and
     * startAlbumChange; it hides the next button, disables select-all and section toggles, and
     * makes a tap finish at once in return mode.
     */
    @Override
    public boolean isNextHidden() {
        //单张选择模式
        return limitMin == 1 && limitMax == 1;
    }

    @Override
    public void onBack() {
        hideDetailFragment();
    }

    @Override
    public void onNext() {
        onSubmitClick();
    }

    /**
     * A null holder makes toggleAsset refresh the visible grid range rather than one cell, since
     * the viewer has no grid holder.
     */
    @Override
    public void onSelect(Asset asset) {
        toggleAsset(null, asset);
    }

    // 选择像素不足的照片
    @Override
    public void onConfirm() {
        // Adds the held low-resolution photos one at a time, counting up from the strip size until
        // isSelectionFull reports the cap; with 95 picked, max 100 and 8 pending, 5 are added and
        // then the limit tip stops the loop. Adds are unnotified, so the grid and strip are
        // refreshed once below.
        int count = selectedAdapter.getCount();
        for (Asset it : pendingAssets) {
            if (isSelectionFull(count)) {
                showMaxLimitTip();
                break;
            }
            count++;
            it.isSeleted = true;
            selectedAdapter.prependAssetWithoutNotify(it);
        }
        // Global flag recording the user's answer; onCancel sets it back to false.
        BApp.lowQualityAccepted = true;
        updateSelectionTipText();
        // A count of 0 refreshes the visible cells and every item after them.
        notifyItemRangeChanged(0);
        selectedAdapter.notifyDataSetChanged();
        selectedGrid.scrollToPosition(0);
        dismissDialog();
    }

    /**
     * Declining leaves the pending photos unselected and only records the answer and closes the
     * dialog.
     */
    @Override
    public void onCancel() {
        BApp.lowQualityAccepted = false;
        dismissDialog();
    }

    /**
     * Builds the grid's Asset list for currentFolder off the main thread. The strip is copied in
     * the constructor, which runs on the main thread, so run never reads the live adapter list
     * while taps change it. The weak reference does not keep a finished activity alive. It posts
     * MSG_LOAD_ASSETS with the list, or with no object when there is no folder or an exception
     * occurs, so the handler still hides the cover.
     */
    private static class ImageLoadThread extends Thread {
        private final WeakReference<PickerActivity> ref;
        private final ArrayList<Asset> selected;

        ImageLoadThread(PickerActivity activity) {
            super(ImageLoadThread.class.getSimpleName());
            ref = new WeakReference<>(activity);
            selected = new ArrayList<>(activity.selectedAdapter.getItems());
        }

        @Override
        public void run() {
            PickerActivity activity = ref.get();
            // A collected activity means nothing is posted at all.
            if (activity == null) return;

            Handler handler = activity.mHandler;
            try {
                ArrayList<ImageItem2> images;
                // currentFolder is read under folderLock; only the images list reference is taken,
                // and the loop below runs outside the lock.
                synchronized (activity.folderLock) {
                    PictureFolder folder = activity.currentFolder;
                    if (folder == null) {
                        images = null;
                    } else {
                        images = folder.images;
                    }
                }

                if (images != null) {
                    final ArrayList<Asset> assets = new ArrayList<>(images.size());
                    for (ImageItem2 item : images) {
                        // An interrupt ends the thread at once and posts nothing.
                        if (Thread.interrupted()) return;

                        // Reusing the Asset already in the selected strip keeps its isSeleted flag
                        // and per-asset settings, so the grid shows it as picked. Only its size,
                        // date and orientation are refreshed from the media item. The strip is
                        // read from the copy taken on the main thread when this thread was made.
                        Asset asset = findAssetByPath(selected, item.getPath());
                        if (asset == null) {
                            asset = new Asset(item.getPath(), item.getName(), item.getWidth(), item.getHeight(), item.getOrientation());
                        } else {
                            asset.setWidth(String.valueOf(item.getWidth()));
                            asset.setHeight(String.valueOf(item.getHeight()));
                            asset.setDate(item.getName());
                            asset.setSrcWidth(item.getWidth());
                            asset.setSrcHeight(item.getHeight());
                            asset.setOrientation(item.getOrientation());
                        }
                        // These fields are set on new and reused assets alike, so a reused strip
                        // asset also gets the current GIF flag, MIME type and thumbnail URI.
                        asset.setAnimate(item.isGif());
                        asset.setMime(item.getMimeType());
                        asset.smallUri = item.getUri();
                        assets.add(asset);
                    }
                    // The list travels as msg.obj; the handler casts it back to ArrayList<Asset>.
                    handler.sendMessage(handler.obtainMessage(MSG_LOAD_ASSETS, assets));
                } else {
                    handler.sendEmptyMessage(MSG_LOAD_ASSETS);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Even on failure a message is posted, so the loading cover is hidden.
                handler.sendEmptyMessage(MSG_LOAD_ASSETS);
            }
        }
    }

    /**
     * Latest loader started by loadFolderAssets; clearFolderQuery drops the reference in
     * onDestroy.
     */
    private ImageLoadThread queryThread = null;

    /**
     * Handles every message code posted to mHandler; each case only touches views, so senders need
     * not care which thread they run on.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (null == msg) return;
        // Any message, loading ones included, re-enables the next button; the album-creating cases
        // disable it again right after.
        if (nextButton != null) nextButton.setEnabled(true);

        switch (msg.what) {
            case MSG_LOAD_FOLDER:
            case MSG_SHOW_COVER:
            case MSG_SHOW_LOADING_VIEW:
                if (coverView != null)
                    coverView.setVisibility(View.VISIBLE);
                break;
            // After select-all or deselect-all, when the low-quality tip is on: print products
            // with held photos get the dialog, e.g. 3 held and 2 filtered gives the 3-photo
            // question plus a 2-filtered note; with nothing held, a filtered count only gives a
            // toast. Only select-all scrolls the strip to its start, where new items were put.
            case MSG_SELECT_ALL_DONE:
            case MSG_DESELECT_ALL_DONE: {
                if (BApp.lowQualityTipEnabled) {
                    if (pendingAssets.size() > 0) {
                        if (needsQualityCheck()) {
                            showDialog("有" + pendingAssets.size() + "张照片未达到最佳像素，可能影响冲印效果，是否仍然选择？",
                                    filteredAssets.size() > 0 ? "(已过滤" + filteredAssets.size() + "张无法冲印的图片)" : null);
                        }
                    } else {
                        if (filteredAssets.size() > 0) {
                            showToastLong("自动过滤" + filteredAssets.size() + "张尺寸过小的图片");
                        }
                    }
                }
                updateSelectionTipText();
                notifyItemRangeChanged(0);
                selectedAdapter.notifyDataSetChanged();
                if (MSG_SELECT_ALL_DONE == msg.what) {
                    selectedGrid.scrollToPosition(0);
                }
                break;
            }
            // A null object (no folder or a loader error) skips straight to hiding the cover.
            case MSG_LOAD_ASSETS: {
                if (msg.obj != null) {
                    ArrayList<Asset> assets = (ArrayList<Asset>) msg.obj;
                    photoGridAdapter.setAssets(assets);
                    PictureFolder folder = currentFolder;
                    if (folder != null) {
                        // Restores the first visible position saved by handleBack for this folder,
                        // if it still lies inside the new list.
                        Integer pos = folderScrollPositions.get(folder);
                        if (pos != null && pos < assets.size()) {
                            photoGrid.scrollToPosition(pos);
                        }
                    }
                    photoGridAdapter.notifyDataSetChanged();
                    // Switches to the grid only when not already there, so reloading the shown
                    // folder does not animate again.
                    if (viewState != VIEW_STATE_PHOTOS) {
                        if (null != viewSwitcher) {
                            viewSwitcher.setInAnimation(this, R.anim.push_right_in);
                            viewSwitcher.setOutAnimation(this, R.anim.push_left_out);
                            viewSwitcher.showNext();
                        }
                    }
                    if (null != titleText) {
                        // Multi-pick and single-pick modes show a title; print picking hides the
                        // title and shows the mode view instead.
                        if (this.isMultiPickMode() || this.isNextHidden()) {
                            titleText.setText("选择照片");
                            modeView.setVisibility(View.GONE);
                        } else {
                            titleText.setVisibility(View.GONE);
                            modeView.setVisibility(View.VISIBLE);
                        }
                        backButton.setText("相册");
                    }
                    viewState = VIEW_STATE_PHOTOS;
                }
                // Goes through MSG_HIDE_LOADING_VIEW instead of hiding directly, so an active
                // isQuerying keeps the cover up.
                mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
                break;
            }
            // Like MSG_LOAD_ASSETS but without scroll restore or view switch, and with null checks
            // on each view.
            case MSG_RELOAD_ASSETS: {
                if (msg.obj != null) {
                    ArrayList<Asset> assets = (ArrayList<Asset>) msg.obj;
                    photoGridAdapter.setAssets(assets);
                    photoGridAdapter.notifyDataSetChanged();
                    if (this.isMultiPickMode() || this.isNextHidden()) {
                        if (titleText != null) titleText.setText("选择照片");
                        if (modeView != null) modeView.setVisibility(View.GONE);
                    } else {
                        if (titleText != null) titleText.setVisibility(View.GONE);
                        if (modeView != null) modeView.setVisibility(View.VISIBLE);
                    }
                    if (backButton != null) backButton.setText("相册");
                    viewState = VIEW_STATE_PHOTOS;
                }
                mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
                break;
            }
            // Cover and disabled buttons stay until a create-failed, upload-ready or upload-failed
            // message.
            case MSG_ALBUM_CREATING: {
                //显示创建中
                if (this.coverView != null) coverView.setVisibility(View.VISIBLE);
                this.setButtonsEnabled(false);
                break;
            }
            case MSG_ALBUM_CREATE_FAILED: {
                if (this.coverView != null) coverView.setVisibility(View.GONE);
                this.setButtonsEnabled(true);
                // The reason is the server's result text, "存储失败!" after a failed database insert,
                // or null from the empty failure messages.
                String reason = (String) msg.obj;
                if (!TextUtils.isEmpty(reason)) {
                    showToast("创建音乐相册失败!" + reason);
                } else {
                    showToast("创建音乐相册失败!");
                }
                // arg1 carries the server result code; handleCreateFailure opens the phone-binding
                // dialog only for 51. The holder messages leave arg1 at 0.
                handleCreateFailure(msg.arg1);
                break;
            }
            case MSG_ALBUM_UPLOAD_READY: {
                if (this.coverView != null) coverView.setVisibility(View.GONE);
                this.setButtonsEnabled(true);
                // Upload is queued, so finishUpload opens the uploading screen.
                finishUpload();
                break;
            }
            case MSG_ALBUM_UPLOAD_FAILED: {
                if (this.coverView != null) coverView.setVisibility(View.GONE);
                this.setButtonsEnabled(true);
                showToast("出错了!");
                break;
            }
            case MSG_MV_CREATING: {
                //显示创建中
                if (this.coverView != null) coverView.setVisibility(View.VISIBLE);
                this.setButtonsEnabled(false);
                break;
            }
            case MSG_MV_CREATE_FAILED: {
                if (this.coverView != null) coverView.setVisibility(View.GONE);
                this.setButtonsEnabled(true);
                String reason = (String) msg.obj;
                if (!TextUtils.isEmpty(reason)) {
                    showToast("创建MV相册失败!" + reason);
                } else {
                    showToast("创建MV相册失败!");
                }
                handleCreateFailure(msg.arg1);
                break;
            }
            // Sent by loaders, the query callback and dialogs; skipped while selectAll runs.
            case MSG_HIDE_LOADING_VIEW: {
                if (!isQuerying && coverView != null) {
                    coverView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Hands an existing work number to the bound upload service. A null binder means the
     * connection has not arrived yet and reports upload failure. On success the ready message is
     * posted before the product's creation event.
     */
    private void createAlbumWithId(String appId) {
        UploadService.LocalBinder binder = uploadServiceBinder;
        if (binder == null) {
            mHandler.sendEmptyMessage(MSG_ALBUM_UPLOAD_FAILED);
            return;
        }

        uploadService = binder.getService();
        if (uploadService.retryUploadByAppId(appId)) {
            mHandler.sendEmptyMessage(MSG_ALBUM_UPLOAD_READY);
            //上传后的事件
            if (isMusicAlbumProduct()) {
                EventMessage.postAction("AlbumWorksCreate");
            } else if (isMvProduct()) {
                EventMessage.postAction("MvAlbumCreated");
            }
        } else {
            mHandler.sendEmptyMessage(MSG_ALBUM_UPLOAD_FAILED);
        }
    }

    /**
     * Binding starts on each start; the binder arrives later in uploadConnection, so both upload
     * paths check it for null.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindUploadService(uploadConnection);
    }

    /**
     * userId is read again because login can happen on another screen while this one is paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        userId = Account.getUserId();
        // After the first request, folders load again only when PhotoLibrary asks for a forced
        // refresh.
        if (!permissionRequested || PhotoLibrary.forceRefresh) {
            loadFolders();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Removes the library listener and the receiver and unbinds the service, so later callbacks do
     * not reach this activity. The binder is cleared so any late upload path sees null and fails
     * cleanly.
     */
    @Override
    protected void onDestroy() {
        if (scrollbar != null) {
            scrollbar.release();
        }
        if (null != selectedAdapter) {
            selectedAdapter.setListener(null);
        }
        PhotoLibrary.removeListener(queryCallback);
        BroadcastHelper.unregister(this, exitReceiver);
        unbindUploadService(uploadConnection);
        uploadServiceBinder = null;
        clearFolderQuery();
        super.onDestroy();
    }

    /**
     * Set only by onServiceConnected; createAlbumWithId and uploadAlbumPhotos take the service
     * from it.
     */
    private UploadService.LocalBinder uploadServiceBinder;
    private UploadService uploadService;
    /**
     * onServiceDisconnected leaves the stored binder as it was.
     */
    private ServiceConnection uploadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            uploadServiceBinder = (UploadService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * 返回按键处理
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The inherited flag is read and reset on every key-up; back acts only when it was set,
        // and the back key-up is consumed either way.
        boolean backPressed = mBackPressed;
        mBackPressed = false;

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (backPressed) {
                // A visible viewer fragment is hidden first and the immersive bar set again;
                // otherwise back goes through handleBack.
                if (isActiveForUi() && folderFragment != null && folderFragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction().hide(folderFragment).commit();
                    if (isImmersiveEnabled()) {
                        setupImmersiveBar();
                    }
                } else {
                    handleBack();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // 上次点击相册列表的时间
    private long lastClickTime = 0L;

    @Override
    public void onClick(View view) {
        int viewId;

        if (view == null) return;
        // The inherited double-click check drops repeated taps before any button handling.
        if (isDoubleClick()) return;

        viewId = view.getId();
        if (viewId == R.id.btn_titlebar_back) {
            handleBack();
        } else if (viewId == R.id.btn_titlebar_next) {
            onSubmitClick();
        } else if (viewId == R.id.tv_titlebar_title) {
            return;
        } else if (viewId == R.id.tv_titlebar_quanxuan_layout) {
            selectAll(true);
        } else if (viewId == R.id.tv_titlebar_buxuan_layout) {
            // The toast appears at once, while the strip and grid refresh when
            // MSG_DESELECT_ALL_DONE is handled.
            selectAll(false);
            showToast("选择已全部取消");
        } else if (viewId == R.id.txt_vip_tip) {
            openVipPage();
        } else if (viewId == R.id.txt_high_quality) {
            toggleHighQuality();
        }
    }

    /**
     * Order matters: state is restored and checked before any view exists, the session is trimmed
     * before the strip is filled, and the library listener is added before onResume requests
     * folders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A recreated activity reads its own saved bundle and a new one reads the intent extras;
        // both use the same keys.
        restoreState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        // Photobook needs a template and music album needs a template or work number, unless in
        // return mode; otherwise the screen closes at once.
        if (isPhotoBookProduct()) {
            if (TextUtils.isEmpty(templateId) && !isReturn) {
                showToast("数据异常!");
                this.finish();
                return;
            }
        } else if (isMusicAlbumProduct() && !isReturn
                && TextUtils.isEmpty(templateId) && TextUtils.isEmpty(albumWorkNo)) {
            showToast("数据异常!");
            this.finish();
            return;
        }
        this.isHighQualityEnabled = AppConstants.isTextAlbumType(productType);

        if (null == printSize) this.printSize = CustomSize.DefaultSize;

        // Keeps only session assets still flagged isSeleted, so assets cleared on an earlier
        // screen are not shown as picked.
        ArrayList<Asset> newAssets = new ArrayList<>();
        for (Asset it2 : appSelection.selectedAssets) {
            if (it2.isSeleted) {
                newAssets.add(it2);
            }
        }
        appSelection.selectedAssets.clear();
        appSelection.selectedAssets.addAll(newAssets);

        this.setContentView(R.layout.activity_picker);

        // One Glide request manager tied to this activity is shared by the grid, strip and folder
        // adapters.
        this.glide = Glide.with(this);
        this.selectedAdapter = new SelectedAssetAdapter(this.glide);
        folderAdapter = new FolderAdapter(this.glide);

        userId = Account.getUserId();
        initViews();

        // Prefilled selections hide the cover at once and fill the strip before any folder loads.
        if (!appSelection.selectedAssets.isEmpty()) {
            coverView.setVisibility(View.GONE);
            selectedAdapter.prependAssets(appSelection.selectedAssets);
        }

        // After recreation the FragmentManager restores the viewer fragment; hiding it makes the
        // screen open on the folder list.
        if (savedInstanceState != null) {
            folderFragment = (ImageDetailFragment) getSupportFragmentManager().findFragmentByTag(ImageDetailFragment.class.getName());
            if (null != folderFragment) {
                getSupportFragmentManager().beginTransaction().hide(folderFragment).commit();
            }
        }
        updateSelectionTipText();
        // Registers for the local exit-page broadcast; the receiver is unregistered in onDestroy.
        exitReceiver = BroadcastHelper.register(this, BroadcastHelper.LocalAction.EXIT_PAGE);

        MobclickAgent.onEvent(this, "pick_photo");
        // Folder results come through queryCallback until onDestroy removes it.
        PhotoLibrary.addListener(queryCallback);
        AccountManager.getInstance().requestAccount(new AccountManager.AccountListener() {
            @Override
            public void onError() {
            }

            @Override
            public void onSuccess3(Account a) {
            }
        });
    }

    /**
     * Finds and wires every view; the click listeners assume each id exists in the layout.
     */
    private void initViews() {
        backButton = (TextView) findViewById(R.id.btn_titlebar_back);
        nextButton = (TextView) findViewById(R.id.btn_titlebar_next);
        this.selectAllLayout = findViewById(R.id.tv_titlebar_quanxuan_layout);
        this.deselectAllLayout = findViewById(R.id.tv_titlebar_buxuan_layout);
        modeView = findViewById(R.id.xuan_mode_view);
        titleText = (TextView) findViewById(R.id.tv_titlebar_title);

        selectAllLayout.setOnClickListener(this);
        deselectAllLayout.setOnClickListener(this);
        packageTipText = (TextView) findViewById(R.id.baoyoutext);
        highQualityView = findViewById(R.id.txt_high_quality);

        vipTipView = (TextView) findViewById(R.id.txt_vip_tip);
        vipTipView.setOnClickListener(this);
        highQualityView.setOnClickListener(this);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        // Return mode shows "完成", disabled until onDataChanged sees enough photos, or hides it in
        // single pick; album change hides it since a tap submits; other flows show it disabled
        // until the next handler message.
        if (isReturn) {
            if (isNextHidden()) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setText("完成");
                nextButton.setEnabled(false);
                nextButton.setOnClickListener(this);
            }
        } else if (isAlbumChangeImage) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            nextButton.setOnClickListener(this);
        }

        viewSwitcher = (ViewSwitcher) findViewById(R.id.asset_view_switcher);

        // Always starts on the folder list, even after recreation.
        viewSwitcher.setDisplayedChild(0); //相册列表
        if (this.isMultiPickMode() || this.isNextHidden()) {
            titleText.setText("选择相册");
            modeView.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            modeView.setVisibility(View.GONE);
        }

        backButton.setText("");
        viewState = VIEW_STATE_FOLDERS;

        this.folderListView = (ListView) findViewById(R.id.lv_folder_list);
        folderListView.setOnItemClickListener(folderItemClickListener);
        // One thumbnail size drives folder thumbnails, grid columns and strip cells.
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        this.folderAdapter.setThumbnailSize(thumbSize);
        folderListView.setAdapter(this.folderAdapter);

        coverView = findViewById(R.id.cover);
        coverView.setVisibility(View.VISIBLE);

        // Gallery photo grid
        photoGrid = (RecyclerView) findViewById(R.id.gridGallery);
        photoGrid.setHasFixedSize(true);
        photoGrid.addOnScrollListener(new ScrollLoadListener(this.glide));

        // Scrollbar
        scrollbar = (RecyclerViewDraggableScrollbar) findViewById(R.id.scrollbarView);

        // Set grid size
        int numOfColumns = AppUtils.getScreenWidth(this) / thumbSize;
        int spanCount = numOfColumns;
        int spacing = getResources().getDimensionPixelSize(R.dimen.space_1);
        gridLayoutManager = new GridLayoutManager(this, spanCount);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        // Header items fill the whole row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return photoGridAdapter.getItemViewType(position) == ITEM_TYPE_HEADER ? spanCount : 1;
            }
        });
        photoGrid.setLayoutManager(gridLayoutManager);
        photoGrid.addItemDecoration(new GridSpacingDecoration(numOfColumns, spacing, true));
        photoGrid.hasFixedSize();
        BaseActivity.disableItemAnimation(photoGrid);
        selectedAdapter.setAnimationEnabled(this.showAnimateImage);
        selectedAdapter.setThumbnailSize(thumbSize);
        // Set gallery photo grid adapter
        photoGridAdapter = new PickerAdapter(this.glide, printSize, needsQualityCheck(), this.showAnimateImage, thumbSize);
        photoGridAdapter.setListener(folderAdapterListener);
        photoGridAdapter.setSelectionMode(this.isShowNumber);
        photoGridAdapter.setShowCheckBox(true);
        photoGrid.setAdapter(photoGridAdapter);

        // Attach scrollbar to gallery photo grid
        scrollbar.attachRecyclerView(photoGrid);

        this.selectedLayout = findViewById(R.id.selectedLayout);

        selectTipView = (TextView) selectedLayout.findViewById(R.id.select_op_tip);
        selectedGrid = (RecyclerView) selectedLayout.findViewById(R.id.grid_select_asset_selected);
        selectedGrid.setHasFixedSize(true);
        selectedGrid.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        selectedAdapter.setListener(selectedListener);
        BaseActivity.disableItemAnimation(selectedGrid);
        selectedGrid.setAdapter(selectedAdapter);

        // Drag to reorder
        new ItemTouchHelper(new SelectedAssetAdapter.DragSortCallback(selectedAdapter)).attachToRecyclerView(selectedGrid);
        // With no restored level, normal quality is used and, for text albums, stored in the
        // shared static.
        if (QUALITY_UNSET == qualityLevel) {
            this.qualityLevel = QUALITY_NORMAL;
            if (AppConstants.isTextAlbumType(productType)) {
                PickerActivity.savedQualityLevel = qualityLevel;
            }
        }
    }

    //选定图片列表
    private void submitSelection() {
        // No product type means there is no flow to route to, so nothing happens.
        if (TextUtils.isEmpty(productType)) {
            return;
        }
        // A min below 1 is treated as 1, so limitMin -1 still needs one photo.
        int minCount = limitMin;
        if (1 > minCount) minCount = 1;

        int totalCount = selectedAdapter.getCount();

        if (totalCount < minCount) {
            showToastLong("至少选" + (minCount) + "张照片\r\n已选" + totalCount + "张");
            return;
        }
        // Counts above the max for this user get the limit tip and stop here.
        if (!this.checkSelectionLimit(totalCount)) {
            this.showMaxLimitTip();
            return;
        }

        // The session is rewritten from the strip; each asset gets the print size as its crop
        // size, and the print layout unless it is -1.
        try {
            appSelection.selectedAssets.clear();
            for (Asset it : selectedAdapter.getItems()) {
                it.setCropSize(printSize);
                if (-1 != printLayout) {
                    it.setPrintLayout(printLayout);
                }
                it.isSeleted = true;
                appSelection.selectedAssets.add(it);
            }
            // Maps the product type to a route number; music album keeps the initial 1, and
            // unknown types become -1 and get the fallback toast.
            int route = 1;
            switch (productType) {
                case "textalbum":
                    route = 8;
                    break;
                case "photobook":
                    route = 2;
                    break;
                case "pailide":
                    route = 3;
                    break;
                case "musicalbum":
                    break;
                case "pintu":
                    route = 5;
                    break;
                case "tuwen":
                    route = 4;
                    break;
                case "mvalbum":
                    route = 7;
                    break;
                case "chongyin":
                    route = 0;
                    break;
                case "namecard":
                    route = 6;
                    break;
                default:
                    route = -1;
                    break;
            }

            switch (route) {
                // Print: logs the pick count, then opens the print preview for a result.
                case 0: {
                    AppConstants.AnalyticsEvents.onEvent(this, "photo_num_picked", new HashMap<String, String>(),
                            totalCount);
                    prepareAppState();
                    openPrintPreview();
                    break;
                }
                // Music album: without a work number the confirm dialog leads to createAlbumFlow;
                // with one, photos are added to that work.
                case 1: {
                    prepareAppState();
                    if (TextUtils.isEmpty(albumWorkNo)) {
                        showFinishDialog(appSelection.selectedAssets.size());
                    } else {
                        uploadAlbumPhotos();
                    }
                    break;
                }
                case 2: {
                    this.openBookPreview();
                    break;
                }
                case 3: {
                    this.openLomoPreview();
                    break;
                }
                case 4: {
                    this.openArticleEdit();
                    break;
                }
                case 5: {
                    this.openCollage();
                    break;
                }
                case 6: {
                    this.openCardPreview();
                    break;
                }
                // MV album: same split as music, but a new work goes through createMvAlbum.
                case 7: {
                    prepareAppState();
                    if (TextUtils.isEmpty(albumWorkNo)) {
                        createMvAlbum();
                    } else {
                        uploadAlbumPhotos();
                    }
                    break;
                }
                case 8: {
                    this.openTextAlbumEdit();
                    break;
                }
                default:
                    this.showToast("此商品定制化流程需要完善");
                    break;
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            this.showToast("出错啦!");
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so only onConfirm or onCancel close
     * it.
     */
    private void showDialog(String msg, String tip) {
        FragmentManager fm = getSupportFragmentManager();
        this.dialogFragment = SmallSizeTipDialog.newInstance(msg, tip);
        this.dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        dialogFragment.show(fm, SmallSizeTipDialog.class.getName());
        dialogFragment.setCancelable(false);
    }

    private void openTextAlbumEdit() {
        prepareAppState();
        TextAlbumEditActivity.start(this, this.templateId, this.templateDetail, this.showWorksAfterCreate);
        this.finish();
    }

    /**
     * When a VIP cap above the normal max exists and an account is loaded, only VIP users get a
     * toast here; others see the VIP dialog from isSelectionFull. Without such a cap the normal
     * max is shown.
     */
    private void showMaxLimitTip() {
        int count = selectedAdapter.getCount();
        Account account = AccountManager.getInstance().getUserObject();
        if (limitVipMax > limitMax && account != null) {
            if (account.isVip()) {
                showToastLong("最多能选" + limitVipMax + "张照片\r\n已选" + count + "张");
            }
        } else {
            showToastLong("最多能选" + limitMax + "张照片\r\n已选" + count + "张");
        }
    }

    private void openArticleEdit() {
        prepareAppState();
        ArticleEditActivity.startCreate(this, groupId, publishToGroup, templateId, showWorksAfterCreate, QUALITY_HIGH == qualityLevel);
        finish();
    }

    /**
     * Quality checks and warnings apply only to print products.
     */
    private boolean needsQualityCheck() {
        return isPrintProduct();
    }

    /**
     * prepareAppState builds BApp.app first, then the session is replaced with its reversed image
     * list before the preview opens.
     */
    private void openBookPreview() {
        prepareAppState();
        PickerSession.getInstance().setSelectedAssets(BApp.app.appImages);
        BookPreviewActivity.launch(this, templateId, printSize, skuId, bookTexture, showWorksAfterCreate);
        finish();
    }

    private void openCardPreview() {
        prepareAppState();
        PickerSession.getInstance().setSelectedAssets(BApp.app.appImages);
        CardPreviewActivity.startPreview(this, templateId, CustomSize.CardSize);
        finish();
    }

    /**
     * Unlike the others this route skips prepareAppState and builds the intent from the session; a
     * null intent opens nothing.
     */
    private void openCollage() {
        Intent intent = CollageEditActivity.buildCollageIntent(this, PickerSession.getInstance().selectedAssets);
        if (null == intent) return;
        startActivityForResult(intent, REQUEST_COLLAGE);
    }

    /**
     * This route does not finish, so back returns to the picker.
     */
    private void openLomoPreview() {
        prepareAppState();
        PreviewLomoActivity.start(this, templateId);
    }

    private void openPrintPreview() {
        startActivityForResult(PreviewPrintActivity.createIntent(this, printSize, productDetail, productType, productId, pvMapSku), REQUEST_PRINT_PREVIEW);
    }

    /**
     * Each start method resets the session, so an earlier selection is not carried in; this one
     * sets a single pick at album size for replacing a photo in an existing work.
     */
    public static void startAlbumChange(Context context, String prodtype, String albumWorkNo) {
        if (context == null || prodtype == null) {
            return;
        }
        PickerSession.getInstance().reset();
        Bundle bundle = new Bundle(8);
        bundle.putString("KEY_PRODUCT_TYPE", prodtype);
        bundle.putString(EXTRA_ALBUM_WORK_NO, albumWorkNo);
        bundle.putInt("LIMIT_NUMBER_MAX", 1);
        bundle.putInt("LIMIT_NUMBER_MIN", 1);
        bundle.putParcelable("PRINT_SIZE_TYPE", CustomSize.AlbumSize);
        bundle.putBoolean(EXTRA_ALBUM_CHANGE_IMAGE, true);
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * appId is stored as the work number, so submit adds photos to that work instead of creating a
     * new one.
     */
    public static void startAlbumWithLimits(Context context, String prodtype,
                                            String appId,
                                            int minCount, int maxCount, int vipMax
                                           , int templateMaxCount
            , int templateVipMax
            , CustomSize size) {
        if (context == null || prodtype == null) {
            return;
        }

        PickerSession.getInstance().reset();
        Bundle bundle = new Bundle(8);
        bundle.putString("KEY_PRODUCT_TYPE", prodtype);
        bundle.putString(EXTRA_ALBUM_WORK_NO, appId);
        bundle.putInt("LIMIT_NUMBER_MAX", maxCount);
        bundle.putInt("LIMIT_NUMBER_MIN", minCount);
        bundle.putInt("LIMIT_NUMBER_VIP_MAX", vipMax);
        bundle.putParcelable("PRINT_SIZE_TYPE", size);
        bundle.putInt(EXTRA_TEMPLATE_MAX, templateMaxCount);
        bundle.putInt(EXTRA_TEMPLATE_VIP_MAX, templateVipMax);
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Passes no VIP cap and no numbering.
     */
    public static Intent buildPickerIntentSimple(Context context,
                                                 int minCount, int maxCount, CustomSize pixel, boolean needReturn
            , String productType) {
        return buildPickerIntent(context, minCount, maxCount, 0, pixel, needReturn, false, productType);
    }

    //vipMaxCount不大于max时不传递VIP最大值
    public static Intent buildPickerIntent(Context context,
                                           int minCount, int max, int vipMaxCount, CustomSize pixel, boolean needReturn,
                                           boolean showNumber, String productType) {
        // This builder does not reset the session, so assets still flagged there prefill the strip
        // in onCreate.
        if (context == null) {
            return null;
        }
        Bundle bundle = new Bundle(8);
        bundle.putInt("LIMIT_NUMBER_MAX", max);
        bundle.putInt("LIMIT_NUMBER_MIN", minCount);
        if (pixel != null) {
            bundle.putParcelable("PRINT_SIZE_TYPE", pixel);
        }
        bundle.putBoolean(EXTRA_IS_RETURN, needReturn);
        bundle.putBoolean(EXTRA_IS_SHOW_NUMBER, showNumber);
        bundle.putString("KEY_PRODUCT_TYPE", productType);
        // A VIP cap is written only when it is positive and above max; e.g. max 20 with vipMax 20
        // writes none, so the limit stays -1.
        if (vipMaxCount > max && vipMaxCount > 0) {
            bundle.putInt("LIMIT_NUMBER_VIP_MAX", vipMaxCount);
        }
        // Picture-text products also list animated images.
        if (AppConstants.isTuwenType(productType)) bundle.putBoolean(EXTRA_SHOW_ANIMATE_IMAGE, true);

        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Builds a single-pick return intent; editImage sends the picked photo to the cropper with
     * these crop sizes before returning.
     */
    public static Intent buildEditIntent(Context context, CustomSize pixel, boolean editImage,
                                         int cropWidth, int cropHeight, int initCropWidth, int initCropHeight) {
        if (context == null) {
            return null;
        }
        Bundle bundle = new Bundle(8);
        bundle.putInt("LIMIT_NUMBER_MAX", 1);
        bundle.putInt("LIMIT_NUMBER_MIN", 1);
        bundle.putParcelable("PRINT_SIZE_TYPE", pixel);
        bundle.putBoolean(EXTRA_IS_RETURN, true);
        bundle.putBoolean(EXTRA_IS_SHOW_NUMBER, false);
        bundle.putBoolean(EXTRA_EDIT_IMAGE_FLAG, editImage);
        bundle.putInt(EXTRA_CROP_WIDTH, cropWidth);
        bundle.putInt(EXTRA_CROP_HEIGHT, cropHeight);
        bundle.putInt(EXTRA_INIT_CROP_WIDTH, initCropWidth);
        bundle.putInt(EXTRA_INIT_CROP_HEIGHT, initCropHeight);
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    public static void startWithTemplate(Context context, String prodType, long productId, String templateNo,
                                         int minCount, int maxCount,
                                         CustomSize pixel) {
        // A template number, product type and print size are all required; otherwise nothing
        // starts.
        if (null == context || null == templateNo || null == prodType || pixel == null) {
            return;
        }
        PickerSession.getInstance().reset();
        Bundle bundle = new Bundle(8);
        bundle.putString("KEY_PRODUCT_TYPE", prodType);
        bundle.putLong("KEY_PRODUCT_ID", productId);
        bundle.putInt("LIMIT_NUMBER_MAX", maxCount);
        bundle.putInt("LIMIT_NUMBER_MIN", minCount);
        bundle.putString("TEMPLATE_ID", templateNo);
        bundle.putParcelable("PRINT_SIZE_TYPE", pixel);

        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    //通过模板选择照片
    public static void startTemplate(Context context, TemplateItem templat,
                                     String prodType,
                                     long productId, String categoryType, CustomSize printSize, long skuId, int bookType
            , boolean showWorksAfterCreate) {
        // Limits come from the template; category is written only when given.
        if (null == context || null == templat || null == prodType) return;
        PickerSession.getInstance().reset();

        Bundle bundle = new Bundle(10);
        bundle.putString("KEY_PRODUCT_TYPE", prodType);
        bundle.putLong("KEY_PRODUCT_ID", productId);
        bundle.putString("TEMPLATE_ID", templat.getTemplateId());
        bundle.putInt("LIMIT_NUMBER_MAX", templat.getMaxCount());
        bundle.putInt("LIMIT_NUMBER_MIN", templat.getMinCount());
        if (null != categoryType) {
            bundle.putString("CATEGORY_TYPE", categoryType);
        }
        bundle.putLong(EXTRA_SKU_ID, skuId);

        if (printSize != null)
            bundle.putParcelable("PRINT_SIZE_TYPE", printSize);

        bundle.putInt("EXTRA_BOOK_TEXTURE", bookType);
        bundle.putBoolean(EXTRA_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);

        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    //音乐相册
    public static void startMusicAlbum(Context context,
                                       int minCount, int maxCount, int vipMaxCount, String templateId,
                                       boolean showWorksAfterCreate) {
        // Without a valid music album product id, or without a context, the main page is requested
        // instead.
        if (null == context || 0 >= AppConstants.musicAlbumProductId) {
            MainHelper.requestMainPage(null);
            return;
        }

        PickerSession.getInstance().reset();

        Bundle bundle = new Bundle(8);
        bundle.putString("KEY_PRODUCT_TYPE", "musicalbum");
        bundle.putLong("KEY_PRODUCT_ID", AppConstants.musicAlbumProductId);
        bundle.putInt("LIMIT_NUMBER_MAX", maxCount);
        bundle.putInt("LIMIT_NUMBER_MIN", minCount);
        bundle.putInt("LIMIT_NUMBER_VIP_MAX", vipMaxCount);
        bundle.putString("TEMPLATE_ID", templateId);
        bundle.putParcelable("PRINT_SIZE_TYPE", CustomSize.AlbumSize);

        bundle.putBoolean(EXTRA_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Min is fixed at 1, with no group and no publishing; unlike startTuwenWithGroup, animated
     * images are not enabled.
     */
    public static void startTuwenSimple(final Context context, int maxCount, int vipMaxCount, String templateId,
                                        boolean showWorksAfterCreate) {
        if (null == context) {
            return;
        }
        PickerSession.getInstance().reset();

        Intent intent = new Intent(context, PickerActivity.class);

        Bundle bundle = new Bundle(9);
        bundle.putString("KEY_PRODUCT_TYPE", "tuwen");
        bundle.putInt("LIMIT_NUMBER_MAX", maxCount);
        bundle.putInt("LIMIT_NUMBER_VIP_MAX", vipMaxCount);
        bundle.putInt("LIMIT_NUMBER_MIN", 1);
        bundle.putParcelable("PRINT_SIZE_TYPE", CustomSize.AlbumSize);
        bundle.putLong("EXTRA_GROUP_ID", 0);
        bundle.putBoolean("EXTRA_PUBLISH_TO_GROUP", false);

        bundle.putString("TEMPLATE_ID", templateId);
        bundle.putBoolean(EXTRA_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startTuwenWithGroup(final Context context, int minCount, int maxCount, int vipMaxCount, CustomSize pixel, long groupId, boolean publish, String templateId) {
        if (context == null) {
            return;
        }

        PickerSession.getInstance().reset();

        Intent intent = new Intent(context, PickerActivity.class);

        Bundle bundle = new Bundle(8);
        bundle.putString("KEY_PRODUCT_TYPE", "tuwen");
        bundle.putInt("LIMIT_NUMBER_MAX", maxCount);
        bundle.putInt("LIMIT_NUMBER_MIN", minCount);
        bundle.putInt("LIMIT_NUMBER_VIP_MAX", vipMaxCount);

        bundle.putParcelable("PRINT_SIZE_TYPE", pixel);
        bundle.putLong("EXTRA_GROUP_ID", groupId);
        bundle.putBoolean("EXTRA_PUBLISH_TO_GROUP", publish);

        bundle.putString("TEMPLATE_ID", templateId);
        bundle.putBoolean(EXTRA_SHOW_ANIMATE_IMAGE, true);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    //MV相册
    public static void startMvAlbum(Context context, long musicId, String templateNo, int minCount, int maxCount, int vipMaxCount,
                                    boolean showWorksAfterCreate) {
        // A positive music id is required because createMvAlbum sends it to the server.
        if (null == context || 0 >= musicId) {
            return;
        }

        PickerSession.getInstance().reset();

        Bundle bundle = new Bundle(6);
        bundle.putString("KEY_PRODUCT_TYPE", "mvalbum");
        bundle.putLong(EXTRA_MUSIC_ID, musicId);
        bundle.putString("TEMPLATE_ID", templateNo);
        bundle.putBoolean(EXTRA_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        bundle.putInt("LIMIT_NUMBER_MIN", minCount);
        bundle.putInt("LIMIT_NUMBER_MAX", maxCount);
        bundle.putInt("LIMIT_NUMBER_VIP_MAX", vipMaxCount);
        bundle.putParcelable("PRINT_SIZE_TYPE", CustomSize.AlbumSize);

        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startTextAlbum(final Context context, TemplateDetail detail, boolean showWorksAfterCreate) {
        // Limits and template number all come from the detail, which is also passed on so the text
        // album editor can use it.
        if (context == null || detail == null || TextUtils.isEmpty(detail.getTemplateNo())) {
            MainHelper.requestMainPage(null);
            return;
        }
        String templateNo = detail.getTemplateNo();
        int min = detail.getMinCount();
        int maxCount = detail.getMaxCount();
        int vipMaxCount = detail.getVipMaxCount();

        PickerSession.getInstance().reset();
        Bundle bundle = new Bundle(8);
        bundle.putString("KEY_PRODUCT_TYPE", "textalbum");
        bundle.putLong("KEY_PRODUCT_ID", AppConstants.textAlbumProductId);
        bundle.putInt("LIMIT_NUMBER_MAX", maxCount);
        bundle.putInt("LIMIT_NUMBER_MIN", min);
        bundle.putInt("LIMIT_NUMBER_VIP_MAX", vipMaxCount);
        bundle.putString("TEMPLATE_ID", templateNo);
        bundle.putParcelable(EXTRA_TEMPLATE_DETAIL, detail);
        bundle.putParcelable("PRINT_SIZE_TYPE", CustomSize.AlbumSize);

        bundle.putBoolean(EXTRA_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    //直接在商品详情页使用模板
    public static void startProductDetail(Context context,
                                          ProductDetail productDetail,
                                          ProductDetail.PvMapSku pvMapSku, ProductDetail.CustomProp modelItem
            , String templateNo) {
        // Print size is set only when the property allows custom images and its size parses;
        // otherwise onCreate falls back to the default.
        if (null == context || null == productDetail || null == modelItem) return;

        PickerSession.getInstance().reset();

        Bundle bundle = new Bundle(8);
        bundle.putInt("LIMIT_NUMBER_MIN", modelItem.getImageCountMin());
        bundle.putInt("LIMIT_NUMBER_MAX", modelItem.getImageCountMax());

        bundle.putParcelable("KEY_PRODUCT_DETAIL", productDetail);
        bundle.putString("KEY_PRODUCT_TYPE", productDetail.getProductType());
        bundle.putLong("KEY_PRODUCT_ID", productDetail.getProductId());
        bundle.putParcelable("KEY_PVMAP", pvMapSku);

        if (null != templateNo) {
            bundle.putString("TEMPLATE_ID", templateNo);
        }
        if (modelItem.isImageCustomize()) {
            CustomSize size = modelItem.parsSize();
            if (null != size) {
                bundle.putParcelable("PRINT_SIZE_TYPE", size);
            }
        }

        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startProductWithProp(final Context context,
                                            final String productType,
                                            final long productId
            , ProductDetail.CustomProp model
            , String templateNo) {
        if (null == context || null == productType || null == model) {
            return;
        }
        PickerSession.getInstance().reset();
        Bundle bundle = new Bundle(8);
        bundle.putInt("LIMIT_NUMBER_MIN", model.getImageCountMin());
        bundle.putInt("LIMIT_NUMBER_MAX", model.getImageCountMax());
        bundle.putString("KEY_PRODUCT_TYPE", productType);
        bundle.putLong("KEY_PRODUCT_ID", productId);
        if (null != templateNo) {
            bundle.putString("TEMPLATE_ID", templateNo);
        }
        // Music album types always use the album size, whatever the property says.
        if (AppConstants.isMusicAlbumType(productType)) {
            bundle.putParcelable("PRINT_SIZE_TYPE", CustomSize.AlbumSize);
        } else if (model.isImageCustomize()) {
            CustomSize size = model.parsSize();
            if (null != size) {
                bundle.putParcelable("PRINT_SIZE_TYPE", size);
            }
        }
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startProduct(final Context context, final String productType, final long productId,
                                    int minCount, int maxCount, CustomSize pixel) {
        // All three of context, product type and size are required.
        if (null == context || null == productType || pixel == null) {
            return;
        }
        PickerSession.getInstance().reset();
        Bundle bundle = new Bundle(8);
        bundle.putString("KEY_PRODUCT_TYPE", productType);
        bundle.putLong("KEY_PRODUCT_ID", productId);
        bundle.putInt("LIMIT_NUMBER_MAX", maxCount);
        bundle.putInt("LIMIT_NUMBER_MIN", minCount);

        bundle.putParcelable("PRINT_SIZE_TYPE", pixel);
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    //下一步
    private void onSubmitClick() {
        // Return mode copies the strip into the session and returns file-scheme paths; returnPaths
        // quietly does nothing if the strip is below the minimum.
        if (isReturn) {
            if (selectedAdapter.getItems() != null) {
                ArrayList<String> newPaths = new ArrayList<String>();
                appSelection.selectedAssets.clear();
                for (Asset it2 : selectedAdapter.getItems()) {
                    appSelection.selectedAssets.add(it2);
                    // The universal image loader scheme wrapper turns each plain path into a file
                    // URI string for the caller.
                    newPaths.add(ImageDownloader.Scheme.FILE.wrap(it2.file()));
                }
                this.returnPaths(newPaths);
            }
        } else {
            submitSelection();
        }
    }

    /**
     * True for every non-print product and for print in return or album-change mode; plain print
     * picking is the one case that shows the mode view and free-shipping tips.
     */
    private boolean isMultiPickMode() {
        return !isPrintProduct() || this.isReturn || this.isAlbumChangeImage;
    }

    /**
     * Bridges PhotoLibrary events to this activity; loading and hiding go through the handler,
     * while folder lists go straight to the adapters.
     */
    private class ImageQueryCallback implements PhotoLibrary.PhotoListener {
        protected final String tag = PhotoLibrary.class.getSimpleName();

        @Override
        public void onRequest() {
            AppLogger.logDebug(tag, "onQueryPermissionDenied");
        }

        @Override
        public void onUpdated() {
            AppLogger.logDebug(tag, "onQueryEnd");
            // If no folder list has arrived yet, the update asks for photos again; otherwise it
            // only hides the loading cover.
            if (null == folderList) {
                AppLogger.logDebug(tag, "getImageFolder2");
                PhotoLibrary.requestPhotos(queryCallback, false, false);
            } else {
                mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
            }
        }

        @Override
        public void onFoldersChanged(ArrayList<PictureFolder> newFolders) {
            AppLogger.logDebug(tag, "onFolderChanged");
            // The pending flag makes onLoaded also send the screen back to the folder list, since
            // the shown folder may be gone.
            isFolderQueryPending = true;
            this.onLoaded(newFolders);
        }

        @Override
        public void onEmpty() {
            AppLogger.logDebug(tag, "onQueryError");
            if (null == folderAdapter) return;
            // An empty library clears folders and the strip, since no picked path can still exist.
            folderList = null;
            folderAdapter.setFolders(null);
            folderAdapter.notifyDataSetChanged();

            selectedAdapter.clear();
            if (isFolderQueryPending) {
                isFolderQueryPending = false;
                resetFolderView();
            }
            if (null != mHandler) {
                mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
            }
        }

        @Override
        public void onLoading() {
            AppLogger.logDebug(tag, "onQueryLoading");
            if (null != mHandler)
                mHandler.sendEmptyMessage(MSG_SHOW_LOADING_VIEW);
        }

        @Override
        public void onStart() {
            AppLogger.logDebug(tag, "onQueryBegin");
        }

        @Override
        public void onLoaded(ArrayList<PictureFolder> newFolders) {
            AppLogger.logDebug(tag, "onQuerySuccess");

            // The change observer is registered only while the activity is alive and the library
            // reports many images.
            if (!PickerActivity.this.isFinishing() && !PickerActivity.this.isDestroyed() && PhotoLibrary.hasManyImages()) {
                PhotoLibrary.registerObserver();
            }
            // A null adapter means views are not built, so only the cover is hidden.
            if (null == folderAdapter) {
                mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
                return;
            }
            if (newFolders != null) {
                // The raw list is filtered before display; a null list leaves the current folders
                // in place.
                folderList = filterFolderList(newFolders);
                folderAdapter.setFolders(folderList);
                folderAdapter.notifyDataSetChanged();
            }
            if (isFolderQueryPending) {
                isFolderQueryPending = false;
                resetFolderView();
            }
            mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
        }
    }

    /**
     * Reads what the start methods and onSaveInstanceState write. Missing ints fall back to -1 or
     * 0, missing booleans to false, and a missing print size to null, which onCreate replaces.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        this.productDetail = savedInstanceState.getParcelable("KEY_PRODUCT_DETAIL");
        this.productType = savedInstanceState.getString("KEY_PRODUCT_TYPE");
        this.productId = savedInstanceState.getLong("KEY_PRODUCT_ID");
        this.pvMapSku = savedInstanceState.getParcelable("KEY_PVMAP");

        this.printLayout = savedInstanceState.getInt("PRINT_LAYOUT", -1);

        this.categoryType = savedInstanceState.getString("CATEGORY_TYPE");
        this.templateId = savedInstanceState.getString("TEMPLATE_ID");

        this.limitMax = savedInstanceState.getInt("LIMIT_NUMBER_MAX", -1);
        this.limitMin = savedInstanceState.getInt("LIMIT_NUMBER_MIN", -1);
        this.limitVipMax = savedInstanceState.getInt("LIMIT_NUMBER_VIP_MAX", -1);
        this.templateMax = savedInstanceState.getInt(EXTRA_TEMPLATE_MAX, -1);
        this.templateVipMax = savedInstanceState.getInt(EXTRA_TEMPLATE_VIP_MAX, -1);
        this.printSize = savedInstanceState.getParcelable("PRINT_SIZE_TYPE");

        this.isReturn = savedInstanceState.getBoolean(EXTRA_IS_RETURN);
        this.isShowNumber = savedInstanceState.getBoolean(EXTRA_IS_SHOW_NUMBER);
        this.isEditImage = savedInstanceState.getBoolean(EXTRA_EDIT_IMAGE_FLAG);
        this.albumWorkNo = savedInstanceState.getString(EXTRA_ALBUM_WORK_NO);

        this.isAlbumChangeImage = savedInstanceState.getBoolean(EXTRA_ALBUM_CHANGE_IMAGE);

        this.groupId = savedInstanceState.getLong("EXTRA_GROUP_ID");
        this.publishToGroup = savedInstanceState.getBoolean("EXTRA_PUBLISH_TO_GROUP");
        this.skuId = savedInstanceState.getLong(EXTRA_SKU_ID);

        this.bookTexture = savedInstanceState.getInt("EXTRA_BOOK_TEXTURE");
        this.editAsset = savedInstanceState.getParcelable(EXTRA_EDIT_ASSET);
        this.cropWidth = savedInstanceState.getInt(EXTRA_CROP_WIDTH, 0);
        this.cropHeight = savedInstanceState.getInt(EXTRA_CROP_HEIGHT, 0);
        this.initCropWidth = savedInstanceState.getInt(EXTRA_INIT_CROP_WIDTH, 0);
        this.initCropHeight = savedInstanceState.getInt(EXTRA_INIT_CROP_HEIGHT, 0);

        this.showWorksAfterCreate = savedInstanceState.getBoolean(EXTRA_SHOW_WORKS_AFTER_CREATE);

        this.musicId = savedInstanceState.getLong(EXTRA_MUSIC_ID);
        this.qualityLevel = savedInstanceState.getInt(EXTRA_QUALITY_LEVEL, QUALITY_UNSET);
        templateDetail = savedInstanceState.getParcelable(EXTRA_TEMPLATE_DETAIL);
        this.showAnimateImage = savedInstanceState.getBoolean(EXTRA_SHOW_ANIMATE_IMAGE);
    }

    /**
     * The selection itself is not saved; onCreate rebuilds the strip from the PickerSession
     * singleton.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("PRINT_LAYOUT", this.printLayout);

        outState.putInt("LIMIT_NUMBER_MAX", this.limitMax);
        outState.putInt("LIMIT_NUMBER_MIN", this.limitMin);
        outState.putInt("LIMIT_NUMBER_VIP_MAX", this.limitVipMax);
        outState.putInt(EXTRA_TEMPLATE_MAX, this.templateMax);
        outState.putInt(EXTRA_TEMPLATE_VIP_MAX, this.templateVipMax);

        if (this.productDetail != null) outState.putParcelable("KEY_PRODUCT_DETAIL", productDetail);
        if (null != this.productType) outState.putString("KEY_PRODUCT_TYPE", productType);
        outState.putLong("KEY_PRODUCT_ID", productId);
        if (null != this.pvMapSku) outState.putParcelable("KEY_PVMAP", pvMapSku);

        outState.putParcelable("PRINT_SIZE_TYPE", this.printSize);

        if (null != this.categoryType) outState.putString("CATEGORY_TYPE", categoryType);
        if (null != this.templateId) outState.putString("TEMPLATE_ID", this.templateId);

        outState.putBoolean(EXTRA_IS_RETURN, this.isReturn);
        outState.putBoolean(EXTRA_IS_SHOW_NUMBER, this.isShowNumber);

        outState.putBoolean(EXTRA_EDIT_IMAGE_FLAG, this.isEditImage);
        outState.putBoolean(EXTRA_ALBUM_CHANGE_IMAGE, this.isAlbumChangeImage);

        outState.putLong("EXTRA_GROUP_ID", this.groupId);
        outState.putBoolean("EXTRA_PUBLISH_TO_GROUP", this.publishToGroup);
        outState.putLong(EXTRA_SKU_ID, this.skuId);

        outState.putInt("EXTRA_BOOK_TEXTURE", this.bookTexture);
        outState.putParcelable(EXTRA_EDIT_ASSET, this.editAsset);

        outState.putInt(EXTRA_CROP_WIDTH, cropWidth);
        outState.putInt(EXTRA_CROP_HEIGHT, cropHeight);
        outState.putInt(EXTRA_INIT_CROP_WIDTH, initCropWidth);
        outState.putInt(EXTRA_INIT_CROP_HEIGHT, initCropHeight);

        outState.putBoolean(EXTRA_SHOW_WORKS_AFTER_CREATE, this.showWorksAfterCreate);

        outState.putLong(EXTRA_MUSIC_ID, musicId);

        outState.putInt(EXTRA_QUALITY_LEVEL, qualityLevel);
        outState.putParcelable(EXTRA_TEMPLATE_DETAIL, templateDetail);

        outState.putBoolean(EXTRA_SHOW_ANIMATE_IMAGE, this.showAnimateImage);

        super.onSaveInstanceState(outState);
    }

    //按规则过滤相册
    private ArrayList<PictureFolder> filterFolderList(ArrayList<PictureFolder> folders) {
        ArrayList<PictureFolder> newFolderList = new ArrayList<>();
        if (null == folders) {
            return newFolderList;
        }
        for (PictureFolder item : folders) {
            if (null == item.images || item.images.isEmpty()) {
                continue;
            }
            if (item.isLomo() && !this.isLomoFlowEnabled()) continue;
            if (item.isCollage() && !this.isCardFlowEnabled()) continue;

            if (item.isAll()) {
                //全部照片中只保留像素满足的
                PictureFolder tempFolder = new PictureFolder(item.getKey(), item.getDate(), item.getName(), item.getPath(), null);
                ArrayList<ImageItem2> keptImages = new ArrayList<>();
                for (ImageItem2 image : item.images) {
                    if (null == image) continue;
                    if (!this.isCardFlowEnabled() && image.isCollage()) continue;
                    if (!this.isLomoFlowEnabled() && image.isLomo()) continue;
                    if (!this.showAnimateImage && image.isGif()) continue;

                    int sizeType = printSize.calculateSizeType(image.getWidth(), image.getHeight());
                    if (sizeType != 2 && sizeType != 1) continue;
                    keptImages.add(image);
                }
                tempFolder.images = keptImages;
                newFolderList.add(tempFolder);
                continue;
            }
            if (!this.showAnimateImage) {
                //排除动图
                PictureFolder tempFolder = new PictureFolder(item.getKey(), item.getDate(), item.getName(), item.getPath(), null);
                ArrayList<ImageItem2> keptImages = new ArrayList<>();
                for (ImageItem2 image : item.images) {
                    if (image.isGif()) continue;
                    keptImages.add(image);
                }
                if (!keptImages.isEmpty()) {
                    tempFolder.images = keptImages;
                    newFolderList.add(tempFolder);
                }
                continue;
            }
            newFolderList.add(item);
        }
        return newFolderList;
    }

    private View selectedLayout;
    private TextView selectTipView;
    private RequestManager glide;
    /**
     * Guards the read of currentFolder in ImageLoadThread.
     */
    private final Object folderLock = new Object();

    /**
     * Viewer fragment, found by its class-name tag after recreation and reused instead of added
     * again.
     */
    private ImageDetailFragment folderFragment;
    /**
     * Set by a folder tap; ImageLoadThread reads it and handleBack keys saved scroll positions by
     * it.
     */
    private PictureFolder currentFolder;

    //相册选择
    private AdapterView.OnItemClickListener folderItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
            // Taps within 500 ms of the last accepted one are ignored, so a double tap starts only
            // one loader.
            if (System.currentTimeMillis() - lastClickTime < 500L) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            onFolderItemClick(view);
        }
    };

    /**
     * A photo tap toggles selection, a header tap toggles its whole section, and the check
     * callback opens the viewer.
     */
    private PickerAdapter.OnItemActionListener folderAdapterListener = new PickerAdapter.OnItemActionListener() {

        @Override
        public void onImageClick(PickerAdapter.ImageHolder holder, int position, Asset asset) {
            toggleAsset(holder, asset);
        }

        @Override
        public void onHeaderClick(PickerAdapter.HeaderHolder holder, PickerAdapter.Section section) {
            selectFolderAssets(holder, section);
        }

        @Override
        public void onCheckClick(PickerAdapter.ImageHolder holder, int position, Asset asset) {
            onFolderPhotoClick(holder, position, asset);
        }
    };

    private SelectedAssetAdapter.OnItemActionListener selectedListener = new SelectedAssetAdapter.OnItemActionListener() {
        @Override
        public void onDataChanged() {
            // Only return mode with a max keeps the next button in step with the strip; single
            // pick has no next button.
            if (isReturn && limitMax > 0) {
                if (isNextHidden()) {
                    return;
                }
                updateNextState();
            }
        }

        @Override
        public void onItemDelete(View view, int position, Asset asset) {
            // The flag is cleared before removal so the grid cell shows unpicked on refresh.
            asset.isSeleted = false;
            selectedAdapter.removeAt(position);
            notifyItemRangeChanged(0);
            updateSelectionTipText();
        }

        @Override
        public void onItemClick(View view, int position, Asset asset) {
            // Return mode opens the picked photos in ImageDetailActivity; otherwise the viewer
            // opens at this strip position with animation.
            if (isReturn) {
                openImageDetail(position);
            } else {
                selectedAsset = asset;
                showFolderFragmentAt(position, true);
            }
        }
    };

    /**
     * Removes strip items whose path no longer appears in any loaded folder and notifies only if
     * something went; with folderList null every item counts as missing.
     */
    private void removeMissingAssets() {
        if (selectedAdapter != null) {
            boolean needUpdate = false;
            ArrayList<Asset> assets = selectedAdapter.getItems();
            if (assets != null) {
                for (Iterator<Asset> it = assets.iterator(); it.hasNext(); ) {
                    Asset it2 = it.next();
                    String path = it2.file();
                    if (TextUtils.isEmpty(path) || !assetExists(path)) {
                        AppLogger.logWarn(TAG, "移除不存在的图片：" + path);
                        it.remove();
                        needUpdate = true;
                    }
                }
            }
            if (needUpdate) {
                selectedAdapter.notifyDataSetChanged();
            }
        }
    }

    //全选或全部取消
    private void selectAll(boolean checked) {
        // Select-all is disabled in single-pick mode.
        if (this.isNextHidden()) return;

        pendingAssets.clear();
        filteredAssets.clear();
        try {
            // Keeps the loading cover up until the finally block clears the flag and posts the
            // hide message.
            isQuerying = true;
            ArrayList<Asset> assets = photoGridAdapter.getAssets();

            if (!checked) {
                // Deselect touches only picked assets of the shown folder; picks from other
                // folders stay in the strip.
                for (Asset it : assets) {
                    if (!it.isSeleted) continue;
                    it.isSeleted = false;
                    selectedAdapter.removeByFilePathWithoutItemNotify(it.file());
                }
                mHandler.sendEmptyMessage(MSG_DESELECT_ALL_DONE);
                return;
            }

            int totalCount = selectedAdapter.getCount();
            // Already at the max: nothing is added, but the done message still refreshes the view.
            if (limitMax > 0 && totalCount >= limitMax) {
                mHandler.sendEmptyMessage(MSG_SELECT_ALL_DONE);
                return;
            }

            ArrayList<Asset> newAssets = new ArrayList<>();
            // Only size check 2 is added directly; 1 is held in pendingAssets for the dialog, and
            // any other result is counted as filtered. With max 100, 90 picked and 25 fitting
            // photos, the first 10 fitting ones are added, then the loop stops at the next fitting
            // photo, so only photos before it are held or counted.
            for (Asset it : assets) {
                if (it.isSeleted) continue;
                int ok = printSize.calculateSizeType(it.getSrcWidth(), it.getSrcHeight());
                if (ok != 2) {
                    if (ok == 1) pendingAssets.add(it);
                    else filteredAssets.add(it);
                } else {
                    if (this.limitMax > 0 && totalCount >= this.limitMax) {
                        break;
                    }
                    totalCount++;
                    it.isSeleted = true;
                    newAssets.add(it);
                }
            }
            // One prepend for the batch instead of one notification per asset.
            selectedAdapter.prependAssets(newAssets);
            mHandler.sendEmptyMessage(MSG_SELECT_ALL_DONE);
        } catch (Exception e) {
            e.printStackTrace();
            // Even on an exception the matching done message refreshes the view.
            if (checked) mHandler.sendEmptyMessage(MSG_SELECT_ALL_DONE);
            else mHandler.sendEmptyMessage(MSG_DESELECT_ALL_DONE);
        } finally {
            isQuerying = false;
            mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
        }
    }

    //添加或移除一张照片
    private void toggleAsset(PickerAdapter.ImageHolder holder, Asset asset) {
        // Toggles one asset; size check 2 adds it directly, 1 adds it with a warning for print, 4
        // rejects it as too large, and other values reject it as too small.
        if (asset == null) {
            return;
        }

        try {
            int selectCount = this.selectedAdapter.getCount();

            // The cap is checked only when adding; removing always works.
            if (!asset.isSeleted && this.isSelectionFull(selectCount)) {
                this.showMaxLimitTip();
                return;
            }

            if (!asset.isSeleted) {
                int sizeType = printSize.calculateSizeType(asset.getSrcWidth(), asset.getSrcHeight());

                // Single pick in return mode finishes with this one asset if its size check is 1
                // or 2.
                if (isReturn && this.isNextHidden()) {
                    //单张照片直接返回
                    if (sizeType == 2 || sizeType == 1) {
                        returnAsset(asset);
                    } else {
                        this.showToast("照片像素过低，影响展示质量，无法选择");
                    }
                    return;
                }

                // Album change selects a fitting photo and submits right away, so one tap
                // completes the replacement.
                if (isAlbumChangeImage) {
                    if (sizeType == 2 || sizeType == 1) {
                        asset.isSeleted = true;
                        selectedAdapter.prependAsset(asset);
                        selectedGrid.scrollToPosition(0);
                        this.notifyAssetSelected(holder, asset);
                        this.submitSelection();
                    } else {
                        this.showToast("照片像素过低，影响展示质量，无法选择");
                    }
                    return;
                }

                if (2 == sizeType) {
                    asset.isSeleted = true;
                    selectedAdapter.prependAsset(asset);
                    selectedGrid.scrollToPosition(0);
                    this.notifyAssetSelected(holder, asset);
                } else if (1 == sizeType) {
                    // For print products the first low-quality pick shows a one-time tip, but the
                    // photo is still added.
                    if (needsQualityCheck()) {
                        showFirstAlter();
                    }
                    asset.isSeleted = true;
                    selectedAdapter.prependAsset(asset);
                    selectedGrid.scrollToPosition(0);
                    this.notifyAssetSelected(holder, asset);
                } else if (4 == sizeType) {
                    this.showToast("照片过大，无法处理!");
                } else if (this.isMultiPickMode()) {
                    this.showToast("照片像素过低，影响展示质量，无法选择");
                } else {
                    this.showToast("像素不足,不能冲印,请选择小尺寸相纸");
                }
            } else {
                asset.isSeleted = false;
                selectedAdapter.removeByFilePath(asset.file());
                this.notifyAssetSelected(holder, asset);
            }
            updateSelectionTipText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning the option off always works; turning it on needs a VIP account and otherwise opens
     * the VIP page without changing the level.
     */
    private void toggleHighQuality() {
        if (highQualityView.isSelected()) {
            this.qualityLevel = QUALITY_NORMAL;
            if (AppConstants.isTextAlbumType(productType)) {
                PickerActivity.savedQualityLevel = qualityLevel;
            }
            highQualityView.setSelected(false);
            return;
        }
        Account account = AccountManager.getInstance().getUserObject();
        if (account != null && account.isVip()) {
            this.qualityLevel = QUALITY_HIGH;
            if (AppConstants.isTextAlbumType(productType)) {
                PickerActivity.savedQualityLevel = qualityLevel;
            }
            highQualityView.setSelected(true);
            return;
        }
        openVipPage();
    }

    //查看大图
    private void onFolderPhotoClick(PickerAdapter.ImageHolder holder, int pos, Asset asset) {
        // The viewer position is the asset's index in the grid list, -1 if it is absent.
        this.selectedAsset = asset;
        showFolderFragmentAt(photoGridAdapter.getAssets().indexOf(asset), false);
    }

    //选择或取消分组内的全部照片
    private void selectFolderAssets(PickerAdapter.HeaderHolder holder, PickerAdapter.Section section) {
        // If the whole section is picked, every asset in it is removed; otherwise the unpicked
        // fitting ones are added until the cap. E.g. 12 unpicked, 2 failing the size check, and
        // room for 6: 6 are added and the loop stops at the cap.
        if (null == section) return;
        if (this.isNextHidden()) return;

        boolean checked = PickerAdapter.isSectionSelected(section);

        int count = selectedAdapter.getCount();
        int unfitted = 0;
        boolean limitReached = false;
        for (Asset it : section.assets) {
            if (checked) {
                it.isSeleted = false;
                selectedAdapter.removeByFilePath(it.file());
                continue;
            }
            if (it.isSeleted) continue;
            int sizeType = printSize.calculateSizeType(it.getSrcWidth(), it.getSrcHeight());
            if (2 != sizeType && 1 != sizeType) {
                unfitted++;
                continue;
            }
            if (isSelectionFull(count)) {
                this.showMaxLimitTip();
                limitReached = true;
                break;
            }

            count++;
            it.isSeleted = true;
            selectedAdapter.prependAssetWithoutNotify(it);
        }

        // The too-small count is shown only for print products, and not once the cap stopped the
        // loop.
        if (!limitReached && this.needsQualityCheck() && unfitted > 0) {
            showToastLong("提示：有" + String.valueOf(unfitted) + "张照片未达张照片像素");
        }
        // Passing the section size limits the refresh below the visible range to that many items.
        notifyItemRangeChanged(section.assets.size());

        selectedAdapter.notifyDataSetChanged();
        updateSelectionTipText();
        if (!checked) {
            selectedGrid.scrollToPosition(0);
        }
    }

    /**
     * Holds the first_alter_photo flag read by showFirstAlter, which defaults to true.
     */
    private SharedPreferences preferences;

    private void notifyAssetSelected(PickerAdapter.ImageHolder holder, Asset asset) {
        // Without a holder (viewer or batch callers) the visible range is refreshed; with one,
        // that cell is updated and visible headers re-bound.
        if (null == holder) {
            this.notifyItemRangeChanged(0);
        } else {
            PickerAdapter.updateSelectState(holder, asset);
            refreshVisibleItems();
        }
    }

    //刷新可见的分组标题
    private void refreshVisibleItems() {
        // Section headers show whether their section is fully picked, so each visible header is
        // re-bound after a change.
        int childCount = photoGrid.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View visibleChild = photoGrid.getChildAt(i);
            if (visibleChild != null) {
                RecyclerView.ViewHolder visibleHolder = photoGrid.getChildViewHolder(visibleChild);
                if (visibleHolder instanceof PickerAdapter.HeaderHolder) {
                    int position = visibleHolder.getAdapterPosition();
                    photoGridAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Refreshes selection marks in the visible range, then notifies items after it: hasCount of
     * them, or all the rest when hasCount is 0. With 200 items, visible 10..39 and hasCount 0,
     * items 40..199 (160) are notified.
     */
    private void notifyItemRangeChanged(int hasCount) {
        LinearLayoutManager layoutManager = gridLayoutManager;
        if (layoutManager == null) return;

        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = this.gridLayoutManager.findLastVisibleItemPosition();
        // No visible range yet, or a missing visible holder below, falls back to a full refresh.
        if (-1 == firstPosition || -1 == lastPosition) {
            photoGridAdapter.notifyDataSetChanged();
            return;
        }
        for (int i = firstPosition; i <= lastPosition; i++) {
            RecyclerView.ViewHolder holder = photoGrid.findViewHolderForAdapterPosition(i);
            if (null == holder) {
                photoGridAdapter.notifyDataSetChanged();
                break;
            }
            if (holder instanceof PickerAdapter.ImageHolder) {
                this.photoGridAdapter.refreshSelectState((PickerAdapter.ImageHolder) holder);
            } else if (holder instanceof PickerAdapter.HeaderHolder) {
                int pos = holder.getAdapterPosition();
                photoGridAdapter.notifyItemChanged(pos);
            }
        }
        if (lastPosition < this.photoGridAdapter.getItemCount() - 1) {
            if (hasCount > 0) this.photoGridAdapter.notifyItemRangeChanged(lastPosition + 1, hasCount);
            else this.photoGridAdapter.notifyItemRangeChanged(lastPosition + 1, photoGridAdapter.getItemCount() - lastPosition - 1);
        }
    }

    /**
     * First visible grid position per folder, saved in handleBack and used again when that
     * folder's assets load.
     */
    private LinkedHashMap<PictureFolder, Integer> folderScrollPositions = new LinkedHashMap<>();

    private void showFolderFragmentAt(int position, boolean animate) {
        // Fragment transactions are skipped when the activity cannot safely change its UI.
        if (!isActiveForUi()) return;

        String tag = ImageDetailFragment.class.getName();
        this.folderFragment = (ImageDetailFragment) getSupportFragmentManager().findFragmentByTag(tag);

        // The viewer's button uses the next button's text, falling back to "确定" before the views
        // exist.
        String tip = null == nextButton ? "确定" : nextButton.getText().toString();
        if (folderFragment != null) {
            getSupportFragmentManager().beginTransaction().show(folderFragment).commit();
            folderFragment.setData(tip, position, animate, this.showAnimateImage);
            return;
        }
        this.folderFragment = ImageDetailFragment.newInstance(tip, position, animate, this.showAnimateImage);
        getSupportFragmentManager().beginTransaction().replace(R.id.detail_layout, folderFragment, tag).commit();
    }

    private void hideDetailFragment() {
        if (!isActiveForUi()) return;
        if (folderFragment != null && folderFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(folderFragment).commit();
        }
    }

    private void openVipWebView(Account a) {
        if (a == null || TextUtils.isEmpty(a.getVipUrl())) {
            return;
        }
        Intent intent = WebViewActivity.newVipIntent(this, a.getVipUrl());
        if (null == intent) return;
        startActivityForResult(intent, REQUEST_WEBVIEW);
    }

    /**
     * In return mode the button reads "完成" and is enabled once the strip reaches limitMin; with
     * min 3 and 2 picked it stays disabled. The state is mirrored to the viewer.
     */
    private void updateNextState() {
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText("完成");
        if (limitMin > 0) {
            if (selectedAdapter.getCount() < this.limitMin) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
            }
        } else {
            nextButton.setEnabled(true);
        }
        if (folderFragment != null) {
            folderFragment.setNextEnabled(nextButton.isEnabled());
        }
    }

    /**
     * Returns an empty builder for empty text, otherwise the whole text underlined.
     */
    private CharSequence underlinedText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (TextUtils.isEmpty(text)) {
            return builder;
        }

        builder.append(text);
        builder.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Fixed counts (min equals max) ask for that number and then show progress; multi-pick shows
     * "添加(k/max)" when both limits are set; plain print shows the free-shipping tip, e.g. 30
     * picked gives 90 more. The VIP tip shows only when a larger VIP cap exists and the user is
     * not VIP.
     */
    private void updateSelectionTipText() {
        if (selectedAdapter.getCount() <= 0) {
            if (this.limitMin > 0 && this.limitMin == this.limitMax) {
                selectTipView.setText("");
                packageTipText.setText("(请选择" + this.limitMin + "张)");
            } else if (this.isMultiPickMode()) {
                selectTipView.setText("");
                if (limitMin > 0 && this.getMaxCount() > 0) {
                    packageTipText.setText(Html.fromHtml("<font color='#858585'>添加</font>(" + "0" + "/" + this.getMaxCount() + ")"));
                } else {
                    packageTipText.setText("");
                }
            } else if (isPrintProduct()) {
                selectTipView.setText(R.string.activity_select_pick_photo);
                packageTipText.setText("(包邮提示：再选择120张，即可免运费)");
            }
        } else {
            selectTipView.setText("");
            if (this.limitMin > 0 && this.limitMin == this.limitMax) {
                packageTipText.setText(Html.fromHtml("<font color='#858585'>添加</font>(" + selectedAdapter.getCount() + "/" + this.getMaxCount() + ")"));
            } else if (this.isMultiPickMode()) {
                if (limitMin > 0 && this.getMaxCount() > 0) {
                    packageTipText.setText(Html.fromHtml("<font color='#858585'>添加</font>(" + selectedAdapter.getCount() + "/" + this.getMaxCount() + ")"));
                } else {
                    packageTipText.setText("");
                }
            } else if (isPrintProduct()) {
                if (selectedAdapter.getCount() < FREE_SHIPPING_COUNT) {
                    int needCount = FREE_SHIPPING_COUNT - selectedAdapter.getCount();
                    packageTipText.setText("(包邮提示：再选择" + needCount + "张，即可免运费)");
                } else {
                    packageTipText.setText("(包邮提示：恭喜你，本订单免运费)");
                }
            }
        }

        if (limitMax > 0 && limitVipMax > limitMax) {
            //非会员时提示开通会员
            Account a = AccountManager.getInstance().getUserObject();
            if (a != null && a.isVip()) {
                vipTipView.setVisibility(View.GONE);
            } else {
                if (this.vipSelectableCount > 0) {
                    vipTipView.setText(underlinedText("开通会员,可选" + vipSelectableCount + "张"));
                } else {
                    vipTipView.setText(underlinedText("开通会员,可选" + this.getVipMaxLimit() + "张"));
                }
                vipTipView.setVisibility(View.VISIBLE);
            }
        } else {
            vipTipView.setVisibility(View.GONE);
        }
        this.highQualityView.setSelected(QUALITY_HIGH == this.qualityLevel);
        // The high-quality option shows only for text albums while the feature flag is off.
        if (isHighQualityEnabled && !FeatureFlags.isEnabled()) {
            highQualityView.setVisibility(View.VISIBLE);
        } else {
            highQualityView.setVisibility(View.GONE);
        }
    }

    /**
     * VIP users get the VIP cap when it is positive and above the normal one; everyone else gets
     * limitMax. With max 50 and VIP 100: VIP 100, others 50.
     */
    private int getMaxCount() {
        int countMax = this.limitMax;
        if (countMax >= 0 && this.limitVipMax > 0 && this.limitVipMax > countMax) {
            Account a = AccountManager.getInstance().getUserObject();
            if (a != null && a.isVip()) {
                return this.limitVipMax;
            }
            countMax = this.limitMax;
        }
        return countMax;
    }

    /**
     * Limits of 0 or less mean no cap. With max 50 and VIP 100, a VIP may submit up to 100 and
     * others up to 50.
     */
    private boolean checkSelectionLimit(int selectCount) {
        boolean ok = true;
        Account a = AccountManager.getInstance().getUserObject();
        boolean isVip = a != null && a.isVip();
        if (isVip) {
            if (this.limitVipMax > this.limitMax) {
                if (this.limitVipMax > 0) ok = selectCount <= this.limitVipMax;
            } else {
                if (this.limitMax > 0) ok = selectCount <= this.limitMax;
            }
        } else {
            if (this.limitMax > 0) ok = selectCount <= this.limitMax;
        }

        return ok;
    }

    private boolean isCalendarProduct() {
        return AppConstants.isBookType(productType);
    }

    private boolean isMusicAlbumProduct() {
        return AppConstants.isMusicAlbumType(productType);
    }

    private boolean isTuwenProduct() {
        return AppConstants.isTuwenType(productType);
    }

    private boolean isPhotoBookProduct() {
        return AppConstants.isPhotobookType(productType);
    }

    private boolean isNamecardProduct() {
        return AppConstants.isNamecardType(productType);
    }

    private boolean isTextAlbumProduct() {
        return AppConstants.isTextAlbumType(productType);
    }

    private boolean isMvProduct() {
        return AppConstants.isMvAlbumType(productType);
    }

    private boolean isPrintProduct() {
        return AppConstants.isChongyinType(productType);
    }

    /**
     * Collage folders and images are shown only for these products.
     */
    private boolean isCardFlowEnabled() {
        return isMusicAlbumProduct() || isTuwenProduct() || isMvProduct() || isNamecardProduct();
    }

    /**
     * Lomo folders and images are hidden only for text albums.
     */
    private boolean isLomoFlowEnabled() {
        return !isTextAlbumProduct();
    }

    /**
     * Drops the reference only; a thread already running still posts its result.
     */
    private void clearFolderQuery() {
        queryThread = null;
    }

    /**
     * In edit mode the photo goes to the cropper; otherwise it is returned with the current
     * quality level and the activity finishes.
     */
    private void returnAsset(@NonNull Asset asset) {
        if (this.isEditImage) {
            editAsset(asset);
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("IMAGE_ASSET", asset);
        bundle.putInt("IMAGE_QUALITY", this.qualityLevel);
        intent.putExtras(bundle);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    //创建音乐相册
    private void createAlbumFlow() {
        // Steps run in order: reuse an existing work id, then check network, login and template,
        // then block repeats with isSubmitting before asking the server for a work number.
        App app = BApp.app;
        if (app == null) {
            showToast("数据异常");
            this.finish();
            return;
        }
        // BApp.app already holding a work id skips the server and goes straight to upload.
        if (!TextUtils.isEmpty(app.getAppid())) {
            this.mHandler.sendEmptyMessage(MSG_ALBUM_APP_READY);
            createAlbumWithId(app.getAppid());
            return;
        }

        MobclickAgent.onEvent(this, "album_create");
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        //需要登录
        if (TextUtils.isEmpty(userId)) {
            // Login returns through onActivityResult, which refreshes userId; the user must submit
            // again.
            startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
            return;
        }

        if (TextUtils.isEmpty(this.templateId)) {
            showToast("模板数据错误!");
            this.finish();
            return;
        }

        if (isSubmitting) {
            return;
        }
        this.isSubmitting = true;

        // Fills the global app record with user, mode, count and template, and tags each image
        // with layout 3 and the app's uuid.
        app.setUserid(userId);
        app.setUploadMode("upload.mode.normal");
        app.setPhotocount(String.valueOf(app.appImages.size()));
        app.setTemplateno(this.templateId);
        String userid = app.getUserid();
        String noodrNO = app.getTemplateno();
        int photocout = app.appImages.size();
        String uuid = app.getUuid();
        for (Asset it : app.appImages) {
            it.setPrintLayout(3);
            it.setAppuuid(app.getUuid());
        }

        //向服务器申请作品号
        mHandler.sendEmptyMessage(MSG_ALBUM_CREATING);
        // A Retrofit client is built for each request, with Gson parsing and the shared OkHttp
        // client.
        ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://api.printshop.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(ApiService.class);

        final ActivityHolder holder = new ActivityHolder(this);
        Map<String, Object> req = DataHelper.createParams(userid);
        req.put("prodtype", "musicalbum");
        // The template number and uuid are encoded through DataHelper; the MV request sends its
        // template number as is.
        req.put("templateno", DataHelper.encode(noodrNO));
        req.put("photocount", photocout);
        req.put("random", DataHelper.encode(uuid));

        Call<ResultData<WorksItem>> call = apiService.makework(req);
        call.enqueue(new Callback<ResultData<WorksItem>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WorksItem>> call, @NonNull Response<ResultData<WorksItem>> response) {
                // Cleared before parsing, so a bad reply still allows another try.
                PickerActivity.this.isSubmitting = false;
                try {
                    ResultData<WorksItem> resultData = response.body();
                    // A missing body, a failed result or missing data all count as failure,
                    // carrying the server's result code and text when a body exists.
                    if (null == resultData || !resultData.isSuccess() || null == resultData.data) {
                        String message = null;
                        int code = RESULT_FAILED;
                        if (null != resultData) {
                            message = resultData.getResultDesc();
                            code = resultData.result;
                        }
                        Message msg = Message.obtain(mHandler, MSG_ALBUM_CREATE_FAILED, code, 0, message);
                        msg.sendToTarget();
                    } else {
                        // The server's work number becomes the app id, and the app is stored; a
                        // positive row count means it was saved and the upload can start.
                        app.setAppid(resultData.data.getWorkno());
                        app.setStatus("3004");

                        long count = TaskDatabase.getInstance(PickerActivity.this).insertApp(app);
                        if (count > 0) {
                            holder.sendEmptyMessage(MSG_ALBUM_APP_READY);
                            createAlbumWithId(app.getAppid());
                        } else {
                            holder.sendMessage(holder.obtainMessage(MSG_ALBUM_CREATE_FAILED, "存储失败!"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parsing or database exception reports failure without a reason or code.
                    holder.sendEmptyMessage(MSG_ALBUM_CREATE_FAILED);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WorksItem>> call, @NonNull Throwable t) {
                t.printStackTrace();
                PickerActivity.this.isSubmitting = false;
                holder.sendEmptyMessage(MSG_ALBUM_CREATE_FAILED);
            }
        });
    }

    //创建MV相册
    private void createMvAlbum() {
        // Same flow as createAlbumFlow, but it needs a positive music id instead of a template and
        // sends the template number only when present.
        App app = BApp.app;
        if (app == null) {
            showToast("数据异常");
            this.finish();
            return;
        }
        if (!TextUtils.isEmpty(app.getAppid())) {
            this.mHandler.sendEmptyMessage(MSG_MV_APP_READY);
            createAlbumWithId(app.getAppid());
            return;
        }

        MobclickAgent.onEvent(this, "mv_album_create");
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        //需要登录
        if (TextUtils.isEmpty(userId)) {
            startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
            return;
        }

        if (0 >= musicId) {
            showToast("数据错误!");
            this.finish();
            return;
        }

        if (isSubmitting) {
            return;
        }
        this.isSubmitting = true;

        app.setUserid(userId);
        app.setUploadMode("upload.mode.normal");
        app.setPhotocount(String.valueOf(app.appImages.size()));
        String userid = app.getUserid();
        int photocout = app.appImages.size();
        String uuid = app.getUuid();

        for (Asset it : app.appImages) {
            it.setPrintLayout(3);
            it.setAppuuid(app.getUuid());
        }

        //向服务器申请作品号
        mHandler.sendEmptyMessage(MSG_MV_CREATING);
        ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://api.printshop.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(ApiService.class);

        final ActivityHolder holder = new ActivityHolder(this);

        Map<String, Object> req = DataHelper.createParams(userid);
        req.put("prodtype", "mvalbum");
        req.put("musicid", this.musicId);
        // The template number is optional for MV albums.
        if (!TextUtils.isEmpty(this.templateId)) req.put("templateno", this.templateId);

        req.put("photocount", photocout);
        req.put("random", DataHelper.encode(uuid));

        Call<ResultData<WorksItem>> call = apiService.makework(req);
        call.enqueue(new Callback<ResultData<WorksItem>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WorksItem>> call, @NonNull Response<ResultData<WorksItem>> response) {
                PickerActivity.this.isSubmitting = false;
                try {
                    ResultData<WorksItem> resultData = response.body();
                    if (null == resultData || !resultData.isSuccess() || null == resultData.data) {
                        String message = null;
                        int code = RESULT_FAILED;
                        if (null != resultData) {
                            message = resultData.getResultDesc();
                            code = resultData.result;
                        }
                        Message msg = Message.obtain(mHandler, MSG_MV_CREATE_FAILED, code, 0, message);
                        msg.sendToTarget();
                    } else {
                        // As with music albums, the work number becomes the app id and the app
                        // must be stored before upload.
                        app.setAppid(resultData.data.getWorkno());

                        app.setStatus("3004");

                        long count = TaskDatabase.getInstance(PickerActivity.this).insertApp(app);
                        if (count > 0) {
                            holder.sendEmptyMessage(MSG_MV_APP_READY);
                            createAlbumWithId(app.getAppid());
                        } else {
                            holder.sendMessage(holder.obtainMessage(MSG_MV_CREATE_FAILED, "存储失败!"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.sendEmptyMessage(MSG_MV_CREATE_FAILED);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WorksItem>> call, @NonNull Throwable throwable) {
                throwable.printStackTrace();
                PickerActivity.this.isSubmitting = false;
                holder.sendEmptyMessage(MSG_MV_CREATE_FAILED);
            }
        });
    }

    /**
     * Linear scan of every image in every folder, so pruning the strip costs strip size times
     * library size.
     */
    private boolean assetExists(String file) {
        if (TextUtils.isEmpty(file)) return false;
        if (null == folderList) return false;
        for (PictureFolder folder : this.folderList) {
            if (folder.images == null) continue;
            for (ImageItem2 it : folder.images) {
                if (file.equals(it.getPath())) return true;
            }
        }
        return false;
    }

    /**
     * The OK callback does nothing so the user stays; the cancel callback leaves through
     * finishWithSelection.
     */
    private void confirmExit() {
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String s, String s1) {
            }

            @Override
            public void onCancelClicked(String s, String s1) {
                finishWithSelection();
            }
        };

        CustomDialogFragment.showWithListener(getSupportFragmentManager(), null,
                "返回将取消所有已选图片", "继续选图"
                , "取消并返回", false, false, listener);
    }

    /**
     * Writes the strip back to the session with isSeleted set, so a later picker on the same
     * session prefills it.
     */
    private void finishWithSelection() {
        appSelection.selectedAssets.clear();
        for (Asset it : selectedAdapter.getItems()) {
            it.isSeleted = true;
            appSelection.selectedAssets.add(it);
        }
        finish();
    }

    /**
     * True when another photo may not be added. With max 50 and VIP 100 at 50 picked: a logged-out
     * user is sent to login, a VIP may go on to 100, and others get the VIP dialog. Without a
     * larger VIP cap it is true at 50. Login and dialog are side effects, so each caller calls it
     * once per attempt.
     */
    private boolean isSelectionFull(int selectCount) {
        if (this.limitMax > 0 && selectCount >= limitMax) {
            if (this.limitVipMax > this.limitMax) {
                if (TextUtils.isEmpty(AccountManager.getInstance().getUid())) {
                    startLoginForResult(REQUEST_LOGIN);
                    return true;
                }
                Account acct = AccountManager.getInstance().getUserObject();
                if (acct != null && acct.isVip()) {
                    return selectCount >= limitVipMax;
                }
                showVipDialog(this.getMaxLimit(), this.getVipMaxLimit());
            }
            return true;
        }
        return false;
    }

    private void showPhoneBindDialog() {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                goLoginActivity();
            }

            @Override
            public void onCancel() {
            }
        };
        new ConfirmDialog(this,
                "必须绑定手机号码才能制作\n是否绑定手机号码?"
                , "取消", "绑定", listener).show();
    }

    /**
     * Returns whether the code was handled; only server code 51 opens the phone-binding dialog.
     */
    private boolean handleCreateFailure(int errorCode) {
        //需要绑定手机号码
        if (51 != errorCode) return false;
        this.showPhoneBindDialog();
        return true;
    }

    private void editAsset(@NonNull Asset asset) {
        // The file must exist on disk before the cropper opens.
        if (TextUtils.isEmpty(asset.file()) || !new File(asset.file()).exists()) {
            showToast("找不到此文件!");
            return;
        }

        // Kept and saved in instance state so onActivityResult can pass it to handleEditResult
        // after recreation.
        this.editAsset = asset;

        // Positive init sizes crop at that aspect ratio; otherwise the crop is limited to
        // cropWidth by cropHeight.
        if (this.initCropWidth > 0 && this.initCropHeight > 0) {
            new ImageEditLauncher(this, REQUEST_EDIT_IMAGE).startCropWithAspectRatio(Uri.fromFile(new File(asset.file())), this.initCropWidth, this.initCropHeight);
        } else {
            new ImageEditLauncher(this, REQUEST_EDIT_IMAGE).startCropWithMaxSize(Uri.fromFile(new File(asset.file())), this.cropWidth, this.cropHeight);
        }
    }

    private void returnPaths(ArrayList<String> paths) {
        // Below limitMin the call returns quietly and the activity stays open; with no minimum
        // even a null list is returned.
        if (limitMin > 0 && (paths == null || paths.size() < limitMin)) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle(2);
        bundle.putStringArrayList("IMAGE_ASSET_LIST", paths);
        bundle.putInt("IMAGE_QUALITY", this.qualityLevel);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Confirming logs the photo count and starts createAlbumFlow; cancelling keeps the user on the
     * picker.
     */
    private void showFinishDialog(int quantity) {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                HashMap<String, String> map = new HashMap<>();
                map.put("num_total", String.valueOf(quantity));
                MobclickAgent.onEvent(PickerActivity.this, "pick_album_photo_complete", map);
                createAlbumFlow();
            }

            @Override
            public void onCancel() {
            }
        };
        String content = "共" + quantity + "张照片\r\n是否编辑完毕提交制作?";

        new ConfirmDialog(this, content, "返回编辑"
                , "制作相册", listener).show();
    }

    /**
     * Fetches the account again before deciding; a failed fetch sends logged-out users to login,
     * and VIPs get no dialog.
     */
    private void showVipDialog(int total, int vipTotal) {
        AccountManager.getInstance().requestAccount(new AccountManager.AccountListener() {
            @Override
            public void onError() {
                if (TextUtils.isEmpty(userId)) {
                    startLoginForResult(REQUEST_LOGIN);
                } else {
                    showToast("出错了!");
                }
            }

            @Override
            public void onSuccess3(Account account) {
                if (account == null) {
                    startLoginForResult(REQUEST_LOGIN);
                    return;
                }
                if (account.isVip()) {
                    return;
                }

                ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        openVipWebView(account);
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                String content = "非会员最多选" + total + "张，开通会员可选" + vipTotal + "张";
                new ConfirmDialog(PickerActivity.this, content, "暂不开通"
                        , "开通会员", listener).show();
            }
        });
    }

    /**
     * Opens the VIP page only for a loaded non-VIP account; errors lead to login or a toast.
     */
    private void openVipPage() {
        AccountManager.getInstance().requestAccount(new AccountManager.AccountListener() {
            @Override
            public void onError() {
                if (TextUtils.isEmpty(userId)) {
                    startLoginForResult(REQUEST_LOGIN);
                } else {
                    showToast("出错了!");
                }
            }

            @Override
            public void onSuccess3(Account account) {
                if (account == null) {
                    startLoginForResult(REQUEST_LOGIN);
                    return;
                }
                if (account.isVip()) {
                    return;
                }
                openVipWebView(account);
            }
        });
    }

    private void showFirstAlterDialog() {
        FragmentManager fm = getSupportFragmentManager();

        final DialogFragment dialogFragment = PhotoTipDialog.newInstance();
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        dialogFragment.show(fm, PhotoTipDialog.class.getName());
    }

    private void showFirstAlter() {
        // Asked at most once per activity, and only while the first_alter_photo preference is
        // true, which is not written here.
        if (hasAskedAlter) return;
        hasAskedAlter = true;
        boolean ask = preferences.getBoolean("first_alter_photo", true);
        if (ask) {
            this.showFirstAlterDialog();
        }
    }

    /**
     * Searches only the given copy of the selected strip.
     */
    private static Asset findAssetByPath(ArrayList<Asset> strip, String file) {
        // Returns the first strip asset whose file matches, or null for an empty path or no match.
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        for (Asset it : strip) {
            if (file.equals(it.file())) {
                return it;
            }
        }
        return null;
    }

    /**
     * Larger of template and product max, -1 if both are unset; with template 30 and limit 20 the
     * VIP dialog says 30.
     */
    private int getMaxLimit() {
        return Math.max(this.templateMax, this.limitMax);
    }

    private int getVipMaxLimit() {
        return Math.max(this.templateVipMax, this.limitVipMax);
    }

    private void goLoginActivity() {
        LoginActivity.launchIfActivity(this);
    }

    /**
     * Music album: a new work with showWorksAfterCreate opens the works list, then the uploading
     * screen. First creation also posts the event and the exit broadcast so pages registered for
     * it close. MV albums only open the uploading screen.
     */
    private void finishUpload() {
        if (isMusicAlbumProduct()) {
            if (TextUtils.isEmpty(albumWorkNo) && showWorksAfterCreate) {
                AlbumWorksActivity.start(this, "musicalbum", false);
            }

            App app = BApp.app;
            UploadingActivity.start(this, app.getProductType(), app.getAppid(), app.getCartId(), this.showWorksAfterCreate, this.qualityLevel);

            //首次制作时关闭之前的页面
            if (TextUtils.isEmpty(albumWorkNo)) {
                EventMessage.postAction("AlbumWorksCreate");
                BroadcastHelper.sendAction(this, BroadcastHelper.LocalAction.EXIT_PAGE);
            }
            finish();
        } else if (isMvProduct()) {
            App app = BApp.app;
            UploadingActivity.start(this, app.getProductType(), app.getAppid(), app.getCartId(), this.showWorksAfterCreate, this.qualityLevel);
            finish();
        }
    }

    //在已有作品上添加或更换照片
    private void uploadAlbumPhotos() {
        // Adds photos to an existing work; it needs the bound service and a logged-in user.
        if (uploadServiceBinder == null) {
            mHandler.sendEmptyMessage(MSG_ALBUM_UPLOAD_FAILED);
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            mHandler.sendEmptyMessage(MSG_ALBUM_UPLOAD_FAILED);
            return;
        }
        prepareAppState();
        App app = BApp.app;
        app.setUserid(userId);
        app.setAppid(albumWorkNo);
        app.setOrderNo(albumWorkNo);
        // Album change replaces a photo, otherwise photos are added.
        if (isAlbumChangeImage) {
            app.setUploadMode("upload.mode.change");
        } else {
            app.setUploadMode("upload.mode.add");
        }
        for (Asset it : app.appImages) {
            it.setPrintLayout(3);
            it.setAppuuid(app.getUuid());
        }
        // The database returns the uuid under which the images were stored, or null on failure; a
        // different uuid is adopted so the app record matches the rows.
        String uuid = TaskDatabase.getInstance(this).addAppImages(app);
        if (uuid == null) {
            showToast("出错了!无法添加照片!");
            return;
        }
        if (!uuid.equals(app.getUuid())) {
            app.setUuid(uuid);
        }
        uploadService = uploadServiceBinder.getService();
        // Uploads are started again by work number, and the result message then closes the screen.
        if (uploadService.retryUploadByAppId(albumWorkNo)) {
            mHandler.sendEmptyMessage(MSG_ALBUM_UPLOAD_READY);
        } else {
            mHandler.sendEmptyMessage(MSG_ALBUM_UPLOAD_FAILED);
        }
    }

    private void prepareAppState() {
        (BApp.app = new App()).setProductType(productType);
        BApp.app.appImages.addAll(PickerSession.getInstance().selectedAssets);
        BApp.app.setUserid(userId);
        // The copied list is reversed, so appImages holds the session order back to front.
        Collections.reverse(BApp.app.appImages);
    }

    /**
     * Keeps the next button and the viewer's next button in the same state.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }
        if (folderFragment != null) {
            folderFragment.setNextEnabled(enabled);
        }
    }

    private void dismissDialog() {
        if (dialogFragment != null && dialogFragment.isVisible()) {
            dialogFragment.dismiss();
        }
        // Cleared even when the dialog was not visible, so a stale reference cannot be dismissed
        // later.
        dialogFragment = null;
    }

    //从其它页面返回后按会话重新同步已选照片
    private void syncSelectionFromSession() {
        // Rebuilds the strip from session assets still flagged as picked, then reloads the shown
        // folder so its check marks match.
        selectedAdapter.clear();
        ArrayList<Asset> assets = new ArrayList<>();
        for (Asset it : appSelection.selectedAssets) {
            if (it.isSeleted) {
                assets.add(it);
            }
        }
        selectedAdapter.prependAssets(assets);
        if (photoGridAdapter != null && viewState == VIEW_STATE_PHOTOS) {
            refreshCurrentFolder();
        }
        updateSelectionTipText();
    }

    private void refreshCurrentFolder() {
        loadFolderAssets();
    }

    private void loadFolderAssets() {
        if (currentFolder == null) {
            return;
        }
        // Shows the cover before the loader starts.
        mHandler.sendEmptyMessage(MSG_LOAD_FOLDER);
        queryThread = new ImageLoadThread(this);
        queryThread.start();
    }

    private void loadFolders() {
        // Set before the request, so permission dialogs that pause and resume the screen do not
        // ask again.
        permissionRequested = true;
        requestStoragePermission();
    }

    private void requestStoragePermission() {
        requestPermissionsFor(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                "需要申请读取相册权限以便您能够选择照片。",
                new BaseActivity.PermissionCallback() {
                    // Granted leads to the folder query; a denial is handed to the generated
                    // permission helper, and a cancel only shows a toast.
                    @Override
                    public void onGranted() {
                        queryFolders();
                    }

                    @Override
                   public void onDenied() {
                        PickerPermissions.requestStoragePermission(PickerActivity.this);
                    }

                    @Override
                    public void onCancel() {
                        showToastLong("请求授权被拒绝，无法展示照片。");
                    }
                });
    }

    /**
     * Clears held assets, the grid and the dialog, goes back to the folder list if on the grid,
     * hides the viewer, and prunes strip items missing from the new folder list.
     */
    private void resetFolderView() {
        pendingAssets.clear();
        filteredAssets.clear();
        if (photoGridAdapter != null) {
            photoGridAdapter.clear();
        }
        dismissDialog();
        if (viewSwitcher != null && viewSwitcher.getDisplayedChild() != 0) {
            viewSwitcher.setInAnimation(this, R.anim.push_left_in);
            viewSwitcher.setOutAnimation(this, R.anim.push_right_out);
            viewSwitcher.showPrevious();
            if (this.isMultiPickMode() || this.isNextHidden()) {
                titleText.setText("选择相册");
                modeView.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                modeView.setVisibility(View.GONE);
            }
            backButton.setText("");
            viewState = VIEW_STATE_FOLDERS;
        }
        hideDetailFragment();
        removeMissingAssets();
        updateSelectionTipText();
    }

    //点击放大
    private void openImageDetail(int position) {
        // Needs at least one photo and the minimum count, e.g. min 5 with 3 picked gives the
        // toast; the max check follows.
        int min = limitMin;
        int count = selectedAdapter.getCount();
        if (count <= 0) {
            return;
        }

        if (count < min) {
            showToastLong("至少选" + min + "张图片" + "\r\n已选" + count + "张");
            return;
        }

        if (!checkSelectionLimit(count)) {
            this.showMaxLimitTip();
            return;
        }

        try {
            // The session is rewritten from the strip and file-scheme paths are passed on; an OK
            // result comes back through returnPaths.
            ArrayList<String> items = new ArrayList<String>();
            appSelection.selectedAssets.clear();

            for (Asset it : selectedAdapter.getItems()) {
                if (-1 != printLayout) it.setPrintLayout(printLayout);
                it.isSeleted = true;
                appSelection.selectedAssets.add(it);
                items.add(ImageDownloader.Scheme.FILE.wrap(it.file()));
            }
            startActivityForResult(ImageDetailActivity.createIntent(this, 3, items
                    , position, false, this.productType), REQUEST_IMAGE_DETAIL);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("出错啦!");
        }
    }

    private void handleBack() {
        // On the grid, back saves the scroll position for this folder, scrolls to the top and
        // slides back to the folder list.
        if (this.viewSwitcher != null && this.viewSwitcher.getDisplayedChild() != 0) {
            if (null != photoGrid) {
                if (currentFolder != null) {
                    int pos = gridLayoutManager.findFirstVisibleItemPosition();
                    folderScrollPositions.put(currentFolder, pos);
                }
                photoGrid.scrollToPosition(0);
            }
            viewSwitcher.setInAnimation(this, R.anim.push_left_in);
            viewSwitcher.setOutAnimation(this, R.anim.push_right_out);
            viewSwitcher.showPrevious();
            if (this.isMultiPickMode() || this.isNextHidden()) {
                titleText.setText("选择相册");
                modeView.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                modeView.setVisibility(View.GONE);
            }

            backButton.setText("");
            viewState = VIEW_STATE_FOLDERS;
            return;
        }
        // On the folder list, back asks for confirmation when photos are picked; otherwise it
        // finishes and writes the strip to the session.
        if (this.selectedAdapter != null && !this.selectedAdapter.getItems().isEmpty()) {
            this.confirmExit();
        } else {
            this.finishWithSelection();
        }
    }

    private void onFolderItemClick(View view) {
        // The folder comes from the row's view tag; a missing or wrong tag is treated as bad data
        // and closes the screen.
        if (view == null || view.getTag(R.id.image_folder_data) == null
                || !(view.getTag(R.id.image_folder_data) instanceof PictureFolder)) {
            showToast("图片数据异常！");
            this.finish();
            return;
        }

        currentFolder = (PictureFolder) view.getTag(R.id.image_folder_data);
        // For print products the all-photos folder has already dropped photos that failed the size
        // check, so the user is told.
        if (currentFolder.isAll() && this.isPrintProduct()) {
            showToast("已自动过滤不能冲印的图片");
        }
        loadFolderAssets();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppConstants.logDebug(TAG, "onActivityResult,reqCode=" + requestCode + ", result=" + resultCode);
        // After preview, book or collage screens return OK, the session may have changed, so the
        // strip is rebuilt from it.
        if (requestCode == REQUEST_PRINT_PREVIEW || requestCode == REQUEST_EDIT_BOOK || requestCode == REQUEST_COLLAGE) {
            if (resultCode == RESULT_OK) {
                syncSelectionFromSession();
            }
        } else if (REQUEST_IMAGE_DETAIL == requestCode) {
            if (RESULT_OK == resultCode && intent != null) {
                returnPaths(intent.getStringArrayListExtra("IMAGE_ASSET_LIST"));
            }
        } else if (REQUEST_LOGIN == requestCode) {
            // After login the user id is refreshed; a non-VIP account is dropped back to normal
            // quality.
            if (RESULT_OK == resultCode) {
                userId = Account.getUserId();
                Account account = AccountManager.getInstance().getUserObject();
                if (account == null || !account.isVip()) {
                    qualityLevel = QUALITY_NORMAL;
                    if (AppConstants.isTextAlbumType(productType)) {
                        savedQualityLevel = qualityLevel;
                    }
                }
                updateSelectionTipText();
            }
        } else if (REQUEST_WEBVIEW != requestCode) {
            if (REQUEST_EDIT_IMAGE == requestCode) {
                if (RESULT_OK != resultCode || intent == null) {
                    // Result code 96 carries a Throwable extra that is logged before the error
                    // toast; any other non-OK result returns quietly.
                    if (96 == resultCode) {
                        try {
                            Throwable error = (Throwable) intent.getSerializableExtra("com.pririto.photoprint.Error");
                            if (error != null) {
                                AppConstants.logError(TAG, "message:" + error.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showToast("出错了!");
                    }
                    return;
                }
                ImageEditLauncher.handleEditResult(this, editAsset, intent);
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @NeedsPermission({"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void queryFolders() {
        // Shows the cover, then asks PhotoLibrary for photos; the last argument depends on whether
        // the library reports many images.
        mHandler.sendEmptyMessage(MSG_SHOW_LOADING_VIEW);
        PhotoLibrary.requestPhotos(queryCallback, true, !PhotoLibrary.hasManyImages());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the generated helper, which calls the annotated methods below.
        PickerPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void onStoragePermissionDenied() {
        showToastLong("授权被拒绝，无法读取相册!");
    }

    @OnNeverAskAgain({"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void onStorageNeverAskAgain() {
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "在设置-应用-口袋冲印-权限中开启读取相册权限，以正常使用选图功能,是否现在去设置？",
                "取消", "去设置", new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String s, String s1) {
                        // Going to settings clears permissionRequested, so onResume asks again
                        // when the user returns.
                        mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
                        AppUtils.openAppSettings(PickerActivity.this);
                        permissionRequested = false;
                    }

                    @Override
                    public void onCancelClicked(String s, String s1) {
                        mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
                    }
                });
    }

    @OnShowRationale({"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void showStorageRationale(PermissionRequest request) {
        // Proceeding hands control back to the permission request; cancelling also hides the
        // loading cover.
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "选图功能需要读写相册权限，是否允许读写相册？",
                "取消", "开始授权", new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String s, String s1) {
                        request.proceed();
                    }

                    @Override
                    public void onCancelClicked(String s, String s1) {
                        request.cancel();
                        mHandler.sendEmptyMessage(MSG_HIDE_LOADING_VIEW);
                    }
                });
    }
}
