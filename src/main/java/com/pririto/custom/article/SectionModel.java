/*
 * Holds one editable section of an article draft and carries it between the server's form, the
 * device database and parcels. The ArticleSection constructor takes the text and image from a
 * server section and, when present, its location and video, parsing the coordinate strings
 * leniently. The copy constructor and the all-fields constructor set every field directly, and
 * writeToParcel with the Parcel constructor move the same fields in one fixed order. isVideo,
 * isCollage and isLocation tell the section's kind by which fields are filled, and isSameContent
 * compares only the text and its style.
 */
package com.pririto.custom.article;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririto.custom.util.AppUtils;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;

/**
 * One section of an article draft as it is edited and kept on the device (greenDAO entity, table
 * SECTION_MODEL). A section holds text and at most one image, video or location.
 * <p>
 * key is the section's own id, made when the section is created and kept through copies, the
 * database and parcels; id is the database row id. articleId is the row id of the draft it belongs
 * to (column PARENT_KEY).
 * <p>
 * uploadStatus: 0 not sent, 2 uploaded, -1 failed. invalid: 1 when its local file is missing.
 */
@Entity
public class SectionModel implements Parcelable {

    /**
     * A boxed Long, so it stays null until the section is inserted and the database assigns a row
     * id.
     */
    @Id(autoincrement = true)
    private Long id;

    /**
     * Given a fresh value by the no-argument constructor; the all-fields and Parcel constructors
     * do not call it, so there key is exactly what they receive.
     */
    private String key;

    /**
     * Queries written against the column must use PARENT_KEY, not the field name.
     */
    @Property(nameInDb = "PARENT_KEY")
    private long articleId;

    private String workNo;

    private int sortIndex;

    private String text;
    private int textStyle;
    private int textSize;
    private int textColor;

    /**
     * Server photo id once the image is uploaded; 0 until then.
     */
    private long photoId;
    /**
     * Server small picture of the image.
     */
    private String smallPic;
    /**
     * Server address of the original image.
     */
    private String imageUri;
    /**
     * Local image file.
     */
    private String imagePath;
    /**
     * Resized copy of the local image in the article's cache.
     */
    private String cachePath;

    private int uploadStatus;
    private int invalid;

    private String videoPath;
    private String videoUrl;
    private String videoThumbPath;
    private String videoThumbUrl;
    private int videoThirdType;

    /**
     * Both stay 0.0 when a server value is missing or unreadable; isLocation counts a section as a
     * location when either one is non-zero.
     */
    private double latitude;
    private double longitude;
    private String locationName;
    private String address;
    private String locationPicPath;
    private String locationPicUrl;
    private String locationOssKey;

    /**
     * Local file of the collage picture.
     */
    private String collagePath;
    /**
     * Server address of the collage picture.
     */
    private String collageUrl;

    /**
     * Every constructor that starts with this() gets a new key here; the copy constructor then
     * overwrites it when it has a source.
     */
    public SectionModel() {
        key = AppUtils.newUuid();
    }

    /**
     * A section of a work as the server sends it.
     */
    public SectionModel(@NonNull ArticleSection section) {
        // Calling this() first gives a section built from server data its own new key, while id
        // stays null and articleId 0 until the caller sets them.
        this();
        text = section.getText();
        photoId = section.getImgId();
        smallPic = section.getImgUrl();
        imageUri = section.getOrigImgUrl();
        // Location fields are only touched when the server section has one; for example lat "31.2"
        // becomes 31.2, while lat "abc" becomes 0.0.
        ReqSyncWork.Location loc = section.getLoc();
        if (loc != null) {
            latitude = parseDouble(loc.lat);
            longitude = parseDouble(loc.lng);
            locationName = loc.name;
            address = loc.addr;
            locationPicUrl = loc.pic;
        }
        // Only server addresses are set here, so videoPath stays null, yet isVideo is true through
        // videoUrl.
        ReqSyncWork.Video video = section.getVideo();
        if (video != null) {
            videoUrl = video.url;
            videoThumbUrl = video.pic;
            videoThirdType = video.thirdtype;
        }
    }

    /**
     * An image section at the given place.
     */
    public SectionModel(String imagePath, int sortIndex, String text) {
        // photoId and uploadStatus keep their default 0, so this image section reads as not yet
        // sent.
        this();
        this.imagePath = imagePath;
        this.sortIndex = sortIndex;
        this.text = text;
    }

