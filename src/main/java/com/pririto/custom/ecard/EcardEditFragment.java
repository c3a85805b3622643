/*
 * Edits an electronic card. It finds the card's work number from the arguments, saved state, a
 * cached card or the server, then downloads the card and its field template. Both are shown in a
 * one-item RecyclerView whose holder has four text fields and a draggable grid of up to nine
 * photos. Photos come from the picker, or from the camera or an earlier picked asset through
 * cropPhoto; both results return under REQUEST_PICK_IMAGE and are added to the grid. uploadEcard
 * copies the typed text into the adapter's shared submit params and hands them to
 * WebsiteSubmitter, whose callbacks become messages on messageHandler that onMessageReceived turns
 * into dialog updates and a success report to the host activity.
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
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.www.guideview.Component;
import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.adapter.ImagesAdapter;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.card.CardPreviewActivity;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.App;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.edit.ImageEditBuilder;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.ImageEditLauncher;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.EcardApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.upload.UploadHelper;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.view.ProgressDialog2;
import com.pririto.photoprint.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * The permission annotations mark takePhoto and its rationale, denial and never-ask handlers;
 * requests go through CameraStoragePermissions, and onRequestPermissionsResult forwards results
 * there, with this fragment as its Target.
 */
@RuntimePermissions
public class EcardEditFragment extends BaseFragment implements CameraStoragePermissions.Target {
    private static final String TAG = "h1";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The picker
     * and the crop launcher both use REQUEST_PICK_IMAGE, so a single branch handles both results.
     */
    private static final int REQUEST_UNUSED_ONE = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;
    private static final int REQUEST_PICK_IMAGE = 5;
    /**
     * Column count of the photo grid inside the card holder, also given to its spacing decoration.
     */
    private static final int GRID_SPAN = 4;

    /**
     * Upper bound on photos in uploadForm.images, enforced by openImagePicker, addImage and
     * addImages and passed to the photo adapter.
     */
    private static final int MAX_IMAGES = 9;

    /**
     * Target size given to the picker intent and used as the maximum crop size in cropPhoto.
     */
    private static final int IMAGE_WIDTH = 750;
    private static final int IMAGE_HEIGHT = 550;

    /**
     * Message codes are offsets from MSG_START so the upload codes (11, 12) and dialog codes (21
     * to 24) stay apart; onMessageReceived switches on them.
     */
    private static final int MSG_START = 1;
    private static final int MSG_UPLOAD_SUCCESS = MSG_START + 10;
    private static final int MSG_UPLOAD_ERROR = MSG_START + 11;

    private static final int MSG_SHOW_PROGRESS = MSG_START + 20;
    private static final int MSG_UPDATE_PROGRESS = MSG_START + 21;
    private static final int MSG_DISMISS_PROGRESS = MSG_START + 22;

    private static final int MSG_UPLOAD_FAIL_LOG = MSG_START + 23;

    /**
     * Host activity, if it implements the interface; set in onAttach, cleared in onDetach, and
     * told when a submit succeeds.
     */
    private OnUploadResultListener resultListener;

    private static final String WEB_NO_ARG = "ARG_WEB_NO";

    private static final String TAKE_PHOTO_FILE_KEY = "EXTRA_TAKE_PHOTO_FILE";
    /**
     * Set by takePhoto before the camera starts and saved in onSaveInstanceState, so the path
     * survives recreation of the fragment while the camera app is in front; cleared once the shot
     * has been passed to cropPhoto.
     */
    private String takePhotoPath;//通过相机获取照片时保存照片的文件

    /**
     * Work number of the card being edited; empty until loadEcardData resolves it from arguments,
     * cache or server.
     */
    private String webNo;
    private String userId;

    /**
     * WeakMessageHandler receives every upload callback as a Message and delivers it to
     * onMessageReceived, which keeps all dialog and listener work in one method.
     */
    private final WeakMessageHandler messageHandler = new WeakMessageHandler(this);
    private ProgressDialog2 loadingDialog;

    private final App.PrintSizeType sizeType = App.PrintSizeType.THREE_INCH;

    /**
     * Starts as EcardConfig.DEFAULT and is replaced by loadCachedTemplate and templateCallback.
     */
    private EcardConfig template = EcardConfig.DEFAULT;
    /**
     * Fragment-side copy of the loaded card; uploadEcard refuses to submit until it holds a
     * non-empty work number.
     */
    private ECard ecardData;

    /**
     * Adapter for the single form item. Tapping the add tile opens the picker, guarded by
     * isFastClick so a double tap cannot launch it twice.
     */
    private EcardEditAdapter imageAdapter = new EcardEditAdapter(new EcardEditAdapter.ImageListener() {
        @Override
        public void onAddPhoto() {
            if(isFastClick()){
                return;
            }
            openImagePicker();
        }

        @Override
        public void onPhotoClick() {

        }
    });

    /**
     * Turns a count into a percentage for the dialog, e.g. progress 3 of max 12 gives 3 * 100 / 12
     * = 25. A max of zero or less is replaced by 100, so progress is then shown as a percentage
     * directly and division by zero cannot happen.
     */
    private void updateUploadProgress(int progress, int max) {
        if (loadingDialog == null) {
            return;
        }
        int percent = progress * 100 / (max <= 0 ? 100 : max);
        loadingDialog.setProgress(percent, "正在提交...");
    }

