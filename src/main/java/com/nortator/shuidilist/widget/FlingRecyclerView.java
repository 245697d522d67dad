/*
 * Multiplies both fling velocities by one shared factor before RecyclerView starts the fling.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView whose fling speed is scaled by a factor, 1 by default.
 */
public class FlingRecyclerView extends RecyclerView {
    private double flingScale = 1;

    public FlingRecyclerView(Context context) {
        super(context);
    }

    public FlingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingScale(double flingScale) {
        this.flingScale = flingScale;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // With scale 0.5, a velocity of 8000 px/s becomes 4000, and the cast truncates toward
        // zero. If a scaled velocity falls below RecyclerView's minimum fling velocity, no fling
        // starts and the call returns false.
        return super.fling((int) (velocityX * flingScale), (int) (velocityY * flingScale));
    }
}
