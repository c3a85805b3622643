/*
 * Holds the result of a tag search as separate template lists per kind plus a sort list, and can
 * be parsed with Gson and passed as a Parcelable. fromJson fills the lists from JSON.
 * setTemplateTypes then stamps each album bean with the type string that matches the list it came
 * from. Parceling writes and reads the six lists in one fixed order, so the model can move between
 * Android components.
 */
package com.pririto.custom.album;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.main.MainPageModel;

import java.util.ArrayList;

public class TagTemplateModel implements BaseBean, Parcelable {
    @SerializedName("tpls_musicalbum")
    private ArrayList<MainPageModel.AlbumTemplateBean> musicAlbumTemplates = new ArrayList<>();
    @SerializedName("tpls_mvalbum")
    private ArrayList<MainPageModel.AlbumTemplateBean> mvTemplates = new ArrayList<>();
    @SerializedName("tpls_tuwen")
    private ArrayList<MainPageModel.ArticleTemplateBean> articleTemplates = new ArrayList<>();
    @SerializedName("tpls_pb")
    private ArrayList<MainPageModel.AlbumTemplateBean> booksTemplates = new ArrayList<>();
    @SerializedName("tpls_textalbum")
    private ArrayList<MainPageModel.AlbumTemplateBean> textAlbumTemplates = new ArrayList<>();

    @SerializedName("sortdef")
    private ArrayList<String> sort = new ArrayList<>();

    public static TagTemplateModel fromJson(String json) {
        return new Gson().fromJson(json, TagTemplateModel.class);
    }

    public ArrayList<MainPageModel.ArticleTemplateBean> getArticleTemplates() {
        return articleTemplates;
    }

    public ArrayList<MainPageModel.AlbumTemplateBean> getBooksTemplates() {
        return booksTemplates;
    }

    public ArrayList<MainPageModel.AlbumTemplateBean> getMusicAlbumTemplates() {
        return musicAlbumTemplates;
    }

    public ArrayList<MainPageModel.AlbumTemplateBean> getMvTemplates() {
        return mvTemplates;
    }

    public ArrayList<String> getSort() {
        return sort;
    }

    public ArrayList<MainPageModel.AlbumTemplateBean> getTextAlbumTemplates() {
        return textAlbumTemplates;
    }

    /**
     * Call after fromJson. Each album bean gets the type of its list, e.g. every bean under
     * tpls_pb becomes "photobook". Article templates are left unchanged. The null checks let this
     * run when a list field holds null, which the Parcel constructor can produce from a list
     * written as null.
     */
    public void setTemplateTypes(){
        if (musicAlbumTemplates!=null){
            for (MainPageModel.AlbumTemplateBean bean : musicAlbumTemplates) {
                bean.setTemplateType("musicalbum");
            }
        }

        if (mvTemplates!=null){
            for (MainPageModel.AlbumTemplateBean bean : mvTemplates) {
                bean.setTemplateType("mvalbum");
            }
        }

        if (textAlbumTemplates!=null){
            for (MainPageModel.AlbumTemplateBean bean : textAlbumTemplates) {
                bean.setTemplateType("textalbum");
            }
        }

        if (booksTemplates!=null){
            for (MainPageModel.AlbumTemplateBean bean : booksTemplates) {
                bean.setTemplateType("photobook");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match, field for field, the read order in the Parcel
        // constructor; reordering either side mixes up the lists.
        dest.writeTypedList(this.musicAlbumTemplates);
        dest.writeTypedList(this.mvTemplates);
        dest.writeTypedList(this.articleTemplates);
        dest.writeTypedList(this.booksTemplates);
        dest.writeTypedList(this.textAlbumTemplates);
        dest.writeStringList(this.sort);
    }

    public TagTemplateModel() {
    }

    /**
     * Reads in the same order as writeToParcel, rebuilding each list through its bean's CREATOR.
     */
    protected TagTemplateModel(Parcel in) {
        this.musicAlbumTemplates = in.createTypedArrayList(MainPageModel.AlbumTemplateBean.CREATOR);
        this.mvTemplates = in.createTypedArrayList(MainPageModel.AlbumTemplateBean.CREATOR);
        this.articleTemplates = in.createTypedArrayList(MainPageModel.ArticleTemplateBean.CREATOR);
        this.booksTemplates = in.createTypedArrayList(MainPageModel.AlbumTemplateBean.CREATOR);
        this.textAlbumTemplates = in.createTypedArrayList(MainPageModel.AlbumTemplateBean.CREATOR);
        this.sort = in.createStringArrayList();
    }

    /**
     * Lets Android recreate the model from a Parcel via the protected constructor.
     */
    public static final Parcelable.Creator<TagTemplateModel> CREATOR = new Parcelable.Creator<TagTemplateModel>() {
        @Override
        public TagTemplateModel createFromParcel(Parcel source) {
            return new TagTemplateModel(source);
        }

        @Override
        public TagTemplateModel[] newArray(int size) {
            return new TagTemplateModel[size];
        }
    };
}
