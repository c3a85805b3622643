package com.pririto.custom.album;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Routes the storage permission request and its result for ImageDetailActivity to the activity's
 * onSavePermission* callbacks.
 */
final class ImageDetailPermissions {
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * handlePermissionResult ignores results with any other code, so every request made here,
     * including the one in proceed(), must use this value.
     */
    private static final int REQUEST_CODE = 1;

    private ImageDetailPermissions() {
    }

    /**
     * Returns the shared array itself, not a copy, so callers must not modify it.
     */
    static String[] getPermissions() {
        return PERMISSIONS;
    }

    static void handlePermissionResult(@NonNull ImageDetailActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // Check if all required permissions have been granted
            if (PermissionUtils.verifyPermissions(grantResults)) {
                // Permissions have been granted
                activity.onSavePermissionGranted();
            } else if(!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)){
                // Not granted and no rationale to show is taken as the user having blocked further
                // prompts.
                activity.onSavePermissionNeverAsk();
            }else{
                activity.onSavePermissionDenied();
            }

        }

    }

    /**
     * If the permissions are already held, the granted callback runs at once and no system request
     * is made.
     */
    static void requestStoragePermissions(@NonNull ImageDetailActivity activity) {
        if(PermissionUtils.hasSelfPermissions(activity,PERMISSIONS)){
            activity.onSavePermissionGranted();
        }
        else if (PermissionUtils.shouldShowRequestPermissionRationale(activity,PERMISSIONS)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.

            activity.showPermissionRationale(new PermissionRequestCallback(activity));
        } else {

            // Storage permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
    }

    /**
     * Private class implementing the PermissionRequest interface.
     */
    private static final class PermissionRequestCallback implements PermissionRequest {

        /**
         * Weak, so a pending rationale callback does not keep the activity alive. Once it is gone,
         * proceed and cancel do nothing.
         */
        private final WeakReference<ImageDetailActivity> activityRef;

        /**
         * Instantiates a permission request that requests the storage permissions (with appropriate callbacks).
         *
         * @param activity activity to get the context from (store as weak reference.)
         */
        private PermissionRequestCallback(@NonNull ImageDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ImageDetailActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            ActivityCompat.requestPermissions(activity, getPermissions(), REQUEST_CODE);
        }

        @Override
        public void cancel() {
            ImageDetailActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }
            activity.onSavePermissionDenied();
        }

    }
}
