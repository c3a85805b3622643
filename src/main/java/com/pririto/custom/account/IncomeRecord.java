/*
 * Gson-mapped data holder for one income entry: the real, reward and service money amounts, a sort
 * key, a creation time string, a work title and the paying user. Gson fills the private fields
 * from the JSON keys named in each @SerializedName. The extra accessors derive display values:
 * formatted real money, and author nickname and avatar that fall back to an empty string.
 */
package com.pririto.custom.account;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.social.AuthorBean;
import com.pririto.custom.util.AppUtils;

public class IncomeRecord {
    @SerializedName("real_money")
    private double realMoney;
    @SerializedName("reward_money")
    private double rewardMoney;
    @SerializedName("service_money")
    private double serviceMoney;
    @SerializedName("sortkey")
    private long sortKey;
    @SerializedName("createtime")
    private String createTime;
    @SerializedName("worktitle")
    private String workTitle;
    /**
     * Stays null when the JSON has no "from_user" object, which is why the nickname and avatar
     * accessors below guard against it.
     */
    @SerializedName("from_user")
    private AuthorBean author;

    /**
     * Formatting of the raw double is left to AppUtils.formatMoney; the stored value itself is
     * never rounded.
     */
    public String getRealMoneyText(){
        double money = getRealMoney();
        return AppUtils.formatMoney(money);
    }

    public String getAuthorNickname(){
        // Returns "" rather than null when there is no author, so callers can bind the result to a
        // view directly.
        return null == author ? "" : author.getNickname();
    }

    public AuthorBean getAuthor(){
        return author;
    }

    public String getAuthorAvatar(){
        return null == author ? "" : author.getAvatar();
    }

    public double getRealMoney() {
        return realMoney;
    }

    public double getRewardMoney() {
        return rewardMoney;
    }

    public double getServiceMoney() {
        return serviceMoney;
    }

    public long getSortKey() {
        return sortKey;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getWorkTitle() {
        return workTitle;
    }

    public void setAuthor(AuthorBean author) {
        this.author = author;
    }

    public void setRealMoney(double realMoney) {
        this.realMoney = realMoney;
    }

    public void setRewardMoney(double rewardMoney) {
        this.rewardMoney = rewardMoney;
    }

    public void setServiceMoney(double serviceMoney) {
        this.serviceMoney = serviceMoney;
    }

    public void setSortKey(long sortKey) {
        this.sortKey = sortKey;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setWorkTitle(String workTitle) {
        this.workTitle = workTitle;
    }
}
