package com.pririto.custom.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pririto.custom.RouterActivity;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.dao.DaoMaster;
import com.pririto.custom.dao.DaoSession;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.CouponModel;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.card.VCardManager;
import com.pririto.custom.edit.EditImageDownloader;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.picker.PhotoLibrary;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.push.PushHelper;
import com.pririto.photoprint.R;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Application. It sets up what the whole app needs at start (the image loader, the signed-in
 * account, UMeng, the draft database) and holds the state that the screens share.
 */
public class BApp extends Application {
    private static final String LOG_TAG = "BApp";
    private static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    private static final String UMENG_CHANNEL = "default";
    private static final String DB_NAME = "photoprint-db";
    private static final String WEBSITE_URL = "https://www.photoprint.example/";

    private static BApp instance;

    /** 当前正在制作的任务 (print, book, card ...), replaced by each making flow. */
    public static App app;
    /** The paper choices of the current print task. */
    public static final ArrayList<PaperModel> paperModels = new ArrayList<>();
    /** The product whose making flow is open, or null. */
    public static ProductDetail currentProduct;
    /** Coupons waiting to be shown to the user, or null. */
    public static List<CouponModel> newCoupons;
    /** The temp folder of the image being processed; kept across a process restart. */
    public static String processCachePath;

    /** The user allowed transfers over mobile data (no Wi-Fi) in this session. */
    public static boolean mobileUploadAllowed;
    /** The upload service should ask again about uploading over mobile data. */
    public static boolean mobilePromptRequested;
    public static boolean networkSettingChanged;
    public static boolean pushEnabled = true;

    /** A pay result arrived from the payment callback. */
    public static boolean payResultReceived;
    /** The last payment (an order or the VIP) succeeded. */
    public static boolean payResultSuccess;
    /** When the last VIP purchase was made; 0 when the account is confirmed. */
    public static long lastTimeMillis;

    public static boolean needRefreshHome;
    public static boolean needRefreshCart;
    public static boolean needRefreshMine;
    public static boolean needRefreshWorks;
    public static boolean ordersChanged;
    public static boolean draftChanged;
    public static boolean commentsChanged;
    public static boolean messagesChanged;
    public static boolean stowChanged;
    public static boolean stowListChanged;

    public static boolean mainActivityAlive;
    public static boolean exitRequested;
    public static boolean appExited;
    public static boolean needCheckUpdate = true;
    public static boolean checkedUpdate;

    public static boolean wechatBindPrompted;
    public static boolean phoneBindPrompted;

    public static boolean userStateLoaded;
    public static boolean userStateSynced;
    public static long userStateTime;

    public static boolean lowQualityTipEnabled = true;
    public static boolean lowQualityAccepted;

    public static long pendingUploadId;
    public static long lastAddedCartId;

    private DaoSession daoSession;
    private boolean pushStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        TipPreferences.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        // An agreement accepted on an earlier start stays accepted.
        if (!TipPreferences.getInstance().needsAppAgreement()) {
            BaseActivity.sAgreementAccepted = true;
        }

