package com.pririto.custom.define;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.picker.CustomSize;

import java.util.UUID;

/**
 * A picked photo of an upload task: its file and size, how it is cropped, stamped and laid out on
 * the print, and its upload state. After an upload the server's answer fills pic, smallpic and
 * photoid.
 * <p>
 * Print layouts: 0 cut to fill the print, 1 fit with white margins, 2 cut, scaled and rotated to
 * the page (book and card pages), 3 the photo itself, only made smaller (album works).
 * Upload status: 0 new, 1 prepared, 2 uploaded, 3 file missing, 4 preparing failed, 5 sent as
 * it is.
 * <p>
 * Only the server's fields are read from JSON; the rest are transient to Gson but kept in a
 * Parcel.
 */
public class Asset implements Parcelable {
    public static final int LAYOUT_CLIP = 0;
    public static final int LAYOUT_BLANK = 1;
    public static final int LAYOUT_CLIP_SCALE_ROTATE = 2;
    public static final int LAYOUT_COMPRESS = 3;

    /** The upload state (see the class comment). */
    public transient int status;
    /** Picked in the picker. */
    public transient boolean isSeleted;
    /** The thumbnail to show while picking. */
    public transient Uri smallUri;

    private transient String file;
    private transient String width;
    private transient String height;
    private transient int srcWidth;
    private transient int srcHeight;
    private transient int orientation;
    private transient String date;
    private transient String dateStr;
    private transient boolean drawDate;
    private transient String mime;
    private transient boolean animate;
    private transient int printLayout = -1;
    private transient String index;
    private transient int tryNum;
    private transient String assetuuid = UUID.randomUUID().toString();
    private transient String appuuid;
    private transient Rect cropRect = new Rect();
    private transient CustomSize cropSize;

    @SerializedName("pic")
    private String pic;
    @SerializedName("smallpic")
    private String smallpic;
    @SerializedName("photoid")
    private String photoid;

    /**
     * A whole picture, such as an exported page: its pixel size is the size it is printed or
     * shown at (the upload rescales it to the file's), and it is sent whole.
     *
     * @param file   the picture's path
     * @param width  the width it is printed or shown at
     * @param height the height it is printed or shown at
     */
    public Asset(String file, int width, int height) {
        this.file = file;
        this.width = String.valueOf(width);
        this.height = String.valueOf(height);
        this.srcWidth = width;
        this.srcHeight = height;
        this.cropRect = new Rect(0, 0, width, height);
    }

    /**
     * A photo of the phone's gallery: its path, the day it was taken, its pixel size and EXIF
     * orientation.
     */
    public Asset(String file, String date, int width, int height, int orientation) {
        this.file = file;
        this.width = String.valueOf(width);
        this.height = String.valueOf(height);
        this.date = date;
        this.srcWidth = width;
        this.srcHeight = height;
        this.orientation = orientation;
    }

    /**
     * Whether the mime type is one that must be converted before it is sent (HEIC, HEIF, WebP).
     */
    public static boolean isHeicOrWebp(@Nullable String mime) {
        if (TextUtils.isEmpty(mime)) {
            return false;
        }
        String m = mime.toLowerCase();
        return m.contains("heic") || m.contains("heif") || m.contains("webp");
    }

    public boolean isHeicOrWebp() {
        return isHeicOrWebp(mime);
    }

