/*
 * Runs the account settings screen for the logged-in user. It shows the profile held by
 * AccountManager: nickname, masked phone, password state, signature, avatar and whether WeChat, QQ
 * and Weibo are bound. It lets the user edit the nickname and signature, pick and upload a new
 * avatar, and bind or unbind the third-party accounts. Each change is a Retrofit call, and its
 * callback reports back as one of the MSG_ codes handled by onMessageReceived, which updates the
 * views and the loading overlay. The requestBusy flag lets only one edit, bind or unbind request
 * run at a time, while avatarUploading guards uploads separately. Static helpers let other screens
 * run a background download-and-upload of a third-party avatar, or log out.
 */
package com.pririto.custom.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.cart.CartManager;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.User;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.ecard.ECardEditActivity;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.model.RequestBase;
import com.pririto.custom.push.PushHelper;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.HashUtil;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.util.TaskExecutor;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 我的账号
 *
 */
public class AccountActivity extends BaseActivity implements TextEditDialog.Listener, CustomDialogFragment.OnDialogButtonListener {
    private static final String TAG = "AccountActivity";

    //触发动作
    private static final String ACTION_TYPE_EXTRA_KEY = "EXTRA_ACTION_TYPE";
    private static final String ACCOUNT_TYPE_EXTRA_KEY = "EXTRA_ACCOUNT_TYPE";
    /**
     * Request keys given to CustomDialogFragment by showUnbindDialog and matched in onOkClicked,
     * so the shared OK callback knows which platform the dialog was about.
     */
    private static final String WECHAT_TYPE_EXTRA_KEY = "EXTRA_ACCOUNT_TYPE_WECHAT";
    private static final String QQ_TYPE_EXTRA_KEY = "EXTRA_ACCOUNT_TYPE_QQ";
    private static final String WEIBO_TYPE_EXTRA_KEY = "EXTRA_ACCOUNT_TYPE_WEIBO";


    /**
     * MSG_LOADING_SHOW is a Message.what while REQUEST_PICK_IMAGE is an activity request code, so
     * they can share the value 1 because they are never compared with each other.
     */
    private static final int MSG_LOADING_SHOW = 1;
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Hides the overlay only when neither requestBusy nor avatarUploading is still set, so one
     * finished request does not hide the overlay while another is running.
     */
    private static final int MSG_LOADING_HIDE = 2;
    /**
     * OK and FAIL codes come in pairs per operation; FAIL messages may carry the server result
     * code in arg1 and the server description in obj, or nothing at all when the call itself
     * failed.
     */
    private static final int MSG_NICKNAME_OK = 11;
    private static final int MSG_NICKNAME_FAIL = 12;
    private static final int MSG_AVATAR_OK = 21;
    private static final int MSG_AVATAR_FAIL = 22;
    private static final int MSG_SIGN_OK = 31;
    private static final int MSG_SIGN_FAIL = 32;

    /**
     * MSG_BIND_INFO carries a LoginActivity.LoginBindInfo in obj when the authorized third-party
     * account already belongs to a user, and it leads to BindInfoActivity instead of a bind.
     */
    private static final int MSG_BIND_OK = 51;
    private static final int MSG_BIND_FAIL = 52;
    private static final int MSG_BIND_INFO = 53;

    /**
     * MSG_UNBIND_FAIL is checked against the result codes 88 and 85 in arg1 before falling back to
     * a toast of obj.
     */
    private static final int MSG_UNBIND_OK = 61;
    private static final int MSG_UNBIND_FAIL = 62;

    /**
     * Handled by calling refreshUser; it is sent on start-up when a phone is bound, and after the
     * bind prompt is dismissed.
     */
    private static final int MSG_REFRESH_USER = 111;

    /**
     * 未知
     */
    public static final int PLATFORM_NONE = 0;
    /**
     * 微信
     */
    public static final int PLATFORM_WECHAT = 1;
    /**
     * QQ
     */
    public static final int PLATFORM_QQ = 2;
    /**
     * 微博
     */
    public static final int PLATFORM_WEIBO = 3;

    /**
     * Limits on String.length(), checked in updateNickname and updateSignature and also passed to
     * TextEditDialog as the input's maximum length.
     */
    private static final int MAX_NICKNAME_LENGTH = 12;
    private static final int MAX_SIGN_LENGTH = 30;
    /**
     * Square size in pixels that the image picker scales the cropped avatar to, whatever the size
     * of the on-screen crop frame.
     */
    public static final int AVATAR_SIZE_PX = 512;

    //保存本地头像路径的key
    private static final String AVATAR_LOCAL_EXTRA_KEY = "EXTRA_AVATAR_LOCAL";

    //无动作
    public static final int ACTION_NONE = 0;
    //绑定手机
    public static final int ACTION_BIND_PHONE = 1;
    //绑定微信
    public static final int ACTION_BIND_WECHAT = 2;


    /**
     * View references filled by initViews; updateUserViews tests phoneText for null so that it
     * does nothing if called before they exist.
     */
    ImageView avatarView;
    LinearLayout avatarLayout;
    TextView nicknameText;
    TextView nicknameDisplay;

    LinearLayout nicknameLayout;
    TextView phoneText;
    View phoneBindTip;
    View xmidLayout;
    View pwdLayout;
    View signLayout;
    TextView signText;
    View signTip;
    TextView titleText;
    TextView nextButton;
    View loadingView;

    View wechatLayout;
    View wechatBindState;

    View qqLayout;
    View qqBindState;

    View weiboLayout;
    View weiboBindState;

    TextView xmidText;
    TextView pwdText;
    View pwdTip;

    /**
     * Handler used for the refresh, loading-hide and bind messages; the edit and upload requests
     * create their own ActivityHolder on this activity instead.
     */
    private final ActivityHolder handler = new ActivityHolder(this);

    /**
     * Uid taken once in onCreate; it is sent as the user token for nickname, signature, avatar and
     * bind requests, and requestBind compares it with Account.getUserId() before binding.
     */
    private String userId;
    /**
     * Cached profile strings, reloaded from currentUser by restoreState and updateUserViews;
     * onConfirm compares edited text against nickname and signature to skip requests that change
     * nothing.
     */
    private String nickname = "";
    private String phone = "";
    private String xmid = "";
    private String signature;
    private String avatarUrl;

    //本地图片路径
    private String localAvatarPath;

    //当前请求
    private boolean requestBusy;

    //头像上传中
    private boolean avatarUploading;

    /**
     * Snapshot from AccountManager.getUserObject, replaced after each refresh and on the User
     * event; bind and unbind responses change its flags directly so updateBindStates shows the
     * result before the next refresh.
     */
    private User currentUser;
    /**
     * Default shared preferences, read in onCreate and only handed to logout.
     */
    private SharedPreferences preferences;

    /**
     * Entry action from the launch extras; ACTION_BIND_WECHAT starts WeChat authorization in
     * onCreate and also suppresses the WeChat bind prompt after a refresh.
     */
    private int actionType = ACTION_NONE;

    /**
     * The edit dialog currently open, kept so that the OK messages and onCancel can dismiss it;
     * the same dialog type serves both nickname and signature.
     */
    private TextEditDialog inputDialog;
    private ImagePicker imagePicker;

    /**
     * Display options built in onCreate and used for every avatar drawn on this screen, both local
     * file and remote URL.
     */
    private DisplayImageOptions avatarOptions;

    /**
     * 正在刷新
     */
    private boolean refreshing;

    /**
     * Set while a bind prompt from showBindTipDialog is on screen so a second prompt cannot stack
     * on it; cleared in onBindDialogDismiss.
     */
    private boolean dialogShowing;

    //正在更换手机号
    private boolean phoneChangePending;

    /**
     * 当前输入框用于修改签名
     */
    private boolean editingSign;

    //绑定任务的账号类型: 微信/QQ/微博
    private int bindType;
    //绑定任务的uid
    private String bindId;
    //绑定任务的微信openid
    private String bindOpenId;
    //绑定任务的头像url
    private String bindAvatarUrl;

