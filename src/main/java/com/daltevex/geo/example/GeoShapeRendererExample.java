/*
 * Builds a four-row table of WKT shapes with names and values, and wraps it in a GeoDataModel. The
 * colour column, colour scale and label column are set, row 1 is selected and row 2 is
 * highlighted. The model is then painted through GeoShapeRenderer into a 600x450 image, which is
 * written as a PNG to the path given as the first argument. The projection is sized before
 * painting, because project scales by the component's width and height.
 */
package com.daltevex.geo.example;

import com.daltevex.color.ColorScale;
import com.daltevex.data.table.TableColumn;
import com.daltevex.geo.model.GeoDataModel;
import com.daltevex.geo.view.GeoShapeRenderer;
import com.daltevex.geo.view.GeometryProjection;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.table.DefaultTableModel;

/**
 * Does a caller's part for GeoShapeRenderer: builds a small model from WKT shapes and table
 * values, paints it into an image and writes the image as a PNG to the path given.
 */
public class GeoShapeRendererExample {

    public static void main(final String[] args) throws Exception {
        final WKTReader reader = new WKTReader();
        // Column 0 holds the geometries, 1 the names and 2 the numbers, matching the TableColumn
        // indices used below.
        final DefaultTableModel table = new DefaultTableModel(new Object[]{"shape", "name", "value"}, 0);
        table.addRow(new Object[]{reader.read("POLYGON ((0 0, 40 0, 40 30, 0 30, 0 0))"), "West", 10});
        table.addRow(new Object[]{reader.read("POLYGON ((40 0, 100 0, 100 30, 40 30, 40 0))"), "East", 40});
        table.addRow(new Object[]{reader.read("POLYGON ((0 30, 50 30, 50 60, 0 60, 0 30))"), "North", 70});
        table.addRow(new Object[]{reader.read("MULTIPOLYGON (((55 35, 100 35, 100 60, 55 60, 55 35)), ((60 62, 70 62, 70 70, 60 70, 60 62)))"), "Isles", 100});

        final GeoDataModel model = new GeoDataModel(table, new TableColumn(0));
        model.getColorProperty().setValue(new TableColumn(2));
        // For column 2, getValueRange gives start 10 and extent 90.
        model.getColorScaleProperty().setValue(new ColorScale(Color.blue, Color.green, Color.yellow, Color.orange));
        model.getLabelProperty().setValue(new TableColumn(1));
        // The row must come from getRow, because RowSelection looks rows up in a HashSet and
        // TableRow does not override equals; a new TableRow(1) would not match.
        model.getSelection().select(model.getRow(1));
        model.getHighlight().select(model.getRow(2));

        final int width = 600;
        final int height = 450;
        // The world is 110 wide and 80 high, so the scale is min(600/110, 450/80) ≈ 5.45, the x
        // offset is 0 and the y offset is (450 − 80·5.45)/2 ≈ 6.8.
        final GeometryProjection projection = new GeometryProjection(new Envelope(-5, 105, -5, 75));
        // Without this the component is 0 by 0, so the scale is 0 and every point lands at the
        // origin.
        projection.setSize(width, height);

        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.white);
        g2.fillRect(0, 0, width, height);
        g2.setClip(0, 0, width, height);
        final GeoShapeRenderer renderer = new GeoShapeRenderer();
        renderer.fillEnabled = true;
        renderer.paint(g2, projection, model);
        g2.dispose();

        // No argument means args[0] throws ArrayIndexOutOfBoundsException after painting.
        ImageIO.write(image, "png", new File(args[0]));
    }
}