    /**
     * Always exposes exactly one item, the whole edit form. It owns the submit params and the
     * photo list, and keeps the attached holder so that later data and template changes can be
     * applied to it without a rebind.
     */
    static class EcardEditAdapter extends RecyclerView.Adapter<EcardViewHolder> {

        interface ImageListener {
            void onAddPhoto();

            void onPhotoClick();
        }

        EcardEditAdapter(ImageListener listener) {
            super();
            this.listener = listener;
            // The photo adapter is given uploadForm.images at construction; every later change to
            // that list is followed by a notify call on photoAdapter.
            this.photoAdapter = new ImagesAdapter<>(1, MAX_IMAGES, true);
            photoAdapter.setActionListener(imageActionListener);
            photoAdapter.setBindListener(attachListener);
            photoAdapter.setImages(uploadForm.images);
        }

        /**
         * Shared with the fragment: uploadEcard fills account, cardId and info into this same
         * object, and its images list is what gets submitted.
         */
        private final WebsiteSubmitter.WebsiteSubmitParams uploadForm = new WebsiteSubmitter.WebsiteSubmitParams();
        private ECard ecardData;

        private EcardConfig template = EcardConfig.DEFAULT;

        /**
         * Non-null only between onViewAttachedToWindow and onViewDetachedFromWindow;
         * buildUploadForm returns null whenever it is null.
         */
        private EcardViewHolder currentHolder;

        private ImageListener listener;

        private ImagesAdapter<UploadHelper.ImageBean> photoAdapter;

        /**
         * Host activity used to show the sort tip; set in onAttach and cleared in onDetach, and
         * showGuide does nothing while it is null or finishing.
         */
        private BaseActivity activity;

        /**
         * Set on the first visible attempt to show the tip, after which scheduleGuide stops
         * posting new attempts.
         */
        private boolean guideShown;

        /**
         * Display options for photo thumbnails: a default background while loading, for empty URIs
         * and on failure, with memory and disk caching and RGB_565 bitmaps to halve pixel memory.
         */
        private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        private ImagesAdapter.ItemActionListener imageActionListener = new ImagesAdapter.ItemActionListener() {
            @Override
            public void onRemove(int position) {
                // Out-of-range positions are ignored, so a stale remove callback cannot throw.
                if (position < 0 || position >= uploadForm.images.size()) {
                    return;
                }
                uploadForm.images.remove(position);
                photoAdapter.notifyItemRemoved(position);
            }

            @Override
            public void onAdd(int position) {
                if (listener == null) {
                    return;
                }
                listener.onAddPhoto();
            }

            @Override
            public void onItemClick(int position) {
                if (listener == null) {
                    return;
                }
                listener.onPhotoClick();
            }
        };

        /**
         * Called by the photo adapter as each thumbnail is bound, which is what triggers the sort
         * tip.
         */
        private ImagesAdapter.ItemBindListener attachListener = this::onItemAttached;

        private void onItemAttached(ImagesAdapter.ImageViewHolder holder) {
            scheduleGuide(holder);
        }

        private void showGuideOnHolder(@NonNull ImagesAdapter.ImageViewHolder holder) {
            View view = holder.itemView;
            showGuide(view);
        }

        private void setActivity(BaseActivity activity) {
            this.activity = activity;
        }

        private void showGuide(View view) {
            BaseActivity currentActivity = activity;
            // The target view must exist, the activity must be live, and the view must be at least
            // partly on screen, because the guide is placed using the view's global rectangle.
            if (view == null || currentActivity == null || currentActivity.isFinishing()) {
                return;
            }
            Rect rect = new Rect();
            boolean visible = view.getGlobalVisibleRect(rect);
            if (!visible) {
                return;
            }
            guideShown = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The preference gate decides whether the tip is shown at all, and it is marked as
            // shown before the guide appears.
            if (TipPreferences.shouldShowWebImageSortTip(prefs)) {
                TipPreferences.markWebImageSortTipShown(prefs);
                GuideBuilder builder = new GuideBuilder();
                // A dimmed overlay at alpha 150 out of 255 that does not pass outside touches
                // through.
                builder.setTargetView(view).setAlpha(150)
                        .setOverlayTarget(false).setOutsideTouchable(false);
                builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                    @Override
                    public void onShown() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
                builder.addComponent(new SortTipGuide());
                Guide guide = builder.createGuide();
                guide.setShouldCheckLocInWindow(false);
                guide.show(activity);
            }
        }

        private void scheduleGuide(@Nullable ImagesAdapter.ImageViewHolder holder) {
            if (holder == null) {
                return;
            }
            if (guideShown) {
                return;
            }
            // Posting 100 ms later on the main looper lets the thumbnail finish layout first, so
            // getGlobalVisibleRect in showGuide sees its final position.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> showGuideOnHolder(holder), 100);
        }

