/*
 * Shows and edits the comments of one work. It runs in two modes: the work mode from startForWork
 * lists comments page by page, and the direct mode from startForComment opens a single comment in
 * a detail fragment. Each server action (load, post, reply, like, delete) checks the shared
 * requesting flag, sends a Retrofit call, and turns the result into a message code that
 * onMessageReceived handles, which then updates the comments list, the adapter, the title count
 * and the fragments. Replies are written in a ReplyFragment panel and a comment's thread is shown
 * in a CommentDetailFragment; both are found again by their class-name tags, so each one is reused
 * rather than stacked. Fragments, the adapter listener and the pull listener call back into the
 * activity through the listener interfaces it implements.
 */
package com.pririto.custom.feed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gyf.immersionbar.ImmersionBar;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.MessageReceiver;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.social.AuthorBean;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Besides being an activity, it receives handler messages, handles clicks on the two tip views,
 * and implements the reply-panel and comment-interaction callbacks, so the fragments and the
 * adapter all report back here.
 */
public class CommentActivity extends BaseActivity implements MessageReceiver, android.view.View.OnClickListener, ReplyFragment.ReplyListener, CommentInteractions.CommentInteractionListener {
	private static final String TAG = "CommentActivity";

	/**
	 * Bundle keys shared by the two launch methods, onCreate and onSaveInstanceState; the work
	 * number uses the literal "KEY_WORK_NO" in all of them.
	 */
	private static final String WORKS_TITLE_KEY = "EXTRA_WORKS_TITLE";
	private static final String DIRECT_DETAIL_KEY = "EXTRA_DIRECT_DETAIL";
	private static final String DIRECT_COMMENT_ID_KEY = "EXTRA_DIRECT_COMMENT_ID";
	private static final String DIRECT_REPLY_ID_KEY = "EXTRA_DIRECT_REPLY_ID";
	private static final String SHOW_EDIT_KEY = "EXTRA_SHOW_EDIT";
	private static final String WORKS_AUTHOR_KEY = "EXTRA_WORKS_AUTHOR";
	private static final String COMMENT_ALLOW_KEY = "EXTRA_WORKS_COMMENT_ALLOW";
	private static final String COMMENT_COUNT_KEY = "EXTRA_WORKS_COMMENT_COUNT";
	private static final String COMMENT_DIRECT_KEY = "EXTRA_WORKS_COMMENT_DIRECT";

	/**
	 * Request code for the login screen; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private static final int REQUEST_LOGIN = 1;

	/**
	 * Message codes are grouped by tens per operation: x1 start, x2 success, x3 failure. The list
	 * group instead uses 1 to 3 for first page, next page and error.
	 */
	private static final int MSG_COMMENTS_REFRESH = 1;
	private static final int MSG_COMMENTS_APPEND = 2;
	private static final int MSG_COMMENTS_ERROR = 3;

	private static final int MSG_POST_START = 11;
	private static final int MSG_POST_SUCCESS = 12;
	private static final int MSG_POST_FAILURE = 13;

	private static final int MSG_REPLY_START = 21;
	private static final int MSG_REPLY_SUCCESS = 22;
	private static final int MSG_REPLY_FAILURE = 23;

	private static final int MSG_LIKE_START = 31;
	private static final int MSG_LIKE_SUCCESS = 32;
	private static final int MSG_LIKE_FAILURE = 33;

	private static final int MSG_DELETE_START = 41;
	private static final int MSG_DELETE_SUCCESS = 42;
	private static final int MSG_DELETE_FAILURE = 43;

	private static final int PAGE_SIZE_LARGE = 50;
	/**
	 * Used both as the count sent for each page and as the threshold for load-more: a page shorter
	 * than this turns push-to-load off.
	 */
	private static final int PAGE_SIZE = 20;

	// 延时显示回复面板的任务
	private class DelayedReplyTask implements Runnable {
		/**
		 * Captured arguments, so the panel opens later with the same comment, reply and focus
		 * choice that were current when the task was scheduled.
		 */
		final FeedComment comment;
		final FeedComment.Reply reply;
		final boolean focusInput;

		DelayedReplyTask(FeedComment comment, FeedComment.Reply reply, boolean focusInput) {
			this.comment = comment;
			this.reply = reply;
			this.focusInput = focusInput;
		}

		/**
		 * Clears pendingReply after it runs, so that handleBack no longer treats a finished task
		 * as pending.
		 */
		@Override
		public void run() {
			showReplyPanel(comment, reply, focusInput);
			pendingReply = null;
		}
	}

	/**
	 * Must be non-empty; onCreate finishes the activity before inflating the layout when it is
	 * missing.
	 */
	private String workNo;
	private String worksTitle;
	private PullLoadMoreRecyclerView listView;
	private CommentAdapter adapter;
	private AdapterActionListener adapterListener;

	private View editTipView;
	private TextView commentsTipView;

	/**
	 * Owned here and handed to the adapter through setData; refresh, append, post, delete and
	 * onCommentUpdated all change this same list in place and then notify the adapter.
	 */
	private final ArrayList<FeedComment> comments = new ArrayList<>();
	/**
	 * Allows one server request at a time. Each request method sets it, and only the matching
	 * result case in onMessageReceived clears it; later requests return early until then.
	 */
	private boolean requesting;
	private String userId;
	private String loginToken;
	/**
	 * Used for main-thread posts: the one-time idle reply panel and the delayed reply task that
	 * handleBack can cancel.
	 */
	private final BaseActivity.ActivityHolder handler = new BaseActivity.ActivityHolder(this);
	/**
	 * True for launches from startForComment. In this mode the list is not loaded, the title is
	 * fixed, and deleting the top-level comment finishes the activity.
	 */
	private boolean directDetail; // 直接显示评论详情
	private long directCommentId;
	private long directReplyId;
	/**
	 * Consumed once by onIdleTask, which clears it before opening the author reply panel.
	 */
	private boolean showEdit;
	/**
	 * Defaults to true when the extra is absent; a list error with code 49 also sets it to false
	 * at runtime.
	 */
	private boolean commentAllowed = true;

	private TextView titleView;

	/**
	 * -1 means the count is unknown: the title then shows no number, and the post and reply paths
	 * leave it unchanged.
	 */
	private int commentCount = -1;

	private String workAuthor;
	/**
	 * One-shot flag: onCommentUpdated opens the reply panel once for a comment that is not in the
	 * list, then clears it.
	 */
	private boolean directComment;

	private ReplyFragment replyFragment;
	private CommentDetailFragment detailFragment;
	/**
	 * The reply task waiting on handler, kept so that handleBack can remove it before it fires.
	 */
	private DelayedReplyTask pendingReply;

