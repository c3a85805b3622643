/*
 * Caches collage template lists by photo count at two levels: a SparseArray in memory and a JSON
 * file under the app cache directory. loadTemplates checks memory first, then parses the file and
 * fills memory from it. saveTemplates turns the editor's categories into the same JSON shape the
 * server list uses, parses that back into CollageTemplate objects for memory and writes the text
 * to the file. Memory access is guarded by the class lock; the file write happens outside it.
 */
package com.pririto.custom.collage;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last collage template list for each photo count, in memory and in a cache file, so
 * the editor can show it before (or without) the network reply.
 */
public class CollageManager {
    private static final String CACHE_DIR = "collage_templates";
    /**
     * Keyed by photo count. The synchronized static methods and the block in saveTemplates all
     * lock CollageManager.class.
     */
    private static final SparseArray<List<CollageTemplate>> CACHE = new SparseArray<>();

    private static File cacheFile(int count) {
        File root = BApp.getInstance() == null ? null : BApp.getInstance().getCacheDir();
        // For 4 photos this is <cache dir>/collage_templates/4.json. It is null when the app
        // instance or its cache dir is missing, and callers treat that as no file.
        return root == null ? null : new File(root, CACHE_DIR + File.separator + count + ".json");
    }

    /** Whether the list for count photos is in memory. */
    public static synchronized boolean isCached(int count) {
        // Checks memory only, so a list that is still only in the file counts as not cached.
        return CACHE.get(count) != null;
    }

    /** The list kept for count photos, from memory or the cache file; null when there is none. */
    public static synchronized List<CollageTemplate> loadTemplates(int count) {
        List<CollageTemplate> list = CACHE.get(count);
        if (list != null) {
            return list;
        }
        File file = cacheFile(count);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            list = new Gson().fromJson(FileUtil.readText(file), new TypeToken<List<CollageTemplate>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (list != null) {
            CACHE.put(count, list);
        }
        return list;
    }

    /** Keeps the categories shown for count photos; built-in templates are left out. */
    public static void saveTemplates(int count, List<CollageCategoryAdapter.Category> categories) {
        if (categories == null) {
            return;
        }
        JsonArray array = new JsonArray();
        for (CollageCategoryAdapter.Category category : categories) {
            JsonArray templates = new JsonArray();
            if (category.getTemplates() != null) {
                for (TemplateItem item : category.getTemplates()) {
                    // Only items whose type is 2 are written; items of any other type are skipped.
                    if (item.type != 2) {
                        continue;
                    }
                    JsonObject t = new JsonObject();
                    t.addProperty("templateid", item.getTemplateId());
                    t.addProperty("templateno", item.getTemplateNo());
                    t.addProperty("name", item.getName());
                    t.addProperty("imageurl", item.thumbnail);
                    t.addProperty("templateurl", item.zipUrl);
                    t.addProperty("zipsize", item.zipSize);
                    t.addProperty("version", String.valueOf(item.version));
                    t.addProperty("width", item.getWidth());
                    t.addProperty("height", item.getHeight());
                    t.addProperty("sortorder", item.getSortIndex());
                    templates.add(t);
                }
            }
            // A category left with no templates is dropped. If every category is dropped, "[]" is
            // stored and later loads as an empty list.
            if (templates.size() == 0) {
                continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("id", category.getId());
            c.addProperty("name", category.getTitle());
            c.addProperty("key", category.getKey());
            c.add("templates", templates);
            array.add(c);
        }
        String json = array.toString();
        // Parsing the built text gives the same objects that loadTemplates would read back from
        // the file.
        List<CollageTemplate> list = new Gson().fromJson(json, new TypeToken<List<CollageTemplate>>() {
        }.getType());
        synchronized (CollageManager.class) {
            CACHE.put(count, list);
        }
        File file = cacheFile(count);
        if (file == null) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            // If the folder still cannot be made, opening the stream throws and the catch below
            // logs it.
            dir.mkdirs();
        }
        // FileOutputStream replaces any earlier file for this count.
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
