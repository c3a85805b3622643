/*
 * Holds one user's profile as Gson reads it from the server's JSON, with the serialized names
 * mapping server keys such as niname and tel onto readable fields. The static getters read the
 * current session from AccountManager's singleton rather than from any instance, so they work
 * without an Account at hand. Derived checks (partner account, bound, QQ or Weibo bound) turn raw
 * server values into booleans. copyFrom merges a freshly fetched account into an existing one and
 * keeps the partner fields it already has when the new data lacks them.
 */
package com.pririto.custom.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * The signed-in user as the server describes it (api/service/userinfo), and the static accessors
 * of the current session, which read AccountManager.
 * <p>
 * The user id is also the key that every request carries for the signed-in user (the requests'
 * "userid"); it is empty when nobody is signed in.
 */
public class Account implements BaseBean {

    /**
     * The server's userid; LoginActivity counts a sign-in as successful only when this is
     * non-empty.
     */
    @SerializedName("userid")
    private String uid;
    @SerializedName("openuid")
    private String openId;
    @SerializedName("niname")
    private String name;
    @SerializedName("face")
    private String face;
    @SerializedName("email")
    private String email;
    @SerializedName("tel")
    private String phone;
    @SerializedName("xmid")
    private String xmid;
    @SerializedName("company")
    private String company;
    @SerializedName("jobtitle")
    private String jobTitle;
    @SerializedName("usersign")
    private String userSign;
    @SerializedName("partnertype")
    private String partnerType;
    @SerializedName("partnerunionid")
    private String partnerUnionId;
    @SerializedName("partneruid")
    private String partnerUid;
    /**
     * Booleans and ints missing from the JSON stay false or 0, so an absent isvip reads as not
     * VIP.
     */
    @SerializedName("isvip")
    private boolean vip;
    @SerializedName("viprank")
    private int vipRank;
    @SerializedName("vipurl")
    private String vipUrl;
    @SerializedName("freecount")
    private int freeCount;
    @SerializedName("freealbumcount")
    private int freeAlbumCount;
    @SerializedName("followcount")
    private int followCount;
    @SerializedName("fanscount")
    private int fansCount;
    @SerializedName("wx_openid")
    private String wechatId;
    @SerializedName("wxbind")
    private boolean wechatBound;
    /**
     * QQ and Weibo bindings arrive as numbers rather than booleans; the setters take the raw
     * number and isQqBound / isWeiboBound interpret it.
     */
    @SerializedName("qqbind")
    private int qqBound;
    @SerializedName("weibobind")
    private int weiboBound;
    @SerializedName("haspwd")
    private boolean hasPassword;
    @SerializedName("isreg")
    private boolean registered;

    // ---- the current session ----

    /**
     * 当前登录用户的id; null when nobody is signed in.
     */
    public static String getUserId() {
        // Delegates on every call rather than caching, so the value follows sign-in and sign-out;
        // callers treat an empty result as nobody signed in.
        return AccountManager.getInstance().getUserIdValue();
    }

    /**
     * 当前登录用户的openuid (the id other users see), null when nobody is signed in.
     */
    public static String getOpenUid() {
        // Same live delegation as getUserId, reading the open id AccountManager holds.
        return AccountManager.getInstance().getOpenId();
    }

    /**
     * 当前登录用户的昵称, null when nobody is signed in.
     */
    public static String getAccountName() {
        return AccountManager.getInstance().getAccountNickname();
    }

    // ---- the user's data ----

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getXmid() {
        return xmid;
    }

    public void setXmid(String xmid) {
        this.xmid = xmid;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getUserSign() {
        return userSign;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public String getPartnerType() {
        return partnerType;
    }

    public void setPartnerType(String partnerType) {
        this.partnerType = partnerType;
    }

    public String getPartnerUnionId() {
        return partnerUnionId;
    }

    public void setPartnerUnionId(String partnerUnionId) {
        this.partnerUnionId = partnerUnionId;
    }

    public String getPartnerUid() {
        return partnerUid;
    }

    public void setPartnerUid(String partnerUid) {
        this.partnerUid = partnerUid;
    }

    /**
     * A partner account signed in through a partner's own account system.
     */
    public boolean isPartnerAccount() {
        // Null, empty and "0" all mean an ordinary account; any other partner type, e.g. "2",
        // marks a partner account.
        return !TextUtils.isEmpty(partnerType) && !"0".equals(partnerType);
    }

    /**
     * Whether the partner account is bound to a phone or a WeChat account of the app.
     */
    public boolean isBound() {
        // A non-empty phone alone is enough, so a partner account with a phone but no WeChat
        // binding counts as bound.
        return !TextUtils.isEmpty(phone) || wechatBound;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getVipRank() {
        return vipRank;
    }

    public void setVipRank(int vipRank) {
        this.vipRank = vipRank;
    }

    public String getVipUrl() {
        return vipUrl;
    }

    public void setVipUrl(String vipUrl) {
        this.vipUrl = vipUrl;
    }

    /** Free video exports left. */
    public int getFreeCount() {
        return freeCount;
    }

    public void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }

    /** Free albums left. */
    public int getFreeAlbumCount() {
        return freeAlbumCount;
    }

    public void setFreeAlbumCount(int freeAlbumCount) {
        this.freeAlbumCount = freeAlbumCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public String getWechatId() {
        return wechatId;
    }

    public void setWechatId(String wechatId) {
        this.wechatId = wechatId;
    }

    /**
     * A plain server flag; unlike QQ and Weibo, the WeChat binding arrives as a boolean.
     */
    public boolean isWechatBound() {
        return wechatBound;
    }

    public void setWechatBound(boolean wechatBound) {
        this.wechatBound = wechatBound;
    }

    public boolean isQqBound() {
        // Any positive value means bound: 0 or a negative value gives false, while 1 or 2 gives
        // true.
        return qqBound > 0;
    }

    public void setQqBound(int qqBound) {
        this.qqBound = qqBound;
    }

    public boolean isWeiboBound() {
        return weiboBound > 0;
    }

    public void setWeiboBound(int weiboBound) {
        this.weiboBound = weiboBound;
    }

    public boolean hasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    /**
     * 是否是已经注册完成的账户
     */
    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Copies the server's account into this one.
     */
    public void copyFrom(@NonNull Account other) {
        // Overwrites the profile fields even with null or zero values from other, so a field the
        // server leaves out is cleared here.
        uid = other.uid;
        openId = other.openId;
        name = other.name;
        face = other.face;
        email = other.email;
        phone = other.phone;
        xmid = other.xmid;
        company = other.company;
        jobTitle = other.jobTitle;
        userSign = other.userSign;
        // The partner fields come from the sign-in, not from the server's user info.
        if (other.partnerType != null) partnerType = other.partnerType;
        // Unlike the other fields, a null partner value leaves the current one in place, e.g. a
        // partnerType of "3" survives a refresh whose JSON has no partnertype.
        if (other.partnerUnionId != null) partnerUnionId = other.partnerUnionId;
        if (other.partnerUid != null) partnerUid = other.partnerUid;
        // From here on, every field is again copied unconditionally.
        vip = other.vip;
        vipRank = other.vipRank;
        vipUrl = other.vipUrl;
        freeCount = other.freeCount;
        freeAlbumCount = other.freeAlbumCount;
        followCount = other.followCount;
        fansCount = other.fansCount;
        wechatId = other.wechatId;
        wechatBound = other.wechatBound;
        qqBound = other.qqBound;
        weiboBound = other.weiboBound;
        hasPassword = other.hasPassword;
        registered = other.registered;
    }
}
