/*
 * Runs the camera and storage permission flow for ScoreActivity. requestPermissions calls
 * takePicture at once when all three permissions are held. Otherwise it shows the activity's
 * rationale with a callback, or asks the system directly under REQUEST_CODE. The activity must
 * forward its permission results to onRequestPermissionsResult. That method calls takePicture on a
 * full grant and otherwise splits a denial into never-ask-again or plain denied. The rationale
 * callback holds the activity weakly, so proceed and cancel do nothing once it is gone.
 */
package com.pririto.custom.activity;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CameraStoragePermissions {
    private CameraStoragePermissions() {
        // CameraStoragePermissions is an utility class
    }

    // region 相机/相册权限
    private final static int REQUEST_CODE = 6;

    /**
     * The set is checked as a whole: hasSelfPermissions and verifyPermissions need every entry
     * granted, so one missing permission sends the flow down the request path.
     */
    private final static String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    static String[] getPermissions() {
        return PERMISSIONS;
    }

    static void onRequestPermissionsResult(
            @NonNull ScoreActivity activity,
            int requestCode,
            int[] grantResults
    ) {
        if (requestCode == REQUEST_CODE) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.takePicture();
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                    // 用户选择了拒绝并且不再提醒的选项时，shouldShowRequestPermissionRationale 会返回false
                    activity.onCameraPermissionNeverAskAgain();
                } else {
                    // A rationale may still be shown, so the user only refused this time and can
                    // be asked again later.
                    activity.onCameraPermissionDenied();
                }
            }
        }
    }

    static void requestPermissions(@NonNull ScoreActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            activity.takePicture();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
            // The activity decides when to call proceed or cancel on this callback: proceed
            // re-issues the system request, and cancel reports a denial.
            activity.showCameraRationale(new PermissionRequestCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
    }

    /**
     * Hands the rationale UI a way to continue or abort; the WeakReference means a callback still
     * held after the activity is collected does not keep it reachable.
     */
    private static final class PermissionRequestCallback implements PermissionRequest {

        private final WeakReference<ScoreActivity> activityRef;

        @Override
        public void proceed() {
            ScoreActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, CameraStoragePermissions.getPermissions(), REQUEST_CODE);
        }

        @Override
        public void cancel() {
            ScoreActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onCameraPermissionDenied();
        }

        private PermissionRequestCallback(@NonNull ScoreActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

    }
}
