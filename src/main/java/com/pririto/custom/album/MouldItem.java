/*
 * Holds one album template as Gson reads it from JSON through the SerializedName keys, and lets it
 * travel between Android components as a Parcelable. Outside code can only read the fields, except
 * userId, which also has a setter. writeToParcel and the Parcel constructor must keep the same
 * field order and the same types, because a Parcel carries bare values with no names.
 */
package com.pririto.custom.album;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * An album template ("mould") as gettemplates lists it in tpl_list and TemplateInfo returns it.
 * vipLevel is the membership rank it needs (0 = free); adLevel above 0 means an ad must be watched
 * first. templateId is the template's number. width, height and kind (the names
 * WebViewMouldActivity.openPicker reads them under) are the template's photo counts for the
 * picker: the fewest, the most, and the most for a member.
 */
public class MouldItem implements BaseBean, Parcelable {
    @SerializedName("templateno")
    private String templateId;
    @SerializedName("title")
    private String mouldName;
    @SerializedName("coverurl")
    private String cover;
    @SerializedName("largecoverurl")
    private String largeCover;
    @SerializedName("templateurl")
    private String templateUrl;
    @SerializedName("viplevel")
    private int vipLevel;
    @SerializedName("admode")
    private int adLevel;
    @SerializedName("type")
    private int type;
    /**
     * Gson matches JSON keys only through the SerializedName values, so a field's Java name need
     * not match its key.
     */
    @SerializedName("vipmaxcount")
    private int kind;
    @SerializedName("makecount")
    private long makeCount;
    /**
     * newFlag is kept as the server's int, and isNew turns it into a boolean: 1 gives true, while
     * 0 or any negative value gives false.
     */
    @SerializedName("isnew")
    private int newFlag;
    @SerializedName("mincount")
    private int width;
    @SerializedName("maxcount")
    private int height;
    @SerializedName("userid")
    private long userId;

    /**
     * Every field keeps its default (null, 0 or 0L) until Gson fills it, and a key missing from
     * the reply leaves that default in place.
     */
    public MouldItem() {
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getMouldName() {
        return mouldName;
    }

    public String getCover() {
        return cover;
    }

    public String getLargeCover() {
        return largeCover;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public int getAdLevel() {
        return adLevel;
    }

    public int getType() {
        return type;
    }

    public int getKind() {
        return kind;
    }

    public long getMakeCount() {
        return makeCount;
    }

    public boolean isNew() {
        return newFlag > 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * setUserId is the only way to change a MouldItem after it is parsed or read back from a
     * Parcel.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel carries no file descriptors.
        return 0;
    }

    /**
     * The write order must match MouldItem(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateId);
        dest.writeString(mouldName);
        dest.writeString(cover);
        dest.writeString(largeCover);
        dest.writeString(templateUrl);
        dest.writeInt(vipLevel);
        dest.writeInt(adLevel);
        dest.writeInt(type);
        dest.writeInt(kind);
        // makeCount and userId are longs, so they must go through writeLong and readLong. Writing
        // either one as an int would shift every value read after it.
        dest.writeLong(makeCount);
        dest.writeInt(newFlag);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(userId);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. It is protected, so outside
     * code rebuilds a MouldItem through CREATOR.
     */
    protected MouldItem(Parcel in) {
        templateId = in.readString();
        mouldName = in.readString();
        cover = in.readString();
        largeCover = in.readString();
        templateUrl = in.readString();
        vipLevel = in.readInt();
        adLevel = in.readInt();
        type = in.readInt();
        kind = in.readInt();
        makeCount = in.readLong();
        newFlag = in.readInt();
        width = in.readInt();
        height = in.readInt();
        userId = in.readLong();
    }

    /**
     * Android finds CREATOR by its name when it rebuilds a MouldItem or an array of them from a
     * Parcel.
     */
    public static final Creator<MouldItem> CREATOR = new Creator<MouldItem>() {
        @Override
        public MouldItem createFromParcel(Parcel source) {
            return new MouldItem(source);
        }

        @Override
        public MouldItem[] newArray(int size) {
            return new MouldItem[size];
        }
    };
}
