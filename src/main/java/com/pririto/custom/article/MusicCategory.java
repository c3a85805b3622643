/*
 * Data holders for music categories and their songs. Gson fills them from JSON using the keys
 * given by @SerializedName, and they are also built by hand for the favorites list and for songs
 * taken from a work. Music can be passed through a Parcel as well; writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.pririto.custom.article;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class MusicCategory implements BaseBean {
    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;
    @SerializedName("music_list")
    private List<Music> music_list;

    @NonNull
    public static MusicCategory createFavorites(){
        MusicCategory cat = new MusicCategory();
        cat.id = -2;
        cat.title = "收藏";
        cat.music_list = new ArrayList<>();
        return cat;
    }

    /**
     * Parses one category with a new Gson on each call; malformed JSON makes Gson throw.
     */
    public static MusicCategory fromJson(String s) {
        return new Gson().fromJson(s, MusicCategory.class);
    }

    public long getId() {
        return id;
    }

    /**
     * Treats a missing list as zero songs, unlike getMusicList, which can return null.
     */
    public int getMusicCount() {
        return music_list == null ? 0 :music_list.size();
    }

    public List<Music> getMusicList() {
        return music_list;
    }

    public String getTitle() {
        return title;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMusicList(List<Music> music_list) {
        this.music_list = music_list;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MusicCategory(){
    }

    public MusicCategory(long id, String title, List<Music> music_list){
        this.id = id;
        this.title = title;
        this.music_list = music_list;
    }

    public static class Music implements BaseBean, Parcelable {
        @SerializedName("id")
        private long id;
        @SerializedName("title")
        private String title;
        @SerializedName("url")
        private String url;
        /**
         * The JSON key for the song id differs from the field name. This id is the one the adapter
         * uses for favorite lookups and to decide whether a row can be favorited.
         */
        @SerializedName("xmsongid")
        private String songId;

        @SerializedName("singer")
        private String singer;
        @SerializedName("cover")
        private String cover;
        @SerializedName("default_cover")
        private String defaultCover;

        @SerializedName("duration")
        private String duration;
        /**
         * JSON integer flags. isTop counts any showTop above 0, such as 1 or 2, as true, and 0 or
         * a negative value as false.
         */
        @SerializedName("is_top")
        private int showTop;
        @SerializedName("mv_previewurl")
        private String previewUrl;
        @SerializedName("is_new")
        private int newMusic;
        @SerializedName("templateno")
        private String templateNo;

        public static Music fromJson(String s) {
            return new Gson().fromJson(s, Music.class);
        }

        public String getCover() {
            return cover;
        }

        public String getDefaultCover() {
            return defaultCover;
        }

        public String getDuration() {
            return duration;
        }

        public long getId() {
            return id;
        }

        public int getNewMusic() {
            return newMusic;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public String getSinger() {
            return singer;
        }

        public String getSongId() {
            return songId;
        }

        public String getTemplateNo() {
            return templateNo;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public boolean isTop() {
            return showTop > 0;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public void setDefaultCover(String defaultCover) {
            this.defaultCover = defaultCover;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setSinger(String singer) {
            this.singer = singer;
        }

        public void setSongId(String songId) {
            this.songId = songId;
        }

        public void setTemplateNo(String templateNo) {
            this.templateNo = templateNo;
        }

        /**
         * Prints only id and title, leaving every other field out of logs.
         */
        @NonNull
        @Override
        public String toString() {
            return "Music{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    '}';
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes all twelve fields in the exact order the Parcel constructor reads them. A new
         * field has to be added at the same place in both methods.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.id);
            dest.writeString(this.title);
            dest.writeString(this.url);
            dest.writeString(this.singer);
            dest.writeString(this.cover);
            dest.writeString(this.defaultCover);
            dest.writeString(this.duration);
            dest.writeInt(this.showTop);
            dest.writeString(this.previewUrl);
            dest.writeString(this.songId);
            dest.writeInt(this.newMusic);
            dest.writeString(this.templateNo);
        }

        public Music(){
        }

        /**
         * Copies the four fields a work keeps for its music. A null source leaves id at 0 and
         * every string null.
         */
        public Music(ArticleModel.WorkMusic m){
            if(null == m){
                return;
            }

            this.id = m.music_id;
            this.title = m.title;
            this.url = m.url;
            this.songId = m.songId;
        }


        /**
         * @param id            ID
         * @param title         名称
         * @param url           线上URL
         * @param songId 歌曲ID
         */
        public Music(long id, String title, String url, String songId) {
            this.id = id;
            this.title = title;
            this.url = url;
            this.songId = songId;
        }

        /**
         * Reads back in writeToParcel order; reading in any other order would put values into the
         * wrong fields.
         */
        protected Music(Parcel in) {
            this.id = in.readLong();
            this.title = in.readString();
            this.url = in.readString();
            this.singer = in.readString();
            this.cover = in.readString();
            this.defaultCover = in.readString();
            this.duration = in.readString();
            this.showTop = in.readInt();
            this.previewUrl = in.readString();
            this.songId = in.readString();
            this.newMusic = in.readInt();
            this.templateNo = in.readString();
        }

        /**
         * Lets Android rebuild Music objects and arrays from a Parcel.
         */
        public static final Creator<Music> CREATOR = new Creator<Music>() {
            @Override
            public Music createFromParcel(Parcel source) {
                return new Music(source);
            }

            @Override
            public Music[] newArray(int size) {
                return new Music[size];
            }
        };
    }
}
