package com.pririto.custom.ecard;

import com.google.gson.annotations.SerializedName;

/**
 * Another user's e-card as a list row: a visitor, a liker, a stower, a search hit or an
 * exchanged card (WorkVisitors, WorkLikes, WorkStows, SearchCard, ExchangeCard, userstows).
 * Filled by Gson from the SerializedName keys.
 */
public class FolderECard {
    /**
     * The row id that addstow takes.
     */
    @SerializedName("id")
    private long id;
    /**
     * Paging key of this row: the next page is asked for after the last row's key.
     */
    @SerializedName("key")
    private long key;
    @SerializedName("ecardno")
    private String cardNo;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("jobtitle")
    private String jobTitle;
    @SerializedName("company")
    private String company;
    @SerializedName("phone")
    private String phone;
    /**
     * 1 when the owner hides the phone number.
     */
    @SerializedName("hidephone")
    private int hidePhone;
    @SerializedName("visittime")
    private String visitTime;
    /**
     * Above 0 when the signed-in user stowed this card.
     */
    @SerializedName("stowstate")
    private int stowState;
    @SerializedName("chaturl")
    private String chatUrl;
    /**
     * The card's page.
     */
    @SerializedName("url")
    private String url;

    public long getId() {
        return id;
    }

    public long getKey() {
        return key;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isPhoneHidden() {
        return hidePhone > 0;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public boolean isStowed() {
        return stowState > 0;
    }

    public void setStowState(int stowState) {
        this.stowState = stowState;
    }

    public String getChatUrl() {
        return chatUrl;
    }

    public String getUrl() {
        return url;
    }
}
