/*
 * Tests GeometryProjection and GeoShapeRenderer by painting small models onto a 100x100 white
 * image and reading pixel colours. The world there is also 0..100, so world (x, y) lands at screen
 * (x, 100 − y). The checks cover the projection maths, fill and outline, colour maps, colour
 * scales over a column's value range, the grey fallback, row images, labels, highlight and
 * selection, and the PNG written by the example. JUnit makes a new instance for each test, so
 * renderer settings changed in one test do not reach another.
 */
package com.daltevex.geo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltevex.color.ColorScale;
import com.daltevex.colormap.ColorMap;
import com.daltevex.data.table.TableColumn;
import com.daltevex.geo.example.GeoShapeRendererExample;
import com.daltevex.geo.model.GeoDataModel;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class GeoShapeRendererTest {
    /**
     * Squares in a world of 0..100 on a 100x100 image: left at screen x 10..40, right at 60..90,
     * both at screen y 60..90.
     */
    private static final String LEFT = "POLYGON ((10 10, 40 10, 40 40, 10 40, 10 10))";
    private static final String RIGHT = "POLYGON ((60 10, 90 10, 90 40, 60 40, 60 10))";
    /**
     * The model helper always puts values in column 1.
     */
    private static final TableColumn VALUE = new TableColumn(1);

    private final GeoShapeRenderer renderer = new GeoShapeRenderer();

    /**
     * A model of rows {WKT or null, value}, its shapes in column 0 and its values in column 1.
     */
    private static GeoDataModel model(final Object... wktAndValues) throws Exception {
        final DefaultTableModel table = new DefaultTableModel(new Object[]{"shape", "value"}, 0);
        // Arguments are taken in pairs, so an odd count throws ArrayIndexOutOfBoundsException; a
        // null WKT makes a row with no geometry.
        for (int i = 0; i < wktAndValues.length; i += 2) {
            table.addRow(new Object[]{wktAndValues[i] == null ? null : new WKTReader().read((String) wktAndValues[i]), wktAndValues[i + 1]});
        }
        return new GeoDataModel(table, new TableColumn(0));
    }

    private BufferedImage paint(final GeoDataModel model) {
        final BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.white);
        g2.fillRect(0, 0, 100, 100);
        g2.setClip(0, 0, 100, 100);
        // The envelope matches the image, giving scale 1 and no offset, with y flipped: world
        // 10..40 becomes screen 60..90.
        final GeometryProjection projection = new GeometryProjection(new Envelope(0, 100, 0, 100));
        projection.setSize(100, 100);
        renderer.paint(g2, projection, model);
        g2.dispose();
        return image;
    }

    private static Color at(final BufferedImage image, final int x, final int y) {
        return new Color(image.getRGB(x, y));
    }

    private static int count(final BufferedImage image, final Rectangle area, final Color color) {
        int count = 0;
        for (int x = area.x; x < area.getMaxX(); x++) {
            for (int y = area.y; y < area.getMaxY(); y++) {
                // Compares all 32 bits; TYPE_INT_RGB pixels read back with alpha 0xff, as do
                // opaque Colors.
                if (image.getRGB(x, y) == color.getRGB()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void m1Projection() throws Exception {
        final GeometryProjection projection = new GeometryProjection(new Envelope(0, 10, 0, 20));
        projection.setSize(100, 100);
        // Scale is min(100/10, 100/20) = 5 and the x offset is (100 − 50)/2 = 25. So (0,0) maps to
        // (25, 20·5) = (25,100) and (10,20) maps to (75,0).
        assertEquals(new Point2D.Double(25, 100), projection.project(0, 0));
        assertEquals(new Point2D.Double(75, 0), projection.project(10, 20));

        final DefaultTableModel table = new DefaultTableModel(new Object[][]{{new WKTReader().read("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))")}, {null}}, new Object[]{"shape"});
        final GeoDataModel model = new GeoDataModel(table, new TableColumn(0));
        // The world square 0..10 spans screen x 25..75 and y (20 − 10)·5 = 50 to 100; row 1 has no
        // geometry, so its shape is null.
        assertEquals(new Rectangle(25, 50, 50, 50), projection.getShape(model, 0).getBounds());
        assertNull(projection.getShape(model, 1));
    }

    @Test
    public void m2PlainMap() throws Exception {
        final GeoDataModel model = model(LEFT, "a", RIGHT, "b");
        model.getSelection().select(model.getRow(1));
        renderer.fillEnabled = true;
        renderer.fillColor = Color.blue;
        // Expects the unselected left square filled blue with a black edge, and the selected right
        // square left unpainted, inside and on its edge.
        renderer.selectionEnabled = false;
        final BufferedImage image = paint(model);
        assertEquals(Color.blue, at(image, 25, 75));
        assertEquals(Color.black, at(image, 10, 75));
        assertEquals(Color.white, at(image, 75, 75));
        assertEquals(Color.white, at(image, 60, 75));
    }

    @Test
    public void m3ColorMap() throws Exception {
        final GeoDataModel model = model(LEFT, "a", RIGHT, "b");
        final Map<String, Color> colors = new HashMap<String, Color>();
        colors.put("a", Color.red);
        colors.put("b", Color.blue);
        model.getColorProperty().setValue(VALUE);
        model.setColorMap(VALUE, new ColorMap(colors));
        renderer.fillEnabled = true;
        renderer.labelsEnabled = false;
        BufferedImage image = paint(model);
        // The fill is expected halfway between the mapped colour and white, so red gives
        // 255,127,127, while the outline at x 10 is full red.
        assertEquals(new Color(255, 127, 127), at(image, 25, 75));
        assertEquals(new Color(127, 127, 255), at(image, 75, 75));
        assertEquals(Color.red, at(image, 10, 75));

        // With fill, outline and labels all off, no red may appear anywhere.
        renderer.fillEnabled = false;
        renderer.outlineEnabled = false;
        image = paint(model);
        assertEquals(0, count(image, new Rectangle(0, 0, 100, 100), Color.red));
    }

    @Test
    public void m4ValueRange() throws Exception {
        final String middle = "POLYGON ((45 60, 55 60, 55 70, 45 70, 45 60))";
        final String top = "POLYGON ((45 80, 55 80, 55 90, 45 90, 45 80))";
        // 0 and 50 are Integers and 100d a Double, all Numbers, while "x" is skipped, so the range
        // is start 0, extent 100. Along the three-colour scale, 0 should give red, 50 green and
        // 100 blue. The middle square sits at screen y 30..40 and the top one at 10..20, where the
        // non-number leaves it white.
        GeoDataModel model = model(LEFT, 0, RIGHT, 100d, middle, 50, top, "x");
        model.getColorProperty().setValue(VALUE);
        model.getColorScaleProperty().setValue(new ColorScale(Color.red, Color.green, Color.blue));
        renderer.fillEnabled = true;
        BufferedImage image = paint(model);
        assertEquals(Color.red, at(image, 25, 75));
        assertEquals(Color.blue, at(image, 75, 75));
        assertEquals(Color.green, at(image, 50, 35));
        assertEquals(Color.white, at(image, 50, 15));

        // Equal values give a range of extent 0, for which both rows are expected light grey.
        model = model(LEFT, 5, RIGHT, 5);
        model.getColorProperty().setValue(VALUE);
        model.getColorScaleProperty().setValue(new ColorScale(Color.red, Color.blue));
        image = paint(model);
        assertEquals(Color.lightGray, at(image, 25, 75));
        assertEquals(Color.lightGray, at(image, 75, 75));
    }

    @Test
    public void m5GreyFallback() throws Exception {
        final GeoDataModel model = model(LEFT, "a");
        // A colour column with neither a map nor a scale is expected to fill light grey, and to
        // paint nothing once fill is off.
        model.getColorProperty().setValue(VALUE);
        renderer.fillEnabled = true;
        assertEquals(Color.lightGray, at(paint(model), 25, 75));
        renderer.fillEnabled = false;
        assertEquals(Color.white, at(paint(model), 25, 75));
    }

    @Test
    public void m6RowImages() throws Exception {
        final BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = red.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 4, 4);
        g.dispose();
        // Rows hold an image, a string and a shapeless row with an image. Only the left square
        // should show the image, tinted halfway to 255,127,127; the third row must paint without
        // error.
        final GeoDataModel model = model(LEFT, red, RIGHT, "no image", null, red);
        model.getImageProperty().setValue(VALUE);
        final BufferedImage image = paint(model);
        assertEquals(new Color(255, 127, 127), at(image, 25, 75));
        assertEquals(Color.white, at(image, 75, 75));
    }

    @Test
    public void m7Labels() throws Exception {
        // The large part lies at screen 10..40, 60..90 and the small part at 85..95, 5..15; the
        // second row has a label but no shape.
        final String multi = "MULTIPOLYGON (((10 10, 40 10, 40 40, 10 40, 10 10)), ((85 85, 95 85, 95 95, 85 95, 85 85)))";
        final GeoDataModel model = model(multi, "Label", null, "No shape");
        model.getLabelProperty().setValue(VALUE);
        renderer.fillEnabled = true;
        renderer.fillColor = Color.black;
        final BufferedImage image = paint(model);
        // A white label on the black fill of the large part, at screen 10..40, 60..90.
        assertTrue(count(image, new Rectangle(12, 62, 27, 27), Color.white) > 5);
    }

    @Test
    public void m8Highlight() throws Exception {
        GeoDataModel model = model(LEFT, "Hi");
        model.getLabelProperty().setValue(VALUE);
        // A highlighted, labelled row is expected to get emphasisFillColor inside and a red
        // outline two pixels wide, at x 10 and 11, plus red label pixels.
        model.getHighlight().select(model.getRow(0));
        BufferedImage image = paint(model);
        assertEquals(renderer.emphasisFillColor, at(image, 12, 62));
        assertEquals(Color.red, at(image, 10, 75));
        assertEquals(Color.red, at(image, 11, 75));
        assertTrue(count(image, new Rectangle(13, 63, 25, 25), Color.red) > 5);

        // Without a label column the highlighted row's fill is still expected in
        // emphasisFillColor.
        model = model(LEFT, "Hi");
        model.getHighlight().select(model.getRow(0));
        image = paint(model);
        assertEquals(renderer.emphasisFillColor, at(image, 25, 75));
    }

    @Test
    public void m9Selection() throws Exception {
        final GeoDataModel model = model(LEFT, "Hi", RIGHT, "Ho");
        model.getLabelProperty().setValue(VALUE);
        model.getSelection().select(model.getRow(0));
        model.getSelection().select(model.getRow(1));
        // Row 1 is both selected and highlighted; the selection colours are expected to win, with
        // no highlightLabelColor in its label.
        model.getHighlight().select(model.getRow(1));
        final BufferedImage image = paint(model);
        assertEquals(renderer.selectedColor, at(image, 10, 75));
        assertEquals(renderer.selectedColor, at(image, 60, 75));
        assertTrue(count(image, new Rectangle(13, 63, 25, 25), renderer.selectedLabelColor) > 5);
        assertTrue(count(image, new Rectangle(63, 63, 25, 25), renderer.selectedLabelColor) > 5);
        assertEquals(0, count(image, new Rectangle(63, 63, 25, 25), renderer.highlightLabelColor));
    }

    @Test
    public void exampleWritesPng() throws Exception {
        final File file = File.createTempFile("map", ".png");
        // The example maps the image centre (300,225) to world (50,35), which lies on the right
        // edge of the "North" shape.
        GeoShapeRendererExample.main(new String[]{file.getPath()});
        final BufferedImage image = ImageIO.read(file);
        assertFalse(image.getRGB(image.getWidth() / 2, image.getHeight() / 2) == Color.white.getRGB());
        // If an assertion fails first, the temporary file is left behind.
        file.delete();
    }
}
