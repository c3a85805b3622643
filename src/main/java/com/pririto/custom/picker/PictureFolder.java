/*
 * Describes one image folder in the picker: a key, name, path, date and the ImageItem2 list it
 * holds. The constructor maps the three reserved keys to the ALL, LOMO and COLLAGE types and every
 * other key to OTHER, and the is* checks read that type. Equality and hashing use type, key, name
 * and path, so folders whose image lists or dates differ still compare equal.
 */
package com.pririto.custom.picker;

import java.util.ArrayList;

public class PictureFolder {

    @interface FolderType {
        int TYPE_OTHER = 0;
        int TYPE_ALL = 1;
        int TYPE_LOMO = 2;
        int TYPE_COLLAGE = 3;
    }


    private final String key;
    private String name;
    private String path;
    private long date;
    private final int type;
    /**
     * This list is public and can be changed. copy makes a new list holding the same ImageItem2
     * objects, so changes to an item show through both folders.
     */
    public ArrayList<ImageItem2> images;


    public static final String FOLDER_ALL = "image.folder.all";
    public static final String FOLDER_LOMO = "image.folder.lomo";
    public static final String FOLDER_COLLAGE = "image.folder.collage";

    public PictureFolder(String key, long date, String name, String path, ArrayList<ImageItem2> images) {
        this.key = key;
        this.date = date;
        this.name = name;
        this.path = path;
        this.images = images;

        if(FOLDER_ALL.equals(key)){
            type = FolderType.TYPE_ALL;
        }
        else if(FOLDER_LOMO.equals(key)){
            type = FolderType.TYPE_LOMO;
        }
        else if(FOLDER_COLLAGE.equals(key)){
            type = FolderType.TYPE_COLLAGE;
        }
        else{
            type = FolderType.TYPE_OTHER;
        }
    }

    private boolean equalsNullSafe(Object a, Object b){
        if(a == null){
            return b == null;
        }
        else{
            return a.equals(b);
        }
    }

    public PictureFolder copy() {
        ArrayList<ImageItem2> list = null;
        if (images != null) {
            list = new ArrayList<>(images);
        }
        // The copy goes back through the constructor, so its type is worked out again from the
        // same key.
        return new PictureFolder(key, date, name, path, list);
    }

    public long getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o){
        if(o == null){
            return false;
        }
        try{
            // An argument that is not a PictureFolder throws here and falls through to the
            // identity comparison below.
            PictureFolder os = (PictureFolder)o;
            return type == os.type
                    && equalsNullSafe(key, os.key)
                    && equalsNullSafe(name, os.name)
                    && equalsNullSafe(path, os.path);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return super.equals(o);
    }

    public boolean isAll() {
        return FolderType.TYPE_ALL == type;
    }

    public boolean isCollage() {
        return FolderType.TYPE_COLLAGE == type;
    }

    public boolean isLomo() {
        return FolderType.TYPE_LOMO == type;
    }

    @Override
    public int hashCode() {
        // The hash mixes the same fields that equals compares. Each null field turns the running
        // value h into 31 - h, and each non-null field turns it into 31 - (h + its hash).
        int hash = 14;
        if(key == null){
            hash = 31 - hash;
        }
        else{
            hash = 31 - (hash + key.hashCode());
        }

        if(name == null){
            hash = 31 - hash;
        }
        else{
            hash = 31 - (hash + name.hashCode());
        }

        if(path == null){
            hash = 31 - hash;
        }
        else{
            hash = 31 - (hash + path.hashCode());
        }

        hash += Integer.valueOf(type).hashCode();

        return hash;
    }
}
