/*
 * Adapts IntListener so that a selection also delivers a value stored earlier with setValue. If
 * setValue was never called, update receives null.
 */
package com.nortator.base.callback;

public abstract class ValueListener<T> implements IntListener {
    private T value;

    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return this.value;
    }

    @Override
    public void onItemSelected(int index) {
        this.update(index, value);
    }

    public abstract void update(int index, T value);
}
