/*
 * Shows all circles in a pull-to-refresh list. loadGroups calls SocialApiClient.loadGroupList,
 * whose callback posts SocialApiClient.groupList to messageHandler. onMessageReceived then copies
 * it into the fragment's own groups list and refreshes the adapter. A select-mode argument decides
 * the adapter mode and whether a publish button appears. Follow, open, select and back actions are
 * passed to the host through GroupsListener, which is set in onAttach and cleared in onDetach.
 * Reloads happen when the activity is created, on a pull refresh, on a user change and on any
 * EventMessage. The loading flag makes a reload return early while a load is still running.
 */
package com.pririto.custom.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.main.GroupListAdapter;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 全部圈子
 */
public class GroupsFragment extends BaseFragment {
    private static final String TAG = "GroupsFragment";

    /**
     * Set true in the callback's onStart and false on success, error and message handling.
     * loadGroups returns early while it is true.
     */
    private boolean loading;

    /**
     * Static accessors that let the anonymous callback and listener classes reach private state.
     */
    static GroupListAdapter adapterOf(GroupsFragment fragment) {
        return fragment.adapter;
    }

    static WeakMessageHandler handlerOf(GroupsFragment fragment) {
        return fragment.messageHandler;
    }

    static boolean isSelectMode(GroupsFragment fragment) {
        return fragment.selectMode;
    }

    static GroupsListener listenerOf(GroupsFragment fragment) {
        return fragment.listener;
    }

    static void setLoading(GroupsFragment fragment, boolean loading) {
        fragment.loading = loading;
    }

    static void reloadFromRefresh(GroupsFragment fragment) {
        fragment.reload();
    }

    private GroupsListener listener;
    private GroupListAdapter adapter;
    private PullLoadMoreRecyclerView listView;

    private final List<GroupBean> groups = new ArrayList<>();
    private final WeakMessageHandler messageHandler = new WeakMessageHandler(this);

    private void loadGroups() {
        if(loading)return;

        // Without a network it shows a toast and ends the pull indicator right away, so the
        // spinner does not hang.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            listView.setPullLoadMoreCompleted();
            return;
        }

        // Shows the spinner when the load did not come from a pull gesture, such as the first load
        // or an event-driven reload.
        if (listView != null && !listView.isRefresh()) {
            listView.setRefreshing(true);
        }

