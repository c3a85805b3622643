/*
 * One collage template category as Gson reads it, either from the server list or from the cache
 * file CollageManager writes: its id, name, key and templates, under the JSON keys named in the
 * annotations. It has getters only.
 */
package com.pririto.custom.collage;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.TemplateNetModel;

import java.util.List;

/**
 * A collage template category as the collage template list (gettemplates, group=1) returns it.
 */
public class CollageTemplate {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("key")
    private String key;
    @SerializedName("templates")
    private List<TemplateNetModel> templates;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public List<TemplateNetModel> getTemplates() {
        return templates;
    }
}
