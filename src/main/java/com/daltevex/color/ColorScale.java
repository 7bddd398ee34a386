package com.daltevex.color;

import java.awt.Color;

/**
 * An ordered list of colours, from the colour of the smallest value to that of the largest.
 */
public class ColorScale {
    private final Color[] colors;

    public ColorScale(final Color... colors) {
        this.colors = colors;
    }

    public int getColorCount() {
        return colors.length;
    }

    public Color getColorAt(final int index) {
        return colors[index];
    }
}
