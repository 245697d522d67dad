/*
 * Holds one owned item list behind a RecyclerView, with headerCount rows before the items and
 * footerCount rows after. Positions map to item indices by subtracting headerCount. Every list
 * change is followed by a notice at headerCount plus the item index, and getItemCount adds both
 * counts to the list size. setItems copies and redraws everything, while addItem, removeItem and
 * onItemMove notify single rows so their animations run.
 */
package com.nortator.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, with header rows before them and footer rows after
 * them. An adapter position minus the header count is the item index.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Context context;
    private final LayoutInflater inflater;
    private List<T> items = new ArrayList<>();
    /**
     * Both counts start at zero, and setting them sends no notification, so a change after the
     * list is shown needs its own refresh.
     */
    private int headerCount, footerCount;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public View inflate(int layoutId, ViewGroup parent, boolean attach) {
        return inflater.inflate(layoutId, parent, attach);
    }

    public View inflateView(int layoutId, ViewGroup parent, boolean attach) {
        return inflate(layoutId, parent, attach);
    }

    public List<T> getItems() {
        return items;
    }

    public List<T> getData() {
        return getItems();
    }

    /** A null list empties the adapter. */
    public void setItems(List<T> items) {
        // The copy means later changes to the caller's list are not seen here.
        this.items = items == null ? new ArrayList<T>() : new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setData(List<T> data) {
        setItems(data);
    }

    public void setTags(List<T> tags) {
        setItems(tags);
    }

    public void setOptions(List<T> options) {
        setItems(options);
    }

    public void addItem(T item) {
        items.add(item);
        // The new item is last, so with one header and three items after the add, the notified
        // position is 1 + 3 - 1 = 3.
        notifyItemInserted(getHeaderCount() + items.size() - 1);
    }

    public void removeItem(T item) {
        // indexOf uses equals, so only the first equal item is removed, and an absent item changes
        // and notifies nothing.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(getHeaderCount() + index);
        }
    }

    public int getBannerCount() {
        return headerCount;
    }

    public int getHeaderCount() {
        return getBannerCount();
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public void setFooterCount(int footerCount) {
        this.footerCount = footerCount;
    }

    public int getItemIndex(int position) {
        // With two headers, adapter position 5 is item index 3; header positions give negative
        // indices.
        return position - getHeaderCount();
    }

    public T getItem(int position) {
        // Only item rows map into the list; a header or footer position gives an index outside it,
        // and List.get throws.
        return items.get(getItemIndex(position));
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + items.size() + footerCount;
    }

    /** One drag step: the item at adapter position from goes to adapter position to. */
    public void onItemMove(int from, int to) {
        // Removing first and then inserting at the target index moves one step: with no headers,
        // items A, B, C and a move from 0 to 2 give B, C, A. The notice uses the adapter positions
        // as given.
        items.add(getItemIndex(to), items.remove(getItemIndex(from)));
        notifyItemMoved(from, to);
    }

    public boolean canDropOver(RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // By default any row may be dropped over any other; an override can keep rows from being
        // passed.
        return true;
    }
}
