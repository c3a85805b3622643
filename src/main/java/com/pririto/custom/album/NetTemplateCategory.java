/*
 * Builds display categories of network templates from a TemplateListData response, in the same way
 * as MouldTemplateCategory but holding TemplateNetModel items keyed by template number.
 * fromNetResponse indexes every template by its number. It then turns each catalog category into
 * one instance whose list follows that category's number order. Favorite categories reuse the
 * constants of MouldTemplateCategory, so both kinds share one favorite id, key and title. This
 * type fills getTemplates while getMoulds yields null.
 */
package com.pririto.custom.album;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.TemplateNetModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetTemplateCategory implements AlbumTemplatesActivity.TemplateCategory {
    @SerializedName("catno")
    private String catNo;
    @SerializedName("title")
    private String title;
    @SerializedName("id")
    private long id;

    @SerializedName("tpl_list")
    private List<TemplateNetModel> netTemplates;

    public static ArrayList<NetTemplateCategory> fromNetResponse(TemplateListData catalog){
        if (catalog == null){
            return null;
        }
        List<TemplateNetModel> netModels = catalog.getTemplates();
        List<TemplateCatalog.MouldCategory> categories = catalog.getCategories();
        // Returns null, not an empty list, when the response or either of its lists is missing or
        // empty.
        if (netModels == null || categories == null || netModels.isEmpty() || categories.isEmpty()){
            return null;
        }

        ArrayList<NetTemplateCategory> netTemplateCategories = new ArrayList<>();

        // Keyed by getTemplateNo rather than the mould variant's getTemplateId; a repeated number
        // keeps the last model.
        HashMap<String, TemplateNetModel> netTemplateHashMap = new HashMap<>();
        for (TemplateNetModel netModel : netModels) {
            netTemplateHashMap.put(netModel.getTemplateNo(), netModel);
        }

        for (TemplateCatalog.MouldCategory category : categories) {
            List<String> templateNos = category.getTemplateNos();
            // A category without numbers is skipped. One whose numbers match nothing is still
            // kept, with an empty list.
            if (templateNos==null || templateNos.isEmpty()){
                continue;
            }

            NetTemplateCategory cat = new NetTemplateCategory();
            cat.id=category.getGroupId();
            cat.catNo=category.getCatNo();
            cat.title=category.getTitle();
            cat.netTemplates=new ArrayList<>();
            // Example: numbers [T2, T9, T1] with only T1 and T2 known give [T2, T1].
            for (String no : templateNos) {
                TemplateNetModel templateNetModel = netTemplateHashMap.get(no);
                if (templateNetModel == null){
                    continue;
                }
                cat.netTemplates.add(templateNetModel);
            }

            netTemplateCategories.add(cat);

        }

        return netTemplateCategories;
    }

    @NonNull
    public static NetTemplateCategory createFavorite(){
        // The list starts empty; getTemplates hands out this same list.
        NetTemplateCategory templateCategory = new NetTemplateCategory();
        templateCategory.id = MouldTemplateCategory.CategoryConstants.FAVORITE_ID;
        templateCategory.catNo = MouldTemplateCategory.CategoryConstants.FAVORITE_KEY;
        templateCategory.title = MouldTemplateCategory.CategoryConstants.FAVORITE_TITLE;
        templateCategory.netTemplates = new ArrayList<>();
        return templateCategory;
    }


    @Override
    public String getKey() {
        return catNo;
    }

    @Override
    public List<MouldItem> getMoulds() {
        return null;
    }

    @Override
    public List<TemplateNetModel> getTemplates() {
        return netTemplates;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
