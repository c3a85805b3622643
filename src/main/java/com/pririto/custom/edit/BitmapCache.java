/*
 * Loads bitmaps by id through TemplateManager, from either a template document or a file path
 * given at construction, and keeps each non-null result in a per-instance Hashtable so that
 * repeated requests return the same Bitmap object.
 */
package com.pririto.custom.edit;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pririto.custom.edit.model.BitmapProvider;
import com.pririto.custom.edit.model.TemplateItem;

import java.util.Hashtable;

//只会保留本次实例加载的文件位图
public class BitmapCache implements BitmapProvider{

    private static final String TAG = "s";

    private TemplateItem document;
    private String filePath;

    private Hashtable<String, Bitmap> bitmaps = new Hashtable<>();

    public BitmapCache(TemplateItem document) {
        this.document = document;
    }

    public BitmapCache(String filePath) {
        this.filePath = filePath;
    }


    /**
     * 根据bitmapId 从模板document或路径filePath中返回位图对象, 结果会被缓存
     */
    @Override
    public Bitmap getBitmap(String bitmapId, int bgColor, int maxWidth, Bitmap.Config config) {
        // Returns null without caching when the id is null or neither source was given; TextUtils
        // treats an empty path the same as a missing one.
        if (bitmapId == null || (TextUtils.isEmpty(this.filePath) && document == null)) {
            return null;
        }

        // A cache hit ignores bgColor, maxWidth and config, so the first successful request for an
        // id decides the bitmap that id returns from then on.
        if (bitmaps.containsKey(bitmapId)) {
            return bitmaps.get(bitmapId);
        }

        Bitmap bitmap = null;

        if (document != null) {
            bitmap = TemplateManager.getInstance().loadTemplateBitmap(document,
                    bitmapId, bgColor, maxWidth, config);
        } else {
            bitmap = TemplateManager.getInstance().loadBitmapById(this.filePath, bitmapId,
                    bgColor, maxWidth, config);
        }

        if (bitmap != null) {
            bitmaps.put(bitmapId, bitmap);
        }

        return bitmap;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    public Hashtable<String, Bitmap> getBitmaps(){
        return this.bitmaps;
    }

    @Override
    public Bitmap remove(String imageId) {
        return bitmaps.remove(imageId);
    }
}
