package com.daltevex.geo.view;

/**
 * Special effects that may be used when drawing text.
 */
public enum TextEffect {
    /**
     * Plain adds nothing; the others draw extra layers behind the text.
     */
    Plain, Shadow, Glow, Outline, Emphasize
}
