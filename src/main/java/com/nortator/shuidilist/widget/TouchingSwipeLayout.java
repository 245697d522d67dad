/*
 * A base layout for horizontal swipe gestures. Callers pass touches to shouldInterceptTouch, which
 * records the touch point and decides on moves whether the gesture is a horizontal swipe,
 * reporting offsets to onSwipeMove. On release it calls onSwipeRelease and starts a self-reposting
 * animation that runs animateStep until that returns false. Subclasses supply the two abstract
 * callbacks and may override animateStep.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public abstract class TouchingSwipeLayout extends RelativeLayout implements Runnable {

    /**
     * 0 doubles as "not set": checkSwipeStart re-takes a zero coordinate, and the release offset
     * is 0 when downX is 0.
     */
    private float downX = 0, downY = 0;

    /**
     * swipeEnabled false means the current gesture was rejected, and it stays false until the next
     * release resets it.
     */
    private boolean
            swiping = false,
            swipeEnabled = true,
            animating = false;

    private int animationStep;

    public TouchingSwipeLayout(@NonNull Context context,
                               @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchingSwipeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchingSwipeLayout(@NonNull Context context) {
        super(context);
    }

    @Override
    public final void run() {
        // Reposts every 10 ms while animateStep returns true. The default animateStep returns
        // false, so only one step runs.
        animating = animateStep(animationStep);
        if (animating) {
            postDelayed(this, 10);
        }
    }

    public abstract void onSwipeRelease(float totalOffset);

    public abstract void onSwipeMove(float xOffset);

    public boolean animateStep(int step) {
        return false;
    }

    /**
     * Example: target 200, current 0 and base step 50 give a step of 200 / 20 + 50 = 60. The
     * integer division truncates toward zero.
     */
    public void updateAnimationStep(int target, int current, int baseStep) {
        int distance = target - current;
        animationStep = distance / 20 + baseStep;
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean shouldInterceptTouch(MotionEvent event) {
        // Touches are ignored while the animation runs.
        if (animating) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                return onSwipeTouchMove(event);
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_UP:
            // Every action other than DOWN and MOVE, including CANCEL and pointer changes, ends
            // the swipe.
            default:
                return onSwipeTouchUp(event);
        }
    }

    public boolean onSwipeTouchMove(MotionEvent event) {
        if (!swipeEnabled) return false;
        if (!swiping) {
            swipeEnabled = checkSwipeStart(event);
            if (!swipeEnabled) return false;
        }
        float deltaX = event.getX() - downX;
        if (swiping) {
            onSwipeMove(deltaX);
            return true;
        }
        // Swiping starts once horizontal travel exceeds three times the vertical, e.g. 40 px
        // across and 10 px down. That first move returns true without calling onSwipeMove, and
        // later moves report the offset from the touch point.
        swiping = Math.abs(deltaX) > Math.abs(event.getY() - downY) * 3;
        return swiping;
    }

    public boolean onSwipeTouchUp(MotionEvent event) {
        if (!swipeEnabled) {
            swipeEnabled = true;
            swiping = false;
            downX = 0;
            downY = 0;
            return false;
        }
        if (!swiping) {
            downX = 0;
            downY = 0;
            return false;
        }
        float totalOffset = downX == 0 ? 0 : event.getX() - downX;
        onSwipeRelease(totalOffset);
        swiping = false;
        downX = 0;
        downY = 0;
        // onSwipeRelease runs before the loop starts, so a step set there with updateAnimationStep
        // is used from the first step.
        animating = true;
        postDelayed(this, 15);
        return true;
    }

    public boolean checkSwipeStart(MotionEvent event) {
        if (downX == 0) downX = event.getX();
        if (downY == 0) downY = event.getY();
        // Vertical drift under 20 px passes. Beyond that, the vertical distance must stay below
        // five times the horizontal; e.g. 30 px down with 10 px across passes, since 30 < 50.
        boolean smallVerticalDrift = Math.abs(event.getY() - downY) < 20;
        if (smallVerticalDrift) return true;
        boolean isHorizontalGesture =
                Math.abs(event.getY() - downY) < Math.abs(event.getX() - downX) * 5;
        return isHorizontalGesture;
    }

    public boolean isSwiping() {
        return swiping;
    }
}
