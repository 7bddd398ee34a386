/*
 * Contract for painting onto graphics with a geometry projection and a geo data model.
 */
package com.daltevex.geo.view;

import java.awt.Graphics2D;

import com.daltevex.geo.model.GeoDataModel;

public interface TextEffectPainter {
    void paint(Graphics2D graphics, GeometryProjection projection, GeoDataModel model);
}
