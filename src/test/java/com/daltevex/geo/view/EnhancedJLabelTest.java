/*
 * Tests EnhancedJLabel by painting it onto a white image and measuring the bounding box of
 * non-white pixels, the "ink". The tests cover truncation, clipping and word wrap, then text
 * effects, rotation and its listener, icons, HTML, disabled text and the demo window. Every test
 * builds its labels through the shared label helper, so each starts from a 20pt black,
 * left-aligned font on a fixed size.
 */
package com.daltevex.geo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

import org.junit.Assume;
import org.junit.Test;

public class EnhancedJLabelTest {

    /**
     * The size is set by hand, because no layout manager ever lays these labels out.
     */
    private static EnhancedJLabel label(final String text, final TextOverflow overflow, final int width, final int height) {
        final EnhancedJLabel label = new EnhancedJLabel();
        label.setText(text);
        label.setFont(label.getFont().deriveFont(20f));
        label.setForeground(Color.black);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setOverflow(overflow);
        label.setSize(width, height);
        return label;
    }

    /**
     * After the white fill, any pixel that is not white was drawn by the label.
     */
    private static BufferedImage paint(final EnhancedJLabel label) {
        final BufferedImage image = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        label.paint(g);
        g.dispose();
        return image;
    }

    /**
     * The bounds of all pixels that are not white, or null when there are none.
     */
    private static Rectangle ink(final BufferedImage image) {
        Rectangle ink = null;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The mask drops the alpha byte that getRGB returns, so white is matched as
                // 0xffffff.
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    if (ink == null) {
                        // The first ink pixel starts the rectangle and each later one widens it to
                        // their union.
                        ink = new Rectangle(x, y, 1, 1);
                    } else {
                        ink.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        return ink;
    }

    @Test
    public void l1Truncate() {
        // Twenty-eight wide glyphs at 20pt are far wider than 150 pixels, which forces overflow.
        final String text = "MMMMMMMMMMMMMMMMMMMMMMMMMMMM";
        final EnhancedJLabel label = label(text, TextOverflow.Truncate, 150, 40);
        final Rectangle ink = ink(paint(label));
        // Truncated text is expected to stop short of the right edge, unlike l2Clip where ink
        // reaches the last column.
        assertTrue(ink.getMaxX() < 148);
        // The last marks are the dots of the ellipsis, low on the line, not a tall glyph.
        final Rectangle end = ink(paint(label).getSubimage(ink.x + ink.width - 3, 0, 3, 40));
        assertTrue(end.y > ink.y + ink.height / 2);

        // With maxLength below the text's 28 characters, the label is expected to paint nothing,
        // yet a 3-character text still paints.
        label.maxLength = 20;
        assertEquals(null, ink(paint(label)));
        label.setText("MMM");
        assertTrue(ink(paint(label)) != null);
    }

    @Test
    public void l2Clip() {
        final Rectangle ink = ink(paint(label("MMMMMMMMMMMMMMMMMMMMMMMMMMMM", TextOverflow.Clip, 150, 40)));
        // getMaxX is x + width, so 150 means ink in column 149: the glyphs are cut at the edge.
        assertEquals(150, (int) ink.getMaxX());
    }

    @Test
    public void l3WordWrap() {
        final String text = "the quick brown fox jumps over the lazy dog and on again";
        final EnhancedJLabel label = label(text, TextOverflow.WordWrap, 200, 200);
        final Dimension preferred = label.getPreferredSize();
        final int lineHeight = label.getFontMetrics(label.getFont()).getHeight();
        assertTrue(preferred.width <= 200);
        // Expects at least three wrapped lines, allowing 3 pixels of slack.
        assertTrue(preferred.height >= 3 * lineHeight - 3);
        // The minimum size is expected to keep the preferred width but only one line of height.
        assertEquals(preferred.width, label.getMinimumSize().width);
        assertEquals(lineHeight, label.getMinimumSize().height);

        final Rectangle left = ink(paint(label));
        assertTrue(left.x < 4);
        // Ink below two line heights proves a third line was drawn.
        assertTrue(left.getMaxY() > 2 * lineHeight);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        // Right-aligned text is expected to reach within 4 pixels of the 200-pixel edge.
        assertTrue(ink(paint(label)).getMaxX() > 196);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        final Rectangle centre = ink(paint(label));
        // When centred, the left and right margins may differ by at most 3 pixels.
        assertTrue(Math.abs(centre.x - (200 - centre.getMaxX())) <= 3);
    }

    @Test
    public void l4Effects() {
        for (final TextEffect effect : TextEffect.values()) {
            final EnhancedJLabel label = label("Effect", TextOverflow.Clip, 200, 60);
            label.setFont(label.getFont().deriveFont(40f));
            label.setBackground(Color.yellow);
            label.setEffect(effect);
            final BufferedImage image = paint(label);
            boolean yellow = false;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    final Color c = new Color(image.getRGB(x, y));
                    // Red minus blue is 255 for yellow but 0 for black, white or grey, so this
                    // spots background pixels among the text.
                    yellow |= c.getRed() - c.getBlue() > 60;
                }
            }
            // The background is expected to show for every effect except Plain; the effect's name
            // is the failure message.
            assertEquals(effect.toString(), effect != TextEffect.Plain, yellow);
        }
    }

    @Test
    public void l5Rotation() {
        final EnhancedJLabel label = label("Rotated text", TextOverflow.Clip, 200, 200);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        final Dimension unrotated = label.getPreferredSize();
        final Rectangle flat = ink(paint(label));
        label.setRotation(90);
        final Dimension rotated = label.getPreferredSize();
        // At 90 degrees the preferred width and height are expected to swap, within a pixel.
        assertTrue(Math.abs(rotated.width - unrotated.height) <= 1);
        assertTrue(Math.abs(rotated.height - unrotated.width) <= 1);
        final Rectangle turned = ink(paint(label));
        assertTrue(turned.height > turned.width);
        // The text is centred, so turning it should move its vertical centre by less than 8
        // pixels.
        assertTrue(Math.abs(turned.getCenterY() - flat.getCenterY()) < 8);

        // Each actionPerformed is expected to step the rotation by one degree and wrap at 360: 358
        // → 359 → 0.
        label.setRotation(358);
        final RotationListener listener = new RotationListener(label);
        listener.actionPerformed(null);
        assertEquals(359d, label.getRotation(), 0);
        listener.actionPerformed(null);
        assertEquals(0d, label.getRotation(), 0);
    }

    @Test
    public void l6IconHtmlAndDisabled() {
        final EnhancedJLabel label = label("Icon", TextOverflow.Truncate, 200, 40);
        final Icon icon = new Icon() {
            public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
                g.setColor(Color.red);
                g.fillRect(x, y, 16, 16);
            }

            public int getIconWidth() {
                return 16;
            }

            public int getIconHeight() {
                return 16;
            }
        };
        label.setIcon(icon);
        final BufferedImage image = paint(label);
        // In a 40-pixel-high label a 16-pixel icon at the left spans about y 12..28, so pixel
        // (8,20) lies inside it.
        assertEquals(Color.red.getRGB(), image.getRGB(8, 20));
        // Text must still appear to the right of the icon.
        assertTrue(ink(image.getSubimage(20, 0, 180, 40)) != null);
        for (final TextOverflow overflow : new TextOverflow[]{TextOverflow.Truncate, TextOverflow.Clip}) {
            // A null text with only an icon must still paint the icon in both overflow modes.
            final EnhancedJLabel iconOnly = label(null, overflow, 200, 40);
            iconOnly.setIcon(icon);
            assertEquals(Color.red.getRGB(), paint(iconOnly).getRGB(8, 20));
        }

        final EnhancedJLabel html = label("<html><b>Bold</b> text</html>", TextOverflow.Truncate, 200, 40);
        assertTrue(ink(paint(html)) != null);

        final EnhancedJLabel disabled = label("Disabled", TextOverflow.Truncate, 200, 40);
        disabled.setEnabled(false);
        assertTrue(ink(paint(disabled)) != null);
    }

    @Test
    public void p1DemoWindow() throws Exception {
        // Skipped when headless, since main opens a window.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        EnhancedJLabel.main(new String[0]);
        Frame frame = null;
        for (final Frame f : Frame.getFrames()) {
            // If no frame has this title, frame stays null and the next line fails with a
            // NullPointerException.
            if ("EnhancedJLabel".equals(f.getTitle())) {
                frame = f;
            }
        }
        assertEquals(new Dimension(600, 600), frame.getSize());
        final EnhancedJLabel label = (EnhancedJLabel) ((JFrame) frame).getContentPane().getComponent(0);
        assertEquals("This is a test", label.getText());
        assertEquals(72f, label.getFont().getSize2D(), 0);
        assertEquals(Color.yellow, label.getBackground());
        assertEquals(TextEffect.Shadow, label.effect);
        // Waits 300 ms and expects the demo to have turned the label by then.
        Thread.sleep(300);
        assertFalse(label.getRotation() == 0d);
        frame.dispose();
    }
}
