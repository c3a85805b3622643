/*
 * Gson maps the home page JSON onto this model and its nested beans, and each of them is also
 * Parcelable, so a page can travel in fragment arguments. Each Parcelable here writes its fields
 * in a fixed order and its Parcel constructor reads them back in that same order, so a field added
 * to one side must be added to the other at the same position. Lists and nested objects may be
 * null: a missing JSON key leaves the field null, and the typed-list, string-list and parcelable
 * calls carry that null through a parcel round trip.
 */
package com.pririto.custom.main;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.common.CmdHelper;

import java.util.ArrayList;

/**
 * 首页数据 (api/service/firstpage): banners, activity banners, product icons, the template rows
 * and the inner banners between them. sections, when given, orders the home rows.
 */
public class MainPageModel implements BaseBean, Parcelable {

    /**
     * Carousel banners at the top; the same MainBanner type is used for the five inner banners.
     */
    @SerializedName("banners")
    private ArrayList<MainBanner> banners;
    /**
     * Read and parceled like the other lists; MainActive has no ad flag.
     */
    @SerializedName("actives")
    private ArrayList<MainActive> actives;
    /**
     * Source of the product icons and of the ids that MainHelper copies into AppConstants.
     */
    @SerializedName("products")
    private ArrayList<CustomProduct> products;
    /**
     * Three of the template lists share AlbumTemplateBean; only the article templates have their
     * own bean.
     */
    @SerializedName("musicalbum_templates")
    private ArrayList<AlbumTemplateBean> musicAlbumTemplates;
    @SerializedName("tuwen_templates")
    private ArrayList<ArticleTemplateBean> articleTemplates;
    @SerializedName("photobook_templates")
    private ArrayList<AlbumTemplateBean> photoBookTemplates;
    @SerializedName("textalbum_templates")
    private ArrayList<AlbumTemplateBean> textAlbumTemplates;
    /**
     * Music entries go through MusicCategory.Music and its CREATOR in the parcel.
     */
    @SerializedName("mv_musics")
    private ArrayList<MusicCategory.Music> mvMusics;
    @SerializedName("photoframes")
    private ArrayList<PhotoFrameBean> photoFrames;
    /**
     * Plain strings, parceled with writeStringList.
     */
    @SerializedName("sections")
    private ArrayList<String> sections;
    /**
     * Five single banners under the fixed keys inner_banner1 to inner_banner5, each null when its
     * key is absent.
     */
    @SerializedName("inner_banner1")
    private MainBanner innerBanner1;
    @SerializedName("inner_banner2")
    private MainBanner innerBanner2;
    @SerializedName("inner_banner3")
    private MainBanner innerBanner3;
    @SerializedName("inner_banner4")
    private MainBanner innerBanner4;
    @SerializedName("inner_banner5")
    private MainBanner innerBanner5;

    /**
     * Gson creates instances through this no-argument constructor; the Parcel constructor is only
     * used by CREATOR.
     */
    public MainPageModel() {
    }

    /**
     * The getters return the stored lists themselves, so a caller that changes one changes the
     * model.
     */
    public ArrayList<MainBanner> getBanners() {
        return banners;
    }

    public ArrayList<MainActive> getActives() {
        return actives;
    }

    public ArrayList<CustomProduct> getProducts() {
        return products;
    }

    public ArrayList<AlbumTemplateBean> getMusicAlbumTemplates() {
        return musicAlbumTemplates;
    }

    public ArrayList<ArticleTemplateBean> getArticleTemplates() {
        return articleTemplates;
    }

    public ArrayList<AlbumTemplateBean> getPhotoBookTemplates() {
        return photoBookTemplates;
    }

    public ArrayList<AlbumTemplateBean> getTextAlbumTemplates() {
        return textAlbumTemplates;
    }

    public ArrayList<MusicCategory.Music> getMvMusics() {
        return mvMusics;
    }

    public ArrayList<PhotoFrameBean> getPhotoFrames() {
        return photoFrames;
    }

    public ArrayList<String> getSections() {
        return sections;
    }

    public MainBanner getInnerBanner1() {
        return innerBanner1;
    }

    public MainBanner getInnerBanner2() {
        return innerBanner2;
    }

    public MainBanner getInnerBanner3() {
        return innerBanner3;
    }

    public MainBanner getInnerBanner4() {
        return innerBanner4;
    }

