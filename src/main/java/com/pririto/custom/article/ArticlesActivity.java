/*
 * Shows the user's tuwen works merged with locally saved drafts or, in social mode, a paged list
 * of related works, inside a pull-to-refresh list. Each network load enqueues a Retrofit call
 * whose callback posts a MSG_ code and its data to an ActivityHolder, and onMessageReceived
 * applies that result to worksItems, socialWorks, drafts and the adapter. The works list is
 * rebuilt only once both worksLoaded and draftsLoaded are true, so failed or skipped loads still
 * set those flags. Row actions go from the more-action dialog through selectedWorkNo to edit,
 * settings, delete or group contribution, and their callbacks update rows in place. Draft events,
 * account changes and an update broadcast trigger reloads, which wait for onResume when the screen
 * is not active.
 */
package com.pririto.custom.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.MoreActionDialog;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.activity.WorksSettingActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.dao.DaoSession;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.User;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.social.GroupBean;
import com.pririto.custom.social.GroupsSelectFragment;
import com.pririto.custom.social.SocialApiClient;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.umeng.socialize.bean.SHARE_MEDIA;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the share, group-picker, circle-contribution and dialog-button callback interfaces,
 * so the dialogs, fragments and SocialApiClient it opens report back into this activity.
 */
public class ArticlesActivity extends BaseActivity implements MoreActionDialog.ShareActionListener, GroupsSelectFragment.GroupSelectListener, SocialApiClient.WorkActionCallback, CustomDialogFragment.OnDialogButtonListener {
	private static final String TAG = "ArticlesActivity";
	/**
	 * Broadcast action handled by registerUpdateReceiver. The EXTRA_UPLOAD_ID extra names one row
	 * whose status is set in place instead of reloading the whole list.
	 */
	private static final String ACTION_UPDATE_LIST = "UPDATE_ARTICLE_LIST_ACTION";
	private static final String EXTRA_UPLOAD_ID = "UPDATE_ARTICLE_SUCCESS_UPLOAD_ID";
	
	/**
	 * The same key is read from launch extras and from saved instance state, so a recreated
	 * activity keeps its list mode.
	 */
	private static final String EXTRA_TYPE = "EXTRA_TYPE";

	/**
	 * Request codes checked in onActivityResult: a successful login reloads works, and only an OK
	 * settings result reaches super.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_SETTING = 2;

	/**
	 * listType holds one of these; TYPE_MINE is the default when no extra is present.
	 */
	private static final int TYPE_MINE = 1;
	private static final int TYPE_SOCIAL = 2;

	/**
	 * Handler codes for onMessageReceived, grouped by tens: 1x general progress, 1x list, 2x
	 * product, 3x drafts, 4x social list, 5x delete.
	 */
	private static final int MSG_PROGRESS_BEGIN = 1;
	private static final int MSG_PROGRESS_FINISH = 2;
	private static final int MSG_RESERVED = 3;
	private static final int MSG_FINISH_REFRESH = 4;

	private static final int MSG_LIST_REFRESHED = 11;
	private static final int MSG_LIST_MORE = 12;
	private static final int MSG_LIST_ERROR = 13;
	
	private static final int MSG_PRODUCT_LOADED = 21;
	private static final int MSG_PRODUCT_FAILED = 22;

	private static final int MSG_DRAFTS_LOADED = 31;
	private static final int MSG_DRAFTS_FAILED = 32;
	
	private static final int MSG_SOCIAL_REFRESHED = 41;
	private static final int MSG_SOCIAL_MORE = 42;
	private static final int MSG_SOCIAL_ERROR = 43;

	private static final int MSG_DELETE_OK = 51;
	private static final int MSG_DELETE_FAILED = 52;
	
	/**
	 * One adapter serves both modes. It gets the merged works-and-drafts list in mine mode and
	 * socialWorks in social mode, and findWorksItem searches whichever it currently holds.
	 */
	private final ArticleAdapter adapter = new ArticleAdapter();
	/**
	 * Accumulated social pages; the sortkey of its last element is the cursor loadMoreSocial sends
	 * for the next page.
	 */
	private final List<WorksItem> socialWorks = new ArrayList<>();

	SmartRefreshLayout refreshLayout;
	RecyclerView recyclerView;
	View createButton;
	protected BroadcastReceiver receiver = null;

	/**
	 * Set by onUserChanged when the list cannot refresh immediately; onResume consumes it and
	 * clears it.
	 */
	private boolean needsReload;
	/**
	 * Allows one delete request at a time; cleared in both Retrofit callbacks.
	 */
	private boolean isPublishing;
	private boolean isLoadingWorks;
	private boolean isLoadingDrafts;
	private boolean isLoadingSocial;
	private boolean isLoadingDetail;
	/**
	 * worksLoaded and draftsLoaded both have to be true before mergeAndRefresh rebuilds the list.
	 * The no-network, not-logged-in and failure paths set them too, so one source failing does not
	 * block the other.
	 */
	private boolean worksLoaded;
	private boolean draftsLoaded;
	/**
	 * Set when a draft event arrives while inactive, so onResume reloads drafts once.
	 */
	private boolean needsRefreshOnResume;
	/**
	 * The user id from Account.getUserId. It is re-read on load, login result, user change and
	 * resume, and an empty value means not logged in.
	 */
	private String accountToken;
	private GroupsSelectFragment groupsFragment;
	/**
	 * Null until MSG_DRAFTS_LOADED delivers a list; mergeAndRefresh merges it with worksItems.
	 */
	private List<ArticleDraft> drafts;
	/**
	 * Must be non-null with a positive product id before createArticle opens the editor; filled by
	 * MSG_PRODUCT_LOADED.
	 */
	private ProductDetail productDetail;
	/**
	 * The work number the current dialog acts on. showShareDialog, onActionClick and confirmDelete
	 * set it; getActions, onGroupSelected and onOkClicked read it.
	 */
	private String selectedWorkNo;
	/**
	 * Social state of the row whose share dialog is open, -1 when none; getActions uses it to
	 * decide whether to offer contribution.
	 */
	private int selectedSocialState = -1;
	private ActivityHolder uiHandler = new ActivityHolder(this);
	/**
	 * Server works only, in server order; drafts stay in the drafts field and are combined only in
	 * mergeAndRefresh.
	 */
	private final ArrayList<WorksItem> worksItems = new ArrayList<>();
	private int listType = TYPE_MINE;
	/**
	 * A page holding at least this many items is taken to mean more may follow, and a shorter page
	 * ends load-more.
	 */
	private static final int PAGE_SIZE = 20;
	
	/**
	 * 删除样式的对话框标签
	 */
	private static final String DIALOG_DELETE_TAG = "EXTRA_DIALOG_DELETE";

