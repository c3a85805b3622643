/*
 * Searches electronic cards by a keyword typed into an edit field, shows the results in a
 * pull-to-refresh list, and lets the user toggle a card's stowed state. Retrofit requests run with
 * enqueue, and their callbacks only post Messages to a WeakMessageHandler. onMessageReceived then
 * applies the results to the shared cards list, the adapter and the views. The requesting flag is
 * shared by search and stowCard, so a new search or stow is ignored while one is in flight. The
 * keyword survives recreation through the saved-instance bundle, and card-state events, a user
 * change or a pull-down all run the search again.
 */
package com.pririto.custom.ecard;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.main.TabMoreFragment;
import com.pririto.custom.product.RequestAddStow;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.EcardApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EcardSearchFragment extends BaseFragment {
    private static final String TAG="com.pririto.custom.ecard.n";

    /**
     * MSG_LOADING is sent when a search starts, but onMessageReceived has no case for it, so it
     * changes nothing.
     */
    private static final int MSG_LOADING = 1;
    private static final int MSG_LOAD_DONE = 2;
    private static final int MSG_RESULTS_OK = 11;
    private static final int MSG_RESULTS_FAILED = 13;

    private static final int MSG_STOW_OK = 111;
    private static final int MSG_STOW_FAILED = 112;


    private static final String ARG_SEARCH_PHONE = "EXTRA_SEARCH_PHONE";

    /**
     * cards is final and is only cleared and refilled in place, so the list handed to the adapter
     * in onCreate is never reassigned.
     */
    private final  ECardListAdapter adapter=new ECardListAdapter(2,"");
    private final ArrayList<FolderECard> cards=new ArrayList<>();


    PullLoadMoreRecyclerView listView;
    RelativeLayout emptyView;

    EditText searchEdit;


    /**
     * Set in onAttach only when the host context implements CloseCallback, and cleared in
     * onDetach; while null the back button does nothing.
     */
    private CloseCallback callback;

    /**
     * True while a search or stow request is in flight; each network callback clears it, and so
     * does MSG_LOAD_DONE.
     */
    private boolean requesting;
    private boolean loaded;
    /**
     * Set when the card states changed while the fragment was not shown; onResume searches again.
     */
    private boolean needRefresh;
    /**
     * Refreshed from Account.getUserId() before requests and on user changes; stowCard sends it in
     * the stow request.
     */
    private String account;
    /**
     * Current keyword: read from arguments or saved state, and replaced by the edit text on each
     * submit.
     */
    private String searchPhone;

    private WeakMessageHandler handler=new WeakMessageHandler(EcardSearchFragment.this);

   public interface CloseCallback{
       void close();
   }


    /**
     * Pull-down re-runs the search for the current keyword; load-more is switched off in
     * onCreateView and its callback is empty.
     */
    private class RefreshListener implements PullLoadMoreRecyclerView.PullLoadMoreListener{

        @Override
        public void onRefresh() {
            // With no user id, startLogin is called but the search below still runs.
            account= Account.getUserId();
            if (TextUtils.isEmpty(account))
                startLogin();

            search(searchPhone);
        }

        @Override
        public void onLoadMore() {
        }
    }

    /**
     * On "ECardStateUpdate" the search runs at once when the fragment is resumed and a keyword
     * exists; otherwise needRefresh defers it to onResume.
     */
    @Override
    protected void onEventMessage(@NonNull EventMessage event) {
        if("ECardStateUpdate".equals(event.getAction())){
            if (resumed) {
                account = Account.getUserId();

                //要查找的号码
                if (!TextUtils.isEmpty(searchPhone)){
                    search(searchPhone);
                }

            } else {
                needRefresh = true;
            }
        }
    }

    @Override
    public void onMessageReceived(Message message) {
        // Messages can arrive after the fragment is detached, so those are dropped before any view
        // is touched.
        if (message == null)
            return;

        if (isDetached())
            return;

        switch (message.what) {
            case MSG_RESULTS_OK: {
                finishRefresh();

                if (listView == null)
                    return;

                // cards is cleared before the payload is checked, so a null payload leaves the
                // list empty, shows the failure toast and leaves emptyView as it was.
                cards.clear();
                // The payload is list.list from search's onResponse; the cast is unchecked.
                ArrayList<FolderECard> list=(ArrayList<FolderECard>)message.obj;
                if (list!= null){
                    cards.addAll(list);

                    // emptyView is shown only when the server returned an empty list, and hidden
                    // below whenever there are results.
                    if(cards.isEmpty()){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    showShortToast("获取数据失败!");
                }

                if(!cards.isEmpty()){
                    emptyView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();

                break;
            }
            case MSG_RESULTS_FAILED:{
                finishRefresh();

                showShortToast("获取数据失败!");
                break;
            }

            // Sent before the result message in both search callbacks, so the refresh indicator
            // stops and requesting is cleared before results are applied.
            case MSG_LOAD_DONE:{
                requesting=false;

                if (listView != null){
                    listView.setPullLoadMoreCompleted();
                }
                break;
            }

            case MSG_STOW_OK:{
                goBack();

                // arg1 is the index from updateCardStatus; -1 means the card was not found in
                // cards, so the whole list is redrawn.
                if (message.arg1>=0){
                    adapter.notifyItemChanged(message.arg1);
                }
                else{
                    adapter.notifyDataSetChanged();
                }
                showShortToast("成功!");
                break;
            }
            case MSG_STOW_FAILED:{
                goBack();

                Object o=message.obj;
                // obj is null after a network failure or exception, which gives the fixed fallback
                // text; otherwise its toString is shown.
                String msg=(o==null)?"出错了!":o.toString();
                showShortToast(msg);
                break;
            }
        }
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returns true only for the IME search action, which consumes it; other actions go to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            return true;
        }
        return false;
    }


    /**
     * Guards run in this order: null card or id <= 0, a request in flight, no network, no login,
     * the user's own card. Each guard returns before requesting is set, so none of them leaves the
     * flag stuck.
     */
    private void stowCard(final FolderECard c){
        if (c== null || 0>=c.getId())
            return;
        if(requesting)
            return;
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        account= Account.getUserId();
        if (TextUtils.isEmpty(account)){
            startLogin();
            return;
        }

        // Compares card numbers with the current card from ECardManager; a match posts
        // MSG_STOW_FAILED with a fixed text and sends no request.
        ECard user = ECardManager.getInstance().getCurrentCard();
        //判断收藏的电子名片不能是当前用户自己的
        if (user!= null && user.getCardNo() != null && user.getCardNo().equals(c.getCardNo())) {
            Message.obtain(handler, MSG_STOW_FAILED, "无法收藏自己的名片").sendToTarget();
            return;
        }

        requesting=true;
        hideProgress();

        // 切换收藏状态
        final int newState=c.isStowed()?0:1;

        // A new Retrofit instance is built per call, with a Gson converter using this date pattern
        // and the shared OkHttp client.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss").create();
        Retrofit retrofit=new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build();

        ApiService service=retrofit.create(ApiService.class);


        // The request carries the type "ecard", the new state, the card id and the account.
        Call<BaseResult> call=service.addstow(new RequestAddStow("ecard",newState,c.getId(),account));
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                t.printStackTrace();
                requesting=false;
                Message.obtain(handler,MSG_STOW_FAILED).sendToTarget();
            }

            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                requesting=false;
                try{
                    BaseResult res=response.body();
                    if (res!=null && res.isSuccess()){
                        // updateCardStatus runs inside the callback before the message is posted,
                        // so the stored card already holds the new state when MSG_STOW_OK redraws
                        // it.
                        int pos=updateCardStatus(c,newState);

                        Message.obtain(handler,MSG_STOW_OK, pos, 0,c).sendToTarget();
                        return;
                    }
                    String msg=(res==null)?"":res.getResultDesc();
                    Message.obtain(handler,MSG_STOW_FAILED,msg).sendToTarget();

                }catch(Exception ex){
                    ex.printStackTrace();

                    Message.obtain(handler,MSG_STOW_FAILED).sendToTarget();
                }
            }
        });

    }

    /**
     * Scans cards linearly and matches by id, not by reference, then sets the state on the stored
     * element and returns its index. For example, with ids [5, 9, 12] and c of id 9, index 1 is
     * updated and 1 is returned. A null c, an empty list or no match returns -1.
     */
    private int updateCardStatus(FolderECard c,int state){
        if(c!=null && !cards.isEmpty()){
            for (int i=0; i<cards.size(); i++){
                FolderECard t=cards.get(i);
                if (t.getId()==c.getId()){
                    t.setStowState(state);
                    return (i);
                }
            }
        }

        return -1;
    }


    /**
     * No arguments are set, so searchPhone stays null until a saved state or a submit supplies
     * one.
     */
    public static EcardSearchFragment newInstance() {
        return new EcardSearchFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CloseCallback) {
            callback = (CloseCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.logInfo(TAG, "onCreate");

        // Saved state is preferred over arguments; both use ARG_SEARCH_PHONE because
        // onSaveInstanceState writes that same key.
        readArguments(savedInstanceState !=null ? savedInstanceState : getArguments());

        adapter.setListener(new ECardListAdapter.ItemClickListener() {
            @Override public void onFavorite(FolderECard item) {
                stowCard(item);
            }

            @Override
            public void onMessage(FolderECard item) {
                // isFastClick guards against repeated taps before the chat page opens.
                if (isFastClick())
                    return;

                openCardPage(item);

            }

            @Override public void onCall(FolderECard item) {
                isFastClick();
            }

            @Override public void onItemClick(FolderECard item) {
                if (isFastClick())
                    return;

                openCardLink(item);
            }
        });
        adapter.setCards(cards);

    }

    private void openCardPage(FolderECard item){
        // Opens the chat URL in WebViewActivity; a null item or an empty URL shows an error toast
        // instead.
        if (item != null && !TextUtils.isEmpty(item.getChatUrl())) {
            WebViewActivity.openChat(getContext(), item.getChatUrl());
        }else {
            showShortToast("数据错误!");
        }
    }
    private void openCardLink(FolderECard item){
        // Same as openCardPage, but opens the card's detail URL.
        if (item != null && !TextUtils.isEmpty(item.getUrl())) {
            WebViewActivity.openDetail(getContext(), item.getUrl());
        }else {
            showShortToast("数据错误!");
        }
    }
    //邀请
    private void showInviteDialog() {
        // The share dialog receives the current keyword, which may be null or empty.
        TabMoreFragment.showShareDialog(getChildFragmentManager(),searchPhone);
    }

    private void readArguments(Bundle arguments) {
        if (arguments == null) {
            return;
        }

        // A missing key gives "" rather than null.
        searchPhone= arguments.getString(ARG_SEARCH_PHONE,"");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_search, container, false);

        // initViews must run first, because listView is used right after it.
        initViews(view);

        listView.getRecyclerView().setHasFixedSize(true);
        listView.setPullRefreshEnable(true);
        // Only pull-down refresh is enabled; push-to-load-more stays off.
        listView.setPushRefreshEnable(false);

        listView.setLinearLayout();

        listView.setOnPullLoadMoreListener(new RefreshListener());
        BaseActivity.disableItemAnimation(listView.getRecyclerView());

        listView.setAdapter(adapter);

        setupSearchEdit();

        return view;
    }

    private void setupSearchEdit(){
        TextView edit = searchEdit;
        if (edit == null)
            return;

        // Fills the field with the current keyword, with null shown as empty, and routes editor
        // actions to onEditorAction.
        edit.setText(StringUtils.nullToEmpty(searchPhone));
        searchEdit.setOnEditorActionListener((v, actionId, event)-> onEditorAction(v, actionId, event));
    }

    private void initViews(View root) {
        listView = (PullLoadMoreRecyclerView)root.findViewById(R.id.data_list_layout);
        emptyView = (RelativeLayout)root.findViewById(R.id.noneDataTipLayout);
        searchEdit =(EditText)root.findViewById(R.id.edit_search);

        // All three buttons go through onViewClick, which dispatches on the view id.
        root.findViewById(R.id.txt_back).setOnClickListener(v-> onViewClick(v));
        root.findViewById(R.id.btn_search).setOnClickListener(v-> onViewClick(v));
        root.findViewById(R.id.inviteView).setOnClickListener(v-> onViewClick(v));
    }


    @Override
    public void onResume() {
        super.onResume();

        //名片状态更新过，需要重新查找
        if (needRefresh && !TextUtils.isEmpty(searchPhone)){
            search(searchPhone);
        }
        needRefresh = false;

        account= Account.getUserId();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saved under the same key that readArguments reads, so onCreate restores the keyword.
        outState.putString(ARG_SEARCH_PHONE, searchPhone);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppConstants.logInfo(TAG, "onDestroy");

        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        callback = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User event) {
        account= Account.getUserId();
        search(searchPhone);
    }

    private void onViewClick(View view) {
        int id=view.getId();
        if (id ==R.id.txt_back){
            if (callback != null) {
                callback.close();
            }
        }else if (id == R.id.btn_search) {
            submitSearch();
        }else if (id == R.id.inviteView) {
            showInviteDialog();
        }
    }

    private void submitSearch(){
        if (searchEdit == null)
            return;
        if(getContext()!= null) {
            BaseActivity.hideKeyboard(getContext(), searchEdit);
        }

        // The edit text becomes the keyword even when it is empty, and search then reports a
        // failure.
        searchPhone= searchEdit.getText().toString();

        search(searchPhone);
    }

    /**
     * The parameter shadows the field. The empty-keyword and network checks come before the
     * requesting check, so they report even while a request is in flight. The refresh indicator is
     * turned on only if it is not already refreshing.
     */
    private void search(String searchPhone){
        if (TextUtils.isEmpty(searchPhone)){
            finishRefresh();

            Message.obtain(handler,MSG_RESULTS_FAILED).sendToTarget();
            return;
        }

        //判断是否有网络
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            finishRefresh();
            return;
        }
        if(requesting)
            return;

        //判断是否正在刷新
        if (listView != null && !listView.isRefresh()) {
            listView.setRefreshing(true);
        }

        requesting=true;
        handler.sendEmptyMessage(MSG_LOADING);

        Retrofit retrofit=new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        EcardApiService service=retrofit.create(EcardApiService.class);

        // The parameters start from DataHelper.createParams(), and "keyword" is added to them.
        Map<String,Object> args= DataHelper.createParams();
        args.put("keyword",searchPhone);

        Call<ResultList<FolderECard>> call=service.SearchCard(args);
        call.enqueue(new Callback<ResultList<FolderECard>>() {
            @Override
            public void onFailure(Call<ResultList<FolderECard>> call, Throwable t) {
                requesting=false;
                t.printStackTrace();

                // Order matters: LOAD_DONE stops the indicator and clears requesting before the
                // failure toast.
                handler.sendEmptyMessage(MSG_LOAD_DONE);
                handler.sendEmptyMessage(MSG_RESULTS_FAILED);
            }

            @Override
            public void onResponse(Call<ResultList<FolderECard>> call, Response<ResultList<FolderECard>> response) {
                requesting=false;

                handler.sendEmptyMessage(MSG_LOAD_DONE);

                try{
                    ResultList<FolderECard> list=response.body();
                    // Success needs a non-null body, isSuccess() and a non-null list; that list is
                    // the MSG_RESULTS_OK payload.
                    if (list!=null && list.isSuccess() && list.list!=null){
                        Message.obtain(handler,MSG_RESULTS_OK, list.list).sendToTarget();

                    }else{
                        String msg=(list==null)?null:list.getResultDesc();
                        Message.obtain(handler,MSG_RESULTS_FAILED,msg).sendToTarget();
                    }

                }catch(Exception ex){
                    ex.printStackTrace();

                    handler.sendEmptyMessage(MSG_RESULTS_FAILED);
                }
            }
        });
    }



    /**
     * Stops the pull indicator; it does nothing before the views exist.
     */
    private void finishRefresh() {
        if (listView == null)
            return;

        listView.setPullLoadMoreCompleted();
    }

}
