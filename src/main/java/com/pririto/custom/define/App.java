/*
 * Describes one upload task: the kind of product, its print options, its server ids and its photos
 * in appImages. Each new instance gets a random uuid, the created status and the current time,
 * while every other field stays null or 0 until set. Status codes are strings, and getStatusStr
 * turns each one into Chinese text for display. The is... checks classify the task by comparing
 * productType with the AppConstants type strings. The nested enums give each paper, surface and
 * size its string id, and each size its best pixel dimensions.
 */
package com.pririto.custom.define;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.UUID;

/**
 * An upload task: a print order (by cart), a photo book, a card or an album work, and its photos.
 * TaskDatabase keeps it while its photos are uploaded by UploadService.
 * <p>
 * Status codes: 3001 waiting, 3004 created, 3006 uploading, 3007 failed, 3008 cancelled,
 * 3009 done, 3011 photos uploaded (finishing), 3012 deleted.
 */
public class App {
    /**
     * The codes are compared as exact strings and are not contiguous, so a status must hold one of
     * these values for getStatusStr to give it a label.
     */
    public static final String STATUS_WAITING = "3001";
    public static final String STATUS_CREATED = "3004";
    public static final String STATUS_UPLOADING = "3006";
    public static final String STATUS_FAILED = "3007";
    public static final String STATUS_CANCELLED = "3008";
    public static final String STATUS_DONE = "3009";
    public static final String STATUS_UPLOADED = "3011";
    public static final String STATUS_DELETED = "3012";

    /** 照片 (in the order they are shown and uploaded). */
    public final ArrayList<Asset> appImages = new ArrayList<>();

    private long id;
    /**
     * A fresh random value for each new instance, so tasks differ from one another unless setUuid
     * replaces it.
     */
    private String uuid = UUID.randomUUID().toString();
    /** The work's number on the server (or the order's id), once it has one. */
    private String appid;
    private long cartId;
    private String userid;
    private String productType;
    private String orderNo;
    /**
     * New tasks start as created (3004), not as waiting.
     */
    private String status = STATUS_CREATED;
    private String uploadMode;
    private String templateno;
    private String sizeType;
    private String paperType;
    private String materialType;
    private String photocount;
    /**
     * Taken when the object is built, in epoch milliseconds; setCreateTime replaces it.
     */
    private long createTime = System.currentTimeMillis();

    /**
     * The paper a photo is printed on.
     */
    public enum PrintPaperType {
        Fuji("fuji"),
        ArtPaper("artpaper");

        private final String id;

        PrintPaperType(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }
    }

    /**
     * The surface of the print.
     */
    public enum PrintMaterialType {
        Matt("matt"),
        Gloss("gloss");

        private final String id;

        PrintMaterialType(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }
    }

    /**
     * The print sizes, with the best pixel size of each at 300 dpi.
     */
    public enum PrintSizeType {
        /**
         * At 300 dpi a side in pixels is its inches × 300: 1050 / 300 = 3.5 and 750 / 300 = 2.5,
         * so THREE_INCH targets a 3.5 × 2.5 inch print.
         */
        THREE_INCH("size_3", 1050, 750),
        FOUR_INCH("size_4", 1200, 900),
        FIVE_INCH("size_5", 1500, 1050),
        SIX_INCH("size_6", 1800, 1200),
        /**
         * Shares SIX_INCH's long side but has a wider short side, 1350 against 1200 pixels.
         */
        BIG_SIX_INCH("size_big_6", 1800, 1350),
        SEVEN_INCH("size_7", 2100, 1500),
        EIGHT_INCH("size_8", 2400, 1800),
        TEN_INCH("size_10", 3000, 2400),
        /**
         * Each LOMO size keeps the long side of the plain size but has a larger short side, for
         * example 900 against 750 for the 3-inch.
         */
        LOMO_THREE_INCH("size_lomo_3", 1050, 900),
        LOMO_FOUR_INCH("size_lomo_4", 1200, 1020),
        LOMO_FIVE_INCH("size_lomo_5", 1500, 1260);

