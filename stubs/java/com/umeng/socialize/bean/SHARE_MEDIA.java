/*
 * Stand-in for UMeng Share's com.umeng.socialize.bean.SHARE_MEDIA (the UMeng share SDK is not
 * served by any registry this build reaches). Only the platforms that the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    SINA,
    SMS,
    MORE
}
