/*
 * Shows a list of image paths or URLs as a full-screen swipeable pager with a "current/total"
 * title, one page fragment per item. The launch extras, or saved state after recreation, supply
 * the list, start page, display mode, padding flag and product type. The mode decides which bars
 * and buttons appear and what back or the next button return to the caller. Tapping a photo slides
 * the title, bottom and select bars out or in, and some modes hide them 1.5 s after start. Delete
 * removes a local file and rebuilds the pager. Save hands the current URL to the nested
 * ImageSaver, which downloads it off the main thread into the public Pictures folder, media-scans
 * it and reports back through a weakly held callback on the main thread.
 */
package com.pririto.custom.album;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.ShareDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.TaskExecutor;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.ViewPagerHack;
import com.pririto.photoprint.R;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation lets the permissions library drive the storage handlers below; the class also
 * receives photo taps from the page fragments and share outcomes from the share dialog.
 */
@RuntimePermissions
public class ImageDetailActivity extends BaseActivity implements ImageDetailFragment.OnPhotoTapListener, ShareDialogFragment.ShareDialogListener {

    private static final String TAG = "ImageDetailActivity";

    private static final int MSG_RESERVED = 1;

    private ViewPagerHack viewPager;
    private TextView backButton, nextButton, titleView;

    //显示模式
    public static final int MODE_NORMAL = 0;
    public static final int MODE_PRINT = 1;
    public static final int MODE_VIEW = 2;
    //选择图片模式
    public static final int MODE_PICK = 3;
    public static final int MODE_SELECT = 4;
    //编辑模式
    public static final int MODE_EDIT = 5;

    private static final String POSITION_EXTRA_KEY = "EXTRA_IMAGE_POSITION_KEY";
    private static final String DATA_LIST_KEY = "EXTRA_DATA_LIST";
    private static final String SELECTED_LIST_KEY = "EXTRA_DATA_SELECTED";
    private static final String SHOW_MODE_KEY = "SHOW_MODEL_KEY";
    private static final String PADDING_KEY = "EXTRA_SHOW_PADDING";

    /**
     * Pixel padding handed to every page fragment; stays 0 unless the padding extra is true, and
     * must be set before the adapter builds its first fragment.
     */
    private int pagePadding;

    /**
     * Fallback slide duration in ms; onCreate replaces it with the platform short animation time.
     */
    private int animDuration = 200;

    private int showMode = MODE_NORMAL;

    /**
     * toggleChrome hides the bars when this is true and shows them when false, so right after each
     * toggle the flag is true exactly when the bars were just hidden.
     */
    private boolean chromeVisible;
    private boolean showPadding;

    /**
     * dataList holds the paths or URLs in page order and feeds the adapter; selectedList holds the
     * paths picked in select mode and is what back returns there.
     */
    private ArrayList<String> dataList, selectedList = new ArrayList<>();
    private ImagePagerAdapter pagerAdapter;

    //标题栏
    private View titleBar;
    //底部操作按钮栏
    private View bottomLayout;
    //删除按钮
    private View deleteButton, shareButton, modifyButton;
    //照片在数据列表中 0开始
    private int currentPosition = -1;

    /**
     * Product type from the launch extras; deleteImage uses it to pick which deletion event to
     * post.
     */
    private String productType;

    /**
     * Recreated on each save, so only the latest save is referenced here.
     */
    private ImageSaver imageSaver;
    // The saver holds its callback weakly, so the screen holds it for as long as the saver.
    private ImageSaver.SaveCallback saveCallback;

    private static final int MSG_AUTO_HIDE = 1;

    // 底部选择栏
    private View selectBar;
    private TextView selectButton, selectedCountView;

    /**
     * Carries the delayed auto-hide message; removing and re-sending on it restarts the delay.
     */
    private final ActivityHolder handler = new ActivityHolder(this);

    @Override
    public void setupImmersiveBar() {
        // Full-screen viewing: the status bar is hidden rather than styled.
        hideStatusBar();
    }

