/*
 * Maps the JSON of a text album onto plain fields by their serialized names: a work number, a
 * template number, the title, three cover images, the music and a list of pages. Each page holds
 * one background and its lines of text. Only getters are offered, so an instance is filled by
 * deserialization and then only read. Unlike TemplateDetail it implements only BaseBean, not
 * Parcelable.
 */
package com.pririto.custom.textalbum;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.article.ArticleModel;
import com.pririto.custom.bean.BaseBean;

import java.util.List;

/**
 * A text album as the server keeps it (getworkinfo, SynTextAlbumWork) and as a template's default
 * content: title, covers, music and pages of lines over backgrounds.
 */
public class TextAlbumContent implements BaseBean {
    @SerializedName("workno")
    private String workNo;
    @SerializedName("templateno")
    private String templateNo;
    @SerializedName("title")
    private String title;
    @SerializedName("cover")
    private String cover;
    @SerializedName("frontcover")
    private String frontCover;
    @SerializedName("defaultcover")
    private String defaultCover;
    @SerializedName("music")
    private ArticleModel.WorkMusic music;
    /**
     * Null when the JSON has no pages key, while an empty array gives an empty list, so callers
     * check for both.
     */
    @SerializedName("pages")
    private List<Page> pages;

    public String getWorkNo() {
        return workNo;
    }

    public String getTemplateNo() {
        return templateNo;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getFrontCover() {
        return frontCover;
    }

    public String getDefaultCover() {
        return defaultCover;
    }

    public ArticleModel.WorkMusic getMusic() {
        return music;
    }

    public List<Page> getPages() {
        return pages;
    }

    public static class Page implements BaseBean {
        @SerializedName("background")
        private BackgroundBean background;
        @SerializedName("lines")
        private List<LinesBean> lines;

        public BackgroundBean getBackground() {
            return background;
        }

        public List<LinesBean> getLines() {
            return lines;
        }
    }

    /**
     * The two colours are kept as the strings the server sent; nothing here parses or checks them.
     */
    public static class BackgroundBean implements BaseBean {
        @SerializedName("img")
        private String image;
        @SerializedName("textcolor")
        private String textColor;
        @SerializedName("bgcolor")
        private String backgroundColor;

        public String getImage() {
            return image;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }

    public static class LinesBean implements BaseBean {
        /**
         * Only the text is kept here; character limits exist only in TemplateDetail.LinesBean.
         */
        @SerializedName("text")
        private String text;

        public String getText() {
            return text;
        }
    }
}
