/*
 * Full-screen dialog that pages through a list of image URLs in zoomable views and shows the
 * position as "n/total". It has save and share buttons that act on the current page's image, or on
 * the mask image at that index when there is one. onCreate restores state from arguments or saved
 * state, and onCreateView binds the views. onActivityCreated then wires the pager, and each page
 * change refreshes the index and URLs. Actions go through a DetailActionListener: the host
 * activity if it implements one, otherwise an internal handler that holds this fragment weakly.
 * Saving first asks for storage permission and falls back to StoragePermissionHelper when it is
 * denied.
 */
package com.pririto.custom.article;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.ShareFileActivity;
import com.pririto.custom.album.ImageDetailActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.OSUtils;
import com.pririto.custom.view.ViewPagerHack;
import com.pririto.photoprint.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import org.jetbrains.annotations.NotNull;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

@RuntimePermissions
public class PhotoDetailFragment extends DialogFragment {
    private static final String TAG = "k1";

    private static final String KEY_IMAGES = "EXTRA_IMAGES";
    private static final String KEY_MASK_IMAGES = "EXTRA_MASK_IMAGES";
    private static final String KEY_CURRENT_URL = "EXTRA_CURRENT_URL";
    private static final String KEY_CAN_SAVE = "EXTRA_CAN_SAVE";
    private static final String KEY_CAN_SHARE = "EXTRA_CAN_SHARE";
    private static final String KEY_PIC_PREFIX = "article.pic.";

    /**
     * Stays -1 until restoreState or updatePosition resolves it; both methods clamp a negative
     * index to 0.
     */
    private int currentIndex = -1;
    private boolean canSave = true;
    private boolean canShare = true;
    /**
     * images holds one URL per page. maskImages, when its size covers the current index, supplies
     * the URL that save and share act on instead.
     */
    private ArrayList<String> images, maskImages;
    /**
     * currentUrl is the page's entry in images and is what is kept across recreation;
     * currentImageUrl is what the buttons pass on.
     */
    private String currentUrl, currentImageUrl;
    /**
     * Only the latest toast is kept, so each new message cancels the one still on screen.
     */
    private Toast toast;
    private long lastClickTime;

    /**
     * Built with the fragment itself, so its Glide requests follow this fragment's lifecycle.
     */
    private PhotoPagerAdapter adapter = new PhotoPagerAdapter(this);

    ViewPagerHack pager;
    TextView positionTip;
    TextView saveButton;
    TextView shareButton;
    View fakeBar;

    /**
     * Set in onAttach and nulled in onDetach. While it is null, button clicks and photo taps do
     * nothing.
     */
    private DetailActionListener listener;

    private void showToast(String content) {
        final Activity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(content)) {
            return;
        }
        // The old toast is cancelled before the activity checks, so it disappears even when no new
        // toast is shown.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // isDestroyed is only queried when hasJellyBeanMr1 is true, since that method first
        // appears in API 17.
        if (activity.isFinishing() || (AppUtils.hasJellyBeanMr1() && activity.isDestroyed())) {
            return;
        }
        toast = Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Recomputes the index and URLs from the pager. Example: 3 images with page 1 selected gives
     * the tip "2/3" and currentUrl images[1]. If maskImages has 2 entries, currentImageUrl becomes
     * maskImages[1]; on page 2 it stays images[2].
     */
    private void updatePosition() {
        if (pager == null || positionTip == null) {
            return;
        }
        currentIndex = pager.getCurrentItem();
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (images != null) {
            positionTip.setText(currentIndex + 1 + "/" + images.size());
        } else {
            positionTip.setText("");
        }
        // An index past the end of images yields a null currentUrl rather than an exception.
        currentUrl = images != null && currentIndex < images.size() ? images.get(currentIndex) : null;
        currentImageUrl = currentUrl;
        if (maskImages != null && currentIndex < maskImages.size()) {
            currentImageUrl = maskImages.get(currentIndex);
        }
    }

    /**
     * Only page selection matters here; scroll events are ignored.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updatePosition();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Must run before onActivityCreated, which uses pager and both buttons without null checks.
     */
    private void bindViews(View view) {
        pager = view.findViewById(R.id.images_detail_pager);
        positionTip = view.findViewById(R.id.txt_position_tip);
        saveButton = view.findViewById(R.id.txt_save);
        shareButton = view.findViewById(R.id.txt_share);
        fakeBar = view.findViewById(R.id.fake_bar);
        saveButton.setOnClickListener(v -> onClick(v));
        shareButton.setOnClickListener(v -> onClick(v));
    }

