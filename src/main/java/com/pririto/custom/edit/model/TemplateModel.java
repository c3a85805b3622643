package com.pririto.custom.edit.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * A parsed template: its pages and their elements, as stored in the file "config" of a template
 * folder (&lt;files&gt;/Templates/&lt;id&gt;/config) and in the built-in template data.
 *
 * <p>Format. A downloaded template is a zip file holding, at its root, the file {@code config}
 * and the bitmaps that config names (by plain file name). {@code config} is UTF-8 JSON:
 * <pre>
 * {"id":"t1","version":1,"type":"pintu","name":"...","thumbnail":"thumb.png",
 *  "width":1200,"height":1800,"fontKey":"","sizeType":"size_6","minPages":0,"maxPages":0,
 *  "pageConfig":["cover","inner","back"],
 *  "labels":[{"name":"姓名","key":"name","text":"","inputType":"text","iconWidth":0,"required":true}],
 *  "pages":[{"id":"p1","width":1200,"height":1800,"cover":false,"requireAll":false,
 *            "elements":[{"type":1,"x":0,"y":0,"width":1200,"height":1800,"color":"#FFFFFF"}, ...]}]}
 * </pre>
 * Each element has an int {@code type} (see {@link Page.Element}: 1 colour, 2 gradient,
 * 3 material bitmap, 4 photo slot, 5 ellipse, 6 round rectangle, 7 text, 8 date, 9 location,
 * 10 label text, 11 photo with text) and a box x, y, width, height in page pixels, plus the
 * fields of its kind. Sizes of texts are in page pixels, colours are "#RRGGBB" or "#AARRGGBB".
 * Page width and height default to the template's.
 */