        void addImage(String realPath) {
            if (uploadForm.images.size() >= MAX_IMAGES) {
                return;
            }
            if (TextUtils.isEmpty(realPath)) {
                return;
            }
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.FILE;
            if (scheme == ImageDownloader.Scheme.ofUri(realPath)) {
                realPath = scheme.crop(realPath);
            }
            uploadForm.images.add(new UploadHelper.ImageBean(realPath));
            photoAdapter.notifyDataSetChanged();
        }

        /**
         * Adds several paths and skips empty ones. It stops at MAX_IMAGES, e.g. with 7 already
         * present and 4 incoming only the first 2 non-empty paths are added, and it notifies the
         * photo adapter once at the end.
         */
        void addImages(ArrayList<String> images) {
            if (images == null || images.isEmpty()) {
                return;
            }
            for (String realPath : images) {
                if (TextUtils.isEmpty(realPath)) {
                    continue;
                }
                if (uploadForm.images.size() >= MAX_IMAGES) {
                    break;
                }
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.FILE;
                if (scheme == ImageDownloader.Scheme.ofUri(realPath)) {
                    realPath = scheme.crop(realPath);
                }
                uploadForm.images.add(new UploadHelper.ImageBean(realPath));
            }
            photoAdapter.notifyDataSetChanged();
        }

        /**
         * Reads the current text from the attached holder; returns null when no holder is
         * attached, which uploadEcard reports as an error.
         */
        WebsiteSubmitter.WebsiteInfo buildUploadForm() {
            EcardViewHolder holder = currentHolder;
            if (holder == null) {
                return null;
            }
            return holder.readForm();
        }

        @Override
        public void onBindViewHolder(@NonNull EcardViewHolder holder, int position) {


            // Runs when the single item is bound, including after the notifyDataSetChanged calls
            // made while no holder was attached, so data and template set early are applied here.
            EcardViewHolder.bindUploadForm(holder, uploadForm);
            EcardViewHolder.bindTemplate(holder, template);


        }

        @NonNull
        @Override
        public EcardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // The form layout is inflated per holder and given the shared photo adapter and image
            // options.
            View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_web_edit, viewGroup, false);
            EcardViewHolder holder;
            holder = new EcardViewHolder(rootView, viewGroup.getContext(), photoAdapter, imageOptions);

            return holder;
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public void onViewAttachedToWindow(@NonNull EcardViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            AppLogger.logInfo(TAG, "onViewAttachedToWindow");

            currentHolder = holder;

        }

        @Override
        public void onViewDetachedFromWindow(@NonNull EcardViewHolder holder) {

            currentHolder = null;

            AppLogger.logInfo(TAG, "onViewDetachedFromWindow");

            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Stores the template; it is applied to the attached holder at once or, with none
         * attached, through a rebind.
         */
        void setTemplate(EcardConfig cfg) {

            this.template = cfg;

            if(currentHolder ==null){
                notifyDataSetChanged();
                return;
            }

            EcardViewHolder.bindTemplate(currentHolder,this.template);
        }

        /**
         * Replaces the form text and the whole photo list with the card's data, turning each
         * ResUploadImage into an ImageBean. A card with a null photo list leaves the grid empty.
         * data must not be null.
         */
        void setEcardData(ECard data) {

            this.ecardData = data;

            uploadForm.fillFrom(this.ecardData);

            uploadForm.images.clear();
            if(this.ecardData.getPhotoList()!=null) {
                for (ResUploadImage uploadImage : this.ecardData.getPhotoList()) {
                    uploadForm.images.add(new UploadHelper.ImageBean(uploadImage));
                }
            }
            photoAdapter.notifyDataSetChanged();

            if(currentHolder ==null){
                notifyDataSetChanged();
                return;
            }

            EcardViewHolder.bindUploadForm(currentHolder,this.uploadForm);


        }
    }

    /**
     * Guide component that draws the sort-tip image in a vertical LinearLayout, centred vertically
     * relative to the target, with fixed offsets.
     */
    static class SortTipGuide implements Component {

        @Override
        public int getAnchor() {
            return 2;
        }

        @Override
        public int getYOffset() {
            return -6;
        }

        @Override
        public int getXOffset() {
            return 30;
        }

        @Override
        public int getFitPosition() {
            return Gravity.CENTER_VERTICAL;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new LinearLayout(inflater.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(layoutParams);

            ImageView imageView = new ImageView(inflater.getContext());
            imageView.setImageResource(R.drawable.ic_sort_tip);

            linearLayout.removeAllViews();
            linearLayout.addView(imageView);
            return linearLayout;
        }
    }

    /**
     * Holds the form's four EditTexts and the photo grid. Dragging in the grid is handled by an
     * ItemTouchHelper built from the photo adapter's own touch callback.
     */
    static class EcardViewHolder extends RecyclerView.ViewHolder{

        EditText profileEdit, productEdit, telEdit, addrEdit;

        RecyclerView photoList;

        private ImagesAdapter photoAdapter;

        private DisplayImageOptions imageOptions;

        private GridLayoutManager gridLayout;

