/*
 * Models one user work as a data bean: Gson fills it from server JSON, with the @SerializedName
 * keys, and Android passes it between components as a Parcelable. Static helpers read a work
 * number's two-letter prefix to find its product type. getProductType prefers that prefix over the
 * stored productType field, and every instance type check is built on getProductType. The Parcel
 * constructor and writeToParcel share one fixed field order, and each must follow the other
 * exactly.
 */
package com.pririto.custom.define;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.social.AuthorBean;
import com.pririto.custom.social.GroupBean;

/**
 * Instances come from Gson, the Parcel constructor, copy() or the constructors plus setters.
 * Fields with no setter here, such as templateNo, skuId, editState, group and parentWorksNo, are
 * filled only from JSON or a parcel.
 */
public class WorksItem implements BaseBean,Parcelable {

    /**
     * 编号前缀，用于区分不同的产品类型，编号前缀对应的产品类型如下：
     <p>
     * 1. EW -> ecardwebsite。
     <p>
     * 2. EC -> ecard。
     <p>
     * 3. TW -> tuwen。
     <p>
     * 4. PB -> photobook。
     <p>
     * 5. AM -> musicalbum。
     <p>
     * 6. TA -> textalbum。
     <p>
     * 7. MV -> mvalbum。
     <p>
     * 8. NC -> namecard。
     */

    public final static Parcelable.Creator<WorksItem> CREATOR = new Parcelable.Creator<WorksItem>() {
        // The framework calls this to rebuild an item. It hands off to the protected Parcel
        // constructor, which reads fields in the same order writeToParcel wrote them.
        @Override
        public WorksItem createFromParcel(Parcel in) {
            return new WorksItem(in);
        }

        // Allocates an array of the requested length with every slot null, as the Creator contract
        // requires for typed array reads.
        @Override
        public WorksItem[] newArray(int size) {
            return new WorksItem[size];
        }
    };

    /**
     * Lint uses this annotation to check int values, but the permission field and setPermission
     * are not annotated. Nothing here limits permission to these five values, and permissionLabel
     * copes with any int.
     */
    @IntDef(value = {
            PermissionType.SHARE_VISIBLE, // 默认值，分享可见
            PermissionType.ENCRYPTED, // 加密
            PermissionType.VERIFIED, // 验证
            PermissionType.SELF_ONLY, // 仅自己可见
            PermissionType.PUBLIC, // 公开
    })
    public @interface PermissionType {
        // Zero is also Java's int default. An item built with new WorksItem(), or parsed from JSON
        // without a permission key, therefore reads as share-visible.
        int SHARE_VISIBLE = 0; // 默认值，分享可见
        int ENCRYPTED = 1; // 加密
        int VERIFIED = 2; // 验证
        int SELF_ONLY = 3; // 仅自己可见
        int PUBLIC = 4; // 公开
    }

    /**
     * Unlike PermissionType, this annotation is applied on setSocialState, so lint checks values
     * passed there. Gson and the Parcel constructor assign the field directly, so that check does
     * not cover them.
     */
    @IntDef(value = {
            SocialState.UNSET, // 默认值
            SocialState.COMMUNITY, // 社区
            SocialState.PENDING,
            SocialState.REVIEWING,
            SocialState.RECOMMENDED, // 社区推荐
    })
    public @interface SocialState {
        // UNSET is -1 so that a work outside the community differs from COMMUNITY (0). The
        // socialState field starts at UNSET. Gson builds instances with the public no-argument
        // constructor, so JSON without social_pub_state also leaves it at -1.
        int UNSET = -1; // 默认值
        int COMMUNITY = 0; // 社区
        int PENDING = 1;
        int REVIEWING = 2;
        int RECOMMENDED = 3; // 社区推荐
    }

    // 作品编号
    private String workno = "";
    // 标题
    private String title = "";
    // 作品简介
    @SerializedName("workdesc")
    private String desc;
    // 用于分享的标题
    private String sharetitle = "";
    // 用于分享的简介描述
    private String sharecontent;
    // 封面图地址
    private String coverpic = "";
    // 作品地址
    private String workurl = "";
    // 分享小图地址
    private String sharepic = "";
    // 照片数量
    private int photocount;
    // 创建时间
    private String createtime = "";
    // 浏览次数
    private int viewcount;
    // 展示地址
    private String shareurl = "";
    // 展示地址短地址
    @SerializedName("shareurl_mini")
    private String shareUrlMini;
    // 状态
    private int status;

