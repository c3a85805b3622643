/*
 * Loads the built-in collage template lists lazily from one JSON asset. The first request reads
 * and parses the whole file once into a static object. Every later request picks one kind and
 * photo count from it and parses that array into new TemplateModel objects. The public getters
 * only fix the kind and count passed to the shared lookup. A missing asset, an unknown kind or an
 * absent count yields an empty list rather than null.
 */
package com.pririto.custom.edit.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.edit.TemplateManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The built-in collage templates, "haibao" (posters) and "duoge" (grids) for 1 to 9 photos. They
 * are read from the asset collage_template/templates.json:
 * {"haibao":{"1":[template, ...], ...}, "duoge":{...}}, each template in TemplateModel's format;
 * their bitmaps are in collage_template/&lt;id&gt;/.
 */
public class TemplateRepository {
    private static final String DATA_FILE = TemplateManager.COLLAGE_DIR + "/templates.json";
    /**
     * Parsed asset root, shared by all lookups; it is set on first use, and when the asset can't
     * be read or isn't an object it becomes an empty object, so the read is not retried.
     */
    private static JsonObject data;

    /**
     * Returns null on any open or parse failure, so callers must check it; try-with-resources
     * closes the stream either way.
     */
    static JsonElement readAsset(String path) {
        try (InputStream is = BApp.getInstance().getAssets().open(path)) {
            return JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static List<TemplateModel> parseList(JsonArray array) {
        List<TemplateModel> ret = new ArrayList<>();
        if (array == null) {
            return ret;
        }
        for (JsonElement e : array) {
            // Each element is reparsed from its own JSON text, and elements for which parse
            // returns null are skipped, so the result can be shorter than the array.
            TemplateModel model = TemplateModel.parse(e.toString(), null);
            if (model != null) {
                ret.add(model);
            }
        }
        return ret;
    }

    /**
     * Synchronized so the lazy load of data runs once even when two threads ask together; each
     * call parses the array anew, so callers never share model objects. For example, get("duoge",
     * 4) reads data.duoge["4"].
     */
    private static synchronized List<TemplateModel> get(String kind, int count) {
        if (data == null) {
            JsonElement e = readAsset(DATA_FILE);
            data = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        JsonObject group = data.getAsJsonObject(kind);
        // Counts are stored as string keys, so 4 is looked up as "4".
        if (group == null || !group.has(String.valueOf(count))) {
            return new ArrayList<>();
        }
        return parseList(group.getAsJsonArray(String.valueOf(count)));
    }

    public static List<TemplateModel> getHaibaoTemplates1() { return get("haibao", 1); }

    public static List<TemplateModel> getHaibaoTemplates2() { return get("haibao", 2); }

    public static List<TemplateModel> getHaibaoTemplates3() { return get("haibao", 3); }

    public static List<TemplateModel> getHaibaoTemplates4() { return get("haibao", 4); }

    public static List<TemplateModel> getHaibaoTemplates5() { return get("haibao", 5); }

    public static List<TemplateModel> getHaibaoTemplates6() { return get("haibao", 6); }

    public static List<TemplateModel> getHaibaoTemplates7() { return get("haibao", 7); }

    public static List<TemplateModel> getHaibaoTemplates8() { return get("haibao", 8); }

    public static List<TemplateModel> getHaibaoTemplates9() { return get("haibao", 9); }

    public static List<TemplateModel> getDuogeTemplates1() { return get("duoge", 1); }

    public static List<TemplateModel> getDuogeTemplates2() { return get("duoge", 2); }

    public static List<TemplateModel> getDuogeTemplates3() { return get("duoge", 3); }

    public static List<TemplateModel> getDuogeTemplates4() { return get("duoge", 4); }

    public static List<TemplateModel> getDuogeTemplates5() { return get("duoge", 5); }

    public static List<TemplateModel> getDuogeTemplates6() { return get("duoge", 6); }

    public static List<TemplateModel> getDuogeTemplates7() { return get("duoge", 7); }

    public static List<TemplateModel> getDuogeTemplates8() { return get("duoge", 8); }

    public static List<TemplateModel> getDuogeTemplates9() { return get("duoge", 9); }
}