        public EcardViewHolder(@NonNull View itemView, Context context, ImagesAdapter imagesAdapter, DisplayImageOptions options) {
            super(itemView);

            this.photoAdapter = imagesAdapter;
            this.imageOptions = options;

            bindViews(itemView);

            gridLayout = new GridLayoutManager(context, GRID_SPAN);
            // The grid's height changes as photos are added or removed, so fixed size is off.
            photoList.setHasFixedSize(false);
            photoList.addItemDecoration(new GridSpacingDecoration(GRID_SPAN, 0, false));
            photoList.setLayoutManager(gridLayout);
            BaseActivity.disableItemAnimation(photoList);
            photoList.setAdapter(this.photoAdapter);

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ImagesAdapter.ItemTouchCallback(this.photoAdapter));
            itemTouchHelper.attachToRecyclerView(photoList);
        }


        private static void bindUploadForm(EcardViewHolder holder, WebsiteSubmitter.WebsiteSubmitParams uploadForm) {
            holder.fillForm(uploadForm);
        }

        private static void bindTemplate(EcardViewHolder holder, EcardConfig template) {
            holder.applyTemplate(template);
        }

        /**
         * A missing profileEdit means the layout has no form views, so nothing is bound. A null
         * form clears all four fields; otherwise each field gets its text through setTextSafe.
         */
        private void fillForm(WebsiteSubmitter.WebsiteSubmitParams data) {
            if (profileEdit == null) {
                return;
            }
            if (data == null) {
                productEdit.setText("");
                profileEdit.setText("");
                telEdit.setText("");
                addrEdit.setText("");
                return;
            }
            WebsiteSubmitter.WebsiteInfo info = data.info;
            BaseActivity.setTextSafe(profileEdit, info.companyIntro);
            BaseActivity.setTextSafe(productEdit, info.prodIntro);
            BaseActivity.setTextSafe(telEdit, info.companyTel);
            BaseActivity.setTextSafe(addrEdit, info.companyAddr);
        }

        private void bindViews(View view) {
            profileEdit = view.findViewById(R.id.profileEditView);
            productEdit = view.findViewById(R.id.productEditView);
            telEdit = view.findViewById(R.id.telEditView);
            addrEdit = view.findViewById(R.id.addrEditView);
            photoList = view.findViewById(R.id.photoLayout);
        }

        /**
         * Applies per-field length limits. A null template, missing views or an empty field list
         * leave the current filters as they are.
         */
        private void applyTemplate(EcardConfig cfg) {
            if(cfg==null){
                return;
            }
            if (profileEdit == null) {
                return;
            }

            List<EcardConfig.Field> textList = cfg.getFields();
            if (textList == null || textList.isEmpty()) {
                return;
            }
            applyTemplateField(cfg, "companyintro", profileEdit);
            applyTemplateField(cfg, "prodintro", productEdit);
            applyTemplateField(cfg, "companytel", telEdit);
            applyTemplateField(cfg, "companyaddr", addrEdit);

        }

        /**
         * Builds a fresh WebsiteInfo from the four fields' current text; the views must have been
         * found by bindViews.
         */
        WebsiteSubmitter.WebsiteInfo readForm() {
            WebsiteSubmitter.WebsiteInfo data = new WebsiteSubmitter.WebsiteInfo();
            data.companyIntro = profileEdit.getText().toString();
            data.prodIntro = productEdit.getText().toString();
            data.companyTel = telEdit.getText().toString();
            data.companyAddr = addrEdit.getText().toString();
            return data;
        }

        /**
         * Looks up the template field by its key. A positive max length installs a LengthFilter,
         * and zero or less replaces the filters with an empty array, which removes a limit set by
         * an earlier template. A missing field keeps the old filters.
         */
        void applyTemplateField(@NonNull EcardConfig cfg, @NonNull String name, @NonNull EditText v) {
            EcardConfig.Field textInfo = cfg.getField(name);
            if (textInfo == null ) {
                return;
            }
            if(textInfo.getMaxLength() > 0){
                v.setFilters(new InputFilter[]{new InputFilter.LengthFilter(textInfo.getMaxLength())});
            }else{
                v.setFilters(new InputFilter[]{});
            }

        }
    }

    /**
     * The cached config is used immediately when present; otherwise it is requested and
     * templateCallback applies it. The field takes the cached value, null included, until the
     * callback delivers a config.
     */
    private void loadCachedTemplate() {
        template = ECardManager.getInstance().getCachedConfig();
        if (template != null) {

            imageAdapter.setTemplate(template);

            return;
        }
        ECardManager.getInstance().loadConfig(templateCallback);
    }


    /**
     * Only a non-null success replaces the template; empty, error and list results leave the
     * current one in place.
     */
    private final ResponseCallback<EcardConfig> templateCallback = new ResponseCallback<EcardConfig>() {
        @Override
        public void onEmpty() {
        }

        @Override
        public void onError(int errno, String errmsg) {

        }

        @Override
        public void onSuccess(EcardConfig data) {
            if (data != null) {
                template = data;
                imageAdapter.setTemplate(data);
            }
        }

        @Override
        public void onListSuccess(List<EcardConfig> data) {

        }
    };

