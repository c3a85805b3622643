/*
 * Wallet screen fragment that shows balance, withdraw and income amounts, an editable reward-words
 * text and an unread-reward marker. Wallet data is fetched through Retrofit and a
 * CallbackDispatcher when the pull-to-refresh layout refreshes; that refresh starts on resume when
 * pendingRefresh is set, after a login change and after a "RewardCountUpdated" event. Saving
 * reward words goes from onRewardWordsChanged through saveRewardWords and postRewardWords, which
 * reports back through MSG_SUCCESS or MSG_FAILURE messages handled in onMessageReceived.
 * Withdrawal fetches fresh user info and either prompts for WeChat or phone binding, recording the
 * choice in bindType, or opens the withdraw web page. The single requesting flag is shared by the
 * wallet load, the reward-words save and the withdraw check, so only one of these network calls
 * runs at a time.
 */
package com.pririto.custom.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WalletFragment extends BaseFragment {
    private final static String tag = "WalletFragment";

    /**
     * Message codes posted by postRewardWords and handled in onMessageReceived.
     */
    private final static int MSG_SUCCESS = 1;
    private final static int MSG_FAILURE = 2;
    /**
     * Used both as the edit dialog's length limit and as the upper bound that postRewardWords
     * enforces.
     */
    private final static int MAX_WORDS_LENGTH = 120;

    /**
     * Implemented by the host context; onAttach keeps it only when the context implements it,
     * otherwise clicks that need it do nothing.
     */
    public interface WalletCallback{
        void onWithdrawClicked();
        void onBalanceDetailClicked();
    }

    private WalletCallback listener;

    RefreshLayout refreshLayout;

    View titleBarLayout;

    TextView balanceView;

    TextView withdrawView;

    TextView incomeDetailView;

    TextView withdrawDetailView;

    TextView rewardWordsDetailView;

    View walletTipView;

    private TextEditDialog editDialog;

    private AccountConfig pageInfo;

    private AccountSummary walletInfo ;

    private String token;

    /**
     * Bundle key under which bindType is saved, so a pending binding prompt survives recreation of
     * the fragment.
     */
    private final static String EXTRA_BIND_TYPE = "EXTRA_BIND_TYPE";
    private final static int BIND_NONE = 0;
    private final static int BIND_WECHAT = 1;
    private final static int BIND_PHONE = 2;

    /**
     * Records which binding prompt was last shown, so handleBindTypeResult knows which binding
     * screen to open.
     */
    private int bindType = BIND_NONE;

    /**
     * Shared busy flag for all three request paths; each callback and each catch clears it,
     * otherwise later requests would be refused silently.
     */
    private boolean requesting = false;
    /**
     * Starts true so the first onResume triggers an automatic refresh.
     */
    private boolean pendingRefresh = true;

    /**
     * Returns early before bindViews has run. With no wallet data it shows zero amounts, an empty
     * reward text and a hidden tip. Both withdraw views take their text from getWithdrawText.
     */
    private void refreshWalletViews() {
        if (balanceView == null) {
            return;
        }
        if (walletInfo == null) {
            balanceView.setText("0.00");
            withdrawView.setText("0.00");
            incomeDetailView.setText("0.00");
            withdrawDetailView.setText("0.00");
            rewardWordsDetailView.setText("");
            walletTipView.setVisibility(View.INVISIBLE);
        }else{
            balanceView.setText(walletInfo.getBalanceText());
            withdrawView.setText(walletInfo.getWithdrawText());
            incomeDetailView.setText(walletInfo.getIncomeText());
            withdrawDetailView.setText(walletInfo.getWithdrawText());
            rewardWordsDetailView.setText(StringUtils.nullToEmpty(walletInfo.getRewardWords()));
            // The tip shows only for a positive unread count; INVISIBLE keeps its space in the
            // layout.
            if(walletInfo.getRewardUnreadCount() > 0) {
                walletTipView.setVisibility(View.VISIBLE);
            }else{
                walletTipView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Empty input stops here with a toast. The user id is read again before every save, and a
     * missing id sends the user to login instead.
     */
    private void saveRewardWords(String rewardWords){
        if(TextUtils.isEmpty(rewardWords)){
            showShortToast("不能为空!");
            return;
        }

        token = Account.getUserId();
        if (TextUtils.isEmpty(token)) {
            startLogin();
            return;
        }

        postRewardWords(token, rewardWords);
    }

    /**
     * Re-validates its arguments: a null word or one longer than 120 characters is refused with a
     * toast. For example, 121 characters fails here.
     */
    private void postRewardWords(String token,final String strWord){
        if (TextUtils.isEmpty(token) ||
                null == strWord || strWord.length() > MAX_WORDS_LENGTH) {
            showShortToast("数据错误!");
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        // Created before the try block so the failure message after the catch can also use it.
        final WeakMessageHandler handler = new WeakMessageHandler(this);

        try {
            // A second call while any request is running returns with no toast.
            if (requesting) {
                return;
            }
            requesting = true;
            // A new Retrofit instance is built for each call, using the shared OkHttp client and a
            // Gson converter.
            Retrofit retrofit2 = new Retrofit.Builder()
                    .baseUrl("https://api.app.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            AccountApi api = retrofit2.create(AccountApi.class);
            // The common request parameters come from DataHelper; only "words" is added here.
            Map<String, Object> params = DataHelper.createParams();
            params.put("words", strWord);
            Call<BaseResult> call = api.updateRewardWords(params);
            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    t.printStackTrace();
                    requesting = false;
                    Message.obtain(handler, MSG_FAILURE).sendToTarget();
                }

                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    // Cleared before the body is read, so an exception while parsing still leaves
                    // the flag clear.
                    requesting = false;
                    try {
                        BaseResult res = response.body();
                        if (null != res && res.isSuccess()) {
                            Message.obtain(handler, MSG_SUCCESS
                            ).sendToTarget();
                            // The local copy is updated because the MSG_SUCCESS branch shows
                            // walletInfo's reward words; without this the old text would stay on
                            // screen.
                            if (null != walletInfo) {
                                walletInfo.setRewardWords(strWord);
                            }
                        } else {
                            // The server's result description travels as the message object and
                            // becomes the toast text. When the body is null, the generic error
                            // text is used.
                            Message.obtain(handler, MSG_FAILURE,
                                    null != res ? res.getResultDesc() : null).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message.obtain(handler, MSG_FAILURE).sendToTarget();
                    }
                }
            });

            // This return skips the failure message below, which is reached only when building or
            // enqueuing the call threw.
            return;
        } catch (Exception e) {
            requesting = false;
            e.printStackTrace();
        }
        Message.obtain(handler, MSG_FAILURE).sendToTarget();
    }

    /**
     * The wallet load completes through the dispatcher. Success stores the summary, redraws the
     * views and ends the refresh spinner as successful. An error ends the spinner as failed and
     * shows the message.
     */
    private void loadWalletInfo() {

        final CallbackDispatcher<AccountSummary> dispatcher = new CallbackDispatcher<>(new ResponseCallback<AccountSummary>() {
            @Override
            public void onEmpty() {

            }

            @Override
            public void onListSuccess(List<AccountSummary> list) {
            }

            @Override
            public void onSuccess(AccountSummary dataObject) {
                walletInfo = dataObject;
                refreshWalletViews();
                if (null != refreshLayout) {
                    refreshLayout.finishRefresh(true);
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                if (null != refreshLayout) {
                    refreshLayout.finishRefresh(false);
                }
                showShortToast(errMessage);
            }
        });

        // With no network, postError is routed to onError above, which also stops the refresh
        // spinner.
        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }

        // Every early exit ends the refresh as failed so the pull-to-refresh spinner does not keep
        // spinning.
        if (TextUtils.isEmpty(Account.getUserId())) {
            if (null != refreshLayout) {
                refreshLayout.finishRefresh(false);
            }
            startLogin();
            return;
        }

        if (requesting) {
            if (null != refreshLayout) {
                refreshLayout.finishRefresh(false);
            }
            return;
        }
        requesting = true;

        try {
            // Posted before the request; onEmpty is a no-op in this fragment.
            dispatcher.postEmpty();
            Retrofit retrofit2 = new Retrofit.Builder()
                    .baseUrl("https://api.app.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            AccountApi api = retrofit2.create(AccountApi.class);
            Map<String, Object> params = DataHelper.createParams();

            Call<ResultData<AccountSummary>> call = api.getWalletInfo(params);
            call.enqueue(new Callback<ResultData<AccountSummary>>() {
                @Override
                public void onFailure(Call<ResultData<AccountSummary>> call, Throwable t) {
                    t.printStackTrace();
                    requesting = false;
                    dispatcher.postError(-1, "出错了!");
                }

                @Override
                public void onResponse(Call<ResultData<AccountSummary>> call, Response<ResultData<AccountSummary>> response) {
                    requesting = false;
                    // The dispatcher turns the wrapped result, which may be a null body, into an
                    // onSuccess or onError call.
                    dispatcher.handleResult(response.body());
                }
            });
            return;
        } catch (Exception e) {
            requesting = false;
            e.printStackTrace();
        }
        dispatcher.postError(-1, "出错了!");
    }

    private void openBalanceDetail(){
        if(null != listener){
            listener.onBalanceDetailClicked();
        }
    }

    /**
     * Opens the binding screen with code 2; openPhoneBinding below passes 1.
     */
    private void openWechatBinding(){
        AccountActivity.launch(getContext(), 2);
    }

    private void openPhoneBinding(){
        AccountActivity.launch(getContext(), 1);
    }

    private void onWithdrawDetailClick(){
        if(null != listener){
            listener.onWithdrawClicked();
        }
    }

    /**
     * Opens the withdraw web page from the cached page config. When nothing is cached yet, it
     * fetches the config, caches it and opens the page on success; a failed fetch only shows a
     * toast.
     */
    private void openPageInfoOrFetch(){
        if (null == pageInfo) {
            AccountManager.fetchAccountInfo(new ResponseCallback<AccountConfig>() {
                @Override
                public void onEmpty() {
                }

                @Override
                public void onListSuccess(List<AccountConfig> list) {
                }

                @Override
                public void onSuccess(AccountConfig dataObject) {
                    pageInfo = dataObject;

                    WebViewActivity.openDetail(getContext(), pageInfo.withdrawUrl);
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    //如果错误
                    showShortToast(errMessage);
                }
            });
        }else {
            WebViewActivity.openDetail(getContext(), pageInfo.withdrawUrl);
        }
    }

    /**
     * A locally known account with an openId is required first; otherwise the user is sent to
     * login.
     */
    private void requestWithdraw(){
        Account account = AccountManager.getInstance().getUserObject();
        if(null != account && !TextUtils.isEmpty(account.getOpenId())) {
            String openId = account.getOpenId();

            if (requesting) {
                return;
            }
            // The flag is set before the network check, so that check must reset it when it fails.
            requesting = true;

            if(! BApp.isNetworkAvailable()) {
                showNoNetworkToast();
                requesting = false;
                return;
            }

            ResponseCallback<Account> defaultCallback = new ResponseCallback<Account>() {
                @Override
                public void onEmpty() {

                }

                @Override
                public void onListSuccess(List<Account> list) {

                }

                // Checks the freshly fetched account in order: no account means login, no WeChat
                // binding means the WeChat prompt, no phone means the phone prompt. Only when all
                // pass does the withdraw page open.
                @Override
                public void onSuccess(Account dataObject) {
                    if(null == dataObject){
                        startLogin();
                        return;
                    }

                    //是否已绑定微信？
                    if(!dataObject.isWechatBound()){
                        promptBindWechat();
                        return;
                    }

                    //如果没有绑定手机
                    if(TextUtils.isEmpty(dataObject.getPhone())){
                        promptBindPhone();
                        return;
                    }

                    openPageInfoOrFetch();
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    showShortToast(errMessage);
                }
            };

            final CallbackDispatcher<Account> dispatcher = new CallbackDispatcher<>(defaultCallback);
            try {
                Retrofit retrofit2 = new Retrofit.Builder()
                        .baseUrl("https://api.app.example/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(OkHttpUtil.getClient())
                        .build();

                AccountApi api = retrofit2.create(AccountApi.class);
                Map<String, Object> params = DataHelper.createParams();
                Call<ResultData<Account>> call = api.getUserInfo(params);
                call.enqueue(new Callback<ResultData<Account>>() {
                    @Override
                    public void onFailure(Call<ResultData<Account>> call, Throwable t) {
                        t.printStackTrace();
                        requesting = false;
                        dispatcher.postError(-1, "获取数据出错!");
                    }

                    @Override
                    public void onResponse(Call<ResultData<Account>> call, Response<ResultData<Account>> response) {
                        requesting = false;
                        dispatcher.handleResult(response.body());
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                requesting = false;
                dispatcher.postError(-1, "获取数据出错!");
            }
        }else{
            //否则，请登录
            startLogin();
        }
    }

    /**
     * Every clickable view is routed to onViewClick. walletTipView2 is both the tip marker and a
     * click target that opens the balance detail.
     */
    private void bindViews(View view){
        refreshLayout =  view.findViewById(R.id.refreshLayout);
        titleBarLayout = view.findViewById(R.id.titleBarLayout);
        balanceView = view.findViewById(R.id.balanceView);
        withdrawView = view.findViewById(R.id.withdrawView);
        incomeDetailView = view.findViewById(R.id.incomeDetailView);
        withdrawDetailView = view.findViewById(R.id.withdrawDetailView);
        rewardWordsDetailView = view.findViewById(R.id.rewardWordsDetailView);
        walletTipView = view.findViewById(R.id.walletTipView2);
        view.findViewById(R.id.backView).setOnClickListener(v -> onViewClick(v));
        view.findViewById(R.id.actionView).setOnClickListener(v -> onViewClick(v));
        view.findViewById(R.id.balanceTipView).setOnClickListener(v -> onViewClick(v));
        view.findViewById(R.id.balanceLayout).setOnClickListener(v -> onViewClick(v));
        view.findViewById(R.id.withdrawLayout).setOnClickListener(v -> onViewClick(v));
        view.findViewById(R.id.rewardWordsLayout).setOnClickListener(v -> onViewClick(v));
        view.findViewById(R.id.withdrawButton).setOnClickListener(v -> onViewClick(v));
        view.findViewById(R.id.walletTipView2).setOnClickListener(v -> onViewClick(v));
    }

    /**
     * The layout argument is unused; the load itself finishes the refresh.
     */
    private void onRefresh(RefreshLayout refreshLayout) {
        loadWalletInfo();
    }

    public static WalletFragment newInstance(){
        WalletFragment fragment = new WalletFragment();
        return fragment;
    }

    private void pressActivityBack(){
        Activity activity = getActivity();
        if(null != activity){
            activity.onBackPressed();
        }
    }

    private void onViewClick(View v){
        // Repeated fast clicks are dropped before any dispatch.
        if(isFastClick()){
            return;
        }
        int vId = v.getId();
        if(vId == R.id.backView){
            pressActivityBack();
        }else if(vId == R.id.actionView) {
            openPageInfoOrFetch();
        }else if(vId == R.id.withdrawButton){
            requestWithdraw();
        }else if(vId == R.id.withdrawLayout){
            onWithdrawDetailClick();
        }else if(vId == R.id.balanceTipView){

        }else if(vId == R.id.balanceLayout || vId == R.id.walletTipView2){
            openBalanceDetail();
        }else if(vId == R.id.rewardWordsLayout){
            showEditRewardWordsDialog();
        }
    }

    private void promptBindWechat(){
        // bindType is set before the dialog shows, so a later handleBindTypeResult opens WeChat
        // binding. Both prompts share the same text and differ only in the confirm button.
        bindType = BIND_WECHAT;
        CustomDialogFragment.showWithOkText(getChildFragmentManager(), "兑换红包",
                "只有微信授权并且绑定手机号，才可以申请兑换成微信红包", "取消", "绑定微信");
    }

    private void promptBindPhone(){
        bindType = BIND_PHONE;
        CustomDialogFragment.showWithOkText(getChildFragmentManager(), "兑换红包",
                "只有微信授权并且绑定手机号，才可以申请兑换成微信红包", "取消", "绑定手机");
    }

    /**
     * Needs a logged-in user and loaded wallet data; without wallet data the click is ignored. The
     * dialog is kept so a successful save can close it.
     */
    private void showEditRewardWordsDialog(){
        token = Account.getUserId();
        if (TextUtils.isEmpty(token)) {
            startLogin();
            return;
        }
        if(null == walletInfo){
            return;
        }
        TextEditDialog dialog = TextEditDialog.showDialog(getChildFragmentManager(), "修改引导语",
                StringUtils.nullToEmpty(walletInfo.getRewardWords()), MAX_WORDS_LENGTH);

        editDialog = dialog;
    }

    /**
     * Pads the status bar area using titleBarLayout, so it relies on bindViews having already run.
     */
    @Override
    public void initImmersionBar() {
        ImmersionBar bar = ImmersionBar.with(this);

        bar.transparentStatusBar();

        bar.titleBar(titleBarLayout);

        bar.init();
    }

    public void resetBindType(){
        bindType = BIND_NONE;
    }

    /**
     * Opens the binding screen chosen by the last prompt, then clears bindType so a repeated call
     * does nothing.
     */
    public void handleBindTypeResult(){
        if (BIND_PHONE == bindType) {
            openPhoneBinding();
        }else if (BIND_WECHAT == bindType) {
            openWechatBinding();
        }
        bindType = BIND_NONE;
    }

    public void dismissEditDialog(){
        if(null != editDialog) {
            editDialog.dismissAllowingStateLoss();
            editDialog = null;
        }

    }

    /**
     * Null input is treated as "". A save happens only when the text differs from the stored
     * words. For example, stored "Thanks" and input "Thanks" sends nothing. With no wallet data
     * the comparison is against "", so empty input is skipped. When the stored words are null, any
     * input triggers a save.
     */
    public void onRewardWordsChanged(String words){
        words = words == null ? "" : words;

        String v = "";
        if(walletInfo != null){
            v = walletInfo.getRewardWords();
        }
        if(!words.equals(v)){
            saveRewardWords(words);
        }
    }

    @Override
    public void onMessageReceived(Message message) {
        if (null == message) {
            return;
        }

        // Messages that arrive after the fragment is detached are ignored.
        if (isDetached()) {
            return;
        }

        switch (message.what) {
            case MSG_SUCCESS:
            {
                // The dialog is closed only if it is visible; otherwise the reference is kept.
                if(null != editDialog && editDialog.isVisible()){
                    editDialog.dismissAllowingStateLoss();
                    editDialog = null;
                }

                showShortToast("修改成功!");

                if(rewardWordsDetailView != null && walletInfo != null) {
                    rewardWordsDetailView.setText(StringUtils.nullToEmpty(walletInfo.getRewardWords()));
                }
            }
            break;
            case MSG_FAILURE:
            {
                showShortToast(null != message.obj ? message.obj.toString() : "出错了!");
            }
            break;
            default:
                break;
        }

    }

    /**
     * Restores bindType and redraws from any data already held. It then re-links editDialog to a
     * TextEditDialog the child fragment manager holds under its class-name tag, so a restored
     * dialog can still be dismissed.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConstants.logError(tag, "onActivityCreated");

        if (null != savedInstanceState) {
            bindType = savedInstanceState.getInt(EXTRA_BIND_TYPE, BIND_NONE);
        }

        refreshWalletViews();
        Fragment dialogFragment = getChildFragmentManager().findFragmentByTag(TextEditDialog.class.getName());
        if(null != dialogFragment){
            editDialog = (TextEditDialog)dialogFragment;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppConstants.logError(tag,"onAttach");
        //判断是否实现回调接口
        if (context instanceof WalletCallback) {
            listener = (WalletCallback) context;
        } else {
            listener = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //默认加载一次
        AccountManager.fetchAccountInfo(new ResponseCallback<AccountConfig>() {
            @Override
            public void onEmpty() {
            }

            @Override
            public void onListSuccess(List<AccountConfig> list) {
            }

            @Override
            public void onSuccess(AccountConfig dataObject) {
                pageInfo = dataObject;
            }

            @Override
            public void onError(int errCode, String errMessage) {

            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        bindViews(view);

        // Pull-to-refresh is the only direct trigger of loadWalletInfo; other paths call
        // autoRefresh, which goes through this listener.
        refreshLayout.setOnRefreshListener(refreshLayout -> onRefresh(refreshLayout));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppConstants.logError(tag,"onDestroyView");
    }

    @Override
    public void onDetach() {
        AppConstants.logError(tag,"onDetach");
        // Cleared so the detached host is no longer referenced.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConstants.logError(tag,"onResume");
        // The flag is consumed once per refresh request. If the view is not yet bound, the refresh
        // is dropped until another event sets the flag again.
        if (pendingRefresh) {
            pendingRefresh = false;
            if (null != refreshLayout) {
                refreshLayout.autoRefresh();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(EXTRA_BIND_TYPE, bindType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the main thread. Logging out clears wallet data and shows zeros. Logging in
     * refreshes now when resumed, or marks pendingRefresh for the next onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        token = Account.getUserId();
        if(TextUtils.isEmpty(token)){
            walletInfo = null;
            refreshWalletViews();
        }else{
            if (isResumed()) {
                if (null != refreshLayout) {
                    refreshLayout.autoRefresh();
                }
            } else {
                pendingRefresh = true;
            }
        }
    }

    @Override
    protected void onEventMessage(@NonNull EventMessage message) {
        String action = message.getAction();
        // Only this action is handled, with the same refresh-now-or-later rule as onUserChanged.
        if ("RewardCountUpdated".equals(action)) {
            if (isResumed()) {
                if (null != refreshLayout) {
                    refreshLayout.autoRefresh();
                }
            } else {
                pendingRefresh = true;
            }
        }

    }
}
