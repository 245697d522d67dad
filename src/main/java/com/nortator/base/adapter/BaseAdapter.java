/*
 * Keeps a task list inside a header, item and footer recycler adapter and turns item indices into
 * adapter positions for every change notice. Inserts change the shared item list first and then
 * notify at getHeaderCount() plus the index, so the two steps must stay in that order. Removal and
 * whole-list replacement go through the parent's removeItem and setData. The task-named methods
 * only forward to the list methods.
 */
package com.nortator.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Task list adapter: the items between the header rows and one footer row. Positions given to the
 * insert methods are item indices.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<T, VH> {

    public BaseAdapter(Context context) {
        super(context);
        // One footer row is reserved from the start, so getItemCount is headers plus tasks plus
        // one; with no headers and three tasks it is 4.
        setFooterCount(1);
    }

    public void bindTask(VH holder, int position) {
    }

    public void insertList(int position, List<T> data) {
        // List.addAll throws IndexOutOfBoundsException for a position above the item count, and an
        // empty list notifies a range of size zero.
        getItems().addAll(position, data);
        notifyItemRangeInserted(getHeaderCount() + position, data.size());
    }

    public void addAll(List<T> data) {
        // Appending passes the current size, so with two headers and five tasks the new rows start
        // at adapter position 7.
        insertList(getItems().size(), data);
    }

    public void insertTask(int position, T task) {
        getItems().add(position, task);
        notifyItemInserted(getHeaderCount() + position);
    }

    public void addTask(T task) {
        insertTask(getItems().size(), task);
    }

    public void removeTask(T task) {
        removeItem(task);
    }

    public void notifyTaskChanged(T task) {
        int index = getItems().indexOf(task);
        // indexOf uses equals, so the first equal task is refreshed, and a task not in the list
        // notifies nothing.
        if (index >= 0) notifyItemChanged(getHeaderCount() + index);
    }

    /** Removes the item shown at an adapter position; a header or footer position removes nothing. */
    public void removeAt(int position) {
        // With two headers, position 1 gives index -1 and the footer position gives an index equal
        // to the size; the check below rejects both.
        int index = getItemIndex(position);
        if (index >= 0 && index < getItems().size()) removeItem(getItems().get(index));
    }

    public T getTask(int index) {
        return getItems().get(index);
    }

    public int getTaskCount() {
        return getItems().size();
    }

    // The names the screens call these by.
    public List<T> getTasks() {
        return getItems();
    }

    public void setTasks(List<T> tasks) {
        setData(tasks);
    }

    public void appendTasks(List<T> tasks) {
        addAll(tasks);
    }

    public void insertTasks(int position, List<T> tasks) {
        insertList(position, tasks);
    }

    public void refreshTask(T task) {
        notifyTaskChanged(task);
    }
}
