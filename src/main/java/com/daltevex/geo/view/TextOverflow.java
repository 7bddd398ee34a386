package com.daltevex.geo.view;

/**
 * Possible values if the text does not fit into the constrainted area.
 */
public enum TextOverflow {

    /**
     * Shorten the text that does not fit the available space and end it with an ellipsis.
     */
    Truncate,

    /**
     * Draw the whole text and let the parts that do not fit the available space be clipped.
     */
    Clip,

    /**
     * Wrap the text in the available width and shrink or grow the height of the label if necessary.
     */
    WordWrap
}
