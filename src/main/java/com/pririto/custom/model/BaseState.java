package com.pririto.custom.model;

/**
 * Selection state that the screens keep on a model. It is not part of the server's JSON.
 */
public class BaseState {
    private transient boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
