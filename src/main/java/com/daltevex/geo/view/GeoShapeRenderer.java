/*
 * Paints every row of a GeoDataModel onto a Graphics2D as a projected shape, in layered passes
 * where each later pass draws over the earlier ones. The passes run in this order: base shapes,
 * per-row images, labels for ordinary rows, highlighted rows, then selected rows. Base shapes are
 * colored by the column's color map, by a numeric value range mapped onto a ColorScale, or by the
 * plain fill and outline colors when no color column is set. Every pass gets shapes from
 * GeometryProjection.getShape and skips shapes whose bounds miss the clip bounds. Labels are
 * placed by getLabelBounds and drawn by drawLabel through one shared label component.
 */
package com.daltevex.geo.view;

import com.daltevex.colormap.ColorMap;
import com.daltevex.color.ColorScale;
import com.daltevex.data.table.TableColumn;
import com.daltevex.data.table.TableRow;
import com.daltevex.geo.model.GeoDataModel;
import com.daltevex.util.range.ValueRange;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.CellRendererPane;
import javax.swing.JLabel;

/**
 * The public fields are read on every paint call, so a changed stroke, color or flag takes effect
 * on the next repaint.
 */
public class GeoShapeRenderer implements TextEffectPainter {

    public BasicStroke defaultStroke = new BasicStroke(1f);
    /**
     * Used only for the outlines of rows that are neither selected nor highlighted when no color
     * column is set.
     */
    public BasicStroke thinStroke = new BasicStroke(.5f);
    public BasicStroke selectedStroke = new BasicStroke(1.5f);
    public BasicStroke highlightStroke = new BasicStroke(3f);

    /**
     * Half-transparent SRC_OVER blending, used for color-map fills, row images and highlighted
     * fills, so shapes and lines underneath stay visible.
     */
    public AlphaComposite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

    public boolean fillEnabled = false;
    public boolean outlineEnabled = true;

    public Color fillColor = Color.white;
    public Color outlineColor = Color.black;
    public Color highlightColor = Color.red;
    public Color highlightLabelColor = Color.red;
    /**
     * While this is non-null, highlighted shapes get this solid fill. The color-map fill for
     * highlighted rows applies only after it is set to null.
     */
    public Color emphasisFillColor = new Color(127, 0, 0);
    public Color selectedColor = new Color(255, 102, 0);
    public Color selectedLabelColor = new Color(193, 102, 0);

    public boolean labelsEnabled = true;
    public boolean highlightEnabled = true;
    public boolean selectionEnabled = true;
    public boolean shapeLabelsEnabled = true;
    public boolean selectionLabelsEnabled = true;
    public boolean overlayEnabled = true;

    /**
     * Base font taken from a default JLabel. drawLabel derives a scaled copy for each label and
     * leaves this font unchanged.
     */
    private Font labelFont = new JLabel().getFont();

