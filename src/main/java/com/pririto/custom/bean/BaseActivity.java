/*
 * Base for the app's screens. In onCreate it restores process-wide values from the saved Bundle,
 * caches the status bar height and registers with EventBus. In onDestroy it unregisters and swaps
 * out the content view. It keeps lifecycle flags per instance (mActive, mInteractive) and shared
 * across subclasses (sResumed, sLastPauseTime). On every resume it finishes itself and opens the
 * welcome screen unless sAgreementAccepted is set or the subclass skips that check. It also offers
 * a full-screen loading cover on the decor view, toasts that replace each other, keyboard helpers,
 * a permission rationale dialog and guarded upload-service binding.
 */
package com.pririto.custom.bean;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WelcomeActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.main.MainActivity;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.OSUtils;
import com.pririto.custom.util.PermissionUtil;
import com.pririto.custom.util.TimeUtil;
import com.pririto.photoprint.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements MessageReceiver {

    private static final String TAG = "BaseActivity";

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Shared by all subclasses: onResume sets it and onPause clears it, so during a normal screen
     * switch the paused screen's false is followed by the next screen's true.
     */
    public static boolean sResumed = false;

    /**
     * Wall-clock millis of the last onPause, put back to 0 by onResume; 0 therefore means no pause
     * is pending.
     */
    private static long sLastPauseTime = 0;

    /**
     * 用户协议是否已接受
     */
    public static boolean sAgreementAccepted = false;

    private static boolean sReserved = false;

    /**
     * Uses the given view's window token, so the view must be attached to a window for the
     * keyboard to close; any exception is printed and swallowed.
     */
    public static void hideKeyboard(@NonNull Context context, @NonNull View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-null exactly while a cover is attached to the decor view; isCoverShowing relies on this,
     * and removeCoverView nulls it on removal.
     */
    private FrameLayout mCoverLayout;
    /**
     * Most recent toast from showToast or showToastLong, cancelled before the next one is shown so
     * messages replace each other instead of queueing; the centered and top variants don't use it.
     */
    private Toast mToast;

    // 响应连续点击
    private long mLastClickTime;

    /**
     * Makes onStart set up the immersive bar only on the first start of this instance, not after
     * every return from the background.
     */
    private boolean mStarted;

    /**
     * True from onCreate and each onResume until the next onPause.
     */
    protected boolean mActive;

    /**
     * Only set here, by onKeyDown on the back key; this class never resets it.
     */
    protected boolean mBackPressed;

    /**
     * Guards bindUploadService and unbindUploadService so one bind is matched by at most one
     * unbind.
     */
    protected boolean mServiceBound;

    private boolean mStateFlag;

    private boolean mPendingInit = false;

    /**
     * Starts true so a fresh activity counts as interactive before its first onPostResume.
     */
    private boolean mInteractive = true;

    /**
     * Adds nothing over WeakMessageHandler; since BaseActivity implements MessageReceiver, a
     * subclass can pass itself as the receiver.
     */
    public static class ActivityHolder extends WeakMessageHandler {
        public ActivityHolder(MessageReceiver receiver) {
            super(receiver);
        }
    }

    /**
     * 暂停时间是否已超过720秒
     */
    private boolean isPauseTimeoutExceeded() {
        // A zero timestamp means onResume already ran, so no timeout is measured from 0.
        if (0 == sLastPauseTime) {
            return false;
        }

        return TimeUtil.getElapsed(sLastPauseTime, 1000) >= 720;
    }

    /**
     * Must run on the UI thread, which is why removeCoverOnUi posts it. Nulling the field makes
     * isCoverShowing false and makes the next showCoverView build a new layout. If removeView
     * throws, the field stays set.
     */
    private void removeCoverView() {
        if (null != mCoverLayout) {
            try {
                ViewGroup vg = (ViewGroup) getWindow().getDecorView();

                vg.removeView(mCoverLayout);

                mCoverLayout = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onCoverClicked(@NonNull View v) {
        onLoadingCoverClick();
    }

    /**
     * The background depends on the flag: true gives the half_transparent color, false a fully
     * transparent one. Either way the cover spans the whole window above the content. Runs on the
     * UI thread through showCoverWithTip.
     */
    private void showCoverView(boolean transparent, String txtTip) {
        try {
            if (null == mCoverLayout) {
                mCoverLayout = createCoverLayout();

                // A click listener makes the cover consume taps so views beneath can't be touched,
                // and routes them to onLoadingCoverClick.
                mCoverLayout.setOnClickListener(v -> onCoverClicked(v));
            } else {
                // On a reused cover the old loading view is removed first, so repeated calls
                // replace rather than stack spinners and tips.
                mCoverLayout.removeAllViews();
            }

            if (transparent) {
                mCoverLayout.setBackgroundResource(R.color.half_transparent);
            } else {
                mCoverLayout.setBackgroundResource(android.R.color.transparent);
            }

            /**
             * {@link R.layout#loading_cover}
             */
            View progressBar = getLayoutInflater().inflate(R.layout.loading_cover, mCoverLayout, false);
            progressBar.setVisibility(View.VISIBLE);
            mCoverLayout.addView(progressBar);

            // A null or empty tip leaves the tip view with whatever visibility the layout gives
            // it.
            if (!TextUtils.isEmpty(txtTip)) {
                TextView txt = progressBar.findViewById(R.id.txt_cover_tip);
                if (null != txt) {
                    txt.setText(txtTip);
                    txt.setVisibility(View.VISIBLE);
                }
            }

            mCoverLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在DecorView上添加一个全屏透明的遮盖层
     */
    private FrameLayout createCoverLayout() {
        // The layout is added as the decor view's last child, so it draws above the content.
        // FrameLayout params are used when the decor view is a FrameLayout so the parent gets its
        // own params type.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        FrameLayout layout = new FrameLayout(this);
        if (decorView instanceof FrameLayout) {
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        layout.setBackgroundResource(android.R.color.transparent);
        decorView.addView(layout);
        return layout;
    }

    /**
     * Process-wide once-flag: only the first activity created with saved state restores the
     * globals. Later activities in the same process skip restoring so they don't overwrite values
     * already restored or changed since. A new process starts it at true again.
     */
    protected static boolean sFirstRestore = true;

    /**
     * The key strings need only match between saveAppState and restoreAppState. Their names don't
     * follow the values they carry (KEY_APP_ID_PRINT holds SESSION_START_TIME), so rename a key
     * only in both methods together.
     */
    private static final String KEY_TEMP_DETAIL_FOLDER = "BaseApplication.KEY_APP_tempdeailfolderstr";
    private static final String KEY_CURRENT_APP = "BaseApplication.KEY_APP_currApp";
    private static final String KEY_LAST_CART_ID = "BaseApplication.KEY_LAST_CART_ID";
    private static final String KEY_IS_CHECK_UPDATE = "BaseApplication.KEY_IS_CHECK_UPDATE";

    private static final String KEY_APP_ID_PRINT = "BaseApplication.KEY_APP_ID_PRINT";
    private static final String KEY_APP_URL_PRINT = "BaseApplication.KEY_APP_URL_PRINT";

    private static final String KEY_APP_ID_LOMO = "BaseApplication.KEY_APP_ID_LOMO";
    private static final String KEY_APP_ID_BOOK = "BaseApplication.KEY_APP_ID_BOOK";
    private static final String KEY_APP_URL_BOOK = "BaseApplication.KEY_APP_URL_BOOK";
    private static final String KEY_APP_ID_ALBUM = "BaseApplication.KEY_APP_ID_ALBUM";
    private static final String KEY_APP_ID_ARTICLE = "BaseApplication.KEY_APP_ID_ARTICLE";
    private static final String KEY_APP_ID_COLLAGE = "BaseApplication.KEY_APP_ID_COLLAGE";
    private static final String KEY_APP_ID_CARD = "BaseApplication.KEY_APP_ID_CARD";
    private static final String KEY_APP_ID_WECHAT_BOOK = "BaseApplication.KEY_APP_ID_WECHAT_BOOK";
    private static final String KEY_APP_ID_MV = "BaseApplication.KEY_APP_ID_MV";
    private static final String KEY_APP_ID_TEXT_ALBUM = "BaseApplication.KEY_APP_ID_TEXT_ALBUM";
    private static final String KEY_NO_WIFI_ENABLE = "BaseApplication.KEY_NO_WIFI_ENABLE";

    /**
     * Copies static fields of BApp and AppConstants into an activity's saved state so
     * restoreAppState can put them back when the process is recreated. An empty cache path is not
     * written at all.
     */
    public static void saveAppState(Bundle outState) {
        if (null == outState) return;

        if (!TextUtils.isEmpty(BApp.processCachePath)) {
            outState.putString(KEY_TEMP_DETAIL_FOLDER, BApp.processCachePath);
        }

        outState.putBoolean(KEY_IS_CHECK_UPDATE, BApp.checkedUpdate);

        outState.putLong(KEY_APP_ID_PRINT, AppConstants.SESSION_START_TIME);
        outState.putString(KEY_APP_URL_PRINT, AppConstants.CACHED_IMAGE_PATH);
        outState.putLong(KEY_APP_ID_LOMO, AppConstants.pailideProductId);
        outState.putLong(KEY_APP_ID_BOOK, AppConstants.photoBookProductId);
        outState.putString(KEY_APP_URL_BOOK, AppConstants.CACHED_VIDEO_PATH);
        outState.putLong(KEY_APP_ID_ALBUM, AppConstants.musicAlbumProductId);
        outState.putLong(KEY_APP_ID_ARTICLE, AppConstants.tuwenProductId);
        outState.putLong(KEY_APP_ID_COLLAGE, AppConstants.LAST_SYNC_TIME);
        outState.putLong(KEY_APP_ID_CARD, AppConstants.LAST_REQUEST_TIME);
        outState.putLong(KEY_APP_ID_WECHAT_BOOK, AppConstants.LAST_CHECK_TIME);
        outState.putLong(KEY_APP_ID_MV, AppConstants.LAST_SAVE_TIME);
        outState.putLong(KEY_APP_ID_TEXT_ALBUM, AppConstants.LAST_UPLOAD_TIME);

        outState.putLong(KEY_LAST_CART_ID, BApp.lastAddedCartId);
        outState.putBoolean(KEY_NO_WIFI_ENABLE, BApp.mobileUploadAllowed);
    }

    /**
     * A null TextView is ignored and null content is written as an empty string.
     */
    public static void setTextSafe(TextView tv, String content) {
        if (null == tv) return;
        if (null == content) {
            tv.setText("");
        } else {
            tv.setText(content);
        }
    }


    /**
     * Bundle getters return 0, null or false for missing keys, so a bundle saved without these
     * keys resets every global below except the cache path.
     */
    private void restoreAppState(Bundle savedInstanceState) {
        if (null != savedInstanceState && sFirstRestore) {
            sFirstRestore = false;

            // An empty path is not applied, mirroring saveAppState, which skips writing it; BApp
            // keeps its current value.
            if (!TextUtils.isEmpty(savedInstanceState.getString(KEY_TEMP_DETAIL_FOLDER))) {
                BApp.processCachePath = savedInstanceState.getString(KEY_TEMP_DETAIL_FOLDER);
            }

            // 是否已检查升级
            BApp.checkedUpdate = savedInstanceState.getBoolean(KEY_IS_CHECK_UPDATE);

            AppConstants.SESSION_START_TIME = savedInstanceState.getLong(KEY_APP_ID_PRINT);
            AppConstants.CACHED_IMAGE_PATH = savedInstanceState.getString(KEY_APP_URL_PRINT);
            AppConstants.pailideProductId = savedInstanceState.getLong(KEY_APP_ID_LOMO);
            AppConstants.photoBookProductId = savedInstanceState.getLong(KEY_APP_ID_BOOK);
            AppConstants.CACHED_VIDEO_PATH = savedInstanceState.getString(KEY_APP_URL_BOOK);
            AppConstants.musicAlbumProductId = savedInstanceState.getLong(KEY_APP_ID_ALBUM);
            AppConstants.tuwenProductId = savedInstanceState.getLong(KEY_APP_ID_ARTICLE);
            AppConstants.LAST_SYNC_TIME = savedInstanceState.getLong(KEY_APP_ID_COLLAGE);
            AppConstants.LAST_REQUEST_TIME = savedInstanceState.getLong(KEY_APP_ID_CARD);
            AppConstants.LAST_CHECK_TIME = savedInstanceState.getLong(KEY_APP_ID_WECHAT_BOOK);
            AppConstants.LAST_SAVE_TIME = savedInstanceState.getLong(KEY_APP_ID_MV);
            AppConstants.LAST_UPLOAD_TIME = savedInstanceState.getLong(KEY_APP_ID_TEXT_ALBUM);

            BApp.lastAddedCartId = savedInstanceState.getLong(KEY_LAST_CART_ID);
            BApp.mobileUploadAllowed = savedInstanceState.getBoolean(KEY_NO_WIFI_ENABLE);
        }
    }

    /**
     * 设置状态栏透明
     */
    static void setTranslucentStatus(Activity activity, boolean on) {
        if (null == activity) return;
        if (on) {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 禁用RecyclerView动画
     */
    public static void disableItemAnimation(RecyclerView rv) {
        // Only a SimpleItemAnimator supports turning off change animations; other animators are
        // left as they are.
        if (null == rv) return;
        if (null == rv.getItemAnimator()) return;

        if (rv.getItemAnimator() instanceof SimpleItemAnimator) {
            // 禁止变换动画
            ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    /**
     * An empty user id sends the user to login without a network call. Otherwise the account is
     * fetched and its VIP URL opened; an error shows a toast, and a null account is handled like
     * being logged out.
     */
    public void checkLoginAndOpenWeb() {
        if (TextUtils.isEmpty(Account.getUserId())) {
            // 未登录，跳登录页
            goLogin();
        } else {
            AccountManager.getInstance().requestAccount(new AccountManager.AccountListener() {
                @Override
                public void onError() {
                    showToast("出错了!");
                }

                @Override
                public void onSuccess3(Account account) {
                    if (null == account) {
                        // 未返回用户信息，等效为未登录
                        goLogin();
                        return;
                    }

                    startWebView(account.getVipUrl());
                }
            });
        }
    }

    /**
     * The login result comes back through onActivityResult with this requestCode.
     */
    protected void startLoginForResult(int requestCode) {
        startActivityForResult(LoginActivity.createIntent(this), requestCode);
    }

    protected void startWebView(@NonNull String url) {
        try {
            // Any exception from building or starting the intent is logged and dropped, so the
            // caller is never told the page did not open.
            startActivity(WebViewActivity.newVipIntent(this, url));
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
    }

    /**
     * 跳登录页
     */
    protected void goLogin() {
        LoginActivity.start(this);
    }


    /**
     * Uses whichever view has focus; with no focused view, or one not attached to a window,
     * nothing happens.
     */
    protected void hideKeyboardFromFocus() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            View focusView = getCurrentFocus();
            if (null != focusView && null != focusView.getWindowToken()) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showKeyboard(@NonNull Context context, @NonNull View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            if (null != view) {
                imm.showSoftInput(view, 0);
            } else {
                imm.toggleSoftInput(2, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void hideKeyboardFor(@NonNull View editText) {
        hideKeyboard(this, editText);
    }

    protected void showKeyboardFor(@NonNull View editText) {
        showKeyboard(this, editText);
    }

    /**
     * 是否启用沉浸状态栏
     */
    public boolean isImmersiveEnabled() {
        return true;
    }

    /**
     * 设置沉浸状态栏
     */
    public void setupImmersiveBar() {
        ImmersionBar bar = ImmersionBar.with(this);
        bar.statusBarColor(R.color.white);
        bar.statusBarDarkFont(true);
        bar.fitsSystemWindows(true);
        bar.init();
    }

    protected void hideStatusBar() {
        ImmersionBar bar = ImmersionBar.with(this);
        bar.hideBar(BarHide.FLAG_HIDE_STATUS_BAR);
        bar.init();
    }

    /**
     * onGranted fires only when every permission is already held; otherwise exactly one of
     * onDenied (OK button) or onCancel (cancel button) follows the dialog.
     */
    public interface PermissionCallback {
        void onGranted();

        /**
         * 用户点击确定
         */
        void onDenied();

        void onCancel();
    }

    public static void requestPermissionsFragment(@NonNull Fragment fragment, @NonNull String[] permissions, @NonNull String reason, @NonNull PermissionCallback callback) {
        // Only a rationale dialog is shown here; the system is not asked for the permissions. What
        // follows the OK button is up to the callback's onDenied().
        if (PermissionUtil.hasPermissions(fragment.getContext(), permissions)) {
            // 所有权限均已获得
            callback.onGranted();

            return;
        }

        // The dialog goes into the fragment's child fragment manager, so it is tied to the
        // fragment rather than its activity.
        CustomDialogFragment.showCancelable(fragment.getChildFragmentManager(),
                "提供服务时需要申请以下权限",
                reason,
                "取消",
                "确定",
                false,
                new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String audioNote, String msg) {
                        callback.onDenied();
                    }

                    @Override
                    public void onCancelClicked(String audioNote, String msg) {
                        callback.onCancel();
                    }
                });
    }

    /**
     * Same flow as requestPermissionsFragment, with the dialog hosted in the activity's support
     * fragment manager; again the system is never asked for the permissions.
     */
    public static void requestPermissionsActivity(@NonNull FragmentActivity activity, @NonNull String[] permissions, @NonNull String reason, @NonNull PermissionCallback callback) {
        if (PermissionUtil.hasPermissions(activity, permissions)) {
            // 所有权限均已获得
            callback.onGranted();

            return;
        }

        CustomDialogFragment.showCancelable(activity.getSupportFragmentManager(),
                "提供服务时需要申请以下权限",
                reason,
                "取消",
                "确定",
                false,
                new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String audioNote, String msg) {
                        callback.onDenied();
                    }

                    @Override
                    public void onCancelClicked(String audioNote, String msg) {
                        callback.onCancel();
                    }
                });
    }

    protected void requestPermissionsFor(@NonNull String[] permissions, @NonNull String reason, @NonNull PermissionCallback callback) {
        requestPermissionsActivity(this, permissions, reason, callback);
    }


    public static boolean sAllowInstrument = false;

    @Override
    protected void onPostResume() {
        // Clears the state-loss window opened in onSaveInstanceState.
        super.onPostResume();

        mInteractive = true;
    }

    public boolean isActiveForUi() {
        // mInteractive is false from onSaveInstanceState until onPostResume. In that window, fragment
        // transactions and dialogs would fail with state loss, so callers check this first.
        return mInteractive && !isFinishing() && !isDestroyed();
    }

    /**
     * When showCover is called off the UI thread, this becomes true only once the posted
     * showCoverView has run.
     */
    public boolean isCoverShowing() {
        return null != mCoverLayout;
    }

    /**
     * Empty by default, so taps on the cover are swallowed; override to react, for example to
     * cancel loading.
     */
    protected void onLoadingCoverClick() {
    }

    protected void onIdleTask() {
    }

    /**
     * Returning false removes the idle handler after a single run, so each addIdleTask call yields
     * one onIdleTask.
     */
    private boolean onIdle() {
        onIdleTask();

        return false;
    }

    /**
     * Registers on the calling thread's message queue, which must have a Looper; onIdleTask runs
     * once that queue is next idle.
     */
    protected void addIdleTask() {
        Looper.myQueue().addIdleHandler(() -> onIdle());
    }

    /**
     * Called on the main thread for each non-null EventMessage posted to the default EventBus
     * while this activity is registered, from onCreate to onDestroy.
     */
    protected void onEventReceived(@NonNull EventMessage event) {

    }

    /**
     * 缓存最近和上一次点击时间不超过0.4秒视为连续操作
     */
    protected boolean isDoubleClick() {
        long now = System.currentTimeMillis();

        // Example: with the last accepted click at t=1000, a call at 1300 is a duplicate (300 <
        // 400) and leaves the time unchanged. A call at 1450 then compares against 1000 (450) and
        // is accepted. The very first call compares against 0 and is always accepted.
        boolean duplicate = (now - mLastClickTime < 400/*ms*/);

        if (!duplicate) {
            mLastClickTime = System.currentTimeMillis();
        }

        return duplicate;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Set when the key goes down, before default handling, which may finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mBackPressed = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Screens that must work before the agreement is accepted return true; otherwise onResume
     * finishes them and opens the welcome screen.
     */
    protected boolean isWelcomeSkipped() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActive = true;

        // Runs right after super.onCreate, so a subclass's onCreate body already sees the restored
        // globals.
        restoreAppState(savedInstanceState);

        // Cached for applyTopMargin and applyTopPadding; it is 0 before this line runs.
        mStatusBarHeight = OSUtils.getStatusBarHeight(this);

        OSUtils.setLayoutInDisplayCutoutMode(getWindow());

        // Registration needs the @Subscribe method _onEventBus below; onDestroy unregisters to
        // match.
        EventBus.getDefault().register(this);
    }

    /**
     * Does nothing unless bindUploadService bound successfully; pass the same connection that was
     * bound. The flag is cleared before unbinding, so even if unbindService throws, a second call
     * won't unbind again.
     */
    protected void unbindUploadService(ServiceConnection connection) {
        if (null == connection) return;

        if (!mServiceBound) {
            return;
        }

        mServiceBound = false;

        unbindService(connection);
    }

    public void removeCoverOnUi() {
        // Can be called from any thread; runOnUiThread runs it at once when already on the UI
        // thread.
        runOnUiThread(this::removeCoverView);
    }

    public void showDefaultCover() {
        showCover(false);
    }

    protected void showCover(boolean transparent) {
        showCoverWithTip(transparent,null);
    }

    protected void showCoverWithTip(boolean transparent, String txtTip) {
        runOnUiThread(() -> showCoverView(transparent, txtTip));
    }

    protected int mStatusBarHeight;

    /**
     * Takes the larger value, not the sum. With a status bar of 60 px, a top margin of 10 becomes
     * 60 and one of 80 stays 80. Views whose params lack margins are left unchanged.
     */
    protected void applyTopMargin(View v) {
        if (null != v && mStatusBarHeight > 0) {
            ViewGroup.LayoutParams p = v.getLayoutParams();
            if (null == p) return;

            if (p instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams pp = ((ViewGroup.MarginLayoutParams) p);

                pp.setMargins(pp.leftMargin, Math.max(pp.topMargin, mStatusBarHeight), pp.rightMargin, pp.bottomMargin);
                v.setLayoutParams(pp);
            }
        }
    }

    /**
     * Like applyTopMargin but for padding, and only when the height is known. When
     * OSUtils.isEssential() is true, left padding is forced to 120 px; if the height is unknown,
     * it is set to the space_50 dimension instead.
     */
    protected void applyTopPadding(View v) {
        if (null != v && mStatusBarHeight > 0) {
            int leftPadding = v.getPaddingLeft();

            if (OSUtils.isEssential()) {
                leftPadding = 120;
            }

            v.setPadding(
                    leftPadding,
                    Math.max(mStatusBarHeight, v.getPaddingTop()), v.getPaddingRight(), v.getPaddingBottom());
        } else if (null != v && OSUtils.isEssential()) {
            int leftPadding = getResources().getDimensionPixelSize(R.dimen.space_50);

            v.setPadding(
                    leftPadding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching a screen being torn down.
        EventBus.getDefault().unregister(this);

        // Swapping the content view happens before super.onDestroy, while the window still exists;
        // the cover and toast references are dropped after it.
        clearContentView();

        super.onDestroy();

        clearViews();
    }

    private void clearViews() {
        mCoverLayout = null;
        mToast = null;
    }


    /**
     * Empty messages are ignored, and nothing is shown once the activity is finishing or
     * destroyed; any earlier toast from this method or showToastLong is cancelled first.
     */
    public void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) return;

        if (!isFinishing() && !(AppUtils.hasJellyBeanMr1() && isDestroyed())) {
            if (null != mToast) {
                mToast.cancel();
                mToast = null;
            }

            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Uses its own toast, so it neither cancels nor is cancelled by showToast and showToastLong.
     */
    public void showToastCentered(String msg) {
        if (TextUtils.isEmpty(msg)) return;

        if (!isFinishing() && !(AppUtils.hasJellyBeanMr1() && isDestroyed())) {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void showObjectToast(Object error) {
        // A null error shows the generic error text; otherwise its toString() is shown.
        showToast(null == error ? "出错了!" : error.toString());
    }

    public void showToastLong(String msg) {
        if (TextUtils.isEmpty(msg)) return;

        if (!isFinishing() && !(AppUtils.hasJellyBeanMr1() && isDestroyed())) {
            if (null != mToast) {
                mToast.cancel();
                mToast = null;
            }

            mToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            mToast.show();
        }
    }

    public void showNoNetworkToast() {
        showToast("无法连接到网络!");
    }

    @Override
    protected void onPause() {
        // Recorded before super.onPause so the timestamp is set even for pauses that end the
        // activity.
        sLastPauseTime = System.currentTimeMillis();

        super.onPause();

        mActive = false;
        sResumed = false;
    }

    @Override
    protected void onResume() {
        sLastPauseTime = 0;

        sResumed = true;

        super.onResume();

        mActive = true;

        // 协议未接受且未跳过欢迎页时，回到欢迎页
        if (!sAgreementAccepted && !isWelcomeSkipped()) {
            WelcomeActivity.startToMain(this);

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the globals before super saves its own state into the same bundle.
        saveAppState(outState);

        super.onSaveInstanceState(outState);

        // Set after super has saved the state. From here until onPostResume, isActiveForUi reports false.
        mInteractive = false;
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so onEventReceived may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void _onEventBus(EventMessage msg) {
        if (null == msg) return;

        AppConstants.logInfo("onEventBus", msg.getAction());

        onEventReceived(msg);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only the first start sets up the immersive bar; later restarts keep the bar already
        // configured.
        if (!mStarted) {
            mStarted = true;

            if (isImmersiveEnabled()) {
                setupImmersiveBar();
            }
        }
    }

    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Opens the main screen only when this activity started its task, since leaving it would
     * otherwise leave no app screen behind it.
     */
    protected void openMainIfRoot() {
        if (isTaskRoot()) {
            MainActivity.start(this);
        }
    }

    /**
     * An empty title opens the URL at once without asking. Otherwise a dialog opens it on OK, and
     * cancel does nothing.
     */
    public void showMembershipDialog(@NonNull String title, @NonNull final String url) {
        if (TextUtils.isEmpty(title)) {
            startWebView(url);
            return;
        }

        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String audioNote, String msg) {
                startWebView(url);
            }

            @Override
            public void onCancelClicked(String audioNote, String msg) {

            }
        };

        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(), title, "暂不开通", "开通会员", listener);
    }

    /**
     * Like showToastCentered but pinned to the top; it is independent of mToast.
     */
    public void showToastTop(String msg) {
        if (TextUtils.isEmpty(msg)) return;

        if (!isFinishing() && !(AppUtils.hasJellyBeanMr1() && isDestroyed())) {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);

            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }

    /**
     * Does nothing for a null connection or when already bound. The flag takes bindService's
     * result, so a refused bind or an exception leaves it false and a later call may retry.
     * BIND_AUTO_CREATE starts the service if it is not running.
     */
    protected void bindUploadService(ServiceConnection connection) {
        if (null == connection) return;

        if (mServiceBound) {
            return;
        }

        Intent intentService = new Intent(getApplicationContext(), UploadService.class);
        try {
            mServiceBound = bindService(intentService, connection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the content with an empty View so the previous view hierarchy is detached from the
     * window; exceptions are printed and swallowed.
     */
    void clearContentView() {
        try {
            setContentView(new View(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
