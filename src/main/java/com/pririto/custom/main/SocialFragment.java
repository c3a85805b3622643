/*
 * Shows a three-page social screen: followed users' works, hot works and the user's groups, each
 * in a pull-to-refresh list inside a ViewPager. Selecting a tab by click or swipe sets tabIndex,
 * highlights its button and loads that page if it has no data yet. Each load builds a Retrofit
 * request, and its callback posts the outcome as a Message to a WeakMessageHandler tied to this
 * fragment. onMessageReceived then fills the shared lists, notifies the adapters and sets whether
 * load-more is allowed. Work lists are paged by sort key, where key 0 means the first page. Both
 * work lists survive recreation through the saved-instance Bundle.
 */
package com.pririto.custom.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.User;
import com.pririto.custom.feed.LikeResult;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.SocialApi;
import com.pririto.custom.social.CircleListResult;
import com.pririto.custom.social.FollowResult;
import com.pririto.custom.social.GroupActivity;
import com.pririto.custom.social.GroupBean;
import com.pririto.custom.social.GroupsActivity;
import com.pririto.custom.social.SocialApiClient;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.social.UsersActivity;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The hosting activity should implement MainCallback, because the follow and hot loads read
 * host.getAccountId() with no null check. host is only set while the fragment is attached.
 */
public class SocialFragment extends BaseFragment {
    private static final String TAG = "v1";

    /**
     * Message codes posted by the request callbacks and handled in onMessageReceived. The first
     * two groups each have a code for a fresh page, an appended page and a failure.
     */
    private static final int WHAT_FOLLOW_LOADED = 11;
    private static final int WHAT_FOLLOW_APPENDED = 12;
    private static final int WHAT_FOLLOW_FAILED = 13;

    private static final int WHAT_HOT_LOADED = 41;
    private static final int WHAT_HOT_APPENDED = 42;
    private static final int WHAT_HOT_FAILED = 43;

    private static final int WHAT_GROUPS_LOADED = 51;
    private static final int WHAT_GROUPS_FAILED = 52;
    private static final int WHAT_GROUP_TOGGLED = 61;
    private static final int WHAT_GROUP_TOGGLE_FAILED = 62;

    /**
     * Tab indices double as ViewPager page positions, because setupLists adds the pages in this
     * same order: follow, hot, group.
     */
    public static final int TAB_FOLLOW = 0;
    public static final int TAB_HOT = 1;
    public static final int TAB_GROUP = 2;


    /**
     * Keys shared by the creation arguments and the saved-instance Bundle, so readTabIndex can
     * read either one.
     */
    private static final String KEY_TAB_INDEX  = "ARG_INDEX";
    private static final String KEY_HOT_WORKS  = "EXTRA_HOT_WORKS";
    private static final String KEY_Follow_WORKS  = "EXTRA_Follow_WORKS";


    /**
     * Page size sent as "count" on each work request. A reply with fewer items than this turns
     * load-more off for that list.
     */
    private static final int PAGE_SIZE = 20;

    private static final int WHAT_WORK_FOLLOW_PENDING = 71;
    private static final int WHAT_WORK_FOLLOW_DONE = 72;
    private static final int WHAT_WORK_FOLLOW_FAILED = 73;

    private MainCallback host;

    private String accountId, accountName;

    /**
     * Selected tab, defaulting to 0 (follow). Pull and load-more gestures are routed by this
     * value, not by which list fired them.
     */
    private int tabIndex;

    /**
     * Backing lists owned by the fragment and handed to the adapters in setupLists. The adapters
     * must be notified after every change made here.
     */
    private final ArrayList<SocialWorksMode> hotWorks = new ArrayList<>();
    private final ArrayList<SocialWorksMode> followWorks = new ArrayList<>();

    /**
     * Each flag stops a second request of the same kind while one is in flight. The loading flags
     * are cleared in the Retrofit callbacks, the busy flags in the client callbacks.
     */
    private boolean hotLoading;
    private boolean followLoading;
    private boolean followBusy;
    private boolean groupBusy;

    /**
     * True once any follow page has arrived, even an empty one, so initView does not reload an
     * empty result.
     */
    private boolean followLoaded;

    private boolean groupsLoaded;
    private boolean groupsLoading;
    /**
     * Last group result that succeeded. While it is null, picking the group tab starts a load.
     */
    private CircleListResult groupsData;

