/*
 * Uploads images, videos and raw bytes to object storage through the OSS SDK, and fetches the
 * temporary credentials for those uploads from a backend API. A typical caller gets an
 * OssCredential from requestTokenByType and passes it to uploadImageBean or uploadBytes. These
 * check expiry, build a timestamped object key with buildMediaKey and run the blocking putObject.
 * uploadAsync does the same upload without blocking and reports back through UploadCallback, whose
 * progress events are throttled to ten-percent steps by createPutRequest. A separate path,
 * uploadMatting, uploads with fixed key credentials and then sends the stored image URL to a
 * signed image segmentation request built in callSegmentApi.
 */
package com.pririto.custom.upload;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.DateUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.annotations.SerializedName;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.adapter.ImagesAdapter;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.OssCredential;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.EcardApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.SignUtil;
import com.pririto.custom.util.TimeUtil;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Apart from the lazily created singleton, everything here is static; uploadAsync and the private
 * createUploadCallback are the only instance methods.
 */
public class UploadHelper {
    private static final String TAG = "UploadHelper";

    /**
     * Plain string tag constants. The class itself does not read them, so their meaning depends on
     * the callers that pass them on.
     */
    public static final String TYPE_ALL     = "all";

    public static final String TYPE_ECARD   = "ecard";

    public static final String TYPE_HUODONG = "huodong";

    public static final String TYPE_TUWEN   = "tuwen";
    public static final String TYPE_GUANWANG   = "guanwang";
    public static final String TYPE_TEMP   = "temp";
    public static final String TYPE_CARD    = "card";
    public static final String TYPE_MVALBUM = "mvalbum";
    public static final String TYPE_MUSICALBUM = "musicalbum";
    public static final String TYPE_TEXTALBUM = "textalbum";
    public static final String TYPE_VIDEOPIC = "videopic";

    public static final String TYPE_WORK_COVER = "work_cover";
    public static final String TYPE_WORK_PHOTO = "work_photo";

    /**
     * TYPE_WORK_PHOTO and the _B, _C, _D and _E variants all hold the same value, so code that
     * compares values cannot tell them apart.
     */
    public static final String TYPE_WORK_PHOTO_B = "work_photo";
    public static final String TYPE_ECARD_COVER = "ecard_cover";
    public static final String TYPE_ECARD_PHOTO = "ecard_photo";
    public static final String TYPE_TUWEN_COVER = "tuwen_cover";


    public static final String TYPE_WORK_PHOTO_C = "work_photo";
    public static final String TYPE_WEBSITE_PHOTO = "website_photo";
    public static final String TYPE_WORK_PHOTO_D = "work_photo";
    public static final String TYPE_WORK_PHOTO_E = "work_photo";

    /**
     * The annotation has SOURCE retention and no members, so it is dropped at compile time and has
     * no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UploadTag{
    }

    private UploadHelper() {
    }

    /**
     * Created on first use by getInstance and shared for the life of the process.
     */
    private static UploadHelper instance;
    private static final Object lock = new Object();

