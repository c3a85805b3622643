package com.pririto.custom.edit.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pririto.custom.define.App;
import com.pririto.custom.edit.BitmapCache;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.product.ProductDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the template catalogue (TemplateManager): a built-in template (type 0 or 1, its
 * bitmaps in the APK assets) or one from the server (type 2, downloaded as a zip into
 * &lt;files&gt;/Templates/&lt;id&gt;). status is 0 not on the device, 1 ready, 2 downloading.
 */
public class TemplateItem {
    /** pailide, pintu, photobook, namecard ... */
    private final String kind;
    private final String groupId;
    private final String groupName;
    /** haibao, duoge, default ... */
    private final String categoryKey;
    /** The set a template belongs to; for collages the number of photos. */
    private final int category;
    private String templateId;

    public int type;
    public int status;
    public int progress;
    public int version;
    public String thumbnail;
    public String zipUrl;
    public String zipMd5;
    public long zipSize;
    public String playUrl;
    public long productId;
    public volatile boolean cancelled;
    /** Non-zero for a template the server recommends. */
    public int recommend;

    private String name;
    private String description;
    private String tags;
    private int sortIndex;
    private int pageCount;
    private int width;
    private int height;
    private String templateNo;
    private String templateUrl;
    private String createTime;
    /** The making data of the product's SKUs that the template serves, from the server. */
    private List<ProductDetail.CustomProp> customProps;
    /** The book texture the template is made in (EXTRA_BOOK_TEXTURE); 0 is the plain one. */
    private int textureType;

    private TemplateModel model;
    private TemplatePages templatePages;

    /** A built-in or local template with its parsed model. */
    public TemplateItem(String kind, String groupId, String groupName, int type, TemplateModel model,
                        int category, int version, String categoryKey) {
        this.kind = kind;
        this.groupId = groupId;
        this.groupName = groupName;
        this.type = type;
        this.category = category;
        this.version = version;
        this.categoryKey = categoryKey;
        setModel(model);
        if (model != null) {
            this.templateId = model.id;
            this.name = model.name;
        }
    }

    /** A server template from a template list (parseTemplateList). */
    public TemplateItem(String groupId, String groupName, String description, String templateNo,
                        String name, String subtitle, int type) {
        this.kind = null;
        this.groupId = groupId;
        this.groupName = groupName;
        this.categoryKey = null;
        this.category = 0;
        this.description = description;
        this.templateId = templateNo;
        this.templateNo = templateNo;
        this.name = name;
        this.tags = subtitle;
        this.type = type;
    }

    /** A server template; thumbnail is the picture shown for it, zipSize its package size. */
    public TemplateItem(String kind, String groupId, String groupName, TemplateNetModel netModel, int type,
                        String templateId, String thumbnail, long zipSize) {
        this.kind = kind;
        this.groupId = groupId;
        this.groupName = groupName;
        this.categoryKey = null;
        this.category = 0;
        this.type = type;
        this.templateId = templateId;
        this.thumbnail = thumbnail;
        this.zipSize = zipSize;
        applyNetModel(netModel);
    }

    /** A server collage template of a category, for count photos. */
    public TemplateItem(String kind, String groupId, String groupName, String categoryKey, TemplateNetModel netModel,
                        int type, int count, int width, int height) {
        this.kind = kind;
        this.groupId = groupId;
        this.groupName = groupName;
        this.categoryKey = categoryKey;
        this.category = count;
        this.type = type;
        this.width = width;
        this.height = height;
        applyNetModel(netModel);
        if (netModel != null) {
            this.templateId = !TextUtils.isEmpty(netModel.getTemplateId()) ? netModel.getTemplateId() : netModel.getId();
            this.thumbnail = !TextUtils.isEmpty(netModel.getImageUrl()) ? netModel.getImageUrl() : netModel.getPreviewUrl();
            this.zipSize = netModel.getZipSize() > 0 ? netModel.getZipSize() : netModel.getFileSize();
        }
    }