public class TemplateModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public int version;
    public String type;
    public String name;
    public String thumbnail;
    public int width;
    public int height;
    public String fontKey;
    /** The print size id (App.PrintSizeType), e.g. "size_6". */
    public String sizeType;
    public int minPages;
    public int maxPages;
    public ArrayList<String> pageConfig;
    public ArrayList<Label> labels;
    public ArrayList<Page> pages;

    private static Gson gson;

    private static synchronized Gson gson() {
        if (gson == null) {
            gson = new GsonBuilder().registerTypeAdapter(Page.Element.class, new ElementAdapter()).create();
        }
        return gson;
    }

    /**
     * Parses a template config. The id falls back to groupId, and each page's size to the
     * template's; returns null for empty or invalid data.
     */
    public static TemplateModel parse(String json, String groupId) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        TemplateModel model;
        try {
            model = gson().fromJson(json, TemplateModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (model == null) {
            return null;
        }
        if (TextUtils.isEmpty(model.id)) {
            model.id = groupId;
        }
        if (model.pages == null) {
            model.pages = new ArrayList<>();
        }
        for (Page page : model.pages) {
            if (page.width <= 0) page.width = model.width;
            if (page.height <= 0) page.height = model.height;
            page.templateId = model.id;
            if (page.elements == null) {
                page.elements = new ArrayList<>();
            }
            page.elements.removeIf(e -> e == null);
        }
        return model;
    }

    /**
     * Parses one element as TemplateEditFragment shows it (Gson JSON of the element). Returns null
     * when the type is unknown.
     */
    public static Page.Element parseElement(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson().fromJson(json, Page.Element.class);
    }

    public String toJson() {
        return gson().toJson(this);
    }

    public int getVersion() {
        return version;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getType() {
        return type;
    }

    /** Elements are read by their type field and written with the fields of their own kind. */
    private static class ElementAdapter implements JsonDeserializer<Page.Element>, JsonSerializer<Page.Element> {
        @Override
        public JsonElement serialize(Page.Element src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }

        @Override
        public Page.Element deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            JsonObject obj = json.getAsJsonObject();
            int type = obj.has("type") ? obj.get("type").getAsInt() : 0;
            Class<? extends Page.Element> cls = Page.Element.classOf(type);
            if (cls == null) {
                return null;
            }
            return context.deserialize(obj, cls);
        }
    }

    /**
     * A label of a card text: what the user fills in (name, phone, ...). key names the card
     * field the value is kept under.
     */
    public static class Label implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name;
        public String key;
        public String text;
        public String inputType;
        public int iconWidth;
        public boolean required;

        public boolean needFilled() {
            return required;
        }

        public boolean isSameKey(Label other) {
            return other != null && TextUtils.equals(key, other.key);
        }

        public boolean isSameName(Label other) {
            return other != null && TextUtils.equals(name, other.name);
        }

        public boolean isSameKeyName(Label other) {
            return isSameKey(other) && isSameName(other);
        }
    }

    public static class Page implements Serializable {
        private static final long serialVersionUID = 1L;

        public String id;
        public int width;
        public int height;
        public boolean cover;
        public boolean requireAll;
        public ArrayList<Element> elements;
        /** Set when parsed; not part of the JSON. */
        public transient String templateId;
        /** 1-based page number of a page handed out by TemplatePages; 0 for a template page. */
        public transient int index;

        public String getId() {
            return id;
        }

        public ArrayList<Element> getElements() {
            if (elements == null) {
                elements = new ArrayList<>();
            }
            return elements;
        }

        public int getImageCount() {
            int n = 0;
            for (Element e : getElements()) {
                if (e instanceof ImageElement || e instanceof ImageTextElement) {
                    n++;
                }
            }
            return n;
        }

        /** A shallow copy standing for page number index (elements are shared). */
        Page copyAt(int index) {
            Page p = new Page();
            p.id = id;
            p.width = width;
            p.height = height;
            p.cover = cover;
            p.requireAll = requireAll;
            p.elements = elements;
            p.templateId = templateId;
            p.index = index;
            return p;
        }

        public static class Element implements Serializable {
            private static final long serialVersionUID = 1L;

            public static final int TYPE_COLOR = 1;
            public static final int TYPE_GRADIENT = 2;
            public static final int TYPE_MATERIAL = 3;
            public static final int TYPE_IMAGE = 4;
            public static final int TYPE_ELLIPSE = 5;
            public static final int TYPE_ROUND_RECT = 6;
            public static final int TYPE_TEXT = 7;
            public static final int TYPE_DATE = 8;
            public static final int TYPE_LOCATION = 9;
            public static final int TYPE_LABEL_TEXT = 10;
            public static final int TYPE_IMAGE_TEXT = 11;

            public int type;
            public String id;
            public float x;
            public float y;
            public float width;
            public float height;
            public float rotation;

            static Class<? extends Element> classOf(int type) {
                switch (type) {
                    case TYPE_COLOR: return ColorElement.class;
                    case TYPE_GRADIENT: return GradientElement.class;
                    case TYPE_MATERIAL: return MaterialElement.class;
                    case TYPE_IMAGE: return ImageElement.class;
                    case TYPE_ELLIPSE: return EllipseElement.class;
                    case TYPE_ROUND_RECT: return RoundRectElement.class;
                    case TYPE_TEXT: return TextBasedElement.class;
                    case TYPE_DATE: return DateElement.class;
                    case TYPE_LOCATION: return LocationElement.class;
                    case TYPE_LABEL_TEXT: return LabelTextElement.class;
                    case TYPE_IMAGE_TEXT: return ImageTextElement.class;
                    default: return null;
                }
            }
        }

        public static class ColorElement extends Element {
            public String color;
        }

        /** A linear gradient; angle 0 runs left to right, 90 top to bottom. */
        public static class GradientElement extends Element {
            public String startColor;
            public String endColor;
            public float angle;
        }

        /** A template bitmap drawn over the box (frames, stickers, backgrounds). */
        public static class MaterialElement extends Element {
            public String file;
            public String thumb;

            public String getFilePath() {
                return file;
            }

            public String getThumbPath() {
                return thumb;
            }
        }

        /** A photo slot. fileName is the template bitmap shown while it holds no photo. */
        public static class ImageElement extends Element {
            public String fileName;
            public String thumb;
            public boolean deletable = true;
            public float minScale = 1f;
            public float maxScale = 3f;

            public String getThumbPath() {
                return thumb;
            }
        }

        public static class EllipseElement extends Element {
            public String color;
            public String strokeColor;
            public float strokeWidth;
        }

        public static class RoundRectElement extends Element {
            public String color;
            public String strokeColor;
            public float strokeWidth;
            public float radius;
        }

        /** A text; align is 0 left, 1 centre, 2 right. */
        public static class TextBasedElement extends Element {
            public String text;
            public String font;
            public float size;
            public float sizeMin;
            public String color;
            public int align;
            public int lines = 1;
            public boolean bold;
            /** The label (card field) of this text, or null. */
            public Label label;
        }

        /** The date a photo was taken; picIndex is the photo slot, format a SimpleDateFormat. */
        public static class DateElement extends TextBasedElement {
            public int picIndex;
            public String format;
        }

        /** Where a photo was taken; picIndex is the photo slot. */
        public static class LocationElement extends TextBasedElement {
            public int picIndex;
        }

        /**
         * A text with a choice of labels; the label text goes beside the value (besideAlign) or
         * above it, in labelWidth pixels (0: measured).
         */
        public static class LabelTextElement extends TextBasedElement {
            public ArrayList<Label> labels;
            public int labelIndex;
            public String groupName;
            public int labelWidth;
            public boolean besideAlign = true;
        }

        /**
         * A photo with a caption. The photo fills the top of the box down to imageHeight; the
         * caption text is below it, and subText (if any) is a second, smaller line.
         */
        public static class ImageTextElement extends TextBasedElement {
            public String fileName;
            public float imageHeight;
            public boolean deletable = true;
            public float minScale = 1f;
            public float maxScale = 3f;
            public TextBasedElement subText;
        }
    }
}
