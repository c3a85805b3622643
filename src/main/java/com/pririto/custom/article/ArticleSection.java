/*
 * Holds one section of an article: text, an image id and two image URLs, an optional location and
 * an optional video. It is built from JSON through Gson or rebuilt from a Parcel, and the
 * underscore field names are the JSON keys Gson matches by default.
 */
package com.pririto.custom.article;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.pririto.custom.bean.BaseBean;

public class ArticleSection implements Parcelable, BaseBean {

    private String text;
    private long img_id;
    private String img_url;
    private String orig_img_url;
    private ReqSyncWork.Location loc;
    private ReqSyncWork.Video video;

    public ArticleSection() {
    }

    /**
     * A new Gson is created on each call; any key missing from the JSON leaves its field at null
     * or 0.
     */
    public static ArticleSection fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ArticleSection.class);
    }

    public long getImgId() {
        return img_id;
    }

    public String getImgUrl() {
        return img_url;
    }

    public ReqSyncWork.Location getLoc() {
        return loc;
    }

    public String getOrigImgUrl() {
        return orig_img_url;
    }

    public String getText() {
        return text;
    }

    public ReqSyncWork.Video getVideo() {
        return video;
    }

    public void setImgId(long img_id) {
        this.img_id = img_id;
    }

    public void setImgUrl(String img_url) {
        this.img_url = img_url;
    }

    public void setOrigImgUrl(String orig_img_url) {
        this.orig_img_url = orig_img_url;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVideo(ReqSyncWork.Video video) {
        this.video = video;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @NonNull
    public String toString() {
        // img_id and orig_img_url are not included in this text.
        return "ArticleSection{" +
                "text='" + text + '\'' +
                ", img_url='" + img_url + '\'' +
                ", loc=" + loc +
                ", video=" + video +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order text, img_id, img_url, orig_img_url, loc, video; a null
        // loc or video is written as a null marker and read back as null.
        dest.writeString(this.text);
        dest.writeLong(this.img_id);
        dest.writeString(this.img_url);
        dest.writeString(this.orig_img_url);
        dest.writeParcelable(this.loc, flags);
        dest.writeParcelable(this.video, flags);
    }

    protected ArticleSection(Parcel in) {
        this.text = in.readString();
        this.img_id = in.readLong();
        this.img_url = in.readString();
        this.orig_img_url = in.readString();
        // The nested types' class loader is passed so the Parcel can find their CREATOR when
        // reading them back.
        this.loc = in.readParcelable(ReqSyncWork.Location.class.getClassLoader());
        this.video = in.readParcelable(ReqSyncWork.Video.class.getClassLoader());
    }

    public static final Creator<ArticleSection> CREATOR = new Creator<ArticleSection>() {
        @Override
        public ArticleSection createFromParcel(Parcel source) {
            return new ArticleSection(source);
        }

        @Override
        public ArticleSection[] newArray(int size) {
            return new ArticleSection[size];
        }
    };

}