    /**
     * The colorProperty check selects one of three base styles. A color map fills and outlines by
     * category, a value range picks a scale color by position, and with neither each unselected,
     * unhighlighted row is drawn in fillColor and outlineColor.
     */
    public void paint(final Graphics2D g2, final GeometryProjection geometryProjection, final GeoDataModel geoDataModel) {
        if (geoDataModel.getColorProperty().isSet()) {
            final TableColumn valueTableColumn = geoDataModel.getColorProperty().getValue();
            final ColorMap colorMap = geoDataModel.getColorMap(valueTableColumn);
            if (colorMap != null) {
                if (fillEnabled) {
                    // With outlines off, a zero-width stroke makes the fill the only visible mark
                    // of each shape.
                    if (!outlineEnabled) g2.setStroke(new BasicStroke(0));
                    final Composite originalComposite = g2.getComposite();
                    g2.setComposite(fillComposite);
                    for (int row = 0; row < geoDataModel.getRowCount(); row++) {
                        final TableRow tableRow = geoDataModel.getRow(row);
                        final Shape shape = geometryProjection.getShape(geoDataModel, row);
                        if (shape != null && g2.getClipBounds().intersects(shape.getBounds())) {
                            // The row's model index and the column index address the raw table
                            // cell, so the lookup uses the table's own indices rather than the
                            // loop counter.
                            final Object value = geoDataModel.getTableModel().getValueAt(tableRow.getIndex(), valueTableColumn.getIndex());
                            g2.setColor(colorMap.getColor(value));
                            g2.fill(shape);
                        }
                    }
                    g2.setComposite(originalComposite);
                }

                if (outlineEnabled) {
                    // Walks rows from last to first, so where outlines overlap, the lines of
                    // earlier rows end up on top.
                    for (int row = geoDataModel.getRowCount() - 1; row >= 0; row--) {
                        final TableRow tableRow = geoDataModel.getRow(row);
                        final Shape shape = geometryProjection.getShape(geoDataModel, row);
                        if (shape != null && g2.getClipBounds().intersects(shape.getBounds())) {
                            final Object value = geoDataModel.getTableModel().getValueAt(tableRow.getIndex(), valueTableColumn.getIndex());
                            Color color = colorMap.getColor(value);
                            // Outline colors go through adjustColor so a subclass can alter them.
                            // In this class it returns the color unchanged.
                            g2.setColor(adjustColor(color));
                            g2.draw(shape);
                        }
                    }
                }
            } else {
                final ValueRange valueRange = geoDataModel.getValueRange(valueTableColumn);
                if (valueRange != null) {
                    final Double min = valueRange.getStart();
                    // The range end is the start plus the extent, so a start of 10 with an extent
                    // of 20 gives a max of 30 and a range of 20.
                    final Double max = valueRange.getStart() + valueRange.getExtent();
                    final double range = max - min;
                    final ColorScale colorScale = geoDataModel.getColorScaleProperty().getValue();
                    for (int row = 0; row < geoDataModel.getRowCount(); row++) {
                        final TableRow tableRow = geoDataModel.getRow(row);
                        final Shape shape = geometryProjection.getShape(geoDataModel, row);
                        if (shape != null && g2.getClipBounds().intersects(shape.getBounds())) {
                            final Object value = geoDataModel.getTableModel().getValueAt(tableRow.getIndex(), valueTableColumn.getIndex());
                            // Only finite numeric values get a color. Rows whose value is missing,
                            // non-numeric, NaN or infinite are drawn neither filled nor outlined
                            // in this pass.
                            if (value != null && value instanceof Number && min != null && max != null && !Double.isNaN(((Number) value).doubleValue()) && !Double.isInfinite(((Number) value).doubleValue())) {
                                final double v = ((Number) value).doubleValue();
                                Color color;
                                if (range > 0) {
                                    // Scales the value's position within the range onto the
                                    // scale's color indices and truncates toward zero. With min
                                    // 10, range 20 and 5 colors, the value 20 gives (10 * 4 / 20)
                                    // = 2, and the value 30 gives the last index, 4.
                                    color = colorScale.getColorAt((int) (((v - min) * (colorScale.getColorCount() - 1) / range)));
                                } else {
                                    // A zero-width range means all values are equal, so every
                                    // shape gets the same neutral gray instead of dividing by
                                    // zero.
                                    color = Color.lightGray;
                                }
                                if (fillEnabled) {
                                    g2.setColor(color);
                                    g2.fill(shape);
                                }
                                // The outline is drawn whether or not fill is on, so with fill off
                                // only the colored outlines show.
                                g2.setColor(adjustColor(color));
                                g2.draw(shape);
                            }
                        }
                    }
                } else {
                    // Used when the color column has neither a color map nor a value range. Shapes
                    // here are drawn only when fill is enabled, in light gray with a light gray
                    // outline.
                    for (int row = 0; row < geoDataModel.getRowCount(); row++) {
                        final Shape shape = geometryProjection.getShape(geoDataModel, row);
                        if (shape != null && g2.getClipBounds().intersects(shape.getBounds())) {
                            if (fillEnabled) {
                                g2.setColor(Color.lightGray);
                                g2.fill(shape);
                                g2.draw(shape);
                            }
                        }
                    }
                }
            }
        } else {
            final Stroke originalStroke = g2.getStroke();
            g2.setStroke(thinStroke);
            for (int row = 0; row < geoDataModel.getRowCount(); row++) {
                final TableRow tableRow = geoDataModel.getRow(row);
                // Selected and highlighted rows are skipped because their own passes further down
                // draw them.
                if (!geoDataModel.getSelection().isSelected(tableRow) && !geoDataModel.getHighlight().isSelected(tableRow)) {
                    final Shape shape = geometryProjection.getShape(geoDataModel, row);
                    if (shape != null && g2.getClipBounds().intersects(shape.getBounds())) {
                        if (fillEnabled) {
                            g2.setColor(fillColor);
                            g2.fill(shape);
                        }
                        g2.setColor(outlineColor);
                        g2.draw(shape);
                    }
                }
            }
            g2.setStroke(originalStroke);
        }

        // Each row image is stretched to the integer bounding box of its projected shape and
        // blended half-transparent over the base shapes. Rows with no shape or no image are
        // skipped.
        if (geoDataModel.getImageProperty() != null && geoDataModel.getImageProperty().isSet()) {
            final Composite originalComposite = g2.getComposite();
            g2.setComposite(fillComposite);
            for (int row = 0; row < geoDataModel.getRowCount(); row++) {
                final TableRow tableRow = geoDataModel.getRow(row);
                final Shape shape = geometryProjection.getShape(geoDataModel, row);
                final Rectangle bounds = shape != null ? shape.getBounds() : null;
                final Image image = geoDataModel.getImage(row);
                if (image != null && bounds != null) {
                    g2.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
                }
            }
            g2.setComposite(originalComposite);
        }

        if (labelsEnabled) {
            // The current hints are copied so that text antialiasing can be switched on for labels
            // and then undone.
            final RenderingHints renderingHints = g2.getRenderingHints();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (geoDataModel.getLabelProperty() != null && geoDataModel.getLabelProperty().isSet()) {
                final TableColumn valueTableColumn = geoDataModel.getLabelProperty().getValue();
                for (int row = 0; row < geoDataModel.getRowCount(); row++) {
                    final TableRow tableRow = geoDataModel.getRow(row);
                    // Ordinary labels leave out highlighted and selected rows, which get their
                    // labels in their own colors in the later passes.
                    if (!geoDataModel.getHighlight().isSelected(tableRow) && !geoDataModel.getSelection().isSelected(tableRow)) {
                        final Rectangle2D bounds = getLabelBounds(geometryProjection, geoDataModel, row);
                        if (bounds != null && g2.getClipBounds().intersects(bounds.getBounds())) {
                            final Object value = geoDataModel.getTableModel().getValueAt(tableRow.getIndex(), valueTableColumn.getIndex());
                            if (value != null) {
                                // Labels default to white. When the color column has a color map,
                                // each label takes its row's category color instead.
                                Color labelColor = Color.white;
                                if (geoDataModel.getColorProperty().isSet()) {
                                    final TableColumn colorTableColumn = geoDataModel.getColorProperty().getValue();
                                    final ColorMap colorMap = geoDataModel.getColorMap(colorTableColumn);
                                    if (colorMap != null) {
                                        labelColor = colorMap.getColor(geoDataModel.getTableModel().getValueAt(tableRow.getIndex(), colorTableColumn.getIndex()));
                                    }
                                }

                                drawLabel(g2, geometryProjection, bounds, value, labelColor);
                            }
                        }
                    }
                }
            }

            g2.setRenderingHints(renderingHints);
        }

        // Highlighted rows are drawn after all ordinary labels, so their fill and the wide
        // highlight outline cover whatever lies below.
        if (highlightEnabled && geoDataModel.getHighlight().isActive()) {
            for (int row = 0; row < geoDataModel.getRowCount(); row++) {
                final TableRow tableRow = geoDataModel.getRow(row);
                if (geoDataModel.getHighlight().isSelected(tableRow)) {
                    final Shape shape = geometryProjection.getShape(geoDataModel, row);
                    if (shape != null && g2.getClipBounds().intersects(shape.getBounds())) {
                        if (emphasisFillColor != null) {
                            g2.setColor(emphasisFillColor);
                            g2.fill(shape);
                        } else if (geoDataModel.getColorProperty().isSet()) {
                            final TableColumn valueTableColumn = geoDataModel.getColorProperty().getValue();
                            final ColorMap colorMap = geoDataModel.getColorMap(valueTableColumn);
                            if (fillEnabled && colorMap != null) {
                                final Composite originalComposite = g2.getComposite();
                                g2.setComposite(fillComposite);
                                final Object value = geoDataModel.getTableModel().getValueAt(tableRow.getIndex(), valueTableColumn.getIndex());
                                g2.setColor(colorMap.getColor(value));
                                g2.fill(shape);
                                g2.setComposite(originalComposite);
                            }
                        }
                        // The highlight outline uses the widest stroke, and the previous stroke is
                        // put back after each shape so later draws are not affected.
                        g2.setColor(highlightColor);
                        final Stroke originalStroke = g2.getStroke();
                        g2.setStroke(highlightStroke);
                        g2.draw(shape);
                        g2.setStroke(originalStroke);
                    }

                    // Highlight labels are gated by selectionLabelsEnabled and are drawn in
                    // highlightLabelColor.
                    if (selectionLabelsEnabled && geoDataModel.getLabelProperty() != null && geoDataModel.getLabelProperty().isSet()) {
                        final RenderingHints renderingHints = g2.getRenderingHints();
                        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        final TableColumn valueTableColumn = geoDataModel.getLabelProperty().getValue();
                        final Rectangle2D bounds = getLabelBounds(geometryProjection, geoDataModel, row);
                        if (bounds != null && g2.getClipBounds().intersects(bounds.getBounds())) {
                            final Object value = geoDataModel.getTableModel().getValueAt(tableRow.getIndex(), valueTableColumn.getIndex());
                            if (value != null) {
                                drawLabel(g2, geometryProjection, bounds, value, highlightLabelColor);
                            }
                        }
                        g2.setRenderingHints(renderingHints);
                    }
                }
            }
        }

        // Selected rows come last and therefore sit on top of highlighted ones. They get only an
        // outline, with no fill.
        if (selectionEnabled && geoDataModel.getSelection().isActive()) {
            for (int row = 0; row < geoDataModel.getRowCount(); row++) {
                final TableRow tableRow = geoDataModel.getRow(row);
                if (geoDataModel.getSelection().isSelected(tableRow)) {
                    final Shape shape = geometryProjection.getShape(geoDataModel, row);
                    if (shape != null && g2.getClipBounds().intersects(shape.getBounds())) {
                        g2.setColor(selectedColor);
                        final Stroke originalStroke = g2.getStroke();
                        g2.setStroke(selectedStroke);
                        g2.draw(shape);
                        g2.setStroke(originalStroke);
                    }

                    if (selectionLabelsEnabled) {
                        // The antialiasing hint is set before the label property is checked, and
                        // the saved hints are put back only inside that check.
                        final RenderingHints renderingHints = g2.getRenderingHints();
                        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        if (geoDataModel.getLabelProperty() != null && geoDataModel.getLabelProperty().isSet()) {
                            final TableColumn valueTableColumn = geoDataModel.getLabelProperty().getValue();
                            final Rectangle2D bounds = getLabelBounds(geometryProjection, geoDataModel, row);
                            if (bounds != null && g2.getClipBounds().intersects(bounds.getBounds())) {
                                final Object value = geoDataModel.getTableModel().getValueAt(tableRow.getIndex(), valueTableColumn.getIndex());
                                if (value != null) {
                                    drawLabel(g2, geometryProjection, bounds, value, selectedLabelColor);
                                }
                            }
                            g2.setRenderingHints(renderingHints);
                        }
                    }
                }
            }
        }
    }

