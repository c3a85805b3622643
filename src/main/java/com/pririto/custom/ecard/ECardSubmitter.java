/*
 * Uploads an electronic card's new images to OSS and then sends the card's text fields and photo
 * ids to the server, all on a background thread. submit clears the cached OSS credentials when the
 * account differs from lastAccount, starts an ECardSubmitThread running runSubmit, and returns a
 * handle whose cancel sets that thread's volatile flag. runSubmit calls uploadImages, which
 * uploads the front and back images with tempToken and each photo lacking a photoid with
 * ecardToken, then asks the server for each photo's id. sendSubmit then builds a ReqModifyECard
 * and executes it synchronously through Retrofit. Progress, errors, success and cancellation reach
 * the caller through ECardSubmitCallback.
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
 * 电子名片提交到服务器
 */
public class ECardSubmitter {

    /**
     * Mutable input for one submit. The image beans, the list and info are final, so fillFrom and
     * the upload steps change them in place, and uploadImages writes photoid, smallpic and pic
     * back into the beans in images.
     */
    public static class ECardSubmitParams {
        public String account;
        public String cardId;
        public final UploadHelper.ImageBean frontImage = new UploadHelper.ImageBean();
        public final UploadHelper.ImageBean backImage = new UploadHelper.ImageBean();
        public final ArrayList<UploadHelper.ImageBean> images = new ArrayList<>();
        public final ECardInfo info = new ECardInfo();

        /**
         * With a null card it resets the images and clears info but leaves account and cardId as
         * they are. Photos are appended to images. The content fields are read only when the
         * card's content list is non-null; otherwise info keeps its earlier values.
         */
        public void fillFrom(ECard card) {
            if (null == card) {
                frontImage.reset();
                backImage.reset();
                images.clear();
                info.clear();
                return;
            }

            cardId = card.getWorkno();
            frontImage.smallpic = card.getFrontPic();
            // The front image takes the same address for its small and full picture, as the back
            // image does just below.
            frontImage.pic = frontImage.smallpic;
            backImage.smallpic = card.getBackPic();
            backImage.pic = card.getBackPic();

            if (card.getPhotoList() != null) {
                for (ResUploadImage resImage : card.getPhotoList()) {
                    images.add(new UploadHelper.ImageBean(resImage));
                }
            }

            if (card.getContentList() != null) {
                // These keys match the item keys that sendSubmit sends back, e.g. "personalintro"
                // fills introduction and is sent under the same key.
                info.name = card.getContent("name");
                info.jobTitle = card.getContent("jobtitle");
                info.company = card.getContent("company");
                info.phone = card.getContent("phone");
                info.weixin = card.getContent("weixin");
                info.tel = card.getContent("tel");
                info.email = card.getContent("email");
                info.addr = card.getContent("addr");
                info.introduction = card.getContent("personalintro");
            }
        }
    }

    /**
     * Holder for the nine text fields of a card. Any of them may be null, and sendSubmit builds a
     * content item for each one either way.
     */
    public static class ECardInfo {
        public String name;
        public String jobTitle;
        public String company;
        public String phone;
        public String weixin;
        public String tel;
        public String email;
        public String addr;
        public String introduction;

        void clear() {
            this.name = null;
            this.jobTitle = null;
            this.company = null;
            this.phone = null;
            this.weixin = null;
            this.tel = null;
            this.email = null;
            this.addr = null;
            this.introduction = null;
        }

        /**
         * Copies the string references field by field; a null source clears every field instead.
         */
        void copyFrom(ECardInfo info) {
            if (null == info) {
                clear();
                return;
            }

            this.name = info.name;
            this.jobTitle = info.jobTitle;
            this.company = info.company;
            this.phone = info.phone;
            this.weixin = info.weixin;
            this.tel = info.tel;
            this.email = info.email;
            this.addr = info.addr;
            this.introduction = info.introduction;
        }
    }

    /**
     * Worker thread that carries a cancel flag. isCancelled reads the flag only when it is called
     * on this thread, so uploadImages and runSubmit can poll it between network steps. The flag is
     * volatile so that a write from the handle's thread is seen by the worker.
     */
    public static class ECardSubmitThread extends Thread {
        private volatile boolean cancelled;

        ECardSubmitThread(Runnable runnable) {
            super(runnable);
        }

