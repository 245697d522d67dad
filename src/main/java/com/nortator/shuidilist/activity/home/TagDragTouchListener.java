/*
 * Lets long-press drag start only when ACTION_DOWN lands on a view whose tag is a String starting
 * with "#". onInterceptTouchEvent never intercepts; it stores that decision in longPressEnabled,
 * and isLongPressDragEnabled returns it to ItemDragCallback for the rest of the gesture.
 */
package com.nortator.shuidilist.activity.home;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.adapter.ItemDragCallback;

/**
 * Recycler 标签拖动辅助类，
 * 只允许标签卡片长按拖动
 */

class TagDragTouchListener extends ItemDragCallback implements RecyclerView.OnItemTouchListener {
    private boolean dragging;
    private boolean longPressEnabled = true;

    TagDragTouchListener(BaseRecyclerAdapter adapter) {
        super(adapter);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        dragging = viewHolder != null;
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        View view = rv.findChildViewUnder(event.getX(), event.getY());
        // A touch on empty space leaves the previous decision unchanged.
        if (view == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Child tags are cast to String; "#work" enables dragging, while "" or a null tag
            // disables it.
            String tag = (String) view.getTag();
            if (tag == null) {
                longPressEnabled = false;
            } else {
                longPressEnabled = tag.startsWith("#");
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressEnabled;
    }
}