    private View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            onSystemUiVisible(visibility);
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Reads the pager's current item and clamps it at 0, so the delete, select and save
            // steps index the page actually shown.
            currentPosition = viewPager.getCurrentItem();
            if (currentPosition < 0) currentPosition = 0;
            if (dataList == null) {
                titleView.setText("0/0");
            } else {
                // The title is 1-based: page index 2 of 5 items shows "3/5"; the select toggle is
                // then synced to that page's path.
                titleView.setText((position + 1) + "/" + dataList.size());
                updateSelectState();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onPhotoTap(View view, float v, float v2) {
        // Flipped before toggling so each tap alternates between hiding and showing the bars.
        chromeVisible = !chromeVisible;
        toggleChrome();
    }

    @Override
    public void onDismiss() {

    }

    /**
     * Builds a new fragment per position from dataList. A state pager adapter keeps only saved
     * state for off-screen pages and does not recreate fragments for positions it already knows,
     * so a changed list needs a new adapter, as deleteImage does.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String url = dataList.get(position);
            return ImageDetailFragment.newInstance(url, pagePadding);
        }

        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Forwards results to the share SDK so share flows started from the share dialog can
            // finish; any exception it throws is printed and ignored.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over launch extras, so a recreated screen keeps its current list,
        // selection, position and mode rather than the original ones.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        restoreArguments(bundle);
        // Nothing to page through: leave before inflating the layout, so the view fields stay null
        // on this path.
        if (dataList == null || dataList.isEmpty()) {
            showToast("数据错误");
            finish();
            return;
        }
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        setContentView(R.layout.activity_image_detail);

        // Must be known before setAdapter, since each fragment receives the padding when it is
        // created.
        if (showPadding) {
            pagePadding = (int) getResources().getDimensionPixelOffset(R.dimen.space_10);
        }

        // selectedList can be null after restoreArguments outside select mode; an empty list keeps
        // the toggle and the count label working.
        if (selectedList == null) selectedList = new ArrayList<>();

        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());

        titleBar = findViewById(R.id.title_bar_root);
        applyTopMargin(titleBar);

        backButton = (TextView) findViewById(R.id.btn_titlebar_back);
        nextButton = (TextView) findViewById(R.id.btn_titlebar_next);
        titleView = (TextView) findViewById(R.id.tv_titlebar_title);

        viewPager = (ViewPagerHack) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // Keeps one page on each side alive, so a swipe to a neighbour finds its fragment built.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(pageChangeListener);

        //删除按钮布局
        bottomLayout = findViewById(R.id.bottom_layout);
        deleteButton = findViewById(R.id.btn_delete);
        shareButton = findViewById(R.id.btn_share);
        modifyButton = findViewById(R.id.btn_modify);

        selectBar = findViewById(R.id.bottom_bar_select);
        selectButton = (TextView) findViewById(R.id.select_button);
        selectedCountView = (TextView) findViewById(R.id.selected_number);
        // Tapping either the toggle or the count label flips the current page's selection.
        View.OnClickListener onClickListener = this::onSelectClick;
        selectButton.setOnClickListener(onClickListener);
        selectedCountView.setOnClickListener(onClickListener);

        if (dataList != null && -1 != currentPosition) {
            titleView.setText((currentPosition + 1) + "/" + dataList.size());
        }

        backButton.setOnClickListener(this::onBackClick);
        deleteButton.setOnClickListener(this::onDeleteClick);
        shareButton.setOnClickListener(this::onShareClick);
        modifyButton.setOnClickListener(this::onModifyClick);

        // Print and pick label and show the next button; view shows the bottom bar; select shows
        // the select bar; edit shows the bottom bar with only modify and share; normal hides the
        // next button and shows nothing extra.
        if (MODE_PRINT == showMode) {
            nextButton.setText("冲印");
            nextButton.setVisibility(View.VISIBLE);
        } else if (MODE_PICK == showMode) {
            nextButton.setText("确定");
            nextButton.setVisibility(View.VISIBLE);
        } else if (MODE_VIEW == showMode) {
            nextButton.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else if (MODE_SELECT == showMode) {
            nextButton.setVisibility(View.INVISIBLE);
            selectBar.setVisibility(View.VISIBLE);
        } else if (MODE_EDIT == showMode) {
            nextButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.GONE);
            modifyButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }

        nextButton.setOnClickListener(this::onNextClick);

        // Clamps the start page into range: position 7 with 5 items becomes 4 and the title "5/5";
        // a missing position (-1) becomes 0 and "1/5".
        if (currentPosition >= dataList.size()) {
            currentPosition = dataList.size() - 1;
        }
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        viewPager.setCurrentItem(currentPosition);
        titleView.setText((currentPosition + 1) + "/" + dataList.size());

        Window window = getWindow();
        window.getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);

        // Only normal, print and pick modes start with the bars auto-hiding; view, select and edit
        // keep them shown until the user taps.
        if (MODE_VIEW != showMode && MODE_SELECT != showMode && MODE_EDIT != showMode) {
            chromeVisible = true;
            scheduleAutoHide();
        }

        // Paints the initial toggle and count; with all 5 paths preselected the label shows 5.
        if (MODE_SELECT == showMode) {
            updateSelectState();
        }
    }

    /**
     * Missing position reads as -1 and missing mode as normal; a null bundle leaves every field at
     * its default, and onCreate clamps the position afterwards.
     */
    private void restoreArguments(Bundle bundle) {
        if (bundle == null) return;
        dataList = bundle.getStringArrayList(DATA_LIST_KEY);
        selectedList = bundle.getStringArrayList(SELECTED_LIST_KEY);
        currentPosition = bundle.getInt(POSITION_EXTRA_KEY, -1);
        showMode = bundle.getInt(SHOW_MODE_KEY, MODE_NORMAL);
        // 选择模式下默认全部选中
        if (dataList != null && MODE_SELECT == showMode && selectedList == null) {
            // Only used when the bundle carries no selection, so a saved selection is kept.
            selectedList = new ArrayList<>();
            selectedList.addAll(dataList);
        }
        showPadding = bundle.getBoolean(PADDING_KEY);
        productType = bundle.getString("KEY_PRODUCT_TYPE");
    }

    /**
     * Drops any pending auto-hide before queuing a new one 1500 ms out, so repeated calls restart
     * the delay rather than stacking messages.
     */
    private void scheduleAutoHide() {
        handler.removeMessages(MSG_AUTO_HIDE);
        handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE, 1500);
    }

