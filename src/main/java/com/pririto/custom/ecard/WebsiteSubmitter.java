/*
 * Uploads a card's new company photos to OSS and sends its company and product introductions,
 * company phone, address and photo ids to the server, on a background thread. submit clears the
 * credential when the account changes, starts a WebsiteSubmitThread running runSubmit and returns
 * a handle that sets the thread's cancel flag. A single credential of type "guanwang" serves every
 * upload. The static token and lastAccount are read and written inside blocks synchronized on the
 * class. refreshToken keeps a newly fetched credential only if the account did not change while it
 * was being fetched.
 */
package com.pririto.custom.ecard;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.common.OSSLog;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.OssCredential;
import com.pririto.custom.server.EcardApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.upload.UploadHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 官网提交到服务器
 */
public class WebsiteSubmitter {

    /**
     * Input for one submit. There is no front or back image here, so only the photos in images are
     * uploaded.
     */
    public static class WebsiteSubmitParams {
        public String account;
        public String cardId;
        public final ArrayList<UploadHelper.ImageBean> images = new ArrayList<>();
        public final WebsiteInfo info = new WebsiteInfo();

        /**
         * With a null detail it clears images and info but keeps account and cardId. Photos are
         * appended, and the four content fields are read only when the content list exists.
         */
        public void fillFrom(ECard detail) {
            if (null == detail) {
                images.clear();
                info.clear();
                return;
            }

            cardId = detail.getWorkno();

            if (detail.getPhotoList() != null) {
                for (ResUploadImage resImage : detail.getPhotoList()) {
                    images.add(new UploadHelper.ImageBean(resImage));
                }
            }

            if (detail.getContentList() != null) {
                info.companyIntro = detail.getContent("companyintro");
                info.prodIntro = detail.getContent("prodintro");
                info.companyTel = detail.getContent("companytel");
                info.companyAddr = detail.getContent("companyaddr");
            }
        }
    }

    /**
     * Holder for the four company text fields; sendSubmit sends each as a content item even when
     * it is null.
     */
    public static class WebsiteInfo {
        public String companyIntro;
        public String prodIntro;
        public String companyTel;
        public String companyAddr;

        void clear() {
            this.companyIntro = null;
            this.prodIntro = null;
            this.companyTel = null;
            this.companyAddr = null;
        }

        void copyFrom(WebsiteInfo info) {
            if (null == info) {
                clear();
                return;
            }

            this.companyIntro = info.companyIntro;
            this.prodIntro = info.prodIntro;
            this.companyTel = info.companyTel;
            this.companyAddr = info.companyAddr;
        }
    }

    /**
     * Carries the cancel flag; only isCancelled in this class reads it, on the current thread.
     */
    public static class WebsiteSubmitThread extends Thread {
        private volatile boolean cancelled;

        WebsiteSubmitThread(Runnable runnable) {
            super(runnable);
        }

        @Override
        public void run() {
            super.run();
        }

        static void setCancelled(WebsiteSubmitThread thread, boolean cancelled) {
            thread.cancelled = cancelled;
        }
    }

    public static class WebsiteSubmitHandle {
        private WebsiteSubmitThread thread;
        private final Object lock = new Object();

        public WebsiteSubmitHandle(WebsiteSubmitThread thread) {
            this.thread = thread;
        }