        SocialApiClient.GroupListCallback callback = new SocialApiClient.GroupListCallback() {

            @Override
            public void onSuccess() {
                setLoading(GroupsFragment.this,false);
                // Passes the shared SocialApiClient.groupList as the message object rather than a
                // list from the callback itself.
                Message.obtain(handlerOf(GroupsFragment.this), MSG_LOAD_OK, SocialApiClient.groupList).sendToTarget();
            }

            @Override
            public void onStart() {
                setLoading(GroupsFragment.this,true);
            }

            @Override
            public void onError(int code, String info) {
                setLoading(GroupsFragment.this,false);
                Message.obtain(handlerOf(GroupsFragment.this), MSG_LOAD_FAILED, info).sendToTarget();
            }
        };
        SocialApiClient.loadGroupList(Account.getUserId(), callback);
    }

    private static final String SELECT_MODE_ARG = "ARG_IS_SELECT_MODE";

    private boolean selectMode;

    /**
     * A missing bundle leaves selectMode false, which gives browse mode.
     */
    private void readSelectMode(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        selectMode = bundle.getBoolean(SELECT_MODE_ARG);
    }

    private void setupTitleBar(@NonNull View view) {
        View back = view.findViewById(R.id.btn_titlebar_back);
        TextView tvTitle = view.findViewById(R.id.tv_titlebar_title);

        String title = "全部圈子";

        tvTitle.setText(title);

        back.setOnClickListener(this::onBackClick);

        // Only select mode gets the publish button; pressing it reports the adapter's current
        // selection to the host.
        if (selectMode) {
            TextView next = view.findViewById(R.id.btn_titlebar_next);
            next.setText("发布");
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(this::onNextClick);
        }
    }


    private void setupList(View view) {
        // Pull-down refresh is enabled and push-to-load-more is disabled, so
        // RefreshListener.onLoadMore never needs to do anything.
        listView = view.findViewById(R.id.data_list_layout);
        //设置listview属性
        listView.setPullRefreshEnable(true);
        listView.setPushRefreshEnable(false);
        listView.setLinearLayout();
        listView.setOnPullLoadMoreListener(new RefreshListener());
        listView.getRecyclerView().setHasFixedSize(true);
        // The space_9 dimension in pixels is used as the decoration's header size, which puts a
        // gap above the first item.
        int spaceHeight = getResources().getDimensionPixelSize(R.dimen.space_9);

        ColorDividerDecoration theme = new ColorDividerDecoration(0, false)
                .setDividerColor(Color.WHITE)
                .setHeaderSize(spaceHeight);
        listView.addItemDecoration(theme);

        BaseActivity.disableItemAnimation(listView.getRecyclerView());
        // The adapter must already exist; it is created in onCreate, which runs before
        // onCreateView.
        listView.setAdapter(adapter);
        adapter.setListener(new GroupListAdapter.OnGroupActionListener() {
            @Override
            public void onFollowClick(GroupBean group) {
                if (listenerOf(GroupsFragment.this) == null) {
                    return;
                }
                listenerOf(GroupsFragment.this).onFollowClick(group);
            }

            @Override
            public void onCreateClick() {

            }

            @Override
            public void onItemClick(GroupBean group) {
                // In select mode a tap records the selection and redraws the whole list. The host
                // is still told through onGroupOpen, and GroupsActivity ignores that call when it
                // has a work number.
                if (isSelectMode(GroupsFragment.this)) {
                    adapterOf(GroupsFragment.this).setSelectedGroup(group);
                    adapterOf(GroupsFragment.this).notifyDataSetChanged();
                }
                if (listenerOf(GroupsFragment.this) != null) {
                    listenerOf(GroupsFragment.this).onGroupOpen(group);
                }
            }
        });
    }

    private class RefreshListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {

        @Override
        public void onRefresh() {
            reloadFromRefresh(GroupsFragment.this);
        }

        @Override
        public void onLoadMore() {
        }
    }

    private void onBackClick(View v) {
        if (listener != null) {
            listener.onBack();
        }
    }

    private void onNextClick(View v) {
        if (listener != null) {
            listener.onGroupSelected(adapter.getSelectedGroup());
        }
    }

    /**
     * The mode is stored in the fragment arguments so that onCreate can read it, even after the
     * system recreates the fragment.
     */
    public static GroupsFragment newInstance(boolean selectMode) {
        GroupsFragment fragment = new GroupsFragment();
        Bundle bundle = new Bundle(1);
        bundle.putBoolean(SELECT_MODE_ARG, selectMode);
        fragment.setArguments(bundle);
        return fragment;
    }


    public GroupsFragment() {
    }


    private static final int MSG_LOAD_OK = 1;
    private static final int MSG_LOAD_FAILED = 2;

    private void reload() {
        loadGroups();
    }

    @Override
    public boolean immersionBarEnabled() {
        return false;
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Ignores load results that arrive after the fragment is detached or its activity is
        // finishing.
        if (msg == null || isDetached()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_LOAD_OK: {
                setLoading(GroupsFragment.this,false);

                // The object is SocialApiClient.groupList. It is copied into the fragment's own
                // list, and from then on the adapter shows that copy. A null result empties the
                // list.
                List<GroupBean> temp = (List<GroupBean>) msg.obj;
                listView.setPullLoadMoreCompleted();
                groups.clear();
                if(temp!=null) {
                    groups.addAll(temp);
                }
                adapter.setGroups(groups);

                adapter.notifyDataSetChanged();
                break;
            }
            case MSG_LOAD_FAILED: {
                setLoading(GroupsFragment.this,false);
                listView.setPullLoadMoreCompleted();

                Object data = msg.obj;
                String info = data == null ? "出错了" : data.toString();
                showShortToast(info);
                break;
            }
        }
    }

    static interface GroupsListener {
        void onGroupSelected(GroupBean groupBean);

        void onFollowClick(GroupBean group);

        void onGroupOpen(GroupBean group);

        void onBack();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load once the host activity exists.
        reload();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement GroupsListener gets no callbacks, and every forwarding
        // call checks for null.
        if (context instanceof GroupsListener) {
            listener = (GroupsListener) context;
        } else {
            listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        readSelectMode(bundle);
        // Select mode creates the adapter with 2 and browse mode with 1. The adapter starts on the
        // shared cached list, so groups already fetched show up before the first load finishes.
        adapter = new GroupListAdapter(selectMode ? 2 : 1);
        adapter.setGroups(SocialApiClient.groupList);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the mode so that onCreate reads it from the saved state on recreation instead of
        // from the arguments.
        outState.putBoolean(SELECT_MODE_ARG, selectMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        setupTitleBar(view);
        setupList(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        reload();
    }

    @Override
    protected void onEventMessage(@NonNull EventMessage event) {
        reload();
    }
}
