/*
 * Signs a user in with a phone number and SMS code or through WeChat or QQ authorization, and in
 * bind mode attaches a phone number to the account already signed in. Button taps hand a login
 * mode to PhonePermissionHelper; beginLogin, the rationale and settings dialogs and
 * onPermissionDenied are the package-visible hooks of that permission flow. Phone results arrive
 * through onLoginSuccess and third-party results through onPlatformInfo, and both build a
 * parameter map for signIn or bindPhone. Those requests run asynchronously and post MSG_LOGIN_OK,
 * MSG_BIND_OK or MSG_LOGIN_FAIL to handler, and onMessageReceived turns each code into session
 * changes, toasts and finishing the page.
 */
package com.pririto.custom.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.User;
import com.pririto.custom.model.RequestBase;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.HashUtil;
import com.pririto.photoprint.R;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.greenrobot.eventbus.EventBus;
import permissions.dispatcher.GrantableRequest;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 登录页: sign in with a phone number and an SMS code (PhoneLoginFragment), or with WeChat / QQ
 * through the UMeng auth SDK. In bind mode the same phone form binds a number to the signed-in
 * account. The server signs the user in (or registers a new one) and returns the account.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, PhoneLoginFragment.LoginListener {

    /**
     * Read from the intent on first creation and from the saved state afterwards, so bind mode
     * survives recreation.
     */
    private static final String MODE_KEY = "EXTRA_LOGIN_MODE";

    /** 登录 */
    private static final int MODE_LOGIN = 0;
    /** 绑定手机号 */
    private static final int MODE_BIND_PHONE = 1;

    /** beginLogin modes, passed through PhonePermissionHelper */
    static final int LOGIN_PHONE = 1;
    /**
     * beginLogin's branches test these same values, so a new login kind needs both a constant and
     * a branch.
     */
    static final int LOGIN_WECHAT = 2;
    static final int LOGIN_QQ = 3;

    /**
     * Message codes shared by the request callbacks and onMessageReceived; bind failures reuse
     * MSG_LOGIN_FAIL.
     */
    private static final int MSG_LOGIN_OK = 1;
    private static final int MSG_LOGIN_FAIL = 2;
    private static final int MSG_BIND_OK = 3;

    private static final String BASE_URL = "https://api.service.example/";

    private final ActivityHolder handler = new ActivityHolder(this);

    private int mode = MODE_LOGIN;
    /**
     * signIn and bindPhone share this one flag, so a sign-in and a bind are never in flight
     * together.
     */
    private boolean requesting;

    /**
     * 第三方绑定冲突信息: the server's answer when a third-party account already belongs to
     * another user. bindUserId names that user; ticket confirms moving the binding.
     */
    public static class LoginBindInfo implements BaseBean {
        @SerializedName("binduserid")
        public String bindUserId;
        @SerializedName("ticket")
        public String ticket;
        @SerializedName("bindnickname")
        public String bindNickname;
        @SerializedName("bindface")
        public String bindAvatar;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    public static void start(Context context) {
        if (null == context) return;
        Intent intent = createIntent(context);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 绑定手机号: opens the phone form in bind mode for the signed-in account.
     */
    public static void launchIfActivity(Context context) {
        // Bind mode holds only while someone is signed in; otherwise onCreate falls back to login
        // mode.
        if (null == context) return;
        Intent intent = createIntent(context);
        intent.putExtra(MODE_KEY, MODE_BIND_PHONE);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 清除第三方授权, so the next authorization asks again.
     */
    public static void clearThirdPartyAuth(Context context) {
        // Does nothing for a non-activity context or before the agreement is accepted, the same
        // gate onActivityResult applies before touching the SDK.
        if (!(context instanceof Activity) || !BaseActivity.sAgreementAccepted) {
            return;
        }
        Activity activity = (Activity) context;
        UMShareAPI api = UMShareAPI.get(activity);
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA};
        // Each platform is revoked separately, and a failure on one is only printed, so the rest
        // are still tried.
        for (SHARE_MEDIA platform : platforms) {
            try {
                if (api.isAuthorize(activity, platform)) {
                    api.deleteOauth(activity, platform, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传头像, synchronously: call it off the main thread. Returns the new avatar URL, or null.
     */
    public static String uploadAvatar(String token, File file, String random) {
        // Null comes back for a missing token or file, an empty hash, an unsuccessful reply or any
        // exception, so callers need only test for null.
        if (TextUtils.isEmpty(token) || null == file || !file.exists()) {
            return null;
        }
        try {
            // The file's MD5 is sent as the hash part next to the random value and the image.
            String hash = HashUtil.getFileMd5(file);
            if (TextUtils.isEmpty(hash)) {
                return null;
            }
            Map<String, RequestBody> data = DataHelper.createPartMap(new RequestBase(token));
            data.put("random", OkHttpUtil.createTextPart(random));
            data.put("hash", OkHttpUtil.createTextPart(hash));
            // The image goes as a separate multipart part named image, beside the text parts.
            MultipartBody.Part imagePart = OkHttpUtil.createFilePart("image", file);

            AccountApi api = new Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build().create(AccountApi.class);
            // execute blocks until the reply arrives, which is why this must run off the main
            // thread.
            Response<ResultData<ResUploadAvatar>> response = api.uploadAvatar(data, imagePart).execute();
            ResultData<ResUploadAvatar> result = response.body();
            // The new avatar URL is read from the reply's bigfacepic field.
            if (null != result && result.isSuccess() && null != result.data) {
                return result.data.bigfacepic;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Saved state wins when present, so a recreated page keeps the mode it saved in
        // onSaveInstanceState rather than rereading the intent.
        Bundle extras = null == savedInstanceState ? getIntent().getExtras() : savedInstanceState;
        if (null != extras) {
            mode = extras.getInt(MODE_KEY, MODE_LOGIN);
        }

        findViewById(R.id.img_login_close).setOnClickListener(this);
        findViewById(R.id.btn_login_phone).setOnClickListener(this);
        findViewById(R.id.btn_login_wechat).setOnClickListener(this);
        findViewById(R.id.btn_login_qq).setOnClickListener(this);

        // Binding needs a signed-in account; the phone form opens at once.
        if (MODE_BIND_PHONE == mode) {
            // Without a signed-in user, the page quietly becomes a plain login page.
            if (TextUtils.isEmpty(Account.getUserId())) {
                mode = MODE_LOGIN;
            } else if (null == savedInstanceState) {
                showPhoneForm();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current mode, which onCreate may have dropped from bind to login.
        outState.putInt(MODE_KEY, mode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (isDoubleClick()) return;
        int id = v.getId();
        if (id == R.id.img_login_close) {
            finish();
        } else if (id == R.id.btn_login_phone) {
            PhonePermissionHelper.requestPermission(this, LOGIN_PHONE);
        } else if (id == R.id.btn_login_wechat) {
            PhonePermissionHelper.requestPermission(this, LOGIN_WECHAT);
        } else if (id == R.id.btn_login_qq) {
            PhonePermissionHelper.requestPermission(this, LOGIN_QQ);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result along with this page, so the helper can reach the hook methods below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PhonePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Third-party auth results reach the SDK only after the agreement is accepted, matching
        // the gate in clearThirdPartyAuth.
        if (BaseActivity.sAgreementAccepted) {
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the chosen sign-in once the phone-state permission question is settled.
     */
    void beginLogin(int loginMode) {
        // A mode that matches none of the three does nothing.
        if (LOGIN_PHONE == loginMode) {
            showPhoneForm();
        } else if (LOGIN_WECHAT == loginMode) {
            authorize(SHARE_MEDIA.WEIXIN);
        } else if (LOGIN_QQ == loginMode) {
            authorize(SHARE_MEDIA.QQ);
        }
    }

    void showPermissionRationale(final GrantableRequest request) {
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onCancelClicked(String text, String extra) {
                // Cancel and OK settle the pending permission request one way or the other.
                request.cancel();
            }

            @Override
            public void onOkClicked(String text, String extra) {
                request.proceed();
            }
        };
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "登录需要读取手机状态，用于识别设备和保护账号安全", "取消", "允许", listener);
    }

    void showSettingsDialog() {
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onCancelClicked(String text, String extra) {
            }

            @Override
            public void onOkClicked(String text, String extra) {
                AppUtils.openAppSettings(LoginActivity.this);
            }
        };
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "读取手机状态的权限已被禁止，请到设置中打开", "取消", "去设置", listener);
    }

    void onPermissionDenied() {
        showToast("没有读取手机状态的权限，无法登录");
    }

    private void showPhoneForm() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = PhoneLoginFragment.class.getName();
        Fragment fragment = fm.findFragmentByTag(tag);
        // A form already added under the class-name tag is kept, so repeated taps or a bind-mode
        // start never stack two forms.
        if (null != fragment) {
            return;
        }
        PhoneLoginFragment phoneFragment = PhoneLoginFragment.newInstance();
        if (MODE_BIND_PHONE == mode) {
            // Bind mode retitles the shared phone form; login mode keeps its default texts.
            phoneFragment.setTexts("绑定手机号", "根据国家规定，发布内容需要绑定手机号", "绑定");
        }
        // commitAllowingStateLoss lets the add go through instead of throwing when the state has
        // already been saved.
        fm.beginTransaction().add(R.id.login_fragment_container, phoneFragment, tag).commitAllowingStateLoss();
    }

    private void authorize(final SHARE_MEDIA platform) {
        UMShareAPI api = UMShareAPI.get(this);
        // The toast names QQ for QQ and WeChat for any other platform.
        if (!api.isInstall(this, platform)) {
            showToast(SHARE_MEDIA.QQ == platform ? "请先安装QQ" : "请先安装微信");
            return;
        }
        // Earlier grants are revoked first, so each sign-in asks the platform again.
        clearThirdPartyAuth(this);
        api.getPlatformInfo(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA media) {
            }

            @Override
            public void onComplete(SHARE_MEDIA media, int action, Map<String, String> data) {
                // The SDK's user data map is passed on as is; onPlatformInfo validates it.
                onPlatformInfo(media, data);
            }

            @Override
            public void onError(SHARE_MEDIA media, int action, Throwable t) {
                showToast("授权失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA media, int action) {
                showToast("授权取消");
            }
        });
    }

    private void onPlatformInfo(SHARE_MEDIA platform, Map<String, String> data) {
        if (null == data) {
            showToast("授权失败");
            return;
        }
        // WeChat identifies the user by union id and also needs an open id, while QQ uses uid
        // alone; for example, a WeChat reply without openid fails here.
        String uid = SHARE_MEDIA.WEIXIN == platform ? data.get("unionid") : data.get("uid");
        String openId = data.get("openid");
        if (TextUtils.isEmpty(uid) || (SHARE_MEDIA.WEIXIN == platform && TextUtils.isEmpty(openId))) {
            showToast("授权失败");
            return;
        }
        // The name and the avatar each fall back to a second key when the first is empty, and both
        // may still end up null.
        String name = data.get("name");
        if (TextUtils.isEmpty(name)) {
            name = data.get("nickname");
        }
        String iconUrl = data.get("iconurl");
        if (TextUtils.isEmpty(iconUrl)) {
            iconUrl = data.get("profile_image_url");
        }

        Map<String, Object> params = DataHelper.createParams();
        params.put("action", "partnerlogin");
        // Only WeChat and QQ reach this point, so any non-WeChat platform is sent as QQ.
        if (SHARE_MEDIA.WEIXIN == platform) {
            params.put("bindtype", AccountActivity.bindTypeName(AccountActivity.PLATFORM_WECHAT));
            params.put("wx_unionid", uid);
            params.put("wx_openid", openId);
        } else {
            params.put("bindtype", AccountActivity.bindTypeName(AccountActivity.PLATFORM_QQ));
            params.put("qq_id", uid);
        }
        params.put("niname", name);
        // The avatar URL travels with the request to signIn, so a new account without a face can
        // take it.
        signIn(params, iconUrl);
    }

    @Override
    public void showDialog(@NonNull String title, @NonNull String message) {
        // Dialog requests from the phone form appear as a single-button notice.
        CustomDialogFragment.showAccentOk(getSupportFragmentManager(), title, message, "我知道了");
    }

    /**
     * The SMS code was checked by the SMS service; the server then signs the user in, or binds
     * the number in bind mode. ret is the SMS service's answer, which the server verifies again.
     */
    @Override
    public void onLoginSuccess(@NonNull String phone, @NonNull String code, @NonNull String ret) {
        Map<String, Object> params;
        if (MODE_BIND_PHONE == mode) {
            // Bind mode needs the signed-in user's id as the request key; a sign-out while the
            // form was open stops here.
            String userId = Account.getUserId();
            if (TextUtils.isEmpty(userId)) {
                showToast("请先登录");
                return;
            }
            params = DataHelper.createParams(userId);
            params.put("action", "bindtel");
        } else {
            params = DataHelper.createParams();
            params.put("action", "tellogin");
        }
        // The phone, the code and the SMS result are sent in both modes; only the action and the
        // id key differ.
        params.put("tel", phone);
        params.put("code", code);
        params.put("smsresult", ret);
        if (MODE_BIND_PHONE == mode) {
            bindPhone(params, phone);
        } else {
            signIn(params, null);
        }
    }

    private ApiService createService() {
        return new Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build().create(ApiService.class);
    }

    /**
     * 服务器登录: the reply is the signed-in account.
     */
    private void signIn(Map<String, Object> params, final String iconUrl) {
        // If a request is already running, this call is a no-op and its parameters are dropped.
        if (requesting) return;
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        requesting = true;
        showDefaultCover();
        try {
            createService().invokeServiceAccount(params).enqueue(new Callback<ResultData<Account>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<Account>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    // Network failures show a fixed text rather than the exception's message.
                    Message.obtain(handler, MSG_LOGIN_FAIL, "登录失败!").sendToTarget();
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<Account>> call, @NonNull Response<ResultData<Account>> response) {
                    ResultData<Account> result = response.body();
                    // A successful reply still counts as a failure unless it carries an account
                    // with a non-empty user id.
                    if (null != result && result.isSuccess() && null != result.data
                            && !TextUtils.isEmpty(result.data.getUid())) {
                        // The account and the avatar URL travel together in one Object array,
                        // which onMessageReceived unpacks by index.
                        Message.obtain(handler, MSG_LOGIN_OK, new Object[]{result.data, iconUrl}).sendToTarget();
                    } else {
                        Message.obtain(handler, MSG_LOGIN_FAIL, null != result ? result.getResultDesc() : null).sendToTarget();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message.obtain(handler, MSG_LOGIN_FAIL, "登录失败!").sendToTarget();
        }
    }

    private void bindPhone(Map<String, Object> params, final String phone) {
        if (requesting) return;
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        requesting = true;
        showDefaultCover();
        try {
            createService().invokeServiceAccount(params).enqueue(new Callback<ResultData<Account>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<Account>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    Message.obtain(handler, MSG_LOGIN_FAIL, "绑定失败!").sendToTarget();
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<Account>> call, @NonNull Response<ResultData<Account>> response) {
                    ResultData<Account> result = response.body();
                    // Unlike signIn, a bind succeeds on a successful result alone; the returned
                    // account is not used, and the phone number that was sent is passed on
                    // instead.
                    if (null != result && result.isSuccess()) {
                        Message.obtain(handler, MSG_BIND_OK, phone).sendToTarget();
                    } else {
                        // A missing body falls back to the bind failure text, whereas signIn sends
                        // null in that case.
                        Message.obtain(handler, MSG_LOGIN_FAIL, null != result ? result.getResultDesc() : "绑定失败!").sendToTarget();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message.obtain(handler, MSG_LOGIN_FAIL, "绑定失败!").sendToTarget();
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_LOGIN_OK: {
                requesting = false;
                // The cover shown when the request started is removed before anything else.
                removeCoverOnUi();
                Object[] values = (Object[]) msg.obj;
                Account account = (Account) values[0];
                String iconUrl = (String) values[1];

                // A fresh User copies the server account and becomes the session through
                // loginWithUser.
                User user = new User();
                user.copyFrom(account);
                AccountManager.getInstance().loginWithUser(user);

                // A new partner account without an avatar takes the third-party one.
                if (!TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(user.getFace())) {
                    AccountActivity.scheduleAvatarUpload(this, 1, Account.getUserId(), iconUrl);
                }
                showToast("登录成功");
                setResult(RESULT_OK);
                finish();
                break;
            }
            case MSG_BIND_OK: {
                requesting = false;
                removeCoverOnUi();
                // Only the phone changes locally; the stored user is then posted so subscribers
                // can refresh.
                AccountManager.getInstance().setPhone((String) msg.obj);
                User user = AccountManager.getInstance().getUserObject();
                if (null != user) {
                    EventBus.getDefault().post(user);
                }
                showToast("绑定成功");
                setResult(RESULT_OK);
                finish();
                break;
            }
            case MSG_LOGIN_FAIL:
                requesting = false;
                removeCoverOnUi();
                // Null text, e.g. from a missing body in signIn, shows the generic error toast.
                showToast(null == msg.obj ? "出错了!" : msg.obj.toString());
                break;
            default:
                break;
        }
    }
}