    // 访问权限，见 PermissionType
    private int permission;
    /**
     * 产品类型
     */
    private String productType = "musicalbum";
    /**
     * 产品编号
     */
    private long productid;

    private int width, height;

    /**
     * Optional command payload that may be null. hasCmd treats a null object and an empty command
     * string the same way.
     */
    private CmdHelper.CmdDetail cmd;

    // 本地数据库标识
    private Long localDbKey;
    // 本地封面
    private String localCover;
    // 排序值
    private long sortkey;

    // 问
    private String question;
    // 答
    private String answer;
    // 评论次数（社区查阅）
    @SerializedName("commentcount")
    private int commentsCount;
    // 点赞次数（社区查阅）
    @SerializedName("likecount")
    private int likesCount;
    // 当前用户是否点赞（社区查阅）
    @SerializedName("likestatus")
    private int likeState;
    // 是否已删除（社区查阅）
    @SerializedName("isdel")
    private int isDelete;
    // 作者信息（社区查阅）
    @SerializedName("author")
    private AuthorBean author;
    //是否允许评论  1允许  0不允许
    @SerializedName("allowcomment")
    private int commentFlag;
    //是否允许打赏  1允许  0不允许
    @SerializedName("allowreward")
    private int donateFlag;
    //原图封面图地址
    @SerializedName("coverpic_orig")
    private String coverOriginPic;
    //原图封面图本地地址
    private String localOriginCover;
    //作品社区链接
    @SerializedName("socialurl")
    private String socialUrl;
    //社区状态，-1是未入社区
    @SerializedName("social_pub_state")
    private int socialState = SocialState.UNSET;
    //社区圈子
    @SerializedName("circle")
    private GroupBean group;
    //原作品编号
    @SerializedName("parent_workno")
    private String parentWorksNo;
    //分享小图短链接
    @SerializedName("sharepic_mini")
    private String sharePicMini;
    //模板no
    @SerializedName(value = "templateNo",alternate = "templateno")
    private String templateNo;
    //是否可编辑
    @SerializedName("can_edit")
    private int editState;
    //sku的id
    @SerializedName("skuid")
    private long skuId;
    //skuStr
    @SerializedName("skustr")
    private String skuStr;
    //分享总次数
    @SerializedName("sharecount")
    private long shareCount;
    //是否允许图片预览  1允许  0不允许
    @SerializedName("allowviewphoto")
    private int imagePreviewFlag;
    //封面oss地址
    private String coverOssKey;
    //原图封面oss地址
    private String coverOrigOssKey;
    //作品key
    private String workKey;

    public WorksItem() {

    }

    /**
     * Uses the work number as the title too. The productType field keeps its musicalbum default,
     * but getProductType already reports the type read from the number's prefix.
     */
    public WorksItem(String workNo) {
        this.workno = workNo;
        this.title = workNo;
    }

    /**
     * SHARE_VISIBLE has no case of its own. Like any value outside 1 to 4, for example -1 or 7, it
     * falls through to the default share-visible label.
     */
    public static String permissionLabel(int permission) {
        switch (permission) {
            case PermissionType.PUBLIC:
                return "公开";
            case PermissionType.SELF_ONLY:
                return "仅自己可见";
            case PermissionType.VERIFIED:
                return "验证";
            case PermissionType.ENCRYPTED:
                return "加密";
        }
        return "分享可见";
    }

    /**
     * Upper-cases the first two characters before matching, so pb0012 gives photobook and AM0001
     * gives musicalbum. Null input, empty input, one-character input and an unknown prefix such as
     * ZZ9 all give null rather than a default, so callers can tell an unknown type from a real
     * one.
     */
    public static String productTypeFromWorkno(String no) {
        if (TextUtils.isEmpty(no) || no.length() < 2) {
            return null;
        }
        switch (no.substring(0, 2).toUpperCase()) {
            case "EW":
                return "ecardwebsite";
            case "EC":
                return "ecard";
            case "NC":
                return "namecard";
            case "PB":
                return "photobook";
            case "TW":
                return "tuwen";
            case "MV":
                return "mvalbum";
            case "TA":
                return "textalbum";
            case "AM":
                return "musicalbum";
            default:
                return null;

        }
    }

