/*
 * Sends social actions for the user identified by openUid to one base URL: adding a work to a
 * circle, following a circle or a user, liking a work, and loading the list of circles. Each
 * public method builds its parameters from DataHelper.createParams, makes a fresh Retrofit service
 * over OkHttpUtil's client, and enqueues one call. Every outcome reaches the caller's listener
 * through a post to the shared main-looper Handler, by way of small private helpers that turn each
 * kind of failure into an error code and message. loadGroupList also keeps the fetched circles in
 * the static groupList, and setGroupFollow writes the new follow state back into the GroupBean it
 * was given.
 */
package com.pririto.custom.social;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.feed.LikeResult;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.SocialApi;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SocialApiClient {
    /**
     * Bound to the main looper, so every listener method in this class runs on the UI thread,
     * whatever thread started the request or delivered the response. All posts share this one
     * queue, so events posted from the same thread arrive in posting order. For example, onStart
     * arrives before an onError that the same caller posted later.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Package-private access to the same handler, so other classes in this package can post onto
     * the queue these listeners use.
     */
    static Handler getMainHandler() {

        return mainHandler;
    }

    /**
     * Shared by setGroupFollow and setUserFollow. After onStart the listener gets either one
     * onSuccess carrying the server's FollowResult or one onError. Every local failure reports
     * code 1 with a null message.
     */
    public interface FollowCallback {
        void onStart();

        void onSuccess(FollowResult feedLikeResult);

        void onError(int code, String message);
    }

    /**
     * Used by setWorkLike and follows the same sequence as FollowCallback. Success carries the
     * server's LikeResult, and every local failure gives code 1 with a null message.
     */
    public interface LikeCallback {
        void onStart();

        void onSuccess(LikeResult feedLikeResult);

        void onError(int code, String message);
    }

    /**
     * onSuccess carries no data. By the time it runs, groupList already holds the circles from the
     * response.
     */
    public interface GroupListCallback {
        void onStart();

        void onSuccess();

        void onError(int code, String message);
    }

    /**
     * Every event repeats the groupId and workNo of its request, so one listener can track several
     * addWorkToCircle calls at once. A server rejection passes the server's code and description.
     * Offline, build, transport and parsing failures use code 1 with a fixed text, and a missing
     * body gives code 1 with a null message.
     */
    public interface WorkActionCallback {
        void onAddToCircleStart(long groupId,String workNo);

        void onAddToCircleSuccess(long groupId,String workNo);

        void onAddToCircleError(long groupId,String workNo, int code, String message);
    }


    //添加作品到圈子
    public static void addWorkToCircle(String openUid, long groupId, String workNo, final WorkActionCallback callback) {
        // Offline requests are rejected before onAddToCircleStart. The listener then gets only
        // onAddToCircleError with code 1, never a start event. loadGroupList does the same; the
        // follow and like methods skip this check.
        if (!BApp.isNetworkAvailable()) {
            if (callback != null) {
                mainHandler.post(() -> notifyNoNetwork(callback,groupId,workNo));
            }
            return;
        }
        if (callback != null) {
            mainHandler.post(() -> notifyWorkStart(callback,groupId,workNo));
        }

        // onAddToCircleStart is already posted at this point. A failure while building or
        // enqueuing the request ends in onAddToCircleError through notifyWorkError.
        try {
            Map<String, Object> params = DataHelper.createParams(openUid);

            params.put("workno", workNo);
            params.put("circleid", groupId);

            // Retrofit requires the base URL to end with '/'. A new instance is built on every
            // call, and any exception from building it is caught below and reported as
            // onAddToCircleError.
            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            final SocialApi httpService = retrofit.create(SocialApi.class);

            // contributeWork returns only a status envelope, so success is judged by isSuccess
            // alone. There is no data check, unlike the follow and like methods.
            Call<BaseResult> call = httpService.contributeWork(params);
            call.enqueue(new Callback<BaseResult>() {

                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    try {
                        BaseResult res = response.body();
                        // A null body counts as a failure; Retrofit gives one for a non-2xx HTTP
                        // status.
                        if (res != null && res.isSuccess()) {
                            if (callback != null) {
                                mainHandler.post(() -> reportSuccess(callback,groupId,workNo));
                            }
                        } else {

                            String desc = res != null ? res.getResultDesc() : null;
                            // Example: an HTTP 500 leaves res null, so the listener gets code 1
                            // and a null message. A body with isSuccess false passes its own
                            // result code and description through.
                            int code = res != null ? res.result : 1;

                            if (callback != null) {
                                mainHandler.post(() ->reportError(callback,groupId,workNo, code, desc));
                            }
                        }
                    } catch (Exception e) {
                        // Reached if reading the body throws, for example inside isSuccess or
                        // getResultDesc. It is reported with its own fixed text, separate from the
                        // transport-failure text.
                        e.printStackTrace();
                        if (callback != null) {
                            mainHandler.post(() -> reportFailure(callback,groupId,workNo));
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    // Retrofit calls this for transport errors, such as a timeout or a lost
                    // connection, and for a body that Gson cannot parse.
                    t.printStackTrace();
                    if (callback != null) {
                        mainHandler.post(() -> reportException(callback,groupId,workNo));
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures that happen before the request is queued, such as in createParams
            // or the Retrofit builder. onAddToCircleStart has already been posted, so this error
            // follows it.
            e.printStackTrace();
            if (callback != null) {
                mainHandler.post(() -> notifyWorkError(callback,groupId,workNo));
            }
        }
    }

    /**
     * Toggles a circle's follow state: the request asks for the opposite of group.isFollowed(). On
     * success the same GroupBean is written to inside onResponse, so the caller shares that object
     * with this request until the result arrives.
     */
    public static void setGroupFollow(@NonNull String openUid, @NonNull GroupBean group, final FollowCallback callback) {

        // Example: a circle that is already followed sends isfollow 0 to unfollow, and one not
        // followed sends 1.
        final int isFollow = group.isFollowed() ? 0 : 1;
        if (callback != null) {
            mainHandler.post(callback::onStart);
        }
        try {
            Map<String, Object> params = DataHelper.createParams(openUid);

            params.put("followto_circleid", group.getId());
            params.put("isfollow", isFollow);

            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            final SocialApi httpService = retrofit.create(SocialApi.class);

            Call<ResultData<FollowResult>> call = httpService.addFollow(params);
            call.enqueue(new Callback<ResultData<FollowResult>>() {
                @Override
                public void onResponse(Call<ResultData<FollowResult>> call, Response<ResultData<FollowResult>> response) {
                    try {
                        FollowResult mData = null;
                        // These defaults apply when the body is missing: code 1 and a null
                        // message.
                        int result = 1;
                        String desc = null;
                        ResultData res = response.body();
                        // A success flag with null data is treated as an error, which reports the
                        // server's own result code and description.
                        if (res != null && res.isSuccess() && res.data != null) {
                            mData = (FollowResult) res.data;
                            // The group is updated before the success post, so onSuccess already
                            // sees the new state and count. Any follow state above 0 counts as
                            // followed.
                            group.setFollowed(mData.getFollowState() > 0);
                            group.setFollowCount(mData.getFollowCount());
                            if (callback != null) {
                                mainHandler.post(() -> reportSuccess(callback,res));
                            }
                            // Returning here keeps the error path below from also running after a
                            // success post.
                            return;
                        }

                        if (res != null) {
                            desc = res.getResultDesc();
                            result = res.result;
                        }

                        if (callback != null) {
                            // Copied into effectively final locals because a lambda cannot capture
                            // result and desc, which are reassigned above.
                            int finalResult = result;
                            String finalDesc = desc;
                            mainHandler.post(() -> reportError(callback, finalResult, finalDesc));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            mainHandler.post(() -> reportFailure(callback));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResultData<FollowResult>> call, Throwable t) {
                    t.printStackTrace();
                    if (callback != null) {
                        mainHandler.post(() -> reportException(callback));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                mainHandler.post(() -> notifyGroupFollowError(callback));
            }
        }
    }

    /**
     * Sets the like state to the given value instead of toggling it, and goes through
     * CommentApiService rather than SocialApi. Nothing is cached locally, so the caller reads the
     * new state from the LikeResult.
     */
    public static void setWorkLike(@NonNull String openUid, @NonNull String fWorkNo, boolean like, final LikeCallback callback) {

        // like true sends islike 1, and false sends 0.
        final int likeFlag = like ? 1 : 0;
        if (callback != null) {
            mainHandler.post(callback::onStart);
        }
        try {
            Map<String, Object> params = DataHelper.createParams(openUid);

            // Here the work number passes through DataHelper.encode. addWorkToCircle sends
            // workNo unchanged.
            params.put("workno", DataHelper.encode(fWorkNo));
            params.put("islike", likeFlag);

            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            final CommentApiService httpService = retrofit.create(CommentApiService.class);

            Call<ResultData<LikeResult>> call = httpService.addLike(params);
            call.enqueue(new Callback<ResultData<LikeResult>>() {

                @Override
                public void onFailure(Call<ResultData<LikeResult>> call, Throwable t) {
                    t.printStackTrace();
                    if (callback != null) {
                        mainHandler.post(() -> reportException(callback));
                    }
                }

                @Override
                public void onResponse(Call<ResultData<LikeResult>> call, Response<ResultData<LikeResult>> response) {
                    try {
                        int result = 1;
                        String desc = null;
                        ResultData res = response.body();
                        // Success needs isSuccess and non-null data, the same rule as
                        // setGroupFollow. A missing body falls back to code 1 and a null message.
                        if (res != null && res.isSuccess() && res.data != null) {
                            if (callback != null) {
                                mainHandler.post(() -> reportSuccess(callback,res));
                            }
                        } else {

                            if (res != null) {
                                desc = res.getResultDesc();
                                result = res.result;
                            }

                            if (callback != null) {
                                int finalResult = result;
                                String finalDesc = desc;
                                mainHandler.post(() -> reportError(callback,finalResult,finalDesc));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            mainHandler.post(() -> reportFailure(callback));
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                mainHandler.post(() -> notifyLikeError(callback));
            }
        }
    }

    /**
     * Follows or unfollows another user as toFollow chooses. It uses the same addFollow endpoint
     * as setGroupFollow, but keyed by followto_openuid instead of followto_circleid. No local
     * object is updated; the result only reaches the listener.
     */
    public static void setUserFollow(@NonNull String openUid, @NonNull String targetOpenUid, boolean toFollow, final FollowCallback callback) {

        if (callback != null) {
            mainHandler.post(callback::onStart);
        }
        try {
            Map<String, Object> params = DataHelper.createParams(openUid);

            params.put("followto_openuid", targetOpenUid);
            params.put("isfollow", toFollow ? 1 : 0);

            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            final SocialApi httpService = retrofit.create(SocialApi.class);

            Call<ResultData<FollowResult>> call = httpService.addFollow(params);
            call.enqueue(new Callback<ResultData<FollowResult>>() {
                @Override
                public void onFailure(Call<ResultData<FollowResult>> call, Throwable t) {
                    t.printStackTrace();
                    if (callback != null) {
                        mainHandler.post(() -> reportException(callback));
                    }
                }

                @Override
                public void onResponse(Call<ResultData<FollowResult>> call, Response<ResultData<FollowResult>> response) {
                    try {
                        int result = 1;
                        String desc = null;
                        ResultData res = response.body();
                        // Unlike setGroupFollow, a successful FollowResult is only passed on and
                        // is not applied to any bean here.
                        if (res != null && res.isSuccess() && res.data != null) {
                            if (callback != null) {
                                mainHandler.post(() -> reportSuccess(callback,res));
                            }
                        } else {

                            if (res != null) {
                                desc = res.getResultDesc();
                                result = res.result;
                            }

                            if (callback != null) {
                                int finalResult = result;
                                String finalDesc = desc;
                                mainHandler.post(() -> reportError(callback, finalResult, finalDesc));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            mainHandler.post(() -> reportFailure(callback));
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                mainHandler.post(() -> notifyUserFollowError(callback));
            }
        }
    }

    /**
     * Fetches every circle for openUid and keeps them in the shared static groupList, which every
     * caller of this method overwrites.
     */
    public static void loadGroupList(String openUid, final GroupListCallback callback) {
        if (!BApp.isNetworkAvailable()) {
            if (callback != null) {
                mainHandler.post(() -> notifyGroupListNoNetwork(callback));
            }
            return;
        }
        if (callback != null) {
            mainHandler.post(callback::onStart);
        }
        try {
            Map<String, Object> params = DataHelper.createParams(openUid);

            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            final SocialApi httpService = retrofit.create(SocialApi.class);

            Call<ResultList<GroupBean>> call = httpService.getAllCircles(params);
            call.enqueue(new Callback<ResultList<GroupBean>>() {

                @Override
                public void onFailure(Call<ResultList<GroupBean>> call, Throwable t) {
                    t.printStackTrace();
                    if (callback != null) {
                        mainHandler.post(() -> reportException(callback));
                    }
                }

                @Override
                public void onResponse(Call<ResultList<GroupBean>> call, Response<ResultList<GroupBean>> response) {
                    try {
                        ResultList<GroupBean> res = response.body();
                        // An empty list is still a success and replaces groupList. A null list is
                        // reported as an error and leaves the previous groupList in place.
                        if (res != null && res.isSuccess() && res.list != null) {
                            // Assigned before the success post, so the list is already in place
                            // when onSuccess runs.
                            groupList = res.list;
                            if (callback != null) {
                                mainHandler.post(() -> reportSuccess(callback));
                            }
                        } else {

                            String desc = null;
                            int result = 1;

                            if (res != null) {
                                desc = res.getResultDesc();
                                result = res.result;
                            }

                            if (callback != null) {
                                int finalResult = result;
                                String finalDesc = desc;
                                mainHandler.post(() ->reportError(callback,finalResult,finalDesc));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            mainHandler.post(() -> reportFailure(callback));
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                mainHandler.post(() -> notifyGroupListError(callback));
            }
        }
    }

    // Circle list from the last successful loadGroupList call
    public static List<GroupBean> groupList;

    /**
     * The helpers below each turn one outcome into one listener call, and they run only from
     * mainHandler posts. They are overloaded by callback type, so reportSuccess, reportError,
     * reportException and reportFailure serve all four listener kinds.
     */
    private static void notifyNoNetwork(WorkActionCallback callback,long groupId,String workNo) {
        callback.onAddToCircleError(groupId, workNo,1, "无法连接到网络!");
    }

    private static void notifyWorkStart(WorkActionCallback callback,long groupId,String workNo) {
        callback.onAddToCircleStart(groupId, workNo);
    }

    /**
     * Uses the same text as reportException, so a failure before queuing and a transport failure
     * look the same to the listener.
     */
    private static void notifyWorkError(WorkActionCallback callback,long groupId,String workNo) {
        callback.onAddToCircleError(groupId, workNo, 1, "异常");
    }

    private static void reportSuccess(WorkActionCallback callback,long groupId,String workNo) {
        callback.onAddToCircleSuccess(groupId, workNo);
    }

    private static void reportError(WorkActionCallback callback,long groupId,String workNo, int result, String desc) {
        callback.onAddToCircleError(groupId, workNo, result, desc);
    }

    private static void reportException(WorkActionCallback callback,long groupId,String workNo) {
        callback.onAddToCircleError(groupId, workNo, 1, "异常");
    }

    /**
     * Used when reading a response throws. Its text differs from the transport-failure text, so
     * the listener can tell these two apart.
     */
    private static void reportFailure(WorkActionCallback callback,long groupId,String workNo) {
        callback.onAddToCircleError(groupId, workNo, 1, "出错了!");
    }

    /**
     * Every local FollowCallback failure gives code 1 and a null message, so a listener cannot
     * tell build, transport and parsing failures apart.
     */
    private static void notifyGroupFollowError(FollowCallback callback) {
        callback.onError(1, null);
    }

    /**
     * The raw ResultData's data is cast here. Callers post this only after checking that data is
     * non-null.
     */
    private static void reportSuccess(FollowCallback callback, ResultData res) {
        callback.onSuccess((FollowResult) res.data);
    }

    private static void reportError(FollowCallback callback, int result, String desc) {
        callback.onError(result, desc);
    }

    private static void reportException(FollowCallback callback) {
        callback.onError(1, null);
    }

    private static void reportFailure(FollowCallback callback) {
        callback.onError(1, null);
    }

    private static void notifyLikeError(LikeCallback callback) {
        callback.onError(1, null);
    }

    /**
     * The raw data is cast to LikeResult, posted only after the caller has checked that data is
     * non-null.
     */
    private static void reportSuccess(LikeCallback callback, ResultData res) {
        callback.onSuccess((LikeResult) res.data);
    }

    private static void reportError(LikeCallback callback, int result, String desc) {
        callback.onError(result, desc);
    }

    private static void reportException(LikeCallback callback) {
        callback.onError(1, null);
    }

    private static void reportFailure(LikeCallback callback) {
        callback.onError(1, null);
    }

    private static void notifyUserFollowError(FollowCallback callback) {
        callback.onError(1, null);
    }

    /**
     * Among local GroupListCallback failures, offline is the only one that carries a message.
     */
    private static void notifyGroupListNoNetwork(GroupListCallback callback) {
        callback.onError(1, "无法连接到网络!");
    }

    private static void reportSuccess(final GroupListCallback callback) {
        callback.onSuccess();
    }

    private static void reportError(final GroupListCallback callback, int result, String desc) {
        callback.onError(result, desc);
    }

    private static void reportException(final GroupListCallback callback) {
        callback.onError(1, null);
    }

    private static void reportFailure(final GroupListCallback callback) {
        callback.onError(1, null);
    }

    private static void notifyGroupListError(GroupListCallback callback) {
        callback.onError(1, null);
    }
}