    /**
     * Used when no work number is known locally. A successful single or list result stores the
     * work number and calls loadEcardData again, which now skips straight to requesting the card.
     */
    private ResponseCallback<ECard> workNoCallback = new ResponseCallback<ECard>() {
        @Override
        public void onEmpty() {
            hideProgress();
        }

        @Override
        public void onError(int errno, String errmsg) {
            goBack();
            showShortToast(TextUtils.isEmpty(errmsg) ? "出错了!" : errmsg);
        }

        @Override
        public void onSuccess(ECard data) {
            goBack();
            if (data == null || TextUtils.isEmpty(data.getWorkno())) {
                showShortToast("出错了!");
                return;
            }
            webNo = data.getWorkno();
            loadEcardData();
        }

        @Override
        public void onListSuccess(List<ECard> data) {
            goBack();
            if (data == null || data.isEmpty() || data.get(0) == null || TextUtils.isEmpty(data.get(0).getWorkno())) {
                showShortToast("出错了!");
                return;
            }
            webNo = data.get(0).getWorkno();
            loadEcardData();
        }
    };

    /**
     * Resolves the work number in order: the current webNo, then the cached current card, then the
     * server through workNoCallback, which calls back here. Only with a non-empty webNo does it
     * request the full card, whose result is stored in ecardData and pushed into the adapter.
     */
    private void loadEcardData() {

        //空workno
        if (TextUtils.isEmpty(webNo)) {
            //尝试从缓存加载workno
            ECard card = ECardManager.getInstance().getCurrentCard();
            if (card == null) {
                //没有缓存
                ECardManager.getInstance().loadCard(userId, workNoCallback);
                return;
            }
            webNo = card.getWorkno();
            if (TextUtils.isEmpty(webNo)) {
                //是空缓存数据
                ECardManager.getInstance().loadCard(userId, workNoCallback);
                return;
            }
        }


        requestEcardData(userId, webNo, new ResponseCallback<ECard>() {
            @Override
            public void onEmpty() {
                hideProgress();
            }

            @Override
            public void onError(int errno, String errmsg) {
                goBack();
                showShortToast(TextUtils.isEmpty(errmsg) ? "出错了!" : errmsg);
            }

            @Override
            public void onSuccess(ECard data) {
                goBack();
                if (data == null) {
                    showShortToast("数据错误!");
                    return;
                }
                ecardData = data;
                imageAdapter.setEcardData(ecardData);
            }

            @Override
            public void onListSuccess(List<ECard> data) {
                goBack();
                if (data == null || data.isEmpty() || data.get(0) == null) {
                    showShortToast("出错了!");
                    return;
                }
                ecardData = data.get(0);
                imageAdapter.setEcardData(ecardData);
            }
        });
    }


    /**
     * Runs the upload results and dialog steps posted by the submit callback; null messages and
     * messages arriving after the fragment is detached are dropped.
     */
    @Override
    public void onMessageReceived(Message msg) {

        if (null == msg) {
            return;
        }
        if (isDetached()) {
            return;
        }

        switch (msg.what) {

            // An error without a message, as sent by onCancel, falls back to a generic toast.
            case MSG_UPLOAD_ERROR: {
                dismissUploadDialog();
                String message = (String) msg.obj;
                showShortToast(TextUtils.isEmpty(message) ? "出错了!" : message);
            }
            break;
            case MSG_UPLOAD_SUCCESS: {
                dismissUploadDialog();
                ECard data = (ECard) msg.obj;
                if(resultListener!=null) {
                    resultListener.onEcardSubmitted(data);
                }
            }
            break;

            case MSG_UPLOAD_FAIL_LOG: {
                AppLogger.logDebug(TAG, "MESSAGE_UPLOAD_ERROR");
                dismissUploadDialog();
            }
            break;
            case MSG_SHOW_PROGRESS: {
                showUploadDialog();
            }
            break;
            case MSG_UPDATE_PROGRESS: {
                updateUploadProgress(msg.arg1, msg.arg2);
            }
            break;
            case MSG_DISMISS_PROGRESS: {
                dismissUploadDialog();
            }
            break;
        }
    }

    /**
     * Only files that ImageEditLauncher reports as temporary edit files are registered with
     * CardPreviewActivity.
     */
    private void openCardPreview(String selectedImage) {
        if (TextUtils.isEmpty(selectedImage)) {
            return;
        }
        if (ImageEditLauncher.isTempEditFile(selectedImage, getContext())) {
            CardPreviewActivity.addTempFile(selectedImage);
        }
    }

    /**
     * Replaces the process-wide BApp.app with a fresh App set to the three-inch size, Fuji paper
     * and matt material, and clears its image list and the picker session, before each picker
     * launch.
     */
    private void initPrintConfig() {
        BApp.app = new App();

        BApp.app.setSizeType(sizeType.getID());
        BApp.app.setPaperType(App.PrintPaperType.Fuji.getID());
        BApp.app.setMaterialType(App.PrintMaterialType.Matt.getID());

        BApp.app.appImages.clear();
        PickerSession.getInstance().reset();
    }

