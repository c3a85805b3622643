/*
 * Holds the mall first page that Gson reads (banners, sub-banners and hot items) and passes it
 * between Android components as a Parcelable. Both banner lists go through MainBanner's own parcel
 * code. The hot items are written as one JSON string and parsed back with Gson, so the constructor
 * must read the three values in the order writeToParcel writes them.
 */
package com.pririto.custom.main;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.model.HotItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 商城首页 (api/service/mallfirstpage): the carousel banners, the sub-banners under them and a
 * page of hot products.
 */
public class HotProducts implements BaseBean, Parcelable {
    @SerializedName("banners")
    public ArrayList<MainPageModel.MainBanner> banners;

    @SerializedName("subbanners")
    public ArrayList<MainPageModel.MainBanner> subBanners;

    @SerializedName("items")
    public List<HotItem> items;

    public HotProducts() {
    }

    protected HotProducts(Parcel in) {
        banners = in.createTypedArrayList(MainPageModel.MainBanner.CREATOR);
        subBanners = in.createTypedArrayList(MainPageModel.MainBanner.CREATOR);
        // HotItem is a plain Gson bean, so the products travel as their JSON.
        String json = in.readString();
        // A null string stands for a null list, so a missing items list is still null after the
        // round trip rather than becoming empty.
        items = null == json ? null : new Gson().fromJson(json, new TypeToken<ArrayList<HotItem>>() {
        }.getType());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(banners);
        dest.writeTypedList(subBanners);
        dest.writeString(null == items ? null : new Gson().toJson(items));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HotProducts> CREATOR = new Creator<HotProducts>() {
        @Override
        public HotProducts createFromParcel(Parcel in) {
            return new HotProducts(in);
        }

        @Override
        public HotProducts[] newArray(int size) {
            return new HotProducts[size];
        }
    };
}
