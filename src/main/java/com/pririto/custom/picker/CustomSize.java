package com.pririto.custom.picker;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririto.custom.define.App;

/**
 * A print size in pixels (the best size of the print at 300 dpi), and the check of a photo's
 * resolution against it.
 */
public class CustomSize implements Parcelable {
    /** The photo is below the size for a good print, but can be printed. */
    public static final int SIZE_LOW = 1;
    /** The photo is large enough. */
    public static final int SIZE_OK = 2;
    /** The photo is too small to print. */
    public static final int SIZE_TOO_SMALL = 3;
    /** The photo is too large to be processed. */
    public static final int SIZE_TOO_LARGE = 4;

    /** The longest side, in pixels, a photo may have. */
    private static final int MAX_SIDE = 16384;
    /** The most pixels a photo may have. */
    private static final long MAX_PIXELS = 100L * 1000 * 1000;

    public static final CustomSize DefaultSize = get(App.PrintSizeType.SIX_INCH);
    public static final CustomSize AlbumSize = new CustomSize(1200, 900);
    public static final CustomSize BookSize = new CustomSize(2400, 1800);
    public static final CustomSize CardSize = new CustomSize(1050, 600);
    public static final CustomSize ArticleSize = new CustomSize(1080, 720);
    public static final CustomSize CollageSize = new CustomSize(1200, 900);
    public static final CustomSize LomoSize = get(App.PrintSizeType.LOMO_THREE_INCH);

    private final int width;
    private final int height;

    public CustomSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected CustomSize(Parcel in) {
        width = in.readInt();
        height = in.readInt();
    }

    /** The best pixel size of a print size; DefaultSize's for null. */
    public static CustomSize get(App.PrintSizeType type) {
        if (type == null) {
            type = App.PrintSizeType.SIX_INCH;
        }
        return new CustomSize(type.getBestLongSide(), type.getBestShortSide());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Checks a photo of w x h pixels against this size, in either orientation: SIZE_OK when both
     * sides reach half the size (150 dpi), SIZE_LOW when they reach a quarter, SIZE_TOO_LARGE for
     * a photo too large to process, and SIZE_TOO_SMALL (also for an unknown size) otherwise.
     */
    public int calculateSizeType(int w, int h) {
        if (w <= 0 || h <= 0) {
            return SIZE_TOO_SMALL;
        }
        int longSide = Math.max(w, h);
        int shortSide = Math.min(w, h);
        if (longSide > MAX_SIDE || (long) w * h > MAX_PIXELS) {
            return SIZE_TOO_LARGE;
        }
        int bestLong = Math.max(width, height);
        int bestShort = Math.min(width, height);
        if (longSide * 2 >= bestLong && shortSide * 2 >= bestShort) {
            return SIZE_OK;
        }
        if (longSide * 4 >= bestLong && shortSide * 4 >= bestShort) {
            return SIZE_LOW;
        }
        return SIZE_TOO_SMALL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CustomSize> CREATOR = new Creator<CustomSize>() {
        @Override
        public CustomSize createFromParcel(Parcel in) {
            return new CustomSize(in);
        }

        @Override
        public CustomSize[] newArray(int size) {
            return new CustomSize[size];
        }
    };

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
