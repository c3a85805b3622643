package com.pririto.custom.article;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

import java.util.List;

/**
 * One category of article templates as gettemplates lists them. The getters keep the one-letter
 * names their callers use: a() is the id, b() the templates and c() the title.
 */
public class ArticleTemplates implements BaseBean {
    @SerializedName("id")
    private int id;
    @SerializedName("tpl_list")
    private List<Template> templates;
    @SerializedName("title")
    private String title;

    /** The category id. */
    public int a() {
        return id;
    }

    /** The templates of the category. */
    public List<Template> b() {
        return templates;
    }

    /** The category title. */
    public String c() {
        return title;
    }

    /**
     * One article template: a() is its id, c() its preview picture and f() the membership rank it
     * needs (0 = free).
     */
    public static class Template implements BaseBean {
        @SerializedName("templateid")
        private int id;
        @SerializedName("previewurl")
        private String previewUrl;
        @SerializedName("viplevel")
        private int vipLevel;

        public int a() {
            return id;
        }

        public String c() {
            return previewUrl;
        }

        public int f() {
            return vipLevel;
        }
    }
}
