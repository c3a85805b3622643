package com.pririto.custom.edit.model;

import com.google.gson.JsonElement;
import com.pririto.custom.edit.TemplateManager;

import java.util.List;

/**
 * The built-in polaroid (pailide) templates, read from the asset lomo_template/templates.json: a
 * list of templates in TemplateModel's format; their bitmaps are in lomo_template/&lt;id&gt;/.
 */
public class LomoTemplateSource {
    private static final String DATA_FILE = TemplateManager.LOMO_DIR + "/templates.json";

    public static List<TemplateModel> getTemplates() {
        JsonElement e = TemplateRepository.readAsset(DATA_FILE);
        return TemplateRepository.parseList(e != null && e.isJsonArray() ? e.getAsJsonArray() : null);
    }
}
