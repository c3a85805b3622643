package com.pririto.custom.feed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gyf.immersionbar.ImmersionBar;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.product.RequestAddStow;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.social.AuthorBean;
import com.pririto.custom.social.FollowResult;
import com.pririto.custom.social.SocialApiClient;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 我的消息页面
 */
public class MessagesActivity extends BaseActivity implements
        ReplyFragment.ReplyListener, MessageListFragment.MessageListListener {

    private String userKey;
    private String userUid;

    /**
     * Type codes arrive through intent extras and saved state. Only LIKE, REPLY, SYSTEM, INTERACT,
     * FAVORITE_SHARE and FANS count as list types. Any other value keeps the overview.
     */
    public final static int TYPE_NONE = -1;
    /**
     * 赞与打赏
     */
    public final static int TYPE_LIKE = 1;
    /**
     * 收到的评论
     */
    public final static int TYPE_REPLY = 2;
    /**
     * 系统消息
     */
    public final static int TYPE_SYSTEM = 3;
    /**
     * 互动消息
     */
    public final static int TYPE_INTERACT = 10;
    public final static int TYPE_RESERVED_11 = 11;
    /**
     * 收藏与分享
     */
    public final static int TYPE_FAVORITE_SHARE = 16;
    /**
     * 粉丝
     */
    public final static int TYPE_FANS = 4;

    static final String TITLE_DEFAULT = "我的消息";
    static final String LABEL_LIKE_TYPE = "赞与打赏";
    static final String LABEL_REPLY_TYPE = "收到的评论";
    static final String LABEL_SYSTEM_TYPE = "系统消息";
    static final String LABEL_INTERACT_TYPE = "互动消息";
    static final String LABEL_FANS_TYPE = "粉丝";
    static final String LABEL_FAVORITE_SHARE_TYPE = "收藏与分享";

    /**
     * All of these codes share one switch in onMessageReceived, so each value must stay distinct.
     */
    private static final int MSG_SHOW_PROGRESS = 21;
    private static final int MSG_REPLY_FAILED = 23;
    private static final int MSG_REPLY_SUCCESS = 22;
    private static final int MSG_RESERVED_31 = 31;
    private static final int MSG_RESERVED_32 = 32;
    private static final int MSG_RESERVED_33 = 33;

    private static final int MSG_RESERVED_41 = 41;
    /**
     * 添加收藏成功
     */
    private static final int MSG_STOW_SUCCESS = 42;
    /**
     * 添加收藏失败
     */
    private static final int MSG_STOW_FAILED = 43;
    private static final int MSG_AUTHOR_LOADED = 51;
    private static final int MSG_AUTHOR_FAILED = 52;

    TextView likeCountView;
    TextView replyCountView;
    TextView fansCountView;
    TextView favoriteShareCountView;
    TextView systemCountView;
    View likeLayout;
    View replyLayout;
    View fansLayout;
    View favoriteShareLayout;
    View systemLayout;

    private MessagesCount messagesCount;

    private final WeakMessageHandler messageHandler = new WeakMessageHandler(this);


    private int showType; // 要展示的消息列表类型

    /**
     * Each per-type request type starts equal to its show type. onCreate overwrites only the one
     * for the requested showType. For example, opening with showType 1 and request type 10 makes
     * later taps on the like tile ask for type 10.
     */
    private int requestType; // 请求的消息类型

    private int likeRequestType = TYPE_LIKE; // 请求的消息类型(赞与打赏)

    private int favoriteRequestType = TYPE_FAVORITE_SHARE; // 请求的消息类型(收藏与分享)
    private int replyRequestType = TYPE_REPLY; //请求的消息类型(收到的评论)
    private int systemRequestType = TYPE_SYSTEM; //请求的消息类型(系统通知)
    private int interactRequestType = TYPE_INTERACT; //请求的消息类型(互动通知)
    private int fansRequestType = TYPE_FANS;   //请求的消息类型(粉丝通知)

    private static final String EXTRA_KEY_SHOW_TYPE = "EXTRA_SHOW_MESSAGE_TYPE";
    private static final String EXTRA_KEY_REQ_TYPE = "EXTRA_REQ_MESSAGE_TYPE";

    private MessageListFragment messageListFragment;
    private ReplyFragment replyFragment;
    private TextView titleView;

    private int intentFrom;//打开来源

    private final CmdHelper.CmdActionHandler cmdCallback = new CmdHelper.CmdActionHandler(this);
    private SharedPreferences prefs;
    /**
     * One flag guards the count load, the stow request and the reply request together, so while
     * any of them is pending the other two return at once. It is cleared by the
     * "MessageCountUpdate" event and by the stow and reply result messages, and by nothing else.
     */
    private boolean requestPending;
    /**
     * This flag is separate from requestPending, so a follow toggle does not block counts, stowing
     * or replies. It is set in the callback's onStart and cleared in onSuccess or onError.
     */
    private boolean followInFlight;

    /**
     * 跳转展示到指定消息列表
     *
     * @param showMsgType 消息类型
     */
    public static void showMessages(Context context, int showMsgType, int reqMsgType, int intentFrom) {
        if (context == null) return;
        Intent it = new Intent(context, MessagesActivity.class);
        // NEW_TASK allows starting from a non-activity context. CLEAR_TOP reuses an instance
        // already in the task and drops whatever is above it.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle(4);
        bundle.putInt(EXTRA_KEY_SHOW_TYPE, showMsgType);
        bundle.putInt(EXTRA_KEY_REQ_TYPE, reqMsgType);
        // This key must match the one read in restoreState and written in onSaveInstanceState.
        bundle.putInt("INTENT_FROM", intentFrom);
        it.putExtras(bundle);
        context.startActivity(it);
    }


    /**
     * Nothing happens while a request is pending or when the key is empty. When there is no
     * network only a toast is shown, and the flag is left untouched. The result comes back as a
     * "MessageCountUpdate" event in onEventReceived.
     */
    private void loadMessageCounts(String userKey) {
        if (requestPending) return;
        if (!TextUtils.isEmpty(userKey)) {
            if (!BApp.isNetworkAvailable()) {
                showNoNetworkToast();
            } else {
                requestPending = true;
                // The cover is shown only on the overview, the screen the counts fill. An open
                // list is left uncovered.
                if (!isKnownType()) {
                    showDefaultCover();
                }
                MessageManager.getInstance().refreshCount(userKey, null);
            }
        }
    }

    /**
     * 按需隐藏评论回复页面
     */
    private void hideReplyFragment() {
        if ((null != replyFragment) && replyFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(replyFragment).commit();
        }
    }

    private void bindViews() {
        likeCountView = (TextView) findViewById(R.id.txt_message_like_count);
        likeLayout = findViewById(R.id.layout_message_like);
        replyCountView = (TextView) findViewById(R.id.txt_message_reply_count);
        replyLayout = findViewById(R.id.layout_message_reply);
        fansCountView = (TextView) findViewById(R.id.txt_message_fans);
        fansLayout = findViewById(R.id.layout_message_fans);
        favoriteShareCountView = (TextView) findViewById(R.id.txt_message_favorite_share);
        favoriteShareLayout = findViewById(R.id.layout_message_favorite_share);
        systemCountView = (TextView) findViewById(R.id.txt_message_system_count);
        systemLayout = findViewById(R.id.layout_message_system);
        likeLayout.setOnClickListener(this::onViewClicked);
        replyLayout.setOnClickListener(this::onViewClicked);
        findViewById(R.id.layout_message_interact).setOnClickListener(this::onViewClicked);
        systemLayout.setOnClickListener(this::onViewClicked);
        fansLayout.setOnClickListener(this::onViewClicked);
        favoriteShareLayout.setOnClickListener(this::onViewClicked);
    }

    /**
     * Both saved state and intent extras use the same keys. If a type key is missing, the value is
     * Integer.MIN_VALUE, which matches no type. isKnownType then fails and onCreate's switch opens
     * no list, leaving the counts overview. If "INTENT_FROM" is missing, intentFrom is 0.
     */
    @SuppressWarnings("ConstantConditions")
    private void restoreState(Bundle savedState) {
        if (null == savedState) return;
        messagesCount = savedState.getParcelable("KEY_MESSAGES_COUNT");
        showType = savedState.getInt(EXTRA_KEY_SHOW_TYPE, Integer.MIN_VALUE);
        requestType = savedState.getInt(EXTRA_KEY_REQ_TYPE, Integer.MIN_VALUE);
        intentFrom = savedState.getInt("INTENT_FROM");
    }

    private void setupTitleBar() {
        View backButton = findViewById(R.id.btn_titlebar_back);
        titleView = findViewById(R.id.tv_titlebar_title);
        View nextButton = (TextView) findViewById(R.id.btn_titlebar_next);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        titleView.setText(TITLE_DEFAULT);
        nextButton.setVisibility(View.GONE);
    }

    /**
     * With no user key this shows a toast, opens login and returns false. The caller then
     * finishes.
     */
    private boolean ensureLoggedIn() {
        if (TextUtils.isEmpty(userKey)) {
            showToast("请先登录");
            LoginActivity.start(this);
            return false;
        }
        return true;
    }

    private boolean isKnownType() {
        return ((TYPE_LIKE == showType) || (TYPE_REPLY == showType) || (TYPE_SYSTEM == showType)
                || (TYPE_INTERACT == showType) || (TYPE_FAVORITE_SHARE == showType) || (TYPE_FANS == showType));
    }

    /**
     * 响应back请求
     */
    private void navigateBack() {
        // Order matters here. The reply panel is checked before the list, so back first handles
        // the panel on top. The list is only taken down when the screen was opened without a list
        // type. When it was opened straight on a list, back closes the activity instead.
        if ((null != replyFragment) && replyFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(replyFragment).commit();
        } else if (!isKnownType() && (null != messageListFragment) && messageListFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out)
                    .hide(messageListFragment)
                    .commit();

            titleView.setText(TITLE_DEFAULT);

        } else {
            // close activity
            openMainIfRoot();
            finish();
        }
    }

    /**
     * 展示消息详情列表
     *
     * @param msgType 消息类型
     */
    private void showMessageList(final int msgType, int reqType, boolean anim) {
        // Returns without touching the title or fragments when isActiveForUi is false.
        if (!isActiveForUi()) {
            return;
        }
        if (TYPE_LIKE == msgType) {
            titleView.setText(LABEL_LIKE_TYPE);
        } else if (TYPE_REPLY == msgType) {
            titleView.setText(LABEL_REPLY_TYPE);
        } else if (TYPE_SYSTEM == msgType) {
            titleView.setText(LABEL_SYSTEM_TYPE);
        } else if (TYPE_INTERACT == msgType) {
            titleView.setText(LABEL_INTERACT_TYPE);
        } else if (TYPE_FAVORITE_SHARE == msgType) {
            titleView.setText(LABEL_FAVORITE_SHARE_TYPE);
        } else if (TYPE_FANS == msgType) {
            titleView.setText(LABEL_FANS_TYPE);
        }

        // One list fragment, found by its class-name tag, serves every type. switchType retargets
        // it, so there is never more than one list.
        String tag = MessageListFragment.class.getName();
        messageListFragment = (MessageListFragment) getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction t = anim ? getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out) : getSupportFragmentManager().beginTransaction();
        if (null != messageListFragment) {
            t.show(messageListFragment).commit();
            messageListFragment.switchType(msgType, reqType);
        } else {
            messageListFragment = MessageListFragment.newInstance(userKey, msgType, reqType);
            t.replace(R.id.message_list_fragment, messageListFragment, tag).commit();
        }
    }

    private void showReplyFragment(@NonNull String workNo, long commentId, long replyId, @NonNull String preHint) {
        FeedComment feedComment = null;
        FeedComment.Reply reply = null;
        if (commentId > 0) {
            feedComment = new FeedComment();
            feedComment.setId(commentId);
            if (replyId > 0) {
                reply = new FeedComment.Reply();
                reply.setCommentId(commentId);
                reply.setId(replyId);
            }
        }
        if (!isActiveForUi()) {
            return;
        }
        String tag = ReplyFragment.class.getName();
        replyFragment = (ReplyFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (null != replyFragment) {
            getSupportFragmentManager().beginTransaction().show(replyFragment).commit();
            replyFragment.update(userKey, userUid, workNo, preHint, feedComment, reply, false);
        } else {
            replyFragment = ReplyFragment.newInstance(userKey, userUid, workNo, preHint, feedComment, reply, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.reply_fragment, replyFragment, tag).commit();
        }
    }

    private void onViewClicked(View view) {
        if (null == view) return;
        if (isDoubleClick()) {
            return;
        }
        int id = view.getId();
        // 赞与打赏
        if (id == R.id.layout_message_like) {
            showMessageList(TYPE_LIKE, likeRequestType, true);
        } else if (id == R.id.layout_message_reply) {
            // 收到的评论
            showMessageList(TYPE_REPLY, replyRequestType, true);
        } else if (id == R.id.layout_message_system) {
            // 系统消息
            showMessageList(TYPE_SYSTEM, systemRequestType, true);
        } else if (id == R.id.layout_message_interact) {
            // 互动消息
            showMessageList(TYPE_INTERACT, interactRequestType, true);
        } else if (id == R.id.layout_message_fans) {
            showMessageList(TYPE_FANS, fansRequestType, true);
        } else if (id == R.id.layout_message_favorite_share) {
            // 收藏与分享
            showMessageList(TYPE_FAVORITE_SHARE, favoriteRequestType, true);
        }

    }

    /**
     * With no counts, every badge is hidden. INVISIBLE keeps each badge's space, so the tiles do
     * not shift when counts arrive.
     */
    private void updateCountViews() {
        if (null == messagesCount) {
            likeCountView.setVisibility(View.INVISIBLE);
            replyCountView.setVisibility(View.INVISIBLE);
            fansCountView.setVisibility(View.INVISIBLE);
            favoriteShareCountView.setVisibility(View.INVISIBLE);
            systemCountView.setVisibility(View.INVISIBLE);
            return;
        }
        if (messagesCount.getLikeCount() > 0) {
            likeCountView.setText(this.formatCount(messagesCount.getLikeCount()));
            likeCountView.setVisibility(View.VISIBLE);
        } else {
            likeCountView.setVisibility(View.INVISIBLE);
        }
        if (messagesCount.getReplyCount() > 0) {
            replyCountView.setText(this.formatCount(messagesCount.getReplyCount()));
            replyCountView.setVisibility(View.VISIBLE);
        } else {
            replyCountView.setVisibility(View.INVISIBLE);
        }
        if (messagesCount.getFansCount() > 0) {
            fansCountView.setText(this.formatCount(messagesCount.getFansCount()));
            fansCountView.setVisibility(View.VISIBLE);
        } else {
            fansCountView.setVisibility(View.INVISIBLE);
        }
        if (messagesCount.getFavoriteShareCount() > 0) {
            favoriteShareCountView.setText(this.formatCount(messagesCount.getFavoriteShareCount()));
            favoriteShareCountView.setVisibility(View.VISIBLE);
        } else {
            favoriteShareCountView.setVisibility(View.INVISIBLE);
        }
        if (messagesCount.getSystemCount() > 0) {
            systemCountView.setText(this.formatCount(messagesCount.getSystemCount()));
            systemCountView.setVisibility(View.VISIBLE);
        } else {
            systemCountView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts of 100 or more show as "99+". For example, 99 gives "99" and 150 gives "99+". Callers
     * pass only positive counts.
     */
    private String formatCount(int count) {
        String countText;
        if (count >= 100) {
            countText = "99+";
        } else {
            countText = String.valueOf(count);
        }
        return countText;
    }

    private void toggleFollow(AuthorBean authorBean) {
        if (followInFlight) return;
        if (null == authorBean || TextUtils.isEmpty(authorBean.getOpenUid())) {
            showToast("数据错误!");
            return;
        }
        // This reads the user key from Account and not from the field, so a login made after this
        // screen opened is used.
        final String userKey = Account.getUserId();
        if (TextUtils.isEmpty(userKey)) {
            goLogin();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        final WeakMessageHandler handler = new WeakMessageHandler(this);
        final SocialApiClient.FollowCallback callback = new SocialApiClient.FollowCallback() {

            @Override
            public void onSuccess(FollowResult result) {
                followInFlight = false;
                removeCoverOnUi();
                // The bean is updated in place and posted as an "AuthorInfo" event. That way,
                // every holder of the same author sees the new follow state and fan count.
                authorBean.setFollowState(result.getFollowState());
                authorBean.setFansCount(result.getFansCount());
                EventMessage.postEvent(new EventMessage("AuthorInfo", authorBean));
                Message.obtain(handler, MSG_AUTHOR_LOADED, authorBean).sendToTarget();
            }

            @Override
            public void onError(int code, String errDesc) {
                followInFlight = false;
                removeCoverOnUi();
                Message.obtain(handler, MSG_AUTHOR_FAILED, errDesc).sendToTarget();
            }

            @Override
            public void onStart() {
                followInFlight = true;
                showDefaultCover();
            }
        };
        // Unfollowing needs confirmation and following does not. The wanted state is the opposite
        // of isFollowed at the moment the request is sent.
        if (authorBean.isFollowed()) {
            // cancel follow
            final ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    SocialApiClient.setUserFollow(userKey, authorBean.getOpenUid(), !authorBean.isFollowed(), callback);
                }

                @Override
                public void onCancel() {
                    // nothing to do
                }
            };
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, "取消关注?", listener);
            confirmDialog.show();
        } else {
            // start follow
            SocialApiClient.setUserFollow(userKey, authorBean.getOpenUid(), !authorBean.isFollowed(), callback);
        }
    }

    /**
     * An item without a card or with a card id of 0 or less is ignored silently. The key and uid
     * are refreshed from Account before the login check.
     */
    private void addToFavorites(FeedItem item) {
        if ((null == item) || (null == item.getCard())
                || 0 >= item.getCard().getId()) {
            return;
        }
        if (requestPending) return;
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        this.userKey = Account.getUserId();
        this.userUid = Account.getUserId();
        if (TextUtils.isEmpty(userKey) || TextUtils.isEmpty(userUid)) {
            goLogin();
            return;
        }

        // 不要收藏自己的名片
        if (Account.getUserId().equals(item.getUid())) {
            showToast("不能收藏自己的名片");
            return;
        }
        requestPending = true;
        showDefaultCover();

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss").create();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build();
        final ApiService service = retrofit.create(ApiService.class);
        // 反转当前收藏状态
        final int reqOption = item.getCard().isStowed() ? 0 : 1;
        // The card's stow state changes only after the server reports success. It is set to the
        // same 0 or 1 that was sent. A failure leaves it as it was.
        service.addstow(new RequestAddStow("ecard", reqOption, item.getCard().getId(), userKey))
                .enqueue(new retrofit2.Callback<BaseResult>() {
                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        t.printStackTrace();
                        Message.obtain(messageHandler, MSG_STOW_FAILED).sendToTarget();
                    }

                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        try {
                            BaseResult result = response.body();
                            if ((null != result) && result.isSuccess()) {
                                // success
                                item.getCard().setStowState(reqOption);
                                Message.obtain(messageHandler, MSG_STOW_SUCCESS, item).sendToTarget();
                            } else {
                                int errCode;
                                String errDesc;
                                if (null != result) {
                                    errCode = result.getResult();
                                    errDesc = result.getResultDesc();
                                } else {
                                    // A missing body counts as failure with code 1. The handler
                                    // reads only msg.obj. The code travels in arg1.
                                    errCode = 1;
                                    errDesc = "";
                                }
                                Message.obtain(messageHandler, MSG_STOW_FAILED, errCode, 0, errDesc).sendToTarget();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Message.obtain(messageHandler, MSG_STOW_FAILED).sendToTarget();
                        }
                    }
                });
    }

    /**
     * Nothing is sent while another request is pending, when workNo is empty, or when there is no
     * network. requestPending is set only after all three checks pass, so an early return never
     * leaves it stuck.
     */
    private void submitReply(
            final @NonNull String workNo,
            final @NonNull String userKey,
            final @NonNull String content,
            long commentId,
            long replyId) {
        if (requestPending) {
            // already in-flight
            return;
        }
        if (TextUtils.isEmpty(workNo)) {
            showToast("数据错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showToast("无法连接到网络");
            return;
        }
        requestPending = true;

        Map<String, Object> formData = DataHelper.createParams(userKey);
        formData.put("workno", DataHelper.encode(workNo));
        formData.put("content", DataHelper.encode(content));
        // commentid is always sent, as 0 when there is no comment. replyid is sent only when it is
        // positive. For example, a reply to comment 12 with no reply target sends commentid 12 and
        // no replyid.
        formData.put("commentid", commentId);
        if (replyId > 0) {
            formData.put("replyid", replyId);
        }

        final BaseActivity.ActivityHolder activityHolder = new BaseActivity.ActivityHolder(this);
        // show loading bar
        activityHolder.sendEmptyMessage(MSG_SHOW_PROGRESS);

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        final CommentApiService commentApiService = retrofit.create(CommentApiService.class);
        final retrofit2.Callback<ResultData<FeedComment.Reply>> callback = new retrofit2.Callback<ResultData<FeedComment.Reply>>() {
            @Override
            public void onFailure(Call<ResultData<FeedComment.Reply>> call, Throwable t) {
                t.printStackTrace();
                activityHolder.sendEmptyMessage(MSG_REPLY_FAILED);
            }

            @Override
            public void onResponse(Call<ResultData<FeedComment.Reply>> call, Response<ResultData<FeedComment.Reply>> response) {
                try {
                    ResultData<FeedComment.Reply> resultData = response.body();
                    // Success needs a body, a success flag and non-null data. A success with no
                    // data is reported as failure with the server's description.
                    if ((null != resultData) && resultData.isSuccess() && null != resultData.data) {
                        // success
                        activityHolder.sendMessage(activityHolder.obtainMessage(MSG_REPLY_SUCCESS, resultData.data));
                    } else {
                        String errMsg = null;
                        if (null != resultData) {
                            errMsg = resultData.getResultDesc();
                        }
                        activityHolder.sendMessage(activityHolder.obtainMessage(MSG_REPLY_FAILED, errMsg));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    activityHolder.sendEmptyMessage(MSG_REPLY_FAILED);
                }
            }
        };
        commentApiService.addWorkCommentByCallReply(formData).enqueue(callback);
    }

    @Override
    public void onItemClick(FeedItem item) {
        if ((null == item) || (null == item.getCard()) || 0 >= item.getCard().getId()) {
            showToast("数据错误!");
            return;
        }
        // 添加收藏
        this.addToFavorites(item);
    }

    @Override
    public void setupImmersiveBar() {
        ImmersionBar bar = ImmersionBar.with(this);
        bar.statusBarColor(R.color.white);
        bar.statusBarDarkFont(true);
        bar.fitsSystemWindows(true);
        bar.keyboardEnable(true);
        bar.init();
    }

    @Override
    public void onRefresh() {
        loadMessageCounts(this.userKey);
    }

    @Override
    public void reportComment(FeedComment comment, FeedComment.Reply reply) {

    }

    @Override
    public void onDeleteComment(FeedComment comment, FeedComment.Reply reply) {

    }

    @Override
    public void copyComment(FeedComment comment, FeedComment.Reply reply) {

    }

    @Override
    public void onFollowClick(AuthorBean authorBean) {
        // 关注作者
        this.toggleFollow(authorBean);
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if (null == event) return;
        if ("MessageCountUpdate".equals(event.getAction())) {
            // The flag and cover are cleared on every count update, failed or not, so a failed
            // load never blocks later requests. BApp.messagesChanged is reset only when real
            // counts arrive.
            requestPending = false;
            removeCoverOnUi();
            if (event.isSuccess() && (event.getData() instanceof MessagesCount)) {
                messagesCount = (MessagesCount) event.getData();
                BApp.messagesChanged = false;
                updateCountViews();
            } else {
                showToast(event.getTag() == null ? "出错了" : event.getTag());
            }
        }
    }

    @Override
    public void onBackRequested() {
        navigateBack();
    }

    @Override
    public void onPanelClosed() {
        hideKeyboardFromFocus();
        hideReplyFragment();
    }

    /**
     * Handle messages received.
     */
    @Override
    public void onMessageReceived(final Message msg) {
        // Messages that arrive after finish has begun are dropped, so no toast or view change
        // reaches a closing screen.
        if (null == msg) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_SHOW_PROGRESS:
                // show loading bar
                showDefaultCover();
                break;
            // Reply success clears the flag and cover first, then hides the keyboard before hiding
            // the panel.
            case MSG_REPLY_SUCCESS:
                // hide loading bar
                requestPending = false;
                removeCoverOnUi();
                // handle reply-action-complete
                hideKeyboardFromFocus();
                hideReplyFragment();
                showToast("成功!");
                break;
            case MSG_STOW_SUCCESS:
                requestPending = false;
                removeCoverOnUi();
                if (null != messageListFragment) {
                    messageListFragment.refreshList();
                }
                showToast("成功!");
                break;
            case MSG_STOW_FAILED:
                requestPending = false;
                removeCoverOnUi();
                if (null != msg.obj) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("出错了!");
                }
                break;
            case MSG_REPLY_FAILED:
                // hide loading bar
                requestPending = false;
                removeCoverOnUi();
                if (null != msg.obj) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("出错了!");
                }
                break;
            case MSG_AUTHOR_FAILED: {
                if (null != msg.obj) {
                    showToast(msg.obj.toString());
                } else {
                    showToast("出错了");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onSendComment(
            String workNo,
            FeedComment comment,
            FeedComment.Reply replyTo,
            String text) {
        // A missing comment or reply target becomes 0, which submitReply treats as "none".
        long commentId = null != comment ? comment.getId() : 0L;
        long replyId = null != replyTo ? replyTo.getId() : 0L;

        submitReply(workNo, userKey, text, commentId, replyId);
    }

    @Override
    public void onAuthorClick(FeedItem item) {
        if (null == item) {
            return;
        }
        // A command on the item takes precedence over opening the comment screen.
        if (null != item.getCmd()) {
            CmdHelper.dispatch(item.getCmd(), messageHandler, cmdCallback);
        } else {
            CommentActivity.startForComment(this, item.getWorkNo(), item.getCommentId(), item.getReplyId(), false);
        }
    }

    @Override
    public void onCommentClick(FeedItem item) {
        // In login-required mode a tap opens the author's profile and skips the current user's
        // own. Otherwise it opens the card's URL when there is one.
        if (AppConstants.isLoginRequired()) {
            if ((null != item) && !TextUtils.isEmpty(item.getUid())) {
                if (item.getUid().equals(Account.getUserId())) {
                    return;
                }
                UserActivity.start(this, item.getUid(), 0, 0);
            }
        } else {
            if ((null == item) || (null == item.getCard()) || TextUtils.isEmpty(item.getCard().getUrl())) {
                return;
            }
            WebViewActivity.openDetail(this, item.getCard().getUrl());
        }
    }

    @Override
    public void onCommentReply(FeedItem item) {
        if (null == item) {
            return;
        }
        if (TextUtils.isEmpty(item.getWorkNo())) {
            showToast("数据错误!");
            return;
        }
        CommentActivity.startForComment(this, item.getWorkNo(), item.getCommentId(), item.getReplyId(), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Saved state wins over the intent extras. On a fresh start, the extras supply the show
        // and request types.
        restoreState(null != savedInstanceState ? savedInstanceState : getIntent().getExtras());
        setContentView(R.layout.activity_messages);
        bindViews();
        setupTitleBar();
        updateCountViews();

        userKey = Account.getUserId();
        userUid = Account.getUserId();
        // If main has not started, the screen came from an outside source (intentFrom > 0) and
        // there is no user key, main is opened instead of the login screen.
        if (!BApp.mainActivityAlive && intentFrom > 0 && TextUtils.isEmpty(userKey)) {
            openMainIfRoot();
            finish();
            return;
        }

        if (!ensureLoggedIn()) {
            finish();
            return;
        }
        cmdCallback.setPrefs(prefs);

        // retained/restore fragments
        if (null != savedInstanceState) {
            String tag = ReplyFragment.class.getName();
            replyFragment = (ReplyFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (null != replyFragment) {
                getSupportFragmentManager().beginTransaction().hide(replyFragment).commit();
            }

            tag = MessageListFragment.class.getName();
            messageListFragment = (MessageListFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (null != messageListFragment) {
                getSupportFragmentManager().beginTransaction().hide(messageListFragment).commit();
            }
        }
        // Counts brought back by restoreState skip the network load.
        if (null == messagesCount) {
            loadMessageCounts(this.userKey);
        }
        // Only the request type that matches showType is overwritten. The others keep their
        // defaults for later tile taps. The first list is shown without animation.
        switch (showType) {
            case TYPE_LIKE:
                likeRequestType = requestType;
                showMessageList(TYPE_LIKE, likeRequestType, false);
                break;
            case TYPE_REPLY:
                replyRequestType = requestType;
                showMessageList(TYPE_REPLY, replyRequestType, false);
                break;
            case TYPE_SYSTEM:
                systemRequestType = requestType;
                showMessageList(TYPE_SYSTEM, systemRequestType, false);
                break;
            case TYPE_INTERACT:
                interactRequestType = requestType;
                showMessageList(TYPE_INTERACT, interactRequestType, false);
                break;
            case TYPE_FAVORITE_SHARE:
                favoriteRequestType = requestType;
                showMessageList(TYPE_FAVORITE_SHARE, favoriteRequestType, false);
                break;
            case TYPE_FANS:
                fansRequestType = requestType;
                showMessageList(TYPE_FANS, fansRequestType, false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back acts on key-up only when mBackPressed was set before it. The flag is reset on every
        // key-up so an earlier press is not reused. A back key-up is always consumed, whether or
        // not navigation runs.
        boolean backPressed = mBackPressed;
        mBackPressed = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (backPressed) {
                navigateBack();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match the ones restoreState reads, so recreation reopens the same list.
        outState.putInt(EXTRA_KEY_SHOW_TYPE, showType);
        outState.putInt(EXTRA_KEY_REQ_TYPE, requestType);
        outState.putInt("INTENT_FROM", intentFrom);
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User ignored) {
        // Refreshed on the main thread whenever the user changes. Later requests then use the new
        // key and uid.
        this.userKey = Account.getUserId();
        this.userUid = Account.getUserId();
    }

    @Override
    public void onWorkClick(String workNo, String title, String userUid) {
        // Own-work detection compares the cached userUid. When that is empty, every work opens as
        // someone else's.
        if (!TextUtils.isEmpty(this.userUid) && this.userUid.equals(userUid)) {
            // 自己的作品
            WebViewWorksActivity.startWithKey(this, WorksItem.productTypeFromWorkno(workNo), workNo);
        } else {
            WorksDetailActivity.launchWithSocialUrl(this, workNo, title, 0);
        }
    }

}
