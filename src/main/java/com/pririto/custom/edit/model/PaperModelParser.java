/*
 * Reads a filled page back from JSON through Gson, building the two Gson instances once on first
 * use. Every Comp in the page passes through readComp, which reads its "type", asks
 * PaperModelFactory.newComp for the matching class and reads the object as that class. Template
 * elements go through readElement, which parses their JSON text again with
 * TemplateModel.parseElement. Empty input or any parse failure makes parse return null.
 */
package com.pririto.custom.edit.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a PaperModel back from its Gson JSON; each component takes its class from its type.
 */
public class PaperModelParser {

    private static Gson gson;
    /** Reads one component of a known class (the Comp adapter must not see it again). */
    private static Gson compGson;

    /**
     * Synchronized, so the two instances are built together once; compGson is set before gson, so
     * a non-null gson means compGson is ready.
     */
    private static synchronized Gson gson() {
        if (gson == null) {
            JsonDeserializer<TemplateModel.Page.Element> elements = PaperModelParser::readElement;
            compGson = new GsonBuilder()
                    .registerTypeAdapter(TemplateModel.Page.Element.class, elements)
                    .create();
            gson = new GsonBuilder()
                    .registerTypeAdapter(Comp.class, (JsonDeserializer<Comp>) PaperModelParser::readComp)
                    .registerTypeAdapter(TemplateModel.Page.Element.class, elements)
                    .create();
        }
        return gson;
    }

    private static Comp readComp(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonObject obj = json.getAsJsonObject();
        // A missing "type" counts as 0; a non-numeric one throws, and parse then returns null.
        int kind = obj.has("type") ? obj.get("type").getAsInt() : 0;
        // Reading with compGson, which has no Comp adapter, stops a plain Comp result from calling
        // readComp again without end.
        return compGson.fromJson(obj, PaperModelFactory.newComp(kind).getClass());
    }

    private static TemplateModel.Page.Element readElement(JsonElement json, Type type, JsonDeserializationContext context) {
        return json == null ? null : TemplateModel.parseElement(json.toString());
    }

    public static PaperModel parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson().fromJson(json, PaperModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
