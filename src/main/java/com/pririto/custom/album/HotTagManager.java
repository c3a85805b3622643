/*
 * Lazily created singleton that fetches hot tags through Retrofit and reports the outcome through
 * a CallbackDispatcher wrapping the caller's ResponseCallback. loadHotTag answers from the hotTag
 * field when it is set. Otherwise it checks connectivity, posts an empty notice, builds the
 * request parameters and enqueues an asynchronous call. A missing network, a null body, an
 * unsuccessful result, null data, a transport failure and a thrown exception all end in postError.
 * The server's code and description are passed on only when a body was parsed.
 */
package com.pririto.custom.album;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** 热门标签 */
public class HotTagManager {

    private static HotTagManager instance;

    private boolean hotTagLoaded;

    private HotTag hotTag;

    private HotTagManager() {
    }

    /**
     * Synchronized, so concurrent first calls create a single instance; later calls return the
     * stored one.
     */
    public static synchronized HotTagManager getInstance() {
        if (null != instance) {
            return instance;
        }
        instance = new HotTagManager();
        return instance;
    }

    /** 加载热门标签 */
    public void loadHotTag(final ResponseCallback<HotTag> callback) {
        // When a tag is held, it goes straight to the callback, bypassing the dispatcher and the
        // network; a null callback makes this a no-op.
        if (null != hotTag) {
            if (null != callback) {
                callback.onSuccess(hotTag);
            }
            return;
        }
        final CallbackDispatcher<HotTag> dispatcher = new CallbackDispatcher<>(callback);

        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }

        try {
            // postEmpty is sent before the request is built, so it precedes any success or error
            // for the same load.
            dispatcher.postEmpty();

            Map<String, Object> map = DataHelper.createParams();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            ApiService apiService = retrofit.create(ApiService.class);

            Call<ResultData<HotTag>> listCall = apiService.getHotTags(map);
            listCall.enqueue(new Callback<ResultData<HotTag>>() {
                @Override
                public void onResponse(Call<ResultData<HotTag>> call, Response<ResultData<HotTag>> response) {
                    try {
                        ResultData<HotTag> data = response.body();
                        // A successful result whose data is null falls through to the error
                        // branch, carrying the server's result code and description.
                        if ((data != null && data.isSuccess() && null != data.data)) {
                            dispatcher.postSuccess(data.data);
                            return;
                        }
                        if (null != data) {
                            dispatcher.postError(data.result, data.resultdesc);
                        } else {
                            dispatcher.postError(-1, "出错了!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatcher.postError(-1, "出错了!");
                    }
                }

                @Override
                public void onFailure(Call<ResultData<HotTag>> call, Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, "出错了!");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, "出错了!");
        }

    }

}