    /** The photo's path. */
    public String file() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    private static int parse(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The long side of the size it is printed at. */
    public int getLongSide() {
        return Math.max(parse(width), parse(height));
    }

    /** The short side of the size it is printed at. */
    public int getShortSide() {
        return Math.min(parse(width), parse(height));
    }

    public int getSrcWidth() {
        return srcWidth;
    }

    public void setSrcWidth(int srcWidth) {
        this.srcWidth = srcWidth;
    }

    public int getSrcHeight() {
        return srcHeight;
    }

    public void setSrcHeight(int srcHeight) {
        this.srcHeight = srcHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /** The day the photo was taken, as the picker groups it. */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isDrawDate() {
        return drawDate;
    }

    public void setDrawDate(boolean drawDate) {
        this.drawDate = drawDate;
    }

    /** The date stamped on the print. */
    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    /**
     * Stamps the day the photo was taken when no other date was chosen.
     */
    public void updateDefaultDateStr() {
        if (TextUtils.isEmpty(dateStr) && !TextUtils.isEmpty(date)) {
            dateStr = date;
        }
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public int getPrintLayout() {
        return printLayout;
    }

    public void setPrintLayout(int printLayout) {
        this.printLayout = printLayout;
    }

    public boolean isClipMode() {
        return LAYOUT_CLIP == printLayout;
    }

    public boolean isBlankMode() {
        return LAYOUT_BLANK == printLayout;
    }

    public boolean isClipScaleRotateMode() {
        return LAYOUT_CLIP_SCALE_ROTATE == printLayout;
    }

    /**
     * Whether the photo is made into a new file before it is sent: every laid-out photo is;
     * one with no layout is sent as it is.
     */
    public boolean needProcess() {
        return printLayout >= 0;
    }

    /** The page of a book or card that the picture is. */
    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public int getTryNum() {
        return tryNum;
    }

    public void setTryNum(int tryNum) {
        this.tryNum = tryNum;
    }

    public String getAssetuuid() {
        return assetuuid;
    }

    public void setAssetuuid(String assetuuid) {
        this.assetuuid = assetuuid;
    }

    /** The uuid of the task the photo belongs to. */
    public String getAppuuid() {
        return appuuid;
    }

    public void setAppuuid(String appuuid) {
        this.appuuid = appuuid;
    }

    /** The part of the photo that is printed, in the photo's pixels; empty for all of it. */
    @NonNull
    public Rect getCropRect() {
        if (cropRect == null) {
            cropRect = new Rect();
        }
        return cropRect;
    }

    public void setCropRect(@Nullable Rect rect) {
        this.cropRect = rect == null ? new Rect() : new Rect(rect);
    }

    public int getCropRectLeft() {
        return getCropRect().left;
    }

    public int getCropRectTop() {
        return getCropRect().top;
    }

    public int getCropRectRight() {
        return getCropRect().right;
    }

    public int getCropRectBottom() {
        return getCropRect().bottom;
    }

    /** The print size the photo is cut to. */
    public CustomSize getCropSize() {
        return cropSize;
    }

    public void setCropSize(CustomSize cropSize) {
        this.cropSize = cropSize;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getSmallpic() {
        return smallpic;
    }

    public void setSmallpic(String smallpic) {
        this.smallpic = smallpic;
    }

    public String getPhotoid() {
        return photoid;
    }

    public void setPhotoid(String photoid) {
        this.photoid = photoid;
    }

    protected Asset(Parcel in) {
        status = in.readInt();
        isSeleted = in.readByte() != 0;
        smallUri = in.readParcelable(Uri.class.getClassLoader());
        file = in.readString();
        width = in.readString();
        height = in.readString();
        srcWidth = in.readInt();
        srcHeight = in.readInt();
        orientation = in.readInt();
        date = in.readString();
        dateStr = in.readString();
        drawDate = in.readByte() != 0;
        mime = in.readString();
        animate = in.readByte() != 0;
        printLayout = in.readInt();
        index = in.readString();
        tryNum = in.readInt();
        assetuuid = in.readString();
        appuuid = in.readString();
        cropRect = in.readParcelable(Rect.class.getClassLoader());
        cropSize = in.readParcelable(CustomSize.class.getClassLoader());
        pic = in.readString();
        smallpic = in.readString();
        photoid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeByte((byte) (isSeleted ? 1 : 0));
        dest.writeParcelable(smallUri, flags);
        dest.writeString(file);
        dest.writeString(width);
        dest.writeString(height);
        dest.writeInt(srcWidth);
        dest.writeInt(srcHeight);
        dest.writeInt(orientation);
        dest.writeString(date);
        dest.writeString(dateStr);
        dest.writeByte((byte) (drawDate ? 1 : 0));
        dest.writeString(mime);
        dest.writeByte((byte) (animate ? 1 : 0));
        dest.writeInt(printLayout);
        dest.writeString(index);
        dest.writeInt(tryNum);
        dest.writeString(assetuuid);
        dest.writeString(appuuid);
        dest.writeParcelable(cropRect, flags);
        dest.writeParcelable(cropSize, flags);
        dest.writeString(pic);
        dest.writeString(smallpic);
        dest.writeString(photoid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    /** Two photos are the same when they are the same file. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Asset)) return false;
        Asset other = (Asset) o;
        return file != null && file.equals(other.file);
    }

    @Override
    public int hashCode() {
        return file != null ? file.hashCode() : 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "Asset{" + assetuuid + ", " + file + ", status=" + status + '}';
    }
}