    // For multi-polygons, the label goes along the part of the bounding-box diagonal of the largest polygon that lies inside it.
    private Rectangle2D getLabelBounds(final GeometryProjection geometryProjection, final GeoDataModel geoDataModel, final int row) {
        // Stays null when the row has no geometry. Every caller checks for null and then skips the
        // label.
        Rectangle2D bounds = null;
        final Geometry geometry = geoDataModel.getGeometry(row);
        if (geometry instanceof MultiPolygon) {
            final MultiPolygon multiPolygon = (MultiPolygon) geometry;
            // Starts with the first polygon and switches only to a strictly larger area, so on a
            // tie the earlier polygon wins.
            Polygon polygon = (Polygon) multiPolygon.getGeometryN(0);
            for (int k = 1; k < multiPolygon.getNumGeometries(); k++) {
                final Polygon polygon1 = (Polygon) multiPolygon.getGeometryN(k);
                if (polygon1.getArea() > polygon.getArea()) {
                    polygon = polygon1;
                }
            }
            Envelope envelope = polygon.getEnvelopeInternal();
            GeometryFactory geometryFactory = polygon.getFactory();
            // The diagonal runs from the minimum corner to the maximum corner of the polygon's
            // envelope, in model coordinates.
            Geometry crossline = geometryFactory.createLineString(new Coordinate[]{new Coordinate(envelope.getMinX(), envelope.getMinY()), new Coordinate(envelope.getMaxX(), envelope.getMaxY())});
            // Clipping the diagonal to the polygon keeps only the parts inside it. A concave shape
            // or a shape with holes can split the diagonal into several pieces.
            crossline = crossline.intersection(polygon);
            // When the diagonal splits into several pieces, the one with the largest envelope area
            // is kept. As a diagonal piece, it spans the widest box.
            if (crossline instanceof MultiLineString) {
                final LineString linestring = (LineString) crossline.getGeometryN(0);
                envelope = linestring.getEnvelopeInternal();
                for (int k = 1; k < crossline.getNumGeometries(); k++) {
                    final LineString linestring1 = (LineString) crossline.getGeometryN(k);
                    final Envelope envelope1 = linestring1.getEnvelopeInternal();
                    if (envelope1.getArea() > envelope.getArea()) {
                        envelope = envelope1;
                    }
                }
            } else {
                envelope = crossline.getEnvelopeInternal();
            }
            // Both envelope corners are projected into screen space.
            final Point2D ll = geometryProjection.project(envelope.getMinX(), envelope.getMinY());
            final Point2D ur = geometryProjection.project(envelope.getMaxX(), envelope.getMaxY());
            // The top is taken from the projected upper-right y and the height from ll.y minus
            // ur.y, so the box has positive height when the projection maps a larger model y to a
            // smaller screen y.
            bounds = new Rectangle2D.Double(ll.getX(), ur.getY(), ur.getX() - ll.getX(), ll.getY() - ur.getY());
        } else if (geometry != null) {
            // Other geometry types use the bounding box of the whole projected shape.
            bounds = geometryProjection.getShape(geoDataModel, row).getBounds2D();
        }
        return bounds;
    }

