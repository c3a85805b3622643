package com.pririto.custom.ecard;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.card.VCard;
import com.pririto.custom.social.AuthorBean;

import java.util.List;

/**
 * An e-card work parsed by Gson: the user's card as getworks, getsocialworkinfo and SynEcardWork
 * send it, and its company website as getworkinfo sends it. The JSON keys are fixed by the
 * SerializedName values, not the field names.
 */
public class ECard {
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
     * The row id that addstow takes.
     */
    @SerializedName("id")
    private long id;
    /**
     * The card's number, which worksetting takes as its workno.
     */
    @SerializedName("ecardno")
    private String cardNo;
    /**
     * The number of the card's company website.
     */
    @SerializedName("ewebno")
    private String ewebNo;
    @SerializedName("ecardurl")
    private String ecardUrl;
    @SerializedName("eweburl")
    private String ewebUrl;

    /**
     * Not 0 while the card breaks the content rules; forbidTip says why and forbidUrl shows the
     * rules.
     */
    @SerializedName("forbidstatus")
    private int forbidStatus;
    @SerializedName("forbidtip")
    private String forbidTip;
    @SerializedName("forbidurl")
    private String forbidUrl;

    /**
     * The front image is the card's portrait; the back image is the owner's WeChat QR code.
     */
    @SerializedName("frontpic")
    private String frontPic;
    @SerializedName("backpic")
    private String backPic;
    /**
     * The mini-program code that opens the card.
     */
    @SerializedName("qrcodeurl")
    private String qrCodeUrl;
    /**
     * 1 hides the phone number from other users.
     */
    @SerializedName("hidephone")
    private int hidePhone;

    @SerializedName("uid")
    private String uid;
    @SerializedName("author")
    private AuthorBean author;
    /**
     * Above 0 when the signed-in user already likes or stows the card.
     */
    @SerializedName("likecount")
    private int likeCount;
    @SerializedName("stowcount")
    private int stowCount;

    /**
     * A null string gives null. Keys missing from the JSON leave objects null and ints 0.
     */
    public static ECard fromJson(String json) {
        return new Gson().fromJson(json, ECard.class);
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
        return VCard.getValueFromList(contentList, id);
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

    public long getId() {
        return id;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getEwebNo() {
        return ewebNo;
    }

    public String getEcardUrl() {
        return ecardUrl;
    }

    public String getEwebUrl() {
        return ewebUrl;
    }

    public int getForbidStatus() {
        return forbidStatus;
    }

    public String getForbidTip() {
        return forbidTip;
    }

    public String getForbidUrl() {
        return forbidUrl;
    }

    public String getFrontPic() {
        return frontPic;
    }

    public String getBackPic() {
        return backPic;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setHidePhone(int hidePhone) {
        this.hidePhone = hidePhone;
    }

    public String getUid() {
        return uid;
    }

    public AuthorBean getAuthor() {
        return author;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getStowCount() {
        return stowCount;
    }
}