	/**
	 * Returns without launching when the context is null, the work number is empty, or both ids
	 * are zero or negative. For example, commentid 0 with replyid 5 still launches. NEW_TASK lets
	 * a non-activity context start it.
	 */
	public static void startForComment(Context context, String workno, long commentid, long replyid, boolean direct) {
		if (context == null) {
			return;
		}

		if (TextUtils.isEmpty(workno)) {
			return;
		}

		if (commentid <= 0 && replyid <= 0) {
			return;
		}

		Intent intent = new Intent(context, CommentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle(4);
		bundle.putString("KEY_WORK_NO", workno);
		bundle.putInt(DIRECT_DETAIL_KEY, 1);
		bundle.putLong(DIRECT_COMMENT_ID_KEY, commentid);
		bundle.putLong(DIRECT_REPLY_ID_KEY, replyid);
		bundle.putBoolean(COMMENT_DIRECT_KEY, direct);
		intent.putExtras(bundle);

		context.startActivity(intent);
	}

	/**
	 * Opens the paged list for a work. commentCount is carried through so the title can show a
	 * number before the first page arrives; pass -1 when it is unknown.
	 */
	public static void startForWork(Context context, String workno, String title, String author, boolean showEdit, boolean commentAllowed, int commentCount) {
		if (context == null) {
			return;
		}

		Intent intent = new Intent(context, CommentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle(8);
		bundle.putString("KEY_WORK_NO", workno);
		bundle.putString(WORKS_TITLE_KEY, title);
		bundle.putString(WORKS_AUTHOR_KEY, author);
		bundle.putInt(DIRECT_DETAIL_KEY, 0);
		bundle.putBoolean(SHOW_EDIT_KEY, showEdit);
		bundle.putBoolean(COMMENT_ALLOW_KEY, commentAllowed);
		bundle.putInt(COMMENT_COUNT_KEY, commentCount);
		intent.putExtras(bundle);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is preferred over the launch extras, so after recreation the updated count
		// and commentAllowed win over the values the activity was launched with.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (null != bundle) {
			workNo = bundle.getString("KEY_WORK_NO");
			worksTitle = bundle.getString(WORKS_TITLE_KEY);
			if (null == worksTitle) {
				worksTitle = "";
			}
			workAuthor = bundle.getString(WORKS_AUTHOR_KEY);

			// The flag is stored as an int, so any positive value selects direct mode; when the
			// key is absent getInt returns 0, which selects work mode.
			directDetail = bundle.getInt(DIRECT_DETAIL_KEY) > 0;
			directCommentId = bundle.getLong(DIRECT_COMMENT_ID_KEY);
			directReplyId = bundle.getLong(DIRECT_REPLY_ID_KEY);
			showEdit = bundle.getBoolean(SHOW_EDIT_KEY);
			commentAllowed = bundle.getBoolean(COMMENT_ALLOW_KEY, true);
			commentCount = bundle.getInt(COMMENT_COUNT_KEY, -1);
			directComment = bundle.getBoolean(COMMENT_DIRECT_KEY);
		}

		// Checked before setContentView, so the activity never inflates its views without a work
		// number.
		if (TextUtils.isEmpty(workNo)) {
			showToast("数据错误!");
			finish();
			return;
		}

		setContentView(R.layout.activity_comment);

		// Order matters: initList creates listView and adapter, which setupListeners wires up, and
		// initTitleBar reads directDetail, which was set above.
		initTitleBar();
		initList();
		setupListeners();

		// Both fields are filled from Account.getUserId(); ensureLoggedIn requires both to be
		// non-empty.
		userId = Account.getUserId();
		loginToken = Account.getUserId();

		// After recreation, restored reply and detail fragments are removed so that stale panels
		// do not reappear. In direct mode the detail fragment is kept, and showDirectDetail below
		// finds it by tag and updates it.
		if (savedInstanceState != null) {
			FragmentManager fm = getSupportFragmentManager();

			replyFragment = (ReplyFragment) fm.findFragmentByTag(ReplyFragment.class.getName());
			if (null != replyFragment) {
				getSupportFragmentManager().beginTransaction().remove(replyFragment).commit();
			}

			if (!directDetail) {
				detailFragment =  (CommentDetailFragment) fm.findFragmentByTag(CommentDetailFragment.class.getName());
				if (null != detailFragment) {
					getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
				}
			}
		}

		// Exactly one startup path runs: the detail of a single comment, the comments-disabled
		// view, or loading the first page with key 0.
		if (directDetail) {
			showDirectDetail(directCommentId, directReplyId, true);
		} else if (!commentAllowed) {
			showCommentsDisabled();
		} else {
			loadComments(workNo, 0, userId);
		}

		addIdleTask();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful login the ids are read again and the first page is reloaded, so the
		// list is fetched as the logged-in user.
		if (REQUEST_LOGIN == requestCode && Activity.RESULT_OK == resultCode) {
			userId = Account.getUserId();
			loginToken = Account.getUserId();
			refreshComments();
		}
	}

	@Override
	protected void onIdleTask() {
		super.onIdleTask();

		// The panel opens only when a reply box was asked for and comments are allowed.
		if (!showEdit || !commentAllowed) {
			return;
		}

		// Cleared before posting, so a later idle pass cannot open the panel a second time; the
		// open itself runs as a queued handler post.
		showEdit = false;//one time

		// 通过消息队列显示评论面板
		handler.post(() -> showWorkReply());
	}

	@Override
	public void onClick(View v) {
		if (null == v) {
			return;
		}

		// Rapid repeat clicks are dropped before the view is checked.
		if (isDoubleClick()) {
			return;
		}

		switch (v.getId()) {
			// Both the bottom edit hint and the tip text open the panel for a new top-level
			// comment (no comment and no reply), unless comments are disabled.
			case R.id.edit_text_tip_view:
			case R.id.txt_comments_tip:
			{
				//向作者发表评论
				if (!commentAllowed) {
					return;
				}
				showReplyPanel(null, null, false);
			}
			break;
		}
	}

	/**
	 * The adapter gets its listener before it is attached to the list, so no bound row can exist
	 * without click handling.
	 */
	private void setupListeners() {
		listView.setOnPullLoadMoreListener(new RefreshListener());
		adapter.setAdapterListener(adapterListener);
		listView.setAdapter(adapter);
		editTipView.setOnClickListener(this);
		commentsTipView.setOnClickListener(this);
	}

	private void refreshComments() {
		loadComments(workNo, 0, userId);
	}

	/**
	 * Paging uses the sort key of the last loaded comment as the cursor; with an empty list it
	 * falls back to key 0, which loadComments treats as a first-page refresh.
	 */
	private void loadMoreComments() {
		if (comments.isEmpty()) {
			loadComments(workNo, 0, userId);
		} else {
			loadComments(workNo, comments.get(comments.size() - 1).getSortKey(), userId);
		}
	}

	private void showWorkReply() {
		showReplyPanel(null, null, false);
	}

	/**
	 * 添加评论
	 * @param workNo : 作品ID
	 * @param userId : 用户ID
	 * @param content : 评论内容
	 */
	private void postComment(@NonNull String workNo, @NonNull String userId, @NonNull String content) {
		// Checks run in this order: busy, missing work number, no network, not logged in. Each one
		// returns before requesting is set, so a failed check never leaves the flag stuck.
		if (requesting) {
			return;
		}

		if (TextUtils.isEmpty(workNo)) {
			showToast("数据错误!");
			return;
		}

		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			return;
		}

		if (!ensureLoggedIn()) {
			return;
		}

		requesting = true;

		// DataHelper builds the base parameters for the user; work number and content are encoded
		// before they are sent.
		Map<String, Object> params = DataHelper.createParams(userId);
		params.put("workno", DataHelper.encode(workNo));
		params.put("content", DataHelper.encode(content));

		// A handler is created for each call and built from this activity; its messages come back
		// to onMessageReceived by code.
		final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

		// The start message makes onMessageReceived show the cover, and the success or failure
		// case removes it again.
		holder.sendEmptyMessage(MSG_POST_START);

		// A Retrofit instance is built for each request, on the shared OkHttp client from
		// OkHttpUtil with a Gson converter.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://api.service.example/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(OkHttpUtil.getClient())
				.build();
		CommentApiService service = retrofit.create(CommentApiService.class);
		Call<ResultData<FeedComment>> call = service.addWorkComment(params);
		call.enqueue(new Callback<ResultData<FeedComment>>() {

			@Override
			public void onResponse(Call<ResultData<FeedComment>> call, Response<ResultData<FeedComment>> response) {
				try {
					ResultData<FeedComment> result = response.body();
					// Success needs a body, a success result and non-null data; the new
					// FeedComment travels as the message object.
					if (null != result && result.isSuccess() && null != result.data) {
						Message.obtain(holder, MSG_POST_SUCCESS, result.data).sendToTarget();
					} else {
						// On failure the server result code goes in arg1 (1 when there is no body)
						// and the description in obj, which the failure case shows as a toast.
						holder.sendMessage(holder.obtainMessage(MSG_POST_FAILURE, result != null ? result.result : 1, 0, result != null ? result.getResultDesc() : null));
					}
				}catch (Exception e){
					e.printStackTrace();
					holder.sendEmptyMessage(MSG_POST_FAILURE);
				}
			}

			@Override
			public void onFailure(Call<ResultData<FeedComment>> call, Throwable t) {
				t.printStackTrace();
				holder.sendEmptyMessage(MSG_POST_FAILURE);
			}
		});
	}