    private void drawLabel(final Graphics2D g2, final GeometryProjection geometryProjection, final Rectangle2D bounds, final Object o, final Color labelColor) {
        // The label component is shared by every call, so each property it relies on is set again
        // here before painting.
        labelRenderer.setHorizontalAlignment(JLabel.CENTER);
        labelRenderer.setVerticalAlignment(JLabel.CENTER);
        labelRenderer.setOverflow(TextOverflow.Clip);
        labelRenderer.setEffect(TextEffect.Plain);
        labelRenderer.setText(o.toString());
        labelRenderer.setForeground(labelColor);
        labelRenderer.setFont(labelFont);

        // The component is sized to the label box before its preferred size is read for the text
        // and the base font.
        labelRenderer.setSize(new Dimension((int) bounds.getWidth(), (int) bounds.getHeight()));
        final Dimension preferredSize = labelRenderer.getPreferredSize();

        // Fits the text into the box by the tighter of the two axes. With a 120x30 box and a 60x20
        // preferred size, scaleX is 2 and scaleY is 1.5, so scale is 1.5.
        final float scaleX = (float) bounds.getWidth() / (float) preferredSize.getWidth();
        final float scaleY = (float) bounds.getHeight() / (float) preferredSize.getHeight();
        final float scale = Math.min(scaleX, scaleY);
        // The scale is divided by 1.5 and the size is floored at 9 points. A 12-point base font
        // with scale 1.5 stays at 12, while scale 0.5 gives 4, which is raised to 9.
        final float fontSize = Math.max(9, labelFont.getSize2D() * scale / 1.5f);
        labelRenderer.setFont(labelFont.deriveFont(fontSize));

        // The CellRendererPane paints the shared label into the integer label box of g2 without
        // adding it to a visible container. The projection is passed as the parent container.
        rendererPane.paintComponent(g2, labelRenderer, geometryProjection, bounds.getBounds());
    }

    /**
     * Hook for the outline colors in the color-map and value-range passes. Overriding it changes
     * only outlines, not fills or labels.
     */
    protected Color adjustColor(final Color color) {
        return color;
    }

    /**
     * One pane and one label component serve every drawLabel call. No per-label state is kept
     * between calls.
     */
    CellRendererPane rendererPane = new CellRendererPane();
    EnhancedJLabel labelRenderer = new EnhancedJLabel();
}