    /**
     * Slides the title bar from one bar height above down into place; fillAfter keeps the final
     * frame drawn. Height is read now, so a bar not yet laid out has height 0 and does not move.
     */
    private void showTitleBar() {
        int H = titleBar.getHeight();
        Animation animation = new TranslateAnimation(0, 0, -H, 0);
        animation.setDuration(animDuration);
        animation.setFillAfter(true);
        titleBar.startAnimation(animation);
    }

    /**
     * Slides the title bar up by its own height; only its drawing moves, the view stays VISIBLE
     * and in the layout.
     */
    private void hideTitleBar() {
        int H = titleBar.getHeight();
        Animation animation = new TranslateAnimation(0, 0, 0, -H);
        animation.setDuration(animDuration);
        animation.setFillAfter(true);
        titleBar.startAnimation(animation);
    }

    /**
     * Same slide for the bottom action bar, but entering from below and leaving downwards.
     */
    private void showBottomBar() {
        int H = bottomLayout.getHeight();
        Animation animation = new TranslateAnimation(0, 0, H, 0);
        animation.setDuration(animDuration);
        animation.setFillAfter(true);
        bottomLayout.startAnimation(animation);
    }

    private void hideBottomBar() {
        int H = bottomLayout.getHeight();
        Animation animation = new TranslateAnimation(0, 0, 0, H);
        animation.setDuration(animDuration);
        animation.setFillAfter(true);
        bottomLayout.startAnimation(animation);
    }

    /**
     * Same pair of slides for the select bar, which toggleChrome only moves in select mode.
     */
    private void showSelectBar() {
        int H = selectBar.getHeight();
        Animation animation = new TranslateAnimation(0, 0, H, 0);
        animation.setDuration(animDuration);
        animation.setFillAfter(true);
        selectBar.startAnimation(animation);
    }

    private void hideSelectBar() {
        int H = selectBar.getHeight();
        Animation animation = new TranslateAnimation(0, 0, 0, H);
        animation.setDuration(animDuration);
        animation.setFillAfter(true);
        selectBar.startAnimation(animation);
    }

    /**
     * A null selection counts as nothing selected.
     */
    private boolean isSelected(String path) {
        return selectedList != null && selectedList.contains(path);
    }

    /**
     * Flips the current page's path: present is removed and the toggle cleared, absent is appended
     * and the toggle set. Removal drops the first equal string, so a path listed twice in dataList
     * shares one selection state.
     */
    private void onSelectClick(View ignored) {
        if (dataList == null) return;
        if (currentPosition >= 0 && currentPosition < dataList.size()) {
            String path = dataList.get(currentPosition);
            if (selectedList != null) {
                if (selectedList.contains(path)) {
                    selectedList.remove(path);
                    updateSelectedView(false);
                } else {
                    selectedList.add(path);
                    updateSelectedView(true);
                }
            }
        }
    }

