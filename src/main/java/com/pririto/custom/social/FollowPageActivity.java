package com.pririto.custom.social;

import android.os.Message;
import android.text.TextUtils;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A community page with a follow button over a paged list of works: the user and circle pages.
 */
abstract class FollowPageActivity extends BaseActivity {

    private static final int MSG_FOLLOW_DONE = 61;
    private static final int MSG_FOLLOW_FAILED = 62;

    private final List<SocialWorksMode> works = new ArrayList<>();
    private final UserActivity.WorksListAdapter adapter = new UserActivity.WorksListAdapter();
    protected PagedList<SocialWorksMode> pages;
    private boolean followBusy;

    protected interface FollowRequest {
        void send(String userId, boolean toFollow, SocialApiClient.FollowCallback callback);
    }

    /**
     * Shows the page's header (the user or circle and its follow state) again.
     */
    protected abstract void bindHeader();

    /**
     * Loads the header's bean (the user or circle) and shows it.
     *
     * @param call     makes the call from the common fields
     * @param failText shown when the server refuses without a message; null shows nothing
     */
    protected <B> void loadHeader(Function<Map<String, Object>, Call<ResultData<B>>> call, final String failText, final Consumer<B> onLoaded) {
        if (!BApp.isNetworkAvailable()) {
            return;
        }
        call.apply(DataHelper.createParams(Account.getUserId())).enqueue(new Callback<ResultData<B>>() {
            @Override
            public void onResponse(Call<ResultData<B>> call, Response<ResultData<B>> response) {
                ResultData<B> result = response.body();
                if (isFinishing()) {
                    return;
                }
                if (result == null || !result.isSuccess() || result.data == null) {
                    if (failText != null) {
                        showToast(result != null && !TextUtils.isEmpty(result.getResultDesc()) ? result.getResultDesc() : failText);
                    }
                    return;
                }
                onLoaded.accept(result.data);
                bindHeader();
            }

            @Override
            public void onFailure(Call<ResultData<B>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Lists the works in the layout's data_list_layout, a work opening its page; a pull also runs
     * onPull, which loads the header again.
     */
    protected void setUpWorks(PagedList.PageCall<SocialWorksMode> pageCall, Runnable onPull) {
        adapter.setWorks(works);
        adapter.setListener(work -> WorksDetailActivity.launchWithWork(this, work));
        pages = new PagedList<>(PagedList.host(this), works, SocialWorksMode::getSortKey, pageCall);
        pages.attach(findViewById(R.id.data_list_layout), findViewById(R.id.txt_empty_tip), adapter, onPull);
    }

    /**
     * Follows at once, or unfollows after asking; nothing happens while a call runs or on a double
     * tap. On success onFollowed updates the bean and the header is shown again.
     */
    protected void toggleFollow(boolean followed, final FollowRequest request, final Consumer<FollowResult> onFollowed) {
        if (followBusy || isDoubleClick()) {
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
                onFollowed.accept(result);
                Message.obtain(handler, MSG_FOLLOW_DONE).sendToTarget();
            }

            @Override
            public void onError(int code, String message) {
                followBusy = false;
                removeCoverOnUi();
                Message.obtain(handler, MSG_FOLLOW_FAILED, message).sendToTarget();
            }
        };
        if (followed) {
            ConfirmDialog dialog = new ConfirmDialog(this, "取消关注?", new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    request.send(userId, false, callback);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        } else {
            request.send(userId, true, callback);
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null || isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_FOLLOW_DONE:
                bindHeader();
                break;
            case MSG_FOLLOW_FAILED:
                showToast(msg.obj == null ? "出错了" : msg.obj.toString());
                break;
            default:
                break;
        }
    }
}
