/*
 * Stand-in for UMeng Share's com.umeng.socialize.UMShareAPI (not served by any registry this
 * build reaches). Third-party sign-in is not rebuilt: no platform app can be reached through this
 * stand-in, so isInstall answers false and getPlatformInfo reports through the caller's listener
 * that the app is not installed. It holds no authorization of any platform.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Collections;

public class UMShareAPI {
    /** action value of onComplete / onError for deleteOauth */
    private static final int ACTION_DELETE = 1;
    /** action value of onComplete / onError for getPlatformInfo */
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    private UMShareConfig config = new UMShareConfig();

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    static String notInstalledMessage(SHARE_MEDIA platform) {
        return "The app of " + platform + " is not installed";
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    public void setShareConfig(UMShareConfig config) {
        this.config = config;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        listener.onError(platform, ACTION_GET_PROFILE, new Throwable(notInstalledMessage(platform)));
    }

    /** No authorization is held, so after this call none is: reported as complete, with no data. */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        listener.onComplete(platform, ACTION_DELETE, Collections.emptyMap());
    }

    /** No platform activity is ever started, so no result belongs to this stand-in. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
