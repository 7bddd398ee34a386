package com.daltevex.geo.view;

import com.daltevex.geo.model.GeoDataModel;
import com.vividsolutions.jts.awt.PointTransformation;
import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Places world coordinates on the component: the world envelope is fitted into the component's
 * width and height, keeping its aspect ratio and centred, with larger y higher on screen.
 */
public class GeometryProjection extends JComponent {
    private final Envelope envelope;

    private final ShapeWriter shapeWriter = new ShapeWriter(new PointTransformation() {
        public void transform(final Coordinate src, final Point2D dest) {
            dest.setLocation(project(src.x, src.y));
        }
    });

    public GeometryProjection(final Envelope envelope) {
        this.envelope = envelope;
    }

    public Point2D project(final double x, final double y) {
        // The smaller of the two scales keeps the whole envelope in view.
        final double scale = Math.min(getWidth() / envelope.getWidth(), getHeight() / envelope.getHeight());
        final double offsetX = (getWidth() - envelope.getWidth() * scale) / 2;
        final double offsetY = (getHeight() - envelope.getHeight() * scale) / 2;
        return new Point2D.Double(offsetX + (x - envelope.getMinX()) * scale, offsetY + (envelope.getMaxY() - y) * scale);
    }

    /**
     * Returns the row's geometry as a shape on the component, or null when the row has none. The
     * shape is copied into a path, since JTS's shape for a multi-geometry has no bounds.
     */
    public Shape getShape(final GeoDataModel model, final int row) {
        final Geometry geometry = model.getGeometry(row);
        return geometry == null ? null : new Path2D.Double(shapeWriter.toShape(geometry));
    }
}
