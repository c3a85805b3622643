/*
 * Holds a product decoded by Gson and passed between screens as a Parcelable. Its props list the
 * spec values and its skus list one entry per combination of values. initSkus rebuilds each SKU's
 * display text from the prop value names. findSku, findSkuById, findSkuByPvmap and findCustomProp
 * scan their list in order and return the first match, or null when there is none or the list is
 * null. Each nested type reads and writes its fields in one fixed order, so a type's Parcel
 * constructor and writeToParcel must always change together.
 */
package com.pririto.custom.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.picker.CustomSize;

import java.util.ArrayList;
import java.util.List;

/**
 * A product as api/service/product returns it: its specs (props), the SKU of each combination of
 * spec values (skus, keyed by pvmap "pid:vid;pid:vid"), the making data of each SKU (customprops)
 * and the limits of the making flows.
 */
public class ProductDetail implements Parcelable {
    /**
     * ProductDetailActivity adopts this id in place of its launch id only when it is positive.
     */
    @SerializedName("productid")
    private long productId;
    @SerializedName("prodtype")
    private String productType;
    @SerializedName("title")
    private String title;
    @SerializedName("price")
    private double price;
    /**
     * The product page displays only the first picture.
     */
    @SerializedName("pics")
    private List<String> pics;
    @SerializedName("maxcount")
    private int maxCount;
    @SerializedName("maxcount_vip")
    private int maxCountVip;
    @SerializedName("maxpagecount")
    private int maxPageCount;
    @SerializedName("maxsectioncount")
    private int maxSectionCount;
    @SerializedName("sectionlimit")
    private int sectionLimit;
    /**
     * May be null when the JSON has no props; every lookup below checks for null before scanning.
     */
    @SerializedName("props")
    private List<Prop> props;
    @SerializedName("skus")
    private List<PvMapSku> skus;
    @SerializedName("customprops")
    private List<CustomProp> customProps;

