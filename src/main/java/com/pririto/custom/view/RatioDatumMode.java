package com.pririto.custom.view;

/**
 * Which side of a ratio-sized view is given by the layout; the other side follows the ratio.
 */
public enum RatioDatumMode {
    /** The width is given; the height is width / ratioWidth * ratioHeight. */
    DATUM_WIDTH,
    /** The height is given; the width is height / ratioHeight * ratioWidth. */
    DATUM_HEIGHT
}
