/*
 * Shows a user's electronic card, article list or website in one screen, switched by bottom tabs.
 * The card and website tabs load URLs into a WebView built in code, and the article tab shows a
 * WorksListFragment. Card URLs, numbers and forbid status come from the intent or saved state
 * through readArguments. ECardManager.loadCard can refresh them into ecardCallback, which calls
 * applyCardInfo and then switchTab. Page commands go from WebCallback.onJsCommand through
 * cmdHelper to cmdCallback, and a page-level back result reaches finishActivity as a queued
 * MSG_CLOSE. onCreate must read arguments before building views, because the full-screen and
 * title-bar flags shape the layout.
 */
package com.pririto.custom.ecard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.blog.www.guideview.GuideBuilder;
import com.gyf.immersionbar.ImmersionBar;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.ShareDialogFragment;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.article.ArticlesActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.card.VCard;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.common.WebViewHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.User;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 电子名片预览页
 */
public class ECardPreviewActivity extends BaseActivity implements View.OnClickListener,
        ShareDialogFragment.ShareDialogListener, WorksListFragment.CreateListener 
{
	protected static final String TAG="ECardPreviewActivity";
	/**
	 * Tab types, used as the KEY_WEB_TYPE extra and in every tab switch. getTypeLabel maps them to
	 * titles, and any other value makes the start methods return without launching.
	 */
	public static final int TYPE_CARD=1;
	public static final int TYPE_ARTICLE =2;
	public static final int TYPE_WEB=3;
	
	/**
	 * Posts messages to onMessageReceived. MSG_SHARE_CHECK is queued in onResume and cancelled in
	 * onPause.
	 */
	private final ActivityHolder handler=new ActivityHolder(this);
	private static final int MSG_BACK_DELAY =20;
	/**
	 * The back handler in cmdCallback sends it, and onMessageReceived reaches finishActivity only
	 * through this case.
	 */
	private static final int MSG_CLOSE =30;
	/**
	 * Queued MSG_DELAY_MS after each onResume. Handling it calls CmdHelper.App2Js.playMusic on the
	 * page.
	 */
	private static final int MSG_SHARE_CHECK =40;
	private static final int REQUEST_CODE_SHARE =51;
	private static final int REQUEST_CODE_PICK =52;

	/**
	 * Passed to WebCallback as its request code. onActivityResult offers every result to
	 * webCallback first.
	 */
	private static final int REQUEST_LOGIN =1234;

	protected BroadcastReceiver receiver=null;

	// 这些常量都是Bundle或者Intent中的key
	private static final String KEY_TITLE = "TITLE_KEY";
	private static final String KEY_WEB_TYPE = "KEY_WEB_TYPE";
	/**
	 * Colour for the progress bar background. 0 means keep the layout's colour, since initTitleBar
	 * only applies non-zero values.
	 */
	private static final String EXTRA_PROGRESS_BG="EXTRA_PROGRESS_BG";
	private static final String KEY_SHARE_URL = "KEY_SHARE_URL";
	private static final String KEY_SHARE_IMAGE_URL = "KEY_SHARE_IMAGE_URL";
	private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
	private static final String EXTRA_SHARE_CONTENT = "EXTRA_SHARE_CONTENT";
	private static final String EXTRA_SHOW_FULL_SCREEN = "EXTRA_SHOW_FULL_SCREEN";//是否全屏
	private static final String EXTRA_SHOW_HIDE_TITLE_BAR = "EXTRA_SHOW_HIDE_TITLE_BAR";//是否隐藏工具栏
	private static final String KEY_ECARD_URL = "KEY_ECARD_URL";
	private static final String KEY_EWEB_URL = "KEY_EWEB_URL";
	private static final String EXTRA_ECARD_NO = "EXTRA_ECARD_NO";
	private static final String EXTRA_EWEB_NO = "EXTRA_EWEB_NO";

	/**
	 * When true, onCreate sets immersive and FLAG_FULLSCREEN before setupImmersiveBar runs, so the
	 * status bar is hidden rather than tinted.
	 */
	private boolean fullScreen;
	private boolean hideTitleBar;

	private RelativeLayout webContainer;//容器
	private WebView webView;
	// 顶部标题栏
	private View titleBarRoot;
	private TextView titleBackView;
	private TextView titleView;
	private ProgressBar progressBar;//浏览器进度条
	//底部导航栏
	private View bottomLayout;
	private View tabCardView;//名片
	private View tabPromotionView;//文章
	private View tabWebView;//官网
	private ImageView editView;//编辑按钮
	private View forbidLayout;
	private TextView forbidTipView;

	private static final String LABEL_CARD="名片";
	private static final String LABEL_ARTICLE="文章";
	private static final String LABEL_WEBSITE="官网";
	private static final String LABEL_PREVIEW="预览";


	/**
	 * Delay in milliseconds for MSG_SHARE_CHECK after onResume.
	 */
	private static final int MSG_DELAY_MS=200;
	private int progressBgColor=0;//进度条背景颜色
	// 默认值，根据intent传入的默认type设置
	private int webType = TYPE_CARD;//1名片/2文章/3官网
	/**
	 * URL of the web tab last shown. shouldHandleError and handleUrl compare against it, and
	 * onLoadError and onIdleTask reload it. Switching to the article tab leaves it unchanged.
	 */
	private String currentUrl = "";//当前页面
	private String shareUrl = "";
	private String shareImageUrl = "";
	private String shareTitle;
	private String shareContent;
	
	/**
	 * Empty means no logged-in user. readArguments, openEditor and the page commands branch on
	 * this, and it is refreshed in onResume and onUserChanged.
	 */
	private String userId="";//用户id
	private String userToken;//用户token
	private String forbidUrl;//内容规范地址
	
	private ShareHelper.WebContent webContent=null;//分享参数
	
	private CmdHelper cmdHelper=new CmdHelper();
	private SharedPreferences prefs;
	private AudioManager audioManager;

	/**
	 * Card whose forbid status drives the article-tab banner. refreshCardInfo refetches while it
	 * is null or its forbid status is non-zero.
	 */
	private ECard ecardInfo;//我的电子名片
	private String ecardUrl;
	private String ewebUrl;
	private String ecardNo;
	private String ewebNo;

	private List<VCard.VCardBean> vCardList;//用来做预览的vcardlist
	private String vCardTitle;
	
	private WorksListFragment promotionFragment;

	/**
	 * 需要刷新
	 */
	private boolean pendingReload;
	/**
	 * These three flags make each tab's guide be considered at most once per activity instance.
	 * They are set before the preference check.
	 */
	private boolean ecardTipShown;//名片编辑引导显示过
	private boolean promotionTipShown;//文章编辑引导显示过
	private boolean webTipShown;//官网编辑引导显示过
	/**
	 * Set only in onIdleTask. Until then switchTab skips guides and onIdleTask shows them
	 * itself.
	 */
	private boolean resumed;//界面显示中
	
	/**
	 * 处理与JS的交互
	 */
	private CmdHelper.CmdActionHandler cmdCallback = new CmdCallback(this) {

		/**
		 * 后退的时候，自动退出
		 *
		 * @param handled true表示自定义后退事件
		 */
		@Override
		public void onBackEvent(boolean handled) {
			final ECardPreviewActivity thiz = ECardPreviewActivity.this;
			// Drops a close already queued, so only the newest back result counts.
			thiz.handler.removeMessages(MSG_CLOSE);
			if (!handled) {
				// 没有后退的事件了
				thiz.handler.sendEmptyMessage(MSG_CLOSE);
			}
		}
	};
	private class WebCallback extends WebViewHelper.WebViewCallback {
		/**
		 * Set when a load is started to recover from an error. The next onPageFinished clears
		 * WebView history so back does not return to the failed page.
		 */
		private boolean pageLoadFlag;
		
		public WebCallback(final Activity activity, final int webViewRequestCode) {
			super(activity, webViewRequestCode);
		}

		@Override
		public boolean shouldHandleError(String url) {
			// The two fixed error texts are always handled and flag the next load for a history
			// clear. Otherwise an error counts only when its URL matches currentUrl.
			if ("404 - 找不到文件或目录。".equals(url) || "无法找到资源。".equals(url)) {
				// 特殊错误处理
				pageLoadFlag=true;
				return true;
			}
			if(TextUtils.isEmpty(url)){
				return false;
			}
			// A URL containing "xmsign" is passed through AppUtils.stripSignParam before the
			// comparison.
			String url2=url.contains("xmsign")?AppUtils.stripSignParam(url):url;
			return url2.equals(currentUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url) {
		}


		@Override
		public void onJsCommand(String Ftitle) {
			if(cmdHelper!=null) {
				cmdHelper.doCmdList(Ftitle);
			}

		}

		@Override
		public boolean shouldOverrideUrl(final WebView view, final String url) {
			if (url == null) {
				return true;
			}
			ECardPreviewActivity.this.handler.post(() -> handleUrl(url, view));
			return true;
		}

		private void handleUrl(String url, WebView view) {
			// Routing is tried in order. mailto, geo and tel go to an external ACTION_VIEW, and a
			// missing handler app is only logged. kdcy-js-call URLs are ignored. Product URLs open
			// ProductDetailActivity, and everything else loads in the same WebView.
			if (url.startsWith("mailto:") || url.startsWith("geo:")
					|| url.startsWith("tel:")) {// 处理发送邮件，电话，地址
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					ECardPreviewActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}else if(url.startsWith("kdcy-js-call://")){
				// 不处理
			} else if(!url.equals(currentUrl)&& ProductDetailActivity.isProductUrl(url)){
				//商品详情页
				openProductDetail(url);
			}else {
				AppUtils.loadUrl(view, url);
			}
		}

		@Override
		public void onLoadError() {
			// Reloads the tab's page after a load error and marks it for a history clear. Nothing
			// happens when no tab URL is known.
			if(TextUtils.isEmpty(currentUrl)){
				return;
			}
			if (webView != null) {
				pageLoadFlag = true;
				AppUtils.loadUrl(webView,currentUrl);
			}
		}

		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			if(progressBar==null) {
				return;
			}
			// At 100 the bar is updated and hidden. Below 100, for example 45, it is shown at 45.
			if (newProgress >= 100) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url, boolean success) {
			// The success flag is not consulted. Only a load flagged by an error path clears the
			// history, once.
			if (pageLoadFlag) {
				pageLoadFlag=false;
				if(webView!=null) {
					webView.clearHistory();
				}
			}
		}

		@Override
		public void onJsCall(String command, String params) {
			// Commands are matched case-insensitively. "show" needs non-empty params, which it
			// loads as a URL, and unknown commands are ignored.
			if(TextUtils.isEmpty(command)){
				return;
			}
			if(command.equalsIgnoreCase("share")){
				showShareDialog();
			}else if(command.equalsIgnoreCase("show")){//跳转
				if(webView!=null&&!TextUtils.isEmpty(params)){
					AppUtils.loadUrl(webView,params);
				}
			}else if(command.equalsIgnoreCase("music")){
				CmdHelper.App2Js.playMusic(webView);
			}
		}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// Downloads are not fetched in the app. The URL is handed to another app through
			// ACTION_VIEW.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			ECardPreviewActivity.this.startActivity(intent);
		}
	}

	/**
	 * Guide-library component that returns fixed placement values. Its view is a vertical
	 * LinearLayout holding one ImageView with the given drawable.
	 */
	private class GuideOverlay  implements com.blog.www.guideview.Component {
		@Override
		public int getFitPosition() {
			return 16;
		}

		@Override
		public int getAnchor() {
			return 2;
		}

		@Override
		public int getXOffset() {
			return -80;
		}

		@Override
		public int getYOffset() {
			return 0;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			LinearLayout oneLayout = new LinearLayout(inflater.getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			oneLayout.setOrientation(LinearLayout.VERTICAL);
			oneLayout.setLayoutParams(lp);
			ImageView iv=new ImageView(inflater.getContext());
			iv.setImageResource(imageResId);

			oneLayout.removeAllViews();
			oneLayout.addView(iv);

			return oneLayout;
		}

		@DrawableRes
		private final int imageResId;

		GuideOverlay(@DrawableRes int imageResId) {
			this.imageResId = imageResId;
		}
	}

	/**
	 * Returns "" for any unknown type. The start methods use that as their validity check.
	 */
	private static String getTypeLabel(int type) {
		switch (type){
			case TYPE_CARD:
				return LABEL_CARD;
			case TYPE_ARTICLE:
				return LABEL_ARTICLE;
			case TYPE_WEB:
				return LABEL_WEBSITE;
		}
		return "";
	}

	/**
	 * Returns without launching for a null context or an unknown type. When a card is given, both
	 * its card and web URLs must be non-empty. For example, a card with a card URL but an empty
	 * web URL launches nothing. A null card sends empty strings, which readArguments fills from
	 * config or a card load.
	 */
	public static void startPreview(Context context, ECard card, int type){
		if(context==null){
			return;
		}
		String label=getTypeLabel(type);
		if(TextUtils.isEmpty(label)){
			return;
		}
		String curr_ecardUrl ="", curr_ewebUrl ="", curr_ecardNo="", curr_ewebNo="";
		if(card!=null){
			//检查一下地址是否有效
			curr_ecardUrl =card.getEcardUrl();
			curr_ewebUrl =card.getEwebUrl();
			curr_ecardNo=card.getCardNo();
			curr_ewebNo=card.getEwebNo();

			if(TextUtils.isEmpty(curr_ecardUrl)||TextUtils.isEmpty(curr_ewebUrl)){
				return;
			}
		}

		Intent intent = new Intent(context, ECardPreviewActivity.class);
		Bundle bundle = new Bundle(8);

		bundle.putString(KEY_ECARD_URL, curr_ecardUrl);
		bundle.putString(KEY_EWEB_URL, curr_ewebUrl);

		bundle.putString(EXTRA_ECARD_NO, curr_ecardNo);
		bundle.putString(EXTRA_EWEB_NO, curr_ewebNo);

		bundle.putString(KEY_TITLE, StringUtils.nullToEmpty(label));
		bundle.putInt(KEY_WEB_TYPE, type);

		bundle.putBoolean(EXTRA_SHOW_FULL_SCREEN,false);
		bundle.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR,false);
		bundle.putInt("INTENT_FROM",0);

		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Puts only the card URL and number in the bundle, so ewebUrl arrives null. For a logged-in
	 * user, a card load then fills it, from readArguments or refreshCardInfoIfNeeded.
	 */
	public static void startPreviewByNo(Context context, String cardNo, String ecardUrl, int type){
		if(context==null ){
			return;
		}
		String label=getTypeLabel(type);
		if(TextUtils.isEmpty(label)){
			return;
		}
		Intent intent = new Intent(context, ECardPreviewActivity.class);
		Bundle bundle = new Bundle(8);

		bundle.putString(KEY_ECARD_URL, ecardUrl);
		bundle.putString(EXTRA_ECARD_NO, cardNo);

		bundle.putString(KEY_TITLE,  StringUtils.nullToEmpty(label));
		bundle.putInt(KEY_WEB_TYPE, type);

		bundle.putBoolean(EXTRA_SHOW_FULL_SCREEN,false);
		bundle.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR,false);
		bundle.putInt("INTENT_FROM",0);

		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// userId must be set before readArguments, which chooses between config URLs and the
		// user's card based on it.
		userId=Account.getUserId();
		userToken=Account.getUserId();
		// Saved state wins over the intent, so a recreated activity keeps the tab, URLs and
		// numbers it had.
		readArguments(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
		cmdHelper.setListener(cmdCallback);
		
		prefs= PreferenceManager.getDefaultSharedPreferences(this);


		cmdCallback.setPrefs(prefs);//设置配置
		audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);


		setContentView(R.layout.activity_ecard_preview);
		if (fullScreen) {
			immersive = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setupImmersiveBar();

		// Order matters. The title bar must exist before switchTab sets its text, and initViews
		// creates the WebView that initWebView, bindClickListeners and cmdCallback.setWebView use.
		initTitleBar();
		initViews();
		initWebView();
		bindClickListeners();
		
		cmdCallback.setWebView(webView);
		
		// After recreation the fragment manager restores the article fragment. It is hidden here
		// so that switchTab alone decides whether it shows.
		if(savedInstanceState!=null){
			promotionFragment=(WorksListFragment) getSupportFragmentManager().findFragmentByTag(WorksListFragment.class.getName());
			if(promotionFragment!=null) {
				getSupportFragmentManager().beginTransaction().hide(promotionFragment).commit();
			}
		}
		
		// force is true because webType already equals the requested tab, and a non-forced call
		// would load nothing.
		switchTab(webType, true);
		addIdleTask();
	}
	
	
	private void bindClickListeners() {
		tabCardView.setOnClickListener(this);
		tabPromotionView.setOnClickListener(this);
		tabWebView.setOnClickListener(this);
		editView.setOnClickListener(this);
		
		forbidLayout.setOnClickListener(this);
		
		updateTabSelection();
		
		// Gives webCallback the WebView together with the fullWebViewLayout frame.
		webCallback.attachFullScreenView(webView, (FrameLayout) findViewById(R.id.fullWebViewLayout));
	}

	private void promptLogin() {
		LoginActivity.launchIfActivity(this);
		showToast("请先绑定手机");
	}
	private void openArticleEdit(){
		if (TextUtils.isEmpty(userId)) {
			goLogin();
			return;
		}
		if(!ArticlesActivity.hasEnoughStorage(this)){
			return;
		}
		// Needs a logged-in user and ArticlesActivity.hasEnoughStorage. Either failing stops here,
		// and a missing user goes to login.
		ArticleEditActivity.startCreate(this, 0L, false, null, true, false);
	}
	/**
	 * Without a user this goes to login. Otherwise the editor matches the current tab, and the web
	 * editor receives ewebNo, which stays null until a card has been loaded.
	 */
	private void openEditor(){
		if (TextUtils.isEmpty(userId)) {
			goLogin();
		}else{
			switch (webType){
				case TYPE_CARD:{
					ECardEditActivity.launch(this,false);
					break;
				}
				case TYPE_ARTICLE:{
					openArticleEdit();
					break;
				}
				case TYPE_WEB:{
					WebEditActivity.launchWithWebNo(this,ewebNo);
					break;
				}
			}

		}

	}
	private void openContentRules(){
		WebViewActivity.openWeb(this, forbidUrl,"内容规范");
	}

	private void openProductDetail(String url){
		ProductDetailActivity.startByUrl(this,url);
	}
	private void finishActivity() {
		openMainIfRoot();
		finish();
	}
	private void exitPage() {
		finishActivity();
	}

	/**
	 * Loads the card only for a logged-in user who is missing either URL. switchTab calls it
	 * before its same-tab check. applyCardInfo returns before switchTab while a URL is still
	 * empty, so this load cannot loop.
	 */
	private void refreshCardInfoIfNeeded() {
		if(!TextUtils.isEmpty(userId)&&(TextUtils.isEmpty(ecardUrl)||TextUtils.isEmpty(ewebUrl))) {
			ECardManager.getInstance().loadCard(userId,ecardCallback);
		}

	}

	/**
	 * Keeps the list and title on the activity and stores them through AppUtils.saveVCardList with
	 * the application context.
	 */
	private void saveVCards(List<VCard.VCardBean> vCardList, String title){
		this.vCardList =vCardList;
		vCardTitle = title;
		AppUtils.saveVCardList(getApplicationContext(), this.vCardList, vCardTitle);
	}

	/**
	 * 从Bundle或Intent中读取参数
	 * 
	 * @param args  从Bundle或Intent中读取参数
	 */
	private void readArguments(final Bundle args) {
		// A null bundle leaves the field defaults, including the card tab.
		if (args == null) {
			return;
		}
		shareImageUrl = args.getString(KEY_SHARE_IMAGE_URL);
		shareUrl = args.getString(KEY_SHARE_URL);
		shareTitle = args.getString(EXTRA_SHARE_TITLE);
		shareContent = args.getString(EXTRA_SHARE_CONTENT);

		webType = args.getInt(KEY_WEB_TYPE);
		progressBgColor=args.getInt(EXTRA_PROGRESS_BG,0);

		fullScreen=args.getBoolean(EXTRA_SHOW_FULL_SCREEN);
		hideTitleBar=args.getBoolean(EXTRA_SHOW_HIDE_TITLE_BAR);

		ecardUrl=args.getString(KEY_ECARD_URL);
		ewebUrl=args.getString(KEY_EWEB_URL);

		ecardNo=args.getString(EXTRA_ECARD_NO);
		ewebNo=args.getString(EXTRA_EWEB_NO);

        // Without a user, the URLs come from the shared config and the card and numbers are
        // cleared. With a user, the current card is reused only when its number equals the passed
        // ecardNo; otherwise it is fetched asynchronously.
        if (TextUtils.isEmpty(userId)){
            EcardConfig config=ECardManager.getInstance().getConfig();
			ecardUrl=config.getEcardUrl();
			ewebUrl=config.getEwebUrl();
			//清空显示
			ecardNo=null;
			ewebNo=null;
			ecardInfo=null;
        }else{
			ECard card=ECardManager.getInstance().getCurrentCard();
			if(card!=null&&card.getCardNo().equals(ecardNo)) {
				ecardInfo = card;
				//不用自行刷新了
			}else {
				ECardManager.getInstance().loadCard(userId, ecardCallback);
			}
        }

		// The article tab has no URL of its own, so currentUrl is set only for the card and web
		// tabs.
		if(TYPE_CARD==webType){
			currentUrl=ecardUrl;
		}else if(TYPE_WEB==webType){
			currentUrl=ewebUrl;
		}
	}
	
	/**
	 * onEmpty shows the default cover, and every other result removes it. A list result applies
	 * only its first card, and an empty result or null card shows an error toast.
	 */
	private ResponseCallback<ECard> ecardCallback = new ResponseCallback<ECard>() {
		@Override
		public void onEmpty() {
			showDefaultCover();
		}

		@Override
		public void onError(int error, String msg) {
			removeCoverOnUi();
			showToast(TextUtils.isEmpty(msg)?"出错了!":msg);
		}

		@Override
		public void onListSuccess(List<ECard> list) {
			removeCoverOnUi();
			if(list==null||list.isEmpty()){
				showToast("出错了!");
				return;
			}
			applyCardInfo(list.get(0));
		}

		@Override
		public void onSuccess(ECard card) {
			removeCoverOnUi();
			if(card==null){
				showToast("出错了!");
				return;
			}

			applyCardInfo(card);
		}
	};
	
	private void refreshCardInfo() {
		// Runs after content updates. A card with forbid status 0 is not refetched, but a missing
		// or forbidden card is, so its status is checked again.
		if(ecardInfo==null || ecardInfo.getForbidStatus()!=0) {
			ECardManager.getInstance().loadCard(userId,ecardCallback);
		}
	}
	/**
	 * Overwrites the URLs and numbers and recomputes currentUrl. It forces switchTab to reload the
	 * current tab only when both URLs are non-empty.
	 */
	private void applyCardInfo(ECard card) {
		if(card==null){
			return;
		}
		ecardInfo =card;
		
		ecardUrl= ecardInfo.getEcardUrl();
		ewebUrl= ecardInfo.getEwebUrl();
		
		ecardNo= ecardInfo.getCardNo();
		ewebNo= ecardInfo.getEwebNo();
		
		if(TYPE_CARD==webType){
			currentUrl=ecardUrl;
		}else if(TYPE_WEB==webType){
			currentUrl=ewebUrl;
		}
		
		if(TextUtils.isEmpty(ecardUrl)||TextUtils.isEmpty(ewebUrl)) {
			return;
		}
		
		switchTab(webType, true);
	}
	/**
	 * 创建工具栏对象
	 */
	private void initTitleBar() {
		titleBarRoot = findViewById(R.id.title_bar_root);

		titleBackView = (TextView) findViewById(R.id.txt_title_bar_back);
		titleView = (TextView) findViewById(R.id.txt_title_bar_title);
		progressBar=(ProgressBar) findViewById(R.id.web_progress_bar);
		
		titleBackView.setOnClickListener(this);
		if (hideTitleBar) {
            if (titleBarRoot != null) {
                titleBarRoot.setVisibility(View.GONE);
            }
		}
		if(progressBgColor!=0){
			progressBar.setBackgroundColor(progressBgColor);
		}
	}

	private void initViews() {
		bottomLayout=findViewById(R.id.bottom_layout);

		tabCardView=bottomLayout.findViewById(R.id.tabCardView);
		tabPromotionView=bottomLayout.findViewById(R.id.tabPromotionView);
		tabWebView=bottomLayout.findViewById(R.id.tabWebView);
		
		editView=findViewById(R.id.editView);
		forbidLayout=findViewById(R.id.forbidLayout);
		forbidTipView=findViewById(R.id.forbidTipView);
		
		webContainer=findViewById(R.id.web_container);
		// Built with the application context and added MATCH_PARENT in both directions, rather
		// than inflated from the layout.
		webView=new WebView(getApplicationContext());
		webContainer.addView(webView,new RelativeLayout.LayoutParams(-1,-1));
	}

	private void initWebView() {
		// webCallback is a field initializer, so it already exists here even though it is declared
		// further down.
		WebViewHelper.initWebViewSetting(webView, webCallback);

		if (webView != null) {
			webView.setVerticalScrollBarEnabled(true);
		}
	}


	private void updateTabSelection() {
		tabCardView.setSelected(TYPE_CARD==webType);
		tabPromotionView.setSelected(TYPE_ARTICLE==webType);
		tabWebView.setSelected(TYPE_WEB==webType);
		
		// The article tab shows the create icon, and the card and web tabs show the edit icon.
		if(TYPE_ARTICLE==webType){
			editView.setImageResource(R.drawable.ic_card_create);//免费创作
		}else {
			editView.setImageResource(R.drawable.ic_card_preview_edit);//编辑
		}
	}

	//切换
	private void switchTab(int new_type, boolean force) {
		// Does nothing once the activity is finishing. A non-forced call for the current tab still
		// runs the card-info check but loads nothing.
		if(isFinishing()){
			return;
		}
		refreshCardInfoIfNeeded();
		
		if (!force && webType == new_type) {
			return;
		}
		webType = new_type;
		updateTabSelection();
		titleView.setText(getTypeLabel(webType));
		switch (webType){
			case TYPE_CARD:{
				if(webView==null){
					return;
				}
				webView.clearHistory();
				AppUtils.loadUrl(webView, ecardUrl);
				currentUrl=ecardUrl;
				removePromotionFragment();
				if(resumed){
					showGuideForCard();
				}
				break;
			}
			case TYPE_ARTICLE:{
				// Neither the WebView nor currentUrl is touched here, so the last web page stays
				// loaded behind the article list.
				showPromotionFragment();
				if(resumed){
					showGuideForPromotion();
				}
				break;
			}
			case TYPE_WEB:{
				if (webView == null) {
					return;
				}
				webView.clearHistory();
				AppUtils.loadUrl(webView, ewebUrl);
				currentUrl=ewebUrl;
				removePromotionFragment();
				if(resumed){
					showGuideForWeb();
				}
				break;
			}
		}
	}

	/**
	 * The forbid banner is hidden even when the UI is inactive. The fragment is hidden rather than
	 * removed, so its list survives for the next visit.
	 */
	private void removePromotionFragment() {
		if(forbidLayout!=null){
			forbidLayout.setVisibility(View.GONE);
		}
		if(!isActiveForUi()){
			return;
		}
		if(promotionFragment==null){
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.hide(promotionFragment)
				.commit();
		
	}
	/**
	 * The banner shows only for a card with non-zero forbid status. It stores forbidUrl for
	 * openContentRules.
	 */
	private void showPromotionFragment() {
		if(forbidLayout!=null) {
			if(ecardInfo==null||ecardInfo.getForbidStatus()==0) {
				forbidLayout.setVisibility(View.GONE);
			}else {
				forbidLayout.setVisibility(View.VISIBLE);
				forbidTipView.setText(ecardInfo.getForbidTip());
				forbidUrl= ecardInfo.getForbidUrl();
			}
		}
		if(!isActiveForUi()){
			return;
		}
		
		String tag=WorksListFragment.class.getName();
		// An existing fragment is shown and refreshed. Otherwise a new one goes into
		// fragment_promotions under its class-name tag, which is the tag onCreate and later calls
		// look up.
		promotionFragment=(WorksListFragment) getSupportFragmentManager().findFragmentByTag(tag);
		
		if(promotionFragment!=null){
			getSupportFragmentManager().beginTransaction()
			.show(promotionFragment)
			.commit();
			promotionFragment.refreshData();
		}else {
			promotionFragment= WorksListFragment.newInstance();
			
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_promotions, promotionFragment, tag)
			.commit();
		}
	}
	/**
	 * Highlights targetView under an overlay with alpha 150 that does not pass outside touches
	 * through. Returns early for a null target or component.
	 */
	private void showGuide(View targetView, com.blog.www.guideview.Component provider) {
		if (targetView == null||provider==null) {
			return;
		}

		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(targetView)
				.setHighTargetGraphStyle(1)
				.setAlpha(150)
				.setOverlayTarget(false)
				.setOutsideTouchable(false);
		builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
			@Override
			public void onShown() {
			}

			@Override
			public void onDismiss() {

			}
		});

		builder.addComponent(provider);

		com.blog.www.guideview.Guide guide = builder.createGuide();
		guide.setShouldCheckLocInWindow(false);
		guide.show(this);
	}

	//显示引导
	private void showGuideForCard() {
		// The session flag is set before the preference check. The preference is marked before
		// showing, so the hint appears at most once across launches; the web and article guides
		// follow the same steps.
		if(ecardTipShown){
			return;
		}
		if(TYPE_CARD!=webType){
			return;
		}
		ecardTipShown=true;
		if(TipPreferences.shouldShowEcardCreateTip(prefs)){
			TipPreferences.markEcardCreateTipShown(prefs);
			showGuide(editView,new GuideOverlay(R.drawable.ic_create_ecard_tip));
		}
	}

	private void showGuideForPromotion() {
		if(promotionTipShown){
			return;
		}
		if(TYPE_ARTICLE!=webType){
			return;
		}
		promotionTipShown=true;
		if(TipPreferences.needShowPromotionTip(prefs)){
			TipPreferences.setPromotionTipShown(prefs);
			showGuide(editView,new GuideOverlay(R.drawable.ic_create_promotion_tip));
		}
	}

	private void showGuideForWeb() {
		if(webTipShown){
			return;
		}
		if(TYPE_WEB!=webType){
			return;
		}
		webTipShown=true;
		if(TipPreferences.shouldShowWebCreateTip(prefs)){
			TipPreferences.markWebCreateTipShown(prefs);
			showGuide(editView,new GuideOverlay(R.drawable.ic_create_web_tip));
		}
	}

	//显示分享框
	private void showShareDialog() {
		// No dialog is shown while webContent is null.
		if (webContent == null) {
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		DialogFragment dialog = ShareDialogFragment.newInstance(0, null,webContent, true);
		dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
		dialog.setCancelable(true);
		dialog.show(fm, ShareDialogFragment.class.getName());
	}

	// 网页cmd回调
	class CmdCallback extends CmdHelper.CmdActionHandler {
		public static final int MSG_TEN = 10;
		public static final int MSG_TWENTY = 20;

		public CmdCallback(Context context) {
			super(context);
		}

		@Override
		public void onBindTel() {
			promptLogin();
		}

		@Override
		public void onSaveToContacts(List<VCard.VCardBean> vCardList, String title) {
			// An empty list is dropped before the login check, so no login prompt appears for
			// nothing to save.
			if (vCardList == null || vCardList.isEmpty()) {
				return;
			}
			if (TextUtils.isEmpty(userId)) {
				ECardPreviewActivity.this.goLogin();
				return;
			}
			saveVCards(vCardList, title);
		}

		@Override
		public void onEditWork(String work) {
			if (TextUtils.isEmpty(work)) {
				return;
			}
			if (TextUtils.isEmpty(userId)) {
				ECardPreviewActivity.this.goLogin();
				return;
			}
			ECardEditActivity.launch(ECardPreviewActivity.this, false);
		}

		@Override
		public void onLogin() {
			// Reads the account directly instead of the cached userId, so a login finished since
			// the last onResume is seen.
			if (TextUtils.isEmpty(Account.getUserId())) {
				ECardPreviewActivity.this.goLogin();
			}
		}

		@Override
		public void onShowButtons(List<String> buttons) {
			if (buttons != null) {
				buttons.isEmpty();
			}
		}
	}
	private WebCallback webCallback=new WebCallback(this,REQUEST_LOGIN);

	/**
	 * 处理声音的焦点
	 */
	private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					CmdHelper.App2Js.playMusic(webView);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					CmdHelper.App2Js.pauseMusic(webView);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					CmdHelper.App2Js.pauseMusic(webView);
					if (audioManager != null) {
						audioManager.abandonAudioFocus(audioFocusListener);
					}
					break;
			}
		}
	};	
	
	/**
	 * True only when fullScreen was requested. setupImmersiveBar then hides the status bar instead
	 * of tinting it white with dark icons.
	 */
	private boolean immersive=false;
	@Override
	public void setupImmersiveBar() {
		if(immersive){
			hideStatusBar();
			return;
		}
		ImmersionBar bar= ImmersionBar.with(this);
		bar.statusBarColor(R.color.white);
		bar.statusBarDarkFont(true);
		bar.fitsSystemWindows(true);
		bar.init();
	}

	@Override
	protected void onEventReceived(@NonNull EventMessage msg) {
		// Both update actions are treated alike. While active, the page and card info reload now;
		// otherwise the work waits for onResume through pendingReload.
		if("ECardContentUpdate".equals(msg.getAction())){
			if(mActive) {
				webView.reload();
				
				refreshCardInfo();
			}else {
				pendingReload=true;
			}
		}else if("EWebContentUpdate".equals(msg.getAction())){
			if(mActive) {
				webView.reload();
				
				refreshCardInfo();
			}else {
				pendingReload=true;
			}
		}
	}

	@Override
	protected void onIdleTask() {
		// Loads the current tab's page, then tries all three guides. Each one checks webType, so
		// only the current tab's guide can show. Setting resumed last lets later tab switches show
		// guides themselves.
		if(!TextUtils.isEmpty(currentUrl)){
			AppUtils.loadUrl(webView,currentUrl);
		}

		showGuideForCard();
		showGuideForWeb();
		showGuideForPromotion();
		resumed=true;
	}

	@Override
	public void onDismiss() {

	}

	/**
	 * 处理消息
	 */
	@Override
	public void onMessageReceived(Message msg) {
		// Message codes other than MSG_CLOSE and MSG_SHARE_CHECK are ignored.
		if (msg == null) {
			return;
		}
		switch (msg.what) {
			case MSG_CLOSE:
				finishActivity();
				break;
			case MSG_SHARE_CHECK:
				CmdHelper.App2Js.playMusic(webView);
				break;
		}
	}

	@Override
    protected void onDestroy() {
		// The WebView is destroyed before super and nulled, so later callbacks that null-check it
		// do nothing.
		WebViewHelper.destroyWebView(webView, webContainer);
    	webView = null;
        super.onDestroy();
        UMShareAPI.get(this).release();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result consumed by webCallback stops here. Otherwise the share SDK sees it, with its
		// exceptions only logged, and then super.
		if (webCallback != null && webCallback.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		try {
			UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		// Repeated quick taps are dropped. Tab clicks are non-forced, so tapping the current tab
		// reloads nothing.
		if (isDoubleClick()) {
			return;
		}
		int vId = v.getId();
		if(vId==R.id.btn_web_back||vId==R.id.txt_title_bar_back){
			//exit
			exitPage();
		}else if(vId==R.id.tabCardView){
			switchTab(TYPE_CARD,false);
		}else if(vId==R.id.tabPromotionView){
			switchTab(TYPE_ARTICLE,false);
		}else if(vId ==R.id.tabWebView){
			switchTab(TYPE_WEB,false);
		}else if (vId == R.id.editView) {
			openEditor();
		} else if (vId == R.id.forbidLayout) {
			openContentRules();
		}
	}

	@Override
	public void onShareResult(SHARE_MEDIA share_media) {
		// Every share outcome resets "get_active_lasttime" to 0, and only success shows a toast.
		prefs.edit().putLong("get_active_lasttime", 0L).apply();
		showToast("分享成功");
	}
	@Override
	public void onShareCancel(SHARE_MEDIA share_media) {
		prefs.edit().putLong("get_active_lasttime", 0L).apply();
	}
	@Override
	public void onShareError(SHARE_MEDIA share_media) {
		prefs.edit().putLong("get_active_lasttime", 0L).apply();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the same keys readArguments reads. ecardInfo is not saved, so it is resolved
		// again from ECardManager on restore.
		outState.putString(KEY_SHARE_IMAGE_URL, shareImageUrl);
		outState.putString(KEY_SHARE_URL, shareUrl);

		outState.putInt(KEY_WEB_TYPE, webType);
		outState.putString(EXTRA_SHARE_TITLE, shareTitle);
		outState.putString(EXTRA_SHARE_CONTENT, shareContent);
		outState.putBoolean(EXTRA_SHOW_FULL_SCREEN, fullScreen);
		outState.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR, hideTitleBar);
		outState.putInt(EXTRA_PROGRESS_BG,progressBgColor);

		outState.putString(KEY_ECARD_URL, ecardUrl);
		outState.putString(KEY_EWEB_URL, ewebUrl);

		outState.putString(EXTRA_ECARD_NO, ecardNo);
		outState.putString(EXTRA_EWEB_NO, ewebNo);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateRequested() {
		// Called by WorksListFragment. It goes through the same login and storage checks as the
		// edit button.
		openArticleEdit();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// mBackPressed is read and cleared on every key-up. Volume keys change the music stream
		// with UI and sound. Back is always consumed and exits only when backPressed was set and
		// the tap is not a double click.
		final boolean backPressed = mBackPressed;
		mBackPressed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (isDoubleClick()) {
				return true;
			}
			if (backPressed) {
				exitPage();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Cancelling MSG_SHARE_CHECK stops a pending playMusic from restarting audio after the
		// screen pauses.
		handler.removeMessages(MSG_SHARE_CHECK);
		CmdHelper.App2Js.pauseMusic(webView);
		if (webView != null) {
			webView.onPause();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		// A deferred content update runs here once. The user id is reread because login may have
		// changed while the screen was away.
		super.onResume();
		if (webView != null) {
			webView.onResume();
			
			if(pendingReload) {
				pendingReload=false;

				webView.reload();

				refreshCardInfo();
			}
		}
		handler.sendEmptyMessageDelayed(MSG_SHARE_CHECK, MSG_DELAY_MS);
		
		userId=Account.getUserId();
		userToken=Account.getUserId();
	}
	
	/**
	 * Runs on the main thread. It reloads the card for the new user, even when the user id is now
	 * empty.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
		userId=Account.getUserId();
		userToken=Account.getUserId();
		ECardManager.getInstance().loadCard(userId, ecardCallback);
		
	}
	
}
