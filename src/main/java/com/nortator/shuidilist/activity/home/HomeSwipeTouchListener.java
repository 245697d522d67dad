/*
 * Routes RecyclerView touches to at most one HomeTouchingSwipeLayout row and decides whether
 * long-press drag may start. onInterceptTouchEvent remembers the row under each ACTION_DOWN in
 * openLayout and resets any previously remembered row when a different view is touched. The row's
 * shouldInterceptTouch decides whether the gesture is a swipe, and later events keep going to that
 * row while it reports isSwiping. onTouchEvent forwards intercepted events to the same row.
 * isLongPressDragEnabled refuses a drag while that row's swipe is pending, open, animating or
 * moving.
 */
package com.nortator.shuidilist.activity.home;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.adapter.ItemDragCallback;

/**
 * RecyclerView 滑动操作辅助类
 */

public class HomeSwipeTouchListener extends ItemDragCallback implements RecyclerView.OnItemTouchListener {
    private HomeTouchingSwipeLayout openLayout;
    /**
     * Set both by drag selection in onSelectedChanged and by every branch of
     * onInterceptTouchEvent; exposed through isDragging.
     */
    private boolean dragging;
    private boolean longPressEnabled = true;
    private boolean swipeInProgress = false;

    public HomeSwipeTouchListener(BaseRecyclerAdapter adapter) {
        super(adapter);
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        this.longPressEnabled = longPressEnabled;
    }

    /**
     * Only moves the row back; openLayout keeps its reference, so the next ACTION_DOWN on that row
     * still takes the "touching currently open view" branch.
     */
    void closeOpenLayout() {
        if (openLayout != null) {
            openLayout.resetPosition(true);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
        if(openLayout!=null) {
            openLayout.shouldInterceptTouch(event);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A non-null holder means ItemDragCallback has picked a row up; null means it was
        // released.
        dragging = viewHolder != null;
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        View view = rv.findChildViewUnder(event.getX(), event.getY());

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Not intercepting lets the open row receive the touch itself, for example a tap on
            // one of its buttons.
            if (view != null && openLayout == view) {
                swipeInProgress = false;
                dragging = false;
                return false; // Touching currently open view.
            }

            // 新触摸到了不一样的 view，关闭旧的 view
            if (view != openLayout && openLayout != null) {
                openLayout.reset();
                openLayout = null;
            }

            if (view instanceof HomeTouchingSwipeLayout) { // Touching new open-able view.
                openLayout = (HomeTouchingSwipeLayout) view;
                swipeInProgress = openLayout.shouldInterceptTouch(event);
            } else { // Not touching an open-able view.
                swipeInProgress = false;
            }
            dragging = swipeInProgress;
            return swipeInProgress;
        } else if (openLayout != null && openLayout.isSwiping()) { // Continue swipe in progress.
            swipeInProgress = openLayout.shouldInterceptTouch(event);
            dragging = swipeInProgress;
            return swipeInProgress;
        } else if (view != null && !view.isSelected()) { // Don't interrupt item swiping.
            swipeInProgress = openLayout != null && openLayout.shouldInterceptTouch(event);
            dragging = swipeInProgress;
            return swipeInProgress;
        } else {
            // No swipe in progress, touch not on swipeable view so cancel all swipes.
            if (openLayout != null) {
                openLayout.reset();
                openLayout = null;
            }
            swipeInProgress = false;
            // Here dragging only reports whether some child lies under the finger.
            dragging = view != null;
            return false;
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        if(!longPressEnabled) {
            return false;
        }
        if(openLayout==null) {
            return true;
        }
        // With a remembered row, drag is allowed only if no swipe was claimed and the row is
        // neither opened, animating nor swiping.
        return !swipeInProgress && !openLayout.isOpened() && !openLayout.isAnimating() && !openLayout.isSwiping();
    }
}
