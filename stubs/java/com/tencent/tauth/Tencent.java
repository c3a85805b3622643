/*
 * Stand-in for the QQ Open SDK's com.tencent.tauth.Tencent (not served by any registry this build
 * reaches). Sharing to QQ is not rebuilt: the QQ app cannot be reached through this stand-in, so
 * shareToQQ reports to the caller's listener that QQ is not installed.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    /** The error code of a request that needs the QQ app when it is absent. */
    private static final int ERROR_QQ_NOT_INSTALLED = -6;

    private final String appId;
    private final String fileProviderAuthority;

    private Tencent(String appId, String fileProviderAuthority) {
        this.appId = appId;
        this.fileProviderAuthority = fileProviderAuthority;
    }

    public static Tencent createInstance(String appId, Context context, String fileProviderAuthority) {
        return new Tencent(appId, fileProviderAuthority);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener == null) {
            return;
        }
        listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", null));
    }
}
