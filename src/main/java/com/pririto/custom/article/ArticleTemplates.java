package com.pririto.custom.article;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

import java.util.List;

/**
 * One category of article templates as gettemplates lists them.
 */
public class ArticleTemplates implements BaseBean {
    @SerializedName("id")
    private int id;
    @SerializedName("tpl_list")
    private List<Template> templates;
    @SerializedName("title")
    private String title;

    /** The category id. */
    public int getId() {
        return id;
    }

    /** The templates of the category. */
    public List<Template> getTemplates() {
        return templates;
    }

    /** The category title. */
    public String getTitle() {
        return title;
    }

    /**
     * One article template: getId() is its id, getPreviewUrl() its preview picture and f() the
     * membership rank it needs (0 = free). f() keeps the one-letter name its caller uses.
     */
    public static class Template implements BaseBean {
        @SerializedName("templateid")
        private int id;
        @SerializedName("previewurl")
        private String previewUrl;
        @SerializedName("viplevel")
        private int vipLevel;

        public int getId() {
            return id;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public int f() {
            return vipLevel;
        }
    }
}
