/*
 * Keeps the signed-in user in one shared AccountManager: in memory, mirrored to UserPreferences
 * key by key, and refreshed from the account service through Retrofit. attachApp binds the
 * application context and loads the stored user. loginWithUser, the setters and a successful
 * refreshUser write back through savePrefs or putPref, and logout clears memory, stored keys and
 * other per-user managers. requestAccount callers wait in listeners and are answered on the main
 * thread, at once while the cache is valid for the current day or when a refresh ends. Static
 * methods send order, verification-code and account-config requests and report through a
 * CallbackDispatcher.
 */
package com.pririto.custom.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.album.TemplateFavoriteManager;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.User;
import com.pririto.custom.define.UserPreferences;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.ecard.ECardManager;
import com.pririto.custom.push.PushHelper;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.upload.UploadManager;
import com.pririto.custom.util.EncryptUtil;
import com.pririto.custom.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 维护App的用户信息，并同步到本地.
 */
public class AccountManager {
    /**
     * Public key names for other classes; this class stores its own values under the KEY_
     * constants below.
     */
    public static final String FAKE_PARTNER_UNION_ID = "FakePartnerUnionId";
    public static final String ACCOUNT_USERNAME_KEY = "account_userniname";
    public static final String ACCOUNT_PASSWORD_KEY = "account_password";
    public static final String ACCOUNT_PASSWORD_TEMP_KEY = "account_password_temp";
    public static final String ACCOUNT_EMAIL_KEY = "account_email";
    public static final String ACCOUNT_PHONE_KEY = "account_phone";
    public static final String ACCOUNT_ID_KEY = "account_id";
    public static final String ACCOUNT_OPEN_ID_KEY = "account_open_id";
    public static final String ACCOUNT_NICKNAME_KEY = "account_niname";
    public static final String ACCOUNT_AVATAR_KEY = "account_avatar";
    public static final String ACCOUNT_PARTNER_TYPE_KEY = "account_partner_type";
    public static final String ACCOUNT_PARTNER_ID_KEY = "account_partner_id";
    public static final String ACCOUNT_PARTNER_UNION_ID_KEY = "account_partner_unionid";
    public static final String ACCOUNT_HOME_PAGE_KEY = "account_home_page";
    /**
     * Seed handed to EncryptUtil for the stored password and secret key; the same seed must be
     * used by the decrypt calls in readUserFromPrefs.
     */
    private static final String CRYPT_SEED = "CRYPT_SEED_PLACEHOLDER";
    private static final String KEY_UID = "user.uid";
    private static final String KEY_OPENID = "user.openid";
    private static final String KEY_PARTNER_UNION_ID = "user.partnerUnionId";
    private static final String KEY_PARTNER_UID = "user.partnerUid";
    private static final String KEY_PARTNER_TYPE = "user.partnerType";
    private static final String KEY_PARTNER_ACCESS_TOKEN = "user.partnerAccessToken";
    private static final String KEY_PARTNER_EXPIRES_IN = "user.partnerExpiresIn";
    private static final String KEY_NAME = "user.name";
    private static final String KEY_FACE = "user.face";
    private static final String KEY_EMAIL = "user.email";
    private static final String KEY_PHONE = "user.phone";
    private static final String KEY_XMID = "user.xmid";
    private static final String KEY_COMPANY = "user.company";
    private static final String KEY_JOB_TITLE = "user.jobTitle";
    private static final String KEY_USER_SIGN = "user.userSign";
    private static final String KEY_PWD = "user.pwd";
    private static final String KEY_IS_REMEMBER_ME = "user.isRememberMe";
    /**
     * Despite its name, this key holds the vip flag: saveUserToPrefs writes isVip() here and
     * readUserFromPrefs reads it back into setVip.
     */
    private static final String KEY_IS_LOGIN = "user.isLogin";
    private static final String KEY_SECRET_KEY = "user.secretKey";
    private static final String KEY_LOCATION = "user.location";
    private static final String KEY_FOLLOWERS = "user.followers";
    private static final String KEY_FANS = "user.fans";
    private static final String KEY_SCORE = "user.score";
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Every listener callback in this class is posted through this handler, so onSuccess3 and
     * onError always run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by getInstance; the constructor is private.
     */
    private static AccountManager instance = null;
    /**
     * 缓存从服务器获取的账户配置数据
     */
    private static AccountConfig cachedInfo;
    /**
     * 等待账户信息回调的列表
     */
    private final ArrayList<AccountListener> listeners = new ArrayList<>();
    /**
     * Application context set by attachApp; until then most preference helpers return early or
     * return null.
     */
    private Context context;

