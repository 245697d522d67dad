/*
 * Clips the view's drawing to a circle centred in its bounds before the normal image drawing runs.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image clipped to the largest circle that fits its bounds, for avatars.
 */
public class CircleImage extends AppCompatImageView {
    private final Path circle = new Path();

    public CircleImage(Context context) {
        super(context);
    }

    public CircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The same path is cleared and rebuilt on every draw because the size can change. A 200 x
        // 120 view gets centre (100, 60) and radius 60.
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // The clip must come before super.onDraw so that everything the base class draws stays
        // inside the circle.
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }
}
