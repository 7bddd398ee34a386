package com.daltevex.geo.model;

import com.daltevex.color.ColorScale;
import com.daltevex.colormap.ColorMap;
import com.daltevex.data.table.RowSelection;
import com.daltevex.data.table.TableColumn;
import com.daltevex.data.table.TableRow;
import com.daltevex.util.property.Property;
import com.daltevex.util.range.ValueRange;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

/**
 * The table that a map shows: one geometry per row, held in the geometry column, with the
 * columns chosen for colours, labels and images, and the selected and highlighted rows.
 */
public class GeoDataModel {
    private final TableModel tableModel;
    private final TableColumn geometryColumn;
    /**
     * Made once per table row, so a selection can hold them.
     */
    private final List<TableRow> rows = new ArrayList<TableRow>();

    private final Property<TableColumn> colorProperty = new Property<TableColumn>();
    private final Property<TableColumn> labelProperty = new Property<TableColumn>();
    private final Property<TableColumn> imageProperty = new Property<TableColumn>();
    private final Property<ColorScale> colorScaleProperty = new Property<ColorScale>();
    private final Map<TableColumn, ColorMap> colorMaps = new HashMap<TableColumn, ColorMap>();

    private final RowSelection selection = new RowSelection();
    private final RowSelection highlight = new RowSelection();

    public GeoDataModel(final TableModel tableModel, final TableColumn geometryColumn) {
        this.tableModel = tableModel;
        this.geometryColumn = geometryColumn;
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            rows.add(new TableRow(row));
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public TableRow getRow(final int row) {
        return rows.get(row);
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public Geometry getGeometry(final int row) {
        return (Geometry) tableModel.getValueAt(row, geometryColumn.getIndex());
    }

    /**
     * Returns the image column's value in the given row when it is an image, else null.
     */
    public Image getImage(final int row) {
        if (!imageProperty.isSet()) {
            return null;
        }
        final Object value = tableModel.getValueAt(row, imageProperty.getValue().getIndex());
        return value instanceof Image ? (Image) value : null;
    }

    public Property<TableColumn> getColorProperty() {
        return colorProperty;
    }

    public Property<TableColumn> getLabelProperty() {
        return labelProperty;
    }

    public Property<TableColumn> getImageProperty() {
        return imageProperty;
    }

    public Property<ColorScale> getColorScaleProperty() {
        return colorScaleProperty;
    }

    public ColorMap getColorMap(final TableColumn column) {
        return colorMaps.get(column);
    }

    public void setColorMap(final TableColumn column, final ColorMap colorMap) {
        colorMaps.put(column, colorMap);
    }

    /**
     * Returns the range of the finite numbers in the column, from the smallest to the largest, or
     * null when the column holds none.
     */
    public ValueRange getValueRange(final TableColumn column) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            final Object value = tableModel.getValueAt(row, column.getIndex());
            if (value instanceof Number) {
                final double v = ((Number) value).doubleValue();
                if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        return min <= max ? new ValueRange(min, max - min) : null;
    }

    public RowSelection getSelection() {
        return selection;
    }

    public RowSelection getHighlight() {
        return highlight;
    }
}
