/*
 * Shows one published social work in a WebView, with native bars for comments, likes, shares,
 * favorites, following the author, reporting and copying the work's template. onCreate reads the
 * work number from saved state or the intent, loads the work's social page and then requests the
 * full detail from the server. Network callbacks post MSG_ codes to the activity's handler, and
 * onMessageReceived then replaces or updates the shared `work` model and redraws the counters on
 * the main thread. Page commands come in through ActivityWebClient and CmdHelper to
 * ActivityCmdListener, which calls back into the activity. Copying is handed to
 * TemplateEditHelper, which requests a template, fetches its detail, applies VIP or reward-ad
 * rules, downloads the materials and opens the matching editor.
 */
package com.pririto.custom.social;

import com.pririto.custom.config.FeatureFlags;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.account.RewardAdManager;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.ShareDialogFragment;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WelcomeActivity;
import com.pririto.custom.album.MouldItem;
import com.pririto.custom.album.SimilarTemplate;
import com.pririto.custom.album.SimilarWorkHelper;
import com.pririto.custom.article.ArticleDraftManager;
import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.article.ArticleModel;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.article.ReqSyncWork;
import com.pririto.custom.article.SectionModel;
import com.pririto.custom.article.SimilarWorkEditActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.MessageReceiver;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.common.WebViewHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.feed.CommentActivity;
import com.pririto.custom.feed.LikeResult;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.server.SocialApi;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.server.TextAlbumApi;
import com.pririto.custom.textalbum.TemplateDetail;
import com.pririto.custom.textalbum.TextAlbumContent;
import com.pririto.custom.textalbum.TextAlbumContentEdit;
import com.pririto.custom.textalbum.TextAlbumEditActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.ProgressDialog2;
import com.pririto.photoprint.R;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WorksDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WorksDetailActivity";

    /**
     * Values passed as EXTRA_ACTION and kept in pendingAction. The MSG_DETAIL_LOADED branch runs
     * ACTION_LIKE or ACTION_COMMENT once the detail has arrived, then resets pendingAction to
     * ACTION_NONE. ACTION_NONE and ACTION_RESERVED_2 have no branch of their own.
     */
    public @interface WorkAction {
        int ACTION_NONE = 0;
        int ACTION_LIKE = 1;
        int ACTION_RESERVED_2 = 2;
        int ACTION_COMMENT = 3;
    }

    private final static String EXTRA_SOCIAL_URL = "EXTRA_SOCIAL_URL";
    private final static String EXTRA_ACTION = "EXTRA_ACTION";

    /**
     * Codes posted by network callbacks and switched on in onMessageReceived, so every change to
     * views and to `work` happens on the handler's thread. Codes in the 70s belong to
     * TemplateEditHelper and go through its own handler.
     */
    private final static int MSG_LOAD_START = 1;
    private final static int MSG_LOAD_DONE = 2;
    private final static int MSG_DETAIL_LOADED = 11;
    private final static int MSG_DETAIL_FAILED = 12;
    private final static int MSG_LIKE_START = 31;
    private final static int MSG_LIKE_DONE = 32;
    private final static int MSG_LIKE_FAILED = 33;
    /**
     * MSG_AUTO_EXIT is sent with a delay of EXIT_DELAY milliseconds after the page is asked to
     * close. The activity therefore still exits if the page never answers, and onBackEvent can
     * cancel it or fire it at once.
     */
    private static final int MSG_AUTO_EXIT = 100;
    private static final int MSG_FAVORITE_DONE = 41;
    private static final int MSG_FAVORITE_FAILED = 42;
    private static final int MSG_FOLLOW_DONE = 61;
    private static final int MSG_FOLLOW_FAILED = 62;
    private static final int EXIT_DELAY = 120;
    /**
     * Given to ActivityWebClient. onActivityResult lets the web client claim a result before the
     * share SDK and the base class see it.
     */
    private static final int REQUEST_CODE_WEB = 1234;

    private String workNo;
    /**
     * Derived from workNo by WorksItem.productTypeFromWorkno in readArguments. It decides the
     * full-page layout, keep-screen-on and which update event onSetAlbumInfo posts.
     */
    private String workType;
    /**
     * Set only from the "KEY_OPEN_UID" extra. openAuthorPage finishes instead of opening a new
     * user page when the work's author matches it.
     */
    private String openUid;
    /**
     * Taken from the parcelled work when it has a URL, otherwise from the EXTRA_SOCIAL_URL extra.
     * onCreate falls back to it when the work carries no URL.
     */
    private String socialUrl;// 保留社交页链接地址

    private SharedPreferences prefs;
    private AudioManager audioManager;
    /**
     * Created during field initialisation with `this`. It keeps the activity only through a
     * WeakReference, so page commands handled after the activity is gone return without doing
     * anything.
     */
    private CmdHelper.CmdActionHandler cmdListener = new ActivityCmdListener(this);

    /**
     * Non-static inner class, so its callbacks read and change this activity's fields (webView,
     * work, progressBar, handler) directly.
     */
    private ActivityWebClient webClient = new ActivityWebClient(this, REQUEST_CODE_WEB);
    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout webContainer;

    /**
     * Two copies of the comment, like and share bar: the first set is used for regular works and
     * the "2" set for full-page works. bindListeners shows one of them, and refreshCounters writes
     * both sets so whichever is visible is current.
     */
    private View bottomLayout;
    private View messagesLayout;
    private TextView messagesCountView;
    private View likesLayout;
    private TextView likesCountView;
    private View shareButton;
    private TextView shareCountView;
    private View bottomLayout2;
    private View messagesLayout2;
    private TextView messagesCountView2;
    private View likesLayout2;
    private ImageView likeIconView;
    private TextView likesCountView2;
    private View shareTextView;
    private View copyView;

    /**
     * Pop-up menu holding the favorite and report buttons. Opened by the title bar's "more" view;
     * closed by touching it, by the back key or by choosing an item.
     */
    private View operateLayout;
    private View favoriteButton;
    private View reportButton;

    /**
     * Shared work model. It starts as the parcelled work or a blank one carrying only the number,
     * is replaced whole by MSG_DETAIL_LOADED, and is changed in place by like, favorite, share and
     * follow results.
     */
    private SocialWorksMode work;
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView followView;
    /**
     * Handler shared by the detail, favorite and auto-exit paths. likeWork creates its own
     * ActivityHolder per request and followAuthor uses a WeakMessageHandler, but their codes are
     * handled by the same onMessageReceived switch.
     */
    private final Handler handler = new BaseActivity.ActivityHolder(this);
    private final CmdHelper cmdHelper = new CmdHelper();

    /**
     * Cached user id. ensureLoggedIn reads only this value, so it is refreshed in onResume and
     * onUserChanged to follow logins made on other screens.
     */
    private String currentUid;

    /**
     * Cleared in onPause and set in onResume. The page's "music" call reads it to choose play or
     * pause.
     */
    private boolean pageVisible = true;

    private long browseStartTime;// 开始浏览时间
    /**
     * Set from the page's delete notice through setWorkInvalid. While true, checkWorkReady refuses
     * every action and refreshCounters hides the regular bottom bar.
     */
    private boolean workInvalid;// 本作品失效了

    /**
     * Guards loadWorkDetail. It is true while a detail request is in flight, and further calls are
     * dropped until that request's callback clears it.
     */
    private boolean commentLoading;
    /**
     * True while a favorite request is in flight. Both callbacks clear it, so a repeated tap is
     * ignored until the answer comes back.
     */
    private boolean favoriteInProgress;
    private boolean followInProgress;
    /**
     * Set when a WorkComment event arrives while the activity is inactive. onResume then clears it
     * and reloads the detail once.
     */
    private boolean refreshPending;//待更新

    /**
     * Non-zero only through launchWithSocialUrl, which then adds FLAG_ACTIVITY_NEW_TASK. It is
     * saved and restored with the instance state.
     */
    private int intentFrom;//从哪个路径进入

    /**
     * Last http or https URL handed to the WebView. MSG_DETAIL_LOADED compares it with the
     * server's social URL so that the same page is not loaded twice.
     */
    private String pendingUrl;

    /**
     * Kept so the current copy flow stays reachable while its requests run. Each copy replaces it,
     * and onDestroy drops it.
     */
    private TemplateEditHelper templateHelper;

    /**
     * Set by likeWork while a like request is pending and cleared by MSG_LIKE_DONE or
     * MSG_LIKE_FAILED. likeWork returns early while it is set, and checkWorkReady also reads it to
     * choose its toast before detail arrives.
     */
    private boolean detailLoading;
    private boolean detailLoaded;//详情数据已获取
    /**
     * Restored from EXTRA_ACTION and written back under the same key in onSaveInstanceState, so an
     * action still waiting for the detail survives recreation.
     */
    private int pendingAction;//详情数据获取完成后，要进行的操作

    /**
     * Built in onCreate: circular avatar with the default image for loading, empty URI and
     * failure, cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of the 4 bytes
     * of ARGB_8888.
     */
    private DisplayImageOptions avatarOptions;

    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    /**
     * Must run after initViews and initTitleBar, because it reads the view fields they fill. The
     * activity is the click listener for every button, and onClick dispatches on view id.
     */
    private void bindListeners() {
        cmdHelper.setListener(cmdListener);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        //评论、点赞、分享
        if (isFullPageWork()) {
            bottomLayout.setVisibility(View.GONE);
            bottomLayout2.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout2.setVisibility(View.GONE);
        }

        messagesLayout.setOnClickListener(this);
        likesLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        messagesLayout2.setOnClickListener(this);
        likesLayout2.setOnClickListener(this);
        shareTextView.setOnClickListener(this);

        copyView.setOnClickListener(this);
        if (work != null) {
            // Uses the copy type of the parcelled or blank model, which can differ from the
            // server's. MSG_DETAIL_LOADED applies the same rule again once the detail arrives.
            // INVISIBLE rather than GONE keeps the view's space in the bar.
            if (work.getCopyType()>0){
                copyView.setVisibility(View.VISIBLE);
            }else{
                copyView.setVisibility(View.INVISIBLE);
            }
        }

        if (nicknameView != null) {
            nicknameView.setOnClickListener(this);
        }
        if (avatarView != null) {
            avatarView.setOnClickListener(this);
        }

        //操作菜单
        if (operateLayout != null) {
            // Any touch on the menu overlay closes it. Returning false lets the view's normal
            // touch handling go on.
            operateLayout.setOnTouchListener(this::onTouchHideOperate);
        }
        if (reportButton != null) {
            reportButton.setOnClickListener(this);
        }
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(this);
        }

        webClient.attachFullScreenView(webView, (FrameLayout) findViewById(R.id.fullWebViewLayout));
    }

    /**
     * Touch callback for the menu overlay; it always hides the menu and never consumes the event.
     */
    private boolean onTouchHideOperate(View v, MotionEvent event) {
        setOperateLayoutVisible(false);
        return false;
    }

    /**
     * Title bar back button. Ignored when isDoubleClick reports a repeat; otherwise goes through
     * the same close handshake as the back key.
     */
    private void onBackClick(View view) {
        //点击返回
        if (isDoubleClick())return;
        handleBack();
    }

    /**
     * Title bar "more" button; opens the favorite and report menu unless isDoubleClick reports a
     * repeat.
     */
    private void onMoreClick(View view) {
        //点击更多
        if (isDoubleClick())return;
        setOperateLayoutVisible(true);
    }

    /**
     * With a WebView, the page is asked to close and MSG_AUTO_EXIT is armed after 120 ms.
     * onBackEvent then either cancels the exit (allow true) or exits at once (allow false); with
     * no answer the timer exits. removeMessages first keeps repeated presses from stacking several
     * timers.
     */
    private void handleBack() {
        if (webView != null) {
            handler.removeMessages(MSG_AUTO_EXIT);
            handler.sendEmptyMessageDelayed(MSG_AUTO_EXIT, EXIT_DELAY);
            CmdHelper.App2Js.sendClose(webView);
        } else {
            exitActivity();
        }
    }

    /**
     * Pushes the current comment count to the page after the detail has loaded. Does nothing while
     * `work` is null.
     */
    private void notifyWebViewWork() {
        if (work == null) {
            return;
        }
        CmdHelper.App2Js.sendCommentCount(webView, work.getCommentCount());
    }

    /**
     * Called by ActivityCmdListener.onWorkDeleted. refreshCounters applies the new flag to the
     * bottom bar straight away.
     */
    private void setWorkInvalid(boolean invalid) {
        workInvalid = invalid;
        refreshCounters();
    }

    /**
     * Null-safe; with no menu in the layout both opening and closing do nothing.
     */
    private void setOperateLayoutVisible(boolean visible) {
        if (operateLayout == null) {
            return;
        }
        if (visible) {
            operateLayout.setVisibility(View.VISIBLE);
        } else {
            operateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With no model it starts a detail load and returns. Copy type 0 means the feature is off for
     * this work; 1 and 2 start copying directly with that type; any other value lets the user
     * choose between 2 (all materials) and 1 (template and music only).
     */
    private void copyTemplate() {
        //复制模板
        if(work==null) {
            loadWorkDetail();
            return;
        }
        int copyType=work.getCopyType();
        if(copyType==0){
            showToast("本作品已禁止此功能");
            return;
        }
        if(copyType==1 || copyType==2){
            startTemplateEdit(copyType);
        }else {
            showChooseDialog();
        }
    }

    /**
     * 开始处理模板
     * @param copyType 复制方式
     */
    private void startTemplateEdit(int copyType) {
        // Builds a new helper for each copy, replacing any earlier one. The helper keeps this
        // activity and the copy type and runs the whole copy flow.
        templateHelper = new TemplateEditHelper(this, workNo,copyType);
        templateHelper.checkStorageAndCopy();
    }

    /**
     * Bottom sheet with the two copy choices and a cancel row, all routed to onDialogOptionClick.
     */
    private void showChooseDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = View.inflate(this, R.layout.grade_take_choose, null);
        ((TextView) (view.findViewById(R.id.txt_choose))).setText("使用全部素材");
        ((TextView) (view.findViewById(R.id.txt_take))).setText("仅使用同款模板和音乐");
        View.OnClickListener dialogOnClick = (v) -> onDialogOptionClick(dialog, v);
        view.findViewById(R.id.txt_choose).setOnClickListener(dialogOnClick);
        view.findViewById(R.id.txt_take).setOnClickListener(dialogOnClick);
        view.findViewById(R.id.txt_cancel).setOnClickListener(dialogOnClick);
        dialog.setContentView(view);
        View parent = (View) view.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // measure(0, 0) passes UNSPECIFIED specs, so the content reports its natural height. That
        // height is used as the peek height, so the sheet opens showing all of its rows.
        view.measure(0, 0);
        behavior.setPeekHeight(view.getMeasuredHeight());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // Pins the sheet to the top of its CoordinatorLayout parent, centred horizontally.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(params);
        dialog.show();
    }

    /**
     * The "all materials" row maps to copy type 2 and the "template and music only" row to 1. The
     * cancel row starts nothing, and every row closes the sheet.
     */
    private void onDialogOptionClick(BottomSheetDialog dialog, View view) {
        int id = view.getId();
        if (id == R.id.txt_choose) {
            startTemplateEdit(2);
        } else if (id == R.id.txt_take) {
            startTemplateEdit(1);
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Checks run in this order: valid work number, network, login, no request already in flight.
     * Only after all of them is the cover shown and the request sent.
     */
    private void toggleFavorite(SocialWorksMode detail) {
        //加入下载收藏夹
        if (detail == null || TextUtils.isEmpty(detail.getWorkNo())) {
            showToast("数据错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        if (!ensureLoggedIn()) return;
        if (favoriteInProgress) return;

        favoriteInProgress = true;
        showDefaultCover();
        ApiService apiService = new Retrofit.Builder().baseUrl("https://api.works.example/")
                .addConverterFactory(GsonConverterFactory.create()).client(OkHttpUtil.getClient()).build().create(ApiService.class);

        // The new state is the opposite of the current one. For example, isStow 1 with stowCount 5
        // sends isstow 0, and on success the count becomes 4 and isStow 0.
        int isStow = work.getIsStow() > 0 ? 0 : 1;
        Map<String, Object> map = DataHelper.createParams();
        String workNo = detail.getWorkNo();
        map.put("workno", workNo);
        map.put("isstow", isStow);
        apiService.addWorkStow(map).enqueue(new Callback<BaseResult>() {
            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                favoriteInProgress = false;
                AppLogger.printThrowable(t);
                Message.obtain(handler, MSG_FAVORITE_FAILED).sendToTarget();
            }

            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                favoriteInProgress = false;
                try {
                    BaseResult body = response.body();
                    if (body != null && body.isSuccess()) {
                        // `work` can be replaced by a detail reload while the request runs, so the
                        // local count and flag change only if the model still has the same work
                        // number.
                        if (work != null && workNo.equals(work.getWorkNo())) {
                            work.setStowCount(work.getStowCount() + (isStow > 0 ? 1 : -1));
                            work.setIsStow(isStow);
                        }
                        // Other screens learn of the change through the FavoriteWorks action.
                        // MSG_FAVORITE_DONE then removes the cover and refreshes the menu button.
                        EventMessage.postAction("FavoriteWorks");
                        Message.obtain(handler, MSG_FAVORITE_DONE, workNo).sendToTarget();
                    } else {
                        // The server's description, when present, travels as msg.obj.
                        // showObjectToast shows it in the MSG_FAVORITE_FAILED branch.
                        String error = body != null ? body.getResultDesc() : null;
                        Message.obtain(handler, MSG_FAVORITE_FAILED, error).sendToTarget();
                    }
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                    Message.obtain(handler, MSG_FAVORITE_FAILED).sendToTarget();
                }
            }
        });
    }

    /**
     * 检查作品数据是否可用
     */
    private boolean checkWorkReady() {
        if (work == null || TextUtils.isEmpty(work.getWorkNo())) {
            showToast("出错了!");
            return false;
        }
        if (!detailLoaded){
            if (detailLoading){
                showToast("数据获取中!");
            }else {
                showToast("数据获取失败!");
            }
            return false;
        }
        if (workInvalid || work.isInvalid()) {
            showToast("作品已失效!");
            return false;
        }
        return true;
    }

    /**
     * 确保已登录
     */
    private boolean ensureLoggedIn() {
        if (TextUtils.isEmpty(currentUid)) {
            showToast("请先登录");
            goLogin();
            return false;
        }
        return true;
    }

    /**
     * Same as openCommentList except that it also requires login and passes true instead of false
     * as the fifth argument of CommentActivity.startForWork.
     */
    private void openComment() {
        if (!checkWorkReady()) return;
        if (!work.isCommentEnabled()) {
            showToast("未开启评论功能!");
            return;
        }
        if (!ensureLoggedIn()) return;
        CommentActivity.startForWork(this, work.getWorkNo(), work.getTitle(),work.getUserId(), true,work.isCommentEnabled(),work.getCommentCount());
    }

    /**
     * isLike is 1 to like and 0 to unlike. detailLoading doubles as the in-flight guard until
     * MSG_LIKE_DONE or MSG_LIKE_FAILED clears it. Unlike the other requests, the work number is
     * sent through DataHelper.encode.
     */
    private void likeWork(int isLike){
        if (!checkWorkReady()) return;
        if (detailLoading) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showToast("无法连接到网络");
            return;
        }
        detailLoading = true;
        Map<String, Object> map = DataHelper.createParams();
        map.put("workno", DataHelper.encode(work.getWorkNo()));
        map.put("islike", isLike);
        // Each like request gets a new ActivityHolder. Its MSG_LIKE_START, DONE and FAILED codes
        // are handled in onMessageReceived like the shared handler's codes.
        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);
        holder.sendEmptyMessage(MSG_LIKE_START);
        new Retrofit.Builder().baseUrl("https://api.works.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build().create(CommentApiService.class)
                .addLike(map)
                .enqueue(new Callback<ResultData<LikeResult>>() {
                    @Override
                    public void onFailure(Call<ResultData<LikeResult>> call, Throwable t) {
                        t.printStackTrace();
                        holder.sendEmptyMessage(MSG_LIKE_FAILED);
                    }

                    @Override
                    public void onResponse(Call<ResultData<LikeResult>> call, Response<ResultData<LikeResult>> response) {
                        try {
                            ResultData<LikeResult> body = response.body();
                            if (body != null && body.isSuccess() && body.data != null) {
                                holder.sendMessage(holder.obtainMessage(MSG_LIKE_DONE, body.data));
                            } else {
                                String msg = body != null ? body.getResultDesc() : null;
                                holder.sendMessage(holder.obtainMessage(MSG_LIKE_FAILED, msg));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            holder.sendEmptyMessage(MSG_LIKE_FAILED);
                        }
                    }
                });
    }

    /**
     * Re-fetches the whole work by its number. MSG_LOAD_START shows the cover; both callbacks send
     * MSG_LOAD_DONE before the result message, so the cover is gone before the result is applied.
     * Repeat calls are dropped while commentLoading is set.
     */
    private void loadWorkDetail() {
        if (work == null || TextUtils.isEmpty(work.getWorkNo())) {
            showToast("数据错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        if (commentLoading) {
            return;
        }
        commentLoading = true;

        handler.sendEmptyMessage(MSG_LOAD_START);
        // The converter uses CmdHelper.buildGson() rather than the default Gson, unlike the other
        // requests here.
        final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.works.example/")
                .addConverterFactory(GsonConverterFactory.create(CmdHelper.buildGson()))
                .client(OkHttpUtil.getClient()).build();

        SocialApi apiService= retrofit.create(SocialApi.class);
        Map<String, Object> map = DataHelper.createParams();
        map.put("workno", work.getWorkNo());

        apiService.getSocialWorkInfo(map).enqueue(new Callback<ResultData<SocialWorksMode>>() {
            @Override
            public void onFailure(Call<ResultData<SocialWorksMode>> call, Throwable t) {
                commentLoading = false;
                AppLogger.printThrowable(t);
                handler.sendEmptyMessage(MSG_LOAD_DONE);
                handler.sendEmptyMessage(MSG_DETAIL_FAILED);
            }

            @Override
            public void onResponse(Call<ResultData<SocialWorksMode>> call, Response<ResultData<SocialWorksMode>> response) {
                commentLoading = false;
                handler.sendEmptyMessage(MSG_LOAD_DONE);
                try {
                    ResultData<SocialWorksMode> body = response.body();
                    if (body != null && body.isSuccess() && body.data != null) {
                        // The parsed model replaces `work` whole in the MSG_DETAIL_LOADED branch.
                        // Fields changed locally since then, such as a share count raised by
                        // ShareReport, take the server's values.
                        handler.sendMessage(handler.obtainMessage(MSG_DETAIL_LOADED, body.data));
                    } else {
                        String msg = body != null ? body.getResultDesc() : null;
                        // A body with no data, or a failed result, ends up in MSG_DETAIL_FAILED.
                        // Its description is attached but not shown by that branch.
                        handler.sendMessage(handler.obtainMessage(MSG_DETAIL_FAILED, msg));
                    }
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                    handler.sendEmptyMessage(MSG_DETAIL_FAILED);
                }
            }
        });
    }

    /**
     * Opens the comment list without requiring login. It still needs the detail to be loaded and
     * comments to be enabled for the work.
     */
    private void openCommentList() {
        if (!checkWorkReady()) return;
        if (!work.isCommentEnabled()) {
            showToast("未开启评论功能!");
            return;
        }
        CommentActivity.startForWork(this, work.getWorkNo(), work.getTitle(), work.getUserId(),false,work.isCommentEnabled(),work.getCommentCount());
    }

    /**
     * Opens the report page in WebViewActivity. The work number and, when logged in, the user id
     * are appended as query parameters, and any exception is only logged.
     */
    private void reportWork() {
        //举报
        if (work == null || TextUtils.isEmpty(work.getWorkNo())) return;
        try {
            String url = "https://www.works.example/".concat("public/report?workno=").concat(work.getWorkNo());
            if (!TextUtils.isEmpty(currentUid)) {
                url = url.concat("&userid=").concat(currentUid);
            }
            WebViewActivity.openWeb(this, url, "举报");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The share text falls back to the title when the work has no share description. The
     * mini-program path is set on the same content object before it is passed to the dialog. The
     * share count rises only when a matching ShareReport event arrives.
     */
    private void shareWork() {
        //分享
        if (!checkWorkReady()) return;

        FragmentManager fm = getSupportFragmentManager();
        ShareHelper.WebContent content=new ShareHelper.WebContent(TextUtils.isEmpty(work.getShareDescription())?work.getTitle():work.getShareDescription(),
                work.getSharePic(),
                work.getShareTitle(),
                work.getShareUrl(),
                work.getWorkNo(),work.getMiniProgramImageUrl());
        DialogFragment dialog = ShareDialogFragment.newInstance(
                0,null,
                content.setMiniProgramPath(work.getMiniProgramPath()),true);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
        dialog.setCancelable(true);
        dialog.show(fm, ShareDialogFragment.class.getName());
    }

    /**
     * Calls openMainIfRoot before finishing; every exit path, including the delayed auto-exit,
     * goes through here.
     */
    private void exitActivity() {
        openMainIfRoot();
        finish();
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        // followAuthor's own success also posts this event, so a follow made here updates the
        // header both through this branch and through MSG_FOLLOW_DONE. Only events for the current
        // work's author are applied.
        if ("AuthorInfo".equals(event.getAction())) {//用户信息变更
            if (event.getData() instanceof AuthorBean) {
                AuthorBean author = (AuthorBean) event.getData();
                if (work != null && author.getOpenUid() != null && author.getOpenUid().equals(work.getUserId())) {
                    work.getAuthor().setFansCount(author.getFansCount());
                    work.getAuthor().setFollowState(author.getFollowState());
                    updateFollowButton(work.getAuthor().isFollowed());
                }
            }
        } else if ("ShareReport".equals(event.getAction())) {// 分享上报
            // Raises the share count by one when the event data equals this work's number, and
            // shows the counter even if it was zero before.
            if (event.getData() != null && work != null && event.getData().equals(work.getWorkNo())) {
                work.setShareCount(work.getShareCount() + 1L);
                if (shareCountView != null) {
                    shareCountView.setText(StringUtils.formatCount(work.getShareCount()));
                    shareCountView.setVisibility(View.VISIBLE);
                }
            }
        } else if ("SimilarSync".equals(event.getAction())) {
            finish();
        } else if ("WorkComment".equals(event.getAction())) {
            // mActive decides whether to reload now. If inactive, the reload is deferred to
            // onResume through refreshPending, so a comment posted on another screen shows up on
            // return.
            if (mActive){
                loadWorkDetail();
            }else {
                refreshPending = true;
            }
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Messages that arrive after finish() has been called are dropped, so late network results
        // never touch views of a closing activity.
        if (msg == null) return;
        if (isFinishing()) return;

        switch (msg.what) {
            case MSG_LOAD_START:
                showDefaultCover();
                break;
            case MSG_LOAD_DONE:
                removeCoverOnUi();
                break;
            case MSG_DETAIL_LOADED:
                // The server model becomes `work`. The menu's favorite button is updated first so
                // it shows the server's stow flag.
                detailLoaded = true;
                work = (SocialWorksMode) msg.obj;
                if (favoriteButton != null) {
                    favoriteButton.setSelected(work != null && work.getIsStow() > 0);
                }

                if (work != null) {
                    if (webView != null && !TextUtils.isEmpty(work.getSocialUrl())) {
                        if (!isSameUrlPath(pendingUrl, work.getSocialUrl())) {
                            loadSocialUrl(work.getSocialUrl());
                        }
                    }
                    notifyWebViewWork();
                    // A like requested at launch runs only for a logged-in user and only if the
                    // work is not liked yet. ensureLoggedIn may open the login screen instead.
                    if(WorkAction.ACTION_LIKE==pendingAction){
                        if(ensureLoggedIn()){
                            if (work != null && !work.isLiked()) {
                                //当前未点赞
                                likeWork(1);
                            }
                        }
                    }else if(WorkAction.ACTION_COMMENT==pendingAction){
                        openCommentList();
                    }
                    // Cleared in every case, so the launch action runs at most once even if the
                    // detail loads again.
                    pendingAction=WorkAction.ACTION_NONE;

                    if (copyView != null) {
                        if (work.getCopyType()>0){
                            copyView.setVisibility(View.VISIBLE);
                        }else{
                            copyView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Runs even when the server model is null; refreshCounters then returns at once.
                refreshCounters();
                break;
            case MSG_DETAIL_FAILED:
                // The toast shows only when no social page is available. If a page URL exists, the
                // page is already showing and the failure stays silent.
                detailLoaded = false;
                if (work == null || TextUtils.isEmpty(work.getSocialUrl())) {
                    showToast("获取数据失败!");
                }
                break;
            case MSG_LIKE_DONE:
                detailLoading = false;
                // The server's like state and count overwrite the local ones instead of adding to
                // them. A null result releases the guard but redraws nothing.
                if (msg.obj != null) {
                    LikeResult result = (LikeResult) msg.obj;
                    if (work != null) {
                        work.setLikeState(result.getLikeState());
                        work.setLikeCount(result.getLikeCount());
                    }
                    refreshCounters();
                }
                break;
            case MSG_LIKE_FAILED:
                detailLoading = false;
                // Releases the like guard and shows the server message, if there was one.
                showObjectToast(msg.obj);
                break;
            case MSG_AUTO_EXIT:
                exitActivity();
                break;
            case MSG_FAVORITE_DONE:
                removeCoverOnUi();
                // Reads the flag already updated in the favorite callback, so the toast says
                // "added" when isStow is now positive and "removed" otherwise.
                showToast(work != null && work.getIsStow() > 0 ? "收藏成功" : "取消收藏");
                if (favoriteButton != null) {
                    favoriteButton.setSelected(work != null && work.getIsStow() > 0);
                }
                break;
            case MSG_FAVORITE_FAILED:
                removeCoverOnUi();
                showObjectToast(msg.obj);
                break;
            case MSG_FOLLOW_DONE:
                // Shows the follow button for the author's updated state; the author object was
                // already changed in followAuthor's success callback.
                followInProgress = false;
                if (work != null && work.getAuthor() != null) {
                    updateFollowButton(work.getAuthor().isFollowed());
                }
                break;
            case MSG_FOLLOW_FAILED:
                followInProgress = false;
                showToast(msg.obj == null ? "出错了" : msg.obj.toString());
                break;
            default:
                break;
        }

    }

    /**
     * Draws the system bar background as solid white with dark status bar icons
     * (SYSTEM_UI_FLAG_LIGHT_STATUS_BAR). Used for regular works and when the page leaves
     * fullscreen.
     */
    private void setStatusBarTransparent() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Passes the whole model as a parcelable, so the header and counters can show before the
     * detail request returns. Does nothing for a null work or one without a number.
     */
    public static void launchWithWork(Context context, SocialWorksMode work) {
        if (work != null && !TextUtils.isEmpty(work.getWorkNo())) {
            Intent intent = new Intent(context, WorksDetailActivity.class);
            Bundle args = new Bundle(2);
            args.putString("KEY_WORK_NO", work.getWorkNo());
            args.putParcelable("KEY_WORK_DETAIL", work);
            intent.putExtras(args);
            context.startActivity(intent);
        }
    }

    /**
     * Launches by number only; the action is stored in pendingAction and carried out once the
     * detail arrives. A null context or empty number does nothing.
     */
    public static void launchWithAction(Context context, String workNo, int action) {
        if (context != null && !TextUtils.isEmpty(workNo)) {
            Intent intent = new Intent(context, WorksDetailActivity.class);
            Bundle args = new Bundle(2);
            args.putString("KEY_WORK_NO", workNo);
            args.putInt(EXTRA_ACTION, action);
            intent.putExtras(args);
            context.startActivity(intent);
        }
    }

    /**
     * The open uid is used by openAuthorPage: tapping an author whose id equals it finishes this
     * screen instead of opening that user's page.
     */
    public static void launchWithOpenUid(Context context, String workNo, String openUid) {
        if (context != null && !TextUtils.isEmpty(workNo)) {
            Intent intent = new Intent(context, WorksDetailActivity.class);
            Bundle args = new Bundle(2);
            args.putString("KEY_WORK_NO", workNo);
            args.putString("KEY_OPEN_UID", openUid);
            intent.putExtras(args);
            context.startActivity(intent);
        }
    }

    /**
     * Same as launchWithAction with ACTION_NONE.
     */
    public static void launchByNo(Context context, @WorkAction String workNo) {
        launchWithAction(context, workNo,WorkAction.ACTION_NONE);
    }

    /**
     * A positive intentFrom adds FLAG_ACTIVITY_NEW_TASK and is stored in the extras. The social
     * URL lets the page load before the detail arrives.
     */
    public static void launchWithSocialUrl(Context context, String workNo, String socialUrl,int intentFrom) {
        if (context != null && !TextUtils.isEmpty(workNo)) {
            Intent intent = new Intent(context, WorksDetailActivity.class);
            if (intentFrom>0) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Bundle args = new Bundle(4);
            args.putString("KEY_WORK_NO", workNo);
            args.putString(EXTRA_SOCIAL_URL, socialUrl);
            args.putInt("INTENT_FROM", intentFrom);
            intent.putExtras(args);
            context.startActivity(intent);
        }
    }

    /**
     * Redraws the header and both sets of counters from `work`. Counts above zero are shown
     * through StringUtils.formatCount; zero hides the count with INVISIBLE so the icons don't
     * move. An invalid work only hides the regular bottom bar and skips every count.
     */
    private void refreshCounters() {
        if (work == null) return;
        if (workInvalid){
            if(bottomLayout!=null && bottomLayout.getVisibility()==View.VISIBLE){
                bottomLayout.setVisibility(View.GONE);
            }
            return;
        }

        updateAuthorHeader();

        if (messagesCountView != null) {
            if (work.getCommentCount() > 0) {
                messagesCountView.setText(StringUtils.formatCount(work.getCommentCount()));
                messagesCountView.setVisibility(View.VISIBLE);
            } else {
                messagesCountView.setVisibility(View.INVISIBLE);
            }
        }
        if (likesLayout != null) {
            likesLayout.setSelected(work.isLiked());
        }
        if (likesCountView != null) {
            if (work.getLikeCount() > 0) {
                likesCountView.setText(StringUtils.formatCount(work.getLikeCount()));
                likesCountView.setVisibility(View.VISIBLE);
            } else {
                likesCountView.setVisibility(View.INVISIBLE);
            }
        }
        if (shareCountView != null) {
            if (work.getShareCount() > 0L) {
                shareCountView.setText(StringUtils.formatCount(work.getShareCount()));
                shareCountView.setVisibility(View.VISIBLE);
            } else {
                shareCountView.setVisibility(View.INVISIBLE);
            }
        }

        if (messagesCountView2 != null) {
            if (work.getCommentCount() > 0) {
                messagesCountView2.setText(StringUtils.formatCount(work.getCommentCount()));
                messagesCountView2.setVisibility(View.VISIBLE);
            } else {
                messagesCountView2.setVisibility(View.INVISIBLE);
            }
        }
        if (likesLayout2 != null) {
            if (likeIconView != null) {
                // The full-page like icon is tinted with the accent colour when liked and white
                // otherwise, on top of the layout's selected state.
                likeIconView.setImageTintList(ColorStateList.valueOf(work.isLiked() ? getResources().getColor(R.color.TextAccentPrimary) : Color.WHITE));

            }
            likesLayout2.setSelected(work.isLiked());
        }
        if (likesCountView2 != null) {
            if (work.getLikeCount() > 0) {
                likesCountView2.setText(StringUtils.formatCount(work.getLikeCount()));
                likesCountView2.setVisibility(View.VISIBLE);
            } else {
                likesCountView2.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // Volume keys change the music stream, show the system volume UI and play the
                // feedback sound. Returning true keeps the key from reaching the WebView or the
                // base class.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
            case KeyEvent.KEYCODE_BACK: {
                // mBackPressed is read and cleared at once, so each press acts once. An open menu
                // is closed first; otherwise the close handshake with the page starts.
                boolean mback = mBackPressed;
                mBackPressed = false;//事件只触发一次
                if (mback) {
                    if (operateLayout != null && operateLayout.getVisibility() == View.VISIBLE) {
                        setOperateLayoutVisible(false);
                    } else {
                        handleBack();
                    }
                }
                return true;
            }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Every button on the bars, the title bar and the menu lands here. Rapid repeats are filtered
     * out by isDoubleClick before the view id is checked.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        if (isDoubleClick()) return;
        int id = v.getId();
        if (id==R.id.btn_share||id==R.id.txt_share){
            shareWork();
        }else if (id==R.id.txt_copy){
            copyTemplate();
        }else if (id==R.id.edit_text_view){
            openComment();
        } else if (id==R.id.messages_layout || id==R.id.messages_layout2) {
            openCommentList();
        } else if (id==R.id.likes_layout||id == R.id.likes_layout2) {
            if (ensureLoggedIn()) {
                if (work != null) {
                    // Toggles the like: a liked work sends 0 and an unliked one sends 1. Login is
                    // checked before likeWork runs its own readiness checks.
                    likeWork(!work.isLiked()?1:0);
                }
            }
        } else if (id==R.id.img_avatar || id == R.id.txt_nickname) {
            // While FeatureFlags.isReviewMode() is true, avatar and nickname taps go to
            // onVipAvatarClick instead of the author page.
            if (FeatureFlags.isReviewMode()) {
                onVipAvatarClick();
            } else {
                openAuthorPage();
            }
        } else if (id==R.id.txt_follow) {
            followAuthor(work.getAuthor());
        } else if (id==R.id.btn_report) {
            setOperateLayoutVisible(false);
            reportWork();
        } else if (id==R.id.btn_favorite) {
            // The menu is closed before the action, so it does not stay open behind the cover or
            // the opened page.
            setOperateLayoutVisible(false);
            toggleFavorite(work);
        }
    }

    private void onVipAvatarClick() {

    }

    /**
     * Returns quietly when the author id is missing. If the author is the user from KEY_OPEN_UID
     * the screen finishes; otherwise UserActivity opens with the author model.
     */
    private void openAuthorPage() {
        if (work == null || TextUtils.isEmpty(work.getUserId())) return;
        if (work.getUserId().equals(openUid)) {
            finish();
            return;
        }
        UserActivity.start(this, work.getAuthor());
    }

    /**
     * Checks run in this order: no follow in flight, valid author, logged in (else login screen),
     * network. Unfollowing asks for confirmation first; following is sent at once. The third
     * argument passed to setUserFollow is the requested new state.
     */
    private void followAuthor(final AuthorBean author) {
        if (followInProgress) {
            return;
        }
        if (author == null || TextUtils.isEmpty(author.getOpenUid())) {
            showToast("数据错误!");
            return;
        }
        final String uid = Account.getUserId();
        if (TextUtils.isEmpty(uid)) {
            goLogin();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        // Result messages go through this WeakMessageHandler. Their codes MSG_FOLLOW_DONE and
        // MSG_FOLLOW_FAILED are handled in onMessageReceived.
        final WeakMessageHandler weakHandler = new WeakMessageHandler(this);
        SocialApiClient.FollowCallback callback = new SocialApiClient.FollowCallback() {
            @Override
            public void onStart() {
                // followInProgress is set in onStart, so the guard holds only from the moment
                // SocialApiClient reports that the request began.
                followInProgress = true;
                showDefaultCover();
            }

            @Override
            public void onSuccess(FollowResult followResult) {
                followInProgress = false;
                removeCoverOnUi();
                // The author object is changed in place before the event is posted. If it is the
                // work's author, the AuthorInfo branch finds the state already set.
                author.setFollowState(followResult.getFollowState());
                author.setFansCount(followResult.getFansCount());
                EventMessage event = new EventMessage("AuthorInfo", author);
                EventMessage.postEvent(event);

                Message done = Message.obtain(weakHandler, MSG_FOLLOW_DONE, followResult);
                done.sendToTarget();
            }

            @Override
            public void onError(int code, String error) {
                followInProgress = false;
                removeCoverOnUi();
                Message failed = Message.obtain(weakHandler, MSG_FOLLOW_FAILED, error);
                failed.sendToTarget();
            }
        };

        if (author.isFollowed()) {
            ConfirmDialog.ConfirmDialogListener dialogListener = new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    SocialApiClient.setUserFollow(uid, author.getOpenUid(), !author.isFollowed(), callback);
                }
            };
            ConfirmDialog dialog = new ConfirmDialog(this, "取消关注?", dialogListener);
            dialog.show();
        } else {
            SocialApiClient.setUserFollow(uid, author.getOpenUid(), !author.isFollowed(), callback);
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. Called when the page reports
     * that it entered fullscreen.
     */
    private void restoreSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Saved state wins over the intent, so a recreated activity keeps the model and pending
        // action it held. With neither bundle `work` stays null and the activity finishes below.
        Bundle args = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        readArguments(args);

        // readArguments always creates a model when there is a bundle, so this mainly catches a
        // missing or empty work number.
        if (work == null || TextUtils.isEmpty(work.getWorkNo())) {
            showToast("数据错误!");
            finish();
            return;
        }

        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avator_nologin)
                .showImageForEmptyUri(R.drawable.default_avator_nologin).showImageOnFail(R.drawable.default_avator_nologin).cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
                .displayer(new CircleBitmapDisplayer()).resetViewBeforeLoading(false).bitmapConfig(Bitmap.Config.RGB_565).build();

        setContentView(R.layout.activity_works_detail);
        // Black window background behind the WebView and bars.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        currentUid = Account.getUserId();

        // Order matters: the title bar fills the header fields, initViews creates the WebView and
        // bar views, bindListeners reads both, and setupWebView needs the WebView. cmdListener
        // gets the WebView only after it exists.
        initTitleBar();

        initViews();
        bindListeners();
        setupWebView();
        cmdListener.setPrefs(prefs)
                .setWebView(webView);

        // The model's own URL is preferred; socialUrl already falls back to the intent extra, so
        // the page can start loading before the detail request returns.
        if (!TextUtils.isEmpty(work.getSocialUrl())) {
            loadSocialUrl(work.getSocialUrl());
        } else if (!TextUtils.isEmpty(socialUrl)) {
            loadSocialUrl(socialUrl);
        }

        // Always requests the detail, even when the parcel was complete, so counters and flags
        // come from the server.
        loadWorkDetail();
    }

    private void initViews() {
        progressBar = findViewById(R.id.web_progress_bar);
        webContainer = findViewById(R.id.web_container);
        // The WebView is created with the application context and added to the container by code
        // with MATCH_PARENT in both directions, instead of coming from the layout. onDestroy
        // removes and destroys it through WebViewHelper.
        webView = new WebView(getApplicationContext());
        webContainer.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //评论、点赞、分享
        bottomLayout = findViewById(R.id.bottom_layout);
        messagesLayout = findViewById(R.id.messages_layout);
        messagesCountView = findViewById(R.id.txt_messages_count);
        likesLayout = findViewById(R.id.likes_layout);
        likesCountView = findViewById(R.id.txt_likes_count);
        shareButton = findViewById(R.id.btn_share);
        shareCountView = findViewById(R.id.txt_share_count);
        View editTextView = findViewById(R.id.edit_text_view);
        editTextView.setOnClickListener(this);

        bottomLayout2 = findViewById(R.id.bottom_layout2);
        messagesLayout2 = findViewById(R.id.messages_layout2);
        messagesCountView2 = findViewById(R.id.txt_messages_count2);
        likesLayout2 = findViewById(R.id.likes_layout2);
        likeIconView = findViewById(R.id.img_like2);
        likesCountView2 = findViewById(R.id.txt_likes_count2);
        shareTextView = findViewById(R.id.txt_share);
        copyView= findViewById(R.id.txt_copy);
        //操作菜单
        operateLayout = findViewById(R.id.operate_layout);
        // Menu buttons are looked up inside operateLayout; this line expects the layout to contain
        // it, while later code still checks the fields for null.
        favoriteButton = operateLayout.findViewById(R.id.btn_favorite);
        reportButton = operateLayout.findViewById(R.id.btn_report);
    }

    private void setupWebView() {
        WebViewHelper.initWebViewSetting(webView, webClient);
        // Enables the vertical scrollbar only for works whose product type is not printable, that
        // is, not the full-page layout.
        if (!WorksItem.isPrintableNo(WorksItem.productTypeFromWorkno(workNo))) {
            if (webView != null) {
                webView.setVerticalScrollBarEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The web client sees results first. Only results it does not claim go to the share SDK,
        // and then to the base class.
        WebViewHelper.WebViewCallback callback = webClient;
        if (callback != null && callback.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        try {
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            AppLogger.logThrowable(TAG, ex);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isAlbumWork() {
        return AppConstants.isMusicAlbumType(workType);
    }

    private boolean isPosterWork()  {
        return AppConstants.isTuwenType(workType);
    }

    private boolean isVideoWork()  {
        return AppConstants.isPhotobookType(workType);
    }

    private boolean isSlideWork()  {
        return AppConstants.isNamecardType(workType);
    }

    private boolean isMvWork() {
        return AppConstants.isMvAlbumType(workType);
    }

    /**
     * Full-page works get the black title bar, the "2" bottom bar, keep-screen-on while resumed
     * and ImmersionBar in onStart. Fullscreen changes from the page are ignored for them.
     */
    private boolean isFullPageWork() {
        return WorksItem.isPrintableNo(workType);
    }

    /**
     * Used by onSetAlbumInfo: the update events carry the work only when it has a source URL, and
     * null otherwise.
     */
    private boolean hasSourceUrl() {
        return work != null && !TextUtils.isEmpty(work.getSourceUrl());
    }

    private boolean isTextAlbum() {
        return AppConstants.isTextAlbumType(workType);
    }

    /**
     * 两个链接的主机和路径是否相同
     */
    private boolean isSameUrlPath(String url1, String url2) {
        if (!TextUtils.isEmpty(url1) && !TextUtils.isEmpty(url2)) {
            try {
                Uri uri1 = Uri.parse(url1);
                Uri uri2 = Uri.parse(url2);
                String host = uri1.getHost();
                String path = uri1.getPath();
                if (host != null && host.equals(uri2.getHost()) && path != null && path.equals(uri2.getPath())) {
                    return true;
                }
            } catch (Exception e) {
                AppLogger.logThrowable(TAG, e);
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and detached before the base class tears down. Clearing the
        // fields makes later null checks skip it, for example the posted music Runnable.
        WebViewHelper.destroyWebView(webView, webContainer);
        webView = null;
        templateHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys readArguments reads, so recreation restores the model, number, open
        // uid, entry path, URL and any pending action.
        if (work != null) {
            outState.putParcelable("KEY_WORK_DETAIL", work);
        }
        outState.putString("KEY_OPEN_UID", openUid);
        outState.putInt("INTENT_FROM",intentFrom);
        outState.putString(EXTRA_SOCIAL_URL, socialUrl);
        outState.putInt(EXTRA_ACTION, pendingAction);
        outState.putString("KEY_WORK_NO",workNo);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Pauses the page's music and the WebView, then reports how long the page was on screen.
        // For example, 95,400 ms since onResume is reported as 95 seconds.
        pageVisible = false;
        CmdHelper.App2Js.pauseMusic(webView);
        if (webView != null) {
            webView.onPause();
        }
        try {
            int seconds = (int) ((System.currentTimeMillis() - browseStartTime) / 1000L);
            AppConstants.AnalyticsEvents.onEvent(this, "social_works_browse", new HashMap<String, String>(), seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keep-screen-on is set in onResume for printable types and cleared here, so it applies
        // only while the page is in front.
        if (WorksItem.isPrintableNo(workType)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageVisible = true;
        if (webView != null) {
            webView.onResume();
        }
        // Music is resumed 200 ms after onResume, through the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CmdHelper.App2Js.playMusic(webView);
            }
        }, 200L);
        // Picks up logins or logouts made on other screens before any gated action runs.
        currentUid = Account.getUserId();

        browseStartTime = System.currentTimeMillis();
        // Carries out a reload deferred by a WorkComment event that arrived while the activity was
        // inactive.
        if (refreshPending) {
            refreshPending = false;
            loadWorkDetail();
        }
        if (WorksItem.isPrintableNo(workType)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Full-page works use a black ImmersionBar bar; the others use the white status bar.
        if (isFullPageWork()){
            applyImmersionBar();
        }else {
            setStatusBarTransparent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        AppConstants.logError(TAG, "onUserChanged");
        String uid = Account.getUserId();
        if (TextUtils.isEmpty(currentUid) && !TextUtils.isEmpty(uid)) {
            CmdHelper.App2Js.sendUserInfo(webView, null);
            currentUid = uid;
            loadWorkDetail();
        } else if (!TextUtils.equals(currentUid, uid)) {
            CmdHelper.App2Js.sendUserInfo(webView, null);
            currentUid = uid;
            loadWorkDetail();
        } else {
            currentUid = uid;
        }
    }

    /**
     * Only URLs that start with "http", in any letter case and so including https, are recorded in
     * pendingUrl. Other schemes are loaded but leave the earlier value for isSameUrlPath.
     */
    private void loadSocialUrl(String url) {
        if (webView != null && !isFinishing()) {
            if (!TextUtils.isEmpty(url)) {
                if (url.toLowerCase().startsWith("http")) {
                    pendingUrl = url;
                }
                AppUtils.loadUrl(webView, url);
            }
        }
    }

    /**
     * A missing parcel yields a blank model, so `work` is non-null whenever a bundle exists. The
     * number from "KEY_WORK_NO" always overwrites the model's own. Missing int keys read as 0,
     * which means no entry path and ACTION_NONE.
     */
    private void readArguments(Bundle args) {
        if (args == null) {
            return;
        }
        workNo = args.getString("KEY_WORK_NO");
        work = (SocialWorksMode) args.getParcelable("KEY_WORK_DETAIL");
        openUid = args.getString("KEY_OPEN_UID");
        if (work == null) {
            work = new SocialWorksMode();
        }
        work.setWorkNo(workNo);
        workType = WorksItem.productTypeFromWorkno(workNo);
        intentFrom = args.getInt("INTENT_FROM");

        socialUrl = work.getSocialUrl();
        if(TextUtils.isEmpty(socialUrl)) {
            socialUrl = args.getString(EXTRA_SOCIAL_URL);
        }
        pendingAction = args.getInt(EXTRA_ACTION);
    }

    /**
     * Black status bar with light icons, and fitsSystemWindows so the content starts below the
     * bar.
     */
    private void applyImmersionBar() {
        ImmersionBar mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.black);
        mImmersionBar.statusBarDarkFont(false);
        mImmersionBar.fitsSystemWindows(true);
        mImmersionBar.init();
    }

    /**
     * Returns early when the layout has no title bar. The avatar, nickname and follow fields then
     * stay null, and every later use checks for that.
     */
    private void initTitleBar() {
        View titleBarRoot = findViewById(R.id.title_bar_root);
        if (titleBarRoot == null) return;

        TextView backView = findViewById(R.id.txt_back);
        backView.setOnClickListener(this::onBackClick);

        ImageView moreView = findViewById(R.id.img_more);
        if (moreView != null) {
            moreView.setOnClickListener(this::onMoreClick);
        }
        avatarView = findViewById(R.id.img_avatar);
        nicknameView = findViewById(R.id.txt_nickname);
        followView = findViewById(R.id.txt_follow);
        if (avatarView != null) {
            avatarView.setOnClickListener(this);
        }
        if (nicknameView != null) {
            nicknameView.setOnClickListener(this);
        }
        if (followView != null) {
            followView.setOnClickListener(this);
            if (FeatureFlags.isReviewMode()) {
                followView.setVisibility(View.GONE);// 隐藏
            }
        }
        // Full-page works get a black bar with white back arrow, text, "more" icon and divider,
        // and the follow button gets its alternative background.
        if(isFullPageWork()){
            titleBarRoot.setBackgroundColor(Color.BLACK);
            backView.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
            if (nicknameView != null) {
                nicknameView.setTextColor(Color.WHITE);
            }
            if (followView != null) {
                followView.setTextColor(Color.WHITE);
                followView.setBackgroundResource(R.drawable.bg_frame_none_round_bg_text_accent);
            }
            if (moreView != null) {
                moreView.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
            View titleBarLine= findViewById(R.id.view_title_bar_line);
            if(titleBarLine!=null){
                titleBarLine.setBackgroundColor(Color.BLACK);
            }
        }
        // Fills the header from the parcelled author, when there is one, before the detail
        // arrives.
        updateAuthorHeader();
    }

    /**
     * In review mode the button is always hidden. Otherwise it shows "+关注" only while the author
     * is not followed and is hidden once followed, so unfollowing is never reached through this
     * button.
     */
    private void updateFollowButton(boolean isFollowed) {
        if (followView == null) return;
        if (FeatureFlags.isReviewMode()) {
            followView.setVisibility(View.GONE);
            return;
        }
        if (isFollowed) {
            followView.setSelected(false);
            followView.setVisibility(View.GONE);
        } else {
            followView.setSelected(true);
            followView.setText("+关注");
            followView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing without an author. Sets nickname and avatar, then the follow button;
     * refreshCounters calls it on every redraw.
     */
    private void updateAuthorHeader() {
        if (work == null || work.getAuthor() == null) return;
        if (nicknameView != null) {
            BaseActivity.setTextSafe(nicknameView, work.getAuthor().getNickname());
        }
        if (avatarView != null) {
            ImageLoader.getInstance().displayImage(work.getAuthor().getAvatar(), avatarView, avatarOptions);
        }
        updateFollowButton(work.getAuthor().isFollowed());
    }

    /**
     * 处理网页发来的命令
     */
    private static class ActivityCmdListener extends CmdHelper.CmdActionHandler {
        private final WeakReference<WorksDetailActivity> activityRef;

        ActivityCmdListener(@NonNull WorksDetailActivity activity) {
            super(activity);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFullscreenChange(int fullscreen) {
            WorksDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if(activity.isFullPageWork()){
                return;
            }
            if (fullscreen > 0) {
                activity.restoreSystemUi();
            } else {
                activity.setStatusBarTransparent();
            }
        }

        @Override
        public void onWorkDeleted(boolean deleted) {
            WorksDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.setWorkInvalid(deleted);
        }

        @Override
        public void onAddLike(@NonNull String workNo, long masterId, long detailId, boolean isLike) {
            WorksDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (!workNo.equals(activity.workNo)) {
                return;
            }
            if (!activity.ensureLoggedIn()) {
                return;
            }
            if (activity.work != null && activity.work.isLiked() == isLike) {
                return;
            }
            activity.likeWork(isLike ? 1 : 0);
        }

        @Override
        public void onSetAlbumInfo(String tags, String music, String desc) {
            WorksDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.work == null) {
                return;
            }
            if (!TextUtils.isEmpty(tags)) {
                activity.work.setTags(tags);
            }
            if (!TextUtils.isEmpty(desc)) {
                activity.work.setDescription(desc);
            }
            if (!TextUtils.isEmpty(music)) {
                activity.work.setMusic(music);
            }

            if (activity.isAlbumWork()) {
                EventMessage.postActionWithData("AlbumWorksUpdated", activity.hasSourceUrl() ? activity.work : null);
            } else if (activity.isMvWork()) {
                EventMessage.postActionWithData("MvAlbumUpdated", activity.hasSourceUrl() ? activity.work : null);
            } else if (activity.isTextAlbum()) {
                EventMessage.postActionWithData("TextAlbumUpdated", activity.hasSourceUrl() ? activity.work : null);
            }
        }

        @Override
        public void onShare(String url, String pic, String title, String desc, String action, String workNo, String picMini) {
            WorksDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.shareWork();
        }

        @Override
        public void onBackEvent(boolean allow) {
            WorksDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handler.removeMessages(MSG_AUTO_EXIT);
            if (!allow) {
                activity.handler.sendEmptyMessage(MSG_AUTO_EXIT);
            }
        }

        @Override
        public void onLogin() {
            WorksDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.ensureLoggedIn();
        }
    }

    /**
     * Inner class, so it updates this activity's progress bar and WebView and posts on its
     * handler. It is built before onCreate runs and reads views only inside callbacks.
     */
    private class ActivityWebClient extends WebViewHelper.WebViewCallback {
        /**
         * Set when an error page or load error is seen. The next onPageFinished clears the
         * WebView's back history, so going back does not land on the failed page.
         */
        private boolean pageNotFound;

        public ActivityWebClient(Activity activity, int requestCode) {
            super(activity, requestCode);
        }

        @Override
        public boolean shouldHandleError(String url) {
            if ("404 - 找不到文件或目录。".equals(url)) {
                pageNotFound = true;
                return true;
            }

            if (TextUtils.isEmpty(url) || work == null) {
                return false;
            }

            if (url.contains("xmsign")) {
                url = AppUtils.stripSignParam(url);
            }

            return url.equals(work.getSocialUrl());
        }

        @Override
        public void onTitleReceived(WebView view, String title) {
        }

        @Override
        public void onPageFinished(WebView view, String url, boolean canClose) {
            if (pageNotFound) {
                pageNotFound = false;
                if (webView != null) {
                    webView.clearHistory();
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar == null) return;
            if (newProgress >= 100) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onJsCommand(String json) {
            cmdHelper.doCmdList(json);
        }

        @Override
        public void onJsCall(String command, String data) {
            if (TextUtils.isEmpty(command)) return;
            if (command.equalsIgnoreCase("show")) {
                if (webView != null) {
                    loadSocialUrl(data);
                }
            } else if (command.equalsIgnoreCase("music")) {
                if (webView != null) {
                    if (pageVisible) {
                        CmdHelper.App2Js.playMusic(webView);
                    } else {
                        CmdHelper.App2Js.pauseMusic(webView);
                    }
                }
            }
        }

        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @Override
        public boolean shouldOverrideUrl(WebView view, final String url) {
            if (url == null) return true;
            handler.post(() -> openUrl(url, view));
            return true;
        }

        private void openUrl(String url, WebView view) {
            if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLogger.logThrowable(TAG, e);
                }
            } else if (!url.startsWith("kdcy-js-call://")) {
                AppUtils.loadUrl(view, url);
            }
        }

        @Override
        public void onLoadError() {
            if (webView != null && work != null) {
                String social = work.getSocialUrl();
                if (TextUtils.isEmpty(social)) return;
                if (webView != null) {
                    pageNotFound = true;
                    loadSocialUrl(social);
                }
            }
        }
    }

    /**
     * 复制同款：获取模板、下载素材并打开编辑页
     */
    public static class TemplateEditHelper {
        private static final int MSG_TEMPLATE_READY = 71;
        private static final int MSG_TEMPLATE_FAILED = 72;
        private static final int MSG_CANCEL_DOWNLOAD = 73;

        /**
         * Set in checkVipAndEdit so that onAdSkipped can mark this template as rewarded.
         */
        private String templateNo;
        private ProgressDialog2 progressDialog;
        private final BaseActivity activity;
        private WelcomeActivity.SplashAdProvider adCallback;
        /**
         * Coroutine job of the current material download. MSG_CANCEL_DOWNLOAD cancels it while
         * active, and onFinish clears it.
         */
        private Job downloadJob;
        private final String workNo;//作品编号
        private final String prodType;//没有，则为空
        private final int copyType;
        /**
         * loading guards the two detail fetches, copying guards requestCopy, and dirChecked limits
         * directory creation to once per helper.
         */
        private boolean loading;
        private boolean dirChecked;
        /**
         * Set when the reward ad fails. The next checkVipAndEdit then clears it and downloads once
         * without showing the ad dialog again.
         */
        private boolean rewardShown;
        private boolean copying;
        /**
         * Only two events change state: a failed ad sets rewardShown, and a skipped ad records the
         * template as rewarded in RewardAdManager, so later isRewarded checks pass. Neither event
         * restarts the download by itself.
         */
        private WelcomeActivity.AdEventListener adListener = new WelcomeActivity.AdEventListener() {
            @Override
            public void onAdPresent() {

            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailed(String s) {
                rewardShown = true;
            }

            @Override
            public void onAdClick() {

            }

            @Override
            public void onAdTick(long millisUntilFinished) {

            }

            @Override
            public void onAdDismissed() {

            }

            @Override
            public void onAdSkipped() {
                RewardAdManager.INSTANCE.markRewarded(prodType, templateNo);
            }

            @Override
            public void onAdExposure() {

            }
        };

        private final MessageReceiver messageHandler;
        private final WeakMessageHandler handler;

        /**
         * The product type comes from the work number in the same way as the activity's workType.
         * The receiver lambda is kept in a final field, so it stays reachable as long as the
         * helper does.
         */
        public TemplateEditHelper(BaseActivity activity, @NonNull String workNo, int copyType) {
            this.activity = activity;
            this.workNo = workNo;
            this.prodType = WorksItem.productTypeFromWorkno(workNo);
            this.copyType = copyType;
            this.messageHandler = (msg) -> handleMessage(activity, msg);
            this.handler = new WeakMessageHandler(messageHandler);
        }

        /**
         * Cancelling is posted as a message, so the job is cancelled and the dialog closed on the
         * handler's thread.
         */
        private void cancelDownload() {
            handler.sendEmptyMessage(MSG_CANCEL_DOWNLOAD);
        }

        /**
         * Consumes every key, including back, so the progress dialog can only be closed through
         * its cancel action, which calls cancelDownload.
         */
        private static boolean onKeyDismiss(DialogInterface dialog, int keyCode, KeyEvent event) {
            return true;
        }

        /**
         * Third-button callback of the reward dialog; it calls the activity's
         * checkLoginAndOpenWeb.
         */
        private void onRewardCancelled(String s, String s1) {
            activity.checkLoginAndOpenWeb();
        }

        private void dismissProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        /**
         * Replaces any open dialog with a new non-cancellable one whose cancel action calls
         * cancelDownload. spinner is passed to setShowProgress.
         */
        private void showProgress(boolean spinner) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog2(activity, 100
                    , "","正在处理中...",""
                    ,()->cancelDownload());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setShowProgress(spinner);
            progressDialog.setOnKeyListener((dialog, keyCode, event) -> onKeyDismiss(dialog, keyCode,event));
            progressDialog.setOnCancelListener(DialogInterface::dismiss);
            progressDialog.show();
        }

        /**
         * The third message is spanned red and underlined. Confirming gets the welcome ad provider
         * the first time and preloads it with adListener; cancelling does nothing.
         */
        private void showAdRewardDialog() {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("开通会员，免广告使用");
            sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new UnderlineSpan(), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            CustomDialogFragment.showWithThirdMessage(activity.getSupportFragmentManager(), "看广告免费用"
                    , "精品模板，支持看广告后免费使用，不花钱！"
                    , new SpannedString(sb), "取消", "确定", new CustomDialogFragment.OnDialogButtonListener() {
                        @Override
                        public void onOkClicked(String s, String s1) {
                            if (adCallback == null) {
                                adCallback = AppConstants.getWelcomeAd();
                            }
                            adCallback.preloadAd(activity, adListener);
                        }

                        @Override
                        public void onCancelClicked(String s, String s1) {

                        }
                    }
                    , (s, s1) -> onRewardCancelled(s, s1));
        }

        private void updateProgress(int index, int total) {
            if (progressDialog == null) return;
            // Integer percentage. For example, index 3 of 8 gives 300 / 8 = 37. A total of 0 or
            // less divides by 100 instead, so index 3 then gives 3.
            progressDialog.setProgress(index * 100 / (total <= 0 ? 100 : total), "处理中...");
        }

        /**
         * 从网络获取配套图文
         */
        private void fetchMouldItem(@NonNull final SimilarTemplate template,String workNo,String templateNo, final boolean showUi) {
            if (TextUtils.isEmpty(templateNo)) {
                activity.showToast("数据错误!");
                return;
            }
            if (loading) {
                return;
            }
            loading = true;
            if (showUi) {
                activity.showDefaultCover();
            }
            CallbackDispatcher<MouldItem> helper = new CallbackDispatcher<>(new ResponseCallback<MouldItem>() {
                @Override
                public void onEmpty() {

                }

                @Override
                public void onError(int code, String message) {
                    activity.removeCoverOnUi();
                    loading = false;
                    activity.showObjectToast(message);
                }

                @Override
                public void onListSuccess(List<MouldItem> list) {
                    activity.removeCoverOnUi();
                    loading = false;
                }

                @Override
                public void onSuccess(MouldItem data) {
                    activity.removeCoverOnUi();
                    loading = false;
                    if (data != null) {
                        checkVipAndEdit(template,workNo,null,data);
                    } else {
                        activity.showToast("获取模板数据失败!");
                    }
                }
            });

            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.works.example/")
                    .addConverterFactory(GsonConverterFactory.create()).client(OkHttpUtil.getClient()).build();
            TemplateApiService apiService = retrofit.create(TemplateApiService.class);
            Map<String, Object> map = DataHelper.createParams();
            map.put("templateno", templateNo);
            // The product type is sent only when the work number yields one.
            if (!TextUtils.isEmpty(prodType)) {
                map.put("prodtype", prodType);
            }
            try {
                apiService.getMouldItem(map)
                        .enqueue(new Callback<ResultData<MouldItem>>() {
                            @Override
                            public void onFailure(Call<ResultData<MouldItem>> call, Throwable t) {
                                t.printStackTrace();
                                helper.postError(1, null);
                            }

                            @Override
                            public void onResponse(Call<ResultData<MouldItem>> call, Response<ResultData<MouldItem>> response) {
                                helper.handleResult(response.body());
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                helper.postError(1, null);
            }
        }

        /**
         * 从网络获取图册模板
         */
        private void fetchTemplateDetail(@NonNull final SimilarTemplate template, String workNo, String templateNo, final boolean showUi) {
            if (TextUtils.isEmpty(templateNo)) {
                activity.showToast("数据错误!");
                return;
            }
            if (loading) {
                return;
            }
            loading = true;
            if (showUi) {
                activity.showDefaultCover();
            }
            CallbackDispatcher<TemplateDetail> helper = new CallbackDispatcher<>(new ResponseCallback<TemplateDetail>() {
                @Override
                public void onEmpty() {

                }

                @Override
                public void onError(int code, String message) {
                    activity.removeCoverOnUi();
                    loading = false;
                    activity.showObjectToast(message);
                }

                @Override
                public void onListSuccess(List<TemplateDetail> list) {
                    activity.removeCoverOnUi();
                    loading = false;
                }

                @Override
                public void onSuccess(TemplateDetail data) {
                    activity.removeCoverOnUi();
                    loading = false;
                    if (data != null) {
                        checkVipAndEdit(template,workNo,data,null);
                    } else {
                        activity.showToast("获取模板数据失败!");
                    }
                }
            });

            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.works.example/")
                    .addConverterFactory(GsonConverterFactory.create()).client(OkHttpUtil.getClient()).build();
            TextAlbumApi apiService = retrofit.create(TextAlbumApi.class);
            Map<String, Object> map = DataHelper.createParams();
            map.put("templateno", templateNo);
            if (!TextUtils.isEmpty(prodType)) {
                map.put("prodtype", prodType);
            }
            try {
                apiService.getTemplateInfo(map)
                        .enqueue(new Callback<ResultData<TemplateDetail>>() {
                            @Override
                            public void onFailure(Call<ResultData<TemplateDetail>> call, Throwable t) {
                                t.printStackTrace();
                                helper.postError(1, null);
                            }

                            @Override
                            public void onResponse(Call<ResultData<TemplateDetail>> call, Response<ResultData<TemplateDetail>> response) {
                                helper.handleResult(response.body());
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                helper.postError(1, null);
            }
        }

        private boolean isAlbumType() {
            return AppConstants.isMusicAlbumType(prodType);
        }

        private boolean isArticleType() {
            return AppConstants.isTuwenType(prodType);
        }

        private boolean isSimilarWorkType() {
            return AppConstants.isMvAlbumType(prodType);
        }

        private boolean isTextAlbumType() {
            return AppConstants.isTextAlbumType(prodType);
        }

        /**
         * MSG_TEMPLATE_READY continues with the returned template, MSG_TEMPLATE_FAILED shows the
         * server message, and MSG_CANCEL_DOWNLOAD stops the job and closes the dialog. Both
         * template results first remove the cover shown by requestCopy.
         */
        private void handleMessage(BaseActivity activity, Message msg) {
            if (msg == null) return;
            switch (msg.what) {
                case MSG_TEMPLATE_READY:
                    activity.removeCoverOnUi();
                    handleTemplateLoaded((SimilarTemplate) msg.obj, workNo);
                    break;
                case MSG_TEMPLATE_FAILED:
                    activity.removeCoverOnUi();
                    activity.showObjectToast(msg.obj);
                    break;
                case MSG_CANCEL_DOWNLOAD:
                    if (downloadJob != null && downloadJob.isActive()) {
                        downloadJob.cancel(new CancellationException("取消下载"));
                        downloadJob=null;
                    }
                    dismissProgress();
                    activity.showToast("已取消");
                    break;
                default:
                    break;
            }
        }

        /**
         * Needs a template number. For the MV album type it also needs music with an id above 0 or
         * a non-empty URL; for example, id 0 with an empty URL stops here.
         */
        private void handleTemplateLoaded(SimilarTemplate template, String workNo) {
            if (template == null) return;
            String templateNo= template.getTemplateNo();
            if (TextUtils.isEmpty(templateNo)) {
                activity.showToast("模板数据错误!");
                return;
            }
            if (isSimilarWorkType()) {
                MusicCategory.Music music = template.getMusic();
                if (music == null || (music.getId() <= 0L && TextUtils.isEmpty(music.getUrl()))) {
                    activity.showToast("音乐数据错误!");
                    return;
                }
            }
            if(isTextAlbumType()){
                fetchTemplateDetail(template,workNo,templateNo,true);
            }else{
                fetchMouldItem(template,workNo,templateNo,true);
            }

        }

        /**
         * 检查存储空间后请求复制
         */
        public void checkStorageAndCopy() {
            File dir = ArticleDraftManager.getSimilarTempDir(activity);
            if (!dirChecked) {
                dirChecked = true;//只检测一次
                FileUtil.makeDirs(dir);
            }
            if (!AppUtils.hasFreeSpace(dir, 50)) {
                activity.showToastLong("存储空间不足!");
                return;
            }
            requestCopy();
        }

        /**
         * Dropped while a copy request is in flight. Without a logged-in user it opens the login
         * screen, and without a network it shows a toast. The server's copyWork answer is handled
         * through handleMessage.
         */
        private void requestCopy() {
            if (copying) return;
            if (TextUtils.isEmpty(Account.getUserId())) {
                LoginActivity.start(activity);
                return;
            }
            if (!BApp.isNetworkAvailable()) {
                activity.showToast("无法连接到网络!");
                return;
            }

            copying = true;
            activity.showDefaultCover();
            Map<String, Object> map = DataHelper.createParams();
            map.put("workno", workNo);
            map.put("copytype", copyType);
            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.works.example/")
                    .addConverterFactory(GsonConverterFactory.create()).client(OkHttpUtil.getClient()).build();
            SocialApi apiService = retrofit.create(SocialApi.class);
            apiService.copyWork(map).enqueue(new Callback<ResultData<SimilarTemplate>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<SimilarTemplate>> call, @NonNull Throwable t) {
                    copying = false;
                    t.printStackTrace();
                    handler.sendEmptyMessage(MSG_TEMPLATE_FAILED);
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<SimilarTemplate>> call, @NonNull Response<ResultData<SimilarTemplate>> response) {
                    copying = false;
                    try {
                        ResultData<SimilarTemplate> body = response.body();
                        if (body != null && body.isSuccess() && body.data != null) {
                            handler.sendMessage(handler.obtainMessage(MSG_TEMPLATE_READY, body.data));
                        } else {
                            String msg = body != null ? body.getResultDesc() : null;
                            handler.sendMessage(handler.obtainMessage(MSG_TEMPLATE_FAILED, msg));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(MSG_TEMPLATE_FAILED);
                    }
                }
            });
        }

        /**
         * 下载模板素材，完成后打开编辑页
         */
        private void downloadResources(@NonNull SimilarTemplate template, String workNo, TemplateDetail template2, MouldItem template3) {
            boolean fullPage= template2!=null && !template2.isSolid();
            downloadJob = SimilarWorkHelper.instance.download(template, ArticleDraftManager.getSimilarTempDir(activity),
                    fullPage, new SimilarWorkHelper.ProgressListener() {
                        @Override
                        public void onProgress(int index, int total) {
                            AppLogger.logDebug(TAG, "downloadProgress:" + index + "/" + total);
                            updateProgress(index, total);
                        }

                        @Override
                        public void onStart() {
                            AppLogger.logDebug(TAG, "downloadBegin");
                            showProgress(true);
                        }

                        @Override
                        public void onFinish(boolean success) {
                            AppLogger.logDebug(TAG, "downloadEnd:" + success);
                            downloadJob = null;
                            dismissProgress();
                            if (success) {
                                openEditor(template, workNo,template2);
                            } else {
                                activity.showToastLong("处理失败!");
                            }
                        }
                    });
        }

        /**
         * 检查VIP或广告条件，满足后下载
         */
        private void checkVipAndEdit(@NonNull final SimilarTemplate template, final String workNo, TemplateDetail template2, MouldItem template3) {
            templateNo = template.getTemplateNo();
            int vipLevel=0;
            int rewardCount=0;
            if (template2!=null) {
                vipLevel= template2.getVipLevel();
                rewardCount=template2.getAdLevel();
            } else if (template3!=null) {
                vipLevel=template3.getVipLevel();
                rewardCount=template3.getAdLevel();
            }

            if (vipLevel > 0) {
                final int requiredLevel = vipLevel;
                AccountManager.getInstance().requestAccount(new AccountManager.AccountListener() {
                    @Override
                    public void onError() {
                        activity.showToast("出错了!");
                    }

                    @Override
                    public void onSuccess3(Account account) {
                        if (account == null) {
                            LoginActivity.start(activity);
                            return;
                        }

                        if (account.getVipRank() < requiredLevel) {
                            activity.showMembershipDialog("VIP模板，开通会员即可使用", account.getVipUrl());
                            return;
                        }
                        downloadResources(template, workNo, template2,template3);
                    }
                });
            } else if (rewardCount>0 ) {
                // 需要看广告付费的
                if (AccountManager.getInstance().isFullyRegistered()||!AppConstants.isAdEnabled()||AppConstants.getWelcomeAd()==null
                        ||RewardAdManager.INSTANCE.isRewarded(prodType,template.getTemplateNo())) {
                    downloadResources(template, workNo, template2,template3);
                    return;
                }
                //仅值得限制的类型：图册、电子相册、同款模板
                if(isAlbumType() || isTextAlbumType() || isSimilarWorkType()) {
                    if (!BApp.isNetworkAvailable()) {
                        activity.showToast("无法连接到网络!");
                        return;
                    }
                    if (rewardShown) {
                        rewardShown = false;
                        downloadResources(template, workNo, template2,template3);
                        return;
                    }
                    showAdRewardDialog();
                    return;
                }
                downloadResources(template, workNo, template2,template3);
            } else {
                downloadResources(template, workNo, template2,template3);
            }
        }

        /**
         * 开始编辑流程
         */
        private void openEditor(@NonNull SimilarTemplate template, String workNo, TemplateDetail template2) {
            if(isTextAlbumType()){
                if(template2==null || TextUtils.isEmpty(template2.getTemplateData())) {
                    activity.showToast("模板数据错误!");
                    return;
                }
                TextAlbumContentEdit dataModel = buildTextAlbumEdit(template,template2);
                if (dataModel == null) {
                    activity.showToast("处理数据出错!");
                    return;
                }
                TextAlbumEditActivity.startSimilarCopy(activity, workNo, template2.getTemplateData(),
                        template2, dataModel, true);
                return;
            }
            if(isArticleType()){
                ArticleEditActivity.startFromTemplate(activity, template, workNo,
                        buildArticleModel(prodType, template));
                return;
            }
            if (!isAlbumType() && !isSimilarWorkType()) {
                activity.showToast("不支持!");
                return;
            }
            SimilarWorkEditActivity.startSimilarCopy(activity, prodType, template, workNo,
                    buildArticleModel(prodType, template),template.getEditMode());
        }

        /**
         * Builds a draft from the downloaded template: music, or an empty WorkMusic with id 0,
         * plus covers and one section per template section, with paths resolved inside the temp
         * directory.
         */
        private ArticleModel buildArticleModel(String prodType, @NonNull SimilarTemplate template) {
            ArticleModel model = new ArticleModel();
            model.setUserId(Account.getUserId());
            model.setTitle(template.getTitle());
            model.setProductType(prodType);
            model.setCreatetime(StringUtils.formatDateTime(new Date()));
            MusicCategory.Music music = template.getMusic();
            if (music != null) {
                model.setMusic(new ArticleModel.WorkMusic(music.getId(), music.getTitle(), music.getUrl(), music.getSongId()));
            } else {
                model.setMusic(new ArticleModel.WorkMusic(0L, null, null, null));
            }

            File dir = ArticleDraftManager.getSimilarTempDir(activity);

            //封面
            String cover = null;
            boolean hasCover=false;
            // The cover sets both cover fields. A front cover then replaces the origin cover, and
            // sets the cover only if there was none. With both present, localCover is the cover
            // and localOriginCover the front cover.
            if (!TextUtils.isEmpty(template.getCover())) {
                hasCover = true;
                cover = new File(dir, template.getCover()).getAbsolutePath();
                model.setLocalCover(cover);
                model.setLocalOriginCover(cover);
            }
            //前台封面
            if (!TextUtils.isEmpty(template.getFrontCover())) {
                cover = new File(dir, template.getFrontCover()).getAbsolutePath();
                if (!hasCover) {
                    hasCover = true;
                    model.setLocalCover(cover);
                }
                model.setLocalOriginCover(cover);
            }

            ArrayList<SectionModel> list = new ArrayList<>();
            List<SimilarTemplate.SectionItem> items = template.getSections();
            if (items != null) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    SimilarTemplate.SectionItem item = items.get(i);
                    String image = null;
                    if (!TextUtils.isEmpty(item.getImage())) {
                        image = new File(dir, item.getImage()).getAbsolutePath();
                    }
                    ReqSyncWork.Video video = item.getVideo();
                    ReqSyncWork.Location location = item.getLocation();
                    // A section with video data and a video file becomes a video section with the
                    // image as its thumbnail. Otherwise a location with lat and lng becomes a
                    // location section; a coordinate that fails to parse drops that section.
                    // Anything else becomes a plain image section carrying its index.
                    if (video != null && !TextUtils.isEmpty(item.getVideoFile())) {
                        String video_local = new File(dir, item.getVideoFile()).getAbsolutePath();
                        SectionModel value = new SectionModel();
                        value.setVideoPath(video_local);
                        value.setVideoThumbPath(image);
                        value.setVideoThirdType(video.thirdtype);
                        value.setText(item.getText());
                        list.add(value);
                    } else if (location != null && !TextUtils.isEmpty(location.lat) && !TextUtils.isEmpty(location.lng)) {
                        try {
                            SectionModel value = new SectionModel();
                            value.setLocationName(location.name);
                            value.setAddress(location.addr);
                            value.setLatitude(Double.parseDouble(location.lat));
                            value.setLongitude(Double.parseDouble(location.lng));
                            value.setLocationPicPath(image);
                            value.setText(item.getText());
                            list.add(value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        list.add(new SectionModel(image, i, item.getText()));
                    }
                    // Without any template cover, the first section that has an image supplies
                    // both cover fields.
                    if (!hasCover && image != null) {
                        hasCover = true;
                        model.setLocalCover(image);
                        model.setLocalOriginCover(image);
                    }

                }
            }
            model.setDraftContents(list);
            return model;
        }

        /**
         * 构造电子相册可编辑模板
         */
        private TextAlbumContentEdit buildTextAlbumEdit(@NonNull SimilarTemplate template, @NonNull TemplateDetail template2) {
            TextAlbumContentEdit dataModel=new TextAlbumContentEdit();
            dataModel.setId(AppUtils.newUuid());
            dataModel.setTitle(template.getTitle());
            File dir = ArticleDraftManager.getSimilarTempDir(activity);
            if (!TextUtils.isEmpty(template.getCover())) {
                dataModel.setCoverFile(new File(dir,template.getCover()).getAbsolutePath());
            }
            if (!TextUtils.isEmpty(template.getFrontCover())) {
                dataModel.setFrontCover(new File(dir,template.getFrontCover()).getAbsolutePath());
            }
            if(template.getMusic()!=null){
                MusicCategory.Music music=template.getMusic();
                dataModel.setMusic(new ArticleModel.WorkMusic(music.getId(), music.getTitle(), music.getUrl(), music.getSongId()));
            }else{
                dataModel.setMusic(new ArticleModel.WorkMusic(0L,null,null,null));
            }

            ArrayList<TextAlbumContentEdit.Page> pageList=new ArrayList<>();
            // With no sections the model is returned without setPages being called.
            if(template.getSections()==null) return dataModel;
            List<SimilarTemplate.SectionItem> items = template.getSections();
            boolean isSolid=template2.isSolid();
            for(SimilarTemplate.SectionItem item:items){
                List<TextAlbumContent.LinesBean> lines=item.getLines();
                SimilarTemplate.BackgroundItem bg=item.getBackground();
                TextAlbumContentEdit.Page page=new TextAlbumContentEdit.Page();
                TextAlbumContentEdit.BackgroundBean background=new TextAlbumContentEdit.BackgroundBean();
                if(bg!=null){
                    // For solid templates a page keeps its background image path. Otherwise it
                    // keeps only the background and text colours.
                    if(isSolid){
                        // 含有背景图
                        if(!TextUtils.isEmpty(bg.getImage())) {
                            background.setSourceFilePath(new File(dir, bg.getImage()).getAbsolutePath());
                        }
                    }else{
                        // 仅有背景色
                        background.setBackgroundColor(bg.getBackgroundColor());// 背景色
                        background.setTextColor(bg.getTextColor());// 文本色
                    }
                }
                page.setBackground(background);
                ArrayList<TextAlbumContentEdit.LinesBean> linesList=new ArrayList<>();
                if(lines!=null) {
                    for(TextAlbumContent.LinesBean lb:lines){
                        TextAlbumContentEdit.LinesBean line=new TextAlbumContentEdit.LinesBean();
                        line.setText(lb.getText());
                        linesList.add(line);
                    }
                }
                page.setLines(linesList);
                pageList.add(page);
            }
            dataModel.setPages(pageList);
            return dataModel;
        }
    }
}
