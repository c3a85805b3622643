/*
 * Gson model of a template catalogue: a category list mapped from categories and a MouldItem list
 * mapped from tpl_list. Each MouldCategory carries an id, title, catNo and a list of template
 * number strings read from tplno_list. Gson fills fields that only have getters by reflection, and
 * the setters allow either list to be replaced afterwards.
 */
package com.pririto.custom.album;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 模板分类信息
 */
public class TemplateCatalog {
    @SerializedName("categories")
    private List<MouldCategory> categories;
    @SerializedName("tpl_list")
    private List<MouldItem> templates;


    public List<MouldCategory> getCategories() {
        return categories;
    }

    public List<MouldItem> getTemplates() {
        return templates;
    }

    public void setCategories(List<MouldCategory> categories) {
        this.categories = categories;
    }

    public void setTemplates(List<MouldItem> templates) {
        this.templates = templates;
    }

    /**
     * 分类
     */
    public static class MouldCategory {
        /** 唯一标识 */
        @SerializedName("id")
        private long groupId;
        /** 分类名称 */
        @SerializedName("title")
        private String title;
        @SerializedName("catno")
        private String catNo;
        /** 本分类下包含的模板编号 */
        @SerializedName("tplno_list")
        private List<String> templateNos;

        public String getCatNo() {
            return catNo;
        }

        public long getGroupId() {
            return groupId;
        }

        public List<String> getTemplateNos() {
            return templateNos;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Replaces the list reference itself; the other category fields have no setters and are
         * filled only by deserialization.
         */
        public void setTemplateNos(List<String> templateNos) {
            this.templateNos = templateNos;
        }
    }

}
