/*
 * Edits the sharing settings of one work, which arrives as a Parcelable extra or from saved state
 * and is held in the work field. The adapter draws the settings and reports taps back through
 * ItemActionListener; each tap changes work in place, while the circle choice is kept in the
 * adapter. save() posts all settings in one Retrofit request. The request callbacks and the circle
 * loader both pass their results to handler as what codes, and onMessageReceived turns these into
 * a toast, a result and finish(). The saving flag keeps a second save from starting while one is
 * pending.
 */
package com.pririto.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.account.Account;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.social.GroupBean;
import com.pririto.custom.social.SocialApiClient;
import com.pririto.custom.social.WorksSettingAdapter;
import com.pririto.photoprint.R;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 作品设置: who may see a work (permission), whether it takes comments, rewards and photo
 * preview, and optionally the circle it is contributed to. Saving sends the settings to the
 * server (api/service/worksetting) and returns the changed work as "KEY_WORK_DETAIL".
 */
public class WorksSettingActivity extends BaseActivity implements View.OnClickListener, WorksSettingAdapter.ItemActionListener {

    public static final String WORK_KEY = "KEY_WORK_DETAIL";
    private static final String GROUP_ID_KEY = "EXTRA_GROUP_ID";
    private static final String SHOW_GROUPS_KEY = "EXTRA_SHOW_GROUPS";

    /**
     * what codes for handler messages; MSG_SAVE_FAIL may carry the server's message as obj.
     */
    private static final int MSG_SAVE_OK = 1;
    private static final int MSG_SAVE_FAIL = 2;
    private static final int MSG_GROUPS_LOADED = 3;

    /**
     * Order matters: onScanClick builds the dialog labels in this order, and the tapped row's
     * index is used as an index into this array, so row 0 picks PUBLIC.
     */
    private static final int[] PERMISSIONS = {
            WorksItem.PermissionType.PUBLIC,
            WorksItem.PermissionType.SHARE_VISIBLE,
            WorksItem.PermissionType.SELF_ONLY,
    };

    private final ActivityHolder handler = new ActivityHolder(this);

    private WorksSettingAdapter adapter;
    private WorksItem work;
    private boolean showGroups;
    /**
     * True from the moment save() sends its request until a save message arrives; save() returns
     * early while it is set.
     */
    private boolean saving;

    /**
     * Returns null when there is no work to set.
     */
    public static Intent createIntent(Context context, WorksItem item, long groupId, boolean showGroups) {
        // Without a context or a work no intent is built; the caller gets null and must check for
        // it before starting the activity.
        if (null == context || null == item) {
            return null;
        }
        Intent intent = new Intent(context, WorksSettingActivity.class);
        intent.putExtra(WORK_KEY, item);
        intent.putExtra(GROUP_ID_KEY, groupId);
        intent.putExtra(SHOW_GROUPS_KEY, showGroups);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the intent, so settings changed before the activity is
        // recreated are not lost; onSaveInstanceState writes the same three keys.
        Bundle args = null == savedInstanceState ? getIntent().getExtras() : savedInstanceState;
        // A missing work closes the screen at once, and adapter then stays null;
        // onSaveInstanceState allows for that case.
        if (null == args || null == args.getParcelable(WORK_KEY)) {
            finish();
            return;
        }
        work = args.getParcelable(WORK_KEY);
        long groupId = args.getLong(GROUP_ID_KEY);
        showGroups = args.getBoolean(SHOW_GROUPS_KEY);

        setContentView(R.layout.activity_works_setting);
        TextView titleView = findViewById(R.id.tv_titlebar_title);
        titleView.setText("作品设置");
        findViewById(R.id.btn_titlebar_back).setOnClickListener(this);
        findViewById(R.id.btn_titlebar_next).setOnClickListener(this);

        adapter = new WorksSettingAdapter(WorksSettingAdapter.TYPE_HEADER);
        adapter.setWorkNo(work.getWorkno());
        adapter.setWorksItem(work);
        adapter.setSelectedGroupId(groupId);
        adapter.setActionListener(this);

        RecyclerView listView = findViewById(R.id.data_list_layout);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);

        // Circles are fetched only when the caller asked for them; the header that shows them is
        // turned on only when they arrive.
        if (showGroups) {
            loadGroups();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(WORK_KEY, work);
        // Stores the circle picked so far, not the one from the intent, so onCreate restores the
        // user's choice.
        outState.putLong(GROUP_ID_KEY, null == adapter ? 0 : adapter.getSelectedGroupId());
        outState.putBoolean(SHOW_GROUPS_KEY, showGroups);
        super.onSaveInstanceState(outState);
    }

