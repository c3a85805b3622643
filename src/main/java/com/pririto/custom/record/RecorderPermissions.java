/*
 * Runs the runtime request for storage read and write permissions on behalf of RecorderActivity.
 * requestPermissions grants at once if both are held. Otherwise it either asks the activity to
 * show a rationale, whose callback later requests the permissions or reports denial, or requests
 * them directly. The activity must forward the system result to handlePermissionResult, which
 * matches REQUEST_CODE. That method grants on success and otherwise tells a permanent refusal,
 * sent to the settings dialog, apart from a plain denial.
 */
package com.pririto.custom.record;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 录像动态权限
 * Recorder dynamic permission
 */
final class RecorderPermissions {

    /**
     * It ties each request to its result; handlePermissionResult ignores any other code.
     */
    private static final int REQUEST_CODE = 0x02;

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private RecorderPermissions() {

    }

    /**
     * This returns the shared array itself, not a copy.
     */
    static String[] getPermissions() {
        return PERMISSIONS;
    }

    static void requestPermissions(@NonNull RecorderActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            activity.grantStoragePermission();
        } else {
            // The rationale is shown first and the request is deferred until
            // PermissionRequestCallback.proceed runs.
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {// 先说明再申请
                activity.showPermissionRationale(new PermissionRequestCallback(activity));
            } else {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
            }
        }
    }

    static void handlePermissionResult(@NonNull RecorderActivity callback, int requestCode,
                                       int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE: {// 存储权限
                // Every entry in grantResults must be granted; one refusal counts as denial.
                if (PermissionUtils.verifyPermissions(grantResults)) {// 授权
                    callback.grantStoragePermission();
                } else {// 拒绝授权
                    // A denial with no rationale to show means the system will not prompt again,
                    // so the user is sent to settings instead.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(callback, PERMISSIONS)) {
                        // 设置中去设置
                        callback.showPermissionSettingsDialog();
                    } else {// 拒绝了
                        callback.onStoragePermissionDenied();
                    }
                }
                break;
            }
        }
    }

    private static final class PermissionRequestCallback implements PermissionRequest {

        /**
         * A weak reference keeps a pending rationale from holding the activity; if the activity
         * has been collected, proceed and cancel do nothing.
         */
        private final WeakReference<RecorderActivity> activityRef;

        private PermissionRequestCallback(
                @NonNull RecorderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            RecorderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity,
                    RecorderPermissions.getPermissions(), REQUEST_CODE);
        }

        @Override
        public void cancel() {
            RecorderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onStoragePermissionDenied();
        }
    }
}