        /**
         * Matches the cases of AppConstants.getPrintSizeDrawable, so SIX_INCH.getID() yields
         * size_6, which maps to that size's drawable.
         */
        private final String id;
        private final int bestLongSide;
        private final int bestShortSide;

        PrintSizeType(String id, int bestLongSide, int bestShortSide) {
            this.id = id;
            this.bestLongSide = bestLongSide;
            this.bestShortSide = bestShortSide;
        }

        public String getID() {
            return id;
        }

        public int getBestLongSide() {
            return bestLongSide;
        }

        public int getBestShortSide() {
            return bestShortSide;
        }
    }

    /**
     * The text shown for a status code; "" for an unknown one.
     */
    @NonNull
    public static String getStatusStr(String status) {
        // A null status returns "" here, because letting it reach the switch would throw
        // NullPointerException.
        if (status == null) {
            return "";
        }
        switch (status) {
            case STATUS_WAITING:
                return "等待上传";
            case STATUS_CREATED:
                return "已创建";
            case STATUS_UPLOADING:
                return "正在上传照片...";
            case STATUS_FAILED:
                return "上传失败,请稍后重试";
            case STATUS_CANCELLED:
                return "上传已取消";
            case STATUS_DONE:
                return "上传完成";
            case STATUS_UPLOADED:
                return "照片已上传,正在提交...";
            case STATUS_DELETED:
                return "已删除";
            // Any code outside the eight constants, such as "3002", also yields "", so an empty
            // label means an unknown status.
            default:
                return "";
        }
    }

    /**
     * Static and fixed, so the text is the same for every task whatever its status.
     */
    public static String getAlbumFinishStr() {
        return "相册制作完成,点击查看";
    }

    public static String getMvAlbumFinishStr() {
        return "MV相册制作完成,点击查看";
    }

    public static String getAlbumBookFinishStr() {
        return "照片书上传完成,点击查看";
    }

    public static String getCardFinishStr() {
        return "名片上传完成,点击查看";
    }

    /** A music album work. */
    public boolean isAlbum() {
        // Delegates to AppConstants, which calls equals on the constant, so a null productType
        // gives false here and in the other checks.
        return AppConstants.isMusicAlbumType(productType);
    }

    /** An MV album work. */
    public boolean isMv() {
        return AppConstants.isMvAlbumType(productType);
    }

    /** A photo book. */
    public boolean isBook() {
        // Both the photobook type and the book type count as a book.
        return AppConstants.isPhotobookType(productType) || AppConstants.isBookType(productType);
    }

    /** A name card. */
    public boolean isCard() {
        return AppConstants.isNamecardType(productType);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Replaces the generated value and does no check for null or format.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public long getCartId() {
        return cartId;
    }

    public void setCartId(long cartId) {
        this.cartId = cartId;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string; a value outside the STATUS_ constants shows as "" through getStatusStr.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /** upload.mode.add / upload.mode.change for photos added to an existing work; else null. */
    public String getUploadMode() {
        return uploadMode;
    }

    public void setUploadMode(String uploadMode) {
        this.uploadMode = uploadMode;
    }

    public String getTemplateno() {
        return templateno;
    }

    public void setTemplateno(String templateno) {
        this.templateno = templateno;
    }

    public String getSizeType() {
        return sizeType;
    }

    public void setSizeType(String sizeType) {
        this.sizeType = sizeType;
    }

    public String getPaperType() {
        return paperType;
    }

    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    /**
     * Held as a String, not a number; nothing here checks that it matches appImages.size().
     */
    public String getPhotocount() {
        return photocount;
    }

    public void setPhotocount(String photocount) {
        this.photocount = photocount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @NonNull
    @Override
    public String toString() {
        // Gives only the photo count, not the photos themselves, and leaves out id, userid,
        // orderNo and the print options.
        return "App{" +
                "uuid='" + uuid + '\'' +
                ", appid='" + appid + '\'' +
                ", cartId=" + cartId +
                ", productType='" + productType + '\'' +
                ", status='" + status + '\'' +
                ", images=" + appImages.size() +
                '}';
    }
}