    private void loadGroups() {
        // Only success is reported; on an error no message is sent, so the circle list is never
        // shown.
        SocialApiClient.loadGroupList(Account.getUserId(), new SocialApiClient.GroupListCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                handler.sendEmptyMessage(MSG_GROUPS_LOADED);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_titlebar_back) {
            finish();
        } else if (id == R.id.btn_titlebar_next) {
            save();
        }
    }

    @Override
    public void onScanClick() {
        final String[] labels = new String[PERMISSIONS.length];
        for (int i = 0; i < PERMISSIONS.length; i++) {
            labels[i] = WorksItem.permissionLabel(PERMISSIONS[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle("谁可以看")
                .setItems(labels, (dialog, which) -> {
                    // which is the tapped row's index into PERMISSIONS; the adapter is given the
                    // changed work so it can redraw the permission.
                    work.setPermission(PERMISSIONS[which]);
                    adapter.setWorksItem(work);
                })
                .show();
    }

    @Override
    public void onCommentClick(View v) {
        // Flips the flag between 1 and 0 based on what isCommentable reports, then marks the view
        // selected to match; nothing reaches the server until save.
        work.setCommentFlag(work.isCommentable() ? 0 : 1);
        v.setSelected(work.isCommentable());
    }

    @Override
    public void onDonateClick(View v) {
        work.setDonateFlag(work.isDonatable() ? 0 : 1);
        v.setSelected(work.isDonatable());
    }

    @Override
    public void onImagePreviewClick(View v) {
        work.setImagePreviewFlag(work.isImagePreviewable() ? 0 : 1);
        v.setSelected(work.isImagePreviewable());
    }

    @Override
    public void onGroupClick(GroupBean groupBean) {
        // A second tap on the selected circle clears it.
        if (null != groupBean && groupBean.getId() == adapter.getSelectedGroupId()) {
            adapter.selectGroup(null);
        } else {
            adapter.selectGroup(groupBean);
        }
        // The whole list is redrawn so that the old and the new circle rows both update.
        adapter.notifyDataSetChanged();
    }

    private void save() {
        // Ignores taps while a request is pending; the login and network checks below return
        // without setting saving.
        if (saving) return;
        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            goLogin();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        saving = true;
        showDefaultCover();
        Map<String, Object> params = DataHelper.createParams(userId);
        params.put("workno", work.getWorkno());
        params.put("permission", work.getPermission());
        params.put("allowcomment", work.getCommentFlag());
        params.put("allowreward", work.getDonateFlag());
        params.put("allowviewphoto", work.getImagePreviewFlag());
        // circleid is sent only when circles were offered, and it then carries whatever id the
        // adapter holds, including after a second tap has cleared the choice.
        if (showGroups) {
            params.put("circleid", adapter.getSelectedGroupId());
        }
        // Building the client or enqueueing can throw; that path reports MSG_SAVE_FAIL with no
        // message, which shows the generic toast.
        try {
            TemplateApiService api = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build().create(TemplateApiService.class);
            api.update_worksetting(params).enqueue(new Callback<BaseResult>() {
                @Override
                public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                    Message.obtain(handler, MSG_SAVE_FAIL, null).sendToTarget();
                }

                @Override
                public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                    BaseResult result = response.body();
                    // A missing body, or a result that is not a success, counts as a failure and
                    // carries the server's description when there is a body.
                    if (null != result && result.isSuccess()) {
                        handler.sendEmptyMessage(MSG_SAVE_OK);
                    } else {
                        Message.obtain(handler, MSG_SAVE_FAIL, null != result ? result.getResultDesc() : null).sendToTarget();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message.obtain(handler, MSG_SAVE_FAIL, null).sendToTarget();
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_GROUPS_LOADED:
                adapter.setGroups(SocialApiClient.groupList);
                adapter.setShowHeader(true);
                break;
            case MSG_SAVE_OK: {
                saving = false;
                removeCoverOnUi();
                showToast("设置成功");
                Intent data = new Intent();
                // The edited work goes back to the caller under WORK_KEY, together with RESULT_OK.
                data.putExtra(WORK_KEY, work);
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            case MSG_SAVE_FAIL:
                // Clearing saving lets the user try again.
                saving = false;
                removeCoverOnUi();
                showToast(null == msg.obj ? "出错了!" : msg.obj.toString());
                break;
            default:
                break;
        }
    }
}
