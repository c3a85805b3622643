/*
 * Checks a server for a newer app version, prompts the user, downloads the package and hands it to
 * the system installer. checkUpdate or showUpdateFor feeds the version data into
 * onMessageReceived, which compares version codes, decides whether the update is forced and calls
 * showUpdatePrompt. Confirming the prompt opens a progress dialog and starts downloadTask on its
 * own thread. That thread writes to a temporary file, checks the MD5, renames the file and reports
 * back through handler messages. The shared flags checking, cancelled, forced and disabled are
 * written by both the UI callbacks and the download thread, and one shared instance comes from
 * getInstance.
 */
package com.pririto.custom.define;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.MessageReceiver;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.HashUtil;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.ProgressDialog2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 更新管理器
 */

public class UpdateManager implements MessageReceiver {
    private static final String TAG = "g0";


    /**
     * Told how a non-installing update flow ended: onExitApp when the update was forced,
     * onDismissed otherwise.
     */
    public interface UpdateCallback {
        void onDismissed();
        void onExitApp();
    }

    /**
     * Reports whether the version request produced usable data; it is called straight from the
     * Retrofit callback, apart from the handler messages.
     */
    public interface CheckCallback {
        void onFailure();
        void onSuccess();
    }

    // ============ Message Types ============
    private static final int MSG_CHECKING = 1;
    /**
     * Codes 1 to 3 belong to the version check and 10 to 15 to the download; all are handled in
     * onMessageReceived.
     */
    private static final int MSG_VERSION_RESULT = 2;
    private static final int MSG_CHECK_FAILED = 3;
    private static final int MSG_STORAGE_ERROR = 10;
    private static final int MSG_PROGRESS = 11;
    private static final int MSG_DOWNLOAD_DONE = 12;
    private static final int MSG_DOWNLOAD_FAILED = 13;
    private static final int MSG_BAD_URL = 14;
    private static final int MSG_BROWSER_FAILED = 15;

    // ============ Dialog Result Codes ============
    private static final int RESULT_LATEST = 0;
    /**
     * Values for showResultDialog; any other value leaves the dialog without a message.
     */
    private static final int RESULT_UNAVAILABLE = 1;

    /**
     * Shared instance created lazily by getInstance and cleared by release.
     */
    private static UpdateManager INSTANCE;

    /**
     * Only deleteOldFiles uses this prefix; the download task builds its names with a literal
     * "KDCY-", which starts with it, so deleteOldFiles also matches those files.
     */
    private final String filePrefix = "KDCY";
    private final String apkSuffix = ".apk";
    private final String tmpSuffix = ".tmp";

    /**
     * Held weakly so the manager does not keep an Activity alive; every UI step returns early once
     * it is cleared.
     */
    private WeakReference<Context> contextRef;
    private Update updateInfo;
    private String versionName = "";
    private String downloadUrl = "";
    private String fallbackUrl = "";
    /**
     * The download thread writes these progress values and MSG_PROGRESS reads them to update the
     * dialog.
     */
    private String md5;
    private String totalSize;
    private String downloadedSize;
    private int progressPercent;

    private String cacheDirPath = "";
    private ProgressDialog checkDialog;
    private ProgressDialog2 downloadDialog;
    private String apkPath = "";
    private String tmpPath = "";
    /**
     * Set by MSG_CHECKING and cleared on each path that ends the check, prompt or download.
     */
    private boolean checking;
    private boolean cancelled;
    /**
     * Set by release and cleared by enable; while set, neither the update prompt nor the download
     * dialog is shown.
     */
    private boolean disabled;
    /**
     * True when the running version is below the server's minimum version; it turns the prompt
     * into a non-cancelable one whose left button exits.
     */
    private boolean forced;
    /**
     * Controls the checking spinner and the result dialogs; showUpdateFor always sets it to false.
     */
    private boolean showUi;
    private Dialog alertDialog;
    private Thread downloadThread;
    private UpdateCallback callback;
    /**
     * Stays at its previous value (0 at first) when the context is gone, because loadVersionCode
     * returns before reading it.
     */
    private int currentVersionCode;

