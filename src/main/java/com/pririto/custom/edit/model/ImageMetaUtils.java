package com.pririto.custom.edit.model;

public class ImageMetaUtils {
    public interface ReloadCallback {}
}
