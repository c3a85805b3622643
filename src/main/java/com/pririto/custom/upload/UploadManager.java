/*
 * Keeps one cached OSS upload credential per upload category in static fields and uploads images
 * with them. Each upload method first refreshes its category's credential, asking UploadHelper for
 * a new one only when the cached one is reported expired, and then hands the credential to
 * UploadHelper. refreshTokens can fill the cache ahead of time on a background thread, and drops
 * four of the cached credentials when the signed-in account changes. uploadImage picks the
 * category from the upload type, stores the image, then asks the server for the photo record and
 * wraps its id and URLs in an Asset.
 */
package com.pririto.custom.upload;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.common.OSSLog;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.OssCredential;
import com.pririto.custom.define.AppLogger;

import com.pririto.custom.config.FeatureFlags;

import java.util.HashMap;

/**
 * 云存储操作管理类
 */
public class UploadManager {
    /**
     * Cached credentials, replaced by the refresh methods and read by the matching upload methods;
     * null until first obtained, or after an account change clears them.
     */
    public static OssCredential tuwenToken;
    public static OssCredential musicAlbumToken;
    public static OssCredential mvAlbumToken;
    public static OssCredential textAlbumToken;
    public static OssCredential tempToken;
    public static OssCredential videoPicToken;
    /**
     * The account the cached credentials were issued for; compared with Account.getUserId to
     * detect a switch.
     */
    public static String cachedAccountId;

    /**
     * 按类型异步刷新上传凭证。账号变化时清除已缓存的凭证。
     */
    public static void refreshTokens(String uploadType) {
        final String accountId = Account.getUserId();
        // A first call or a changed account clears the tuwen, music, MV and text credentials;
        // tempToken and videoPicToken are left as they are.
        if (cachedAccountId == null || !cachedAccountId.equals(accountId)) {
            // 清除
            tuwenToken = null;
            musicAlbumToken = null;
            mvAlbumToken = null;
            textAlbumToken = null;
            cachedAccountId = accountId;
        }

        try {
            // Only the account check runs on the caller's thread; each call starts a new thread
            // for the requests, and a null type skips them.
            if (uploadType != null) {
                // 多线程异步执行上传凭证的申请操作
                new Thread(() -> refreshByType(uploadType)).start();
            }
        } catch (Exception e) {
            AppLogger.printThrowable( e);
        }
    }

    private static void refreshByType(String uploadType) {
        // Type names not listed here refresh nothing; refreshTokens never passes null, which a
        // string switch would reject with an exception.
        switch (uploadType) {
            case "tuwen":
                refreshTempToken();
                refreshTuwenToken();
                refreshVideoPicToken();
                break;
            case "mvalbum":
                refreshMvAlbumToken();
                break;
            case "textalbum":
                refreshTempToken();
                refreshTextAlbumToken();
                break;
            case "temp":
                refreshTempToken();
                break;
            case "videopic":
                refreshVideoPicToken();
                break;
            // all refreshes each of the six credentials.
            case "all":
                refreshTuwenToken();
                refreshMusicAlbumToken();
                refreshTextAlbumToken();
                refreshMvAlbumToken();
                refreshTempToken();
                refreshVideoPicToken();
                break;
        }
    }

    /**
     * 刷新图文凭证
     */
    private static void refreshTuwenToken() {
        // A request is made only when UploadHelper judges the cached credential expired, so
        // repeated calls reuse a valid one.
        if (UploadHelper.isTokenExpired(tuwenToken)) {
            if (tuwenToken != null) OSSLog.logDebug("token expired: " + tuwenToken.timestamp);
            // While FeatureFlags.isHuodongEnabled is true, the huodong credential type is
            // requested instead, but the result is still stored in tuwenToken.
            tuwenToken = UploadHelper.requestTokenByType(FeatureFlags.isHuodongEnabled() ? "huodong" : "tuwen");
        }
    }

    /**
     * 刷新音乐相册凭证
     */
    private static void refreshMusicAlbumToken() {
        if (UploadHelper.isTokenExpired(musicAlbumToken)) {
            if (musicAlbumToken != null) OSSLog.logDebug("token expired: " + musicAlbumToken.timestamp);
            musicAlbumToken = UploadHelper.requestTokenByType("musicalbum");
        }
    }

    /**
     * 刷新MV相册凭证
     */
    private static void refreshMvAlbumToken() {
        if (UploadHelper.isTokenExpired(mvAlbumToken)) {
            if (mvAlbumToken != null) OSSLog.logDebug("token expired: " + mvAlbumToken.timestamp);
            mvAlbumToken = UploadHelper.requestTokenByType("mvalbum");
        }
    }

    /**
     * 刷新Temp凭证
     */
    private static void refreshTempToken() {
        if (UploadHelper.isTokenExpired(tempToken)) {
            if (tempToken != null) OSSLog.logDebug("token expired: " + tempToken.timestamp);
            tempToken = UploadHelper.requestTokenByType("temp");
        }
    }

    /**
     * 刷新文字相册凭证
     */
    private static void refreshTextAlbumToken() {
        if (UploadHelper.isTokenExpired(textAlbumToken)) {
            if (textAlbumToken != null) OSSLog.logDebug("token expired: " + textAlbumToken.timestamp);
            textAlbumToken = UploadHelper.requestTokenByType("textalbum");
        }
    }