    /**
     * Refuses to open when the grid already holds MAX_IMAGES photos, e.g. 9 - 9 = 0 remaining
     * shows the limit toast.
     */
    private void openImagePicker() {

        if (getActivity() == null) {
            return;
        }
        if (MAX_IMAGES - imageAdapter.uploadForm.images.size() <= 0) {
            showShortToast("最多只能选择9张照片");
            return;
        }
        initPrintConfig();

        Intent intent = PickerActivity.buildEditIntent(getContext(), CustomSize.AlbumSize, true, IMAGE_WIDTH, IMAGE_HEIGHT, 0, 0);

        if(intent==null){
            return;
        }
        startActivityForResult(intent, REQUEST_PICK_IMAGE);

    }

    /**
     * Any dialog already showing is dismissed first, so only one progress dialog exists at a time.
     * The new one cannot be cancelled by touch or back key, since the key listener consumes every
     * key.
     */
    private void showUploadDialog() {
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        loadingDialog = new ProgressDialog2(activity, 100, "", "正在提交...","",null);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.setCancelVisible(false);
        loadingDialog.setOnKeyListener((dialog, keyCode, event) -> true);
        loadingDialog.setOnCancelListener((dlg) -> {
            dlg.dismiss();
            AppLogger.logDebug(TAG,"dialog cancel");
        });
        loadingDialog.show();
    }

    /**
     * Clearing the reference lets updateUploadProgress ignore late progress messages after the
     * dialog is gone.
     */
    private void dismissUploadDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    private static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    private void openAppSettings(DialogInterface dialog, int which) {
        AppUtils.openAppSettings(getContext());
    }

    private static void onGrantClick(PermissionRequest request, DialogInterface dialog, int which) {
        request.proceed();
    }

    private static void onDenyClick(PermissionRequest request, DialogInterface dialog, int which) {
        request.cancel();
    }

    /**
     * Choose opens the picker, take asks for camera and storage permissions first, and any click,
     * cancel included, closes the sheet.
     */
    private void onChooseSheetClick(BottomSheetDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.txt_choose) {
            openImagePicker();
        } else if (id == R.id.txt_take) {
            CameraStoragePermissions.requestCameraStoragePermissions(this);
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showChooseSheet() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(getContext(), R.layout.grade_take_choose, null);

        View.OnClickListener clickListener = v -> onChooseSheetClick(dialog, v);

        view.findViewById(R.id.txt_choose).setOnClickListener(clickListener);
        view.findViewById(R.id.txt_take).setOnClickListener(clickListener);
        view.findViewById(R.id.txt_cancel).setOnClickListener(clickListener);

        // 将布局设置给dialog
        dialog.setContentView(view);

        // 获取布局的父View
        View parent = (View) view.getParent();
        // 获取父View的BottomSheetBehavior
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // 折叠高度设为布局高度
        view.measure(0, 0);
        behavior.setPeekHeight(view.getMeasuredHeight());

        // 如想修改对齐方式,需要修改布局参数
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(params);

        // 展示对话框
        dialog.show();
    }


    /**
     * Reads the work number and pending camera path from either the arguments or saved state,
     * which use the same key for the work number. A null bundle leaves both fields unchanged.
     */
    private void restoreArguments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        webNo = savedInstanceState.getString(WEB_NO_ARG);

