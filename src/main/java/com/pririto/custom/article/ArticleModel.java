/*
 * Holds an article work item: an ordered list of sections, background music, cover picture id,
 * template id and owner id, on top of the common fields in WorksItem. A new instance gets a fresh
 * uuid and an empty draft list. copyFrom then fills it from a stored ArticleDraft, and
 * buildDraftContents turns the sections into editable SectionModel entries. The nested WorkMusic
 * is the parcelable music record.
 */
package com.pririto.custom.article;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 故事
 */
public class ArticleModel extends WorksItem {


    /**
     * Sections in display order; in this class only buildDraftContents reads them.
     */
    private List<ArticleSection> content;

    /**
     * Identity of the article: the constructor assigns a new one, and copyFrom or setUuid replace
     * it.
     */
    private String uuid;

    /**
     * 背景音乐
     */
    private WorkMusic music;

    /**
     * 封面图片ID
     */
    private long coverpicid;

    /**
     * copyFrom always resets this to 0.
     */
    private int templateid;

    private String userid;


    /**
     * 草稿编辑界面模型
     */
    private List<SectionModel> draftContents;

    /**
     * The draft list starts non-null, so callers can add to it at once; the uuid makes each new
     * article distinct.
     */
    public ArticleModel() {
        uuid = AppUtils.newUuid();
        draftContents = new ArrayList<>();
    }

    public void setUuid(final String _uuid) {
        this.uuid = _uuid;
    }

    /**
     * Returns this for chaining, or null with nothing changed when draft is null. content and
     * draftContents are left untouched, and the rebuilt music always has a null songId.
     */
    public ArticleModel copyFrom(final ArticleDraft draft) {
        if (draft == null) return null;
        setLocalDbKey(draft.getId());
        uuid = draft.getUuid();
        music = new WorkMusic(draft.getMusicId(), draft.getMusicTitle(), draft.getMusicUrl(), null);
        coverpicid = draft.getCoverPicId();
        templateid = 0;
        userid = draft.getUserId();
        setLocalCover(draft.getLocalCover());
        setCreatetime(draft.getCreatetime());
        setTitle(draft.getTitle());
        setDesc(draft.getDesc());
        setCoverpic(draft.getCoverpic());
        setWorkno(draft.getWorkNo());
        setLocalOriginCover(draft.getLocalOriginCover());
        setCoverOriginPic(draft.getCoverOriginPic());
        setStatus(draft.getStatus());
        setCoverOssKey(draft.getCoverOssKey());
        setCoverOrigOssKey(draft.getCoverOrigOssKey());
        return this;
    }

    public void buildDraftContents() {
        // Replaces the list on every call, discarding earlier draft entries; each section yields
        // one SectionModel in the same order, and null or empty content leaves an empty list.
        draftContents = new ArrayList<>();
        if (content != null && !content.isEmpty()) {
            for (ArticleSection s : content) {
                draftContents.add(new SectionModel(s));
            }
        }
    }

    public List<SectionModel> getDraftContents() {
        return draftContents;
    }

    public long getCoverPicId() {
        return coverpicid;
    }


    public WorkMusic getMusic() {
        return music;
    }

    public int getTemplateId() {
        return templateid;
    }

    public String getUserId() {
        return userid;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Takes an ArrayList while the getter returns List; the reference is stored as given, null
     * included.
     */
    public void setDraftContents(ArrayList<SectionModel> draftContents) {
        this.draftContents = draftContents;
    }

    public void setCoverPicId(long coverPicId) {
        this.coverpicid = coverPicId;
    }


    public void setMusic(WorkMusic music) {
        this.music = music;
    }

    public void setTemplateId(int templateid) {
        this.templateid = templateid;
    }

    public void setUserId(String userid) {
        this.userid = userid;
    }


    /**
     * Music record that travels both as JSON and as a Parcel; the JSON key xmsongid maps onto
     * songId.
     */
    public static class WorkMusic implements BaseBean, Parcelable {
        long music_id;
        String title;
        String url;
        @SerializedName("xmsongid")
        String songId;


        public WorkMusic(long music_id, String title, String url, String songId) {
            this.music_id = music_id;
            this.title = title;
            this.url = url;
            this.songId = songId;
        }

        public long getMusicId() {
            return music_id;
        }

        public String getSongId() {
            return songId;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public void setMusicId(long music_id) {
            this.music_id = music_id;
        }


        public void setSongId(String songId) {
            this.songId = songId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is long, then title, url and songId; the Parcel constructor must read in
            // the same order.
            dest.writeLong(this.music_id);
            dest.writeString(this.title);
            dest.writeString(this.url);
            dest.writeString(this.songId);
        }

        protected WorkMusic(Parcel in) {
            // Reads in the same order as writeToParcel; any change to one must be made to the
            // other.
            this.music_id = in.readLong();
            this.title = in.readString();
            this.url = in.readString();
            this.songId = in.readString();
        }

        public static final Creator<WorkMusic> CREATOR = new Creator<WorkMusic>() {
            @Override
            public WorkMusic createFromParcel(Parcel source) {
                return new WorkMusic(source);
            }

            @Override
            public WorkMusic[] newArray(int size) {
                return new WorkMusic[size];
            }
        };
    }

}