    /**
     * The title-bar submit button is visible exactly while a locally picked avatar path is pending
     * upload; it is recomputed after every pick, upload success or revert.
     */
    private void updateNextButton() {
        if (TextUtils.isEmpty(localAvatarPath)) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the profile from currentUser into the cached strings and pushes them into every view.
     * It is called from onCreate, onResume, refreshes and events, so it must stay idempotent. It
     * returns early before initViews has run, without a user, or while the activity is finishing
     * or destroyed.
     */
    private void updateUserViews() {
        if (phoneText == null) return;
        if (null == currentUser) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        nickname = currentUser.getName();
        phone = currentUser.getPhone();
        xmid= currentUser.getXmid();
        signature =currentUser.getUserSign();
        avatarUrl = currentUser.getFace();

        BaseActivity.setTextSafe(nicknameText, nickname);
        BaseActivity.setTextSafe(nicknameDisplay, nickname);

        // An empty phone shows the bind tip and no number; otherwise the number is shown through
        // StringUtils.maskPhone, never in full.
        if (TextUtils.isEmpty(phone)) {
            phoneText.setText("");
            phoneBindTip.setVisibility(View.VISIBLE);
        } else {
            phoneText.setText(StringUtils.maskPhone(phone));
            phoneBindTip.setVisibility(View.GONE);
        }

        // Listeners are set again on each redraw; each call replaces the earlier listener, so
        // repeated redraws do not stack handlers.
        xmidText.setOnClickListener(view -> copyAccountId(view));

        BaseActivity.setTextSafe(xmidText, xmid);

        // Only whether a password exists is shown, as fixed text plus a tip icon when none is set.
        if(currentUser.hasPassword()) {
            pwdText.setText("已设置");
            pwdTip.setVisibility(View.GONE);
        } else {
            pwdText.setText("未设置");
            pwdTip.setVisibility(View.VISIBLE);
        }

        pwdText.setOnClickListener(view -> onPasswordClick(view));

        if (TextUtils.isEmpty(signature)) {
            signText.setText("");
            signTip.setVisibility(View.VISIBLE);
        } else {
            signText.setText(signature);
            signTip.setVisibility(View.GONE);
        }

        // The signature and account-id rows are hidden on every redraw whatever their contents;
        // the password row appears only when a phone is bound, because password setup goes through
        // phone verification.
        signLayout.setVisibility(View.GONE);
        xmidLayout.setVisibility(View.GONE);
        if(TextUtils.isEmpty(phone)) {
            pwdLayout.setVisibility(View.GONE);
        } else {
            pwdLayout.setVisibility(View.VISIBLE);
        }
        // The editable nickname row is shown and the plain nicknameDisplay text stays hidden,
        // although both are kept filled.
        nicknameLayout.setVisibility(View.VISIBLE);
        nicknameDisplay.setVisibility(View.GONE);

        // loadAvatar prefers a pending local file over the remote URL, so a picked but not yet
        // uploaded avatar survives redraws.
        loadAvatar();
        updateNextButton();

        updateBindStates();
    }

    /**
     * With no phone bound this opens the login screen straight away; with a phone it asks for
     * confirmation first, and both paths use LoginActivity.launchIfActivity.
     */
    private void changePhone() {
        if (TextUtils.isEmpty(phone)) {
            LoginActivity.launchIfActivity(this);
        } else {
            ConfirmDialog.ConfirmDialogListener callback = new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    LoginActivity.launchIfActivity(AccountActivity.this);
                }
            };
            Dialog dialog = new ConfirmDialog(this, "更换手机号码?", "取消", "更换", callback);
            dialog.show();
        }
    }

    /**
     * Uploads the pending local avatar with a fresh random string from AppUtils; uploadAvatarFile
     * ignores the call while another upload is still running.
     */
    private void uploadAvatar() {
        if (TextUtils.isEmpty(localAvatarPath) || !new File(localAvatarPath).exists()) {
            showToast("出错了!");
        }

        uploadAvatarFile(userId, new File(localAvatarPath), AppUtils.randomString());
    }

    /**
     * 请求绑定第三方账号
     * @param uid 第三方uid，微信为union id
     * @param openId 微信openid
     */
    private void requestBind(final int type, @NonNull final String userToken,
                             final String uid, final String openId, final String iconUrl, final String nickname) {
        // requestBusy is shared with the nickname, signature and unbind requests, so only one of
        // them runs at a time, and a second tap is dropped silently.
        if (requestBusy) {
            return;
        }
        requestBusy = true;
        try {
            // The cover shown here is removed in both Retrofit callbacks and in the catch below,
            // so every exit path takes it down.
            showDefaultCover();
            // A Retrofit instance is built for each request over the shared OkHttp client from
            // OkHttpUtil, with Gson conversion of the JSON results.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.printshop.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            AccountApi accountApi = retrofit.create(AccountApi.class);

            // Body: DataHelper parameters for the token plus platform id keys. WeChat sends both
            // union id and openid, QQ and Weibo only the uid, and an unknown type sends no id and
            // an empty bindtype.
            Map<String, Object> data = DataHelper.createParams(userToken);
            if (PLATFORM_WECHAT == type) {
                data.put("wx_unionid", uid);
                data.put("wx_openid", openId);
            } else if (PLATFORM_QQ == type) {
                data.put("qq_id", uid);
            } else if (PLATFORM_WEIBO == type) {
                data.put("weibo_id", uid);
            }

            // The niname key carries the screen name resolved in authorizePlatform, which may be
            // null or empty.
            data.put("bindtype", bindTypeName(type));
            data.put("niname", nickname);

            Call<ResultData<LoginActivity.LoginBindInfo>> call = accountApi.bindAccount(data);
            call.enqueue(new Callback<ResultData<LoginActivity.LoginBindInfo>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<LoginActivity.LoginBindInfo>> call, @NonNull Throwable t) {
                    requestBusy = false;
                    AccountActivity.this.removeCoverOnUi();
                    Message.obtain(AccountActivity.this.handler, MSG_BIND_FAIL, t.getMessage()).sendToTarget();
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<LoginActivity.LoginBindInfo>> call, @NonNull Response<ResultData<LoginActivity.LoginBindInfo>> response) {
                    requestBusy = false;
                    AccountActivity.this.removeCoverOnUi();
                    try {
                        String message = null;
                        ResultData<LoginActivity.LoginBindInfo> data = response.body();
                        // Success needs a body, its success flag and a data payload; anything else
                        // falls through to MSG_BIND_FAIL with the server description, or a null
                        // message when there is no body.
                        if (null != data && data.isSuccess() && null != data.data) {
                            //明确存在绑定关系
                            if (!TextUtils.isEmpty(data.data.bindUserId)) {
                                AccountActivity.this.bindType = type;
                                AccountActivity.this.bindId = uid;
                                AccountActivity.this.bindOpenId = openId;
                                AccountActivity.this.bindAvatarUrl = iconUrl;
                                Message.obtain(AccountActivity.this.handler, MSG_BIND_INFO, data.data).sendToTarget();
                            } else {
                                //没有绑定关系，绑定当前登录
                                if(!userToken.equals(Account.getUserId())) {
                                    AccountActivity.this.handler.sendMessage(AccountActivity.this.handler.obtainMessage(MSG_BIND_FAIL));
                                    return;
                                }
                                // The local user is updated so the bind icons change without a
                                // refresh; only WeChat also stores the id in AccountManager, while
                                // QQ and Weibo set their bound flags to 1.
                                if(AccountActivity.this.currentUser!=null) {
                                    if(PLATFORM_WECHAT==type) {
                                        AccountActivity.this.currentUser.setWechatId(uid);
                                        AccountActivity.this.currentUser.setWechatBound(true);
                                        AccountManager.getInstance().setWechatId(uid);
                                    } else if(PLATFORM_QQ==type) {
                                        AccountActivity.this.currentUser.setQqBound(1);
                                    } else if(PLATFORM_WEIBO==type) {
                                        AccountActivity.this.currentUser.setWeiboBound(1);
                                    }

                                    // Posting the User reaches onUserChanged on this screen, and
                                    // the UserInfoChanged action also makes onEventReceived
                                    // request a fresh account from the server.
                                    final User user = AccountManager.getInstance().getUserObject();
                                    if(null!=user) {
                                        EventBus.getDefault().post(user);
                                        EventMessage.postAction("UserInfoChanged");
                                    }
                                  }

                                AccountActivity.this.handler.sendEmptyMessage(MSG_BIND_OK);

                                //上传头像
                                if (!TextUtils.isEmpty(iconUrl)) {
                                    scheduleAvatarUpload(AccountActivity.this, type, userToken, iconUrl);
                                }
                            }
                            return;
                        }

                        if (null != data) {
                            message = data.getResultDesc();
                        }
                        AccountActivity.this.handler.sendMessage(AccountActivity.this.handler.obtainMessage(MSG_BIND_FAIL, message));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AccountActivity.this.handler.sendMessage(AccountActivity.this.handler.obtainMessage(MSG_BIND_FAIL, "出错了!"));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            requestBusy = false;
            removeCoverOnUi();
        }
    }

    /**
     * Maps a PLATFORM_ constant to the bindtype value sent to the server; PLATFORM_NONE or any
     * other value gives an empty string.
     */
    public static String bindTypeName(final int type) {
        if(PLATFORM_WECHAT==type) {
            return "weixin";
        } else if(PLATFORM_QQ==type) {
            return "qq";
        } else if(PLATFORM_WEIBO==type) {
            return "weibo";
        }
        return "";
    }

    /**
     * 刷新用户信息
     */
    private void refreshUser() {
        // The refreshing flag drops overlapping refreshes until the listener reports success or
        // error, so repeated MSG_REFRESH_USER messages start at most one request at a time.
        if(refreshing) {
            return;
        }
        refreshing = true;

        // On success the user object is read again, and then once more on the UI thread before
        // redrawing, so the views show whatever AccountManager holds at that moment.
        AccountManager.getInstance().requestAccountRefresh(new AccountManager.AccountListener() {
            @Override
            public void onSuccess3(Account account) {
                refreshing = false;
                AccountActivity.this.currentUser = AccountManager.getInstance().getUserObject();

                runOnUiThread(this::refreshViews);
            }

            private void refreshViews() {
                // The refresh can finish after the user has left the screen, so the redraw and the
                // dialog are skipped once the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;

                AccountActivity.this.currentUser = AccountManager.getInstance().getUserObject();
                AccountActivity.this.updateUserViews();

                // After a refresh, a user without WeChat is prompted to bind it when AppConstants
                // requires WeChat binding, unless the screen was opened for WeChat binding, where
                // onCreate has already started authorization.
                if (AppConstants.isWechatBindRequired() && !AccountActivity.this.currentUser.isWechatBound()
                        && ACTION_BIND_WECHAT != AccountActivity.this.actionType) {
                    showBindTipDialog(true);
                }
            }

            @Override
            public void onError() {
                refreshing = false;
            }
        }, true);

    }

    /**
     * 请求更换昵称
     *
     * @param nickname
     */
    private void updateNickname(final String userToken, final String nickname) {
        // Validation happens before the busy check, so bad input still toasts even while another
        // request is running.
        if (TextUtils.isEmpty(userToken)) {
            showToast("数据错误!");
            return;
        }
        // A nickname must be 1 to 12 characters; onConfirm already rejects empty text, so this
        // mainly catches over-long input and direct calls.
        if (TextUtils.isEmpty(nickname) || nickname.length() > MAX_NICKNAME_LENGTH) {
            showToast("数据错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // Messages for this request go through a separate ActivityHolder on this activity, not the
        // handler field.
        final ActivityHolder h = new ActivityHolder(AccountActivity.this);

        try {
            if (requestBusy) {
                return;
            }
            requestBusy = true;

            // The new name is shown at once, before the server answers; MSG_NICKNAME_FAIL writes
            // back the cached nickname, which changes only on success, undoing this.
            BaseActivity.setTextSafe(nicknameText, nickname);
            BaseActivity.setTextSafe(nicknameDisplay, nickname);

            // Analytics event recorded for each nickname change attempt that passes validation.
            MobclickAgent.onEvent(this, "nickname_modify");

            h.sendEmptyMessage(MSG_LOADING_SHOW);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.printshop.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            AccountApi accountApi = retrofit.create(AccountApi.class);

            final Map<String, Object> data = DataHelper.createParams(userToken);
            data.put("nickname", nickname);
            Call<BaseResult> call = accountApi.updateUserInfo(data);

            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                    requestBusy = false;
                    try {
                        BaseResult data = response.body();
                        // On success the new name goes into both the cached field and
                        // AccountManager before the OK message dismisses the dialog.
                        if (null != data && data.isSuccess()) {
                            AccountActivity.this.nickname = nickname;
                            AccountManager.getInstance().setName(nickname);
                            h.sendMessage(h.obtainMessage(MSG_NICKNAME_OK, nickname));
                            return;
                        }
                        String message = null;
                        // code defaults to 1 when there is no body, so a missing body never
                        // matches the special result code 7 that MSG_NICKNAME_FAIL checks.
                        int code = 1;
                        if (null != data) {
                            message = data.getResultDesc();
                            code = data.getResult();
                        }
                        h.sendMessage(h.obtainMessage(MSG_NICKNAME_FAIL, code, 0, message));
                    } catch (Exception e) {
                        e.printStackTrace();
                        h.sendEmptyMessage(MSG_NICKNAME_FAIL);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                    requestBusy = false;
                    t.printStackTrace();
                    h.sendEmptyMessage(MSG_NICKNAME_FAIL);
                }
            });
        } catch (Exception e) {
            requestBusy = false;
            e.printStackTrace();
            h.sendEmptyMessage(MSG_NICKNAME_FAIL);
        }
    }

    /**
     * Same flow as updateNickname but with the usersign key. An empty signature is allowed, since
     * only null or text over 30 characters is rejected, so sending empty text clears it.
     */
    private void updateSignature(final String userToken, final String signatureText) {
        if (TextUtils.isEmpty(userToken)) {
            showToast("数据错误!");
            return;
        }
        if (null==signatureText || signatureText.length() > MAX_SIGN_LENGTH) {
            showToast("数据错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        final ActivityHolder h = new ActivityHolder(AccountActivity.this);

        try {
            if (requestBusy) {
                return;
            }
            requestBusy = true;

            // Shown at once; MSG_SIGN_FAIL restores the cached signature, which changes only on
            // success.
            signText.setText(signatureText);

            h.sendEmptyMessage(MSG_LOADING_SHOW);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.printshop.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            AccountApi accountApi = retrofit.create(AccountApi.class);

            final Map<String, Object> data = DataHelper.createParams(userToken);
            data.put("usersign", signatureText);
            Call<BaseResult> call = accountApi.updateUserInfo(data);


            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                    requestBusy = false;
                    try {
                        BaseResult data = response.body();
                        // On success the new text goes into both the cached field and
                        // AccountManager; the OK handler then sets the tip icon from the cached
                        // value.
                        if (null != data && data.isSuccess()) {
                            AccountActivity.this.signature = signatureText;
                            AccountManager.getInstance().setUserSign(signatureText);
                            h.sendMessage(h.obtainMessage(MSG_SIGN_OK, signatureText));
                            return;
                        }
                        String message = null;
                        int code = 1;
                        if (null != data) {
                            message = data.getResultDesc();
                            code = data.getResult();
                        }
                        h.sendMessage(h.obtainMessage(MSG_SIGN_FAIL, code, 0, message));
                    } catch (Exception e) {
                        e.printStackTrace();
                        h.sendEmptyMessage(MSG_SIGN_FAIL);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                    requestBusy = false;
                    t.printStackTrace();
                    h.sendEmptyMessage(MSG_SIGN_FAIL);
                }
            });
        } catch (Exception e) {
            requestBusy = false;
            e.printStackTrace();
            h.sendEmptyMessage(MSG_SIGN_FAIL);
        }
    }

    /**
     * 上传新头像
     */
    private void uploadAvatarFile(final String userToken, @NonNull final File image, final String number) {
        if(avatarUploading) {
            return;
        }
        if (TextUtils.isEmpty(userToken)) {
            return;
        }
        if (null == image) {
            return;
        }
        if (TextUtils.isEmpty(number)) {
            return;
        }
        final ActivityHolder h = new ActivityHolder(this);
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
        }
        try {
            // The hash is computed before avatarUploading is set, so a failed hash returns with
            // the flag still clear and a later upload can try again.
            final String file_md5 = HashUtil.getFileMd5(image);
            if (TextUtils.isEmpty(file_md5)) {
                AccountActivity.this.showToast("出错了!");
                return;
            }
            avatarUploading = true;

            Map<String, RequestBody> data = DataHelper.createPartMap(new RequestBase(userToken));
            data.put("random", OkHttpUtil.createTextPart(number));
            data.put("hash", OkHttpUtil.createTextPart(file_md5));

            MultipartBody.Part imagePart = OkHttpUtil.createFilePart("image", image);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.printshop.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            AccountApi uploadService = retrofit.create(AccountApi.class);

            Call<ResultData<ResUploadAvatar>> call = uploadService.uploadAvatar(data, imagePart);
            // The overlay is shown only after the request has been built, so an exception while
            // building the parts goes to the catch with no overlay to clear.
            h.sendEmptyMessage(MSG_LOADING_SHOW);
            call.enqueue(new Callback<ResultData<ResUploadAvatar>>() {
                @Override
                public void onFailure(Call<ResultData<ResUploadAvatar>> call, Throwable t) {
                    t.printStackTrace();
                    h.sendEmptyMessage(MSG_AVATAR_FAIL);
                }

                @Override
                public void onResponse(Call<ResultData<ResUploadAvatar>> call, Response<ResultData<ResUploadAvatar>> response) {
                    try {
                        ResultData<ResUploadAvatar> data = response.body();
                        if (null != data && data.isSuccess() && null != data.data) {
                            // The server returns the stored image URL in bigfacepic; it becomes
                            // avatarUrl and the AccountManager face before MSG_AVATAR_OK redraws
                            // the avatar from avatarUrl.
                            AccountActivity.this.avatarUrl = data.data.bigfacepic;
                            AccountManager.getInstance().setFace(data.data.bigfacepic);
                            h.sendMessage(h.obtainMessage(MSG_AVATAR_OK, data.data));
                            return;
                        }
                        String message = null;
                        int code = 1;
                        if (null != data) {
                            message = data.getResultDesc();
                            code = data.getResult();
                        }
                        h.sendMessage(h.obtainMessage(MSG_AVATAR_FAIL, code, 0, message));
                    } catch (Exception e) {
                        e.printStackTrace();
                        h.sendEmptyMessage(MSG_AVATAR_FAIL);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception before or during enqueue still sends MSG_AVATAR_FAIL, which clears
            // avatarUploading on the handler.
            e.printStackTrace();
            h.sendEmptyMessage(MSG_AVATAR_FAIL);
        }
    }

    /**
     * 下载第三方头像到缓存目录
     *
     * @param cacheDir   缓存目录
     * @param avatarType 第三方账号类型
     * @param avatarUrl  头像url
     * @return 下载的头像文件，失败返回null
     */
    public static File cacheAvatarFile(final File cacheDir, final int avatarType, final String avatarUrl) {
        if (null == cacheDir) {
            return null;
        }
        if (!BApp.isNetworkAvailable()) {
            return null;
        }
        // url may be rewritten below to ask for a different image; avatarUrl keeps the original
        // for the single fallback attempt.
        String url = avatarUrl;

        //缩略图
        if(PLATFORM_WECHAT ==avatarType) {
            if (!url.endsWith("/0")) {
                final int pos = url.lastIndexOf("/");

                if (pos >= (url.length() - 4)) {
                    url = url.substring(0, pos).concat("/0");
                }
            }
        } else if(PLATFORM_QQ ==avatarType) {
            // For QQ, a trailing &s= parameter with at most three digits is replaced: for a URL
            // ending in &s=100, pos equals length minus 6, so the tail becomes &s=0. Weibo URLs
            // are never rewritten.
            if (!url.endsWith("&s=0")) {
                final int pos = url.lastIndexOf("&s=");

                if (pos >= (url.length() - 6)) {
                    url = url.substring(0, pos).concat("&s=0");
                }
            }
        }

        // The result of mkdirs is not trusted; the directory is checked again afterwards, and the
        // method gives up only if it still does not exist.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            if (!cacheDir.exists()) {
                return null;
            }
        }
        // Fixed file names mean each call overwrites the previous download; callers going through
        // uploadCachedAvatar are serialized by AVATAR_LOCK, so they never share these files at
        // once.
        final File tempFile = new File(cacheDir, "avatar.temp");
        if (tempFile.exists()) {
            tempFile.delete();
        }

        final File outputFile = new File(cacheDir, "avatar");
        if (outputFile.exists()) {
            outputFile.delete();
        }

        Bitmap bitmap = null;
        // The file counts only if FileUtil.download succeeds, the output file exists and
        // BitmapUtils.decodeFile with 4 as its second argument returns a bitmap; the bitmap is
        // used only for this check.
        if (FileUtil.download(url, outputFile, tempFile, null) && outputFile.exists()) {
            AppLogger.logDebug(TAG, "download avatar:" + url);

            bitmap = BitmapUtils.decodeFile(outputFile, 4);
        }

        // If the rewritten URL gave no usable image, the original URL is tried once; when no
        // rewrite happened there is no second attempt.
        if (null == bitmap && !url.equals(avatarUrl)) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (outputFile.exists()) {
                outputFile.delete();
            }
            //获取大图
            if (FileUtil.download(avatarUrl, outputFile, tempFile, null) && outputFile.exists()) {
                AppLogger.logDebug(TAG, "download avatar:" + avatarUrl);
                bitmap = BitmapUtils.decodeFile(outputFile, 4);
            }
        }
        // On failure both files are removed so no partial or undecodable file is left behind, and
        // null is returned.
        if (null == bitmap) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (outputFile.exists()) {
                outputFile.delete();
            }
            return null;
        }
        // The bitmap was only a test that the file decodes; it is recycled and the file itself is
        // returned to the caller, which deletes it after use.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return outputFile;
    }

    /**
     * Starts third-party authorization for WeChat, QQ or Weibo and, on success, passes the
     * returned ids, screen name and avatar URL to requestBind. Other platform values and a missing
     * user return at once. A platform that is already bound is refused with a toast, except WeChat
     * when rebinding is enabled.
     */
    private void authorizePlatform(final int platform) {

        if (PLATFORM_WECHAT != platform && PLATFORM_WEIBO != platform && PLATFORM_QQ != platform) {
            return;
        }
        if(null==currentUser) {
            return;
        }

        if(PLATFORM_WECHAT==platform) {
            if(currentUser.isWechatBound()) {
                if(!LoginTypeHolder.LoginTypeChecker.isRebindEnabled()) {
                    showToast("请先解绑微信!");
                    return;
                }
            }
        } else if(PLATFORM_QQ==platform) {
            if(currentUser.isQqBound()) {
                showToast("请先解绑QQ!");
                return;
            }
        } else if(PLATFORM_WEIBO==platform) {
            if(currentUser.isWeiboBound()) {
                showToast("请先解绑微博!");
                return;
            }
        }

        LoginActivity.clearThirdPartyAuth(this);

        final UMShareConfig config = new UMShareConfig();
        config.setSinaAuthType(1);

        UMShareAPI api = UMShareAPI.get(this);
        // Only WeChat and QQ are checked for an installed app; Weibo authorization goes ahead
        // without such a check.
        if (PLATFORM_WECHAT == platform) {
            if (!api.isInstall(this, SHARE_MEDIA.WEIXIN)) {
                showToast("请先安装微信");
                return;
            }
        }
        if (PLATFORM_QQ == platform) {
            if (!api.isInstall(this, SHARE_MEDIA.QQ)) {
                showToast("请先安装QQ");
                return;
            }
        }
        showToast("Start");

        final UMAuthListener listener = new UMAuthListener() {
            // 授权开始的回调
            @Override
            public void onStart(SHARE_MEDIA media) {

            }

            // 授权成功的回调
            @Override
            public void onComplete(SHARE_MEDIA media, int action, Map<String, String> data) {
                // A null data map, a missing uid or a WeChat result without openid all end in
                // MSG_BIND_FAIL with no message, so the user sees the generic error.
                if (null == data) {
                    Message.obtain(handler, MSG_BIND_FAIL).sendToTarget();
                    return;
                }

                //微信Union ID
                String uid = data.get("uid");
                // openid is read only for WeChat; QQ and Weibo bind with the uid alone.
                String openid = (SHARE_MEDIA.WEIXIN == media ? data.get("openid") : null);
                if (TextUtils.isEmpty(uid)) {
                    Message.obtain(handler, MSG_BIND_FAIL).sendToTarget();
                    return;
                }
                //微信必须使用openid
                if (SHARE_MEDIA.WEIXIN == media) {
                    if (TextUtils.isEmpty(openid)) {
                        Message.obtain(handler, MSG_BIND_FAIL).sendToTarget();
                        return;
                    }
                }

                // The screen name falls back per platform: WeChat to nickname; Weibo to
                // screen_name, then to screen_name or name parsed from the JSON in the result
                // entry. A parse failure leaves it empty and the bind still proceeds.
                String iconUrl = data.get("iconurl");
                String screenName = data.get("name");

                if (SHARE_MEDIA.WEIXIN == media) {
                    if (TextUtils.isEmpty(screenName)) {
                        screenName = data.get("nickname");
                    }
                } else if (SHARE_MEDIA.SINA == media) {
                    if (TextUtils.isEmpty(screenName)) {
                        screenName = data.get("screen_name");

                        if (TextUtils.isEmpty(screenName)) {
                            String rswData = data.get("result");
                            JSONObject dataObj;
                            try {
                                dataObj = new JSONObject(rswData);
                                screenName = dataObj.optString("screen_name");
                                if (TextUtils.isEmpty(screenName)) {
                                    screenName = dataObj.optString("name");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Weibo prefers avatar_hd, then avatar_large, then iconurl; every platform finally
                // falls back to profile_image_url.
                if (PLATFORM_WEIBO == platform) {
                    String weiboIcon = data.get("avatar_hd");
                    String weiboIcon2 = data.get("avatar_large");
                    if (!TextUtils.isEmpty(weiboIcon)) {
                        iconUrl = weiboIcon;
                    } else if (!TextUtils.isEmpty(weiboIcon2)) {
                        iconUrl = weiboIcon2;
                    }
                }
                if (TextUtils.isEmpty(iconUrl)) {
                    iconUrl = data.get("profile_image_url");
                }

                // The icon is dropped when it is empty or when AccountManager already has an
                // account name, so requestBind schedules an avatar upload only for users without
                // one.
                if(TextUtils.isEmpty(iconUrl)) {
                    iconUrl = null;
                } else {
                    String accountName = AccountManager.getInstance().getAccountName();
                    if(!TextUtils.isEmpty(accountName)) {
                        iconUrl = null;
                    }
                }

                // Binds with the uid captured in onCreate as the token; requestBind checks it
                // against the current login before changing anything.
                requestBind(platform, AccountActivity.this.userId, uid, openid, iconUrl, screenName);
            }

            // 授权失败的回调
            @Override
            public void onError(SHARE_MEDIA media, int action, Throwable t) {
                AccountActivity.this.showToast("Authorize fail");
            }

            // 授权取消的回调
            @Override
            public void onCancel(SHARE_MEDIA media, int action) {
                AccountActivity.this.showToast("Authorize cancel");
            }
        };
        api.setShareConfig(config);

        if (PLATFORM_WECHAT == platform) {
            api.getPlatformInfo(AccountActivity.this, SHARE_MEDIA.WEIXIN, listener);
        } else if (PLATFORM_QQ == platform) {
            api.getPlatformInfo(AccountActivity.this, SHARE_MEDIA.QQ, listener);
        } else if (PLATFORM_WEIBO == platform) {
            api.getPlatformInfo(AccountActivity.this, SHARE_MEDIA.SINA, listener);
        }
    }

    private void openAvatarEditor() {
        ECardEditActivity.launch(AccountActivity.this, true);
    }

    private void openHelpPage() {
        WebViewActivity.openDetail(this, "https://www.printshop.example/help/account");
    }

    /**
     * Sets up the shared ImagePicker singleton for a single image with a circular crop and the
     * camera option before opening its grid; the result comes back to onActivityResult with
     * REQUEST_PICK_IMAGE.
     */
    private void openImagePicker() {
        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new PickerImageLoader());
        imagePicker.setMultiMode(false);
        imagePicker.setStyle(CropImageView.Style.CIRCLE);
        imagePicker.setShowCamera(true);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The crop frame is 90% of the shorter screen side: on a 1080x1920 screen that is 972
        // pixels, while the saved crop is scaled to AVATAR_SIZE_PX square.
        int outputSize = (int)(Math.min(dm.widthPixels, dm.heightPixels)*0.9);

        imagePicker.setFocusWidth(outputSize);
        imagePicker.setFocusHeight(outputSize);
        imagePicker.setOutPutX(AVATAR_SIZE_PX);
        imagePicker.setOutPutY(AVATAR_SIZE_PX);

        Intent intent = new Intent(this, ImageGridActivity.class);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Opens phone verification with source 5 when a password exists and 4 otherwise; does nothing
     * without a user.
     */
    private void openPhoneVerify() {
        final User currentUser = this.currentUser;
        if (null == currentUser) {
            return;
        }
        final int fromSource = currentUser.hasPassword() ? 5 : 4;

        PhoneActivity.launch(this, fromSource);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        avatarView = findViewById(R.id.account_avatar);
        avatarLayout = findViewById(R.id.layout_avatar);
        nicknameText = findViewById(R.id.account_nickname);
        nicknameDisplay = findViewById(R.id.nicknameView);
        nicknameLayout = findViewById(R.id.layout_nickname);
        phoneText = findViewById(R.id.account_phone);
        phoneBindTip = findViewById(R.id.img_bind_phone_tip);
        xmidLayout = findViewById(R.id.layout_xmid);
        pwdLayout = findViewById(R.id.layout_pwd);
        signLayout = findViewById(R.id.layout_account_sign);
        signText = findViewById(R.id.txt_account_sign);
        signTip = findViewById(R.id.img_account_sign_tip);
        titleText = findViewById(R.id.tv_titlebar_title);
        nextButton = findViewById(R.id.btn_titlebar_next);
        loadingView = findViewById(R.id.view_loading);

        wechatLayout = findViewById(R.id.layout_wechat);
        wechatBindState = findViewById(R.id.wechatBindStateView);

        qqLayout = findViewById(R.id.layout_qq);
        qqBindState = findViewById(R.id.qqBindStateView);

        weiboLayout = findViewById(R.id.layout_weibo);
        weiboBindState = findViewById(R.id.weiboBindStateView);

        xmidText = findViewById(R.id.account_xmid);
        pwdText = findViewById(R.id.account_pwd);
        pwdTip = findViewById(R.id.img_account_pwd_tip);

        // Every clickable row and title button goes to onClick, which tells them apart by view id.
        findViewById(R.id.layout_avatar).setOnClickListener(this::onClick);
        findViewById(R.id.layout_nickname).setOnClickListener(this::onClick);
        findViewById(R.id.layout_phone).setOnClickListener(this::onClick);
        findViewById(R.id.layout_wechat).setOnClickListener(this::onClick);
        findViewById(R.id.layout_qq).setOnClickListener(this::onClick);
        findViewById(R.id.layout_weibo).setOnClickListener(this::onClick);
        findViewById(R.id.layout_account_sign).setOnClickListener(this::onClick);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(this::onClick);
        findViewById(R.id.btn_titlebar_next).setOnClickListener(this::onClick);
        findViewById(R.id.layout_qa).setOnClickListener(this::onClick);
    }

    /**
     * Takes either the saved state or the launch extras, as onCreate chooses. Only the avatar path
     * is saved in onSaveInstanceState, so after recreation getInt returns 0 and actionType is
     * ACTION_NONE. The profile strings always come from currentUser, which onCreate has checked is
     * non-null.
     */
    private void restoreState(Bundle savedInstanceState) {
        Bundle extras = null;
        if (null != savedInstanceState) {
            extras = savedInstanceState;
        }
        //触发动作
        if (null != extras) {
            actionType = extras.getInt(ACTION_TYPE_EXTRA_KEY);
            localAvatarPath = extras.getString(AVATAR_LOCAL_EXTRA_KEY);
        }

        nickname = currentUser.getName();
        phone = currentUser.getPhone();
        xmid = currentUser.getXmid();
        signature = currentUser.getUserSign();
        avatarUrl = currentUser.getFace();
    }

    private void initTitles() {
        titleText.setText("我的账号");
        nextButton.setText("提交");
    }

    /**
     * Dismissing the bind prompt schedules a refresh, unless the user confirmed a phone change,
     * which sets phoneChangePending; the flag is reset either way so the next dismissal refreshes
     * again.
     */
    private void onBindDialogDismiss(DialogInterface dialog) {
        dialogShowing = false;
        if (!phoneChangePending) {
            handler.sendEmptyMessage(MSG_REFRESH_USER);
        }
        phoneChangePending = false;
    }

    /**
     * Copies the account id to the clipboard; an empty id or no clipboard service does nothing and
     * shows no toast.
     */
    private void copyAccountId(View view) {
        if (TextUtils.isEmpty(xmid))
            return;
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (null != cmb) {
            cmb.setPrimaryClip(ClipData.newPlainText("账号", xmid));
            showToast("复制成功");
        }
    }

    /**
     * 设置密码
     * @param view
     */
    private void onPasswordClick(View view) {
        openPhoneVerify();
    }

    /**
     * Held for the whole download-and-upload, so background avatar jobs run one after another and
     * never share the fixed cache file names.
     */
    private static final Object AVATAR_LOCK = new Object();

    /**
     * 上传头像，在后台线程中调用
     * @param token
     * @param avatarUrl
     * @param cacheDir
     * @param avatarType
     */
    private static void uploadCachedAvatar(final String token, final String avatarUrl,
                                             final File cacheDir, final int avatarType) {
        // Empty token or URL, or a failed download, end quietly; any exception is printed and
        // swallowed, since this runs on a background thread with no screen to report to.
        synchronized (AVATAR_LOCK) {
            try {
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(avatarUrl)) {
                    return;
                }

                final File file = cacheAvatarFile(cacheDir, avatarType, avatarUrl);
                if (null == file || !file.exists()) {
                    return;
                }

                // LoginActivity.uploadAvatar returns the new URL; the downloaded file is deleted
                // whether or not the upload worked, and the face is stored only for a non-empty
                // URL.
                String url = LoginActivity.uploadAvatar(token, file, AppUtils.randomString());
                file.delete();
                if (!TextUtils.isEmpty(url)) {
                    AccountManager.getInstance().setFace(url);

                    // An empty User is posted only as a change signal; onUserChanged ignores its
                    // contents and reads AccountManager again.
                    EventBus.getDefault().post(new User());
                    EventMessage.postAction("UserInfoChanged");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Queues the download and upload on TaskExecutor, using an imagesTemp folder under the app
     * cache; only the cache directory is taken from the context, and a null context does nothing.
     */
    public static void scheduleAvatarUpload(final Context context, final int avatarType,
                                             final String token, final String avatarUrl) {
        if (null == context) {
            return;
        }
        final File cacheDir = new File(context.getCacheDir(), "imagesTemp");
        TaskExecutor.getInstance().execute(() -> uploadCachedAvatar(token, avatarUrl, cacheDir, avatarType));
    }

    /**
     * 注销
     */
    public static void logout(final Activity context, final SharedPreferences preferences) {
        AccountManager.getInstance().logout();
        CartManager.getInstance().clear();

        BApp.needRefreshHome = true;
        BApp.needRefreshCart = true;
        BApp.needRefreshMine = true;

        if (null != context) {
            LoginActivity.clearThirdPartyAuth(context);
            PushHelper.restartPush();
        }

        MainHelper.requestMainPage(null);
    }

    /**
     * bindWechat true prompts WeChat binding; false prompts phone binding and, on confirm, sets
     * phoneChangePending so the dismiss handler skips its refresh. No prompt is shown while the
     * screen is not active or while another prompt is already showing.
     */
    private void showBindTipDialog(final boolean bindWechat) {
        if(null==currentUser) {
            return;
        }

        LoginActivity.clearThirdPartyAuth(this);

        if(!mActive) {
            return;
        }
        if (dialogShowing) {
            return;
        }

        dialogShowing = true;

        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                if (bindWechat) {
                    authorizePlatform(PLATFORM_WECHAT);
                } else {
                    phoneChangePending = true;
                    changePhone();
                }
            }
        };
        final String message = bindWechat
                ? "体验全部功能，请先绑定微信"
                : "为了不影响您的账号正常使用，请尽快绑定手机";
        final Dialog dialog = new ConfirmDialog(this, message, "取消", "去绑定", listener);
        dialog.setOnDismissListener(this::onBindDialogDismiss);
        dialog.show();
    }

    private void showAvatarConfirmDialog() {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                if (!TextUtils.isEmpty(localAvatarPath)) {
                    new File(localAvatarPath).delete();
                    localAvatarPath = null;
                }
                loadAvatar();
                updateNextButton();
            }

            @Override
            public void onConfirm() {
                uploadAvatar();
            }
        };
        final ConfirmDialog dialog = new ConfirmDialog(this, "提交新的头像?", "取消", "提交", listener);
        int height = getResources().getDimensionPixelSize(R.dimen.text_size_17);

        dialog.setMessageTextSize(height);
        dialog.show();
    }

    /**
     * editingSign tells onConfirm which field the shared dialog callback belongs to, so it must be
     * set before the dialog is shown.
     */
    private void showNicknameEditor() {
        editingSign = false;
        inputDialog = TextEditDialog.showDialog(getSupportFragmentManager(),"修改昵称", nickname, MAX_NICKNAME_LENGTH);
    }

    private void showSignEditor() {
        editingSign = true;
        inputDialog = TextEditDialog.showDialog(getSupportFragmentManager(),"修改签名", signature, MAX_SIGN_LENGTH);
    }

    /**
     * 显示登出对话框
     */
    private void showLogoutDialog() {
        // Confirming logs out through the static logout and closes this screen.
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                logout(AccountActivity.this, preferences);
                AccountActivity.this.finish();
            }
        };
        new ConfirmDialog(this, "确定退出当前账号?", "取消", "退出", listener).show();
    }

    /**
     * When rebinding is enabled the same dialog offers a rebind instead of an unbind; the request
     * key tells onOkClicked which platform it is, and only WeChat acts on the rebind setting
     * there.
     */
    private void showUnbindDialog(final int type) {
        final boolean bindable = LoginTypeHolder.LoginTypeChecker.isRebindEnabled();

        final String actionText = bindable ? "是否重新绑定" : "解绑";

        String message = null;
        String extraKey = null;
        if (PLATFORM_WECHAT == type) {
            message = actionText + "微信?";
            extraKey = WECHAT_TYPE_EXTRA_KEY;
        } else if (PLATFORM_QQ == type) {
            message = actionText + "QQ?";
            extraKey = QQ_TYPE_EXTRA_KEY;
        } else if (PLATFORM_WEIBO == type) {
            message = actionText + "微博?";
            extraKey = WEIBO_TYPE_EXTRA_KEY;
        }
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(extraKey)) {
            return;
        }
        CustomDialogFragment.showWithExtras(getSupportFragmentManager(),
                message, "取消",
                LoginTypeHolder.LoginTypeChecker.isRebindEnabled() ? "重新绑定" : "解绑",
                extraKey, null);

    }

    private void showUnbindFailDialog(String message) {
        CustomDialogFragment.showAccentOk(getSupportFragmentManager(), "无法解绑",
                message, "我知道了");
    }

    /**
     * 启动Activity
     *
     * @param context
     */
    public static void launch(Context context, final int aType) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, AccountActivity.class);
        Bundle bundle = new Bundle(1);
        bundle.putInt(ACTION_TYPE_EXTRA_KEY, aType);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Without a logged-in user who has a uid, the screen closes before inflating its layout, so
     * later code can assume currentUser and userId were set at creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        currentUser = AccountManager.getInstance().getUserObject();
        if (null == currentUser || TextUtils.isEmpty(currentUser.getUid())) {
            finish();
            return;
        }
        userId = currentUser.getUid();
        // Avatars are drawn as circles in RGB_565, cached in memory and on disk, with the default
        // avatar shown for an empty URL or a failed load.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_avator_login)
                .showImageOnFail(R.drawable.default_avator_login)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        setContentView(R.layout.activity_account);

        initViews();
        initTitles();

        // Saved state wins over the launch extras, so a recreated screen keeps its pending local
        // avatar.
        restoreState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        updateUserViews();

        // Entry action: WeChat binding starts authorization at once; otherwise a missing phone
        // shows the phone bind prompt, whose dismissal refreshes, and a bound phone refreshes
        // directly.
        if(ACTION_BIND_WECHAT ==actionType) {
            authorizePlatform(PLATFORM_WECHAT);
        } else {
            if (TextUtils.isEmpty(phone)) {
                showBindTipDialog(false);
            } else {
                handler.sendEmptyMessage(MSG_REFRESH_USER);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the social SDK instance tied to this activity.
        UMShareAPI.get(this).release();
    }


    /**
     * Either action requests fresh account data and redraws on success; errors are ignored, and
     * the refreshing flag is not used here, so these can overlap refreshUser.
     */
    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if (TextUtils.isEmpty(event.getAction())) {
            return;
        }
        switch (event.getAction()) {
            case "UserInfoChanged":
            case "ECardContentUpdate": {
                AccountManager.getInstance().requestAccountRefresh(new AccountManager.AccountListener() {
                    @Override
                    public void onSuccess3(Account account) {
                        AccountActivity.this.currentUser = AccountManager.getInstance().getUserObject();
                        AccountActivity.this.updateUserViews();
                    }

                    @Override
                    public void onError() {

                    }
                }, true);
                break;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws from the current snapshot without a network call, so changes made on other
        // screens and already stored in AccountManager show up only after the next refresh or
        // event.
        updateUserViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 1004 with REQUEST_PICK_IMAGE marks a picker result. The first picked image
        // replaces any earlier pending file, which is deleted, and it is uploaded at once rather
        // than waiting for the submit button.
        if (resultCode == 1004) {
            if (null != data && requestCode == REQUEST_PICK_IMAGE) {
                @SuppressWarnings("unchecked")
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (null == images || images.isEmpty()) {
                    showToast("没有数据");
                    return;
                }
                ImageItem image = images.get(0);
                if (!TextUtils.isEmpty(image.path) && new File(image.path).exists()) {
                    if (!TextUtils.isEmpty(localAvatarPath)) {
                        new File(localAvatarPath).delete();
                    }
                    localAvatarPath = image.path;
                    loadAvatar();
                    updateNextButton();

                    uploadAvatar();
                } else {
                    showToast("没有数据");
                    return;
                }
            } else {
                showToast("没有数据");
            }
        }

        try {
            // Every result is also passed to the social SDK so that authorization started in
            // authorizePlatform can finish; exceptions from it are printed and swallowed.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the pending avatar path is saved; the profile is read again from AccountManager on
        // recreation.
        outState.putString(AVATAR_LOCAL_EXTRA_KEY, localAvatarPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Posted User objects are only a trigger: an empty Account.getUserId() means the user logged
     * out and the screen closes; otherwise the user is read again and redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        if (TextUtils.isEmpty(Account.getUserId())) {
            this.finish();
        } else {
            this.currentUser = AccountManager.getInstance().getUserObject();
            this.updateUserViews();
        }
    }

    /**
     * 更换昵称
     * 更换头像
     * 更换手机号码
     *
     * @param v
     */
    public void onClick(View v) {
        if (null == v) return;
        if (isDoubleClick()) {
            return;
        }
        final int vId = v.getId();

        if (vId == R.id.btn_titlebar_back) {
            if (!TextUtils.isEmpty(localAvatarPath)) {
                new File(localAvatarPath).delete();
            }
            AccountActivity.this.finish();

        } else if (vId == R.id.btn_logout) {
            showLogoutDialog();
        }  else if (vId == R.id.layout_phone) {
            changePhone();
        } else if (vId == R.id.layout_wechat) {
            if (currentUser.isWechatBound()) {
                showUnbindDialog(PLATFORM_WECHAT);
            } else {
                authorizePlatform(PLATFORM_WECHAT);
            }
        } else if (vId == R.id.layout_account_sign) {
            showSignEditor();
        } else if (vId == R.id.layout_avatar) {
            if (LoginTypeHolder.LoginTypeChecker.isRebindEnabled()) {
                openAvatarEditor();
            } else {
                openImagePicker();
            }
        } else if (vId == R.id.layout_nickname) {
            showNicknameEditor();
        } else if (vId == R.id.btn_titlebar_next) {
            uploadAvatar();
        } else if (vId == R.id.layout_weibo) {
            if (currentUser.isWeiboBound()) {
                showUnbindDialog(PLATFORM_WEIBO);
            } else {
                authorizePlatform(PLATFORM_WEIBO);
            }
        } else if (vId == R.id.layout_qq) {
            if (currentUser.isQqBound()) {
                showUnbindDialog(PLATFORM_QQ);
            } else {
                authorizePlatform(PLATFORM_QQ);
            }
        } else if (vId== R.id.layout_qa) {
            openHelpPage();
        }
    }

    @Override
    public void onBackPressed() {
        // The pending local avatar file is deleted on leaving, so picked images that were never
        // uploaded do not pile up.
        if (!TextUtils.isEmpty(localAvatarPath)) {
            new File(localAvatarPath).delete();
        }
        super.onBackPressed();
    }

    /**
     * The selected state of each bind icon mirrors the user's bound flag; without a user all three
     * show as unbound.
     */
    private void updateBindStates() {
        //未绑定
        if(null==currentUser) {
            wechatBindState.setSelected(false);
            qqBindState.setSelected(false);
            weiboBindState.setSelected(false);

            return;
        }

        wechatBindState.setSelected(currentUser.isWechatBound());
        qqBindState.setSelected(currentUser.isQqBound());
        weiboBindState.setSelected(currentUser.isWeiboBound());

    }

    /**
     * All network results end here. Edit and upload results ask for MSG_LOADING_HIDE, which hides
     * the overlay only once no request or upload is still running; the bind and unbind cases leave
     * the overlay alone.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (null == msg) {
            return;
        }
        switch (msg.what) {
            case MSG_LOADING_SHOW:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case MSG_LOADING_HIDE: {
                if (!requestBusy && !avatarUploading) {
                    loadingView.setVisibility(View.GONE);
                }
                break;
            }
            case MSG_REFRESH_USER:
                refreshUser();
                break;
            case MSG_NICKNAME_OK:
                handler.sendEmptyMessage(MSG_LOADING_HIDE);
                // The name from the message is cached again, matching what the success callback
                // stored in AccountManager.
                AccountActivity.this.nickname = (String) msg.obj;
                if (null != inputDialog && inputDialog.isVisible()) {
                    inputDialog.dismissAllowingStateLoss();
                    inputDialog = null;
                }
                showToast("修改成功!");
                break;
            case MSG_NICKNAME_FAIL:
                handler.sendEmptyMessage(MSG_LOADING_HIDE);
                // Result code 7 gets its own toast, then the server description, then a generic
                // error; the views are then reset to the cached nickname, undoing the early
                // update.
                if (7 == msg.arg1) {
                    showToast("这个昵称太受欢迎了，换一个吧");
                } else if (null != msg.obj) {
                    showToast((String) msg.obj);
                } else {
                    showToast("出错了!");
                }
                BaseActivity.setTextSafe(nicknameText, nickname);
                BaseActivity.setTextSafe(nicknameDisplay, nickname);
                break;
            case MSG_AVATAR_OK: {
                // avatarUploading is cleared here on the handler, not in the network callback, so
                // it stays set until the result has been handled.
                avatarUploading = false;
                handler.sendEmptyMessage(MSG_LOADING_HIDE);
                ResUploadAvatar data = (ResUploadAvatar) msg.obj;
                if (null != data && !TextUtils.isEmpty(data.bigfacepic)) {
                    showToast("修改头像成功!");
                    // Shows avatarUrl, already set to the uploaded URL by the callback, then drops
                    // the pending local file so loadAvatar uses the remote image from now on.
                    ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarOptions);
                    if (!TextUtils.isEmpty(localAvatarPath)) {
                        new File(localAvatarPath).delete();
                    }
                    localAvatarPath = null;
                    updateNextButton();
                } else {
                    showToast("修改头像失败!");
                }
                break;
            }
            case MSG_AVATAR_FAIL: {
                avatarUploading = false;
                handler.sendEmptyMessage(MSG_LOADING_HIDE);
                break;
            }
            case MSG_SIGN_OK: {
                handler.sendEmptyMessage(MSG_LOADING_HIDE);
                if (null != inputDialog && inputDialog.isVisible()) {
                    inputDialog.dismissAllowingStateLoss();
                    inputDialog = null;
                }
                showToast("修改成功!");
                // Only the tip icon follows the cached signature here; the text was already set
                // before the request went out.
                if (TextUtils.isEmpty(signature)) {
                    signTip.setVisibility(View.VISIBLE);
                } else {
                    signTip.setVisibility(View.GONE);
                }
                break;
            }
            case MSG_SIGN_FAIL:
                handler.sendEmptyMessage(MSG_LOADING_HIDE);
                if (null != msg.obj) {
                    showToast((String) msg.obj);
                } else {
                    showToast("出错了!");
                }
                BaseActivity.setTextSafe(signText, signature);
                break;
            // Refreshes the icons from the user flags that requestBind changed before sending this
            // message.
            case MSG_BIND_OK:
                showToastLong("绑定成功!");
                updateBindStates();
                break;
            case MSG_BIND_INFO:
                if(msg.obj instanceof LoginActivity.LoginBindInfo) {
                    BindInfoActivity.launch(this, (LoginActivity.LoginBindInfo) msg.obj, bindType, bindId, bindOpenId, bindAvatarUrl);
                }
                break;
            case MSG_BIND_FAIL:
                showToastLong(null != msg.obj ? msg.obj.toString() : "出错了!");
                break;
            case MSG_UNBIND_OK:
                updateBindStates();
                break;
            case MSG_UNBIND_FAIL:
                // Result code 88 shows a toast and opens phone verification to set a password; 85
                // shows the server message in a dialog; anything else toasts msg.obj.
                if(88==msg.arg1) {
                    //未设置密码
                    showToastLong("请设置密码后再解绑");
                    openPhoneVerify();
                } else if(85==msg.arg1) {
                    showUnbindFailDialog((String)msg.obj);
                } else {
                    showObjectToast(msg.obj);
                }
                break;
        }
    }

    /**
     * For the signature, null becomes empty and unchanged text is ignored; for the nickname, empty
     * text is refused and unchanged text is ignored. The dialog stays open until an OK message
     * dismisses it.
     */
    @Override
    public void onConfirm(String text) {
        if (editingSign) {
            if (null==text) {
                text="";
            }
            if (text.equals(signature)) {
                return;
            }
            updateSignature(userId, text);
        } else {
            if (TextUtils.isEmpty(text)) {
                showToast("昵称不能为空");
                return;
            }
            if (text.equals(nickname)) {
                return;
            }
            updateNickname(userId, text);
        }
    }

    /**
     * WeChat confirmation re-authorizes when rebinding is enabled and unbinds otherwise; QQ and
     * Weibo always unbind.
     */
    @Override
    public void onOkClicked(String requestKey, String extraData) {
        if (null == requestKey) return;

        if (WECHAT_TYPE_EXTRA_KEY.equals(requestKey)) {
            if (LoginTypeHolder.LoginTypeChecker.isRebindEnabled()) {
                authorizePlatform(PLATFORM_WECHAT);
            } else {
                unbindPlatform(PLATFORM_WECHAT);
            }
        } else if (QQ_TYPE_EXTRA_KEY.equals(requestKey)) {
            unbindPlatform(PLATFORM_QQ);
        } else if (WEIBO_TYPE_EXTRA_KEY.equals(requestKey)) {
            unbindPlatform(PLATFORM_WEIBO);
        }
    }

    @Override
    public void onCancelClicked(String requestKey, String extraData) {
    }

    /**
     * Unbinds through the server and, on success, clears the matching flag on the local user so
     * updateBindStates shows the change. It shares requestBusy with the other requests and shows
     * no loading overlay.
     */
    private void unbindPlatform(final int type) {
        if(null==currentUser) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        final WeakMessageHandler h = new WeakMessageHandler(this);
        try {
            if (requestBusy) {
                return;
            }
            requestBusy = true;

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.printshop.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            AccountApi accountApi = retrofit.create(AccountApi.class);

            // Uses the uid of the current snapshot as the token, not the userId captured at
            // creation.
            final Map<String, Object> data = DataHelper.createParams(currentUser.getUid());
            data.put("bindtype", bindTypeName(type));
            Call<BaseResult> call = accountApi.unbindAccount(data);

            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                    requestBusy = false;
                    try {
                        BaseResult data = response.body();
                        if (null != data && data.isSuccess()) {
                            if(null!=currentUser) {
                                if(PLATFORM_WECHAT==type) {
                                    currentUser.setWechatId("");
                                    currentUser.setWechatBound(false);
                                    AccountManager.getInstance().setWechatId("");
                                } else if(PLATFORM_QQ==type) {
                                    currentUser.setQqBound(0);
                                } else if(PLATFORM_WEIBO==type) {
                                    currentUser.setWeiboBound(0);
                                }
                            }

                            // arg1 carries the unbound platform type; the MSG_UNBIND_OK case
                            // redraws all three icons regardless.
                            Message.obtain(h, MSG_UNBIND_OK, type, 0).sendToTarget();
                            return;
                        }
                        String message = null;
                        int code = 1;
                        if (null != data) {
                            message = data.getResultDesc();
                            code = data.getResult();
                        }
                        Message.obtain(h, MSG_UNBIND_FAIL, code, 0, message).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message.obtain(h, MSG_UNBIND_FAIL).sendToTarget();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    requestBusy = false;
                    Message.obtain(h, MSG_UNBIND_FAIL).sendToTarget();
                }
            });
        } catch (Exception e) {
            requestBusy = false;
            e.printStackTrace();
            Message.obtain(h, MSG_UNBIND_FAIL).sendToTarget();
        }
    }

    /**
     * Edit dialog cancelled: it is dismissed and forgotten, and the cached values are left
     * unchanged.
     */
    @Override
    public void onCancel() {
        AppLogger.logDebug(TAG, "onEditCancel");
        if (null != inputDialog && inputDialog.isVisible()) {
            inputDialog.dismissAllowingStateLoss();
            inputDialog = null;
        }
    }

    /**
     * Order: a pending local file that still exists on disk, drawn as a file URI; else the default
     * image when there is no URL; else the remote URL.
     */
    private void loadAvatar() {
        if (!TextUtils.isEmpty(localAvatarPath) && new File(localAvatarPath).exists()) {
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(localAvatarPath), avatarView, avatarOptions);
        } else if (TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageResource(R.drawable.default_avator_login);
        } else {
            ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarOptions);
        }
    }

    /**
     * Lets the image picker draw thumbnails through Universal Image Loader. Absolute paths get a
     * file scheme and other strings pass through unchanged. Thumbnails are cached in memory only
     * and decoded at the size the picker asks for.
     */
    public static class PickerImageLoader implements com.lzy.imagepicker.loader.ImageLoader {
        private final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();


        @Override
        public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
            String nPath = path;
            if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
                nPath = ImageDownloader.Scheme.FILE.wrap(path);
            }
            ImageLoader.getInstance().displayImage(nPath, new ImageViewAware(imageView), options, new ImageSize(width, height), null, null);
        }

        @Override
        public void clearMemoryCache() {

        }
    }
}
