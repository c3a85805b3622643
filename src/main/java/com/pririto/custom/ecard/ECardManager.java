package com.pririto.custom.ecard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.EcardApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Loads and caches the signed-in user's e-card and the e-card config (the field descriptions and
 * the sample pages). Results reach the callbacks on the main thread; a null callback is allowed.
 */
public class ECardManager {
    private static final ECardManager instance = new ECardManager();

    /**
     * The first card of the last successful load, or null.
     */
    private volatile ECard currentCard;
    private volatile EcardConfig config;

    private ECardManager() {
    }

    public static ECardManager getInstance() {
        return instance;
    }

    private static EcardApiService createService() {
        return new Retrofit.Builder()
                .baseUrl("https://api.cardapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(EcardApiService.class);
    }

    /**
     * The card of the last successful load, or null when none was loaded since the last clear.
     */
    @Nullable
    public ECard getCurrentCard() {
        return currentCard;
    }

    /**
     * The config of the last successful load, or null when it was never loaded.
     */
    @Nullable
    public EcardConfig getCachedConfig() {
        return config;
    }

    /**
     * The loaded config, or EcardConfig.DEFAULT while none was loaded: never null.
     */
    @NonNull
    public EcardConfig getConfig() {
        EcardConfig c = config;
        return c != null ? c : EcardConfig.DEFAULT;
    }

    /**
     * Fetches the user's e-cards (getworks, prodtype "ecard"). The list goes to onListSuccess and
     * its first card becomes the current card; an empty list clears it.
     */
    public void loadCard(@Nullable String userId, @Nullable ResponseCallback<ECard> callback) {
        final CallbackDispatcher<ECard> dispatcher = new CallbackDispatcher<>(callback);
        Map<String, Object> params = DataHelper.createParams(userId);
        params.put("prodtype", AppConstants.TYPE_ECARD);
        try {
            createService().getworks(params).enqueue(new Callback<ResultList<ECard>>() {
                @Override
                public void onResponse(@NonNull Call<ResultList<ECard>> call, @NonNull Response<ResultList<ECard>> response) {
                    ResultList<ECard> res = response.body();
                    if (res != null && res.isSuccess()) {
                        List<ECard> list = res.list;
                        currentCard = list == null || list.isEmpty() ? null : list.get(0);
                    }
                    dispatcher.handleListResult(res);
                }

                @Override
                public void onFailure(@NonNull Call<ResultList<ECard>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, null);
        }
    }

    /**
     * Fetches the e-card config (EcardConfig) and caches it.
     */
    public void loadConfig(@Nullable ResponseCallback<EcardConfig> callback) {
        final CallbackDispatcher<EcardConfig> dispatcher = new CallbackDispatcher<>(callback);
        try {
            createService().getEcardConfig(DataHelper.createParams()).enqueue(new Callback<ResultData<EcardConfig>>() {
                @Override
                public void onResponse(@NonNull Call<ResultData<EcardConfig>> call, @NonNull Response<ResultData<EcardConfig>> response) {
                    ResultData<EcardConfig> res = response.body();
                    if (res != null && res.isSuccess() && res.data != null) {
                        config = res.data;
                    }
                    dispatcher.handleResult(res);
                }

                @Override
                public void onFailure(@NonNull Call<ResultData<EcardConfig>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, null);
        }
    }

    /**
     * Forgets the user's card, on logout. The config is not the user's and stays.
     */
    public void clear() {
        currentCard = null;
    }
}
