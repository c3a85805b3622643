/*
 * Holds one template as Gson reads it from the template services' JSON, each field bound to its
 * lowercase key by @SerializedName and exposed read-only through a getter. The same class serves
 * several services, so which fields are filled depends on the service that answered. A key a
 * service leaves out stays 0, null or an empty-handed list field.
 */
package com.pririto.custom.model;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.product.ProductDetail;

import java.util.List;

/**
 * A template as the template services return it (TemplateInfo, template lists, tpl_list).
 */
public class TemplateNetModel {
    /**
     * id, templateid and templateno are separate keys; nothing here falls back from one to
     * another, so a caller must read the one its service actually fills.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("templateid")
    private String templateId;
    @SerializedName("templateno")
    private String templateNo;
    @SerializedName("templatekey")
    private String templateKey;
    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("version")
    private String version;
    /**
     * zipsize, filesize and size are three separate JSON values; none is derived from another in
     * this class.
     */
    @SerializedName("zipsize")
    private long zipSize;
    @SerializedName("zipmd5")
    private String zipMd5;
    @SerializedName("filesize")
    private long fileSize;
    @SerializedName("size")
    private long size;
    @SerializedName("sortorder")
    private int sortOrder;
    @SerializedName("createtime")
    private String createTime;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;
    @SerializedName("pagecount")
    private int pageCount;
    @SerializedName("photocount")
    private int photoCount;
    /**
     * A ready-made text from the server, kept apart from the numeric photocount; the two are not
     * checked against each other.
     */
    @SerializedName("imagecounttext")
    private String imageCountText;
    @SerializedName("previewurl")
    private String previewUrl;
    @SerializedName("imageurl")
    private String imageUrl;
    @SerializedName("templateurl")
    private String templateUrl;
    /**
     * Reuses the custom property shape of ProductDetail, so template and product JSON must agree
     * on it; null when the key is absent.
     */
    @SerializedName("customprops")
    private List<ProductDetail.CustomProp> customProps;

    public String getId() {
        return id;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateNo() {
        return templateNo;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public long getZipSize() {
        return zipSize;
    }

    public String getZipMd5() {
        return zipMd5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getSize() {
        return size;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public String getImageCountText() {
        return imageCountText;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public List<ProductDetail.CustomProp> getCustomProps() {
        return customProps;
    }
}
