/*
 * Gates the login flow on the READ_PHONE_STATE permission for a LoginActivity. requestPermission
 * either starts login at once or stores a GrantableRequest in the static pendingCallback, then
 * shows a rationale or asks the system directly. handlePermissionResult, given the request code
 * and grant results, grants through that stored request or sends a denial to the settings dialog
 * or to onPermissionDenied, and then clears it. The stored request holds the activity only weakly,
 * so the static field does not keep a finished activity alive.
 */
package com.pririto.custom.account;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PhonePermissionHelper {
    /**
     * Used both to send the system request and to filter results in handlePermissionResult, so
     * results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE = 0;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    private static GrantableRequest pendingCallback;

    private PhonePermissionHelper() {
    }

    static String[] getPermissions() {
        return PERMISSIONS;
    }

    /**
     * When hasSelfPermissions passes, login starts immediately and nothing is stored. Otherwise the callback is
     * stored before the rationale or the system request, so the result handler can find it.
     */
    static void requestPermission(@NonNull LoginActivity activity, int loginMode) {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            activity.beginLogin(loginMode);
        } else {
            pendingCallback = new PermissionCallbackImpl(activity, loginMode);
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                activity.showPermissionRationale(pendingCallback);
            } else {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
            }
        }
    }

    static void handlePermissionResult(@NonNull LoginActivity activity, int requestCode, int[] grantResults) {
        // 请求读取手机状态权限
        if (requestCode == REQUEST_CODE) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                if (pendingCallback != null) {
                    pendingCallback.grant();
                }
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                    // 用户勾选了不再询问，需要提醒用户到设置页面手动打开权限
                    activity.showSettingsDialog();
                } else {
                    // The denial can still be asked about again later, so the activity is simply
                    // told about it without sending the user to settings.
                    activity.onPermissionDenied();
                }
            }
            // Cleared after every result with this code, granted or denied, so a later result
            // cannot reach a stale request.
            pendingCallback = null;
        }
    }

    private static final class PermissionCallbackImpl implements GrantableRequest {
        private final WeakReference<LoginActivity> activityRef;
        /**
         * Despite its name, this holds the loginMode passed to requestPermission, and grant hands
         * it back to beginLogin.
         */
        private final int requestCode;

        @Override
        public void grant() {
            // Each callback returns quietly once the activity has been garbage collected.
            LoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.beginLogin(requestCode);
        }

        @Override
        public void proceed() {
            LoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Sends the same system request as the direct branch of requestPermission, so its
            // result carries REQUEST_CODE and is matched by handlePermissionResult.
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }

        @Override
        public void cancel() {
            LoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onPermissionDenied();
        }

        private PermissionCallbackImpl(@NonNull LoginActivity activity, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.requestCode = requestCode;
        }
    }
}