        initImageLoader();
        initRefreshLayouts();
        PhotoLibrary.attachContext(this);
        TemplateManager.getInstance().setContext(this);
        VCardManager.getInstance().init(this);
        AccountManager.getInstance().attachApp(this);
        initUmeng();
    }

    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(100 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new EditImageDownloader(this))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * The refresh kernel ships no header or footer, and a SmartRefreshLayout without one ends its
     * (auto) refresh or load-more without calling the list's listener: every list gets the
     * library's classic ones, and the footer stays under a list's end to show that no more comes.
     */
    private static void initRefreshLayouts() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> new ClassicsHeader(context));
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> new ClassicsFooter(context));
        SmartRefreshLayout.setDefaultRefreshInitializer((context, layout) -> layout.setEnableFooterFollowWhenNoMoreData(true));
    }

    private void initUmeng() {
        try {
            UMConfigure.preInit(this, UMENG_APP_KEY, UMENG_CHANNEL);
            if (BaseActivity.sAgreementAccepted) {
                UMConfigure.init(this, UMENG_APP_KEY, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, "");
            }
        } catch (Throwable e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Starts push once the agreement is accepted; later calls do nothing.
     */
    public void initPushPre() {
        if (pushStarted || !BaseActivity.sAgreementAccepted) {
            return;
        }
        pushStarted = true;
        PushHelper.initApp(this);
        PushHelper.startPush(this, new PushHelper.PushCallback() {
            @Override
            public void onRegistered(String regId, int error) {
                if (0 == error && !TextUtils.isEmpty(regId)) {
                    PushHelper.registerPushAccount(regId, Account.getUserId(), -1);
                }
            }

            @Override
            public void onArrived(Context context, String message) {
                AppConstants.logInfo(LOG_TAG, "push arrived: " + message);
            }

            @Override
            public void onClicked(Context context, String message) {
                if (!TextUtils.isEmpty(message)) {
                    RouterActivity.openCmd(context, message);
                }
            }

            @Override
            public void onPassThrough(Context context, String message) {
                AppConstants.logInfo(LOG_TAG, "push message: " + message);
            }
        });
    }

    /**
     * The greenDAO session of the article drafts, opened on first use.
     */
    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(this, DB_NAME) {};
            SQLiteDatabase db = helper.getWritableDatabase();
            daoSession = new DaoMaster(db).newSession();
        }
        return daoSession;
    }

    public static BApp getInstance() {
        return instance;
    }

    /**
     * 是否有可用网络
     */
    public static boolean isNetworkAvailable() {
        if (instance == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前是否是WiFi (or another unmetered) network.
     */
    public static boolean isWifi(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null) {
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Nullable
    private static PackageInfo getPackageInfo() {
        if (instance == null) {
            return null;
        }
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The app's own storage: the external files dir when it can be used, else the internal one.
     */
    @Nullable
    public static File getFilesDirOrCache(@Nullable Context context) {
        Context ctx = context != null ? context : instance;
        if (ctx == null) {
            return null;
        }
        File dir = null;
        try {
            dir = ctx.getExternalFilesDir(null);
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        if (dir == null) {
            dir = ctx.getCacheDir();
        }
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The current time as yyyyMMddHHmmssSSS, for unique file names.
     */
    public static String formatTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * The kinds whose cart line shows how many photos it holds.
     */
    public static boolean isSpecialAlbumType(String type) {
        return AppConstants.isPhotobookType(type) || AppConstants.isBookType(type)
                || AppConstants.isPailideType(type) || AppConstants.TYPE_LOMO.equals(type);
    }

    /**
     * Drops the image loader's memory and disk copies of this key.
     */
    public static void removeImageCache(String key) {
        if (TextUtils.isEmpty(key) || !ImageLoader.getInstance().isInited()) {
            return;
        }
        MemoryCacheUtils.removeFromCache(key, ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(key, ImageLoader.getInstance().getDiskCache());
    }

    /**
     * Puts a copy of the bitmap in the image loader's memory cache under this key, in place of
     * its memory and disk copies; the caller keeps (and may recycle) its own bitmap.
     */
    public static void replaceImageCache(String key, Bitmap bitmap) {
        if (TextUtils.isEmpty(key) || bitmap == null || bitmap.isRecycled()
                || !ImageLoader.getInstance().isInited()) {
            return;
        }
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        removeImageCache(key);
        Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        if (copy != null) {
            cache.put(key, copy);
        }
    }

    /**
     * The picture shown on a share card when the shared item has none.
     */
    @Nullable
    public static Bitmap getShareCoverBitmap() {
        if (instance == null) {
            return null;
        }
        return BitmapFactory.decodeResource(instance.getResources(), R.drawable.share_cover);
    }

    /**
     * Opens this app's page in the phone's app market.
     */
    public static void openMarketPage(@NonNull Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未找到应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    public static Dialog createLoadingDialog(@NonNull Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * The app's web site; the pages' pictures are under it.
     */
    public static String getWebsiteUrl() {
        return WEBSITE_URL;
    }
}
