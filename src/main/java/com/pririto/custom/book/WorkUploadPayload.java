/*
 * Upload request body for a work: its number plus, for each page, the page index and the uploaded
 * file name. Gson writes these under the keys workno, photolist, pageindex and ossfile.
 */
package com.pririto.custom.book;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WorkUploadPayload {

    @SerializedName("workno")
    public String workNo;

    /**
     * Starts empty so callers can add pages directly, and Gson writes an empty array instead of
     * omitting the key.
     */
    @SerializedName("photolist")
    public ArrayList<PhotoUploadInfo> photoList = new ArrayList<>();

    public static class PhotoUploadInfo {

        public PhotoUploadInfo(int pageIndex,String ossFile) {
            this.pageIndex = pageIndex;
            this.ossFile = ossFile;
        }

        @SerializedName("pageindex")
        public int pageIndex;

        @SerializedName("ossfile")
        public String ossFile;
    }
}
