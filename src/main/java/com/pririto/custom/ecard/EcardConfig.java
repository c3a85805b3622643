package com.pririto.custom.ecard;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The e-card config that EcardConfig sends: how each text field of the card and of its company
 * website is labelled and limited, and the sample card and website pages shown to a user who is
 * not logged in.
 */
public class EcardConfig {
    /**
     * Used until the server's config is loaded: the card's and the website's fields with their
     * labels and lengths, and no sample pages.
     */
    public static final EcardConfig DEFAULT = new EcardConfig();

    static {
        DEFAULT.fields = new ArrayList<>();
        DEFAULT.fields.add(new Field("name", "姓名", true, 20));
        DEFAULT.fields.add(new Field("jobtitle", "职位", false, 30));
        DEFAULT.fields.add(new Field("company", "公司", false, 50));
        DEFAULT.fields.add(new Field("phone", "手机", false, 20));
        DEFAULT.fields.add(new Field("weixin", "微信", false, 30));
        DEFAULT.fields.add(new Field("tel", "电话", false, 20));
        DEFAULT.fields.add(new Field("email", "邮箱", false, 50));
        DEFAULT.fields.add(new Field("addr", "地址", false, 100));
        DEFAULT.fields.add(new Field("personalintro", "个人简介", false, 500));
        DEFAULT.fields.add(new Field("companyintro", "公司简介", false, 1000));
        DEFAULT.fields.add(new Field("prodintro", "产品介绍", false, 1000));
        DEFAULT.fields.add(new Field("companytel", "公司电话", false, 20));
        DEFAULT.fields.add(new Field("companyaddr", "公司地址", false, 100));
    }

    @SerializedName("fields")
    private List<Field> fields;
    @SerializedName("ecardurl")
    private String ecardUrl;
    @SerializedName("eweburl")
    private String ewebUrl;

    public List<Field> getFields() {
        return fields;
    }

    /**
     * The field with this name, or null when the config has none.
     */
    public Field getField(String name) {
        if (fields == null || name == null) {
            return null;
        }
        for (Field field : fields) {
            if (field != null && name.equals(field.name)) {
                return field;
            }
        }
        return null;
    }

    public String getEcardUrl() {
        return ecardUrl;
    }

    public String getEwebUrl() {
        return ewebUrl;
    }

    /**
     * One text field: its content key (as in the card's content list), its label, whether it
     * must be filled and its longest length (0 or less: no limit).
     */
    public static class Field {
        @SerializedName("name")
        private String name;
        @SerializedName("label")
        private String label;
        @SerializedName("required")
        private int required;
        @SerializedName("maxlength")
        private int maxLength;

        public Field() {
        }

        Field(String name, String label, boolean required, int maxLength) {
            this.name = name;
            this.label = label;
            this.required = required ? 1 : 0;
            this.maxLength = maxLength;
        }

        public String getLabel() {
            return label;
        }

        public boolean isRequired() {
            return required > 0;
        }

        public int getMaxLength() {
            return maxLength;
        }
    }
}