    /**
     * Gson creates instances through this no-argument constructor before filling the annotated
     * fields.
     */
    public ProductDetail() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A list that was null when written comes
     * back as null, not as an empty list.
     */
    protected ProductDetail(Parcel in) {
        productId = in.readLong();
        productType = in.readString();
        title = in.readString();
        price = in.readDouble();
        pics = in.createStringArrayList();
        maxCount = in.readInt();
        maxCountVip = in.readInt();
        maxPageCount = in.readInt();
        maxSectionCount = in.readInt();
        sectionLimit = in.readInt();
        props = in.createTypedArrayList(Prop.CREATOR);
        skus = in.createTypedArrayList(PvMapSku.CREATOR);
        customProps = in.createTypedArrayList(CustomProp.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as ProductDetail(Parcel).
        dest.writeLong(productId);
        dest.writeString(productType);
        dest.writeString(title);
        dest.writeDouble(price);
        dest.writeStringList(pics);
        dest.writeInt(maxCount);
        dest.writeInt(maxCountVip);
        dest.writeInt(maxPageCount);
        dest.writeInt(maxSectionCount);
        dest.writeInt(sectionLimit);
        dest.writeTypedList(props);
        dest.writeTypedList(skus);
        dest.writeTypedList(customProps);
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by its name to rebuild the object from a Parcel.
     */
    public static final Creator<ProductDetail> CREATOR = new Creator<ProductDetail>() {
        @Override
        public ProductDetail createFromParcel(Parcel in) {
            return new ProductDetail(in);
        }

        @Override
        public ProductDetail[] newArray(int size) {
            return new ProductDetail[size];
        }
    };

    /**
     * Fills each SKU's spec text (e.g. "6寸 光面") from the names of the props its pvmap names.
     * A pvmap entry that matches no prop value is left out of the text.
     */
    public void initSkus() {
        // With no SKUs there is no text to fill.
        if (null == skus) {
            return;
        }
        for (PvMapSku sku : skus) {
            // A new builder for each SKU, so the text sent by the server under pvstr is always
            // replaced.
            StringBuilder text = new StringBuilder();
            // Pairs are taken in pvmap order, so the names appear in that order.
            for (String pv : sku.getPvPairs()) {
                PropValue value = findValue(pv);
                if (null == value) {
                    continue;
                }
                // Adds a single space only between names, never before the first.
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(value.name);
            }
            // For example, pvmap "1:10;2:20" with value 10 of prop 1 named A and value 20 of prop
            // 2 named B gives "A B"; with no match at all the text is empty.
            sku.pvstr = text.toString();
        }
    }

    /**
     * Splits the pair at its first colon into pid and vid and returns the first value of a prop
     * with that pid whose vid equals the rest.
     */
    private PropValue findValue(String pv) {
        if (null == props) {
            return null;
        }
        int colon = pv.indexOf(':');
        // Covers both a pair with no colon (-1) and one with an empty pid (0).
        if (colon <= 0) {
            return null;
        }
        String pid = pv.substring(0, colon);
        String vid = pv.substring(colon + 1);
        for (Prop prop : props) {
            // Props without values are skipped. When two props share a pid, both are searched in
            // list order.
            if (!pid.equals(prop.pid) || null == prop.values) {
                continue;
            }
            for (PropValue value : prop.values) {
                if (vid.equals(value.vid)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * The SKU whose pvmap holds exactly the given "pid:vid" pairs, in any order; null if none.
     */
    public PvMapSku findSku(List<String> pvPairs) {
        // Callers such as the product page pass their current picks; null lists give null.
        if (null == skus || null == pvPairs) {
            return null;
        }
        for (PvMapSku sku : skus) {
            List<String> own = sku.getPvPairs();
            // Order does not matter: ["2:20","1:10"] matches "1:10;2:20". The size check stops a
            // partial pick such as ["1:10"] from matching that SKU.
            if (own.size() == pvPairs.size() && own.containsAll(pvPairs)) {
                return sku;
            }
        }
        return null;
    }

    /**
     * Returns the first SKU with this id; the product page calls it only for a positive id.
     */
    public PvMapSku findSkuById(long skuId) {
        if (null == skus) {
            return null;
        }
        for (PvMapSku sku : skus) {
            if (sku.skuId == skuId) {
                return sku;
            }
        }
        return null;
    }

    /**
     * An empty pvmap gives null at once. Otherwise the string is split the same way the SKUs' own
     * pvmaps are, so spaces and pair order do not change the result.
     */
    public PvMapSku findSkuByPvmap(String pvmap) {
        if (TextUtils.isEmpty(pvmap)) {
            return null;
        }
        return findSku(PvMapSku.splitPvmap(pvmap));
    }

    /**
     * The making data of a SKU, or null when the SKU has none (an ordinary goods SKU).
     */
    public CustomProp findCustomProp(long skuId) {
        if (null == customProps) {
            return null;
        }
        // Links a SKU to its making data by skuId; the first entry with that id wins.
        for (CustomProp prop : customProps) {
            if (prop.skuId == skuId) {
                return prop;
            }
        }
        return null;
    }

    public long getProductId() {
        return productId;
    }

    /**
     * Lets a caller supply the id when the loaded data lacks it.
     */
    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public List<String> getPics() {
        return pics;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMaxCountVip() {
        return maxCountVip;
    }

    public int getMaxPageCount() {
        return maxPageCount;
    }

    public int getMaxSectionCount() {
        return maxSectionCount;
    }

    public int getSectionLimit() {
        return sectionLimit;
    }

    public List<Prop> getProps() {
        return props;
    }

    public List<PvMapSku> getSkus() {
        return skus;
    }

    /**
     * One spec of the product (e.g. size) with the values the user can pick.
     */
    public static class Prop implements Parcelable {
        /**
         * Compared as text with the part of a pvmap pair before the colon.
         */
        @SerializedName("pid")
        private String pid;
        @SerializedName("name")
        private String name;
        @SerializedName("values")
        private List<PropValue> values;

        /**
         * Reads in the order writeToParcel below writes.
         */
        protected Prop(Parcel in) {
            pid = in.readString();
            name = in.readString();
            values = in.createTypedArrayList(PropValue.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(pid);
            dest.writeString(name);
            dest.writeTypedList(values);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Prop> CREATOR = new Creator<Prop>() {
            @Override
            public Prop createFromParcel(Parcel in) {
                return new Prop(in);
            }

            @Override
            public Prop[] newArray(int size) {
                return new Prop[size];
            }
        };

        public String getPid() {
            return pid;
        }

        public String getName() {
            return name;
        }

        public List<PropValue> getValues() {
            return values;
        }
    }

    /**
     * One value of a Prop; its vid is compared with the part of a pvmap pair after the colon, and
     * its name is what the user sees.
     */
    public static class PropValue implements Parcelable {
        @SerializedName("vid")
        private String vid;
        @SerializedName("name")
        private String name;

        protected PropValue(Parcel in) {
            vid = in.readString();
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(vid);
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PropValue> CREATOR = new Creator<PropValue>() {
            @Override
            public PropValue createFromParcel(Parcel in) {
                return new PropValue(in);
            }

            @Override
            public PropValue[] newArray(int size) {
                return new PropValue[size];
            }
        };

        public String getVid() {
            return vid;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The SKU of one combination of spec values: its pvmap ("pid:vid;pid:vid"), price and stock.
     */
    public static class PvMapSku implements Parcelable {
        /**
         * Split by splitPvmap into the pairs that findSku compares.
         */
        @SerializedName("pvmap")
        private String pvmap;
        @SerializedName("skuid")
        private long skuId;
        @SerializedName("price")
        private double price;
        /**
         * The product page treats zero or less as out of stock and caps the quantity at this
         * value.
         */
        @SerializedName("stock")
        private int stock;
        /**
         * Overwritten by ProductDetail.initSkus with the names of the SKU's values.
         */
        @SerializedName("pvstr")
        private String pvstr;

        protected PvMapSku(Parcel in) {
            pvmap = in.readString();
            skuId = in.readLong();
            price = in.readDouble();
            stock = in.readInt();
            pvstr = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(pvmap);
            dest.writeLong(skuId);
            dest.writeDouble(price);
            dest.writeInt(stock);
            dest.writeString(pvstr);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PvMapSku> CREATOR = new Creator<PvMapSku>() {
            @Override
            public PvMapSku createFromParcel(Parcel in) {
                return new PvMapSku(in);
            }

            @Override
            public PvMapSku[] newArray(int size) {
                return new PvMapSku[size];
            }
        };

        /**
         * Trims each entry and drops empty ones, so "1:10; ;2:20;" gives ["1:10","2:20"]; null or
         * empty input gives an empty list.
         */
        static List<String> splitPvmap(String pvmap) {
            List<String> list = new ArrayList<>();
            if (TextUtils.isEmpty(pvmap)) {
                return list;
            }
            for (String pv : pvmap.split(";")) {
                if (!TextUtils.isEmpty(pv.trim())) {
                    list.add(pv.trim());
                }
            }
            return list;
        }

        /**
         * Builds a new list on each call, so callers can change it without affecting the SKU.
         */
        public List<String> getPvPairs() {
            return splitPvmap(pvmap);
        }

        public String getPvmap() {
            return pvmap;
        }

        public long getSkuId() {
            return skuId;
        }

        public double getPrice() {
            return price;
        }

        public int getStock() {
            return stock;
        }

        public String getPvstr() {
            return pvstr;
        }
    }

    /**
     * What the making flow of a SKU needs: the photo count range and, for products printed from
     * the user's photos, the pixel size ("宽*高") the photos are checked against.
     */
    public static class CustomProp implements Parcelable {
        /**
         * Matches PvMapSku.skuId; findCustomProp looks entries up by it.
         */
        @SerializedName("skuid")
        private long skuId;
        /**
         * Read only through isImageCustomize, which treats 1 alone as true.
         */
        @SerializedName("imagecustomize")
        private int imageCustomize;
        @SerializedName("imagecountmin")
        private int imageCountMin;
        @SerializedName("imagecountmax")
        private int imageCountMax;
        /**
         * Parsed by parsSize into a CustomSize of width then height.
         */
        @SerializedName("size")
        private String size;

        protected CustomProp(Parcel in) {
            skuId = in.readLong();
            imageCustomize = in.readInt();
            imageCountMin = in.readInt();
            imageCountMax = in.readInt();
            size = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(skuId);
            dest.writeInt(imageCustomize);
            dest.writeInt(imageCountMin);
            dest.writeInt(imageCountMax);
            dest.writeString(size);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CustomProp> CREATOR = new Creator<CustomProp>() {
            @Override
            public CustomProp createFromParcel(Parcel in) {
                return new CustomProp(in);
            }

            @Override
            public CustomProp[] newArray(int size) {
                return new CustomProp[size];
            }
        };

        /**
         * Returns the SKU id this making data belongs to.
         */
        public long getSku_id() {
            return skuId;
        }

        public boolean isImageCustomize() {
            return 1 == imageCustomize;
        }

        public int getImageCountMin() {
            return imageCountMin;
        }

        public int getImageCountMax() {
            return imageCountMax;
        }

        /**
         * Parses size "宽*高" (or "宽x高") in pixels; null when it is missing or not two positive
         * numbers.
         */
        public CustomSize parsSize() {
            if (TextUtils.isEmpty(size)) {
                return null;
            }
            // Splits on any of the separators *, x, X or ×: "1200*900" gives 1200 by 900. "1200"
            // or "1200*" leaves one part, and "12x34x5" leaves three, so both give null below.
            String[] parts = size.trim().split("[*xX×]");
            if (parts.length != 2) {
                return null;
            }
            try {
                int width = Integer.parseInt(parts[0].trim());
                int height = Integer.parseInt(parts[1].trim());
                if (width <= 0 || height <= 0) {
                    return null;
                }
                return new CustomSize(width, height);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