	/**
	 * Action ids offered by getActions and switched on in onActionClick; both sides must use the
	 * same strings.
	 */
	private static final String ACTION_EDIT = "ActionEdit";
	private static final String ACTION_SETTING = "ActionSetting";
	private static final String ACTION_PUBLISH = "ActionPublish";
	private static final String ACTION_DELETE = "ActionDelete";

	/**
	 * Receives commands that onItemClick dispatches for items carrying a cmd; onCreate gives it
	 * the default SharedPreferences.
	 */
	private CmdHelper.CmdActionHandler cmdHandler = new CmdHelper.CmdActionHandler(this);

	/**
	 * 删除本地草稿记录
	 */
	private void deleteDraft(String uuid) {
		// Each lookup below returns quietly on failure. The draft is found in the cached list, its
		// model loaded by database id and deleted, its image cache cleared, and an event posted.
		DaoSession daoSession = ((BApp) getApplication()).getDaoSession();
		if (daoSession == null) {
			return;
		}

		// Only drafts already loaded into the drafts list can be matched, so a delete before
		// MSG_DRAFTS_LOADED finds nothing.
		ArticleDraft temp = ArticleDraftManager.findByUuid(drafts, uuid);
		if (temp == null) {
			return;
		}
		ArticleModel draft = ArticleDraftManager.loadArticle(temp.getId(),
				daoSession);
		if (draft == null) {
			return;
		}

		ArticleDraftManager.deleteDraft(draft, daoSession);

		// The image cache is keyed by the draft uuid, not its database id, so it is cleared only
		// after the draft record is found.
		ArticleImageCache cache = ArticleImageCache.forArticle(
				ArticlesActivity.this, temp.getUuid());
		// 清理图片
		cache.clearCache();

		AppLogger.logInfo(TAG, "删除草稿:" + uuid);
		
		// onEventReceived answers ArticleDraftDeleted by reloading drafts now, or on resume when
		// inactive, so the list drops the entry.
		EventMessage.postEvent(new EventMessage("ArticleDraftDeleted").setTarget(temp.getWorkNo()).setData(temp.getId()));
	}

	private void reserved() {
	}



	/**
	 * 删除已投稿的作品
	 * @param workNo
	 */
	private void publishArticle(String workNo) {
		// Sends the server's delwork request for workNo. The empty-value, network, login and
		// in-flight checks run in that order and return without a message, so no progress cover is
		// shown for a rejected call.
		if (TextUtils.isEmpty(workNo)) {
			return;
		}

		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			return;
		}

		if (TextUtils.isEmpty(accountToken)) {
			return;
		}

		if (isPublishing) {
			return;
		}

		// The flag and the cover are set before the request; both callbacks clear the flag, and
		// the MSG_DELETE_OK and MSG_DELETE_FAILED handlers remove the cover.
		isPublishing = true;
		showDefaultCover();

		// Each request builds its own Retrofit instance with a Gson converter over the shared
		// OkHttp client from OkHttpUtil.
		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.app.example/").addConverterFactory(GsonConverterFactory.create())
				.client(OkHttpUtil.getClient())
				.build();
		ApiService apiService = retrofit.create(ApiService.class);
		// DataHelper.createParams supplies the common request fields; only the work number is
		// added here.
		Map<String, Object> args = DataHelper.createParams();
		args.put("workno", workNo);

		Call<BaseResult> call = apiService.delwork(args);

