/*
 * Checks runtime permissions through ContextCompat, one by one, stopping at the first that is not
 * granted.
 */
package com.pririto.custom.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** True when every permission is granted; a null context has none. */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null) {
            return false;
        }
        // A null or empty permission list has nothing to fail, so either gives true.
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