    /**
     * Each isXxxNo helper calls equals on a fixed literal with productTypeFromWorkno's result as
     * the argument. A null result from a short or unknown number therefore gives false without a
     * null check.
     */
    public static boolean isMusicAlbumNo(String no) {
        return "musicalbum".equals(productTypeFromWorkno(no));
    }
    public static boolean isTuwenNo(String no) {
        return "tuwen".equals(productTypeFromWorkno(no));
    }
    public static boolean isPhotobookNo(String no) {
        return "photobook".equals(productTypeFromWorkno(no));
    }
    public static boolean isEcardNo(String no) {
        return "ecard".equals(productTypeFromWorkno(no));
    }
    public static boolean isEcardWebsiteNo(String no) {
        return "ecardwebsite".equals(productTypeFromWorkno(no));
    }
    public static boolean isMvAlbumNo(String no) {
        return "mvalbum".equals(productTypeFromWorkno(no));
    }
    /**
     * Unlike isPublishableNo, there is no empty-string guard here. The input goes straight to the
     * AppConstants checks.
     */
    public static boolean isPrintableNo(String no) {
        // Short-circuit OR: a later AppConstants check runs only if the earlier ones reject the
        // string. isTextualType passes the resolved product type here, not a work number.
        return AppConstants.isMusicAlbumType(no)
                || AppConstants.isMvAlbumType(no)
                || AppConstants.isTextAlbumType(no);
    }

    public static boolean isPublishableNo(String no) {
        // Empty or null input is rejected before any AppConstants check runs.
        if (TextUtils.isEmpty(no)) {
            return false;
        }
        // Runs the same three checks as isPrintableNo plus the tuwen check, after the empty guard
        // above.
        return AppConstants.isTuwenType(no)
                || AppConstants.isMusicAlbumType(no)
                || AppConstants.isTextAlbumType(no)
                || AppConstants.isMvAlbumType(no);
    }
    /**
     * Works like the other prefix helpers: true only when the number starts with TA, in any letter
     * case.
     */
    public static boolean isTextAlbumNo(String no) {
        return "textalbum".equals(productTypeFromWorkno(no));
    }

    // 作品编号
    public String getWorkno() {
        return workno;
    }

    public void setWorkno(String workno) {
        this.workno = workno;
    }

    // 标题
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // 用于分享的标题
    public String getSharetitle() {
        return sharetitle;
    }

    public void setSharetitle(String sharetitle) {
        this.sharetitle = sharetitle;
    }

    // 用于分享的简介描述
    public String getSharecontent() {
        return sharecontent;
    }

    public void setSharecontent(String sharecontent) {
        this.sharecontent = sharecontent;
    }

    // 封面图地址
    public String getCoverpic() {
        return coverpic;
    }

    public void setCoverpic(String coverpic) {
        this.coverpic = coverpic;
    }

    // 作品地址
    public String getWorkurl() {
        return workurl;
    }

    public void setWorkurl(String workurl) {
        this.workurl = workurl;
    }

    // 分享小图地址
    public String getSharepic() {
        return sharepic;
    }

    public void setSharepic(String sharepic) {
        this.sharepic = sharepic;
    }

    // 照片数量
    public int getPhotocount() {
        return photocount;
    }

    public void setPhotocount(int photocount) {
        this.photocount = photocount;
    }

    // 创建时间
    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    // 浏览次数
    public int getViewcount() {
        return viewcount;
    }

    public void setViewcount(int viewcount) {
        this.viewcount = viewcount;
    }

    // 展示地址
    public String getShareurl() {
        return shareurl;
    }

    public void setShareurl(String shareurl) {
        this.shareurl = shareurl;
    }

    public String getShareUrlMini() {
        return shareUrlMini;
    }

    public void setShareUrlMini(String shareUrlMini) {
        this.shareUrlMini = shareUrlMini;
    }

    // 状态
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    // 访问权限，见 PermissionType
    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    /**
     * Label for this item's own permission value, built by the static permissionLabel.
     */
    public String getPermissionLabel(){
        return permissionLabel(permission);
    }