    /** 当前登录用户的id */
    private String userId;
    /** 当前登录用户信息 */
    private User user;

    /** 用户信息与服务器同步的时间戳，用于判断缓存是否过期 */
    private long lastUpdateTime;
    /** 用户信息是否可用 */
    private boolean cacheValid;

    /** 当前是否是VIP用户 */
    private boolean vip;
    /** 是否正在请求服务器同步用户信息*/
    private boolean requesting;

    /**
     * Only getInstance creates instances.
     */
    private AccountManager() {
    }

    /**
     * 强制刷新用户信息，例如新注册了用户后可以置当前用户uid，然后请求刷新信息
     */
    private void refreshUser(String uid) {
        // Only one refresh runs at a time. A call during an in-flight request returns at once, and
        // listeners queued in requestAccountRefresh are answered by that request. A uid passed
        // here while another request is in flight is fetched once that request answers for the
        // old uid.
        if (requesting) return;
        requesting = true;
        // An empty uid cannot be fetched, so every waiting listener gets onError and the flag is
        // released.
        if (TextUtils.isEmpty(uid)) {
            failAllListeners();
            requesting = false;
            return;
        }
        if (!BApp.isNetworkAvailable() ) {
            // 无网络，通知所有等待者失败
            failAllListeners();
            requesting = false;
            return;
        }
        try {
            // A new Retrofit client is built for each request on the shared OkHttp client.
            AccountApi API = new Retrofit.Builder().baseUrl("https://api.photoprint.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient()).build().create(AccountApi.class);
            // Request parameters are built from the uid by DataHelper and sent to getUserInfo.
            Map<String, Object> params = DataHelper.createParams(uid);
            Call<ResultData<Account>> call = API.getUserInfo(params);
            call.enqueue(new Callback<ResultData<Account>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<Account>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    // The flag is released before the queued listeners are failed, so a listener
                    // that asks again from onError can start a new request.
                    setRequesting(AccountManager.this, false);
                    failPending(AccountManager.this);
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<Account>> call, @NonNull Response<ResultData<Account>> response) {
                    // Released before the uid check below, because the follow-up refreshUser call
                    // would otherwise return at once on the still-set flag.
                    setRequesting(AccountManager.this, false);
                    try {
                        ResultData<Account> resultData = response.body();
                        if (resultData != null && resultData.isSuccess() && resultData.data != null) {
                            // 返回的数据属于旧的账号数据，应忽略
                            if (!uid.equals(getUserId(AccountManager.this))) {
                                refreshUser(getUserId(AccountManager.this));
                                return;
                            }

                            // The user can be null when setUserId was called with no cached user,
                            // so a blank User is created for copyFrom to fill.
                            if (getUser(AccountManager.this) == null) {
                                setUser(AccountManager.this, new User());
                            }
                            getUser(AccountManager.this).copyFrom(resultData.data);

                            // 当前登录用户信息已有效
                            setLastUpdateTime(AccountManager.this, System.currentTimeMillis());
                            setCacheValid(AccountManager.this, true);

                            // Saving comes first, so the EventBus and UserChanged events fire
                            // before the queued listeners are answered.
                            flushPrefs(AccountManager.this);

                            // 通知所有监听者用户信息获取成功
                            succeedPending(AccountManager.this, getUser(AccountManager.this));
                            return;
                        } else {
                            failPending(AccountManager.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        failPending(AccountManager.this);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Resets the flag so a later call can start a new request.
            requesting = false;
        }
    }

    /**
     * Checks the token, the order number and the network in that order, stopping at the first
     * failure with result code -1. Otherwise it posts the empty state, sends the query and posts
     * either the order or the server's result code and description.
     */
    public static void queryOrder(@NonNull String accessToken,
                                  @NonNull String orderNo,
                                  ResponseCallback<PurchaseOrder> callback) {
        CallbackDispatcher<PurchaseOrder> dispatcher = new CallbackDispatcher<>(callback);
        if (TextUtils.isEmpty(accessToken)) {
            dispatcher.postError(-1, "用户未登录!");
            return;
        }
        if (TextUtils.isEmpty(orderNo)) {
            dispatcher.postError(-1, "订单号错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }
        try {
            // Posted before the request is built, so a failure while building still ends with a
            // postError after it.
            dispatcher.postEmpty();
            AccountApi API = new Retrofit.Builder().baseUrl("https://api.photoprint.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient()).build().create(AccountApi.class);
            Map<String, Object> params = DataHelper.createParams(accessToken);
            params.put("orderno", orderNo);
            Call<ResultData<PurchaseOrder>> call = API.queryOrder(params);
            call.enqueue(new Callback<ResultData<PurchaseOrder>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<PurchaseOrder>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, "出错了!");
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<PurchaseOrder>> call, @NonNull Response<ResultData<PurchaseOrder>> response) {
                    try {
                        ResultData<PurchaseOrder> resultData = response.body();
                        if (resultData != null && resultData.isSuccess() && resultData.data != null) {
                            dispatcher.postSuccess(resultData.data);
                        } else if (resultData != null) {
                            // A well-formed but unsuccessful response passes the server's own
                            // result code and description to the caller.
                            dispatcher.postError(resultData.result, resultData.resultdesc);
                        } else {
                            dispatcher.postError(-1, "出错了!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatcher.postError(-1, "出错了!");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, "出错了!");
        }
    }

    /**
     * Creates the VIP purchase order for the goods on the server; the order is then paid through
     * PayHelper.
     */
    public static void createVipOrder(@NonNull String accessToken,
                                      @NonNull String goodsId,
                                      ResponseCallback<PurchaseOrder> callback) {
        // Validates like queryOrder, with the goods id in place of the order number, and sends it
        // as the goodsid parameter.
        CallbackDispatcher<PurchaseOrder> dispatcher = new CallbackDispatcher<>(callback);
        if (TextUtils.isEmpty(accessToken)) {
            dispatcher.postError(-1, "用户未登录!");
            return;
        }
        if (TextUtils.isEmpty(goodsId)) {
            dispatcher.postError(-1, "商品错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }
        try {
            dispatcher.postEmpty();
            AccountApi API = new Retrofit.Builder().baseUrl("https://api.photoprint.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient()).build().create(AccountApi.class);
            Map<String, Object> params = DataHelper.createParams(accessToken);
            params.put("goodsid", goodsId);
            API.createVipOrder(params).enqueue(new Callback<ResultData<PurchaseOrder>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<PurchaseOrder>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, "出错了!");
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<PurchaseOrder>> call, @NonNull Response<ResultData<PurchaseOrder>> response) {
                    try {
                        ResultData<PurchaseOrder> resultData = response.body();
                        if (resultData != null && resultData.isSuccess() && resultData.data != null) {
                            dispatcher.postSuccess(resultData.data);
                        } else if (resultData != null) {
                            dispatcher.postError(resultData.result, resultData.resultdesc);
                        } else {
                            dispatcher.postError(-1, "出错了!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatcher.postError(-1, "出错了!");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, "出错了!");
        }
    }

    /**
     * 从缓存加载用户信息
     */
    private void loadCachedUser() {
        // readUserFromPrefs returns a User even when nothing is stored, so an empty uid is the
        // sign that no one is logged in.
        User account = readUserFromPrefs();
        if (account == null || TextUtils.isEmpty(account.getUid())) {
            // With no stored uid, logout resets memory, stored keys and the other per-user
            // managers.
            logout();
        } else {
            user = account;
            userId = user.getUid();
            // The vip flag comes from the stored value, so isVip is correct before any network
            // refresh.
            vip = user.isVip();
        }
    }

    /**
     * 判断当前用户信息是否过期，超过30天或不是当天同步的缓存认为过期
     */
    private boolean isCacheExpired() {
        // 30 days in seconds: 86400 × 30 = 2,592,000.
        long monthAgo = 86400 * 30;
        // The absolute value also treats a timestamp more than 30 days in the future, such as
        // after a clock change, as expired.
        long secDelta = Math.abs(System.currentTimeMillis() - lastUpdateTime) / 1000;
        if (secDelta > monthAgo) return true;

        // begin is the midnight of the current UTC+8 day, given in UTC, and a sync before it counts
        // as expired even inside 30 days. For example, at 10:00 UTC begin is 16:00 UTC of the
        // previous day, so a sync at 15:00 UTC then is expired and one at 17:00 is not.
        long begin = (System.currentTimeMillis() + 28800000) / 86400000 * 86400000 - 28800000;
        return lastUpdateTime < begin;
    }

    private void notifyListener(AccountListener listener) {
        // Reads user when the posted runnable runs on the main thread, not when it was queued.
        listener.onSuccess3(user);
    }

    private static void notifyListenerWithAccount(AccountListener listener, Account account) {
        // Used for refresh results, where the account passed in is the one saved moments before.
        listener.onSuccess3(account);
    }

    private AccountManager savePrefs() {
        // Without a context nothing is written and no change events are posted.
        if (context == null) return this;

        saveUserToPrefs(user);
        return this;
    }

    /** 保存账户信息到本地缓存的账户文件 */
    private void saveUserToPrefs(@NonNull User user) {
        // Values go through nullToEmpty because Properties, being a Hashtable, throws on null
        // values.
        writePrefs(new Properties() {{
            setProperty(KEY_UID, StringUtils.nullToEmpty(user.getUid()));
            setProperty(KEY_OPENID, StringUtils.nullToEmpty(user.getOpenId()));
            setProperty(KEY_PARTNER_UNION_ID, StringUtils.nullToEmpty(user.getPartnerUnionId()));
            setProperty(KEY_PARTNER_UID, StringUtils.nullToEmpty(user.getPartnerUid()));
            setProperty(KEY_PARTNER_TYPE, StringUtils.nullToEmpty(user.getPartnerType()));

            setProperty(KEY_NAME, StringUtils.nullToEmpty(user.getName()));
            setProperty(KEY_FACE, StringUtils.nullToEmpty(user.getFace()));
            setProperty(KEY_EMAIL, StringUtils.nullToEmpty(user.getEmail()));
            setProperty(KEY_PHONE, StringUtils.nullToEmpty(user.getPhone()));
            setProperty(KEY_XMID, StringUtils.nullToEmpty(user.getXmid()));
            setProperty(KEY_COMPANY, StringUtils.nullToEmpty(user.getCompany()));
            setProperty(KEY_JOB_TITLE, StringUtils.nullToEmpty(user.getJobTitle()));
            setProperty(KEY_USER_SIGN, StringUtils.nullToEmpty(user.getUserSign()));

            // An empty password is stored as an empty string; any other value is stored encrypted.
            setProperty(KEY_PWD,
                    TextUtils.isEmpty(user.getPassword())?"":
                            EncryptUtil.encrypt(AccountManager.CRYPT_SEED,user.getPassword()));
            setProperty(KEY_IS_REMEMBER_ME, String.valueOf(user.isRememberMe()));
            setProperty(KEY_IS_LOGIN, String.valueOf(isVip()));
            setProperty(KEY_SECRET_KEY,
                    !TextUtils.isEmpty(user.getSecretKey())?EncryptUtil.encrypt(AccountManager.CRYPT_SEED,user.getSecretKey()):"");
        }});

        // Registers the uid with PushHelper each time the user is saved.
        PushHelper.registerPushAccount(null, user.getUid(), -1);

        // 通知所有监听account变化的组件
        EventBus.getDefault().post(this.user);
        EventMessage.postAction("UserChanged");
    }


    /** 通知所有等待的监听者，拉取用户信息失败 */
    private void failAllListeners() {
        synchronized (listeners) {
            if(listeners.isEmpty()) return;

            // Each waiter is answered once and then removed; later requests add themselves again.
            for (AccountListener listener : listeners) {
                if (listener == null) continue;
                mainHandler.post(listener::onError);
            }
            listeners.clear();
        }
    }
    /** 通知所有等待的监听者，拉取用户信息完成 */
    private void succeedAllListeners(Account account) {
        synchronized (listeners) {
            if(listeners.isEmpty()) return;

            for (AccountListener listener : listeners) {
                if (listener == null) continue;
                // The account is captured when the callback is queued, so later changes to user do
                // not change what the listener receives.
                mainHandler.post(() -> notifyListenerWithAccount(listener, account));
            }
            listeners.clear();
        }
    }

    /**
     * Static accessors that give the anonymous Retrofit callbacks in refreshUser explicit access
     * to a given manager's state.
     */
    static boolean readVip(AccountManager vm) {
        return vm.vip;
    }
    static User getUser(AccountManager vm) {
        return vm.user;
    }
    static String getUserId(AccountManager vm) {
        return vm.userId;
    }
    static void setCacheValid(AccountManager vm, boolean b) {
        vm.cacheValid = b;
    }
    static void setLastUpdateTime(AccountManager vm, long v) {
        vm.lastUpdateTime = v;
    }
    static void setUser(AccountManager vm, User u) {
        vm.user = u;
    }
    static void setRequesting(AccountManager vm, boolean b) {
        vm.requesting = b;
    }
    static AccountManager flushPrefs(AccountManager vm) {
        // Returns the manager so callers can chain; context-less managers skip the write.
        return vm.savePrefs();
    }
    static void failPending(AccountManager vm) {
        vm.failAllListeners();
    }
    static void succeedPending(AccountManager vm, Account account) {
        vm.succeedAllListeners(account);
    }


    /**
     * Returns the same static value as getCachedInfo; fetchAccountInfo uses it to read back what
     * it has just stored.
     */
    static AccountConfig peekCachedInfo() {
        return cachedInfo;
    }

    static void setCachedInfo(AccountConfig cachedInfo) {
        AccountManager.cachedInfo = cachedInfo;
    }

    public static AccountManager getInstance() {
        // Fast path without locking once the instance exists; the lock covers only first creation,
        // and the null check inside it stops two threads from both creating one.
        if (instance != null)
            return instance;
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new AccountManager();
            }
            return instance;
        }
    }

    private void clearSession() {
        userId = null;
        user = null;
        vip = false;
        // Email, phone, xmid and user-sign keys are not in this list, so they stay in the
        // preferences after logout.
        removePrefs(KEY_UID, KEY_OPENID,
                KEY_PWD,
                KEY_SECRET_KEY,
                KEY_PARTNER_TYPE, KEY_PARTNER_UNION_ID,
                KEY_PARTNER_UID,
                KEY_PARTNER_ACCESS_TOKEN, KEY_PARTNER_EXPIRES_IN,
                KEY_NAME, KEY_COMPANY, KEY_JOB_TITLE,
                KEY_FACE, KEY_LOCATION,
                KEY_FOLLOWERS, KEY_FANS,
                KEY_SCORE, KEY_IS_REMEMBER_ME, KEY_IS_LOGIN);
    }
    /**
     * Unlike the order methods, there is no check on the phone value and no token: the parameters
     * come from createParams() without arguments. The response body goes straight to
     * dispatcher.handleResult.
     */
    public static void requestVerifyCode(@NonNull String phone, ResponseCallback<PhoneResult> callback) {
        CallbackDispatcher<PhoneResult> dispatcher = new CallbackDispatcher<>(callback);
        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }
        try {
            dispatcher.postEmpty();
            AccountApi API = new Retrofit.Builder().baseUrl("https://api.photoprint.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient()).build().create(AccountApi.class);
            Map<String, Object> params = DataHelper.createParams();
            params.put("tel", phone);
            Call<ResultData<PhoneResult>> call = API.sendVerifyCode(params);
            call.enqueue(new Callback<ResultData<PhoneResult>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<PhoneResult>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, "出错了!");
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<PhoneResult>> call, @NonNull Response<ResultData<PhoneResult>> response) {
                    try {
                        ResultData<PhoneResult> resultData = response.body();
                        dispatcher.handleResult(resultData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatcher.postError(-1, "出错了!");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, "出错了!");
        }
    }
    public static AccountConfig getCachedInfo() {
        return cachedInfo;
    }
    /**
     * Returns the static cached config when present; otherwise fetches it once and caches it on
     * success. Nothing in this class resets the cache, so it lasts for the life of the process.
     */
    public static void fetchAccountInfo(ResponseCallback<AccountConfig> callback) {
        CallbackDispatcher<AccountConfig> dispatcher = new CallbackDispatcher<>(callback);
        AccountConfig info = getCachedInfo();
        if (info != null) {
            // The cached path answers without any network check.
            dispatcher.postSuccess(info);
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }
        try {
            // 尝试从网络取，并且展示加载动画
            dispatcher.postEmpty();
            Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.photoprint.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient()).build();
            AccountApi api = retrofit.create(AccountApi.class);
            Call<ResultData<AccountConfig>> request = api.getAccountConfig(DataHelper.createParams());
            request.enqueue(new Callback<ResultData<AccountConfig>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<AccountConfig>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, "出错了!");
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<AccountConfig>> call, @NonNull Response<ResultData<AccountConfig>> response) {
                    try {
                        ResultData<AccountConfig> resultData = response.body();
                        if (resultData != null && resultData.isSuccess() && resultData.data != null) {
                            // 获取成功，保存数据
                            AccountManager.setCachedInfo(resultData.data);
                            // 返回成功数据
                            dispatcher.postSuccess(AccountManager.peekCachedInfo());
                        } else if (resultData != null) {
                            dispatcher.postError(resultData.result, resultData.resultdesc);
                        } else {
                            dispatcher.postError(-1, "出错了!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatcher.postError(-1, "出错了!");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, "出错了!");
        }

    }
    /**
     * 获取当前用户头像,可能为空
     */
    public String getAccountName() {
        // Despite its name, it returns the user's face value, or null when no user is loaded.
        if (user != null) {
            return user.getFace();
        } else {
            return null;
        }
    }

    /**
     * 获取当前用户id
     */
    public String getUid() {
        // Reads the loaded user's uid, which can differ from getUserIdValue after setUserId until
        // a refresh loads the new user.
        if (user != null) {
            return user.getUid();
        } else {
            return null;
        }
    }

    /**
     * 请求账户信息，如果已经存在现成的数据则直接返回，如果没有，则尝试进行网络请求
     */
    public void requestAccount(AccountListener listener) {
        requestAccountRefresh(listener, false);
    }

    /**
     * 请求账户信息，是否从网络刷新
     */
    public void requestAccountRefresh(AccountListener listener, boolean refresh) {

        if (listener == null) return;

        // For example, with refresh false and a last sync yesterday, isCacheExpired is true, the
        // cache is invalidated, the listener is queued and refreshUser runs.
        if (refresh || isCacheExpired()) {
            cacheValid = false;
        }

        if (cacheValid) {
            mainHandler.post(() -> this.notifyListener(listener));
            return;
        }

        // 已知的缓存信息无效，则从网络重新请求
        // 没有用户id，直接报错返回
        if (TextUtils.isEmpty(userId)) {
            // No uid means there is nothing to fetch, so this listener alone fails.
            mainHandler.post(listener::onError);
            return;
        }

        // 维护等待数据回调的监听者，最后统一通知结果
        synchronized (listeners) {
            // contains uses equals, so the same listener asking twice before a result is answered
            // only once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        // 然后启动网络刷新数据
        refreshUser(userId);
    }

    /**
     * 获取当前用户昵称
     */
    public String getAccountNickname() {
        if (user != null) {
            return user.getName();
        } else {
            return null;
        }
    }

    /**
     * 获取当前用户openid，如果未登录可能为空
     */
    public String getOpenId() {
        if (user != null) {
            return user.getOpenId();
        } else {
            return null;
        }
    }

    /**
     * 获取当前用户手机号
     */
    public String getPhone() {
        if (user != null) {
            return user.getPhone();
        } else {
            return null;
        }
    }

    /**
     * 绑定App对象，用于读取/写入用户设置
     */
    public AccountManager attachApp(@NonNull BApp app) {
        // The application context is kept so the singleton does not hold an Activity.
        context = app.getApplicationContext();

        // Stored user data is read only after the agreement flag is set; until then user and
        // userId stay null unless loginWithUser or setUserId sets them.
        if (BaseActivity.sAgreementAccepted) {
            loadCachedUser();
        }

        return this;
    }

    /**
     * 当前是否是vip用户
     */
    public boolean isVip() {
        return vip;
    }

    /**
     * 是否是已经注册完成的账户
     */
    public boolean isFullyRegistered() {
        return user != null && user.isRegistered();
    }

    /**
     * 退出登录
     */
    public void logout() {
        // Unregisters with the old id before the fields are cleared.
        PushHelper.unRegisterAccount(userId);
        userId = null;
        user = null;
        vip = false;

        // Resets the user-state flags and time held on BApp.
        BApp.userStateLoaded = false;
        BApp.userStateSynced = false;
        BApp.userStateTime = 0;

        // Clears the fields again and removes the stored session keys.
        clearSession();
        ECardManager.getInstance().clear();

        // 通知所有监听account变化的组件
        EventBus.getDefault().post(new User());
        EventMessage.postAction("UserChanged");
        // 重置上传凭据
        UploadManager.refreshTokens(null);
        // Clears per-user data in other managers so nothing from the previous account remains.
        TemplateFavoriteManager.getInstance().clearFavorites();
        TipPreferences.getInstance().setAddressCount(0);
    }

    /**
     * 删除监听
     */
    public void removeListener(AccountListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            // Removes a queued listener so it will not be called back when the pending refresh
            // ends.
            listeners.remove(listener);
        }
    }

    /** 删除一些配置项 */
    public void removePrefs(String... keys) {
        if (context == null) return;
        UserPreferences.getInstance(context).remove(keys);
    }

    /** 使用账户登录 */
    public AccountManager loginWithUser(User account) {
        if (account == null) return this;

        // The cache counts as valid right away, but lastUpdateTime is left unchanged, so a later
        // requestAccount still calls it expired if the last sync was before the start of the
        // current day.
        cacheValid = true;
        user = account;
        userId = user.getUid();
        vip = user.isVip();

        // Saves the user and posts the change events; without a context this writes nothing and
        // posts nothing.
        savePrefs();
        return this;
    }

    /** 批量写入配置项 */
    public void writePrefs(Properties properties) {
        if (context == null) return;

        UserPreferences.getInstance(context).putAll(properties);
    }

    /** 写入单个配置项 */
    public void putPref(String key, String value) {
        if (context == null) return;

        UserPreferences.getInstance(context).put(key, value);
    }

    /**
     * 维护用户的头像信息
     */
    public AccountManager setFace(String faceUrl) {
        // Every setter below updates the in-memory user when there is one and writes its own key
        // even when there is none, so the value is in place for the next readUserFromPrefs.
        if (user != null) {
            user.setFace(faceUrl);
        }
        putPref(KEY_FACE, StringUtils.nullToEmpty(faceUrl));
        return this;
    }

    /**
     * 修改用户id，直接会刷新用户数据
     */
    public AccountManager setUserId(String userId) {
        // The new id is fetched at once; the user object keeps its old data until the response
        // arrives.
        this.userId = userId;
        forceRefresh();
        return this;
    }

    public AccountManager setName(String userName) {
        if (user != null) {
            user.setName(userName);
        }
        putPref(KEY_NAME, StringUtils.nullToEmpty(userName));
        return this;
    }

    public AccountManager setPartnerUnionId(String unionId) {
        if (user != null) {
            user.setPartnerUnionId(unionId);
        }
        putPref(KEY_PARTNER_UNION_ID, StringUtils.nullToEmpty(unionId));
        return this;
    }

    public AccountManager setPassword(String password) {
        if (user != null) {
            user.setPassword(password);
        }
        // Same rule as saveUserToPrefs: empty is stored as an empty string, anything else
        // encrypted with CRYPT_SEED.
        putPref(KEY_PWD,TextUtils.isEmpty(password)?
                "":EncryptUtil.encrypt(AccountManager.CRYPT_SEED,password));
        return this;
    }

    public AccountManager setSecretKey(String sk) {
        if (user != null) {
            user.setSecretKey(sk);
        }
        putPref(KEY_SECRET_KEY,TextUtils.isEmpty(sk)?
                "":EncryptUtil.encrypt(AccountManager.CRYPT_SEED,sk));
        return this;
    }

    public AccountManager setUserSign(String user_sign) {
        if (user != null) {
            user.setUserSign(user_sign);
        }
        putPref(KEY_USER_SIGN, StringUtils.nullToEmpty(user_sign));
        return this;
    }

    public AccountManager setPhone(String phone) {
        if (user != null) {
            user.setPhone(phone);
        }
        putPref(KEY_PHONE, StringUtils.nullToEmpty(phone));
        return this;
    }

    /**
     * The WeChat account bound to the user; it is not stored on the device, the next refresh
     * brings it again.
     */
    public AccountManager setWechatId(String wechatId) {
        if (user != null) {
            user.setWechatId(wechatId);
        }
        return this;
    }

    /**
     * Members' pictures are kept and uploaded at high quality.
     */
    public boolean isHighQualityImage() {
        return isVip();
    }

    public AccountManager setXmid(String xmid) {
        if (user != null) {
            user.setXmid(xmid);
        }
        putPref(KEY_XMID, StringUtils.nullToEmpty(xmid));
        return this;
    }

    // 以上是设置用户信息的函数

    public void forceRefresh() {
        // The cache is invalidated even when refreshUser returns early because a request is
        // already in flight.
        cacheValid = false;
        refreshUser(userId);
    }

    public void clearPrefs() {
        // Removes every stored key, not only those removed by clearSession, and leaves the
        // in-memory user as it is.
        UserPreferences.getInstance(context).clear();
    }

    public boolean hasPref(String key) {
        // Properties is a Hashtable, so the key is looked up in the full preference map; with no
        // context the answer is false.
        Hashtable p = getAllPrefs();
        if (p == null) return false;

        return p.containsKey(key);
    }

    public User getUserObject() {
        return user;
    }


    /**
     * 从本地缓存的账户文件读取账户信息
     */
    User readUserFromPrefs() {
        // Returns null only when there is no context; otherwise missing keys give whatever getPref
        // returns for them.
        if (context == null) return null;
        User account = new User();
        account.setUid(getPref(KEY_UID));
        account.setOpenId(getPref(KEY_OPENID));
        account.setPartnerType(getPref(KEY_PARTNER_TYPE));
        account.setPartnerUnionId(getPref(KEY_PARTNER_UNION_ID));
        account.setPartnerUid(getPref(KEY_PARTNER_UID));
        account.setName(getPref(KEY_NAME));
        account.setFace(getPref(KEY_FACE));
        account.setEmail(getPref(KEY_EMAIL));
        account.setPhone(getPref(KEY_PHONE));
        account.setXmid(getPref(KEY_XMID));
        account.setCompany(getPref(KEY_COMPANY));
        account.setJobTitle(getPref(KEY_JOB_TITLE));
        account.setUserSign(getPref(KEY_USER_SIGN));

        // Decrypts with the same seed used when writing the value.
        account.setPassword(EncryptUtil.decrypt(CRYPT_SEED,getPref(KEY_PWD)));
        account.setSecretKey(EncryptUtil.decrypt(CRYPT_SEED,getPref(KEY_SECRET_KEY)));

        // The stored strings come from String.valueOf, so they parse back to the booleans that
        // were written.
        account.setRememberMe(StringUtils.parseBoolean(getPref(KEY_IS_REMEMBER_ME)));
        account.setVip(StringUtils.parseBoolean(getPref(KEY_IS_LOGIN)));
        return account;
    }


    public String getUserIdValue() {
        // Returns the id the manager is refreshing for, which setUserId can set before any user is
        // loaded.
        return userId;
    }

    // 获取所有的配置信息
    public Properties getAllPrefs() {
        if (context == null) return null;
        return UserPreferences.getInstance(context).getAll();
    }

    /**
     * 获取偏好设置项
     */
    public String getPref(String key) {
        if (context == null) return null;

        // Returns null without a context, so callers must handle null even for keys that were
        // written.
        return UserPreferences.getInstance(context).get(key);
    }

    /**
     * 账户信息请求回调
     */
    public interface AccountListener {
        /**
         * Called on the main thread, with a User in this class; passing a User here means User is
         * assignable to Account.
         */
        void onSuccess3(Account userInfo);

        void onError();
    }
}