    private void applyNetModel(TemplateNetModel net) {
        if (net == null) {
            return;
        }
        this.name = !TextUtils.isEmpty(net.getName()) ? net.getName() : net.getTitle();
        this.templateNo = net.getTemplateNo();
        this.templateUrl = net.getTemplateUrl();
        this.zipUrl = net.getTemplateUrl();
        this.zipMd5 = net.getZipMd5();
        this.customProps = net.getCustomProps();
        this.sortIndex = net.getSortOrder();
        this.createTime = net.getCreateTime();
        this.pageCount = net.getPageCount();
        if (width <= 0) this.width = net.getWidth();
        if (height <= 0) this.height = net.getHeight();
        try {
            this.version = TextUtils.isEmpty(net.getVersion()) ? 0 : Integer.parseInt(net.getVersion().trim());
        } catch (NumberFormatException e) {
            this.version = 0;
        }
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getKind() {
        return kind;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public int getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public TemplateItem setName(String name) {
        this.name = name;
        return this;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public TemplateItem setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TemplateItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getTags() {
        return tags;
    }

    public TemplateItem setTags(String tags) {
        this.tags = tags;
        return this;
    }

    public String getTemplateNo() {
        return templateNo;
    }

    public TemplateItem setTemplateNo(String templateNo) {
        this.templateNo = templateNo;
        return this;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public TemplateItem setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
        if (TextUtils.isEmpty(zipUrl)) {
            zipUrl = templateUrl;
        }
        return this;
    }

    public TemplateItem setSortOrder(int sortOrder) {
        this.sortIndex = sortOrder;
        return this;
    }

    public String getCreateTime() {
        return createTime;
    }

    public TemplateItem setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /** The template's making data for the SKU skuId; null when the server gave none for it. */
    public ProductDetail.CustomProp getCustomProp(long skuId) {
        if (customProps == null) {
            return null;
        }
        for (ProductDetail.CustomProp prop : customProps) {
            if (prop.getSku_id() == skuId) {
                return prop;
            }
        }
        return null;
    }

    public int getTextureType() {
        return textureType;
    }

    public TemplateItem setTextureType(int textureType) {
        this.textureType = textureType;
        return this;
    }

    /** The bytes still to download: the package size, or 0 once the template is on the device. */
    public long getFileSize() {
        return status == 1 ? 0 : zipSize;
    }

    public TemplateModel getModel() {
        return model;
    }

    public void setModel(TemplateModel model) {
        this.model = model;
        this.templatePages = model == null ? null : new TemplatePages(model);
        if (model != null) {
            if (model.width > 0) width = model.width;
            if (model.height > 0) height = model.height;
        }
    }

    public TemplatePages getTemplatePages() {
        return templatePages;
    }

    public ArrayList<TemplateModel.Page> getPages() {
        return templatePages == null ? new ArrayList<>() : templatePages.getPages();
    }

    public TemplateModel.Page getPage(String pageId) {
        if (pageId == null) {
            return null;
        }
        for (TemplateModel.Page page : getPages()) {
            if (pageId.equals(page.id)) {
                return page;
            }
        }
        return null;
    }

    /** The ids of the pages a product is made of, in order; every page when the model names none. */
    public ArrayList<String> getPageConfig() {
        if (model != null && model.pageConfig != null && !model.pageConfig.isEmpty()) {
            return model.pageConfig;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (TemplateModel.Page page : getPages()) {
            ids.add(page.id);
        }
        return ids;
    }

    public String getFontKey() {
        return model == null ? null : model.fontKey;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The fewest photos the template takes: one, or every slot of a single-page template. */
    public int getMinCount() {
        List<TemplateModel.Page> pages = getPages();
        if (pages.size() == 1) {
            return Math.max(1, pages.get(0).getImageCount());
        }
        return 1;
    }

    /** The most photos the template takes: all its slots, or the model's page limit times them. */
    public int getMaxCount() {
        int slots = 0;
        for (TemplateModel.Page page : getPages()) {
            slots += page.getImageCount();
        }
        if (model != null && model.maxPages > 0 && getPages().size() > 2) {
            int inner = 0;
            for (int i = 1; i < getPages().size() - 1; i++) {
                inner = Math.max(inner, getPages().get(i).getImageCount());
            }
            slots = getPages().get(0).getImageCount() + getPages().get(getPages().size() - 1).getImageCount()
                    + inner * Math.max(0, model.maxPages - 2);
        }
        return Math.max(1, slots);
    }

   /** The fewest pages a product of this template has (0: no limit). */
    public int getMinPages() {
        return model == null ? 0 : model.minPages;
    }

    /** The most pages a product of this template has (0: no limit). */
    public int getMaxPages() {
        return model == null ? 0 : model.maxPages;
    }

    /** The print size of the template's pages (App.PrintSizeType id in the model's sizeType). */
    public App.PrintSizeType getSizeType() {
        String id = model == null ? null : model.sizeType;
        if (id != null) {
            for (App.PrintSizeType t : App.PrintSizeType.values()) {
                if (id.equals(t.getID())) {
                    return t;
                }
            }
        }
        return "pailide".equals(kind) ? App.PrintSizeType.LOMO_THREE_INCH : App.PrintSizeType.SIX_INCH;
    }

    /** Draws the template's first page, empty, size pixels wide; null without a model. */
    public Bitmap createCoverBitmap(int size) {
        ArrayList<TemplateModel.Page> pages = getPages();
        if (pages.isEmpty() || size <= 0) {
            return null;
        }
        PaperModel paper = PaperModelFactory.create(pages.get(0));
        if (paper == null) {
            return null;
        }
        return PaperRenderer.renderPreview(paper, (BitmapProvider) null, size, new BitmapCache(this));
    }
}
