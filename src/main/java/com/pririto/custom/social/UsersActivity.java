/*
 * Shows one paged list chosen at launch by listType: followings, fans, group followers or a user
 * search (all as AuthorBean rows), or the visitors, likes or stows of one e-card (as FolderECard
 * rows). onCreate reads and checks the extras, builds the title bar and list, then loads the first
 * page unless it is a search. loadUserPage and loadEcardPage send Retrofit requests, and their
 * callbacks post Messages whose what codes onMessageReceived switches on to fill userList or
 * ecardList and refresh the adapter. A single loading flag is shared by both page loaders and by
 * toggleStow, so only one of those requests runs at a time. Follow and stow toggles update the row
 * in place, and follow changes are also broadcast as an "AuthorInfo" event.
 */
package com.pririto.custom.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.article.PhotoDetailFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.ecard.ECardListAdapter;
import com.pririto.custom.ecard.FolderECard;
import com.pririto.custom.product.RequestAddStow;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.EcardApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.SocialApi;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.FollowStateView;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One activity class serves every list type; listType is fixed once in onCreate, and only one of
 * the two adapters is attached to the list.
 */
public class UsersActivity extends BaseActivity {

    private static final String TAG = "UsersActivity";
    /**
     * Bundle keys shared by the start helpers, readExtras and onSaveInstanceState, so a recreated
     * activity reads back the same values it saved.
     */
    private static final String OPEN_UID_EXTRA = "EXTRA_OPEN_UID";
    private static final String GROUP_ID_EXTRA = "EXTRA_GROUP_ID";
    private static final String NICKNAME_EXTRA = "EXTRA_NICKNAME";
    private static final String WORKS_NO_EXTRA = "EXTRA_WORKS_NO";
    private static final String TYPE_EXTRA = "EXTRA_TYPE";

    /**
     * Message what codes for user pages. These, the follow codes (51, 52), the e-card codes
     * (101–103) and the stow codes (111, 112) all differ, so one switch in onMessageReceived can
     * tell every result apart.
     */
    private static final int WHAT_USERS_FIRST    = 41;
    private static final int WHAT_USERS_MORE     = 42;
    private static final int WHAT_USERS_ERROR    = 43;

    private static final int REQUEST_LOGIN       = 1;

    /**
     * User list types 1–4. Any other value, including the 0 returned when the extra is missing,
     * fails the check in onCreate.
     */
    public static final int TYPE_FOLLOWING = 1;
    public static final int TYPE_FANS = 2;
    public static final int TYPE_GROUP_FOLLOWERS = 3;
    public static final int TYPE_SEARCH = 4;


    private static final int WHAT_FOLLOW_OK    = 51;
    private static final int WHAT_FOLLOW_FAILED = 52;

    /**
     * E-card list types 11–13; isEcardType tests exactly these three values.
     */
    public static final int TYPE_VIEWED_ME = 11;
    public static final int TYPE_LIKED_ME  = 12;
    public static final int TYPE_FAVORITED_ME =  13;


    private static final int WHAT_ECARDS_FIRST    = 101;
    private static final int WHAT_ECARDS_MORE     = 102;
    private static final int WHAT_ECARDS_ERROR    = 103;

    /**
     * The user whose followings or fans are listed; loadUserPage sends it as "ta_openuid".
     */
    private String openUid;
    /**
     * Group id for TYPE_GROUP_FOLLOWERS; onCreate rejects the page unless it is greater than 0.
     */
    private long groupId;
    private int listType;
    private String nickname = "";

    /**
     * E-card number sent as "workno" in loadEcardPage; onCreate requires it for the three e-card
     * types.
     */
    private String ecardNo;

    /**
     * Account user id used as the request token in DataHelper.createParams. It is set in onCreate
     * and reread after a successful login and at the start of toggleStow.
     */
    private String token;
    /**
     * Open uid of the signed-in account; a row whose openUid equals it hides its follow button.
     */
    private String selfUid;

    private UserAdapter userAdapter = new UserAdapter();
    /**
     * Busy flag shared by loadUserPage, loadEcardPage and toggleStow. Each of these returns at
     * once while it is true. It is cleared in the request callbacks and again when the result
     * message is handled.
     */
    private boolean loading;

    /**
     * Set by the follow callback's onStart and cleared on success, error and both follow messages.
     * While it is set, toggleFollow ignores taps.
     */
    private boolean followBusy;


    /**
     * Keyword captured by submitSearch; loadUserPage refuses to search while it is empty.
     */
    private String searchKeyword;

    /**
     * Page size sent as "count". A reply shorter than this is taken as the last page, which
     * disables push-to-load-more.
     */
    private static final int PAGE_SIZE = 20;

    TextView emptyTipText;
    View emptyTipImage;

    View searchLayout;
    EditText searchEdit;

    PullLoadMoreRecyclerView listView;

    /**
     * The same list instance is handed to userAdapter by setBeans. Appending to it in
     * WHAT_USERS_MORE is therefore seen by the adapter without calling setBeans again.
     */
    private final List<AuthorBean> userList = new ArrayList<>();

    /**
     * Created in onCreate only for the three e-card types and null for the others. setupList and
     * the e-card message cases use it only on those types.
     */
    private ECardListAdapter ecardAdapter;

    /**
     * Loaded e-card rows. The key of the last one is the cursor that loadNextPage sends for the
     * next page.
     */
    private final List<FolderECard> ecardList = new ArrayList<>();

    private void clearPending() {
    }

