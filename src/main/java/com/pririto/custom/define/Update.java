package com.pririto.custom.define;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * The app's newest version as the server describes it (api/service/version): where to
 * download it, its MD5, and the oldest version that may still run.
 */
public class Update implements BaseBean {
    @SerializedName("versioncode")
    private int versionCode;
    @SerializedName("minversioncode")
    private int minVersionCode;
    @SerializedName("versionname")
    private String versionName;
    @SerializedName("downloadurl")
    private String downloadUrl;
    @SerializedName("md5")
    private String md5;
    @SerializedName("weburl")
    private String webUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public String getWebUrl() {
        return webUrl;
    }

}