    // 优先按作品编号前缀判断产品类型
    public String getProductType() {
        // The prefix wins over the stored field: with workno TW0001 and productType musicalbum,
        // this returns tuwen. The stored field is returned only when workno is empty or has no
        // known prefix, and it may be null if a setter or parcel put null there. This method never
        // updates the field; refreshProductType does.
        if (!TextUtils.isEmpty(workno)) {
            String productType = productTypeFromWorkno(workno);
            if (!TextUtils.isEmpty(productType)) {
                return productType;
            }
        }
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /**
     * 产品编号
     */
    public long getProductid() {
        return productid;
    }

    public void setProductid(long productid) {
        this.productid = productid;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public CmdHelper.CmdDetail getCmd() {
        return cmd;
    }

    public void setCmd(CmdHelper.CmdDetail cmd) {
        this.cmd = cmd;
    }

    /**
     * Needs both a non-null cmd and a non-empty command string. An object whose command is empty
     * counts as having no command.
     */
    public boolean hasCmd() {
        return getCmd() != null && !TextUtils.isEmpty(getCmd().command);
    }

    public Long getLocalDbKey() {
        return localDbKey;
    }

    public void setLocalDbKey(Long localDbKey) {
        this.localDbKey = localDbKey;
    }

    public String getLocalCover() {
        return localCover;
    }

    public void setLocalCover(String localCover) {
        this.localCover = localCover;
    }

    public long getSortkey() {
        return sortkey;
    }

    public void setSortkey(long sortkey) {
        this.sortkey = sortkey;
    }

    // 问
    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    // 答
    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    // 评论次数（社区查阅）
    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    // 点赞次数（社区查阅）
    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    // 当前用户是否点赞（社区查阅）
    public void setLikeState(int likeState) {
        this.likeState = likeState;
    }

    /**
     * Any positive likestatus counts as liked. Zero and negative values do not.
     */
    public boolean isLiked() {
        return likeState > 0;
    }

    //是否已删除（社区查阅）
    public boolean isDeleted() {
        // Same positive-means-true rule. The raw isDelete value has a setter but no getter.
        return isDelete > 0;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    // 作者信息（社区查阅）
    public AuthorBean getAuthor() {
        return author;
    }

    public String getAuthorName() {
        // Each author accessor returns an empty string when author is null, so callers need no
        // null check. Otherwise AuthorBean's own getter supplies the value.
        return author == null ? "" : author.getNickname();
    }

    public String getAuthorAvatar() {
        return author == null ? "" : author.getAvatar();
    }

    public String getAuthorSignature() {
        return author == null ? "" : author.getSignature();
    }

    public String getAuthorTitle() {
        return author == null ? "" : author.getTitle();
    }

    // 是否是MV相册作品
    public boolean isAlbumType() {
        // Despite the name, this tests the type with AppConstants.isMvAlbumType.
        return AppConstants.isMvAlbumType(getProductType());
    }

    public boolean isCardType() {
        // Tests the type with AppConstants.isPhotobookType.
        return AppConstants.isPhotobookType(getProductType());
    }

    // 是否为可打印类型作品
    public boolean isTextualType() {
        // Passes the resolved product type, not the work number, to isPrintableNo. The
        // AppConstants checks therefore receive whatever getProductType returns.
        return isPrintableNo(getProductType());
    }

    // 是否是文字相册作品
    public boolean isPhotoType() {
        // Tests the type with AppConstants.isTextAlbumType.
        return AppConstants.isTextAlbumType(getProductType());
    }

    // 是否是音乐相册作品
    public boolean isEcardType() {
        // Tests the type with AppConstants.isMusicAlbumType.
        return AppConstants.isMusicAlbumType(getProductType());
    }

    // 是否为可公开发表类型作品
    public boolean isPublishableType() {
        // Works like isTextualType but goes through isPublishableNo. A null or empty resolved type
        // returns false before any AppConstants check runs.
        return isPublishableNo(getProductType());
    }

    public boolean isPrintable() {
        // ORs four instance checks: isTuwenType, isMusicAlbumType, isMvAlbumType and
        // isTextAlbumType from AppConstants. Each applies to getProductType, which is recomputed
        // on every call.
        return isPrintType()
                || isEcardType()
                || isAlbumType()
                || isPhotoType();
    }

    // 是否是图文作品
    public boolean isPrintType() {
        // Tests the type with AppConstants.isTuwenType.
        return AppConstants.isTuwenType(getProductType());
    }

    //是否允许评论  1允许   0不允许
    public int getCommentFlag() {
        return commentFlag;
    }

    public boolean isCommentable() {
        // Server flags use 1 for allowed and 0 for not allowed. The test is greater than zero, so
        // any positive value also counts as allowed.
        return commentFlag > 0;
    }

    //模板no
    public String getTemplateNo() {
        return templateNo;
    }

    //是否可编辑
    public boolean isEditable() {
        // A positive can_edit means editable. There is no setter, so the value changes only
        // through JSON, a parcel or copy.
        return editState > 0;
    }

    public int getEditState() {
        return editState;
    }

    public long getSkuId() {
        return skuId;
    }

    public String getSkuStr() {
        return skuStr;
    }

    public void setSkuStr(String skuStr) {
        this.skuStr = skuStr;
    }

    //分享总次数
    public long getShareCount() {
        return shareCount;
    }

    public void setShareCount(long shareCount) {
        this.shareCount = shareCount;
    }

    //是否允许图片预览  1允许  0不允许
    public int getImagePreviewFlag() {
        return imagePreviewFlag;
    }

    public void setImagePreviewFlag(int imagePreviewFlag) {
        this.imagePreviewFlag = imagePreviewFlag;
    }

    public boolean isImagePreviewable() {
        // Same greater-than-zero rule as isCommentable, applied to allowviewphoto.
        return imagePreviewFlag > 0;
    }

    //是否允许打赏  1允许  0不允许
    public int getDonateFlag() {
        return donateFlag;
    }

    public boolean isDonatable() {
        // Same greater-than-zero rule, applied to allowreward.
        return donateFlag > 0;
    }

    //原图封面图地址
    public String getCoverOriginPic() {
        return coverOriginPic;
    }

    public void setCoverOriginPic(String coverOriginPic) {
        this.coverOriginPic = coverOriginPic;
    }

    //原图封面图本地地址
    public String getLocalOriginCover() {
        return localOriginCover;
    }

    public void setLocalOriginCover(String localOriginCover) {
        this.localOriginCover = localOriginCover;
    }

    //作品社区链接
    public String getSocialUrl() {
        return socialUrl;
    }

    public void setSocialUrl(String socialUrl) {
        this.socialUrl = socialUrl;
    }

    //作品社区状态，-1是未入社区
    public int getSocialState() {
        return socialState;
    }

    public String getSocialLabel() {
        // Only RECOMMENDED and COMMUNITY have labels. UNSET, PENDING, REVIEWING and any other
        // value give an empty string.
        if (SocialState.RECOMMENDED == socialState) {
            return "社区推荐";
        } else if (SocialState.COMMUNITY == socialState) {
            return "社区";
        }

        return "";
    }

    public void setSocialState(@SocialState int socialState) {
        this.socialState = socialState;
    }

    public boolean isSocialPending() {
        // True only for UNSET (-1) and PENDING (1). COMMUNITY, REVIEWING and RECOMMENDED all count
        // as not pending.
        return SocialState.UNSET == socialState
                || SocialState.PENDING == socialState;
    }

    public GroupBean getGroup() {
        return group;
    }

    public long getGroupId() {
        // Returns 0L when no group is set, so 0 stands for "no group".
        return group == null ? 0L : group.getId();
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getParentWorksNo() {
        return parentWorksNo;
    }

    public void setAuthor(AuthorBean author) {
        this.author = author;
    }

    public String getSharePicMini() {
        return sharePicMini;
    }

    public String getCoverOrigOssKey() {
        return coverOrigOssKey;
    }

    public void setCoverOrigOssKey(String coverOrigOssKey) {
        this.coverOrigOssKey = coverOrigOssKey;
    }

    public void setCommentFlag(int commentFlag) {
        this.commentFlag = commentFlag;
    }

    public void setDonateFlag(int donateFlag) {
        this.donateFlag = donateFlag;
    }

    public void setSharePicMini(String sharePicMini) {
        this.sharePicMini = sharePicMini;
    }

    public String getCoverOssKey() {
        return coverOssKey;
    }

    public void setCoverOssKey(String coverOssKey) {
        this.coverOssKey = coverOssKey;
    }

    public String getWorkKey() {
        return workKey;
    }

    public void setWorkKey(String workKey) {
        this.workKey = workKey;
    }

    public void refreshProductType(){
        // Writes the prefix-derived type into the field. This matters because Gson and
        // writeToParcel serialize the raw field, not getProductType's result. An unknown or
        // too-short number leaves the current value as it is instead of clearing it.
        String productType = productTypeFromWorkno(workno);
        if(productType == null){
            return;
        }
        this.productType = productType;
    }

    // 通过Gson序列化实现深拷贝
    public WorksItem copy() {
        // Round-trips through JSON with two new Gson instances, so nested author, group and cmd
        // objects come back as new objects. Fields without @SerializedName are written and read
        // under their Java names, so coverOssKey, coverOrigOssKey and skuStr are included, even
        // though the parcel omits them.
        return new Gson().fromJson(new Gson().toJson(this), WorksItem.class);
    }

    /**
     * Reads fields by position, so this sequence must match writeToParcel line for line. Adding,
     * removing or reordering a field on only one side shifts every later read and corrupts the
     * item. coverOssKey, coverOrigOssKey and skuStr are not in the layout and stay null here.
     */
    protected WorksItem(Parcel in) {
        workno = in.readString();
        title = in.readString();
        desc = in.readString();
        sharetitle = in.readString();
        sharecontent = in.readString();
        coverpic = in.readString();
        workurl = in.readString();
        sharepic = in.readString();
        photocount = in.readInt();
        createtime = in.readString();
        viewcount = in.readInt();
        shareurl = in.readString();
        shareUrlMini = in.readString();
        status = in.readInt();
        permission = in.readInt();
        productType = in.readString();
        productid = in.readLong();
        width = in.readInt();
        height = in.readInt();
        // readParcelable returns null when null was written, so a missing cmd, author or group
        // survives the round trip. The class loader lets the framework find each concrete Creator.
        cmd = in.readParcelable(CmdHelper.CmdDetail.class.getClassLoader());
        // localDbKey is a boxed Long that may be null. It therefore goes through writeValue and
        // readValue, which tag the value's type, because readLong cannot represent null.
        localDbKey = (Long) in.readValue(Long.class.getClassLoader());
        localCover = in.readString();
        sortkey = in.readLong();
        question = in.readString();
        answer = in.readString();
        commentsCount = in.readInt();
        likesCount = in.readInt();
        likeState = in.readInt();
        isDelete = in.readInt();
        author = in.readParcelable(AuthorBean.class.getClassLoader());
        commentFlag = in.readInt();
        donateFlag = in.readInt();
        coverOriginPic = in.readString();
        localOriginCover = in.readString();
        socialUrl = in.readString();
        // socialState comes back exactly as written, so an UNSET item stays -1 and does not fall
        // to the int default 0.
        socialState = in.readInt();
        group = in.readParcelable(GroupBean.class.getClassLoader());
        parentWorksNo = in.readString();
        sharePicMini = in.readString();
        templateNo = in.readString();
        editState = in.readInt();
        skuId = in.readLong();
        shareCount = in.readLong();
        imagePreviewFlag = in.readInt();
        workKey = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0, declaring no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the exact order the Parcel constructor reads. When adding a field, put it at
        // the same position in both methods.
        dest.writeString(workno);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(sharetitle);
        dest.writeString(sharecontent);
        dest.writeString(coverpic);
        dest.writeString(workurl);
        dest.writeString(sharepic);
        dest.writeInt(photocount);
        dest.writeString(createtime);
        dest.writeInt(viewcount);
        dest.writeString(shareurl);
        dest.writeString(shareUrlMini);
        dest.writeInt(status);
        dest.writeInt(permission);
        dest.writeString(productType);
        dest.writeLong(productid);
        dest.writeInt(width);
        dest.writeInt(height);
        // flags are passed on so that nested parcelables see the same write context, for example
        // PARCELABLE_WRITE_RETURN_VALUE.
        dest.writeParcelable(cmd, flags);
        dest.writeValue(localDbKey);
        dest.writeString(localCover);
        dest.writeLong(sortkey);
        dest.writeString(question);
        dest.writeString(answer);
        dest.writeInt(commentsCount);
        dest.writeInt(likesCount);
        dest.writeInt(likeState);
        dest.writeInt(isDelete);
        dest.writeParcelable(author, flags);
        dest.writeInt(commentFlag);
        dest.writeInt(donateFlag);
        dest.writeString(coverOriginPic);
        dest.writeString(localOriginCover);
        dest.writeString(socialUrl);
        dest.writeInt(socialState);
        dest.writeParcelable(group, flags);
        dest.writeString(parentWorksNo);
        dest.writeString(sharePicMini);
        dest.writeString(templateNo);
        dest.writeInt(editState);
        dest.writeLong(skuId);
        dest.writeLong(shareCount);
        dest.writeInt(imagePreviewFlag);
        dest.writeString(workKey);
    }

}
