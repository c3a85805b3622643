package com.pririto.custom.edit.model;

public class PaperModel {
    public static class ImageComp extends Comp {}
    public static class ImageTextComp extends Comp {}
    public static class TextComp extends Comp {}
    public static class LabelComp extends Comp {}
    public static class DateComp extends TextComp {}
    public static class AddressComp extends TextComp {}
    public static class LabelItem {}
    public static class LabelSet {}
}
