package com.pririto.custom.define;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * A temporary (STS) credential for the picture store (api/service/sts): the keys, the store's
 * endpoint and the object path to write under, and when it runs out (seconds since 1970).
 */
public class OssCredential implements BaseBean {
    @SerializedName("accesskeyid")
    private String accessKeyId;
    @SerializedName("accesskeysecret")
    private String accessKeySecret;
    @SerializedName("securitytoken")
    private String securityToken;
    @SerializedName("expiration")
    private String expiration;
    @SerializedName("endpoint")
    private String ossEndpoint;
    @SerializedName("object")
    private String ossObject;
    /** When the credential runs out, in seconds. */
    @SerializedName("timestamp")
    public long timestamp;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getOssEndpoint() {
        return ossEndpoint;
    }

    public String getOssObject() {
        return ossObject;
    }

    /** Without its keys or endpoint the credential cannot be used. */
    public boolean isIncomplete() {
        return TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)
                || TextUtils.isEmpty(securityToken) || TextUtils.isEmpty(ossEndpoint);
    }
}
