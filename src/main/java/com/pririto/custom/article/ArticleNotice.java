/*
 * Holds a notice text and its list of keywords, mapped by Gson from the JSON fields "notice" and
 * "keywords", with each keyword object carrying a "word".
 */
package com.pririto.custom.article;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArticleNotice {
    @SerializedName("keywords")
    private List<Keyword> keywords;
    @SerializedName("notice")
    private String notice;

    /**
     * Builds a new Gson on each call; Gson returns null for null or empty input rather than an
     * empty notice.
     */
    public static ArticleNotice fromJson(String json)
    {
         return new Gson().fromJson(json, ArticleNotice.class);
    }

    public String getNotice() {
        return notice;
    }

    public List<Keyword> getKeywords() {
        return keywords;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setKeywords(List<Keyword> keywords) {
        this.keywords = keywords;
    }

    public static class Keyword{
        @SerializedName("word")
        private String word;
        /**
         * Parses a single keyword object on its own, in the same way as the outer fromJson.
         */
        public static Keyword fromJson(String json){
            return new Gson().fromJson(json, Keyword.class);
        }

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }
    }
}
