/*
 * Extends a Swing label with a custom UI delegate that paints text with an optional shadow, glow,
 * outline or emphasize effect, turns the drawing about the text's centre, and handles overflow by
 * truncating, clipping or word wrapping. For truncate and clip, paint first calls layout, which
 * runs the overridden layoutCL to fill the shared iconBounds and textBounds fields. Rotation, the
 * icon and the text are then drawn from those bounds, the text through paintText, which lays the
 * effect underneath before drawing the string. Word wrap bypasses that path: paintWordWrapText
 * both paints and, given no graphics, measures for the size methods.
 */
package com.daltevex.geo.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.text.View;

/**
 * JLabel extension that currently only takes some properties and paints the label differently.
 */
public class EnhancedJLabel extends JLabel {
    /**
     * Overflow mode; paint, layoutCL and the size methods all switch on it, so WordWrap changes
     * both drawing and sizing.
     */
    TextOverflow overflow = TextOverflow.Truncate;
    /**
     * Effect drawn beneath the text; Plain matches no branch in paintText, so only the text itself
     * is painted.
     */
    TextEffect effect = TextEffect.Plain;
    /**
     * Base opacity of the effect copies; shadow, glow and emphasize divide it by the squared
     * offset, while outline uses it unchanged.
     */
    float effectAlpha = 0.43137255f;
    /**
     * When set, layoutCL drops text that the superclass had to shorten below this many characters,
     * so nothing is drawn instead of a stub; null disables the check.
     */
    Integer maxLength = null;

    /**
     * Read only by word wrap painting, where it stretches lines that already fill more than 80% of
     * the width.
     */
    private boolean justified = false;

    // the rotation in degrees
    double rotation = 0d;

    /**
     * Shared output of layout: overwritten on every paint and read right after for the icon
     * position, the text position and the rotation centre, so their values only reflect the latest
     * paint.
     */
    final Rectangle iconBounds = new Rectangle();
    final Rectangle textBounds = new Rectangle();

    /**
     * Identity transform with antialiasing and fractional metrics; word wrap measures lines with
     * it when no Graphics is at hand, as in the size methods.
     */
    final FontRenderContext defaultFontRenderContext = new FontRenderContext(null, true, true);

    /**
     * Replaces the delegate installed by the JLabel constructor with the inner UI, which reads
     * this label's fields directly.
     */
    public EnhancedJLabel() {
        setUI(new EnhancedLabelUI());
    }

    /**
     * Repaints only when the effect actually changes; setting the same value does nothing.
     */
    public void setEffect(TextEffect effect) {
        if (this.effect != effect) {
            this.effect = effect;
            repaint();
        }
    }

    /**
     * Sets the text overflow, possible values are {@link TextOverflow#Clip}, {@link TextOverflow#Truncate}, and
     * {@link TextOverflow#WordWrap}
     *
     * @param overflow    possible values {@link TextOverflow#Clip}, {@link TextOverflow#Truncate}, and {@link TextOverflow#WordWrap}
     */
    public void setOverflow(TextOverflow overflow) {
        // Same change check as setEffect; only a repaint is requested here.
        if (this.overflow != overflow) {
            this.overflow = overflow;
            repaint();
        }
    }


    public boolean isJustified() {
        return justified;
    }


    public double getRotation() {
        return rotation;
    }


    /**
     * Takes degrees, not radians; any value is accepted and paint converts it, so 90 becomes π/2.
     */
    public void setRotation(double rotation) {
        this.rotation = rotation;
        repaint();
    }


    /**
     * Demo: a 72-point, yellow-backed, shadowed label in a 600×600 frame, which the timer below
     * turns continuously.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("EnhancedJLabel");
        frame.setSize(new Dimension(600, 600));
        frame.getContentPane().setLayout(new BorderLayout());

        EnhancedJLabel label = new EnhancedJLabel();
        label.setText("This is a test");
        label.setFont(label.getFont().deriveFont(72f));
        label.setEffect(TextEffect.Shadow);
        label.setBackground(Color.yellow);
        label.setOverflow(TextOverflow.Truncate);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setIconTextGap(0);


        frame.getContentPane().add(label, BorderLayout.CENTER);
        System.err.println(label.getIconTextGap());
        frame.setVisible(true);

        // Every 10 ms the listener adds one degree, so a full turn takes about 3.6 seconds when
        // the timer keeps up; the timer fires on the event dispatch thread, so setRotation runs
        // there.
        new Timer(10, new RotationListener(label)).start();
    }



    /**
     * Inner so that it can read the overflow, effect, rotation and bounds fields of the enclosing
     * label and call its getFont, getInsets and getWidth.
     */
    private class EnhancedLabelUI extends BasicLabelUI {
        private final boolean useSwingPaintText = false;

