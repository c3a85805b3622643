/*
 * Requests camera and storage permissions for a fragment that implements Target and sends the
 * outcome to its callbacks. requestCameraStoragePermissions calls takePhoto at once when all three
 * permissions are held, shows a rationale carrying a retry request, or asks the system directly.
 * The fragment must forward its permission result to onRequestPermissionsResult, which acts only
 * on the shared request code. The retry request holds the fragment weakly.
 */
package com.pririto.custom.ecard;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Handles the combined camera and storage permission request used before taking a photo in
 * EcardEditFragment and EcardEditFragment2.
 */
final class CameraStoragePermissions {
    /**
     * The fragment that takes the photo once the permissions are granted.
     */
    interface Target {
        void takePhoto();

        void showCameraRationale(PermissionRequest request);

        void onCameraPermissionDenied();

        void onCameraNeverAskAgain();
    }

    /**
     * The initial request, the retry in RetryPermissionRequest and the result handler all use this
     * code; results with any other code are ignored.
     */
    private static final int REQUEST_CODE_CAMERA_STORAGE = 0x0007;

    /**
     * All three are checked and requested together, so a photo is taken only when every one of
     * them is granted.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Returns the shared array itself, so any change to its entries alters every later request.
     */
    static String[] getPermissions() {
        return PERMISSIONS;
    }

    /**
     * With the same request code, the result becomes one of three outcomes: all granted takes the
     * photo, a denial that may be asked again reports denial, and a denial with no rationale is
     * treated as never ask again.
     */
    static <T extends Fragment & Target> void onRequestPermissionsResult(@NonNull T target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_STORAGE: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.takePhoto();
                } else {

                    // Should we show an explanation?
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target,
                            PERMISSIONS)) {

                        // 'never ask again' was checked
                        target.onCameraNeverAskAgain();
                    } else {
                        target.onCameraPermissionDenied();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the current grants before asking, so a fragment that already holds all three
     * permissions goes straight to takePhoto and no system dialog appears.
     */
    static <T extends Fragment & Target> void requestCameraStoragePermissions(@NonNull T target) {
        final FragmentActivity activity = target.requireActivity();
        final String[] permissions = PERMISSIONS;

        final int requestCode = REQUEST_CODE_CAMERA_STORAGE;
        // Check whether the permissions are already granted
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {

            target.takePhoto();
        } else {
            // Should we show an explanation?
            if (PermissionUtils.shouldShowRequestPermissionRationale(target,
                    permissions)) {
                // Show an explanation to the user; the request is retried from it.

                target.showCameraRationale(new RetryPermissionRequest<>(target));
            } else {
                // No explanation needed, we can request the permission.
                target.requestPermissions(
                        permissions,
                        requestCode);
            }
        }
    }

    private CameraStoragePermissions() {
    }

    /**
     * Given to showCameraRationale: proceed re-requests with the shared code, so the answer still
     * reaches onRequestPermissionsResult, and cancel reports a plain denial.
     */
    private static final class RetryPermissionRequest<T extends Fragment & Target> implements PermissionRequest {

        /**
         * Held weakly so a pending rationale does not keep the fragment alive; once it is
         * collected, both proceed and cancel do nothing.
         */
        private final WeakReference<T> activityRef;

        @Override
        public void proceed() {
            final T target = activityRef.get();
            if (target == null) {
                return;
            }

            target.requestPermissions(getPermissions(), REQUEST_CODE_CAMERA_STORAGE);
        }

        @Override
        public void cancel() {
            final T target = activityRef.get();
            if (target == null) {
                return;
            }
            target.onCameraPermissionDenied();
        }

        private RetryPermissionRequest(@NonNull T fragment) {
            activityRef = new WeakReference<>(fragment);
        }
    }
}