    /**
     * Runs on each page change and at start in select mode; an out-of-range position shows the
     * toggle unselected.
     */
    private void updateSelectState() {
        if (dataList == null) return;

        if (currentPosition >= 0 && currentPosition < dataList.size()) {
            String path = dataList.get(currentPosition);
            boolean selected = isSelected(path);
            updateSelectedView(selected);
        } else {
            updateSelectedView(false);
        }
    }

    /**
     * The label shows the size of the whole selection, not the page's state: with 3 of 5 picked it
     * shows 3 on every page.
     */
    private void updateSelectedView(boolean selected) {
        selectButton.setSelected(selected);
        selectedCountView.setText("已选" + (selectedList == null ? 0 : selectedList.size()) + "张");
    }

    /**
     * Moves all bars and the system bars together so they never disagree; the select bar joins
     * only in select mode.
     */
    private void toggleChrome() {
        if (chromeVisible) {
            hideTitleBar();
            hideBottomBar();
            if (MODE_SELECT == showMode) {
                hideSelectBar();
            }
            AppUtils.hideSystemBars(getWindow());
        } else {
            showTitleBar();
            showBottomBar();
            if (MODE_SELECT == showMode) {
                showSelectBar();
            }
            AppUtils.showSystemBars(getWindow());
        }
    }

    /**
     * This and the other click handlers drop a click for which isDoubleClick returns true, so a
     * rapid double tap acts once.
     */
    private void onBackClick(View ignored) {
        if (isDoubleClick()) {
            return;
        }
        finishWithSelection();
    }

    private void onDeleteClick(View ignored) {
        if (isDoubleClick()) {
            return;
        }
        showDeleteConfirm();
    }

    private void onShareClick(View ignored) {
        if (isDoubleClick()) {
            return;
        }
        shareImage();
    }

    /**
     * In edit mode the modify button saves the current image to the album, after the storage
     * permission check.
     */
    private void onModifyClick(View ignored) {
        if (isDoubleClick()) {
            return;
        }
        requestSavePermission();
    }

