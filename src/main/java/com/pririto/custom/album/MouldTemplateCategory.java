/*
 * Builds display categories of mould templates from a TemplateCatalog, and builds an empty
 * favorite category, both exposed through the TemplateCategory interface. fromResponse indexes
 * every catalog template by its id. It then walks the catalog's categories in order and resolves
 * each category's template numbers against that index. Instances are filled only by fromResponse,
 * createFavorite, or Gson through the serialized names. This type carries moulds, so getMoulds
 * holds the list while getTemplates yields null.
 */
package com.pririto.custom.album;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.TemplateNetModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MouldTemplateCategory implements AlbumTemplatesActivity.TemplateCategory {
    /**
     * Also used by NetTemplateCategory, so the favorite category has the same id, key and title in
     * both kinds.
     */
    public interface CategoryConstants {
        String ALL="all";// 全部
        String FAVORITE_KEY="_my_favorite";//收藏
        String FAVORITE_TITLE="收藏";
        long FAVORITE_ID= -2L;
    }

    @SerializedName("catno")
    private String catNo;
    @SerializedName("title")
    private String title;
    @SerializedName("id")
    private long id;

    @SerializedName("tpl_list")
    private List<MouldItem> mouldItems;

    public static ArrayList<MouldTemplateCategory> fromResponse(TemplateCatalog catalog){
        if (catalog == null){
            return null;
        }
        List<MouldItem> moulds = catalog.getTemplates();
        List<TemplateCatalog.MouldCategory> categories = catalog.getCategories();
        // Any missing or empty input gives null rather than an empty list, so callers must check
        // for null.
        if (moulds == null || categories == null || moulds.isEmpty() || categories.isEmpty()){
            return null;
        }

        ArrayList<MouldTemplateCategory> templateCategories = new ArrayList<>();

        // Lookup by template id; if two templates share an id, the later one in the list wins.
        HashMap<String, MouldItem> netTemplateHashMap = new HashMap<>();
        for (MouldItem netModel : moulds) {
            netTemplateHashMap.put(netModel.getTemplateId(), netModel);
        }

        for (TemplateCatalog.MouldCategory category : categories) {
            List<String> templateNos = category.getTemplateNos();
            // Categories with no template numbers are dropped. A category whose numbers all fail
            // to resolve is still added, with an empty list.
            if (templateNos==null || templateNos.isEmpty()){
                continue;
            }

            MouldTemplateCategory cat = new MouldTemplateCategory();
            cat.id=category.getGroupId();
            cat.catNo=category.getCatNo();
            cat.title=category.getTitle();
            cat.mouldItems=new ArrayList<>();
            // Keeps the category's own order and skips unknown numbers: with templates A and B and
            // numbers [B, X, A], the list becomes [B, A].
            for (String no : templateNos) {
                MouldItem templateNetModel = netTemplateHashMap.get(no);
                if (templateNetModel == null){
                    continue;
                }
                cat.mouldItems.add(templateNetModel);
            }

            templateCategories.add(cat);
        }

        return templateCategories;
    }

    @NonNull
    public static MouldTemplateCategory createFavorite(){
        // Starts with an empty list, since no code here fills the favorite category.
        MouldTemplateCategory templateCategory = new MouldTemplateCategory();
        templateCategory.id = CategoryConstants.FAVORITE_ID;
        templateCategory.catNo = CategoryConstants.FAVORITE_KEY;
        templateCategory.title = CategoryConstants.FAVORITE_TITLE;
        templateCategory.mouldItems = new ArrayList<>();
        return templateCategory;
    }

    @Override
    public String getKey() {
        return catNo;
    }

    @Override
    public List<MouldItem> getMoulds() {
        return mouldItems;
    }

    @Override
    public List<TemplateNetModel> getTemplates() {
        return null;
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
