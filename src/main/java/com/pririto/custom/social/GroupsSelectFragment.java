/*
 * Shows a list of groups for the user to pick one, pre-selecting the group whose id was passed to
 * newInstance, and reports the choice or a back press to the hosting Activity when it implements
 * GroupSelectListener. The list comes from the shared SocialApiClient.groupList: onCreate fills
 * the adapter from it, and starts a network load only when that list is null. Load results are
 * posted as messages through a WeakMessageHandler bound to this fragment. onMessageReceived then
 * reloads the adapter from SocialApiClient.groupList and reapplies the default selection. The
 * submit button will not proceed until the adapter holds a selected group.
 */
package com.pririto.custom.social;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.photoprint.R;

/**
 * 圈子选择页
 */
public class GroupsSelectFragment extends BaseFragment {
    /**
     * Codes that tag the load outcome messages; onMessageReceived does not check the code, so
     * success and failure both trigger the same refresh.
     */
    private static final int MSG_SUCCESS = 51;
    private static final int MSG_FAILURE = 52;

    /**
     * Bundle key for the pre-selected group id; written in newInstance and read back in onCreate.
     */
    private static final String ARG_KEY_DEFAULT_GROUP_ID = "ARG_DEFAULT_GROUP_ID";

    TextView titleView;
    TextView nextButton;
    RecyclerView groupsList;

    /**
     * Id of the group to pre-select; zero or below means no pre-selection, because both places
     * that apply it require a positive value.
     */
    private long defaultGroupId;
    /**
     * The host Activity when it implements GroupSelectListener, otherwise null; cleared in
     * onDetach so no callback reaches a detached host.
     */
    private GroupSelectListener listener;

    /**
     * Holds the group list and the current selection; created with the fragment so onCreate can
     * configure it before any view exists.
     */
    private final WorksSettingAdapter adapter = new WorksSettingAdapter(2);
    /**
     * Stops loadGroups from starting a second request while one is in flight; reset when the
     * callback reports success or error.
     */
    private boolean loading;

    /**
     * The id goes into the arguments Bundle so it survives the system recreating the fragment;
     * pass 0 for no default.
     */
    public static GroupsSelectFragment newInstance(long defaultGroupId) {
        GroupsSelectFragment fragment = new GroupsSelectFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_KEY_DEFAULT_GROUP_ID, defaultGroupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean immersionBarEnabled() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken only from the hosting Context; a host that does not implement the
        // interface gets no button callbacks.
        if (context instanceof GroupSelectListener) {
            this.listener = (GroupSelectListener) context;
        } else {
            this.listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            defaultGroupId = getArguments().getLong(ARG_KEY_DEFAULT_GROUP_ID);
        }
        // 设置数据
        adapter.setGroups(SocialApiClient.groupList);
        // A list that is still null here is set as it is; the selection is applied again after
        // loading, in onMessageReceived.
        if (defaultGroupId > 0) {
            adapter.setSelectedGroupId(defaultGroupId);
        }
        // 设置操作监听
        adapter.setActionListener(new WorksSettingAdapter.ItemActionListener() {
            @Override
            public void onGroupClick(GroupBean group) {
                // selectGroup only marks the adapter, so notifyDataSetChanged redraws every row
                // and the previously selected row also loses its mark.
                adapter.selectGroup(group);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCommentClick(View view) {
                // 空实现
            }

            @Override
            public void onScanClick() {
                // 空实现
            }

            @Override
            public void onImagePreviewClick(View view) {
                // 空实现
            }

            @Override
            public void onDonateClick(View view) {
                // 空实现
            }
        });
        // 网络加载
        if (SocialApiClient.groupList == null) {
            // A list that is already cached is reused without refreshing it.
            loadGroups();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_groups_select, container, false);
        bindViews(rootView);
        // 显示“选择圈子”界面
        titleView.setText("选择圈子");
        nextButton.setText("提交");
        nextButton.setVisibility(View.VISIBLE);
        // 设置列表
        groupsList.setLayoutManager(new LinearLayoutManager(getContext()));
        BaseActivity.disableItemAnimation(groupsList);
        groupsList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void bindViews(View rootView) {
        titleView = rootView.findViewById(R.id.tv_titlebar_title);
        nextButton = rootView.findViewById(R.id.btn_titlebar_next);
        groupsList = rootView.findViewById(R.id.groups_list_layout);
        // 设置按钮点击事件
        rootView.findViewById(R.id.btn_titlebar_back).setOnClickListener(this::handleClick);
        rootView.findViewById(R.id.btn_titlebar_next).setOnClickListener(this::handleClick);
    }

    private void handleClick(View view) {
        // When isFastClick reports a rapid repeat, the tap is ignored, so a double tap cannot
        // report the selection twice.
        if (isFastClick()) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.btn_titlebar_back) {
            // 通知父类Activity
            if (listener != null) {
                listener.onSelectBack();
            }
        } else if (viewId == R.id.btn_titlebar_next) {
            // 判断是否有选择
            if (adapter.getSelectedGroup() == null) {
                // Submitting without a selection shows a toast and stays on this screen.
                showShortToast("请选择圈子");
                return;
            }
            // 通知父类Activity
            if (listener != null) {
                listener.onGroupSelected(adapter.getSelectedGroup());
            }
        }
    }

    private void loadGroups() {
        if (loading) {
            return;
        }
        // With no network, a toast is shown and loading stays false, so a later call can retry.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        loading = true;
        // The callbacks post messages to this handler instead of touching the adapter themselves.
        Handler handler = new WeakMessageHandler(this);
        SocialApiClient.loadGroupList(Account.getUserId(), new SocialApiClient.GroupListCallback() {
            @Override
            public void onStart() {
                loading = true;
            }

            @Override
            public void onSuccess() {
                // The message carries no list; on receipt the list is read from
                // SocialApiClient.groupList.
                Message.obtain(handler, MSG_SUCCESS).sendToTarget();
                loading = false;
            }

            @Override
            public void onError(int rc, String message) {
                // The error text is carried in obj, but the receiver only refreshes the list.
                Message.obtain(handler, MSG_FAILURE, message).sendToTarget();
                loading = false;
            }
        });
    }

    @Override
    public void onMessageReceived(Message message) {
        // groupsList is null until onCreateView has run, so a result that arrives earlier is
        // ignored and the adapter keeps what onCreate gave it.
        if (message != null && groupsList != null) {
            // 更新数据源
            adapter.setGroups(SocialApiClient.groupList);
            // 设置原有选择的圈子
            if (defaultGroupId > 0) {
                adapter.setSelectedGroupId(defaultGroupId);
            }
            // 刷新
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 圈子选择监听
     */
    public interface GroupSelectListener {
        /**
         * 选择圈子后回调
         */
        void onGroupSelected(GroupBean group);

        /**
         * 返回按钮点击
         */
        void onSelectBack();
    }
}