    /**
     * Print confirms with RESULT_OK and no data; pick returns the whole dataList as
     * IMAGE_ASSET_LIST; other modes do nothing here.
     */
    private void onNextClick(View ignored) {
        if (isDoubleClick()) {
            return;
        }
        if (MODE_PRINT == showMode) {
            finishWithOk();
        } else if (MODE_PICK == showMode) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("IMAGE_ASSET_LIST", dataList);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void finishWithOk() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only select mode sets a result, carrying selectedList; other modes finish with the platform
     * default, RESULT_CANCELED.
     */
    private void finishWithSelection() {
        if (MODE_SELECT == showMode && null != selectedList) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("IMAGE_ASSET_LIST", selectedList);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * On grant the save starts; on denial the request is handed to ImageDetailPermissions, whose
     * answers arrive through onRequestPermissionsResult.
     */
    private void requestSavePermission() {
        requestPermissionsFor(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                "需要申请读写相册权限以便您能够保存图片至相册。", new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        ImageDetailActivity.this.onSavePermissionGranted();
                    }

                    @Override
                    public void onDenied() {
                        ImageDetailPermissions.requestStoragePermissions(ImageDetailActivity.this);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * These four annotated methods are the library's granted, denied, never-ask-again and
     * rationale handlers for the two storage permissions.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onSavePermissionGranted() {
        saveImage();
    }

    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onSavePermissionDenied() {
        showToastLong("授权被拒绝，无法读写存储卡权限!");
    }

    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onSavePermissionNeverAsk() {
        // With the permission permanently refused only the system settings screen can grant it, so
        // the dialog offers to open it.
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "在设置-应用-口袋冲印-权限中开启读写存储卡权限，以正常使用保存功能,是否现在去设置？",
                "取消", "去设置",
                new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String tag, String extra) {
                AppUtils.openAppSettings(ImageDetailActivity.this);
            }

            @Override
            public void onCancelClicked(String tag, String extra) {

            }
        });

    }


    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showPermissionRationale(final PermissionRequest request) {
        // proceed lets the library go on with the request; cancel abandons it.
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "保存功能需要读写存储卡权限，是否允许读写存储卡？",
                "取消", "开始授权",
                new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String tag, String extra) {
                        request.proceed();
                    }

                    @Override
                    public void onCancelClicked(String tag, String extra) {
                        request.cancel();
                    }
                });
    }

    private void saveImage() {
        // Uses the pager's current item, checked against the list size, so a stale currentPosition
        // cannot pick the wrong image.
        final int index = viewPager.getCurrentItem();
        if (index >= 0 && index < dataList.size()) {
            String src = dataList.get(index);
            if (TextUtils.isEmpty(src)) return;

            // getContext hands out the application context, which the saver keeps using after a
            // download that may outlive this screen.
            saveCallback = new ImageSaver.SaveCallback() {
                @Override
                public void showMessage(String message) {
                    showToast(message);
                }

                @Override
                public Context getContext() {
                    return getApplicationContext();
                }
            };
            imageSaver = new ImageSaver(saveCallback);
            // Only http and https sources go further; a local path returns without any message.
            imageSaver.saveRemoteImage(src);
        }
    }

    /**
     * 显示删除确认对话框
     */
    private void showDeleteConfirm() {
        // The path is captured here, so confirming deletes the image shown when the dialog opened
        // even if the pager moved since.
        final int index = viewPager.getCurrentItem();
        if (index < 0 || index >= dataList.size()) {
            return;
        }
        final String path = dataList.get(index);

        // 确认对话框监听
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                deleteImage(path);
            }
        };

        ConfirmDialog confirmDialog = new ConfirmDialog(this, "照片删除后无法恢复，是否删除?", "取消",
                "删除", listener);
        confirmDialog.show();
    }

    /**
     * 分享图片
     */
    private void shareImage() {
        int pos = viewPager.getCurrentItem();
        if (pos < 0 || pos >= dataList.size()) return;
        String src = dataList.get(pos);
        if (TextUtils.isEmpty(src)) return;
        String path = src;
        int type;
        if (src.startsWith("http")) {
            type = 2;
        } else {
            if (src.startsWith("file://")) {
                path = src.substring("file://".length());
            }
            // A missing local file shows an error and closes the screen.
            if (!(new File(path)).exists()) {
                showToast("出错了!");
                finish();
                return;
            }
            type = 1;
        }
        showOperationDialog(type, path);
    }

    private void showOperationDialog(int type /* 1-本地文件 2-网络图片 */, String errorPath) {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment sharePanelFragment = ShareDialogFragment.newInstanceWithBars(type, errorPath, null, false, true);
        sharePanelFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
        sharePanelFragment.setCancelable(true);
        // Skips showing when isActiveForUi returns false, after the dialog has already been built.
        if (!isActiveForUi()) return;
        sharePanelFragment.show(fm, ShareDialogFragment.class.getName());
    }

    @Override
    public void onShareError(SHARE_MEDIA shareMedia) {
    }

    @Override
    public void onShareCancel(SHARE_MEDIA shareMedia) {
    }

    /**
     * Only success is reported to the user; errors and cancels are silent.
     */
    @Override
    public void onShareResult(SHARE_MEDIA shareMedia) {
        showToast("分享成功");
    }

    private void deleteImage(String path) {
        if (TextUtils.isEmpty(path)) {
            showToast("无法删除!");
            return;
        }
        String fPath = path;
        if (path.startsWith("file://")) fPath = path.substring("file://".length());

        final File file = new File(fPath);
        if (file.exists()) {
            if (file.delete()) {
                // Tells listeners which kind of product lost an image; other product types post
                // nothing.
                if (AppConstants.isPintuType(productType)) {
                    EventMessage.postAction("CollageDeleted");
                } else if (AppConstants.isPailideType(productType)) {
                    EventMessage.postAction("LomoDeleted");
                }
                // Rescans the deleted path so the system gallery drops its entry.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{fPath}, null, null);
                showToast("已删除!");

                if (dataList != null) {
                    // A path no longer in the list stops here without refreshing the pager.
                    if (!dataList.remove(path)) return;
                    if (dataList.isEmpty()) {
                        if (null != pagerAdapter) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        finish();
                        return;
                    }
                    // A new adapter forces every page to be rebuilt from the shortened list.
                    // Example: 5 items, deleting index 4 leaves 4, currentPosition clamps to 3 and
                    // the title reads "4/4".
                    pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(pagerAdapter);
                    if (currentPosition >= dataList.size())
                        currentPosition = dataList.size() - 1;
                    if (currentPosition < 0) currentPosition = 0;
                    viewPager.setCurrentItem(currentPosition);
                    titleView.setText((currentPosition + 1) + "/" + dataList.size());
                }
            } else {
                showToast("删除失败!");
            }
        } else {
            showToast("无法找到此文件!");
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the page listener and drops the saver and callback; with the callback gone the
        // saver's weak reference can clear and a late download reports nothing.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = null;
        imageSaver = null;
        saveCallback = null;
        super.onDestroy();
        UMShareAPI.get(this).release();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes, returning the selection in select mode, only when mBackPressed was set;
        // the flag is cleared on every key up and the back key is consumed either way.
        boolean keyDown = mBackPressed;
        mBackPressed = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (keyDown) {
                finishWithSelection();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImageDetailPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys restoreArguments reads, so a recreated screen keeps its list,
        // selection, page and mode.
        if (dataList != null) {
            outState.putStringArrayList(DATA_LIST_KEY, dataList);
        }
        if (selectedList != null) {
            outState.putStringArrayList(SELECTED_LIST_KEY, selectedList);
        }
        if (-1 != currentPosition) {
            outState.putInt(POSITION_EXTRA_KEY, currentPosition);
        }
        if (-1 != showMode) {
            outState.putInt(SHOW_MODE_KEY, showMode);
        }
        outState.putBoolean(PADDING_KEY, showPadding);
        super.onSaveInstanceState(outState);
    }

    private static void onSystemUiVisible(int visibility) {
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) return;
        // Sets the flag to true before toggling, so the message always hides the bars whatever the
        // flag was.
        if (msg.what == MSG_AUTO_HIDE) {
            chromeVisible = true;
            toggleChrome();
        }
    }

    /**
     * Packs the same extras createIntent builds and starts the screen directly; a null context or
     * list makes it do nothing.
     */
    public static void start(Context context, int showModel, ArrayList<String> list, int position, boolean showPadding, String productType) {
        if (context == null || list == null) return;
        Intent intent = new Intent(context, ImageDetailActivity.class);
        Bundle args = new Bundle(5);
        args.putInt(POSITION_EXTRA_KEY, position);
        args.putInt(SHOW_MODE_KEY, showModel);
        args.putStringArrayList(DATA_LIST_KEY, list);
        args.putBoolean(PADDING_KEY, showPadding);
        args.putString("KEY_PRODUCT_TYPE", productType);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * Returns null for a null context or list; the position is not checked here, since onCreate
     * clamps it.
     */
    public static Intent createIntent(Context context, int showModel, ArrayList<String> list, int position, boolean showPadding, String productType) {
        if (context == null || list == null) return null;
        Intent intent = new Intent(context, ImageDetailActivity.class);
        Bundle args = new Bundle(5);
        args.putInt(POSITION_EXTRA_KEY, position);
        args.putInt(SHOW_MODE_KEY, showModel);
        args.putStringArrayList(DATA_LIST_KEY, list);
        args.putBoolean(PADDING_KEY, showPadding);
        args.putString("KEY_PRODUCT_TYPE", productType);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Downloads one http(s) image into Pictures/KDCY and announces it. saveRemoteImage does the
     * checks on the calling thread, downloadToFile runs on the executor, and onSaveComplete, the
     * media scan and SaveSuccessNotifier report back on the main thread.
     */
    public static class ImageSaver {
        public interface SaveCallback {
            void showMessage(String message);

            Context getContext();
        }

        /**
         * URL to saved absolute path, shared by all savers and locked on itself because the
         * executor thread writes it while the main thread reads it.
         */
        private static final HashMap<String, String> savedPaths = new HashMap<>();

        /**
         * Weak, so a pending download does not keep the callback's owner alive; every step
         * re-reads it and stops quietly once it is cleared.
         */
        private WeakReference<SaveCallback> callbackRef;
        /**
         * Prefix of the temporary file created in the cache dir and handed to the download.
         */
        private static final String TEMP_FILE_PREFIX = "article.pic.";

        public ImageSaver(SaveCallback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        /***
         * 下载图片至指定路径
         */
        private void downloadToFile(final String src, final File dst, final File tmpFile) {

            // On success the URL-to-path pair is recorded so a later save of the same URL can stop
            // early; the outcome is then posted to the main looper, or dropped if the callback has
            // been collected.
            boolean ok = FileUtil.download(src, dst, tmpFile, null);
            if (ok && dst.exists()) {
                synchronized (savedPaths) {
                    savedPaths.put(src, dst.getAbsolutePath());
                }
            }
            final SaveCallback callback = callbackRef.get();
            if (callback == null) return;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> onSaveComplete(ok, callback, dst));

        }

        private void onSaveComplete(boolean ok, SaveCallback callback, File dst) {
            // Failure shows a message at once; success waits for the media scan before telling the
            // user anything.
            if (!ok) {
                callback.showMessage("保存失败!");
            } else {
                scanMedia(dst.getAbsolutePath());
            }
        }

        private void scanMedia(String path) {
            SaveCallback callback = callbackRef.get();
            if (callback == null || TextUtils.isEmpty(path)) return;
            Context context = callback.getContext();
            if (context == null) return;

            // Scanning makes the new file appear in the system gallery; the scan listener leads to
            // the success message.
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, (path1, uri) -> onMediaScanned(path1, uri));
        }

        private void onMediaScanned(String path, Uri uri) {
            SaveCallback callback = callbackRef.get();
            if (callback == null) return;
            // Posted to the main looper so the success message runs on the main thread whatever
            // thread the scan listener uses.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new SaveSuccessNotifier(ImageSaver.this, callback));
        }

        /**
         * Each check reports through the callback and stops: a cached file that still exists, no
         * network, no Pictures folder, unusable storage. Only then is the download queued.
         */
        public void saveRemoteImage(String src) {
            if (TextUtils.isEmpty(src)) return;
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(src);
            if (scheme != ImageDownloader.Scheme.HTTP
                    && scheme != ImageDownloader.Scheme.HTTPS) {
                return;
            }
            final SaveCallback callback = callbackRef.get();
            if (callback == null) return;

            String cached;
            synchronized (savedPaths) {
                cached = savedPaths.get(src);
            }
            // A URL saved before counts as done only while its file still exists; a deleted file
            // falls through to a fresh download.
            if (!TextUtils.isEmpty(cached)) {
                File path = new File(cached);
                if (path.exists()) {
                    callback.showMessage("已保存至系统相册");
                    return;
                }
            }

            if (!BApp.isNetworkAvailable()) {
                callback.showMessage("无法连接到网络!");
                return;
            }

            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (pictures == null) {
                callback.showMessage("无法保存!");
                return;
            }
            String state = Environment.getExternalStorageState();
            // Goes on when external storage is mounted, or when it is built in (not removable)
            // whatever its state; otherwise gives up.
            if (Environment.MEDIA_MOUNTED.equals(state) || !Environment.isExternalStorageRemovable()) {
                // 存储可用
            } else {
                callback.showMessage("无法保存!");
                return;
            }

            try {
                // The result of mkdirs is not checked; a failure surfaces later as a failed
                // download.
                File saveDir = new File(pictures, "KDCY");

                if (!saveDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    saveDir.mkdirs();
                }
                Context context = callback.getContext();
                if (context == null) return;

                File tmp = File.createTempFile(TEMP_FILE_PREFIX, null, context.getCacheDir());

                String path = src.toLowerCase(Locale.US);
                try {
                    Uri u = Uri.parse(path);
                    String p = u.getPath();
                    if (p != null) path = p;
                } catch (Exception ignored) {
                }
                String name = AppUtils.randomString(8);
                if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                    name += ".jpg";
                } else if (path.endsWith(".png")) {
                    name += ".png";
                } else if (path.endsWith(".gif")) {
                    name += ".gif";
                } else if (path.endsWith(".heic")) {
                    name += ".heic";
                } else if (path.endsWith(".webp")) {
                    name += ".webp";
                } else {
                    name += ".jpg";
                }

                final File saveFile = new File(saveDir, name);


                // Shown before the download is queued; the outcome arrives later through
                // downloadToFile.
                callback.showMessage("保存中...");
                TaskExecutor.getInstance().execute(() -> downloadToFile(src, saveFile, tmp));
            } catch (Exception e) {
                e.printStackTrace();
                callback.showMessage("保存失败!");
            }
        }
    }

}
