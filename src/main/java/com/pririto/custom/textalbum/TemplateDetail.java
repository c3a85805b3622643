/*
 * Carries one template's settings as Gson reads them and passes them between screens through a
 * hand-written Parcel format. The scalar fields go first in a fixed order. The page list is then
 * flattened into counts: a page count, and for each page a line count followed by each line's
 * character limit, with -1 standing for a null list. The reading constructor rebuilds Page and
 * LinesBean objects from those counts, so the two methods must change together.
 */
package com.pririto.custom.textalbum;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A text album template (TemplateInfo): its number and default content (templateData, the JSON of
 * a TextAlbumContent), the membership rank and ad it needs, how many photos it takes and the line
 * limits of its pages. A solid template has page background images; the others only colours.
 */
public class TemplateDetail implements BaseBean, Parcelable {
    @SerializedName("templateno")
    private String templateNo;
    @SerializedName("templatedata")
    private String templateData;
    @SerializedName("viplevel")
    private int vipLevel;
    @SerializedName("admode")
    private int adLevel;
    @SerializedName("issolid")
    private int solid;
    @SerializedName("needphoto")
    private int pickPhotos;
    /**
     * minCount, maxCount and vipMaxCount are kept exactly as sent; this class neither checks nor
     * adjusts them.
     */
    @SerializedName("mincount")
    private int minCount;
    @SerializedName("maxcount")
    private int maxCount;
    @SerializedName("vipmaxcount")
    private int vipMaxCount;
    @SerializedName("bgcount")
    private int backgroundCount;
    /**
     * Null when the JSON has no pages; the Parcel code keeps that case apart from an empty list.
     */
    @SerializedName("pages")
    private List<Page> pages;

    public String getTemplateNo() {
        return templateNo;
    }

    public String getTemplateData() {
        return templateData;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public int getAdLevel() {
        return adLevel;
    }

    public boolean isSolid() {
        return solid > 0;
    }

    /**
     * Whether the pages' backgrounds are photos the user picks first.
     */
    public boolean needPickPhotos() {
        return pickPhotos > 0;
    }

    public int getMinCount() {
        return minCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getVipMaxCount() {
        return vipMaxCount;
    }

    /**
     * How many backgrounds a page can choose from; 0 = the background cannot be changed.
     */
    public int getBackgroundCount() {
        return backgroundCount;
    }

    public List<Page> getPages() {
        return pages;
    }

    /**
     * The line limits of one page of the template.
     */
    public static class Page implements BaseBean {
        @SerializedName("lines")
        private List<LinesBean> lines;

        public List<LinesBean> getLines() {
            return lines;
        }
    }

    public static class LinesBean implements BaseBean {
        /** The most characters the line takes; 0 = no limit. */
        @SerializedName("maxcount")
        private int maxCount;

        public int getMaxCount() {
            return maxCount;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match TemplateDetail(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateNo);
        dest.writeString(templateData);
        dest.writeInt(vipLevel);
        dest.writeInt(adLevel);
        dest.writeInt(solid);
        dest.writeInt(pickPhotos);
        dest.writeInt(minCount);
        dest.writeInt(maxCount);
        dest.writeInt(vipMaxCount);
        dest.writeInt(backgroundCount);
        // -1 marks a null list so it reads back as null, while a count of 0 reads back as an empty
        // list.
        if (pages == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(pages.size());
        // Example: pages [[10, 0], null] writes 2, then 2, 10, 0 for the first page and -1 for the
        // second.
        for (Page page : pages) {
            // A null page is written the same way as a page whose lines are null, so it reads back
            // as a Page with null lines rather than as a null entry.
            List<LinesBean> lines = page == null ? null : page.lines;
            if (lines == null) {
                dest.writeInt(-1);
                continue;
            }
            dest.writeInt(lines.size());
            for (LinesBean line : lines) {
                // A null line is written as 0, so it reads back as a line with no character limit.
                dest.writeInt(line == null ? 0 : line.maxCount);
            }
        }
    }

    protected TemplateDetail(Parcel in) {
        templateNo = in.readString();
        templateData = in.readString();
        vipLevel = in.readInt();
        adLevel = in.readInt();
        solid = in.readInt();
        pickPhotos = in.readInt();
        minCount = in.readInt();
        maxCount = in.readInt();
        vipMaxCount = in.readInt();
        backgroundCount = in.readInt();
        // A negative count leaves pages null, matching the -1 written for a null list; the scalar
        // fields have already been read.
        int pageCount = in.readInt();
        if (pageCount < 0) {
            return;
        }
        pages = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            Page page = new Page();
            int lineCount = in.readInt();
            // A Page is created even when its line count is -1, so the rebuilt list always has
            // exactly pageCount entries.
            if (lineCount >= 0) {
                page.lines = new ArrayList<>(lineCount);
                for (int j = 0; j < lineCount; j++) {
                    LinesBean line = new LinesBean();
                    line.maxCount = in.readInt();
                    page.lines.add(line);
                }
            }
            pages.add(page);
        }
    }

    public static final Creator<TemplateDetail> CREATOR = new Creator<TemplateDetail>() {
        @Override
        public TemplateDetail createFromParcel(Parcel source) {
            return new TemplateDetail(source);
        }

        @Override
        public TemplateDetail[] newArray(int size) {
            return new TemplateDetail[size];
        }
    };
}
