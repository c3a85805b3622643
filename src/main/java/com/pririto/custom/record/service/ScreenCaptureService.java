/*
 * Holds one MediaProjection per service instance, built from the result code and grant intent
 * carried as extras on a start or bind intent. Both onStartCommand and onBind hand their intent to
 * takeProjection, which ignores intents without the grant extra and any intent once a projection
 * exists. Before asking the system for the projection, it puts the service in the foreground with
 * an ongoing notification, typed for media projection on Android Q and newer. The projection field
 * and the foreground flag are the shared state, and onDestroy clears both.
 */
package com.pririto.custom.record.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.pririto.custom.define.AppLogger;
import com.pririto.photoprint.R;

/**
 * Holds the screen capture (MediaProjection) the user granted, as a foreground service, for the
 * recorder. It is started and bound with the grant (createProjectionIntent); the recorder gets the
 * projection through its CaptureBinder.
 */
public class ScreenCaptureService extends Service {
    private static final String TAG = "ScreenCaptureService";
    private static final String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";
    private static final String EXTRA_RESULT_DATA = "EXTRA_RESULT_DATA";
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 0x5c;

    private final CaptureBinder binder = new CaptureBinder();
    private MediaProjection mediaProjection;
    /**
     * True from a finished startAsForeground until onDestroy, so a grant arriving through both
     * start and bind posts the notification only once.
     */
    private boolean foreground;

    public class CaptureBinder extends Binder {
        public ScreenCaptureService getService() {
            return ScreenCaptureService.this;
        }
    }

    /**
     * Starts or binds the service with the user's grant of screen capture.
     */
    public static Intent createProjectionIntent(Context context, int resultCode, Intent resultData) {
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_RESULT_DATA, resultData);
        return intent;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ScreenCaptureService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        takeProjection(intent);
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless start requests are still pending.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A bind using createIntent, which has no extras, only returns the binder, and
        // getMediaProjection stays null until an intent with the grant arrives.
        takeProjection(intent);
        return binder;
    }

    /**
     * The projection of the grant the service was started or bound with; null before it.
     */
    @Nullable
    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    private void takeProjection(Intent intent) {
        // The first grant wins: while a projection is held, later intents are ignored even if they
        // carry a different grant.
        if (mediaProjection != null || intent == null || !intent.hasExtra(EXTRA_RESULT_DATA)) {
            return;
        }
        Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        // If the code extra is missing, the code defaults to 0, because only the data extra is
        // checked above.
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
        if (data == null) {
            return;
        }
        // Capturing the screen needs a foreground service of the media projection type first.
        startAsForeground();
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // A null manager or a throwing getMediaProjection leaves the projection null, yet the
            // service stays in the foreground with its notification until it is destroyed.
            mediaProjection = manager == null ? null : manager.getMediaProjection(resultCode, data);
        } catch (Exception e) {
            AppLogger.logThrowable(TAG, e);
            mediaProjection = null;
        }
    }

    private void startAsForeground() {
        if (foreground) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Creating a channel whose id already exists changes nothing but its name, so a
                // repeat call does no harm, and low importance keeps the notification silent.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "录屏", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("正在录制视频")
                .setOngoing(true)
                .build();
        // The overload that takes a service type exists only from API 29 (Q), so older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foreground = true;
    }

    @Override
    public void onDestroy() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (foreground) {
            // Passing true also removes the notification that startForeground posted.
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }
}
