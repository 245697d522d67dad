/*
 * Gives row holders two state hooks; the drag callback calls setEditing when a drag starts and
 * ends, and subclasses override the hooks to restyle the row.
 */
package com.nortator.base.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder with hooks for the selected and editing states; both do nothing by default.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setSelectedState(boolean selected) {
    }

    public void setEditing(boolean editing) {
    }
}
