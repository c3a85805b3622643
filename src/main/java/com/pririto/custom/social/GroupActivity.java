/*
 * Shows one circle's page from the id it was started with: the launch title fills the title bar at
 * once, loadGroup fetches the circle into the group field, and bindHeader paints it. The works
 * list pages on its own through the base class, and a pull refreshes both. A follow toggle goes
 * through the base class and then posts a GroupInfoChanged event, which other open pages of the
 * same circle use to copy the new state into their own bean.
 */
package com.pririto.custom.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.server.SocialApi;
import com.pririto.photoprint.R;

/**
 * A circle's page: its info (api/service/CircleInfo) with a follow button and member count, and
 * the works contributed to it (api/service/CircleWorks) paged by sort key.
 */
public class GroupActivity extends FollowPageActivity {

    /**
     * These keys are used in both the launch intent and the saved state, so onCreate reads either
     * bundle the same way.
     */
    private static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    private long groupId;
    private String title;
    private GroupBean group;

    private TextView titleView;
    private ImageView iconView;
    private TextView nameView;
    private TextView descView;
    private TextView memberCountView;
    private TextView followView;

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
        // A null context or a non-positive id opens nothing, the same rule onCreate enforces by
        // finishing.
        if (context == null || groupId <= 0) {
            return;
        }
        Intent intent = new Intent(context, GroupActivity.class);
        // Starting an activity from a context that is not an activity needs the new-task flag.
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
        // A restored bundle wins over the intent; a missing id reads as 0 and ends the page with a
        // toast below.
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

        // The member list opens only after the circle has loaded, with an empty name when the
        // server gave none.
        memberCountView.setOnClickListener(v -> {
            if (group != null) {
                UsersActivity.startWithGroup(this, groupId, group.getName() == null ? "" : group.getName());
            }
        });
        followView.setOnClickListener(v -> toggleFollow());
        // The follow button stays hidden until bindHeader runs with a loaded circle, so its first
        // state always comes from the server.
        followView.setVisibility(View.GONE);

        // setUpWorks creates pages, so it must run before pages.loadFirstPage; each page asks
        // CircleWorks for this circle, and a pull also runs loadGroup.
        setUpWorks(params -> {
            params.put("circleid", groupId);
            return PagedList.api(SocialApi.class).getCircleWorks(params);
        }, this::loadGroup);

        loadGroup();
        pages.loadFirstPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id and the launch title are kept, so the circle itself is fetched again after a
        // restore.
        outState.putLong(EXTRA_GROUP_ID, groupId);
        outState.putString(EXTRA_TITLE, title);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void bindHeader() {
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
        // Selected marks the unfollowed (+关注) state: followstate 0 gives selected true.
        followView.setSelected(!group.isFollowed());
    }

    private void loadGroup() {
        loadHeader(params -> {
            params.put("circleid", groupId);
            return PagedList.api(SocialApi.class).getCircleInfo(params);
        }, "获取圈子信息失败", data -> group = data);
    }

    /**
     * setGroupFollow toggles and updates the bean; unfollowing asks first.
     */
    private void toggleFollow() {
        if (group == null) {
            return;
        }
        final GroupBean target = group;
        // Capturing the bean as target keeps the result on the bean that was toggled even if a
        // reload replaces group meanwhile; this runs before MSG_FOLLOW_DONE is posted, so the
        // repaint shows the new member count.
        toggleFollow(target.isFollowed(), (userId, toFollow, callback) -> SocialApiClient.setGroupFollow(userId, target, callback), result -> {
            target.setMemberCount(result.getMemberCount());
            EventMessage.postEvent(new EventMessage("GroupInfoChanged", target));
        });
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if ("GroupInfoChanged".equals(event.getAction()) && event.getData() instanceof GroupBean) {
            GroupBean changed = (GroupBean) event.getData();
            // The identity check skips the event this page posted itself, whose bean is already
            // group; a bean from another page with the same id has its follow state and counts
            // copied, then the header is redrawn.
            if (group != null && changed != group && changed.getId() == groupId) {
                group.setFollowed(changed.isFollowed());
                group.setFollowCount(changed.getFollowCount());
                group.setMemberCount(changed.getMemberCount());
                bindHeader();
            }
        }
    }
}