    /**
     * Handler bound to this receiver; the download thread posts its results here so that dialogs
     * and toasts are handled in onMessageReceived.
     */
    private Handler handler = new WeakMessageHandler(this);

    public static boolean isStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * Run by the download dialog's cancel button. The loop in downloadTask sees the flag after its
     * next write and deletes the temporary file.
     */
    private void cancelDownload() {
        cancelled = true;
        checking = false;
        notifyCallback();
    }

    /**
     * Any dismissal of the update prompt clears the checking flag.
     */
    private void handlePromptDismiss(DialogInterface v) {
        checking = false;
    }

    private void notifyCallback() {
        if (callback == null) {
            return;
        }
        // A forced update that ends without installing asks the host to exit, not merely to
        // continue.
        if (forced) {
            callback.onExitApp();
        } else {
            callback.onDismissed();
        }
    }

    /**
     * Any earlier result dialog is dismissed first, so at most one is tracked in alertDialog.
     */
    private void showResultDialog(int type) {
        if (contextRef == null) {
            return;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        Context ctx = contextRef.get();
        if (ctx == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("系统提示");
        if (type == RESULT_LATEST) {
            builder.setMessage("您当前已经是最新版本");
        } else if (type == RESULT_UNAVAILABLE) {
            builder.setMessage("无法获取版本更新信息");
        }
        builder.setPositiveButton("确定", null);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A new thread is created for each call; nothing here stops an earlier one.
     */
    private void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    private void dismissDownloadDialog() {
        if (downloadDialog == null) {
            return;
        }
        // The field is cleared only when the dialog was still showing.
        if (downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    /**
     * The version code comes from BApp, but it is read only while the context is still alive.
     */
    private void loadVersionCode() {
        if (contextRef == null) {
            return;
        }
        Context ctx = contextRef.get();
        if (ctx == null) {
            return;
        }
        currentVersionCode = BApp.getAppVersionCode();
    }

    private void showToast(String text) {
        if (contextRef == null || TextUtils.isEmpty(text)) {
            return;
        }
        Context ctx = contextRef.get();
        if (ctx == null) {
            return;
        }

        // On platforms with Activity.isDestroyed (Jelly Bean MR1 and later), the toast is skipped
        // only when the activity is both finishing and destroyed.
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (activity.isFinishing() && AppUtils.hasJellyBeanMr1()) {
                if (activity.isDestroyed()) {
                    return;
                }
            }
        }

        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes every file in the directory whose name starts with the prefix and ends in .apk or
     * .tmp, including files left from other versions.
     */
    private void deleteOldFiles(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] list = dir.listFiles();
        if (list == null || list.length <= 0) {
            return;
        }
        for (File file : list) {
            if (file.getName().startsWith(filePrefix)
                    && (file.getName().endsWith(apkSuffix)
                    || file.getName().endsWith(tmpSuffix))) {
                file.delete();
            }
        }
    }

    /**
     * Runs on its own thread. It reuses a verified package if one is cached, otherwise it
     * downloads to a .tmp file, verifies it, renames it to .apk and reports the outcome with a
     * handler message.
     */
    private Runnable downloadTask = new Runnable() {
        private void promptOnUiThread() {
            showUpdatePrompt();
        }

        @Override
        public void run() {
            // A download needs both a URL and an MD5 to verify against; if either is missing, the
            // task fails at once.
            if (contextRef == null
                    || updateInfo == null
                    || TextUtils.isEmpty(updateInfo.getDownloadUrl())
                    || TextUtils.isEmpty(updateInfo.getMd5())) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                return;
            }
            Context ctx = contextRef.get();
            if (ctx == null) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                return;
            }
            OutputStream out = null;
            InputStream input = null;
            URLConnection connection = null;
            try {
                // Version code 12, for example, gives KDCY-12.apk and KDCY-12.tmp.
                String shortName = "KDCY-" + updateInfo.getVersionCode() + ".apk";
                String tmpShortName = "KDCY-" + updateInfo.getVersionCode() + ".tmp";

                // getExternalCacheDir returns null when shared storage is unavailable, which is
                // reported as a storage error.
                File cacheDir = ctx.getExternalCacheDir();
                if (cacheDir == null) {
                    handler.sendEmptyMessage(MSG_STORAGE_ERROR);
                    return;
                }

                cacheDirPath = cacheDir.getPath() + File.separator + "Update" + File.separator;
                File fileDir = new File(cacheDirPath);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }

                apkPath = cacheDirPath + shortName;
                tmpPath = cacheDirPath + tmpShortName;

                // A package already cached with the expected MD5 is installed without downloading;
                // when the update is forced, the prompt is also posted back through the handler.
                File apkFile = new File(apkPath);
                if (apkFile.exists()) {
                    String sum = HashUtil.getFileMd5(apkFile);
                    AppConstants.logError(TAG, "md5=" + updateInfo.getMd5() + ", file=" + sum);
                    if (sum != null && sum.equalsIgnoreCase(updateInfo.getMd5())) {
                        dismissDownloadDialog();
                        if (forced) {
                            handler.post(() -> promptOnUiThread());
                        }
                        installApk();
                        return;
                    }
                    apkFile.delete();
                }

                // A finished temporary file whose MD5 matches only needs renaming. If the hash
                // differs or the rename fails, the file is deleted and downloaded again.
                File tmpFile = new File(tmpPath);
                if (tmpFile.exists()) {
                    String sum = HashUtil.getFileMd5(tmpFile);
                    AppConstants.logError(TAG, "md5=" + updateInfo.getMd5() + ", file=" + sum);
                    if (sum != null && sum.equalsIgnoreCase(updateInfo.getMd5()) && tmpFile.renameTo(apkFile)) {
                        handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                        return;
                    }
                    tmpFile.delete();
                }
                // This runs after the checks above, so any current-version file left at this point
                // has already failed them.
                deleteOldFiles(cacheDirPath);

                // Opening the stream creates or truncates the .tmp file before any bytes arrive.
                out = new BufferedOutputStream(new FileOutputStream(tmpFile));
                // The URL comes from the downloadUrl field, which was copied from updateInfo when
                // the version result was handled.
                URL url = new URL(downloadUrl);
                // A URL that is not HTTP fails this cast, and a malformed one fails in new URL;
                // both reach the catch and send MSG_DOWNLOAD_FAILED.
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the length is unknown; percent then stays at 0.
                int fileLength = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());
                NumberFormat formatter = new DecimalFormat("0.00");
                float total = fileLength;
                totalSize = formatter.format(total / 1024f / 1024f) + "MB";
                byte[] buffer = new byte[1024];
                int length;
                int processed = 0;
                // One progress message goes out for each read of up to 1024 bytes, plus one for
                // the final read.
                while (true) {
                    length = input.read(buffer);
                    // At end of stream read returns -1, so the count is clamped so it cannot go
                    // down.
                    processed += Math.max(length, 0);
                    float current = processed;
                    downloadedSize = formatter.format(current / 1024f / 1024f) + "MB";
                    // For example, 1,310,720 of 5,242,880 bytes gives "1.25MB" of "5.00MB" and 25
                    // percent.
                    progressPercent = total > 0 ? (int) (current / total * 100f) : 0;
                    handler.sendEmptyMessage(MSG_PROGRESS);
                    if (length <= 0) {
                        break;
                    }
                    out.write(buffer, 0, length);
                    // Cancellation is checked after the block has been written, so at most one
                    // more block is saved.
                    if (cancelled) {
                        break;
                    }
                }

                out.flush();
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A cancelled download leaves no file and sends no message; the cancel path has
                // already handled the callback and flags.
                if (cancelled) {
                    tmpFile.delete();
                    dismissDownloadDialog();
                    return;
                }
                // The MD5 is checked after the rename, so a bad package is deleted under its .apk
                // name.
                if (tmpFile.exists() && tmpFile.renameTo(apkFile)) {
                    String sum = HashUtil.getFileMd5(apkFile);
                    AppConstants.logError(TAG, "md5=" + updateInfo.getMd5() + ", file=" + sum);
                    if (sum == null || !sum.equalsIgnoreCase(updateInfo.getMd5())) {
                        apkFile.delete();
                        handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                        return;
                    }
                    handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                    return;
                }
                AppConstants.logError(TAG, "rename apk file failed!");
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
            } finally {
                FileUtil.closeQuietly(out);
                FileUtil.closeQuietly(input);
                // The connection is released on every exit path, including the early returns
                // inside the try block.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }
    };

    private void showDownloadDialog() {
        // After release, no download dialog is shown and no download starts.
        if (disabled) {
            return;
        }
        if (contextRef == null) {
            return;
        }
        Context ctx = contextRef.get();
        if (ctx == null) {
            return;
        }
        downloadDialog = new ProgressDialog2(ctx, 100, "正在下载新版本", "下载中",
                "取消", () -> cancelDownload());
        downloadDialog.setCanceledOnTouchOutside(false);
        // The back-key cancel stops the download but does not notify the callback. Forced updates
        // turn it off below, so only the dialog's cancel button remains.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                checking = false;
                cancelled = true;
            }
        });
        if (forced) {
            downloadDialog.setCancelable(false);
        }
        downloadDialog.show();
        // The dialog is assigned before the thread starts, so MSG_PROGRESS can update it from the
        // first block.
        startDownload();
    }

    /**
     * Builds the confirm dialog for the new version. Every early return clears checking, so a
     * later check is not blocked.
     */
    private void showUpdatePrompt() {
        if (disabled) {
            checking = false;
            return;
        }
        if (contextRef == null) {
            checking = false;
            return;
        }
        Context ctx = contextRef.get();
        if (ctx == null) {
            checking = false;
            return;
        }

        final Context context = ctx;
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                // The left button counts as declining; for a forced update, notifyCallback then
                // asks the host to exit.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("op_choose","false");
                AppConstants.AnalyticsEvents.onEvent(context, "update_version", values);

                checking = false;
                notifyCallback();
            }

            @Override
            public void onConfirm() {

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("op_choose","true");
                AppConstants.AnalyticsEvents.onEvent(context, "update_version", values);

                // Without both a URL and an MD5 the package cannot be verified, so the fallback
                // web page is opened instead. If there is none, MSG_BAD_URL is reported.
                if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(md5)) {
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        checking = false;
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(MSG_BROWSER_FAILED);
                        }
                    } else {
                        checking = false;
                        handler.sendEmptyMessage(MSG_BAD_URL);
                    }
                } else {
                    showDownloadDialog();
                }
            }
        };
        // For a forced update the left button exits the app instead of postponing.
        String leftText = forced ? "退出应用" : "以后再说";

        ConfirmDialog dialog = new ConfirmDialog(ctx, versionName, leftText, "立即更新", listener);
        dialog.setMessageGravity(3,3);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface v) {
                handlePromptDismiss(v);
            }
        });
        String explain = forced ? "必须更新版本" : "发现新版本";
        dialog.setTitle(explain);
        // A forced prompt cannot be dismissed with the back key; one of its two buttons must be
        // chosen.
        if (forced) {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    /**
     * Starts an asynchronous version request. A null context does nothing, and the callback is not
     * invoked in that case.
     */
    public void checkUpdate(Context context, boolean showUi, final CheckCallback checkCallback) {
        if (context == null) {
            return;
        }
        contextRef = new WeakReference<Context>(context);
        this.showUi = showUi;
        loadVersionCode();
        // MSG_CHECKING is queued before the request is sent, so checking is set, and the spinner
        // shown, ahead of any response.
        final Handler localHandler = new WeakMessageHandler(this);
        localHandler.sendEmptyMessage(MSG_CHECKING);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.vendor.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        ApiService service = retrofit.create(ApiService.class);
        Call<ResultData<Update>> call = service.getLiveVersion(DataHelper.createParams());
        call.enqueue(new Callback<ResultData<Update>>() {
            @Override
            public void onFailure(Call<ResultData<Update>> call, Throwable t) {
                t.printStackTrace();
                localHandler.sendEmptyMessage(MSG_CHECK_FAILED);
                if (checkCallback != null) {
                    checkCallback.onFailure();
                }
            }

            @Override
            public void onResponse(Call<ResultData<Update>> call, Response<ResultData<Update>> response) {
                try {
                    ResultData<Update> body = response.body();
                    // Retrofit returns a null body for non-2xx responses; that case, a server-side
                    // failure flag or missing data each count as a failed check.
                    if (body == null || !body.isSuccess() || body.data == null) {
                        localHandler.sendEmptyMessage(MSG_CHECK_FAILED);
                        if (checkCallback != null) {
                            checkCallback.onFailure();
                        }
                        return;
                    }
                    Update info = body.data;
                    // The Update object travels as the message payload and is read back in
                    // MSG_VERSION_RESULT.
                    Message msg = Message.obtain(localHandler);
                    msg.what = MSG_VERSION_RESULT;
                    msg.obj = info;
                    msg.sendToTarget();
                    if (checkCallback != null) {
                        checkCallback.onSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    localHandler.sendEmptyMessage(MSG_CHECK_FAILED);
                    if (checkCallback != null) {
                        checkCallback.onFailure();
                    }
                }
            }
        });
    }

    public boolean isChecking() {
        return checking;
    }

    /**
     * Meaningful only after a version result newer than the running version has been handled.
     */
    public boolean isForced() {
        return forced;
    }

    /**
     * Reverses release's disabled flag on this instance; a new instance from getInstance starts
     * enabled.
     */
    public void enable() {
        disabled = false;
    }

    public void setCallback(UpdateCallback callback) {
        this.callback = callback;
    }

    /**
     * Feeds version data obtained elsewhere into the same comparison and prompt path, without the
     * spinner or result dialogs.
     */
    public void showUpdateFor(Context context, Update update) {
        if (context == null || update == null) {
            return;
        }
        contextRef = new WeakReference<Context>(context);
        showUi = false;
        loadVersionCode();
        final Handler localHandler = new WeakMessageHandler(this);
        Message.obtain(localHandler, MSG_VERSION_RESULT, update).sendToTarget();
    }

    /**
     * Detaches the context and callback and drops the shared instance; a later getInstance builds
     * a fresh one.
     */
    public void release() {
        disabled = true;
        contextRef = null;
        callback = null;
        INSTANCE = null;
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_CHECKING: {
                checking = true;
                if (!showUi || contextRef == null) {
                    break;
                }
                Context ctx = contextRef.get();
                if (ctx == null) {
                    break;
                }
                // The spinner is indeterminate and cancelable, and MSG_VERSION_RESULT checks
                // whether the user has dismissed it.
                checkDialog = ProgressDialog.show(ctx, null, "正在检测，请稍后...", true, true);
                break;
            }
            case MSG_VERSION_RESULT: {
                // A spinner that exists but is no longer showing means the user cancelled the
                // check, so its result is discarded.
                if (checkDialog != null && !checkDialog.isShowing()) {
                    checkDialog = null;
                    checking = false;
                    break;
                }

                if (showUi && checkDialog != null) {
                    checkDialog.dismiss();
                    checkDialog = null;
                }

                updateInfo = (Update) msg.obj;
                if (updateInfo == null) {
                    checking = false;
                    break;
                }
                // Only a strictly higher server version code leads to a prompt; an equal or lower
                // one counts as up to date.
                if (currentVersionCode < updateInfo.getVersionCode()) {
                    downloadUrl = updateInfo.getDownloadUrl();
                    md5 = updateInfo.getMd5();
                    versionName = updateInfo.getVersionName();
                    fallbackUrl = updateInfo.getWebUrl();
                    // With current code 10, server code 12 and minimum 11, the update is forced;
                    // with a minimum of 10 it is optional.
                    forced = currentVersionCode < updateInfo.getMinVersionCode();
                    showUpdatePrompt();
                } else {
                    // "Already latest" is shown only for a user-visible check; a silent check just
                    // ends.
                    if (showUi) {
                        checking = false;
                        showResultDialog(RESULT_LATEST);
                    } else {
                        checking = false;
                    }
                }
                break;
            }
            // The check failed; a visible check replaces the spinner with the "unavailable"
            // dialog.
            case MSG_CHECK_FAILED: {
                checking = false;
                if (showUi) {
                    if (checkDialog != null && checkDialog.isShowing()) {
                        checkDialog.dismiss();
                        checkDialog = null;
                    }
                    showResultDialog(RESULT_UNAVAILABLE);
                }
                break;
            }
            // Shared storage was unavailable, so nothing can be downloaded; the flow ends through
            // notifyCallback.
            case MSG_STORAGE_ERROR: {
                checking = false;
                dismissDownloadDialog();
                showToast("无法下载安装文件，请检查SD卡是否挂载");
                notifyCallback();
                break;
            }
            // The download dialog may be gone after a cancel, so late progress messages are
            // ignored.
            case MSG_PROGRESS: {
                if (downloadDialog != null) {
                    downloadDialog.setProgress(progressPercent, downloadedSize + "/" + totalSize);
                }
                break;
            }
            // The package has already passed the MD5 check, so it goes straight to the installer,
            // with no callback.
            case MSG_DOWNLOAD_DONE: {
                checking = false;
                dismissDownloadDialog();
                installApk();
                break;
            }
            case MSG_DOWNLOAD_FAILED: {
                checking = false;
                dismissDownloadDialog();
                showToast("下载安装文件失败!");
                notifyCallback();
                break;
            }
            case MSG_BAD_URL: {
                checking = false;
                dismissDownloadDialog();
                showToast("下载地址异常!");
                notifyCallback();
                break;
            }
            // checking was already cleared before the browser intent was started, so only the
            // dialog and callback steps remain.
            case MSG_BROWSER_FAILED: {
                dismissDownloadDialog();
                showToast("无法调用浏览器下载新版本!");
                notifyCallback();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized UpdateManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UpdateManager();
        }
        // Each request clears the cancelled flag, so a download after an earlier cancel is not
        // stopped at once.
        INSTANCE.cancelled = false;
        return INSTANCE;
    }

    /**
     * Returns null when the file is missing. FLAG_ACTIVITY_NEW_TASK allows starting from a
     * non-Activity context, and the URI grant flags are added only when AppUtils reports
     * FileProvider support.
     */
    public static Intent createInstallIntent(Context ctx, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileUtil.getUriForFile(ctx, file);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AppUtils.isFileProviderSupported()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * May return null when shared storage is unavailable.
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * apkPath is set only by downloadTask, so this does nothing before a download has run;
     * failures to start the installer are only logged.
     */
    private void installApk() {
        if (contextRef == null) {
            return;
        }
        Context ctx = contextRef.get();
        if (ctx == null) {
            return;
        }
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        try {
            File file = new File(apkPath);
            Intent intent = createInstallIntent(ctx, file);
            if (intent == null) {
                return;
            }
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
