/*
 * Models one product review and the pictures attached to it, filled by Gson from JSON through the
 * static fromJson methods. A review carries text fields, a numeric id, a star value and a list of
 * Image entries, each with two picture addresses and a pixel size.
 */
package com.pririto.custom.activity;

import com.google.gson.Gson;
import com.pririto.custom.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品评论
 */
public class CommentModel implements BaseBean {

    public static class Image implements BaseBean {
        private int height;
        private long id;
        private String pic;
        private String smallpic;
        private int width;

        /**
         * Builds a fresh Gson on each call. A null or empty JSON string yields null rather than an
         * Image.
         */
        public static Image fromJson(String json) {
            return new Gson().fromJson(json, Image.class);
        }
        public int getHeight() {
            return height;
        }

        public long getId() {
            return id;
        }

        public String getPic() {
            return pic;
        }

        public String getSmallpic() {
            return smallpic;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public void setSmallpic(String smallpic) {
            this.smallpic = smallpic;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }
    private String content;
    private String created;
    private String goodsname;
    private long id;

    /**
     * The field is final and has no setter, so callers change a review's pictures through the list
     * that getImages returns.
     */
    private final List<Image> images = new ArrayList<>();
    private int star;
    private String userface;
    private String username;

    // json 转 Bean
    public static CommentModel fromJson(String json) {
        // Works the same way as Image.fromJson. Because the class has a no-argument constructor,
        // images keeps its empty default when the JSON has no images key.
        return new Gson().fromJson(json, CommentModel.class);
    }

    public String getContent() {
        return content;
    }

    public String getCreated() {
        return created;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns this live list, not a copy, so changes made by the caller show up in the review.
     */
    public List<Image> getImages() {
        return images;
    }

    public int getStar() {
        return star;
    }

    public String getUserface() {
        return userface;
    }

    public String getUsername() {
        return username;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setUserface(String userface) {
        this.userface = userface;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
