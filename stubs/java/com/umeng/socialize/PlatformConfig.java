/*
 * Stand-in for UMeng Share's com.umeng.socialize.PlatformConfig (not served by any registry this
 * build reaches). It keeps the keys and file provider authorities the app registers; no platform
 * SDK is present to use them.
 */
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

public final class PlatformConfig {
    private static final Map<String, String> values = new HashMap<>();

    private PlatformConfig() {
    }

    private static synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public static void setFileProvider(String authority) {
        put("fileProvider", authority);
    }

    public static void setQQZone(String appId, String appKey) {
        put("qq.appId", appId);
        put("qq.appKey", appKey);
    }

    public static void setQQFileProvider(String authority) {
        put("qq.fileProvider", authority);
    }

    public static void setWeixin(String appId, String appSecret) {
        put("weixin.appId", appId);
        put("weixin.appSecret", appSecret);
    }

    public static void setWXFileProvider(String authority) {
        put("weixin.fileProvider", authority);
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        put("sina.appKey", appKey);
        put("sina.appSecret", appSecret);
        put("sina.redirectUrl", redirectUrl);
    }

    public static void setSinaFileProvider(String authority) {
        put("sina.fileProvider", authority);
    }
}