        @Override
        public void run() {
            super.run();
        }

        /**
         * Static setter so the handle can flag a thread without touching the private field
         * directly.
         */
        static void setCancelled(ECardSubmitThread thread, boolean cancelled) {
            thread.cancelled = cancelled;
        }
    }

    public static class ECardSubmitHandle {
        private ECardSubmitThread thread;
        private final Object lock = new Object();

        public ECardSubmitHandle(ECardSubmitThread thread) {
            this.thread = thread;
        }

        /**
         * Sets the flag, waits up to 2000 ms for the worker to end on its own, then interrupts it
         * if it is still alive. Returns at once when there is no thread, the thread has ended or
         * it is already interrupted. The caller blocks for up to two seconds, so on a UI thread it
         * stalls that thread as long. The lock serializes concurrent cancel calls on one handle.
         */
        public void cancel() {
            synchronized (lock) {
                ECardSubmitThread t = thread;
                if (t == null) return;
                if (t.isInterrupted() || !t.isAlive()) return;
                ECardSubmitThread.setCancelled(t, true);
                try {
                    t.join(2 * 1000);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                try {
                    if (!t.isInterrupted() && t.isAlive()) {
                        // If the interrupt makes a pending call throw, runSubmit's catch reports
                        // onCancel, because the flag is already set.
                        t.interrupt();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Methods are called from the worker thread, except onError when the thread cannot start,
     * which runs on the caller's thread. onProgress comes first with the number of uploads, and
     * onStepProgress follows each finished upload.
     */
    public interface ECardSubmitCallback {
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

    private static final String idPrefix = "q0";

    /**
     * 上次登录的账号（电子名片的OSS上传需要）
     */
    public static String lastAccount;
    /**
     * Credential used for the front and back images; ecardToken is used for photos. Both are
     * static, shared by every submitter instance, and set to null when the account changes so that
     * the next refresh requests new ones.
     */
    public static OssCredential tempToken;
    public static OssCredential ecardToken;

    /**
     * 切换账号，并获取动态OSS令牌
     */
    public static void switchAccount() {
        // Drops both cached credentials when the logged-in user differs from lastAccount or none
        // was recorded, then refreshes them so that a later submit may find them ready. The
        // refresh runs even when the account is unchanged, and each credential is renewed only if
        // UploadHelper reports it expired.
        String loginAccount = Account.getUserId();
        //这里使用一个全局static变量保存令牌，其生命周期与Application类似。
        if (null == lastAccount || !lastAccount.equals(loginAccount)) {
            tempToken = null;
            ecardToken = null;
            lastAccount = loginAccount;
        }

        //Thread线程用来获取OSS动态令牌
        try {
            // Token requests block on the network, hence the separate thread; a failure to start
            // it is only logged.
            new Thread(() -> refreshTokens()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the temp credential first and the ecard credential second, each only when expired.
     */
    private static void refreshTokens() {
        refreshTempToken();
        refreshEcardToken();
    }

    private static void refreshTempToken() {
        // When the credential has expired, the old timestamp is logged if one existed, and a new
        // credential of type "temp" is requested.
        if (UploadHelper.isTokenExpired(tempToken)) {
            if (tempToken != null) {
                OSSLog.logDebug(" token expired: " + tempToken.timestamp);
            }
            tempToken = UploadHelper.requestTokenByType("temp");
        }
    }

    private static void refreshEcardToken() {
        if (UploadHelper.isTokenExpired(ecardToken)) {
            if (ecardToken != null) {
                OSSLog.logDebug("token expired: " + ecardToken.timestamp);
            }
            ecardToken = UploadHelper.requestTokenByType("ecard");
        }
    }

    /**
     * Counts the uploads first so onProgress gets the total before any work starts. The front or
     * back image counts only when it has a local file but no ossKey yet, and each photo counts
     * when its photoid is zero or less. For example, a new front file, a back that already has an
     * ossKey and photos with ids 5, 0 and -1 give total 3, and steps 1, 2 and 3 are reported in
     * that order. Each upload is tried twice before onError ends the method; a set flag makes it
     * return early without any callback.
     */
    private void uploadImages(@NonNull Context context,
                              @NonNull ECardSubmitParams params,
                              @NonNull ECardSubmitCallback callback) {
        boolean uploadFront = TextUtils.isEmpty(params.frontImage.ossKey)
                && !TextUtils.isEmpty(params.frontImage.file);
        boolean uploadBack = TextUtils.isEmpty(params.backImage.ossKey)
                && !TextUtils.isEmpty(params.backImage.file);
        int total = 0;
        if (uploadFront) {
            total += 1;
        }
        if (uploadBack) {
            total += 1;
        }
        if (!params.images.isEmpty()) {
            for (UploadHelper.ImageBean pack : params.images) {
                if (pack.photoid <= 0) {
                    total += 1;
                }
            }
        }
        int step = 0;
        callback.onProgress(total);
        if (isCancelled()) {
            return;
        }

        if (uploadFront) {
            step++;
            // The credential is refreshed right before each upload in case it expired during
            // earlier steps.
            refreshTempToken();
            BaseResult res = UploadHelper.uploadImage(context, tempToken, params.frontImage);
            if (!res.isSuccess()) {
                // Second and last attempt, with the same credential.
                res = UploadHelper.uploadImage(context, tempToken, params.frontImage);
                if (!res.isSuccess()) {
                    callback.onError(res.getResultDesc());
                    return;
                }
            }

            callback.onStepProgress(step, total);
        }
        if (isCancelled()) {
            return;
        }
        if (uploadBack) {
            step++;
            refreshTempToken();
            BaseResult res = UploadHelper.uploadImage(context, tempToken, params.backImage);
            if (!res.isSuccess()) {
                res = UploadHelper.uploadImage(context, tempToken, params.backImage);
                if (!res.isSuccess()) {
                    callback.onError(res.getResultDesc());
                    return;
                }
            }
            callback.onStepProgress(step, total);
        }

        //作品中照片
        for (UploadHelper.ImageBean pack : params.images) {
            if (pack.photoid <= 0) {
                if (isCancelled()) {
                    return;
                }
                step++;
                refreshEcardToken();
                boolean uploaded = UploadHelper.uploadImage(context, ecardToken, pack).isSuccess();
                if (!uploaded) {
                    BaseResult res = UploadHelper.uploadImage(context, ecardToken, pack);
                    if (!res.isSuccess()) {
                        callback.onError(res.getResultDesc());
                        return;
                    }
                }

                //上传成功后，通接口获取服务端图片信息
                ResultData<ResUploadImage> resImage = UploadHelper.fetchUploadedImage(
                        params.cardId, pack.ossKey,
                        "ecard_photo");
                // The server record for this ossKey under cardId must carry a positive photoid.
                // One retry is made, then the error description, or a fixed message when there is
                // no result, goes to onError.
                if (resImage == null || !resImage.isSuccess() || resImage.data == null
                        || resImage.data.photoid <= 0) {
                    //重试一次
                    resImage = UploadHelper.fetchUploadedImage(params.cardId, pack.ossKey,
                            "ecard_photo");
                    if (resImage == null || !resImage.isSuccess() || resImage.data == null
                            || resImage.data.photoid <= 0) {
                        callback.onError(resImage != null ? resImage.getResultDesc() : "出错了!");
                        return;
                    }
                }

                // Writing the id into the bean marks it done: hasPendingUploads and sendSubmit
                // both test photoid, so a rerun with the same params skips this photo.
                pack.photoid = resImage.data.photoid;
                pack.smallpic = resImage.data.smallpic;
                pack.pic = resImage.data.pic;

                callback.onStepProgress(step, total);
            }
        }
    }


    /**
     * Outside an ECardSubmitThread, for instance when called on some other thread, this is always
     * false.
     */
    private static boolean isCancelled() {
        Thread t = Thread.currentThread();
        return t instanceof ECardSubmitThread && ((ECardSubmitThread) t).cancelled;
    }

    /**
     * Applies the same tests as the counts in uploadImages, so it is true when any counted upload
     * did not finish, e.g. after uploadImages stopped with onError.
     */
    private static boolean hasPendingUploads(ECardSubmitParams params) {
        if (TextUtils.isEmpty(params.frontImage.ossKey) && !TextUtils.isEmpty(params.frontImage.file)) {
            return true;
        }
        if (TextUtils.isEmpty(params.backImage.ossKey) && !TextUtils.isEmpty(params.backImage.file)) {
            return true;
        }
        for (UploadHelper.ImageBean pack : params.images) {
            if (pack.photoid <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The submit request is retried once when it returns null, fails or has no data. Nothing is
     * submitted when an upload failed. Once cancelled, onCancel is reported instead; otherwise any
     * exception is reported through onError with its message.
     */
    private void runSubmit(Context context, ECardSubmitParams params, ECardSubmitCallback callback) {
        try {
            uploadImages(context, params, callback);
            if (isCancelled()) {
                callback.onCancel();
                return;
            }
            // uploadImages has already reported the error
            if (hasPendingUploads(params)) {
                return;
            }

            // Reached only when no image is left that hasPendingUploads would count.
            ResultData<ECard> res = sendSubmit(params);
            if (res == null || !res.isSuccess() || null == res.data) {
                if (isCancelled()) {
                    callback.onCancel();
                    return;
                }
                res = sendSubmit(params);//重试一次
            }
            if (isCancelled()) {
                callback.onCancel();
                return;
            }

            // Checked again because the retry may fail as well; a null result gets a fixed
            // message.
            if (res != null && res.isSuccess() && null != res.data) {
                callback.onSuccess(res.data);
            } else {
                callback.onError(res != null ? res.getResultDesc() : "出错了!");
            }
        } catch (Exception e) {
            if (isCancelled()) {
                callback.onCancel();
            } else {
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Missing login or no network return an error result with code 1 before any request is made.
     * Exceptions from building or running the request are logged and turned into the same kind of
     * result. A new Retrofit instance is built on OkHttpUtil's client for every call, and the
     * request blocks until the server answers, which is why it runs on the worker thread.
     */
    private ResultData<ECard> sendSubmit(ECardSubmitParams params) {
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
            // An image key is set only when it exists, so an image that was never uploaded leaves
            // that field unset on the request.
            if (!TextUtils.isEmpty(params.frontImage.ossKey)) {
                req.setFrontOssKey(params.frontImage.ossKey);
            }
            if (!TextUtils.isEmpty(params.backImage.ossKey)) {
                req.setBackOssKey(params.backImage.ossKey);
            }

            ECardInfo info = params.info;
            req.contentList.add(new ReqModifyECard.ContentItem("name", info.name));
            req.contentList.add(new ReqModifyECard.ContentItem("jobtitle", info.jobTitle));
            req.contentList.add(new ReqModifyECard.ContentItem("company", info.company));
            req.contentList.add(new ReqModifyECard.ContentItem("phone", info.phone));
            req.contentList.add(new ReqModifyECard.ContentItem("weixin", info.weixin));
            req.contentList.add(new ReqModifyECard.ContentItem("tel", info.tel));
            req.contentList.add(new ReqModifyECard.ContentItem("email", info.email));
            req.contentList.add(new ReqModifyECard.ContentItem("addr", info.addr));
            req.contentList.add(new ReqModifyECard.ContentItem("personalintro", info.introduction));

            // Only photos with a positive id are listed; after uploadImages this is every photo,
            // since any still at zero stops runSubmit before this call.
            if (!params.images.isEmpty()) {
                for (UploadHelper.ImageBean pack : params.images) {
                    if (pack.photoid > 0) {
                        req.photoIdList.add(pack.photoid);
                    }
                }
            }
            Call<ResultData<ECard>> call = api.SynEcardWork(req);
            Response<ResultData<ECard>> response = call.execute();
            // Retrofit's body() is null for a non-successful HTTP status; runSubmit treats that
            // null as a failure and retries.
            return response == null ? new ResultData<>(1, "出错了!") : response.body();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ResultData<>(1, "出错了!");
    }

    /**
     * Returns at once with a handle for cancelling; all results arrive through callback. Each call
     * starts its own worker thread. If the thread cannot start, onError runs on the caller's
     * thread, and the handle's cancel then finds the thread not alive and does nothing.
     */
    public ECardSubmitHandle submit(@NonNull Context context, @NonNull ECardSubmitParams params, @NonNull ECardSubmitCallback callback) {
        //账号变化时清空已有令牌
        if (null == lastAccount || !lastAccount.equals(params.account)) {
            tempToken = null;
            ecardToken = null;
            lastAccount = params.account;
        }

        ECardSubmitThread t = new ECardSubmitThread(() -> {
            runSubmit(context, params, callback);
        });

        try {
            t.start();
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }

        return new ECardSubmitHandle(t);
    }

}
