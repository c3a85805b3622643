/*
 * Builds an empty filled page from a template page. The PaperModel constructor copies the page's
 * size, ids, cover and required flags, then each element becomes one component appended to items,
 * so drawing order follows element order. createComp picks the component class from the element's
 * type through newComp and lets the component copy its own fields through update. Text-based
 * elements also get their starting text, and a photo-with-caption element gets its sub text built
 * by the same path.
 */
package com.pririto.custom.edit.model;

/**
 * Makes an empty filled page from a template page: one component per element, in element order.
 */
public class PaperModelFactory {

    public static PaperModel create(TemplateModel.Page page) {
        if (page == null) {
            return null;
        }
        PaperModel model = new PaperModel(page);
        for (TemplateModel.Page.Element element : page.getElements()) {
            Comp comp = createComp(element);
            // createComp gives null only for a null element; skipping it keeps items free of
            // nulls.
            if (comp != null) {
                model.getItems().add(comp);
            }
        }
        return model;
    }

    static Comp createComp(TemplateModel.Page.Element element) {
        if (element == null) {
            return null;
        }
        Comp comp = newComp(element.type);
        comp.update(element);
        if (comp instanceof PaperModel.TextComp && element instanceof TemplateModel.Page.TextBasedElement) {
            PaperModel.TextComp text = (PaperModel.TextComp) comp;
            text.setText(((TemplateModel.Page.TextBasedElement) element).text);
            if (element instanceof TemplateModel.Page.ImageTextElement) {
                TemplateModel.Page.TextBasedElement sub = ((TemplateModel.Page.ImageTextElement) element).subText;
                if (sub != null) {
                    // The sub text goes through createComp like a top-level element, so it gets
                    // its own class, style, label and text.
                    text.subText = (PaperModel.TextComp) createComp(sub);
                }
            }
        }
        return comp;
    }

    /** The component class for an element type; shapes, colours and materials are plain Comps. */
    static Comp newComp(int type) {
        switch (type) {
            case TemplateModel.Page.Element.TYPE_IMAGE:
                return new PaperModel.ImageComp();
            case TemplateModel.Page.Element.TYPE_TEXT:
                return new PaperModel.TextComp();
            case TemplateModel.Page.Element.TYPE_DATE:
                return new PaperModel.DateComp();
            case TemplateModel.Page.Element.TYPE_LOCATION:
                return new PaperModel.AddressComp();
            case TemplateModel.Page.Element.TYPE_LABEL_TEXT:
                return new PaperModel.LabelComp();
            case TemplateModel.Page.Element.TYPE_IMAGE_TEXT:
                return new PaperModel.ImageTextComp();
            // Unknown types fall back to a plain Comp, so this method never returns null.
            default:
                return new Comp();
        }
    }
}
