/*
 * Runs the storage-permission request for PhotoDetailFragment by hand, with request code 3.
 * checkAndSave stores a pending request in a static field before it shows the rationale or asks
 * for permission. The fragment's onRequestPermissionsResult passes results to
 * handlePermissionResult, which grants, shows settings or shows the denied toast. Only one request
 * can be pending; a new call replaces the old one.
 */
package com.pririto.custom.article;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int REQUEST_CODE = 3;

    /**
     * Shared between checkAndSave and handlePermissionResult, and cleared after any result
     * carrying REQUEST_CODE.
     */
    private static GrantableRequest pendingCallback;

    private StoragePermissionHelper() {
    }

    static String[] getPermissions() {
        return PERMISSIONS;
    }

    static void handlePermissionResult(@NonNull PhotoDetailFragment fragment, int requestCode, int[] grantResults) {
        // Results with other request codes are ignored and leave the pending request in place.
        if (requestCode == REQUEST_CODE) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                if (pendingCallback != null) {
                    pendingCallback.grant();
                }
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, PERMISSIONS)) {
                fragment.showSettingsDialog();
            } else {
                fragment.onPermissionDenied();
            }
            pendingCallback = null;
        }
    }

    static void checkAndSave(@NonNull PhotoDetailFragment fragment, String savePath) {
        FragmentActivity activity = fragment.requireActivity();
        // If the permissions are already held, it saves at once and creates no pending request.
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            fragment.saveImage(savePath);
        } else {
            pendingCallback = new PermissionRequestCallback(fragment, savePath);
            if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, PERMISSIONS)) {
                fragment.showRationaleDialog(pendingCallback);
            } else {
                fragment.requestPermissions(PERMISSIONS, REQUEST_CODE);
            }
        }
    }

    /**
     * Holds the fragment weakly. Every method does nothing once the fragment has been collected.
     */
    private static final class PermissionRequestCallback implements GrantableRequest {
        private final WeakReference<PhotoDetailFragment> fragmentRef;
        private final String savePath;

        private PermissionRequestCallback(@NonNull PhotoDetailFragment fragment, String savePath) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.savePath = savePath;
        }

        @Override
        public void grant() {
            PhotoDetailFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.saveImage(savePath);
        }

        @Override
        public void proceed() {
            PhotoDetailFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Called when the rationale dialog is accepted; its result comes back through
            // handlePermissionResult.
            fragment.requestPermissions(getPermissions(), StoragePermissionHelper.REQUEST_CODE);
        }

        @Override
        public void cancel() {
            PhotoDetailFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.onPermissionDenied();
        }
    }
}
