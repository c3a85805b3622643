/*
 * Replaces com.lzy.imagepicker.bean.ImageItem of the ImagePicker library (not served by any
 * registry this build reaches): one picked image, by its file path.
 */
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String path;

    public ImageItem(String path) {
        this.path = path;
    }
}
