package com.pririto.custom.ecard;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON body of SynEcardWork: the card or website work to change, its new text fields, its
 * photos by id and, for the card, the OSS keys of a new front or back image.
 */
public class ReqModifyECard extends RequestBase {
    @SerializedName("workno")
    private String workno;
    /**
     * Null keeps the current image; "delete" removes it.
     */
    @SerializedName("front_ossfile")
    private String frontOssKey;
    @SerializedName("back_ossfile")
    private String backOssKey;

    @SerializedName("contentlist")
    public final List<ContentItem> contentList = new ArrayList<>();
    /**
     * Ids of the photos already on the server, in the order to keep them.
     */
    @SerializedName("photoidlist")
    public final List<Long> photoIdList = new ArrayList<>();

    public ReqModifyECard(String userid, String workno) {
        super(userid);
        this.workno = workno;
    }

    public void setFrontOssKey(String frontOssKey) {
        this.frontOssKey = frontOssKey;
    }

    public void setBackOssKey(String backOssKey) {
        this.backOssKey = backOssKey;
    }

    /**
     * One text field, under the keys that the card's content list comes back with.
     */
    public static class ContentItem {
        @SerializedName("flag")
        private final String key;
        @SerializedName("value")
        private final String value;

        public ContentItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
