package com.pririto.custom.upload;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.album.AlbumWorksActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.MessageReceiver;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.book.TemplatesActivity;
import com.pririto.custom.card.CardsActivity;
import com.pririto.custom.cart.CartActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.OperatingResult;
import com.pririto.custom.define.TaskDatabase;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.order.DetailOrderActivity;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.TaskExecutor;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 上传图片服务
 * Service for uploading images.
 */
public class UploadService extends Service implements MessageReceiver
{
    private static final String TAG = UploadService.class.getSimpleName();

    /**
     * 订单状态广播的Action
     */
    public static final String ACTION_ORDER_STATE_BROADCAST = "com.pririto.photoprint.order_state_broadcast";

    /**
     * 通知通道组Id
     */
    public static final String CHANNEL_GROUP_MESSAGE = "group_message";
    /**
     * 上传通道Id
     */
    public static final String CHANNEL_UPLOAD = "upload";

    /**
     * 订单通道Id
     */
    public static final String CHANNEL_ORDER = "order";

    /**
     * 消息通道Id(评论、点赞)
     */
    public static final String CHANNEL_MESSAGE = "message";

    /**
     * 资讯通道Id
     */
    public static final String CHANNEL_NEWS = "news";


    /**
     * 创建通道组及所有已定义的通道
     * @param context
     */
    public static void createAllNotificationChannels(@NonNull Context context)
    {
        // Notification channels exist only from API 26 (O), so on older releases the method
        // returns without touching the notification manager and builders later ignore the channel
        // ids.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Any exception while reading the existing channels is printed and swallowed, so
            // creation below still runs. Only the order channel and the group are checked, not the
            // other three channels one by one.
            try {
                //order通道和通道组都已存在则认为已经初始化了所有的通道
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ORDER);
                // The platform can return null here, so the loop is guarded and a null list counts
                // as "group missing".
                List<NotificationChannelGroup> groups = notificationManager.getNotificationChannelGroups();
                boolean groupExists = false;
                if (groups != null) for (NotificationChannelGroup group : groups) {
                    if (CHANNEL_GROUP_MESSAGE.equals(group.getId())) {
                        groupExists = true;
                        break;
                    }
                }
                if (channel != null && groupExists) return;
            }
            catch (Exception e) {e.printStackTrace();}
            // The group is created before the channels so that setGroup on each channel names a
            // group that already exists. Creating a group or channel with an id that already
            // exists updates its name and description rather than adding a second one.
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(CHANNEL_GROUP_MESSAGE, "推送消息"));
            List<NotificationChannel> channels = new ArrayList<>();
            //图片上传
            NotificationChannel uploadChannel = new NotificationChannel(CHANNEL_UPLOAD, "上传", NotificationManager.IMPORTANCE_LOW);
            uploadChannel.setDescription("上传图片");
            uploadChannel.enableLights(false);
            uploadChannel.setShowBadge(false);
            uploadChannel.enableVibration(false);
            uploadChannel.setGroup(CHANNEL_GROUP_MESSAGE);
            channels.add(uploadChannel);
            //订单
            NotificationChannel orderChannel = new NotificationChannel(CHANNEL_ORDER, "订单", NotificationManager.IMPORTANCE_HIGH);
            orderChannel.setDescription("订单进度");
            orderChannel.setGroup(CHANNEL_GROUP_MESSAGE);
            channels.add(orderChannel);
            //评论点赞消息
            NotificationChannel msgChannel = new NotificationChannel(CHANNEL_MESSAGE, "评论点赞消息", NotificationManager.IMPORTANCE_DEFAULT);
            msgChannel.setDescription("评论点赞消息");
            msgChannel.setGroup(CHANNEL_GROUP_MESSAGE);
            channels.add(msgChannel);
            //资讯
            NotificationChannel newsChannel = new NotificationChannel(CHANNEL_NEWS, "资讯", NotificationManager.IMPORTANCE_DEFAULT);
            newsChannel.setDescription("新资讯提醒");
            newsChannel.setGroup(CHANNEL_GROUP_MESSAGE);
            channels.add(newsChannel);

            // All four channels are registered in one call. Importance set here cannot be raised
            // later by code once the channel exists, because the user owns those settings after
            // creation.
            notificationManager.createNotificationChannels(channels);
        }
        catch (Exception e)
        {
            // Failures are only logged, and callers get no signal, so a missing channel shows up
            // only as a notification that is not displayed.
            AppLogger.logThrowable(TAG, e);
        }
    }

    /**
     * 创建作品的结果(用于广播 {@link #ACTION_ORDER_STATE_BROADCAST})<br>
     * {@link Intent#getStringExtra(String)} {@link UploadService#EXTRA_CREATE_RESULT}
     */
    public static final String EXTRA_CREATE_RESULT = "com.pririto.photoprint.create_result";

    /**
     * Not an Intent action as used here but a value placed in EXTRA_CREATE_RESULT, or passed as a
     * message, when a task fails.
     */
    public static final String ACTION_RESULT_FAILED = "com.pririto.photoprint.create_result_failed";


    /**
     * 缓存资源文件的前缀
     */
    public static final String PREFIX_TEMP_FILE = "u_a_";
    /**
     * 缓存资源文件的后缀
     */
    public static final String SUFFIX_TEMP_FILE = ".tmp";

    /**
     * RESULT_OK and RESULT_NONE share the value 0. The negative codes come from
     * waitForNetworkOrCancel and uploadImages, while uploadImages can also return a positive
     * number, the count of images still not uploaded.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_NONE = 0;
    private static final int RESULT_FAILED = -1;
    private static final int RESULT_CANCELED = -2;
    private static final int RESULT_DELETED = -3;
    /**
     * Bit flags that removePending ORs together; FLAG_CANCELED_AND_DELETED is 1 | 2 = 3, meaning
     * both kinds of request were found for the same task.
     */
    private static final int FLAG_CANCELED = 1;
    private static final int FLAG_DELETED = 2;
    private static final int FLAG_CANCELED_AND_DELETED = 3;

    /**
     * These four monitors are static, so they are shared by every instance in the process.
     * LOCK_LISTENERS guards both listener lists, LOCK_NETWORK is the wait/notify point for network
     * and cancel changes, LOCK_QUEUE guards pendingApps and signals new tasks, and LOCK_APPS
     * guards the four cancel and delete id lists.
     */
    private static final Object LOCK_LISTENERS = new Object();
    private static final Object LOCK_NETWORK = new Object();
    private static final Object LOCK_QUEUE = new Object();
    private static final Object LOCK_APPS = new Object();
    /**
     * Sentinel that uploadImages compares by identity (==). processAssets puts it after the last
     * image, after an exception and when given a null list, so the consumer's blocking take always
     * has something to return unless the producer was interrupted.
     */
    private static final Asset END_OF_QUEUE = new Asset(null, 0,0);
    /**
     * Process-wide flag that lets createNotificationChannelsOnce do its work at most once per
     * process.
     */
    private static boolean channelsCreated = false;
    /**
     * Limit the compression diagnostics in prepareAssetFile to one report of each kind per task;
     * runUploadLoop resets both before each task starts.
     */
    private static boolean compressFailedWarned = false;
    private static boolean exceptionWarned = false;
    private static int MAX_RETRY_COUNT = 4;

    /**
     * The task the worker is processing, or null between tasks. It is volatile because the
     * producer thread, the network receiver and binder callers read it while the worker reassigns
     * it.
     */
    public volatile App currentApp;
    /**
     * FIFO of tasks waiting for the worker. enqueueApp appends, runUploadLoop removes index 0, and
     * the cancel and delete methods remove matching entries, all while holding LOCK_QUEUE.
     */
    private final ArrayList<App> pendingApps = new ArrayList<>();


    /**
     * Returned unchanged from every onBind call.
     */
    private LocalBinder binder = new LocalBinder();
    private SharedPreferences preferences;

    private final int queueCapacity = 2;
    /**
     * A bounded queue between the producer (processAssets) and the consumer (uploadImages). put
     * blocks once two prepared images are waiting, so preparation can run only a few images ahead
     * of the uploads and prepared files do not pile up on disk.
     */
    private final ArrayBlockingQueue<Asset> assetQueue = new ArrayBlockingQueue<>(queueCapacity);
    private final int initialProgress = 0;
    private final int initialStep = 1;
    private final int secondStep = 2;
    /**
     * Requests aimed at the task that is currently running. cancelCartUpload, cancelApp,
     * cancelCart and deleteAppById fill these lists, and removePending empties them, always under
     * LOCK_APPS.
     */
    private final ArrayList<Long> cancelledCartIds = new ArrayList<>();
    private final ArrayList<String> cancelledAppIds = new ArrayList<>();
    private final ArrayList<Long> deletedCartIds = new ArrayList<>();
    private final ArrayList<String> deletedAppIds = new ArrayList<>();
    /**
     * One bound, 2, is shared by several retry counts: network-counted upload tries per image,
     * upload rounds per task, finalize tries, and an Asset's tryNum. When tryNum exceeds it (3 or
     * more), prepareAssetFile hands the image on anyway.
     */
    private final int maxTryNum = 2;
    private final int minStatus = 0;
    private final int invalidId = -1;
    private final int errorCode = -2;
    private final int deleteCode = -3;
    /**
     * uploadImages returns -4 when the worker is interrupted while waiting for the network, and
     * runUploadLoop's last branches handle it the same way as RESULT_FAILED.
     */
    private final int exceptionCode = -4;
    /**
     * A WeakMessageHandler made in the constructor. It delivers WAKE_UP_WIFI to onMessageReceived
     * and runs the delayed runnable posted by cancelForegroundLater.
     */
    private Handler handler;
    private Thread workerThread;
    /**
     * Cached on the first isAppForeground call so later calls skip the system service lookup and
     * getPackageName.
     */
    private ActivityManager activityManager;
    private String packageName;
    /**
     * Set to true when the worker takes a task, and cleared only when the worker finds the queue
     * empty; isBusy also checks the queue and currentApp.
     */
    private boolean busy;

    boolean wifiAlertShown = false;
    /**
     * Progress counters for the current task. They feed the notification's progress bar and the
     * "(done/total)" texts, and are reset per task and per upload round.
     */
    private final AtomicInteger totalCount = new AtomicInteger();
    private final AtomicInteger doneCount = new AtomicInteger();
    /**
     * Identify the task that the foreground notification last showed, so cancelForegroundLater
     * removes the notification only if it still belongs to the cancelled or deleted task.
     */
    private String notifiedAppId;
    private long notifiedCartId;
    private BroadcastReceiver networkReceiver;

    /**
     * A single optional callback run each time the worker finds the queue empty and on every
     * connectivity broadcast.
     */
    private IdleListener idleListener;
    private ArrayList<CancelListener> cancelListeners = new ArrayList<>();
    private ArrayList<TaskListener> taskListeners = new ArrayList<>();
    /**
     * Set by onDestroy. The worker and producer read it at loop points, so it is volatile.
     */
    private volatile boolean stopped = false;

    public UploadService()
    {
        super();
        // The handler is created here, before onCreate, so the network receiver and
        // cancelForegroundLater can always post to it.
        handler = new WeakMessageHandler(this);
    }

    /**
     * Decides whether the next non-WiFi wait posts the alerting prompt. It is set to true at the
     * start of each waitForNetworkOrCancel call and whenever connectivity is lost.
     */
    private boolean wifiPromptPending = true;

    /**
     * Producer run on its own thread by uploadImages. It walks the images not yet uploaded,
     * prepares each file and puts the ready ones on assetQueue, then tries to finish with
     * END_OF_QUEUE so the consumer's take returns. It returns without the sentinel when
     * interrupted, because the consumer interrupts it only when it is abandoning the queue anyway.
     */
    private void processAssets(ArrayList<Asset> rainStorms)
    {
        try
        {
            // With no list, only the sentinel is queued, so uploadImages sees no work and returns
            // total minus done.
            if (rainStorms == null)
            {
                assetQueue.put(END_OF_QUEUE);
                return;
            }
            AppConstants.logError(TAG, "process count:" + rainStorms.size());
            for (Asset image : rainStorms)
            {
                // Thread.interrupted() also clears the flag. Checking it between images lets a
                // cancel in uploadImages stop the producer after at most one more preparation
                // step.
                if (Thread.interrupted())
                {
                    return;
                }

                if (image == null)
                {
                    continue;
                }
                // Images with status 2 (set after a successful upload) and images without a uuid
                // are skipped. A skipped image never counts as done, so uploadImages reports it
                // among the remaining ones unless it was already counted.
                if (image.status == 2 || TextUtils.isEmpty(image.getAssetuuid()))
                {
                    continue;
                }
                // currentApp is read once into a local. If the worker has already cleared it, the
                // producer stops and falls through to the sentinel.
                final App app = this.currentApp;
                if (app == null) break;

                File file = new File(image.file());
                // A missing source file gets status 3, is saved, announced and reported, and is
                // not queued. The upload round therefore ends with a positive remaining count.
                if (!file.exists())
                {
                    if(Thread.interrupted())
                    {
                        return;
                    }
                    image.status = 3;
                    TaskDatabase.getInstance(this).updateAsset(image);

                    updateProgressNotification(PROGRESS_MSG_ASSET, app.getAppid());
                    notifyAssetUploaded(app, image);

                    DataHelper.reportLog(3, "图片文件不存在，orderId:" + app.getOrderNo() + ", appId:" + app.getAppid() + ",imageUid:" + image.getAssetuuid() + ",file:" + image.file());
                    continue;
                }

                // After onDestroy sets stopped, the loop ends and the sentinel below still lets
                // the consumer finish.
                if (stopped) break;

                final int code;
                // An image that needs no processing, has a known mime type and is not HEIC or WebP
                // is uploaded straight from its source file. uploadImages uses the same three
                // tests to choose that path, so both places must change together. Here it is only
                // marked status 5 and queued.
                if (!image.needProcess()
                        && !TextUtils.isEmpty(image.getMime())
                        && !image.isHeicOrWebp()
                        )
                {
                    image.status = 5;
                    TaskDatabase.getInstance(this).updateAsset(image);
                    notifyAssetUploaded(app, image);
                    code = 1;
                }
                else
                {
                    // prepareAssetFile returns 1 when the image is ready, 0 to skip it this round,
                    // or 2 when the thread was interrupted.
                    code = prepareAssetFile(app, image);
                }

                // Code 0 just moves on: the image is not queued and stays in the remaining count,
                // so the next round of runUploadLoop tries it again.
                if (1 == code)
                {
                    if (Thread.interrupted())
                    {
                        return;
                    }

                    // Blocks while two prepared images are already waiting; an interrupt here
                    // throws and leads to the exception path.
                    assetQueue.put(image);
                }
                else if (2 == code)
                {
                    // Code 2 means the consumer interrupted the producer, so no sentinel is put.
                    return;
                }
            }

            if (Thread.interrupted())
            {
                return;
            }
            //end of queue
            assetQueue.put(END_OF_QUEUE);
            return;
        } catch (Exception e)
        {
            // Any exception falls through to the error path below, which still puts the sentinel
            // unless the thread was interrupted.
            AppLogger.printThrowable(e);
        }
        //err
        try
        {
            if (Thread.interrupted())
            {
                return;
            }
            assetQueue.put(END_OF_QUEUE);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Sends one prepared file to the server call that matches the task kind and returns the parsed
     * result, or null if the call throws. hasUploadedImage then decides whether it counts as
     * uploaded.
     */
    private ResultData<Asset> uploadAsset(App app, Asset image, String path)
    {
        ResultData<Asset> result = null;
        try
        {
            // Album and mv tasks go through UploadManager with fixed category strings. Book and
            // card tasks use uploadBookImage with the image index. All other tasks go through
            // uploadOrderImage, where an empty app id is sent as "0".
            if (app.isAlbum())
            {
                result = UploadManager.uploadImage(getApplicationContext(), path, app.getAppid(), "musicalbum", "work_photo");
            }
            else if (app.isMv())
            {
                result = UploadManager.uploadImage(getApplicationContext(), path, app.getAppid(), "mvalbum", "work_photo");
            }
            else if(!app.isBook() &&!app.isCard())
            {
                // Once prepareAssetFile has failed more than maxTryNum times (tryNum 3 or more),
                // the source file itself is sent with the final flag true. Otherwise path is sent,
                // which is either the prepared file or the source file chosen by uploadImages.
                if(image.getTryNum()>maxTryNum)
                {
                    //使用原始文件
                    result = DataHelper.uploadOrderImage(app.getUserid(), TextUtils.isEmpty(app.getAppid()) ? "0" : app.getAppid(), app.getCartId(), image.file(), image, true);
                }
                else
                {
                    result = DataHelper.uploadOrderImage(app.getUserid(), TextUtils.isEmpty(app.getAppid()) ? "0" : app.getAppid(), app.getCartId(), path, image, false);
                }
            }
            else
            {
                result = DataHelper.uploadBookImage(app.getUserid(), app.getAppid(), path, image.getAssetuuid(), image.getIndex());
            }
        } catch (Exception e)
        {
            AppLogger.printThrowable(e);
            result = null;
        }
        return result;
    }

    /**
     * 读取数据库中需要上传的图片
     *
     * @param bookid
     * @param bookfile
     * @return
     */
    private ArrayList<Asset> loadAssets(String bookid, String bookfile)
    {
        return TaskDatabase.getInstance(this).queryAssets(bookid, bookfile);
    }

    /**
     * Called from onCreate before the worker thread starts, so TaskDatabase.resetStatus has run
     * with "3008" before runUploadLoop queries tasks by status.
     */
    private void resetUnfinishedStatus()
    {
        TaskDatabase.getInstance(this).resetStatus("3008");
    }

    /**
     * 判断是否为无效Id
     * @param appid
     * @return
     */
    static public boolean isEmptyOrZeroId(String appid)
    {
        return TextUtils.isEmpty(appid) || "0".equals(appid);
    }

    /**
     * 判断是否为无效Id
     * @param appid
     * @return
     */
    static public boolean isNonPositiveId(String appid)
    {
        if(TextUtils.isEmpty(appid)) return true;
        long n = 0;
        try {
            n = Long.parseLong(appid);
        }catch (Exception e){return true;}

        return n<=0;
    }

    /**
     * 检查并清理取消、删除请求
     * @param appId
     * @param io
     * @return {@link #FLAG_CANCELED}、{@link #FLAG_DELETED}的组合
     */
    private int removePending(String appId,long io)
    {
        int result = 0;
        synchronized (LOCK_APPS)
        {
            // Cart requests are matched only for a positive io; duplicate entries are all removed
            // and set the same flag.
            if (io>0)
            {
                Iterator<Long> iterator = deletedCartIds.iterator();
                while (iterator.hasNext())
                {
                    long toDelete = iterator.next();
                    if (toDelete == io)
                    {
                        iterator.remove(); // 安全删除
                        result |= FLAG_DELETED;
                    }
                }
                Iterator<Long> cit = cancelledCartIds.iterator();
                while (cit.hasNext())
                {
                    long toDelete = cit.next();
                    if (toDelete == io)
                    {
                        cit.remove(); // 安全删除
                        result |= FLAG_CANCELED;
                    }
                }
            }

            // App-id requests are matched only when appId passes isEmptyOrZeroId, so an app-only
            // task with id "0" cannot be cancelled by id.
            if (!isEmptyOrZeroId(appId))
            {
                Iterator<String> deleteIterator = deletedAppIds.iterator();
                while (deleteIterator.hasNext())
                {
                    String toDelete = deleteIterator.next();
                    if (appId.equals(toDelete))
                    {
                        deleteIterator.remove(); // 安全删除
                        result |= FLAG_DELETED;
                    }
                }
                Iterator<String> cit = cancelledAppIds.iterator();
                while (cit.hasNext())
                {
                    String toDelete = cit.next();
                    if (appId.equals(toDelete))
                    {
                        cit.remove(); // 安全删除
                        result |= FLAG_CANCELED;
                    }
                }
            }

            // 与当前任务无关的请求
            Iterator<Long> deleteIterator = deletedCartIds.iterator();
            // Whatever is left belongs to no running task. Each entry is removed and listeners get
            // state 1, so a request that arrives just as a task ends is not carried over to a
            // later task.
            while (deleteIterator.hasNext())
            {
                long toDelete = deleteIterator.next();
                deleteIterator.remove();
                notifyCancelStateChanged(null,toDelete,1);
            }
            Iterator<Long> cit = cancelledCartIds.iterator();
            while (cit.hasNext())
            {
                long toDelete = cit.next();
                notifyCancelRequested(null,toDelete,1);
                cit.remove(); // 安全删除
            }

            Iterator<String> deleteAppIterator = deletedAppIds.iterator();
            while (deleteAppIterator.hasNext())
            {
                String toDelete = deleteAppIterator.next();
                notifyCancelStateChanged(toDelete,0,1);
                deleteAppIterator.remove();
            }
            Iterator<String> ait = cancelledAppIds.iterator();
            while (ait.hasNext())
            {
                String toDelete = ait.next();
                notifyCancelRequested(toDelete,0,1);
                ait.remove(); // 安全删除
            }

            // A delete wins over a cancel. With both flags (3), the rows are deleted and
            // setCurrentStatus is skipped, but both final callbacks below still fire with state 0.
            if ((result & FLAG_DELETED) > 0)
            {
                if (io > 0) TaskDatabase.getInstance(this).deleteCart(io);
                if (!isEmptyOrZeroId(appId)) TaskDatabase.getInstance(this).deleteApp(null, appId);
            }
            else if ((result & FLAG_CANCELED) > 0)
            {
                //更新为已取消
                this.setCurrentStatus("3008");
            }

            if ((result & FLAG_CANCELED) > 0)
            {
                notifyCancelRequested(appId, io, 0);
            }
            if ((result & FLAG_DELETED) > 0)
            {
                notifyCancelStateChanged(appId, io, 0);
            }
        }
        return result;
    }

    /**
     * 判断是否上传成功<br>
     * 成功上传必须有图片url或缩略图url
     *
     * @see #uploadAsset(App, Asset, String)
     * @param response
     * @return
     */
    private boolean hasUploadedImage(ResultData<Asset> response)
    {
        return (response != null && response.isSuccess() && response.data != null && (!TextUtils.isEmpty(response.data.getPic()) || !TextUtils.isEmpty(response.data.getSmallpic())));
    }


    /**
     * 删除指定图册的所有图片
     *
     * @param db
     * @param bookid
     * @param bookfile
     */
    private static void clearAssetFiles(TaskDatabase db, String bookid, String bookfile)
    {
        try
        {
            ArrayList<Asset> images = db.queryAssets(bookid, bookfile);
            if (images != null)
            {
                for (Asset image : images)
                {
                    File file = new File(image.file());
                    // The delete result is ignored, so a file that cannot be deleted does not stop
                    // the row deletion below.
                    file.delete();
                }
            }
            db.deleteApp(bookid, bookfile);
        } catch (Exception e)
        {
            AppLogger.printThrowable(e);
        }
    }


    private void processAssetList(ArrayList rainStorms)
    {
        processAssets(rainStorms);
    }


    /**
     * Like every notify method here, it holds LOCK_LISTENERS while calling out. Listener calls
     * from other threads wait until the callbacks return, and the callbacks run on whichever
     * thread triggers them: the worker, the producer or a binder caller.
     */
    private void notifyCancelRequested(String appId, long io, int state)
    {
        AppConstants.logError(TAG, "onAppCancel, state:" + state);

        synchronized (LOCK_LISTENERS)
        {
            for (CancelListener listener : cancelListeners)
            {
                listener.onCancelRequested(appId, io, state);
            }
        }
    }

    /**
     * 通知任务状态已改变
     * @param app
     * @param state
     * @param message
     */
    private void notifyAppStatus(App app,int state, String message)
    {
        synchronized (LOCK_LISTENERS)
        {
            for (CancelListener listener : cancelListeners)
            {
                listener.onTaskStatusChanged(app, state,message);
            }
        }
    }

    /**
     * 通知任务完成
     * @param app
     * @param message
     */
    private void notifyTaskFinished(App app, String message)
    {
        synchronized (LOCK_LISTENERS)
        {
            for (TaskListener listener : taskListeners)
            {
                listener.onTaskDeleted(app, message);
            }
        }
    }
    /**
     * 通知任务取消
     * @param app
     * @param message
     */
    private void notifyTaskCancelled(App app, String message)
    {
        synchronized (LOCK_LISTENERS)
        {
            for (TaskListener listener : taskListeners)
            {
                listener.onTaskCancelled(app, message);
            }
        }
    }

    /**
     * 通知任务删除状态已改变
     * @param appId
     * @param io
     * @param state
     */
    private void notifyCancelStateChanged(String appId, long io, int state)
    {
        synchronized (LOCK_LISTENERS)
        {
            for (CancelListener listener : cancelListeners)
            {
                listener.onCancelStateChanged(appId, io, state);
            }
        }
    }

    /**
     * 通知当前任务状态已改变
     * @param app
     * @param exception
     * @param errorMessage
     */
    private void notifyTaskStatus(App app,int exception, String errorMessage)
    {
        synchronized (LOCK_LISTENERS)
        {
            for (TaskListener listener : taskListeners)
            {
                listener.onStatusChanged(app, exception, errorMessage);
            }
        }
    }

    /**
     * 通知当前任务上传状态已改变
     * @param app
     * @param state
     * @param message
     */
    private void notifyUploadState(App app, String state, String message)
    {
        AppConstants.logError(TAG, "onAppUpload, state:" + state + ",msg:" + message);
        synchronized (LOCK_LISTENERS)
        {
            for (TaskListener listener : taskListeners)
            {
                listener.onUploadState(app, state, message);
            }
        }
    }

    /**
     * 通知图片状态(等待、处理、上传完成...)
     * @param app
     * @param image
     */
    private void notifyAssetUploaded(App app, Asset image)
    {
        AppConstants.logError(TAG, "onAssetUpload");
        synchronized (LOCK_LISTENERS)
        {
            for (TaskListener listener : taskListeners)
            {
                listener.onAssetUploaded(app, image);
            }
        }
    }

    /**
     * 准备上传的图片文件
     * @param app
     * @param image
     * @return 1 可以上传, 0 本次跳过, 2 线程被中断
     */
    private int prepareAssetFile(@NonNull App app, @NonNull Asset image)
    {
        final File dstFile = new File(TaskDatabase.getAssetFilePath(image.getAssetuuid()));

        // 不需要处理的情形，拷贝文件即可
        if (!image.needProcess())
        {
            try
            {
                //老数据更新mime字段
                if (AppUtils.shouldDetectMime() && TextUtils.isEmpty(image.getMime()))
                {
                    BitmapUtils.ImageInfo imageInfo = BitmapUtils.getImageInfo(image.file());
                    if (imageInfo != null)
                    {
                        image.setMime(imageInfo.mimeType);
                        image.setAnimate(imageInfo.animated);
                    }
                }
                // HEIC and WebP sources are converted into dstFile. If the image is neither, or
                // the conversion returns false, the bytes are copied unchanged.
                if (!image.isHeicOrWebp() || !BitmapUtils.convertHeicOrWebp(new File(image.file()), dstFile))
                {
                    FileUtil.copyFile(new File(image.file()), dstFile);
                }
                // Missing output counts as one failed try. Starting from tryNum 0, the first two
                // failures return 0 (retry in a later round), and the third raises tryNum to 3 >
                // maxTryNum and returns 1, so the image is queued anyway.
                if (!dstFile.exists())
                {
                    image.setTryNum(image.getTryNum()+1);
                    if (maxTryNum<image.getTryNum())
                    {
                        return 1;
                    }
                    return 0;
                }
            } catch (Exception e)
            {
                AppLogger.logThrowable(TAG, e);
                return 0;
            }
            try
            {
                // Status 5 marks the file as ready; a database failure here is logged and the
                // image is still handed on.
                image.status = 5;
                TaskDatabase.getInstance(this).updateAsset(image);
                notifyAssetUploaded(app, image);
            } catch (Exception e)
            {
                AppLogger.logThrowable(TAG, e);
            }
            return 1;
        }

        boolean copyOriginal = false;
        int code = 0;
        try
        {
            // Status 4 is saved and announced before the slow processing, so listeners can show
            // that the image is being worked on.
            image.status = 4;
            TaskDatabase.getInstance(this).updateAsset(image);
            // Each of these checks clears the interrupt flag and returns 2, which makes
            // processAssets stop without the sentinel.
            if(Thread.interrupted())
            {
                return 2;
            }

            updateProgressNotification(PROGRESS_MSG_DONE, app.getAppid());
            notifyAssetUploaded(app, image);
            if(Thread.interrupted())
            {
                return 2;
            }

            //已处理好的
            if (dstFile.exists())
            {
                if(Thread.interrupted())
                {
                    return 2;
                }
                try
                {
                    image.status = 5;
                    TaskDatabase.getInstance(this).updateAsset(image);
                    notifyAssetUploaded(app, image);
                } catch (Exception e)
                {
                    AppLogger.printThrowable(e);
                }
                return 1;
            }

            // The layout-3 path scales the whole image down, bounded by typicalWith on both sides;
            // all other layouts go to the crop and render branch below.
            if (3 == image.getPrintLayout())
            {
                final int width = image.getLongSide();
                final int height = image.getShortSide();
                boolean isVIP = false;
                Account accountObject = AccountManager.getInstance().getUserObject();
                // Both conditions are needed for the larger size and the higher quality of 85. A
                // VIP account at another quality level gets 640 px and quality 80, like everyone
                // else.
                if (accountObject != null && accountObject.isVip() && PickerActivity.QUALITY_HIGH == PickerActivity.savedQualityLevel)
                {
                    isVIP = true;
                }
                // 1280 px only for a VIP account with PickerActivity.savedQualityLevel QUALITY_HIGH; otherwise
                // 640.
                int typicalWith = isVIP ? 1280 : 640;
                Bitmap bitmap;
                //如果长边、短边已小于阈值，则不压缩.
                if(Math.max(image.getSrcHeight(), image.getSrcWidth()) <= typicalWith && Math.min(image.getSrcHeight(), image.getSrcWidth()) <= typicalWith)
                {
                    File file = new File(image.file());
                    //文件已经存在，且大小小于500K
                    if(file.exists()
                            && file.isFile()
                            && file.length()>0
                            && file.length()<=AppConstants.DIRECT_UPLOAD_MAX_BYTES)
                    {
                        // Only a readOrientation result of 0 or 1 allows sending the original; any
                        // other value forces a decode and re-encode.
                        int o = BitmapUtils.readOrientation(image.file());
                        if(0 == o|| 1 == o)
                        {
                            //可以不处理
                            copyOriginal = true;
                        }
                    }
                    // With copyOriginal set, bitmap stays null, so the JPEG block is skipped and
                    // control reaches the original-file fallback after the try block.
                    bitmap = copyOriginal ? null : BitmapUtils.decodeBitmap(image.file());
                }
                else
                {
                    // The decoded bitmap is bounded by typicalWith in both directions; for
                    // example, a 4000x3000 source with a 640 limit is reduced before compression.
                    bitmap = BitmapUtils.decodeSampled(image.file(), typicalWith, typicalWith, false, true);
                }

                if(Thread.interrupted())
                {
                    return 2;
                }

                // A null bitmap, from a decode failure or from copyOriginal, skips straight to the
                // fallback that copies the original.
                if (bitmap != null)
                {
                    // Compression writes to dstFile plus ".tmp", and the result is renamed into
                    // place only after success. dstFile therefore never holds a partial JPEG that
                    // the reuse check above would accept.
                    final File destFile = new File(dstFile.getAbsolutePath() + SUFFIX_TEMP_FILE);
                    if (!destFile.getParentFile().exists())
                        destFile.getParentFile().mkdirs();
                    // A stale temporary file from an earlier attempt is removed first; if that
                    // fails, it is only reported and the write below overwrites it.
                    if (destFile.exists())
                    {
                        if (!destFile.delete())
                        {
                            DataHelper.reportLog(3, "清理失败!，orderId:" + app.getOrderNo() + ", appId:" + app.getAppid()+",imageUid:"+image.getAssetuuid());
                        }
                    }
                    boolean result = false;
                    try
                    {
                        // Some sources need the decoded bitmap converted before JPEG encoding;
                        // BitmapUtils.needsConvert decides from the file.
                        if(BitmapUtils.needsConvert(image.file()))
                        {
                            bitmap = BitmapUtils.convertBitmap(bitmap, true);
                        }
                        // try-with-resources closes and flushes the stream before result and the
                        // file are checked and before the rename.
                        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile)))
                        {
                            result = bitmap.compress(Bitmap.CompressFormat.JPEG, isVIP ? 85 : 80, out);
                        }
                        // Recycling right after writing frees the pixel memory before the next
                        // image is decoded.
                        if (!bitmap.isRecycled())
                            bitmap.recycle();
                        if (!result || !destFile.exists())
                        {
                            if(!compressFailedWarned)
                            {
                                compressFailedWarned = true;
                                //采集诊断信息
                                long availableSize = AppUtils.getAvailableBytes(destFile.getParent())/1024/1024;
                                boolean hasPermission =  ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                DataHelper.reportLog(3, "压缩保存图片失败!，orderId:" + app.getOrderNo() + ", appId:" + app.getAppid()+",imageUid:"+image.getAssetuuid()
                                        +",space size:"+availableSize+"M"
                                        +",permission:"+hasPermission
                                );
                            }
                        }
                    }catch (Exception e)
                    {
                        AppLogger.printThrowable(e);
                        result = false;

                        if(!exceptionWarned)
                        {
                            exceptionWarned = true;
                            //采集诊断信息
                            long availableSize = AppUtils.getAvailableBytes(destFile.getParent())/1024/1024;
                            boolean hasPermission =  ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                            DataHelper.reportLog(3, "压缩保存异常!，orderId:" + app.getOrderNo() + ", appId:" + app.getAppid()+",imageUid:"+image.getAssetuuid()
                                    +",space size:"+availableSize+"M"
                                    +",permission:"+hasPermission
                                            +",Exception:"+e.getMessage()
                            );
                        }
                    }

                    // On success the temp file becomes dstFile. If the thread is interrupted just
                    // after the rename, dstFile is deleted because status 5 has not been saved
                    // yet.
                    if (result && destFile.renameTo(dstFile))
                    {
                        if(Thread.interrupted())
                        {
                            dstFile.delete();
                            return 2;
                        }
                        try
                        {
                            image.status = 5;
                            TaskDatabase.getInstance(this).updateAsset(image);
                            notifyAssetUploaded(app, image);
                        } catch (Exception e)
                        {
                            // A database failure still returns 1, because the file itself is ready
                            // to upload.
                            AppLogger.printThrowable(e);
                            return 1;
                        }
                        if(Thread.interrupted())
                        {
                            return 2;
                        }
                        return 1;
                    }
                    // Compression or the rename failed. The temp file is removed and tryNum goes
                    // up. code is only a starting value: control continues to the original-file
                    // fallback below, which sets 1 on a successful copy and otherwise keeps this
                    // value unless its own tryNum increment passes the limit, so one round can
                    // raise tryNum by two.
                    destFile.delete();
                    image.setTryNum(image.getTryNum()+1);
                    if(maxTryNum<image.getTryNum())
                    {
                        code = 1;
                    }
                    else
                    {
                        code = 0;
                    }
                    // A true result here means compression worked but the rename did not, which is
                    // reported separately from compression failures.
                    if (result)
                    {
                        DataHelper.reportLog(3, "重命名图片失败!，orderId:" + app.getOrderNo() + ", appId:" + app.getAppid()+",imageUid:"+image.getAssetuuid());
                    }
                }
            }
            else
            {
                // The crop rectangle must match the real file before rendering, so verifyImageSize
                // rescales it when the stored size differs.
                verifyImageSize(image);
                if(Thread.interrupted())
                {
                    return 2;
                }

                long t1 = System.nanoTime();
                int renderCode;
                // The mode picks the renderer: blank mode renders, and both clip modes crop. An
                // unknown mode gets -1 and takes the failure path below.
                if(image.isBlankMode())
                {
                    //空白法
                    renderCode = ImageDateStamper.renderAndSave(image, dstFile.getAbsolutePath(), image.getLongSide(), image.getShortSide());
                }
                else if(image.isClipMode())
                {
                    //切片法
                    renderCode = ImageDateStamper.cropAndSave(image, dstFile.getAbsolutePath(), image.getLongSide(), image.getShortSide());
                }else if(image.isClipScaleRotateMode())
                {
                    //切片法
                    renderCode = ImageDateStamper.cropAndSave(image, dstFile.getAbsolutePath(), image.getLongSide(), image.getShortSide());
                }
                else
                {
                    renderCode = -1;
                }

                if(Thread.interrupted())
                {
                    return 2;
                }

                // Render code 0 is the only success and leads to status 5 and a return of 1.
                if (renderCode==0)
                {
                    try
                    {
                        image.status = 5;
                        TaskDatabase.getInstance(this).updateAsset(image);
                        notifyAssetUploaded(app, image);
                    } catch (Exception e)
                    {
                        AppLogger.printThrowable(e);
                    }
                    return 1;
                }
                // A failed render is reported and counted. With tryNum 1 or 2 the result is 0
                // (retry next round); with 3 it is 1 (hand on anyway).
                DataHelper.reportLog(3, "处理图片失败!，orderId:" + app.getOrderNo() + ", appId:" + app.getAppid()+",imageUid:"+image.getAssetuuid());
                image.setTryNum(image.getTryNum()+1);
                if(maxTryNum<image.getTryNum())
                {
                    code = 1;
                }
                else
                {
                    code = 0;
                }
                // 缓存目录不存在时重新创建
                if (-9 == renderCode)
                {
                    try
                    {
                        // Recreating the files directory lets a later round write its output; this
                        // round still returns code.
                        File dir = BApp.getFilesDirOrCache(this);
                        if (!dir.exists())
                        {
                            dir.mkdirs();
                        }
                    } catch (Exception e)
                    {
                        AppLogger.printThrowable(e);
                    }
                }
                if(Thread.interrupted())
                {
                    return 2;
                }
                return code;
            }
        } catch (Exception e)
        {
            AppLogger.printThrowable(e);
            return 0;
        }

        // 未压缩成功，使用原图
        try
        {
            // Reached from the layout-3 path when copyOriginal is set, the bitmap could not be
            // decoded, or compression or the rename failed.
            if (copyOriginal)
            {
                AppLogger.logInfo(TAG, "拷贝原图上传");
            }
            else
            {
                // Only an unplanned fallback is reported; the planned copy of a small original is
                // just logged.
                DataHelper.reportLog(3, "传原图，orderId:" + app.getOrderNo() + ", appId:" + app.getAppid()+",imageUid:"+image.getAssetuuid());
            }
            if (AppUtils.shouldDetectMime() && TextUtils.isEmpty(image.getMime()))
            {
                BitmapUtils.ImageInfo imageInfo = BitmapUtils.getImageInfo(image.file());
                if (imageInfo != null)
                {
                    image.setMime(imageInfo.mimeType);
                    image.setAnimate(imageInfo.animated);
                }
            }
            // Same rule as the no-processing path: HEIC and WebP are converted, and everything
            // else is copied byte for byte.
            if (!image.isHeicOrWebp() || !BitmapUtils.convertHeicOrWebp(new File(image.file()), dstFile))
            {
                FileUtil.copyFile(new File(image.file()), dstFile);
            }
            if(Thread.interrupted())
            {
                return 2;
            }
            // A failed copy counts one more try. code becomes 1 only past the limit and otherwise
            // keeps the value set by the compression path, which is 0 when no compression was
            // attempted.
            if (!dstFile.exists())
            {
                image.setTryNum(image.getTryNum()+1);
                if(maxTryNum<image.getTryNum())
                {
                    code = 1;
                }
            }
            else
            {
                try
                {
                    image.status = 5;
                    TaskDatabase.getInstance(this).updateAsset(image);
                    notifyAssetUploaded(app, image);
                } catch (Exception e)
                {
                    AppLogger.printThrowable(e);
                    return 1;
                }
                code = 1;
            }
            if(Thread.interrupted())
            {
                return 2;
            }
        } catch (Exception e)
        {
            AppLogger.printThrowable(e);
        }
        return code;
    }


    /**
     * The null check and reset make a second call do nothing; onDestroy is the caller.
     */
    private void unregisterNetworkReceiver()
    {
        if (networkReceiver != null)
        {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * 添加上传任务到队列
     * @param app
     * @return 任务已在队列中或成功添加任务到队列返回true
     */
    private boolean enqueueApp(App app)
    {
        if(app==null) return false;
        if(app.getCartId()<=0 && isEmptyOrZeroId(app.getAppid()))
        {
            return false;
        }

        if(app.getCartId()>0)
        {
            // isCartPending checks both the running task and the queue, so re-requesting the task
            // that is uploading right now is also treated as already queued.
            if(isCartPending(app.getCartId(),app.getUuid()))
            {
                return true;
            }
        }
        else
        {
            if(isAppPending(app.getAppid(),app.getUuid()))
            {
                return true;
            }
        }

        // The database write comes before the in-memory queue, so the record carries the status
        // that runUploadLoop reads back when the service starts again.
        if(-1L == TaskDatabase.getInstance(this).updateAppStatus(app.getUuid(), app.getAppid(), app.getCartId(), "3001"))
        {
            return false;
        }
        app.setStatus("3001");

        synchronized (LOCK_QUEUE)
        {
            pendingApps.add(app);
            // Wakes the worker if it is waiting in runUploadLoop for an empty queue to fill.
            LOCK_QUEUE.notifyAll();
            return true;
        }
    }


    /**
     * Refreshes the upload notification for app first, which for status "3009" posts the finished
     * notification. Only PROGRESS_MSG_NOTIFY then builds and sends the
     * ACTION_ORDER_STATE_BROADCAST intent; PROGRESS_MSG_WAIT and PROGRESS_MSG_ERROR calls only
     * refresh the notification.
     */
    private void sendOrderBroadcast(int type,String appId, String message, App app,String senderId,long cartId)
    {
        if (app != null)
        {
            showUploadNotification(app, false, null);
        }

        if (PROGRESS_MSG_NOTIFY == type)
        {
            // Six is only the initial capacity; the bundle holds up to five extras: type, target,
            // result, app id and cart id.
            Bundle extras = new Bundle(6);
            extras.putInt(EXTRA_CREATE_TYPE, type);
            if (!TextUtils.isEmpty(appId))
                extras.putString(EXTRA_CREATE_TARGET, appId);
            if (!TextUtils.isEmpty(message))
                extras.putString(EXTRA_CREATE_RESULT, message);
            if (senderId != null)
                extras.putString(EXTRA_CREATE_APPID, senderId);
            extras.putLong(EXTRA_CREATE_CARTID, cartId);

            Intent callbackIntent = new Intent();
            callbackIntent.setAction(ACTION_ORDER_STATE_BROADCAST);
            callbackIntent.putExtras(extras);

            // A successful result with a valid sender id also sends the separate
            // "UPDATE_ORDERS_ACTION" broadcast before the state broadcast.
            if (!isEmptyOrZeroId(senderId))
            {
                if (ACTION_FINAL_STATUS_BROADCAST_SUCCESS.equals(message))
                {
                    //刷新订单列表
                    BroadcastHelper.sendAction(getApplicationContext(), "UPDATE_ORDERS_ACTION");
                }
            }
            BroadcastHelper.sendAction(getApplicationContext(), callbackIntent);
        }
    }


    /**
     * Only PROGRESS_MSG_UPLOAD with a non-null appId and a current task refreshes the
     * notification; every other type is ignored. appId is only null-checked, which is why
     * uploadImages can pass a "(3/10)" progress text in its place.
     */
    private void updateProgressNotification(int type,String appId)
    {
        if (appId != null && currentApp != null &&PROGRESS_MSG_UPLOAD == type)
        {
            showUploadNotification(currentApp, false, null);

        }
    }

    /**
     * Writes the database first and then the in-memory copy; with no current task it does nothing.
     */
    private void setCurrentStatus(String status)
    {
        if(currentApp==null) return;
        TaskDatabase.getInstance(this).updateAppStatus(currentApp.getUuid(), currentApp.getAppid(), currentApp.getCartId(), status);
        currentApp.setStatus(status);
    }

    //显示上传通知
    private void showUploadNotification(App app,boolean alert, String customContentText)
    {
        if(app == null) return;
        if("upload.mode.change".equals(app.getUploadMode())) return;
        final String appId = app.getAppid();
        final String status = app.getStatus();
        final long cartId = app.getCartId();

        if(customContentText == null)
        {
            // Without custom text, the status string is shown, for example while the worker only
            // changes status.
            customContentText = App.getStatusStr(status);
        }

        // The builder's channel ids must exist on API 26 and later before the first notification
        // is posted.
        createNotificationChannelsOnce(this);
        // Recorded so cancelForegroundLater can tell whether the visible notification still
        // belongs to a given task.
        notifiedAppId = appId;
        notifiedCartId = cartId;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this,"3009".equals(status)?CHANNEL_ORDER:CHANNEL_UPLOAD  );

        mBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(customContentText)
                .setSmallIcon(R.drawable.ic_notification)
                .setProgress(totalCount.get(), doneCount.get(), false);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        if ("3009".equals(status))
        {
            showFinishedNotification(app, customContentText);
        }
        else
        {
            if (alert||"3007".equals(status))
            {
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                // preferences is assigned in onCreate before the worker starts, so it is set by
                // the time a notification is built here. The "notification_sound" preference
                // overrides the system default sound.
                mBuilder.setSound(Uri.parse(preferences.getString("notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString())));

            }
            else
            {
                mBuilder.setSound(null);
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            }

            // If no intent can be built, nothing is posted and the previous notification stays as
            // it was.
            Intent notificationIntent = UploadingActivity.createIntent(this, null, appId, cartId, 1);
            if (notificationIntent == null) return;

            //Adds the back stack for the Intent (but not the Intent itself)
            taskStackBuilder.addParentStack(UploadingActivity.class);
            //Adds the Intent that starts the Activity to the top of the stack
            taskStackBuilder.addNextIntent(notificationIntent);
            //Gets a PendingIntent containing the entire back stack
            PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
            if(pendingIntent!=null)
            {
                mBuilder.setContentIntent(pendingIntent);
            }
            Notification notification = mBuilder.build();
            // FLAG_NO_CLEAR stops the user from swiping the ongoing upload away; the finished
            // notification uses FLAG_AUTO_CANCEL instead.
            notification.flags |= Notification.FLAG_NO_CLEAR|Notification.FLAG_FOREGROUND_SERVICE;

            // Reposting with the same id replaces the existing notification rather than adding
            // another.
            startForeground(R.string.uploading, notification);
        }
    }

    /**
     * Posts the completion notification on CHANNEL_ORDER and chooses its target by task kind. An
     * empty app id means a cart item and opens CartActivity, album, mv, book and card open
     * WebViewWorksActivity, and anything else opens DetailOrderActivity for the parsed order id.
     * Each branch also sets refresh flags or sends events or broadcasts for the screens that show
     * that kind of work. The notification replaces the progress one because it uses the same
     * foreground id.
     */
    private void showFinishedNotification(App app, String customContentText)
    {

        if(app == null) return;
        final String appId = app.getAppid();
        final String status = app.getStatus();
        final long cartId = app.getCartId();

        if(TextUtils.isEmpty(customContentText))
        {
            customContentText = App.getStatusStr(status);
        }

        // The cart branch commits its edits synchronously, and the order branch applies them
        // asynchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        notifiedAppId = appId;
        notifiedCartId = cartId;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ORDER);
        mBuilder
                .setDefaults(Notification.DEFAULT_ALL);

        mBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(customContentText)
                .setSmallIcon(R.drawable.ic_notification)
                .setProgress(totalCount.get(), doneCount.get(), false);

        Intent notificationIntent = null;
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        // A cart task has no app id, so the notification opens the cart and marks it for refresh.
        if(isEmptyOrZeroId(appId))
        {
            notificationIntent = new Intent(this, CartActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("EXTRA_CART_ID", cartId);
            BApp.lastAddedCartId = cartId;

            try
            {
                TipPreferences.getInstance().setTipNewCartMessage(true);

                EventMessage.postAction("AddCart");
                editor.putBoolean("shopping_need_refresh", true);
                editor.commit();
                BroadcastHelper.sendAction(getApplicationContext(), "shopping_need_refresh");
            }catch (Exception e)
            {
                AppLogger.printThrowable(e);
            }
        }
        else if(app.isAlbum())
        {
            notificationIntent = WebViewWorksActivity.createIntent(this,appId,app.getProductType(), 1);
            // Without an intent, the method returns before posting, so the progress notification
            // stays visible; the same holds for the mv, book and card branches.
            if(notificationIntent==null)
            {
                AppConstants.logError(TAG, "创建音乐相册详情通知异常:id=" + appId);
                return;
            }
            taskStackBuilder.addParentStack(WebViewWorksActivity.class);
            customContentText = App.getAlbumFinishStr();
            mBuilder.setContentText(customContentText);
            try
            {
                AlbumWorksActivity.sendUpdateBroadcast(getApplicationContext(),appId);
            }catch (Exception e)
            {
                AppLogger.printThrowable(e);
            }
            EventMessage.postAction("AlbumWorksCreate");
        }
        else if(app.isMv())
        {
            notificationIntent = WebViewWorksActivity.createIntent(this,appId,app.getProductType(), 1);
            if(notificationIntent==null)
            {
                AppConstants.logError(TAG, "创建MV相册详情通知异常:id=" + appId);
                return;
            }
            taskStackBuilder.addParentStack(WebViewWorksActivity.class);
            customContentText = App.getMvAlbumFinishStr();
            mBuilder.setContentText(customContentText);
            //发出事件
            EventMessage.postAction("MvAlbumCreated");

        }
        else if(app.isBook())
        {
            MobclickAgent.onEvent(this, "book_upload_success");
            notificationIntent = WebViewWorksActivity.createIntent(this,appId,app.getProductType(), 1);
            if(notificationIntent==null)
            {
                AppConstants.logError(TAG, "创建照片书详情通知异常:id=" + appId);
                return;
            }
            taskStackBuilder.addParentStack(WebViewWorksActivity.class);
            customContentText = App.getAlbumBookFinishStr();
            mBuilder.setContentText(customContentText);

            BApp.needRefreshWorks = true;
            TemplatesActivity.sendUpdateBroadcast(getApplicationContext(), appId);

            // The book has been uploaded, so its local image files and rows are removed in the
            // background.
            deleteAssetsAsync(app.getProductType(), appId, null);
        }
        else if(app.isCard())
        {
            MobclickAgent.onEvent(this, "card_upload_success");
            notificationIntent = WebViewWorksActivity.createIntent(this,appId,app.getProductType(), 1);
            if(notificationIntent==null)
            {
                AppConstants.logError(TAG, "创建名片详情通知异常:id=" + appId);
                return;
            }
            taskStackBuilder.addParentStack(WebViewWorksActivity.class);

            customContentText = App.getCardFinishStr();
            mBuilder.setContentText(customContentText);

            BApp.needRefreshWorks = true;
            CardsActivity.onCardUploaded(getApplicationContext());

            deleteAssetsAsync(app.getProductType(), appId, null);
        }
        else
        {
            // orderId stays 0 when the app id does not parse as a number.
            long orderId = 0;
            try
            {
                orderId = Long.parseLong(appId);
            }catch (Exception e)
            {

            }

            notificationIntent = DetailOrderActivity.createIntent(this,orderId, 0, 1, false);
            taskStackBuilder.addParentStack(DetailOrderActivity.class);
            try
            {
                BApp.ordersChanged = true;
                editor.putBoolean("order_detail_need_refresh", true);
                editor.putBoolean("orderlist_need_refresh", true);
                editor.apply();
                //刷新订单列表
                BroadcastHelper.sendAction(getApplicationContext(), "orderlist_need_refresh");
            }catch (Exception e)
            {
                AppLogger.printThrowable(e);
            }
        }

        if(notificationIntent!=null)
        {
            //Adds the Intent that starts the Activity to the top of the stack
            taskStackBuilder.addNextIntent(notificationIntent);
            // Request code 2 differs from the progress notification's code 1, so the two
            // PendingIntents do not replace each other's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if(pendingIntent!=null)
            {
                mBuilder.setContentIntent(pendingIntent);
            }
        }
        Notification notification = mBuilder.build();
        // The finished notification disappears when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        startForeground(R.string.uploading, notification);

    }

    /**
     * Acts only for photobook and namecard types, and returns when both ids are null.
     * clearAssetFiles runs on TaskExecutor so file deletion stays off the calling thread. The
     * lambda passes app_holder_cart and then app_holder_id as clearAssetFiles' bookid and
     * bookfile.
     */
    private void deleteAssetsAsync(final String type, final String app_holder_id, final String app_holder_cart)
    {
        if(AppConstants.isPhotobookType(type) || AppConstants.isNamecardType(type))
        {
            if(app_holder_id==null && app_holder_cart==null) return;
            //删除该作品所有的图片,在子线程中去删除
            final TaskDatabase orderHelper = TaskDatabase.getInstance(this);
            TaskExecutor.getInstance().execute(() -> {
                    clearAssetFiles(orderHelper, app_holder_cart, app_holder_id);
            });
        }
    }

    /**
     * Body of the worker thread and the only consumer of pendingApps. At start it clears stale
     * rows and queues the task left with status "3006", then every "3001" task, each with its
     * images loaded. It then loops until stopped: wait for a task, reload it, upload its images
     * over up to maxTryNum rounds, finalize it, and map the outcome to a status, notification and
     * listener call. Every path through an iteration resets currentApp, or the next iteration does
     * so at its top.
     */
    private void runUploadLoop()
    {
        TaskDatabase.getInstance(this).clearStaleRecords();
        App nextApp = TaskDatabase.getInstance(this).queryAppByStatus("3006");
        ArrayList<App> pendingList = TaskDatabase.getInstance(this).queryAppsByStatus("3001");

        // The "3006" task is queued first so it runs before the "3001" ones; enqueueApp then
        // stores "3001" on it as well.
        if(nextApp!=null)
        {
            if(nextApp.getCartId()>0)
            {
                ArrayList<Asset> rainStorms = TaskDatabase.getInstance(this).queryCartAssets(nextApp.getCartId());
                if(rainStorms!=null)
                {
                    nextApp.appImages.clear();
                    nextApp.appImages.addAll(rainStorms);
                }
            }
            else
            {
                ArrayList<Asset> rainStorms = TaskDatabase.getInstance(this).queryAssets(nextApp.getUuid(), nextApp.getAppid());
                if(rainStorms!=null)
                {
                    nextApp.appImages.clear();
                    nextApp.appImages.addAll(rainStorms);
                }
            }
            enqueueApp(nextApp);
        }

        if(pendingList!=null)for(App app:pendingList)
        {
            if(app!=null)
            {
                if(app.getCartId()>0)
                {
                    ArrayList<Asset> rainStorms = TaskDatabase.getInstance(this).queryCartAssets(app.getCartId());
                    if(rainStorms!=null)
                    {
                        app.appImages.clear();
                        app.appImages.addAll(rainStorms);
                    }
                }
                else
                {
                    ArrayList<Asset> rainStorms = TaskDatabase.getInstance(this).queryAssets(app.getUuid(), app.getAppid());
                    if(rainStorms!=null)
                    {
                        app.appImages.clear();
                        app.appImages.addAll(rainStorms);
                    }
                }
                enqueueApp(app);
            }
        }

        while (!stopped)
        {
            // Cleared before waiting so isCartPending, isAppPending and the network receiver no
            // longer match a finished task.
            currentApp = null;
            synchronized (LOCK_QUEUE)
            {
                // The loop re-checks after every wake-up, so a notifyAll with nothing queued just
                // waits again. Each pass marks the service idle and calls the idle listener.
                while (pendingApps.isEmpty())
                {
                    busy = false;
                    if (idleListener != null)
                    {
                        try
                        {
                            idleListener.onIdle();
                        } catch (Exception e)
                        {
                            AppLogger.printThrowable(e);
                        }
                    }
                    try
                    {
                        // Woken by enqueueApp's notifyAll or by onDestroy.
                        LOCK_QUEUE.wait();
                    } catch (InterruptedException e)
                    {
                        // Catching InterruptedException clears the thread's interrupt status, so
                        // the isInterrupted check that follows reads false; shutdown is detected
                        // by the stopped check after it.
                        AppLogger.printThrowable(e);
                        if (Thread.currentThread().isInterrupted())
                        {
                            return;
                        }
                    }
                    if (stopped) return;
                }
                // remove(0) gives first-in, first-out order.
                App app = pendingApps.remove(0);
                if (app == null)
                {
                    continue;
                }
                busy = true;
                // The task is reloaded from the database so its status and ids are current. It is
                // assigned while LOCK_QUEUE is held, so isCartPending never sees the task in
                // neither the queue nor currentApp.
                this.currentApp = TaskDatabase.getInstance(this).queryApp(app.getUuid(), app.getAppid(), app.getCartId());
            }
            // A record that is missing or has no usable ids is skipped; the top of the loop then
            // clears currentApp.
            if (currentApp == null || (isEmptyOrZeroId(currentApp.getAppid()) && currentApp.getCartId()<=0))
            {
                AppConstants.logError(TAG, "待上传订单无效");
                continue;
            }

            // A task already at "3009" is not uploaded again; the success broadcast and finish
            // callback are simply repeated.
            if ("3009".equals(currentApp.getStatus()))
            {
                sendOrderBroadcast(PROGRESS_MSG_NOTIFY, currentApp.getAppid(),
                        ACTION_FINAL_STATUS_BROADCAST_SUCCESS, currentApp, currentApp.getAppid(),currentApp.getCartId());
                notifyTaskFinished(currentApp,"3009");
                currentApp = null;
                continue;
            }

            // The progress counters and the one-report-per-task warning flags start fresh for each
            // task.
            totalCount.set(0);
            doneCount.set(0);
            compressFailedWarned = false;
            exceptionWarned =false;

            // Without a user id the task is marked "3007" and listeners are told.
            // PROGRESS_MSG_WAIT only refreshes the notification, so no broadcast is sent.
            if (TextUtils.isEmpty(currentApp.getUserid()))
            {
                setCurrentStatus("3007");
                sendOrderBroadcast(PROGRESS_MSG_WAIT, currentApp.getAppid(),
                        ACTION_RESULT_FAILED, currentApp, currentApp.getAppid(),currentApp.getCartId());
                notifyUploadState(currentApp,currentApp.getStatus(),"上传图片失败!请重新登录!");
                currentApp = null;
            }
            else
            {
                // Images are reloaded from the database, by cart id for cart tasks and by uuid and
                // app id otherwise, so changes made while the task was queued are picked up.
                currentApp.appImages.clear();

                if(currentApp.getCartId()>0)
                {
                    ArrayList<Asset> images = TaskDatabase.getInstance(this).queryCartAssets(currentApp.getCartId());
                    if (images != null)
                    {
                        currentApp.appImages.addAll(images);
                    }
                }
                else
                {
                    ArrayList<Asset> images = TaskDatabase.getInstance(this).queryAssets(currentApp.getUuid(), currentApp.getAppid());
                    if (images != null)
                    {
                        currentApp.appImages.addAll(images);
                    }
                }
                // An empty list is only reported. The round then returns 0 remaining, and the task
                // goes on to finalize like a completed upload.
                if(currentApp.appImages.isEmpty())
                {
                    //上传数据异常
                    try
                    {
                        DataHelper.reportLog(3, "无上传数据:"+currentApp.toString());
                    }catch (Exception e)
                    {
                        AppLogger.printThrowable(e);
                    }

                }

                // Stored before uploading, so if the process dies, the next start queues this task
                // first.
                setCurrentStatus("3006");

                updateProgressNotification(PROGRESS_MSG_FINAL, currentApp.getAppid());
                notifyUploadState(currentApp,currentApp.getStatus(),"正在上传图片");
                int networkResponse;
                int imageUploadResponse = -1;
                int finalizeResponse = -1;
                int tryNum = 0;

                // Each round first waits for usable network or a request. tryNum counts only
                // rounds that start with the network reported available. The loop ends on a cancel
                // or delete, on success, or after maxTryNum counted rounds: for example, 3 images
                // left in both of two online rounds stops with imageUploadResponse 3.
                while (true)
                {
                    try
                    {
                        networkResponse = waitForNetworkOrCancel(currentApp.getAppid(),currentApp.getCartId());
                    } catch (InterruptedException e)
                    {
                        AppLogger.printThrowable(e);
                        // An interrupt while waiting, as sent by onDestroy, ends the worker thread
                        // entirely.
                        currentApp = null;
                        return;
                    }
                    if (RESULT_CANCELED == networkResponse || RESULT_DELETED == networkResponse)
                    {
                        break;
                    }

                    if (BApp.isNetworkAvailable())
                    {
                        tryNum++;
                    }
                    try
                    {
                        imageUploadResponse = uploadImages();
                    } catch (Exception e)
                    {
                        AppLogger.printThrowable(e);
                    }
                    if (RESULT_CANCELED == imageUploadResponse || RESULT_DELETED == imageUploadResponse
                            || RESULT_OK == imageUploadResponse || tryNum >= maxTryNum)
                    {
                        // networkResponse is forced to RESULT_OK so the branches below choose by
                        // imageUploadResponse.
                        networkResponse = RESULT_OK;
                        break;
                    }
                }
                // A cancel seen while waiting for the network, before any images were sent in this
                // round.
                if (RESULT_CANCELED == networkResponse)
                {
                    AppConstants.logError(TAG, "cancel v");
                    setCurrentStatus("3008");
                    notifyUploadState(currentApp, currentApp.getStatus(), "已暂停上传");
                    currentApp = null;
                    continue;
                }
                else if (RESULT_DELETED == networkResponse)
                {
                    AppConstants.logError(TAG, "delete v");
                    // removePending has already deleted the rows, so only the notification is
                    // removed, after 500 ms and only if it still shows this task.
                    cancelForegroundLater(currentApp.getAppid(), currentApp.getCartId());
                    currentApp = null;
                    continue;
                }
                else if (RESULT_OK == imageUploadResponse)
                {
                    // Marks the images as uploaded before finalizing; the stopped check then lets
                    // onDestroy end the worker before any server call is made.
                    setCurrentStatus("3011");
                    if (stopped) return;
                    int finalizeResult = 0;
                    // Album and mv tasks have no finalize call, so finalizeResult stays 0 and they
                    // go straight to success.
                    if (!currentApp.isAlbum() && !currentApp.isMv())
                    {
                        int finalizeTries = 0;
                        // Same pattern as the upload rounds: wait, count the try if online, and
                        // call the server. It repeats while the result is nonzero and fewer than
                        // maxTryNum counted tries were made, and a cancel or delete ends it at
                        // once. An exception leaves finalizeResponse at its previous value, -1 at
                        // first.
                        while (true)
                        {
                            try
                            {
                                networkResponse = waitForNetworkOrCancel(currentApp.getAppid(), currentApp.getCartId());
                            } catch (InterruptedException e)
                            {
                                AppLogger.printThrowable(e);
                                currentApp = null;
                                return;
                            }

                            if (RESULT_CANCELED != networkResponse
                                    && RESULT_DELETED != networkResponse)
                            {
                                if (BApp.isNetworkAvailable())
                                {
                                    finalizeTries++;
                                }
                                try
                                {
                                    // Plain orders create the order from the cart id; book and
                                    // card tasks confirm that their upload is complete.
                                    if(!currentApp.isBook() && !currentApp.isCard())
                                    {
                                        //创建订单
                                        finalizeResponse = submitOrder(currentApp.getUserid(), currentApp.getAppid(),currentApp.getCartId());
                                    }
                                    else
                                    {
                                        finalizeResponse = confirmUpload(currentApp.getUserid(), currentApp.getAppid());
                                    }
                                } catch (Exception e)
                                {
                                    AppLogger.printThrowable(e);
                                }
                                if (finalizeResponse != 0 && finalizeTries < maxTryNum)
                                {
                                    continue;
                                }
                            }
                            break;
                        }
                        finalizeResult = finalizeResponse;
                    }
                    // Success stores "3009". PROGRESS_MSG_NOTIFY makes sendOrderBroadcast send the
                    // state broadcast, and the notification refresh inside it posts the finished
                    // notification.
                    if (finalizeResult == 0)
                    {
                        setCurrentStatus("3009");

                        sendOrderBroadcast(PROGRESS_MSG_NOTIFY, currentApp.getAppid(),
                                ACTION_FINAL_STATUS_BROADCAST_SUCCESS, currentApp, currentApp.getAppid(),currentApp.getCartId());
                        notifyTaskFinished(currentApp,currentApp.getStatus());
                        currentApp = null;
                        continue;
                    }
                    else if (RESULT_CANCELED == networkResponse)
                    {
                        currentApp = null;
                        continue;
                    }
                    else if (RESULT_DELETED == networkResponse)
                    {
                        cancelForegroundLater(currentApp.getAppid(), currentApp.getCartId());
                        currentApp = null;
                        continue;
                    }
                    else
                    {
                        // Finalizing failed after its tries, so the task is marked "3008" and the
                        // failure result goes out in the broadcast.
                        setCurrentStatus("3008");
                        sendOrderBroadcast(PROGRESS_MSG_NOTIFY, currentApp.getAppid(),
                                ACTION_RESULT_FAILED, currentApp, currentApp.getAppid(),currentApp.getCartId());
                        notifyTaskFinished(currentApp,currentApp.getStatus());
                        currentApp = null;
                        continue;
                    }
                }
                else if (RESULT_OK < imageUploadResponse)
                {
                    setCurrentStatus("3007");

                    sendOrderBroadcast(PROGRESS_MSG_ERROR, currentApp.getAppid(),
                            String.valueOf(imageUploadResponse), currentApp, currentApp.getAppid(),currentApp.getCartId());
                    notifyUploadState(currentApp, currentApp.getStatus(), "上传图片失败!");
                    currentApp = null;
                    continue;
                }
                else if (RESULT_CANCELED == imageUploadResponse)
                {
                    setCurrentStatus("3008");

                    sendOrderBroadcast(PROGRESS_MSG_WAIT, currentApp.getAppid(),
                            ACTION_ASSET_STATUS_BROADCAST_CANCEL, currentApp, currentApp.getAppid(),currentApp.getCartId());
                    notifyUploadState(currentApp, currentApp.getStatus(), "上传图片已取消!");
                    currentApp = null;
                    continue;
                }
                else if (RESULT_DELETED == imageUploadResponse)
                {
                    cancelForegroundLater(currentApp.getAppid(), currentApp.getCartId());
                    notifyUploadState(currentApp, currentApp.getStatus(), "订单已删除");
                    currentApp = null;
                    continue;
                }
                else if ((RESULT_FAILED == imageUploadResponse ) ||  ((exceptionCode ==imageUploadResponse )))
                {
                    setCurrentStatus("3007");

                    sendOrderBroadcast(PROGRESS_MSG_WAIT, currentApp.getAppid(),
                            ACTION_RESULT_FAILED, currentApp, currentApp.getAppid(),currentApp.getCartId());
                    notifyUploadState(currentApp, currentApp.getStatus(), "上传图片失败!处理图片出错!");
                    currentApp = null;
                    continue;
                }
                else
                {
                    setCurrentStatus("3007");

                    sendOrderBroadcast(PROGRESS_MSG_WAIT, currentApp.getAppid(),
                            String.valueOf(imageUploadResponse * -1), currentApp, currentApp.getAppid(),currentApp.getCartId());

                    notifyUploadState(currentApp, currentApp.getStatus(), "上传图片失败!!!");
                    currentApp = null;
                    continue;
                }
            }
        }
    }

    /**
     * Consumer side of one upload round for currentApp. It counts already-uploaded images (status
     * 2) as done, starts a producer thread for the rest, and takes prepared images until
     * END_OF_QUEUE. It returns the number not done (0 when all are uploaded), RESULT_CANCELED or
     * RESULT_DELETED on a request, exceptionCode on interruption, or RESULT_FAILED on an
     * unexpected exception. For example, with 10 images, 4 already uploaded, 5 succeeding and 1
     * failing, it returns 1.
     */
    private int uploadImages()
    {
        Thread loadAssetsThread = null;
        try
        {
            // Leftovers from an earlier round are dropped before the new producer starts, so the
            // sentinel seen next belongs to this round.
            assetQueue.clear();

            totalCount.set(currentApp.appImages.size());
            doneCount.set(0);
            //已上传的图片不再重复发送
            ArrayList<Asset> rainStorms = new ArrayList<>();
            for(Asset image: currentApp.appImages)
            {
                if(2 == image.status)
                {
                    doneCount.incrementAndGet();
                }
                else
                {
                    rainStorms.add(image);
                }
            }
            // A new producer per round. rainStorms holds the same Asset objects as
            // currentApp.appImages, so status and tryNum changes made on either thread land on the
            // same objects.
            loadAssetsThread = new Thread(() -> processAssetList(rainStorms));

            loadAssetsThread.start();

            while (true)
            {
                Asset asset;
                String file;
                boolean originFile;
                while (true)
                {
                    // take blocks until the producer puts an image or the sentinel.
                    asset = assetQueue.take();
                    if (asset == END_OF_QUEUE || asset == null || currentApp == null) // finished
                    {
                        int remaining = totalCount.get() - doneCount.get();
                        AppConstants.logError(TAG, "uploadImages:" + remaining);
                        // The remaining count is clamped so it cannot come out negative.
                        return remaining >= 0 ? remaining : 0;
                    }
                    // Only images whose app uuid matches the current task are uploaded; any other
                    // image is taken and dropped without being counted.
                    if(asset.getAppuuid().equals(currentApp.getUuid()))
                    {
                        break;
                    }
                }

                // Must match the test in processAssets: the first case uploads the source file
                // itself, and everything else uploads the prepared copy.
                if (!asset.needProcess()
                        && !TextUtils.isEmpty(asset.getMime())
                        && !asset.isHeicOrWebp()
                        )
                {
                    file = asset.file();
                    originFile = true;
                } else
                {
                    //处理后的作品
                    file = TaskDatabase.getAssetFilePath(asset.getAssetuuid());
                    originFile = false;
                }

                // The progress text goes in the appId slot, which updateProgressNotification only
                // null-checks.
                updateProgressNotification(PROGRESS_MSG_UPLOAD, "(" + doneCount.get() + "/" + totalCount.get() + ")");

                notifyUploadState(currentApp, currentApp.getStatus(), "正在上传图片(" + doneCount.get() + "/" + totalCount.get() + ")");

                ResultData<Asset> response = null;
                try
                {
                    //上传前，先标记为上传中
                    asset.status = 1;
                    // Saves status 1 before the network call, so listeners and the database show
                    // the image as uploading.
                    TaskDatabase.getInstance(this).updateAsset(asset);
                    notifyAssetUploaded(currentApp, asset);

                    int code = RESULT_NONE;
                    int tries = 0;
                    // Per-image retry loop. Each try waits for the network or a request first, and
                    // counts only when the network is reported up. It pauses 100 ms before
                    // retrying while online and stops after success or maxTryNum counted tries,
                    // for example after two failed online tries.
                    while (true)
                    {
                        try
                        {
                            // Can block for a long time while offline or waiting for mobile-data
                            // consent.
                            code = waitForNetworkOrCancel(currentApp.getAppid(),currentApp.getCartId());
                        } catch (InterruptedException e)
                        {
                            AppLogger.printThrowable(e);
                            // Interrupting the producer makes a blocked put throw, and clearing
                            // the queue drops prepared images that nobody will take.
                            if (loadAssetsThread != null)
                            {
                                loadAssetsThread.interrupt();
                                assetQueue.clear();
                            }
                            return exceptionCode;
                        }

                        if (RESULT_CANCELED == code
                                ||RESULT_DELETED == code)
                        {
                            break;
                        }
                        if (BApp.isNetworkAvailable())
                        {
                            tries++;
                        }

                        response = uploadAsset(currentApp, asset, file);

                        // On result 37, removeRemoteApp records a delete for the current task,
                        // which the next waitForNetworkOrCancel call turns into RESULT_DELETED.
                        if(response!=null && 37 == response.result)
                        {
                            //订单已被删除
                            removeRemoteApp(currentApp);
                        }

                        // The short pause applies only when online; offline, the next wait blocks
                        // anyway.
                        if (!hasUploadedImage(response) && BApp.isNetworkAvailable())
                        {
                            Thread.sleep(100);
                        }
                        if (!hasUploadedImage(response) && tries < maxTryNum)
                        {
                            continue;
                        }
                        break;
                    }
                    // On a cancel or delete the producer is stopped and its queue is dropped. A
                    // cancelled image is reset to status 0 so a later request uploads it again. A
                    // deleted one is not saved, since removePending has already removed the rows.
                    if (RESULT_CANCELED == code || RESULT_DELETED == code)
                    {
                        if (RESULT_CANCELED == code)
                        {
                            AppConstants.logError(TAG, "cancel item=" + asset.toString());
                        } else
                        {
                            AppConstants.logError(TAG, "delete item=" + asset.toString());
                        }
                        if (loadAssetsThread != null)
                        {
                            loadAssetsThread.interrupt();
                            assetQueue.clear();
                            loadAssetsThread = null;
                        }
                        if (RESULT_CANCELED == code)
                        {
                            asset.status = 0;
                            TaskDatabase.getInstance(this).updateAsset(asset);
                            updateProgressNotification(PROGRESS_MSG_ASSET, currentApp.getAppid());
                            notifyAssetUploaded(currentApp, asset);
                        }
                        return code;
                    }
                } catch (Exception e)
                {
                    AppLogger.printThrowable(e);
                }

                // A failed image gets status -1 and the loop moves on. It is not counted as done,
                // so it adds to the returned remaining count.
                if (!hasUploadedImage(response))
                {
                    asset.status = -1;
                    TaskDatabase.getInstance(this).updateAsset(asset);
                    updateProgressNotification(PROGRESS_MSG_ASSET, currentApp.getAppid());
                    notifyAssetUploaded(currentApp, asset);
                    continue;
                }

                //删除处理后的临时文件
                if (!originFile) new File(file).delete();
                asset.status = 2;
                //使用云端的图片
                asset.setPic(response.data.getPic());
                asset.setPhotoid(response.data.getPhotoid());
                asset.setSmallpic(response.data.getSmallpic());

                doneCount.incrementAndGet();

                TaskDatabase.getInstance(this).saveAssetStatus(asset);
                updateProgressNotification(PROGRESS_MSG_ASSET, "(" + doneCount.get() + "/" + totalCount.get() + ")");

                notifyAssetUploaded(currentApp, asset);

                notifyUploadState(currentApp, currentApp.getStatus(), "正在上传图片(" + doneCount.get() + "/" + totalCount.get() + ")");

                // In add or change mode, or for music albums, each uploaded photo is broadcast
                // with its small url and numeric photo id, which is 0 when the id is empty or does
                // not parse.
                if("upload.mode.add".equals(currentApp.getUploadMode())
                        ||"musicalbum".equals(currentApp.getProductType() )
                        ||"upload.mode.change".equals(currentApp.getUploadMode())
                        )
                {
                    long photoId = 0;
                    try
                    {
                        if(!TextUtils.isEmpty(response.data.getPhotoid()))
                        {
                            photoId = Long.parseLong(response.data.getPhotoid());
                        }
                    }catch (Exception e)
                    {
                        AppLogger.printThrowable(e);
                    }

                    //作品创建/追加,作品上传 照片
                    BroadcastHelper.sendAssetUploaded(this,  currentApp.getAppid(), response.data.getSmallpic(),photoId);
                }
            }
        } catch (Exception e)
        {
            AppLogger.printThrowable(e);
        }
        // cancel receiver thread
        if (loadAssetsThread != null)
        {
            loadAssetsThread.interrupt();
            assetQueue.clear();
        }
        return RESULT_FAILED;
    }

    //处理订单等待以及中断逻辑
    private int waitForNetworkOrCancel(String currentAppId,long currentCartId) throws InterruptedException
    {
        int result = removePending(currentAppId,currentCartId);
        if ((result & FLAG_DELETED) > 0)
        {
            AppConstants.logError(TAG, "CurrDeleted");
            return RESULT_DELETED;
        }
        if ((result & FLAG_CANCELED) > 0)
        {
            AppConstants.logError(TAG, "CurrCanceled");
            return RESULT_CANCELED;
        }

        // Set to true at the start of every call, so the first non-WiFi wait in each call posts
        // the prompt with sound and vibration.
        wifiPromptPending = true;
        boolean confirmWiFi = false;
        while (true)
        {
            boolean network = BApp.isNetworkAvailable();
            if (!network)
            {
                showUploadNotification(currentApp, false, "等待网络连接...");
                synchronized (LOCK_NETWORK)
                {
                    // This wait has no timeout. It ends only on LOCK_NETWORK.notifyAll from
                    // onMessageReceived, the network receiver, wakeNetworkWaiters, cancelApp,
                    // cancelCartUpload or deleteAppById. Pending requests are checked again after
                    // every wake.
                    LOCK_NETWORK.wait();
                }
                result = removePending(currentAppId,currentCartId);
                if((result&FLAG_DELETED)>0 )
                {
                    return RESULT_DELETED;
                }
                else if((result&FLAG_CANCELED)>0)
                {
                    return RESULT_CANCELED;
                }
                network = BApp.isNetworkAvailable();
            }
            // Still offline after a wake-up, so the loop shows the waiting text and waits again.
            if (!network)
            {
                continue;
            }

            // Continuing needs WiFi, an unmetered network, the mobile-data setting, or
            // BApp.mobileUploadAllowed. The network receiver clears that flag whenever a non-WiFi
            // connection becomes active, so consent is asked again after each switch.
            if (!BApp.isWifi(getApplicationContext()) && !BApp.mobileUploadAllowed
                    && !TipPreferences.getInstance().isNoWifiEnabled())
            {
                // The prompt is posted with alert=true only while wifiPromptPending is true; later
                // waits refresh the text quietly.
                if (wifiPromptPending)
                {
                    showUploadNotification(currentApp, true, "当前非WiFi网络，是否继续上传?");
                }
                synchronized (LOCK_NETWORK)
                {
                    LOCK_NETWORK.wait();
                }
                result = removePending(currentAppId,currentCartId);
                if((result&FLAG_DELETED)>0)
                {
                    return RESULT_DELETED;
                }
                else if((result&FLAG_CANCELED)>0)
                {
                    return RESULT_CANCELED;
                }
                // Still not allowed: the prompt alerts again on the next pass only if the network
                // dropped or BApp.mobilePromptRequested was set, and that request flag is consumed
                // here.
                if (!BApp.mobileUploadAllowed)
                {
                    wifiPromptPending = !BApp.isNetworkAvailable() || BApp.mobilePromptRequested;
                    BApp.mobilePromptRequested = false;
                    showUploadNotification(currentApp, false, "当前非WiFi网络，是否继续上传?");
                }
                else
                {
                    showUploadNotification(currentApp, false, "正在上传照片...");
                    confirmWiFi = true;
                }
            }
            else
            {
                confirmWiFi = true;
            }
            // Reached when the network is WiFi, unmetered by preference, or mobile use was
            // allowed; the upload text replaces the prompt.
            if (confirmWiFi)
            {
                showUploadNotification(currentApp, false, "正在上传照片...");
                return RESULT_OK;
            }
        }
    }

    /**
     * Returns 0 when finishAppUpload reports success and -1 for null or failure; runUploadLoop
     * retries on any nonzero value.
     */
    private int confirmUpload(String userId, String uuid)
    {
        BaseResult imageUpdateResult = DataHelper.finishAppUpload(userId, uuid);
        if (imageUpdateResult == null || !imageUpdateResult.isSuccess())
        {
            return -1;
        }
        return 0;
    }

    /**
     * Listens for connectivity changes. Waiters on LOCK_NETWORK are woken through a WAKE_UP_WIFI
     * message delayed by 500 ms, and earlier pending messages are removed, so a burst of changes
     * gives one wake-up. If the message cannot be queued, waiters are woken at once.
     */
    private void registerNetworkReceiver()
    {
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Used only for the log line; the decision below reads the active network itself.
                Boolean noConnection =
                        intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnection)
                {
                    //网络断开
                    AppConstants.logError(TAG, "netWork has lost");
                }
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();

                AppConstants.logError(TAG, "getActiveNetworkInfo:" + activeNetInfo);

                if (activeNetInfo != null && activeNetInfo.isConnected())
                {
                    // On WiFi, a task in "3006" or "3011" gets its upload text back in place of a
                    // waiting or prompt text.
                    if (ConnectivityManager.TYPE_WIFI == activeNetInfo.getType())
                    {
                        final App app = currentApp;
                        if (app != null &&
                                ("3006".equals(app.getStatus()) ||
                                        "3011".equals(app.getStatus())))
                        {
                            showUploadNotification(app, false, "正在上传照片...");
                        }
                    }
                    else
                    {
                        BApp.mobileUploadAllowed = false;
                    }
                }
                else
                {
                    // Losing the connection re-arms the alerting prompt for the next non-WiFi
                    // wait.
                    wifiPromptPending = true;
                }
                // For example, three broadcasts 100 ms apart produce one wake-up, 500 ms after the
                // last.
                handler.removeMessages(WAKE_UP_WIFI);
                if (!handler.sendEmptyMessageDelayed(WAKE_UP_WIFI, 500))
                {
                    synchronized (LOCK_NETWORK)
                    {
                        LOCK_NETWORK.notifyAll();
                    }
                }
                // The idle listener runs on every connectivity broadcast, busy or not, with
                // exceptions caught.
                if (idleListener != null)
                {
                    try
                    {
                        idleListener.onIdle();
                    } catch (Exception e)
                    {
                        AppLogger.printThrowable(e);
                    }
                }
            }
        };
        // Register the broadcast receiver
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Compares the file's real pixel size with the stored source size. On a mismatch it rescales
     * the crop rectangle by the width ratio, updates the size on the Asset and reports the old and
     * new values. For example, stored 4000x3000, file 2000x1500, ratio 0.5: crop
     * (400,300,2400,1800) becomes (200,150,1200,900). These fields reach the database when
     * prepareAssetFile later saves the asset.
     */
    private void verifyImageSize(Asset image)
    {
        Point size = BitmapUtils.getImageSize(image.file());
        if (size.x != image.getSrcWidth() || size.y != image.getSrcHeight())
        {
            //校验参数
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("db image size=")
                    .append(image.getSrcWidth())
                    .append("x")
                    .append(image.getSrcHeight())
                    .append(", image:")
                    .append(size.x).append("x").append(size.y)
                    .append(", rect:").append(image.getCropRect().toShortString());
            // The rescale needs both widths positive; otherwise the mismatch is only reported and
            // the stored values are kept.
            if (size.x > 0 && image.getSrcWidth() > 0)
            {
                // Only the width ratio is used, for all four edges of the rectangle.
                float ratio = size.x * 1.f / image.getSrcWidth();
                Rect scaledRect = new Rect();
                new RectF(image.getCropRectLeft() * ratio, image.getCropRectTop() * ratio, image.getCropRectRight() * ratio, image.getCropRectBottom() * ratio)
                        .round(scaledRect);
                image.setSrcHeight(size.y);
                image.setSrcWidth(size.x);
                image.setCropRect(scaledRect);
            }
            messageBuilder.append(", new rect=").append(image.getCropRect().toShortString());
            int orientation = BitmapUtils.readOrientation(image.file());
            messageBuilder.append("db o=")
                    .append(image.getOrientation())
                    .append(", file o=")
                    .append(orientation);
            DataHelper.reportLog(2, messageBuilder.toString());
        }
    }

    /**
     * 创建订单
     *
     * @param userid
     * @param uuid
     * @return
     */
    private int submitOrder(String userid, String uuid,long cartId)
    {

        try
        {
            OperatingResult orderCreateResult = DataHelper.createOrder(userid, TextUtils.isEmpty(uuid) ? "0" : uuid, cartId);
            if (orderCreateResult == null || !AppConstants.isZeroCodeString(orderCreateResult.getResult()))
            {
                return -1;
            }
        } catch (Exception e)
        {
            AppLogger.printThrowable(e);
            return -1;
        }
        return 0;
    }

    //删除本地订单记录
    private void removeRemoteApp(App app)
    {
        if (app.isAlbum() || app.isBook() || app.isCard() ||app.isMv())
        {
            if (!isEmptyOrZeroId(app.getAppid()))
                deleteAppById(app.getAppid());
        }
        else
        {
            if(app.getCartId()>0)
            {
                cancelCart(app.getCartId());
            }
            else
            {
                if (!isEmptyOrZeroId(app.getAppid()))
                {
                    //如果有订单ID，则通过订单Id处理
                    deleteAppById(app.getAppid());
                }
            }
        }
    }

    /**
     * 创建所有需要的通知通道<br>
     * CHANNEL_UPLOAD 上传进度<br>
     * CHANNEL_ORDER 订单<br>
     * @param context
     */
    private static void createNotificationChannelsOnce(@NonNull Context context)
    {
        if (channelsCreated) return;
        channelsCreated = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> channels = new ArrayList<>();
            //图片上传
            try
            {
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_UPLOAD);
                if (channel == null)
                {
                    NotificationChannel uploadChannel = new NotificationChannel(CHANNEL_UPLOAD, "上传", NotificationManager.IMPORTANCE_LOW);
                    uploadChannel.setDescription("上传图片");
                    uploadChannel.enableLights(false);
                    uploadChannel.setShowBadge(false);
                    uploadChannel.enableVibration(false);
                    channels.add(uploadChannel);
                }
            }
            catch (Exception e) {e.printStackTrace();}

            //订单
            try{
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ORDER);
                if (channel == null)
                {
                    NotificationChannel uploadChannel = new NotificationChannel(CHANNEL_ORDER, "订单", NotificationManager.IMPORTANCE_HIGH);
                    uploadChannel.setDescription("订单进度");
                    channels.add(uploadChannel);
                }
            }
            catch (Exception e) {e.printStackTrace();}

            if (!channels.isEmpty()) notificationManager.createNotificationChannels(channels);
        }
        catch (Exception e)
        {
            AppLogger.logThrowable(TAG, e);
        }
    }

    /**
     * Used as values of the EXTRA_CREATE_RESULT extra or as message arguments to
     * sendOrderBroadcast, not as broadcast actions.
     */
    public static final String ACTION_FINAL_STATUS_BROADCAST_SUCCESS = "com.pririto.photoprint.create_result_success";
    public static final String ACTION_FILE_DELETED = "com.pririto.photoprint.file_deleted";
    public static final String ACTION_ASSET_STATUS_BROADCAST_CANCEL = "com.pririto.photoprint.asset_upload_cancel";

    //创建作品的类型
    public static final int CREATE_TYPE_NEW = 0;
    public static final int CREATE_TYPE_DONE = 1;
    public static final int CREATE_TYPE_UPDATE = 2;

    public static final int CREATE_TYPE_RETRY = 1;
    /**
     * Message code that the network receiver posts with a delay; onMessageReceived answers it by
     * waking LOCK_NETWORK.
     */
    private final static int WAKE_UP_WIFI = 1;
    //图片状态变化
    public static final int PROGRESS_MSG_ASSET = 6;
    public static final int PROGRESS_MSG_WAIT = 18;
    //开始处理图片
    public static final int PROGRESS_MSG_DONE = 19;
    public static final int PROGRESS_MSG_STATE = 12;
    public static final int PROGRESS_MSG_COUNT = 11;
    public static final int PROGRESS_MSG_ERROR = 13;
    //图片上传总进度
    public static final int PROGRESS_MSG_UPLOAD = 5;
    //开始上传
    public static final int PROGRESS_MSG_FINAL = 20;
    //发送订单状态广播
    public static final int PROGRESS_MSG_NOTIFY = 7;

    /**
     * 创建作品的目标(用于广播 {@link #ACTION_ORDER_STATE_BROADCAST})<br>
     * {@link Intent#getStringExtra(String)} {@link #EXTRA_CREATE_TARGET}
     */
    public static final String EXTRA_CREATE_TARGET = "com.pririto.photoprint.create_target";

    /**
     * 创建作品的类型(用于广播 {@link #ACTION_ORDER_STATE_BROADCAST})<br>
     * {@link Intent#getIntExtra(String, int)} {@link #EXTRA_CREATE_TYPE}
     */
    public static final String EXTRA_CREATE_TYPE = "com.pririto.photoprint.create_type";

    /**
     * 创建作品的appId(用于广播 {@link #ACTION_ORDER_STATE_BROADCAST})<br>
     * {@link Intent#getStringExtra(String)} {@link #EXTRA_CREATE_APPID}
     */
    public static final String EXTRA_CREATE_APPID = "com.pririto.photoprint.create_appid";

    /**
     * 作品相关的cartId(用于广播 {@link #ACTION_ORDER_STATE_BROADCAST})<br>
     * {@link Intent#getLongExtra(String, long)} {@link #EXTRA_CREATE_CARTID}
     */
    public static final String EXTRA_CREATE_CARTID = "com.pririto.photoprint.create_cartid";

    /**
     * 上传作品时的assetuuid
     */
    public static final String EXTRA_CREATE_ASSETUUID = "com.pririto.photoprint.create_assetuuid";

    public static final String EXTRA_CREATE_DATA = "com.pririto.photoprint.create_data";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // ignored, because work comes from bound clients and from the database scan in
        // runUploadLoop.
        return Service.START_STICKY;
    }

    /**
     * After 500 ms on the handler, stops the foreground state and removes the notification, but
     * only if it still shows this task: matched by a positive cart id first, otherwise by app id.
     * A notification posted for another task in the meantime stays.
     */
    public void cancelForegroundLater(final String appId, final long cartId)
    {
        AppConstants.logError(TAG, "cancelNotify:" + appId + ",cartid:" + cartId);
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if(0L < cartId&&cartId==notifiedCartId)
                {
                    notifiedAppId = null;
                    notifiedCartId = 0;
                    // true removes the notification together with the foreground state.
                    stopForeground(true);
                }
                else if(appId !=null && appId.equals(notifiedAppId))
                {
                    notifiedAppId = null;
                    notifiedCartId = 0;
                    stopForeground(true);
                }
            }
        }, 500);
    }

    /**
     * Also true while a task is queued but not yet taken, or while currentApp is set between the
     * busy flag changes.
     */
    public boolean isBusy()
    {
        return busy || !pendingApps.isEmpty() || currentApp != null;
    }

    /**
     * True when the cart id (if positive) or the uuid (if not empty) matches the running task or
     * any queued task, both checked under LOCK_QUEUE.
     */
    public boolean isCartPending(long cartId,String orderUuid)
    {
        if(cartId>0)
        {
            synchronized (LOCK_QUEUE)
            {
                if (this.currentApp != null && cartId == this.currentApp.getCartId())
                {
                    return true;
                }

                for (App order : this.pendingApps)
                {
                    if (cartId ==order.getCartId())
                    {
                        return true;
                    }
                }
            }
        }

        if(!TextUtils.isEmpty(orderUuid))
        {
            synchronized (LOCK_QUEUE)
            {
                if (this.currentApp != null && orderUuid.equals(this.currentApp.getUuid()))
                {
                    return true;
                }

                for (App order : this.pendingApps)
                {
                    if (orderUuid.equals(order.getUuid()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same as isCartPending but keyed by app id, which is ignored when isEmptyOrZeroId rejects it.
     */
    public boolean isAppPending(String orderId,String orderUuid)
    {
        if (!isEmptyOrZeroId(orderId))
        {
            synchronized (LOCK_QUEUE)
            {
                if (this.currentApp != null && orderId.equals(this.currentApp.getAppid()))
                {
                    return true;
                }

                for (App order : this.pendingApps)
                {
                    if (orderId.equals(order.getAppid()))
                    {
                        return true;
                    }
                }
            }
        }

        if(!TextUtils.isEmpty(orderUuid))
        {
            synchronized (LOCK_QUEUE)
            {
                if (this.currentApp != null && orderUuid.equals(this.currentApp.getUuid()))
                {
                    return true;
                }

                for (App order : this.pendingApps)
                {
                    if (orderUuid.equals(order.getUuid()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断本地是否有该订单
     * @param id
     * @param uuid
     * @param cartId
     * @return
     */
    public boolean hasAppRecord(String id,String uuid,long cartId)
    {
        return TaskDatabase.getInstance(this).existsApp(id, uuid, cartId);
    }

    /**
     * 根据订单uuid、订单Id和购物车Id获取订单信息
     *
     * @param uuid
     * @param appid
     * @param cartId
     * @return
     */
    public App getApp(String uuid,String appid,long cartId)
    {
        return TaskDatabase.getInstance(this).queryApp(uuid,appid,cartId);
    }


    /**
     * 根据作品uuid和购物车Id，获取该作品的图片
     * @param uuid
     * @param cartId
     * @return
     */
    public ArrayList<Asset> getAppAssets(String uuid, long cartId)
    {
        if(cartId>0)
        {
            return TaskDatabase.getInstance(this).queryCartAssets(cartId);
        }
        else
        {
            if(TextUtils.isEmpty(uuid)) return null;
            return TaskDatabase.getInstance(this).queryAssets(uuid, null);
        }
    }



    /**
     * 判断当前app是否处于前台
     *
     * @return true, app is in foreground
     */
    public boolean isAppForeground()
    {
        if (activityManager == null && (activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE)) == null)
        {
            return false;
        }

        if (packageName == null)
        {
            packageName = getPackageName();
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;

        for (ActivityManager.RunningAppProcessInfo runningApp : processes)
        {
            if (runningApp.processName.equals(packageName))
            {
                if (runningApp.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    return true;
                }
            }
        }

        return false;
    }


    public boolean hasCurrentApp()
    {
        return currentApp != null;
    }

    /**
     * waitForNetworkOrCancel waits with no timeout, so after BApp.mobileUploadAllowed or
     * BApp.mobilePromptRequested changes, this call is what makes it read them again.
     */
    public void wakeNetworkWaiters()
    {
        synchronized (LOCK_NETWORK)
        {
            LOCK_NETWORK.notifyAll();
        }
    }

    /**
     * Receives the delayed WAKE_UP_WIFI from the network receiver, on the handler's thread.
     */
    @Override
    public void onMessageReceived(Message msg)
    {
        if (msg == null) return;
        if (msg.what == WAKE_UP_WIFI)
        {
            AppConstants.logError(TAG, "延迟通知网络变化!");
            synchronized (LOCK_NETWORK)
            {
                LOCK_NETWORK.notifyAll();
            }
        }
    }

    /**
     * 尝试重新上传一个购物车作品到云端
     *
     * @param cartId
     */
    public boolean requestCartUpload(long cartId)
    {
        AppConstants.logError(TAG, "requestUploadCart, cartid="+cartId);
        final App app = TaskDatabase.getInstance(this).queryCart(cartId);
        return enqueueApp(app);
    }

    /**
     * 尝试重新上传一个作品到云端
     *
     * @param appId
     */
    public boolean requestUploadByAppId(String appId)
    {
        final App app = TaskDatabase.getInstance(this).queryApp(null,appId,0);
        return enqueueApp(app);
    }

    /**
     * 重新上传一个作品
     *
     * @param appid
     */
    public boolean retryUploadByAppId(String appid)
    {
        App order = TaskDatabase.getInstance(UploadService.this).queryApp(null,appid,0);
        return enqueueApp(order);
    }

    /**
     * 更新作品状态
     * @param app
     * @param status
     */
    public void setAppStatus(App app,String status)
    {
        if(app == null) return;
        TaskDatabase.getInstance(UploadService.this).updateAppStatus(app.getUuid(), app.getAppid(), app.getCartId(),status);
        app.setStatus(status);
    }

    /**
     * 通过cartId删除作品上传记录
     *
     * @param cartId
     * @return
     */
    public void cancelCart(long cartId)
    {
        synchronized (UploadService.LOCK_APPS)
        {
            if(cartId>0)
            {
                //可能进入了队列
                synchronized (LOCK_QUEUE)
                {
                    for (App app : pendingApps)
                    {
                        if (cartId == app.getCartId())
                        {
                            // The return right after remove ends the iteration before the list is
                            // read again.
                            pendingApps.remove(app);
                            //任务已删除
                            setAppStatus(app, "3012");
                            //删除数据库
                            TaskDatabase.getInstance(this).deleteCart(cartId);
                            notifyCancelStateChanged(null, cartId, 0);
                            return;
                        }
                    }
                }//end of 队列
                if(currentApp!=null && cartId ==currentApp.getCartId())
                {
                    this.deletedCartIds.add(cartId);
                    notifyCancelStateChanged(null, cartId, 2);
                }
                else
                {
                    //删除数据库
                    TaskDatabase.getInstance(this).deleteCart(cartId);
                    //可能正在通知栏显示
                    cancelForegroundLater(null, cartId);
                    notifyCancelStateChanged(null, cartId, 0);
                }

            }
            else
            {
                notifyCancelStateChanged(null, cartId, 1);
            }
        }
    }

    /**
     * 通过appId停止作品上传
     *
     * @param appId
     * @return
     */
    public void cancelApp(String appId)
    {
        synchronized (UploadService.LOCK_APPS)
        {
            if(!isEmptyOrZeroId(appId))
            {
                //可能进入了队列
                synchronized (LOCK_QUEUE)
                {
                    for (App app : pendingApps)
                    {
                        if (appId.equals(app.getAppid()))
                        {
                            pendingApps.remove(app);
                            //任务已取消
                            setAppStatus(app, "3008");
                            notifyCancelRequested(appId,0, 0);
                            return;
                        }
                    }
                }//end of 队列
                if(currentApp!=null && appId.equals(currentApp.getAppid()))
                {
                    this.cancelledAppIds.add(appId);
                    notifyCancelRequested(appId, 0, 2);

                    synchronized (LOCK_NETWORK)
                    {
                        LOCK_NETWORK.notifyAll();
                    }
                }
                else
                {
                    notifyCancelRequested(appId, 0, 0);
                }

            }
            else
            {
                notifyCancelRequested(appId, 0, 1);
            }
        }
    }

    /**
     * 通过cartId停止作品上传
     *
     * @param cartId
     */
    public void cancelCartUpload(long cartId)
    {
        synchronized (UploadService.LOCK_APPS)
        {
            if(cartId>0)
            {
                //可能进入了队列
                synchronized (LOCK_QUEUE)
                {
                    for (App app : pendingApps)
                    {
                        if (cartId == app.getCartId())
                        {
                            pendingApps.remove(app);
                            //任务已取消
                            setAppStatus(app, "3008");
                            notifyCancelRequested(null, cartId, 0);
                            return;
                        }
                    }
                }//end of 队列
                if(currentApp!=null && cartId ==currentApp.getCartId())
                {
                    this.cancelledCartIds.add(cartId);
                    notifyCancelRequested(null, cartId, 2);

                    synchronized (LOCK_NETWORK)
                    {
                        LOCK_NETWORK.notifyAll();
                    }
                }
                else
                {
                    notifyCancelRequested(null, cartId, 0);
                }
            }
            else
            {
                notifyCancelRequested(null, cartId, 1);
            }
        }
    }

    /**
     * 更新购物车作品的状态
     *
     * @param cartId
     * @param status
     */
    public void updateCartStatus(long cartId, String status)
    {
        if(cartId>0 && !TextUtils.isEmpty(status))
        {
            TaskDatabase.getInstance(this).updateAppStatus(null, null, cartId, status);
        }
    }

    /**
     * 通过appId删除作品上传记录
     *
     * @param appId
     * @return
     */
    public void deleteAppById(String appId)
    {
        synchronized (UploadService.LOCK_APPS)
        {
            if(isEmptyOrZeroId(appId))
            {
                notifyCancelStateChanged(appId, 0, 1);
            }
            else
            {
                //可能进入了队列
                synchronized (LOCK_QUEUE)
                {
                    for (App app : pendingApps)
                    {
                        if (appId.equals(app.getAppid()))
                        {
                            pendingApps.remove(app);
                            //任务已删除
                            setAppStatus(app, "3012");
                            //删除数据库
                            TaskDatabase.getInstance(this).deleteApp(null, appId);
                            notifyCancelStateChanged(appId, 0, 0);
                            return;
                        }
                    }
                }//end of 队列
                //删除数据库
                TaskDatabase.getInstance(this).deleteApp(null, appId);

                if(currentApp!=null && appId.equals(currentApp.getAppid()))
                {
                    this.deletedAppIds.add(appId);
                    notifyCancelStateChanged(appId, 0, 2);

                    synchronized (LOCK_NETWORK)
                    {
                        LOCK_NETWORK.notifyAll();
                    }
                }
                else
                {
                    //可能正在通知栏显示
                    cancelForegroundLater(appId, 0);
                    notifyCancelStateChanged(appId, 0, 0);
                }
            }
        }
    }


    /**
     * Duplicates, by equals, are ignored, so adding the same listener twice delivers each callback
     * once.
     */
    public void addTaskListener(TaskListener listener)
    {
        if (listener == null) return;

        synchronized (LOCK_LISTENERS)
        {
            if (!taskListeners.contains(listener))
            {
                taskListeners.add(listener);
            }
        }
    }

    public void addCancelListener(CancelListener listener)
    {
        if (listener == null) return;

        synchronized (LOCK_LISTENERS)
        {
            if (!cancelListeners.contains(listener))
            {
                cancelListeners.add(listener);
            }
        }
    }

    /**
     * A single listener that replaces the previous one. It is called from the worker thread and
     * from the network receiver.
     */
    public void setIdleListener(IdleListener listener)
    {
        idleListener = listener;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Order matters: statuses are reset and the receiver and preferences are set up before the
     * worker thread starts, because the worker reads the database at once and may post
     * notifications that need preferences.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        resetUnfinishedStatus();
        registerNetworkReceiver();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        workerThread = new Thread()
        {
            @Override
            public void run()
            {
                runUploadLoop();
            }
        };
        workerThread.start();
    }

    @Override
    public void onDestroy()
    {
        // The worker checks stopped at its loop points and is interrupted so that blocking waits
        // end.
        stopped = true;
        // Wakes the worker if it is waiting for an empty queue to fill, so it sees stopped.
        synchronized (LOCK_QUEUE)
        {
            LOCK_QUEUE.notifyAll();
        }
        try
        {
            // The interrupt ends a network wait with InterruptedException, which runUploadLoop
            // answers by returning. join waits at most 20 ms, so the worker may still be finishing
            // when onDestroy returns.
            if (workerThread != null) workerThread.interrupt();
            if (workerThread != null) workerThread.join(20);
        } catch (InterruptedException e)
        {
            AppLogger.printThrowable(e);
        }
        workerThread = null;
        unregisterNetworkReceiver();

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    public void removeTaskListener(TaskListener listener)
    {
        if (listener == null) return;

        synchronized (LOCK_LISTENERS)
        {
            taskListeners.remove(listener);
        }
    }

    public void removeCancelListener(CancelListener listener)
    {
        if (listener == null) return;

        synchronized (LOCK_LISTENERS)
        {
            cancelListeners.remove(listener);
        }
    }

    /**
     * Returned from onBind. Clients in the same process cast the IBinder to it and call the
     * service's public methods directly.
     */
    public class LocalBinder extends Binder
    {
        public UploadService getService()
        {
            // Return this instance of UploadService so clients can call public methods
            return UploadService.this;
        }
    }

    public interface ServiceAccessor
    {
        UploadService getService();
    }

    //作品的取消、删除状态已改变
    public interface CancelListener
    {
        /**
         * 作品的删除状态已改变
         *
         * @param appId
         * @param io
         * @param state 0 完成, 1 无效或已忽略, 2 正在删除中
         */
        void onCancelStateChanged(String appId, long io, int state);

        /**
         * 作品的取消状态已改变
         *
         * @param appId
         * @param io
         * @param state 0 完成, 1 无效或已忽略, 2 正在取消中
         */
        void onCancelRequested(String appId, long io, int state);

        /**
         * 当前作品状态已改变
         * @param app
         * @param exception
         * @param errorMessage
         */
        void onTaskStatusChanged(App app,int exception, String errorMessage);
    }

    //任务状态
    public interface TaskListener
    {
        /**
         * 通知任务上传状态改变
         * @param app
         * @param toUploadState
         * @param errMessage
         */
        void onUploadState(App app, String toUploadState, String errMessage);
        /**
         * 通知当前任务状态已改变
         * @param app
         * @param exception
         * @param errorMessage
         */
        void onStatusChanged(App app, int exception, String errorMessage);


        /**
         * 通知任务结束(上传成功3009、失败3008)
         * @param command 任务状态
         * @param app
         */
        void onTaskDeleted( App app,String command);

        /**
         * 通知任务取消
         * @param command 任务状态
         * @param app
         */
        void onTaskCancelled(App app, String command);

        /**
         * 通知图片状态(等待、处理、上传完成...)
         * @param app
         * @param image
         */
        void onAssetUploaded(App app, Asset image);

    }



    /**
     * Interface for listening to have no task event.
     */
    public interface IdleListener
    {
        /**
         * Called on the worker thread before each idle wait and on the receiver's thread for each
         * connectivity broadcast; both callers catch and log exceptions.
         */
        void onIdle();
    }

}
