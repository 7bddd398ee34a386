package com.daltevex.colormap;

import java.awt.Color;
import java.util.Map;

/**
 * Gives each value of a table column its own colour.
 */
public class ColorMap {
    private final Map<?, Color> colors;

    public ColorMap(final Map<?, Color> colors) {
        this.colors = colors;
    }

    /**
     * Returns the colour given for the value, or null when it has none.
     */
    public Color getColor(final Object value) {
        return colors.get(value);
    }
}
