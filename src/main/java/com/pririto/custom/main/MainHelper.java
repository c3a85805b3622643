/*
 * Keeps one shared copy of the home page model. getMainData and prefetch fill it from a JSON file
 * when memory is empty, and requestMainPage fetches a fresh one with Retrofit, stores it in memory
 * and in that file, and copies each product's id into AppConstants. Concurrent fetches are merged:
 * callbacks queue in waiting while requesting is set, and answer hands one result to all of them
 * and posts one update event. loadProductDetail separately fetches the article product's detail
 * into productDetail and needs that product's id from an applied model first.
 */
package com.pririto.custom.main;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Fetches the home page model (api/service/firstpage), keeps it in memory and in a file, so a
 * start without network shows the last one, and takes the product ids of the app's products
 * from it. It also holds the shared product detail of the article product.
 */
public class MainHelper {

    private static final String TAG = "MainHelper";
    private static final String BASE_URL = "https://api.service.example/";
    /**
     * Name of the file, under the app's files or cache directory, that holds the last fetched
     * model as JSON.
     */
    private static final String CACHE_FILE = "mainpage.json";

    /**
     * The single instance behind getInstance and requestMainPage; the constructor is private.
     */
    private static final MainHelper INSTANCE = new MainHelper();

    /**
     * The article product's detail (limits of its photos and pages); null until loaded.
     */
    public volatile ProductDetail productDetail;

    /**
     * Last model in memory, from the file or the network; null until one of them succeeds. Guarded
     * by this object's monitor together with fromCache, requesting, waiting and productLoading.
     */
    private MainPageModel model;
    /** True while model is the one read from the file rather than fetched. */
    private boolean fromCache;

    /**
     * Set while a home page call is in flight, so a second request only queues its callback.
     * answer clears it, and every path out of request after this flag is set reaches answer.
     */
    private boolean requesting;
    /**
     * Callbacks waiting for the running fetch; answer takes them all and empties the list under
     * the lock.
     */
    private final List<ResponseCallback<MainPageModel>> waiting = new ArrayList<>();
    /**
     * Allows one product detail call at a time; it is reset on success, on failure and when
     * building the call throws.
     */
    private boolean productLoading;

    private MainHelper() {
    }

    public static MainHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The home page model and whether it came from the file; (true, null) when there is none.
     */
    public synchronized Pair<Boolean, MainPageModel> getMainData() {
        if (null == model) {
            readCache();
        }
        // The first value is true whenever the data is not fresh: no model gives (true, null), a
        // model from the file gives (true, model), and only a fetched model gives (false, model).
        return new Pair<>(null == model || fromCache, model);
    }

    /**
     * Reads the stored home page into memory when none is there yet. It reads a file, so it may
     * run off the main thread.
     */
    public void prefetch() {
        // The same file read as in getMainData, without building a result, so the read can be done
        // early and getMainData later only finds the memory copy.
        synchronized (this) {
            if (null == model) {
                readCache();
            }
        }
    }

    private static File cacheFile() {
        // Null when no directory is available; the read and the write then do nothing.
        File dir = BApp.getFilesDirOrCache(null);
        return null == dir ? null : new File(dir, CACHE_FILE);
    }

    /**
     * The file read, the file write and the home page call all use this Gson, so the stored JSON
     * and the fetched JSON map fields the same way.
     */
    private static Gson gson() {
        return CmdHelper.buildGson();
    }

    private void readCache() {
        File file = cacheFile();
        if (null == file || !file.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // A parse error lands in the catch and an empty file yields null; either way model is
            // left as it was, so a broken file only costs the offline view.
            MainPageModel cached = gson().fromJson(reader, MainPageModel.class);
            if (null != cached) {
                model = cached;
                fromCache = true;
                // Ids from the file are applied as well, so product screens have their ids before
                // any network answer.
                applyProductIds(cached);
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "readCache", e);
        }
    }

