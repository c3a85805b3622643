package com.pririto.custom.feed;

import android.text.TextUtils;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Fetches the unread message counts (api/service/msgcount). Every result, success or failure, is
 * posted as a "MessageCountUpdate" EventMessage: on success its data is the MessagesCount, on
 * failure its status is the error code and its tag the error text. The optional callback gets the
 * same result on the main thread.
 */
public final class MessageManager {

    private static final MessageManager INSTANCE = new MessageManager();

    private MessageManager() {
    }

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param userKey  the signed-in user's key; without one nothing is requested and a failure is
     *                 reported
     * @param callback may be null
     */
    public void refreshCount(String userKey, ResponseCallback<MessagesCount> callback) {
        final CallbackDispatcher<MessagesCount> dispatcher = new CallbackDispatcher<>(callback);
        if (TextUtils.isEmpty(userKey)) {
            postFailure(dispatcher, 1, "请先登录");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            postFailure(dispatcher, 1, "无法连接到网络");
            return;
        }

        Map<String, Object> params = DataHelper.createParams(userKey);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        retrofit.create(CommentApiService.class).getMessageCount(params)
                .enqueue(new Callback<ResultData<MessagesCount>>() {
                    @Override
                    public void onResponse(Call<ResultData<MessagesCount>> call, Response<ResultData<MessagesCount>> response) {
                        ResultData<MessagesCount> result = response.body();
                        if (result != null && result.isSuccess() && result.data != null) {
                            EventMessage.postEvent(new EventMessage("MessageCountUpdate", result.data));
                            dispatcher.postSuccess(result.data);
                        } else {
                            int code = result != null && result.result != 0 ? result.result : 1;
                            postFailure(dispatcher, code, result != null ? result.getResultDesc() : null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResultData<MessagesCount>> call, Throwable t) {
                        t.printStackTrace();
                        postFailure(dispatcher, 1, null);
                    }
                });
    }

    private static void postFailure(CallbackDispatcher<MessagesCount> dispatcher, int code, String reason) {
        EventMessage.postEvent(new EventMessage("MessageCountUpdate", null, code, reason));
        dispatcher.postError(code, reason);
    }
}
