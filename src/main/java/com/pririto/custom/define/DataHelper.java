package com.pririto.custom.define;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.server.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The requests' common fields, and the calls that the upload service makes synchronously on its
 * own thread (photo uploads, finishing an upload, creating the order) or that report to the server
 * without waiting for an answer.
 */
public final class DataHelper {
    private static final String LOG_TAG = "DataHelper";
    private static final String BASE_URL = "https://api.service.example/";
    private static final String CLIENT_TYPE = "1";

    private DataHelper() {
    }

    /**
     * The fields every request carries: the client type (1, Android) and version, and the
     * signed-in user ("userid"; left out when nobody is signed in).
     */
    @NonNull
    public static Map<String, Object> createParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("clienttype", CLIENT_TYPE);
        params.put("clientversion", BApp.getAppVersionCode());
        String userId = Account.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            params.put("userid", userId);
        }
        return params;
    }

    /**
     * The common fields and the user the request is made for ("userid"; left out when empty).
     */
    @NonNull
    public static Map<String, Object> createParams(@Nullable String userId) {
        Map<String, Object> params = createParams();
        if (!TextUtils.isEmpty(userId)) {
            params.put("userid", userId);
        }
        return params;
    }

    /**
     * The fields of a service.ashx call: the action to run and the user.
     */
    @NonNull
    public static Map<String, Object> buildPostMap(@NonNull String action, @Nullable String userId) {
        Map<String, Object> params = createParams(userId);
        params.put("action", action);
        return params;
    }

    /**
     * The fields of a request bean as multipart text parts, after the common fields.
     */
    @NonNull
    public static Map<String, RequestBody> createPartMap(@Nullable Object bean) {
        Map<String, RequestBody> parts = new HashMap<>();
        for (Map.Entry<String, Object> e : createParams().entrySet()) {
            parts.put(e.getKey(), OkHttpUtil.createTextPart(String.valueOf(e.getValue())));
        }
        if (bean != null) {
            JsonElement tree = new Gson().toJsonTree(bean);
            if (tree.isJsonObject()) {
                JsonObject object = tree.getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                    JsonElement value = e.getValue();
                    if (value == null || value.isJsonNull()) {
                        continue;
                    }
                    String text = value.isJsonPrimitive() ? ((JsonPrimitive) value).getAsString() : value.toString();
                    parts.put(e.getKey(), OkHttpUtil.createTextPart(text));
                }
            }
        }
        return parts;
    }

    /**
     * A field value URL-encoded as UTF-8; null gives "".
     */
    @NonNull
    public static String encode(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The address of an api/service action, with the query fields when given.
     */
    @NonNull
    public static String buildUrl(@NonNull String action, @Nullable Map<String, Object> query) {
        StringBuilder url = new StringBuilder(BASE_URL).append("api/service/").append(action);
        if (query != null && !query.isEmpty()) {
            char sep = '?';
            for (Map.Entry<String, Object> e : query.entrySet()) {
                url.append(sep).append(encode(e.getKey())).append('=')
                        .append(encode(e.getValue() == null ? null : String.valueOf(e.getValue())));
                sep = '&';
            }
        }
        return url.toString();
    }

    /**
     * Sends a problem the app met to the server's log (level 1 info, 2 warning, 3 error).
     */
    public static void reportLog(int level, @Nullable String message) {
        AppLogger.logInfo(LOG_TAG, "report " + level + ": " + message);
        Map<String, Object> params = createParams(com.pririto.custom.account.Account.getUserId());
        params.put("level", level);
        params.put("content", message == null ? "" : message);
        send(api().reportLog(params));
    }

    /**
     * Sends an error with its code, where it happened and what was done, to the server's log.
     */
    public static void reportError(@NonNull ErrorCode code, @Nullable String target, @Nullable String category,
                                   @Nullable String action, @Nullable String message) {
        AppLogger.logInfo(LOG_TAG, "error " + code + " " + category + " " + action + ": " + message);
        Map<String, Object> params = createParams(com.pririto.custom.account.Account.getUserId());
        params.put("level", 3);
        params.put("errcode", code.getCode());
        params.put("target", target == null ? "" : target);
        params.put("category", category == null ? "" : category);
        params.put("operation", action == null ? "" : action);
        params.put("content", message == null ? "" : message);
        send(api().reportLog(params));
    }

    /**
     * Tells the server that the work was shared.
     */
    public static void recordWorksShared(@Nullable String workNo) {
        if (TextUtils.isEmpty(workNo)) {
            return;
        }
        Map<String, Object> params = createParams(com.pririto.custom.account.Account.getUserId());
        params.put("workno", workNo);
        send(api().shareWork(params));
    }

    /**
     * Uploads one photo of a print order; runs on the caller's thread. Null when the request
     * fails.
     */
    @Nullable
    public static ResultData<Asset> uploadOrderImage(String userId, String appId, long cartId, String path,
                                                     @NonNull Asset image, boolean original) throws IOException {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        Map<String, RequestBody> parts = createPartMap(null);
        parts.put("userid", OkHttpUtil.createTextPart(userId));
        parts.put("appid", OkHttpUtil.createTextPart(appId));
        parts.put("cartid", OkHttpUtil.createTextPart(String.valueOf(cartId)));
        parts.put("imageuid", OkHttpUtil.createTextPart(image.getAssetuuid()));
        parts.put("original", OkHttpUtil.createIntPart(original ? 1 : 0));
        MultipartBody.Part file = OkHttpUtil.createFilePart("image", new File(path));
        return api().uploadOrderImage(parts, file).execute().body();
    }

    /**
     * Uploads one page picture of a book or card; runs on the caller's thread. Null when the
     * request fails.
     */
    @Nullable
    public static ResultData<Asset> uploadBookImage(String userId, String appId, String path,
                                                    String assetUuid, String index) throws IOException {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        Map<String, RequestBody> parts = createPartMap(null);
        parts.put("userid", OkHttpUtil.createTextPart(userId));
        parts.put("workno", OkHttpUtil.createTextPart(appId));
        parts.put("imageuid", OkHttpUtil.createTextPart(assetUuid));
        parts.put("pageindex", OkHttpUtil.createTextPart(index));
        MultipartBody.Part file = OkHttpUtil.createFilePart("image", new File(path));
        return api().uploadBookImage(parts, file).execute().body();
    }

    /**
     * Tells the server that every photo of the task is uploaded; runs on the caller's thread.
     */
    @Nullable
    public static BaseResult finishAppUpload(String userId, String appId) {
        Map<String, Object> params = createParams(userId);
        params.put("appid", appId == null ? "" : appId);
        try {
            return api().finishUpload(params).execute().body();
        } catch (IOException e) {
            AppLogger.logThrowable(LOG_TAG, e);
            return null;
        }
    }

    /**
     * Creates the order of an uploaded print task or cart; runs on the caller's thread.
     */
    @Nullable
    public static OperatingResult createOrder(String userId, String appId, long cartId) throws IOException {
        Map<String, Object> params = createParams(userId);
        params.put("appid", appId == null ? "0" : appId);
        params.put("cartid", cartId);
        return api().createOrder(params).execute().body();
    }

    private static <T> void send(Call<T> call) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                AppLogger.logThrowable(LOG_TAG, t);
            }
        });
    }

    private static UploadApi api() {
        return new Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(UploadApi.class);
    }

    interface UploadApi {
        @Multipart
        @POST("api/service/uploadorderimage")
        Call<ResultData<Asset>> uploadOrderImage(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part image);

        @Multipart
        @POST("api/service/uploadbookimage")
        Call<ResultData<Asset>> uploadBookImage(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part image);

        @FormUrlEncoded
        @POST("api/service/finishupload")
        Call<BaseResult> finishUpload(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("api/service/createorder")
        Call<OperatingResult> createOrder(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("api/service/reportlog")
        Call<BaseResult> reportLog(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("api/service/sharework")
        Call<BaseResult> shareWork(@FieldMap Map<String, Object> params);
    }
}
