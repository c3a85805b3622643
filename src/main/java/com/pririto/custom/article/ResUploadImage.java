/*
 * Gson holder for an image upload reply: the new photo id with its full and small picture links,
 * parsed by fromJson.
 */
package com.pririto.custom.article;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

public class ResUploadImage implements BaseBean {
    @SerializedName("photoid")
    public long photoid;
    @SerializedName("pic")
    public String pic;
    @SerializedName("smallpic")
    public String smallpic;
    public static ResUploadImage fromJson(String s) {
        return new Gson().fromJson(s, ResUploadImage.class);
    }
}
