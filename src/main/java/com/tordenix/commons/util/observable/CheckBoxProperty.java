/*
 * Boolean observable property that carries an attached model object of any type, such as the item
 * behind a check box. Selection changes go through ObjectProp, so its listeners fire for them.
 */
package com.tordenix.commons.util.observable;

import java.util.function.Consumer;

/**
 * 不使用BooleanProperty ，使用ObjectProp
 */
public class CheckBoxProperty<T> extends ObjectProp<Boolean> {

    private T t;

    public CheckBoxProperty() {
        this.t = null;
        // The property starts unselected, so isSelected never unboxes a null.
        this.setSelected(false);
    }

    public CheckBoxProperty(T t) {
        this.t = t;
        this.setSelected(false);
    }

    public CheckBoxProperty(T t, boolean selected) {
        this.t = t;
        this.setSelected(selected);
    }

    public T getModel() {
        return t;
    }

    public void setModel(T t) {
        this.t = t;
    }

    public boolean isSelected() {
        return this.get();
    }

    public void setSelected(boolean b) {
        this.set(b);
    }

    public void toggle() {
        // Goes through set, so every listener receives the negated value.
        this.setSelected(!this.isSelected());
    }

    public void addSelectListener(Consumer<Boolean> consumer) {
        this.addListener(consumer);
    }

    public void setSelectedFromDoubleBinding(boolean b) {
        // Skips new-value listeners flagged as double binding, so the value is not sent back to
        // the side it came from.
        this.setFromDoubleBinding(b);
    }
}
