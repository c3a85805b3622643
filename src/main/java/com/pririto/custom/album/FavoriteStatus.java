/*
 * Gson-mapped favorite status reply: a stowStatus above zero is read as favorited, stowCount holds
 * the count, and template and song ids come alongside.
 */
package com.pririto.custom.album;

import com.google.gson.annotations.SerializedName;

/** 收藏状态 */
public class FavoriteStatus {
    /** 收藏状态0未收藏 1已收藏 */
    @SerializedName("stowstatus")
    public int stowStatus;
    /** 收藏人数 */
    @SerializedName("stowcount")
    public long stowCount;

    @SerializedName("templateno")
    public String templateNo;
    @SerializedName("xmsongid")
    public String xmSongId;
}