        /**
         * Sets the flag and waits up to 2000 ms for the worker to end, blocking the caller at most
         * that long. Returns at once if there is no thread, it is already interrupted or it has
         * ended.
         */
        public void cancel() {
            synchronized (lock) {
                WebsiteSubmitThread t = thread;
                if (t == null) return;
                if (t.isInterrupted() || !t.isAlive()) return;
                WebsiteSubmitThread.setCancelled(t, true);
                try {
                    t.join(2 * 1000);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                try {
                    if (!t.isInterrupted() && t.isAlive()) {
                        t.isInterrupted();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Methods are called from the worker thread, except onError when the thread cannot start.
     * onProgress comes first with the number of photos to upload, then onStepProgress after each
     * one.
     */
    public interface WebsiteSubmitCallback {
        /**
         * @param total 步骤的总数
         */
        public void onProgress(int total);

        /**
         * @param step  当前步骤开始
         * @param total 步骤的总数
         */
        public void onStepProgress(int step, int total);

        /**
         * @param step  当前步骤开始产生错误
         * @param total 步骤的总数
         * @param msg   错误描述
         */
        public void onStepError(int step, int total, String msg);

        public void onSuccess(ECard ecard);

        public void onError(String msg);

        public void onCancel();
    }

    /**
     * 上次登录的账号（OSS上传需要）
     */
    public static String lastAccount;
    /**
     * The single cached credential for photo uploads. It is guarded by the class lock and set to
     * null when the account changes.
     */
    private static OssCredential token;

    /**
     * 切换账号，并获取动态OSS令牌
     */
    public static void switchAccount() {
        // Drops the credential when the logged-in user differs from lastAccount, then refreshes it
        // on a new thread. The refresh does nothing if the current credential has not expired.
        String loginAccount = Account.getUserId();
        //这里使用一个全局static变量保存令牌，其生命周期与Application类似。
        synchronized (WebsiteSubmitter.class) {
            if (null == lastAccount || !lastAccount.equals(loginAccount)) {
                token = null;
                lastAccount = loginAccount;
            }
        }

        //Thread线程用来获取OSS动态令牌
        try {
            new Thread(() -> refreshToken()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The network request runs outside the lock so other threads are not held up by it. The
     * account is captured before the request and compared after it. If switchAccount or submit
     * changed lastAccount in between, the fresh credential belongs to the old account and is
     * dropped. TextUtils.equals also treats two null accounts as equal.
     */
    private static void refreshToken() {
        String account;
        synchronized (WebsiteSubmitter.class) {
            if (!UploadHelper.isTokenExpired(token)) {
                return;
            }
            if (token != null) {
                OSSLog.logDebug("token expired: " + token.timestamp);
            }
            account = lastAccount;
        }
        OssCredential fresh = UploadHelper.requestTokenByType("guanwang");
        synchronized (WebsiteSubmitter.class) {
            if (TextUtils.equals(account, lastAccount)) {
                token = fresh;
            }
        }
    }

    private static boolean isCancelled() {
        Thread t = Thread.currentThread();
        return t instanceof WebsiteSubmitThread && ((WebsiteSubmitThread) t).cancelled;
    }

    /**
     * Counts photos with photoid zero or less, reports that total, then uploads each in list
     * order. For photoids 3, 0 and 0 the total is 2, and onStepProgress reports 1 of 2, then 2 of
     * 2. Each photo gets two upload attempts and two fetches of its server record before onError
     * ends the method. A set cancel flag stops it before the next photo, without any callback.
     */
    private static void uploadImages(@NonNull Context context,
                                     @NonNull WebsiteSubmitParams params,
                                     @NonNull WebsiteSubmitCallback callback) {
        int total = 0;

        if (!params.images.isEmpty()) {
            for (UploadHelper.ImageBean pack : params.images) {
                if (pack.photoid <= 0) {
                    total += 1;
                }
            }
        }
        int step = 0;
        callback.onProgress(total);

        //作品中照片
        if (!params.images.isEmpty()) {
            for (UploadHelper.ImageBean pack : params.images) {
                if (pack.photoid <= 0) {
                    if (isCancelled()) {
                        return;
                    }
                    step++;
                    refreshToken();
                    OssCredential current;
                    // The token is copied under the lock so both upload attempts use the same
                    // credential even if another thread replaces it.
                    synchronized (WebsiteSubmitter.class) {
                        current = token;
                    }
                    boolean uploaded = UploadHelper.uploadImage(context, current, pack).isSuccess();
                    if (!uploaded) {
                        BaseResult res = UploadHelper.uploadImage(context, current, pack);
                        if (!res.isSuccess()) {
                            callback.onError(res.getResultDesc());
                            return;
                        }
                    }

                    //上传成功后，通接口获取服务端图片信息
                    ResultData<ResUploadImage> resImage = UploadHelper.fetchUploadedImage(
                            params.cardId, pack.ossKey,
                            "website_photo");
                    // The record fetched with type "website_photo" for this ossKey must carry a
                    // positive photoid; one retry is made before onError.
                    if (resImage == null || !resImage.isSuccess() || resImage.data == null
                            || resImage.data.photoid <= 0) {
                        //重试一次
                        resImage = UploadHelper.fetchUploadedImage(params.cardId, pack.ossKey,
                                "website_photo");
                        if (resImage == null || !resImage.isSuccess() || resImage.data == null
                                || resImage.data.photoid <= 0) {
                            if (resImage != null) {
                                callback.onError(resImage.getResultDesc());
                            } else {
                                callback.onError("出错了!");
                            }
                            return;
                        }
                    }

                    // Storing the server id marks the photo done, so the pending check in
                    // runSubmit and a later submit with the same params skip it.
                    pack.photoid = resImage.data.photoid;
                    pack.smallpic = resImage.data.smallpic;
                    pack.pic = resImage.data.pic;

                    callback.onStepProgress(step, total);
                }
            }
        }
    }


    /**
     * Uploads first, then ends with onCancel if flagged, or silently if any photo still lacks a
     * positive id, which happens only after uploadImages has already called onError. Otherwise it
     * submits, retrying once on a null, failed or empty result. The flag is not checked after the
     * upload phase, so a cancel during the request still ends in onSuccess or onError. Any
     * exception goes to onError with its message.
     */
    private void runSubmit(Context context, WebsiteSubmitParams params, WebsiteSubmitCallback callback) {
        try {
            uploadImages(context, params, callback);
            if (isCancelled()) {
                callback.onCancel();
                return;
            }
            for (UploadHelper.ImageBean pack : params.images) {
                if (pack.photoid <= 0) {
                    return;
                }
            }

            ResultData<ECard> res = sendSubmit(params);
            if (res == null || !res.isSuccess() || null == res.data) {
                res = sendSubmit(params);//重试一次
            }

            if (res != null && res.isSuccess() && null != res.data) {
                callback.onSuccess(res.data);
            } else {
                callback.onError(res != null ? res.getResultDesc() : "出错了!");
            }
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    /**
     * Mirrors the card version but sends only the four company fields and the positive photo ids.
     * Login, network and exception failures become a result with code 1, and a null body from a
     * failed HTTP status reaches runSubmit as null.
     */
    private ResultData<ECard> sendSubmit(WebsiteSubmitParams params) {
        String account = Account.getUserId();
        //万一账号为空，则直接返回未登录错误
        if (TextUtils.isEmpty(account)) {
            return new ResultData<>(1, "用户未登录!");
        }

        if (!BApp.isNetworkAvailable()) {
            return new ResultData<>(1, "无法连接到网络!");
        }

        try {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.cardapp.example/") // 设置网络请求的Url地址
                    .addConverterFactory(GsonConverterFactory.create()) // 设置数据解析器
                    .client(OkHttpUtil.getClient()) // 设置一个自定义的Client
                    .build();

            EcardApiService api = retrofit.create(EcardApiService.class);

            ReqModifyECard req = new ReqModifyECard(account, params.cardId);
            WebsiteInfo info = params.info;
            req.contentList.add(new ReqModifyECard.ContentItem("companyintro", info.companyIntro));
            req.contentList.add(new ReqModifyECard.ContentItem("prodintro", info.prodIntro));
            req.contentList.add(new ReqModifyECard.ContentItem("companytel", info.companyTel));
            req.contentList.add(new ReqModifyECard.ContentItem("companyaddr", info.companyAddr));

            if (!params.images.isEmpty()) {
                for (UploadHelper.ImageBean pack : params.images) {
                    if (pack.photoid > 0) {
                        req.photoIdList.add(pack.photoid);
                    }
                }
            }
            Call<ResultData<ECard>> call = api.SynEcardWork(req);
            Response<ResultData<ECard>> response = call.execute();
            return response == null ? new ResultData<>(1, "出错了!") : response.body();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ResultData<>(1, "出错了!");
    }

    /**
     * Resets the credential under the class lock when params.account differs from lastAccount,
     * starts one worker per call and returns its handle at once. If starting fails, onError runs
     * on the caller's thread.
     */
    public WebsiteSubmitHandle submit(@NonNull Context context,
                                      @NonNull WebsiteSubmitParams params,
                                      @NonNull WebsiteSubmitCallback callback) {
        //账号变化时清空已有令牌
        synchronized (WebsiteSubmitter.class) {
            if (null == lastAccount || !lastAccount.equals(params.account)) {
                token = null;
                lastAccount = params.account;
            }
        }

        WebsiteSubmitThread t = new WebsiteSubmitThread(() -> {
            runSubmit(context, params, callback);
        });

        try {
            t.start();
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }

        return new WebsiteSubmitHandle(t);
    }

}
