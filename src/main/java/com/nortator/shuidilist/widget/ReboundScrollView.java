/*
 * Gives its single child an elastic overscroll. A drag that starts at the top edge and pulls down,
 * or at the bottom edge and pushes up, shifts the child by half the drag, and on release the child
 * springs back with a 300 ms animation. onLayout records the child's rest bounds and the child
 * RecyclerView's scroll range. dispatchTouchEvent moves the child and always passes the event on
 * to NestedScrollView.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class ReboundScrollView extends NestedScrollView {

    private View child;
    private float downY;
    private Rect originalBounds = new Rect();

    private boolean touchedTop = false;
    private boolean touchedBottom = false;

    private int contentHeight;

    private boolean reboundActive = false;

    public ReboundScrollView(Context context) {
        super(context);
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            // Only the first child is tracked. With no child, layout and touch keep the default
            // behavior.
            child = getChildAt(0);
        }
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The child must be a RecyclerView, as it is cast below.
        if (child == null) return;
        // The rest bounds are the child's laid-out bounds; the RecyclerView's full scroll range
        // only decides when the bottom edge is reached.
        contentHeight = ((RecyclerView) child).computeVerticalScrollRange();
        originalBounds.set(child.getLeft(), child.getTop(),
                child.getRight(), child.getBottom());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (child == null) return super.dispatchTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedTop = isAtTop();
                touchedBottom = isAtBottom();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Until an edge is reached, the touch point and edge flags are re-sampled on every
                // move. The rebound offset therefore counts from where the edge was reached, not
                // from ACTION_DOWN.
                if (!touchedTop && !touchedBottom) {
                    downY = ev.getY();
                    touchedTop = isAtTop();
                    touchedBottom = isAtBottom();
                    break;
                }
                int deltaY = (int) (ev.getY() - downY);
                // When the content fits, both flags are true and any direction rebounds.
                boolean rebound = (touchedTop && deltaY > 0) ||
                        (touchedBottom && deltaY < 0) ||
                        (touchedTop && touchedBottom);
                if (rebound) {
                    // Half the drag: a 100 px pull moves the child 50 px.
                    int offset = (int) (deltaY * 0.5F);
                    child.layout(originalBounds.left, originalBounds.top + offset,
                            originalBounds.right, originalBounds.bottom + offset);
                    reboundActive = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (reboundActive) {
                    // The animation is built before the layout reset so it reads the displaced
                    // top. The child is then laid out back at rest at once, and the animation
                    // covers the jump visually.
                    TranslateAnimation anim = new TranslateAnimation(0, 0, child.getTop(), originalBounds.top);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(300);
                    child.startAnimation(anim);
                    child.layout(originalBounds.left, originalBounds.top,
                            originalBounds.right, originalBounds.bottom);
                    // Edge flags are reset only after a rebound; otherwise the next ACTION_DOWN
                    // re-reads them.
                    touchedTop = false;
                    touchedBottom = false;
                    reboundActive = false;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getScrollY() == 0 || child.getHeight() < getHeight() + getScrollY();
    }

    private boolean isAtBottom() {
        // Example: content 1200, viewport 800 and scroll 400 give 1200 <= 1200, so the view counts
        // as at the bottom.
        return contentHeight <= getHeight() + getScrollY();
    }
}
