/*
 * Asks for storage read and write permissions for PickerActivity and routes each outcome back to
 * it. If access is granted it calls queryFolders. If the platform says to explain first, it shows
 * a rationale with a retry callback. Otherwise it makes the system request under a fixed code.
 * handlePermissionResult must be given the activity's permission results so that code can be
 * matched.
 */
package com.pririto.custom.picker;

import android.Manifest;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * 负责处理 PickerActivity 中的运行时权限逻辑。
 */
final class PickerPermissions {
    /**
     * handlePermissionResult ignores results carrying any other request code.
     */
    private static final int storageRequestCode = 1;
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private PickerPermissions() {
    }

    static String[] getStoragePermissions() {
        return storagePermissions;
    }

    /**
     * After a denial, onStorageNeverAskAgain is used when no rationale would be shown, and
     * onStoragePermissionDenied otherwise.
     */
    static void handlePermissionResult(@NonNull PickerActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != storageRequestCode) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.queryFolders();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, getStoragePermissions())) {
            activity.onStorageNeverAskAgain();
        } else {
            activity.onStoragePermissionDenied();
        }
    }

    static void requestStoragePermission(@NonNull PickerActivity activity) {
        // If the permissions are already held, no dialog appears and folders are queried directly.
        if (PermissionUtils.hasSelfPermissions(activity, getStoragePermissions())) {
            activity.queryFolders();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, getStoragePermissions())) {
            // The callback lets the rationale UI either re-issue the request or report denial.
            activity.showStorageRationale(new PermissionRetryCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, getStoragePermissions(),
                    storageRequestCode);
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep a finished activity alive.
     * proceed and cancel do nothing once the activity has been collected.
     */
    private static final class PermissionRetryCallback implements PermissionRequest {
        private final WeakReference<PickerActivity> activityRef;

        private PermissionRetryCallback(@NonNull PickerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            PickerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity,
                    getStoragePermissions(),
                    storageRequestCode);
        }

        @Override
        public void cancel() {
            PickerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onStoragePermissionDenied();
        }
    }
}
