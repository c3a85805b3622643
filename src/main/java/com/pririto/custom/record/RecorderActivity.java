/*
 * Records a web-based photo album as a video by capturing the screen while a WebView plays it,
 * then hands the raw file to FrameCropActivity for cropping and saving. The chain runs in order:
 * storage permission is requested first, then the system screen-capture consent (request code 1);
 * onActivityResult checks free space and picks file paths; and ScreenCaptureService is started and
 * bound. Only once the service supplies a MediaProjection does the page load. The page drives
 * recording through JS scene commands handled by RecorderJsHandler: start launches MediaEncoder,
 * progress updates animate the bar, and finish stops the encoder and opens the crop screen.
 * Blinking, progress ticks, back and music are run as handler messages dispatched in
 * onMessageReceived.
 */
package com.pririto.custom.record;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.TextEditDialog;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.ShareDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.common.WebViewHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.User;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.record.glec.MediaEncoder;
import com.pririto.custom.record.service.ScreenCaptureService;
import com.pririto.custom.screenrecorder.EncoderConfig;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.photoprint.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RuntimePermissions
public class RecorderActivity extends BaseActivity implements View.OnClickListener,
        ShareDialogFragment.ShareDialogListener,
        CustomDialogFragment.OnDialogButtonListener,
        TextEditDialog.Listener{
    private static final boolean DEBUG_LOG = false;
    public static final boolean DEBUG_MODE = false;

    /**
     * Widest capture allowed: startRecording scales the encoder size down to it and
     * openCropActivity trims the crop rectangle to it.
     */
    public static final int MAX_PREVIEW_WIDTH = 720;

    /**
     * Fallback encoder settings for when MediaEncoder.createEncoderConfig yields nothing; the same
     * values are also passed on to FrameCropActivity.
     */
    public static final int DEFAULT_BITRATE = 6144000;
    public static final int DEFAULT_FRAME_RATE = 60;
    public static final int DEFAULT_CODEC_FLAG = 1;

    protected static final String TAG = "RecorderActivity";

    /**
     * Runs the delayed tasks and the MSG_ codes below, which onMessageReceived switches on.
     */
    private final BaseActivity.ActivityHolder handler = new BaseActivity.ActivityHolder(this);
    private RelativeLayout webContainer;
    private WebView webView;

    private ProgressBar progressBar;
    /**
     * MSG_BLINK toggles the recording dot, MSG_BACK_KEY performs a back step, MSG_MUSIC resumes
     * page music and MSG_PROGRESS advances the record bar by one tick.
     */
    private static final int MSG_BLINK = 1;
    private static final int MSG_BACK_KEY = 30;
    private static final int MSG_MUSIC = 40;
    private static final int MSG_PROGRESS = 55;

    /**
     * Bundle keys shared by startRecorder, restoreState and onSaveInstanceState, so a value
     * written under one key is read back under the same key after recreation.
     */
    private static final String KEY_URL = "URL_KEY";
    private static final String KEY_MUSIC_URL = "EXTRA_MUSIC_URL_KEY";
    private static final String KEY_TITLE = "TITLE_KEY";
    private static final String KEY_TEMPLATE_NAME = "EXTRA_TEMPLATE_NAME";
    private static final String KEY_SAVE_NAME = "EXTRA_SAVE_NAME";
    private static final String KEY_PROGRESS_BG = "EXTRA_PROGRESS_BG";

    private static final String KEY_SHOW_WEB_BACK = "EXTRA_SHOW_WEB_BACK";

    private static final String KEY_REC_FRAME_SIZE = "EXTRA_REC_FRAME_SIZE";
    private static final String KEY_REC_QUALITY = "EXTRA_REC_QUALITY";
    private static final String KEY_REC_RATE = "EXTRA_REC_RATE";
    private static final String KEY_PHOTO_COUNT = "EXTRA_PHOTO_COUNT";

    /**
     * Persists sendSuccessSet so the send-status reset in reportSendStatus runs once per recording
     * session, even across activity recreation.
     */
    private static final String KEY_IS_SET_SEND_SUCCESS = "EXTRA_IS_SET_SEND_SUCCESS";

    /**
     * Delay before MSG_MUSIC resumes page music after onResume.
     */
    private static final int RESUME_DELAY_MS = 200;
    /**
     * Passed to RecorderWebClient as its request code; the capture consent intent uses code 1
     * instead.
     */
    private static final int REQUEST_CAPTURE = 1234;

    /**
     * Free space needed in both the temp and the video volume; onActivityResult raises it to 200
     * MB when more than 50 photos are recorded.
     */
    private static final int MIN_FREE_SPACE_MB = 100;

    /**
     * When set, uploadDebugInfo sends nothing.
     */
    static boolean uploadDisabled;

    /**
     * Set by resetRecordingUi; while true, MSG_PROGRESS ticks stop moving the bar.
     */
    private boolean saving;
    private boolean finished;
    /**
     * Set once MediaEncoder.start succeeds; onClick uses it to choose between offering to save and
     * simply closing.
     */
    private boolean started;
    /**
     * True only while the encoder runs; it drives the blink loop and makes onPause discard an
     * unfinished recording.
     */
    private boolean recording;
    private static final  int DEFAULT_FLAG = 1;
    private int progressBg = 0;
    private String title = "";
    private String templateName = "";

    private String url = "";
    private String musicUrl;
    private String userName = "";
    private String accountToken;

    /**
     * cmdHelper parses JS command URLs from the web client and dispatches them to jsHandler.
     */
    private CmdHelper cmdHelper = new CmdHelper();
    private CmdHelper.CmdActionHandler jsHandler = new RecorderJsHandler(this);
    private long lastBackTime;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private WebViewHelper.WebViewCallback webClient = new RecorderWebClient(this, REQUEST_CAPTURE);

    private SharedPreferences prefs;

    /**
     * Read from the launch extras and saved across recreation; of these, only photoCount affects
     * behaviour here, through the free-space threshold.
     */
    private int frameSize;
    private int rate;
    private int quality;
    private int photoCount;

    /**
     * Full screen bounds and the WebView's on-screen bounds, both fixed in startRecording and
     * handed to FrameCropActivity for cropping.
     */
    private Rect screenRect;
    private Rect webViewRect;

    /**
     * tempFile receives the raw encoder output; outputFile is only reserved and named here, and
     * deleteTempFiles removes both.
     */
    private File tempFile;
    private File outputFile;

    private ProgressBar recordProgress;
    private View stopView;
    private View blinkView;
    private TextView tipView;
    private View watermarkView;

    /**
     * Progress is counted in ticks of 1/100 step: maxProgress and targetProgress come from
     * updateProgress, and progressDelay is the adaptive interval between ticks.
     */
    private int maxProgress;
    private int targetProgress;
    private long progressDelay = 100L;
    private long lastProgressTime;
    /**
     * On focus gain the page is told to play music again; on loss, audio focus is given up.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            CmdHelper.App2Js.playMusic(this.webView);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if(this.audioManager!=null)
                this.audioManager.abandonAudioFocus(this.audioFocusListener);
        }
    };

    private AudioManager audioManager;

    private ScreenCaptureService.CaptureBinder captureBinder;
    /**
     * State for reportSendStatus: whether the stored status was reset, whether a report succeeded,
     * whether a request is in flight, and how many attempts were made.
     */
    private boolean sendSuccessSet;
    private boolean sendSuccess;
    private boolean requesting;
    private int retryCount;

    @Override
    public void setupImmersiveBar() {
        hideStatusBar();
    }

    /**
     * Starts and binds the capture service; the recording page loads once the service is ready. An
     * empty url closes the activity.
     */
    private void onProjectionGranted(int projectResultCode,Intent resultData) {

        // Without screen-record support or a MediaProjectionManager, there is nothing to capture
        // with, so the activity closes.
        if(!AppUtils.supportsScreenRecord() || projectionManager==null) {
            showToast("录制失败!");
            finish();
            return;
        }

        // The same projection intent is used both to start the service and to bind to it; binding
        // delivers the binder to serviceConnection.
        startProjectionService(projectResultCode, resultData);

        bindCaptureService(serviceConnection,projectResultCode, resultData);

        //录制页面在服务就绪后加载
        if(TextUtils.isEmpty(url)){
            finish();
        }
    }
    private ScreenCaptureService captureService;
    /**
     * Links the activity to ScreenCaptureService: connecting stores the service and continues to
     * onCaptureServiceReady, and disconnecting drops both references.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onBindingDied(ComponentName name) {
            ServiceConnection.super.onBindingDied(name);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            ServiceConnection.super.onNullBinding(name);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is assumed to be the service's local CaptureBinder, which works only
            // because the service runs in this process.
            captureBinder = (ScreenCaptureService.CaptureBinder) binder;
            captureService = captureBinder.getService();

            onCaptureServiceReady();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            captureService = null;
            captureBinder = null;
        }
    };

    private void startProjectionService(int resultCode, Intent resultData) {
        Intent i = ScreenCaptureService.createProjectionIntent(this, resultCode, resultData);
        startService(i);
    }

    /**
     * Loads the recording page only after the service holds a MediaProjection, so the page's start
     * command cannot arrive before capture is possible.
     */
    private void onCaptureServiceReady(){
        if(captureService==null) {
            AppLogger.logError(TAG,"mService 为空");
            return;
        }

        // The projection comes from the service, which built it from the consent result passed in
        // the intent.
        mediaProjection = captureService.getMediaProjection();

        if(mediaProjection == null) {
            AppConstants.logWarning(TAG, "media projection is null");
            finish();
            return;
        }

        if(!TextUtils.isEmpty(url)){
            AppUtils.loadUrl(webView,url);
        }else {
            finish();
        }
    }

    /**
     * Works out the capture geometry from the screen and WebView sizes, starts the encoder into
     * tempFile, and shows the recording UI; it is reached from the page's start command about 100
     * ms after that command arrives.
     */
    private void startRecording() {
        if(mediaProjection==null || tempFile==null){
            showToast("出错了!");
            return;
        }

        if(webView==null){
            showToast("出错了!");
            return;
        }

        final DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Real metrics include system bars; the larger of real and ordinary metrics is kept per
        // axis. After this, metrics holds the ordinary values, so densityDpi below comes from
        // getMetrics.
        display.getRealMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        display.getMetrics(metrics);

        width = Math.max(metrics.widthPixels, width);
        height = Math.max(metrics.heightPixels, height);

        screenRect = new Rect(0, 0, width, height);

        int realWidth = webView.getWidth();
        int realHeight = webView.getHeight();
        int scaledWidth;

        int recWidth;
        int recHeight;

        int cropTop;
        int cropBottom;

        boolean needScale = false;

        // Example: a 1080×1920 WebView becomes 720 wide with realHeight = 1920*720/1080 = 1280; a
        // 720-wide or narrower view is used unscaled.
        if (realWidth > MAX_PREVIEW_WIDTH) {//宽度超过720时按比例缩小
            realHeight = realHeight * MAX_PREVIEW_WIDTH / realWidth;
            scaledWidth = MAX_PREVIEW_WIDTH;

            needScale = true;

        } else {
            scaledWidth = realWidth;
            needScale = false;

        }

        // Both sides are snapped by MediaEncoder.alignSize before the encoder is configured.
        recWidth = MediaEncoder.alignSize(scaledWidth);
        recHeight = MediaEncoder.alignSize(realHeight);

        EncoderConfig config = null;
        try{
            // createEncoderConfig may throw or return null; either way the DEFAULT_ values below
            // are used.
            config = MediaEncoder.createEncoderConfig(recWidth, recHeight);
        }catch (Exception encoderException){
            AppLogger.printThrowable(encoderException);
        }

        if(config==null){
            config = new EncoderConfig(recWidth, recHeight, DEFAULT_BITRATE, DEFAULT_FRAME_RATE, DEFAULT_FLAG, MediaEncoder.defaultEncoderName, "video/avc", null);
        }

        // The config may adjust the size, so later crop maths uses its width and height, not the
        // aligned request.
        recWidth = config.width;
        recHeight = config.height;

        int[] pos = new int[2];
        webView.getLocationOnScreen(pos);
        if (needScale) {
            // Converts the recorded height back to screen pixels: 1080*1280/720 = 1920. With a
            // 2340-pixel screen and the WebView top at 80, cropBottom = 2340-1920-80 = 340.
            int fixRecHeight = realWidth * recHeight / MAX_PREVIEW_WIDTH;

            cropTop = pos[1];
            cropBottom = height - fixRecHeight - cropTop;

        } else {
            cropTop = pos[1];
            cropBottom = height - recHeight - cropTop;
        }

        // Unscaled on-screen bounds of the WebView; openCropActivity derives the final crop from
        // it.
        webViewRect = new Rect(pos[0], pos[1], pos[0]+webView.getWidth(), pos[1]+webView.getHeight());

        AppConstants.logError(TAG, "WebView Frame:"+webViewRect.toShortString());

        String solution = "solution:recorderWidth=" + recWidth
                + ", recorderHeight=" + recHeight
                + ", bitrate=" + config.bitrate
                + ", framerate=" + config.frameRate
                + ", width=" + width   //屏幕宽
                + ", height=" + height //屏幕高
                + ", cropTop="+cropTop
                + ", cropBottom="+cropBottom
                ;

        AppConstants.logInfo(TAG, solution);

        // The encoder writes into the temp file; the user-visible output is produced later by
        // FrameCropActivity.
        startEncoder(mediaProjection, recWidth, recHeight, metrics.densityDpi, width, height, cropTop, cropBottom,
                config.bitrate, config.frameRate, tempFile.getAbsolutePath());


        if (null != recordProgress) {
            recordProgress.setVisibility(View.VISIBLE);
        }

        showStopView();

        //预先缓存背景音乐
        if(!TextUtils.isEmpty(musicUrl)){
            // Caches the background music while recording, so the later save step can use it.
            MusicCache.getInstance().prefetch(musicUrl,getApplicationContext());
        }


        uploadDebugInfo(MediaEncoder.capabilitiesDump,display,solution);


    }

    /**
     * Reports a finished recording to the server at most three times, since retryCount > 2 stops
     * further attempts. Network failures retry after 15 s, while a non-success response does not
     * retry. Calls are skipped while one is in flight, when offline, or after a success.
     */
    private void reportSendStatus(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Resets the stored send status once per session; sendSuccessSet is saved in the instance
        // state so a recreated activity does not reset it again.
        if(!sendSuccessSet){
            sendSuccessSet = true;

            TipPreferences.resetSendStatus(prefs);
        }

        if(sendSuccess)return;

        if(!BApp.isNetworkAvailable())return;

        try{
            if(requesting || retryCount>2)return;

            requesting = true;
            retryCount++;

            new Retrofit.Builder()
                    .baseUrl("https://api.app.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(AccountApi.class)
                    .reportRecord(DataHelper.createParams())
                    .enqueue(new Callback<BaseResult>() {

                        private void retryReport() {
                            reportSendStatus();
                        }

                        @Override
                        public void onFailure(Call<BaseResult> call, Throwable t) {
                            t.printStackTrace();
                            requesting = false;
                            // Retries through the activity handler, which calls reportSendStatus
                            // again, and that call checks the same guards and retry limit.
                            handler.postDelayed(this::retryReport,15000L);
                        }

                        @Override
                        public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                            requesting = false;

                            try{
                                BaseResult res = response.body();
                                // On success it bumps the success counter, lowers the cached
                                // free-recording count by one without going below 0, and asks
                                // AccountManager to refresh from the server.
                                if (res != null && res.isSuccess()) {
                                    sendSuccess = true;

                                    TipPreferences.incrementRecorderSuccessCount(prefs);

                                    Account account = AccountManager.getInstance().getUserObject();
                                    if (account != null) {
                                        int quotas = Math.max(account.getFreeCount()-1, 0);
                                        account.setFreeCount(quotas);
                                    }

                                    AccountManager.getInstance().forceRefresh();
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }

                    });



        }catch(Exception e){
            requesting = false;
            e.printStackTrace();
        }
    }
    private MediaEncoder recorder;

    /**
     * Builds and starts MediaEncoder for the cropped region of the virtual display; any exception,
     * or a null encoder, shows an error and closes the activity.
     */
    private void startEncoder(MediaProjection projection, int recorderWidth, int recorderHeight, int densityDPI,
                              int virtualWidth, int virtualHeight, int cropTop,int cropBottom,
                              int bitRate, int frameRate, @NonNull String path){

        if(projection==null){
            showToast("出错了!");
            return;
        }

        if(!AppUtils.supportsScreenRecord())return;

        try {
            this.recorder = new MediaEncoder(projection, recorderWidth, recorderHeight, densityDPI, virtualWidth, virtualHeight,
                    cropTop, cropBottom, path)
                    .setBitRate(bitRate).setFrameRate(frameRate);

            if( this.recorder!=null) {
                recorder.start();

                // Both flags are set only after start returns, so a failed start leaves onPause
                // and the blink loop idle.
                started = true;
                recording = true;

                if (null != tipView) {
                    tipView.setText("正在录制...");
                }

            } else {
                showToast("出错了!");

                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
            showToast("出错了!");

            finish();
        }

    }

    /**
     * Normal end of a recording, driven by the page's finish command: it releases the encoder,
     * freezes the UI and goes straight to the crop screen. Nothing happens if recording never
     * started.
     */
    private void finishRecording() {

        if(mediaProjection == null || recorder == null)return;

        if(AppUtils.supportsScreenRecord()) {
            recorder.release();

            recording = false;
            recorder = null;
        }

        resetRecordingUi();

        onRecordingStopped(true);
    }

    /**
     * Stops the encoder without deciding what to do with the file: onKeyUp deletes it, while
     * onClick goes on to ask whether to save.
     */
    private void cancelRecording() {

        if (recorder == null) {
            return;
        }

        if(AppUtils.supportsScreenRecord()) {
            recorder.release();

            recording = false;

            AppConstants.AnalyticsEvents.onEvent(this, "recorder_cancel");
        }

        recorder = null;

        resetRecordingUi();

    }

    /**
     * shouldSave true goes directly to cropping; false first shows the name dialog, whose confirm
     * or cancel decides. Either way the page's music and rendering are paused.
     */
    private void onRecordingStopped(boolean shouldSave) {
        pauseWebRecording();

        Account account = AccountManager.getInstance().getUserObject();
        //录出有效视频时上报
        if(account==null || !account.isVip()) {
            if (null != tempFile && tempFile.exists() && tempFile.length() > 1024) {
                reportSendStatus();
            }
        }

        if (shouldSave) {
            openCropActivity();
        } else {

            showSaveDialogRightNow();

        }
    }

    /**
     * Steps back in the WebView unless it has no history or is on a root page; otherwise the
     * activity leaves, opening the main screen if this was the task root.
     */
    private void handleBack() {
        if (webView != null && webView.canGoBack() && !AppUtils.isRootPage(webView.getUrl())) {
            AppLogger.logDebug(TAG, "webView goBack:" + webView.getUrl());
            webView.goBack();
        } else {
            openMainIfRoot();
            finish();
        }

    }

    /**
     * Stops the blink loop, hides the recording controls and sets saving, which also freezes
     * further progress ticks.
     */
    private void resetRecordingUi() {
        handler.removeMessages(MSG_BLINK);

        if (null != blinkView) {
            blinkView.setVisibility(View.INVISIBLE);
        }

        if (null != stopView) {
            stopView.setVisibility(View.INVISIBLE);
        }

        if (null != tipView) {
            tipView.setText("保存中...");
        }

        saving = true;
    }

    /**
     * Sets the bar's target from the page's step count and tunes the tick interval so the animated
     * bar keeps pace. Example: 9 scenes give total 10 and maxProgress 1000, and step 3 gives
     * targetProgress 300.
     */
    public void updateProgress(int current, int total) {

        if(null==recordProgress)return;

        // At the start command this runs before the delayed startRecording, so recorder is still
        // null and the bar is hidden until startRecording shows it.
        if(total==0||recorder==null){
            recordProgress.setVisibility(View.INVISIBLE);

            return;
        }

        // At the final step the remaining ticks are squeezed into about 2 s: 400 ticks left at 100
        // ms makes 40000 > 2000, so the delay becomes 2000/400 = 5 ms. With nothing left, remain
        // is 0 and no division happens.
        if(current>=total){
            int remain = maxProgress - recordProgress.getProgress();
            if(remain * progressDelay>2000L){
                progressDelay = 2000 / remain;
            }
        }else { //递推时间片
            long time = System.currentTimeMillis();
            // lastProgressTime is 0 until the first tick, so the first call sees a huge gap and
            // skips the adjustment.
            long passTime = (time - lastProgressTime)/ 1000;
            if(passTime<20000) {//间隔过长时不调整

                // A 100 ms delay becomes 80 ms when the bar lags its target, or 120 ms when it has
                // caught up.
                if (recordProgress.getProgress() < targetProgress) {//进度落后于目标, 太慢了, 缩短时间间隔
                    progressDelay *= 0.8;

                } else {//进度超过了目标, 太快了, 扩大时间间隔
                    progressDelay *= 1.2;
                }
            }
        }

        maxProgress = total * 100;
        targetProgress = current * 100;

        recordProgress.setVisibility(View.VISIBLE);
        recordProgress.setMax(maxProgress);

        scheduleProgressTick();

    }
    /**
     * Each tick reschedules itself in onMessageReceived only while the bar is behind its target.
     */
    private void scheduleProgressTick(){

        handler.sendEmptyMessageDelayed(MSG_PROGRESS, progressDelay);
    }

    /**
     * js处理回调
     */
    private class RecorderJsHandler extends CmdHelper.CmdActionHandler {
        /**
         * 开始录制
         */
        public static final int MSG_START = 10;
        /***
         * 进度更新
         */
        public static final int MSG_PROGRESS_UPDATE = 20;
        /***
         * 结束录制
         */
        public static final int MSG_FINISH = 30;
        private long startTime = 0L;

        public RecorderJsHandler(Context context) {
            super(context);
        }

        @Override
        public void onBackEvent(boolean hasPreScene) {
            RecorderActivity.this.handler.removeMessages(MSG_BACK_KEY);

            if(!hasPreScene) {
                RecorderActivity.this.handler.sendEmptyMessage(MSG_BACK_KEY);
            }
        }
        private void onCaptureStarted(){
            if(AppUtils.supportsScreenRecord()){
                startRecording();
            }
        }

        @Override
        public void onScene(int what, int curStep, int sum, String musicName, String sceneName) {
            // Scene codes come from the page; sum + 1 keeps one step for finishing, so the bar
            // never reaches full before MSG_FINISH.
            switch (what) {
                case MSG_START: {
                    startTime = System.currentTimeMillis();

                   if (!TextUtils.isEmpty(musicName)) {
                        RecorderActivity.this.title = musicName;
                    }
                   if (!TextUtils.isEmpty(sceneName)) {
                       RecorderActivity.this.templateName = sceneName;
                   }

                    // Recording starts 100 ms after the start command, on the activity handler.
                    RecorderActivity.this.handler.postDelayed(()->{
                        onCaptureStarted();
                    },100L);

                    updateProgress(1, sum + 1);
                    break;
                }
                case MSG_PROGRESS_UPDATE: {
                    // A step below 1 is treated as 1, so the target never drops below the first
                    // step.
                    updateProgress(Math.max(1, curStep), sum + 1);
                    break;
                }
                case MSG_FINISH: {
                    // The stop runs on the handler; the duration from MSG_START is reported in
                    // whole seconds.
                    RecorderActivity.this.handler.post(()-> finishRecording());
                    long time = System.currentTimeMillis();
                    time = (time - startTime)/1000L;
                    AppConstants.AnalyticsEvents.onEvent(RecorderActivity.this,"recorder_duration", (int)time);

                    break;

                }
            }
        }

    }

    /**
     * Keeps the WebView on the recording page: all navigation is intercepted and re-dispatched, JS
     * commands go to cmdHelper, and load errors reload the recording URL.
     */
    private class RecorderWebClient extends WebViewHelper.WebViewCallback {
        private boolean errorPage;

        public RecorderWebClient(Activity activity, int fc) {
            super(activity, fc);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL means the WebView never navigates by itself; handleUrl
            // decides later on the handler.
            if (url == null) return true;

            RecorderActivity.this.handler.post(()->handleUrl(url,view));

            return true;

        }
        private void handleUrl(String url,WebView view) {
            // mailto, geo and tel links open in external apps; a missing handler is only logged.
            if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLogger.logThrowable(TAG, e);
                }

                return;
            }

            if (url.startsWith("kdcy-js-call://")){
                return;
            }

            //录制页面本身或非商品页面才加载
            if(url.equals(RecorderActivity.this.url)||!ProductDetailActivity.isProductUrl(url)){
                AppUtils.loadUrl( view,url);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url) {
        }

        @Override
        public void onJsCommand(String url) {

            if(null!=cmdHelper) cmdHelper.doCmdList(url);

        }

        @Override
        public void onPageFinished(WebView view, String url, boolean hasError) {

            // After an error page, history is cleared once the reload finishes, so back does not
            // return to the error.
            if (errorPage) {
                errorPage = false;
                if (null != webView) {
                    webView.clearHistory();
                }
            }

        }

        @Override
        public boolean shouldHandleError(String description) {
            // The two server error texts mark the page as an error page; otherwise an error is
            // handled only when its URL, with the signature parameter stripped, equals the
            // recording URL.
            if ("404 - 找不到文件或目录。".equals(description) || "无法找到资源。".equals(description)) {
                errorPage = true;

                return true;
            }
            if (TextUtils.isEmpty(description)) return false;

            if (description.contains("xmsign")) {
                description = AppUtils.stripSignParam(description);
            }

            return description.equals(RecorderActivity.this.url);

        }

        @Override
        public void onJsCall(String subject, String data) {

            if (TextUtils.isEmpty(subject)) return;

            // "show" loads the given URL in this WebView, and "music" asks the page to play its
            // music.
            if (subject.equalsIgnoreCase("show"))
            {
                if (null != webView && !TextUtils.isEmpty(data)) {
                    AppUtils.loadUrl(webView, data);
                }
            } else if (subject.equalsIgnoreCase("music")) {
                CmdHelper.App2Js.playMusic(webView);

            }
        }

        /**
         * update progress percentage.
         * 进度更新.
         *
         * @param progress of {@code 0 ~ 100}
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (null == progressBar) return;
            if (progress >= 100) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        }

        @Override
        public void onLoadError() {
            // On a load error the recording URL is reloaded and errorPage is set, so
            // onPageFinished then clears history.
            if (TextUtils.isEmpty(RecorderActivity.this.url)) return;

            if (webView != null) {
                errorPage = true;
                AppUtils.loadUrl(webView, RecorderActivity.this.url);
            }
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are passed to whatever app handles the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Saved state wins over the launch extras, so a recreated activity keeps values changed at
        // runtime, such as title and saveName.
        Bundle bundle = savedInstanceState == null ? intent.getExtras() : savedInstanceState;
        restoreState(bundle);

        if (TextUtils.isEmpty(url)) {
            showToast("数据错误!");
            finish();
            return;
        }

        // cmdHelper must have its listener before the page can send commands, and jsHandler needs
        // the WebView created by initViews.
        cmdHelper.setListener(jsHandler);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        userName = Account.getUserId();
        accountToken = Account.getUserId();
        jsHandler.setPrefs(prefs);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setContentView(R.layout.activity_recorder);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();
        initWebView();

        setStopListener();

        jsHandler.setWebView(webView);

        addIdleTask();

        if(AppUtils.supportsScreenRecord()) {
                projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        // Starts the permission → capture consent → service → page load chain.
        requestStoragePermission();

    }

    @Override
    protected boolean isSwipeBackEnabled(){
        return false;
    }

    @Override
    protected void onIdleTask() {

        // Without screen-record support, no capture service is started, so the page is loaded here
        // directly.
        if (!AppUtils.supportsScreenRecord() && !TextUtils.isEmpty(url)) {
            AppUtils.loadUrl(webView, url);
        }

    }

    /**
     * Asks for storage access through the base class; a grant continues to the capture consent,
     * and a denial passes to RecorderPermissions.
     */
    private void requestStoragePermission(){

        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        requestPermissionsFor(permissions, "需要申请读写相册权限以便您能够保存录制的视频文件。",
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        grantStoragePermission();
                    }

                    @Override
                    public void onDenied() {
                        RecorderPermissions.requestPermissions(RecorderActivity.this);

                    }

                    @Override
                    public void onCancel() {

                    }
                });

    }

    /**
     * Storage granted: the system capture consent is requested next, if the device supports
     * recording.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void grantStoragePermission() {
        if(!AppUtils.supportsScreenRecord())return;

        requestCaptureIntent();
    }

    private void requestCaptureIntent(){

        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        // Request code 1 is the one onActivityResult matches for the consent result.
        startActivityForResult(captureIntent, 1);
    }

    /**
     * Shown before the system prompt; proceed continues the request and cancel abandons it.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showPermissionRationale(final PermissionRequest request) {

        new AlertDialog.Builder(this)
                .setMessage("保存文件需要读写存储卡权限")
                .setPositiveButton("开始授权", (dialog, which) -> {

                    confirmPermissionDialog(request, dialog, which);

                })
                .setNegativeButton("取消", (dialog, which) -> {

                    cancelPermissionDialog(request, dialog, which);

                })
                .show();

    }

    private static void confirmPermissionDialog(PermissionRequest request, DialogInterface dialog, int i) {
        request.proceed();
    }

    private static void cancelPermissionDialog(PermissionRequest request, DialogInterface dialog, int i) {
        request.cancel();
    }

    /**
     * Shown when the user chose not to be asked again; the only way forward is the app settings
     * screen.
     */
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showPermissionSettingsDialog() {

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("在设置-应用-口袋冲印-权限中开启此权限，以正常使用所有功能,是否现在去设置？")
                .setPositiveButton("去设置", (dialog, which) -> openAppSettings(dialog,which))
                .setNegativeButton("取消", (dialog, which) -> dismissDialog(dialog,which))
                .show();

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void openAppSettings(DialogInterface dialog, int which){
        dialog.cancel();

        AppUtils.openAppSettings(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 交给权限分发类处理
        RecorderPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionDenied() {

        showToastLong("授权被拒绝，无法保存保存录制的视频文件!");
    }

    /**
     * The WebView is created with the application context and inserted at index 0, so the
     * progress, blink, stop and watermark views from the layout are drawn above it.
     */
    private void initViews() {

        webContainer = (RelativeLayout) findViewById(R.id.web_container);

        webView = new WebView(getApplicationContext());

        webContainer.addView(webView, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        recordProgress = (ProgressBar) findViewById(R.id.record_progress);
        blinkView = findViewById(R.id.recorderBlinkView);
        tipView = (TextView) findViewById(R.id.recordingTipView);
        stopView = findViewById(R.id.recorderStopView);
        watermarkView = findViewById(R.id.watermarkView);

    }

    private void initWebView() {

        WebViewHelper.initWebViewSetting(webView, webClient);

    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Volume keys change the music stream directly, and the page audio plays on that stream.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_BACK:
                long instant = System.nanoTime();
                long interval = (instant - lastBackTime) / 1000000L;
                // Two back presses within 1600 ms cancel the recording, delete its files and let
                // the default handling proceed; a single press only warns and consumes the event.
                if (interval < 1600) {

                    cancelRecording();

                    deleteTempFiles();

                    return super.onKeyUp(keyCode, msg);

                } else {
                    lastBackTime = System.nanoTime();
                    showToastTop("再按一次取消录制");
                }
                return true;

            default:
                return super.onKeyUp(keyCode, msg);
        }

    }

    /**
     * Entry point for starting a recording; it does nothing when context is null or the URL is
     * empty, because onCreate would close an activity without a URL.
     */
    public static void startRecorder(Context context, String name, String url, String musicUrl,
                                     int frameSize, int quality, int rate, int photoCount) {

        if (null == context || TextUtils.isEmpty(url)) return;

        Intent intent = new Intent(context, RecorderActivity.class);

        Bundle bundle = new Bundle(7);

        bundle.putString(KEY_URL, url);
        bundle.putString(KEY_MUSIC_URL, musicUrl);

        bundle.putString(KEY_TITLE, name);

        bundle.putInt(KEY_REC_FRAME_SIZE, frameSize);
        bundle.putInt(KEY_REC_QUALITY, quality);
        bundle.putInt(KEY_REC_RATE, rate);
        bundle.putInt(KEY_PHOTO_COUNT, photoCount);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != webView) webView.onResume();
        // Page music resumes after a short delay; onPause removes this message if the screen is
        // left first.
        handler.sendEmptyMessageDelayed(MSG_MUSIC, RESUME_DELAY_MS);

        userName = Account.getUserId();
        accountToken = Account.getUserId();

    }

    @Override
    protected void onPause() {

        handler.removeMessages(MSG_MUSIC);

        CmdHelper.App2Js.pauseMusic(webView);

        if (null != webView) webView.onPause();

        // Leaving the screen mid-recording discards it: the encoder is released, files are deleted
        // and the activity closes, since a capture of the page can't be paused and resumed.
        boolean isFinish = isFinishing();
        //没录制完也没保存, 直接清理视频文件资源
        if (recorder != null && AppUtils.supportsScreenRecord() && started && recording) {
            recorder.release();

            recorder = null;
            recording = false;

            deleteTempFiles();

            if (!isFinish) {
                finish();
            }

        }

        super.onPause();
    }

    /**
     * Freezes the recording UI and pauses the page, so its music and animation stop once capture
     * ends.
     */
    private void pauseWebRecording() {
        resetRecordingUi();

        if (null != webView) {
            CmdHelper.App2Js.pauseMusic(webView);
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the encoder if onPause or a stop path has not already done so, then unbinds the
        // service and tears down the WebView.
        if (recorder != null && AppUtils.supportsScreenRecord()) {

            recorder.release();

            recording = false;

            recorder = null;
        }

        releaseCaptureService();

        WebViewHelper.destroyWebView(webView, webContainer);

        webView = null;

        super.onDestroy();
    }

    private void releaseCaptureService(){
        unbindCaptureService(serviceConnection);
        captureBinder = null;
        captureService = null;
    }

    /**
     * Binds at most once: mServiceBound blocks a second bind, and a failed bind is only logged, so
     * onServiceConnected never runs and the page never loads.
     */
    protected void bindCaptureService(ServiceConnection conn, int projectResultCode, Intent resultData) {
        if (conn == null)
            return;
        if (mServiceBound)
            return;

        final Intent intent = ScreenCaptureService.createProjectionIntent(this, projectResultCode, resultData);
        try {
            mServiceBound = bindService(intent, conn, Context.BIND_AUTO_CREATE);
            if (!mServiceBound) {
                AppLogger.logError(TAG, "bind MediaProjectionService 失败!");
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "bind MediaProjectionService 异常", e);
        }
    }

    /**
     * 解绑并停止录屏服务.
     *
     * @param conn
     */
    protected void unbindCaptureService(ServiceConnection conn) {
        // Runs only when bound and clears the flag first, so repeated calls, such as from
        // onDestroy, do nothing; the service is then unbound and stopped.
        if (conn == null)
            return;
        if (!mServiceBound)
            return;
        mServiceBound = false;

        try {
            startScreenService();

            unbindService(conn);
            stopService(ScreenCaptureService.createIntent(this));

        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "releaseMediaProjectionService异常", e);
        }

    }
    private void startScreenService() {
        startService(ScreenCaptureService.createIntent(this));
    }
    private static File videoDir;
    private static File tempDir;

    /**
     * Resolves the public save folder once and caches it statically: DCIM, then Movies, then the
     * app's files folder under KDCY, with the app's own subfolder appended. Later calls only
     * recreate the folder if it was deleted.
     */
    public static String getVideoDirectory() {
        if (null == videoDir) {

            //保存到相册
            videoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (videoDir != null && !videoDir.exists()) {
                videoDir.mkdirs();
            }
            //获取失败时保存到影片目录
            if (videoDir == null || !videoDir.exists()) {

                videoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (videoDir != null && !videoDir.exists()) {
                    videoDir.mkdirs();

                }

                //仍然失败时保存到应用目录
                if (videoDir == null || !videoDir.exists()) {
                    if (AppUtils.isSdCardMounted()) {
                        videoDir = new File(BApp.getFilesDirOrCache(BApp.getInstance()), "KDCY");

                    } else {
                        BApp app = BApp.getInstance();
                        if (app != null) {
                            videoDir = new File(BApp.getFilesDirOrCache(app), "KDCY");
                        }
                    }

                    if (videoDir != null && !videoDir.exists()) {
                        videoDir.mkdirs();

                    }
                }
            }

            videoDir = new File(videoDir, "口袋冲印视频");

        }
        if (!videoDir.exists()) {
            videoDir.mkdirs();

        }
        return videoDir.getAbsolutePath();

    }

    public static File getLegacyVideoDirectory() {
        File file = new File(BApp.getFilesDirOrCache(BApp.getInstance()), "KDCY" + File.separator + "KDCY_video");
        return file;
    }

    /**
     * Temp folder under the app's files or cache directory, cached statically; it returns null
     * only when neither directory is available.
     */
    public static String getTempDirectory(@NonNull Context context) {
        if (null == tempDir) {

            File file = BApp.getFilesDirOrCache(context);

            if (null == file) {
                file = context.getCacheDir();
            }

            if (null == file) {
                return null;
            }

            tempDir = new File(file, ".video.temp");

        }
        if (!tempDir.exists()) {
            tempDir.mkdirs();

        }
        return tempDir.getAbsolutePath();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the capture consent: refusing it closes the activity, and accepting it
        // prepares files and then starts the service.
        if (1 == requestCode) {

            if (resultCode != Activity.RESULT_OK) {
                AppLogger.logWarn(TAG, "用户禁止录制屏幕！");

                finish();
                return;
            }

            String tempPath  = getTempDirectory(this);
            String videoPath = getVideoDirectory();
            boolean enough = false;

            if(tempPath==null || videoPath == null){
                showToastLong("无法保存视频文件!");

                finish();
                return;
            }

            // The temp folder is emptied, so leftovers from earlier sessions do not count against
            // free space.
            FileUtil.clearDirectory(new File(tempPath));

            // The smaller free space of the two volumes, in MB. With 60 photos, 200 MB or less is
            // refused; with 50 or fewer, the limit is 100 MB.
            long availableSpace = Math.min(AppUtils.getAvailableBytes(tempPath),AppUtils.getAvailableBytes(videoPath))/1024/1024;

            AppConstants.logError(TAG, "可用空间:"+availableSpace+"M");

            if(photoCount>50){
                enough = availableSpace > 200;

            }else {
                enough = availableSpace > MIN_FREE_SPACE_MB;

            }

            if (enough) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

                String timeStamp = format.format(new Date());
                // The temp file always has the same name, while the output name is a timestamp
                // plus .mp4; if that exists, .0.mp4, .1.mp4 and so on are tried until one is free.
                tempFile = new File(tempPath + File.separator + "tempVideo");
                outputFile = new File(videoPath, timeStamp + ".mp4");
                int index = 0;
                while (outputFile.exists()) {
                    outputFile = new File(videoPath, timeStamp + "." + index + ".mp4");
                    index++;
                }

            } else {

                showToastLong("存储空间不足!");

                finish();
                return;

            }

            onProjectionGranted(resultCode,data);
            return;
        }

        final WebViewHelper.WebViewCallback webClient0 = webClient;
        // Other results, such as web file choosers, go to the web client first, and only unhandled
        // ones go to the superclass.
        if (webClient0 != null && webClient0.handleActivityResult(requestCode, resultCode, data)) return;

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onClick(View v) {
        // Ignores rapid repeat taps. The stop button cancels capture, then offers to save if
        // recording had started, or closes otherwise.
        if (isDoubleClick()) return;
        if (v.getId() == R.id.txt_title_bar_back || v.getId() == R.id.btn_web_back) {
            handleBack();

        } else if (v.getId() == R.id.recorderStopView) {
            cancelRecording();

            if (started) {
                onRecordingStopped(false);

            } else {
                finish();
            }
        }
    }

    /**
     * Removes any pending blink before sending a new one, so only one blink loop runs.
     */
    private void showStopView() {
        handler.removeMessages(MSG_BLINK);

        handler.sendEmptyMessage(MSG_BLINK);

        if (null != stopView) {
            stopView.setVisibility(View.VISIBLE);
        }
    }

    private void setStopListener() {
        stopView.setOnClickListener(this);
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) return;

        switch (msg.what) {
            case MSG_PROGRESS: {
                if (null == recordProgress) return;
                // Moves the bar one tick toward its target and reschedules only while still
                // behind; on reaching maxProgress the delay resets to 100 ms for the next
                // recording phase.
                if (!saving) {


                    int nowProgress = recordProgress.getProgress();
                    if(nowProgress<targetProgress) {
                        recordProgress.setProgress(nowProgress + 1);
                        lastProgressTime = System.currentTimeMillis();

                        scheduleProgressTick();
                    }
                    nowProgress = recordProgress.getProgress();

                    if(nowProgress>=maxProgress){
                        progressDelay = 100L;

                    }
                }

                break;

            }
            case MSG_BACK_KEY:
                handleBack();

                break;
            case MSG_MUSIC:
                CmdHelper.App2Js.playMusic(webView);
                break;

            case MSG_BLINK:
                if (null != blinkView) {
                    // The dot shows for 600 ms and hides for 300 ms; once recording is false it is
                    // hidden and the loop ends because nothing is rescheduled.
                    if(!recording){
                        blinkView.setVisibility(View.INVISIBLE);

                    }else if (blinkView.getVisibility() != View.VISIBLE) {
                        blinkView.setVisibility(View.VISIBLE);

                        handler.sendEmptyMessageDelayed(MSG_BLINK, 600L);
                    } else {
                        blinkView.setVisibility(View.INVISIBLE);

                        handler.sendEmptyMessageDelayed(MSG_BLINK, 300L);
                    }
                }
                break;

        }
    }

    /**
     * Asks the user to name the video, with at most MAX_TITLE_LENGTH characters; its buttons lead
     * to onConfirm or onCancel.
     */
    private void showSaveDialogRightNow() {
        String title = "是否保存视频文件?";
        String defaultName = getSaveName();
        int maxLen = MAX_TITLE_LENGTH;
        String leftBtn = "不保存";
        String rigthBtn = "保存";

            saveDialog = TextEditDialog.showDialogFull(getSupportFragmentManager(),title, defaultName,
                    maxLen, false, leftBtn, rigthBtn, true, false);

    }
    @Override
    public void onConfirm(String name) {
        // An empty name keeps the dialog open; otherwise the name is kept for FrameCropActivity
        // and the dialog is closed.
        if(TextUtils.isEmpty(name)) {
            showToast("文件名不能为空");
            return;
        }

        saveName = name;
        if (saveDialog != null && saveDialog.isVisible()) {
            saveDialog.dismissAllowingStateLoss();

            saveDialog = null;
        }

        openCropActivity();
    }

    private String saveName;

    /**
     * Built lazily from the page's music title and scene name, and kept so the dialog and the crop
     * screen use the same name.
     */
    private String getSaveName() {
        if (TextUtils.isEmpty(saveName)) {
            saveName = buildAlbumName(title, templateName);
        }
        return saveName;
    }
    private TextEditDialog saveDialog;

    /**
     * Hands the raw capture to FrameCropActivity and closes this screen; a missing temp file or
     * unsupported device discards the files instead. finish is called first, but the launch still
     * goes ahead.
     */
    private void openCropActivity() {

        if(finished)return;

        if (tempFile == null || !tempFile.exists()) {

            showToast("出错了!");

            deleteTempFiles();

            finish();
            return;
        }

        if(!AppUtils.supportsScreenRecord()){
            AppConstants.logWarning(TAG,"手机系统版本过低！");

            deleteTempFiles();

            finish();
            return;
        }
        finish();

            Rect cropRect;

            cropRect = new Rect(webViewRect);

            // Limits the crop to 720 wide with height scaled to match: a 1080×1920 rect at top 80
            // becomes right = left+720 and bottom = 80+1920*720/1080 = 1360.
            if(cropRect.width() > MAX_PREVIEW_WIDTH){
                cropRect.right = cropRect.left + MAX_PREVIEW_WIDTH;
                cropRect.bottom = cropRect.top + webViewRect.height() * MAX_PREVIEW_WIDTH / webViewRect.width();
            }

        FrameCropActivity.launch(this, screenRect, webViewRect, cropRect, tempFile.getAbsolutePath(),
                getSaveName(), DEFAULT_BITRATE, DEFAULT_FRAME_RATE, DEFAULT_CODEC_FLAG, musicUrl);

        overridePendingTransition(0,0);
    }

    /**
     * Removes both the raw capture and the reserved output file, so a discarded recording leaves
     * nothing behind.
     */
    private void deleteTempFiles() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();

        }
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();

        }
    }

    @Override
    public void onOkClicked(String tag, String extra) {
        openCropActivity();
    }

    /**
     * Cancelling the confirmation dialog discards the recording and closes.
     */
    @Override
    public void onCancelClicked(String tag, String extra) {
        deleteTempFiles();
        finish();
    }

    @Override
    public void onDismiss() {

    }

    /**
     * Cancelling the name dialog closes it and discards the recording.
     */
    @Override
    public void onCancel() {
        if(saveDialog!=null && saveDialog.isVisible()){
            saveDialog.dismissAllowingStateLoss();
            saveDialog = null;
        }

        deleteTempFiles();

        finish();
    }

    @Override
    public void onShareResult(SHARE_MEDIA platform) {
        // Every share outcome resets this stored timestamp to 0.
        prefs.edit().putLong("get_active_lasttime", 0L).apply();

        showToast("分享成功");
    }

    @Override
    public void onShareError(SHARE_MEDIA platform) {
        prefs.edit().putLong("get_active_lasttime", 0L).apply();

    }

    @Override
    public void onShareCancel(SHARE_MEDIA platform) {
        prefs.edit().putLong("get_active_lasttime", 0L).apply();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        AppConstants.logError(TAG,"onUserChanged");
        String newUser = Account.getUserId();
        if(TextUtils.isEmpty(userName) && !TextUtils.isEmpty(newUser)){
            CmdHelper.App2Js.sendUserInfo(webView, null);
        }else if (!userName.equals(newUser)) {
            CmdHelper.App2Js.sendUserInfo(webView, null);

        }
        this.userName = newUser;
    }

    /**
     * Empty or default titles become the app album name, prefixed by the template when there is
     * one. For template "T" the result is "T：口袋冲印音乐相册"; it is then sanitized to 50 characters,
     * with the app name as the fallback if nothing remains.
     */
    public static String buildAlbumName(String source, String templateName) {

        source = TextUtils.isEmpty(source) || "我的音乐相册".equals(source) ?
                TextUtils.isEmpty(templateName) ? "口袋冲印音乐相册":templateName+"："+"口袋冲印音乐相册" : source;

        if(!TextUtils.isEmpty(source)){
            source = TextEditDialog.sanitizeName(source, MAX_TITLE_LENGTH);

        }

        return TextUtils.isEmpty(source) ? "口袋冲印音乐相册":source;
    }
    private static final int MAX_TITLE_LENGTH = 50;

    /**
     * Mirrors onSaveInstanceState key for key. A null bundle leaves the fields unchanged, so url
     * stays empty and onCreate closes the activity; file paths and recording flags are not
     * restored.
     */
    private void restoreState(Bundle bundle) {
        if(bundle==null)return;

        url = bundle.getString(KEY_URL);
        title = bundle.getString(KEY_TITLE);
        templateName= bundle.getString(KEY_TEMPLATE_NAME);
        saveName= bundle.getString(KEY_SAVE_NAME);

        musicUrl = bundle.getString(KEY_MUSIC_URL);
        progressBg = bundle.getInt(KEY_PROGRESS_BG, 0);

        frameSize = bundle.getInt(KEY_REC_FRAME_SIZE);
        quality = bundle.getInt(KEY_REC_QUALITY);
        rate = bundle.getInt(KEY_REC_RATE);
        photoCount= bundle.getInt(KEY_PHOTO_COUNT);

        sendSuccessSet = bundle.getBoolean(KEY_IS_SET_SEND_SUCCESS);

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putString(KEY_URL, url);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_TEMPLATE_NAME, templateName);
        outState.putString(KEY_SAVE_NAME, saveName);
        outState.putString(KEY_MUSIC_URL,musicUrl);

        outState.putInt(KEY_PROGRESS_BG, progressBg);
        outState.putInt(KEY_REC_FRAME_SIZE, frameSize);
        outState.putInt(KEY_REC_QUALITY, quality);
        outState.putInt(KEY_REC_RATE, rate);
        outState.putInt(KEY_PHOTO_COUNT, photoCount);

        outState.putBoolean(KEY_IS_SET_SEND_SUCCESS,sendSuccessSet);

        super.onSaveInstanceState(outState);

    }

    /****
     * 上传录制任务信息
     */
    private void uploadDebugInfo(String info, Display display,String solution){
        // Sends device, build and codec details together with the capture solution, only when
        // there is codec info, uploads are enabled and the stored upload time has expired.
        if(TextUtils.isEmpty(info))return;

        if(uploadDisabled)return;

        if(!TipPreferences.isRecorderInfoExpired(prefs))return;

        info = String.format("||user:%s | %s/%s/%s/%s | %s/%s/%s | Display:%s | Codec:%s | solution:%s",
                userName, Build.BRAND, Build.DEVICE, Build.MODEL,Build.ID,
                Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL,display,info,solution);

        if(AppUtils.supportsScreenRecord()) {
            String finalInfo = info;
            // Posted to the handler, so the upload starts after startRecording returns.
            handler.post(()-> submitDiagnostics(finalInfo));
        }
    }

    private void submitDiagnostics(String diagnostics) {

        FrameCropActivity.uploadRecordInfo(userName,null,diagnostics,prefs);
    }

}