	/**
	 *
	 * @param workNo : 作品ID
	 * @param userId : 用户ID
	 * @param commentId : 评论ID
	 * @param replyId : 回复ID，根据回复ID删除回复，否则删除评论
	 */
	private void deleteComment(@NonNull String workNo, @NonNull String userId, final long commentId, final long replyId, final int replyCount) {
		// Needs a work number and at least one positive id. Unlike postComment, there is no login
		// check here; callers such as the adapter listener check it before calling.
		if (requesting) {
			return;
		}

		if (TextUtils.isEmpty(workNo) || (commentId <= 0 && replyId <= 0)) {
			showToast("数据错误!");
			return;
		}

		if (!BApp.isNetworkAvailable()) {
			showToast("无法连接到网络");
			return;
		}

		requesting = true;

		Map<String, Object> params = DataHelper.createParams(userId);
		params.put("workno", DataHelper.encode(workNo));
		params.put("commentid", commentId);

		// replyid is sent only when positive; the call then targets that reply, otherwise the
		// whole comment.
		if (replyId > 0) {
			params.put("replyid", replyId);
		}

		final WeakMessageHandler messageHandler = new WeakMessageHandler(this);

		messageHandler.sendEmptyMessage(MSG_DELETE_START);

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://api.service.example/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(OkHttpUtil.getClient())
				.build();
		CommentApiService service = retrofit.create(CommentApiService.class);
		Call<BaseResult> call = service.delComment(params);
		call.enqueue(new Callback<BaseResult>() {

			@Override
			public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
				try{
					BaseResult result = response.body();
					if (null != result && result.isSuccess()) {
						// LikeResult is used only to carry the two ids back to the success case,
						// and replyCount rides in arg1 so the title count can drop by the comment
						// plus its replies.
						LikeResult likeResult = new LikeResult();
						likeResult.setCommentId(commentId);
						likeResult.setReplyId(replyId);

						messageHandler.sendMessage(messageHandler.obtainMessage(MSG_DELETE_SUCCESS,
								replyCount, 0, likeResult));
					} else {
						messageHandler.sendMessage(messageHandler.obtainMessage(MSG_DELETE_FAILURE, result != null ? result.getResultDesc() : null));
					}
				}catch (Exception e){
					e.printStackTrace();
					messageHandler.sendEmptyMessage(MSG_DELETE_FAILURE);
				}

			}

			@Override
			public void onFailure(Call<BaseResult> call, Throwable t) {
				t.printStackTrace();
				messageHandler.sendEmptyMessage(MSG_DELETE_FAILURE);
			}
		});
	}

	/**
	 *
	 * @param workNo : 作品ID
	 * @param userId : 用户ID
	 * @param commentId : 评论ID
	 * @param replyId : 回复ID，大于0时针对回复，否则针对评论
	 * @param like  : 1:喜欢，0：取消喜欢
	 */
	private void likeComment(@NonNull String workNo, @NonNull String userId, final long commentId, final long replyId, final int like) {
		if (requesting) {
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

		requesting = true;

		// The islike value is the target state: 1 to like, 0 to unlike. Callers compute it by
		// flipping the current state.
		Map<String, Object> params = DataHelper.createParams(userId);
		params.put("workno", DataHelper.encode(workNo));
		params.put("commentid", commentId);
		params.put("islike", like);

		if (replyId > 0) {
			params.put("replyid", replyId);
		}

		final WeakMessageHandler messageHandler = new WeakMessageHandler(this);

		messageHandler.sendEmptyMessage(MSG_LIKE_START);

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://api.service.example/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(OkHttpUtil.getClient())
				.build();
		CommentApiService service = retrofit.create(CommentApiService.class);
		Call<ResultData<LikeResult>> call = service.addLike(params);
		call.enqueue(new Callback<ResultData<LikeResult>>() {

			@Override
			public void onResponse(Call<ResultData<LikeResult>> call, Response<ResultData<LikeResult>> response) {
				try {
					ResultData<LikeResult> result = response.body();
					if (null != result && result.isSuccess() && null != result.data) {
						// The returned LikeResult carries the new count and state, which
						// updateCommentUi copies into the list and the detail panel.
						messageHandler.sendMessage(messageHandler.obtainMessage(MSG_LIKE_SUCCESS, result.data));
					} else {
						messageHandler.sendMessage(messageHandler.obtainMessage(MSG_LIKE_FAILURE, result != null ? result.getResultDesc() : null));
					}
				} catch (Exception e) {
					e.printStackTrace();

					messageHandler.sendEmptyMessage(MSG_LIKE_FAILURE);
				}

			}

			@Override
			public void onFailure(Call<ResultData<LikeResult>> call, Throwable t) {
				t.printStackTrace();
				messageHandler.sendEmptyMessage(MSG_LIKE_FAILURE);
			}
		});
	}

	/**
	 * commentId always names the parent comment; replyId is added only when positive, making the
	 * new reply answer another reply.
	 */
	private void postReply(@NonNull String workNo, @NonNull String userId, @NonNull String content, long commentId, long replyId) {
		if (requesting) {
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

		requesting = true;

		Map<String, Object> params = DataHelper.createParams(userId);
		params.put("workno", DataHelper.encode(workNo));
		params.put("content", DataHelper.encode(content));
		params.put("commentid", commentId);

		if (replyId > 0) {
			params.put("replyid", replyId);
		}

		final WeakMessageHandler messageHandler = new WeakMessageHandler(this);

		messageHandler.sendEmptyMessage(MSG_REPLY_START);

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://api.service.example/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(OkHttpUtil.getClient())
				.build();
		CommentApiService service = retrofit.create(CommentApiService.class);
		Call<ResultData<FeedComment.Reply>> call = service.addWorkCommentByCallReply(params);
		call.enqueue(new Callback<ResultData<FeedComment.Reply>>() {

			@Override
			public void onResponse(Call<ResultData<FeedComment.Reply>> call, Response<ResultData<FeedComment.Reply>> response) {
				try{
					ResultData<FeedComment.Reply> result = response.body();
					if (null != result && result.isSuccess() && null != result.data) {
						messageHandler.sendMessage(messageHandler.obtainMessage(MSG_REPLY_SUCCESS, result.data));
					} else {
						// Same failure encoding as posting: the result code in arg1 (1 without a
						// body) and the description in obj.
						messageHandler.sendMessage(messageHandler.obtainMessage(MSG_REPLY_FAILURE, result != null ? result.result : 1, 0, result != null ? result.getResultDesc() : null));
					}
				}catch (Exception e){
					e.printStackTrace();
					messageHandler.sendEmptyMessage(MSG_REPLY_FAILURE);
				}

			}

			@Override
			public void onFailure(Call<ResultData<FeedComment.Reply>> call, Throwable t) {
				t.printStackTrace();
				messageHandler.sendEmptyMessage(MSG_REPLY_FAILURE);
			}
		});
	}

	/**
	 * When busy, it only ends the pull indicator, so a refresh or load-more gesture does not leave
	 * a spinner running.
	 */
	private void loadComments(String workNo, final long key, String userId) {
		if (requesting) {
			listView.setPullLoadMoreCompleted();
			return;
		}

		if (TextUtils.isEmpty(workNo)) {
			listView.setRefreshing(false);
			showToast("数据错误!");
			return;
		}

		// The refreshing indicator is turned off on network failure because the pull gesture may
		// already have shown it.
		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			listView.setRefreshing(false);

			return;
		}

		requesting = true;

		// For the first page (key 0) the spinner is shown unless the pull gesture has already
		// started it; next-page loads rely on the widget's own footer.
		if (0 == key && null != listView && (!listView.isRefresh())) {
			listView.setRefreshing(true);
		}

		Map<String, Object> params = DataHelper.createParams(userId);
		params.put("workno", DataHelper.encode(workNo));
		// Key 0 means start from the beginning; otherwise the server continues after the sort key
		// of the last loaded comment.
		params.put("key", key);
		params.put("count", PAGE_SIZE);

		final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://api.service.example/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(OkHttpUtil.getClient())
				.build();
		CommentApiService service = retrofit.create(CommentApiService.class);
		Call<ResultList<FeedComment>> call = service.getWorkComments(params);
		call.enqueue(new Callback<ResultList<FeedComment>>() {

			@Override
			public void onResponse(Call<ResultList<FeedComment>> call, Response<ResultList<FeedComment>> response) {
				try {
					ResultList<FeedComment> result = response.body();
					if (null != result && result.isSuccess() && null != result.list) {
						// The same call serves both cases: a nonzero key appends, 0 replaces. The
						// total count is cast to int and sent in arg1.
						if (0 != key) {
							Message.obtain(holder, MSG_COMMENTS_APPEND, (int) result.count, 0, result.list).sendToTarget();
						} else {
							Message.obtain(holder, MSG_COMMENTS_REFRESH, (int) result.count, 0, result.list).sendToTarget();
						}
					} else {
						// Error result codes are kept in arg1; code 49 has its own handling in
						// onMessageReceived.
						holder.sendMessage(holder.obtainMessage(MSG_COMMENTS_ERROR, result != null ? result.result : 1, 0, result != null ? result.getResultDesc() : null));
					}
				}catch (Exception e){
					e.printStackTrace();
					holder.sendEmptyMessage(MSG_COMMENTS_ERROR);
				}

			}

			@Override
			public void onFailure(Call<ResultList<FeedComment>> call, Throwable t) {
				t.printStackTrace();
				holder.sendEmptyMessage(MSG_COMMENTS_ERROR);
			}
		});
	}

	/**
	 * When the author equals loginToken, the work opens in the work web view; for any other author
	 * it opens in the public work detail.
	 */
	private void openWork(String workno, String author) {
		if (TextUtils.isEmpty(workno)) {
			return;
		}

		if (!TextUtils.isEmpty(loginToken) && loginToken.equals(author)) {
			// 本人作品
			WebViewWorksActivity.startWithKey(this, WorksItem.productTypeFromWorkno(workno), workno);
		} else {
			WorksDetailActivity.launchByNo(this, workno);
		}
	}

	private void initTitleBar() {

		View titleBar = findViewById(R.id.btn_titlebar_back);
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		TextView nextView = (TextView) findViewById(R.id.btn_titlebar_next);

		// The back button goes through handleBack, the same path as the hardware back key, so open
		// panels close before the activity does.
		titleBar.setOnClickListener(this::onSimulateTitleBarBackClicked);
		// Direct mode has a fixed title; work mode shows the count, or a plain title when the
		// count is unknown.
		if (directDetail) {
			titleView.setText("评论详情");
		} else {
			updateCountTitle();
		}
		nextView.setText("");
		nextView.setVisibility(View.GONE);
	}

	private void onSimulateTitleBarBackClicked(View v) {
		handleBack();
	}

	private void initList() {
		editTipView = findViewById(R.id.edit_text_tip_view);

		listView = (PullLoadMoreRecyclerView) findViewById(R.id.data_list_layout);
		// Both pull-to-refresh and push-to-load start enabled; each page result then turns
		// load-more on or off by its size.
		listView.setPullRefreshEnable(true);
		listView.setPushRefreshEnable(true);
		listView.setLinearLayout();
		// Item animations are turned off, so the single-item insert, change and remove calls below
		// update rows without animating.
		disableItemAnimation(listView.getRecyclerView());

		adapter = new CommentAdapter();
		adapterListener = new AdapterActionListener(this);

		commentsTipView = (TextView) findViewById(R.id.txt_comments_tip);
	}

	/**
	 * Messages that arrive after the activity has started finishing are ignored, so late network
	 * results do not touch views that are being torn down.
	 */
	@Override
	public void onMessageReceived(Message message) {
		if (null == message) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		switch (message.what) {
			case MSG_COMMENTS_ERROR:
				requesting = false;

				listView.setPullLoadMoreCompleted();

				// A result code of 49 empties the list and switches the screen to the
				// comments-disabled state for the rest of this session; any other error only shows
				// a toast.
				if (49 == message.arg1) {
					comments.clear();
					adapter.notifyDataSetChanged();

					commentAllowed = false;
					showCommentsDisabled();
				} else {
					showToast(null == message.obj ? "出错了" : message.obj.toString());
				}

				break;
			case MSG_COMMENTS_REFRESH:
				requesting = false;

				listView.setRefreshing(false);

				comments.clear();

				List<FeedComment> items = (List<FeedComment>) message.obj;
				if (null != items) {
					// Example: a first page of 12 comments is shorter than the page size of 20, so
					// load-more is turned off; a full page of 20 keeps it on.
					if (items.size() < PAGE_SIZE) {
						listView.setPushRefreshEnable(false);
					} else {
						listView.setPushRefreshEnable(true);
					}

					comments.addAll(items);
				} else {
					listView.setPushRefreshEnable(false);
				}

				// The first page always sets the count from the server total in arg1, even when
				// that total is 0.
				commentCount = message.arg1;
				updateCountTitle();

				adapter.setData(comments);
				adapter.notifyDataSetChanged();

				// With no comments the list is made invisible and the tip tells the user to post
				// the first comment; tapping the tip opens the reply panel.
				if (comments.isEmpty()) {
					showEmptyTip();

					listView.setVisibility(View.INVISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					commentsTipView.setVisibility(View.GONE);
				}

				break;
			case MSG_COMMENTS_APPEND:

				// Appended pages are added after the existing items. The count is updated only
				// when the server sends a positive total, so a missing total keeps the current
				// title.
				requesting = false;

				listView.setPullLoadMoreCompleted();

				List<FeedComment> newItems = (List<FeedComment>) message.obj;
				// An empty or missing page also turns load-more off, so the widget stops asking
				// once the data is exhausted.
				if (null == newItems || newItems.isEmpty()) {
					listView.setPushRefreshEnable(false);
				} else {
					if (newItems.size() < PAGE_SIZE) {
						listView.setPushRefreshEnable(false);
					} else {
						listView.setPushRefreshEnable(true);
					}

					comments.addAll(newItems);
					adapter.setData(comments);
					adapter.notifyDataSetChanged();
					if (message.arg1 > 0) {
						commentCount = message.arg1;
						updateCountTitle();
					}
				}

				break;
			case MSG_POST_START:
				showDefaultCover();
				break;
			case MSG_POST_SUCCESS:
				requesting = false;

				removeCoverOnUi();

				String toast = "发表成功";

				// Other screens are told that this work's comments changed, using the
				// "WorkComment" action.
				EventMessage.postAction("WorkComment");

				showToast(toast);

				removeCoverOnUi();

				// The keyboard is hidden and the panel closed before the new item is inserted, so
				// the list scrolls to the top with the input panel already gone.
				hideKeyboardFromFocus();

				dismissReplyPanel();

				if (null != message.obj && message.obj instanceof FeedComment) {
					// The new comment goes to the top, and the count is raised locally rather than
					// by reloading; an unknown count (direct-detail mode) stays unknown.
					comments.add(0, (FeedComment) message.obj);
					adapter.notifyItemInserted(0);

					listView.setVisibility(View.VISIBLE);
					listView.scrollToTop();
					commentsTipView.setVisibility(View.GONE);

					if (commentCount >= 0) {
						commentCount++;
					}
					updateCountTitle();
				}

				break;
			case MSG_POST_FAILURE:
				requesting = false;

				removeCoverOnUi();

				toast = null == message.obj ? "出错了!" : message.obj.toString();
				showToast(toast);

				break;
			case MSG_REPLY_START:
				showDefaultCover();
				break;
			case MSG_REPLY_SUCCESS:
				requesting = false;

				removeCoverOnUi();

				toast = "成功!";

				hideKeyboardFromFocus();

				dismissReplyPanel();

				// The server's reply is merged into its parent comment in the list; the detail
				// panel's reply target is reset only when it shows that same comment.
				FeedComment.Reply reply = (FeedComment.Reply) message.obj;
				addReplyToComment(reply);

				showToast(toast);
				// Replies are counted in the title total as well, which matches the delete path
				// subtracting replies. An unknown count (direct-detail mode) stays unknown.
				if (commentCount >= 0) {
					commentCount++;
				}
				updateCountTitle();

				break;
			case MSG_REPLY_FAILURE:
				requesting = false;

				removeCoverOnUi();

				toast = null == message.obj ? "出错了!" : message.obj.toString();
				showToast(toast);

				break;
			// No cover is involved for likes; the success case only writes the new count and state
			// back.
			case MSG_LIKE_SUCCESS:
				requesting = false;

				updateCommentUi((LikeResult) message.obj);

				break;
			case MSG_LIKE_FAILURE:
				requesting = false;

				toast = null == message.obj ? "出错了!" : message.obj.toString();
				showToast(toast);

				break;

			case MSG_DELETE_START:
				showDefaultCover();
				break;
			// Deleting a comment removes it together with its replies from the count. Example:
			// count 10 and a comment with 3 replies gives 10 - (3 + 1) = 6. Deleting one reply
			// gives 9.
			case MSG_DELETE_SUCCESS:
				requesting = false;

				removeCoverOnUi();

				LikeResult likeResult = (LikeResult) message.obj;

				// Only whole-comment deletes set the shared commentsChanged flag and post the
				// "WorkComment" action; reply deletes do not.
				if (0 >= likeResult.getReplyId()) {
					BApp.commentsChanged = true;
					EventMessage.postAction("WorkComment");
					commentCount -= (message.arg1 + 1);
					updateCountTitle();
				} else {
					commentCount--;
					updateCountTitle();
				}

				// In direct mode, deleting the comment itself leaves nothing to show, so the
				// activity finishes; any other delete closes the panel and removes the item in
				// place.
				if (directDetail && likeResult.getReplyId() <= 0) {
					showToast("删除成功!");
					finish();
				} else {
					dismissReplyPanel();
					removeComment(likeResult.getCommentId(), likeResult.getReplyId());
					showToast("删除成功!");
				}

				break;
			case MSG_DELETE_FAILURE:
				requesting = false;

				removeCoverOnUi();

				String content = null == message.obj ? "出错了!" : message.obj.toString();
				showToast(content);

				break;
		}
	}

	/**
	 * Each back press undoes one layer, in this order: cover, pending reply task, reply panel,
	 * detail fragment, and finally the activity. Each step returns so that only one layer closes
	 * per press.
	 */
	private void handleBack() {
		if (isCoverShowing()) {
			removeCoverOnUi();
			return;
		}

		// 移除待处理的评论操作
		if (null != pendingReply) {
			// The pending reply task is removed before the panel checks, so a delayed panel cannot
			// open after the user has already gone back.
			handler.removeCallbacks(pendingReply);
			pendingReply = null;
		}

		// 处理reply fragment
		if (null != replyFragment && replyFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction().remove(replyFragment).commit();
			return;
		}

		// 处理detail fragment
		if (null != detailFragment && detailFragment.isVisible()) {
			// In direct mode the detail fragment is the whole screen, so going back from it leaves
			// the activity.
			if (directDetail) {
				finish();
			} else {
				getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out)
						.remove(detailFragment)
						.commit();
			}
			return;
		}

		// 处理其他情况
		finish();
	}

	/**
	 * Only the id is known here; a null comment is passed, so the detail fragment has only the ids
	 * to work from.
	 */
	private void showDirectDetail(long commentId, long replyId, boolean focusInput) {
		if (commentId <= 0) {
			return;
		}
		showDetailFragment(null, commentId, null, replyId, focusInput);
	}

	/**
	 * The detail fragment is found by its class-name tag and reused: an existing one is attached
	 * and updated, otherwise a new one is added. The slide animation is skipped in direct mode,
	 * where the detail is the first screen.
	 */
	private void showDetailFragment(FeedComment comment, long commentId,
	                                FeedComment.Reply reply, long replyId,
	                                boolean focusInput) {
		if (!isActiveForUi()) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (!directDetail) {
			transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
		}

		String detail_tag = CommentDetailFragment.class.getName();
		detailFragment = (CommentDetailFragment)
				getSupportFragmentManager().findFragmentByTag(detail_tag);
		if (null != detailFragment) {
			transaction.attach(detailFragment).commit();
			
			detailFragment.update(comment, commentId, workNo, worksTitle, workAuthor, focusInput, userId,reply,replyId);
			
		} else {
			detailFragment = CommentDetailFragment.newInstance(comment, commentId, workNo, worksTitle,workAuthor,focusInput,userId,reply,replyId);
			
			transaction.add(R.id.comment_detail_fragment, detailFragment,detail_tag).commit();
		}
	}

	
	/**
	 * Opens the detail for a known list item; with no reply the reply id is 0, so no reply is
	 * targeted.
	 */
	private void showDetail(FeedComment comment, FeedComment.Reply reply) {
		showDetailFragment(comment, comment.getId(), reply,
				reply != null ? reply.getId() : 0, false);
	}

	/**
	 * Hides the list and the bottom input bar and shows the disabled tip; it does nothing while
	 * commentAllowed is true.
	 */
	private void showCommentsDisabled() {
		if (!commentAllowed) {
			listView.setVisibility(View.GONE);
			commentsTipView.setText("未开启评论功能");
			Drawable drawable = getResources().getDrawable(R.drawable.comment_forbid);
			commentsTipView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			commentsTipView.setVisibility(View.VISIBLE);

			View bottomBar = findViewById(R.id.bottom_bar);
			if (null != bottomBar) {
				bottomBar.setVisibility(View.GONE);
			}
		}
	}

	private void showEmptyTip() {
		commentsTipView.setText("暂无评论,点击抢沙发!");
		Drawable drawable = getResources().getDrawable(R.drawable.comment_none);
		commentsTipView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		commentsTipView.setVisibility(View.VISIBLE);
	}

	/**
	 * The comment's reply count goes with the delete request, so a successful delete can lower the
	 * title count by the comment and all its replies.
	 */
	private void confirmDelete(final FeedComment comment, final FeedComment.Reply reply) {
		String title = "是否删除?";
		ConfirmDialog.ConfirmDialogListener l = new ConfirmDialog.ConfirmDialogListener() {

			@Override
			public void onConfirm() {
				// A null reply sends reply id 0, which deletes the whole comment.
				deleteComment(workNo, userId, comment.getId(), reply == null ? 0 : reply.getId(),comment.getReplyCount());
			}

			@Override
			public void onCancel() {
			}
		};

		ConfirmDialog dialog = new ConfirmDialog(this, title, "取消", "删除", l);

		dialog.show();
	}

	/**
	 * With neither a comment nor a reply, the panel is labeled "作者" and sends a new top-level
	 * comment; otherwise it replies to the given target.
	 */
	private void showReplyPanel(FeedComment comment, FeedComment.Reply reply, boolean showInput) {
		if (!isActiveForUi()) {
			return;
		}
		String tag = ReplyFragment.class.getName();
		replyFragment = (ReplyFragment)
				getSupportFragmentManager().findFragmentByTag(tag);

		if (null != replyFragment) {
			// An existing panel is attached with an asynchronous commit and then updated at once
			// with the new target.
			getSupportFragmentManager().beginTransaction().attach(replyFragment).commit();
			replyFragment.update(userId, loginToken, workNo,
					comment == null && reply == null ? "作者" : null,
					comment, reply, showInput);
		} else {
			replyFragment = ReplyFragment.newInstance(userId, loginToken, workNo,
					comment == null && reply == null ? "作者" : null,
					comment, reply, showInput);
			// Added at once, so a second call in the same pass finds it and updates it.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.reply_fragment, replyFragment, tag)
					.commitNow();
		}
	}

	/**
	 * The panel's close event hides the keyboard first, then removes the panel if it is visible.
	 */
	@Override
	public void onPanelClosed() {
		hideKeyboardFromFocus();
		dismissReplyPanel();
	}

	/**
	 * Empty content is dropped. No comment means a new top-level comment, which needs login; with
	 * a comment it is a reply, and reply id 0 targets the comment itself.
	 */
	@Override
	public void onSendComment(String workNo, FeedComment comment, FeedComment.Reply reply, String content) {
		if (TextUtils.isEmpty(content)) {
			return;
		}

		if (comment == null) {
			if (!ensureLoggedIn()) {
				return;
			}
			postComment(this.workNo, userId, content);
		} else {
			postReply(this.workNo, userId, content,
					comment.getId(),
					reply != null ? reply.getId() : 0);
		}
	}

	/**
	 * In direct mode a tap on the work opens it; in work mode the work screen is what opened this
	 * list, so the activity just finishes.
	 */
	@Override
	public void onWorkClicked(String workno, String title, String author) {
		if (directDetail) {
			openWork(workno, author);
			return;
		}
		finish();
	}

	/**
	 * When either id is empty it shows a toast and starts login for a result; onActivityResult
	 * then reads the ids again and refreshes. It returns false, so the caller stops.
	 */
	private boolean ensureLoggedIn() {
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(loginToken)) {
			showToast("请先登录");
			startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
			return false;
		}
		return true;
	}

	/**
	 * The detail fragment is updated first: if it shows the deleted comment itself, it is cleared
	 * and removed; for a reply or a different comment it is told which item was removed.
	 */
	private void removeComment(long commentId, long replyId) {
		if (0L >= commentId && 0L >= replyId) {
			return;
		}
		if (null != detailFragment) {
			if (0L >= replyId && commentId == detailFragment.getCommentId()) {
				if (detailFragment.isVisible()) {
					detailFragment.update(null, 0, workNo, worksTitle, workAuthor, false, userId, null, 0);
					getSupportFragmentManager().beginTransaction()
							.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out)
							.remove(detailFragment)
							.commit();
				}
			} else {
				detailFragment.onCommentRemoved(commentId,replyId);
			}
		}

		// 从评论列表中找到对应的评论或回复并移除
		final int n1 = comments.size();
		// Only the first comment with a matching id is changed. A reply delete lowers that
		// comment's reply count and refreshes its row; a comment delete removes the row.
		for (int i = 0; i < n1; i++) {
			FeedComment comment = comments.get(i);
			if (commentId != comment.getId()) {
				continue;
			}
			if (replyId > 0) {
				if (null != comment.getReplies()) {
					final int n2 = comment.getReplies().size();
					for (int j = 0; j < n2; j++) {
						FeedComment.Reply reply = comment.getReplies().get(j);
						if (replyId == reply.getId()) {
							comment.getReplies().remove(j);
							comment.setReplyCount(comment.getReplyCount() - 1);
							break;
						}
					}
				}
				adapter.notifyItemChanged(i);
			} else {
				comments.remove(i);
				adapter.notifyItemRemoved(i);
			}
			break;
		}
		// When the last comment is gone, the first page is reloaded, and an empty result then
		// shows the empty tip.
		if (comments.isEmpty()) {
			refreshComments();
		}
	}

	/**
	 * The detail panel always gets the new like values, even when the comment is not in the loaded
	 * list.
	 */
	private void updateCommentUi(LikeResult result) {
		if (null == result) {
			return;
		}

		// 更新详情面板中的数值
		if (null != detailFragment) {
			detailFragment.updateLike(result.getCommentId(),result.getReplyId(),result.getLikeCount(),result.getLikeState());
		}

		// 从评论列表中找到对应的评论或回复
		final int n1 = comments.size();
		for (int i = 0; i < n1; i++) {
			FeedComment comment = comments.get(i);
			if (result.getCommentId() != comment.getId()) {
				continue;
			}
			// For a reply, the matching reply object inside the comment is changed in place; for a
			// comment, its row is refreshed as well.
			if (result.getReplyId() > 0) {
				if (null != comment.getReplies()) {
					final int n2 = comment.getReplies().size();
					for (int j = 0; j < n2; j++) {
						FeedComment.Reply reply = comment.getReplies().get(j);
						if (result.getReplyId() == reply.getId()) {
							reply.setLikeState(result.getLikeState());
							reply.setLikeCount(result.getLikeCount());
							break;
						}
					}
				}
			} else {
				comment.setLikeState(result.getLikeState());
				comment.setLikeCount(result.getLikeCount());
				adapter.notifyItemChanged(i);
			}
			break;
		}
	}

	/**
	 * The reply is added to its parent only when no reply with the same id is already there, so a
	 * duplicate result neither duplicates it nor counts it twice. Example: replyCount 2 becomes 3
	 * once.
	 */
	private void addReplyToComment(FeedComment.Reply reply) {
		if (null == reply) {
			return;
		}

		// 更新详情面板的回复目标
		if (detailFragment != null && detailFragment.getCommentId() == reply.getCommentId()) {
			detailFragment.resetReplyTarget();
		}

		// 更新评论列表
		final int n1 = comments.size();
		for (int i = 0; i < n1; i++) {
			FeedComment comment = comments.get(i);
			if (reply.getCommentId() != comment.getId()) {
				continue;
			}

			// A comment without replies gets an empty list first, so the first reply can be added
			// to it.
			if (null == comment.getReplies()) {
				comment.setReplies(new ArrayList<>());
			}
			boolean found = false;
			for (FeedComment.Reply r1 : comment.getReplies()) {
				if (reply.getId() == r1.getId()) {
					found = true;
					break;
				}
			}
			if (!found) {
				comment.getReplies().add(reply);
				comment.setReplyCount(comment.getReplyCount() + 1);
			}

			adapter.notifyItemChanged(i);
			break;
		}

	}

	/**
	 * Example: count 7 shows "7条评论"; -1 shows only "评论".
	 */
	private void updateCountTitle() {
		if (null == titleView) {
			return;
		}

		if (commentCount >= 0) {
			titleView.setText(commentCount + "条评论");
		} else {
			titleView.setText("评论");
		}
	}

	/**
	 * Removes the panel only while it is visible; the field keeps the reference, and
	 * showReplyPanel looks the fragment up by tag again.
	 */
	private void dismissReplyPanel() {
		if (null != replyFragment && replyFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction().remove(replyFragment).commit();
		}
	}

	@Override
	public void setupImmersiveBar() {
		// Transparent status bar with dark icons; the fake bar view is padded as the title bar,
		// and keyboardEnable lets the layout adjust for the keyboard.
		ImmersionBar bar = ImmersionBar.with(this);
		bar.transparentStatusBar();//透明状态栏
		bar.statusBarDarkFont(true);
		bar.fitsSystemWindows(false);
		View fakeBar = findViewById(R.id.fake_bar);
		if (null != fakeBar) {
			bar.titleBar(fakeBar);
		} else {
			bar.titleBar(R.id.fake_bar);
		}
		bar.keyboardEnable(true);
		bar.init();
	}

	//返回物理键
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// mBackPressed is read and reset together, so a key-up without a press seen by the base
		// class does nothing. The back key-up is consumed in both cases.
		boolean backPressed = mBackPressed;
		mBackPressed = false;

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (backPressed) {
				handleBack();
			}
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onReply(FeedComment comment, FeedComment.Reply reply) {
		showReplyPanel(comment, reply, false);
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
		// showEdit and directComment are not saved, so after recreation both read as false and
		// their one-time actions do not repeat. The count and commentAllowed are saved, so the
		// title and the disabled state survive.
		outState.putString("KEY_WORK_NO", workNo);
		outState.putString(WORKS_TITLE_KEY, worksTitle);
		outState.putString(WORKS_AUTHOR_KEY, workAuthor);
		outState.putInt(DIRECT_DETAIL_KEY, directDetail ? 1 : 0);
		outState.putLong(DIRECT_COMMENT_ID_KEY, directCommentId);
		outState.putLong(DIRECT_REPLY_ID_KEY, directReplyId);
		outState.putBoolean(COMMENT_ALLOW_KEY, commentAllowed);
		outState.putInt(COMMENT_COUNT_KEY, commentCount);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onReplyFocus(FeedComment comment, FeedComment.Reply reply) {
		showReplyPanel(comment, reply, true);
	}

	/**
	 * A comment with a matching id is swapped in when it is a different object and its row is
	 * refreshed. If no id matches and directComment is still set, the reply panel opens once for
	 * that comment.
	 */
	@Override
	public void onCommentUpdated(FeedComment comment) {
		if (comment == null) {
			return;
		}

		final int n1 = comments.size();
		for (int i = 0; i < n1; i++) {
			FeedComment comment1 = comments.get(i);
			if (comment.getId() == comment1.getId()) {
				if (comment != comment1) {
					comments.remove(i);
					comments.add(i, comment);
				}
				adapter.notifyItemChanged(i);
				return;
			}
		}

		if (directComment) {
			directComment = false;	//只处理一次
			showReplyPanel(comment, null, false);
		}
	}

	@Override
	public void onDetailClosed(FeedComment comments) {
		handleBack();
	}

	/**
	 * Holds the activity weakly, so the adapter does not keep a finished activity alive. Every
	 * callback returns early when the activity is gone or finishing, and all but the author tap
	 * require login.
	 */
	private static class AdapterActionListener implements CommentAdapter.CommentAdapterListener{

		private WeakReference<CommentActivity> activityRef;

		AdapterActionListener(@NonNull CommentActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onReplyRequested(FeedComment comment, FeedComment.Reply reply) {
			if (null == comment) {
				return;
			}
			CommentActivity activity = activityRef.get();
			if (null == activity || activity.isFinishing()) {
				return;
			}

			if (!activity.ensureLoggedIn()) {
				return;
			}

			// The detail opens first, and the reply panel is queued 250 ms later; handleBack can
			// remove the queued task before it runs.
			activity.showDetail(comment, reply);

			// 延时显示评论面板
			activity.scheduleDelayedReply(comment, reply, false);
		}

		@Override
		public void onAuthorClicked(AuthorBean author) {
			if (null == author) {
				return;
			}
			if (TextUtils.isEmpty(author.getOpenUid())) {
				return;
			}
			CommentActivity activity = activityRef.get();
			if (null == activity || activity.isFinishing()) {
				return;
			}
			UserActivity.start(activity, author);
		}

		@Override
		public void onDetailRequested(FeedComment comment) {
			if (null == comment) {
				return;
			}
			CommentActivity activity = activityRef.get();
			if (null == activity || activity.isFinishing()) {
				return;
			}

			if (!activity.ensureLoggedIn()) {
				return;
			}

			activity.showDetail(comment, null);
		}

		@Override
		public void onDeleteComment(FeedComment comment) {
			if (comment == null) {
				return;
			}
			CommentActivity activity = activityRef.get();
			if (null == activity || activity.isFinishing()) {
				return;
			}
			if (!activity.ensureLoggedIn()) {
				return;
			}
			activity.onDeleteRequested(comment, null);
		}

		@Override
		public void onLikeClicked(CommentAdapter.CommentViewHolder h, FeedComment comment) {
			if (null == comment) {
				return;
			}
			CommentActivity activity = activityRef.get();
			if (null == activity || activity.isFinishing()) {
				return;
			}

			if (!activity.ensureLoggedIn()) {
				return;
			}

			// A like always targets the comment here (reply id 0), and it flips the state: 0 sends
			// 1, any other value sends 0.
			activity.likeComment(activity.workNo, activity.userId,
					comment.getId(), 0,
					comment.getLikeState() == 0 ? 1 : 0);
		}
	}

	// Core action handlers from UI/Adapter
	@Override
	public void onLikeToggle(FeedComment comment, FeedComment.Reply reply) {
		// The state of the reply decides when one is given, otherwise that of the comment.
		// Example: a reply with state 1 sends 0 to unlike that reply.
		int likeState = (reply != null ? reply.getLikeState() : comment.getLikeState());
		likeComment(workNo, userId, comment.getId(), reply != null ? reply.getId() : 0,
				likeState == 0 ? 1 : 0);
	}

	@Override
	public void onDeleteComment(FeedComment comment, FeedComment.Reply reply) {
		onDeleteRequested(comment, reply);
	}

	@Override
	public void onDeleteRequested(FeedComment comment, FeedComment.Reply reply) {
		confirmDelete(comment, reply);
	}

	@Override
	public void openAuthor(AuthorBean author) {
		if (null == author) {
			return;
		}
		if (TextUtils.isEmpty(author.getOpenUid())) {
			return;
		}
		UserActivity.start(this, author);
	}

	/**
	 * Copies the reply's text when a reply is given, otherwise the comment's; the panel is closed
	 * afterwards whether or not the copy worked.
	 */
	@Override
	public void copyComment(FeedComment comment, FeedComment.Reply reply) {
		try {
			String text = reply != null ? reply.getContent() : comment.getContent();

			ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (null != cmb) {
				ClipData clip = ClipData.newPlainText("示例应用", text);
				cmb.setPrimaryClip(clip);

				showToast("复制成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissReplyPanel();
	}

	@Override
	public void reportComment(FeedComment comment, FeedComment.Reply reply) {
		// The report page is opened with the work number and, when present, the comment id, reply
		// id and user id as query parameters.
		if (TextUtils.isEmpty(workNo)) {
			return;
		}

		try {
			String url = "https://www.service.example/";
			url += "public/report?workno=";
			url += workNo;

			if (comment != null) {
				url += "&commentid=";
				url += comment.getId();
			}
			if (reply != null) {
				url += "&replyid=";
				url += reply.getId();
			}
			if (!TextUtils.isEmpty(userId)) {
				url += "&userid=";
				url += userId;
			}

			WebViewActivity.openWeb(this, url, "举报");
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissReplyPanel();
	}

	// 延时 250ms 显示回复面板
	private void scheduleDelayedReply(FeedComment comment, FeedComment.Reply reply, boolean focusInput) {
		// The field is replaced with the new task, so handleBack can cancel only the most recently
		// scheduled one.
		pendingReply = new DelayedReplyTask(comment, reply, focusInput);
		handler.postDelayed(pendingReply, 250);
	}

	/**
	 * Pull-down reloads the first page; push-up loads the page after the last loaded sort key.
	 */
	private class RefreshListener implements PullLoadMoreRecyclerView.PullLoadMoreListener{

		@Override
		public void onLoadMore() {
			loadMoreComments();
		}

		@Override
		public void onRefresh() {
			refreshComments();
		}
	}
}
