/*
 * Holds one image's file path, name, size, orientation, date added, folder key, MIME type and
 * content Uri, plus changeable flags for gif, queued, selected, info-loaded and decode-failed
 * state. The constructor sets the fixed fields once, and later only the flags and the MIME type
 * change through setters. Folder checks compare the folder key with PictureFolder's reserved keys,
 * and isSupported decides from the MIME type. Two items are equal when they share path and date
 * added.
 */
package com.pririto.custom.picker;

import android.net.Uri;

import com.pririto.custom.define.AppConstants;

public class ImageItem2 {

    private final String path;
    private final String name;
    private final String folderKey;
    private String mimeType;
    private final long dateAdded;
    private final Uri uri;

    private final int width;
    private final int height;
    private final int orientation;

    private boolean gif;
    private boolean queued;
    private boolean selected;
    private boolean infoLoaded;
    private boolean decodeFailed;

    public ImageItem2(String path, String name, int width, int height, int orientation, long date, String folderKey, String mimeType, Uri uri) {
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.dateAdded = date;
        this.folderKey = folderKey;
        this.uri = uri;
        this.mimeType = mimeType;
        // gif is set from an exact MIME match only here. setMimeType does not touch it, so setGif
        // has to be called on its own when the type changes.
        gif = "image/gif".equals(mimeType);
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    public int getHeight() {
        return height;
    }

    public boolean isGif() {
        return gif;
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isCollage() {
        // True only when the key is exactly the reserved collage key. A null key gives false.
        return PictureFolder.FOLDER_COLLAGE.equals(folderKey);
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLomo() {
        return PictureFolder.FOLDER_LOMO.equals(folderKey);
    }

    /**
     * Matching is exact and case-sensitive; a null or empty type is unsupported. HEIC, HEIF and
     * WebP count only when AppConstants.IS_ANDROID_P_OR_LATER is true.
     */
    public boolean isSupported() {
        // This check has to come before the switch, because switching on a null String throws
        // NullPointerException.
        if (mimeType != null && !mimeType.isEmpty()) {
            switch (mimeType) {
                case "image/jpg":
                case "image/jpeg":
                case "image/png":
                case "image/gif":
                    return true;
                case "image/heic":
                case "image/heif":
                case "image/webp":
                    return AppConstants.IS_ANDROID_P_OR_LATER;
                default:
                    return false;
            }
        }

        return false;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    public void setInfoLoaded(boolean infoLoaded) {
        this.infoLoaded = infoLoaded;
    }

    public void setDecodeFailed(boolean decodeFailed) {
        this.decodeFailed = decodeFailed;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        try {
            // An argument that is not an ImageItem2 makes this cast throw, and the catch then
            // falls back to identity comparison through Object.equals.
            ImageItem2 that = (ImageItem2) o;
            // Only path and dateAdded are compared. Name, size, Uri and all flags are ignored.
            if (path == null) {
                return that.path == null && dateAdded == that.dateAdded;
            } else {
                return path.equals(that.path)
                        && dateAdded == that.dateAdded;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // The hash mixes the same two fields that equals compares, so equal items hash alike. For
        // example, a null path gives 31 - 14 = 17 before the date's hash is added.
        int hash = 14;
        if (path == null) {
            hash = 31 - hash;
        } else {
            hash = 31 - (hash + path.hashCode());
        }

        hash += Long.valueOf(dateAdded).hashCode();

        return hash;
    }
}
