/*
 * Holds an article draft as one flat greenDAO row of strings and numbers. fromArticle copies an
 * ArticleModel's fields in, turning its music object into three plain columns (id, title, url) and
 * its local database key into the row id. The all-argument constructor takes the columns in field
 * order, the shape greenDAO uses to build an entity from a stored row; the getters and setters
 * give greenDAO and the read-back path access to each column.
 */
package com.pririto.custom.article;

import com.pririto.custom.article.ArticleModel.WorkMusic;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * An article draft kept on the device (greenDAO entity, table ARTICLE_DRAFT). Its sections are
 * SectionModel rows whose article id is this draft's id. ArticleModel.copyFrom reads it back.
 */
@Entity
public class ArticleDraft {

    /**
     * Boxed so it can be null: a draft that has never been stored has no key, and with
     * autoincrement the database assigns one on insert.
     */
    @Id(autoincrement = true)
    private Long id;

    private String uuid;
    private String workNo;
    private String userId;
    private String title;
    private String desc;
    private String createtime;
    private String coverpic;
    private String coverOriginPic;
    private String localCover;
    private String localOriginCover;
    private String coverOssKey;
    private String coverOrigOssKey;
    private long coverPicId;
    /**
     * 0 when the article had no music; fromArticle then also clears musicTitle and musicUrl, so
     * all three columns describe the same track or none.
     */
    private long musicId;
    private String musicTitle;
    private String musicUrl;
    /**
     * Copied from the article as is; no value is checked or mapped here.
     */
    private int status;

    public ArticleDraft() {
    }

    /**
     * The parameters follow the field order exactly; many of them are Strings, so swapping two
     * arguments compiles and silently stores a value in the wrong column.
     */
    public ArticleDraft(Long id, String uuid, String workNo, String userId, String title, String desc,
                        String createtime, String coverpic, String coverOriginPic, String localCover,
                        String localOriginCover, String coverOssKey, String coverOrigOssKey, long coverPicId,
                        long musicId, String musicTitle, String musicUrl, int status) {
        this.id = id;
        this.uuid = uuid;
        this.workNo = workNo;
        this.userId = userId;
        this.title = title;
        this.desc = desc;
        this.createtime = createtime;
        this.coverpic = coverpic;
        this.coverOriginPic = coverOriginPic;
        this.localCover = localCover;
        this.localOriginCover = localOriginCover;
        this.coverOssKey = coverOssKey;
        this.coverOrigOssKey = coverOrigOssKey;
        this.coverPicId = coverPicId;
        this.musicId = musicId;
        this.musicTitle = musicTitle;
        this.musicUrl = musicUrl;
        this.status = status;
    }

    /**
     * Takes every stored field from the article, its local draft id included (null for a new
     * draft). The counterpart of ArticleModel.copyFrom.
     */
    public void fromArticle(ArticleModel article) {
        // A null article leaves every field as it was; nothing is reset.
        if (article == null) {
            return;
        }
        // Copying the key ties this object to the article's existing row, so storing it again
        // targets that row rather than adding a new one; the other fields are overwritten even
        // when the article's value is null.
        id = article.getLocalDbKey();
        uuid = article.getUuid();
        workNo = article.getWorkno();
        userId = article.getUserId();
        title = article.getTitle();
        desc = article.getDesc();
        createtime = article.getCreatetime();
        coverpic = article.getCoverpic();
        coverOriginPic = article.getCoverOriginPic();
        localCover = article.getLocalCover();
        localOriginCover = article.getLocalOriginCover();
        coverOssKey = article.getCoverOssKey();
        coverOrigOssKey = article.getCoverOrigOssKey();
        coverPicId = article.getCoverPicId();
        // The music fields are cleared when the article has none, so a draft object refilled from
        // an article whose music was removed keeps no stale title or url.
        WorkMusic music = article.getMusic();
        if (music != null) {
            musicId = music.getMusicId();
            musicTitle = music.getTitle();
            musicUrl = music.getUrl();
        } else {
            musicId = 0L;
            musicTitle = null;
            musicUrl = null;
        }
        status = article.getStatus();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getWorkNo() {
        return workNo;
    }

    public void setWorkNo(String workNo) {
        this.workNo = workNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getCoverpic() {
        return coverpic;
    }

    public void setCoverpic(String coverpic) {
        this.coverpic = coverpic;
    }

    public String getCoverOriginPic() {
        return coverOriginPic;
    }

    public void setCoverOriginPic(String coverOriginPic) {
        this.coverOriginPic = coverOriginPic;
    }

    public String getLocalCover() {
        return localCover;
    }

    public void setLocalCover(String localCover) {
        this.localCover = localCover;
    }

    public String getLocalOriginCover() {
        return localOriginCover;
    }

    public void setLocalOriginCover(String localOriginCover) {
        this.localOriginCover = localOriginCover;
    }

    public String getCoverOssKey() {
        return coverOssKey;
    }

    public void setCoverOssKey(String coverOssKey) {
        this.coverOssKey = coverOssKey;
    }

    public String getCoverOrigOssKey() {
        return coverOrigOssKey;
    }

    public void setCoverOrigOssKey(String coverOrigOssKey) {
        this.coverOrigOssKey = coverOrigOssKey;
    }

    public long getCoverPicId() {
        return coverPicId;
    }

    public void setCoverPicId(long coverPicId) {
        this.coverPicId = coverPicId;
    }

    public long getMusicId() {
        return musicId;
    }

    public void setMusicId(long musicId) {
        this.musicId = musicId;
    }

    public String getMusicTitle() {
        return musicTitle;
    }

    public void setMusicTitle(String musicTitle) {
        this.musicTitle = musicTitle;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
