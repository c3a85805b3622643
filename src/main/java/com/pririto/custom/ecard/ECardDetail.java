package com.pririto.custom.ecard;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.card.VCard;

import java.util.List;

/**
 * Card detail parsed by Gson. The JSON keys are fixed by the SerializedName values, not the field
 * names.
 */
public class ECardDetail {
    @SerializedName("workno")
    private String workno;
    @SerializedName("parent_workno")
    private String parentWorkno;
    @SerializedName("status")
    private int status;
    @SerializedName("isdel")
    private int isDel;

    @SerializedName("createtime")
    private String createTime;
    @SerializedName("workurl")
    private String workUrl;
    @SerializedName("contentlist")
    private List<VCard.VCardBean> contentList;
    @SerializedName("photolist")
    private List<ResUploadImage> photoList;

    /**
     * A null string gives null. Keys missing from the JSON leave objects null and ints 0.
     */
    public static ECardDetail fromJson18(String json) {
        return new Gson().fromJson(json, ECardDetail.class);
    }

    public List<VCard.VCardBean> getContentList() {
        return contentList;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Looks up the content value with this id. The result depends on contentList, which may be
     * null.
     */
    public String getContent(String id) {
        String v = VCard.getValueFromList(contentList, id);
        return v;
    }

    public String getParentWorkno() {
        return parentWorkno;
    }

    public List<ResUploadImage> getPhotoList() {
        return photoList;
    }

    public int getStatus() {
        return status;
    }

    public String getWorkUrl() {
        return workUrl;
    }

    public String getWorkno() {
        return workno;
    }

    public int getIsDel() {
        return isDel;
    }

    public void setContentList(List<VCard.VCardBean> contentList) {
        this.contentList = contentList;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setIsDel(int isDel) {
        this.isDel = isDel;
    }

    public void setParentWorkno(String parentWorkno) {
        this.parentWorkno = parentWorkno;
    }

    public void setPhotoList(List<ResUploadImage> photoList) {
        this.photoList = photoList;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setWorkUrl(String workUrl) {
        this.workUrl = workUrl;
    }

    public void setWorkno(String workno) {
        this.workno = workno;
    }

}