        EnhancedLabelUI() {
            super();
        }

        /**
         * Paints the label.
         */
        @Override
        public void paint(Graphics g, JComponent c) {
            Graphics2D g2d = (Graphics2D) g;
            JLabel b = (JLabel) c;
            // Word wrap paints straight from the text and the component width; every other mode
            // goes through layoutCL and the shared bounds.
            switch (overflow) {
                case WordWrap:
                    paintWordWrapText(b, g2d, getText(), c.getWidth(), b.getForeground(), b.getBackground());
                    break;
                default:
                    // Every alignment case falls through to the same branch; alignment takes
                    // effect inside the superclass layoutCL, which reads the label's alignment
                    // properties.
                    switch (b.getHorizontalAlignment()) {
                        case SwingConstants.LEADING:

                        case SwingConstants.LEFT:
                        case SwingConstants.CENTER:
                        case SwingConstants.RIGHT:
                        case SwingConstants.TRAILING:

                        default:
                            switch (b.getVerticalAlignment()) {
                                case SwingConstants.TOP:
                                case SwingConstants.BOTTOM:
                                case SwingConstants.CENTER:
                                default:
                                    String text = b.getText();
                                    Icon icon = (b.isEnabled()) ? b.getIcon() : b.getDisabledIcon();

                                    // Nothing is painted only when both icon and text are missing;
                                    // an empty string still goes on.
                                    if ((icon == null) && (text == null)) {
                                        return;
                                    }

                                    final FontMetrics fm = b.getFontMetrics(g2d.getFont());
                                    // Must run before the rotation below, since the rotation
                                    // centre is read from textBounds, which this call fills.
                                    final String clippedText = layout(b, fm, c.getWidth(), c.getHeight());

                                    if (rotation != 0d) {
                                        // Degrees to radians, about the text centre; the icon is
                                        // drawn after this, so it turns with the text.
                                        g2d.rotate(Math.PI * rotation / 180, textBounds.getCenterX(), textBounds.getCenterY());
                                    }

                                    if (icon != null) {
                                        icon.paintIcon(c, g, iconBounds.x, iconBounds.y);
                                    }

                                    if (text != null) {
                                        // An HTML label carries a rendered View in this client
                                        // property; it paints into the text bounds and ignores
                                        // clippedText and the effect.
                                        final View v = (View) c.getClientProperty(BasicHTML.propertyKey);

                                        if (v != null) {
                                            v.paint(g, textBounds);
                                        } else {
                                            final int textX = textBounds.x;
                                            // drawString expects a baseline, so the ascent is
                                            // added to the top of the text bounds; a top of 10 and
                                            // an ascent of 67 give a baseline of 77.
                                            final int textY = textBounds.y + fm.getAscent();

                                            if (b.isEnabled()) {
                                                // Both branches use the same colours; clippedText
                                                // may be null, in which case paintText draws no
                                                // text.
                                                paintEnabledText(b, g, clippedText, textX, textY);
                                            } else {
                                                paintDisabledText(b, g, clippedText, textX, textY);
                                            }
                                        }
                                    }
                                    break;
                            }
                    }
                    break;
            }
            g2d.dispose();
        }

        /**
         * Computes the icon and text bounds for the given size and returns the clipped text.
         */
        private String layout(JLabel c, FontMetrics fm, int width, int height) {
            Insets i = c.getInsets(null);
            String text = c.getText();
            Icon icon = (c.isEnabled()) ? c.getIcon() : c.getDisabledIcon();
            Rectangle paintViewR = new Rectangle();
            paintViewR.x = i.left;
            paintViewR.y = i.top;
            // The available area is the component minus its insets; a width of 200 with left and
            // right insets of 5 gives 190.
            paintViewR.width = width - (i.left + i.right);
            paintViewR.height = height - (i.top + i.bottom);

            // Zeroed before each layout so that layoutCL, which writes into these rectangles,
            // starts from a clean state.
            iconBounds.x = iconBounds.y = iconBounds.width = iconBounds.height = 0;
            textBounds.x = textBounds.y = textBounds.width = textBounds.height = 0;

            return layoutCL(c, fm, text, icon, paintViewR, iconBounds, textBounds);
        }

