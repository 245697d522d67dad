/*
 * Turns a child view's click into a typed callback, taking the item from the view's tag; the code
 * that binds the row must set that tag to an item of type T.
 */
package com.nortator.base.callback;

import android.view.View;

/**
 * Click listener of a row's child view: the clicked view's tag is handed on as the item. A view
 * without a tag, such as a blank calendar cell, hands on nothing.
 */
public abstract class ItemChildClickListener<T> implements View.OnClickListener {
    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View view) {
        if (view.getTag() != null) onItemChildClick((T) view.getTag(), view);
    }

    public abstract void onItemChildClick(T item, View view);
}