    /**
     * Holds the row views and the bean last bound to the row. The click handlers read that bean so
     * that a recycled row reports its current item.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nickname, desc;
        FollowStateView followState;

        View followLayout;

        private AuthorBean bean;

        UserViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            avatar = itemView.findViewById(R.id.img_avatar);
            nickname = itemView.findViewById(R.id.txt_nickname);
            desc = itemView.findViewById(R.id.txt_desc);
            followLayout = itemView.findViewById(R.id.follow_layout);
            followState = itemView.findViewById(R.id.txt_follow);
        }
    }

    /**
     * Adapter for user rows. It reads from the list given to setBeans and forwards avatar, follow
     * and row taps to an ItemListener; with no listener set, taps do nothing.
     */
    class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<AuthorBean> beans;

        private ItemListener listener;

        /**
         * Avatar options: the same default drawable for loading, empty URI and failure, memory and
         * disk caching, a circular crop, and RGB_565 bitmaps, which use two bytes per pixel
         * instead of four.
         */
        private final DisplayImageOptions imageOptions;
        {
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_avator_nologin)
                    .showImageForEmptyUri(R.drawable.default_avator_nologin)
                    .showImageOnFail(R.drawable.default_avator_nologin)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .displayer(new CircleBitmapDisplayer())
                    .resetViewBeforeLoading(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Keeps the caller's list reference rather than a copy, so later changes to that list show
         * up once a notify call is made.
         */
        public void setBeans(List<AuthorBean> beans) {
            this.beans = beans;
        }

        public void setListener(ItemListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // Before the first page arrives, beans is null and the list shows no rows.
            return null == beans ? 0 : beans.size();
        }

        private void onAvatarClick(UserViewHolder holder, View v) {
            if (null != listener) {
                listener.onUserAvatarClick(holder.bean);
            }
        }

        private void onFollowClick(UserViewHolder holder, View v) {
            if (null != listener) {
                listener.onUserFollowClick(holder.bean);
            }
        }

        private void onItemClick(UserViewHolder holder, View v) {
            if (null != listener) {
                listener.onUserClick(holder.bean);
            }
        }

        /**
         * Finds the row with the same openUid and refreshes only that row. Nothing happens for a
         * null bean, a missing list or an empty uid, and only the first match is updated.
         */
        public void updateBean(AuthorBean bean) {
            if (null == bean || null == beans || TextUtils.isEmpty(bean.getOpenUid()) ) {
                return;
            }
            for (int i = 0; i < beans.size(); i++) {
                AuthorBean cur = beans.get(i);
                if (bean.getOpenUid().equals(cur.getOpenUid())) {
                    // When the event carries the very object held in the list, its fields already
                    // changed, so only the redraw is needed; otherwise the values are copied into
                    // the held instance.
                    if (cur != bean) {
                        cur.copyFrom(bean);
                    }
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates UserViewHolder
            // instances.
            UserViewHolder holder1 = (UserViewHolder) holder;
            AuthorBean bean = beans.get(position);
            holder1.bean = bean;

            ImageLoader.getInstance().displayImage(bean.getAvatar(), holder1.avatar, imageOptions);
            setTextSafe(holder1.nickname, bean.getNickname());
            setTextSafe(holder1.desc, bean.getSignature());

            // The signed-in user's own row gets no follow button. INVISIBLE keeps its space so
            // rows stay aligned, and the else branch restores visibility for recycled rows.
            if (null != selfUid && selfUid.equals(bean.getOpenUid())) {
                holder1.followState.setVisibility(View.INVISIBLE);
            }
            else {
                holder1.followState.setVisibility(View.VISIBLE);
                holder1.followState.setFollowState(bean.getFollowState());
            }

            // Listeners are set again on every bind; they capture the holder, whose bean field was
            // just updated, so they act on the item now shown.
            holder1.avatar.setOnClickListener(v -> onAvatarClick(holder1, v));
            holder1.followLayout.setOnClickListener(v -> onFollowClick(holder1, v));
            holder1.itemView.setOnClickListener(v -> onItemClick(holder1, v));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_user, parent, false);
            return new UserViewHolder(itemView);
        }
    }

    /**
     * Writes the new stow state into the matching loaded e-card, matched by id, and returns its
     * index, or -1 when the folder is null, the list is empty or no id matches. WHAT_STOW_OK uses
     * that index to choose between a one-row refresh and a full refresh.
     */
    private int updateFolderState(FolderECard folder, int state) {
        if (null != folder && !ecardList.isEmpty()) {
            for (int i = 0; i < ecardList.size(); i++) {
                FolderECard item = ecardList.get(i);
                if (item.getId() == folder.getId()) {
                    item.setStowState(state);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Follows or unfollows a user. It checks the busy flag, a non-empty uid, a login token and the
     * network, in that order. The target state is the opposite of bean.isFollowed(); unfollowing
     * asks for confirmation first.
     */
    private void toggleFollow(final AuthorBean bean) {
        if (followBusy) {
            return;
        }

        if (null == bean || TextUtils.isEmpty(bean.getOpenUid())) {
            showToast("数据错误!");
            return;
        }

        // Reads the token fresh from Account instead of the token field, so a login made elsewhere
        // is picked up; with no token it goes to login instead.
        final String token = Account.getUserId();
        if (TextUtils.isEmpty(token)) {
            goLogin();
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        // Follow results go to this handler as WHAT_FOLLOW_OK or WHAT_FOLLOW_FAILED, which
        // onMessageReceived handles along with the other codes.
        final WeakMessageHandler weakHandler = new WeakMessageHandler(this);
        final SocialApiClient.FollowCallback callback = new SocialApiClient.FollowCallback() {
            @Override
            public void onSuccess(FollowResult result) {
                followBusy = false;

                removeCoverOnUi();
                // The bean is changed in place, so the list row and any other holder of the same
                // instance see the new state and fans count.
                bean.setFollowState(result.getFollowState());
                bean.setFansCount(result.getFansCount());
                // Broadcasts the updated bean; onEventReceived in this and other open pages uses
                // it to refresh rows with the same openUid.
                EventMessage.postEvent(new EventMessage("AuthorInfo", bean));

                Message.obtain(weakHandler, WHAT_FOLLOW_OK, bean).sendToTarget();
            }

            @Override
            public void onError(int error, String msg) {
                followBusy = false;

                removeCoverOnUi();
                Message.obtain(weakHandler, WHAT_FOLLOW_FAILED, msg).sendToTarget();
            }

            @Override
            public void onStart() {
                followBusy = true;
                showDefaultCover();
            }
        };

        // Only an unfollow asks for confirmation; cancelling sends nothing. A follow request is
        // sent at once.
        if (bean.isFollowed()) {
            ConfirmDialog.ConfirmDialogListener confirmDialogListener = new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    // isFollowed() is read again when the user confirms, so the request still
                    // flips whatever state the bean has at that moment.
                    SocialApiClient.setUserFollow(token, bean.getOpenUid(), !bean.isFollowed(), callback);
                }
            };
            ConfirmDialog dialog = new ConfirmDialog(this, "取消关注?", confirmDialogListener);
            dialog.show();
        } else {
            SocialApiClient.setUserFollow(token, bean.getOpenUid(), !bean.isFollowed(), callback);
        }
    }

    /**
     * Adds or removes a stow on an e-card. It returns quietly for a null folder, an id of 0 or
     * less, or while another request holds the loading flag, and it needs the network and a token.
     */
    private void toggleStow(final FolderECard folder) {
        if (null == folder || folder.getId() <= 0) {
            return;
        }
        if (loading) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        // Refreshes the token field itself, so later page loads also use this value.
        token = Account.getUserId();
        if (TextUtils.isEmpty(token)) {
            goLogin();
            return;
        }

        loading = true;
        showDefaultCover();

        // A dedicated Gson with a date pattern is used for this request only; the page loaders use
        // the default converter.
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd hh:mm:ss")
                .create();
        final ApiService apiService = new Retrofit.Builder()
                .baseUrl("https://api.pririto.com/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build()
                .create(ApiService.class);

        // 0取消收藏，1收藏
        final int stowState = folder.isStowed() ? 0 : 1;
        // Example: a folder with isStowed() true sends 0 and, on success, updateFolderState stores
        // 0 on the matching list item.
        Call<BaseResult> call = apiService.addstow(new RequestAddStow("ecard", stowState, folder.getId(), token));

        // The result is posted as WHAT_STOW_OK or WHAT_STOW_FAILED, which onMessageReceived
        // handles along with the other codes.
        final ActivityHolder holder = new ActivityHolder(this);

        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                loading = false;

                try {
                    BaseResult result = response.body();

                    // A reply counts as success only with a body whose isSuccess() is true; an
                    // HTTP error gives a null body and takes the failure branch.
                    if (result != null && result.isSuccess()) {
                        int index = updateFolderState(folder, stowState);
                        Message.obtain(holder, WHAT_STOW_OK, index, 0, folder).sendToTarget();
                    } else {
                        // With no body, the failure message carries error number 1 and no
                        // description, so the toast falls back to the generic text.
                        int errorNO = 1;
                        String desc = null;
                        if (null != result) {
                            errorNO = result.getResult();
                            desc = result.getResultDesc();
                        }
                        Message.obtain(holder, WHAT_STOW_FAILED, errorNO, 0, desc).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while reading the reply becomes a plain failure message with
                    // no text.
                    Message.obtain(holder, WHAT_STOW_FAILED).sendToTarget();
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult> call, Throwable t) {
                // Network or conversion failure clears the busy flag so that later taps and page
                // loads are accepted again.
                t.printStackTrace();
                loading = false;
                Message.obtain(holder, WHAT_STOW_FAILED).sendToTarget();
            }
        });
    }

    /**
     * Stow what codes; arg1 of WHAT_STOW_OK carries the row index found by updateFolderState.
     */
    private static final int WHAT_STOW_OK = 111;
    private static final int WHAT_STOW_FAILED = 112;

    /**
     * Loads one page of e-card rows. lastKey 0 asks for the first page, which replaces the list; a
     * larger key asks for the rows after it, which are appended.
     */
    private void loadEcardPage(final long lastKey) {
        if (loading) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            listView.setPullLoadMoreCompleted();
            showNoNetworkToast();
            return;
        }
        // The cursor and page size go with the e-card number; the server pages by the key of the
        // last row already shown.
        Map<String, Object> params = DataHelper.createParams(token);
        params.put("key", lastKey);
        params.put("count", PAGE_SIZE);
        params.put("workno", ecardNo);

        final ActivityHolder holder = new ActivityHolder(this);

        final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.pririto.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        Call<ResultList<FolderECard>> call = null;
        final EcardApiService apiService = retrofit.create(EcardApiService.class);

        // The endpoint follows listType: visitors, likes or stows.
        if (TYPE_VIEWED_ME == listType) {
            call = apiService.getWorkVisitors(params);
        }
        else if (TYPE_LIKED_ME == listType) {
            call = apiService.getWorkLikes(params);
        }
        else if (TYPE_FAVORITED_ME == listType) {
            call = apiService.getWorkStows(params);
        }
        else {
            // A non-e-card type returns here before the loading flag is set, so it cannot leave
            // the page busy.
            return;
        }

        loading = true;

        // If the user pulled down, the refresh spinner is already showing; otherwise it is started
        // here so that loadFirstPage calls also show progress.
        if (!listView.isRefresh()) {
            listView.setRefreshing(true);
        }

        call.enqueue(new Callback<ResultList<FolderECard>>() {
            @Override
            public void onResponse(Call<ResultList<FolderECard>> call, Response<ResultList<FolderECard>> response) {
                loading = false;

                try {
                    final ResultList<FolderECard> result = response.body();
                    if (null != result && result.isSuccess() && null != result.list) {
                        // Example: loadNextPage passes the last row's key, say 57, so the reply is
                        // sent as WHAT_ECARDS_MORE and appended; a key of 0 sends
                        // WHAT_ECARDS_FIRST and replaces the list.
                        if (lastKey > 0) {
                            Message.obtain(holder, WHAT_ECARDS_MORE, result.list).sendToTarget();
                        }
                        else {
                            Message.obtain(holder, WHAT_ECARDS_FIRST, result.list).sendToTarget();
                        }
                    }
                    else {
                        String msg = result != null ? result.getResultDesc() : null;
                        // A failed or list-less reply reports the server description when there is
                        // one; onMessageReceived shows the generic text otherwise.
                        Message.obtain(holder, WHAT_ECARDS_ERROR, msg).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message.obtain(holder, WHAT_ECARDS_ERROR).sendToTarget();
                }
            }

            @Override
            public void onFailure(Call<ResultList<FolderECard>> call, Throwable t) {
                t.printStackTrace();
                loading = false;
                Message.obtain(holder, WHAT_ECARDS_ERROR).sendToTarget();
            }
        });
    }


    /**
     * Loads one page of users with the same cursor rule as loadEcardPage. Its request parameters
     * and endpoint depend on whether the page is a search, a group's followers, or one user's fans
     * or followings.
     */
    private void loadUserPage(final long lastKey) {
        if (loading) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            listView.setPullLoadMoreCompleted();
            showNoNetworkToast();
            return;
        }

        Map<String, Object> params = DataHelper.createParams(token);

        // Search sends the keyword, a group page sends "circleid", and the others send the user's
        // openUid. An empty keyword or uid ends the call here with a toast.
        if (isSearchType()) {
            if (TextUtils.isEmpty(searchKeyword)) {
                listView.setPullLoadMoreCompleted();
                showToast("请输入要搜索的用户昵称");
                return;
            }
            params.put("keyword", searchKeyword);
        } else if (isGroupFollowersType()) {
            params.put("circleid", groupId);
        } else {
            if (TextUtils.isEmpty(openUid)) {
                showToast("数据错误!");
                return;
            }
            params.put("ta_openuid", openUid);
        }

        // The busy flag is set only after every check passes, so the early returns leave the page
        // free to retry.
        loading = true;

        if (!listView.isRefresh()) {
            listView.setRefreshing(true);
        }

        // Cursor and page size are added for every user list type.
        params.put("key", lastKey);
        params.put("count", PAGE_SIZE);

        final ActivityHolder holder = new ActivityHolder(this);

        final Retrofit apiClient = new Retrofit.Builder().baseUrl("https://api.pririto.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        final SocialApi apiService = apiClient.create(SocialApi.class);

        // Fans use getUserFans and a search uses searchUsers; followings and group followers both
        // go to getUserFollowings.
        Call<ResultList<AuthorBean>> call = isFansType() ? apiService.getUserFans(params)
                : (isSearchType() ? apiService.searchUsers(params) : apiService.getUserFollowings(params));

        call.enqueue(new Callback<ResultList<AuthorBean>>() {
            @Override
            public void onResponse(Call<ResultList<AuthorBean>> call, Response<ResultList<AuthorBean>> response) {
                loading = false;

                try {
                    final ResultList<AuthorBean> result = response.body();
                    if (null != result && result.isSuccess() && null != result.list) {
                        // Same split as for e-cards: a key above 0 appends (WHAT_USERS_MORE) and 0
                        // replaces (WHAT_USERS_FIRST).
                        if (lastKey > 0) {
                            Message.obtain(holder, WHAT_USERS_MORE, result.list).sendToTarget();
                        }
                        else {
                            Message.obtain(holder, WHAT_USERS_FIRST, result.list).sendToTarget();
                        }
                    }
                    else {
                        String msg = result != null ? result.getResultDesc() : null;
                        Message.obtain(holder, WHAT_USERS_ERROR, msg).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message.obtain(holder, WHAT_USERS_ERROR).sendToTarget();
                }
            }

            @Override
            public void onFailure(Call<ResultList<AuthorBean>> call, Throwable t) {
                t.printStackTrace();
                loading = false;
                Message.obtain(holder, WHAT_USERS_ERROR).sendToTarget();
            }
        });
    }

    /**
     * Callbacks from UserAdapter; setupList supplies the only implementation, and each method gets
     * the bean bound to the tapped row.
     */
    public interface ItemListener {
        // 点击Item
        void onUserClick(AuthorBean bean);

        // 点击用户头像
        void onUserAvatarClick(AuthorBean bean);

        /**
         * Tap on the row's follow area; the activity checks login before toggling.
         */
        void onUserFollowClick(AuthorBean bean);
    }

    /**
     * Opens the e-card's URL in WebViewActivity, or shows an error toast when the card or its URL
     * is missing.
     */
    private void openEcardUrl(FolderECard card) {
        if (null == card || TextUtils.isEmpty(card.getUrl())) {
            showToast("数据错误!");
            return;
        }
        WebViewActivity.openDetail(UsersActivity.this, card.getUrl());
    }

    /**
     * Opens the tapped user's profile; rows without an openUid are ignored.
     */
    private void openUserProfile(AuthorBean bean) {
        if (null == bean || TextUtils.isEmpty(bean.getOpenUid())) {
            return;
        }
        UserActivity.start(UsersActivity.this, bean.getOpenUid(), 0, 0);
    }

    /**
     * Looks up the views from activity_users. It must run after setContentView, and before
     * setupTitleBar and setupList, which use these fields.
     */
    private void bindViews() {
        emptyTipText = findViewById(R.id.tipNoUserTextView);
        emptyTipImage = findViewById(R.id.tipNoUserImageView);

        searchLayout = findViewById(R.id.layout_search_root);

        searchEdit = findViewById(R.id.edit_search);

        listView = findViewById(R.id.data_list_layout);

        findViewById(R.id.btn_search).setOnClickListener(this::onViewClicked);
        findViewById(R.id.txt_back).setOnClickListener(this::onViewClicked);
    }

    /**
     * A recreated activity reads from its saved state and a fresh one from the intent extras; both
     * use the same keys, so either source gives the same fields.
     */
    private void readExtras(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if (null == bundle) {
            return;
        }

        openUid = bundle.getString(OPEN_UID_EXTRA);
        // Nickname defaults to an empty string so that the title concatenation never shows "null".
        nickname = bundle.getString(NICKNAME_EXTRA, "");
        groupId = bundle.getLong(GROUP_ID_EXTRA);
        listType = bundle.getInt(TYPE_EXTRA);
        // This literal key must match startWithEcard and onSaveInstanceState, which write the same
        // string.
        ecardNo= bundle.getString("EXTRA_ECART_NO");
    }

    /**
     * Wires the title bar's back button to exitPage and sets the title from listType. The three
     * user lists prefix the title with the nickname.
     */
    private void setupTitleBar() {
        final View backButton = findViewById(R.id.btn_titlebar_back);
        final TextView titleView = findViewById(R.id.tv_titlebar_title);

        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        switch (listType) {
            case TYPE_FOLLOWING:
                titleView.setText(nickname + "的关注");
                break;
            case TYPE_FANS:
                titleView.setText(nickname + "的粉丝");
                break;
            case TYPE_GROUP_FOLLOWERS:
                titleView.setText(nickname + "的关注者");
                break;
            case TYPE_SEARCH:
                titleView.setText("用户搜索");

                // Only the search type shows the search bar; the layout is otherwise left as
                // inflated.
                searchLayout.setVisibility(View.VISIBLE);

                break;

            case TYPE_VIEWED_ME:
                titleView.setText("谁访问了我");
                break;
            case TYPE_LIKED_ME:
                titleView.setText("谁赞了我");
                break;
            case TYPE_FAVORITED_ME:
                titleView.setText("谁收藏了我");
                break;
            default:
                break;
        }
    }

    /**
     * Configures the pull-to-refresh list and attaches either the e-card adapter or the user
     * adapter, with their click handlers, depending on listType.
     */
    private void setupList() {
        listView.setLinearLayout();
        int divH = getResources().getDimensionPixelSize(R.dimen.global_line_height);
        final ColorDividerDecoration divider = new ColorDividerDecoration(divH, true);

        listView.addItemDecoration(divider);
        listView.setPullRefreshEnable(true);
        // Loading more by pushing up starts disabled; the first-page handlers enable it only after
        // a full page of PAGE_SIZE rows arrives.
        listView.setPushRefreshEnable(false);
        listView.setFooterViewText("loading");
        listView.setOnPullLoadMoreListener(new LoadMoreListener());

        if (isEcardType()) {
            listView.setAdapter(ecardAdapter);
            ecardAdapter.setListener(new ECardListAdapter.ItemClickListener() {

                @Override
                public void onFavorite(FolderECard album) {
                    toggleStow(album);
                }

                @Override
                public void onMessage(FolderECard album) {

                }

                @Override
                public void onCall(FolderECard album) {

                }

                @Override
                public void onItemClick(FolderECard album) {
                    openEcardUrl(album);
                }
            });
        }
        else {
            listView.setAdapter(userAdapter);
            userAdapter.setListener(new ItemListener() {
                @Override
                public void onUserClick(AuthorBean bean) {
                    openUserProfile(bean);
                }

                @Override
                public void onUserAvatarClick(AuthorBean bean) {
                    if (null == bean || TextUtils.isEmpty(bean.getAvatar())) {
                        return;
                    }
                    showPhotoPreview(bean.getAvatar());
                }

                @Override
                public void onUserFollowClick(final AuthorBean bean) {
                    // A follow tap needs both the token and selfUid fields; without them it starts
                    // the login screen and sends nothing.
                    if (!ensureLogin()) {
                        return;
                    }
                    toggleFollow(bean);
                }
            });
        }

        // The keyboard's search action triggers the same search as the search button.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
    }

    private boolean isEcardType() {
        return TYPE_VIEWED_ME == listType || TYPE_LIKED_ME == listType || TYPE_FAVORITED_ME == listType;
    }

    /**
     * Checks the cached token and selfUid fields rather than Account. A successful login refreshes
     * them in onActivityResult, so the next tap passes.
     */
    private boolean ensureLogin () {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(selfUid)) {
            showToast("请先登录");
            startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
            return false;
        }
        return true;
    }

    private boolean isFansType() {
        return TYPE_FANS == listType;
    }
    private boolean isFollowingType() {
        return TYPE_FOLLOWING == listType;
    }
    private boolean isGroupFollowersType() {
        return TYPE_GROUP_FOLLOWERS == listType;
    }
    private boolean isSearchType() {
        return TYPE_SEARCH == listType;
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_SEARCH is consumed; other editor actions return false and keep their
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            return true;
        }
        return false;
    }

    /**
     * Continues from the key of the last loaded row. Example: with 40 user rows loaded, the key of
     * row 39 is sent; with no rows yet, it falls back to loading the first page.
     */
    private void loadNextPage() {
        if (isEcardType()) {
            if (ecardList.isEmpty()) {
                loadFirstPage();
                return;
            }
            loadEcardPage(ecardList.get(ecardList.size() - 1).getKey());
        }
        else {
            if (userList.isEmpty()) {
                loadFirstPage();
                return;
            }
            loadUserPage(userList.get(userList.size() - 1).getKey());
        }
    }

    /**
     * Calls openMainIfRoot before finishing; the invalid-extras path in onCreate also leaves
     * through here.
     */
    private void exitPage() {
        openMainIfRoot();
        finish();
    }

    /**
     * Both loaders treat key 0 as "first page", which replaces the current list.
     */
    private void loadFirstPage() {
        if (isEcardType()) {
            loadEcardPage(0);
        }
        else {
            loadUserPage(0);
        }
    }

    /**
     * The keyword is read from the box on every submit, so a new search always starts again from
     * key 0.
     */
    private void submitSearch() {
        searchKeyword = searchEdit.getText().toString();
        hideKeyboardFromFocus();
        loadUserPage(0);
    }

    /**
     * Shows the single avatar URL full screen in a PhotoDetailFragment dialog; an empty URL is
     * ignored.
     */
    private void showPhotoPreview(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        ArrayList<String> images = new ArrayList<>();
        images.add(url);
        DialogFragment detailFragment = PhotoDetailFragment.newInstance(images, null, url, false, false);
        detailFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        detailFragment.show(fragmentManager, PhotoDetailFragment.class.getName());
    }

    /**
     * Opens a list of the signed-in account's own data: its openUid and a fixed nickname. A
     * positive from adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an
     * activity.
     */
    public static void startWithType(Context context, int listType, int from) {
        if (null == context) {
            return;
        }
        String uid = Account.getOpenUid();
        Intent intent = new Intent(context, UsersActivity.class);
        if (from > 0) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = new Bundle(4);
        bundle.putString(OPEN_UID_EXTRA, uid);
        bundle.putString(NICKNAME_EXTRA, "我");
        bundle.putInt(TYPE_EXTRA, listType);

        bundle.putInt("INTENT_FROM", from);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Opens one of the e-card lists for the given e-card number; onCreate exits if the number is
     * empty.
     */
    public static void startWithEcard(Context context, int listType, String ecardNo) {
        if (null == context) {
            return;
        }
        String uid = Account.getOpenUid();
        Intent intent = new Intent(context, UsersActivity.class);

        Bundle bundle = new Bundle(4);
        bundle.putString(OPEN_UID_EXTRA, uid);
        bundle.putString(NICKNAME_EXTRA, "我");
        bundle.putInt(TYPE_EXTRA, listType);

        bundle.putInt("INTENT_FROM", 0);

        bundle.putString("EXTRA_ECART_NO", ecardNo);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Opens a group's followers. A null context or a group id of 0 or less is ignored, the same
     * bound that onCreate enforces.
     */
    public static void startWithGroup(Context context, long groupId, @NonNull String groupName) {
        if (null == context || 0 >= groupId) {
            return;
        }
        Intent intent = new Intent(context, UsersActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putLong(GROUP_ID_EXTRA, groupId);
        bundle.putString(NICKNAME_EXTRA, groupName);
        bundle.putInt(TYPE_EXTRA, TYPE_GROUP_FOLLOWERS);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Opens the followings or fans of the given user; an empty uid is ignored here, just as
     * onCreate would reject it.
     */
    public static void startWithUid(Context context, @NonNull String uid, @NonNull String nickname, int listType) {
        if (null == context || TextUtils.isEmpty(uid)) {
            return;
        }
        Intent intent = new Intent(context, UsersActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString(OPEN_UID_EXTRA, uid);
        bundle.putString(NICKNAME_EXTRA, nickname);
        bundle.putInt(TYPE_EXTRA, listType);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void onViewClicked(View view) {
        // Rapid repeat taps, as judged by isDoubleClick, are dropped before any action runs.
        if (isDoubleClick()) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.btn_search) {
            // The search button does nothing outside the search type.
            if (!isSearchType()) {
                return;
            }
            submitSearch();
        }
        else if (id == R.id.txt_back) {
            exitPage();
        }
    }

    /**
     * Two events are handled. "ECardStateUpdate" reloads the first page, at once if mActive is set
     * or else on the next onResume. "AuthorInfo" refreshes the matching user row.
     */
    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if ("ECardStateUpdate".equals(event.getAction())) {
            if (mActive) {
                loadFirstPage();
            } else {
                pendingReload = true;
            }
        }
        else if ("AuthorInfo".equals(event.getAction())) {
            // Events whose data is not an AuthorBean, or whose bean has no openUid, are ignored.
            Object obj = event.getData();
            if (obj instanceof AuthorBean) {
                AuthorBean bean = (AuthorBean)obj;
                if (!TextUtils.isEmpty(bean.getOpenUid())) {
                    userAdapter.updateBean(bean);
                }
            }
        }
    }

    /**
     * Applies every async result: page replaces and appends, errors, follow results and stow
     * results. Messages that arrive while the activity is finishing are dropped before they touch
     * any view.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (null == msg || isFinishing()) {
            return;
        }

        String errorText = "出错了";

        switch (msg.what) {
            case WHAT_USERS_FIRST: {
                loading = false;

                // Example: a first page of 20 rows with PAGE_SIZE 20 enables load-more; 7 rows or
                // a null list disables it, since no later page is expected.
                final List<AuthorBean> list = (List<AuthorBean>) msg.obj;
                listView.setPullLoadMoreCompleted();

                if (null == list) {
                    listView.setPushRefreshEnable(false);
                }
                else {
                    if (list.size() < PAGE_SIZE) {
                        listView.setPushRefreshEnable(false);
                    }
                    else {
                        listView.setPushRefreshEnable(true);
                    }
                }

                // A first page always replaces the list, so a refresh or a new search drops the
                // old rows.
                userList.clear();
                if (null != list) {
                    userList.addAll(list);
                }
                // Passing the same userList instance again is harmless; the full notify redraws
                // every row after the replace.
                userAdapter.setBeans(userList);
                userAdapter.notifyDataSetChanged();

                if (userList.isEmpty()) {
                    String text = null;
                    // Group followers share the fans text; any other type hides the empty tip.
                    if (TYPE_FOLLOWING == listType) {
                        text = "暂无关注";
                    }
                    else if (TYPE_FANS == listType || TYPE_GROUP_FOLLOWERS == listType) {
                        text = "暂无粉丝";
                    }
                    else if (TYPE_SEARCH == listType) {
                        text = "暂无用户";
                    }
                    if (null != text) {
                        emptyTipText.setText(text);
                        emptyTipText.setVisibility(View.VISIBLE);
                        emptyTipImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyTipText.setVisibility(View.GONE);
                        emptyTipImage.setVisibility(View.GONE);
                    }
                }
                else {
                    emptyTipText.setVisibility(View.GONE);
                    emptyTipImage.setVisibility(View.GONE);
                }
            }
            break;

            case WHAT_ECARDS_FIRST:
                {
                    loading = false;

                    final List<FolderECard> list = (List<FolderECard>) msg.obj;
                    listView.setPullLoadMoreCompleted();

                    if (null == list) {
                        listView.setPushRefreshEnable(false);
                    }
                    else {
                        if (list.size() < PAGE_SIZE) {
                            listView.setPushRefreshEnable(false);
                        }
                        else {
                            listView.setPushRefreshEnable(true);
                        }
                    }

                    ecardList.clear();
                    if (null != list) {
                        ecardList.addAll(list);
                    }

                    // The empty text starts as a generic default and is replaced by the text for
                    // the current e-card type.
                    if (ecardList.isEmpty()) {
                        String text = "暂无内容";
                        if (TYPE_VIEWED_ME == listType) {
                            text = "没有人看过你";
                        }
                        else if (TYPE_LIKED_ME == listType) {
                            text = "没有人赞过你";
                        }
                        else if (TYPE_FAVORITED_ME == listType) {
                            text = "没有人收藏你";
                        }
                        emptyTipText.setText(text);

                        emptyTipText.setVisibility(View.VISIBLE);
                        emptyTipImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyTipText.setVisibility(View.GONE);
                        emptyTipImage.setVisibility(View.GONE);
                    }

                    // The adapter gets the list and is notified after the empty tip is set; all
                    // rows are redrawn because the list was replaced.
                    ecardAdapter.setCards(ecardList);
                    ecardAdapter.notifyDataSetChanged();
                }

                break;

            case WHAT_USERS_MORE:
                {
                    loading = false;

                    final List<AuthorBean> list = (List<AuthorBean>) msg.obj;
                    // The insert position is taken before appending. Example: with 20 rows and 20
                    // new ones, notifyItemRangeInserted(20, 20) animates rows 20–39 without
                    // redrawing the first 20.
                    final int startIndex = userList.size();
                    listView.setPullLoadMoreCompleted();

                    // An empty or null extra page means the end was reached; load-more is turned
                    // off and the list is left unchanged.
                    if (null == list || list.isEmpty()) {
                        listView.setPushRefreshEnable(false);
                    } else {
                        if (list.size() < PAGE_SIZE) {
                            listView.setPushRefreshEnable(false);
                        } else {
                            listView.setPushRefreshEnable(true);
                        }
                        userList.addAll(list);
                        userAdapter.notifyItemRangeInserted(startIndex, list.size());
                    }
                }
                break;

            case WHAT_ECARDS_MORE:
                {
                    loading = false;

                    final List<FolderECard> list = (List<FolderECard>) msg.obj;
                    final int startIndex = ecardList.size();
                    listView.setPullLoadMoreCompleted();

                    if (null == list || list.isEmpty()) {
                        listView.setPushRefreshEnable(false);
                    }
                    else {
                        if (list.size() < PAGE_SIZE) {
                            listView.setPushRefreshEnable(false);
                        }
                        else {
                            listView.setPushRefreshEnable(true);
                        }
                        ecardList.addAll(list);
                        ecardAdapter.notifyItemRangeInserted(startIndex, list.size());
                    }
                }
                break;

            // Both error cases clear the busy flag, stop the spinner and show the server text when
            // one was sent, or the generic text.
            case WHAT_ECARDS_ERROR:
                {
                    loading = false;

                    listView.setPullLoadMoreCompleted();

                    final Object obj = msg.obj;
                    showToast(null == obj ? errorText : obj.toString());
                }
                break;

            case WHAT_USERS_ERROR:
                {
                    loading = false;

                    listView.setPullLoadMoreCompleted();

                    final Object obj = msg.obj;
                    showToast(null == obj ? errorText : obj.toString());
                }
                break;

            // The follow callback already cleared the flag; clearing it again here keeps the page
            // usable even if the handlers run in a different order.
            case WHAT_FOLLOW_OK:
                followBusy = false;
                break;
            case WHAT_FOLLOW_FAILED:
                followBusy = false;
                {
                    final Object obj = msg.obj;
                    showToast(null == obj ? errorText : obj.toString());
                }
                break;
            case WHAT_STOW_OK:
                removeCoverOnUi();
                // A row index from updateFolderState redraws that one row; -1 means no matching
                // row was found, so the whole list is redrawn.
                if (msg.arg1 >= 0) {
                    // 更新目录点赞/收藏状态
                    ecardAdapter.notifyItemChanged(msg.arg1);
                }
                else {
                    ecardAdapter.notifyDataSetChanged();
                }
                showToast("成功!");
                break;
            // Failure shows the server description when there is one; the error number in arg1 is
            // not shown.
            case WHAT_STOW_FAILED:
                removeCoverOnUi();
                final Object obj = msg.obj;
                showToast(null == obj ? "出错了!" : obj.toString());
                break;
        }
    }

    /**
     * Set when an "ECardStateUpdate" event arrives while the page is inactive, and consumed once
     * by onResume.
     */
    private boolean pendingReload;

    /**
     * Pull-down refresh reloads from the first page; push-up loads the page after the last loaded
     * row.
     */
    private class LoadMoreListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {

        @Override
        public void onRefresh() {
            loadFirstPage();
        }

        @Override
        public void onLoadMore() {
            loadNextPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. After a successful login, the cached token and selfUid are
        // refreshed so that ensureLogin and the own-row check use the new account.
        if (requestCode == REQUEST_LOGIN && resultCode == -1) {
            token = Account.getUserId();
            selfUid = Account.getOpenUid();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras(savedInstanceState);

        // Starts as invalid so that an unknown or missing listType closes the page. Each case sets
        // the flag from the one value its loader needs.
        boolean invalid = true;
        switch (listType) {
            case TYPE_FOLLOWING:
            case TYPE_FANS:
                invalid = TextUtils.isEmpty(openUid);
                break;
            case TYPE_SEARCH:
                invalid = false;
                break;
            case TYPE_GROUP_FOLLOWERS:
                invalid = !(0 < groupId);
                break;

            case TYPE_VIEWED_ME:
                invalid = TextUtils.isEmpty(ecardNo);
                // E-card adapters are built here, before setupList attaches them; the second
                // argument is the action text given to the adapter.
                ecardAdapter = new ECardListAdapter(1, " 看了我");
            break;
            case TYPE_LIKED_ME:
                invalid = TextUtils.isEmpty(ecardNo);
                ecardAdapter = new ECardListAdapter(1, " 赞了我");
                break;
            case TYPE_FAVORITED_ME:
                invalid = TextUtils.isEmpty(ecardNo);
                ecardAdapter = new ECardListAdapter(1, " 收藏了我");
                break;
        }
        // An invalid page exits before setContentView; none of the views are bound and no request
        // is sent.
        if (invalid) {
            showToast("数据错误!");
            exitPage();
            return;
        }
        setContentView(R.layout.activity_users);
        bindViews();

        // The account values are read after the layout is bound and before setupList, whose follow
        // handler relies on them through ensureLogin.
        token = Account.getUserId();
        selfUid = Account.getOpenUid();

        setupTitleBar();
        setupList();

        // The search page waits for the user to submit a keyword; every other type loads its first
        // page at once.
        if (!isSearchType()) {
            loadFirstPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key is always consumed. The page exits only if mBackPressed was already set before
     * this key-up, and the flag is cleared on every key-up, whichever key it is.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final boolean doubleClick = mBackPressed;
        mBackPressed = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (doubleClick) {
                exitPage();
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

        // Runs the reload deferred by onEventReceived; the flag is cleared first so that the
        // reload runs only once.
        if (pendingReload) {
            pendingReload = false;
            loadFirstPage();
        }
    }

    /**
     * Saves the same keys that readExtras reads, so recreation restores the list type and its
     * parameters. Loaded rows are not saved and are fetched again in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(OPEN_UID_EXTRA, openUid);
        outState.putString(NICKNAME_EXTRA, nickname);
        outState.putLong(GROUP_ID_EXTRA, groupId);
        outState.putInt(TYPE_EXTRA, listType);
        outState.putString("EXTRA_ECART_NO", ecardNo) ;

        super.onSaveInstanceState(outState);
    }
}
