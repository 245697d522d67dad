/*
 * Backs a ListView with its own copy of a list, and calls notifyDataSetChanged after every change
 * so the whole list redraws. getView reuses the recycled convertView when the ListView passes one
 * and creates a row only otherwise. It then always binds, so bindView must set every field a
 * reused row could still show. Row ids are simply positions.
 */
package com.nortator.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over a list of items. A row view is created once by createView (or
 * createItemView) and bound by bindView each time it is shown.
 */
public abstract class BaseListAdapter<T> extends android.widget.BaseAdapter {
    protected LayoutInflater inflater;
    private List<T> items = new ArrayList<>();

    public BaseListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public List<T> getItems() {
        return items;
    }

    public void setTags(List<T> tags) {
        // The copy means later changes to the caller's list do not reach the adapter; null gives
        // an empty list.
        items = tags == null ? new ArrayList<T>() : new ArrayList<>(tags);
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : createView(inflater, parent, position);
        bindView(view, position);
        return view;
    }

    public View createView(LayoutInflater inflater, ViewGroup parent, int position) {
        return createItemView(inflater, parent, position);
    }

    public View createItemView(LayoutInflater inflater, ViewGroup parent, int position) {
        return null;
    }

    public abstract void bindView(View view, int position);
}
