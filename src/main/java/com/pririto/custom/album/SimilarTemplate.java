package com.pririto.custom.album;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.article.ReqSyncWork;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.textalbum.TextAlbumContent;

import java.util.List;

/**
 * The material of a work to make a similar one from (CopyWork): its template, title, covers,
 * music and sections. Covers and section media come as addresses; SimilarWorkHelper downloads them
 * and replaces each address with the name of the local file.
 */
public class SimilarTemplate implements BaseBean {
    @SerializedName("templateno")
    private String templateNo;
    @SerializedName("title")
    private String title;
    @SerializedName("cover")
    private String cover;
    @SerializedName("frontcover")
    private String frontCover;
    @SerializedName("music")
    private MusicCategory.Music music;
    @SerializedName("content")
    private List<SectionItem> sections;
    @SerializedName("editmode")
    private int editMode;

    public String getTemplateNo() {
        return templateNo;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getFrontCover() {
        return frontCover;
    }

    public void setFrontCover(String frontCover) {
        this.frontCover = frontCover;
    }

    public MusicCategory.Music getMusic() {
        return music;
    }

    public List<SectionItem> getSections() {
        return sections;
    }

    public int getEditMode() {
        return editMode;
    }

    /**
     * One section or page: text, an image, a video or a location, and for text albums its lines
     * and background.
     */
    public static class SectionItem implements BaseBean {
        @SerializedName("text")
        private String text;
        @SerializedName("img")
        private String image;
        @SerializedName("video")
        private ReqSyncWork.Video video;
        /**
         * Name of the downloaded video file; not part of the reply.
         */
        private transient String videoFile;
        @SerializedName("loc")
        private ReqSyncWork.Location location;
        @SerializedName("lines")
        private List<TextAlbumContent.LinesBean> lines;
        @SerializedName("background")
        private BackgroundItem background;

        public String getText() {
            return text;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public ReqSyncWork.Video getVideo() {
            return video;
        }

        public String getVideoFile() {
            return videoFile;
        }

        public void setVideoFile(String videoFile) {
            this.videoFile = videoFile;
        }

        public ReqSyncWork.Location getLocation() {
            return location;
        }

        public List<TextAlbumContent.LinesBean> getLines() {
            return lines;
        }

        public BackgroundItem getBackground() {
            return background;
        }
    }

    /**
     * A page background: an image, or a background colour with its text colour.
     */
    public static class BackgroundItem implements BaseBean {
        @SerializedName("img")
        private String image;
        @SerializedName("textcolor")
        private String textColor;
        @SerializedName("bgcolor")
        private String backgroundColor;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }
}