        @Override
        public Dimension getMinimumSize(JComponent c) {
            // Word wrap: the widest line when wrapped at the current width, but room for only one
            // line of text, so the label may shrink vertically.
            switch (overflow) {
                case WordWrap:
                    Dimension preferred = paintWordWrapText((JLabel) c, null, getText(), c.getWidth(), null, null);
                    return new Dimension(preferred.width, getFontMetrics(getFont()).getHeight());
                default:
                    // In the other modes the minimum equals the preferred size, so layouts cannot
                    // shrink the label below its full text.
                    return getPreferredSize(c);
            }
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            Insets insets = getInsets();

            switch (overflow) {
                case WordWrap:
                    // Measured at the current width, so the preferred height follows how many
                    // lines the text wraps to there; a width of zero yields no lines.
                    Dimension preferred = paintWordWrapText((JLabel) c, null, getText(), c.getWidth(), null, null);
                    return new Dimension(preferred.width + insets.left + insets.right, preferred.height + insets.top + insets.bottom);
                default:
                    if (rotation != 0d) {
                        // Bounding box of the rotated size; e.g. 100×20 at 90 degrees gives
                        // roughly 20×100.
                        // The superclass size already holds the insets.
                        return getRotatedDimension(super.getPreferredSize(c));
                    }
                    return super.getPreferredSize(c);
            }
        }

        /**
         * Returns the dimensions of the rectangle describing minimally the shape spanned by rotating the original rectangle with
         * the preferred size (width x height) of the jlabel by the angle specified via {@link EnhancedJLabel#setRotation(double)}.
         */
        private Dimension getRotatedDimension(Dimension original) {
            // Rotating about the centre moves the rectangle, but only the size of its bounds is
            // kept; 100×20 at 45 degrees gives about 85×85.
            final Rectangle bounds = createAffineTransform(original).createTransformedShape(new Rectangle(original)).getBounds();
            return new Dimension(bounds.width, bounds.height);
        }

        /**
         * Returns a new affine transform that may be used to rotate by an angle {@link EnhancedJLabel#setRotation(double)}.
         */
        private AffineTransform createAffineTransform(Dimension original) {
            final AffineTransform tr = new AffineTransform();
            // Degrees to radians, pivoting on the centre of the rectangle.
            tr.rotate(Math.PI * rotation / 180, original.getWidth() / 2, original.getHeight() / 2);
            return tr;
        }

        /**
         * Superclass size, ignoring both rotation and overflow mode.
         */
        public Dimension getUnrotatedPreferredSize(JComponent c) {
            return super.getPreferredSize(c);
        }


        /**
         * Paint clippedText at textX, textY with the labels current font color.
         *
         * @see #paint
         * @see #paintDisabledText
         */
        @Override
        protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
            // The background colour becomes the effect colour in paintText.
            paintText(l, g, s, textX, textY, l.getForeground(), l.getBackground());
        }


