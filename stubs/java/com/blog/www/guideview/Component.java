/*
 * Replaces com.blog.www.guideview.Component of the GuideView library (not served by any registry
 * this build reaches): a view shown beside the highlighted target of a Guide. The anchor says on
 * which side of the target it goes, the fit position how it lines up with the target along that
 * side, and the offsets (in dp) move it from there.
 */
package com.blog.www.guideview;

import android.view.LayoutInflater;
import android.view.View;

public interface Component {
    /** Above the target. */
    int ANCHOR_TOP = 2;
    /** Below the target. */
    int ANCHOR_BOTTOM = 4;

    /** Lined up with the target's left edge. */
    int FIT_START = 16;
    /** Centred on the target. */
    int FIT_CENTER = 32;
    /** Lined up with the target's right edge. */
    int FIT_END = 48;

    /** The highlight of the target is a circle (otherwise a rounded rectangle). */
    int CIRCLE = 1;

    View getView(LayoutInflater inflater);

    int getAnchor();

    int getFitPosition();

    int getXOffset();

    int getYOffset();
}