    /**
     * A copy of every field, ids included. A null section gives a new empty one.
     */
    public SectionModel(SectionModel other) {
        // For a null source this() has already given the new section a fresh key, so it is a valid
        // empty section.
        this();
        if (other == null) {
            return;
        }
        // The id and key are copied as well, so the copy refers to the same database row and the
        // same section as its source.
        id = other.id;
        key = other.key;
        articleId = other.articleId;
        workNo = other.workNo;
        sortIndex = other.sortIndex;
        text = other.text;
        textStyle = other.textStyle;
        textSize = other.textSize;
        textColor = other.textColor;
        photoId = other.photoId;
        smallPic = other.smallPic;
        imageUri = other.imageUri;
        imagePath = other.imagePath;
        cachePath = other.cachePath;
        uploadStatus = other.uploadStatus;
        invalid = other.invalid;
        videoPath = other.videoPath;
        videoUrl = other.videoUrl;
        videoThumbPath = other.videoThumbPath;
        videoThumbUrl = other.videoThumbUrl;
        videoThirdType = other.videoThirdType;
        latitude = other.latitude;
        longitude = other.longitude;
        locationName = other.locationName;
        address = other.address;
        locationPicPath = other.locationPicPath;
        locationPicUrl = other.locationPicUrl;
        locationOssKey = other.locationOssKey;
        collagePath = other.collagePath;
        collageUrl = other.collageUrl;
    }

    public SectionModel(Long id, String key, long articleId, String workNo, int sortIndex, String text,
                        int textStyle, int textSize, int textColor, long photoId, String smallPic,
                        String imageUri, String imagePath, String cachePath, int uploadStatus, int invalid,
                        String videoPath, String videoUrl, String videoThumbPath, String videoThumbUrl,
                        int videoThirdType, double latitude, double longitude, String locationName,
                        String address, String locationPicPath, String locationPicUrl, String locationOssKey,
                        String collagePath, String collageUrl) {
        // No call to this() here, so no key is generated; a null key argument stays null.
        this.id = id;
        this.key = key;
        this.articleId = articleId;
        this.workNo = workNo;
        this.sortIndex = sortIndex;
        this.text = text;
        this.textStyle = textStyle;
        this.textSize = textSize;
        this.textColor = textColor;
        this.photoId = photoId;
        this.smallPic = smallPic;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.cachePath = cachePath;
        this.uploadStatus = uploadStatus;
        this.invalid = invalid;
        this.videoPath = videoPath;
        this.videoUrl = videoUrl;
        this.videoThumbPath = videoThumbPath;
        this.videoThumbUrl = videoThumbUrl;
        this.videoThirdType = videoThirdType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationName = locationName;
        this.address = address;
        this.locationPicPath = locationPicPath;
        this.locationPicUrl = locationPicUrl;
        this.locationOssKey = locationOssKey;
        this.collagePath = collagePath;
        this.collageUrl = collageUrl;
    }