        /**
         * Paint clippedText at textX, textY the same way as enabled text.
         *
         * @see #paint
         * @see #paintEnabledText
         */
        @Override
        protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY) {
            paintText(l, g, s, textX, textY, l.getForeground(), l.getBackground());
        }

        /**
         * Returns clipped text according to the {@link EnhancedJLabel#overflow} property.
         *
         * @return the clipped text
         */
        @Override
        protected String layoutCL(JLabel c, FontMetrics fontMetrics, String text, Icon icon, Rectangle viewR, Rectangle iconR, Rectangle textR) {
            // For Clip and Truncate the superclass call fills iconR and textR; the return value
            // only chooses the string to draw.
            switch (overflow) {
                case Clip:
                    String result = super.layoutCL(c, fontMetrics, text, icon, viewR, iconR, textR);

                    // Text fits unchanged, or there is none beside the icon.
                    if (text == null || text.equals(result)) {
                        return text;
                    }
                    // The superclass shortened the text; when maxLength is set and the shortened
                    // form is under it, null suppresses the text, otherwise the full text is
                    // returned and drawn past textBounds, left to the graphics clip.
                    if (result != null && maxLength != null && result.length() < maxLength) {
                        return null;
                    }

                    return text;
                case Truncate:
                    result = super.layoutCL(c, fontMetrics, text, icon, viewR, iconR, textR);

                    if (text == null || text.equals(result)) {
                        return text;
                    }
                    // Subtracting 3 discounts the ellipsis; with maxLength 5, "Hello..." (8 − 3 =
                    // 5) is kept but "Hel..." (3) gives null, as does a result of three characters
                    // or fewer.
                    if (result == null || result.length() <= 3 || (maxLength != null && result.length() - 3 < maxLength)) {
                        return null;
                    }

                    return result;
                default:
                    // WordWrap does not reach this point through paint; the text is returned as
                    // is.
                    return text;
            }
        }

        private void paintText(final JLabel l, final Graphics g, final String s, final int textX, final int textY, final Color foregroundColor, final Color backgroundColor) {
            // Set first so that paintEffect, which saves and restores the colour, leaves the
            // foreground in place for the final drawString.
            g.setColor(foregroundColor);


            // Effects take their colour from the background; with none, only the plain text is
            // drawn.
            if (backgroundColor != null) {
                // Moves the origin to the text baseline so that paintEffect can draw at small
                // offsets from zero.
                g.translate(textX, textY);
                switch (effect) {
                    case Shadow:
                        paintTextShadow((Graphics2D) g, s, backgroundColor != null ? backgroundColor : foregroundColor.brighter());
                        break;
                    case Glow:
                        paintTextGlow((Graphics2D) g, s, backgroundColor != null ? backgroundColor : foregroundColor.brighter());
                        break;
                    case Outline:
                        // Outline shares the glow helper's zero offset; paintEffect switches on
                        // the effect field, so it still strokes the outline.
                        paintTextGlow((Graphics2D) g, s, backgroundColor != null ? backgroundColor : foregroundColor.brighter());
                        break;
                    case Emphasize:
                        paintTextEmphasize((Graphics2D) g, s, backgroundColor != null ? backgroundColor : foregroundColor.brighter());
                        break;
                }
                // Undoes the translation so that the drawString below uses the original
                // coordinates and lands on top of the effect.
                g.translate(-textX, -textY);
            }
            if (s != null) {
                g.drawString(s, textX, textY);
            }
        }

        /**
         * Wraps the text to the specified width, paints it if a graphics is given, and returns the size the wrapped
         * text needs, which may well be larger than the area available to the label.
         *
         * @param g               the graphics to paint on, or null to only measure
         * @param enforceMaxWidth the width, including insets, to wrap the text to
         * @return the size needed by the wrapped text, including insets
         */
        private Dimension paintWordWrapText(JLabel label, Graphics2D g, String text, final int enforceMaxWidth, final Color foregroundColor, final Color backgroundColor) {
            Insets insets = getInsets();
            // The wrapping width excludes horizontal insets; at zero or below, or with empty text,
            // no lines are made and the result is just the insets, so 2-pixel insets give 4×4.
            final int width = enforceMaxWidth - (insets.left + insets.right);
            float maxWidth = insets.left + insets.right;
            float x = insets.left;
            float y = insets.top;

            if (width > 0 && text != null && text.length() > 0) {
                if (g != null) {
                    g.setFont(getFont());
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                AttributedString styledText = new AttributedString(text);
                styledText.addAttribute(TextAttribute.FONT, getFont());
                styledText.addAttribute(TextAttribute.FOREGROUND, foregroundColor);

                AttributedCharacterIterator paragraph = styledText.getIterator();
                // Painting measures with the graphics' own render context; measuring uses the
                // shared default one.
                LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, g != null ? g.getFontRenderContext() : defaultFontRenderContext);

                float widestLine = 0f;
                while (lineMeasurer.getPosition() < paragraph.getEndIndex()) {
                    // Each call takes as many characters as fit in the width and advances the
                    // measurer, which ends the loop at the end of the text.
                    TextLayout layout = lineMeasurer.nextLayout(width);
                    // Justified only when painting and when the line already fills over 80% of the
                    // width, such as over 240 of 300 pixels, so short last lines keep their
                    // natural spacing.
                    if (g != null && isJustified() && layout.getVisibleAdvance() > 0.8 * width) {
                        layout = layout.getJustifiedLayout(width);
                    }
                    if (g != null) {
                        switch (label.getHorizontalAlignment()) {
                            case SwingConstants.CENTER:
                                // Centre of the span between the insets; a width of 200, no insets
                                // and a line advance of 80 give x = 60. Uses the component's
                                // current width, not enforceMaxWidth.
                                layout.draw(g, (insets.left + (getWidth() - insets.right) - layout.getVisibleAdvance()) / 2, y + layout.getAscent());
                                break;
                            case SwingConstants.TRAILING:
                            case SwingConstants.RIGHT:
                                layout.draw(g, getWidth() - insets.right - layout.getVisibleAdvance(), y + layout.getAscent());
                                break;
                            case SwingConstants.LEADING:
                            case SwingConstants.LEFT:
                            default:
                                layout.draw(g, x, y + layout.getAscent());
                        }
                    }
                    // The next line starts one full line height lower: ascent, descent and
                    // leading.
                    y += layout.getDescent() + layout.getLeading() + layout.getAscent();
                    widestLine = Math.max(widestLine, layout.getVisibleAdvance());
                }
                maxWidth += widestLine;
            }
            // Width is the widest line plus the horizontal insets; height is the bottom of the
            // last line plus the bottom inset, both rounded up.
            return new Dimension((int) Math.ceil(maxWidth), (int) Math.ceil(y) + insets.bottom);
        }


        private void paintEffect(Graphics2D g2, String string, Color effectColor, double x, double y) {
            if (string != null) {
                // Hint, composite and colour are saved here and restored at the end, so the plain
                // text drawn after this is opaque and in the foreground colour.
                final Object oldHint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                final Composite oldComposite = g2.getComposite();
                final Color oldColor = g2.getColor();
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(effectColor);
                g2.translate(x, y);


                // Effect size grows with the font by integer division: a height of 86 gives h = 2,
                // while fonts under 32 pixels tall give 0.
                final int h = g2.getFontMetrics().getHeight() / 32;
                switch (effect) {
                    case Shadow:
                        // Shadow stacks (h+1)² copies offset down and right by up to h pixels; the
                        // copy at zero offset gets the full effectAlpha, the others 0.5/(i²+j²) of
                        // it, so (1,1) gets a quarter.
                        for (int i = 0; i < h + 1; i++) {
                            for (int j = 0; j < h + 1; j++) {
                                double dst2 = (i * i + j * j);
                                float alpha = effectAlpha;
                                if (dst2 > 0) {
                                    alpha = (float) (0.5 / dst2 * effectAlpha);
                                }
                                // AlphaComposite.getInstance rejects alpha above 1, hence the
                                // clamp.
                                if (alpha > 1f) {
                                    alpha = 1f;
                                }
                                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                                g2.drawString(string, i, j);
                            }
                        }
                        break;
                    case Glow:
                        // Glow surrounds the text with copies out to h+1 pixels in every
                        // direction, skipping the centre; with h = 0 there are eight copies, the
                        // side ones at effectAlpha and the diagonal ones at half.
                        for (int i = -h - 1; i <= h + 1; i++) {
                            for (int j = -h - 1; j <= h + 1; j++) {
                                double dst2 = (i * i + j * j);
                                if (dst2 > 0) {
                                    float alpha = (float) (1 / dst2 * effectAlpha);
                                    if (alpha > 1f) {
                                        alpha = 1f;
                                    }
                                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                                    g2.drawString(string, i, j);
                                }
                            }
                        }
                        break;
                    case Outline:
                        final Object oldRenderingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        FontRenderContext context = g2.getFontRenderContext();
                        Font font = getFont();

                        GlyphVector vector = font.createGlyphVector(context, string);
                        // Outline strokes the glyph outlines of the label's font with a pen 2+h
                        // pixels wide at effectAlpha, instead of drawing copies.
                        g2.setStroke(new BasicStroke(2 + h));
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, effectAlpha));
                        g2.draw(vector.getOutline());
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRenderingHint);
                        break;

                    case Emphasize:
                        // Emphasize stacks h+1 copies straight down, fading as in shadow but along
                        // one axis only.
                        for (int j = 0; j < h + 1; j++) {
                            double dst2 = (j * j);
                            float alpha = effectAlpha;
                            if (dst2 > 0) {
                                alpha = (float) (0.5 / dst2 * effectAlpha);
                            }
                            if (alpha > 1f) {
                                alpha = 1f;
                            }
                            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                            g2.drawString(string, 0, j);
                        }
                        break;
                }

                g2.translate(-x, -y);
                g2.setComposite(oldComposite);
                g2.setColor(oldColor);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldHint);
            }
        }


        public void paintTextShadow(Graphics2D g, String string, Color color) {
            // Shadow gets an extra one-pixel offset down and right, emphasize one pixel down and
            // glow none; removeAlpha makes effectAlpha the only source of transparency.
            paintEffect(g, string, removeAlpha(color), 1, 1);
        }

        public void paintTextEmphasize(Graphics2D g, String string, Color color) {
            paintEffect(g, string, removeAlpha(color), 0, 1);
        }

        public void paintTextGlow(Graphics2D g, String string, Color color) {
            paintEffect(g, string, removeAlpha(color), 0, 0);
        }

        public Color removeAlpha(Color c) {
            if (c != null && c.getAlpha() != 255) {
                // Color(int) ignores the alpha bits, giving an opaque colour with the same RGB;
                // null passes through unchanged.
                c = new Color(c.getRGB());
            }
            return c;
        }
    }
}
