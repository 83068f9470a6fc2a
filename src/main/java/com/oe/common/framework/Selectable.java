package com.oe.common.framework;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Wraps a value together with a selected flag, which should read true when
 * the value is marked by the user.
 */
public class Selectable<T> {

    private BooleanProperty selected = new SimpleBooleanProperty();
    /**
     * Fixed at construction; only the selected flag can change.
     */
    private T value;

    public Selectable(T originalValue) {
        this.value = originalValue;
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean b) {
        this.selected.set(b);
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when the wrapped value is null.
        return value.toString();
    }
}