    public MainBanner getInnerBanner5() {
        return innerBanner5;
    }

    /**
     * Reads in exactly the order of writeToParcel: nine typed lists, the string list, then the
     * five inner banners. Three of the lists use the AlbumTemplateBean CREATOR at fixed positions,
     * so swapping two of those reads would silently swap the lists instead of failing.
     */
    protected MainPageModel(Parcel in) {
        banners = in.createTypedArrayList(MainBanner.CREATOR);
        actives = in.createTypedArrayList(MainActive.CREATOR);
        products = in.createTypedArrayList(CustomProduct.CREATOR);
        musicAlbumTemplates = in.createTypedArrayList(AlbumTemplateBean.CREATOR);
        articleTemplates = in.createTypedArrayList(ArticleTemplateBean.CREATOR);
        photoBookTemplates = in.createTypedArrayList(AlbumTemplateBean.CREATOR);
        textAlbumTemplates = in.createTypedArrayList(AlbumTemplateBean.CREATOR);
        mvMusics = in.createTypedArrayList(MusicCategory.Music.CREATOR);
        photoFrames = in.createTypedArrayList(PhotoFrameBean.CREATOR);
        sections = in.createStringArrayList();
        // writeParcelable stores the class name in front of each banner, so reading it back needs
        // a class loader that can find MainBanner.
        innerBanner1 = in.readParcelable(MainBanner.class.getClassLoader());
        innerBanner2 = in.readParcelable(MainBanner.class.getClassLoader());
        innerBanner3 = in.readParcelable(MainBanner.class.getClassLoader());
        innerBanner4 = in.readParcelable(MainBanner.class.getClassLoader());
        innerBanner5 = in.readParcelable(MainBanner.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Typed lists carry no class names, so the reader must know the element type at each
        // position.
        dest.writeTypedList(banners);
        dest.writeTypedList(actives);
        dest.writeTypedList(products);
        dest.writeTypedList(musicAlbumTemplates);
        dest.writeTypedList(articleTemplates);
        dest.writeTypedList(photoBookTemplates);
        dest.writeTypedList(textAlbumTemplates);
        dest.writeTypedList(mvMusics);
        dest.writeTypedList(photoFrames);
        dest.writeStringList(sections);
        dest.writeParcelable(innerBanner1, flags);
        dest.writeParcelable(innerBanner2, flags);
        dest.writeParcelable(innerBanner3, flags);
        dest.writeParcelable(innerBanner4, flags);
        dest.writeParcelable(innerBanner5, flags);
    }

    /**
     * Nothing here writes file descriptors, so there are no special contents to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used when a page model is read back from a bundle, as MainPageFragment does with its
     * arguments.
     */
    public static final Creator<MainPageModel> CREATOR = new Creator<MainPageModel>() {
        @Override
        public MainPageModel createFromParcel(Parcel in) {
            return new MainPageModel(in);
        }

        @Override
        public MainPageModel[] newArray(int size) {
            return new MainPageModel[size];
        }
    };

    /**
     * A banner: an image that opens its command, or its url when it has none. An ad banner holds
     * an ad view instead of an image.
     */
    public static class MainBanner implements BaseBean, Parcelable {
        @SerializedName("imageurl")
        private String imageUrl;
        @SerializedName("url")
        private String url;
        /**
         * Image size as sent by the server, 0 when absent.
         */
        @SerializedName("width")
        private int width;
        @SerializedName("height")
        private int height;
        /**
         * The integer isad flag; any positive value marks an ad banner.
         */
        @SerializedName("isad")
        private int ad;
        /**
         * Optional command; MainPageFragment uses it instead of url when it has a command string.
         */
        @SerializedName("cmd")
        private CmdHelper.CmdDetail cmd;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * isad 1 gives true; 0, a negative value or a missing key (Gson leaves 0) gives false.
         */
        public boolean isAdBanner() {
            return ad > 0;
        }

        public CmdHelper.CmdDetail getCmd() {
            return cmd;
        }

        public MainBanner() {
        }

        /**
         * Order: image url, url, width, height, ad flag, command, as in writeToParcel.
         */
        protected MainBanner(Parcel in) {
            imageUrl = in.readString();
            url = in.readString();
            width = in.readInt();
            height = in.readInt();
            ad = in.readInt();
            // The command is read with its own class loader to match writeParcelable's class-name
            // header, and is null when none was written.
            cmd = in.readParcelable(CmdHelper.CmdDetail.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageUrl);
            dest.writeString(url);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeInt(ad);
            dest.writeParcelable(cmd, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MainBanner> CREATOR = new Creator<MainBanner>() {
            @Override
            public MainBanner createFromParcel(Parcel in) {
                return new MainBanner(in);
            }

            @Override
            public MainBanner[] newArray(int size) {
                return new MainBanner[size];
            }
        };
    }

    /**
     * An activity banner of the older home tab.
     */
    public static class MainActive implements BaseBean, Parcelable {
        /**
         * Same fields as MainBanner minus the ad flag, so its parcel is one int shorter and the
         * two CREATORs cannot stand in for each other.
         */
        @SerializedName("imageurl")
        private String imageUrl;
        @SerializedName("url")
        private String url;
        @SerializedName("width")
        private int width;
        @SerializedName("height")
        private int height;
        @SerializedName("cmd")
        private CmdHelper.CmdDetail cmd;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public CmdHelper.CmdDetail getCmd() {
            return cmd;
        }

        public MainActive() {
        }

        /**
         * Order: image url, url, width, height, command.
         */
        protected MainActive(Parcel in) {
            imageUrl = in.readString();
            url = in.readString();
            width = in.readInt();
            height = in.readInt();
            cmd = in.readParcelable(CmdHelper.CmdDetail.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageUrl);
            dest.writeString(url);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeParcelable(cmd, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MainActive> CREATOR = new Creator<MainActive>() {
            @Override
            public MainActive createFromParcel(Parcel in) {
                return new MainActive(in);
            }

            @Override
            public MainActive[] newArray(int size) {
                return new MainActive[size];
            }
        };
    }

    /**
     * A product icon of the home page: its product type, an optional image and an optional
     * command that wins over the type. The product id, when given, is the id the app uses for
     * that type.
     */
    public static class CustomProduct implements BaseBean, Parcelable {
        /**
         * The product type, such as "photobook" or "pintu"; MainHelper's switch and
         * MainCallback.openProduct both take it.
         */
        @SerializedName("type")
        private String type;
        /**
         * 0 when absent; MainHelper skips ids of 0 or less.
         */
        @SerializedName("productid")
        private long productId;
        @SerializedName("imageurl")
        private String imageUrl;
        @SerializedName("cmd")
        private CmdHelper.CmdDetail cmd;

        public String getType() {
            return type;
        }

        public long getProductId() {
            return productId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public CmdHelper.CmdDetail getCmd() {
            return cmd;
        }

        public CustomProduct() {
        }

        /**
         * Order: type, id, image url, command; the id is a long on both sides.
         */
        protected CustomProduct(Parcel in) {
            type = in.readString();
            productId = in.readLong();
            imageUrl = in.readString();
            cmd = in.readParcelable(CmdHelper.CmdDetail.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeLong(productId);
            dest.writeString(imageUrl);
            dest.writeParcelable(cmd, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CustomProduct> CREATOR = new Creator<CustomProduct>() {
            @Override
            public CustomProduct createFromParcel(Parcel in) {
                return new CustomProduct(in);
            }

            @Override
            public CustomProduct[] newArray(int size) {
                return new CustomProduct[size];
            }
        };
    }

    /**
     * An album, photo-book or text-album template. vipLevel is the membership rank it needs.
     */
    public static class AlbumTemplateBean implements BaseBean, Parcelable {
        @SerializedName("title")
        private String title;
        @SerializedName("coverurl")
        private String coverUrl;
        /**
         * Membership rank the template needs, 0 when the key is absent.
         */
        @SerializedName("viplevel")
        private int vipLevel;
        /**
         * The isnew flag; any positive value means new, as read through isNew.
         */
        @SerializedName("isnew")
        private int newFlag;
        /**
         * The istop flag; any positive value means pinned, as read through isPinned.
         */
        @SerializedName("istop")
        private int pinned;
        /**
         * Filled from the JSON key templateno.
         */
        @SerializedName("templateno")
        private String templateId;
        @SerializedName("templateurl")
        private String templateUrl;
        /**
         * Filled from prodtype; setTemplateType overwrites it.
         */
        @SerializedName("prodtype")
        private String productType;

        public String getTitle() {
            return title;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public int getVipLevel() {
            return vipLevel;
        }

        public boolean isNew() {
            return newFlag > 0;
        }

        public boolean isPinned() {
            return pinned > 0;
        }

        public String getTemplateId() {
            return templateId;
        }

        public String getTemplateUrl() {
            return templateUrl;
        }

        public String getProductType() {
            return productType;
        }

        /**
         * Replaces the value read from prodtype, so getProductType returns whichever value was set
         * last.
         */
        public void setTemplateType(String templateType) {
            this.productType = templateType;
        }

        public AlbumTemplateBean() {
        }

        /**
         * Order: title, cover, vip level, new flag, pinned flag, template id, template url,
         * product type.
         */
        protected AlbumTemplateBean(Parcel in) {
            title = in.readString();
            coverUrl = in.readString();
            vipLevel = in.readInt();
            newFlag = in.readInt();
            pinned = in.readInt();
            templateId = in.readString();
            templateUrl = in.readString();
            productType = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(coverUrl);
            dest.writeInt(vipLevel);
            dest.writeInt(newFlag);
            dest.writeInt(pinned);
            dest.writeString(templateId);
            dest.writeString(templateUrl);
            dest.writeString(productType);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<AlbumTemplateBean> CREATOR = new Creator<AlbumTemplateBean>() {
            @Override
            public AlbumTemplateBean createFromParcel(Parcel in) {
                return new AlbumTemplateBean(in);
            }

            @Override
            public AlbumTemplateBean[] newArray(int size) {
                return new AlbumTemplateBean[size];
            }
        };
    }

    /**
     * An article ("tuwen") template.
     */
    public static class ArticleTemplateBean implements BaseBean, Parcelable {
        /**
         * Unlike AlbumTemplateBean it has no new flag, url or product type; MainPageFragment opens
         * it with templateNo, cover and vipLevel.
         */
        @SerializedName("title")
        private String title;
        @SerializedName("coverurl")
        private String coverUrl;
        @SerializedName("viplevel")
        private int vipLevel;
        @SerializedName("templateno")
        private String templateNo;
        /**
         * The istop flag; any positive value means pinned.
         */
        @SerializedName("istop")
        private int pinned;

        public String getTitle() {
            return title;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public int getVipLevel() {
            return vipLevel;
        }

        public String getTemplateNo() {
            return templateNo;
        }

        public boolean isPinned() {
            return pinned > 0;
        }

        public ArticleTemplateBean() {
        }

        /**
         * Order: title, cover, vip level, template number, then the pinned flag, which comes last
         * here as it does in writeToParcel.
         */
        protected ArticleTemplateBean(Parcel in) {
            title = in.readString();
            coverUrl = in.readString();
            vipLevel = in.readInt();
            templateNo = in.readString();
            pinned = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(coverUrl);
            dest.writeInt(vipLevel);
            dest.writeString(templateNo);
            dest.writeInt(pinned);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ArticleTemplateBean> CREATOR = new Creator<ArticleTemplateBean>() {
            @Override
            public ArticleTemplateBean createFromParcel(Parcel in) {
                return new ArticleTemplateBean(in);
            }

            @Override
            public ArticleTemplateBean[] newArray(int size) {
                return new ArticleTemplateBean[size];
            }
        };
    }

    /**
     * A photo-frame product of the hot-products row.
     */
    public static class PhotoFrameBean implements BaseBean, Parcelable {
        @SerializedName("title")
        private String title;
        @SerializedName("coverurl")
        private String coverUrl;
        /**
         * Both ids are longs and 0 when their key is absent.
         */
        @SerializedName("productid")
        private long productId;
        @SerializedName("skuid")
        private long skuId;

        public String getTitle() {
            return title;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public long getProductId() {
            return productId;
        }

        public long getSkuId() {
            return skuId;
        }

        public PhotoFrameBean() {
        }

        /**
         * Order: title, cover, product id, sku id.
         */
        protected PhotoFrameBean(Parcel in) {
            title = in.readString();
            coverUrl = in.readString();
            productId = in.readLong();
            skuId = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(coverUrl);
            dest.writeLong(productId);
            dest.writeLong(skuId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PhotoFrameBean> CREATOR = new Creator<PhotoFrameBean>() {
            @Override
            public PhotoFrameBean createFromParcel(Parcel in) {
                return new PhotoFrameBean(in);
            }

            @Override
            public PhotoFrameBean[] newArray(int size) {
                return new PhotoFrameBean[size];
            }
        };
    }
}