    /**
     * Null or empty input gives 0.0, surrounding spaces are dropped, and badly formed text gives
     * 0.0 instead of an exception; for example " 31.5 " gives 31.5 and "n/a" gives 0.0.
     */
    private static double parseDouble(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public boolean isVideo() {
        // A local file or a server address is each enough to make the section a video.
        return !TextUtils.isEmpty(videoPath) || !TextUtils.isEmpty(videoUrl);
    }

    public boolean isCollage() {
        return !TextUtils.isEmpty(collagePath) || !TextUtils.isEmpty(collageUrl);
    }

    public boolean isLocation() {
        // Example: no name, latitude 0.0 and longitude 116.4 gives true; a section with no name at
        // exactly 0.0, 0.0 reads as no location.
        return !TextUtils.isEmpty(locationName) || latitude != 0.0 || longitude != 0.0;
    }

    /**
     * Whether the text and its style equal those of the other section.
     */
    public boolean isSameContent(SectionModel other) {
        // A null section never matches.
        if (other == null) {
            return false;
        }
        // TextUtils.equals treats two null texts as equal; images, video, location and collage are
        // not compared.
        return TextUtils.equals(text, other.text) && textStyle == other.textStyle
                && textSize == other.textSize && textColor == other.textColor;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public String getWorkNo() {
        return workNo;
    }

    public void setWorkNo(String workNo) {
        this.workNo = workNo;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public String getSmallPic() {
        return smallPic;
    }

    public void setSmallPic(String smallPic) {
        this.smallPic = smallPic;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public int getInvalid() {
        return invalid;
    }

    public void setInvalid(int invalid) {
        this.invalid = invalid;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoThumbPath() {
        return videoThumbPath;
    }

    public void setVideoThumbPath(String videoThumbPath) {
        this.videoThumbPath = videoThumbPath;
    }

    public String getVideoThumbUrl() {
        return videoThumbUrl;
    }

    public void setVideoThumbUrl(String videoThumbUrl) {
        this.videoThumbUrl = videoThumbUrl;
    }

    public int getVideoThirdType() {
        return videoThirdType;
    }

    public void setVideoThirdType(int videoThirdType) {
        this.videoThirdType = videoThirdType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocationPicPath() {
        return locationPicPath;
    }

    public void setLocationPicPath(String locationPicPath) {
        this.locationPicPath = locationPicPath;
    }

    public String getLocationPicUrl() {
        return locationPicUrl;
    }

    public void setLocationPicUrl(String locationPicUrl) {
        this.locationPicUrl = locationPicUrl;
    }

    public String getLocationOssKey() {
        return locationOssKey;
    }

    public void setLocationOssKey(String locationOssKey) {
        this.locationOssKey = locationOssKey;
    }

    public String getCollagePath() {
        return collagePath;
    }

    public void setCollagePath(String collagePath) {
        this.collagePath = collagePath;
    }

    public String getCollageUrl() {
        return collageUrl;
    }

    public void setCollageUrl(String collageUrl) {
        this.collageUrl = collageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match SectionModel(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records whether id is null, which the matching readValue relies on to give
        // back null or the Long.
        dest.writeValue(id);
        dest.writeString(key);
        // Each field is written once in this order; a new field must go in at the same place here
        // and in SectionModel(Parcel), or every later field reads the wrong bytes.
        dest.writeLong(articleId);
        dest.writeString(workNo);
        dest.writeInt(sortIndex);
        dest.writeString(text);
        dest.writeInt(textStyle);
        dest.writeInt(textSize);
        dest.writeInt(textColor);
        dest.writeLong(photoId);
        dest.writeString(smallPic);
        dest.writeString(imageUri);
        dest.writeString(imagePath);
        dest.writeString(cachePath);
        dest.writeInt(uploadStatus);
        dest.writeInt(invalid);
        dest.writeString(videoPath);
        dest.writeString(videoUrl);
        dest.writeString(videoThumbPath);
        dest.writeString(videoThumbUrl);
        dest.writeInt(videoThirdType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(locationName);
        dest.writeString(address);
        dest.writeString(locationPicPath);
        dest.writeString(locationPicUrl);
        dest.writeString(locationOssKey);
        dest.writeString(collagePath);
        dest.writeString(collageUrl);
    }

    /**
     * This constructor does not call this(), so the key comes from the parcel and the section
     * keeps the sender's key.
     */
    protected SectionModel(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        key = in.readString();
        articleId = in.readLong();
        workNo = in.readString();
        sortIndex = in.readInt();
        text = in.readString();
        textStyle = in.readInt();
        textSize = in.readInt();
        textColor = in.readInt();
        photoId = in.readLong();
        smallPic = in.readString();
        imageUri = in.readString();
        imagePath = in.readString();
        cachePath = in.readString();
        uploadStatus = in.readInt();
        invalid = in.readInt();
        videoPath = in.readString();
        videoUrl = in.readString();
        videoThumbPath = in.readString();
        videoThumbUrl = in.readString();
        videoThirdType = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        locationName = in.readString();
        address = in.readString();
        locationPicPath = in.readString();
        locationPicUrl = in.readString();
        locationOssKey = in.readString();
        collagePath = in.readString();
        collageUrl = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild sections and arrays of them from a parcel.
     */
    public static final Creator<SectionModel> CREATOR = new Creator<SectionModel>() {
        @Override
        public SectionModel createFromParcel(Parcel source) {
            return new SectionModel(source);
        }

        @Override
        public SectionModel[] newArray(int size) {
            return new SectionModel[size];
        }
    };
}
