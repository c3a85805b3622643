package com.pririto.custom.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.SocialApi;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A circle's page: its info (api/service/CircleInfo) with a follow button and member count, and
 * the works contributed to it (api/service/CircleWorks) paged by sort key.
 */
public class GroupActivity extends BaseActivity {

    private static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final int PAGE_SIZE = 20;

    private static final int MSG_FOLLOW_DONE = 61;
    private static final int MSG_FOLLOW_FAILED = 62;

    private long groupId;
    private String title;
    private GroupBean group;

    private TextView titleView;
    private ImageView iconView;
    private TextView nameView;
    private TextView descView;
    private TextView memberCountView;
    private TextView followView;
    private TextView emptyView;
    private PullLoadMoreRecyclerView listView;

    private final List<SocialWorksMode> works = new ArrayList<>();
    private final UserActivity.WorksListAdapter adapter = new UserActivity.WorksListAdapter();
    private boolean loading;
    private boolean followBusy;

    private final DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_img_bg)
            .showImageForEmptyUri(R.drawable.default_img_bg)
            .showImageOnFail(R.drawable.default_img_bg)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * @param title shown until the circle's info arrives; may be null
     */
    public static void start(Context context, long groupId, String title) {
        if (context == null || groupId <= 0) {
            return;
        }
        Intent intent = new Intent(context, GroupActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle(2);
        bundle.putLong(EXTRA_GROUP_ID, groupId);
        bundle.putString(EXTRA_TITLE, title);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            groupId = bundle.getLong(EXTRA_GROUP_ID);
            title = bundle.getString(EXTRA_TITLE);
        }
        if (groupId <= 0) {
            showToast("数据错误!");
            finish();
            return;
        }
        setContentView(R.layout.activity_group);

        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        titleView = findViewById(R.id.tv_titlebar_title);
        titleView.setText(TextUtils.isEmpty(title) ? "圈子" : title);
        iconView = findViewById(R.id.img_icon);
        nameView = findViewById(R.id.txt_name);
        descView = findViewById(R.id.txt_desc);
        memberCountView = findViewById(R.id.txt_member_count);
        followView = findViewById(R.id.txt_follow);
        emptyView = findViewById(R.id.txt_empty_tip);
        listView = findViewById(R.id.data_list_layout);

        memberCountView.setOnClickListener(v -> {
            if (group != null) {
                UsersActivity.startWithGroup(this, groupId, group.getName() == null ? "" : group.getName());
            }
        });
        followView.setOnClickListener(v -> toggleFollow());
        followView.setVisibility(View.GONE);

        listView.setLinearLayout();
        listView.setPullRefreshEnable(true);
        listView.setPushRefreshEnable(false);
        listView.setAdapter(adapter);
        adapter.setWorks(works);
        adapter.setListener(work -> WorksDetailActivity.launchWithWork(this, work));
        listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                loadGroup();
                loadWorks(0);
            }

            @Override
            public void onLoadMore() {
                loadWorks(works.isEmpty() ? 0 : works.get(works.size() - 1).getSortKey());
            }
        });

        loadGroup();
        loadWorks(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(EXTRA_GROUP_ID, groupId);
        outState.putString(EXTRA_TITLE, title);
        super.onSaveInstanceState(outState);
    }

    private void bindGroup() {
        if (group == null) {
            return;
        }
        titleView.setText(group.getName());
        ImageLoader.getInstance().displayImage(group.getIconUrl(), iconView, iconOptions);
        setTextSafe(nameView, group.getName());
        setTextSafe(descView, group.getDesc());
        memberCountView.setText("成员 " + group.getMemberCount());
        followView.setVisibility(View.VISIBLE);
        followView.setText(group.isFollowed() ? "已关注" : "+关注");
        followView.setSelected(!group.isFollowed());
    }

    private Retrofit retrofit() {
        return new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
    }

    private void loadGroup() {
        if (!BApp.isNetworkAvailable()) {
            return;
        }
        Map<String, Object> params = DataHelper.createParams(Account.getUserId());
        params.put("circleid", groupId);
        retrofit().create(SocialApi.class).getCircleInfo(params).enqueue(new Callback<ResultData<GroupBean>>() {
            @Override
            public void onResponse(Call<ResultData<GroupBean>> call, Response<ResultData<GroupBean>> response) {
                ResultData<GroupBean> result = response.body();
                if (isFinishing()) {
                    return;
                }
                if (result == null || !result.isSuccess() || result.data == null) {
                    showToast(result != null && !TextUtils.isEmpty(result.getResultDesc()) ? result.getResultDesc() : "获取圈子信息失败");
                    return;
                }
                group = result.data;
                bindGroup();
            }

            @Override
            public void onFailure(Call<ResultData<GroupBean>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void loadWorks(final long key) {
        if (loading) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            listView.setPullLoadMoreCompleted();
            showNoNetworkToast();
            return;
        }
        loading = true;
        Map<String, Object> params = DataHelper.createParams(Account.getUserId());
        params.put("circleid", groupId);
        params.put("key", key);
        params.put("count", PAGE_SIZE);
        retrofit().create(SocialApi.class).getCircleWorks(params).enqueue(new Callback<ResultList<SocialWorksMode>>() {
            @Override
            public void onResponse(Call<ResultList<SocialWorksMode>> call, Response<ResultList<SocialWorksMode>> response) {
                loading = false;
                if (isFinishing()) {
                    return;
                }
                listView.setPullLoadMoreCompleted();
                ResultList<SocialWorksMode> result = response.body();
                if (result == null || !result.isSuccess()) {
                    showToast(result != null && !TextUtils.isEmpty(result.getResultDesc()) ? result.getResultDesc() : "出错了");
                    return;
                }
                if (key == 0) {
                    works.clear();
                }
                if (result.list != null) {
                    works.addAll(result.list);
                }
                listView.setPushRefreshEnable(result.list != null && result.list.size() >= PAGE_SIZE);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(works.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<ResultList<SocialWorksMode>> call, Throwable t) {
                loading = false;
                t.printStackTrace();
                if (!isFinishing()) {
                    listView.setPullLoadMoreCompleted();
                    showToast("出错了");
                }
            }
        });
    }

    /**
     * setGroupFollow toggles and updates the bean; unfollowing asks first.
     */
    private void toggleFollow() {
        if (followBusy || group == null || isDoubleClick()) {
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
        final GroupBean target = group;
        final WeakMessageHandler handler = new WeakMessageHandler(this);
        final SocialApiClient.FollowCallback callback = new SocialApiClient.FollowCallback() {
            @Override
            public void onStart() {
                followBusy = true;
                showDefaultCover();
            }

            @Override
            public void onSuccess(FollowResult result) {
                followBusy = false;
                removeCoverOnUi();
                target.setMemberCount(result.getMemberCount());
                EventMessage.postEvent(new EventMessage("GroupInfoChanged", target));
                Message.obtain(handler, MSG_FOLLOW_DONE).sendToTarget();
            }

            @Override
            public void onError(int code, String message) {
                followBusy = false;
                removeCoverOnUi();
                Message.obtain(handler, MSG_FOLLOW_FAILED, message).sendToTarget();
            }
        };
        if (target.isFollowed()) {
            ConfirmDialog dialog = new ConfirmDialog(this, "取消关注?", new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    SocialApiClient.setGroupFollow(userId, target, callback);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        } else {
            SocialApiClient.setGroupFollow(userId, target, callback);
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null || isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_FOLLOW_DONE:
                bindGroup();
                break;
            case MSG_FOLLOW_FAILED:
                showToast(msg.obj == null ? "出错了" : msg.obj.toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if ("GroupInfoChanged".equals(event.getAction()) && event.getData() instanceof GroupBean) {
            GroupBean changed = (GroupBean) event.getData();
            if (group != null && changed != group && changed.getId() == groupId) {
                group.setFollowed(changed.isFollowed());
                group.setFollowCount(changed.getFollowCount());
                group.setMemberCount(changed.getMemberCount());
                bindGroup();
            }
        }
    }
}
