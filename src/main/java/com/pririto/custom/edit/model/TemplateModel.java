package com.pririto.custom.edit.model;

public class TemplateModel {
    public static class Label {}
    public static class Page {
        public static class Element {}
        public static class ColorElement extends Element {}
        public static class GradientElement extends Element {}
        public static class MaterialElement extends Element {}
        public static class ImageElement extends Element {}
        public static class EllipseElement extends Element {}
        public static class RoundRectElement extends Element {}
        public static class TextBasedElement extends Element {}
        public static class DateElement extends TextBasedElement {}
        public static class LocationElement extends TextBasedElement {}
        public static class LabelTextElement extends TextBasedElement {}
        public static class ImageTextElement extends TextBasedElement {}
    }
}
