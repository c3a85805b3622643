/*
 * Builds the request body for syncing a work. populateFrom copies the title, work number, cover
 * data, music and sections out of an ArticleModel, and each SectionModel becomes a Section. A
 * Section holds an image id, text and an optional location or video. Keys come from
 * @SerializedName where present; other fields keep their Java names under Gson's default naming,
 * so renaming them changes the keys sent. Video and Location can also travel in a Parcel.
 */
package com.pririto.custom.article;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.model.RequestBase;

import java.util.ArrayList;
import java.util.List;

//作品同步时使用的请求对象
public class ReqSyncWork extends RequestBase{
    /**
     * Section list of the work. populateFrom replaces it only when the model has draft contents.
     */
    List<Section> content;
    String title;

    @SerializedName("cover_ossfile")
    private String cover_ossfile;
    long coverpicid;

    /**
     * populateFrom never sets this; it keeps whatever setCopyWorkno stored, or null.
     */
    @SerializedName("copy_workno")
    private String copyWorkno;

    String workno;
    @SerializedName("cover_orig_ossfile")
    private String cover_orig_ossfile;
    ArticleModel.WorkMusic music;

    public ReqSyncWork(String s) {
        super(s);
    }

    public List<Section> getSections() {
        return content;
    }

    public String getCopyWorkno() {
        return copyWorkno;
    }

    public long getCoverPicId() {
        return coverpicid;
    }

    public ArticleModel.WorkMusic getMusic(){
        return music;
    }

    public String getTitle() {
        return title;
    }

    public String getWorkno() {
        return workno;
    }

    public void setSections(List<Section> contents) {
        this.content = contents;
    }

    public void setCopyWorkno(String copyworkno) {
        this.copyWorkno = copyworkno;
    }

    public void setCoverPicId(long coverpicid) {
        this.coverpicid = coverpicid;
    }

    /**
     * A null model leaves the request unchanged. When the model has no draft contents, the
     * previous section list is kept. The other six fields are always overwritten, even with nulls.
     */
    public void populateFrom(ArticleModel m){
        if(null == m){
            return;
        }

        if(m.getDraftContents() != null){
            // Each SectionModel is converted in turn, so section order in the request matches the
            // draft.
            ArrayList<Section> secs = new ArrayList<>();
            for (SectionModel mm : m.getDraftContents()){
                secs.add(new Section(mm));
            }
            this.content = secs;
        }

        this.music = m.getMusic();
        this.title = m.getTitle();
        this.workno = m.getWorkno();
        this.coverpicid = m.getCoverPicId();
        this.cover_ossfile = m.getCoverOssKey();
        this.cover_orig_ossfile = m.getCoverOrigOssKey();
    }

    public void setMusic(ArticleModel.WorkMusic music){
        this.music = music;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWorkno(String workno) {
        this.workno = workno;
    }

    /**
     * One block of the work body. img_id and text are always copied, while loc or video is filled
     * for location or video sections and left null otherwise.
     */
    public static class Section implements BaseBean {
        private long img_id;
        private String text;

        public Video video;
        public Location loc;

        public Section(@NonNull SectionModel sectionModel){
            this.img_id = sectionModel.getPhotoId();
            this.text = sectionModel.getText();
            // Location is checked first, so a section that reports both location and video is sent
            // as a location only.
            if(sectionModel.isLocation()){
                String orig = sectionModel.getLocationPicUrl();
                // Falls back to the stored object key when the location picture URL is null or
                // empty.
                if(TextUtils.isEmpty(orig)){
                    orig = sectionModel.getLocationOssKey();
                }

                this.loc = new Location(
                        sectionModel.getLatitude(),
                        sectionModel.getLongitude(),
                        sectionModel.getLocationName(),
                        sectionModel.getAddress(),
                        orig);
            }
            else if(sectionModel.isVideo()){
                this.video = new Video(
                        sectionModel.getVideoUrl(),
                        sectionModel.getVideoThumbUrl(),
                        sectionModel.getVideoThirdType()
                );
            }
        }
    }

    /**
     * Video reference of a section; thirdtype is passed through as the section model reports it.
     */
    public static class Video implements BaseBean,Parcelable{
        public String url;
        public String pic;
        public int thirdtype;

        public Video(String url, String pic, int thirdtype){
            this.url = url;
            this.pic = pic;
            this.thirdtype = thirdtype;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor below.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeString(this.pic);
            dest.writeInt(this.thirdtype);
        }

        protected Video(Parcel in) {
            this.url = in.readString();
            this.pic = in.readString();
            this.thirdtype = in.readInt();
        }

        public static final Creator<Video> CREATOR = new Creator<Video>() {
            @Override
            public Video createFromParcel(Parcel source) {
                return new Video(source);
            }

            @Override
            public Video[] newArray(int size) {
                return new Video[size];
            }
        };
    }

    public static class Location implements BaseBean,Parcelable {

        public String lat;
        public String lng;
        public String name;
        public String addr;

        public String pic;

        /**
         * Coordinates are kept as text via String.valueOf; for example 31.23 becomes "31.23", and
         * a 0.0 latitude becomes "0.0" rather than being dropped.
         */
        public Location(double lat,
                        double lng,
                        String name,
                        String addr,
                        String pic){
            this.lat = String.valueOf(lat);
            this.lng = String.valueOf(lng);
            this.name = name;
            this.addr = addr;
            this.pic = pic;
        }

        @NonNull
        @Override
        public String toString() {
            return "Location{" +
                    "lat=" + lat +
                    ", lng=" + lng +
                    ", name='" + name + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.lat);
            dest.writeString(this.lng);
            dest.writeString(this.name);
            dest.writeString(this.addr);
            dest.writeString(this.pic);
        }

        /**
         * Builds a location from a map point. A null point leaves every field null, pic included.
         * A point without a location object leaves lat and lng null but still copies name, address
         * and pic.
         */
        public Location(MapAddress.PoisBean m, String pic){
            if(null == m){
                return;
            }

            MapAddress.LocationBean loc = m.getLocation();
            if(loc != null){
                this.lat = String.valueOf(loc.getLat());
                this.lng = String.valueOf(loc.getLng());
            }
            this.name = m.getName();
            this.addr = m.getAddress();

            this.pic = pic;
        }

        /**
         * Reads the five strings in the same order writeToParcel writes them.
         */
        protected Location(Parcel in) {
            this.lat = in.readString();
            this.lng = in.readString();
            this.name = in.readString();
            this.addr = in.readString();
            this.pic = in.readString();
        }

        public static final Creator<Location> CREATOR = new Creator<Location>() {
            @Override
            public Location createFromParcel(Parcel source) {
                return new Location(source);
            }

            @Override
            public Location[] newArray(int size) {
                return new Location[size];
            }
        };
    }
}
