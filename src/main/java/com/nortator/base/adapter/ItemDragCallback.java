/*
 * Connects an ItemTouchHelper to a BaseRecyclerAdapter. Each drag step reported to onMove becomes
 * adapter.onItemMove with both holders' adapter positions, and the adapter's canDropOver decides
 * which rows may be passed over. Only up and down drags are allowed and the swipe flags are zero,
 * so no swipe starts. A dragged BaseViewHolder is put into editing state when picked up and taken
 * out in clearView.
 */
package com.nortator.base.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drags rows up and down and hands each step to the adapter. Rows are not swiped away.
 */
public abstract class ItemDragCallback extends ItemTouchHelper.Callback {
    private final BaseRecyclerAdapter adapter;

    public ItemDragCallback(BaseRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return adapter.canDropOver(current, target);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move happened, so it keeps tracking the row at
        // its new position.
        return true;
    }

    /** The dragged row is told when its drag starts and ends. */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag ends the helper passes a null holder, which fails the instanceof test, so
        // only a drag start reaches setEditing(true).
        if (viewHolder instanceof BaseViewHolder) ((BaseViewHolder) viewHolder).setEditing(true);
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof BaseViewHolder) ((BaseViewHolder) viewHolder).setEditing(false);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
