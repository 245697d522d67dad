/*
 * A view animation that turns a view about a vertical line through a pivot while moving it along
 * the camera's depth axis, giving a card-flip effect. The framework calls initialize before any
 * frame, and that is where the Camera is made; applyTransformation then builds each frame's matrix
 * from the interpolated time.
 */
package com.nortator.shuidilist.activity.email;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY) from one angle to another. While
 * reverse is set the view moves away by depthZ as it turns; otherwise it comes back from depthZ.
 */
public class FlipAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    /**
     * Set in initialize, so applyTransformation depends on initialize having run first.
     */
    private Camera camera;

    public FlipAnimation(int fromDegrees, int toDegrees, int centerX, int centerY, int depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // The same Camera is reused for every frame, so save and restore stop each frame's
        // translate and rotate from adding to the last one.
        camera.save();
        // Depth runs from 0 to depthZ when reverse is set and from depthZ to 0 otherwise; e.g.
        // depthZ 300 at half time gives 150 either way.
        camera.translate(0, 0, depthZ * (reverse ? interpolatedTime : 1 - interpolatedTime));
        camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera turns about the origin, so the pivot is moved to the origin before the turn
        // and back after it; without both shifts the view would turn about its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