    private void onClick(View view) {
        // Debounce measured from the last accepted click. Clicks at 0 ms, 300 ms and 600 ms: the
        // 300 ms one is dropped, and the 600 ms one passes because 600 - 0 >= 500.
        if (view == null || System.currentTimeMillis() - lastClickTime < 500L) {
            return;
        }
        // The timestamp is taken before the listener check, so a click with no listener still
        // starts a new 500 ms window.
        lastClickTime = System.currentTimeMillis();
        if (listener == null) {
            return;
        }
        // Save goes through the permission flow first; share goes straight to the listener.
        if (view.getId() == R.id.txt_save) {
            saveImageWithPermission(currentImageUrl);
        } else if (view.getId() == R.id.txt_share) {
            listener.share(currentImageUrl);
        }
    }

    /**
     * Used for both the arguments bundle and a saved-state bundle, which share the same keys. A
     * null bundle leaves every field at its default.
     */
    private void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        images = bundle.getStringArrayList(KEY_IMAGES);
        maskImages = bundle.getStringArrayList(KEY_MASK_IMAGES);
        currentUrl = bundle.getString(KEY_CURRENT_URL);
        canSave = bundle.getBoolean(KEY_CAN_SAVE, true);
        canShare = bundle.getBoolean(KEY_CAN_SHARE, true);

        if (images != null && !TextUtils.isEmpty(currentUrl)) {
            // If currentUrl is not in images, indexOf returns -1, which the next check turns into
            // page 0.
            currentIndex = images.indexOf(currentUrl);
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        currentImageUrl = currentUrl;
        if (maskImages != null && currentIndex < maskImages.size()) {
            currentImageUrl = maskImages.get(currentIndex);
        }
    }

    /**
     * A tap anywhere on a photo asks the listener to close the viewer.
     */
    private void onPhotoTap(View view, float x, float y) {
        if (listener != null) {
            listener.dismiss();
        }
    }

