package com.daltevex.util.range;

/**
 * A range of values, stored as its start and its extent: start 10 and extent 40 end at 50.
 */
public class ValueRange {
    private final Double start;
    private final Double extent;

    public ValueRange(final Double start, final Double extent) {
        this.start = start;
        this.extent = extent;
    }

    public Double getStart() {
        return start;
    }

    public Double getExtent() {
        return extent;
    }
}