    private static void writeCache(MainPageModel data) {
        File file = cacheFile();
        if (null == file) {
            return;
        }
        // FileOutputStream truncates the file, so each successful fetch replaces the stored JSON
        // whole; a failure is only logged, and the memory copy set earlier stays.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson().toJson(data, writer);
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "writeCache", e);
        }
    }

    /**
     * The products of the home page carry the ids under which the app orders them.
     */
    private static void applyProductIds(MainPageModel data) {
        // Entries with no type or a non-positive id are skipped and never overwrite an id set
        // earlier: {type "pintu", productid 0} leaves pintuProductId as it was. Types outside the
        // switch are ignored, and a later entry of the same type overwrites an earlier one.
        ArrayList<MainPageModel.CustomProduct> products = data.getProducts();
        if (null == products) {
            return;
        }
        for (MainPageModel.CustomProduct product : products) {
            if (null == product || TextUtils.isEmpty(product.getType()) || product.getProductId() <= 0) {
                continue;
            }
            long id = product.getProductId();
            switch (product.getType()) {
                case "textalbum":
                    AppConstants.textAlbumProductId = id;
                    break;
                case "photobook":
                    AppConstants.photoBookProductId = id;
                    break;
                case "pailide":
                    AppConstants.pailideProductId = id;
                    break;
                case "musicalbum":
                    AppConstants.musicAlbumProductId = id;
                    break;
                case "book":
                    AppConstants.bookProductId = id;
                    break;
                case "pintu":
                    AppConstants.pintuProductId = id;
                    break;
                case "tuwen":
                    AppConstants.tuwenProductId = id;
                    break;
                case "mvalbum":
                    AppConstants.mvAlbumProductId = id;
                    break;
                case "chongyin":
                    AppConstants.printProductId = id;
                    break;
                case "namecard":
                    AppConstants.nameCardProductId = id;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the home page model. Calls made while a request runs get its answer. The callback
     * may be null.
     */
    public static void requestMainPage(ResponseCallback<MainPageModel> callback) {
        getInstance().request(callback);
    }

    private void request(ResponseCallback<MainPageModel> callback) {
        synchronized (this) {
            // The callback joins the queue before the checks, so even the no-network path below
            // reaches it through answer.
            if (null != callback) {
                waiting.add(callback);
            }
            // A fetch is already running; its answer will also serve this callback.
            if (requesting) {
                return;
            }
            if (!BApp.isNetworkAvailable()) {
                // Called while holding the lock; the monitor is reentrant, so answer can take it
                // again. It also delivers the error to callbacks queued by earlier callers.
                answer(null, -1, "无法访问到网络!");
                return;
            }
            // Set inside the lock, so only one caller goes on to build the call, and the network
            // work runs outside the lock.
            requesting = true;
        }
        try {
            // Retrofit and the service are built anew on each fetch, on the shared OkHttp client.
            Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson()))
                    .client(OkHttpUtil.getClient())
                    .build();
            ApiService api = retrofit.create(ApiService.class);
            api.getLiveFirstPage(DataHelper.createParams()).enqueue(new Callback<ResultData<MainPageModel>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<MainPageModel>> call, @NonNull Throwable t) {
                    AppLogger.logErrorWithTrace(TAG, "requestMainPage", t);
                    answer(null, -1, "出错了!");
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<MainPageModel>> call, @NonNull Response<ResultData<MainPageModel>> response) {
                    ResultData<MainPageModel> result = response.body();
                    // Success needs a body, a success flag and data. Anything else becomes an
                    // error carrying the server's code and text, or -1 and null when there is no
                    // body.
                    if (null != result && result.isSuccess() && null != result.data) {
                        // Model and fromCache change together under the lock, so getMainData never
                        // pairs a fresh model with the old flag.
                        synchronized (MainHelper.this) {
                            model = result.data;
                            fromCache = false;
                        }
                        applyProductIds(result.data);
                        // Stored before answer runs, so the file already holds this model when
                        // callbacks and event listeners react.
                        writeCache(result.data);
                        answer(result.data, 0, null);
                    } else {
                        answer(null, null == result ? -1 : result.getResult(), null == result ? null : result.getResultDesc());
                    }
                }
            });
        } catch (Exception e) {
            // A throw while building the call still goes through answer, so requesting is reset
            // and queued callbacks are not left waiting.
            AppLogger.logErrorWithTrace(TAG, "requestMainPage", e);
            answer(null, -1, "出错了!");
        }
    }

    private void answer(MainPageModel data, int code, String reason) {
        List<ResponseCallback<MainPageModel>> callbacks;
        synchronized (this) {
            requesting = false;
            // The queue is copied and cleared under the lock and served outside it, so a callback
            // that calls requestMainPage again starts a new fetch with a fresh queue instead of
            // changing the list being walked.
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        // One event per fetch, posted before the callbacks, however many callbacks were waiting.
        if (null != data) {
            EventMessage.postAction(EventMessage.EventType.mainDataUpdated);
        } else {
            EventMessage.postEvent(new EventMessage(EventMessage.EventType.mainDataUpdateFailed, null, code, reason));
        }
        for (ResponseCallback<MainPageModel> callback : callbacks) {
            CallbackDispatcher<MainPageModel> dispatcher = new CallbackDispatcher<>(callback);
            if (null != data) {
                dispatcher.postSuccess(data);
            } else {
                dispatcher.postError(code, reason);
            }
        }
    }

    /**
     * Loads the article product's detail into productDetail. Without the product id the home
     * page, which carries it, is fetched instead.
     */
    public void loadProductDetail() {
        // The article ("tuwen") product id, set by applyProductIds from a model read from the file
        // or the network.
        final long productId = AppConstants.tuwenProductId;
        if (0L >= productId) {
            // This only fetches the home page, which sets the id on success; the detail itself is
            // loaded by a later call of this method.
            requestMainPage(null);
            return;
        }
        synchronized (this) {
            // Returns without notice while a detail call runs or when there is no network; no
            // callback or event reports it.
            if (productLoading || !BApp.isNetworkAvailable()) {
                return;
            }
            productLoading = true;
        }
        try {
            // Its own Gson, unlike the home page calls, so dates in the detail written as
            // yyyy-MM-dd HH:mm:ss parse.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            ApiService api = new Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(OkHttpUtil.getClient())
                    .build().create(ApiService.class);
            Map<String, Object> params = DataHelper.createParams();
            params.put("productid", productId);
            api.getproduct(params).enqueue(new Callback<ResultData<ProductDetail>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<ProductDetail>> call, @NonNull Throwable t) {
                    // Failure only clears the flag, so a later call can try again, and
                    // productDetail keeps its old value.
                    synchronized (MainHelper.this) {
                        productLoading = false;
                    }
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<ProductDetail>> call, @NonNull Response<ResultData<ProductDetail>> response) {
                    ResultData<ProductDetail> result = response.body();
                    if (null != result && result.isSuccess() && null != result.data) {
                        // The id is taken from the request and initSkus runs before the object is
                        // published, so a reader of the volatile productDetail gets a fully
                        // prepared object.
                        result.data.setProductId(productId);
                        result.data.initSkus();
                        productDetail = result.data;
                    }
                    synchronized (MainHelper.this) {
                        productLoading = false;
                    }
                }
            });
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "loadProductDetail", e);
            synchronized (this) {
                productLoading = false;
            }
        }
    }
}
