/*
 * Stand-in for UMeng Share's com.umeng.socialize.UMShareConfig (not served by any registry this
 * build reaches): the sign-in options handed to UMShareAPI.setShareConfig.
 */
package com.umeng.socialize;

public class UMShareConfig {
    private int sinaAuthType;

    public void setSinaAuthType(int type) {
        this.sinaAuthType = type;
    }
}
