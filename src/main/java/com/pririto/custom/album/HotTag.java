package com.pririto.custom.album;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

import java.util.List;

/**
 * The search tags of HotTags: the hot tags to offer and the default tags one of which is the
 * search box hint.
 */
public class HotTag implements BaseBean {
    @SerializedName("hottags")
    public List<String> tags;

    @SerializedName("defaulttags")
    public List<String> defaultTags;
}
