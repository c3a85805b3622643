/*
 * Holds the request body for a text album whose pictures are already uploaded, serialized by Gson
 * under the snake_case keys given in the annotations. Callers set the top-level fields through the
 * setters, then add Page objects to the list from getPages. Each Page builds its own Background
 * and one Line per text. Nothing is checked here, so any field left unset stays null.
 */
package com.pririto.custom.textalbum;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.article.ArticleModel;
import com.pririto.custom.model.RequestBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of SynTextAlbumWork: a text album with its pictures already uploaded. A picture is an
 * OSS key when it was uploaded now, its address when it was uploaded before.
 */
public class TextAlbumWork extends RequestBase {
    @SerializedName("workno")
    private String workNo;
    @SerializedName("templateno")
    private String templateNo;
    @SerializedName("copy_workno")
    private String copyWorkNo;
    @SerializedName("title")
    private String title;
    @SerializedName("cover")
    private String cover;
    @SerializedName("cover_ossfile")
    private String coverOssFile;
    @SerializedName("frontcover")
    private String frontCover;
    @SerializedName("frontcover_ossfile")
    private String frontCoverOssFile;
    @SerializedName("music")
    private ArticleModel.WorkMusic music;
    /**
     * Final and created empty, so getPages never returns null and callers build the album by
     * adding to this same list; page order here is the order of the JSON array.
     */
    @SerializedName("pages")
    private final List<Page> pages = new ArrayList<>();

    public TextAlbumWork(String userId) {
        super(userId);
    }

    public void setWorkNo(String workNo) {
        this.workNo = workNo;
    }

    public void setTemplateNo(String templateNo) {
        this.templateNo = templateNo;
    }

    public void setCopyWorkNo(String copyWorkNo) {
        this.copyWorkNo = copyWorkNo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The picture and its OSS file are written together, overwriting both fields on every call;
     * setFrontCover does the same for the front cover.
     */
    public void setCover(String cover, String ossFile) {
        this.cover = cover;
        this.coverOssFile = ossFile;
    }

    public void setFrontCover(String frontCover, String ossFile) {
        this.frontCover = frontCover;
        this.frontCoverOssFile = ossFile;
    }

    public void setMusic(ArticleModel.WorkMusic music) {
        this.music = music;
    }

    public List<Page> getPages() {
        return pages;
    }

    /**
     * One page, shaped as TextAlbumContent's pages.
     */
    public static class Page {
        @SerializedName("background")
        private final Background background;
        @SerializedName("lines")
        private final List<Line> lines = new ArrayList<>();

        /**
         * The four background values go straight into one Background. Each text becomes one Line
         * in list order, so two texts give two lines, with duplicates and empty strings included.
         * A null list leaves the page with no lines.
         */
        public Page(String image, String imageOssFile, String textColor, String backgroundColor, List<String> texts) {
            this.background = new Background(image, imageOssFile, textColor, backgroundColor);
            if (texts != null) {
                for (String text : texts) {
                    lines.add(new Line(text));
                }
            }
        }
    }

    public static class Background {
        @SerializedName("img")
        private final String image;
        @SerializedName("img_ossfile")
        private final String imageOssFile;
        @SerializedName("textcolor")
        private final String textColor;
        @SerializedName("bgcolor")
        private final String backgroundColor;

        /**
         * Package-private, so code outside this package gets a Background only through a Page.
         */
        Background(String image, String imageOssFile, String textColor, String backgroundColor) {
            this.image = image;
            this.imageOssFile = imageOssFile;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }
    }

    public static class Line {
        @SerializedName("text")
        private final String text;

        Line(String text) {
            this.text = text;
        }
    }
}
