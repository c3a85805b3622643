package com.pririto.custom.picker;

import com.pririto.custom.define.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos picked in the picker, shared by the picker and the screens it hands them to.
 */
public class PickerSession {
    private static PickerSession instance;

    /** The picked photos, in order; the live list. */
    public final ArrayList<Asset> selectedAssets = new ArrayList<>();

    private PickerSession() {
    }

    public static synchronized PickerSession getInstance() {
        if (instance == null) {
            instance = new PickerSession();
        }
        return instance;
    }

    /** Forgets every picked photo. */
    public void reset() {
        selectedAssets.clear();
    }

    public void setSelectedAssets(List<Asset> assets) {
        selectedAssets.clear();
        if (assets != null) {
            selectedAssets.addAll(assets);
        }
    }
}