		call.enqueue(new Callback<BaseResult>() {
			
			@Override
			public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
				isPublishing = false;
				try {
					BaseResult result = response.body();
					// On success any local draft with that key is removed first, then
					// MSG_DELETE_OK carries workNo so the handler can drop the row.
					if (result != null && result.isSuccess()) {
						deleteDraft(workNo);
						Message.obtain(uiHandler, MSG_DELETE_OK, workNo).sendToTarget();
						return;
					}

					// The server's description, or null with no body, goes with the failure
					// message. The MSG_DELETE_FAILED case shows a fixed text either way.
					String error = result != null ? result.getResultDesc() : null;
					Message.obtain(uiHandler, MSG_DELETE_FAILED, error).sendToTarget();

				} catch (Exception e) {
					// A parse or handling exception is reported as a failed delete.
					AppLogger.printThrowable(e);
					Message.obtain(uiHandler, MSG_DELETE_FAILED).sendToTarget();
				}

			}

			@Override
			public void onFailure(Call<BaseResult> call, Throwable t) {
				isPublishing = false;
				AppLogger.printThrowable(t);
				Message.obtain(uiHandler, MSG_DELETE_FAILED).sendToTarget();
			}
		});
	}
	
	/**
	 * 作品投至圈子
	 * @param accountToken
	 * @param groupId
	 * @param workNo
	 */
	private void shareToGroup(String accountToken, long groupId, @NonNull String workNo) {
		// SocialApiClient reports progress through this activity's onAddToCircleStart,
		// onAddToCircleSuccess and onAddToCircleError.
		SocialApiClient.addWorkToCircle(accountToken, groupId, workNo, this);
	}

	/**
	 * 加载作品列表,参数为起始ID,为0表示加载最新
	 * 
	 * @param startId
	 */
	private void loadWorks(long startId) {
		// The network and login checks come before the in-flight guard. A load that cannot run
		// still marks works as loaded, so drafts can merge, and MSG_FINISH_REFRESH ends any
		// running indicator.
		if (!BApp.isNetworkAvailable()) {
			worksLoaded = true;
			uiHandler.sendEmptyMessage(MSG_FINISH_REFRESH);
			showNoNetworkToast();
			return;
		}

		// The account is read again on every load, so a login made elsewhere is picked up.
		accountToken = Account.getUserId();
		if (TextUtils.isEmpty(accountToken)) {
			worksLoaded = true;
			uiHandler.sendEmptyMessage(MSG_FINISH_REFRESH);
			return;
		}

		if (isLoadingWorks) {
			return;
		}

		// worksLoaded goes false so mergeAndRefresh waits for this response. Clearing the global
		// needRefreshWorks stops onResume from starting a second load.
		isLoadingWorks = true;
		worksLoaded = false;
		BApp.needRefreshWorks = false;

		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.app.example/").addConverterFactory(GsonConverterFactory.create())
				.client(OkHttpUtil.getClient())
				.build();
		ApiService apiService = retrofit.create(ApiService.class);
		Map<String, Object> args = DataHelper.createParams();
		// key is the paging cursor: 0 asks for the newest page, and otherwise it is the sortkey
		// refreshWorks found on the last loaded work.
		args.put("prodtype", "tuwen");
		args.put("key", startId);
		args.put("count", PAGE_SIZE);

		Call<ResultList<WorksItem>> call = apiService.getworks(args);

		call.enqueue(new Callback<ResultList<WorksItem>>() {
			@Override
			public void onResponse(Call<ResultList<WorksItem>> call,
								   Response<ResultList<WorksItem>> response) {
				isLoadingWorks = false;
				worksLoaded = true;
				try {
					// Callback回调成功
					ResultList<WorksItem> result = response.body();
					if (result != null && result.isSuccess() && result.list != null) {
						for(WorksItem item : result.list) {
							// Every returned work is tagged tuwen before it enters the list.
							item.setProductType("tuwen");
						}
						// A start id of 0 means a refresh, which replaces worksItems; any other
						// value appends a page.
						uiHandler.sendMessage(uiHandler.obtainMessage(
								0L == startId ? MSG_LIST_REFRESHED
										: MSG_LIST_MORE, result.list));
						return;
					}

					// An unsuccessful result or a null list sends MSG_LIST_ERROR with the server
					// description, or null when there is no body.
					String error = result != null ? result.getResultDesc()
							: null;
					uiHandler.sendMessage(uiHandler.obtainMessage(
							MSG_LIST_ERROR, error));

				} catch (Exception e) {
					e.printStackTrace();
					uiHandler.sendEmptyMessage(MSG_LIST_ERROR);
				}
			}

			@Override
			public void onFailure(Call<ResultList<WorksItem>> call, Throwable t) {
				// Callback回调失败
				t.printStackTrace();
				isLoadingWorks = false;
				worksLoaded = true;
				uiHandler.sendEmptyMessage(MSG_LIST_ERROR);
			}
		});
	}

	private void refreshWorks() {
		// The load-more path needs a cursor from already loaded works; with none the layout is
		// told there is no more data.
		if (worksItems.isEmpty()) {
			if (refreshLayout != null) {
				refreshLayout.finishLoadMoreWithNoMoreData();
			}
			return;
		}

		long time = 0;
		// Scans backwards for the last work with a positive sortkey and a work number. For
		// sortkeys [900, 850, 0] it skips the 0 and pages from 850.
		for (int i = worksItems.size() - 1; i >= 0; i--) {
			if (worksItems.get(i).getSortkey() > 0
					&& !TextUtils.isEmpty(worksItems.get(i).getWorkno())) {
				time = worksItems.get(i).getSortkey();
				break;
			}
		}

		// No usable cursor means the next page cannot be requested, so load-more ends as
		// exhausted.
		if (0L == time) {
			if (refreshLayout != null) {
				refreshLayout.finishLoadMoreWithNoMoreData();
			}
			return;
		}
		loadWorks(time);
	}

	/**
	 * 刷新商品信息
	 */
	private void loadProductDetail() {
		// isLoadingDetail is cleared only when onMessageReceived handles MSG_PROGRESS_FINISH,
		// which both callbacks send.
		if (isLoadingDetail) {
			return;
		}

		// The product id is taken from AppConstants.tuwenProductId. A non-positive value clears
		// the shared product detail and closes the screen.
		final long productId = AppConstants.tuwenProductId;
		if (0L >= productId) {
			MainHelper.requestMainPage(null);
			showToast("数据错误!");
			finish();
			return;
		}

		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			return;
		}

		// Set before the request so a second call, such as a repeated create tap, does not start
		// another.
		isLoadingDetail = true;
		uiHandler.sendEmptyMessage(MSG_PROGRESS_BEGIN);

		// A separate ActivityHolder for this request's replies; its messages carry the same MSG_
		// codes as uiHandler's.
		final ActivityHolder holder = new ActivityHolder(this);

		// The product response is parsed with this Gson date pattern instead of the default
		// converter used by the other calls.
		Gson gson = new GsonBuilder().setDateFormat(
				"yyyy-MM-dd hh:mm:ss")
				.create();

		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.app.example/")
				.addConverterFactory(GsonConverterFactory.create(gson))
				.client(OkHttpUtil.getClient())
				.build();

		ApiService apiService = retrofit.create(ApiService.class);
		Map<String, Object> args = DataHelper.createParams();
		args.put("productid", productId);

		Call<ResultData<ProductDetail>> call = apiService
				.getproduct(args);

		call.enqueue(new Callback<ResultData<ProductDetail>>() {

			@Override
			public void onResponse(Call<ResultData<ProductDetail>> call, Response<ResultData<ProductDetail>> response) {
				// Progress-finish is sent first in both callbacks, so the in-flight flag is
				// cleared whatever the outcome.
				holder.sendEmptyMessage(MSG_PROGRESS_FINISH);
				try {
					ResultData<ProductDetail> result = response.body();
					if (result != null && result.isSuccess() && result.data != null) {
						// The requested id is written onto the detail and its SKUs initialised
						// before it is stored in the MainHelper singleton. MSG_PRODUCT_LOADED then
						// hands it to this activity.
						result.data.setProductId(productId);
						result.data.initSkus();
						MainHelper.getInstance().productDetail = result.data;
						holder.sendMessage(holder.obtainMessage(MSG_PRODUCT_LOADED, result.data));
						return;
					}

					String error = result != null ? result.getResultDesc() : null;
					Message.obtain(holder, MSG_PRODUCT_FAILED, error).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					holder.sendEmptyMessage(MSG_PRODUCT_FAILED);
				}
			}

			@Override
			public void onFailure(Call<ResultData<ProductDetail>> call, Throwable t) {
				t.printStackTrace();
				holder.sendEmptyMessage(MSG_PROGRESS_FINISH);
				holder.sendEmptyMessage(MSG_PRODUCT_FAILED);
			}
		});
	}


	/**
	 * Loads one social page. sortKey 0 is a refresh, and a positive value asks for items after
	 * that cursor. This call checks its in-flight flag before the network check and uses the Gson
	 * built by CmdHelper.
	 */
	private void loadSocialWorks(final long sortKey) {
		if (isLoadingSocial) {
			return;
		}

		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			uiHandler.sendEmptyMessage(MSG_FINISH_REFRESH);
			return;
		}

		isLoadingSocial = true;

		Map<String, Object> args = DataHelper.createParams();
		args.put("prodtype", "tuwen");
		args.put("sortkey", sortKey);
		args.put("count", PAGE_SIZE);

		final ActivityHolder holder = new ActivityHolder(this);

		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.app.example/").addConverterFactory(GsonConverterFactory.create(CmdHelper.buildGson()))
				.client(OkHttpUtil.getClient())
				.build();

		TemplateApiService templateApi = retrofit
				.create(TemplateApiService.class);

		Call<ResultList<ArticleInfo>> call = templateApi
				.getRelatedArticles(args);

		call.enqueue(new Callback<ResultList<ArticleInfo>>() {
			@Override
			public void onResponse(Call<ResultList<ArticleInfo>> call,
								   Response<ResultList<ArticleInfo>> response) {
				isLoadingSocial = false;
				try {

					// Callback回调成功
					ResultList<ArticleInfo> result = response.body();
					if (result != null && result.isSuccess()
							&& result.list != null) {
						// Only the first ArticleInfo's works become the page. An empty response
						// list sends null, which the handlers treat as no data.
						if (sortKey > 0) {
							holder.sendMessage(holder.obtainMessage(MSG_SOCIAL_MORE, result.list.size() > 0 ? result.list.get(0).getWorks() : null));
						} else {
							holder.sendMessage(holder.obtainMessage(MSG_SOCIAL_REFRESHED, result.list.size() > 0 ? result.list.get(0).getWorks() : null));
						}
						return;
					}

					String error = result != null ? result.getResultDesc() : null;
					// arg1 is 1 for a load-more and 0 for a refresh; MSG_SOCIAL_ERROR handling
					// chooses which indicator to finish from the layout's state.
					Message.obtain(holder, MSG_SOCIAL_ERROR, sortKey > 0 ? 1 : 0, 0, error).sendToTarget();

				} catch (Exception e) {
					e.printStackTrace();
					Message.obtain(holder, MSG_SOCIAL_ERROR, sortKey > 0 ? 1 : 0, 0).sendToTarget();
				}
			}

			@Override
			public void onFailure(Call<ResultList<ArticleInfo>> call, Throwable t) {
				// Callback回调失败
				t.printStackTrace();
				isLoadingSocial = false;
				Message.obtain(holder, MSG_SOCIAL_ERROR, sortKey > 0 ? 1 : 0, 0).sendToTarget();
			}
		});
	}


	/**
	 * Returns the first adapter row with this work number, searching merged works and drafts or
	 * social items by mode; null for an empty number, no items or no match.
	 */
	private WorksItem findWorksItem(String workNo) {
		if (TextUtils.isEmpty(workNo) || adapter.getItems() == null) {
			return null;
		}
		for (int i = 0; i < adapter.getItems().size(); i++) {
			if (workNo.equals(adapter.getItems().get(i).getWorkno())) {
				return adapter.getItems().get(i);
			}
		}
		return null;
	}

	private void onItemClick(WorksItem item) {
		AppLogger.logDebug(TAG, "onItemClick:" + item);
		if (item == null) {
			return;
		}

		// An item with a command is handled by CmdHelper through uiHandler and cmdHandler instead
		// of being opened.
		if (item.getCmd() != null && !TextUtils.isEmpty(item.getCmd().command)) {
			CmdHelper.dispatch(item.getCmd(), uiHandler, cmdHandler);
			return;
		}

		// A row without a local database key is a server work opened in the web view; a row with
		// one is a draft reopened in the editor by that key.
		if (item.getLocalDbKey() == null) {
			item.setProductType("tuwen");
			WebViewWorksActivity.start(this, item, null);
		} else {
			ArticleEditActivity.startDraft(this, item.getLocalDbKey());
		}
	}

	/**
	 * 检查是否允许投稿
	 * @param item
	 */
	private void checkPublishable(WorksItem item) {
		if (item == null) {
			return;
		}

		// States 0, 2 and 3 count as already contributed and only show a toast. Any other state,
		// for example -1 or 1, opens the group picker.
		int publishStatus = item.getSocialState();
		if (publishStatus != 0 && publishStatus != 2
				&& publishStatus != 3) {
			showGroupsSelect();
		} else {
			showToast("该作品已投稿");
		}
	}

	private void createArticle() {
		// Storage is checked before the product detail. Without a detail the tap starts the load
		// and asks the user to retry, and a later tap succeeds once MSG_PRODUCT_LOADED has stored
		// it.
		if (!hasEnoughStorage(this)) {
			return;
		}

		if (productDetail == null) {
			if (!BApp.isNetworkAvailable()) {
				showNoNetworkToast();
				return;
			}
			loadProductDetail();
			showToast("商品信息刷新中，请稍后!");
			return;
		}

		if (productDetail.getProductId() <= 0) {
			showToast("定制数据错误!");
			return;
		}


		ArticleEditActivity.startCreate(this, 0, false, null, false, false);
	}

	private void editArticle(final WorksItem item) {
		if (item == null || TextUtils.isEmpty(item.getWorkno())) {
			return;
		}

		// A server work whose social state is not -1 asks for confirmation first, since the dialog
		// warns that an edit needs review again. Drafts and state -1 works open directly.
		if (item.getLocalDbKey() == null && -1 != item.getSocialState()) {
			ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onCancel() {
				}

				@Override
				public void onConfirm() {
					ArticleEditActivity.startEdit(ArticlesActivity.this, item.getWorkno());
				}
			};

			new ConfirmDialog(this, "编辑后需再次审核才能在社区显示，是否继续编辑？", "取消", "编辑", listener)
					.show();
		} else {
			ArticleEditActivity.startEdit(ArticlesActivity.this, item.getWorkno());
		}
	}

	private void openSettings(WorksItem item) {
		if (item == null) {
			showToast("出错了!");
			return;
		}

		// createIntent may return null, which is shown as a data error. REQUEST_SETTING lets
		// onActivityResult pass only OK results to super.
		Intent intent = WorksSettingActivity.createIntent(this,
				item, item.getGroupId(), false);
		if (intent == null) {
			showToast("数据错误");
			return;
		}
		startActivityForResult(intent, REQUEST_SETTING);
	}
	
	private void hideGroupsFragment() {
		// Hidden rather than removed, so showGroupsSelect can show the same fragment again by its
		// tag.
		if (!isActiveForUi()) {
			return;
		}
		if (groupsFragment != null && groupsFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction()
					.hide(groupsFragment)
					.commit();
		}
	}

	private void bindViews() {
		refreshLayout = findViewById(R.id.refreshLayout);
		recyclerView = findViewById(R.id.data_list_layout);
		createButton= findViewById(R.id.btn_create);
	}

	private void readListType(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		// A bundle without the key falls back to TYPE_MINE.
		listType = bundle.getInt(EXTRA_TYPE, TYPE_MINE);
	}

	private void setupTitleBar() {
		View backBtn = findViewById(R.id.btn_titlebar_back);
		TextView titleTv = findViewById(R.id.tv_titlebar_title);
		TextView socialBtn = findViewById(R.id.btn_titlebar_next);

		backBtn.setOnClickListener(this::onBackClick);
		// In social mode the right title button is blanked and gets no listener; in mine mode it
		// opens the social list.
		if (isSocialMode()) {
			titleTv.setText("作品欣赏");
			socialBtn.setText("");
		} else {
			titleTv.setText("音乐图文作品");
			socialBtn.setText("作品欣赏");
			socialBtn.setVisibility(View.VISIBLE);
			socialBtn.setOnClickListener(this::onSocialClick);
		}
	}

	private boolean isSocialMode() {
		return TYPE_SOCIAL == listType;
	}



	public static boolean hasEnoughStorage(BaseActivity activity) {
		File dir = ArticleDraftManager.getCachedDir(activity, "tuwen");
		if (dir != null) {
			// Free bytes become whole MiB through two integer divisions. For example 52,428,800
			// bytes gives 50, which is below the 60 limit, so creation is refused.
			final long availableSpace = AppUtils.getAvailableBytes(dir.getAbsolutePath()) / 1024 / 1024;
			AppConstants.logError(TAG, "可用空间:" + availableSpace + "M");
			if (availableSpace < 60) {
				activity.showToast("存储空间不足!");
				return false;
			}
			return true;
		} else {
			activity.showToast("找不到存储卡!");
			return false;
		}
	}


	private void onBackClick(View v) {
		goBack();
	}

	private void onSocialClick(View v) {
		openSocialList();
	}

	private void onCreateClick(View v) {
		createArticle();
	}


	private void loadDrafts() {
		if (isLoadingDrafts) {
			return;
		}

		// draftsLoaded stays false until MSG_DRAFTS_LOADED or MSG_DRAFTS_FAILED, so a merge cannot
		// run on a half-loaded draft list.
		isLoadingDrafts = true;
		draftsLoaded = false;

		// Drafts are loaded for the current accountToken, which may be empty when the user is not
		// logged in.
		ArticleDraftManager.loadDraftsAsync(this, accountToken, new ResponseCallback<ArticleDraft>() {

			@Override
			public void onEmpty() {

			}

			@Override
			public void onError(int errorCode, String message) {
				isLoadingDrafts = false;
				Message.obtain(uiHandler, MSG_DRAFTS_FAILED, message).sendToTarget();
			}

			@Override
			public void onListSuccess(List<ArticleDraft> list) {
				isLoadingDrafts = false;
				Message.obtain(uiHandler, MSG_DRAFTS_LOADED, list).sendToTarget();
			}

			@Override
			public void onSuccess(ArticleDraft articleDraft) {

			}
		});
	}

	private void loadMoreSocial() {
		if (socialWorks.isEmpty()) {
			if (refreshLayout != null) {
				refreshLayout.finishLoadMoreWithNoMoreData();
			}
			return;
		}

		// The last social item's sortkey is the next-page cursor; for a list ending at 1200 the
		// request sends sortkey 1200.
		long time = socialWorks.get(socialWorks.size() - 1).getSortkey();
		loadSocialWorks(time);
	}

	private void goBack() {
		// With the group picker open, back only closes the picker; otherwise the main page may be
		// opened first and the screen finishes.
		if (groupsFragment != null && groupsFragment.isVisible()) {
			hideGroupsFragment();
		} else {

			openMainIfRoot();

			finish();
		}
	}

	private void refreshSocial() {
		loadSocialWorks(0);
	}

	private void registerUpdateReceiver() {
		// The receiver is kept in the field so onDestroy can unregister it.
		BroadcastHelper.register(this, receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String uploadId = intent.getStringExtra(EXTRA_UPLOAD_ID);

					// When the broadcast names an upload id that the adapter can set to status 8,
					// that row is updated in place. Otherwise mine mode reloads the first page.
					if (!TextUtils.isEmpty(uploadId) && !worksItems.isEmpty()
							&& adapter.updateItemStatus(uploadId, 8)) {
						return;
					}
				}
				// 刷新数据
				if (!isSocialMode()) {
					loadWorks(0);
				}
			}
		}, ACTION_UPDATE_LIST);
	}

	private void confirmPublishPermission(String permissionLabel, final String accountToken, final long groupId, final String workNo) {
		// The dialog has its own listener, so its OK goes straight to shareToGroup and not through
		// this activity's onOkClicked.
		CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
				"当前作品的查看权限为" + permissionLabel + "，是否将作品的查看权限设为公开并投稿？",
				"取消",
				"投稿",
				new CustomDialogFragment.OnDialogButtonListener() {

					@Override
					public void onOkClicked(String extras, String value) {
						shareToGroup(accountToken, groupId, workNo);
					}

					@Override
					public void onCancelClicked(String extras, String value) {
						
					}
				});
	}

	/**
	 * 删除确认
	 * @param item
	 */
	private void confirmDelete(WorksItem item) {
		if (item == null || TextUtils.isEmpty(item.getWorkno())) {
			return;
		}

		// The dialog's OK callback is handled by tag in onOkClicked, which deletes selectedWorkNo,
		// so the number is stored here first.
		selectedWorkNo = item.getWorkno();
		CustomDialogFragment.showWithExtras(getSupportFragmentManager(), "删除后分享链接也将失效，是否删除?", "取消", "删除", DIALOG_DELETE_TAG, item.getWorkno());
	}

	private void showGroupsSelect() {
		if (!isActiveForUi()) {
			return;
		}
		// 查找圈子列表
		final FragmentManager fmgr = getSupportFragmentManager();
		// A commit after the state is saved would throw IllegalStateException, so the picker is
		// not shown then.
		if (fmgr.isStateSaved()) {
			return;
		}

		FragmentTransaction fragmentTransaction = null;

		String tag = GroupsSelectFragment.class.getName();
		groupsFragment = (GroupsSelectFragment) fmgr
				.findFragmentByTag(tag);

		// An existing fragment found by tag is shown again; otherwise a new one built with 0L
		// replaces the container's content under that tag.
		if (groupsFragment != null) {
			fragmentTransaction = fmgr.beginTransaction()
					.show(groupsFragment);
		} else {
			groupsFragment = GroupsSelectFragment.newInstance(0L);
			fragmentTransaction = fmgr.beginTransaction()
					.replace(R.id.fragment_groups_select,
							groupsFragment, tag);
		}
		fragmentTransaction.commit();

	}
	
	private void showShareDialog(WorksItem item) {
		if (item == null) {
			// A null item clears the selection so getActions and later dialogs see no work.
			selectedWorkNo = null;
			selectedSocialState = -1;
			return;
		}
		// The selection is stored before the dialog opens, so getActions, onActionClick and
		// onGroupSelected act on this row.
		selectedWorkNo = item.getWorkno();
		selectedSocialState = item.getSocialState();

		ShareHelper.WebContent content = new ShareHelper.WebContent(item);
		MoreActionDialog.showWorksShare(getSupportFragmentManager(), content, "tuwen", item);
	}

	public static void startFrom(Context context, int from) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, ArticlesActivity.class);
		// Starts mine mode, since no EXTRA_TYPE is set. CLEAR_TOP with NEW_TASK makes an existing
		// instance the top of its task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("INTENT_FROM", from);
		context.startActivity(intent);
	}

	private void openSocialList() {
		startSocial(this);
	}

	public static void startSocial(Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, ArticlesActivity.class);
		// Opens a separate instance in social mode on top of the caller.
		intent.putExtra(EXTRA_TYPE, TYPE_SOCIAL);
		context.startActivity(intent);
	}

	private void mergeAndRefresh() {
		// With no drafts and no works there is nothing to merge, and the adapter keeps its current
		// items.
		if (drafts == null && worksItems.isEmpty()) {
			return;
		}

		// 合并
		if (draftsLoaded && worksLoaded) {
			adapter.setItems(ArticleDraftManager.mergeWorks(worksItems, drafts),
					false);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onShareError(SHARE_MEDIA media) {

	}

	@Override
	public void onShareCancel(SHARE_MEDIA media) {

	}

	@Override
	public void onGroupSelected(GroupBean group) {
		// A null group closes the picker with an error toast.
		if (group == null) {
			hideGroupsFragment();
			showToast("出错了");
			return;
		}
		if (TextUtils.isEmpty(selectedWorkNo)) {
			return;
		}
		WorksItem item = null;
		// Only server works are searched, since drafts cannot be contributed.
		for (WorksItem temp : worksItems) {
			if (selectedWorkNo.equals(temp.getWorkno())) {
				item = temp;
				break;
			}
		}

		if (item == null) {
			return;
		}

		// Permission 4 goes straight to contribution. Any other value first asks, with the work's
		// own permission label, whether to make it public and contribute.
		if (4 != item.getPermission()) {
			// 检查
			confirmPublishPermission(item.getPermissionLabel(), accountToken, group.getId(), item.getWorkno());
			return;
		}
		
		shareToGroup(accountToken, group.getId(), item.getWorkno());
	}

	@Override
	public void onShareResult(SHARE_MEDIA media) {
		showToast("分享成功");
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful login re-reads the account, reloads the first page in mine mode, and
		// returns without calling super. A failed login falls through to super.
		if (REQUEST_LOGIN == requestCode) {
			if (RESULT_OK == resultCode) {
				accountToken = Account.getUserId();
				if (!isSocialMode()) {
					loadWorks(0);
				}
				return;
			}
		} else if (requestCode ==  REQUEST_SETTING) {
			// A settings result that is not OK returns early; an OK result reaches super.
			if (resultCode != RESULT_OK) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-positive tuwen product id aborts before any layout is set.
		if (0L >= AppConstants.tuwenProductId) {
			MainHelper.requestMainPage(null);
			finish();
			return;
		}

		// Saved state wins over the launch extras, so a recreated activity keeps the mode it had.
		readListType(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		setContentView(R.layout.activity_articles);

		bindViews();

		// The account is read before the refresh listener and the initial refresh, which depend on
		// it.
		accountToken = Account.getUserId();
		cmdHandler.setPrefs(prefs);
		registerUpdateReceiver();
		setupTitleBar();
		if (isSocialMode()) {
			createButton.setVisibility(View.GONE);
		}

		refreshLayout.setEnableLoadMore(true);
		refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
			@Override
			public void onLoadMore(@NonNull RefreshLayout layout) {
				if (isSocialMode()) {
					loadMoreSocial();
				} else {
					refreshWorks();
				}
			}

			@Override
			public void onRefresh(@NonNull RefreshLayout layout) {
				if (isSocialMode()) {
					refreshSocial();
				} else {
					// Not logged in but with works already shown: the refresh ends with no more
					// data and the login screen opens. With an empty list, loadWorks itself marks
					// works as loaded.
					if (TextUtils.isEmpty(accountToken) && !worksItems.isEmpty()) {
						if (refreshLayout != null) {
							refreshLayout.finishRefreshWithNoMoreData();
						}
						BApp.needRefreshWorks = false;
						startLoginForResult(REQUEST_LOGIN);
					} else {
						loadWorks(0);
					}
				}
			}
		});

		Resources res = this.getResources();
		final int dividerHeight = res.getDimensionPixelSize(R.dimen.space_13);
		final int footerHeight = res.getDimensionPixelSize(R.dimen.grid_create_space);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
		recyclerView.addItemDecoration(new ColorDividerDecoration(dividerHeight, true, false, true, true).setFooterSize(footerHeight));
		disableItemAnimation(recyclerView);
		adapter.setListener(new ArticleAdapter.OnArticleClickListener() {
			@Override
			public void onItemClick(View view, WorksItem item) {
				ArticlesActivity.this.onItemClick(item);
			}

			@Override
			public void onMoreClick(WorksItem item) {
				showShareDialog(item);
			}
		});
		recyclerView.setAdapter(adapter);


		if (isSocialMode()) {

			// autoRefresh fires onRefresh, which starts the first load for the current mode.
			refreshLayout.autoRefresh();
		} else {
			createButton.setOnClickListener(this::onCreateClick);

			refreshLayout.autoRefresh();

			// 如果未登录，不需要再次刷新
			if (TextUtils.isEmpty(accountToken)) {
				// With no account, loadWorks fetches nothing, so works count as loaded and the
				// drafts alone can be merged.
				worksLoaded = true;
			}

			// Product detail and drafts load alongside the refresh; the list appears once both
			// works and drafts have reported.
			loadProductDetail();
			loadDrafts();
		}



		// 弹出新手导航
		TipPreferences.showGuideIfNotShown(this, prefs, createButton, "CREATE_ARTICLE_TIP_VERSION", 1, getResources().getDimensionPixelOffset(R.dimen.space_1), null, false);

	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate before the base teardown.
		BroadcastHelper.unregister(this, receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key is always consumed. goBack runs only when mBackPressed was set, and the
		// flag is cleared on every key up.
		boolean wasBackPressed = mBackPressed;
		mBackPressed = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (wasBackPressed) {
					goBack();
				}
				return true;
			default:
				break;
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

		// Social mode has no deferred work here.
		if (isSocialMode()) {
			return;
		}

		// Covers a user change while inactive and the global needRefreshWorks flag; the account is
		// filled in if it was empty before refreshing.
		if (needsReload || BApp.needRefreshWorks) {
			needsReload = false;
			if (TextUtils.isEmpty(accountToken)) {
				accountToken = Account.getUserId();
			}
			refreshLayout.autoRefresh();
		}

		// Runs the draft reload deferred by onEventReceived while the screen was inactive.
		if (needsRefreshOnResume) {
			needsRefreshOnResume = false;
			loadDrafts();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads this value back so the mode survives recreation.
		outState.putInt(EXTRA_TYPE, listType);
		super.onSaveInstanceState(outState);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserChanged(User user) {
		// Called on the main thread by EventBus. It refreshes immediately only when active and the
		// layout exists; otherwise onResume does it.
		accountToken = Account.getUserId();
		if (mActive) {
			if (refreshLayout != null) {
				refreshLayout.autoRefresh();
			} else {
				needsReload = true;
			}
		} else {
			needsReload = true;
		}
	}

	@Override
	protected void onEventReceived(@NonNull EventMessage message) {
		if (message == null || TextUtils.isEmpty(message.getAction())) {
			return;
		}
		switch (message.getAction()) {
			// Any draft change reloads the drafts, which then merge with works again; inactive
			// screens defer this to onResume.
			case "ArticleDraftUpdated":
			case "ArticleDraftSaved":
			case "ArticleDraftDeleted":
				if (mActive) {
					// 刷新数据
					loadDrafts();
				} else {
					needsRefreshOnResume = true;
				}
				break;
			// Copies only permission and social state from a settings change into the matching
			// adapter row and redraws that row alone.
			case "ArticleWorksSettingChanged":
				if (message.getData() instanceof WorksItem) {
					WorksItem worksItem = (WorksItem) message.getData();
					if (!TextUtils.isEmpty(worksItem.getWorkno())) {
						List<WorksItem> items = adapter.getItems();
						if (items != null) {
							for (int i = 0; i < items.size(); i++) {
								if (worksItem.getWorkno().equals(items.get(i).getWorkno())) {
									items.get(i).setPermission(worksItem.getPermission());
									items.get(i).setSocialState(worksItem.getSocialState());
									adapter.notifyItemChanged(i);
									break;
								}
							}
						}
					}
				}
				break;

			case "ContributeSuccess":
				// The target is the work number. item is reset to null after each miss, so it is
				// non-null after the loop only for a match. This activity also receives the event
				// it posts from onAddToCircleSuccess.
				String workNo = message.getTarget();
				if (!TextUtils.isEmpty(workNo)) {
					WorksItem item = null;
					int pos = 0;
					for (int i = 0; i < worksItems.size(); i++) {
						item = worksItems.get(i);
						if (workNo.equals(item.getWorkno())) {
							pos = i;
							break;
						}
						item = null;
					}
					if (item != null) {
						// A contributed work is shown as permission 4 with social state 2, the
						// same values onAddToCircleSuccess applies.
						item.setPermission(4);
						item.setSocialState(2);
						adapter.notifyItemChanged(pos);
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onAddToCircleError(long groupId, String workNo, int code, String errorMessage) {
		// Removes the cover shown by onAddToCircleStart and falls back to a generic message when
		// the server gave none.
		if (isFinishing()) {
			return;
		}
		removeCoverOnUi();
		showToast(errorMessage == null ? "出错了!" : errorMessage);
	}

	@Override
	public void onAddToCircleStart(long groupId, String workNo) {
		showDefaultCover();
	}

	@Override
	public void onAddToCircleSuccess(long groupId, String workNo) {
		if (isFinishing()) {
			return;
		}
		removeCoverOnUi();

		// The picker is closed and the matching server work is marked as public and contributed,
		// the same as the ContributeSuccess event handler.
		if (isActiveForUi()) {
			hideGroupsFragment();
		}

		if (!TextUtils.isEmpty(workNo)) {
			WorksItem item = null;
			int pos = 0;
			for (int i = 0; i < worksItems.size(); i++) {
				item = worksItems.get(i);
				if (workNo.equals(item.getWorkno())) {
					pos = i;
					break;
				}
				item = null;
			}
			if (item != null) {
				item.setPermission(4);
				item.setSocialState(2);
				adapter.notifyItemChanged(pos);
			}
		}

		// Posts the work number and group id so other screens showing the work can update; this
		// activity also receives it.
		EventMessage.postEvent(new EventMessage("ContributeSuccess", workNo, groupId));

		showToastLong("投稿成功");
	}

	@Override
	public void onSelectBack() {
		hideGroupsFragment();
	}

	@Override
	public void onActionClick(String action, String payload) {
		// The payload is recorded as the selection before validation, so a rejected action still
		// changes selectedWorkNo.
		this.selectedWorkNo = payload;

		// An action needs a name, loaded adapter items and a work number that matches a current
		// row.
		if (TextUtils.isEmpty(action) || adapter.getItems() == null || TextUtils.isEmpty(payload)) {
			return;
		}

		WorksItem item = findWorksItem(payload);
		if (item == null) {
			return;
		}

		if (!TextUtils.isEmpty(payload) && !payload.equals(item.getWorkno())) {
			return;
		}

		switch (action) {
			case ACTION_EDIT:
				editArticle(item);
				break;
			case ACTION_SETTING:
				openSettings(item);
				break;
			case ACTION_DELETE:
				confirmDelete(item);
				break;
			case ACTION_PUBLISH:
				checkPublishable(item);
				break;
			default:
				break;
		}
	}

	@Override
	public void onCancelClick() {
	}

	@Override
	public void onOkClicked(String dialogTag, String value) {
		// Only the delete dialog's OK is handled; the work comes from selectedWorkNo, not from the
		// value argument.
		if (DIALOG_DELETE_TAG.equals(dialogTag)) {
			publishArticle(selectedWorkNo);
		}
	}

	@Override
	public void onCancelClicked(String dialogTag, String value) {
	}

	@Override
	public ArrayList<MoreActionDialog.ActionConfig> getActions() {
		ArrayList<MoreActionDialog.ActionConfig> actionConfigList = new ArrayList<>();
		// Edit and delete are always offered. Settings needs a server work found in the adapter.
		// Contribution also needs AppConstants.isLoginRequired and a social state of -1 or 1. For
		// example, a server work in state 1 gets edit, settings, contribute and delete, and a
		// draft gets edit and delete.
		actionConfigList.add(new MoreActionDialog.ActionConfig("编辑", ACTION_EDIT));

		WorksItem draftItem = findWorksItem(selectedWorkNo);
		
		if (draftItem != null && draftItem.getLocalDbKey() == null) {
			actionConfigList.add(new MoreActionDialog.ActionConfig("设置", ACTION_SETTING));
		}
		if (AppConstants.isLoginRequired() && ((selectedWorkNo == null || -1 == selectedSocialState || 1 == selectedSocialState) && (draftItem != null && draftItem.getLocalDbKey() == null))) {
			actionConfigList.add(new MoreActionDialog.ActionConfig("投稿", ACTION_PUBLISH));
		}
		actionConfigList.add(new MoreActionDialog.ActionConfig("删除", ACTION_DELETE));
		return actionConfigList;
	}

	@Override
	public boolean isShareHidden(String labelId) {
		return false;
	}

	@Override
	public void onMessageReceived(Message msg) {
		if (msg == null) {
			return;
		}
		switch (msg.what) {
			// A loaded detail is stored for createArticle; with a positive id its section limits
			// are also passed to TipPreferences.
			case MSG_PRODUCT_LOADED:
				if (msg.obj instanceof ProductDetail) {
					productDetail = (ProductDetail) msg.obj;
					if (productDetail.getProductId() > 0) {
						TipPreferences.getInstance().setArticleSectionMaxCounts(productDetail.getMaxSectionCount(), productDetail.getSectionLimit());

					}
				} else {
					showToast("获取商品详情失败!");
				}
				break;
			case MSG_PRODUCT_FAILED:
				showToast(msg.obj != null ? msg.obj.toString()
						: "获取商品详情失败!");
				break;
			case MSG_PROGRESS_FINISH:
				isLoadingDetail = false;
				break;
			// Marks works as loaded and finishes whichever indicator, refresh or load-more, is
			// running.
			case MSG_FINISH_REFRESH:
				worksLoaded = true;
				if (refreshLayout != null) {
					RefreshState state = refreshLayout.getState();
					if (RefreshState.Refreshing == state) {
						refreshLayout.finishRefresh();
					} else if (RefreshState.Loading == state) {
						refreshLayout.finishLoadMore();
					}
				}
				break;

			case MSG_LIST_REFRESHED:
				// A non-empty page replaces worksItems, and only a full page keeps load-more
				// enabled: 20 items finishes normally, 7 finishes with no more data. An empty page
				// keeps the old works.
				boolean refreshSucc = false;
				@SuppressWarnings("unchecked")
				List<WorksItem> arr = (ArrayList<WorksItem>) msg.obj;
				if (arr != null && !arr.isEmpty()) {
					worksItems.clear();
					worksItems.addAll(arr);
					refreshSucc = arr.size() >= PAGE_SIZE;
				}
				mergeAndRefresh();
				if (refreshLayout != null) {
					if (refreshSucc) {
						refreshLayout.finishRefresh();
					} else {
						refreshLayout.finishRefreshWithNoMoreData();
					}
				}
				break;
			case MSG_LIST_MORE:
				// A page is appended and merged; a short or empty page marks the list as
				// exhausted.
				boolean loadSucc = false;
				@SuppressWarnings("unchecked")
				List<WorksItem> arrMore = (ArrayList<WorksItem>) msg.obj;
				if (arrMore != null && !arrMore.isEmpty()) {
					worksItems.addAll(arrMore);
					mergeAndRefresh();
					loadSucc = arrMore.size() >= PAGE_SIZE;
				}
				if (refreshLayout != null) {
					if (loadSucc) {
						refreshLayout.finishLoadMore();
					} else {
						refreshLayout.finishLoadMoreWithNoMoreData();
					}
				}
				break;
			case MSG_LIST_ERROR:
				// The merge still runs, so drafts can appear even when the works request failed;
				// the running indicator finishes as failed.
				showToast("获取数据失败!");
				mergeAndRefresh();
				if (refreshLayout != null) {
					RefreshState state = refreshLayout.getState();
					if (RefreshState.Refreshing == state) {
						refreshLayout.finishRefresh(false);
					} else if (RefreshState.Loading == state) {
						refreshLayout.finishLoadMore(false);
					}
				}
				break;
				
			// The list is cleared and rebuilt from the first page. Load-more stays on only when
			// exactly PAGE_SIZE items arrived, and an empty page turns it off.
			case MSG_SOCIAL_REFRESHED: {
				isLoadingSocial = false;
				if (refreshLayout != null) {
					refreshLayout.finishRefresh();
				}
				socialWorks.clear();
				List<WorksItem> list = (List<WorksItem>) msg.obj;
				if (list == null || list.isEmpty()) {
					if (refreshLayout != null) {
						refreshLayout.setEnableLoadMore(false);
					}
				} else {
					if (refreshLayout != null) {
						refreshLayout.setEnableLoadMore(list.size() == PAGE_SIZE);
					}

					socialWorks.addAll(list);
				}
				adapter.setItems(socialWorks, true);
				adapter.notifyDataSetChanged();
				break;
			}
			// An empty page ends load-more; otherwise the page is appended and load-more stays on
			// only for a full page.
			case MSG_SOCIAL_MORE: {
				isLoadingSocial = false;
				List<WorksItem> list = (List<WorksItem>) msg.obj;
				if (list == null || list.isEmpty()) {
					if (refreshLayout != null) {
						refreshLayout.finishLoadMoreWithNoMoreData();
					}
				} else {
					if (refreshLayout != null) {
						refreshLayout.finishLoadMore();
						refreshLayout.setEnableLoadMore(list.size() == PAGE_SIZE);
					}

					socialWorks.addAll(list);
					adapter.setItems(socialWorks, true);
					adapter.notifyDataSetChanged();
				}
				break;
			}
			// Ends the running indicator as failed and shows the server message when one was sent.
			case MSG_SOCIAL_ERROR: {
				isLoadingSocial = false;
				if (refreshLayout != null) {
					RefreshState state = refreshLayout.getState();
					if (RefreshState.Refreshing == state) {
						refreshLayout.finishRefresh(false);
					} else if (RefreshState.Loading == state) {
						refreshLayout.finishLoadMore(false);
					}
				}
				showToast(msg.obj == null ? "出错了"
						: msg.obj.toString());
				break;
			}

			// draftsLoaded is set before the merge check, so the merge can proceed once works have
			// also reported; a null list skips the merge.
			case MSG_DRAFTS_LOADED:
				draftsLoaded = true;
				drafts = (List<ArticleDraft>) msg.obj;
				if (drafts != null) {
					mergeAndRefresh();
				}
				break;

			// A failed draft load still counts as loaded, so works can be merged without drafts.
			case MSG_DRAFTS_FAILED:
				draftsLoaded = true;
				break;

			case MSG_DELETE_OK:
				removeCoverOnUi();
				showToastLong("删除成功");
				String workNo = (String) msg.obj;
				// The row is removed from the adapter's own list by matching its work number, and
				// from the server works that mergeAndRefresh merges back.
				List<WorksItem> items = adapter.getItems();
				if (items == null || TextUtils.isEmpty(workNo)) {
					break;
				}
				// items.remove(i) returns the removed row, which is then removed from worksItems
				// as the same object, so a later merge does not bring it back; only position i is
				// reported as removed.
				for (int i = 0; i < items.size(); i++) {
					if (workNo.equals(items.get(i).getWorkno())) {
						worksItems.remove(items.remove(i));
						adapter.notifyItemRemoved(i);
						break;
					}
				}
				break;
			// Shows a fixed failure text; any server description in the message is not displayed.
			case MSG_DELETE_FAILED:
				removeCoverOnUi();
				showToastLong("删除失败");
				break;
			default:
				break;
		}
	}

}