    View followTabButton, hotTabButton, groupTabButton;
    ViewPager viewPager;
    PullLoadMoreRecyclerView followList, hotList, groupList;
    TextView emptyTip;
    View loginTip;
    private WorksAdapter hotAdapter = new WorksAdapter();
    private WorksAdapter followAdapter = new WorksAdapter();
    private GroupListAdapter groupAdapter = new GroupListAdapter(0);
    WorksPagerAdapter pagerAdapter;

    /**
     * The tab index goes into the arguments; onCreate reads it back unless a saved state takes its
     * place.
     */
    public static SocialFragment newInstance(int tabIndex) {
        SocialFragment fragment = new SocialFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt(KEY_TAB_INDEX, tabIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean isTranslucent() {
        return true;
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();

        FragmentActivity activity = getActivity();
        if(activity instanceof MainActivity){
            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.setFakeBarHeight(0);
        }
    }

    @Override
    public void initView() {
        // Loads only the selected tab, and only if it has never loaded (follow, group) or is empty
        // (hot). Without a network nothing starts.
        if(!BApp.isNetworkAvailable()) {
            return;
        }

        if (isFollowTab() && !followLoaded) {
            refreshFollow();
        } else if (isHotTab() && hotWorks.isEmpty()) {
            refreshHot();
        } else if (isGroupTab() && !groupsLoaded) {
            refreshGroups();
        }
    }

    @Override
    public void refreshData() {
        if(!BApp.isNetworkAvailable()) {
            return;
        }

        // Unlike initView, always reloads the first page of the selected tab, even if it already
        // has data.
        if(isHotTab()){
            refreshHot();
        } else if(isFollowTab()){
            refreshFollow();
        } else if(isGroupTab()){
            refreshGroups();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views exist at this point, so the pager is moved to the restored or requested tab.
        // refreshTabs then highlights the button and triggers a first load if needed.
        if (viewPager.getCurrentItem() != tabIndex) {
            viewPager.setCurrentItem(tabIndex);
        }
        refreshTabs();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement MainCallback leaves host null.
        if(context instanceof MainCallback){
            host = (MainCallback)context;
        }else{
            host = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a tab chosen before recreation survives it.
        readTabIndex(savedInstanceState != null ? savedInstanceState : getArguments());

        accountId = Account.getUserId();
        accountName = Account.getAccountName();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Refill the existing final lists instead of replacing them, so the adapters given these
        // lists in setupLists see the restored items.
        if(savedInstanceState != null){
            ArrayList<SocialWorksMode> hot = savedInstanceState.getParcelableArrayList(KEY_HOT_WORKS);
            ArrayList<SocialWorksMode> Follow = savedInstanceState.getParcelableArrayList(KEY_Follow_WORKS);
            if(hot != null){
                hotWorks.clear();
                hotWorks.addAll(hot);
            }
            if(Follow != null){
                followWorks.clear();
                followWorks.addAll(Follow);
            }
            readTabIndex(savedInstanceState);
        }
        view = inflater.inflate(R.layout.fragment_tab_social, container, false);

        // Order matters: bindViews sets the fields that setupCallbacks and setupLists use.
        bindViews(view);
        setupCallbacks();
        setupLists();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        host = null;
    }

    @Subscribe
    public void onGroupEvent(GroupBean event) {
        if (!isGroupTab()) {
            return;
        }

        loadGroups();
    }

    @Override
    public void onPause() {
        AppConstants.logInfo(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConstants.logInfo(TAG, "onResume");

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(KEY_TAB_INDEX, tabIndex);
        // Both work lists are saved whole, and onCreateView restores them, so a recreated screen
        // shows them without a new request.
        outState.putParcelableArrayList(KEY_HOT_WORKS, hotWorks);
        outState.putParcelableArrayList(KEY_Follow_WORKS, followWorks);
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        // Only the id is refreshed; accountName keeps its onCreate value. With no user left, the
        // follow list is cleared on the spot instead of requested.
        accountId = Account.getUserId();

        updateEmptyTips();

        if(isGroupTab()){
            loadGroups();
        } else if(isFollowTab()){
            if (TextUtils.isEmpty(accountId)) {
                followWorks.clear();
                followAdapter.notifyDataSetChanged();
            } else {
                loadFollowWorks(0);
            }
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Results arriving after the fragment is detached or its activity is finishing are
        // dropped, so no views are touched then.
        if(msg == null) return;

        if(isDetached()) return;

        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()) return;


        switch(msg.what){
            // A first page of followed works replaces the whole list. Example: 20 items came back,
            // which equals PAGE_SIZE, so load-more stays on; 7 items would switch it off.
            case WHAT_FOLLOW_LOADED:{
                followLoaded = true;
                List<SocialWorksMode> list = (List<SocialWorksMode>)msg.obj;
                // The spinner is always stopped. Load-more state is only touched while this tab is
                // shown. The list data below is updated either way.
                followList.setPullLoadMoreCompleted();
                if(isFollowTab()) {
                    if (list != null) {
                        if(list.size() < PAGE_SIZE){
                            followList.setPushRefreshEnable(false);
                        } else {
                            followList.setPushRefreshEnable(true);
                        }
                    } else {
                        followList.setPushRefreshEnable(false);
                    }
                }

                followWorks.clear();
                if(list != null){
                    followWorks.addAll(list);
                }
                followAdapter.notifyDataSetChanged();

                updateEmptyTips();
                break;
            }
            // firstIndex is taken before addAll, so the insert notice covers just the new rows.
            // Example: 20 shown plus 8 new means rows 20 to 27.
            case WHAT_FOLLOW_APPENDED:{
                List<SocialWorksMode> list = (List<SocialWorksMode>)msg.obj;
                int firstIndex = followWorks.size();

                followList.setPullLoadMoreCompleted();
                if(isFollowTab()) {
                    // An empty page ends paging here and leaves through break. Off this tab the
                    // list is not checked, and an empty page adds zero rows.
                    if (list == null || list.isEmpty()) {
                        followList.setPushRefreshEnable(false);
                        break;
                    } else {
                        if(list.size() < PAGE_SIZE){
                            followList.setPushRefreshEnable(false);
                        } else {
                            followList.setPushRefreshEnable(true);
                        }
                    }
                }

                if(list != null) {
                    followWorks.addAll(list);
                    followAdapter.notifyItemRangeInserted(firstIndex, list.size());
                }
                break;
            }
            case WHAT_FOLLOW_FAILED:{
                followList.setPullLoadMoreCompleted();
                if(isFollowTab()) {
                    Object error = msg.obj;
                    showShortToast(error != null ? error.toString() : "出错了");
                }
                // Called after a failure too, so the empty tip matches the data that is still
                // there.
                updateEmptyTips();
                break;
            }

            // Same flow as the follow page, but with no updateEmptyTips, which only shows tips on
            // the follow tab.
            case WHAT_HOT_LOADED:{
                List<SocialWorksMode> list = (List<SocialWorksMode>)msg.obj;
                hotList.setPullLoadMoreCompleted();
                if(isHotTab()) {
                    if (list != null) {
                        if(list.size() < PAGE_SIZE){
                            hotList.setPushRefreshEnable(false);
                        } else {
                            hotList.setPushRefreshEnable(true);
                        }
                    } else {
                        hotList.setPushRefreshEnable(false);
                    }
                }

                hotWorks.clear();
                if(list != null){
                    hotWorks.addAll(list);
                }
                hotAdapter.notifyDataSetChanged();
                break;
            }
            case WHAT_HOT_APPENDED:{
                List<SocialWorksMode> list = (List<SocialWorksMode>)msg.obj;
                int firstIndex = hotWorks.size();

                hotList.setPullLoadMoreCompleted();
                if(isHotTab()) {
                    if (list == null || list.isEmpty()) {
                        hotList.setPushRefreshEnable(false);
                        break;
                    } else {
                        if(list.size() < PAGE_SIZE){
                            hotList.setPushRefreshEnable(false);
                        } else {
                            hotList.setPushRefreshEnable(true);
                        }
                    }
                }

                if(list != null) {
                    hotWorks.addAll(list);
                    hotAdapter.notifyItemRangeInserted(firstIndex, list.size());
                }

                break;
            }
            case WHAT_HOT_FAILED:{
                hotList.setPullLoadMoreCompleted();
                if(isHotTab()) {
                    Object error = msg.obj;
                    showShortToast(error != null ? error.toString() : "出错了");
                }
                break;
            }

            case WHAT_GROUPS_LOADED:{
                groupsLoaded = true;
                CircleListResult result = (CircleListResult)msg.obj;
                groupList.setPullLoadMoreCompleted();
                if(isGroupTab()) {
                    // The group list has no paging, so load-more is always off. A null result
                    // leaves the old data on screen.
                    groupList.setPushRefreshEnable(false);
                }

                if(result != null){
                    groupsData = result;
                    groupAdapter.setGroupResult(result);
                    groupAdapter.notifyDataSetChanged();
                }
                break;
            }
            case WHAT_GROUPS_FAILED:{
                groupList.setPullLoadMoreCompleted();
                if(isGroupTab()) {
                    Object error = msg.obj;
                    showShortToast(error != null ? error.toString() : "出错了");
                }
                break;
            }
            case WHAT_GROUP_TOGGLED:{
                // The group object was changed in place in toggleGroupFollow, so a full refresh is
                // enough here.
                groupAdapter.notifyDataSetChanged();
                break;
            }
            case WHAT_GROUP_TOGGLE_FAILED:{
                Object error = msg.obj;
                showShortToast(error != null ? error.toString() : "出错了");
                break;
            }

            // Posted when the like request starts; no visible action is taken.
            case WHAT_WORK_FOLLOW_PENDING: {

                break;
            }
            // The like state was written into the item before this message was posted. Only the
            // adapter of the selected tab is asked to redraw that work number.
            case WHAT_WORK_FOLLOW_DONE:{
                SocialWorksMode mode = (SocialWorksMode)msg.obj;
                if(mode != null && !TextUtils.isEmpty(mode.getWorkNo())){
                    if(isFollowTab()) {
                        followAdapter.refreshWorks(mode.getWorkNo());
                    } else if(isHotTab()){
                        hotAdapter.refreshWorks(mode.getWorkNo());
                    }
                }
                break;
            }
            case WHAT_WORK_FOLLOW_FAILED:{
                Object error = msg.obj;
                showShortToast(error != null ? error.toString() : "出错了");
                break;
            }
        }
    }

    private void readTabIndex(Bundle bundle) {
        // A missing key reads as 0, which is the follow tab.
        if(bundle == null) return;

        tabIndex = bundle.getInt(KEY_TAB_INDEX);
    }

    private boolean isFollowTab(){
        return tabIndex == TAB_FOLLOW;
    }

    private boolean isHotTab(){
        return TAB_HOT == tabIndex;
    }

    private boolean isGroupTab() {
        return TAB_GROUP == tabIndex;
    }

    private void bindViews(View parent){
        followTabButton = parent.findViewById(R.id.btn_social_follow);
        hotTabButton = parent.findViewById(R.id.btn_social_hot);
        groupTabButton = parent.findViewById(R.id.btn_social_group);
        viewPager = parent.findViewById(R.id.view_pager);
        emptyTip = parent.findViewById(R.id.txt_no_works_tip);
        loginTip = parent.findViewById(R.id.txt_login_tip);

        // All three tab buttons and the search icon share onTabClick, which tells them apart by
        // view id.
        followTabButton.setOnClickListener(this::onTabClick);
        hotTabButton.setOnClickListener(this::onTabClick);
        groupTabButton.setOnClickListener(this::onTabClick);
        parent.findViewById(R.id.img_search).setOnClickListener(this::onTabClick);
    }

    private void setupCallbacks() {
        emptyTip.setText("暂无内容");

        // One listener serves both work adapters. The like button goes to toggleFollow, which
        // sends a like request, not a user follow.
        WorksAdapter.WorksAdapterListener worksAdapterListener = new WorksAdapter.WorksAdapterListener() {
            @Override
            public void onLikeClick(SocialWorksMode mode) {
                toggleFollow(mode);
            }

            @Override
            public void onGroupClick(SocialWorksMode mode) {
                if(mode == null) return;

                GroupBean group = mode.getGroup();
                openGroup(group);
            }

            @Override
            public void onWorksClick(SocialWorksMode mode) {
                openWorksDetail(mode);
            }

            @Override
            public void onUserClick(SocialWorksMode mode) {
                // The user page opens only when AppConstants.isLoginRequired() is true and the
                // item has a user id.
                if(!AppConstants.isLoginRequired())return;

                if(mode == null ) return;

                if(TextUtils.isEmpty(mode.getUserId()))return;

                String uid = mode.getUserId();
                // No navigation happens when the id equals Account.getOpenUid().
                if(!uid.equals(Account.getOpenUid())){
                    UserActivity.start(getActivity(), uid, 0,0);
                }
            }
        };

        hotAdapter.setListener(worksAdapterListener);
        followAdapter.setListener(worksAdapterListener);

        // The group adapter's create action opens the group list screen, not a create form.
        groupAdapter.setListener(new GroupListAdapter.OnGroupActionListener() {

            @Override
            public void onFollowClick(GroupBean group) {
                if(group == null) return;

                toggleGroupFollow(group);
            }

            @Override
            public void onItemClick(GroupBean group) {
                openGroup(group);
            }

            @Override
            public void onCreateClick() {
                openGroupsList();
            }
        });
    }

    /**
     * The three lists are built in code, not inflated, and put into the pager in tab-constant
     * order. Each starts with pull-to-refresh on and load-more off, and the load results switch
     * load-more on later.
     */
    private void setupLists() {
        ArrayList<View> pageViews = new ArrayList<>();

        //关注最新
        followAdapter.setData(followWorks);
        hotAdapter.setData(hotWorks);

        followList = new PullLoadMoreRecyclerView(getContext());
        followList.setId(R.id.list_follow_works);
        followList.setLinearLayout();
        followList.setPullRefreshEnable(true);
        followList.setPushRefreshEnable(false);
        // Each list gets its own listener instance, but every instance dispatches on tabIndex.
        followList.setOnPullLoadMoreListener(new ListLoadListener());
        BaseActivity.disableItemAnimation(followList.getRecyclerView());

        followList.setAdapter(followAdapter);
        pageViews.add(followList);
        //热门
        hotList = new PullLoadMoreRecyclerView(getContext());
        hotList.setId(R.id.list_hot_works);
        hotList.setLinearLayout();
        hotList.setPullRefreshEnable(true);
        hotList.setPushRefreshEnable(false);
        hotList.setOnPullLoadMoreListener(new ListLoadListener());
        BaseActivity.disableItemAnimation(hotList.getRecyclerView());
        hotList.setAdapter(hotAdapter);
        pageViews.add(hotList);
        //圈子
        groupList = new PullLoadMoreRecyclerView(getContext());
        groupList.setId(R.id.list_groups);
        groupList.setLinearLayout();
        groupList.setPullRefreshEnable(true);
        groupList.setPushRefreshEnable(false);
        groupList.setOnPullLoadMoreListener(new ListLoadListener());
        BaseActivity.disableItemAnimation(groupList.getRecyclerView());
        groupList.setAdapter(groupAdapter);
        pageViews.add(groupList);

        pagerAdapter = new WorksPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe updates tabIndex the same way a tab click does, so later loads and
                // results follow the visible page.
                tabIndex = position;
                refreshTabs();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        loginTip.setOnClickListener(this::onLoginTipClick);

        // Sets the login and empty tips for the starting tab before any data arrives.
        updateEmptyTips();
    }

    private void openGroupsList() {
        GroupsActivity.start(getActivity());
    }

    private void openGroup(GroupBean group){
        if(group == null ) return;

        GroupActivity.start(getActivity(), group.getId(), null);
    }

    private void openWorksDetail(SocialWorksMode mode){
        if(mode == null) return;
        WorksDetailActivity.launchWithWork(getActivity(), mode);
    }

    private void openUserSearch() {
        UsersActivity.startWithType(getActivity(), 4,0);
    }

    private void onLoginTipClick(View view){
        startLogin();
    }

    /**
     * Routes the pull gestures of any list to the selected tab's loader.
     */
    private class ListLoadListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {

        @Override
        public void onRefresh() {
            if(isHotTab()){
                refreshHot();
            } else if(isFollowTab()){
                refreshFollow();
            } else if(isGroupTab()){
                refreshGroups();
            }
        }

        @Override
        public void onLoadMore() {
            if(isHotTab()){
                loadMoreHot();
            } else if(isFollowTab()){
                loadMoreFollow();
            }
        }
    }

    /**
     * The last item's sort key is the cursor for the next page. An empty list has no cursor, so it
     * falls back to a first-page load with key 0.
     */
    private void loadMoreFollow(){
        if(followWorks.isEmpty()){
            refreshFollow();
            return;
        }

        SocialWorksMode lastWorks = followWorks.get(followWorks.size() - 1);
        loadFollowWorks(lastWorks.getSortKey());
    }

    private void loadMoreHot(){
        if(hotWorks.isEmpty()){
            refreshHot();
            return;
        }

        // Same cursor rule as the follow list, using the last hot item's sort key.
        SocialWorksMode lastWorks = hotWorks.get(hotWorks.size() - 1);
        loadHotWorks(lastWorks.getSortKey());
    }


    private void onTabClick(View view){
        // Taps that come too close together are ignored, which stops repeated switching and
        // loading.
        if (isFastClick()) {
            return;
        }
        int id = view.getId();

        if(id == R.id.btn_social_follow){
            tabIndex = TAB_FOLLOW;
            // setCurrentItem may also fire onPageSelected, which sets tabIndex and runs
            // refreshTabs again. The loading flags stop the second call from sending a duplicate
            // request.
            viewPager.setCurrentItem(TAB_FOLLOW);
            refreshTabs();
        } else if(id == R.id.btn_social_hot){
            tabIndex = TAB_HOT;
            viewPager.setCurrentItem(TAB_HOT);
            refreshTabs();
        } else if(id == R.id.btn_social_group){
            tabIndex = TAB_GROUP;
            viewPager.setCurrentItem(TAB_GROUP);
            refreshTabs();
        } else if(id == R.id.img_search){
            openUserSearch();
        }
    }

    private void refreshTabs(){
        // The default label shares the hot branch, so any tabIndex other than 0 or 2 highlights
        // and loads the hot tab.
        switch(tabIndex){
            case TAB_FOLLOW: {
                followTabButton.setSelected(true);
                hotTabButton.setSelected(false);
                groupTabButton.setSelected(false);

                if(followWorks.isEmpty()){
                    refreshFollow();
                }
                break;
            }
            case TAB_HOT:
            default:{
                followTabButton.setSelected(false);
                hotTabButton.setSelected(true);
                groupTabButton.setSelected(false);

                if(hotWorks.isEmpty()){
                    refreshHot();
                }
                break;
            }
            case TAB_GROUP:{
                followTabButton.setSelected(false);
                hotTabButton.setSelected(false);
                groupTabButton.setSelected(true);

                if(groupsData == null){
                    refreshGroups();
                }
                break;
            }
        }

        updateEmptyTips();
    }

    private void updateEmptyTips(){
        // Returns early before bindViews has run, for example when onUserChanged fires with no
        // view.
        if(loginTip == null) return;

        if(isFollowTab()) {
            // Tips only show on the follow tab. Logged out shows the login prompt, logged in with
            // no works shows the empty tip.
            if (TextUtils.isEmpty(accountId)) {
                loginTip.setVisibility(View.VISIBLE);
                emptyTip.setVisibility(View.GONE);
            } else {
                loginTip.setVisibility(View.GONE);
                // While a follow load is running the empty tip keeps its last state, so it does
                // not flash before results arrive.
                if(followLoading)return;
                if(followWorks.isEmpty()) {
                    emptyTip.setVisibility(View.VISIBLE);
                } else {
                    emptyTip.setVisibility(View.GONE);
                }
            }
        } else {
            loginTip.setVisibility(View.GONE);
            emptyTip.setVisibility(View.GONE);
        }
    }

    private void refreshFollow(){
        loadFollowWorks(0);
    }

    private void refreshHot(){
        loadHotWorks(0);
    }

    private void refreshGroups() {
        loadGroups();
    }

    /**
     * Key 0 asks for the first page; a non-zero key is the sort key of the last item shown. The
     * flag guards against a second request, and without a network the spinner is stopped and
     * nothing is sent.
     */
    private void loadFollowWorks(long key){
        if(followLoading){
            return;
        }

        if(!BApp.isNetworkAvailable()){
            followList.setPullLoadMoreCompleted();
            return;
        }

        followLoading = true;

        // The spinner is forced on only for first-page loads started from code; a pull already
        // shows it.
        if(0L == key && followList != null && !followList.isRefresh()){
            followList.setRefreshing(true);
        }

        // A new handler for each request. It delivers the result back to this fragment.
        final Handler handler = new WeakMessageHandler(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.printshop.example/")
                // 设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        SocialApi api = retrofit.create(SocialApi.class);
        // Base parameters come from DataHelper with the host's account id, then the cursor and
        // page size are added.
        Map<String, Object> map = DataHelper.createParams(host.getAccountId());
        map.put("key", key);
        map.put("count", PAGE_SIZE);
        retrofit2.Call<ResultList<SocialWorksMode>> call = api.getFollowingWorks(map);
        call.enqueue(new retrofit2.Callback<ResultList<SocialWorksMode>>() {
            @Override
            public void onResponse(retrofit2.Call<ResultList<SocialWorksMode>> call,
                                   retrofit2.Response<ResultList<SocialWorksMode>> response) {
                followLoading = false;
                try {
                    ResultList<SocialWorksMode> result = response.body();
                    // A missing body, a result flagged as not successful, or a null list all count
                    // as failure. The server's description becomes the toast text when there is a
                    // body.
                    List<SocialWorksMode> list = result == null || !result.isSuccess() || result.list == null? null
                            : result.list;
                    if(list != null){
                        // The key decides whether the page replaces the list or is appended to it.
                        Message.obtain(handler,
                                        key > 0 ? WHAT_FOLLOW_APPENDED : WHAT_FOLLOW_LOADED, list)
                                .sendToTarget();
                    } else {
                        Message.obtain(handler, WHAT_FOLLOW_FAILED, result != null ? result.getResultDesc(): null)
                                .sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while reading the result is reported as a failure with no
                    // text, so the toast uses the default message.
                    handler.sendEmptyMessage(WHAT_FOLLOW_FAILED);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResultList<SocialWorksMode>> call, Throwable t) {
                followLoading = false;
                t.printStackTrace();
                handler.sendEmptyMessage(WHAT_FOLLOW_FAILED);
            }
        });

    }

    /**
     * Same request flow as loadFollowWorks, against the hot-works endpoint.
     */
    private void loadHotWorks(long key){
        if(hotLoading){
            return;
        }

        if(!BApp.isNetworkAvailable()){
            hotList.setPullLoadMoreCompleted();
            return;
        }

        hotLoading = true;

        if(0L == key && hotList != null && !hotList.isRefresh()){
            hotList.setRefreshing(true);
        }

        Map<String, Object> map = DataHelper.createParams(host.getAccountId());
        map.put("key", key);
        map.put("count", PAGE_SIZE);

        final Handler handler = new WeakMessageHandler(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.printshop.example/")
                // 设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        SocialApi api = retrofit.create(SocialApi.class);
        retrofit2.Call<ResultList<SocialWorksMode>> call = api.getHotWorks(map);
        call.enqueue(new retrofit2.Callback<ResultList<SocialWorksMode>>() {
            @Override
            public void onResponse(retrofit2.Call<ResultList<SocialWorksMode>> call,
                                   retrofit2.Response<ResultList<SocialWorksMode>> response) {
                hotLoading = false;
                try {
                    ResultList<SocialWorksMode> result = response.body();
                    List<SocialWorksMode> list = result == null || !result.isSuccess() || result.list == null? null
                            : result.list;
                    if(list != null){
                        if (key > 0) {
                            Message.obtain(handler, WHAT_HOT_APPENDED, list)
                                    .sendToTarget();
                        } else {
                            Message.obtain(handler, WHAT_HOT_LOADED, list)
                                    .sendToTarget();
                        }
                    } else {
                        // Failure carries the server description when a body exists, otherwise
                        // null, which gives the default toast.
                        handler.sendMessage(handler.obtainMessage(WHAT_HOT_FAILED, result != null ? result.getResultDesc(): null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(WHAT_HOT_FAILED);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResultList<SocialWorksMode>> call, Throwable t) {
                hotLoading = false;
                t.printStackTrace();
                handler.sendEmptyMessage(WHAT_HOT_FAILED);
            }
        });
    }

    /**
     * The group request has no cursor or count and sends only the base parameters without an
     * account id. It always asks for the whole group list.
     */
    private void loadGroups() {
        if(groupsLoading) {
            return;
        }

        if(!BApp.isNetworkAvailable()){
            groupList.setPullLoadMoreCompleted();
            return;
        }

        groupsLoading = true;

        // Unlike the work loads, the spinner is forced on for every group load started from code,
        // since each one is a full refresh.
        if(groupList != null && !groupList.isRefresh()){
            groupList.setRefreshing(true);
        }

        Map<String, Object> map = DataHelper.createParams();

        final Handler handler = new WeakMessageHandler(this);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.printshop.example/")
                // 设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        SocialApi api = retrofit.create(SocialApi.class);
        retrofit2.Call<ResultData<CircleListResult>> call = api.getUserCircles(map);
        call.enqueue(new retrofit2.Callback<ResultData<CircleListResult>>() {
            @Override
            public void onResponse(retrofit2.Call<ResultData<CircleListResult>> call,
                                   retrofit2.Response<ResultData<CircleListResult>> response) {
                groupsLoading = false;
                try {
                    ResultData<CircleListResult> result = response.body();
                    CircleListResult data = result == null || !result.isSuccess() || result.data == null? null
                            : result.data;
                    if(data != null){
                        Message.obtain(handler, WHAT_GROUPS_LOADED, data)
                                .sendToTarget();
                    } else {
                        handler.sendMessage(handler.obtainMessage(WHAT_GROUPS_FAILED, result != null ? result.getResultDesc(): null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(WHAT_GROUPS_FAILED);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResultData<CircleListResult>> call, Throwable t) {
                groupsLoading = false;
                t.printStackTrace();

                handler.sendEmptyMessage(WHAT_GROUPS_FAILED);
            }
        });

    }

    private void toggleGroupFollow(final GroupBean group){
        // Checks run in this order: busy, null group, login, network. Only the last three give the
        // user feedback.
        if(groupBusy) return;

        if (null == group) {
            showShortToast("数据错误!");
            return;
        }

        if (TextUtils.isEmpty(accountId)) {
            startLogin();
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        final Handler handler = new WeakMessageHandler(this);

        SocialApiClient.FollowCallback callback = new SocialApiClient.FollowCallback() {
            @Override
            public void onStart() {
                // groupBusy is set only when the client calls onStart, not before the request is
                // handed over.
                groupBusy = true;
            }

            @Override
            public void onError(int code, String error) {
                groupBusy = false;
                Message.obtain(handler, WHAT_GROUP_TOGGLE_FAILED, error).sendToTarget();
            }

            @Override
            public void onSuccess(FollowResult result) {
                groupBusy = false;
                // The server's reply, not a local flip, sets the follow flag and count. A follow
                // state above 0 means followed.
                group.setFollowed(result.getFollowState() > 0);
                group.setFollowCount(result.getFollowCount());
                Message.obtain(handler, WHAT_GROUP_TOGGLED).sendToTarget();
            }
        };

        // Unfollowing needs confirmation in a dialog; cancelling does nothing. Following is sent
        // at once.
        if (group.isFollowed()) {
            ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    SocialApiClient.setGroupFollow(accountId, group, callback);
                }

            };
            new ConfirmDialog(getContext(), "取消关注?", listener).show();
        } else {
            SocialApiClient.setGroupFollow(accountId, group, callback);
        }
    }

    private void toggleFollow(SocialWorksMode works){
        // Sends a like or unlike for one work, using the current account id from Account, not the
        // cached accountId field.
        if(null == works) return;

        if(followBusy) return;

        if(!BApp.isNetworkAvailable()){
            showNoNetworkToast();
            return;
        }

        String uid = Account.getUserId();
        if(TextUtils.isEmpty(uid)) {
            startLogin();
            return;
        }

        // Set before the request so a second tap is blocked right away; onStart sets it again.
        followBusy = true;

        final Handler handler = new WeakMessageHandler(this);

        // The request asks for the opposite of the current state: a liked work gets unliked.
        boolean follow = !works.isLiked();
        SocialApiClient.setWorkLike(uid, works.getWorkNo(), follow, new SocialApiClient.LikeCallback() {
            @Override
            public void onStart() {
                followBusy = true;
                handler.sendEmptyMessage(WHAT_WORK_FOLLOW_PENDING);
            }

            @Override
            public void onSuccess(LikeResult result) {
                followBusy = false;
                // The item is updated in place from the server's reply before
                // WHAT_WORK_FOLLOW_DONE asks the adapter to redraw it.
                works.setLikeState(result.getLikeState());
                works.setLikeCount(result.getLikeCount());
                Message.obtain(handler, WHAT_WORK_FOLLOW_DONE, works).sendToTarget();
            }

            @Override
            public void onError(int code, String error) {
                followBusy = false;
                Message.obtain(handler, WHAT_WORK_FOLLOW_FAILED, error).sendToTarget();
            }
        });
    }

    /**
     * Pages are fixed, prebuilt views. instantiateItem attaches the view at that position and
     * returns the view itself as the page key, which isViewFromObject compares by identity.
     */
    public static class WorksPagerAdapter extends PagerAdapter {
        List<View> views;

        public WorksPagerAdapter(List<View> views){
            this.views = views;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                                @NonNull Object object) {
            // The page view is only detached, so instantiateItem can add the same instance back
            // later.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return views == null ? 0 : views.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
