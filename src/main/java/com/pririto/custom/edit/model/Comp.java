package com.pririto.custom.edit.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * One component of a filled page, made from a template element. type is the element's type;
 * x, y, width and height are its box in page pixels.
 */
public class Comp implements Serializable {
    private static final long serialVersionUID = 1L;

    public int type;
    public String uuid = UUID.randomUUID().toString();
    public String elementId;
    public int x;
    public int y;
    public int width;
    public int height;
    public float rotation;

    /** The template element this component was made from, kept for drawing its style. */
    public TemplateModel.Page.Element element;

    public Comp() {
    }

    /** Takes the element's kind, box and style; the component's content (photo, text) is kept. */
    public void update(TemplateModel.Page.Element element) {
        if (element == null) {
            return;
        }
        this.element = element;
        this.type = element.type;
        this.elementId = element.id;
        this.x = Math.round(element.x);
        this.y = Math.round(element.y);
        this.width = Math.round(element.width);
        this.height = Math.round(element.height);
        this.rotation = element.rotation;
    }

    public boolean contains(float px, float py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }
}