        takePhotoPath = savedInstanceState.getString(TAKE_PHOTO_FILE_KEY);
    }

    /**
     * The work number may be null; loadEcardData then finds it from the cache or the server.
     */
    public static EcardEditFragment newInstance(String webNo) {
        EcardEditFragment fragment = new EcardEditFragment();

        Bundle args = new Bundle();
        args.putString(WEB_NO_ARG, webNo);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles results under REQUEST_PICK_IMAGE from both the picker and the cropper. With extras
     * and RESULT_OK, the path comes from the edit-file extra or, failing that, from the output
     * Uri, and must exist on disk before it is added. For result code 96 a Throwable extra, if
     * present, is logged and a toast is shown.
     */
    private void handleEditResult(int requestCode, int resultCode, Intent data) {
        String selectedImage;
        if ((data != null) && (data.getExtras() != null)) {
            if (Activity.RESULT_OK != resultCode) {
                return;
            }
            selectedImage = data.getExtras().getString("EXTRA_IMAGE_EDIT_FILE");
            if (TextUtils.isEmpty(selectedImage)) {
                // The output Uri is read only when hasEditResultType reports false for the result.
                if (!ImageEditBuilder.hasEditResultType(data)) {
                    Uri uri = ImageEditBuilder.getOutputUri(data);
                    if (uri != null) {
                        selectedImage = uri.getPath();
                    }
                }
            }

            if (TextUtils.isEmpty(selectedImage) || !new File(selectedImage).exists()) {
                showShortToast("出错了!");
                return;
            }
            openCardPreview(selectedImage);

            AppLogger.logDebug(TAG,"select:"+selectedImage);

            imageAdapter.addImage(selectedImage);
        } else if (96 == resultCode) {
            if (data != null) {
                try {
                    Throwable ex = (Throwable) data.getSerializableExtra("com.pririto.photoprint.Error");
                    if (ex != null) {
                        AppLogger.logError(TAG, "message:" + ex.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            showShortToast("出错了!");
        }
    }

    /**
     * The outer list has one full-width item, the form, so fixed size is on.
     */
    private void setupRecyclerView(@NonNull View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.mainLayout);
        LinearLayoutManager layout = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layout);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(imageAdapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ecard_edit, container, false);

        setupRecyclerView(rootView);

        return rootView;
    }

    /**
     * The dialog is dismissed before the view goes away so no dialog outlives its window.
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

    /**
     * Runs before onCreate, so the adapter has its activity before any thumbnail can be bound.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnUploadResultListener){
            resultListener = (OnUploadResultListener) context;
        }
        if (context instanceof BaseActivity) {
            imageAdapter.setActivity((BaseActivity) context);
        }
    }

    /**
     * Dispatches on request code: an asset or first path from a REQUEST_UNUSED_ONE result, or a
     * camera shot, is sent to cropPhoto; REQUEST_PICK_IMAGE results go to handleEditResult
     * whatever their result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLogger.logDebug(TAG, "onActivityResult:" + requestCode);
        String selectedImage;
        if (REQUEST_UNUSED_ONE == requestCode && (Activity.RESULT_OK == resultCode)) {
            ArrayList<String> pathList = null;
            Asset asset = null;
            if (null != data) {
                pathList = data.getStringArrayListExtra("IMAGE_ASSET_LIST");
                asset = data.getParcelableExtra("IMAGE_ASSET");
            }
            selectedImage = null;
            // An asset, when present, takes priority over the path list.
            if (null != asset) {
                selectedImage = asset.file();
            } else {
                if (null != pathList && !pathList.isEmpty()) {
                    selectedImage = pathList.get(0);
                }
            }
            if (TextUtils.isEmpty(selectedImage)) {
                return;
            }

            cropPhoto(selectedImage);

        } else if (Activity.RESULT_OK == resultCode && REQUEST_TAKE_PHOTO == requestCode) {
            if (takePhotoPath == null || !new File(takePhotoPath).exists()) {
                return;
            }
            Context context = getActivity();
            if (context != null) {
                // Scanning adds the new shot to the media store so it is visible in galleries.
                MediaScannerConnection.scanFile(context.getApplicationContext(),
                        new String[]{takePhotoPath}, null, null);
            }

            //剪切照片
            cropPhoto(takePhotoPath);

            takePhotoPath = null;
        } else if (REQUEST_PICK_IMAGE == requestCode) {
            handleEditResult(requestCode, resultCode, data);
        }
    }

    /**
     * Crops only when hosted by a BaseActivity. The crop result returns under REQUEST_PICK_IMAGE
     * and is handled by handleEditResult like a picker result.
     */
    private void cropPhoto(String filePath) {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof BaseActivity)) {
            return;
        }
        ImageEditLauncher launcher = new ImageEditLauncher(activity, this, REQUEST_PICK_IMAGE);
        launcher.startCropWithMaxSize(Uri.fromFile(new File(filePath)), IMAGE_WIDTH, IMAGE_HEIGHT);
    }

    /**
     * Restores or reads the work number and reads the user id before loading, because both
     * requests need them. The fragment has no view yet, so data arriving now is stored in the
     * adapter and applied when the holder is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logInfo(TAG, "onCreate");

        restoreArguments(savedInstanceState==null?getArguments():savedInstanceState);

        userId = Account.getUserId();

        PickerSession.getInstance().reset();

        loadCachedTemplate();
        loadEcardData();

        WebsiteSubmitter.switchAccount();
    }


    /**
     * The adapter drops its activity reference before detach so the guide cannot be shown on a
     * departing activity.
     */
    @Override
    public void onDetach() {
        imageAdapter.setActivity(null);

        super.onDetach();

        resultListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLogger.logInfo(TAG, "onSaveInstanceState");
        outState.putString(TAKE_PHOTO_FILE_KEY, takePhotoPath);
        outState.putString(WEB_NO_ARG, webNo);
        super.onSaveInstanceState(outState);
    }

    /**
     * Explains why the camera is needed; the positive button lets the permission request continue,
     * the negative one cancels it.
     */
    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void showCameraRationale(final PermissionRequest request) {
        if (getActivity() == null) {
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setMessage("拍照功能需要相机权限，是否允许使用相机？")
                .setPositiveButton("开始授权", (dialog, which) -> onGrantClick(request, dialog, which))
                .setNegativeButton("取消", (dialog, which) -> onDenyClick(request, dialog, which))
                .show();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onCameraPermissionDenied() {
        AppLogger.logWarn(TAG, "OnPermissionDenied");
        showLongToast("获取相机权限、读写存储卡权限被拒绝，无法拍照!");
    }

    /**
     * When the user has chosen never to be asked again, the only route left is the app settings
     * screen, so the dialog offers it and cannot be dismissed except by its buttons.
     */
    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onCameraNeverAskAgain() {
        AppLogger.logWarn(TAG, "OnNeverAskAgain");

        Dialog dialog = new AlertDialog.Builder(getContext())
                .setMessage("在设置-应用-相片工坊-权限中开启相机权限、读写存储卡权限，以正常使用拍照功能,是否现在去设置？")
                .setPositiveButton("去设置", (dialog1, which) -> openAppSettings(dialog1, which))
                .setNegativeButton("取消", (dialog1, which) -> ignoreDialogClick(dialog1, which))
                .create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Saves the shot into DCIM when external storage is mounted and DCIM exists, and into Pictures
     * otherwise. The camera is still started when no file was prepared; a missing camera app is
     * caught and only logged.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void takePhoto() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        File tmpFile = null;
        if (intent.resolveActivity(context.getPackageManager()) != null) {

            File directory = isExternalStorageMounted() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : null;

            //fall back to the pictures directory if DCIM is unavailable
            if (directory == null || !directory.exists()) {
                directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }

            tmpFile = createImageFile(directory, "IMG_", ".jpg");
            if (tmpFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUriForFile(context, tmpFile));
            }
        }
        if (tmpFile != null) {
            takePhotoPath = tmpFile.getAbsolutePath();
        }

        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the directory if needed and returns a File for prefix, a second-resolution timestamp
     * and extension; the file itself is not created, and two calls in the same second give the
     * same name.
     */
    public static File createImageFile(File directory, String prefix, String extension) {
        if(!directory.exists() || !directory.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }
        String fileName = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis())) + extension;
        return new File(directory, fileName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraStoragePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Checks in order for a context, a loaded card with a work number, a user id, the network and
     * an attached form, showing a toast and stopping at the first failure. It then fills the
     * shared submit params and submits them.
     */
    public void uploadEcard() {
        Context context = getContext();

        if (context == null) {
            showShortToast("出错了");
            return;
        }

        if (ecardData == null || TextUtils.isEmpty(ecardData.getWorkno())) {
            showShortToast("数据错误!");
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            showShortToast("用户未登录!");
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showShortToast("无法连接到网络!");
            return;
        }

        //收集填写的数据
        WebsiteSubmitter.WebsiteInfo info = imageAdapter.buildUploadForm();
        if (info == null) {
            showShortToast("出错了");
            return;
        }

        // The adapter's own params object is reused, so the submitted images are exactly the ones
        // currently in the grid.
        WebsiteSubmitter.WebsiteSubmitParams param = imageAdapter.uploadForm;
        param.account = userId;
        param.cardId = ecardData.getWorkno();
        param.info.copyFrom(info);

        // Every callback only posts a message, leaving all UI work to onMessageReceived. Step
        // errors are ignored, and a cancel is reported as an error without text.
        WebsiteSubmitter.WebsiteSubmitCallback callback = new WebsiteSubmitter.WebsiteSubmitCallback() {
            @Override
            public void onProgress(int step) {
                Message.obtain(messageHandler, MSG_SHOW_PROGRESS).sendToTarget();
            }

            @Override
            public void onStepProgress(int step, int progress) {
                Message.obtain(messageHandler, MSG_UPDATE_PROGRESS, step, progress).sendToTarget();
            }

            @Override
            public void onStepError(int step, int errno, String message) {
            }

            @Override
            public void onError(String message) {
                Message.obtain(messageHandler, MSG_UPLOAD_ERROR, message).sendToTarget();
            }

            @Override
            public void onSuccess(ECard data) {
                Message.obtain(messageHandler, MSG_UPLOAD_SUCCESS, data).sendToTarget();
            }

            @Override
            public void onCancel() {
                Message.obtain(messageHandler, MSG_UPLOAD_ERROR).sendToTarget();
            }
        };

        WebsiteSubmitter submitter = new WebsiteSubmitter();
        submitter.submit(context, param, callback);

    }


    /**
     * 读取名片详情
     */
    public void requestEcardData(@NonNull String userId, @NonNull String workno, final ResponseCallback<ECard> callback) {

        // Every outcome, validation failures included, is reported through the dispatcher.
        // Validation failures use error code -1.
        CallbackDispatcher<ECard> dispatcher = new CallbackDispatcher<>(callback);

        if (TextUtils.isEmpty(userId)) {
            dispatcher.postError(-1, "用户未登录!");
            return;
        }
        if (TextUtils.isEmpty(workno)) {
            dispatcher.postError(-1, "数据错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }
        try {

            // postEmpty is sent before the network call starts, so the callback's onEmpty runs
            // ahead of the real result.
            dispatcher.postEmpty();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.photoapp.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            EcardApiService apiService = retrofit.create(EcardApiService.class);

            // Common request parameters from DataHelper, plus the work number.
            Map<String, Object> map = DataHelper.createParams();
            map.put("workno", workno);

            apiService.getEcardWorkInfo(map).enqueue(new Callback<ResultData<ECard>>() {
                @Override
                public void onResponse(Call<ResultData<ECard>> call, Response<ResultData<ECard>> response) {
                    // Retrofit gives a null body for non-success HTTP responses; the null is
                    // passed on to handleResult as is.
                    ResultData<ECard> data = response.body();
                    dispatcher.handleResult(data);
                }

                @Override
                public void onFailure(Call<ResultData<ECard>> call, Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, "出错了!");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, "出错了!");
        }
    }


    /**
     * Implemented by the host activity to receive the card returned by a successful submit.
     */
    public interface OnUploadResultListener {

        void onEcardSubmitted(ECard data);
    }
}
