package com.daltevex.util.property;

/**
 * A value that may or may not be set.
 */
public class Property<T> {
    private T value;

    public boolean isSet() {
        return value != null;
    }

    public T getValue() {
        return value;
    }

    public void setValue(final T value) {
        this.value = value;
    }
}
