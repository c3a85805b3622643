/*
 * Shows the user that already owns a third-party account and, when the signed-in user confirms,
 * asks the server to move that binding to the signed-in user. launch packs the conflict info and
 * the third-party ids into the intent, and onCreate reads them back into fields and fills the
 * views. The confirm button calls rebind, which sends an asynchronous request whose callback posts
 * MSG_BIND_OK or MSG_BIND_FAIL to handler. onMessageReceived handles those codes, updating the
 * local user and finishing on success. The requesting flag blocks a second request until a result
 * arrives.
 */
package com.pririto.custom.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.photoprint.R;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 绑定信息: the third-party account the user tried to bind already belongs to another user. This
 * page shows that user and lets the signed-in user move the binding to the current account with
 * the server's ticket.
 */
public class BindInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The four conflict fields share this key plus a suffix (.user, .ticket, .nickname, .avatar),
     * so launch and onCreate must use the same suffixes.
     */
    private static final String INFO_KEY = "EXTRA_BIND_INFO";
    private static final String PLATFORM_KEY = "EXTRA_PLATFORM";
    private static final String UID_KEY = "EXTRA_UID";
    private static final String OPEN_ID_KEY = "EXTRA_OPEN_ID";
    private static final String AVATAR_KEY = "EXTRA_AVATAR";

    private static final int MSG_BIND_OK = 1;
    private static final int MSG_BIND_FAIL = 2;

    /**
     * Target of the result messages built in rebind; the request callbacks never touch the views
     * directly.
     */
    private final ActivityHolder handler = new ActivityHolder(this);

    /**
     * The server's confirmation ticket from the conflict, sent back unchanged in rebind.
     */
    private String ticket;
    private int platform;
    private String uid;
    private String openId;
    private String avatarUrl;
    /**
     * Set before a request is sent and cleared in both result branches; while it is true rebind
     * returns at once, so repeated taps send one request.
     */
    private boolean requesting;

    /**
     * @param platform AccountActivity.PLATFORM_WECHAT, PLATFORM_QQ or PLATFORM_WEIBO
     * @param uid      the third-party uid (the union id for WeChat)
     */
    public static void launch(Context context, LoginActivity.LoginBindInfo info, int platform,
                              String uid, String openId, String avatarUrl) {
        if (null == context || null == info) return;
        Intent intent = new Intent(context, BindInfoActivity.class);
        intent.putExtra(INFO_KEY + ".user", info.bindUserId);
        intent.putExtra(INFO_KEY + ".ticket", info.ticket);
        intent.putExtra(INFO_KEY + ".nickname", info.bindNickname);
        intent.putExtra(INFO_KEY + ".avatar", info.bindAvatar);
        intent.putExtra(PLATFORM_KEY, platform);
        intent.putExtra(UID_KEY, uid);
        intent.putExtra(OPEN_ID_KEY, openId);
        intent.putExtra(AVATAR_KEY, avatarUrl);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_info);

        Intent intent = getIntent();
        ticket = intent.getStringExtra(INFO_KEY + ".ticket");
        // A missing platform extra falls back to PLATFORM_NONE, which matches no branch in rebind,
        // so no third-party id is added.
        platform = intent.getIntExtra(PLATFORM_KEY, AccountActivity.PLATFORM_NONE);
        uid = intent.getStringExtra(UID_KEY);
        openId = intent.getStringExtra(OPEN_ID_KEY);
        avatarUrl = intent.getStringExtra(AVATAR_KEY);

        String bindUserId = intent.getStringExtra(INFO_KEY + ".user");
        String nickname = intent.getStringExtra(INFO_KEY + ".nickname");
        String bindAvatar = intent.getStringExtra(INFO_KEY + ".avatar");

        TextView tipView = findViewById(R.id.txt_bind_tip);
        TextView nicknameView = findViewById(R.id.txt_bind_nickname);
        ImageView avatarView = findViewById(R.id.img_bind_avatar);

        // Any platform other than QQ or Weibo, including PLATFORM_NONE, is named as WeChat in the
        // tip.
        String platformName = AccountActivity.PLATFORM_QQ == platform ? "QQ"
                : AccountActivity.PLATFORM_WEIBO == platform ? "微博" : "微信";
        tipView.setText("该" + platformName + "已绑定其它账号，是否解除原绑定并绑定到当前账号?");
        // Shows the nickname, or "ID: " plus the other user's id when the nickname is empty; a
        // null id leaves just "ID: ".
        nicknameView.setText(TextUtils.isEmpty(nickname) ? "ID: " + (null == bindUserId ? "" : bindUserId) : nickname);

        // An empty or failing avatar URL shows the default avatar, drawn round like a loaded one.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_avator_login)
                .showImageOnFail(R.drawable.default_avator_login)
                .cacheInMemory(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
        ImageLoader.getInstance().displayImage(bindAvatar, avatarView, options);

        findViewById(R.id.img_bind_back).setOnClickListener(this);
        findViewById(R.id.btn_bind_cancel).setOnClickListener(this);
        findViewById(R.id.btn_bind_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_bind_back || id == R.id.btn_bind_cancel) {
            finish();
        } else if (id == R.id.btn_bind_confirm) {
            rebind();
        }
    }

    private void rebind() {
        // Checks run in order: a running request, then a signed-in user, then the network; the
        // cover is shown only after all three pass.
        if (requesting) return;
        // The user id doubles as the request token and travels in the success message, so the
        // result can be matched against whoever is signed in when it arrives.
        final String token = Account.getUserId();
        if (TextUtils.isEmpty(token)) {
            showToast("请先登录");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        requesting = true;
        showDefaultCover();
        try {
            AccountApi api = new Retrofit.Builder().baseUrl("https://api.printshop.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build().create(AccountApi.class);
            Map<String, Object> data = DataHelper.createParams(token);
            // WeChat sends both the union id and the open id; QQ and Weibo send only the
            // third-party uid.
            if (AccountActivity.PLATFORM_WECHAT == platform) {
                data.put("wx_unionid", uid);
                data.put("wx_openid", openId);
            } else if (AccountActivity.PLATFORM_QQ == platform) {
                data.put("qq_id", uid);
            } else if (AccountActivity.PLATFORM_WEIBO == platform) {
                data.put("weibo_id", uid);
            }
            data.put("bindtype", AccountActivity.bindTypeName(platform));
            data.put("ticket", ticket);
            api.bindAccount(data).enqueue(new Callback<ResultData<LoginActivity.LoginBindInfo>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<LoginActivity.LoginBindInfo>> call, @NonNull Throwable t) {
                    Message.obtain(handler, MSG_BIND_FAIL, t.getMessage()).sendToTarget();
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<LoginActivity.LoginBindInfo>> call,
                                       @NonNull Response<ResultData<LoginActivity.LoginBindInfo>> response) {
                    ResultData<LoginActivity.LoginBindInfo> result = response.body();
                    // Success needs a successful result and no new ticket in its data; a reply
                    // that carries another ticket is treated as a failure with the server's
                    // description.
                    if (null != result && result.isSuccess()
                            && (null == result.data || TextUtils.isEmpty(result.data.ticket))) {
                        Message.obtain(handler, MSG_BIND_OK, token).sendToTarget();
                    } else {
                        // A missing body sends null text, which shows the generic failure toast.
                        Message.obtain(handler, MSG_BIND_FAIL, null != result ? result.getResultDesc() : null).sendToTarget();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Building or enqueueing the call failed; the failure message still clears requesting
            // and the cover.
            Message.obtain(handler, MSG_BIND_FAIL, null).sendToTarget();
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_BIND_OK: {
                requesting = false;
                removeCoverOnUi();
                String token = (String) msg.obj;
                // The same account must still be signed in for the local state to change.
                User user = AccountManager.getInstance().getUserObject();
                // If the user signed out or another account signed in meanwhile, the token differs
                // and nothing local changes, though the success toast still shows.
                if (null != user && token.equals(Account.getUserId())) {
                    if (AccountActivity.PLATFORM_WECHAT == platform) {
                        user.setWechatBound(true);
                        // For WeChat, the union id is also recorded as the session's partner union
                        // id.
                        AccountManager.getInstance().setPartnerUnionId(uid);
                    } else if (AccountActivity.PLATFORM_QQ == platform) {
                        user.setQqBound(1);
                    } else if (AccountActivity.PLATFORM_WEIBO == platform) {
                        user.setWeiboBound(1);
                    }
                    // Both the User object and the UserInfoChanged action are posted, so
                    // subscribers of either kind see the change.
                    EventBus.getDefault().post(user);
                    EventMessage.postAction("UserInfoChanged");
                    // Only an account without its own avatar gets the third-party one scheduled
                    // for upload.
                    if (!TextUtils.isEmpty(avatarUrl) && TextUtils.isEmpty(user.getFace())) {
                        AccountActivity.scheduleAvatarUpload(this, platform, token, avatarUrl);
                    }
                }
                showToast("绑定成功!");
                setResult(RESULT_OK);
                finish();
                break;
            }
            case MSG_BIND_FAIL:
                requesting = false;
                removeCoverOnUi();
                showToast(null == msg.obj ? "绑定失败!" : msg.obj.toString());
                break;
            default:
                break;
        }
    }
}
