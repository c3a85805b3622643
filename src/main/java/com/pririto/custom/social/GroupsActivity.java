/*
 * Hosts GroupsFragment in one of two modes. Browse mode is used when started without a work
 * number. Select mode is used when startWithWorkNo supplies one; the fragment then shows a publish
 * button, and opening a group's detail is suppressed. The fragment calls back through
 * GroupsListener. Follow and unfollow requests go through SocialApiClient, whose callbacks post
 * messages to a WeakMessageHandler, and onMessageReceived handles them. A shared saving flag, set
 * in onStart and cleared on success or error, makes onFollowClick ignore taps while a request is
 * running.
 */
package com.pririto.custom.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;

/**
 * 全部圈子
 * 作品投稿时的圈子选择
 */
public class GroupsActivity extends BaseActivity implements GroupsFragment.GroupsListener {
    private static final String TAG = "GroupsActivity";

    /**
     * Static setter so the anonymous callbacks below can change the saving flag.
     */
    static void setSaving(GroupsActivity activity, boolean saving) {
        activity.saving = saving;
    }

    /**
     * Message codes sent by the follow callback and handled in onMessageReceived.
     */
    private static final int MSG_SAVE_OK = 61;
    private static final int MSG_SAVE_FAILED = 62;
    private boolean saving;

    private GroupsFragment groupsFragment;

    private GroupBean selectedGroup;

    /**
     * Warns only when nothing usable is chosen: either no group, or a group whose id is 0 or
     * negative.
     */
    private void showSelectGroupTip() {
        if (selectedGroup == null || selectedGroup.getId() <= 0) {
            showToast("请选择圈子");
        }
    }

    private void hideGroupsFragment() {
        if (groupsFragment != null && groupsFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().remove(groupsFragment).commit();
        }
    }

    private String workNo;

    private static final String KEY_WORK_NO = "KEY_WORK_NO";

    /**
     * A missing bundle leaves workNo null, so hasWorkNo is false and the activity runs in browse
     * mode.
     */
    private void readWorkNo(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        workNo = bundle.getString(KEY_WORK_NO);
    }

    private boolean hasWorkNo() {
        return !TextUtils.isEmpty(workNo);
    }

    /**
     * Looks the fragment up by its tag first. After recreation the fragment manager has already
     * restored it, and adding a new one would stack a duplicate. A new fragment starts in select
     * mode only when a work number is present.
     */
    private void showGroupsFragment() {
        if (!isActiveForUi()) {
            return;
        }
        String tag = GroupsFragment.class.getName();
        groupsFragment = (GroupsFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (groupsFragment != null) {
            getSupportFragmentManager().beginTransaction().show(groupsFragment).commit();
        } else {
            groupsFragment = GroupsFragment.newInstance(hasWorkNo());
            getSupportFragmentManager().beginTransaction().add(R.id.groups_fragment, groupsFragment, tag).commit();
        }
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GroupsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Puts the work number under KEY_WORK_NO, which readWorkNo reads back in onCreate.
     */
    public static void startWithWorkNo(Context context, String workNo) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GroupsActivity.class);
        Bundle bundle = new Bundle(1);
        bundle.putString(KEY_WORK_NO, workNo);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onGroupSelected(GroupBean group) {
        selectedGroup = group;
        showSelectGroupTip();
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Drops results that arrive after the activity has begun finishing.
        if (msg == null || isFinishing()) {
            return;
        }

        switch (msg.what) {
            case MSG_SAVE_OK:{
                setSaving(GroupsActivity.this,false);
                break;
            }
            case MSG_SAVE_FAILED:{
                setSaving(GroupsActivity.this,false);
                Object value = msg.obj;
                // A failure without a message falls back to a generic error text.
                String text = value == null ? "出错了" : value.toString();
                showToast(text);
                break;
            }
        }
    }

    @Override
    public void onFollowClick(final GroupBean group) {
        // The checks run in this order: a request already running, a null group, no logged-in user
        // (goes to login), then no network. Each one returns before any request is made.
        if (saving) return;
        if (group == null) {
            showToast("数据错误!");
            return;
        }
        final String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            goLogin();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        // The callback updates the group object directly, then posts to the handler so the UI work
        // runs in onMessageReceived.
        final WeakMessageHandler handler = new WeakMessageHandler(this);
        final SocialApiClient.FollowCallback callback = new SocialApiClient.FollowCallback() {
            @Override
            public void onSuccess(FollowResult followResult) {
                setSaving(GroupsActivity.this, false);
                // For example, a follow count of 0 after the call marks the group as not followed,
                // and the member count is copied from the server.
                group.setFollowed(followResult.getFollowCount() > 0);
                group.setMemberCount(followResult.getMemberCount());
                Message.obtain(handler, MSG_SAVE_OK).sendToTarget();
                // This event carries the changed group. GroupsFragment reloads its list on every
                // EventMessage it handles.
                EventMessage.postEvent(new EventMessage("GroupInfoChanged", group));
            }

            @Override
            public void onError(int code, String info) {
                setSaving(GroupsActivity.this, false);
                Message.obtain(handler, MSG_SAVE_FAILED, info).sendToTarget();
            }

            @Override
            public void onStart() {
                setSaving(GroupsActivity.this, true);
            }
        };
        // Unfollowing an already-followed group first needs confirmation in a dialog. Cancelling
        // leaves everything unchanged. Following a group that is not yet followed runs at once.
        if (group.isFollowed()) {
            final ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    SocialApiClient.setGroupFollow(userId, group, callback);
                }

                @Override
                public void onCancel() {

                }
            };
            ConfirmDialog dialog = new ConfirmDialog(this, "取消关注?", listener);
            dialog.show();
        } else {
            SocialApiClient.setGroupFollow(userId, group, callback);
        }
    }

    @Override
    public void onGroupOpen(GroupBean group) {
        // In select mode, tapping a group only marks it as selected in the fragment.
        if (!hasWorkNo()) {
            //仅圈子浏览时下面可以进入详情
            GroupActivity.start(this, group.getId(), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent extras, so the work number survives
        // recreation. onSaveInstanceState writes it back under the same key.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        readWorkNo(bundle);
        setContentView(R.layout.activity_groups);
        showGroupsFragment();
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
        // Keeps the work number so the mode stays the same after the activity is recreated.
        outState.putString(KEY_WORK_NO, workNo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBack() {
        finish();
    }
}
