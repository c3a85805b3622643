/*
 * Builds a tab fragment showing the user's account header, order-state and cart badges, and a menu
 * of entry pages. It inflates its layout once and keeps that root view when the view is recreated.
 * It fills the view from the cached account, the cart model and a per-user order-state count
 * fetched over the network. Network results are posted to a WeakMessageHandler and applied in
 * onMessageReceived; account changes come in through refreshData, the EventBus onUserChanged
 * subscriber and onResume. Scrolling fades the title bar in and passes the alpha to a host that
 * implements TitleAlphaListener, and one shared click listener guards most pages behind
 * ensureLoggedIn.
 */
package com.pririto.custom.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.gyf.immersionbar.ImmersionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountActivity;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.AboutActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CouponsActivity;
import com.pririto.custom.account.UserFavoriteActivity;
import com.pririto.custom.activity.NormalActivity;
import com.pririto.custom.activity.SettingActivity;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.ShareDialogFragment;
import com.pririto.custom.address.AddrListActivity;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.cart.CartActivity;
import com.pririto.custom.cart.CartManager;
import com.pririto.custom.cart.CartModel;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.feed.MessageManager;
import com.pririto.custom.feed.MessagesCount;
import com.pririto.custom.order.OrdersActivity;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.social.UsersActivity;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;
import com.pririto.custom.config.FeatureFlags;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TabMoreFragment extends BaseFragment {
	/**
	 * Codes that onMessageReceived dispatches on. MSG_ORDER_LOADING only sets the in-flight flag,
	 * MSG_ORDER_LOADED carries an OrderStateNum in obj, and MSG_ORDER_FAILED may carry a server
	 * description that is never read.
	 */
	private static final int MSG_ORDER_LOADING = 10;
	private static final int MSG_ORDER_LOADED = 11;
	private static final int MSG_ORDER_FAILED = 12;

	/**
	 * Posted by the callback in fetchAccountInfo to the same handler as the order codes.
	 */
	private static final int MSG_ACCOUNT_LOADED = 41;
	private static final int MSG_ACCOUNT_FAILED = 42;

	/**
	 * Request codes for startActivityForResult; onActivityResult checks only REQUEST_CODE_LOGIN.
	 */
	private static final int REQUEST_CODE_VIP = 1;
	private static final int REQUEST_CODE_LOGIN = 3241;

	/**
	 * Default shared preferences, assigned in onActivityCreated; openFavoritesPage writes through
	 * it.
	 */
	private SharedPreferences preferences;

	/**
	 * Inflated once in onCreateView and kept for the fragment's lifetime, so every view field
	 * below keeps pointing at the same widgets after onDestroyView.
	 */
	private View rootView;

	private View accountLayout;
	private View addressView;
	private TextView followText, fansText;
	private TextView companyText, jobTitleText;
	private View walletLayout;
	private View walletTipView;
	private View cartLayout, orderLayout;
	private TextView cartCountView, orderCountView;
	private View couponView;
	private View marketView;
	private View feedbackView;
	private View shareView;
	private View aboutView;
	private View settingView;
	private TextView titleNicknameText;
	private ImageView titleAvatarView;

	private ScrollView contentScrollView;
	private View titleBarView;
	/**
	 * Scroll distance in pixels at which the title bar is fully opaque; updateTitleAlpha computes
	 * it lazily and caches it while it is positive.
	 */
	private int scrollThreshold;

	private ImageView avatarView, backgroundView;

	private TextView nicknameText;
	// 签名文本
	private TextView signText;
	private TextView buyVipText, bindPhoneText, bindWechatText;

	private View loginText;
	private View editTipView, vipTipView;
	private View myOrderView;
	private View pendingPayView, pendingSendView, pendingReceiveView, pendingCommentView;
	private TextView pendingPayCountView, pendingSendCountView, pendingReceiveCountView, pendingCommentCountView;

	private View myWorksView;
	/**
	 * Set when a user change arrives while the fragment is not resumed; onResume consumes it to
	 * reload or clear the order counts.
	 */
	private boolean needsRefresh;

	/**
	 * Cached user id, re-read from Account at each lifecycle or login point, because
	 * fetchOrderStateNum and the cart refresh use it without reading it again.
	 */
	private String accountId;

	private TabClickListener clickListener = new TabClickListener();

	/**
	 * True when onCreateView returned the kept rootView instead of inflating; onActivityCreated
	 * then skips wiring listeners and the first fetches.
	 */
	private boolean viewReused;
	/**
	 * In-flight guard for fetchOrderStateNum: set before the request and cleared only when an
	 * MSG_ORDER_LOADED or MSG_ORDER_FAILED message is processed.
	 */
	private boolean loadingOrderState = false;
	private final WeakMessageHandler handler = new WeakMessageHandler(this);

	/**
	 * Last successfully loaded counts; null hides every order badge.
	 */
	private OrderStateNum orderStateNum;
	/**
	 * URL of the avatar whose blurred copy now fills backgroundView; the image listener skips
	 * re-blurring the same URL, and onDestroyView clears it.
	 */
	private String lastAvatarUrl;

	/**
	 * Shows each state badge only for a non-zero count and the total badge only for a positive
	 * sum. Example: waitpay 2, waitsend 0, sent 1, waitcomment 0 shows "2" on the pay badge and
	 * "1" on the receive badge, sets the other two to GONE, and shows "3" on orderCountView.
	 */
	private void updateOrderCounts() {
		OrderStateNum orderStateNum = this.orderStateNum;
		// Views are null until bindViews has run, so a call that arrives before onCreateView does
		// nothing.
		if (pendingPayCountView == null) {
			return;
		}
		if (orderStateNum == null) {
			pendingPayCountView.setVisibility(View.GONE);
			pendingSendCountView.setVisibility(View.GONE);
			pendingReceiveCountView.setVisibility(View.GONE);
			pendingCommentCountView.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the total badge's space in the layout.
			orderCountView.setVisibility(View.INVISIBLE);
		} else {

			if (orderStateNum.getWaitPay() == 0) {
				pendingPayCountView.setVisibility(View.GONE);
			} else {
				pendingPayCountView.setVisibility(View.VISIBLE);
			}

			if (orderStateNum.getWaitSend() == 0) {
				pendingSendCountView.setVisibility(View.GONE);
			} else {
				pendingSendCountView.setVisibility(View.VISIBLE);
			}

			if (orderStateNum.getSent() == 0) {
				pendingReceiveCountView.setVisibility(View.GONE);
			} else {
				pendingReceiveCountView.setVisibility(View.VISIBLE);
			}

			if (orderStateNum.getWaitComment() == 0) {
				pendingCommentCountView.setVisibility(View.GONE);
			} else {
				pendingCommentCountView.setVisibility(View.VISIBLE);
			}

			// Texts are set even on hidden badges, so a badge made visible later shows the current
			// number.
			pendingPayCountView.setText(String.valueOf(orderStateNum.getWaitPay()));
			pendingSendCountView.setText(String.valueOf(orderStateNum.getWaitSend()));
			pendingReceiveCountView.setText(String.valueOf(orderStateNum.getSent()));
			pendingCommentCountView.setText(String.valueOf(orderStateNum.getWaitComment()));

			if (orderStateNum.getTotal() > 0) {
				orderCountView.setText(String.valueOf(orderStateNum.getTotal()));
				orderCountView.setVisibility(View.VISIBLE);
			} else {
				orderCountView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Runs once per inflated root, from onActivityCreated; bindViews wires my_favorite directly
	 * instead.
	 */
	private void bindClickListeners() {
		couponView.setOnClickListener(clickListener);
		addressView.setOnClickListener(clickListener);
		accountLayout.setOnClickListener(clickListener);
		buyVipText.setOnClickListener(clickListener);
		bindPhoneText.setOnClickListener(clickListener);
		bindWechatText.setOnClickListener(clickListener);
		myWorksView.setOnClickListener(clickListener);
		myOrderView.setOnClickListener(clickListener);
		pendingPayView.setOnClickListener(clickListener);
		pendingSendView.setOnClickListener(clickListener);
		pendingReceiveView.setOnClickListener(clickListener);
		pendingCommentView.setOnClickListener(clickListener);
		marketView.setOnClickListener(clickListener);
		feedbackView.setOnClickListener(clickListener);
		shareView.setOnClickListener(clickListener);
		aboutView.setOnClickListener(clickListener);
		settingView.setOnClickListener(clickListener);
		fansText.setOnClickListener(clickListener);
		followText.setOnClickListener(clickListener);
		cartLayout.setOnClickListener(clickListener);
		orderLayout.setOnClickListener(clickListener);
		walletLayout.setOnClickListener(clickListener);
	}

	/**
	 * One shared handler that dispatches on view id. The order entries map to OrdersActivity type
	 * 0 for all orders and types 1 to 4 for the four pending-state tabs.
	 */
	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == null)
				return;
			// Drops the click when isFastClick reports true.
			if (isFastClick())
				return;

			int id = v.getId();
			if (id == R.id.txt_buy_vip) {
				openAccountWebPage();
			} else if (id == R.id.img_edit_tip || id == R.id.account_layout) { // 账号资料设置
				openAccountPage();
			} else if (id == R.id.my_address) { // 收货地址
				openAddressPage();
			} else if (id == R.id.my_coupon_view) { // 卡卷
				openCouponsPage();
			} else if (id == R.id.txt_follow) { // 查看关注数
				openFollowersPage();
			} else if (id == R.id.txt_fans) { // 查看粉丝数
				openFansPage();
			} else if (id == R.id.orderLayout || id == R.id.my_order) { // 全部订单
				openOrdersPage(0);
			} else if (id == R.id.dfk) { // 待付款
				openOrdersPage(1);
			} else if (id == R.id.dfh) { // 待发货
				openOrdersPage(2);
			} else if (id == R.id.dsh) { // 待收货
				openOrdersPage(3);
			} else if (id == R.id.dpj) { // 待评价
				openOrdersPage(4);
			} else if (id == R.id.feedback_view) { // 问题反馈
				openFeedbackPage();
			} else if (id == R.id.share_view) { // 分享给好友
				// Passes null extraInfo to the share content.
				showShareDialog(getChildFragmentManager(), null);
			} else if (id == R.id.my_works_view) { // 我的作品
				openWallet();
			} else if (id == R.id.my_favorite) { // 我的收藏
				openFavoritesPage();
			} else if (id == R.id.goto_market_view) { // 去应用市场评好评
				openMarketPage();
			} else if (id == R.id.about_view) { // 关于
				openAboutPage();
			} else if (id == R.id.setting_view) { // 设置
				openSettingsPage();

			} else if (id == R.id.cartLayout) { // 购物车
				openCartPage();

			} else if (id == R.id.txt_bind_phone) { // 绑定手机号
				// Only business-card mode makes the bind buttons visible, in updateAccountView.
				// AccountActivity.launch gets 2 here, while openAccountPage passes 0 and
				// openAccountPageWithVip passes 1.
				LoginActivity.launchIfActivity(getContext());
			} else if (id == R.id.txt_bind_wechat) { // 绑定微信
				AccountActivity.launch(getContext(), 2);
			} else if (id == R.id.walletLayout) { // 钱包
				openWorksPage();
			}
		}
	}
	
	
	/**
	 * Maps the scroll offset linearly to a title bar alpha between 0 and 1. The threshold is twice
	 * the title bar height plus the status bar height, and falls back to 64 before doubling when
	 * both dimens are zero. Example: 48 + 24 = 72, doubled to 144; scrollY 72 gives alpha 0.5, and
	 * any offset past 144 gives 1.
	 */
	private void updateTitleAlpha() {
		if (null == contentScrollView) {
			return;
		}

		int scrollY = contentScrollView.getScrollY();

		if (titleBarView != null) {
			if (scrollThreshold <= 0) {
				scrollThreshold = getResources().getDimensionPixelOffset(R.dimen.title_bar_height)
						+ getResources().getDimensionPixelOffset(R.dimen.my_status_bar_height);
				if (scrollThreshold <= 0) {
					scrollThreshold = 64;
				}
				scrollThreshold *= 2;
			}
			// Overscroll can report negative offsets; clamping them keeps the alpha from dropping
			// below zero.
			if (scrollY < 0) {
				scrollY = 0;
			}
			float vAlpha = (scrollY > scrollThreshold) ? 1 : ((1.0f * scrollY) / scrollThreshold);
			titleBarView.setAlpha(vAlpha);

			// The host listener gets the same value so it can mirror the fade outside this
			// fragment.
			if (titleAlphaListener != null) {
				titleAlphaListener.onTitleAlphaChanged(vAlpha);
			}
		}
	}

	/**
	 * Kept in a field so onDestroyView can remove the same instance that onCreateView added.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = () -> updateTitleAlpha();

	/**
	 * Looks up every widget once and applies the feature-flag layout variants. Business-card mode
	 * hides the signature, class orders and works entries and shows the order/cart row. Shop-app
	 * mode hides the class orders and my-order entry and shows the row. Any other mode hides the
	 * row. Wallet visibility follows its own flag, independent of the mode.
	 */
	private void bindViews(View root) {
		accountLayout = root.findViewById(R.id.account_layout);

		myWorksView = root.findViewById(R.id.my_works_view);
		addressView = root.findViewById(R.id.my_address);
		myOrderView = root.findViewById(R.id.my_order);
		pendingPayView = root.findViewById(R.id.dfk);
		pendingSendView = root.findViewById(R.id.dfh);
		pendingReceiveView = root.findViewById(R.id.dsh);
		pendingCommentView = root.findViewById(R.id.dpj);
		pendingPayCountView = (TextView) root.findViewById(R.id.dfk_num);
		pendingSendCountView = (TextView) root.findViewById(R.id.dfh_num);
		pendingReceiveCountView = (TextView) root.findViewById(R.id.dsh_num);
		pendingCommentCountView = (TextView) root.findViewById(R.id.dpj_num);

		walletLayout = root.findViewById(R.id.walletLayout);
		walletTipView = root.findViewById(R.id.walletTipView);

		cartLayout = root.findViewById(R.id.cartLayout);
		orderLayout = root.findViewById(R.id.orderLayout);
		cartCountView = (TextView) root.findViewById(R.id.cartNumberView);
		orderCountView = (TextView) root.findViewById(R.id.orderNumberView);

		couponView = root.findViewById(R.id.my_coupon_view);
		root.findViewById(R.id.my_favorite).setOnClickListener(clickListener);
		marketView = root.findViewById(R.id.goto_market_view);
		feedbackView = root.findViewById(R.id.feedback_view);
		shareView = root.findViewById(R.id.share_view);
		aboutView = root.findViewById(R.id.about_view);
		settingView = root.findViewById(R.id.setting_view);

		loginText = root.findViewById(R.id.txt_login);
		nicknameText = (TextView) root.findViewById(R.id.txt_nickname);
		signText = (TextView) root.findViewById(R.id.txt_sign);

		companyText = (TextView) root.findViewById(R.id.txt_company);
		jobTitleText = (TextView) root.findViewById(R.id.txt_job_title);
		editTipView = root.findViewById(R.id.img_edit_tip);
		buyVipText = (TextView) root.findViewById(R.id.txt_buy_vip);
		bindPhoneText = (TextView) root.findViewById(R.id.txt_bind_phone);
		bindWechatText = (TextView) root.findViewById(R.id.txt_bind_wechat);
		backgroundView = (ImageView) root.findViewById(R.id.img_bg);
		avatarView = (ImageView) root.findViewById(R.id.img_avatar);
		vipTipView = root.findViewById(R.id.img_vip_tip);
		followText = (TextView) root.findViewById(R.id.txt_follow);
		fansText = (TextView) root.findViewById(R.id.txt_fans);

		contentScrollView = (ScrollView) root.findViewById(R.id.scroll_view_content);

		titleBarView = root.findViewById(R.id.title_bar_root);// 标题栏
		// The title nickname and avatar are looked up inside the title bar, not the whole root.
		titleNicknameText = (TextView) titleBarView.findViewById(R.id.txt_title_nickname);
		titleAvatarView = (ImageView) titleBarView.findViewById(R.id.img_title_avatar);
		if (FeatureFlags.isBusinessCard()) {
			signText.setVisibility(View.GONE);
			pendingCommentCountView.setVisibility(View.VISIBLE);
			jobTitleText.setVisibility(View.VISIBLE);
			root.findViewById(R.id.class_order_layout).setVisibility(View.GONE);
			root.findViewById(R.id.my_works_space_view).setVisibility(View.GONE);
			myOrderView.setVisibility(View.GONE);
			myWorksView.setVisibility(View.GONE);
			root.findViewById(R.id.orderCartLayout).setVisibility(View.VISIBLE);
		} else if (FeatureFlags.isShopApp()) {
			myOrderView.setVisibility(View.GONE);
			root.findViewById(R.id.class_order_layout).setVisibility(View.GONE);
			root.findViewById(R.id.orderCartLayout).setVisibility(View.VISIBLE);
		} else {
			signText.setVisibility(View.GONE);
			root.findViewById(R.id.orderCartLayout).setVisibility(View.GONE);
		}
		if (FeatureFlags.isWalletEnabled()) {
			walletLayout.setVisibility(View.VISIBLE);
			root.findViewById(R.id.walletLine).setVisibility(View.VISIBLE);
		} else {
			walletLayout.setVisibility(View.GONE);
			root.findViewById(R.id.walletLine).setVisibility(View.GONE);
		}

	}

	/**
	 * Re-reads accountId and returns true when it is non-empty. Otherwise it shows a toast, starts
	 * LoginActivity for a result with REQUEST_CODE_LOGIN and returns false, so the caller opens
	 * nothing.
	 */
	private boolean ensureLoggedIn() {
		accountId = Account.getUserId();
		if (TextUtils.isEmpty(accountId)) {
			showShortToast("请登录");
			startActivityForResult(LoginActivity.createIntent(getActivity()), REQUEST_CODE_LOGIN);
			return false;
		}
		return true;
	}

	public static TabMoreFragment newInstance() {
		TabMoreFragment fragment = new TabMoreFragment();

		return fragment;
	}

	public TabMoreFragment() {
		super();
	}

	/**
	 * Asks AccountManager for a refreshed account with the flag set to true and redraws the header
	 * on success; on error the view stays as it is. Message counts are refreshed for the current
	 * id, which is empty when no one is logged in.
	 */
	@Override
	public void refreshData() {
		AccountManager.getInstance().requestAccountRefresh(new AccountManager.AccountListener() {
			@Override
			public void onSuccess3(Account result) {
				updateAccountView();
			}

			@Override
			public void onError() {
			}
		}, true);

		// 刷新消息数量
		MessageManager.getInstance().refreshCount(Account.getUserId(), null);
	}

	/**
	 * Handles app-wide events. "CartUpdate" redraws the cart badge. A successful
	 * "MessageCountUpdate" that carries a MessagesCount shows the wallet dot when its total is
	 * positive; any other payload is ignored.
	 */
	@Override
	protected void onEventMessage(@NonNull EventMessage event) {
		if ("CartUpdate".equals(event.getAction())) {
			updateCartCount();
		} else if ("MessageCountUpdate".equals(event.getAction())){
			if (event.isSuccess()) {
				if (event.getData() instanceof MessagesCount) {
					MessagesCount messagesCount = (MessagesCount) event.getData();
					// The event can arrive before the view is bound.
					if (walletTipView != null) {
						walletTipView.setVisibility(messagesCount.getTotal() > 0 ? View.VISIBLE : View.GONE);
					}
				}
			}
		}

	}

	/**
	 * Makes the status bar transparent so content is drawn under it. The status bar height is read
	 * first and, when the host is a MainActivity, handed to it through setFakeBarHeight.
	 */
	@Override
	public void initImmersionBar() {
		int statusBarHeight = ImmersionBar.getStatusBarHeight(this);
		ImmersionBar mImmersionBar = ImmersionBar.with(this);
		mImmersionBar.transparentStatusBar();
		mImmersionBar.fitsSystemWindows(false);
		mImmersionBar.init();

		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setFakeBarHeight(statusBarHeight);
		}
	}

	// 获取订单状态数量
	private void fetchOrderStateNum() {
		// Runs at most one order-count request at a time, and only for a logged-in user with
		// network access. A call made while a request is loading, with no id, or offline returns
		// without touching the badges. Results are posted to handler so they are applied through
		// onMessageReceived.
		if (loadingOrderState) {
			return;
		}

		if (TextUtils.isEmpty(accountId)) {
			return;
		}

		if (!BApp.isNetworkAvailable()) {
			return;
		}

		// Set before enqueueing so the guard holds for the whole request.
		loadingOrderState = true;

		// Builds a new Retrofit client on every call, with the Gson from CmdHelper and the shared
		// OkHttp client.
		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.shop.example/")
				.addConverterFactory(GsonConverterFactory.create(CmdHelper.buildGson()))
				.client(OkHttpUtil.getClient())
				.build();
		retrofit.create(ApiService.class)
				.getorderstatuscount(DataHelper.createParams(accountId))
				.enqueue(new Callback<ResultData<OrderStateNum>>() {
					@Override
					public void onFailure(Call<ResultData<OrderStateNum>> call, Throwable t) {
						t.printStackTrace();
						handler.sendEmptyMessage(MSG_ORDER_FAILED);

					}

					@Override
					public void onResponse(Call<ResultData<OrderStateNum>> call,
										   Response<ResultData<OrderStateNum>> response) {
						try {
							ResultData<OrderStateNum> result = response.body();

							// Counts as loaded only when the body is non-null, reports success and
							// has non-null data. Anything else becomes a failure that carries the
							// server description when a body exists.
							if (result != null && result.isSuccess() && result.data != null) {
								handler.sendMessage(handler.obtainMessage(MSG_ORDER_LOADED, result.data));
							} else {
								String errorMsg = (result != null) ? result.getResultDesc() : null;
								handler.sendMessage(handler.obtainMessage(MSG_ORDER_FAILED, errorMsg));
							}
						} catch (Exception e) {
							// Any exception while reading the response is turned into a failure,
							// so the loading flag is still cleared.
							e.printStackTrace();
							handler.sendEmptyMessage(MSG_ORDER_FAILED);
						}
					}
				});
	}

	/**
	 * Applies the messages posted to handler and drops them once the fragment is detached.
	 */
	@Override
	public void onMessageReceived(Message msg) {
		if (msg == null)
			return;

		if (isDetached())
			return;

		final int what = msg.what;
		if (MSG_ORDER_LOADING == what) {
			loadingOrderState = true;
			return;
		}

		if (MSG_ORDER_LOADED == what) {
			// Loaded counts clear the global ordersChanged flag, so onResume does not fetch again.
			BApp.ordersChanged = false;
			loadingOrderState = false;

			// Without bound views the new counts are not stored either.
			if (pendingPayCountView == null) {
				return;
			}

			OrderStateNum o = (OrderStateNum) msg.obj;

			orderStateNum = o;

			updateOrderCounts();
			return;
		}
		// A failure keeps the previous orderStateNum and only redraws it.
		if (MSG_ORDER_FAILED == what) {
			loadingOrderState = false;
			updateOrderCounts();
			return;
		}
	}

	/**
	 * Order counts per state, each 0 by default; sent feeds the pending-receive badge.
	 */
	public static class OrderStateNum implements BaseBean {
		private int waitpay = 0;
		private int waitsend = 0;
		private int sent = 0;
		private int waitcomment = 0;

		/**
		 * Plain int sum, e.g. 2 + 0 + 1 + 0 = 3, shown on the total order badge.
		 */
		public int getTotal() {
			return waitpay + waitsend + sent + waitcomment;
		}

		public int getSent() {
			return sent;
		}

		public int getWaitComment() {
			return waitcomment;
		}

		public int getWaitPay() {
			return waitpay;
		}

		public int getWaitSend() {
			return waitsend;
		}

		public void setSent(int sent) {
			this.sent = sent;
		}

		public void setWaitComment(int waitcomment) {
			this.waitcomment = waitcomment;
		}

		public void setWaitPay(int waitpay) {
			this.waitpay = waitpay;
		}

		public void setWaitSend(int waitsend) {
			this.waitsend = waitsend;
		}
	}

	/**
	 * Fetches the user info for accountId and reports the outcome through CallbackDispatcher.
	 * Success goes to MSG_ACCOUNT_LOADED and errors go to MSG_ACCOUNT_FAILED; empty and list
	 * results do nothing.
	 */
	private void fetchAccountInfo() {
		final CallbackDispatcher<Account> dispatcher = new CallbackDispatcher<Account>(new ResponseCallback<Account>() {
			@Override
			public void onSuccess(Account account) {
				handler.obtainMessage(MSG_ACCOUNT_LOADED, account).sendToTarget();
			}

			@Override
			public void onError(int code, String msg) {
				handler.obtainMessage(MSG_ACCOUNT_FAILED, msg).sendToTarget();
			}

			@Override
			public void onEmpty() {

			}

			@Override
			public void onListSuccess(List<Account> list) {

			}
		});

		try {
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl("https://api.shop.example/")
					.addConverterFactory(GsonConverterFactory.create())
					.client(OkHttpUtil.getClient())
					.build();
			retrofit.create(AccountApi.class)
					.getUserInfo(DataHelper.createParams(accountId))
					.enqueue(new Callback<ResultData<Account>>() {
						@Override
						public void onFailure(Call<ResultData<Account>> call, Throwable t) {
							// A network failure and an exception while building the call both
							// report code 1 with a generic message.
							dispatcher.postError(1, "出错了!");
						}

						@Override
						public void onResponse(Call<ResultData<Account>> call, Response<ResultData<Account>> response) {
							// The body may be null; handleResult decides how to treat it.
							dispatcher.handleResult(response.body());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			dispatcher.postError(1, "出错了!");
		}
	}

	/**
	 * Implemented by a host activity that wants the title bar alpha, a value from 0 to 1.
	 */
	public interface TitleAlphaListener {
		void onTitleAlphaChanged(float alpha);
	}

	private TitleAlphaListener titleAlphaListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Only the attaching context is checked; a host that does not implement the interface gets
		// no callbacks.
		if (context instanceof TitleAlphaListener) {
			this.titleAlphaListener = (TitleAlphaListener) context;
		} else {
			this.titleAlphaListener = null;
		}
	}

	@Override
	public void onDetach() {
		// Cleared so the fragment holds no reference to a host it has left.
		titleAlphaListener = null;
		super.onDetach();
	}

	/**
	 * Inflates on the first call and reuses rootView on later calls, recording which case happened
	 * in viewReused. The scroll listener is added on every call, matching its removal in every
	 * onDestroyView.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.tab_more, container, false);
			bindViews(rootView);
			viewReused = false;
		} else {
			viewReused = true;
		}

		if (null != contentScrollView) {
			ViewTreeObserver observer = contentScrollView.getViewTreeObserver();
			if (observer.isAlive()) {
				observer.addOnScrollChangedListener(scrollListener);
			}
		}

		// The kept view may still sit in the previous container. Android refuses to add a view
		// that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * Clears lastAvatarUrl so the next avatar load rebuilds the blurred background, and removes
	 * the scroll listener while the observer is still alive.
	 */
	@Override
	public void onDestroyView() {
		lastAvatarUrl = null;

		if (null != contentScrollView) {
			ViewTreeObserver observer = contentScrollView.getViewTreeObserver();
			if (observer.isAlive()) {
				observer.removeOnScrollChangedListener(scrollListener);
			}
		}
		super.onDestroyView();
	}

	// 打开关于页
	private void openAboutPage() {
		if (getActivity() == null)
			return;
		AboutActivity.start(getActivity());
	}

	// 打开账号基本信息设置
	private void openAccountPage() {
		// Like the other account-bound openers, it needs an attached activity and a logged-in user
		// before it launches anything.
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				AccountActivity.launch(getActivity(), 0);
			}
		}
	}

	// 打开收货地址管理
	private void openAddressPage() {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				AddrListActivity.start(getActivity(), 0, null);
			}
		}
	}

	// 打开应用商店（去评价）
	private void openMarketPage() {
		if (getActivity() == null)
			return;

		BApp.openMarketPage(getActivity());
	}

	private void openAccountPageWithVip() {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				AccountActivity.launch(getActivity(), 1);
			}
		}
	}

	// 打开会员网页
	private void openAccountWebPage() {
		// Fetches the account asynchronously and opens its VIP web page for a result only when
		// that account has a non-empty VIP URL; an error does nothing.
		AccountManager.AccountListener listener = new AccountManager.AccountListener() {

			@Override
			public void onError() {

			}

			@Override
			public void onSuccess3(Account account) {
				if (account != null && !TextUtils.isEmpty(account.getVipUrl())) {
					String url = account.getVipUrl();
					Intent intent = WebViewActivity.newVipIntent(getActivity(), url);
					startActivityForResult(intent, REQUEST_CODE_VIP);
				}
			}
		};
		AccountManager.getInstance().requestAccount(listener);
	}

	/**
	 * 打开购物车
	 */
	private void openCartPage() {
		CartActivity.start(getContext());
	}

	// 打开卡卷包
	private void openCouponsPage() {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				// A missing phone number only triggers a warning toast; the coupon page still
				// opens.
				if (TextUtils.isEmpty(AccountManager.getInstance().getPhone())) {
					showShortToast("您未绑定手机，无法继续领取红包，请尽快绑定");
				}
				CouponsActivity.start(getActivity(), null, 1, 0.0);// 打开红包页
			}
		}
	}

	// 打开粉丝
	private void openFansPage() {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				// Network is checked after login, so a logged-out user sees the login prompt
				// first.
				if (!BApp.isNetworkAvailable()) {
					showNoNetworkToast();
					return;
				}
				// UsersActivity gets type 2 here, while openFollowersPage passes 1.
				UsersActivity.startWithType(getActivity(), 2, 0);
			}
		}
	}

	// 打开收藏
	private void openFavoritesPage() {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				try {
					// Clears the "mylike_alter" preference before opening favorites. Any exception
					// from the write or the launch is caught and shown as a generic error toast.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("mylike_alter", false);
					editor.apply();

					UserFavoriteActivity.startPage(getActivity());
				} catch (Exception e) {
					e.printStackTrace();
					showShortToast("出错了!");
				}
			}
		}
	}

	// 打开反馈页
	private void openFeedbackPage() {
		if (getActivity() == null)
			return;

		WebViewActivity.openFeedback(getActivity());
	}

	// 打开关注
	private void openFollowersPage() {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				if (!BApp.isNetworkAvailable()) {
					showNoNetworkToast();
					return;
				}
				UsersActivity.startWithType(getActivity(), 1, 0);
			}
		}
	}

	// 打开订单列表
	private void openOrdersPage(int type) {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				OrdersActivity.start(getActivity(), type, 0);
			}
		}
	}

	// 打开设置
	private void openSettingsPage() {
		if (getActivity() == null)
			return;

		SettingActivity.start(getActivity());
	}

	private void openWorksPage() {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				NormalActivity.startByType(getActivity(), 1);
			}
		}
	}

	private void openWallet() {
		if (getActivity() != null) {
			if (ensureLoggedIn()) {
				BaseFragmentActivity.startShowcase(getActivity());
			}
		}
	}

	// 用头像生成模糊背景
	private void setAvatarBitmap(String avatarUrl, Bitmap bitmap) {

		// Shrinks the avatar so its larger side is at most 128 px, blurs it and uses the result as
		// the header background. Example: for 512x256 the scale is min(0.25, 0.5) = 0.25, giving
		// 128x64. When the scale is 0.9 or more, the bitmap is copied as mutable instead of
		// scaled.
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		try {
			float scale = Math.min(128f / bitmap.getWidth(), 128f / bitmap.getHeight());

			Bitmap bm;
			if (scale < 0.9f) {
				bm = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), false);
			} else {
				bm = bitmap.copy(bitmap.getConfig(), true);
			}

			// BitmapUtils.blur is called with 16 and true, and its result replaces bm.
			bm = BitmapUtils.blur(bm, 16, true);

			if (bm == null || bm.isRecycled()) {
				return;
			}

			// Recorded only after a usable blur, so a failed attempt is retried on the next load
			// of the same URL.
			lastAvatarUrl = avatarUrl;

			backgroundView.setImageBitmap(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final String TAG = TabMoreFragment.class.getSimpleName();
	private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_avator_login) // 设置图片下载期间显示的图片
			.showImageForEmptyUri(R.drawable.default_avator_login) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.default_avator_login) // 设置图片加载或解码过程中发生错误显示的图片
			.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.resetViewBeforeLoading(false) // 设置图片在下载前是否重置，复位
			.displayer(new CircleBitmapDisplayer()) // 显示为圆形
			.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
			.build();

	
	/**
	 * Redraws the header from AccountManager's cached account. With no account it shows the login
	 * prompt and the default avatar and background, hides the profile extras, and posts
	 * MSG_ORDER_FAILED so the loading flag clears and the badges redraw. With an account it fills
	 * the name, signature, company and job, loads the avatar, and sets the VIP, bind and follow
	 * widgets according to the feature flags.
	 */
	private void updateAccountView() {
		// 设置账号信息
		Account mAccount = AccountManager.getInstance().getUserObject();
		if (nicknameText == null)
			return;

		if (mAccount == null) {
			nicknameText.setText("点击登录");
			titleNicknameText.setText("我的");
			signText.setText("");
			companyText.setText("");
			jobTitleText.setText("");
			loginText.setVisibility(View.VISIBLE);
			nicknameText.setVisibility(View.INVISIBLE);
			if (FeatureFlags.isBusinessCard()) {
				signText.setVisibility(View.GONE);
			} else {
				// Outside business-card mode the signature keeps its space (INVISIBLE) unless ads
				// are enabled.
				signText.setVisibility(AppConstants.isAdEnabled() ? View.GONE : View.INVISIBLE);
			}
			pendingCommentCountView.setVisibility(View.GONE);
			jobTitleText.setVisibility(View.GONE);

			editTipView.setVisibility(View.GONE);
			buyVipText.setVisibility(View.GONE);
			bindWechatText.setVisibility(View.GONE);
			bindPhoneText.setVisibility(View.GONE);
			vipTipView.setVisibility(View.GONE);

			followText.setVisibility(View.GONE);
			fansText.setVisibility(View.GONE);

			avatarView.setImageResource(R.drawable.default_avator_nologin);
			titleAvatarView.setImageResource(R.drawable.default_avator_nologin);

			handler.sendEmptyMessage(MSG_ORDER_FAILED);
			backgroundView.setImageResource(R.drawable.my_bg);
			companyText.setVisibility(View.GONE);
			jobTitleText.setVisibility(View.GONE);
		} else {
			loginText.setVisibility(View.GONE);
			nicknameText.setVisibility(View.VISIBLE);
			if (FeatureFlags.isBusinessCard()) {
				signText.setVisibility(View.GONE);
				companyText.setVisibility(View.VISIBLE);
				jobTitleText.setVisibility(View.VISIBLE);
			} else {
				if (AppConstants.isAdEnabled()) {
					signText.setVisibility(View.GONE);
					updateOrderCounts();
					jobTitleText.setVisibility(View.GONE);
				} else {
					signText.setVisibility(View.VISIBLE);

					updateOrderCounts();
					jobTitleText.setVisibility(View.GONE);
				}
			}

			String nickname = StringUtils.nullToEmpty(mAccount.getName());
			String phone = StringUtils.nullToEmpty(mAccount.getPhone());
			String avatarUrl = StringUtils.nullToEmpty(mAccount.getFace());
			String signText = StringUtils.nullToEmpty(mAccount.getUserSign());
			String company = StringUtils.nullToEmpty(mAccount.getCompany());
			String jobTitle = StringUtils.nullToEmpty(mAccount.getJobTitle());

			// Compared with the text currently shown, before it is overwritten, so requestLayout
			// below runs only on a real change. The local signText shadows the view field, which
			// is why the view is reached as this.signText.
			boolean nickChanged = !nickname.equals(this.nicknameText.getText().toString());
			boolean signChanged = !signText.equals(this.signText.getText().toString());

			nicknameText.setText(nickname);
			titleNicknameText.setText(nickname);

			this.signText.setText(signText);

			companyText.setText(company);
			jobTitleText.setText(jobTitle);

			// Only business-card mode makes company and job visible above; here empty values are
			// hidden in every mode.
			if (TextUtils.isEmpty(company)) {
				companyText.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(jobTitle)) {
				jobTitleText.setVisibility(View.GONE);
			}

			if (TextUtils.isEmpty(avatarUrl)) {
				avatarView.setImageResource(R.drawable.default_avator_login);
				titleAvatarView.setImageResource(R.drawable.default_avator_login);
				backgroundView.setImageResource(R.drawable.my_bg);

			} else {

				ImageLoadingListener listener = new ImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

						// Skips re-blurring when the background already shows this URL, e.g. on a
						// resume with an unchanged avatar.
						if (lastAvatarUrl != null && lastAvatarUrl.equals(imageUri)) {
							return;
						}

						// Business-card mode keeps the default background.
						if (!FeatureFlags.isBusinessCard()) {
							setAvatarBitmap(imageUri, loadedImage);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
				};

				// Only the main avatar load carries the listener, so the background is derived
				// from one load; the title avatar uses the same options without it.
				ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarOptions, listener);
				// 头像
				ImageLoader.getInstance().displayImage(avatarUrl, titleAvatarView, avatarOptions);
			}

			// The edit hint shows while either the phone number or the signature is empty.
			if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(signText)) {
				editTipView.setVisibility(View.VISIBLE);
			} else {
				editTipView.setVisibility(View.GONE);
			}

			if (FeatureFlags.isVipEnabled()) {
				if (mAccount.isVip()) {
					buyVipText.setText("会员中心");
					buyVipText.setVisibility(View.VISIBLE);
					vipTipView.setVisibility(View.VISIBLE);
				} else {
					buyVipText.setText("开通会员");
					buyVipText.setVisibility(View.VISIBLE);
					vipTipView.setVisibility(View.GONE);
				}
			} else {
				buyVipText.setVisibility(View.GONE);
				vipTipView.setVisibility(View.GONE);
			}

			if (FeatureFlags.isBusinessCard()) {
				if (TextUtils.isEmpty(mAccount.getWechatId())) {
					bindWechatText.setVisibility(View.VISIBLE);
				} else {
					bindWechatText.setVisibility(View.GONE);
				}

				if (TextUtils.isEmpty(mAccount.getPhone())) {
					bindPhoneText.setVisibility(View.VISIBLE);
				} else {
					bindPhoneText.setVisibility(View.GONE);
				}
			} else {
				bindWechatText.setVisibility(View.GONE);
				bindPhoneText.setVisibility(View.GONE);
			}

			// Follow and fan counts are shown only when AppConstants.isLoginRequired() is true.
			if (AppConstants.isLoginRequired()) {
				followText.setText("关注 " + mAccount.getFollowCount());
				fansText.setText("粉丝 " + mAccount.getFansCount());
				followText.setVisibility(View.VISIBLE);
				fansText.setVisibility(View.VISIBLE);
			} else {
				followText.setVisibility(View.GONE);
				fansText.setVisibility(View.GONE);
			}
			
			if (nickChanged) {
				nicknameText.requestLayout();
			}
			if (signChanged) {
				this.signText.requestLayout();
			}
		}
	}

	/**
	 * 更新购物车购买数量
	 */
	private void updateCartCount() {
		// Shows the cart badge with the total quantity, e.g. "3" for a quantity of 3. It hides the
		// badge when there is no model or the quantity is not positive, and does nothing before
		// the views are bound.
		CartModel model = CartManager.getInstance().getCartModel();
		if (cartCountView == null)
			return;

		if (model != null && model.getTotalQuantity() > 0) {
			cartCountView.setText(String.valueOf(model.getTotalQuantity()));
			cartCountView.setVisibility(View.VISIBLE);
		} else {
			cartCountView.setVisibility(View.GONE);
		}
	}

	/**
	 * Set together with needsRefresh when a user change arrives while the fragment is not resumed;
	 * onResume refreshes the cart while it is true.
	 */
	private boolean pendingCartRefresh;

	/**
	 * Loads the preferences and the current id. For a newly inflated view only, it wires the
	 * clicks, starts the order fetch and cart refresh when a user is logged in, and refreshes the
	 * account data.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		accountId = Account.getUserId();
		// A reused view already has its listeners and data, so wiring them again would only repeat
		// the requests.
		if (!viewReused) // 复用的视图不再重复初始化
		{
			bindClickListeners();

			if (!TextUtils.isEmpty(accountId)) {// 已登录
				fetchOrderStateNum(); // 获取订单数量

				// 准备加载购物车
				CartManager.getInstance().refresh(accountId);
			}
			refreshData();
		}
	}

	/**
	 * Redraws from the cached account at once, then requests a fresh account, which redraws again
	 * on success. Order counts are reloaded only when a user change was deferred or
	 * BApp.ordersChanged is set; for a logged-out user the order and cart badges are cleared
	 * instead. Finally it reapplies the title alpha for the current scroll position.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateAccountView();
		refreshData();
		accountId = Account.getUserId();

		// 刷新订单及购物车
		if (needsRefresh || BApp.ordersChanged) {
			needsRefresh = false;
			if (TextUtils.isEmpty(accountId)) {
				orderStateNum = null;
				updateOrderCounts();
				updateCartCount();
			} else {
				fetchOrderStateNum(); // 获取订单数量
			}
		}

		if (pendingCartRefresh) {
			CartManager.getInstance().refresh(accountId);
		}

		updateTitleAlpha();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Logs every result. Only a successful login return re-reads accountId, and the later
		// onResume redraws the view.
		AppConstants.logError(TAG, "onActivityResult:" + requestCode + ",resultCode:" + resultCode);
		if (REQUEST_CODE_LOGIN == requestCode && Activity.RESULT_OK == resultCode) {// 登录返回
			accountId = Account.getUserId();
		}
	}

	/**
	 * Receives user changes on the main thread. While the fragment is resumed it redraws and
	 * reloads the orders and cart at once; otherwise it sets needsRefresh and pendingCartRefresh
	 * for onResume.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserChanged(User user) {
		accountId = Account.getUserId();
		if (resumed) {
			updateAccountView();

			if (TextUtils.isEmpty(accountId)) {
				orderStateNum = null;
				updateOrderCounts();
				updateCartCount();
			} else {
				// 获取订单状态数量
				fetchOrderStateNum();
				// 获取购物车
				CartManager.getInstance().refresh(accountId);
			}
		} else {
			needsRefresh = true;
			pendingCartRefresh = true;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the tab is shown again, the title bar and host listener get this tab's alpha for
		// the current scroll offset.
		if (!hidden) {
			updateTitleAlpha();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shares a fixed title with AppConstants.SHARE_TEXT through shareText.
	 */
	public static void shareApp(Context context) {
		shareText(context, "一键冲印手机照片, 制作个性照片书", AppConstants.SHARE_TEXT);
	}

	/**
	 * Sends plain text through the system chooser after logging a "share_other" analytics event. A
	 * null context does nothing, and an empty title falls back to "分享软件".
	 */
	public static void shareText(Context context, String title, String text) {
		if (context == null)
			return;

		AppConstants.AnalyticsEvents.onEvent(context, "share_other");

		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// NEW_TASK is needed when the context is not an activity; any exception from the
			// launch is swallowed below.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(title) ? "分享软件" : title);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			context.startActivity(Intent.createChooser(intent, "分享软件"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示分享面板
	 */
	public static void showShareDialog(@NonNull FragmentManager fragmentManager, String extraInfo) {
		// Uses a personal invitation when in business-card mode and the user has a name, otherwise
		// the generic photo-print text. It then shows ShareDialogFragment with the bottom dialog
		// style, cancelable, tagged with its class name.
		String text;
		Account s = AccountManager.getInstance().getUserObject();
		if (FeatureFlags.isBusinessCard() && s != null && !TextUtils.isEmpty(s.getName())) {
			text = "我是" + s.getName() + "，正在使用智能名片，邀请你一起开通";
		} else {
			text = "一键冲印手机照片, 制作个性照片书";
		}

		ShareHelper.WebContent content = new ShareHelper.WebContent(AppConstants.SHARE_TEXT,
				"https://cdn.shop.example/images/share_cover.jpg", text,
				"https://a.app.qq.com/o/simple.jsp?pkgname=com.pririto.photoprint", null,
				"https://cdn.shop.example/images/share_cover.jpg");
		// extraInfo is copied onto the content as given, null included.
		content.extraInfo = extraInfo;

		DialogFragment f = ShareDialogFragment.newInstance(3, null, content, true);

		f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
		f.setCancelable(true);

		f.show(fragmentManager, ShareDialogFragment.class.getName());
	}
}
