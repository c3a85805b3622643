/*
 * Runs an e-card editor: one RecyclerView row holds the text fields, an avatar, a QR image and a
 * nested grid of up to MAX_IMAGES photos. On create it loads the field config (from cache or over
 * the network) and the current card, and the callbacks pass both into EcardContentAdapter. That
 * adapter's ECardSubmitParams is the shared state: the holder binds from it, image results are
 * written into it, and submitEcard sends it. Pickers, the camera and cropping are started with
 * request codes, and onActivityResult routes each result back into the adapter. Submission
 * callbacks post messages to messageHandler, and onMessageReceived turns them into progress dialog
 * changes, toasts or a listener call.
 */
package com.pririto.custom.ecard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.www.guideview.GuideBuilder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.adapter.ImagesAdapter;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.card.CardPreviewActivity;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.edit.ImageEditBuilder;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.ImageEditLauncher;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.upload.UploadHelper;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.ProgressDialog2;
import com.pririto.photoprint.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class EcardEditFragment2 extends BaseFragment implements CameraStoragePermissions.Target {
    private static final String TAG = "x";

    /**
     * Photo-grid cap. addImage and addImages stop at it, launchMultiPicker asks the picker only
     * for the remaining slots, and it is passed to ImagesAdapter as its maximum.
     */
    private static final int MAX_IMAGES = 9;
    /**
     * Column count of the nested photo grid, shared by its GridLayoutManager and its spacing
     * decoration.
     */
    private static final int GRID_SPAN = 4;

    /**
     * onActivityResult dispatches on these codes. REQUEST_CAMERA appends the shot to the grid.
     * REQUEST_CAMERA_ALT sends the shot on to cropping, and REQUEST_CROP then replaces the avatar.
     * REQUEST_ALBUM_SINGLE also replaces the avatar, while REQUEST_ALBUM_LARGE replaces the QR
     * image.
     */
    private static final int REQUEST_MULTI_PICK = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_ALBUM_SINGLE = 3;
    private static final int REQUEST_CAMERA_ALT = 4;
    private static final int REQUEST_CROP = 5;
    private static final int REQUEST_ALBUM_LARGE = 6;
    private static final int REQUEST_UNUSED_ONE = 1;
    private static final int REQUEST_UNUSED_SEVEN = 7;

    /**
     * Message codes for messageHandler. The submit callback in submitEcard posts success, error,
     * show-progress and step-progress messages, and onMessageReceived switches on all six codes.
     */
    private static final int MSG_UPLOAD_SUCCESS = 11;
    private static final int MSG_UPLOAD_ERROR = 12;

    private static final int MSG_SHOW_PROGRESS = 21;
    private static final int MSG_UPDATE_PROGRESS = 22;
    private static final int MSG_DISMISS_PROGRESS = 23;
    private static final int MSG_UPLOAD_FAIL_LOG = 24;

    /**
     * Bundle keys under which onSaveInstanceState stores the camera state and restoreState reads
     * it back.
     */
    private static final String TAKE_PHOTO_TYPE_KEY = "EXTRA_TAKE_PHOTO_TYPE";
    private static final String TAKE_PHOTO_FILE_KEY = "EXTRA_TAKE_PHOTO_FILE";
    /**
     * Written into backImage.ossKey by clearCoverImage when the user deletes the QR image, so the
     * submitted params carry that marker.
     */
    public static final String TAG_DELETE = "delete";

    /**
     * Receives every message built by the submit callback in submitEcard.
     */
    private final WeakMessageHandler messageHandler = new WeakMessageHandler(this);

    /**
     * Print size applied to the global print config by resetPrintConfig, and also the crop size
     * passed to the multi-picker.
     */
    private final App.PrintSizeType printSizeType = App.PrintSizeType.THREE_INCH;
    /**
     * Maximum crop bounds handed to startCropWithMaxSize after a REQUEST_CAMERA_ALT shot.
     */
    private static final float CROP_WIDTH = 750;
    private static final float CROP_HEIGHT = 750;

    /**
     * Absolute path of the pending camera output. takePhoto sets it before launching the camera,
     * and onActivityResult consumes and nulls it. It is saved in onSaveInstanceState so the path
     * survives if the fragment is recreated while the camera is open.
     */
    private String photoFilePath;
    /**
     * Set by showChooserDialog from its albumOnly flag. When true, takePhoto uses
     * REQUEST_CAMERA_ALT (crop, then avatar). When false, it uses REQUEST_CAMERA (the shot goes
     * into the grid).
     */
    private boolean takePhotoType;

    /**
     * Host activity, when it implements the interface. It is assigned in onAttach and cleared in
     * onDetach, so every use checks it for null.
     */
    private EcardEditListener editListener;

    /**
     * User id read in onCreate. loadWork needs it for loadCard, and submitEcard refuses to run
     * while it is empty.
     */
    private String accountToken;

    /**
     * Current field config. It starts as DEFAULT and is replaced by loadEcard from the cache or by
     * ecardCallback. If the cache returns null, it is null until the callback arrives.
     */
    private EcardConfig ecard = EcardConfig.DEFAULT;

    /**
     * Called with arg1 and arg2 of MSG_UPDATE_PROGRESS. The percent uses integer division, with
     * 100 as the divisor when total is zero or negative. For example, 3 and 4 give 75, 1 and 3
     * give 33, and 40 and 0 give 40. It does nothing unless showUploadDialog has created the
     * dialog.
     */
    private void updateUploadProgress(int current, int total) {
        if (uploadProgressDialog == null) {
            return;
        }

        int percent = current * 100 / (total > 0 ? total : 100);

        uploadProgressDialog.setProgress(percent, "正在提交...");
    }

    /**
     * Callbacks to the host. onSubmitSuccess delivers the card returned by a successful
     * submission, and onShowQrTip fires when the save-QR tip view is tapped.
     */
    public interface EcardEditListener {
        void onSubmitSuccess(ECard work);

        void onShowQrTip();
    }

    /**
     * 数据适配器
     */
    static class EcardContentAdapter extends RecyclerView.Adapter<ContentViewHolder> {
        /**
         * Grid adapter, shared with every ContentViewHolder. It is given submitParams.images in
         * the constructor, and each change this class makes to that list is followed by a notify
         * call on this adapter.
         */
        private ImagesAdapter<UploadHelper.ImageBean> imageAdapter;
        private ContentClickListener clickListener;
        /**
         * Once true, scheduleGuide stops posting guide attempts. showGuide sets it only after the
         * target cell is actually visible on screen.
         */
        private boolean guideShown;
        /**
         * Host activity from onAttach, cleared in onDetach. showGuide needs it for the preferences
         * and to display the guide, and does nothing while it is null or finishing.
         */
        private BaseActivity activity;
        private ECard work;
        /**
         * The single editable state of the form: grid images, frontImage (avatar), backImage (QR)
         * and info. submitEcard fills in account, card id and info on this same object and hands
         * it to ECardSubmitter.
         */
        private final ECardSubmitter.ECardSubmitParams submitParams = new ECardSubmitter.ECardSubmitParams();
        /**
         * Shared by all holders for both avatar and QR loads. Loading, empty and failed URIs all
         * show the same placeholder, and RGB_565 decoding uses half the memory of ARGB_8888.
         */
        private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)//设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_img_bg)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_img_bg)//设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(false)//是否考虑JPEG图像EXIF参数（旋转，翻转）
                .resetViewBeforeLoading(false)//设置图片在下载前是否重置，复位
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        /**
         * Implemented by the fragment's contentAdapter listener. The adapter only forwards taps,
         * and each callback decides what activity to open.
         */
        interface ContentClickListener {
            void onPickerRequested();

            void onAddImageRequested();

            void onContentChanged();

            void onChooserRequested();

            void onDeleteRequested();

            void onAlbumRequested();
        }

        /**
         * Last config given to setEcardData, reapplied on every onBindViewHolder.
         */
        private EcardConfig ecardData = EcardConfig.DEFAULT;

        /**
         * Wires the grid callbacks to submitParams and the click listener, then hands the grid its
         * image list. A null listener makes the add and item taps no-ops.
         */
        EcardContentAdapter(ContentClickListener listener) {
            this.clickListener = listener;

            imageAdapter = new ImagesAdapter<>(1, MAX_IMAGES, true);
            imageAdapter.setActionListener(new ImagesAdapter.ItemActionListener() {
                @Override
                public void onRemove(int position) {
                    // Ignores stale positions. For example, with 3 images a remove at 3 or at -1
                    // changes nothing.
                    if (position >= 0 && position < submitParams.images.size()) {
                        submitParams.images.remove(position);
                        imageAdapter.notifyItemRemoved(position);
                    }
                }

                @Override
                public void onAdd(int position) {
                    if (clickListener == null) {
                        return;
                    }

                    clickListener.onAddImageRequested();
                }

                @Override
                public void onItemClick(int position) {
                    if (clickListener == null) {
                        return;
                    }

                    clickListener.onPickerRequested();
                }
            });

            // Every bind of a grid cell tries to schedule the sort tip until guideShown becomes
            // true.
            imageAdapter.setBindListener(new ImagesAdapter.ItemBindListener() {
                @Override
                public void onBind(ImagesAdapter.ImageViewHolder holder) {
                    scheduleGuide(holder);
                }
            });
            imageAdapter.setImages(submitParams.images);
        }

        private void setActivity(BaseActivity activity) {
            this.activity = activity;
        }

        /**
         * Checks run in order: a null target, a missing or finishing activity, and a target that
         * is not visible all return without setting guideShown, so a later bind retries. Once the
         * target is visible, guideShown is set before the preference check, so binds stop trying
         * even when the tip was already shown before.
         */
        private void showGuide(View targetView) {
            if (targetView == null) {
                return;
            }

            if (activity == null || activity.isFinishing()) {
                return;
            }


            Rect targetRect = new Rect();
            if (!targetView.getGlobalVisibleRect(targetRect)) {
                return;
            }

            guideShown = true;

            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            if (!TipPreferences.shouldShowEcardImageSortTip(sp)) {
                return;
            }

            // The tip is marked as shown before it is displayed, so a later showGuide call finds
            // the preference already set and returns.
            TipPreferences.markEcardImageSortTipShown(sp);

            GuideBuilder builder = new GuideBuilder();
            builder.setTargetView(targetView).setAlpha(150)
                    .setOverlayTarget(false)
                    .setOutsideTouchable(false);
            builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                @Override
                public void onShown() {

                }

                @Override
                public void onDismiss() {

                }
            });

            builder.addComponent(new EcardEditFragment.SortTipGuide());

            com.blog.www.guideview.Guide guide = builder.createGuide();
            guide.setShouldCheckLocInWindow(false);
            guide.show(activity);

        }

        /**
         * A null holder or guideShown returns at once. Each bind before then posts its own
         * runnable, so several may run; the preference check in showGuide gates whether any of
         * them displays the tip.
         */
        private void scheduleGuide(final ImagesAdapter.ImageViewHolder holder) {
            if (holder == null) {
                return;
            }

            if (guideShown) {
                return;
            }

            // 延迟显示，等待条目布局完成
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGuideOnHolder(holder);
                }
            }, 100L);
        }

        private void onChooserClick(View v) {
            if (clickListener != null) {
                clickListener.onChooserRequested();
            }
        }

        private void onAlbumClick(View v) {
            if (clickListener != null) {
                clickListener.onAlbumRequested();
            }
        }

        private void onDeleteClick(View v) {
            if (clickListener != null) {
                clickListener.onDeleteRequested();
            }
        }

        /**
         * The save-QR tip tap is forwarded as onContentChanged, which the fragment turns into
         * editListener.onShowQrTip.
         */
        private void onEditClick(View v) {
            if (clickListener != null) {
                clickListener.onContentChanged();
            }
        }

        private void showGuideOnHolder(ImagesAdapter.ImageViewHolder holder) {
            showGuide(holder.itemView);
        }

        @NonNull
        @Override
        public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each new holder gets the shared grid adapter and image options, so there is still
            // one grid data source however many holders exist.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecard_edit_content, parent, false);
            return new ContentViewHolder(view, parent.getContext(), imageAdapter, imageOptions);
        }

        /**
         * The one holder currently attached to the window. While it is null, the update methods
         * call notifyDataSetChanged so onBindViewHolder rebinds from submitParams and ecardData
         * later, and getSelectedInfo and getCoverInfo return null.
         */
        private ContentViewHolder currentHolder;

        @Override
        public void onViewAttachedToWindow(@NonNull ContentViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            AppConstants.logInfo(TAG, "onViewAttachedToWindow");

            currentHolder = holder;
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull ContentViewHolder holder) {
            // Cleared before super so that no update during detachment goes to a holder that is
            // leaving the window.
            currentHolder = null;

            AppConstants.logInfo(TAG, "onViewDetachedFromWindow");

            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Stores the config first so a later full rebind uses it. An attached holder gets only its
         * field labels and filters refreshed, which leaves typed text untouched.
         */
        void setEcardData(EcardConfig ecard) {
            this.ecardData = ecard;

            if (currentHolder == null) {
                notifyDataSetChanged();
            } else {
                ContentViewHolder.bindEcardTo(currentHolder, ecard);
            }

        }

        /**
         * Rebuilds submitParams from the card. The grid list is cleared and refilled from
         * getPhotoList, and a null photo list leaves the grid empty. work must not be null, since
         * getPhotoList is called on it.
         */
        void setWorkData(ECard work) {
            this.work = work;

            submitParams.fillFrom(work);
            submitParams.images.clear();
            if (this.work.getPhotoList() != null) {
                for (ResUploadImage image : this.work.getPhotoList()) {
                    submitParams.images.add(new UploadHelper.ImageBean(image));
                }
            }
            imageAdapter.notifyDataSetChanged();

            if (currentHolder == null) {
                notifyDataSetChanged();
            } else {
                ContentViewHolder.bindImage(currentHolder, submitParams);
            }
        }

        void addImage(String file) {
            if (submitParams.images.size() >= MAX_IMAGES) {
                return;
            }
            if (TextUtils.isEmpty(file)) {
                return;
            }

            if (ImageDownloader.Scheme.FILE == ImageDownloader.Scheme.ofUri(file)) {
                file = ImageDownloader.Scheme.FILE.crop(file);
            }
            submitParams.images.add(new UploadHelper.ImageBean(file));
            imageAdapter.notifyDataSetChanged();
        }

        /**
         * Skips empty entries and stops at the cap. For example, with 7 images already present and
         * 4 files given, only the first 2 non-empty files are added. The grid is notified once at
         * the end.
         */
        void addImages(ArrayList<String> images) {
            if (images == null || images.isEmpty()) {
                return;
            }
            for (String file : images) {
                if (TextUtils.isEmpty(file)) {
                    continue;
                }
                if (submitParams.images.size() >= MAX_IMAGES) {
                    break;
                }
                if (ImageDownloader.Scheme.FILE == ImageDownloader.Scheme.ofUri(file)) {
                    file = ImageDownloader.Scheme.FILE.crop(file);
                }
                submitParams.images.add(new UploadHelper.ImageBean(file));
            }
            imageAdapter.notifyDataSetChanged();
        }

        /**
         * A missing or nonexistent file leaves the avatar unchanged. Otherwise frontImage is reset
         * and then pointed at the local file, and only the avatar view is reloaded when a holder
         * is attached.
         */
        void replaceEditImage(String editPicFile) {
            if (TextUtils.isEmpty(editPicFile) || !new File(editPicFile).exists()) {
                return;
            }

            submitParams.frontImage.reset();
            submitParams.frontImage.file = editPicFile;
            if (currentHolder == null) {
                notifyDataSetChanged();
            } else {
                currentHolder.loadImageAvatar(submitParams);
            }
        }

        /**
         * Same flow as replaceEditImage, but for backImage and the QR view.
         */
        void replaceCoverImage(String coverFile) {
            if (TextUtils.isEmpty(coverFile) || !new File(coverFile).exists()) {
                return;
            }

            submitParams.backImage.reset();
            submitParams.backImage.file = coverFile;
            if (currentHolder == null) {
                notifyDataSetChanged();
            } else {
                currentHolder.loadQrImage(submitParams);
            }
        }

        /**
         * Returns the first field that fails validation, paired with its message. It returns null
         * both when everything passes and when no holder is attached, so submitEcard relies on
         * getCoverInfo to catch the detached case.
         */
        Pair<EcardConfig.Field, String> getSelectedInfo() {
            if (currentHolder == null) {
                return null;
            }
            return currentHolder.collectPairs();
        }

        /**
         * After the reset, file is nulled and ossKey is set to TAG_DELETE. loadQrImage then shows
         * whatever backImage.getPath() yields for that state.
         */
        void clearCoverImage() {
            submitParams.backImage.reset();
            submitParams.backImage.file = null;
            submitParams.backImage.ossKey = TAG_DELETE;

            if (currentHolder == null) {
                notifyDataSetChanged();
            } else {
                currentHolder.loadQrImage(submitParams);
            }
        }

        /**
         * Reads the live text of the attached holder, or null when none is attached.
         */
        ECardSubmitter.ECardInfo getCoverInfo() {
            if (currentHolder == null) {
                return null;
            }
            return currentHolder.readInfo();
        }

        /**
         * Click listeners are set again on every bind. Text is bound before the field config, and
         * setFilters does not cut text that is already present. An over-long stored value
         * therefore stays visible, and validateField reports it at submit time.
         */
        @Override
        public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {
            holder.avatarView.setOnClickListener((v) -> onChooserClick(v));
            holder.weixinQrIconView.setOnClickListener((v) -> onAlbumClick(v));
            holder.weixinQrDeleteView.setOnClickListener((v) -> onDeleteClick(v));
            holder.saveWeixinQrTipView.setOnClickListener((v) -> onEditClick(v));

            ContentViewHolder.bindImage(holder, submitParams);
            ContentViewHolder.bindEcardTo(holder, ecardData);
        }

        @Override
        public int getItemCount() {
            // The whole form is one row; its photos live in the nested grid adapter.
            return 1;
        }
    }

    /**
     * Holds the form views of one row. It also keeps the config it last bound so collectPairs can
     * validate against the same fields.
     */
    static class ContentViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nicknameView;
        EditText nicknameEditView;
        TextView jobTitleView;
        EditText jobtitleEditView;
        TextView companyView;
        EditText companyEditView;
        TextView phoneTipView;
        EditText phoneEditView;
        TextView weixinTipView;
        EditText weixinEditView;
        TextView telTipView;
        EditText telEditView;
        TextView mailTipView;
        EditText mailEditView;
        TextView addrTipView;
        EditText addrEditView;
        EditText profileEditView;
        ImageView weixinQrIconView;
        View weixinQrDeleteView;
        View saveWeixinQrTipView;
        RecyclerView photoLayout;
        private ImagesAdapter adapter;
        private GridLayoutManager layoutManager;
        private DisplayImageOptions displayOptions;
        /**
         * Null until bindEcard receives a non-null config, and collectPairs returns null while it
         * is null.
         */
        private EcardConfig ecard;

        /**
         * bindViews must run first, because photoLayout is configured right after it. The grid
         * gets the shared adapter plus an ItemTouchHelper built on
         * ImagesAdapter.ItemTouchCallback.
         */
        public ContentViewHolder(@NonNull View itemView, Context context, ImagesAdapter adapter, DisplayImageOptions imageOptions) {
            super(itemView);
            this.adapter = adapter;
            this.displayOptions = imageOptions;

            bindViews(itemView);

            // layout
            layoutManager = new GridLayoutManager(context, GRID_SPAN);

            // Not fixed size, because the grid's height changes as photos are added or removed.
            photoLayout.setHasFixedSize(false);
            photoLayout.addItemDecoration(new GridSpacingDecoration(GRID_SPAN, 0, false));
            photoLayout.setLayoutManager(layoutManager);
            BaseActivity.disableItemAnimation(photoLayout);

            photoLayout.setAdapter(adapter);

            ItemTouchHelper touchHelper = new ItemTouchHelper(new ImagesAdapter.ItemTouchCallback(adapter));

            touchHelper.attachToRecyclerView(photoLayout);

        }

        static void bindImage(ContentViewHolder holder, ECardSubmitter.ECardSubmitParams params) {
            holder.bindImageInfo(params);
        }

        static void bindEcardTo(ContentViewHolder holder, EcardConfig ecard) {
            holder.bindEcard(ecard);
        }

        /**
         * A null avatarView means the views were not found, so nothing is bound. Null data blanks
         * every field and restores the default avatar and add-image icon. Otherwise both images
         * are loaded and each text field is set from params.info, which must not be null.
         */
        private void bindImageInfo(ECardSubmitter.ECardSubmitParams data) {
            if (avatarView == null) {
                return;
            }
            if (data == null) {
                avatarView.setImageResource(R.drawable.default_img_bg);

                nicknameEditView.setText("");
                jobtitleEditView.setText("");
                companyEditView.setText("");
                phoneEditView.setText("");
                weixinEditView.setText("");
                telEditView.setText("");
                mailEditView.setText("");
                addrEditView.setText("");
                profileEditView.setText("");

                weixinQrIconView.setImageResource(R.drawable.ic_comment_add_image);
                weixinQrDeleteView.setVisibility(View.INVISIBLE);
            } else {
                loadImageAvatar(data);
                loadQrImage(data);

                ECardSubmitter.ECardInfo info = data.info;
                BaseActivity.setTextSafe(nicknameEditView, info.name);
                BaseActivity.setTextSafe(jobtitleEditView, info.jobTitle);
                BaseActivity.setTextSafe(companyEditView, info.company);
                BaseActivity.setTextSafe(phoneEditView, info.phone);
                BaseActivity.setTextSafe(weixinEditView, info.weixin);
                BaseActivity.setTextSafe(telEditView, info.tel);
                BaseActivity.setTextSafe(mailEditView, info.email);
                BaseActivity.setTextSafe(addrEditView, info.addr);
                BaseActivity.setTextSafe(profileEditView, info.introduction);

            }
        }

        /**
         * Every id must exist in item_ecard_edit_content; a missing one leaves its field null.
         */
        private void bindViews(View containerView) {
            avatarView = containerView.findViewById(R.id.avatarView);
            nicknameView = containerView.findViewById(R.id.nicknameView);
            nicknameEditView = containerView.findViewById(R.id.nicknameEditView);
            jobTitleView = containerView.findViewById(R.id.jobTitleView);
            jobtitleEditView = containerView.findViewById(R.id.jobtitleEditView);
            companyView = containerView.findViewById(R.id.companyView);
            companyEditView = containerView.findViewById(R.id.companyEditView);
            phoneTipView = containerView.findViewById(R.id.phoneTipView);
            phoneEditView = containerView.findViewById(R.id.phoneEditView);
            weixinTipView = containerView.findViewById(R.id.weixinTipView);
            weixinEditView = containerView.findViewById(R.id.weixinEditView);
            telTipView = containerView.findViewById(R.id.telTipView);
            telEditView = containerView.findViewById(R.id.telEditView);
            mailTipView = containerView.findViewById(R.id.mailTipView);
            mailEditView = containerView.findViewById(R.id.mailEditView);
            addrTipView = containerView.findViewById(R.id.addrTipView);
            addrEditView = containerView.findViewById(R.id.addrEditView);
            profileEditView = containerView.findViewById(R.id.profileEditView);
            weixinQrIconView = containerView.findViewById(R.id.weixinQrIconView);
            weixinQrDeleteView = containerView.findViewById(R.id.weixinQrDeleteView);
            saveWeixinQrTipView = containerView.findViewById(R.id.saveWeixinQrTipView);
            photoLayout = containerView.findViewById(R.id.photoLayout);
        }

        /**
         * The config is stored even when its field list is empty, so collectPairs then also finds
         * no fields. Fields are looked up by fixed keys. The personalintro field has no label
         * view, so only its length filter is applied.
         */
        private void bindEcard(EcardConfig ecard) {
            if (nicknameView == null) {
                return;
            }

            if (ecard == null) {
                return;
            }

            this.ecard = ecard;

            List<EcardConfig.Field> fields = ecard.getFields();
            if (fields == null || fields.isEmpty()) {
                return;
            }
            bindField(ecard, "name", nicknameView, nicknameEditView);
            bindField(ecard, "company", companyView, companyEditView);
            bindField(ecard, "jobtitle", jobTitleView, jobtitleEditView);
            bindField(ecard, "phone", phoneTipView, phoneEditView);
            bindField(ecard, "weixin", weixinTipView, weixinEditView);
            bindField(ecard, "tel", telTipView, telEditView);
            bindField(ecard, "email", mailTipView, mailEditView);
            bindField(ecard, "addr", addrTipView, addrEditView);
            bindField(ecard, "personalintro", null, profileEditView);
        }

        /**
         * Validates in a fixed order: name, company, jobtitle, phone, weixin, tel, email, addr,
         * personalintro, and the first failure wins. For example, if a required name is empty and
         * the email is too long, only the name error is returned.
         */
        Pair<EcardConfig.Field, String> collectPairs() {
            if (ecard == null) {
                return null;
            }
            List<EcardConfig.Field> fields = ecard.getFields();
            if (fields == null || fields.isEmpty()) {
                return null;
            }

            Pair<EcardConfig.Field, String> fieldStringPair = null;

            fieldStringPair = validateField(ecard, "name", nicknameEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            fieldStringPair = validateField(ecard, "company", companyEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            fieldStringPair = validateField(ecard, "jobtitle", jobtitleEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            fieldStringPair = validateField(ecard, "phone", phoneEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            fieldStringPair = validateField(ecard, "weixin", weixinEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            fieldStringPair = validateField(ecard, "tel", telEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            fieldStringPair = validateField(ecard, "email", mailEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            fieldStringPair = validateField(ecard, "addr", addrEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            fieldStringPair = validateField(ecard, "personalintro", profileEditView);
            if (fieldStringPair != null) {
                return fieldStringPair;
            }

            return null;
        }

        /**
         * A key missing from the config is never an error. The length check comes before the
         * required check, and a max length of zero or less means no limit. For example, with max
         * 20, 25 characters give the too-long message, and empty text on a required field gives
         * the empty message.
         */
        Pair<EcardConfig.Field, String> validateField(@NonNull EcardConfig ecard, @NonNull String field, @NonNull EditText editText) {
            EcardConfig.Field pf = ecard.getField(field);
            if (pf == null) {
                return null;
            }

            String text = editText.getText().toString();
            if (pf.getMaxLength() > 0 && text.length() > pf.getMaxLength()) {
                return new Pair<>(pf, "内容过长");
            }
            if (pf.isRequired() && text.isEmpty()) {
                return new Pair<>(pf, "不能为空");
            }
            return null;
        }

        /**
         * Copies the raw text of all nine fields without trimming; validation is done separately
         * by collectPairs.
         */
        ECardSubmitter.ECardInfo readInfo() {
            ECardSubmitter.ECardInfo info = new ECardSubmitter.ECardInfo();

            info.name = nicknameEditView.getText().toString();
            info.jobTitle = jobtitleEditView.getText().toString();
            info.company = companyEditView.getText().toString();
            info.phone = phoneEditView.getText().toString();
            info.weixin = weixinEditView.getText().toString();
            info.tel = telEditView.getText().toString();
            info.email = mailEditView.getText().toString();
            info.addr = addrEditView.getText().toString();
            info.introduction = profileEditView.getText().toString();

            return info;
        }

        void loadImageAvatar(ECardSubmitter.ECardSubmitParams data) {
            String pic = data.frontImage.getPath();
            if (!TextUtils.isEmpty(pic)) {
                String lower = pic.toLowerCase();
                if (!lower.startsWith("http") && !lower.startsWith("file")) {
                    pic = ImageDownloader.Scheme.FILE.wrap(pic);
                }
            }
            ImageLoader.getInstance().displayImage(pic, avatarView, displayOptions);
        }

        /**
         * A required field's label gets a red asterisk; otherwise a blank stands in its place. The
         * filters are replaced on each bind, so a field whose max length is zero or less loses any
         * earlier length filter.
         */
        void bindField(@NonNull EcardConfig ecard, @NonNull String field, TextView textView, @NonNull EditText editText) {
            EcardConfig.Field pf = ecard.getField(field);
            if (pf == null) {
                return;
            }
            if (textView != null) {
                if (pf.isRequired()) {
                    textView.setText(Html.fromHtml("<font color='#FF0000'>*</font>" + pf.getLabel()));
                } else {
                    textView.setText(Html.fromHtml("<font color='#FF0000'> </font>" + pf.getLabel()));
                }
            }

            if (pf.getMaxLength() > 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pf.getMaxLength())});
            } else {
                editText.setFilters(new InputFilter[0]);
            }

        }

        /**
         * A non-empty path is loaded into the QR view and the delete button is shown. An empty
         * path shows the add icon and hides the delete button; INVISIBLE keeps its layout space.
         */
        void loadQrImage(ECardSubmitter.ECardSubmitParams data) {
            String pic = data.backImage.getPath();
            if (!TextUtils.isEmpty(pic)) {
                String lower = pic.toLowerCase();
                if (!lower.startsWith("http") && !lower.startsWith("file")) {
                    pic = ImageDownloader.Scheme.FILE.wrap(pic);
                }
                ImageLoader.getInstance().displayImage(pic, weixinQrIconView, displayOptions);

                weixinQrDeleteView.setVisibility(View.VISIBLE);
            } else {
                weixinQrIconView.setImageResource(R.drawable.ic_comment_add_image);
                weixinQrDeleteView.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Created with the fragment, before onAttach supplies the activity. Picker, add and chooser
     * taps are dropped while isFastClick() is true. Both grid taps open the multi-picker, the
     * avatar opens the chooser with albumOnly true, the QR icon opens the large album editor, and
     * delete asks for confirmation.
     */
    private final EcardContentAdapter contentAdapter = new EcardContentAdapter(new EcardContentAdapter.ContentClickListener() {
        @Override
        public void onPickerRequested() {
            if (isFastClick()) {
                return;
            }

            openPickerFromAdapter(EcardEditFragment2.this);
        }

        @Override
        public void onAddImageRequested() {
            if (isFastClick()) {
                return;
            }
            openPickerFromAdapter(EcardEditFragment2.this);
        }

        @Override
        public void onContentChanged() {
            if (editListener != null) {
                editListener.onShowQrTip();
            }
        }

        @Override
        public void onChooserRequested() {
            if (isFastClick()) {
                return;
            }
            showChooserFromAdapter(EcardEditFragment2.this, true);
        }

        @Override
        public void onDeleteRequested() {
            requestDeleteConfirm(EcardEditFragment2.this);
        }

        @Override
        public void onAlbumRequested() {
            openAlbumSingle(EcardEditFragment2.this);
        }
    });

    /**
     * Only registers the file with CardPreviewActivity when ImageEditLauncher reports it as a
     * temporary edit file; nothing is displayed here.
     */
    private void previewImage(String editPicFile) {
        if (TextUtils.isEmpty(editPicFile)) {
            return;
        }

        if (ImageEditLauncher.isTempEditFile(editPicFile, getContext())) {
            CardPreviewActivity.addTempFile(editPicFile);
        }
    }


    /**
     * Exists only between showUploadDialog and dismissUploadDialog.
     */
    private ProgressDialog2 uploadProgressDialog;
    /**
     * Card being edited. submitEcard needs it to have a non-empty work number.
     */
    private ECard work;

    /**
     * A null config is ignored, so the current one stays in place.
     */
    private final ResponseCallback<EcardConfig> ecardCallback = new ResponseCallback<EcardConfig>() {
        @Override
        public void onSuccess(EcardConfig data) {
            if (data != null) {
                ecard = data;

                contentAdapter.setEcardData(ecard);
            }
        }

        @Override
        public void onListSuccess(List<EcardConfig> data) {

        }

        @Override
        public void onError(int code, String msg) {

        }

        @Override
        public void onEmpty() {

        }
    };

    /**
     * Avatar path: builds a 512 by 512 edit intent, and its result returns as REQUEST_ALBUM_SINGLE
     * and replaces frontImage. A null intent means nothing is launched.
     */
    private void openAlbum() {
        resetPrintConfig();

        Intent intent = PickerActivity.buildEditIntent(getContext(), CustomSize.AlbumSize, true, 512, 512, 0, 0);

        if (intent == null) {
            return;
        }
        startActivityForResult(intent, REQUEST_ALBUM_SINGLE);
    }

    /**
     * Assigns a fresh App to the global BApp.app on each call, sets size, paper and material, then
     * empties its image list and the picker session. It runs before every picker launch so that
     * earlier selections do not carry over.
     */
    private void resetPrintConfig() {
        BApp.app = new App();

        BApp.app.setSizeType(printSizeType.getID());
        BApp.app.setPaperType(App.PrintPaperType.Fuji.getID());
        BApp.app.setMaterialType(App.PrintMaterialType.Matt.getID());

        BApp.app.appImages.clear();
        PickerSession.getInstance().reset();
    }

    /**
     * Every path except onEmpty removes the host's cover first. onEmpty asks for the default cover
     * instead, and the fragment's work stays as loadWork set it.
     */
    private ResponseCallback<ECard> workCallback = new ResponseCallback<ECard>() {
        @Override
        public void onSuccess(ECard data) {
            if (editListener instanceof BaseActivity) {
                ((BaseActivity) editListener).removeCoverOnUi();
            }

            if (data != null) {
                work = data;
                contentAdapter.setWorkData(data);
            } else {
                showShortToast("出错了!");
            }
        }

        @Override
        public void onListSuccess(List<ECard> data) {
            if (editListener instanceof BaseActivity) {
                ((BaseActivity) editListener).removeCoverOnUi();
            }

            if (data == null || data.isEmpty()) {
                showShortToast("出错了!");
                return;
            }

            // Only the first card of a list is used.
            work = data.get(0);

            contentAdapter.setWorkData(work);
        }

        @Override
        public void onError(int code, String msg) {
            if (editListener instanceof BaseActivity) {
                ((BaseActivity) editListener).removeCoverOnUi();
            }
            showShortToast(TextUtils.isEmpty(msg) ? "出错了!" : msg);
        }

        @Override
        public void onEmpty() {
            if (editListener instanceof BaseActivity) {
                ((BaseActivity) editListener).showDefaultCover();
            }
        }
    };

    /**
     * The name is prefix + a yyyyMMdd_HHmmss timestamp + ext. Two calls within the same second in
     * the same folder therefore return the same path. The folder is created when missing, but the
     * file itself is not created.
     */
    public static File createTimestampedFile(File folder, String prefix, String ext) {
        if(!(folder.exists()&&folder.isDirectory())){
            folder.mkdirs();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault());
        String timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
        return new File(folder, prefix + timestamp + ext);

    }

    /**
     * A cached config is applied synchronously and no request is made. Otherwise loadConfig
     * fetches one and ecardCallback applies it.
     */
    private void loadEcard() {
        ecard = ECardManager.getInstance().getCachedConfig();
        if (ecard != null) {
            contentAdapter.setEcardData(ecard);
            return;
        }
        ECardManager.getInstance().loadConfig(ecardCallback);
    }

    /**
     * With no data or no extras, only result code 96 is reported: the Throwable extra is logged
     * and a toast is shown. Other codes, including a plain cancel, return silently. With extras,
     * only RESULT_OK is handled: the edited file path is preferred, with the output URI path as
     * fallback.
     */
    private void handleEditResult(int requestCode, int resultCode, Intent data) {
        if (data == null || data.getExtras() == null) {
            if (96 == resultCode) {
                if (data != null) {
                    try {
                        Throwable throwable = (Throwable) data.getSerializableExtra("com.pririto.photoprint.Error");
                        if (throwable != null) {
                            AppConstants.logWarning(TAG, "message:" + throwable.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showShortToast("出错了!");
            }
            return;
        }
        if (Activity.RESULT_OK == resultCode) {
            String editPicFile = data.getExtras().getString("EXTRA_IMAGE_EDIT_FILE");
            if (TextUtils.isEmpty(editPicFile)) {
                if (!ImageEditBuilder.hasEditResultType(data)) {
                    Uri resultUri = ImageEditBuilder.getOutputUri(data);

                    if (resultUri != null) {
                        editPicFile = resultUri.getPath();
                    }
                }
            }

            // A result whose file is missing is reported and does not reach the adapter.
            if (editPicFile == null || !new File(editPicFile).exists()) {
                //图片文件不存在
                showShortToast("出错了!");
                return;
            }

            previewImage(editPicFile);

            AppConstants.logError(TAG, "select:" + editPicFile);

            // REQUEST_ALBUM_LARGE results replace the QR image. REQUEST_ALBUM_SINGLE and
            // REQUEST_CROP results replace the avatar.
            if (REQUEST_ALBUM_LARGE == requestCode) {
                // 更换微信二维码
                contentAdapter.replaceCoverImage(editPicFile);
            } else {
                // 编辑头像
                contentAdapter.replaceEditImage(editPicFile);
            }
        }
    }

    /**
     * Can be called repeatedly, and the dialog reference is always nulled.
     */
    private void dismissUploadDialog() {
        if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
            uploadProgressDialog.dismiss();
        }
        uploadProgressDialog = null;

    }

    /**
     * onCreate passes the arguments when there is no saved state. newInstance sets none, so this
     * usually returns at once.
     */
    private void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        takePhotoType = savedInstanceState.getBoolean(TAKE_PHOTO_TYPE_KEY);
        photoFilePath = savedInstanceState.getString(TAKE_PHOTO_FILE_KEY);
    }

    public static EcardEditFragment2 newInstance() {

        EcardEditFragment2 fragment = new EcardEditFragment2();
        return fragment;
    }

    /**
     * The outer list always has exactly one row, so its size can be fixed.
     */
    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.mainLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(contentAdapter);
    }

    /**
     * remainCount bounds the picker. For example, with 6 images the picker may return at most 3,
     * and with 9 a toast is shown and nothing opens.
     */
    private void launchMultiPicker() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 还可以选择多少张照片
        int remainCount = MAX_IMAGES - contentAdapter.submitParams.images.size();
        if (remainCount <= 0) {
            showShortToast("最多只能选择" + MAX_IMAGES + "张照片");
            return;
        }

        resetPrintConfig();

        Intent intent = PickerActivity.buildPickerIntentSimple(activity, 1, remainCount, CustomSize.get(printSizeType), true, "ecard");
        startActivityForResult(intent, REQUEST_MULTI_PICK);
    }

    /**
     * QR path: like openAlbum, but with a 1024 by 1024 edit, and the result returns as
     * REQUEST_ALBUM_LARGE.
     */
    private void openAlbumLarge() {
        resetPrintConfig();

        Intent intent = PickerActivity.buildEditIntent(getContext(), CustomSize.AlbumSize, true, 1024, 1024, 0, 0);

        if (intent == null) {
            return;
        }
        startActivityForResult(intent, REQUEST_ALBUM_LARGE);
    }

    /**
     * The host is stored only if it implements the listener, and it is handed to the adapter only
     * if it is a BaseActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EcardEditListener) {
            editListener = (EcardEditListener) context;
        }
        if (context instanceof BaseActivity) {
            contentAdapter.setActivity(((BaseActivity) context));
        }
    }

    /**
     * Only a BaseActivity host can crop. The crop result returns as REQUEST_CROP and replaces the
     * avatar.
     */
    private void cropImage(String imagePath) {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof BaseActivity)) {
            return;
        }

        ImageEditLauncher launcher = new ImageEditLauncher(activity, this, REQUEST_CROP);

        launcher.startCropWithMaxSize(Uri.fromFile(new File(imagePath)), CROP_WIDTH, CROP_HEIGHT);
    }

    /**
     * The adapter drops the activity before super runs, so a guide runnable still pending finds it
     * null and returns.
     */
    @Override
    public void onDetach() {
        contentAdapter.setActivity(null);
        super.onDetach();
        editListener = null;
    }

    /**
     * accountToken must be read before loadWork, because loadCard uses it. Config and card load
     * independently, and each applies its result to the adapter when it arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConstants.logInfo(TAG, "onCreate");

        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);

        accountToken = Account.getUserId();

        PickerSession.getInstance().reset();

        loadEcard();

        loadWork();

        ECardSubmitter.switchAccount();
    }

    /**
     * A cached current card becomes work right away, so submitEcard has a work number before the
     * network replies. loadCard is always called, and workCallback then replaces work and pushes
     * it into the adapter.
     */
    private void loadWork() {
        if (work == null) {
            work = ECardManager.getInstance().getCurrentCard();
        }

        ECardManager.getInstance().loadCard(accountToken, workCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecard_edit, container, false);

        setupRecyclerView(view);

        return view;
    }

    /**
     * Dismisses the progress dialog so it does not stay attached to the window after the view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        dismissUploadDialog();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Dialog button handlers for the rationale dialog: one continues the pending permission
     * request, the other cancels it.
     */
    private static void grantPermissionClick(PermissionRequest request, DialogInterface dialog, int which) {
        request.proceed();
    }

    private static void cancelPermissionClick(PermissionRequest request, DialogInterface dialog, int which) {
        request.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppConstants.logError(TAG, "onActivityResult:" + requestCode);
        // A null intent or a missing list reaches addImages as null, which ignores it.
        if (REQUEST_MULTI_PICK == requestCode && Activity.RESULT_OK == resultCode) {
            ArrayList<String> images = null;
            if (data != null) {
                images = data.getStringArrayListExtra("IMAGE_ASSET_LIST");
            }

            contentAdapter.addImages(images);
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAMERA) {
            // After a successful REQUEST_CAMERA shot, the file is handed to the media scanner,
            // appended to the grid, and the pending path is cleared. If the file is missing, the
            // path is kept until the next takePhoto overwrites it.
            if (photoFilePath != null && new File(photoFilePath).exists()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{photoFilePath}, null, null); //更新图库
                }
                contentAdapter.addImage(photoFilePath);
                photoFilePath = null;
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAMERA_ALT) {
            // Same as REQUEST_CAMERA, but the shot goes to cropImage and reaches the avatar
            // through REQUEST_CROP.
            if (photoFilePath != null && new File(photoFilePath).exists()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{photoFilePath}, null, null); //更新图库
                }
                cropImage(photoFilePath);
                photoFilePath = null;
            }
        } else if (REQUEST_ALBUM_SINGLE == requestCode) {
            handleEditResult(requestCode, resultCode, data);
        } else if(REQUEST_CROP==requestCode){
            handleEditResult(requestCode, resultCode, data);
        } else if (REQUEST_ALBUM_LARGE == requestCode) {
            handleEditResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to CameraStoragePermissions, which calls takePhoto or one of the
        // denial handlers.
        CameraStoragePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Saves the pending camera state before super so both values are in the bundle that
     * restoreState reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppConstants.logInfo(TAG, "onSaveInstanceState");
        outState.putBoolean(TAKE_PHOTO_TYPE_KEY, takePhotoType);
        outState.putString(TAKE_PHOTO_FILE_KEY, photoFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Confirming clears only the QR image; the avatar and the grid are untouched.
     */
    private void showDeleteConfirm() {
        ConfirmDialog dialog = new ConfirmDialog(getContext(), "确定删除此图片?", "取消", "删除", new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                deleteCurrentImage(EcardEditFragment2.this);
            }
        });
        dialog.show();

    }

    private static void deleteCurrentImage(EcardEditFragment2 fragment) {
        fragment.clearImages();
    }

    private void clearImages() {
        contentAdapter.clearCoverImage();
    }

    private static void openPickerFromAdapter(EcardEditFragment2 fragment) {
        fragment.launchMultiPicker();
    }

    private static void openAlbumSingle(EcardEditFragment2 fragment) {
        fragment.openAlbumLarge();
    }

    private static void requestDeleteConfirm(EcardEditFragment2 fragment) {
        fragment.showDeleteConfirm();
    }

    private static void showChooserFromAdapter(EcardEditFragment2 fragment, boolean albumOnly) {
        fragment.showChooserDialog(albumOnly);
    }

    /**
     * Checks run in order: context, work number, login, network, field validation, then an
     * attached form. Each failure shows a toast and returns. The adapter's own submitParams object
     * is changed in place, so account and card id remain set after the call.
     */
    public void submitEcard() {
        Context context = getContext();
        if (context == null) {
            showShortToast("出错了");
            return;
        }
        if (work == null || TextUtils.isEmpty(work.getWorkno())) {
            showShortToast("数据错误!");
            return;
        }
        if (TextUtils.isEmpty(accountToken)) {
            showShortToast("用户未登录!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showShortToast("无法连接到网络!");
            return;
        }

        Pair<EcardConfig.Field, String> stringPair = contentAdapter.getSelectedInfo();
        if (stringPair != null) {
            showShortToast(stringPair.first.getLabel() + stringPair.second);
            return;
        }

        ECardSubmitter.ECardInfo coverInfo = contentAdapter.getCoverInfo();
        if (coverInfo == null) {
            showShortToast("出错了");
            return;
        }

        ECardSubmitter.ECardSubmitParams params = contentAdapter.submitParams;
        params.account = accountToken;
        params.cardId = work.getWorkno();
        params.info.copyFrom(coverInfo);

        // Each callback only posts a message, so dialog and listener work runs in
        // onMessageReceived on the handler's thread.
        ECardSubmitter.ECardSubmitCallback callback = new ECardSubmitter.ECardSubmitCallback() {
            @Override
            public void onProgress(int percent) {
                // The percent is not used. Each call posts a show message, and showUploadDialog
                // replaces any open dialog with a new one.
                Message.obtain(messageHandler, MSG_SHOW_PROGRESS).sendToTarget();
            }

            @Override
            public void onError(String msg) {
                Message.obtain(messageHandler, MSG_UPLOAD_ERROR, msg).sendToTarget();
            }

            @Override
            public void onStepProgress(int step, int percent) {
                // step goes to arg1 and percent to arg2, which updateUploadProgress receives as
                // current and total.
                Message.obtain(messageHandler, MSG_UPDATE_PROGRESS, step, percent).sendToTarget();
            }

            @Override
            public void onStepError(int code, int errorCode, String msg) {

            }

            @Override
            public void onSuccess(ECard work) {
                Message.obtain(messageHandler, MSG_UPLOAD_SUCCESS, work).sendToTarget();
            }

            @Override
            public void onCancel() {
                Message.obtain(messageHandler, MSG_UPLOAD_ERROR).sendToTarget();
            }
        };
        ECardSubmitter submitter = new ECardSubmitter();
        submitter.submit(context, params, callback);
    }

    /**
     * Messages that arrive after the fragment is detached are dropped.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) {
            return;
        }

        if (isDetached()) {
            //未在View上
            return;
        }
        switch (msg.what) {
            case MSG_UPLOAD_SUCCESS: {
                // 上传成功
                dismissUploadDialog();

                // 通知
                if (editListener != null) {
                    // The card carried in msg.obj is the one returned by the submitter.
                    editListener.onSubmitSuccess((ECard) msg.obj);
                }

            }
            break;
            case MSG_UPLOAD_ERROR: {
                // 上传异常
                dismissUploadDialog();

                // A cancel is posted without an obj, so s is null then and the generic toast is
                // shown.
                String s = (String) msg.obj;
                showShortToast(TextUtils.isEmpty(s) ? "出错了!" : s);
            }
            break;
            case MSG_SHOW_PROGRESS: {
                //弹出进度窗口
                showUploadDialog();
            }
            break;
            case MSG_UPDATE_PROGRESS: {
                //更新进度
                updateUploadProgress(msg.arg1, msg.arg2);
            }
            break;
            case MSG_DISMISS_PROGRESS: {
                //取消进度窗口
                dismissUploadDialog();
            }
            break;
            case MSG_UPLOAD_FAIL_LOG: {
                //上传错误日志
                AppConstants.logError(TAG, "MESSAGE_UPLOAD_ERROR");

                dismissUploadDialog();
            }
            break;
        }
    }

    /**
     * Called when the user refuses the camera or storage permissions; only a long toast is shown.
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onCameraPermissionDenied() {
        AppLogger.logWarn(TAG, "OnPermissionDenied");
        showLongToast("获取相机权限、读写存储卡权限被拒绝，无法拍照!");
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must choose between
     * app settings and cancel.
     */
    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onCameraNeverAskAgain() {
        AppLogger.logWarn(TAG, "OnNeverAskAgain");
        Dialog dialog = new AlertDialog.Builder(getContext())
                .setMessage("在设置-应用-口袋冲印-权限中开启相机权限、读写存储卡权限，以正常使用拍照功能,是否现在去设置？")
                .setPositiveButton("去设置",
                        (dialog1, which) -> openAppSettings(dialog1, which))
                .setNegativeButton("取消",
                        (dialog1, which) -> ignoreDialogClick(dialog1, which))
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        AppUtils.openAppSettings(getContext());
    }

    /**
     * Without an activity nothing is shown, and the pending request is neither continued nor
     * cancelled.
     */
    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void showCameraRationale(final PermissionRequest request) {
        if (getActivity() == null) {
            return;
        }

        new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setMessage("拍照功能需要相机权限，是否允许使用相机？")
                .setPositiveButton("开始授权",
                        (dialog, which) -> grantPermissionClick(request, dialog, which))
                .setNegativeButton("取消",
                        (dialog, which) -> cancelPermissionClick(request, dialog, which)).show();
    }

    /**
     * Prefers DCIM when storage is mounted and that folder exists, and otherwise uses Pictures.
     * The output URI comes from FileUtil.getUriForFile. photoFilePath is stored before launch so
     * onActivityResult can find the file.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void takePhoto() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        File photoFile = null;
        // Ensure that there's a camera activity to handle the intent
        if (captureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoDir = null;
            if (isExternalStorageMounted()) {
                photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            }
            if (photoDir == null || !photoDir.exists()) {
                photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
            photoFile = createTimestampedFile(photoDir,"IMG_",".jpg");

            // Continue only if the File was successfully created
            if (photoFile != null) {
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUriForFile(context, photoFile));
            }
        }
        // If no camera app resolves the intent, photoFile stays null and photoFilePath keeps its
        // old value. The launch then raises ActivityNotFoundException, which is caught and
        // printed.
        if (photoFile != null) {
            photoFilePath = photoFile.getAbsolutePath();
        }
        try {
            // takePhotoType, set by the last chooser, decides which request code the shot returns
            // under.
            if (takePhotoType) {
                startActivityForResult(captureIntent, REQUEST_CAMERA_ALT);
            } else {
                startActivityForResult(captureIntent, REQUEST_CAMERA);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Any open dialog is dismissed before a new one is built, and with no activity no dialog is
     * created. The dialog cannot be cancelled or closed by an outside tap, and the key listener
     * consumes every key, including back.
     */
    private void showUploadDialog() {
        if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
            uploadProgressDialog.dismiss();
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        uploadProgressDialog = new ProgressDialog2(activity,
                100, "",
                "正在提交...",
                "",
                null);
        uploadProgressDialog.setCanceledOnTouchOutside(false);
        uploadProgressDialog.setCancelable(false);
        uploadProgressDialog.setCancelVisible(false);
        uploadProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        uploadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                AppConstants.logError(TAG, "dialog cancel");
            }
        });
        uploadProgressDialog.show();
    }

    /**
     * albumOnly is recorded into takePhotoType before the context check, so the camera request
     * code follows the last chooser opened.
     */
    private void showChooserDialog(final boolean albumOnly) {
        takePhotoType = albumOnly;
        Context context = getContext();
        if (context == null) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(getContext(), R.layout.grade_take_choose, null);

        View.OnClickListener listener = v -> onChooserClick(albumOnly, dialog, v);

        view.findViewById(R.id.txt_choose).setOnClickListener(listener);
        view.findViewById(R.id.txt_take).setOnClickListener(listener);
        view.findViewById(R.id.txt_cancel).setOnClickListener(listener);
        dialog.setContentView(view);
        View parent = (View) view.getParent();
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(parent);
        // A measure spec of 0 means UNSPECIFIED, so the sheet's content reports its natural
        // height, and the peek height is set to it so the whole sheet shows.
        view.measure(0, 0);
        behavior.setPeekHeight(view.getMeasuredHeight());

        // The sheet is pinned to the top of its CoordinatorLayout and centred horizontally.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(params);

        dialog.show();
    }

    /**
     * Choose opens the 512 by 512 avatar editor when albumOnly is true, and the multi-picker
     * otherwise. Take goes through CameraStoragePermissions before takePhoto. Every tap, including
     * cancel, dismisses the sheet.
     */
    private void onChooserClick(boolean albumOnly, BottomSheetDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.txt_choose) {
            if (albumOnly) {
                openAlbum();
            } else {
                launchMultiPicker();
            }
        } else if (id == R.id.txt_take) {
            // 拍照（先检查权限）
            CameraStoragePermissions.requestCameraStoragePermissions(this);
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
