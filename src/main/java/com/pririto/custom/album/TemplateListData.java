/*
 * Same JSON shape as TemplateCatalog, reusing its MouldCategory for categories but mapping
 * tpl_list to TemplateNetModel entries instead of MouldItem. Gson fills both fields, and the
 * setters allow replacing either list afterwards.
 */
package com.pririto.custom.album;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.TemplateNetModel;

import java.util.List;

/**
 * 模板列表及分类
 */
public class TemplateListData {
    @SerializedName("categories")
    private List<TemplateCatalog.MouldCategory> categories;
    @SerializedName("tpl_list")
    private List<TemplateNetModel> templates;


    public List<TemplateCatalog.MouldCategory> getCategories() {
        return categories;
    }

    public List<TemplateNetModel> getTemplates() {
        return templates;
    }

    public void setCategories(List<TemplateCatalog.MouldCategory> categories) {
        this.categories = categories;
    }

    public void setTemplates(List<TemplateNetModel> templates) {
        this.templates = templates;
    }
}
