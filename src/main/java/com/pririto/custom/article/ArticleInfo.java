/*
 * Gson model of an article: the JSON keys id, title and work_list map onto the three fields. The
 * accessors are plain, with no checks, so a key missing from the JSON leaves its field at 0 or
 * null.
 */
package com.pririto.custom.article;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.define.WorksItem;

import java.util.List;

public class ArticleInfo {
    /**
     * id
     */
    @SerializedName("id")
    private int id;
    /**
     * title
     */
    @SerializedName("title")
    private String title;
    /**
     * work_list
     */
    @SerializedName("work_list")
    private List<WorksItem> works;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<WorksItem> getWorks() {
        return works;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWorks(List<WorksItem> works) {
        this.works = works;
    }
}