    /**
     * 刷新视频截图凭证
     */
    private static void refreshVideoPicToken() {
        if (UploadHelper.isTokenExpired(videoPicToken)) {
            if (videoPicToken != null) OSSLog.logDebug("token expired: " + videoPicToken.timestamp);
            videoPicToken = UploadHelper.requestTokenByType("videopic");
        }
    }

    public static ResultData<Asset> uploadImage(@NonNull Context context, @NonNull String baseUrl,
                                                @NonNull String workNo, @NonNull String uploadType, @NonNull String mood) {
        UploadHelper.ImageBean upload = new UploadHelper.ImageBean(baseUrl);

        BaseResult rc;
        switch (uploadType) {
            case "tuwen":
                // For tuwen, only the work_photo mood uses the tuwen credential; any other mood
                // uploads with the temp credential.
                if ("work_photo".equals(mood)) {
                    rc = uploadTuwenWorkImage(context, upload);
                } else {
                    rc = uploadTempImage(context, upload);
                }
                break;
            case "musicalbum":
                rc = uploadMusicAlbumImage(context, upload);
                break;
            case "mvalbum":
                rc = uploadMvAlbumImage(context, upload);
                break;
            case "textalbum":
                rc = uploadTextAlbumImage(context, upload);
                break;
            default:
                // Unknown upload types return null without uploading anything.
                return null;
        }

        // A reported success with no ossKey on the bean still counts as failure, since the key is
        // needed to look up the record.
        if(!rc.isSuccess() || TextUtils.isEmpty(upload.ossKey)) {
            return null; // 云存储失败
        }

        ResultData<ResUploadImage> uploaded
                = UploadHelper.fetchUploadedImage(workNo, upload.ossKey, mood);

        // The lookup is retried exactly once when the first reply is missing, failed, or lacks a
        // positive photoid; the retry must pass both checks.
        if(uploaded == null || !uploaded.isSuccess()
                || uploaded.data == null || uploaded.data.photoid<=0) {
            uploaded = UploadHelper.fetchUploadedImage(workNo, upload.ossKey, mood);
            if(uploaded == null || !uploaded.isSuccess()) {
                return null; // 获取图片信息失败
            }
            if(uploaded.data == null || uploaded.data.photoid <= 0) {
                return null; // 图片信息无效
            }
        }

        upload.photoid = uploaded.data.photoid;
        upload.smallpic = uploaded.data.smallpic;
        upload.pic = uploaded.data.pic;

        ResultData<Asset> result = new ResultData<>();
        result.result = 0;
        result.resultdesc = "成功";

        // The Asset is built with null and zero constructor arguments and filled only with the
        // remote URLs and the photo id as text.
        result.data = new Asset(null, 0, 0);
        result.data.setSmallpic(upload.smallpic);
        result.data.setPic(upload.pic);
        result.data.setPhotoid(String.valueOf(upload.photoid));
        return result;
    }

    public static BaseResult uploadTuwenWorkImage(@NonNull Context context, UploadHelper.ImageBean upload) {
        refreshTuwenToken();
        return UploadHelper.uploadImage(context, tuwenToken, upload);
    }

    public static BaseResult uploadTempImage(@NonNull Context context, UploadHelper.ImageBean upload) {
        refreshTempToken();
        return UploadHelper.uploadImage(context, tempToken, upload);
    }

    /**
     * Same steps as uploadTempImage: refresh the temp credential, then upload with it.
     */
    public static BaseResult uploadTempImageFallback(@NonNull Context context, UploadHelper.ImageBean upload) {
        refreshTempToken();
        return UploadHelper.uploadImage(context, tempToken, upload);
    }

    /**
     * 音乐相册上传
     */
    public static BaseResult uploadMusicAlbumImage(@NonNull Context context, UploadHelper.ImageBean upload) {
        refreshMusicAlbumToken();
        return UploadHelper.uploadImage(context, musicAlbumToken, upload);
    }

    /**
     * MV相册上传
     */
    public static BaseResult uploadMvAlbumImage(@NonNull Context context, UploadHelper.ImageBean upload) {
        refreshMvAlbumToken();
        return UploadHelper.uploadImage(context, mvAlbumToken, upload);
    }

    /**
     * 文字相册上传
     */
    public static BaseResult uploadTextAlbumImage(@NonNull Context context, UploadHelper.ImageBean upload) {
        refreshTextAlbumToken();
        return UploadHelper.uploadImage(context, textAlbumToken, upload);
    }

    public static BaseResult uploadVideoPic(@NonNull Context context,
                                            byte[] bitmapBuffer,
                                            @NonNull String workNo,
                                            @NonNull String videoUrl) {
        refreshVideoPicToken();

        // The x-oss-meta- prefix makes these entries OSS user metadata on the object: work number,
        // video URL, client type 1 and the app version code.
        HashMap<String, String> tags = new HashMap<>();
        tags.put("x-oss-meta-workno", workNo);
        tags.put("x-oss-meta-videourl", videoUrl);
        tags.put("x-oss-meta-clienttype", "1");
        tags.put("x-oss-meta-clientversion", String.valueOf(BApp.getAppVersionCode()));

        return UploadHelper.uploadBytes(context, videoPicToken, tags, null, bitmapBuffer);
    }
}