    /**
     * Returns the existing instance without locking. Otherwise it creates one under the lock,
     * re-checking inside so that two racing first callers end up with one object.
     */
    public static UploadHelper getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {

            if (instance == null) {
                return instance = new UploadHelper();
            }
        }
        return instance;
    }

    /**
     * In onFailure, either exception may be null. Both are null when the failure was not an OSS
     * exception.
     */
    public interface UploadCallback {
        /**
         * Fired from the progress listener on every progress event until the first ten-percent
         * step is reported, so it can arrive more than once.
         */
        void onStart();

        /**
         * Only the asynchronous path through createUploadCallback calls this; the blocking uploads
         * report success only through their return value.
         */
        void onSuccess(OssCredential token, String objectKey);

        /**
         * The progress value is always a multiple of ten between 0 and 100; see the rounding in
         * createPutRequest.
         */
        void onProgress(int progress, long currentSize, long totalSize);

        void onFailure(ClientException clientExcepion, ServiceException serviceException);

        /**
         * Relayed from the SDK's retry hook by onRetryRequest or onRetryUpload, before the SDK
         * sends the request again.
         */
        void onRetry();
    }

    /**
     * Package-level entry point that FederationTokenProvider uses to reach the private token
     * request. It returns null when no credential could be obtained.
     */
    static OssCredential fetchUploadToken(String accessKeyId, String secretKey) {
        return requestUploadToken(accessKeyId, secretKey);
    }

    /**
     * Joins the parts as prefix/[subPath/]time.rnd followed by the suffix, which is appended
     * without a dot, so it must carry its own. For example, prefix "p", an empty subPath and
     * suffix ".png" give "p/<time>.<3 random chars>.png".
     */
    public static String buildObjectKey(@NonNull String prefix, String subPath, @NonNull String suffix) {
        StringBuilder s = new StringBuilder(prefix);
        s.append("/");
        if (!TextUtils.isEmpty(subPath)) {
            s.append(subPath);
            s.append("/");
        }
        return s.append(TimeUtil.currentTimeString())
                .append(".")
                .append(AppUtils.randomString(3))
                .append(suffix).toString();
    }


    /**
     * Same layout as buildObjectKey, but the extension is chosen here: ".mp4" for video, otherwise
     * whatever guessImageExtension reads from the file. A null file, as uploadBytes passes, yields
     * ".jpg".
     */
    public static String buildMediaKey(@NonNull String prefix, String subPath, String file, boolean isVideo) {
        StringBuilder s = new StringBuilder(prefix);
        s.append("/");
        if (!TextUtils.isEmpty(subPath)) {
            s.append(subPath);
            s.append("/");
        }
        s.append(TimeUtil.currentTimeString());
        s.append(".");
        s.append(AppUtils.randomString(3));
        if (isVideo) {
            s.append(".mp4");
        } else {
            // 获取图片文件后缀
            s.append(guessImageExtension(file));
        }
        return s.toString();
    }

    /**
     * 创建上传回调
     *
     * @param callback  自定义回调
     * @param token     上传Token
     * @param objectKey 上传文件objectKey
     */
    private OSSCompletedCallback<PutObjectRequest, PutObjectResult> createUploadCallback(UploadCallback callback, OssCredential token, String objectKey) {
        // The token and objectKey are captured so that onSuccess can tell the caller exactly which
        // credential and key the stored object belongs to.
        return new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                AppConstants.logError("PutObject", "UploadSuccess");
                if (callback != null) {
                    callback.onSuccess(token, objectKey);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                AppConstants.logError("PutObject", "Failure");
                // A client-side error is only printed here; the caller still receives it unchanged
                // through onFailure below.
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    AppConstants.logWarning("ErrorCode", serviceException.getErrorCode());
                    AppConstants.logWarning("RequestId", serviceException.getRequestId());
                    AppConstants.logWarning("HostId", serviceException.getHostId());
                    AppConstants.logWarning("RawMessage", serviceException.getRawMessage());
                }
                if (callback != null) {
                    callback.onFailure(clientExcepion, serviceException);
                }
            }
        };
    }

    /**
     * A non-empty file path takes precedence, and the byte array is used only when the path is
     * null or empty. The bucket name is fixed, so only the key varies per upload.
     */
    public static PutObjectRequest createPutRequest(String file, byte[] bytes, @NonNull String objectKey, UploadCallback callback) {
        PutObjectRequest put;
        if (!TextUtils.isEmpty(file)) {
            put = new PutObjectRequest("kdcy", objectKey, file);
        } else {
            put = new PutObjectRequest("kdcy", objectKey, bytes);
        }
        // 传入进度回调方法
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            // -1 means no step has been reported yet. This single field both gates onStart and
            // removes repeated percents, because every listener instance starts fresh for its own
            // request.
            private int lastPercent = -1;

            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (currentSize <= 0 || totalSize <= 0) {
                    return;
                }
                // Rounds to the nearest percent. For example, 2,350 of 10,000 bytes gives 23.5,
                // which rounds to 24. That is not a multiple of ten, so it is dropped below.
                // callback.onProgress therefore fires at most once for each of 0, 10, ..., 100.
                int percent = Math.round(currentSize * 100f / totalSize);
                // onStart is not a one-shot signal. For example, events at 3% and 6% each call it
                // again, and it stops only once a multiple of ten (possibly 0) has been stored in
                // lastPercent.
                if (lastPercent < 0) {
                    if (callback != null) {
                        callback.onStart();
                    }
                }
                if (percent == lastPercent) {
                    return;
                }
                if (percent % 10 != 0) {
                    return;
                }
                lastPercent = percent;
                AppConstants.logError("PutObject", percent + "%"
                        + ", currentSize: " + currentSize
                        + " totalSize: " + totalSize
                );

                if (callback != null) {
                    callback.onProgress(percent, currentSize, totalSize);
                }
            }
        });
        // 设置重试回调
        put.setRetryCallback(() -> onRetryRequest(callback));
        return put;
    }

    /**
     * 同步方式上传。
     */
    public static PutObjectResult putObject(Context context, @NonNull OssCredential token, String file, byte[] bytes, @NonNull String objectKey, Map<String, String> metadata, UploadCallback callback) {
        // Blocking upload that builds a fresh OSSClient with an StsTokenProvider for each call.
        // Any failure is turned into a null return after onFailure is called. On success, the
        // callback only ever sees onStart, onProgress and onRetry.
        try {
            OSS oss = new OSSClient(context, token.getOssEndpoint(), new StsTokenProvider(token), null);
            PutObjectRequest put = createPutRequest(file, bytes, objectKey, callback);
            // User metadata is attached only when the map has entries. Null and empty maps both
            // upload without a metadata header.
            if (metadata != null && !metadata.isEmpty()) {
                ObjectMetadata h = new ObjectMetadata();
                h.setUserMetadata(metadata);
                put.setMetadata(h);
            }
            // Blocks the calling thread until the SDK finishes, including its own retries.
            return oss.putObject(put);
        } catch (ClientException e) {
            AppLogger.logErrorWithTrace(TAG, "oss upload", e);
            // 本地异常
            if (callback != null) {
                callback.onFailure(e, null);
            }
        } catch (ServiceException e) {
            // 服务异常
            AppLogger.logErrorWithTrace(TAG, "oss upload", e);
            if (callback != null) {
                callback.onFailure(null, e);
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "oss upload", e);
            if (callback != null) {
                callback.onFailure(null, null);
            }
        }
        return null;
    }

    /**
     * Variant of putObject that signs with a plain access key and secret instead of an STS token,
     * and uploads from a file path into a caller-named bucket. It sends no metadata, and its
     * progress throttling repeats the logic in createPutRequest.
     */
    public static PutObjectResult putObjectWithAkSk(Context context, @NonNull String key, @NonNull String secretKey,
                                                    @NonNull String ossEndpoint, @NonNull String BUCKET,
                                                    String filePath,
                                                    @NonNull String objectKey, UploadCallback callback) {
        try {
            OSS oss = new OSSClient(context, ossEndpoint, new OSSPlainTextAKSKCredentialProvider(key, secretKey), null);
            // 构造上传请求
            PutObjectRequest put = new PutObjectRequest(BUCKET, objectKey, filePath);
            // 传入进度回调方法
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                // Same ten-percent throttling and repeated onStart behaviour as the listener in
                // createPutRequest.
                private int lastPercent = -1;

                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    if (currentSize <= 0 || totalSize <= 0) {
                        return;
                    }
                    int percent = Math.round(currentSize * 100f / totalSize);
                    if (lastPercent < 0) {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }
                    if (percent == lastPercent) {
                        return;
                    }
                    if (percent % 10 != 0) {
                        return;
                    }
                    lastPercent = percent;
                    AppConstants.logError("PutObject", percent + "%"
                            + ", currentSize: " + currentSize
                            + " totalSize: " + totalSize
                    );

                    if (callback != null) {
                        callback.onProgress(percent, currentSize, totalSize);
                    }
                }
            });
            // 设置重试回调
            put.setRetryCallback(() -> onRetryUpload(callback));
            return oss.putObject(put);
        } catch (ClientException e) {
            AppLogger.logErrorWithTrace(TAG, "oss upload", e);
            // 本地异常
            if (callback != null) {
                callback.onFailure(e, null);
            }
        } catch (ServiceException e) {
            // 服务异常
            AppLogger.logErrorWithTrace(TAG, "oss upload", e);
            if (callback != null) {
                callback.onFailure(null, e);
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "oss upload", e);
            if (callback != null) {
                callback.onFailure(null, null);
            }
        }
        return null;
    }

    /**
     * Retry hook for putObjectWithAkSk; it behaves exactly like onRetryRequest.
     */
    private static void onRetryUpload(UploadCallback callback) {
        AppConstants.logError("PutObject", "retry");
        if (callback != null) {
            callback.onRetry();
        }
    }

    /**
     * Retry hook installed by createPutRequest, and so used by putObject and uploadAsync.
     */
    private static void onRetryRequest(UploadCallback callback) {
        AppConstants.logError("PutObject", "retry");
        if (callback != null) {
            callback.onRetry();
        }
    }

    /**
     * 异步方式上传文件。
     */
    public OSSAsyncTask uploadAsync(Context context, @NonNull OssCredential token, String subPath, @NonNull String file, UploadCallback callback) {
        // Non-blocking upload of an image file. The key always takes an image extension, because
        // isVideo is passed as false. The returned task lets the caller cancel or wait, and
        // results arrive through createUploadCallback. When the request cannot even be set up,
        // this returns null and calls onFailure(null, null).
        try {
            String objectKey = buildMediaKey(token.getOssObject(), subPath, file, false);
            return new OSSClient(context, token.getOssEndpoint(), new StsTokenProvider(token), null)
                    .asyncPutObject(createPutRequest(file, null, objectKey, callback),
                            createUploadCallback(callback, token, objectKey));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(null, null);
            }
            return null;
        }
    }

    /**
     * Gives the SDK a fixed STS credential. It never refreshes, so once expireTime passes, the
     * uploads fail until a new OssCredential is fetched.
     */
    public static class StsTokenProvider extends OSSStsTokenCredentialProvider {
        private long expireTime;

        public StsTokenProvider(@NonNull OssCredential token) {
            // Whitespace is trimmed from each field, because stray spaces around the key or token
            // would change the request signature. Each of the three getters must return non-null,
            // or the constructor throws.
            super(token.getAccessKeyId().trim(), token.getAccessKeySecret().trim(), token.getSecurityToken().trim());
            // Epoch seconds, filled in by requestTokenByType or requestUploadToken from the
            // credential's expiration string.
            this.expireTime = token.timestamp;
        }

        @Override
        public OSSFederationToken getFederationToken() {
            // Rebuilds the token from the trimmed values held by the parent provider, together
            // with the stored expiry.
            return new OSSFederationToken(getAccessKeyId(), getSecretKeyId(), getSecurityToken(), expireTime);
        }
    }

    /**
     * Unlike StsTokenProvider, this asks the backend for a new credential each time the SDK calls
     * getFederationToken. The token field keeps only the most recent result.
     */
    public static class FederationTokenProvider extends OSSFederationCredentialProvider {
        private String accessKeyId;
        private String secretKey;
        private OssCredential token;

        public FederationTokenProvider(@NonNull String accessKeyId, @NonNull String secretKey) {
            this.accessKeyId = accessKeyId;
            this.secretKey = secretKey;
        }

        @Override
        public OSSFederationToken getFederationToken() throws ClientException {
            try {
                // The second constructor argument is sent by requestUploadToken as the applytype
                // parameter. Any failure, including a null result, reaches the SDK as a
                // ClientException.
                token = UploadHelper.fetchUploadToken(accessKeyId, secretKey);
                if (token == null) {
                    throw new ClientException("出错了!");
                }
                return new OSSFederationToken(token.getAccessKeyId(), token.getAccessKeySecret(), token.getSecurityToken(), token.timestamp);
            } catch (Exception e) {
                throw new ClientException(e);
            }
        }
    }


    /**
     * Parses an expiration such as "1970-01-01T00:01:40" as UTC and returns epoch seconds, 100 in
     * that case. Any text after the seconds is ignored by SimpleDateFormat.parse. If parsing
     * fails, it returns the skew-corrected current time plus 30 seconds, so isTokenExpired sees
     * such a token as already inside its five-minute margin.
     */
    private static long parseExpiryChinese(String expiry) {
        long timestamp = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINESE);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            timestamp = df.parse(expiry).getTime() / 1000;
        } catch (java.text.ParseException e) {
            if (OSSLog.isEnableLog()) {
                e.printStackTrace();
            }
            // DateUtil corrects for the measured clock offset to the server, so the fallback lines
            // up with the server's notion of now.
            long currentTimeStamp = DateUtil.getFixedSkewedTimeMillis() / 1000;
            timestamp = currentTimeStamp + 30;
        }
        return timestamp;

    }

    /**
     * Same as parseExpiryChinese apart from the locale. The numeric pattern parses identically
     * under both locales.
     */
    private static long parseExpiryChina(String expiry) {
        long timestamp = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            timestamp = df.parse(expiry).getTime() / 1000;
        } catch (java.text.ParseException e) {
            if (OSSLog.isEnableLog()) {
                e.printStackTrace();
            }
            long currentTimeStamp = DateUtil.getFixedSkewedTimeMillis() / 1000;
            timestamp = currentTimeStamp + 30;
        }
        return timestamp;

    }

    /**
     * 获取图片文件的后缀名
     * @return 如 .jpg, .png, .gif
     */
    @NonNull
    public static String guessImageExtension(String file) {
        // Null or empty paths get ".jpg" straight away, without touching the file system.
        if (file == null || file.isEmpty()) {
            return ".jpg";
        }
        // 方法1：尝试读取图片头信息
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the header is read to fill outMimeType, so no
            // pixel memory is allocated even for large images.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1; // 不缩放
            BitmapFactory.decodeFile(file, options);
            
            String mimeType = options.outMimeType;
            if (mimeType == null) {
                mimeType = "";
            }
            // A null MIME type is mapped to "" first, because switching on a null String throws.
            // Both HEIC and HEIF types map to ".heic".
            switch (mimeType) {
                case "image/jpeg":
                case "image/jpg":
                    return ".jpg";
                case "image/png":
                    return ".png";
                case "image/gif":
                    return ".gif";
                case "image/webp":
                    return ".webp";
                case "image/heic":
                case "image/heif":
                    return ".heic";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 方法2：如果已有明确的扩展名，使用它（除非无效）
        int dotIndex = file.lastIndexOf('.');
        if (dotIndex > 0) {
            String ext = file.substring(dotIndex + 1);
            // Accepts 1 to 5 characters after the last dot. A dot at index 0 or no dot at all
            // falls through to ".jpg".
            if (!ext.isEmpty() && ext.length() <= 5) {
                return "." + ext;
            }
        }

        // 默认返回 .jpg
        return ".jpg";
    }

    /**
     * Blocking request for an STS credential of the given type, signed with the current user id
     * through DataHelper.createParams. It returns null when nobody is logged in, when the network
     * is down, when the body or its data is missing, or on any exception. Because it uses
     * execute(), it must not be called on the main thread.
     */
    public static OssCredential requestTokenByType(@NonNull String applyType) {
        String userToken = Account.getUserId();
        if (TextUtils.isEmpty(userToken)) {
            return null;
        }
        if (!BApp.isNetworkAvailable()) {
            return null;
        }
        try {
            // A new Retrofit instance is built on every call, sharing only the OkHttp client.
            ApiService api = new Retrofit.Builder().baseUrl("https://api.upload-service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);

            Map<String, Object> tokenMap = DataHelper.createParams(userToken);
            tokenMap.put("applytype", applyType);
            Response<ResultData<OssCredential>> response = api.getStsToken(tokenMap).execute();
            if (response == null) {
                return null;
            }
            ResultData<OssCredential> resultData = response.body();
            if (resultData != null && resultData.data != null) {
                // The expiration string is converted once here, so later code such as
                // isTokenExpired and StsTokenProvider can compare plain epoch seconds.
                resultData.data.timestamp = parseExpiryChina(resultData.data.getExpiration());
                return resultData.data;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 从API获取OSS上传凭证
     */
    private static OssCredential requestUploadToken(@NonNull String accessKeyId, @NonNull String secretKey) {

        // Stricter than requestTokenByType: it also requires a successful HTTP status and a body
        // whose isSuccess() is true before it trusts the data.
        if (TextUtils.isEmpty(accessKeyId)) {
            return null;
        }
        if (!BApp.isNetworkAvailable()) {
            return null;
        }
        try {
            ApiService api = new Retrofit.Builder().baseUrl("https://api.upload-service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);

            Map<String, Object> tokenMap = DataHelper.createParams(accessKeyId);
            // The value received as secretKey goes out as the applytype field, and accessKeyId is
            // used in place of the user token.
            tokenMap.put("applytype", secretKey);
            Response<ResultData<OssCredential>> response = api.getStsToken(tokenMap).execute();
            if (response == null || !response.isSuccessful()) {
                return null;
            }
            ResultData<OssCredential> resultData = response.body();
            if (resultData != null && resultData.isSuccess() && resultData.data != null) {
                resultData.data.timestamp = parseExpiryChina(resultData.data.getExpiration());
                return resultData.data;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 调用API，提交已上传的OSS文件。
     *
     * @return API 返回
     */
    public static ResultData<ResUploadImage> fetchUploadedImage(@NonNull String workNo, @NonNull String ossFile, @NonNull String flag) {
        // Tells the backend that an object is already stored in OSS, sending the work number, the
        // object key and the flag. This call blocks as well. It returns null on empty arguments,
        // when logged out, when offline, or on any exception. Otherwise it returns the body as is,
        // which may itself be null for a non-2xx response.
        if (TextUtils.isEmpty(workNo) || TextUtils.isEmpty(ossFile) || TextUtils.isEmpty(flag)) {
            return null;
        }
        String userToken = Account.getUserId();
        if (TextUtils.isEmpty(userToken)) {
            return null;
        }
        if (!BApp.isNetworkAvailable()) {
            return null;
        }
        try {
            EcardApiService api = new Retrofit.Builder().baseUrl("https://api.upload-service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(EcardApiService.class);

            Map<String, Object> tokenMap = DataHelper.createParams(userToken);

            if (!TextUtils.isEmpty(flag)) {
                tokenMap.put("flag", flag);
            }
            tokenMap.put("ossfile", ossFile);
            tokenMap.put("workno", workNo);
            Response<ResultData<ResUploadImage>> response = api.UploadCallBack(tokenMap).execute();
            if (response == null) {
                return null;
            }
            return response.body();

        } catch (Exception e) {
            AppLogger.printThrowable(e);
            return null;
        }
    }

    // 检查Token是否即将过期或已过期
    public static boolean isTokenExpired(OssCredential token) {
        //超时或者5分钟内到期
        return token == null ||
                (DateUtil.getFixedSkewedTimeMillis() / 1000) > (token.timestamp - 300)
                || token.isIncomplete();
    }

    /**
     * Convenience form of uploadImageBean without metadata or a sub-path. It blocks the calling
     * thread and fills in bean on success.
     */
    @NonNull
    public static BaseResult uploadImage(@NonNull Context context, @NonNull OssCredential token, ImageBean bean) {
        return uploadImageBean(context, token, null, null, bean);
    }

    @NonNull
    public static BaseResult uploadImageBean(@NonNull Context context, @NonNull OssCredential token, Map<String, String> metadata, String subPath, ImageBean bean) {
        // Only a local file that exists can be uploaded; a bean that carries only remote pic URLs
        // is rejected.
        String file = bean.file;
        if (TextUtils.isEmpty(file) || !new File(file).exists()) {
            return new BaseResult(1, "找不到图片文件!");
        }
        // The check uses a five-minute margin: with timestamp 1000, a skew-corrected now of 701
        // counts as expired and 700 does not. Null or incomplete tokens also fail here, before any
        // network work.
        if (isTokenExpired(token)) {
            return new BaseResult(1, "获取令牌出错!");
        }
        // The extension follows bean.isVideo, so a video bean gets ".mp4" whatever its file is
        // called.
        String objectKey = buildMediaKey(token.getOssObject(), subPath, file, bean.isVideo);
        // The callback is null, so this path reports no progress and signals the result only
        // through the returned value.
        OSSResult result = putObject(context, token, file, null, objectKey, metadata, null);
        if (result == null) {
            return new BaseResult(1, "出错了!");
        }
        // Any 2xx status counts as stored. The bean is changed only in this branch, so a failed
        // upload leaves ossKey and pic as they were.
        if (result.getStatusCode() >= 200 && result.getStatusCode() < 300) {
            bean.ossKey = objectKey;
            // 上传成功之后,smallpic和pic都设置为同一地址
            bean.pic = bean.smallpic = token.getOssEndpoint() + "/" + objectKey;
            return new BaseResult(0, "成功!");
        } else {
            return new BaseResult(1, "出错了!");
        }
    }

    /**
     * Blocking upload of in-memory bytes. The key always ends in ".jpg", because buildMediaKey
     * receives a null file. On success, the BaseResult message carries the object key rather than
     * readable text, so callers must check the code before using it.
     */
    @NonNull
    public static BaseResult uploadBytes(@NonNull Context context, @NonNull OssCredential token, Map<String, String> metadata, String subPath, byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return new BaseResult(1, "数据为空!");
        }
        if (isTokenExpired(token)) {
            return new BaseResult(1, "获取令牌出错!");
        }
        String objectKey = buildMediaKey(token.getOssObject(), subPath, null, false);
        OSSResult result = putObject(context, token, null, bytes, objectKey, metadata, null);
        if (result == null) {
            return new BaseResult(1, "出错了!");
        }
        if (result.getStatusCode() >= 200 && result.getStatusCode() < 300) {
            String url = token.getOssEndpoint() + "/" + objectKey;
            AppLogger.logDebug(TAG, "oss:" + url);
            // Code 0 marks success. The full URL is only logged, so callers rebuild it from the
            // endpoint and key if they need it.
            return new BaseResult(0, objectKey);
        } else {
            return new BaseResult(1, "出错了!");
        }
    }

    /**
     * An image (or video) at some stage of upload. file is the local source, ossKey is set once
     * uploadImageBean succeeds, and pic and smallpic then point at the stored object.
     */
    public static class ImageBean extends ResUploadImage implements ImagesAdapter.ImageSource {
        public String file; //图片文件路径
        public String ossKey; //上传后的OSS key
        public boolean isVideo;
        public ImageBean(String file) {
            this.file = file;
        }
        public ImageBean() {
        }
        /**
         * Copies only the id and both URLs. file stays null, so getPath falls back to the remote
         * URLs.
         */
        public ImageBean(ResUploadImage data) {
            photoid = data.photoid;
            pic = data.pic;
            smallpic = data.smallpic;
        }

        @Override
        public String toString() {
            return "ImageBean{" +
                    "file='" + file + '\'' +
                    ", ossKey='" + ossKey + '\'' +
                    ", pic='" + pic + '\'' +
                    '}';
        }

        /**
         * Prefers the local file, then smallpic, then pic. A bean with none of them returns null.
         */
        @Override
        public String getPath() {
            if (TextUtils.isEmpty(file)) {
                if (TextUtils.isEmpty(smallpic)) {
                    return pic;
                }
                return smallpic;
            }
            return file;
        }

        /**
         * Clears every field this class and the copying constructor set, so the bean can be reused
         * for a new pick.
         */
        public void reset() {
            photoid = 0;
            file = null;
            smallpic = null;
            pic = null;
            ossKey = null;
            isVideo = false;
        }
    }

    /**
     * Blocking: uploads the local file under a random key with fixed key credentials, bucket and
     * endpoint. Only when the store returns 2xx does it start the segmentation request. Nothing is
     * returned, and failures are only logged.
     */
    public static void uploadMatting(Context context, String filePath) {
        // Ten random characters keep repeated uploads from overwriting one another. The ".jpg"
        // suffix is fixed whatever the file's real format is.
        String objectKey = "matting/" + AppUtils.randomString(10) + ".jpg";
        OSSResult result = putObjectWithAkSk(context, "", "",
                "https://" + "oss-cn-shanghai.aliyuncs.com",
                "a03", filePath, objectKey, new UploadCallback() {
                    @Override
                    public void onStart() {
                        AppLogger.logDebug(TAG, "onStart：" + filePath);
                    }

                    @Override
                    public void onSuccess(OssCredential token, String objectKey) {
                        AppLogger.logDebug(TAG, "上传成功：" + objectKey);
                    }

                    @Override
                    public void onProgress(int progress, long currentSize, long totalSize) {
                    }

                    @Override
                    public void onFailure(ClientException clientExcepion, ServiceException serviceException) {
                        AppLogger.logDebug(TAG, "上传失败：" + filePath);
                    }

                    @Override
                    public void onRetry() {
                        AppLogger.logDebug(TAG, "onRetry：" + filePath);
                    }
                });
        // Success is judged from the returned status code, because putObjectWithAkSk never calls
        // onSuccess.
        if (result == null) {
            AppLogger.logDebug(TAG, "出错了!");
        } else if (result.getStatusCode() >= 200 && result.getStatusCode() < 300) {
            try {
                // The public object URL is built from the same bucket and endpoint host used for
                // the upload, so the segmentation service can fetch the image by URL.
                String imageUrl = "https://a03.oss-cn-shanghai.aliyuncs.com/" + objectKey;
                callSegmentApi("", "", imageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppLogger.logDebug(TAG, "出错了!");
        }
    }

    /**
     * Builds a signed GET request. The common parameters are sorted by name, each name and value
     * is percent-encoded, the pairs are joined with "&", and the result is HMAC-SHA1 signed with
     * the secret plus "&". The request is then sent asynchronously, so this method returns before
     * any response arrives. It throws if encoding or signing fails.
     */
    public static void callSegmentApi(@NonNull String ak, @NonNull String sk, @NonNull String imageUrl) throws Exception {
        Map<String, Object> head = new HashMap<>();

        // 公共参数
        head.put("Action", "SegmentBody");
        head.put("ImageURL", imageUrl);
        head.put("Format", "JSON");
        head.put("AccessKeyId", ak); // 阿里云RAM用户AccessKey ID
        head.put("SignatureMethod", "HMAC-SHA1");
        head.put("SignatureNonce", UUID.randomUUID().toString());
        head.put("SignatureVersion", "1.0");
        head.put("Timestamp", TimeUtil.utcTimestamp());
        head.put("Version", "2019-12-30");

        // 生成CanonicalizedQueryString（按参数名排序并URL编码）
        TreeMap<String, Object> sortedParams = new TreeMap<>(head);
        // The TreeMap orders names by String compareTo, so upper-case names sort before lower-case
        // ones. The signed string depends on this exact order.
        Iterator<String> it = sortedParams.keySet().iterator();
        StringBuilder query = new StringBuilder();

        while (it.hasNext()) {
            String key = it.next();
            // Every value is cast to String, so any non-String value placed in head would throw
            // ClassCastException here.
            query.append("&")
                    .append(urlEncode(key))
                    .append("=")
                    .append(urlEncode((String) head.get(key)));
        }
        query = new StringBuilder(query.substring(1)); // 去掉初始的&


        String canonicalizedQueryString = query.toString();
        // The query is encoded a second time as a whole. For example,
        // "Action=SegmentBody&Format=JSON" becomes "Action%3DSegmentBody%26Format%3DJSON",
        // preceded by "GET&%2F&".
        String stringToSign = "GET&" + urlEncode("/") + "&" + urlEncode(canonicalizedQueryString);
        // The key is the secret with "&" appended, as the signing method requires.
        String signature = SignUtil.hmacSha1(stringToSign, sk + "&");
        // Signature is added only after signing, so it is sent with the request but is not part of
        // the string that was signed.
        head.put("Signature", signature);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://imageseg.cn-shanghai.aliyuncs.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        // Both methods of ImageSegApi carry an absolute URL, which replaces the base URL set
        // above.
        ImageSegApi api = retrofit.create(ImageSegApi.class);

        // enqueue runs the call on OkHttp's threads and delivers the callbacks on Android's main
        // thread.
        api.getSegment(head).enqueue(new Callback<SegmentResponse>() {
            @Override
            public void onResponse(@NonNull Call<SegmentResponse> call, @NonNull Response<SegmentResponse> response) {
                try {
                    // The body is null for non-2xx responses; no exception is raised in that case.
                    SegmentResponse model = response.body();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<SegmentResponse> call, @NonNull Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Turns URLEncoder's form encoding into RFC 3986 style. For example, "a b*~" becomes "a+b*%7E"
     * and then "a%20b%2A~". A literal "+" in the input was already encoded as "%2B", so replacing
     * "+" only affects encoded spaces.
     */
    public static String urlEncode(String input) throws Exception {
        return URLEncoder.encode(input, "UTF-8")
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~");
    }

    /**
     * Both methods send the same parameter map: postSegment as form fields and getSegment as query
     * parameters. callSegmentApi uses the GET form.
     */
    public interface ImageSegApi {
        @FormUrlEncoded
        @POST("https://imageseg.cn-shanghai.aliyuncs.com/")
        Call<SegmentResponse> postSegment(@FieldMap Map<String, Object> head);

        @GET("https://imageseg.cn-shanghai.aliyuncs.com/")
        Call<SegmentResponse> getSegment(@QueryMap Map<String, Object> head);
    }


    public static class SegmentResponse {
        @SerializedName("RequestId")
        public String requestId;

        @SerializedName("HostId")
        public String hostId;

        @SerializedName("Code")
        public String code;

        @SerializedName("Message")
        public String message;

        @SerializedName("Data")
        public SegmentData data;

        /**
         * Holds only the result URL; any other fields in the Data object are dropped during
         * parsing.
         */
        public static class SegmentData {

            @SerializedName("ImageURL")
            public String imageUrl;


        }
    }
}