    /**
     * Packs the lists, start URL and flags into the arguments that onCreate reads back through
     * restoreState.
     */
    public static PhotoDetailFragment newInstance(ArrayList<String> images, ArrayList<String> maskImages, String currentUrl,
                                                  boolean canShare, boolean canSave) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle bundle = new Bundle(4);
        bundle.putStringArrayList(KEY_IMAGES, images);
        bundle.putStringArrayList(KEY_MASK_IMAGES, maskImages);
        bundle.putString(KEY_CURRENT_URL, currentUrl);
        bundle.putBoolean(KEY_CAN_SHARE, canShare);
        bundle.putBoolean(KEY_CAN_SAVE, canSave);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * requireActivity throws if the fragment is detached. The message string is passed as given.
     */
    private void saveImageWithPermission(final String imageUrl) {
        BaseActivity.requestPermissionsActivity(requireActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                "\u9700\u8981\u7533\u8bf7\u8bfb\u5199\u76f8\u518c\u6743\u9650\u4ee5\u4fbf\u60a8\u80fd\u591f\u4fdd\u5b58\u56fe\u7247\u81f3\u76f8\u518c\u3002",
                new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                // Granted: hands the path to saveImage, which forwards it to the listener.
                saveImage(imageUrl);
            }

            @Override
            public void onDenied() {
                // Denied: the helper re-checks the permissions itself, then saves, shows a
                // rationale or requests them again.
                StoragePermissionHelper.checkAndSave(PhotoDetailFragment.this, imageUrl);
            }

            // Cancelling ends the flow without any message.
            @Override
            public void onCancel() {
            }
        });
    }

    private static class PhotoPageHolder {
        private View itemView;
        private ImageView imageView;
    }

    private static class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<String> images;
        private PhotoTapCallback tapListener;
        private final Fragment fragment;
        /**
         * Floors for the remote-image size override, replaced by the screen size once it is read.
         */
        private int maxWidth = 480;
        private int maxHeight = 800;
        private boolean sizeResolved = false;

        public PhotoPagerAdapter(@NonNull Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Reads the screen size once, then picks a Glide request by URL scheme: remote, local, or
         * empty.
         */
        private void loadImage(String url, ImageView imageView, Context context) {
            if (!sizeResolved) {
                try {
                    DisplayMetrics displayMetrics = this.fragment.getResources().getDisplayMetrics();
                    int screenWidth = displayMetrics.widthPixels;
                    int height = displayMetrics.heightPixels;
                    // Example: a 1080x2340 screen gives an override of 1080x2340, while a 320x480
                    // screen is raised to 480x800.
                    maxWidth = Math.max(screenWidth, 480);
                    maxHeight = Math.max(height, 800);
                    sizeResolved = true;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(url)) {
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(url);
                // Remote images cache their source data on disk and are scaled to at most the
                // screen size.
                if (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS) {
                    Glide.with(this.fragment)
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.default_img_trans_bg)
                            .error(R.drawable.default_img_trans_bg)
                            .override(maxWidth, maxHeight)
                            .fitCenter()
                            .into(imageView);
                } else {
                    // Local or other-scheme images skip the disk cache and get no size override.
                    String url2;
                    // A string with no known scheme is treated as a file path. The original string
                    // is the one wrapped here.
                    if (scheme == ImageDownloader.Scheme.UNKNOWN) {
                        url2 = ImageDownloader.Scheme.FILE.wrap(url);
                    } else {
                        url2 = url;
                    }
                    Glide.with(this.fragment)
                            .load(url2)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.default_img_trans_bg)
                            .error(R.drawable.default_img_trans_bg)
                            .fitCenter()
                            .into(imageView);
                }
            } else {
                // An empty or null URL shows the loading drawable in place of an image.
                Glide.with(this.fragment)
                        .load(R.drawable.ic_loading)
                        .fitCenter()
                        .into(imageView);
            }
        }

        public ArrayList<String> getImages() {
            return images;
        }

        public void setTapListener(PhotoTapCallback tapListener) {
            this.tapListener = tapListener;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        interface PhotoTapCallback {
            void onTap(View view, float x, float y);
        }

        public void setImages(ArrayList<String> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            // A null list means no pages.
            return images == null ? 0 : images.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is a new PhotoView, added to the container and returned as its own key.
            // Taps are forwarded to tapListener, which is read when the tap happens, not when the
            // page is built.
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    if (tapListener != null) {
                        tapListener.onTap(view, x, y);
                    }
                }
            });
            container.addView(photoView);
            // A position outside the list loads the empty-URL placeholder.
            String imagePath = images != null && position >= 0 && position < images.size() ? images.get(position) : null;
            loadImage(imagePath, photoView, container.getContext());
            return photoView;
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Works because instantiateItem returns the view itself as the page key.
            return view == object;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Button visibility follows the flags restored in onCreate.
        if (canSave) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.GONE);
        }
        if (canShare) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
        pager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // Keeps one page on each side of the current one built.
        pager.setOffscreenPageLimit(1);
        // The listener is added before the adapter and current item are set, so those changes can
        // update the position.
        pager.addOnPageChangeListener(pageListener);
        adapter.setImages(images);
        pager.setAdapter(adapter);
        // Only moves the pager when there are pages; with a null or empty list currentIndex is not
        // applied.
        if (images != null && images.size() > 0) {
            pager.setCurrentItem(currentIndex);
        }
        // Called directly so the tip and URLs are set even when no page-selected callback arrives.
        updatePosition();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that implements DetailActionListener handles dismiss, share and save
        // itself. Otherwise an internal handler does, working on this fragment.
        if (context instanceof DetailActionListener) {
            listener = (DetailActionListener) context;
        } else {
            listener = new DetailActionHandler(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so after recreation the page the user had reached is
        // restored, not the start URL.
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
        // The tap callback is set here, before any page can be created.
        adapter.setTapListener((view, x, y) -> onPhotoTap(view, x, y));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog using a no-title, no-frame style; onResume stretches its window.
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_photo_detail, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the internal handler's save task and callback so they are not kept past detach.
        if (listener != null && listener instanceof DetailActionHandler) {
            ((DetailActionHandler) listener).clearSaveTask();
        }
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        Dialog dlg = getDialog();
        if (dlg != null) {
            Window w = dlg.getWindow();
            if (w != null) {
                // Stretches the dialog window to the full screen each time the fragment resumes,
                // before super.onResume runs.
                WindowManager.LayoutParams p = w.getAttributes();
                p.width = WindowManager.LayoutParams.MATCH_PARENT;
                p.height = WindowManager.LayoutParams.MATCH_PARENT;
                w.setAttributes(p);
                AppUtils.setupDialogWindow(w);
            }
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same keys that newInstance writes, so restoreState can read either bundle.
        outState.putStringArrayList(KEY_IMAGES, images);
        outState.putStringArrayList(KEY_MASK_IMAGES, maskImages);
        outState.putString(KEY_CURRENT_URL, currentUrl);
        outState.putBoolean(KEY_CAN_SAVE, canSave);
        outState.putBoolean(KEY_CAN_SHARE, canShare);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Goes full screen first, then pushes the fake bar below any notch.
        setupImmersiveBar();
        applyTopInset(fakeBar);
    }

    /**
     * 子类可按需重写，调整状态栏等配置
     */
    protected void setupImmersiveBar() {
        // Hides the system bars and goes full screen; subclasses may override this.
        ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .fullScreen(true)
                .init();
    }

    @NeedsPermission({android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void saveImage(String localPath) {
        if (listener != null) {
            listener.save(localPath);
        }
    }

    /**
     * Gives the view a top margin of at least the notch height. Example: top margin 10 with notch
     * 80 becomes 80; margin 100 stays 100.
     */
    protected void applyTopInset(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        int inset = OSUtils.getNotchHeight(activity);
        // Nothing changes when there is no notch or the view's layout params have no margins.
        if (view != null && inset > 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                return;
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
                params.setMargins(params.leftMargin, Math.max(params.topMargin, inset),
                        params.rightMargin, params.bottomMargin);
                view.setLayoutParams(params);
            }
        }
    }

    @OnPermissionDenied({android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onPermissionDenied() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, "\u6388\u6743\u88ab\u62d2\u7edd\uff0c\u65e0\u6cd5\u8bfb\u5199\u5b58\u50a8\u5361\u6743\u9650!", Toast.LENGTH_LONG).show();
        }
    }

    @OnNeverAskAgain({android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showSettingsDialog() {
        CustomDialogFragment.showWithDefaultListener(
                getChildFragmentManager(),
                "\u5728\u8bbe\u7f6e-\u5e94\u7528-\u53e3\u888b\u51b2\u5370-\u6743\u9650\u4e2d\u5f00\u542f\u8bfb\u5199\u5b58\u50a8\u5361\u6743\u9650\uff0c\u4ee5\u6b63\u5e38\u4f7f\u7528\u4fdd\u5b58\u529f\u80fd,\u662f\u5426\u73b0\u5728\u53bb\u8bbe\u7f6e\uff1f",
                "\u53d6\u6d88",
                "\u53bb\u8bbe\u7f6e",
                new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String tag, String param) {
                        AppUtils.openAppSettings(getActivity());
                    }

                    @Override
                    public void onCancelClicked(String tag, String param) {
                    }
                }
        );
    }

    @OnShowRationale({android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showRationaleDialog(final PermissionRequest request) {
        CustomDialogFragment.showWithDefaultListener(
                getChildFragmentManager(),
                "\u4fdd\u5b58\u529f\u80fd\u9700\u8981\u8bfb\u5199\u5b58\u50a8\u5361\u6743\u9650\uff0c\u662f\u5426\u5141\u8bb8\u8bfb\u5199\u5b58\u50a8\u5361\uff1f",
                "\u53d6\u6d88",
                "\u5f00\u59cb\u6388\u6743",
                new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String tag, String param) {
                        request.proceed();
                    }

                    @Override
                    public void onCancelClicked(String tag, String param) {
                        request.cancel();
                    }
                }
        );
    }

    void shareImage(String path) {
        // Starts the share screen with the path, then applies a bottom slide transition on the
        // host activity.
        ShareFileActivity.start(getContext(), path);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
        }
    }

    /**
     * Contract for the viewer's three actions; dismiss is also triggered by tapping a photo.
     */
    public interface DetailActionListener {
        void dismiss();

        void share(String path);

        void save(String path);
    }

    /**
     * Holds the fragment weakly so a running save does not keep a closed viewer alive. Every
     * action returns quietly once the fragment is gone.
     */
    private static class DetailActionHandler implements DetailActionListener {
        private final WeakReference<PhotoDetailFragment> fragmentRef;

        private ImageDetailActivity.ImageSaver saveTask;
        // The saver holds its callback weakly, so this handler holds it for as long as the saver.
        private ImageDetailActivity.ImageSaver.SaveCallback saveCallback;

        DetailActionHandler(PhotoDetailFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void dismiss() {
            PhotoDetailFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Dismisses only while the fragment is visible, allowing state loss so it can run
            // after state has been saved.
            if(fragment.isVisible()){
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void share(String path) {
            PhotoDetailFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.shareImage(path);
        }

        @Override
        public void save(String path) {
            // An empty or null path starts no save.
            if (TextUtils.isEmpty(path)) {
                return;
            }
            // Each save replaces the previous task and callback fields with new ones.
            saveCallback = new ImageDetailActivity.ImageSaver.SaveCallback() {
                @Override
                public void showMessage(String content) {
                    PhotoDetailFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.showToast(content);
                }

                @Override
                public Context getContext() {
                    PhotoDetailFragment fragment = fragmentRef.get();
                    // Gives the application context, never the activity, and null once the
                    // fragment or its context is gone.
                    return fragment == null || fragment.getContext() == null ? null : fragment.getContext().getApplicationContext();
                }
            };
            saveTask = new ImageDetailActivity.ImageSaver(saveCallback);
            saveTask.saveRemoteImage(path);
        }

        /**
         * Dropping both fields releases them; a save already running is not stopped here.
         */
        void clearSaveTask() {
            saveTask = null;
            saveCallback = null;
        }
    }
}
